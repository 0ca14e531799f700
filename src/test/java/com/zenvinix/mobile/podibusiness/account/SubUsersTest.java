/*
 * Covers a merchant managing its sub-users: the list and its search, adding a user, renaming,
 * setting a picture, disabling and enabling, and resetting a password. Each test seeds sub-users
 * on the server, opens the list through openUsers, and reaches one user's profile through
 * openUser. Protected actions go through enterPassword, which fills the password dialog and
 * presses proceed. The assertions read the server's account objects, so they check what was
 * actually stored as well as what the screen shows.
 */
package com.zenvinix.mobile.podibusiness.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.activity.InsuranceUpdateTextActivity;
import com.zenvinix.mobile.podibusiness.activity.MerchantAddNewUserActivity;
import com.zenvinix.mobile.podibusiness.activity.MerchantManageUsersActivity;
import com.zenvinix.mobile.podibusiness.activity.SubUserProfileActivity;
import com.zenvinix.mobile.podibusiness.activity.SubUserUpdateNameActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import server.StandInServer;

/** The merchant's users (cashiers): list, search, add, rename, picture, disable / enable, password reset. */
public class SubUsersTest extends AccountTestBase {

    /**
     * The wait keys on the first sub-user's name, so the merchant must have at least one sub-user,
     * or get(0) throws.
     */
    private MerchantManageUsersActivity openUsers(StandInServer.Account merchant) {
        openDashboard(merchant);
        MerchantManageUsersActivity users = openScreen(MerchantManageUsersActivity.class);
        waitFor("the users", () -> shows(users, merchant.subUsers.get(0).name));
        return users;
    }

    private SubUserProfileActivity openUser(StandInServer.Account merchant, StandInServer.Account sub) {
        MerchantManageUsersActivity users = openUsers(merchant);
        // The user is opened by tapping its name in the list.
        tapText(users, sub.name);
        SubUserProfileActivity profile = follow(SubUserProfileActivity.class);
        // The mobile number must already show on arrival, so the profile is filled without a later
        // load.
        assertTrue(shows(profile, sub.mobile));
        return profile;
    }

    /**
     * The dialog is found by its fragment tag, then the password is typed and proceed pressed.
     * idle lets the click's work run before the caller checks anything.
     */
    private static void enterPassword(SubUserProfileActivity profile, String password) {
        View dialog = dialog(profile, "enter_acount_password_dialog_fragment");
        ((TextView) dialog.findViewById(R.id.etPassword)).setText(password);
        dialog.findViewById(R.id.proceedBtn).performClick();
        idle();
    }

    /** What the enable / disable row offers. */
    private static String action(SubUserProfileActivity profile) {
        // The row's label flips between "Disable user" and "Enable user", so the tests use it to
        // read the user's current state.
        return ((TextView) profile.findViewById(R.id.tvEnableDisable)).getText().toString();
    }

    @Test
    public void theListShowsTheUsersAndTheSearchNarrowsIt() {
        StandInServer.Account merchant = newMerchant();
        newSubUser(merchant, "Cashier Alpha");
        newSubUser(merchant, "Cashier Beta");
        MerchantManageUsersActivity users = openUsers(merchant);
        assertTrue(shows(users, "Cashier Beta"));

        // The search filters as text is typed; the test then waits for the non-matching row to
        // disappear.
        typeInto(users, R.id.search, "Beta");
        waitFor("the search", () -> !shows(users, "Cashier Alpha"));
        assertTrue(shows(users, "Cashier Beta"));
    }

    @Test
    public void theMerchantAddsAUser() {
        StandInServer.Account merchant = newMerchant();
        // A sub-user is seeded first, because openUsers waits for the first sub-user's name.
        newSubUser(merchant, "Cashier Alpha");
        MerchantManageUsersActivity users = openUsers(merchant);
        tapText(users, "Add user");
        MerchantAddNewUserActivity add = follow(MerchantAddNewUserActivity.class);
        fill(add, R.id.llName, "New Cashier");
        // Swaps the first four characters of the merchant's number for "0760", keeping its tail,
        // to get the new user's number.
        String mobile = "0760" + merchant.mobile.substring(4);
        fill(add, R.id.llNumber, mobile);
        clickOn(add, R.id.btnSubmit);
        waitFor("the new user", add::isFinishing);
        // The server is looked up by the typed number to confirm the account exists, has the typed
        // name and sits under this merchant.
        StandInServer.Account added = SERVER.account(mobile);
        assertEquals("New Cashier", added.name);
        assertEquals(merchant, added.parent);

        // Handing the result back to the list makes it reload and show the new user.
        handBack(add, users);
        waitFor("the list with the new user", () -> shows(users, "New Cashier"));
    }

    @Test
    public void aNumberThatIsTakenIsRefused() {
        StandInServer.Account merchant = newMerchant();
        openDashboard(merchant);
        MerchantAddNewUserActivity add = openScreen(MerchantAddNewUserActivity.class);
        fill(add, R.id.llName, "Copy Cashier");
        // Uses MERCHANT as the new user's number; the test expects the server to refuse it as an
        // existing user.
        fill(add, R.id.llNumber, MERCHANT);
        clickOn(add, R.id.btnSubmit);
        waitFor("the refusal", () -> anyDialogShows("This user already exists."));
        assertFalse(add.isFinishing());
        // Nothing is added under the merchant after the refusal.
        assertTrue(merchant.subUsers.isEmpty());
    }

    /** Fills one row of the add-user screen through the text screen it opens. */
    private void fill(MerchantAddNewUserActivity add, int row, String value) {
        // Each row opens a separate text screen, and the value reaches the add screen only through
        // the result handed back.
        clickOn(add, row);
        InsuranceUpdateTextActivity text = follow(InsuranceUpdateTextActivity.class);
        typeInto(text, R.id.nameEt, value);
        clickOn(text, R.id.updateName);
        handBack(text, add);
    }

    @Test
    public void theMerchantRenamesAUser() {
        StandInServer.Account merchant = newMerchant();
        StandInServer.Account sub = newSubUser(merchant, "Cashier Alpha");
        SubUserProfileActivity profile = openUser(merchant, sub);
        clickOn(profile, R.id.edit_name_view);
        SubUserUpdateNameActivity rename = follow(SubUserUpdateNameActivity.class);
        typeInto(rename, R.id.nameEt, "Cashier Gamma");
        clickOn(rename, R.id.updateBtn);
        waitFor("the rename", rename::isFinishing);
        assertEquals("Cashier Gamma", sub.name);
        // The merchant keeps its name, so the rename reached only the sub-user's account.
        assertEquals("Test Shop", merchant.name);

        handBack(rename, profile);
        assertTrue(shows(profile, "Cashier Gamma"));
    }

    @Test
    public void theMerchantGivesAUserAPicture() {
        StandInServer.Account merchant = newMerchant();
        StandInServer.Account sub = newSubUser(merchant, "Cashier Alpha");
        SubUserProfileActivity profile = openUser(merchant, sub);
        clickOn(profile, R.id.profile_image_view);
        dialog(profile, "show_image_capture_fragment").findViewById(R.id.cameraTv).performClick();
        idle();
        // As in the profile test, the permissions are granted and the result is delivered by hand,
        // because Robolectric answers neither request.
        ShadowActivity.PermissionsRequest asked = shadowOf(profile).getLastRequestedPermission();
        shadowOf(profile).grantPermissions(asked.requestedPermissions);
        profile.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent camera = shadowOf(profile).getNextStartedActivityForResult().intent;
        shadowOf(profile).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)));
        waitFor("the upload", () -> !sub.imageUrl.isEmpty());
        assertNotNull(SERVER.images.get(sub.imageUrl));
        // The merchant's own picture stays empty, which shows the upload was filed under the
        // sub-user.
        assertEquals("", merchant.imageUrl);
    }

    @Test
    public void theMerchantDisablesAndEnablesAUser() {
        StandInServer.Account merchant = newMerchant();
        StandInServer.Account sub = newSubUser(merchant, "Cashier Alpha");
        SubUserProfileActivity profile = openUser(merchant, sub);
        assertEquals("Disable user", action(profile));

        // The same row both disables and enables; the user's current state decides which one
        // happens.
        clickOn(profile, R.id.llDisableUser);
        enterPassword(profile, PASSWORD);
        waitFor("the disable", () -> action(profile).equals("Enable user"));
        // The test expects status 2 after disabling and 1 after enabling.
        assertEquals(2, sub.activeStatus);

        clickOn(profile, R.id.llDisableUser);
        enterPassword(profile, PASSWORD);
        waitFor("the enable", () -> action(profile).equals("Disable user"));
        assertEquals(1, sub.activeStatus);
    }

    @Test
    public void aWrongPasswordLeavesTheUserAsItIs() {
        StandInServer.Account merchant = newMerchant();
        StandInServer.Account sub = newSubUser(merchant, "Cashier Alpha");
        SubUserProfileActivity profile = openUser(merchant, sub);
        clickOn(profile, R.id.llDisableUser);
        enterPassword(profile, "9999");
        // A wrong password produces a generic error, and both the server status and the row label
        // stay as they were.
        waitFor("the refusal", () -> anyDialogShows("Something went wrong"));
        assertEquals(1, sub.activeStatus);
        assertEquals("Disable user", action(profile));
    }

    @Test
    public void theMerchantResetsAUsersPassword() {
        StandInServer.Account merchant = newMerchant();
        StandInServer.Account sub = newSubUser(merchant, "Cashier Alpha");
        SubUserProfileActivity profile = openUser(merchant, sub);
        clickOn(profile, R.id.llChangePassword);
        // The reset asks for the merchant's own password first.
        enterPassword(profile, PASSWORD);
        waitFor("the reset", profile::isFinishing);
        // After the reset the server holds no password for the sub-user, and the profile closes
        // with RESULT_OK.
        assertNull(sub.password);
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
    }
}
