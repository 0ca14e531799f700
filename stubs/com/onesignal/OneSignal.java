// Stand-in for com.onesignal.OneSignal (OneSignal Android SDK 3.x, not served here). There is no push service: init
// keeps what the app hands it and registers nowhere, so no notification ever arrives and no user id is ever given.
package com.onesignal;

import android.content.Context;

public class OneSignal {

    public enum OSInFocusDisplayOption {
        Notification
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public interface NotificationReceivedHandler {
        void notificationReceived(OSNotification notification);
    }

    private static Context appContext;

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    public static OSPermissionSubscriptionState getPermissionSubscriptionState() {
        return new OSPermissionSubscriptionState(appContext);
    }

    public static class Builder {

        private final Context context;

        private Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        /**
         * These setters ignore their argument and only return the builder; OneSignal's Builder
         * stores each setting.
         */
        public Builder setNotificationReceivedHandler(NotificationReceivedHandler handler) {
            return this;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            return this;
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption displayOption) {
            return this;
        }

        public Builder autoPromptLocation(boolean enable) {
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean set) {
            return this;
        }

        /**
         * Only keeps the context; OneSignal's init also registers the device for push.
         */
        public void init() {
            appContext = context;
        }
    }
}
