package com.zenvinix.mobile.podibusiness.insurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.birbit.android.jobqueue.JobManager;
import com.zenvinix.mobile.podibusiness.AppTestBase;
import com.zenvinix.mobile.podibusiness.PayMasterApplication;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.activity.InsuranceUpdateTextActivity;
import com.zenvinix.mobile.podibusiness.activity.UpdateWithListActivity;
import com.zenvinix.mobile.podibusiness.activity.DashboardActivity;
import com.zenvinix.mobile.podibusiness.activity.SplashActivity;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import server.PaymentsApi;
import server.StandInServer;

/**
 * Helpers of the insurance and e-channelling tests: a merchant of each test's own (verified e-mail, password
 * 1234, a wallet balance), the app's start after a log-in, the home tile of the area, taps on what a screen shows.
 */
@Config(qualifiers = "w400dp-h3000dp")
public abstract class OtherAreaTestBase extends AppTestBase {

    protected static final String PASSWORD = "1234";
    private static final AtomicInteger NEXT = new AtomicInteger(new Random().nextInt(400_000));
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** A merchant that only this test uses, with a verified e-mail and this many rupees in its wallet. */
    protected static StandInServer.Account newMerchant(long rupees) {
        StandInServer.Account a = SERVER.addAccount(String.format("0766%06d", NEXT.incrementAndGet()), "Health Shop", "PM_MERCHANT", null);
        a.password = PASSWORD;
        a.packageId = 2;
        a.email = "shop" + NEXT.get() + "@example.com";
        a.emailVerified = true;
        PaymentsApi.setBalance(a, rupees * 100);
        return a;
    }

    /** Signs in, lets the splash open the dashboard and taps the home tile that shows the text. */
    protected <T extends Activity> T fromHome(StandInServer.Account merchant, String tile, Class<T> screen) {
        signIn(merchant.mobile);
        open(SplashActivity.class, new Intent(app(), SplashActivity.class));
        DashboardActivity dashboard = follow(DashboardActivity.class);
        waitFor("the tile " + tile, () -> find(dashboard.getWindow().getDecorView(), tile) != null);
        tap(dashboard, tile);
        return follow(screen);
    }

    /** Starts the screen as the system would (the queue waits while it comes up) and ends it after the test. */
    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        JobManager queue = PayMasterApplication.getInstance().getJobQueue();
        queue.stop();
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        queue.start();
        opened.add(controller);
        idle();
        return controller.get();
    }

    /** Waits for the screen the app starts next, checks its class and opens it. */
    protected <T extends Activity> T follow(Class<T> type) {
        Intent next = waitForStart(type.getSimpleName());
        assertEquals(type.getName(), next.getComponent().getClassName());
        return open(type, next);
    }

    /** Hands a screen's result back to the screen that started it for a result. */
    protected static void returnResult(Activity from, Activity to) {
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

    /** Taps what shows exactly the text, else what contains it (the nearest view that takes taps). */
    protected static void tap(View root, String text) {
        View v = find(root, text, true);
        if (v == null) v = find(root, text);
        assertNotNull("no view shows " + text, v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        idle();
    }

    protected static void tap(Activity activity, String text) {
        tap(activity.getWindow().getDecorView(), text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected static TextView find(View view, String text) {
        return find(view, text, false);
    }

    private static TextView find(View view, String text, boolean exact) {
        String shown = view instanceof TextView ? ((TextView) view).getText().toString() : null;
        if (shown != null && (exact ? shown.trim().equals(text) : shown.contains(text))) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), text, exact);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The alert dialog on screen with this message. */
    protected static android.app.AlertDialog alert(String message) {
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (d instanceof android.app.AlertDialog && d.isShowing()
                    && String.valueOf(shadowOf((android.app.AlertDialog) d).getMessage()).equals(message)) {
                return (android.app.AlertDialog) d;
            }
        }
        throw new AssertionError("no dialog says " + message);
    }

    /** The view of a dialog fragment the screen shows. */
    protected static View dialog(FragmentActivity activity, String tag) {
        waitFor("dialog " + tag, () -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null
                && ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog() != null);
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
    }

    /** Taps a field, types into its text editor (an address takes four lines) and hands the value back. */
    protected void edit(Activity screen, int field, String... values) {
        click(screen, field);
        InsuranceUpdateTextActivity editor = follow(InsuranceUpdateTextActivity.class);
        int[] ids = {R.id.nameEt, R.id.etAddressLineTwo, R.id.etAddressStreet, R.id.etAddressCity};
        for (int i = 0; i < values.length; i++) ((TextView) editor.findViewById(ids[i])).setText(values[i]);
        click(editor, R.id.updateName);
        returnResult(editor, screen);
    }

    /** Taps a field, waits for the list picker's row and taps it, and hands the choice back. */
    protected void pick(Activity screen, int field, String row) {
        click(screen, field);
        UpdateWithListActivity list = follow(UpdateWithListActivity.class);
        waitFor("the row " + row, () -> find(list.getWindow().getDecorView(), row) != null);
        tap(list, row);
        returnResult(list, screen);
    }

    /** Ticks every check box below the view. */
    protected static void tickAll(View v) {
        if (v instanceof CheckBox) v.performClick();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) tickAll(((ViewGroup) v).getChildAt(i));
        }
        idle();
    }

    /** Submits, types a PIN in the payment sheet and the account password in the password dialog. */
    protected static void pay(FragmentActivity screen, String password) {
        click(screen, R.id.btnSubmit);
        View sheet = dialog(screen, "show_payment_methods_fragment");
        ((TextView) sheet.findViewById(R.id.etPassword)).setText("1234");
        sheet.findViewById(R.id.payBtn).performClick();
        idle();
        enterPassword(screen, password);
    }

    /** Types the account password in the password dialog and proceeds. */
    protected static void enterPassword(FragmentActivity screen, String password) {
        View passwordDialog = dialog(screen, "enter_acount_password_dialog_fragment");
        ((TextView) passwordDialog.findViewById(R.id.etPassword)).setText(password);
        passwordDialog.findViewById(R.id.proceedBtn).performClick();
        idle();
    }

    /** True when a dialog on screen shows the text. */
    protected static boolean alertShows(String text) {
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && find(d.getWindow().getDecorView(), text) != null) return true;
        }
        return false;
    }
}
