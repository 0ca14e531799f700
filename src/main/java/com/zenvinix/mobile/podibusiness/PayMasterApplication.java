/*
 * Sets up app-wide state before any screen runs: attachBaseContext applies the saved locale, and
 * onCreate then starts analytics, ads, deep links and push notifications, and builds the
 * background job queue. The static instance and the job queue are only assigned at the end of
 * onCreate, so getInstance and getJobQueue return null until then. The static localeHelper is
 * created first and reused whenever the device configuration changes.
 */
package com.zenvinix.mobile.podibusiness;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.birbit.android.jobqueue.JobManager;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.onesignal.OneSignal;
import com.zenvinix.mobile.podibusiness.handler.NotificationOpenHandler;
import com.zenvinix.mobile.podibusiness.handler.NotificationReceivedHandler;
import com.zenvinix.mobile.podibusiness.util.LocaleHelper;

import io.branch.referral.Branch;

public class PayMasterApplication extends Application {

    private static final String TAG = PayMasterApplication.class.getSimpleName();

    private static PayMasterApplication instance;

    private JobManager jobQueue;

    /**
     * Assigned in attachBaseContext, which runs before onCreate and onConfigurationChanged, so
     * both can use it without a null check.
     */
    public static LocaleHelper localeHelper;

    private void initJobQueue() {
        com.birbit.android.jobqueue.config.Configuration.Builder configuration = new com.birbit.android.jobqueue.config.Configuration.Builder(this);
        // Every logging method is empty, so the job queue's log output is discarded.
        configuration.customLogger(new com.birbit.android.jobqueue.log.CustomLogger() {
            @Override
            public boolean isDebugEnabled() {
                return true;
            }

            @Override
            public void d(String message, Object... args) {
            }

            @Override
            public void e(String message, Object... args) {
            }

            @Override
            public void v(String message, Object... args) {
            }

            @Override
            public void e(Throwable throwable, String message, Object... args) {
            }
        });
        // The queue keeps 5 to 10 consumer threads and adds one per 3 waiting jobs; idle consumers
        // above the minimum stop after 120 seconds.
        configuration.minConsumerCount(5);
        configuration.maxConsumerCount(10);
        configuration.loadFactor(3);
        configuration.consumerKeepAlive(120);
        com.birbit.android.jobqueue.config.Configuration jobManager = configuration.build();
        jobQueue = new JobManager(jobManager);
    }

    public static PayMasterApplication getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        localeHelper = new LocaleHelper(base);
        // The locale must be applied before super.attachBaseContext so that resources are resolved
        // in the chosen language from the start.
        super.attachBaseContext(localeHelper.setLocale(base));
        androidx.multidex.MultiDex.install(this);
    }

    public JobManager getJobQueue() {
        return jobQueue;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the locale because a system configuration change would otherwise restore the
        // device language.
        localeHelper.setLocale(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        FirebaseAnalytics.getInstance(this);

        inapp.notification.banner.NotificationHelper.getInstance().setDuration(2000);

        MobileAds.initialize(getApplicationContext());

        Branch.getAutoInstance(this);
        Branch.getAutoInstance(this).enableFacebookAppLinkCheck();

        Branch.enableLogging();


        OneSignal.Builder builder = OneSignal.startInit(this);

        builder.setNotificationReceivedHandler(new NotificationReceivedHandler());
        builder.setNotificationOpenedHandler(new NotificationOpenHandler());

        // Notifications that arrive while the app is in the foreground are still shown in the
        // system tray.
        builder.inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification);
        builder.autoPromptLocation(false);
        builder.unsubscribeWhenNotificationsAreDisabled(true);
        builder.init();

        instance = this;

        initJobQueue();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
