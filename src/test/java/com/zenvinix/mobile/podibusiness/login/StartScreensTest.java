/*
 * Checks which screen the start-up flow opens in cases that SERVER is set up to produce: a newer
 * release, a blocked account and maintenance. It also checks the terms link on the log-in screen.
 * Each test puts its settings into SERVER.data and removes them in a finally block, so no server
 * state leaks into later tests even when an assertion fails. assertOpens is the shared check on
 * the started Intent.
 */
package com.zenvinix.mobile.podibusiness.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.WebView;

import com.zenvinix.mobile.podibusiness.AppTestBase;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.activity.DashboardActivity;
import com.zenvinix.mobile.podibusiness.activity.LoginActivity;
import com.zenvinix.mobile.podibusiness.activity.NewUpdateActivity;
import com.zenvinix.mobile.podibusiness.activity.SplashActivity;
import com.zenvinix.mobile.podibusiness.activity.TermsAndConditionsActivity;
import com.zenvinix.mobile.podibusiness.activity.UnderMaintainaceActivity;
import com.zenvinix.mobile.podibusiness.activity.UserBlockedActivity;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import org.junit.Test;

import static org.robolectric.Shadows.shadowOf;

/** The update prompt, terms and conditions, the blocked and maintenance screens, all from the start. */
public class StartScreensTest extends AppTestBase {

    /**
     * The Intent carries only the component's class name, so names are compared rather than
     * classes.
     */
    static void assertOpens(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void newerReleaseShowsUpdatePromptAndSkipGoesOn() {
        signIn(MERCHANT);
        // The release number is set after signIn, so the splash takes its stored-session path and
        // meets the update check on the way to the dashboard.
        SERVER.data.put("setting.podi_business_app_version", 14);
        try {
            launch(SplashActivity.class);
            Intent next = waitForStart("update prompt");
            assertOpens(NewUpdateActivity.class, next);
            // With a default of true, this passes only if the extra is present and false. That
            // means the update is optional, which is why a Skip button exists below.
            assertTrue(!next.getBooleanExtra(PaymasterConstants.SHOULD_UPDATE, true));
            // The prompt is launched with the recorded Intent so it runs with the extras the
            // splash gave it.
            NewUpdateActivity update = launch(NewUpdateActivity.class, next);
            update.findViewById(R.id.skipBtn).performClick();
            assertOpens(DashboardActivity.class, waitForStart("dashboard"));
        } finally {
            SERVER.data.remove("setting.podi_business_app_version");
        }
    }

    @Test
    public void blockedMerchantIsStoppedAtTheStart() {
        String mobile = "0770000301";
        // A separate number keeps the blocked flag off the shared MERCHANT account that other
        // tests sign in with.
        LogInTest.merchant(mobile, "5678");
        signIn(mobile);
        // The flag is set after signIn, so the sign-in itself succeeds and only the splash's check
        // sees the block.
        SERVER.account(mobile).blocked = true;
        launch(SplashActivity.class);
        assertOpens(UserBlockedActivity.class, waitForStart("blocked screen"));
    }

    @Test
    public void maintenanceShowsTheMaintenanceScreen() {
        // There is no signIn here, which would normally lead to log-in. Reaching the maintenance
        // screen therefore shows that the flag is acted on first.
        SERVER.data.put("maintenance", true);
        try {
            launch(SplashActivity.class);
            assertOpens(UnderMaintainaceActivity.class, waitForStart("maintenance screen"));
        } finally {
            SERVER.data.remove("maintenance");
        }
    }

    @Test
    public void termsAreShownFromTheLogInScreen() {
        LoginActivity login = launch(LoginActivity.class);
        login.findViewById(R.id.tvTerms).performClick();
        Intent next = waitForStart("terms screen");
        assertOpens(TermsAndConditionsActivity.class, next);
        TermsAndConditionsActivity terms = launch(TermsAndConditionsActivity.class, next);
        WebView page = terms.findViewById(R.id.tocWv);
        // Either WebView load call counts, so the wait does not depend on which one the terms
        // screen uses.
        waitFor("terms text", () -> shadowOf(page).getLastLoadDataWithBaseURL() != null || shadowOf(page).getLastLoadData() != null);
    }
}
