/*
 * Shared setup and UI helpers for the loan tests, built on AppTestBase's SERVER, signIn, openHeld,
 * waitFor and clickOn. newMerchant creates a server account with a card and writes the matching
 * phone-side preferences, so it runs before any screen opens. addLoan and loan then seed and read
 * that merchant's loans on the server. The remaining helpers drive Robolectric: started drains the
 * queue of started activities to find a screen, opens launches it, the gateway helpers supply the
 * 3-D Secure page's result, and find, contains and tap search the view tree by text.
 */
package com.zenvinix.mobile.podibusiness.loans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mastercard.gateway.android.sdk.Gateway;
import com.mastercard.gateway.android.sdk.Gateway3DSecureActivity;
import com.mastercard.gateway.android.sdk.GatewayMap;
import com.zenvinix.mobile.podibusiness.AppTestBase;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.activity.DashboardActivity;
import com.zenvinix.mobile.podibusiness.activity.InsuranceUpdateTextActivity;
import com.zenvinix.mobile.podibusiness.activity.SplashActivity;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import server.LoansApi;
import server.StandInServer;

/** Loans tests: each test signs in as a merchant of its own, whose loans are its own. */
public abstract class LoansTestBase extends AppTestBase {

    /**
     * The same value serves as the account password on the server and as the PIN typed into the
     * app's dialogs.
     */
    static final String PIN = "4455";
    /**
     * CARD is the card's title in the saved preferences, and the server's card id is CARD passed
     * through enc.
     */
    static final String CARD = "7788";
    /**
     * Counter for newMerchant's mobile numbers; it is atomic, so concurrent calls draw different
     * values.
     */
    private static final AtomicInteger NUMBERS = new AtomicInteger();

    /** An in-app credit of 1000 whose repayment (1030) is due. */
    static final String CREDIT = "{'loanStatus':1,'amount':1000.0,'terms':2,'interestRate':0.03,"
            + "'installments':[{'month':1,'recordStatus':3,'monthlyInstallment':1030.0,'dueDate':1718496000000,"
            + "'paidAmount':0.0,'activeInstallment':true,'overdue':false,'delayedInterest':0.0}],"
            + "'details':{'creditAmount':1000.0,'dueDate':1718496000000,'totalUtilizedAmount':400.0,'remainingAmount':600.0}}";

    /** A new merchant with a verified e-mail and a saved debit card (as the phone keeps it), signed in. */
    static StandInServer.Account newMerchant() {
        // The suffix is the counter plus a nanoTime remainder below 50000, padded to five digits.
        // For example, counter 7 and remainder 123 give 0776000130.
        String mobile = "07760" + String.format("%05d", NUMBERS.incrementAndGet() + (int) (System.nanoTime() % 50000));
        StandInServer.Account a;
        // In this class, account fields are written and read while holding SERVER's lock.
        synchronized (SERVER) {
            a = SERVER.addAccount(mobile, "Shop " + mobile, "PM_MERCHANT", null);
            a.password = PIN;
            a.email = "shop@example.com";
            a.emailVerified = true;
            a.packageId = 2;
        }
        synchronized (SERVER) {
            JsonObject card = new JsonObject();
            card.addProperty("id", StandInServer.enc(CARD));
            // The masked number here is the same as the subtitle saved in the preferences below,
            // so the server's card and the phone's saved card describe one card.
            card.addProperty("cardNumber", "411111******7788");
            card.addProperty("defaultStatus", 1);
            card.addProperty("cardType", 1);
            card.addProperty("paymentSource", "INTERNET");
            a.cards.add(card);
        }
        signIn(mobile);
        // Grants the camera and storage permissions in advance, so photo steps never stop at a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        // Writes the phone-side copy of the card list, the e-mail state, the security option and
        // the loan feature switches. commit writes them synchronously before the method returns.
        prefs().edit()
                .putString(PaymasterConstants.USER_CARD_DETAILS, "[{\"hint\":\"INTERNET\",\"title\":\"" + CARD
                        + "\",\"subtitle\":\"411111******7788\",\"count\":1,\"enabled\":true,\"visible\":true,\"code\":\"55\"}]")
                .putString(PaymasterConstants.USER_EMAIL, a.email)
                .putBoolean(PaymasterConstants.USER_EMAIL_VERIFIED, true)
                .putInt(PaymasterConstants.USER_SECURITY_OPTION, 1)
                .putBoolean(PaymasterConstants.SHOW_INAPP_CREDIT_LOAN, true)
                .putBoolean(PaymasterConstants.SHOW_LOANS, true)
                .commit();
        return a;
    }

    /** Gives the merchant a loan (fields as the app's Loan JSON) and returns its record id. */
    static int addLoan(StandInServer.Account a, boolean inApp, String json) {
        // inApp chooses an in-app credit over a cashout loan. The returned record id is what loan
        // and number take.
        return LoansApi.add(SERVER, a, inApp, JsonParser.parseString(json).getAsJsonObject()).get("id").getAsInt();
    }

    /** The merchant's loan as the server keeps it. */
    static JsonObject loan(StandInServer.Account a, int id) {
        synchronized (SERVER) {
            // Searches cashout loans first, then in-app loans, so an id present in both returns
            // the cashout record. A merchant with neither list gets null.
            for (String key : new String[]{"loans", "inAppLoans"}) {
                for (Object o : (java.util.List<?>) a.data.getOrDefault(key, new java.util.ArrayList<>())) {
                    // deepCopy gives the caller a snapshot it can read after the lock is released,
                    // without seeing later server changes.
                    if (((JsonObject) o).get("id").getAsInt() == id) return ((JsonObject) o).deepCopy();
                }
            }
        }
        return null;
    }

    /** The app started as after a log-in: the splash gets the settings and opens the dashboard. */
    DashboardActivity dashboard() {
        // The dashboard is opened from the intent the splash itself starts.
        openHeld(SplashActivity.class, new Intent(app(), SplashActivity.class));
        return opens(DashboardActivity.class);
    }

    /**
     * The card gateway's 3-D Secure page the app opened from this screen: the issuer accepts the card (the gateway's
     * test payment, with the 3-D Secure id the app checked), and the page's result goes back to the screen.
     */
    void passCardCheck(StandInServer.Account a, Activity screen) {
        Intent page = started(Gateway3DSecureActivity.class);
        String threeDsId = null;
        synchronized (SERVER) {
            // Keeps the last matching session in the map's iteration order. If this account has no
            // session with a 3-D Secure id, threeDsId stays null.
            for (Object session : ((Map<?, ?>) SERVER.data.get("gatewaySessions")).values()) {
                // The account is compared by identity, so callers must pass the same Account
                // object that newMerchant returned.
                if (((Map<?, ?>) session).get("account") == a && ((Map<?, ?>) session).get("threeDsId") != null) {
                    threeDsId = (String) ((Map<?, ?>) session).get("threeDsId");
                }
            }
        }
        // The test payment makes the page report this id with PROCEED. The finally block clears
        // it, so later page runs, including failCardCheck, run without it.
        Gateway.setTestPayment(new GatewayMap().set("3DSecureId", threeDsId).set("summaryStatus", "PROCEED"));
        try {
            showGatewayPage(screen, page);
        } finally {
            Gateway.setTestPayment(null);
        }
    }

    /** The card gateway's 3-D Secure page as it is without a test payment: the card is not accepted. */
    void failCardCheck(Activity screen) {
        // With no test payment set, the screen receives whatever result the page gives on its own.
        showGatewayPage(screen, started(Gateway3DSecureActivity.class));
    }

    static void showGatewayPage(Activity screen, Intent page) {
        // The page is built from the exact intent the app started and taken through setup. Its
        // result code and data are then delivered to the screen against that same request.
        ActivityController<Gateway3DSecureActivity> gateway = Robolectric.buildActivity(Gateway3DSecureActivity.class, page).setup();
        shadowOf(screen).receiveResult(page, shadowOf(gateway.get()).getResultCode(), shadowOf(gateway.get()).getResultIntent());
        idle();
    }

    /** A photo for the row: its guide, then the camera, which hands back a picture (of this width). */
    static void takePhoto(Activity screen, int row) {
        // 60 is the default width. ResubmitDocumentsTest passes its own widths so it can tell its
        // uploads apart.
        takePhoto(screen, row, 60);
    }

    static void takePhoto(Activity screen, int row, int width) {
        clickOn(screen, row);
        // The photo guide sheet comes first, then the source sheet. The camera intent is the next
        // activity started for a result.
        tapSheet(R.id.proceedBtn);
        tapSheet(R.id.cameraTv);
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(width, 40, Bitmap.Config.ARGB_8888)));
        tick();
    }

    /** The value editor the screen opened: the value typed and saved, and handed back to the screen. */
    void editValue(Activity screen, String value) {
        Intent request = started(InsuranceUpdateTextActivity.class);
        // The editor is opened with the exact request intent, so its result matches that request
        // when it is handed back.
        InsuranceUpdateTextActivity editor = openHeld(InsuranceUpdateTextActivity.class, request);
        typeInto(editor, R.id.nameEt, value);
        clickOn(editor, R.id.updateName);
        shadowOf(screen).receiveResult(request, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        idle();
    }

    /** Types the 4-digit PIN into the PIN dialog and sends it. */
    static void enterPin(String pin) {
        // Waits until the latest dialog is showing and has an etPassword field before typing into
        // it.
        waitFor("the PIN dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.etPassword) != null);
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.etPassword)).setText(pin);
        // Setting the text does not send the PIN; only the click on proceedBtn does.
        clickOn(ShadowDialog.getLatestDialog(), R.id.proceedBtn);
    }

    /** Taps the shown view that displays exactly this text. */
    static void tap(Activity activity, String text) {
        // Only shown views are searched, and the first exact match in depth-first order is tapped.
        // If nothing matches, the test fails with the text in its message.
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull("no view shows " + text, view);
        view.performClick();
        idle();
    }

    /**
     * Matches any shown TextView whose text contains the given text as a substring, for example
     * 726.20 inside a longer amount label. isShown also takes hidden ancestors into account.
     */
    static boolean contains(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (contains(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    static View find(View view, String text) {
        // A hidden view cuts off its whole subtree, so nothing inside a hidden part of the screen
        // can match.
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the view of the shown dialog that displays exactly this text. */
    static void tapDialog(String text) {
        // Searches only the window of the dialog shown last.
        View view = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        assertNotNull("the dialog shows no " + text, view);
        view.performClick();
        idle();
    }

    /** The loan number the list shows for a loan. */
    static String number(int id, boolean inApp) {
        // The prefix is IC for in-app credits and LN for cashout loans, followed by the id
        // zero-padded to six digits. For example, cashout id 42 gives #LN000042.
        return "#" + (inApp ? "IC" : "LN") + String.format("%06d", id);
    }

    /** Lets the main looper's clock run on, for the screens' delayed steps. */
    static void tick() {
        // Each call advances the main looper's clock by 250 ms and runs any posted tasks due by
        // then. Pollers call it on every round.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    /** Taps a view of the dialog (or bottom sheet) shown last. */
    static void tapSheet(int id) {
        // Sheets appear only after the tap that opens them has been handled, so this waits for the
        // latest dialog to contain the view.
        waitFor("the sheet", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(id) != null);
        clickOn(ShadowDialog.getLatestDialog(), id);
    }

    /** Waits for the app to start this screen and opens it with the intent the app made. */
    <T extends Activity> T opens(Class<T> type) {
        // Uses the intent the app built, so any extras the app added reach the screen.
        return openHeld(type, started(type));
    }

    /** Waits for the app to start this screen (passing over others it starts) and returns the intent. */
    static Intent started(Class<? extends Activity> type) {
        // A one-element array lets the lambda hand the matching intent out.
        Intent[] found = new Intent[1];
        waitFor(type.getSimpleName(), () -> {
            tick();
            Intent next;
            // Each poll drains the queue of started activities, and intents for other screens are
            // dropped. A later call therefore cannot find a screen that an earlier call already
            // passed over.
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
