/*
 * Covers in-app credit from application to settlement. apply fills the offer, the personal details
 * and three picked photos, then submits from the terms screen. The two application tests differ
 * only in whether a card check is run, which depends on the merchant's verifiedCards set on the
 * server. assertSent reads back the credit stored under inAppLoans. The other tests seed a credit
 * with addLoan, open the in-app tab through credits, and either settle the credit by card or view
 * a completed one.
 */
package com.zenvinix.mobile.podibusiness.loans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;

import com.google.gson.JsonObject;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.activity.AllLoansActivity;
import com.zenvinix.mobile.podibusiness.activity.ApplyForInAppLoanActivity;
import com.zenvinix.mobile.podibusiness.activity.InAppLoanDetailsActivity;
import com.zenvinix.mobile.podibusiness.activity.InAppLoanPersonalDetailsActivity;
import com.zenvinix.mobile.podibusiness.activity.InAppLoanSettleActivity;
import com.zenvinix.mobile.podibusiness.activity.InAppLoanTermsAndConditionsActivity;
import com.zenvinix.mobile.podibusiness.activity.LoanInstallmentPaymentResultActivity;
import com.zenvinix.mobile.podibusiness.activity.PaymentResultActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import server.LoansApi;
import server.StandInServer;

/** In-app credit applied for, settled by card, and viewed once completed. */
public class InAppCreditTest extends LoansTestBase {

    /** The picture the image picker hands back for the button's slot. */
    static void pickPhoto(Activity screen, int button) throws IOException {
        // The click must start the picker for a result; the intent it started is needed to send
        // the reply back.
        clickOn(screen, button);
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The picked picture is a temp file in the app's own files directory, holding the bytes
        // the screen will read.
        File photo = File.createTempFile("photo", ".jpg", screen.getFilesDir());
        // try-with-resources closes the stream before the result is delivered, so the file is
        // complete when the screen reads it.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9});
        }
        // The reply is delivered against the captured intent with RESULT_OK and the file's Uri as
        // data.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        idle();
    }

    /** The in-app credits tab of the loans list. */
    AllLoansActivity credits() {
        AllLoansActivity loans = openHeld(AllLoansActivity.class, new Intent(app(), AllLoansActivity.class));
        // Tapping llInApp switches the list to its in-app credits.
        clickOn(loans, R.id.llInApp);
        return loans;
    }

    /** The credit applied for with amount, tenure, details and photos, sent from the terms screen. */
    InAppLoanTermsAndConditionsActivity apply() throws IOException {
        ApplyForInAppLoanActivity offer = openHeld(ApplyForInAppLoanActivity.class, new Intent(app(), ApplyForInAppLoanActivity.class));
        // Next is tapped only once the offer's figures have loaded and show.
        waitFor("the amounts", () -> shows(offer, "LKR 1030.00"));
        clickOn(offer, R.id.btnNext);

        InAppLoanPersonalDetailsActivity personal = opens(InAppLoanPersonalDetailsActivity.class);
        typeInto(personal, R.id.etName, "Test Shop");
        typeInto(personal, R.id.etNIC, "851234567V");
        typeInto(personal, R.id.etEmail, "shop@example.com");
        pickPhoto(personal, R.id.btnFrontImage);
        pickPhoto(personal, R.id.btnBackImage);
        pickPhoto(personal, R.id.btnSelfie);
        clickOn(personal, R.id.btnNext);

        InAppLoanTermsAndConditionsActivity terms = opens(InAppLoanTermsAndConditionsActivity.class);
        ((CheckBox) terms.findViewById(R.id.cbAgree)).setChecked(true);
        clickOn(terms, R.id.btnSubmit);
        // Confirms the dialog that the submit brings up.
        tapDialog(terms.getString(R.string.ok));
        return terms;
    }

    @Test
    public void applicationWithAmountTenureDetailsAndCardCheck() throws IOException {
        StandInServer.Account a = newMerchant();
        // apply returns the terms screen, which is the screen the card check runs against.
        passCardCheck(a, apply());
        assertSent(a);
    }

    /** A card that passed a check before is not challenged again; the photos still go with the application. */
    @Test
    public void applicationWithACardAlreadyVerified() throws IOException {
        StandInServer.Account a = newMerchant();
        // The write holds SERVER's monitor, so it cannot interleave with other code synchronized
        // on SERVER.
        synchronized (SERVER) {
            // Set.of gives an immutable set, so it is copied into a HashSet that can be changed
            // later.
            a.data.put("verifiedCards", new java.util.HashSet<>(java.util.Set.of(CARD)));
        }
        // There is no passCardCheck here, because with the card already verified the application
        // must go through without one.
        apply();
        assertSent(a);
    }

    static void assertSent(StandInServer.Account a) {
        // Expects action "-7" for this flow, where the cashout application expects "-9".
        assertEquals("-7", started(PaymentResultActivity.class).getStringExtra("action"));
        JsonObject credit = (JsonObject) ((List<?>) a.data.get("inAppLoans")).get(0);
        assertEquals(LoansApi.WAITING_APPROVAL, credit.get("loanStatus").getAsInt());
        assertEquals(1000, credit.get("amount").getAsDouble(), 0);
        assertEquals(2, credit.get("terms").getAsInt());
        // The profile image key must name an upload the server received, which shows the photos
        // went with the application.
        assertTrue(SERVER.images.containsKey(credit.get("profileImage").getAsString()));
    }

    @Test
    public void creditSettledByCard() {
        StandInServer.Account a = newMerchant();
        // addLoan returns the id that is later used to read the same credit back.
        int id = addLoan(a, true, CREDIT);
        AllLoansActivity loans = credits();
        waitFor("the credit", () -> shows(loans, loans.getString(R.string.settle)));
        tap(loans, loans.getString(R.string.settle));
        InAppLoanSettleActivity settle = opens(InAppLoanSettleActivity.class);
        // The amount due shown here must match the 1030.0 that settlement reports at the end.
        assertTrue(shows(settle, "1030.00"));

        clickOn(settle, R.id.btnSubmit);
        waitFor("the cards", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.payBtn) != null);
        // The PIN goes into the card sheet, and enterPin then answers a second request for it
        // before the card check.
        typeInto(ShadowDialog.getLatestDialog(), R.id.etPassword, PIN);
        clickOn(ShadowDialog.getLatestDialog(), R.id.payBtn);
        enterPin(PIN);
        passCardCheck(a, settle);

        assertEquals(1030.0, Double.parseDouble(started(LoanInstallmentPaymentResultActivity.class).getStringExtra("AMOUNT")), 0.001);
        // Paying the full amount leaves the credit completed.
        assertEquals(LoansApi.COMPLETED, loan(a, id).get("loanStatus").getAsInt());
    }

    @Test
    public void completedCreditShowsHowItWasSettled() {
        StandInServer.Account a = newMerchant();
        // Seeds a completed credit of 1000 at 0.03 with one installment of 1030.0 settled by card.
        // 1000 × 1.03 gives the 1030.00 the details must show.
        addLoan(a, true, "{'loanStatus':4,'amount':1000.0,'terms':2,'interestRate':0.03,"
                + "'installments':[{'month':1,'recordStatus':1,'monthlyInstallment':1030.0,'dueDate':1718496000000,"
                + "'paymentDate':1718000000000,'paidAmount':1030.0,'activeInstallment':false,'overdue':false,'delayedInterest':0.0,'settledBy':'Card'}],"
                + "'details':{'creditAmount':1000.0,'dueDate':1718496000000,'totalUtilizedAmount':1000.0,'remainingAmount':0.0}}");
        AllLoansActivity loans = credits();
        waitFor("the credit", () -> shows(loans, loans.getString(R.string.view)));
        tap(loans, loans.getString(R.string.view));
        InAppLoanDetailsActivity details = opens(InAppLoanDetailsActivity.class);
        assertTrue(shows(details, "LKR 1030.00"));
        assertTrue(shows(details, "Card"));
        // A completed credit allows no further payment, so submit is disabled.
        assertTrue(!details.findViewById(R.id.btnSubmit).isEnabled());
    }
}
