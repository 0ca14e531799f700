/*
 * Checks both ways of signing out: from the drawer after a confirm dialog, and automatically after
 * the app timeout ends. Each test captures the session token right after sign-in and then checks
 * three things: the splash screen starts, the current screen finishes, and the server stops
 * honouring that token. serverTakes calls the profile endpoint directly with the captured token to
 * ask the server. The prefs token is cleared as well; in the timeout path that is polled, since
 * the wipe may land after the splash starts.
 */
package com.zenvinix.mobile.podibusiness.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Looper;

import com.zenvinix.mobile.podibusiness.AppTestBase;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.activity.ContactUsActivity;
import com.zenvinix.mobile.podibusiness.activity.SplashActivity;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** Signing out from the drawer, and the automatic sign-out after the timeout (tall screen: all drawer rows laid out). */
@Config(qualifiers = AppTestBase.TALL_SCREEN)
public class SignOutTest extends AccountTestBase {

    /** True while the server still takes the session's access token. */
    private static boolean serverTakes(String token) {
        // Any HTTP code other than 200 counts as refused. Connection errors are wrapped and thrown
        // so that a polling wait fails loudly instead of reading a broken connection as a
        // signed-out session.
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(SERVER.baseUrl() + "api/v1/profile").openConnection();
            c.setRequestProperty("Authorization", token);
            return c.getResponseCode() == 200;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void theMerchantSignsOutFromTheDrawer() {
        openDashboard(newMerchant());
        String token = prefs().getString(PaymasterConstants.ACCESS_TOKEN, "");
        ContactUsActivity screen = openScreen(ContactUsActivity.class);
        // The drawer row is found by its text, which needs the tall-screen layout so the row is
        // actually laid out.
        tapText(screen.findViewById(R.id.drawerView), "Sign out");
        // Signing out needs the positive button of the confirm dialog; tapping the row alone ends
        // nothing.
        alert("Do you want to sign out?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(SplashActivity.class.getName(), waitForStart("the splash").getComponent().getClassName());
        assertTrue(screen.isFinishing());
        // Ending the session on the server may lag behind the screen change, so it is polled
        // rather than asserted.
        waitFor("the server to end the session", () -> !serverTakes(token));
        assertEquals("", prefs().getString(PaymasterConstants.ACCESS_TOKEN, ""));
    }

    @Test
    public void theAppSignsOutWhenTheTimeoutEnds() {
        openDashboard(newMerchant());
        String token = prefs().getString(PaymasterConstants.ACCESS_TOKEN, "");
        // Turns on the timeout and sets it to 60 000 ms before the screen opens, so the screen
        // starts its countdown with these values.
        prefs().edit().putBoolean(PaymasterConstants.APP_TIMEOUT_ENABLED, true).putInt("APP_TIMEOUT", 60_000).commit();
        ContactUsActivity screen = openScreen(ContactUsActivity.class);
        // At 59 s the limit has not been reached, and the server must still take the token.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertTrue(serverTakes(token));

        // One more second reaches 60 s, the 60 000 ms limit, which triggers the sign-out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(SplashActivity.class.getName(), waitForStart("the splash").getComponent().getClassName());
        assertTrue(screen.isFinishing());
        waitFor("the server to end the session", () -> !serverTakes(token));
        // The token wipe is polled here, unlike in the drawer test, because it may finish after
        // the splash has started.
        waitFor("the session to be wiped", () -> prefs().getString(PaymasterConstants.ACCESS_TOKEN, "").isEmpty());
    }
}
