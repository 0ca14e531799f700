/*
 * Tests that each rewards row in the drawer starts its screen. The friends and leaderboard rows
 * are enabled in prefs before the splash screen is launched. The test then follows the dashboard
 * to the Mobile Reload pay screen, opens its drawer and taps the rows in turn, comparing the class
 * of each started activity.
 */
package com.zenvinix.mobile.podibusiness.rewards;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import com.zenvinix.mobile.podibusiness.AppTestBase;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.activity.DailyRewardsActivity;
import com.zenvinix.mobile.podibusiness.activity.DashboardActivity;
import com.zenvinix.mobile.podibusiness.activity.FriendsActivity;
import com.zenvinix.mobile.podibusiness.activity.InfluencerEarningsActivity;
import com.zenvinix.mobile.podibusiness.activity.LeaderboardActivity;
import com.zenvinix.mobile.podibusiness.activity.PaymentsActivity;
import com.zenvinix.mobile.podibusiness.activity.PromoAndChallengesActivity;
import com.zenvinix.mobile.podibusiness.activity.SplashActivity;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * The drawer rows that lead to the rewards screens, from the app's start: the splash opens the dashboard, a home
 * tile a payment screen, whose menu opens the drawer (tall screen: all rows laid out).
 */
@Config(qualifiers = AppTestBase.TALL_SCREEN)
public class RewardsDrawerTest extends RewardsTestBase {

    @Test
    public void theDrawerLeadsToEachRewardsScreen() {
        newMerchant();
        // Both flags are committed before launch, so they are stored before any screen of the run
        // starts.
        prefs().edit().putBoolean(PaymasterConstants.SHOW_FRIENDS, true)
                .putBoolean(PaymasterConstants.LEADERBOARD_ENABLED, true).commit();
        launch(SplashActivity.class);
        DashboardActivity dashboard = followHeld(DashboardActivity.class);
        waitFor("the home sections", () -> find(dashboard.getWindow().getDecorView(), "Mobile Reload") != null);
        tap(dashboard, "Mobile Reload");
        Activity payment = followHeld(PaymentsActivity.class);
        clickOn(payment, R.id.drawer_menu_view);
        View drawer = payment.findViewById(R.id.drawerView);

        // Each entry pairs a drawer row's text with the activity class that row must start.
        Object[][] rows = {
                {"Daily rewards", DailyRewardsActivity.class},
                {"Friends", FriendsActivity.class},
                {"Leaderboard", LeaderboardActivity.class},
                {"Earnings", InfluencerEarningsActivity.class},
                {"Get free points", PromoAndChallengesActivity.class},
        };
        for (Object[] row : rows) {
            // The same drawer view is tapped for every row, so each start must leave it in place
            // for the next tap.
            tap(drawer, (String) row[0]);
            assertEquals((String) row[0], ((Class<?>) row[1]).getName(), waitForStart((String) row[0]).getComponent().getClassName());
        }
    }
}
