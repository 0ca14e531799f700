/*
 * Tests the dashboard's reload picker: typing a number loads the packages for its prefix, and a
 * picked package or a custom amount leads to a card payment. picker opens the dialog and types
 * NUMBER, and pick taps one list entry; payVoicePackage and customValue are built on both. The
 * tests then read the extras of the PayByCardActivity intent the app started, or check that
 * nothing was started.
 */
package com.zenvinix.mobile.podibusiness.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;


import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.podibusiness.AppTestBase;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.activity.DashboardActivity;
import com.zenvinix.mobile.podibusiness.activity.PayByCardActivity;
import com.zenvinix.mobile.podibusiness.dialogs.HomeFragment;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** A reload package or a custom value picked on the dashboard for a Dialog number goes to the card payment. */
@Config(qualifiers = AppTestBase.TALL_SCREEN)
public class ReloadPackagesTest extends PaymentsTestBase {

    static final String NUMBER = "0771239876";

    /**
     * The dashboard with the reload picker open and a Dialog number typed (the packages follow its first three
     * digits).
     */
    static View picker(DashboardActivity home) {
        tap(home, "Reload packages");
        View picker = dialog(home, HomeFragment.PREPAID_RELOAD_TAG);
        EditText number = picker.findViewById(R.id.phoneNumberEt);
        // The field is set to the three-digit prefix before the full number, so it passes through
        // the prefix on its own; the other test types its number in the same two steps.
        number.setText(NUMBER.substring(0, 3));
        number.setText(NUMBER);
        idle();
        return picker;
    }

    /** Scrolls the package list to the entry (one fits the screen) and taps it. */
    static void pick(View picker, int position) {
        RecyclerView list = picker.findViewById(R.id.reloadPackageRv);
        list.scrollToPosition(position);
        // findViewHolderForAdapterPosition returns null until the scrolled-to row has been laid
        // out, so the click waits for it.
        waitFor("package " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.reloadAdapterRl).performClick();
        idle();
    }

    /** Picks the voice package (LKR 100, the one after the custom entry) and proceeds: the card payment the app starts. */
    static Intent payVoicePackage(DashboardActivity home) {
        View picker = picker(home);
        // Switches to the voice tab first; position 1 is counted in that tab's list, where
        // position 0 is the custom entry that customValue uses.
        picker.findViewById(R.id.voice_btn).performClick();
        idle();
        pick(picker, 1);
        picker.findViewById(R.id.proceedBtn).performClick();
        idle();
        return startOf(PayByCardActivity.class);
    }

    /** The custom value dialog over the picker, the amount typed and Proceed tapped. */
    static View customValue(DashboardActivity home, String amount) {
        // Entry 0 opens the custom value dialog instead of selecting a package.
        pick(picker(home), 0);
        View custom = dialog(home, "fragment_custom_value_reload");
        ((EditText) custom.findViewById(R.id.amountEt)).setText(amount);
        custom.findViewById(R.id.proceedBtn).performClick();
        idle();
        return custom;
    }

    @Test
    public void dialogNumberSeesItsPackagesAndPaysThePickedOneByCard() {
        newMerchant(5000);
        DashboardActivity home = dashboard();
        View picker = picker(home);
        // Waits for a price from the typed prefix's list, then checks that a price outside that
        // list is absent.
        waitFor("Dialog's data package", () -> findText(picker, "199") != null);
        assertNull("no Mobitel package", findText(picker, "349"));

        Intent pay = payVoicePackage(home);
        // The intent carries the typed number, the voice package's amount, and fixed product and
        // payment type codes.
        assertEquals(NUMBER, pay.getStringExtra("accountOrMobileNumber"));
        assertEquals("100", pay.getStringExtra("AMOUNT"));
        assertEquals("102", pay.getStringExtra("productId"));
        assertEquals("6", pay.getStringExtra("paymentType"));
    }

    @Test
    public void aNumberWithNoVoicePackageKeepsThePickerOnTheVoiceTab() {
        newMerchant(5000);
        DashboardActivity home = dashboard();
        tap(home, "Reload packages");
        View picker = dialog(home, HomeFragment.PREPAID_RELOAD_TAG);
        EditText number = picker.findViewById(R.id.phoneNumberEt);
        // A number with a different prefix, typed in the same two steps as in picker.
        number.setText("078");
        number.setText("0781234567");
        idle();
        waitFor("Hutch's data package", () -> findText(picker, "169") != null);
        picker.findViewById(R.id.voice_btn).performClick();
        idle();
        // No voice package exists for this prefix, and the tap must leave the picker open.
        assertTrue(picker.isShown());
    }

    @Test
    public void customValueIsPaidByCard() {
        newMerchant(5000);
        // 500 is within the limit, so Proceed starts the card payment with that amount.
        customValue(dashboard(), "500");
        Intent pay = startOf(PayByCardActivity.class);
        assertEquals(NUMBER, pay.getStringExtra("accountOrMobileNumber"));
        assertEquals("500", pay.getStringExtra("AMOUNT"));
    }

    @Test
    public void customValueAbove25000IsRefused() {
        newMerchant(5000);
        DashboardActivity home = dashboard();
        // 30000 exceeds the limit named by max_allowed_is_25000, so the amount field carries that
        // error and no activity is started.
        View custom = customValue(home, "30000");
        assertEquals(home.getString(R.string.max_allowed_is_25000), ((EditText) custom.findViewById(R.id.amountEt)).getError().toString());
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
