/*
 * Holds the shared steps for the insurance and e-channelling screens, built on AppTestBase's
 * navigation helpers. A test first makes its own merchant and enters the area through fromHome. It
 * then fills fields with edit and pick, each of which opens a separate editor screen, writes or
 * taps there and hands the value back to the form. tickAll and pay finish the form: pay submits,
 * puts the PIN in the payment-methods sheet, then uses enterPassword for the account-password
 * dialog.
 */
package com.zenvinix.mobile.podibusiness.insurance;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zenvinix.mobile.podibusiness.AppTestBase;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.activity.InsuranceUpdateTextActivity;
import com.zenvinix.mobile.podibusiness.activity.UpdateWithListActivity;
import com.zenvinix.mobile.podibusiness.activity.DashboardActivity;

import org.robolectric.annotation.Config;

import server.PaymentsApi;
import server.StandInServer;

/**
 * Helpers of the insurance and e-channelling tests: a merchant of each test's own (verified e-mail, password
 * 1234, a wallet balance), the home tile of the area, the area's editors, pickers and payment.
 */
@Config(qualifiers = AppTestBase.TALL_SCREEN)
public abstract class OtherAreaTestBase extends AppTestBase {

    /** A merchant that only this test uses, with a verified e-mail and this many rupees in its wallet. */
    protected static StandInServer.Account newMerchant(long rupees) {
        StandInServer.Account a = addMerchant("0766", "Health Shop");
        // The e-mail is built from the mobile that addMerchant assigned, so it follows that
        // number.
        a.email = "shop" + a.mobile + "@example.com";
        a.emailVerified = true;
        // Balances are stored in cents: 300 rupees becomes 30000, the figure the small-wallet test
        // reads back.
        PaymentsApi.setBalance(a, rupees * 100);
        return a;
    }

    /** Signs in, lets the splash open the dashboard and taps the home tile that shows the text. */
    protected <T extends Activity> T fromHome(StandInServer.Account merchant, String tile, Class<T> screen) {
        DashboardActivity dashboard = openDashboard(merchant);
        // Polls the whole view tree until the tile's text exists. A tap made earlier would find
        // nothing to tap.
        waitFor("the tile " + tile, () -> findText(dashboard.getWindow().getDecorView(), tile) != null);
        tapText(dashboard, tile);
        return follow(screen);
    }

    /** Taps a field, types into its text editor (an address takes four lines) and hands the value back. */
    protected void edit(Activity screen, int field, String... values) {
        clickOn(screen, field);
        InsuranceUpdateTextActivity editor = follow(InsuranceUpdateTextActivity.class);
        // Values go into these editors in order, so a single value lands in the first one. Four
        // values fill an address: "5 Hill Street", "", "Peradeniya", "Kandy" go to the first
        // editor, line two, street and city. A fifth value would run past the array and throw.
        int[] ids = {R.id.nameEt, R.id.etAddressLineTwo, R.id.etAddressStreet, R.id.etAddressCity};
        for (int i = 0; i < values.length; i++) ((TextView) editor.findViewById(ids[i])).setText(values[i]);
        clickOn(editor, R.id.updateName);
        handBack(editor, screen);
    }

    /** Taps a field, waits for the list picker's row and taps it, and hands the choice back. */
    protected void pick(Activity screen, int field, String row) {
        clickOn(screen, field);
        UpdateWithListActivity list = follow(UpdateWithListActivity.class);
        waitFor("the row " + row, () -> findText(list.getWindow().getDecorView(), row) != null);
        tapText(list, row);
        handBack(list, screen);
    }

    /** Ticks every check box below the view. */
    protected static void tickAll(View v) {
        // performClick toggles, so a box that is already checked would end up unchecked.
        if (v instanceof CheckBox) v.performClick();
        // Children are walked depth first, so boxes inside nested layouts are reached too. idle
        // runs after each view is visited.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) tickAll(((ViewGroup) v).getChildAt(i));
        }
        idle();
    }

    /** Submits, types a PIN in the payment sheet and the account password in the password dialog. */
    protected static void pay(FragmentActivity screen, String password) {
        clickOn(screen, R.id.btnSubmit);
        // The sheet's etPassword always takes the PIN 1234, not the password argument, which goes
        // to the second dialog.
        View sheet = dialog(screen, "show_payment_methods_fragment");
        ((TextView) sheet.findViewById(R.id.etPassword)).setText("1234");
        sheet.findViewById(R.id.payBtn).performClick();
        // Lets the sheet's pay click finish before the password dialog is looked up.
        idle();
        enterPassword(screen, password);
    }

    /** Types the account password in the password dialog and proceeds. */
    protected static void enterPassword(FragmentActivity screen, String password) {
        // The dialog is found by its fragment tag, so this string must match the tag exactly as
        // spelled.
        View passwordDialog = dialog(screen, "enter_acount_password_dialog_fragment");
        ((TextView) passwordDialog.findViewById(R.id.etPassword)).setText(password);
        passwordDialog.findViewById(R.id.proceedBtn).performClick();
        idle();
    }
}
