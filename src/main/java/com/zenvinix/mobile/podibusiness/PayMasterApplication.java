package com.zenvinix.mobile.podibusiness;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import c.a.a.a.k_2;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.onesignal.OneSignal;
import com.zenvinix.mobile.podibusiness.handler.NotificationOpenHandler;
import com.zenvinix.mobile.podibusiness.handler.NotificationReceivedHandler;
import com.zenvinix.mobile.podibusiness.util.LocaleHelper;

import io.branch.referral.b_2;

public class PayMasterApplication extends Application {

    private static final String TAG = PayMasterApplication.class.getSimpleName();

    private static PayMasterApplication instance;

    private k_2 jobQueue;

    public static LocaleHelper localeHelper;

    /**
     * Runs once, from onCreate. Until then getJobQueue() returns null.
     */
    private void initJobQueue() {
        c.a.a.a.v.a_2.b_2 configuration = new c.a.a.a.v.a_2.b_2(this);
        configuration.c(new c.a.a.a.y.a_2() {
            @Override
            public boolean a() {
                return true;
            }

            @Override
            public void b(String message, Object... args) {
            }

            @Override
            public void c(String message, Object... args) {
            }

            @Override
            public void d(String message, Object... args) {
            }

            @Override
            public void e(Throwable throwable, String message, Object... args) {
            }
        });
        configuration.f(5);
        configuration.e(10);
        configuration.d(3);
        configuration.b(120);
        c.a.a.a.v.a_2 jobManager = configuration.a();
        jobQueue = new k_2(jobManager);
    }

    /**
     * This is null until onCreate has run, so attachBaseContext, which runs earlier, cannot use
     * it.
     */
    public static PayMasterApplication getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The helper is created before super.attachBaseContext so that the context returned by
        // setLocale is the one attached. onConfigurationChanged relies on this static field
        // already being set.
        localeHelper = new LocaleHelper(base);
        super.attachBaseContext(localeHelper.setLocale(base));
        b.p.a_2.k(this);
    }

    public k_2 getJobQueue() {
        return jobQueue;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change can bring the device locale back, so the stored locale is applied
        // again.
        localeHelper.setLocale(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        FirebaseAnalytics.getInstance(this);

        c.f.a.a_2.h().n(2000);

        MobileAds.b(getApplicationContext());

        b_2.Q(this);
        b_2.Q(this).N();

        b_2.O();


        OneSignal.Builder builder = OneSignal.startInit(this);

        builder.e(new NotificationReceivedHandler());
        builder.d(new NotificationOpenHandler());

        // Notifications that arrive while the app is in the foreground are still shown as system
        // notifications.
        builder.inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification);
        builder.a(false);
        builder.f(true);
        builder.c();

        instance = this;

        initJobQueue();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
