/*
 * Tests the pop-ups that pushes open over the dashboard. push builds the notification the
 * OneSignal SDK would deliver while the app is in focus and hands it straight to
 * NotificationReceivedHandler. popup waits for the dialog fragment with the given tag and returns
 * the root view of its window, which tap then searches.
 */
package com.zenvinix.mobile.podibusiness.rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationPayload;
import com.zenvinix.mobile.podibusiness.activity.DashboardActivity;
import com.zenvinix.mobile.podibusiness.AppTestBase;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.activity.TopupOptionsActivity;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.handler.NotificationReceivedHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

/** The pop-ups a push opens on the dashboard. */
public class PushPopupsTest extends RewardsTestBase {

    /** A push as it reaches the app while it is open. */
    private static void push(String... keysAndValues) throws Exception {
        // Every push carries type 10 in its data; the given pairs are added after it and would
        // replace it if one of them uses the key type.
        JSONObject data = new JSONObject().put("type", 10);
        // Arguments alternate key and value; an odd count reads past the end at i + 1 and throws.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        OSNotification notification = new OSNotification();
        // Marked as arriving while the app is in the foreground.
        notification.isAppInFocus = true;
        notification.payload = new OSNotificationPayload();
        notification.payload.additionalData = data;
        new NotificationReceivedHandler().notificationReceived(notification);
        idle();
    }

    private static View popup(DashboardActivity dashboard, String tag) {
        waitFor(tag, () -> dashboard.getSupportFragmentManager().findFragmentByTag(tag) != null);
        idle();
        // A dialog has its own window, so its views are not under the activity's decor view;
        // returning the dialog's root lets tap find its buttons.
        return ((DialogFragment) dashboard.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
    }

    @Test
    public void aCampaignPushShowsItsOfferWhoseButtonLeadsToTheTopUps() throws Exception {
        newMerchant();
        DashboardActivity dashboard = openHeld(DashboardActivity.class);
        push("category", "campaign", "campaign_id", "7", "marketing_material_id", "CAMP1",
                "marketing_material_action", "TOP_UP", "marketing_material_btn_text", "Top up now",
                "marketing_material_external_url", "");
        View dialog = popup(dashboard, "fragment_marketing_material");
        tap(dialog, "Top up now");
        assertEquals(TopupOptionsActivity.class.getName(), waitForStart("the top-ups").getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = AppTestBase.TALL_SCREEN)
    public void aCelebrationPushOnTheEarningsTabsShowsTheFriendsWhoJoinedOnce() throws Exception {
        DashboardActivity dashboard = openDashboard(newMerchant());
        waitFor("home sections", () -> shows(dashboard, "Earnings and friends"));
        tap(dashboard, "Earnings and friends");
        waitFor("the earnings tabs", () -> dashboard.findViewById(R.id.earningsTabRl) != null);
        // The celebration push arrives while the earnings tabs are open, with an empty message.
        push("category", PaymasterConstants.CELEBRATION, "message", "");
        View dialog = popup(dashboard, "fragment_friends_joined");
        assertTrue(findText(dialog, "3 FRIENDS") != null);
        // One back press leaves the earnings tabs for the home list.
        dashboard.onBackPressed();
        idle();
        assertTrue(dashboard.findViewById(R.id.earningsTabRl) == null && dashboard.findViewById(R.id.rvHome) != null);
    }
}
