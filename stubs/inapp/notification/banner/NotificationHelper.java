// The app's in-app banner helper (no library found for it): one shared banner, made by showNotification as a Material Snackbar
// on the anchor view, then styled through getView() and shown with show().
package inapp.notification.banner;

import android.app.Activity;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

public class NotificationHelper {

    public static final int DEFAULT_TYPE = 0;
    /** Asks for the helper's own duration: Snackbar.LENGTH_LONG until setDuration changes it. */
    public static final int DEFAULT_DURATION = Snackbar.LENGTH_LONG;

    private static final NotificationHelper INSTANCE = new NotificationHelper();

    private Snackbar snackbar;
    private int duration = Snackbar.LENGTH_LONG;

    private NotificationHelper() {
    }

    public static NotificationHelper getInstance() {
        return INSTANCE;
    }

    /** Prepares the banner; type has one kind only, so every banner looks the same until getView() styles it. */
    public static void showNotification(View anchor, Activity activity, int type, String message, int duration) {
        INSTANCE.snackbar = Snackbar.make(anchor, message, duration == DEFAULT_DURATION ? INSTANCE.duration : duration);
    }

    public View getView() {
        return snackbar.getView();
    }

    public void show() {
        snackbar.show();
    }

    public void setDuration(int millis) {
        duration = millis;
    }
}
