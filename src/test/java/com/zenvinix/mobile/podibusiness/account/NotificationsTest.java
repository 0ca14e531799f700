/*
 * The first test puts two notification records on a new merchant's account, opens the dashboard
 * and then the notifications list, and checks the list, its search, the details screen and the
 * link intent it starts. The other tests pass push payloads straight to
 * NotificationReceivedHandler with the app marked as in focus, and check what each category does.
 * A plain in-app message is stored in the preferences and shows a banner, the bell and a badge of
 * 1. A media message opens a dialog over the dashboard; tapping it follows the link, or only
 * closes the dialog when no app can open the link. Every test opens the dashboard before anything
 * else.
 */
package com.zenvinix.mobile.podibusiness.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationPayload;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.activity.ContactUsActivity;
import com.zenvinix.mobile.podibusiness.activity.DashboardActivity;
import com.zenvinix.mobile.podibusiness.activity.NotificationDetailsActivity;
import com.zenvinix.mobile.podibusiness.activity.NotificationsActivity;
import com.zenvinix.mobile.podibusiness.handler.NotificationReceivedHandler;

import org.json.JSONObject;

import inapp.notification.banner.NotificationHelper;
import org.junit.Test;

import server.StandInServer;

/** The notifications list, searched, and one notification; a push or in-app notification while the app runs. */
public class NotificationsTest extends AccountTestBase {

    /**
     * The date is used both as the id and as the creation time, so records with different dates
     * never share an id. The Sinhala and Tamil texts are the English text with a suffix, so a
     * search or check on the English words finds only the English field.
     */
    private static JsonObject notification(long date, int type, String text, String url) {
        JsonObject n = new JsonObject();
        n.addProperty("id", date);
        n.addProperty("type", type);
        n.addProperty("messageEn", text);
        n.addProperty("messageSi", text + " (SI)");
        n.addProperty("messageTa", text + " (TA)");
        n.addProperty("createdDate", date);
        n.addProperty("url", url);
        // Gson turns a null JsonElement into JsonNull, so the record carries a "mediaUrl" key
        // whose value is JSON null rather than having no key at all.
        n.add("mediaUrl", null);
        return n;
    }

    @Test
    public void theMerchantReadsANotification() {
        StandInServer.Account merchant = newMerchant();
        merchant.notifications.add(notification(1_700_000_000_000L, 1, "Your weekly summary is ready", null));
        // This record is 100,000,000 ms later than the first and is the only one with a link, so
        // the details screen has a link to tap only for this record.
        merchant.notifications.add(notification(1_700_100_000_000L, 2, "Sale of the week", "https://example.com/sale"));
        openDashboard(merchant);
        NotificationsActivity list = openScreen(NotificationsActivity.class);
        // The later record is awaited first; the earlier one is then asserted directly, so both
        // records must be on the list before the search begins.
        waitFor("the notifications", () -> shows(list, "Sale of the week"));
        assertTrue(shows(list, "Your weekly summary is ready"));
        ((TextView) list.findViewById(R.id.search)).setText("sale");
        letRequestsStart();
        // "sale" keeps "Sale of the week" and must drop the summary, so the filter has to ignore
        // case, and the wait holds only once the list has been narrowed.
        waitFor("the search", () -> shows(list, "Sale of the week") && !shows(list, "Your weekly summary is ready"));

        tapText(list, "Sale of the week");
        NotificationDetailsActivity details = follow(NotificationDetailsActivity.class);
        assertTrue(shows(details, "Sale of the week"));
        // Tapping the shown link text has to start an ACTION_VIEW intent whose data is exactly
        // that link; the next two asserts check both parts.
        tapText(details, "https://example.com/sale");
        Intent link = waitForStart("the link");
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.com/sale", link.getDataString());
    }

    /**
     * Builds the push the way it arrives while the app is open: the JSON becomes the payload's
     * additionalData (a malformed string throws JSONException, hence throws Exception). It is then
     * handled synchronously, and idle() runs the UI work the handler posts before the caller
     * asserts anything.
     */
    private static void push(String json) throws Exception {
        OSNotification n = new OSNotification();
        n.isAppInFocus = true;
        n.payload = new OSNotificationPayload();
        n.payload.additionalData = new JSONObject(json);
        new NotificationReceivedHandler().notificationReceived(n);
        idle();
    }

    @Test
    public void anInAppNotificationIsKeptAndShownOnTheOpenScreen() throws Exception {
        openDashboard(newMerchant());
        ContactUsActivity screen = openScreen(ContactUsActivity.class);
        push("{\"type\":10,\"category\":\"in_app_notification\",\"message\":\"Stock has arrived\"}");
        // With one message received, the whole stored value equals that message; the empty-string
        // default makes a missing key fail this assert instead of throwing.
        assertEquals("Stock has arrived", prefs().getString("in_app_notifications", ""));
        assertTrue(findText(NotificationHelper.getInstance().getView(), "Stock has arrived") != null);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.bell_icon).getVisibility());
        // The badge is looked up inside the drawer view of the screen that was open when the push
        // came, not on the dashboard.
        TextView badge = screen.findViewById(R.id.drawerView).findViewById(R.id.badge_count_tv);
        assertEquals("1", badge.getText().toString());
    }

    @Test
    public void aMediaNotificationOpensOverTheDashboard() throws Exception {
        DashboardActivity dashboard = openDashboard(newMerchant());
        push("{\"type\":10,\"category\":\"in_app_media_notification\",\"message\":\"New partner offers\","
                + "\"mediaUrl\":\"" + SERVER.baseUrl() + "api/v1/profile/image/none.jpg\",\"url\":\"https://example.com/offers\"}");
        View dialog = dialog(dashboard, "fragment_in_app_media");
        waitFor("the message", () -> findText(dialog, "New partner offers") != null);
        dialog.findViewById(R.id.background).performClick();
        idle();
        assertEquals("https://example.com/offers", waitForStart("the offer").getDataString());
        // Following the link also clears the stored in-app messages, so the key reads as the empty
        // default afterwards.
        assertEquals("", prefs().getString("in_app_notifications", ""));
    }

    @Test
    public void aMediaNotificationWithNoImageShowsItsMessage() throws Exception {
        DashboardActivity dashboard = openDashboard(newMerchant());
        // The payload has no mediaUrl, and the dialog must still show the message text.
        push("{\"type\":10,\"category\":\"in_app_media_notification\",\"message\":\"Closed on Poya day\"}");
        View dialog = dialog(dashboard, "fragment_in_app_media");
        waitFor("the message", () -> findText(dialog, "Closed on Poya day") != null);
    }

    @Test
    public void aNotificationLinkThatNoAppOpensOnlyClosesTheDialog() throws Exception {
        DashboardActivity dashboard = openDashboard(newMerchant());
        // With activity checking on, Robolectric throws ActivityNotFoundException when a started
        // intent resolves to no activity, so a link like "offers", with no scheme, would fail the
        // test unless the app handles that case.
        shadowOf(dashboard.getApplication()).checkActivities(true);
        push("{\"type\":10,\"category\":\"in_app_media_notification\",\"message\":\"See the offer\",\"url\":\"offers\"}");
        View dialog = dialog(dashboard, "fragment_in_app_media");
        waitFor("the message", () -> findText(dialog, "See the offer") != null);
        dialog.findViewById(R.id.background).performClick();
        idle();
        // The only effect left is that the dialog fragment is removed from the dashboard's
        // fragment manager.
        assertTrue(dashboard.getSupportFragmentManager().findFragmentByTag("fragment_in_app_media") == null);
    }
}
