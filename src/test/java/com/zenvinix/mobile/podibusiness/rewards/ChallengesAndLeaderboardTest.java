/*
 * A new merchant claims gift 3; the test waits until the server credits 20 points, and then checks
 * that the challenge screen counts one of five claims and that the points widget shows 20. With
 * the leaderboard preference on, the mobile ranking has three rows and the electronics ranking
 * two, each in points order. The last test lets the ranking request finish only after the screen
 * has been paused and stopped, then resumes the screen and checks that no busy indicator is left.
 */
package com.zenvinix.mobile.podibusiness.rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.activity.ClaimGiftRewardActivity;
import com.zenvinix.mobile.podibusiness.activity.LeaderboardActivity;
import com.zenvinix.mobile.podibusiness.activity.PromoAndChallengesActivity;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import server.StandInServer;

/** The weekly challenge with the points widget, and the leaderboard. */
public class ChallengesAndLeaderboardTest extends RewardsTestBase {

    @Test
    public void theChallengeCountsTheGiftsClaimedAndThePointsWidgetShowsTheBalance() {
        StandInServer.Account merchant = newMerchant();
        openHeld(ClaimGiftRewardActivity.class, new Intent(app(), ClaimGiftRewardActivity.class).putExtra("id", 3));
        // The claim is judged done once the server's balance for the merchant reaches 20, before
        // the challenge screen is opened.
        waitWhileRunning("today's gift", () -> points(merchant) == 20);

        PromoAndChallengesActivity promo = openHeld(PromoAndChallengesActivity.class);
        waitFor("the challenge", () -> shows(promo, "Daily gift streak"));
        assertTrue(shows(promo, "Claim 5 daily gifts"));
        assertTrue(shows(promo, "500 Points"));
        // The claim made above is counted as 1 of the challenge's 5 gifts.
        assertEquals("1/5", text(promo, R.id.milestone_tv));
        waitFor("the balance", () -> text(promo, R.id.pointsTv).equals("20"));
    }

    @Test
    public void theLeaderboardRanksEachCategoryByPoints() {
        newMerchant();
        // The flag is written synchronously with commit() before the screen opens.
        prefs().edit().putBoolean(PaymasterConstants.LEADERBOARD_ENABLED, true).commit();
        LeaderboardActivity board = openHeld(LeaderboardActivity.class);
        RecyclerView list = board.findViewById(R.id.recycler_view);
        // The adapter can still be null before the first ranking arrives, so it is checked before
        // its count is read.
        waitFor("the mobile ranking", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        assertEquals(0, rowShowing(list, "Sample Stores"));
        assertEquals(1, rowShowing(list, "City Phones"));
        assertEquals(2, rowShowing(list, "Lanka Mart"));

        clickOn(board, R.id.elec_btn);
        // The count is read right after the click with no wait, so switching to electronics must
        // update the list synchronously.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(0, rowShowing(list, "Lanka Mart"));
    }

    @Test
    public void aRankingThatArrivesWhileTheScreenIsAwayLeavesNoSpinner() {
        newMerchant();
        prefs().edit().putBoolean(PaymasterConstants.LEADERBOARD_ENABLED, true).commit();
        ActivityController<LeaderboardActivity> board;
        // Setup, pause and stop run inside one block synchronized on SERVER, so any server code
        // that locks SERVER waits until the screen has stopped.
        synchronized (SERVER) {
            board = Robolectric.buildActivity(LeaderboardActivity.class, new Intent(app(), LeaderboardActivity.class)).setup().pause().stop();
        }
        letRequestsStart();
        board.start().resume();
        idle();
        assertFalse(busy(board.get()));
        // The controller is taken through to destroy so the activity does not outlive the test.
        board.pause().stop().destroy();
    }
}
