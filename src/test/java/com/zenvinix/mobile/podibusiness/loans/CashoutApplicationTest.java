/*
 * Takes a cashout application through its screens: the loan type, the calculator, personal details
 * with four photos, the bank account, terms with a processing fee, and the card payment of that
 * fee. The second test accepts the calculator's defaults unchanged. It then reads the application
 * stored under the merchant's loans and checks the amount, term, NIC, account and the four
 * documents.
 */
package com.zenvinix.mobile.podibusiness.loans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.activity.AllLoansActivity;
import com.zenvinix.mobile.podibusiness.activity.ApplyForNewLoanActivity;
import com.zenvinix.mobile.podibusiness.activity.LoanBankAccountDetailsActivity;
import com.zenvinix.mobile.podibusiness.activity.LoanPersonalDetailsActivity;
import com.zenvinix.mobile.podibusiness.activity.LoanTermsAndConditionsActivity;
import com.zenvinix.mobile.podibusiness.activity.LoanTypeSelectionActivity;
import com.zenvinix.mobile.podibusiness.activity.PaymentResultActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import server.LoansApi;
import server.StandInServer;

/** Applying for a loan, from the list's Apply through the loan type to a cashout application. */
public class CashoutApplicationTest extends LoansTestBase {

    @Test
    public void applyOffersTheLoanTypes() {
        newMerchant();
        AllLoansActivity loans = openHeld(AllLoansActivity.class, new Intent(app(), AllLoansActivity.class));
        waitFor("the list", () -> loans.findViewById(R.id.btnApplyForLoan).isEnabled());
        clickOn(loans, R.id.btnApplyForLoan);
        LoanTypeSelectionActivity types = opens(LoanTypeSelectionActivity.class);
        // The loan type must be chosen before this screen's apply button leads to the application.
        tap(types, types.getString(R.string.cashout_loan));
        clickOn(types, R.id.btnApplyForLoan);
        started(ApplyForNewLoanActivity.class);
    }

    @Test
    public void cashoutApplicationWithPhotosBankAccountAndFee() {
        StandInServer.Account a = newMerchant();
        ApplyForNewLoanActivity calculator = openHeld(ApplyForNewLoanActivity.class, new Intent(app(), ApplyForNewLoanActivity.class));
        // Nothing on the calculator is changed, so its default figures are the ones applied for:
        // 2500 over 3 terms, shown here as LKR 1005.29.
        assertTrue(shows(calculator, "LKR 1005.29"));
        clickOn(calculator, R.id.btnApplyForLoan);

        LoanPersonalDetailsActivity personal = opens(LoanPersonalDetailsActivity.class);
        clickOn(personal, R.id.rlNIC);
        editValue(personal, "851234567V");
        // Each of the four photo slots is filled, and these become the four userLoanDocuments
        // checked at the end.
        takePhoto(personal, R.id.rlUploadFrontImage);
        takePhoto(personal, R.id.rlUploadBackImage);
        takePhoto(personal, R.id.rlUploadProofOfAddress);
        takePhoto(personal, R.id.rlUploadSelfie);
        clickOn(personal, R.id.btnNext);

        LoanBankAccountDetailsActivity bank = opens(LoanBankAccountDetailsActivity.class);
        // The spinner fills after the screen opens, so the test waits for at least one bank before
        // filling the form.
        waitFor("the banks", () -> ((Spinner) bank.findViewById(R.id.bankSpinner)).getCount() > 0);
        clickOn(bank, R.id.llFullName);
        editValue(bank, "Test Shop");
        clickOn(bank, R.id.etAccountNumber);
        editValue(bank, "1002003004");
        clickOn(bank, R.id.btnNext);

        LoanTermsAndConditionsActivity terms = opens(LoanTermsAndConditionsActivity.class);
        LinearLayout termList = terms.findViewById(R.id.llTermsAndConditions);
        // Terms are added to the layout after the screen opens; reading them earlier would find an
        // empty list.
        waitFor("the terms", () -> termList.getChildCount() > 0);
        assertTrue(shows(terms, "processing fee of LKR 100 when I apply"));
        // Only direct CheckBox children are ticked. setChecked sets the state rather than toggling
        // it, unlike tickAll's clicks.
        for (int i = 0; i < termList.getChildCount(); i++) {
            if (termList.getChildAt(i) instanceof CheckBox) ((CheckBox) termList.getChildAt(i)).setChecked(true);
        }
        clickOn(terms, R.id.btnSubmit);
        // Polls until the latest dialog is the card sheet, recognised by its payBtn.
        waitFor("the cards", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.payBtn) != null);
        typeInto(ShadowDialog.getLatestDialog(), R.id.etPassword, PIN);
        clickOn(ShadowDialog.getLatestDialog(), R.id.payBtn);
        // The fee's card payment must clear the card check before the result screen starts.
        passCardCheck(a, terms);

        Intent result = started(PaymentResultActivity.class);
        assertEquals("-9", result.getStringExtra("action"));
        List<?> applied = (List<?>) a.data.get("loans");
        JsonObject loan = (JsonObject) applied.get(0);
        // Paying the fee leaves the loan waiting for approval; it does not open the loan.
        assertEquals(LoansApi.WAITING_APPROVAL, loan.get("loanStatus").getAsInt());
        assertEquals(2500, loan.get("amount").getAsDouble(), 0);
        assertEquals(3, loan.get("terms").getAsInt());
        assertEquals("851234567V", loan.get("nic").getAsString());
        assertEquals("1002003004", loan.get("accountNumber").getAsString());
        assertEquals(4, loan.getAsJsonArray("userLoanDocuments").size());
    }
}
