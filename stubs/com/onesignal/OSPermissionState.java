// Stand-in for com.onesignal.OSPermissionState (OneSignal Android SDK 3.x, not served here): whether the system lets
// the app post notifications (false before OneSignal's init).
package com.onesignal;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

public class OSPermissionState {

    private final Context context;

    OSPermissionState(Context context) {
        this.context = context;
    }

    public boolean getEnabled() {
        return context != null && NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
