/*
 * Stand-in for com.google.android.gms:play-services-gcm (GoogleCloudMessaging; the GCM service itself is
 * discontinued). That library is not served by any package registry reachable here, so this stand-in keeps only
 * the members the app calls: getInstance(Context) and getMessageType(Intent), which, as in the library, reads the
 * intent's "message_type" extra and answers "gcm" (a plain message) when there is none.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;

    private GoogleCloudMessaging() {
    }

    /**
     * The context goes unused in this stub, unlike the library, which keeps it.
     */
    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    public String getMessageType(Intent intent) {
        String messageType = intent.getStringExtra("message_type");
        return messageType != null ? messageType : "gcm";
    }
}
