/*
 * Reaches the payment screen from a dashboard tile, opens its drawer and taps every row in turn.
 * Each tap must start the expected activity, and the Sign out row is only checked for presence.
 */
package com.zenvinix.mobile.podibusiness.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zenvinix.mobile.podibusiness.AppTestBase;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.activity.ContactUsActivity;
import com.zenvinix.mobile.podibusiness.activity.DashboardActivity;
import com.zenvinix.mobile.podibusiness.activity.FAQActivity;
import com.zenvinix.mobile.podibusiness.activity.MerchantHistoryMainActivity;
import com.zenvinix.mobile.podibusiness.activity.InviteAndEarnActivity;
import com.zenvinix.mobile.podibusiness.activity.MerchantHistoryDetailedActivity;
import com.zenvinix.mobile.podibusiness.activity.MerchantManageUsersActivity;
import com.zenvinix.mobile.podibusiness.activity.NotificationsActivity;
import com.zenvinix.mobile.podibusiness.activity.PaymentsActivity;
import com.zenvinix.mobile.podibusiness.activity.ProfileActivity;
import com.zenvinix.mobile.podibusiness.activity.TopupOptionsActivity;
import com.zenvinix.mobile.podibusiness.activity.UpdateLanguageActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** The drawer, opened from the menu of a screen the dashboard leads to; each row opens its screen (tall screen: all rows laid out). */
@Config(qualifiers = AppTestBase.TALL_SCREEN)
public class DrawerTest extends AccountTestBase {

    @Test
    public void eachDrawerRowOpensItsScreen() {
        DashboardActivity dashboard = openDashboard(newMerchant());
        tapText(dashboard, "Mobile Reload");
        Activity payment = follow(PaymentsActivity.class);
        clickOn(payment, R.id.drawer_menu_view);

        // Each pair holds a row's visible label and the activity class it must start; the first
        // row shows the merchant's shop name, Test Shop from newMerchant.
        String[][] rows = {
                {"Test Shop", ProfileActivity.class.getName()},
                {"History", MerchantHistoryMainActivity.class.getName()},
                {"Sales history", MerchantHistoryDetailedActivity.class.getName()},
                {"Notifications", NotificationsActivity.class.getName()},
                {"Merchant user management", MerchantManageUsersActivity.class.getName()},
                {"Invite friends", InviteAndEarnActivity.class.getName()},
                {"FAQ", FAQActivity.class.getName()},
                {"Top-up options", TopupOptionsActivity.class.getName()},
                {"Contact us", ContactUsActivity.class.getName()},
                {"Language", UpdateLanguageActivity.class.getName()},
        };
        for (String[] row : rows) {
            // Labels are looked up only inside the drawer view, so a matching text on the payment
            // screen behind it cannot be hit instead.
            tapText(payment.findViewById(R.id.drawerView), row[0]);
            // The row label is the failure message, so a mismatch names the row that opened the
            // wrong screen.
            assertEquals(row[0], row[1], waitForStart(row[0]).getComponent().getClassName());
        }
        assertTrue(findText(payment.findViewById(R.id.drawerView), "Sign out") != null);
    }
}
