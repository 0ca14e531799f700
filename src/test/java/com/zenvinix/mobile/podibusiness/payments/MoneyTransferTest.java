package com.zenvinix.mobile.podibusiness.payments;

import static org.junit.Assert.assertEquals;

import androidx.fragment.app.DialogFragment;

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

/** J12 and J13: money sent to a mobile wallet with the PIN, then found in the transfers list and opened. */
@Config(qualifiers = "w400dp-h3000dp")
public class MoneyTransferTest extends PaymentsTestBase {

    @Test
    public void walletTransferIsFoundInTheTransfersList() {
        StandInServer.Account merchant = newMerchant(5000);
        merchant.packageId = 3;
        tap(dashboard(), "Wallet top-up A");
        PaymentsActivity pay = opens(PaymentsActivity.class);
        type(pay, R.id.accountNumberAtv, "0711234567");
        type(pay, R.id.amountEt, "500");
        click(pay, R.id.proceedBtn);
        DialogFragment sheet = (DialogFragment) pay.getSupportFragmentManager().findFragmentByTag("show_payment_methods_fragment");
        type(sheet.getDialog(), R.id.etPassword, PIN);
        click(sheet.getDialog(), R.id.payBtn);

        MoneyTransferPaymentResultActivity result = opens(MoneyTransferPaymentResultActivity.class);
        assertEquals(4500, balance(merchant));
        waitFor("result text", () -> shows(result, "LKR 500.00 was transferred"));
        click(result, R.id.continueBtn);
        opens(DashboardActivity.class);
        AllMoneyTransfersActivity list = opens(AllMoneyTransfersActivity.class);
        waitFor("the transfer", () -> shows(list, "LKR 500.00"));
        tap(list, "LKR 500.00");
        MoneyTransferDetailsActivity details = opens(MoneyTransferDetailsActivity.class);
        assertEquals(true, shows(details, "0711234567") && shows(details, details.getString(R.string.money_transfer_completed)));
    }

    /** Fills one field of the new-transfer screen through its editor screen. */
    void edit(NewMoneyTransferActivity form, int row, String value, String lastName) {
        click(form, row);
        MoneyTransferUpdateTextActivity editor = opens(MoneyTransferUpdateTextActivity.class);
        type(editor, R.id.nameEt, value);
        if (lastName != null) {
            type(editor, R.id.etLastName, lastName);
        }
        click(editor, R.id.updateName);
        returnResult(editor, form);
    }

    @Test
    public void newTransferSendsTheFormFromTheTransfersList() {
        StandInServer.Account merchant = newMerchant(5000);
        prefs().edit().putString(PaymasterConstants.USER_CARD_DETAILS, "[{\"title\":\"701\",\"subtitle\":\"411111******1111\",\"count\":1}]")
                .putBoolean(PaymasterConstants.OPEN_MONEY_TRANSFER_LIST, true).commit();
        dashboard();
        AllMoneyTransfersActivity list = opens(AllMoneyTransfersActivity.class);
        waitFor("new transfer button", () -> list.findViewById(R.id.btnApplyForLoan).isEnabled());
        click(list, R.id.btnApplyForLoan);
        NewMoneyTransferActivity form = opens(NewMoneyTransferActivity.class);
        click(form, R.id.rbEZCash);
        edit(form, R.id.llAccountNumber, "0771234500", null);
        edit(form, R.id.llAmount, "750", null);
        edit(form, R.id.llFromName, "Kamal", "Perera");
        edit(form, R.id.llToName, "Sunil", "Silva");
        click(form, R.id.btnSubmit);
        NewMoneyTransferConfirmationActivity confirm = opens(NewMoneyTransferConfirmationActivity.class);
        click(confirm, R.id.cbAgree1);
        click(confirm, R.id.cbAgree2);
        click(confirm, R.id.btnSubmit);
        returnResult(confirm, form);
        DialogFragment pin = (DialogFragment) form.getSupportFragmentManager().findFragmentByTag("enter_acount_password_dialog_fragment");
        type(pin.getDialog(), R.id.etPassword, PIN);
        click(pin.getDialog(), R.id.proceedBtn);

        opens(MoneyTransferPaymentResultActivity.class);
        assertEquals(4250, balance(merchant));
        synchronized (SERVER) {
            Map<?, ?> sent = (Map<?, ?>) ((List<?>) merchant.data.get("transfers")).get(0);
            assertEquals("0771234500 Kamal Perera 2", sent.get("toAccountNumber") + " " + sent.get("fromFirstName") + " " + sent.get("fromLastName") + " " + sent.get("type"));
        }
    }
}
