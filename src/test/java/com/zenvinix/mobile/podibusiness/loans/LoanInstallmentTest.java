/*
 * Creates an ongoing loan for a new merchant with addLoan and LoansApi.review, opens it from the
 * loans list, and pays its first installment in two ways. The card path goes through the card
 * dialog, the PIN and the card check. The deposit path uses the guide, then the slip screen: the
 * camera permission is denied first, which leads to the app's settings, and then granted for a
 * camera capture. Each payment is checked both on the app's side, through started intents and
 * dialogs, and on the server, through the installment records that installment() reads back.
 */
package com.zenvinix.mobile.podibusiness.loans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.zenvinix.mobile.podibusiness.AppTestBase;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.activity.AllLoansActivity;
import com.zenvinix.mobile.podibusiness.activity.LoanDetailsActivity;
import com.zenvinix.mobile.podibusiness.activity.LoanInstallmentPaymentResultActivity;
import com.zenvinix.mobile.podibusiness.activity.LoanPayInstallmentActivity;
import com.zenvinix.mobile.podibusiness.activity.LoanPayInstallmentGuideActivity;
import com.zenvinix.mobile.podibusiness.activity.LoanPayToAccountsActivity;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import server.LoansApi;
import server.StandInServer;

/** An ongoing loan's installments, paid by card or by a bank deposit and its slip. */
public class LoanInstallmentTest extends LoansTestBase {

    /** A loan the back office approved: 4000 over 6 months at 2.5% a month, 726.20 a month. */
    static int ongoing(StandInServer.Account a) {
        // 726.20 is the level monthly payment for these terms: 4000 × 0.025 / (1 − 1.025^−6) = 100
        // / 0.1377 ≈ 726.20, the text details() waits for.
        int id = addLoan(a, false, "{'fullName':'Test Shop','accountName':'Test Shop','accountNumber':'1002003004',"
                + "'bankName':'First Bank','branch':'City','repaymentMethod':1,'loanStatus':3,'amount':4000.0,'terms':6,'interestRate':0.025}");
        // The review takes the rate as a percentage (2.5), while the loan JSON above holds it as a
        // fraction (0.025).
        LoansApi.review(SERVER, a.mobile, id, LoansApi.ONGOING, 4000, 6, 2.5);
        return id;
    }

    static JsonObject installment(StandInServer.Account a, int id, int month) {
        // Months count from 1, so month 1 is index 0 of the "installments" array; a month past the
        // loan's terms throws from the array lookup.
        return loan(a, id).getAsJsonArray("installments").get(month - 1).getAsJsonObject();
    }

    /** The loan opened from the list. */
    LoanDetailsActivity details(int id) {
        AllLoansActivity loans = openHeld(AllLoansActivity.class, new Intent(app(), AllLoansActivity.class));
        // The loan's row is found and tapped by the text number(id, false) gives, so the wait and
        // the tap must use the same form.
        waitFor("the loan", () -> shows(loans, number(id, false)));
        tap(loans, number(id, false));
        LoanDetailsActivity details = opens(LoanDetailsActivity.class);
        // "726.20" appearing is the sign that the installment schedule has loaded, not just the
        // loan header.
        waitFor("the installments", () -> shows(details, "726.20"));
        return details;
    }

    @Test
    @Config(qualifiers = AppTestBase.TALL_SCREEN)
    public void installmentPaidByCardThroughTheGateway() {
        StandInServer.Account a = newMerchant();
        int id = ongoing(a);
        LoanDetailsActivity details = details(id);
        java.util.ArrayList<android.view.View> pay = new java.util.ArrayList<>();
        // findViewsWithText matches text that contains the search string, ignoring case, and
        // hidden rows are then removed, so exactly one visible "Pay installment" means only the
        // active installment can be paid.
        details.getWindow().getDecorView().findViewsWithText(pay, "Pay installment", android.view.View.FIND_VIEWS_WITH_TEXT);
        pay.removeIf(v -> !v.isShown());
        assertEquals("only the active installment", 1, pay.size());

        clickOn(details, R.id.payInstallment);
        waitFor("the cards", () -> dialogShows("726.20"));
        clickOn(ShadowDialog.getLatestDialog(), R.id.payBtn);
        enterPin(PIN);
        passCardCheck(a, details);

        Intent result = started(LoanInstallmentPaymentResultActivity.class);
        // The result screen gets the amount as a string extra, so it is parsed and compared with a
        // tolerance of 0.001.
        assertEquals(726.2, Double.parseDouble(result.getStringExtra("AMOUNT")), 0.001);
        // After a card payment installment 1 has recordStatus 1, and the active flag has moved on
        // to installment 2.
        assertEquals(1, installment(a, id, 1).get("recordStatus").getAsInt());
        assertTrue(installment(a, id, 2).get("activeInstallment").getAsBoolean());
    }

    @Test
    public void bankDetailsListTheAccountsToPayInto() {
        StandInServer.Account a = newMerchant();
        LoanDetailsActivity details = details(ongoing(a));
        clickOn(details, R.id.llViewBankDetails);
        LoanPayToAccountsActivity accounts = opens(LoanPayToAccountsActivity.class);
        waitFor("the accounts", () -> shows(accounts, "8007654321"));
        assertTrue(shows(accounts, "Merchant Loans Ltd"));
    }

    @Test
    public void installmentPaidByDepositSlip() {
        StandInServer.Account a = newMerchant();
        // With no saved card details in the preferences, the same payInstallment button opens the
        // deposit guide instead of the card dialog used in the card test.
        prefs().edit().remove(PaymasterConstants.USER_CARD_DETAILS).commit();
        int id = ongoing(a);
        LoanDetailsActivity details = details(id);

        clickOn(details, R.id.payInstallment);
        LoanPayInstallmentGuideActivity guide = opens(LoanPayInstallmentGuideActivity.class);
        assertTrue(shows(guide, number(id, false)));
        waitFor("the accounts", () -> shows(guide, "0001234567"));
        clickOn(guide, R.id.btnSubmit);
        LoanPayInstallmentActivity pay = opens(LoanPayInstallmentActivity.class);
        // The camera permission is denied and a rationale is reported as due, so choosing the
        // camera brings up the rationale dialog; its positive button must lead to the app's
        // details settings screen.
        shadowOf(pay.getApplication()).denyPermissions(android.Manifest.permission.CAMERA);
        shadowOf(pay.getPackageManager()).setShouldShowRequestPermissionRationale(android.Manifest.permission.CAMERA, true);
        clickOn(pay, R.id.rlUploadPaymentSlip);
        tapSheet(R.id.cameraTv);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(pay).getNextStartedActivity();
        assertEquals("the app's permissions", Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + pay.getPackageName(), settings.getDataString());
        // The storage permissions are granted along with the camera, so the second try goes
        // straight to the camera intent.
        shadowOf(pay.getApplication()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE);

        typeInto(pay, R.id.etAmount, "726.20");
        clickOn(pay, R.id.rlUploadPaymentSlip);
        tapSheet(R.id.cameraTv);
        Intent camera = shadowOf(pay).getNextStartedActivityForResult().intent;
        // The camera result returns a 40×30 bitmap under the "data" extra, the thumbnail form an
        // image-capture result uses.
        shadowOf(pay).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        idle();
        clickOn(pay, R.id.btnSubmit);
        waitFor("the slip", () -> {
            tick();
            return dialogShows(pay.getString(R.string.loan_installment_slip_uploaded_successfully));
        });
        // A slip upload leaves installment 1 at recordStatus 2, unlike the 1 set by a card
        // payment, and stores exactly one slip.
        assertEquals(2, installment(a, id, 1).get("recordStatus").getAsInt());
        assertEquals(1, installment(a, id, 1).getAsJsonArray("slips").size());
    }
}
