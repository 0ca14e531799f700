/*
 * Tests the daily rewards calendar and the gift claim screen for a merchant whose calendar has two
 * days done. openTodaysGift goes from the calendar to day 3's claim screen. The tests check that
 * the gift is credited once, that other days and repeat claims are refused, and that the
 * double-points button does nothing without a rewarded ad.
 */
package com.zenvinix.mobile.podibusiness.rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.activity.ClaimGiftRewardActivity;
import com.zenvinix.mobile.podibusiness.activity.DailyRewardsActivity;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.StandInServer;

/** The daily rewards calendar, claiming today's gift, and doubling it with a rewarded ad. */
public class DailyRewardsTest extends RewardsTestBase {

    /** The seeded calendar has 2 days done, so day 3 (a gift box of 20 points) is today's. */
    private ClaimGiftRewardActivity openTodaysGift(DailyRewardsActivity rewards) {
        waitFor("the calendar", () -> find(rewards.getWindow().getDecorView(), "DAY 3") != null);
        tap(rewards, "DAY 3");
        ClaimGiftRewardActivity gift = followHeld(ClaimGiftRewardActivity.class);
        // The tapped day reaches the claim screen as the int extra id, here 3.
        assertEquals(3, gift.getIntent().getIntExtra("id", 0));
        waitWhileRunning("the gift's amount", () -> text(gift, R.id.amountTv).equals("20"));
        return gift;
    }

    @Test
    public void claimingTodaysGiftAddsItsPointsToTheBalance() {
        StandInServer.Account merchant = newMerchant();
        DailyRewardsActivity rewards = openHeld(DailyRewardsActivity.class);
        waitFor("the balance", () -> text(rewards, R.id.pointsTv).equals("0"));

        ClaimGiftRewardActivity gift = openTodaysGift(rewards);
        // The points are already credited once the claim screen has loaded, before Claim is
        // tapped.
        assertEquals(20, points(merchant));
        clickOn(gift, R.id.claimBtn);
        waitWhileRunning("the claim screen to close", gift::isFinishing);
        // The claim screen must be finishing before its result is handed back to the calendar.
        handBack(gift, rewards);

        waitWhileRunning("the new balance", () -> text(rewards, R.id.pointsTv).equals("20"));
        DailyRewardsActivity again = openHeld(DailyRewardsActivity.class);
        waitFor("the calendar", () -> find(again.getWindow().getDecorView(), "DAY 3") != null);
        tap(again, "DAY 3");
        // Day 3 is now claimed, so tapping it again starts no activity.
        assertNull("a claimed day opens nothing", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void withoutARewardedAdTheGiftIsNotDoubled() {
        StandInServer.Account merchant = newMerchant();
        // Turns on the rewarded-video option so that the double-points button is shown.
        prefs().edit().putBoolean(PaymasterConstants.ADMOB_SHOW_VIDEO, true).commit();
        ClaimGiftRewardActivity gift = openHeld(ClaimGiftRewardActivity.class,
                new Intent(app(), ClaimGiftRewardActivity.class).putExtra("id", 3));
        waitWhileRunning("the gift's amount", () -> text(gift, R.id.amountTv).equals("20"));
        View doubleButton = gift.findViewById(R.id.btnDoublePoints);
        assertEquals(View.VISIBLE, doubleButton.getVisibility());

        doubleButton.performClick();
        // After the tap and pass(2000), the screen stays open, no error dialog shows and the
        // balance is still 20.
        pass(2000);
        assertFalse(gift.isFinishing());
        assertFalse(dialogShows("Error"));
        assertEquals(20, points(merchant));
    }

    @Test
    public void todaysGiftCanBeClaimedOnceAndOnlyOnItsDay() {
        StandInServer.Account merchant = newMerchant();
        openHeld(ClaimGiftRewardActivity.class, new Intent(app(), ClaimGiftRewardActivity.class).putExtra("id", 4));
        waitWhileRunning("the refusal of tomorrow's gift", () -> dialogShows("Gift not available"));
        // Dismissed so that the later waits for the same text must be met by a new dialog.
        ShadowDialog.getLatestDialog().dismiss();

        openHeld(ClaimGiftRewardActivity.class, new Intent(app(), ClaimGiftRewardActivity.class).putExtra("id", 3));
        waitWhileRunning("the claim", () -> points(merchant) == 20);
        // A second open of the same day is refused and leaves the points at 20.
        openHeld(ClaimGiftRewardActivity.class, new Intent(app(), ClaimGiftRewardActivity.class).putExtra("id", 3));
        waitWhileRunning("the refusal of a second claim", () -> dialogShows("Gift not available"));
        assertEquals(20, points(merchant));
    }
}
