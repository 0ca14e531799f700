/*
 * Walks the doctor-booking flow from the home tile to the payment result and checks the wallet
 * balance on the server. sessionsOf picks a doctor, runs the search and opens the session list at
 * one hospital. openPatientDetails fills the patient dialog, and book presses proceed to reach the
 * pay screen. Payment replies are handled after a delay, so resultOf and the polled waits move the
 * main looper forward on each check. Balances are read in hundredths: newMerchant(5000) starts at
 * 500000.
 */
package com.zenvinix.mobile.podibusiness.echannelling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.activity.EChannellingBookNowListActivity;
import com.zenvinix.mobile.podibusiness.activity.EChannellingMainActivity;
import com.zenvinix.mobile.podibusiness.activity.EChannellingPayActivity;
import com.zenvinix.mobile.podibusiness.activity.EChannellingSearchResultsActivity;
import com.zenvinix.mobile.podibusiness.activity.EChannellingUpdateWithListActivity;
import com.zenvinix.mobile.podibusiness.activity.LoanInstallmentPaymentResultActivity;
import com.zenvinix.mobile.podibusiness.insurance.OtherAreaTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import server.PaymentsApi;
import server.StandInServer;

/** Book a doctor's session with the patient's details and pay the booking from the wallet. */
public class AppointmentBookingTest extends OtherAreaTestBase {

    @Test
    public void aMerchantBooksASessionAndPaysIt() {
        StandInServer.Account merchant = newMerchant(5000);
        EChannellingBookNowListActivity sessions = sessionsOf(merchant);
        EChannellingPayActivity pay = book(sessions, "853400937V");
        // The pay screen shows the doctor, hospital, appointment number, fee and patient name
        // carried over from the earlier steps.
        assertTrue(shows(pay, "Dr Nimali Silva") && shows(pay, "City Hospital") && shows(pay, "Apt No. 1")
                && shows(pay, "2500.00") && shows(pay, "Saman Fernando"));

        clickOn(pay, R.id.btnSubmit);
        enterPassword(pay, PASSWORD);
        // resultOf returns the screen the payment opened, and the result is read from that
        // intent's component and its SUCCESS extra.
        Intent result = resultOf(pay);
        assertEquals(LoanInstallmentPaymentResultActivity.class.getName(), result.getComponent().getClassName());
        assertTrue(result.getBooleanExtra("SUCCESS", false));
        // A fee of 2500.00 is 250000 in hundredths, so the balance falls from 500000 to 250000.
        assertEquals(500000 - 250000, PaymentsApi.balance(SERVER, merchant));
    }

    @Test
    public void theDetailsThePasswordAndTheBalanceAreChecked() {
        StandInServer.Account merchant = newMerchant(100);
        EChannellingBookNowListActivity sessions = sessionsOf(merchant);
        // A five-character NIC leaves proceed disabled, so the test shows the NIC is checked
        // before the button is enabled.
        View details = openPatientDetails(sessions, "12345");
        assertFalse(details.findViewById(R.id.proceedBtn).isEnabled());
        ((TextView) details.findViewById(R.id.etNic)).setText("853400937V");
        // idle lets the text change run before the button is pressed, so the valid NIC can enable
        // it.
        idle();
        details.findViewById(R.id.proceedBtn).performClick();
        idle();
        EChannellingPayActivity pay = follow(EChannellingPayActivity.class);

        clickOn(pay, R.id.btnSubmit);
        enterPassword(pay, "9999");
        // Each poll moves the main looper 500 ms ahead so the delayed handling of the reply can
        // show its dialog.
        waitFor("the wrong password", () -> {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            return anyDialogShows(pay.getString(R.string.invalid_account_password));
        });
        clickOn(pay, R.id.btnSubmit);
        enterPassword(pay, PASSWORD);
        // With the right password the next check is the balance. A merchant started with 100
        // cannot cover the fee.
        waitFor("the small balance", () -> {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            return anyDialogShows(pay.getString(R.string.booking_not_completed_add_more_credit));
        });
        // Neither attempt took money: 100 is still 10000 in hundredths.
        assertEquals(10000, PaymentsApi.balance(SERVER, merchant));
    }

    @Test
    public void aSessionAboveTheWalletIsNotBooked() {
        EChannellingBookNowListActivity sessions = sessionsOf(newMerchant(10));
        tapText(sessions, "Available # 1");
        // With only 10 in the wallet, tapping a session shows the credit message at once, before
        // any patient details are asked for.
        assertTrue(anyDialogShows(sessions.getString(R.string.booking_not_completed_add_more_credit)));
    }

    /** From the home: the doctor Nimali Silva, the search, the session list at City Hospital. */
    EChannellingBookNowListActivity sessionsOf(StandInServer.Account merchant) {
        EChannellingMainActivity main = fromHome(merchant, "E-channelling", EChannellingMainActivity.class);
        clickOn(main, R.id.llDoctorSelector);
        EChannellingUpdateWithListActivity list = follow(EChannellingUpdateWithListActivity.class);
        // The doctor list loads from the server, so the test waits for the row before tapping it.
        waitFor("the doctors", () -> shows(list, "Dr Nimali Silva"));
        tapText(list, "Dr Nimali Silva");
        handBack(list, main);
        clickOn(main, R.id.btnSubmit);
        EChannellingSearchResultsActivity results = follow(EChannellingSearchResultsActivity.class);
        waitFor("the results", () -> shows(results, "City Hospital"));
        ((View) findText(results.getWindow().getDecorView(), "City Hospital").getParent()).findViewById(R.id.bookNow).performClick();
        idle();
        EChannellingBookNowListActivity sessions = follow(EChannellingBookNowListActivity.class);
        waitFor("the sessions", () -> shows(sessions, "Available # 1"));
        return sessions;
    }

    /** Taps the first session and fills in the patient's details (NIC as given). */
    View openPatientDetails(EChannellingBookNowListActivity sessions, String nic) {
        tapText(sessions, "Available # 1");
        // The patient dialog is found by the fragment tag the password dialog also uses.
        View details = dialog(sessions, "enter_acount_password_dialog_fragment");
        ((TextView) details.findViewById(R.id.etName)).setText("Saman Fernando");
        ((TextView) details.findViewById(R.id.etNumber)).setText("0711234567");
        ((TextView) details.findViewById(R.id.etEmail)).setText("saman@example.com");
        ((TextView) details.findViewById(R.id.etNic)).setText(nic);
        // idle lets the text watchers update the proceed button before the caller reads or presses
        // it.
        idle();
        return details;
    }

    EChannellingPayActivity book(EChannellingBookNowListActivity sessions, String nic) {
        openPatientDetails(sessions, nic).findViewById(R.id.proceedBtn).performClick();
        idle();
        return follow(EChannellingPayActivity.class);
    }

    /** The screen the payment opens (its reply is handled two seconds after it arrives). */
    static Intent resultOf(EChannellingPayActivity pay) {
        // A one-slot array holds the intent, because a lambda can only capture effectively final
        // locals.
        Intent[] next = new Intent[1];
        waitFor("the payment result", () -> {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            // getNextStartedActivity removes the intent it returns, so it is stored on the same
            // poll that finds it.
            return (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;
        });
        return next[0];
    }
}
