/*
 * Tests the influencer earnings list and commission withdrawals for a merchant who starts with
 * 225.00 in commission. withdraw types an amount, taps Withdraw, waits for a dialog with the
 * expected text and closes it with its first button. Because each dialog is closed, consecutive
 * calls each see their own answer.
 */
package com.zenvinix.mobile.podibusiness.rewards;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.activity.InfluencerEarningsActivity;
import com.zenvinix.mobile.podibusiness.activity.InfluencerWithdrawalRequestActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Influencer earnings, the commission balance and a withdrawal request. */
public class InfluencerTest extends RewardsTestBase {

    private static void withdraw(InfluencerWithdrawalRequestActivity screen, String amount, String answer) {
        typeInto(screen, R.id.amountEt, amount);
        clickOn(screen, R.id.withdrawBtn);
        waitFor(answer, () -> dialogShows(answer));
        ShadowDialog.getLatestDialog().findViewById(R.id.option1Btn).performClick();
        idle();
    }

    @Test
    public void earningsListWhatEachFriendBroughtAndLeadToTheWithdrawal() {
        newMerchant();
        InfluencerEarningsActivity earnings = openHeld(InfluencerEarningsActivity.class);
        RecyclerView list = earnings.findViewById(R.id.recycler_view);
        // Row 0 is the friend whose earning is 150.00.
        waitFor("the earnings", () -> rowShowing(list, "0772000001") == 0);
        assertEquals(1, rowShowing(list, "0772000003"));
        assertEquals(0, rowShowing(list, "Rs 150.00"));

        clickOn(earnings, R.id.withdrawBtn);
        InfluencerWithdrawalRequestActivity withdrawal = followHeld(InfluencerWithdrawalRequestActivity.class);
        waitFor("the commission", () -> text(withdrawal, R.id.pointsTv).equals("225.00"));
        // The amount field is pre-filled with the whole commission.
        assertEquals("225.00", text(withdrawal, R.id.amountEt));
        withdraw(withdrawal, "150", "Your request has been submitted.");
        // 225.00 minus 150 leaves 75.00.
        waitFor("the commission left", () -> text(withdrawal, R.id.pointsTv).equals("75.00"));
    }

    @Test
    public void aWithdrawalNeedsTheMinimumEnoughCommissionAndNoRequestPending() {
        newMerchant();
        InfluencerWithdrawalRequestActivity withdrawal = openHeld(InfluencerWithdrawalRequestActivity.class);
        waitFor("the commission", () -> text(withdrawal, R.id.pointsTv).equals("225.00"));
        // A lone decimal point is submitted first, with no answer waited for.
        typeInto(withdrawal, R.id.amountEt, ".");
        clickOn(withdrawal, R.id.withdrawBtn);
        withdraw(withdrawal, "50", "below the minimum");
        withdraw(withdrawal, "500", "not enough");
        withdraw(withdrawal, "200", "Your request has been submitted.");
        // After the accepted request, a further one is refused while the first is pending.
        withdraw(withdrawal, "20", "Request pending");
        // Only the accepted 200 is deducted: 225.00 - 200 = 25.00, and the refused amounts take
        // nothing.
        waitFor("the commission left", () -> text(withdrawal, R.id.pointsTv).equals("25.00"));
    }
}
