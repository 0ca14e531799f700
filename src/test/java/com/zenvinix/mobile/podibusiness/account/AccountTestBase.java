package com.zenvinix.mobile.podibusiness.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.birbit.android.jobqueue.JobManager;
import com.zenvinix.mobile.podibusiness.AppTestBase;
import com.zenvinix.mobile.podibusiness.PayMasterApplication;
import com.zenvinix.mobile.podibusiness.activity.DashboardActivity;
import com.zenvinix.mobile.podibusiness.activity.SplashActivity;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import server.StandInServer;

/** Helpers of the account tests: a merchant of each test's own, the log-in's start, taps on what a screen shows. */
abstract class AccountTestBase extends AppTestBase {

    static final String PASSWORD = "1234";
    private static final AtomicInteger NEXT = new AtomicInteger(new Random().nextInt(400_000));
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** A merchant on the server that only this test uses (Standard package, password 1234). */
    static StandInServer.Account newMerchant() {
        StandInServer.Account a = SERVER.addAccount(String.format("0765%06d", NEXT.incrementAndGet()), "Test Shop", "PM_MERCHANT", null);
        a.password = PASSWORD;
        a.packageId = 2;
        return a;
    }

    static StandInServer.Account newSubUser(StandInServer.Account merchant, String name) {
        StandInServer.Account sub = SERVER.addAccount(String.format("0765%06d", NEXT.incrementAndGet()), name, "PM_MERCHANT_USER", merchant);
        sub.password = "4321";
        return sub;
    }

    /** Signs the merchant in and lets the app start as it does after a log-in: the splash loads the profile and opens the dashboard. */
    DashboardActivity openDashboard(StandInServer.Account merchant) {
        signIn(merchant.mobile);
        open(SplashActivity.class, new Intent(app(), SplashActivity.class));
        Intent next = waitForStart("the dashboard");
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        return open(DashboardActivity.class, next);
    }

    /**
     * Starts the screen as the system would (and ends it after the test). The job queue waits while the screen
     * comes up, as a real network is slower than a screen's start: the screens queue in onCreate and listen
     * from onStart.
     */
    <T extends Activity> T open(Class<T> type, Intent intent) {
        JobManager queue = PayMasterApplication.getInstance().getJobQueue();
        queue.stop();
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        queue.start();
        opened.add(controller);
        idle();
        return controller.get();
    }

    <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(app(), type));
    }

    /** Waits for the screen the app starts next, checks its class and opens it. */
    <T extends Activity> T follow(Class<T> type) {
        Intent next = waitForStart(type.getSimpleName());
        assertEquals(type.getName(), next.getComponent().getClassName());
        return open(type, next);
    }

    /** Hands a screen's result back to the screen that started it for a result. */
    static void returnResult(Activity from, Activity to) {
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        idle();
    }

    @After
    public void endScreens() {
        for (ActivityController<?> c : opened) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already ended by the app
            }
        }
        idle();
    }

    /** Taps what shows the text (a row of a list or drawer: the nearest view that takes taps), shown or not. */
    static void tap(View root, String text) {
        View v = find(root, text);
        assertNotNull("no view shows " + text, v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        idle();
    }

    static void tap(Activity activity, String text) {
        tap(activity.getWindow().getDecorView(), text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
        idle();
    }

    static TextView find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** True when a dialog on screen shows the text (a progress dialog may have shown after it). */
    static boolean anyDialogShows(String text) {
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && find(d.getWindow().getDecorView(), text) != null) {
                return true;
            }
        }
        return false;
    }

    /** True while the screen shows its progress spinner (a request of its own is running). */
    static boolean busy(Activity screen) {
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            android.content.Context c = d.getContext();
            while (c instanceof android.content.ContextWrapper && c != screen) {
                c = ((android.content.ContextWrapper) c).getBaseContext();
            }
            if (d instanceof android.app.ProgressDialog && c == screen && d.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** The alert dialog on screen with this message (other dialogs, e.g. progress, may have shown after it). */
    static android.app.AlertDialog alert(String message) {
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (d instanceof android.app.AlertDialog && d.isShowing()
                    && String.valueOf(shadowOf((android.app.AlertDialog) d).getMessage()).equals(message)) {
                return (android.app.AlertDialog) d;
            }
        }
        throw new AssertionError("no dialog says " + message);
    }

    /** The view of a dialog fragment the screen shows. */
    static View dialog(FragmentActivity activity, String tag) {
        waitFor("dialog " + tag, () -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
    }
}
