/*
 * Covers money transfers in two ways. One test pays a wallet top-up tile with the PIN sheet, then
 * finds that transfer in AllMoneyTransfersActivity and opens it. The other reaches the
 * new-transfer form from that list, sets each field in MoneyTransferUpdateTextActivity, confirms
 * and pays with the PIN. Both check the balance SERVER keeps, and the second also checks the
 * transfer record SERVER stored. Screens that return a result are run with follow, and their
 * results are passed back to the caller with handBack, so the form keeps its filled fields between
 * editor screens.
 */
package com.zenvinix.mobile.podibusiness.payments;

import static org.junit.Assert.assertEquals;

import androidx.fragment.app.DialogFragment;

import com.zenvinix.mobile.podibusiness.AppTestBase;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.activity.AllMoneyTransfersActivity;
import com.zenvinix.mobile.podibusiness.activity.DashboardActivity;
import com.zenvinix.mobile.podibusiness.activity.MoneyTransferDetailsActivity;
import com.zenvinix.mobile.podibusiness.activity.MoneyTransferPaymentResultActivity;
import com.zenvinix.mobile.podibusiness.activity.MoneyTransferUpdateTextActivity;
import com.zenvinix.mobile.podibusiness.activity.NewMoneyTransferActivity;
import com.zenvinix.mobile.podibusiness.activity.NewMoneyTransferConfirmationActivity;
import com.zenvinix.mobile.podibusiness.activity.PaymentsActivity;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.Config;

import server.StandInServer;

/** Money sent to a mobile wallet with the PIN, then found in the transfers list and opened. */
@Config(qualifiers = AppTestBase.TALL_SCREEN)
public class MoneyTransferTest extends PaymentsTestBase {

    @Test
    public void walletTransferIsFoundInTheTransfersList() {
        StandInServer.Account merchant = newMerchant(5000);
        // The package is set before dashboard() runs, so the dashboard loads with this value.
        merchant.packageId = 3;
        tap(dashboard(), "Wallet top-up A");
        PaymentsActivity pay = follow(PaymentsActivity.class);
        typeInto(pay, R.id.accountNumberAtv, "0711234567");
        typeInto(pay, R.id.amountEt, "500");
        clickOn(pay, R.id.proceedBtn);
        DialogFragment sheet = (DialogFragment) pay.getSupportFragmentManager().findFragmentByTag("show_payment_methods_fragment");
        typeInto(sheet.getDialog(), R.id.etPassword, PIN);
        clickOn(sheet.getDialog(), R.id.payBtn);

        MoneyTransferPaymentResultActivity result = follow(MoneyTransferPaymentResultActivity.class);
        // 5000 − 500 = 4500, with no fee taken.
        assertEquals(4500, balance(merchant));
        waitFor("result text", () -> shows(result, "LKR 500.00 was transferred"));
        clickOn(result, R.id.continueBtn);
        // After the result, the dashboard starts and then opens the transfers list by itself, so
        // the test follows both screens in turn.
        follow(DashboardActivity.class);
        AllMoneyTransfersActivity list = follow(AllMoneyTransfersActivity.class);
        waitFor("the transfer", () -> shows(list, "LKR 500.00"));
        tap(list, "LKR 500.00");
        MoneyTransferDetailsActivity details = follow(MoneyTransferDetailsActivity.class);
        // The details screen must show the wallet number and the completed status together.
        assertEquals(true, shows(details, "0711234567") && shows(details, details.getString(R.string.money_transfer_completed)));
    }

    /** Fills one field of the new-transfer screen through its editor screen. */
    void edit(NewMoneyTransferActivity form, int row, String value, String lastName) {
        // row is the view id of the field's row; tapping it opens the editor screen.
        clickOn(form, row);
        MoneyTransferUpdateTextActivity editor = follow(MoneyTransferUpdateTextActivity.class);
        typeInto(editor, R.id.nameEt, value);
        // Only the name rows have a last-name field, so null skips it.
        if (lastName != null) {
            typeInto(editor, R.id.etLastName, lastName);
        }
        clickOn(editor, R.id.updateName);
        // The editor's result goes back to form, which fills in that field.
        handBack(editor, form);
    }

    @Test
    public void newTransferSendsTheFormFromTheTransfersList() {
        StandInServer.Account merchant = newMerchant(5000);
        // Both values are written with commit before dashboard() reads them. With
        // OPEN_MONEY_TRANSFER_LIST true, the dashboard goes on to the transfers list without a
        // tap.
        prefs().edit().putString(PaymasterConstants.USER_CARD_DETAILS, "[{\"title\":\"701\",\"subtitle\":\"411111******1111\",\"count\":1}]")
                .putBoolean(PaymasterConstants.OPEN_MONEY_TRANSFER_LIST, true).commit();
        dashboard();
        AllMoneyTransfersActivity list = follow(AllMoneyTransfersActivity.class);
        // The button becomes enabled only after the list screen has loaded, so the click waits for
        // it.
        waitFor("new transfer button", () -> list.findViewById(R.id.btnApplyForLoan).isEnabled());
        clickOn(list, R.id.btnApplyForLoan);
        NewMoneyTransferActivity form = follow(NewMoneyTransferActivity.class);
        clickOn(form, R.id.rbEZCash);
        edit(form, R.id.llAccountNumber, "0771234500", null);
        edit(form, R.id.llAmount, "750", null);
        edit(form, R.id.llFromName, "Kamal", "Perera");
        edit(form, R.id.llToName, "Sunil", "Silva");
        clickOn(form, R.id.btnSubmit);
        NewMoneyTransferConfirmationActivity confirm = follow(NewMoneyTransferConfirmationActivity.class);
        clickOn(confirm, R.id.cbAgree1);
        clickOn(confirm, R.id.cbAgree2);
        clickOn(confirm, R.id.btnSubmit);
        // The confirmation's result goes back to form, which then shows the PIN dialog tagged
        // enter_acount_password_dialog_fragment.
        handBack(confirm, form);
        DialogFragment pin = (DialogFragment) form.getSupportFragmentManager().findFragmentByTag("enter_acount_password_dialog_fragment");
        typeInto(pin.getDialog(), R.id.etPassword, PIN);
        clickOn(pin.getDialog(), R.id.proceedBtn);

        follow(MoneyTransferPaymentResultActivity.class);
        // 5000 − 750 = 4250.
        assertEquals(4250, balance(merchant));
        synchronized (SERVER) {
            Map<?, ?> sent = (Map<?, ?>) ((List<?>) merchant.data.get("transfers")).get(0);
            // Four stored fields are joined so one assertion checks them all. Type 2 is the value
            // recorded for the rbEZCash choice.
            assertEquals("0771234500 Kamal Perera 2", sent.get("toAccountNumber") + " " + sent.get("fromFirstName") + " " + sent.get("fromLastName") + " " + sent.get("type"));
        }
    }
}
