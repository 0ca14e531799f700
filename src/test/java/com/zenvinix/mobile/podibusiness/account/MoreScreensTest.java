/*
 * Covers three screens reached after a log-in on a tall screen. Contact us opens a chat view
 * intent with the number the settings give. A friend's level details show the friend's name, level
 * and reward, and the gift opens the claim screen with the friend's id. The list picker returns
 * the tapped entry as its result.
 */
package com.zenvinix.mobile.podibusiness.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.zenvinix.mobile.podibusiness.AppTestBase;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.activity.ClaimFriendRewardActivity;
import com.zenvinix.mobile.podibusiness.activity.ContactUsActivity;
import com.zenvinix.mobile.podibusiness.activity.ProfileLevelDetailsActivity;
import com.zenvinix.mobile.podibusiness.activity.UpdateWithListActivity;
import com.zenvinix.mobile.podibusiness.model.FriendInfo;
import com.zenvinix.mobile.podibusiness.model.LevelInfo;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Collections;

/** Contact us, a friend's level details, the shared list picker. */
@Config(qualifiers = AppTestBase.TALL_SCREEN)
public class MoreScreensTest extends AccountTestBase {

    @Test
    public void contactUsOpensAChatWithTheNumberTheSettingsGive() {
        openDashboard(newMerchant());
        ContactUsActivity contact = openScreen(ContactUsActivity.class);
        // The chat is an ACTION_VIEW intent whose data carries the contact number, so the whole
        // data string is compared.
        clickOn(contact, R.id.ll_contact_whatsapp);
        Intent chat = waitForStart("the chat");
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        assertEquals("https://wa.me/0112345678", chat.getDataString());
    }

    @Test
    public void aFriendsLevelShowsItsRewardAndTheGiftClaimsIt() {
        openDashboard(newMerchant());
        // Only the friend and level values the screen shows are asserted; the other constructor
        // arguments just fill the objects.
        LevelInfo level = new LevelInfo(2, 1, "Silver", "3", 5, 2, 25000);
        FriendInfo friend = new FriendInfo(77, "Nimal", "Perera", "", "0771112223", 1, 250, true, 3, 1, level,
                Collections.emptyList(), 250, false, true);
        // The friend is passed in the data extra of the intent the screen is created with.
        ProfileLevelDetailsActivity details = openScreen(ProfileLevelDetailsActivity.class,
                new Intent(app(), ProfileLevelDetailsActivity.class).putExtra("data", friend));
        assertTrue(shows(details, "Nimal"));
        assertTrue(shows(details, "Silver"));
        assertTrue(shows(details, "250 LKR"));
        assertTrue(shows(details, "3/5"));

        clickOn(details, R.id.gift_iv);
        Intent claim = waitForStart("the claim");
        assertEquals(ClaimFriendRewardActivity.class.getName(), claim.getComponent().getClassName());
        // The friend id 77 from FriendInfo is handed on as a string extra.
        assertEquals("77", claim.getStringExtra("friendUserId"));
    }

    @Test
    public void theDistrictPickerReturnsTheTappedDistrict() {
        openDashboard(newMerchant());
        UpdateWithListActivity picker = openScreen(UpdateWithListActivity.class,
                new Intent(app(), UpdateWithListActivity.class).putExtra("REQUEST_CODE", 45));
        assertTrue(shows(picker, "Ampara"));
        tapText(picker, "Colombo");
        // Tapping an entry finishes the picker at once, with RESULT_OK and the entry in the VALUE
        // extra.
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("Colombo", shadowOf(picker).getResultIntent().getStringExtra("VALUE"));
    }
}
