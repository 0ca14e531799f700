/*
 * Buys personal-accident cover through the shared helpers and checks one paid path and two
 * refusals. fillIn takes a merchant from the home screen to a ready form with submit enabled, and
 * each test then calls pay. The success case checks the wallet and the stored policy. The failure
 * case reuses one form, first for a wrong password and then for a wallet too small to pay.
 */
package com.zenvinix.mobile.podibusiness.insurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.activity.InsurancePoliciesActivity;
import com.zenvinix.mobile.podibusiness.activity.InsurancePolicyDetailsActivity;
import com.zenvinix.mobile.podibusiness.activity.PaymentResultActivity;

import org.junit.Test;

import java.util.List;
import java.util.Map;

import server.PaymentsApi;
import server.StandInServer;

/** Buy personal-accident cover: the details through the editors, the payment sheet, the account password. */
public class PersonalAccidentCoverTest extends OtherAreaTestBase {

    @Test
    public void aMerchantBuysPersonalAccidentCoverFromItsWallet() {
        // 2000 rupees is 200000 cents; the purchase is expected to leave 150000, so it takes
        // 50000.
        StandInServer.Account merchant = newMerchant(2000);
        InsurancePolicyDetailsActivity pa = fillIn(merchant);

        pay(pa, PASSWORD);
        Intent result = waitForStart("the payment result");
        assertEquals(PaymentResultActivity.class.getName(), result.getComponent().getClassName());
        assertTrue(result.getBooleanExtra("SUCCESS", false));
        assertEquals(150000, PaymentsApi.balance(SERVER, merchant));
        Map<?, ?> policy = (Map<?, ?>) ((List<?>) merchant.data.get("policies")).get(0);
        assertEquals("Nimal Perera", policy.get("fullName"));
        assertEquals("853400937V", policy.get("nic"));
        assertEquals("Colombo", policy.get("city"));
    }

    @Test
    public void aWrongPasswordOrASmallWalletBuysNothing() {
        // 30000 cents is less than the 50000 the same cover takes in the other test.
        StandInServer.Account merchant = newMerchant(300);
        InsurancePolicyDetailsActivity pa = fillIn(merchant);

        // A password other than PASSWORD must be refused with the invalid-password message.
        pay(pa, "9999");
        waitFor("the wrong password", () -> anyDialogShows(pa.getString(R.string.invalid_account_password)));
        // The same form is paid again with the right password, and this time it fails on funds.
        pay(pa, PASSWORD);
        // Both conditions are polled together: no policy list exists, and a dialog mentions
        // insufficient funds.
        waitFor("the small balance", () -> merchant.data.get("policies") == null && anyDialogShows("insufficient funds"));
        // The wallet still holds all 30000 cents after both attempts.
        assertEquals(30000, PaymentsApi.balance(SERVER, merchant));
    }

    /** Opens the cover from the home, fills in every field with the editors, ticks every term and picks the birth date last. */
    InsurancePolicyDetailsActivity fillIn(StandInServer.Account merchant) {
        InsurancePoliciesActivity policies = fromHome(merchant, "Insurance", InsurancePoliciesActivity.class);
        waitFor("the policies", () -> shows(policies, "Personal accident"));
        tapText(policies, "Personal accident");
        InsurancePolicyDetailsActivity pa = follow(InsurancePolicyDetailsActivity.class);
        edit(pa, R.id.llName, "Nimal Perera");
        edit(pa, R.id.llNIC, "853400937V");
        edit(pa, R.id.llOccupation, "Teacher");
        edit(pa, R.id.llAddress, "12 Lake Road", "", "Borella", "Colombo");
        tickAll(pa.findViewById(R.id.llTermsAndConditions));
        // Month 0 is January, so this sets 20 January 1985 through the listener, with no dialog.
        pa.onDateSet(null, 1985, 0, 20);
        // The fields, the ticked terms and the date together must enable submit, so a missing step
        // fails here rather than inside pay.
        assertTrue(pa.findViewById(R.id.btnSubmit).isEnabled());
        return pa;
    }
}
