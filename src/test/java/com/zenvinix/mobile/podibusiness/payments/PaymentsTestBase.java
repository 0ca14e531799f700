/*
 * Shared setup and gestures for the payment tests, built on AppTestBase and the server object
 * SERVER that the tests reach both directly and over HTTP. A test first calls newMerchant to
 * create and sign in an account with a known PIN and wallet balance. It then reaches screens
 * through dashboard or fromDrawer, which start at the splash screen and follow the activities it
 * opens. paidEarlier posts a payment with the signed-in access token, so newMerchant must have run
 * first. balance reads the wallet back in whole rupees.
 */
package com.zenvinix.mobile.podibusiness.payments;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.zenvinix.mobile.podibusiness.AppTestBase;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.activity.DashboardActivity;
import com.zenvinix.mobile.podibusiness.activity.SplashActivity;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import server.PaymentsApi;
import server.StandInServer;

/** Payments tests: each test signs in as a merchant of its own, so the server's shared state is its own. */
public abstract class PaymentsTestBase extends AppTestBase {

    /**
     * Set as the account's password in newMerchant and sent as userEnteredPassword in paidEarlier,
     * so both always use the same value.
     */
    static final String PIN = "4455";

    /** A new merchant (Standard package, PIN 4455) with this wallet balance in rupees, signed in. */
    static StandInServer.Account newMerchant(long rupees) {
        StandInServer.Account a = addMerchant("0775", "Pay Shop");
        // Both writes happen while holding SERVER, the same lock balance takes when it reads the
        // wallet.
        synchronized (SERVER) {
            a.password = PIN;
            // The server keeps the balance in hundredths of a rupee, so newMerchant(5000) stores
            // 500000.
            PaymentsApi.setBalance(a, rupees * 100);
        }
        signIn(a.mobile);
        return a;
    }

    /** A payment the signed-in merchant made earlier: the request the pay screen sends, straight to the server. */
    static void paidEarlier(String paymentType, String productId, String account, String amount) {
        // amount and paymentType are spliced into the JSON as they are, so they must not contain
        // quotes; the other user-supplied fields pass through ValidationUtils.encode first.
        String body = "{\"amount\":\"" + amount + "\",\"paymentType\":\"" + paymentType + "\",\"productId\":\""
                + ValidationUtils.encode(productId) + "\",\"accountOrMobileNumber\":\"" + ValidationUtils.encode(account)
                + "\",\"promoCode\":\"\",\"userEnteredPassword\":\"" + ValidationUtils.encode(PIN) + "\",\"receiptMobileNumber\":\"\"}";
        // The Authorization header carries the token the sign-in saved in prefs, or an empty
        // string if none is stored; try-with-resources closes the response once the body has been
        // read.
        try (Response response = new OkHttpClient().newCall(new Request.Builder()
                .url(PaymasterConstants.BASE_URL + PaymasterConstants.LPG_PAY)
                .header(PaymasterConstants.AUTHORIZATION, prefs().getString(PaymasterConstants.ACCESS_TOKEN, ""))
                .post(RequestBody.create(MediaType.parse("application/json"), body)).build()).execute()) {
            assertTrue(response.body().string().contains(PaymasterConstants.SUCCESS));
        } catch (java.io.IOException e) {
            // The checked IOException is rethrown unchecked so that callers need not declare it.
            throw new IllegalStateException(e);
        }
    }

    static long balance(StandInServer.Account a) {
        synchronized (SERVER) {
            // Integer division drops the remainder: a stored 12345 comes back as 123 rupees.
            return PaymentsApi.balance(SERVER, a) / 100;
        }
    }

    /** The dashboard as the app's start opens it for the signed-in merchant, with its home sections shown. */
    DashboardActivity dashboard() {
        openScreen(SplashActivity.class, new Intent(app(), SplashActivity.class));
        DashboardActivity dashboard = follow(DashboardActivity.class);
        waitFor("home sections and balance", () -> shows(dashboard, "Mobile bill") && dashboard.findViewById(R.id.pointsTv).isShown());
        return dashboard;
    }

    /** Opens a drawer row from a screen the dashboard leads to (the pay screen of the first home tile). */
    void fromDrawer(String row) {
        tap(dashboard(), "Mobile Bill");
        Activity screen = follow(com.zenvinix.mobile.podibusiness.activity.PaymentsActivity.class);
        clickOn(screen, R.id.drawer_menu_view);
        tap(screen.findViewById(R.id.drawerView), row);
    }

    /** Taps what shows the text: the nearest view that takes taps (a row of a list or drawer). */
    static void tap(View root, String text) {
        View view = findText(root, text);
        assertNotNull("no view shows " + text, view);
        // Climbs from the view showing the text until a view has a click listener; if no ancestor
        // has one, it stops at the topmost View and clicks that.
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    static void tap(Activity activity, String text) {
        // Only the activity's own window is searched; a dialog's views sit in a separate window,
        // so for those, pass the dialog's root view to the other overload.
        tap(activity.getWindow().getDecorView(), text);
    }
}
