/*
 * Thin wrappers over the support library permission calls. hasPermission checks one permission and
 * hasPermissions checks all of them. requestPermissions asks the system, which shows its own
 * dialog and answers later.
 */
package com.zenvinix.mobile.podibusiness.util;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Runtime permission checks and requests. The request code comes back in the activity's
 * onRequestPermissionsResult.
 */
public final class PermissionUtils {

    private PermissionUtils() {
    }

    public static boolean hasPermission(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** True only when every permission is granted. */
    public static boolean hasPermissions(Activity activity, String[] permissions) {
        // An empty array has nothing to check, so the result is true. The loop stops at the first
        // permission that is not granted.
        for (String permission : permissions) {
            if (!hasPermission(activity, permission)) {
                return false;
            }
        }
        return true;
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
