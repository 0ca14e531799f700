/*
 * Pays bills from dashboard tiles through PaymentsActivity and the PIN sheet. It checks the
 * balance SERVER keeps for the merchant, the result screen and the balance shown on the dashboard
 * afterwards. startPayment is the shared path: tap the tile, type the account and amount, press
 * proceed, then wait until the sheet tagged show_payment_methods_fragment is showing. The refused
 * cases must leave the balance unchanged.
 */
package com.zenvinix.mobile.podibusiness.payments;

import static org.junit.Assert.assertEquals;

import androidx.fragment.app.DialogFragment;

import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.activity.DashboardActivity;
import com.zenvinix.mobile.podibusiness.activity.PaymentResultActivity;
import com.zenvinix.mobile.podibusiness.activity.PaymentsActivity;

import org.junit.Test;

import server.StandInServer;

/** A bill paid from the home screen with the account PIN, the result screen, the balance. */
public class BillPaymentTest extends PaymentsTestBase {

    /** Opens the pay screen of a home tile, fills it and taps pay: the PIN sheet comes up. */
    DialogFragment startPayment(String tile, String account, String amount) {
        tap(dashboard(), tile);
        PaymentsActivity pay = follow(PaymentsActivity.class);
        typeInto(pay, R.id.accountNumberAtv, account);
        typeInto(pay, R.id.amountEt, amount);
        clickOn(pay, R.id.proceedBtn);
        // The sheet is looked up once, right after the click. If it is null here, the wait below
        // can never succeed, because the lambda keeps that same null reference.
        DialogFragment sheet = (DialogFragment) pay.getSupportFragmentManager().findFragmentByTag("show_payment_methods_fragment");
        waitFor("PIN sheet", () -> sheet != null && sheet.getDialog() != null && sheet.getDialog().isShowing());
        return sheet;
    }

    @Test
    public void mobileBillPaidWithPinShowsResultAndMovesBalance() {
        StandInServer.Account merchant = newMerchant(5000);
        DialogFragment sheet = startPayment("Mobile Bill", "0771239876", "250");
        typeInto(sheet.getDialog(), R.id.etPassword, PIN);
        clickOn(sheet.getDialog(), R.id.payBtn);

        PaymentResultActivity result = follow(PaymentResultActivity.class);
        // The balance is checked before the text: 5000 − 250 = 4750, with no fee on a mobile bill.
        assertEquals(4750, balance(merchant));
        waitFor("success text", () -> shows(result, "payment has been processed"));
        clickOn(result, R.id.continueBtn);
        DashboardActivity home = follow(DashboardActivity.class);
        // 475000 is the new balance of 4750 in points, at 100 per rupee, the same scale as
        // amountInPoints in PayByCardTest.
        waitFor("new balance", () -> shows(home, "475000"));
    }

    @Test
    public void electricityBillChargesTheConfirmedFee() {
        StandInServer.Account merchant = newMerchant(5000);
        tap(dashboard(), "Electricity");
        PaymentsActivity pay = follow(PaymentsActivity.class);
        typeInto(pay, R.id.accountNumberAtv, "1234567890");
        typeInto(pay, R.id.etReceiptToNumber, "0771239876");
        typeInto(pay, R.id.amountEt, "1000");
        clickOn(pay, R.id.proceedBtn);
        DialogFragment sheet = (DialogFragment) pay.getSupportFragmentManager().findFragmentByTag("show_payment_methods_fragment");
        typeInto(sheet.getDialog(), R.id.etPassword, PIN);
        clickOn(sheet.getDialog(), R.id.payBtn);
        // After the PIN, the electricity flow shows a fee confirmation in the dialog with this
        // tag. Pressing proceed there accepts the fee.
        DialogFragment fee = (DialogFragment) pay.getSupportFragmentManager().findFragmentByTag("enter_acount_password_dialog_fragment");
        clickOn(fee.getDialog(), R.id.proceedBtn);

        follow(PaymentResultActivity.class);
        // The 1000 paid plus a 20 fee makes 1020 taken, so 5000 − 1020 = 3980 remains.
        assertEquals(5000 - 1020, balance(merchant));
    }

    @Test
    public void wrongPinOrTooSmallBalanceIsRefusedAndKeepsTheBalance() {
        StandInServer.Account merchant = newMerchant(100);
        DialogFragment sheet = startPayment("Mobile Bill", "0771239876", "250");
        typeInto(sheet.getDialog(), R.id.etPassword, "9999");
        clickOn(sheet.getDialog(), R.id.payBtn);
        // The wrong PIN is refused first. The second attempt uses the right PIN, so only the
        // balance check (250 against 100) can fail.
        waitFor("wrong PIN message", () -> dialogShows("The PIN you entered is wrong"));

        sheet = startPayment("Mobile Bill", "0771239876", "250");
        typeInto(sheet.getDialog(), R.id.etPassword, PIN);
        clickOn(sheet.getDialog(), R.id.payBtn);
        waitFor("balance message", () -> dialogShows(app().getString(R.string.not_enough_points)));
        // Neither refusal took anything from the balance of 100.
        assertEquals(100, balance(merchant));
    }
}
