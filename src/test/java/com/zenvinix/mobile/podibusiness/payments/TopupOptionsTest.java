/*
 * Both tests run on the tall screen the class-level Config sets. A merchant made with
 * newMerchant(100) opens top-up options from the drawer, opens one option's details and then
 * searches the list. The second test opens the utility menu and follows the water tile to the
 * payment screen.
 */
package com.zenvinix.mobile.podibusiness.payments;

import static org.junit.Assert.assertTrue;

import com.zenvinix.mobile.podibusiness.AppTestBase;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.activity.PaymentsActivity;
import com.zenvinix.mobile.podibusiness.activity.TopupOptionDetailsActivity;
import com.zenvinix.mobile.podibusiness.activity.TopupOptionsActivity;
import com.zenvinix.mobile.podibusiness.activity.UtilityPaymentActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** The top-up options, opened from the drawer, and one of them opened; the utility menu. */
@Config(qualifiers = AppTestBase.TALL_SCREEN)
public class TopupOptionsTest extends PaymentsTestBase {

    @Test
    public void anOptionIsOpenedFromTheList() {
        newMerchant(100);
        fromDrawer("Top-up options");
        TopupOptionsActivity options = follow(TopupOptionsActivity.class);
        waitFor("options", () -> shows(options, "Bank deposit") && shows(options, "Card top-up"));
        tap(options, "Card top-up");
        TopupOptionDetailsActivity details = follow(TopupOptionDetailsActivity.class);
        // The details must show both the option's text and its link.
        waitFor("details", () -> shows(details, "Top up your wallet with a saved card.") && shows(details, "https://example.com/card"));

        // The search is typed into the list activity, which is still alive beneath the details
        // screen; "deposit" should leave only the bank-deposit option.
        typeInto(options, R.id.search, "deposit");
        waitFor("the search", () -> !shows(options, "Card top-up"));
        assertTrue(shows(options, "Bank deposit"));
    }

    /** The utility menu, from its drawer row; a tile opens that bill's payment. */
    @Test
    public void utilityMenuOpensABillPayment() {
        newMerchant(100);
        fromDrawer("Utility payments");
        UtilityPaymentActivity menu = follow(UtilityPaymentActivity.class);
        clickOn(menu, R.id.water_view);
        PaymentsActivity water = follow(PaymentsActivity.class);
        // The water tile opens the general PaymentsActivity, which must show "Water".
        assertTrue(shows(water, "Water"));
    }
}
