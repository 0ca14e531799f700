package com.zenvinix.mobile.podibusiness.payments;

import static org.junit.Assert.assertEquals;

import androidx.fragment.app.DialogFragment;

import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.activity.AllMoneyTransfersActivity;
import com.zenvinix.mobile.podibusiness.activity.DashboardActivity;
import com.zenvinix.mobile.podibusiness.activity.MoneyTransferDetailsActivity;
import com.zenvinix.mobile.podibusiness.activity.MoneyTransferPaymentResultActivity;
import com.zenvinix.mobile.podibusiness.activity.PaymentsActivity;

import org.junit.Test;

import server.StandInServer;

/** J12 and J13: money sent to a mobile wallet with the PIN, then found in the transfers list and opened. */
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
}
