/*
 * Holds a NotificationFragment so it can be passed wherever a UsageTracker.OpenFileListener is
 * expected.
 */
package com.drarimex.onesource.android.fragment;

import com.drarimex.onesource.android.support.UsageTracker;

public final class HostCallbackAdapter implements UsageTracker.OpenFileListener {
    private final NotificationFragment host;

    public HostCallbackAdapter(NotificationFragment host) {
        this.host = host;
    }
}
