/*
 * Covers the lender's answer to a cashout application. offer seeds an application and has the back
 * office reply with a new offer. agreement opens that offer from the list, checks its figures and
 * opens the agreement full screen. From there one test accepts, which starts the loan with its
 * installments, and the other rejects with a reason. Each then checks the stored loan.
 */
package com.zenvinix.mobile.podibusiness.loans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.RadioButton;

import com.google.gson.JsonObject;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.activity.AllLoansActivity;
import com.zenvinix.mobile.podibusiness.activity.LoanOfferDetailsActivity;
import com.zenvinix.mobile.podibusiness.activity.LoanTermsAndConditionsFullScreenActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import server.LoansApi;
import server.StandInServer;

/** The lender's offer on an application, reviewed with its agreement, then accepted or rejected. */
public class LoanOfferTest extends LoansTestBase {

    /** An application the back office has answered with an offer of 4000 over 6 months at 2.5% a month. */
    static int offer(StandInServer.Account a) {
        int id = addLoan(a, false, "{'fullName':'Test Shop','accountName':'Test Shop','accountNumber':'1002003004',"
                + "'bankName':'First Bank','branch':'City','repaymentMethod':1,'loanStatus':3,'amount':5000.0,'terms':6,'interestRate':0.03}");
        // The offer of 4000 replaces the 5000 applied for, and the rate is passed in percent.
        LoansApi.review(SERVER, a.mobile, id, LoansApi.NEW_OFFER, 4000, 6, 2.5);
        return id;
    }

    /** The offer opened from the loans list, its agreement shown full screen. */
    LoanTermsAndConditionsFullScreenActivity agreement(int id) {
        AllLoansActivity loans = openHeld(AllLoansActivity.class, new Intent(app(), AllLoansActivity.class));
        waitFor("the offer", () -> shows(loans, number(id, false)));
        tap(loans, number(id, false));
        LoanOfferDetailsActivity details = opens(LoanOfferDetailsActivity.class);
        // The details show the offer's figures, not those of the application.
        assertTrue(shows(details, "Amount: LKR 4000.00"));
        assertTrue(shows(details, "Monthly Amount: LKR 726.20"));
        // Submit is clicked on every poll until it queues an activity start.
        waitFor("the agreement", () -> {
            clickOn(details, R.id.btnSubmit);
            // peekNextStartedActivity leaves the intent queued, so opens can still take it
            // afterwards.
            return shadowOf(details).peekNextStartedActivity() != null;
        });
        return opens(LoanTermsAndConditionsFullScreenActivity.class);
    }

    @Test
    public void acceptingTheOfferStartsTheLoanWithItsInstallments() {
        StandInServer.Account a = newMerchant();
        int id = offer(a);
        // Submitting the agreement accepts the offer and returns to the list.
        clickOn(agreement(id), R.id.btnSubmit);
        started(AllLoansActivity.class);

        JsonObject loan = loan(a, id);
        assertEquals(LoansApi.ONGOING, loan.get("loanStatus").getAsInt());
        assertEquals(4000, loan.get("amount").getAsDouble(), 0);
        // There is one installment for each of the 6 months, and each is 726.20.
        assertEquals(6, loan.getAsJsonArray("installments").size());
        assertEquals(726.20, loan.getAsJsonArray("installments").get(0).getAsJsonObject().get("monthlyInstallment").getAsDouble(), 0);
    }

    @Test
    public void rejectingTheOfferTakesAReason() {
        StandInServer.Account a = newMerchant();
        int id = offer(a);
        LoanTermsAndConditionsFullScreenActivity agreement = agreement(id);
        // Reject is clicked on every poll until the confirmation dialog shows.
        waitFor("the reasons", () -> {
            clickOn(agreement, R.id.btnReject);
            return dialogShows("Are you sure you want to reject this offer?");
        });
        tapDialog(agreement.getString(R.string.yes));
        waitFor("the reasons list", () -> dialogShows("The interest is too high"));
        ((RadioButton) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "The interest is too high")).setChecked(true);
        idle();
        started(AllLoansActivity.class);

        JsonObject loan = loan(a, id);
        assertEquals(LoansApi.OFFER_REJECTED, loan.get("loanStatus").getAsInt());
        // The chosen reason is stored by its id, and this row is expected to be 2.
        assertEquals(2, loan.get("rejectReasonId").getAsInt());
    }
}
