package com.zenvinix.mobile.podibusiness.insurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.activity.InsurancePoliciesActivity;
import com.zenvinix.mobile.podibusiness.activity.InsurancePolicyDetailsActivity;
import com.zenvinix.mobile.podibusiness.activity.InsuranceUpdateTextActivity;
import com.zenvinix.mobile.podibusiness.activity.PaymentResultActivity;

import org.junit.Test;

import java.util.List;
import java.util.Map;

import server.PaymentsApi;
import server.StandInServer;

/** J2: buy personal-accident cover: the details through the editors, the payment sheet, the account password. */
public class PersonalAccidentCoverTest extends OtherAreaTestBase {

    @Test
    public void aMerchantBuysPersonalAccidentCoverFromItsWallet() {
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
        StandInServer.Account merchant = newMerchant(300);
        InsurancePolicyDetailsActivity pa = fillIn(merchant);

        pay(pa, "9999");
        waitFor("the wrong password", () -> shows(pa, pa.getString(R.string.invalid_account_password))
                || alertShows(pa.getString(R.string.invalid_account_password)));
        pay(pa, PASSWORD);
        waitFor("the small balance", () -> merchant.data.get("policies") == null && alertShows("balance"));
        assertEquals(30000, PaymentsApi.balance(SERVER, merchant));
    }

    /** Opens the cover from the home and fills in every field with the editors and ticks every term. */
    InsurancePolicyDetailsActivity fillIn(StandInServer.Account merchant) {
        InsurancePoliciesActivity policies = fromHome(merchant, "Insurance", InsurancePoliciesActivity.class);
        waitFor("the policies", () -> shows(policies, "Personal accident"));
        tap(policies, "Personal accident");
        InsurancePolicyDetailsActivity pa = follow(InsurancePolicyDetailsActivity.class);
        pa.onDateSet(null, 1985, 0, 20);
        edit(pa, R.id.llName, "Nimal Perera");
        edit(pa, R.id.llNIC, "853400937V");
        edit(pa, R.id.llOccupation, "Teacher");
        edit(pa, R.id.llAddress, "12 Lake Road", "", "Borella", "Colombo");
        ViewGroup terms = pa.findViewById(R.id.llTermsAndConditions);
        for (CheckBox box : checkBoxes(terms)) box.performClick();
        idle();
        assertTrue(pa.findViewById(R.id.btnSubmit).isEnabled());
        return pa;
    }

    /** Taps a field, types into its editor (the address takes four lines) and hands the value back. */
    void edit(InsurancePolicyDetailsActivity pa, int field, String... values) {
        click(pa, field);
        InsuranceUpdateTextActivity editor = follow(InsuranceUpdateTextActivity.class);
        int[] ids = {R.id.nameEt, R.id.etAddressLineTwo, R.id.etAddressStreet, R.id.etAddressCity};
        for (int i = 0; i < values.length; i++) ((TextView) editor.findViewById(ids[i])).setText(values[i]);
        click(editor, R.id.updateName);
        returnResult(editor, pa);
    }

    /** Submits, types a PIN in the payment sheet and the account password in the password dialog. */
    static void pay(InsurancePolicyDetailsActivity pa, String password) {
        click(pa, R.id.btnSubmit);
        View sheet = dialog(pa, "show_payment_methods_fragment");
        ((TextView) sheet.findViewById(R.id.etPassword)).setText("1234");
        sheet.findViewById(R.id.payBtn).performClick();
        idle();
        View passwordDialog = dialog(pa, "enter_acount_password_dialog_fragment");
        ((TextView) passwordDialog.findViewById(R.id.etPassword)).setText(password);
        passwordDialog.findViewById(R.id.proceedBtn).performClick();
        idle();
    }

    static java.util.List<CheckBox> checkBoxes(View v) {
        java.util.List<CheckBox> out = new java.util.ArrayList<>();
        if (v instanceof CheckBox) out.add((CheckBox) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(checkBoxes(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    static boolean alertShows(String text) {
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && find(d.getWindow().getDecorView(), text) != null) return true;
        }
        return false;
    }
}
