/*
 * Drives the merchant's own profile screens against the test server and checks both what the
 * screens show and what the server's account record holds afterwards. Each test builds a fresh
 * merchant, opens the dashboard to sign in, then opens the profile or a screen reached from it.
 * The camera test grants the permission and feeds back a captured bitmap by hand, because
 * Robolectric delivers neither on its own. Password entry goes through typeRows, which fills the
 * three four-box rows in order.
 */
package com.zenvinix.mobile.podibusiness.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;

import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.activity.MerchantChangePasswordActivity;
import com.zenvinix.mobile.podibusiness.activity.ProfileActivity;
import com.zenvinix.mobile.podibusiness.activity.SubUserUpdateNameActivity;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import server.StandInServer;

/** The merchant's own profile, picture, name and password. */
public class ProfileTest extends AccountTestBase {

    /**
     * Opens the dashboard first so the session token exists before the profile asks for data. It
     * then waits until the merchant's mobile appears, so callers get a screen that has already
     * loaded.
     */
    private ProfileActivity openProfile(StandInServer.Account merchant) {
        openDashboard(merchant);
        ProfileActivity profile = openScreen(ProfileActivity.class);
        waitFor("the profile", () -> shows(profile, merchant.mobile));
        return profile;
    }

    @Test
    public void profileShowsWhatTheServerHolds() {
        StandInServer.Account merchant = newMerchant();
        openDashboard(merchant);
        // The name is changed on the server only after sign-in, so seeing it proves the profile
        // fetched fresh data rather than reusing what the dashboard loaded.
        merchant.name = "Renamed Elsewhere";
        ProfileActivity profile = openScreen(ProfileActivity.class);
        waitFor("the name and number from the server", () -> shows(profile, "Renamed Elsewhere") && shows(profile, merchant.mobile));
        assertTrue(shows(profile, "LKR 500.00"));
    }

    @Test
    public void anExpiredSessionIsRenewedOnTheWay() {
        StandInServer.Account merchant = newMerchant();
        openDashboard(merchant);
        // Overwrites the stored token with one the server rejects, so the profile request must
        // renew the session before it can show the new name.
        prefs().edit().putString(PaymasterConstants.ACCESS_TOKEN, "Bearer expired").commit();
        merchant.name = "Renewed Shop";
        ProfileActivity profile = openScreen(ProfileActivity.class);
        waitFor("the profile", () -> shows(profile, "Renewed Shop") && shows(profile, merchant.mobile));
        // The stored token must differ from the planted one, which shows the renewal wrote a new
        // token back to prefs.
        assertFalse(prefs().getString(PaymasterConstants.ACCESS_TOKEN, "").equals("Bearer expired"));
    }

    @Test
    public void aNewPictureIsUploadedAfterTheCameraIsAllowed() {
        StandInServer.Account merchant = newMerchant();
        ProfileActivity profile = openProfile(merchant);
        clickOn(profile, R.id.profile_image_view);
        // Picking the camera row in the image-source dialog makes the screen ask for permissions
        // instead of opening the camera straight away.
        dialog(profile, "show_image_capture_fragment").findViewById(R.id.cameraTv).performClick();
        idle();

        // Robolectric records the permission request but never answers it, so the test grants the
        // permissions on the shadow and then calls onRequestPermissionsResult itself.
        ShadowActivity.PermissionsRequest asked = shadowOf(profile).getLastRequestedPermission();
        shadowOf(profile).grantPermissions(asked.requestedPermissions);
        // Two grants are passed, matching the two permissions the request is expected to list.
        profile.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Reading the next started-for-result intent also removes it from the shadow's queue, so
        // it can be read only once.
        Intent camera = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());

        // The captured picture comes back under the "data" extra, as ACTION_IMAGE_CAPTURE returns
        // its thumbnail, here a 20 by 20 bitmap.
        shadowOf(profile).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)));
        waitFor("the upload", () -> !merchant.imageUrl.isEmpty());
        assertTrue(SERVER.images.containsKey(merchant.imageUrl));
        // The screen asks for the profile again 2 s after the upload's answer, which may come after the upload.
        waitFor("the new picture's name", () -> {
            // Each poll moves the main looper two seconds ahead, so the delayed profile request
            // runs whenever the upload's answer has been handled.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // The new file name counts as stored only once prefs hold the same name the server
            // gave the account.
            return merchant.imageUrl.equals(prefs().getString(PaymasterConstants.USER_IMAGE_URL, ""));
        });
    }

    @Test
    public void theMerchantRenamesItself() {
        StandInServer.Account merchant = newMerchant();
        ProfileActivity profile = openProfile(merchant);
        clickOn(profile, R.id.edit_name_view);
        SubUserUpdateNameActivity rename = follow(SubUserUpdateNameActivity.class);
        typeInto(rename, R.id.nameEt, "Corner Store");
        clickOn(rename, R.id.updateBtn);
        // The rename screen finishes only after the server accepts the name, so finishing marks
        // the end of the request.
        waitFor("the rename", rename::isFinishing);
        assertEquals("Corner Store", merchant.name);

        // Handing the result back makes the profile refresh, and the new name then shows without
        // reopening the screen.
        handBack(rename, profile);
        waitFor("the new name", () -> shows(profile, "Corner Store"));
    }

    @Test
    public void theMerchantChangesItsPassword() {
        StandInServer.Account merchant = newMerchant();
        ProfileActivity profile = openProfile(merchant);
        clickOn(profile, R.id.llChangePassword);
        MerchantChangePasswordActivity change = follow(MerchantChangePasswordActivity.class);
        // The current password is PASSWORD, and the new one is typed twice with the same value so
        // the repeat check passes.
        typeRows(change, PASSWORD, "5678", "5678");
        waitFor("the change", change::isFinishing);
        assertEquals("5678", merchant.password);

        // The change screen reports success to its caller with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
    }

    @Test
    public void aWrongCurrentPasswordChangesNothing() {
        StandInServer.Account merchant = newMerchant();
        openDashboard(merchant);
        // Opens the change screen directly, with no profile behind it, since only the refusal is
        // under test.
        MerchantChangePasswordActivity change = openScreen(MerchantChangePasswordActivity.class);
        typeRows(change, "9999", "5678", "5678");
        waitFor("the refusal", () -> anyDialogShows("Invalid account password"));
        // On refusal the screen stays open and the server keeps the old password.
        assertFalse(change.isFinishing());
        assertEquals(PASSWORD, merchant.password);
    }

    /** Types the current, the new and the repeated password, box by box, as a user does. */
    private static void typeRows(Activity screen, String current, String fresh, String again) {
        // Row order is current, new, repeat, and each inner array lists that row's four boxes from
        // left to right.
        int[][] rows = {
                {R.id.txtCodeOldPw, R.id.txtCode2OldPw, R.id.txtCode3OldPw, R.id.txtCode4OldPw},
                {R.id.txtCodePw, R.id.txtCode2Pw, R.id.txtCode3Pw, R.id.txtCode4Pw},
                {R.id.txtCode, R.id.txtCode2, R.id.txtCode3, R.id.txtCode4}};
        String[] values = {current, fresh, again};
        for (int r = 0; r < 3; r++) {
            for (int i = 0; i < 4; i++) {
                // Each box gets one character, so every value needs at least four characters, or
                // substring throws. For example, "5678" is typed as "5", "6", "7", "8".
                typeInto(screen, rows[r][i], values[r].substring(i, i + 1));
            }
        }
    }
}
