package com.zenvinix.mobile.podibusiness;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.function.BooleanSupplier;

import server.StandInServer;

/**
 * Base of the tests: the stand-in server runs in the test's JVM on the free port that the build reserves
 * (system property podi.base.url, which PaymasterConstants.BASE_URL reads); the app runs under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** The seeded merchant of stubs/server/seed.json and its account password. */
    protected static final String MERCHANT = "0771234567";
    protected static final String MERCHANT_PASSWORD = "1234";

    protected static final StandInServer SERVER = StandInServer.start(
            Integer.parseInt(System.getProperty("podi.base.url").replaceAll(".*:(\\d+)/?$", "$1")));

    /**
     * Each test starts with a new default EventBus: the bus is static, and a test that ends while a main-thread
     * event is pending (Robolectric drops the main looper's queue between tests) would leave it never delivering
     * main-thread events again; screens of earlier tests also stay registered on the old one.
     */
    @org.junit.Before
    public void freshEventBus() throws Exception {
        java.lang.reflect.Field bus = org.greenrobot.eventbus.EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static SharedPreferences prefs() {
        return app().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
    }

    /** Stores a session for the merchant as the app's log-in does, with tokens the server issues to the test. */
    protected static void signIn(String mobile) {
        Map<String, Object> tokens = SERVER.issueTokens(SERVER.account(mobile), null);
        prefs().edit()
                .putString(PaymasterConstants.ACCESS_TOKEN, "Bearer " + tokens.get("access_token"))
                .putString(PaymasterConstants.REFRESH_TOKEN, (String) tokens.get("refresh_token"))
                .putString(PaymasterConstants.USER_MOBILE_NUMBER, mobile)
                .commit();
    }

    protected static <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(app(), type));
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, while the job queue and the server work, until the condition holds (20 s at most). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            idle();
        }
    }

    /** Waits until the app starts another activity and returns its intent. */
    protected static Intent waitForStart(String what) {
        Intent[] started = new Intent[1];
        waitFor(what, () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    /** True when a shown view of the activity displays the text. */
    protected static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    /** True when the latest dialog is showing and displays the text. */
    protected static boolean dialogShows(String text) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && shows(dialog.getWindow().getDecorView(), text);
    }

    private static boolean shows(View view, String text) {
        if (!view.isShown()) {
            return false;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
