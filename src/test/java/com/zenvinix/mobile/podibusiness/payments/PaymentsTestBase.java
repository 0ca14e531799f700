package com.zenvinix.mobile.podibusiness.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.birbit.android.jobqueue.JobManager;
import com.zenvinix.mobile.podibusiness.AppTestBase;
import com.zenvinix.mobile.podibusiness.PayMasterApplication;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.activity.DashboardActivity;
import com.zenvinix.mobile.podibusiness.activity.SplashActivity;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import server.PaymentsApi;
import server.StandInServer;

/** Payments tests: each test signs in as a merchant of its own, so the server's shared state is its own. */
public abstract class PaymentsTestBase extends AppTestBase {

    static final String PIN = "4455";
    private static final AtomicInteger NUMBERS = new AtomicInteger(new Random().nextInt(400_000));
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** A new merchant (Standard package, PIN 4455) with this wallet balance in rupees, signed in. */
    static StandInServer.Account newMerchant(long rupees) {
        StandInServer.Account a;
        synchronized (SERVER) {
            a = SERVER.addAccount(String.format("0775%06d", NUMBERS.incrementAndGet()), "Pay Shop", "PM_MERCHANT", null);
            a.password = PIN;
            a.packageId = 2;
            PaymentsApi.setBalance(a, rupees * 100);
        }
        signIn(a.mobile);
        return a;
    }

    /** A payment the signed-in merchant made earlier: the request the pay screen sends, straight to the server. */
    static void paidEarlier(String paymentType, String productId, String account, String amount) {
        String body = "{\"amount\":\"" + amount + "\",\"paymentType\":\"" + paymentType + "\",\"productId\":\""
                + ValidationUtils.encode(productId) + "\",\"accountOrMobileNumber\":\"" + ValidationUtils.encode(account)
                + "\",\"promoCode\":\"\",\"userEnteredPassword\":\"" + ValidationUtils.encode(PIN) + "\",\"receiptMobileNumber\":\"\"}";
        try (Response response = new OkHttpClient().newCall(new Request.Builder()
                .url(PaymasterConstants.BASE_URL + PaymasterConstants.LPG_PAY)
                .header(PaymasterConstants.AUTHORIZATION, prefs().getString(PaymasterConstants.ACCESS_TOKEN, ""))
                .post(RequestBody.create(MediaType.parse("application/json"), body)).build()).execute()) {
            assertTrue(response.body().string().contains(PaymasterConstants.SUCCESS));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static long balance(StandInServer.Account a) {
        synchronized (SERVER) {
            return PaymentsApi.balance(SERVER, a) / 100;
        }
    }

    /** The dashboard as the app's start opens it for the signed-in merchant, with its home sections shown. */
    DashboardActivity dashboard() {
        open(SplashActivity.class, new Intent(app(), SplashActivity.class));
        DashboardActivity dashboard = opens(DashboardActivity.class);
        waitFor("home sections and balance", () -> shows(dashboard, "Mobile bill") && dashboard.findViewById(R.id.pointsTv).isShown());
        return dashboard;
    }

    /** Opens a drawer row from a screen the dashboard leads to (the pay screen of the first home tile). */
    void fromDrawer(String row) {
        tap(dashboard(), "Mobile Bill");
        Activity screen = opens(com.zenvinix.mobile.podibusiness.activity.PaymentsActivity.class);
        click(screen, R.id.drawer_menu_view);
        tap(screen.findViewById(R.id.drawerView), row);
    }

    /** Starts the screen as the system would, and ends it after the test; the queue waits until it listens. */
    <T extends Activity> T open(Class<T> type, Intent intent) {
        JobManager queue = PayMasterApplication.getInstance().getJobQueue();
        queue.stop();
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        queue.start();
        opened.add(controller);
        idle();
        return controller.get();
    }

    /** Waits for the app to start this screen and opens it with the intent the app made. */
    <T extends Activity> T opens(Class<T> type) {
        Intent intent = waitForStart(type.getSimpleName());
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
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

    /** Taps what shows the text: the nearest view that takes taps (a row of a list or drawer). */
    static void tap(View root, String text) {
        View view = find(root, text);
        assertNotNull("no view shows " + text, view);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    static void tap(Activity activity, String text) {
        tap(activity.getWindow().getDecorView(), text);
    }

    static TextView find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
        idle();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
        idle();
    }

    static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }
}
