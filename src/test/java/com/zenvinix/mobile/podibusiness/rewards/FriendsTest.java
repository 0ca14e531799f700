/*
 * Tests the friends screens: the list and its totals, reminding selected friends, claiming a
 * friend's level-up reward into the wallet, and the invite screen's share message and number
 * checks. row climbs from a piece of text to its list row so that the row can be tapped. The
 * merchant from newMerchant comes with friends whose names, levels and totals the assertions
 * expect.
 */
package com.zenvinix.mobile.podibusiness.rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.activity.ClaimFriendRewardActivity;
import com.zenvinix.mobile.podibusiness.activity.FriendsActivity;
import com.zenvinix.mobile.podibusiness.activity.InviteAndEarnActivity;
import com.zenvinix.mobile.podibusiness.activity.InviteStepsActivity;
import com.zenvinix.mobile.podibusiness.activity.ProfileLevelDetailsActivity;

import org.junit.Test;

import server.StandInServer;

/** My friends, reminding them, a friend's level-up reward, and inviting a new user. */
public class FriendsTest extends RewardsTestBase {

    /** The row of the friends list that shows this text. */
    private static View row(FriendsActivity friends, String text) {
        // Walks up from the matching text to the ancestor with id item_bg, the row's root, so the
        // text must sit inside a row.
        View view = find(friends.findViewById(R.id.recycler_view), text);
        while (view.getId() != R.id.item_bg) {
            view = (View) view.getParent();
        }
        return view;
    }

    @Test
    public void friendsShowWhatTheyEarnedMeAndTheChosenOnesAreReminded() {
        newMerchant();
        FriendsActivity friends = openHeld(FriendsActivity.class);
        waitFor("the friends", () -> shows(friends, "Nimal Stores"));
        assertTrue(shows(friends, "Your friends earned you 7500 Pts"));
        RecyclerView list = friends.findViewById(R.id.recycler_view);
        // Row 1 holds the named friend with the higher level, and row 2 holds a friend with no
        // name, listed by number.
        assertEquals("highest level first", 1, rowShowing(list, "Kamal Perera"));
        assertEquals("a friend without a name shows the number", 2, rowShowing(list, "0772000002"));

        // The first tap puts the list into selection mode, and the button's label then reads
        // Cancel.
        clickOn(friends, R.id.remind_friends_view);
        assertEquals("Cancel", text(friends, R.id.remind_tv));
        row(list, 2).findViewById(R.id.selectView).performClick();
        idle();
        // With a friend selected, the label offers to send; the next tap sends the reminder and
        // the label returns to Remind.
        assertEquals("Send reminder", text(friends, R.id.remind_tv));
        clickOn(friends, R.id.remind_friends_view);
        waitFor("the reminder to be sent", () -> text(friends, R.id.remind_tv).equals("Remind"));
        assertFalse(dialogShows("Something"));
    }

    @Test
    public void aFriendsLevelUpRewardIsClaimedIntoTheWallet() {
        StandInServer.Account merchant = newMerchant();
        FriendsActivity friends = openHeld(FriendsActivity.class);
        waitFor("the friends", () -> shows(friends, "Nimal Stores"));
        row(friends, "Nimal Stores").performClick();
        ProfileLevelDetailsActivity level = followHeld(ProfileLevelDetailsActivity.class);
        assertTrue(shows(level, "Silver"));
        // The level screen shows the friend's new level and its reward.
        assertTrue(shows(level, "100 LKR"));

        clickOn(level, R.id.gift_iv);
        ClaimFriendRewardActivity claim = followHeld(ClaimFriendRewardActivity.class);
        // The claim screen learns which friend it is for from the string extra friendUserId.
        assertEquals("501", claim.getIntent().getStringExtra("friendUserId"));
        assertTrue(shows(claim, "LKR 100"));
        // As with daily gifts, the reward is credited once the claim screen loads, taking the
        // points to 10000.
        waitWhileRunning("the reward", () -> points(merchant) == 10000);
        clickOn(claim, R.id.claimBtn);
        waitWhileRunning("the reward screen to close", claim::isFinishing);
        handBack(claim, level);
        level.findViewById(R.id.backRl).performClick();
        handBack(level, friends);
        // The total the friends earned rises by the 10000 just credited: 7500 + 10000 = 17500.
        waitFor("the friends again", () -> shows(friends, "Your friends earned you 17500 Pts"));
    }

    @Test
    public void anInviteLinkIsMadeForTheNumberAndShared() {
        StandInServer.Account merchant = newMerchant();
        InviteAndEarnActivity invite = openHeld(InviteAndEarnActivity.class);
        typeInto(invite, R.id.etName, "0779876543");
        clickOn(invite, R.id.btnInvite);
        Intent chooser = waitForStart("the share sheet");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared text is in the intent wrapped inside the chooser under EXTRA_INTENT.
        String message = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(message, message.contains("Mobile Number- 0779876543"));
        assertTrue(message, message.contains("Download Link- " + SERVER.baseUrl() + "invite/"));
        // The agent code is PM followed by the merchant's id.
        assertTrue(message, message.contains("Agent Code- PM" + merchant.id));

        clickOn(invite, R.id.llHowInvitesWork);
        assertEquals(InviteStepsActivity.class.getName(), waitForStart("how invites work").getComponent().getClassName());
    }

    @Test
    public void onlyANewValidNumberCanBeInvited() {
        newMerchant();
        InviteAndEarnActivity invite = openHeld(InviteAndEarnActivity.class);
        typeInto(invite, R.id.etName, "0612345678");
        clickOn(invite, R.id.btnInvite);
        // This refusal is asserted right after the tap with no wait, unlike the already-registered
        // refusal below, which is waited for.
        assertTrue(dialogShows("Invalid mobile number"));

        typeInto(invite, R.id.etName, "0771234567");
        clickOn(invite, R.id.btnInvite);
        waitFor("the refusal", () -> dialogShows("0771234567 is already registered"));
    }
}
