/*
 * Drives the loan payment screens from end to end against the shared SERVER, then checks what the
 * server holds afterwards. payFirstInstallment goes from the loans list to one loan's details,
 * opens the installment's card dialog and types a PIN. Each test then fails or passes the
 * gateway's 3-D Secure page and reads the installment or loan back through the base class's
 * helpers. settle does the same from the in-app credit's settle screen, and it skips the gateway
 * step when the card is not expected to be challenged.
 */
package com.zenvinix.mobile.podibusiness.loans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.activity.AllLoansActivity;
import com.zenvinix.mobile.podibusiness.activity.InAppLoanSettleActivity;
import com.zenvinix.mobile.podibusiness.activity.LoanDetailsActivity;
import com.zenvinix.mobile.podibusiness.activity.LoanInstallmentPaymentResultActivity;
import com.zenvinix.mobile.podibusiness.model.Loan;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import server.LoansApi;
import server.StandInServer;

/** The rules card payments of loans rest on: the gateway's check, the account PIN, a card checked once. */
public class LoanPaymentRulesTest extends LoansTestBase {

    /** The installment's Pay, the card chosen and the PIN typed. */
    LoanDetailsActivity payFirstInstallment(int id, String pin) {
        // The list is opened fresh on each call, and the loan's row is matched by the number text
        // the list shows for a cashout loan (inApp false).
        AllLoansActivity loans = openHeld(AllLoansActivity.class, new Intent(app(), AllLoansActivity.class));
        waitFor("the loan", () -> shows(loans, number(id, false)));
        tap(loans, number(id, false));
        LoanDetailsActivity details = opens(LoanDetailsActivity.class);
        // Waits until the details screen shows 726.20, the same text the card dialog must later
        // show, so Pay is tapped only once the installments are on screen.
        waitFor("the installments", () -> shows(details, "726.20"));
        clickOn(details, R.id.payInstallment);
        waitFor("the cards", () -> dialogShows("726.20"));
        clickOn(ShadowDialog.getLatestDialog(), R.id.payBtn);
        enterPin(pin);
        return details;
    }

    @Test
    public void cardTheGatewayDoesNotAcceptPaysNothing() {
        StandInServer.Account a = newMerchant();
        int id = LoanInstallmentTest.ongoing(a);
        LoanDetailsActivity details = payFirstInstallment(id, PIN);
        failCardCheck(details);

        // A refused card check must raise the not-internet-enabled dialog and leave the first
        // installment's recordStatus at 3 on the server.
        assertTrue(dialogShows(details.getString(R.string.your_card_is_not_internet_enabled)));
        assertEquals(3, LoanInstallmentTest.installment(a, id, 1).get("recordStatus").getAsInt());
    }

    @Test
    public void wrongPinPaysNothing() {
        StandInServer.Account a = newMerchant();
        int id = LoanInstallmentTest.ongoing(a);
        LoanDetailsActivity details = payFirstInstallment(id, "9999");
        passCardCheck(a, details);

        // The refusal comes after the screen's delayed steps, so each poll advances the main
        // looper before it looks for the dialog.
        waitFor("the refusal", () -> {
            tick();
            return dialogShows("Incorrect PIN");
        });
        assertEquals(3, LoanInstallmentTest.installment(a, id, 1).get("recordStatus").getAsInt());
    }

    @Test
    public void cardCheckedOnceIsNotChallengedAgain() {
        StandInServer.Account a = newMerchant();
        // The first settle goes through the gateway's check. The second uses a new credit for the
        // same merchant and card and expects no gateway page, then waits for the result screen.
        int first = addLoan(a, true, CREDIT);
        settle(first, a, true);
        int second = addLoan(a, true, CREDIT);
        settle(second, a, false);
        assertEquals(LoansApi.COMPLETED, loan(a, second).get("loanStatus").getAsInt());
    }

    /** Settles the credit from its screen; a challenged card goes through the gateway's check. */
    void settle(int id, StandInServer.Account a, boolean challenged) {
        Loan credit;
        try {
            // The server's loan JSON goes through the app's own Loan parser, so the screen
            // receives a Loan object as the app builds it. A record that does not parse fails the
            // test as IllegalStateException.
            credit = new Loan().fromJson(new JSONObject(loan(a, id).toString()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        InAppLoanSettleActivity settle = openHeld(InAppLoanSettleActivity.class, new Intent(app(), InAppLoanSettleActivity.class)
                .putExtra("DATA", credit).putExtra("LOAN_ID", credit.getLoanId()).putExtra("SHOW_BACK_BTN", true));
        clickOn(settle, R.id.btnSubmit);
        waitFor("the cards", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.payBtn) != null);
        // The card dialog has its own etPassword field, which gets the account PIN before Pay. The
        // PIN dialog that follows asks for it again.
        typeInto(ShadowDialog.getLatestDialog(), R.id.etPassword, PIN);
        clickOn(ShadowDialog.getLatestDialog(), R.id.payBtn);
        enterPin(PIN);
        if (challenged) passCardCheck(a, settle);
        // Returns only once the result screen has started, so callers can read the server's state
        // straight after.
        started(LoanInstallmentPaymentResultActivity.class);
    }
}
