/*
 * Checks two gates on the loans list's apply button. A loan awaiting approval disables the button.
 * Without a saved debit card, tapping it shows a dialog instead of starting an application.
 */
package com.zenvinix.mobile.podibusiness.loans;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.activity.AllLoansActivity;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import org.junit.Test;

import server.StandInServer;

/** The rules applying rests on: one cashout loan at a time, and a debit card to repay with. */
public class ApplicationRulesTest extends LoansTestBase {

    @Test
    public void aLoanInProgressStopsAnotherApplication() {
        StandInServer.Account a = newMerchant();
        // commit writes synchronously, so the flag is stored before the list opens and reads it.
        prefs().edit().putBoolean(PaymasterConstants.SHOW_INAPP_CREDIT_LOAN, false).commit();
        // Seeds a loan that the list must show as pending approval. false is used here, while the
        // in-app credit tests pass true.
        addLoan(a, false, "{'loanStatus':3,'amount':3000.0,'terms':4,'interestRate':0.1}");
        AllLoansActivity loans = openHeld(AllLoansActivity.class, new Intent(app(), AllLoansActivity.class));
        waitFor("the loan", () -> shows(loans, loans.getString(R.string.loan_pending_approval)));
        assertFalse(loans.findViewById(R.id.btnApplyForLoan).isEnabled());
    }

    @Test
    public void applyingNeedsADebitCard() {
        newMerchant();
        // With the card details gone the button still becomes enabled, so the card rule is
        // enforced only on the tap.
        prefs().edit().remove(PaymasterConstants.USER_CARD_DETAILS).commit();
        AllLoansActivity loans = openHeld(AllLoansActivity.class, new Intent(app(), AllLoansActivity.class));
        waitFor("the list", () -> loans.findViewById(R.id.btnApplyForLoan).isEnabled());
        clickOn(loans, R.id.btnApplyForLoan);
        assertTrue(dialogShows(loans.getString(R.string.add_a_debit_card_to_apply_for_in_app_credit)));
    }
}
