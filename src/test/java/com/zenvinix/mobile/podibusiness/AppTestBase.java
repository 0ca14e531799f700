/*
 * Sets up every app test. SERVER starts once per JVM, and before each test the default EventBus is
 * reset and a job-queue callback starts tracking unfinished jobs. Helpers sign a merchant in
 * through shared preferences and open screens while the job queue is stopped (openScreen) or
 * SERVER's monitor is held (openHeld), so results reach a screen only once its listeners exist.
 * Waiting helpers run the main looper and poll within 20 s, and view helpers find, tap and type by
 * text or id. Screens opened through openScreen or openHeld are ended after each test.
 */
package com.zenvinix.mobile.podibusiness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.TagConstraint;
import com.birbit.android.jobqueue.callback.JobManagerCallbackAdapter;
import com.zenvinix.mobile.podibusiness.activity.DashboardActivity;
import com.zenvinix.mobile.podibusiness.activity.SplashActivity;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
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

    /** The password of the merchants the tests add; the qualifiers of a screen tall enough to show every row. */
    protected static final String PASSWORD = "1234";
    /**
     * Qualifier string in Robolectric's format for a screen 400dp wide and 3000dp high, so long
     * lists lay out rows that a normal height would leave out of reach of shows.
     */
    public static final String TALL_SCREEN = "w400dp-h3000dp";
    /**
     * Shared by all tests in the JVM. incrementAndGet makes each number unique even across
     * threads, and the random start below 400000 varies the numbers between runs.
     */
    private static final AtomicInteger NEXT_MOBILE = new AtomicInteger(new Random().nextInt(400_000));
    /**
     * Kept per test instance; endScreens ends every controller listed here.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Static so that the static letRequestsStart can read it; each test's trackRequests replaces
     * it with a new set.
     */
    private static java.util.Set<String> requestsNotRun;

    protected static final StandInServer SERVER = StandInServer.start(
            Integer.parseInt(System.getProperty("podi.base.url").replaceAll(".*:(\\d+)/?$", "$1")));

    /**
     * Each test starts with a new default EventBus: the bus is static, and a test that ends while a main-thread
     * event is pending (Robolectric drops the main looper's queue between tests) would leave it never delivering
     * main-thread events again; screens of earlier tests also stay registered on the old one.
     */
    @org.junit.Before
    public void freshEventBus() throws Exception {
        // Uses reflection on the library's private static field. Setting it to null makes the next
        // EventBus.getDefault() build a new bus. If the library renamed that field, this would
        // throw NoSuchFieldException.
        java.lang.reflect.Field bus = org.greenrobot.eventbus.EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    /** Keeps the ids of the jobs that this test's queue has reported as added and not yet as run or done. */
    @org.junit.Before
    public void trackRequests() {
        // Concurrent because the queue reports jobs from its own threads while the test thread
        // polls the set.
        java.util.Set<String> notRun = java.util.concurrent.ConcurrentHashMap.newKeySet();
        // The callback captures this local set, so callbacks registered by earlier tests keep
        // writing to their own old sets and never to this one.
        requestsNotRun = notRun;
        PayMasterApplication.getInstance().getJobQueue().addCallback(new JobManagerCallbackAdapter() {
            @Override
            public void onJobAdded(Job job) {
                notRun.add(job.getId());
            }

            @Override
            public void onJobRun(Job job, int resultCode) {
                // The id is removed when the job runs, whatever its result code, and again on
                // onDone; removing an absent id does nothing.
                notRun.remove(job.getId());
            }

            @Override
            public void onDone(Job job) {
                notRun.remove(job.getId());
            }
        });
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static SharedPreferences prefs() {
        // Same file and mode the app reads, so values written here are what the app sees.
        return app().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
    }

    /** Stores a session for the merchant as the app's log-in does, with tokens the server issues to the test. */
    protected static void signIn(String mobile) {
        // The tokens come from the in-JVM server, so requests that carry them are accepted there.
        Map<String, Object> tokens = SERVER.issueTokens(SERVER.account(mobile), null);
        // The access token is stored with the "Bearer " prefix and the refresh token without it.
        // commit writes synchronously, so a screen launched right after reads the session.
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
        // setup drives create, start, postCreate, resume and visible; idle then runs what those
        // steps posted.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    protected static void idle() {
        // Runs every task queued on the paused main looper, including ones those tasks post with
        // no delay.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, while the job queue and the server work, until the condition holds (20 s at most). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is fixed before the first check, so slow idles count against the same 20 s.
        long end = System.currentTimeMillis() + 20_000;
        idle();
        // The condition is checked after idling, so a condition met by queued main-thread work
        // passes without sleeping.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                // Polling every 20 ms gives the queue's and the server's threads time to work.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt is turned into an unchecked failure of the test.
                throw new IllegalStateException(e);
            }
            idle();
        }
    }

    /**
     * Lets the requests that the last step queued run before the main looper goes on, as on a device they start
     * within a frame: the list screens run only the latest request of a kind, checked when the request runs, and
     * the next layout of a list that the step emptied queues a further page. A cancel of a tag that no request has
     * is answered on the queue's callback thread after the reports of the jobs added before it, so from then on
     * requestsNotRun holds each job added so far until the queue reports it as run.
     */
    protected static void letRequestsStart() {
        JobManager queue = PayMasterApplication.getInstance().getJobQueue();
        // The queue's blocking calls refuse the main thread, which the test thread is under
        // Robolectric, so the cancel runs on a pool thread and join waits for it. No job carries
        // the tag "no request", so nothing is cancelled; the call only orders the reports as
        // described above.
        java.util.concurrent.CompletableFuture.supplyAsync(() -> queue.cancelJobs(TagConstraint.ANY, "no request")).join();
        long end = System.currentTimeMillis() + 20_000;
        try {
            // The main looper is not run during this wait, so screens receive no results until the
            // idle below.
            while (!requestsNotRun.isEmpty()) {
                assertTrue("timed out waiting for the queued requests to run", System.currentTimeMillis() < end);
                Thread.sleep(20);
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        // Delivers to the screens what the finished jobs posted to the main thread.
        idle();
    }

    /** True while the screen shows its progress spinner (a request of its own is running). */
    protected static boolean busy(Activity screen) {
        // getShownDialogs lists every dialog shown during the test, including dismissed ones,
        // hence the isShowing check below.
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            Context c = d.getContext();
            // A dialog's context is often a themed wrapper around the activity. Unwrapping stops
            // at the screen itself or at a base that is not a wrapper.
            while (c instanceof android.content.ContextWrapper && c != screen) {
                c = ((android.content.ContextWrapper) c).getBaseContext();
            }
            // Only a ProgressDialog counts; other dialogs of the screen do not make it busy.
            if (d instanceof android.app.ProgressDialog && c == screen && d.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** Waits until the app starts another activity and returns its intent. */
    protected static Intent waitForStart(String what) {
        Intent[] started = new Intent[1];
        // The array carries the intent out of the lambda. getNextStartedActivity removes the
        // intent it returns, so each started activity is seen once and earlier starts are taken
        // first.
        waitFor(what, () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        // Non-null here, since waitFor returns only after the lambda has stored an intent.
        return started[0];
    }

    /** True when a shown view of the activity displays the text. */
    protected static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    /** True when the latest dialog is showing and displays the text. */
    protected static boolean dialogShows(String text) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Only the most recent dialog is checked, so an older dialog behind a newer progress
        // dialog is missed; anyDialogShows covers that case.
        return dialog != null && dialog.isShowing() && shows(dialog.getWindow().getDecorView(), text);
    }

    private static boolean shows(View view, String text) {
        // isShown is false when the view or any ancestor is hidden, so a hidden subtree is skipped
        // as a whole.
        if (!view.isShown()) {
            return false;
        }
        // A substring match, so "Pay" also matches "Pay bill".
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

    /** A mobile number under the prefix that no other test uses. */
    protected static String freshMobile(String prefix) {
        // The prefix becomes part of the format string, so it must contain no '%'. A prefix of
        // "077" with counter 42 gives "077000042", and counters past 999999 give seven digits.
        return String.format(prefix + "%06d", NEXT_MOBILE.incrementAndGet());
    }

    /** A merchant on the server that only this test uses (Standard package, password 1234). */
    protected static StandInServer.Account addMerchant(String prefix, String shop) {
        // Uses the same monitor as openHeld, so a merchant is not added while a held screen
        // starts. Code that also locks SERVER sees the add together with the password and package
        // set below.
        synchronized (SERVER) {
            StandInServer.Account a = SERVER.addAccount(freshMobile(prefix), shop, "PM_MERCHANT", null);
            a.password = PASSWORD;
            a.packageId = 2;
            return a;
        }
    }

    /** Signs the merchant in and lets the app start as it does after a log-in: the splash loads the profile and opens the dashboard. */
    protected DashboardActivity openDashboard(StandInServer.Account merchant) {
        // The session must be stored before the splash starts, since the splash reads it as it
        // loads the profile.
        signIn(merchant.mobile);
        // Opened through openScreen so the splash is also ended after the test.
        openScreen(SplashActivity.class, new Intent(app(), SplashActivity.class));
        return follow(DashboardActivity.class);
    }

    /**
     * Starts the screen as the system would (and ends it after the test). The job queue waits while the screen
     * comes up, as a real network is slower than a screen's start: the screens queue in onCreate and listen
     * from onStart. The queue takes jobs added after the stop before the stop, but answers a count only after it.
     */
    protected <T extends Activity> T openScreen(Class<T> type, Intent intent) {
        JobManager queue = PayMasterApplication.getInstance().getJobQueue();
        // The queue is stopped before the screen is built, so jobs queued in onCreate wait until
        // the screen's listeners exist.
        queue.stop();
        // The count's value is discarded. Waiting for the answer on another thread makes sure the
        // stop has taken effect before setup.
        java.util.concurrent.CompletableFuture.supplyAsync(queue::count).join();
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // Restarted only after setup has run onStart and onResume, so every result finds its
        // listener.
        queue.start();
        // Recorded for endScreens. launch does not record its screens, so screens opened with
        // launch are not ended.
        screens.add(controller);
        idle();
        return controller.get();
    }

    protected <T extends Activity> T openScreen(Class<T> type) {
        return openScreen(type, new Intent(app(), type));
    }

    /**
     * Starts the screen as the system would (and ends it after the test) while the server holds its answers: the
     * screens queue their jobs in onCreate but take the results only from onStart on, and the server here answers
     * faster than a screen starts.
     */
    protected <T extends Activity> T openHeld(Class<T> type, Intent intent) {
        ActivityController<T> controller;
        // Unlike openScreen, the queue keeps running, so requests reach the server, but answers
        // that need this monitor wait until setup has returned.
        synchronized (SERVER) {
            controller = Robolectric.buildActivity(type, intent).setup();
        }
        screens.add(controller);
        idle();
        return controller.get();
    }

    protected <T extends Activity> T openHeld(Class<T> type) {
        return openHeld(type, new Intent(app(), type));
    }

    /** Waits for the screen the app starts next, checks its class and returns the intent the app made. */
    protected static Intent startOf(Class<? extends Activity> type) {
        Intent next = waitForStart(type.getSimpleName());
        // Fails when the app started a different screen first, since waitForStart takes the
        // earliest start.
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Waits for the screen the app starts next, checks its class and opens it. */
    protected <T extends Activity> T follow(Class<T> type) {
        // Opening with the app's own intent keeps its extras as the screen would receive them.
        return openScreen(type, startOf(type));
    }

    protected <T extends Activity> T followHeld(Class<T> type) {
        return openHeld(type, startOf(type));
    }

    /** Hands a screen's result back to the screen that started it for a result. */
    protected static void handBack(Activity from, Activity to) {
        // Robolectric finds the request code from the intent that `to` started, so `from` must
        // have been opened with that intent, as follow does.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        idle();
    }

    @After
    public void endScreens() {
        for (ActivityController<?> c : screens) {
            try {
                // Full teardown in lifecycle order. The idle afterwards runs what destruction
                // posted before the next test begins.
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already ended by the app
            }
        }
        idle();
    }

    /** Taps what shows exactly the text, else what contains it (the nearest view that takes taps, shown or not). */
    protected static void tapText(View root, String text) {
        // An exact, trimmed match is preferred, so "Pay" picks a view showing just "Pay" over one
        // showing "Pay bill".
        View v = findText(root, text, true);
        if (v == null) v = findText(root, text);
        assertNotNull("no view shows " + text, v);
        // Climbs to the nearest ancestor with a click listener. If none has one, the topmost view
        // is clicked and nothing may happen.
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        idle();
    }

    protected static void tapText(Activity activity, String text) {
        tapText(activity.getWindow().getDecorView(), text);
    }

    protected static void clickOn(Activity activity, int id) {
        // An id missing from the layout gives null and a NullPointerException.
        activity.findViewById(id).performClick();
        idle();
    }

    protected static void clickOn(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    protected static void typeInto(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
        // setText runs text watchers at once, and idle runs what they posted. No key events are
        // sent.
        idle();
    }

    protected static void typeInto(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
        idle();
    }

    /** The first text view below the view (shown or not) that contains the text. */
    protected static TextView findText(View view, String text) {
        return findText(view, text, false);
    }

    private static TextView findText(View view, String text, boolean exact) {
        // Pre-order depth-first search: a view is checked before its children, children go in
        // index order, and the first match is returned.
        String shown = view instanceof TextView ? ((TextView) view).getText().toString() : null;
        // The exact mode trims only the shown text, not the text searched for.
        if (shown != null && (exact ? shown.trim().equals(text) : shown.contains(text))) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text, exact);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** True when a dialog on screen shows the text (a progress dialog may have shown after it). */
    protected static boolean anyDialogShows(String text) {
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            // Uses findText, so a hidden view inside a showing dialog still counts, unlike in
            // dialogShows.
            if (d.isShowing() && findText(d.getWindow().getDecorView(), text) != null) {
                return true;
            }
        }
        return false;
    }

    /** The alert dialog on screen with this message (other dialogs, e.g. progress, may have shown after it). */
    protected static android.app.AlertDialog alert(String message) {
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            // String.valueOf turns a missing message into "null". The first showing match, in show
            // order, is returned.
            if (d instanceof android.app.AlertDialog && d.isShowing()
                    && String.valueOf(shadowOf((android.app.AlertDialog) d).getMessage()).equals(message)) {
                return (android.app.AlertDialog) d;
            }
        }
        throw new AssertionError("no dialog says " + message);
    }

    /** The view of a dialog fragment the screen shows. */
    protected static View dialog(FragmentActivity activity, String tag) {
        // Waits until the fragment is added and its dialog is created, since both happen in
        // main-thread work after the commit.
        waitFor("dialog " + tag, () -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null
                && ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog() != null);
        // The fragment is looked up again after the wait. The decor view is the dialog window's
        // root, ready for findText and tapText.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
    }
}
