package com.zenvinix.mobile.podibusiness.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import org.junit.Test;

import server.StandInServer;

/** J20-J21: the notifications list and one notification; a push or in-app notification while the app runs. */
public class NotificationsTest extends AccountTestBase {

    private static JsonObject notification(long date, int type, String text, String url) {
        JsonObject n = new JsonObject();
        n.addProperty("id", date);
        n.addProperty("type", type);
        n.addProperty("messageEn", text);
        n.addProperty("messageSi", text + " (SI)");
        n.addProperty("messageTa", text + " (TA)");
        n.addProperty("createdDate", date);
        n.addProperty("url", url);
        n.add("mediaUrl", null);
        return n;
    }

    @Test
    public void theMerchantReadsANotification() {
        StandInServer.Account merchant = newMerchant();
        merchant.notifications.add(notification(1_700_000_000_000L, 1, "Your weekly summary is ready", null));
        merchant.notifications.add(notification(1_700_100_000_000L, 2, "Sale of the week", "https://example.com/sale"));
        openDashboard(merchant);
        NotificationsActivity list = open(NotificationsActivity.class);
        waitFor("the notifications", () -> shows(list, "Sale of the week"));
        assertTrue(shows(list, "Your weekly summary is ready"));

        tap(list, "Sale of the week");
        NotificationDetailsActivity details = follow(NotificationDetailsActivity.class);
        assertTrue(shows(details, "Sale of the week"));
        tap(details, "https://example.com/sale");
        Intent link = waitForStart("the link");
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.com/sale", link.getDataString());
    }

    static void dump(View v, String indent) {
        if (indent.length() > 40) return;
        System.out.println("DEBUGV " + indent + v.getClass().getSimpleName() + " " + v.getVisibility() + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : ""));
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), indent + " ");
    }

    private static void push(String json) throws Exception {
        OSNotification n = new OSNotification();
        n.isAppInFocus = true;
        n.payload = new OSNotificationPayload();
        n.payload.additionalData = new JSONObject(json);
        System.out.println("DEBUGCLK before " + android.os.SystemClock.uptimeMillis());
        new NotificationReceivedHandler().notificationReceived(n);
        idle();
        System.out.println("DEBUGCLK after " + android.os.SystemClock.uptimeMillis());
    }

    @Test
    public void anInAppNotificationIsKeptAndShownOnTheOpenScreen() throws Exception {
        openDashboard(newMerchant());
        ContactUsActivity screen = open(ContactUsActivity.class);
        try {
            Class<?> m = Class.forName("com.google.android.material.snackbar.SnackbarManager");
            java.lang.reflect.Method gi = m.getDeclaredMethod("getInstance"); gi.setAccessible(true);
            Object inst = gi.invoke(null);
            java.lang.reflect.Field cur = m.getDeclaredField("currentSnackbar"); cur.setAccessible(true);
            Object rec = cur.get(inst);
            System.out.println("DEBUGSB current=" + rec);
            if (rec != null) { java.lang.reflect.Field cb = rec.getClass().getDeclaredField("callback"); cb.setAccessible(true); System.out.println("DEBUGSB cb=" + ((java.lang.ref.WeakReference<?>) cb.get(rec)).get()); }
        } catch (Exception e) { e.printStackTrace(); }
        push("{\"type\":10,\"category\":\"in_app_notification\",\"message\":\"Stock has arrived\"}");
        assertEquals("Stock has arrived", prefs().getString("in_app_notifications", ""));
        TextView bannerText = find(screen.getWindow().getDecorView(), "Stock has arrived");
        try {
            Class<?> m = Class.forName("com.google.android.material.snackbar.SnackbarManager");
            java.lang.reflect.Method gi = m.getDeclaredMethod("getInstance"); gi.setAccessible(true);
            Object inst = gi.invoke(null);
            java.lang.reflect.Field cur = m.getDeclaredField("currentSnackbar"); cur.setAccessible(true);
            Object rec = cur.get(inst);
            System.out.println("DEBUGSB after current=" + rec);
            if (rec != null) { java.lang.reflect.Field cb = rec.getClass().getDeclaredField("callback"); cb.setAccessible(true); System.out.println("DEBUGSB cb=" + ((java.lang.ref.WeakReference<?>) cb.get(rec)).get()); }
        } catch (Exception e) { e.printStackTrace(); }
        View sv = inapp.notification.banner.NotificationHelper.getInstance().getView();
        System.out.println("DEBUGSB ctx=" + sv.getContext() + " view=" + sv + " parent=" + sv.getParent() + " shown=" + sv.isShown() + " vis=" + sv.getVisibility());
        for (android.view.ViewParent p = sv.getParent(); p != null; p = p.getParent()) System.out.println("DEBUGSB  up " + p);
        System.out.println("DEBUG bell " + screen.findViewById(R.id.bell_icon).getVisibility());
        System.out.println("DEBUG banner " + bannerText + " shown=" + (bannerText == null ? null : bannerText.isShown()));
        for (View p = bannerText; p != null && p.getParent() instanceof View; p = (View) p.getParent()) System.out.println("DEBUG  " + p.getClass().getSimpleName() + " vis=" + p.getVisibility());
        waitFor("the banner", () -> shows(screen, "Stock has arrived"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.bell_icon).getVisibility());
        TextView badge = screen.findViewById(R.id.drawerView).findViewById(R.id.badge_count_tv);
        assertEquals("1", badge.getText().toString());
    }

    @Test
    public void aMediaNotificationOpensOverTheDashboard() throws Exception {
        DashboardActivity dashboard = openDashboard(newMerchant());
        push("{\"type\":10,\"category\":\"in_app_media_notification\",\"message\":\"New partner offers\","
                + "\"mediaUrl\":\"" + SERVER.baseUrl() + "api/v1/profile/image/none.jpg\",\"url\":\"https://example.com/offers\"}");
        View dialog = dialog(dashboard, "fragment_in_app_media");
        waitFor("the message", () -> find(dialog, "New partner offers") != null);
        dialog.findViewById(R.id.background).performClick();
        idle();
        assertEquals("https://example.com/offers", waitForStart("the offer").getDataString());
        assertEquals("", prefs().getString("in_app_notifications", ""));
    }
}
