/*
 * Checks where the splash screen sends the merchant and what it writes to the shared preferences.
 * Each test either starts cold or first stores a session with signIn. It then launches
 * SplashActivity, waits for the next started Intent and compares that Intent's component class
 * name. The preference values show whether the settings reply and the token refresh were applied.
 */
package com.zenvinix.mobile.podibusiness.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zenvinix.mobile.podibusiness.AppTestBase;
import com.zenvinix.mobile.podibusiness.activity.DashboardActivity;
import com.zenvinix.mobile.podibusiness.activity.LoginActivity;
import com.zenvinix.mobile.podibusiness.activity.SplashActivity;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import org.junit.Test;

/** The start – settings, then log-in for a new install, or token refresh and profile for a stored session. */
public class SplashTest extends AppTestBase {

    @Test
    public void freshInstallGoesToLogIn() {
        SplashActivity splash = launch(SplashActivity.class);
        Intent next = waitForStart("log-in screen");
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // isFinishing confirms that the splash closed itself instead of staying underneath the
        // next screen.
        assertTrue(splash.isFinishing());
        // the settings reply was stored
        assertEquals(4, prefs().getInt(PaymasterConstants.VERIFICATION_CODE_LENGTH, 0));
        // The empty default makes this check fail if the telco list was never written.
        assertTrue(prefs().getString(PaymasterConstants.ALLOWED_TELCOS, "").contains("DIALOG"));
    }

    @Test
    public void storedSessionIsRefreshedAndGoesToDashboard() {
        signIn(MERCHANT);
        // The token is read before the launch so that the check below proves the refresh replaced
        // it, not only that a token exists.
        String oldToken = prefs().getString(PaymasterConstants.ACCESS_TOKEN, "");
        SplashActivity splash = launch(SplashActivity.class);
        Intent next = waitForStart("dashboard");
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertNotEquals(oldToken, prefs().getString(PaymasterConstants.ACCESS_TOKEN, ""));
        // The profile step writes the merchant's name, so this value also shows that the step
        // after the refresh ran.
        assertEquals("Sample Stores", prefs().getString(PaymasterConstants.USER_NAME, ""));
    }

    @Test
    public void unknownRefreshTokenGoesToLogIn() {
        signIn(MERCHANT);
        // commit writes at once, so the splash reads the overwritten token. SERVER does not know
        // "revoked", the refresh fails and the splash falls back to log-in.
        prefs().edit().putString(PaymasterConstants.REFRESH_TOKEN, "revoked").commit();
        launch(SplashActivity.class);
        assertEquals(LoginActivity.class.getName(), waitForStart("log-in screen").getComponent().getClassName());
    }
}
