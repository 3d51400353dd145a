/*
 * Checks runtime permissions and requests them from either a Fragment or an Activity.
 */
package com.drarimex.onesource.android.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public final class PermissionUtils {

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasStoragePermission(Context context) {
        // Treats the write-external-storage permission as "storage".
        return hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Sends the request through the fragment or the activity so the result comes back to that
     * object's onRequestPermissionsResult; any other object is ignored and nothing is requested.
     */
    public static void requestPermissions(Object object, int requestId, String ... permissions) {
        if (object instanceof Fragment)
            ((Fragment) object).requestPermissions(permissions, requestId);
        else if (object instanceof Activity)
            ActivityCompat.requestPermissions((Activity) object, permissions, requestId);
    }
}
