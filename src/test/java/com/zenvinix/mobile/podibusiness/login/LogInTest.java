/*
 * Each test prepares an account on SERVER, types the mobile number on LoginActivity, and follows
 * the flow by checking the class of each Intent the app starts and launching that activity with
 * it. The tests cover a login with PIN and password, a wrong PIN, a wrong password, an unfinished
 * password, a first login that creates the password, a resumed login after a restart, a password
 * reset and a blocked number. Codes go in one digit per box. The SMS code is always read back with
 * SERVER.lastOtp after the screen that requested it, so it is the code that screen is checking
 * against.
 */
package com.zenvinix.mobile.podibusiness.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.zenvinix.mobile.podibusiness.AppTestBase;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.activity.DashboardActivity;
import com.zenvinix.mobile.podibusiness.activity.LoginActivity;
import com.zenvinix.mobile.podibusiness.activity.LoginWithAccountPasswordActivity;
import com.zenvinix.mobile.podibusiness.activity.MerchantCreatePWAndLoginActivity;
import com.zenvinix.mobile.podibusiness.activity.MerchantLoginWithPINAndPWActivity;
import com.zenvinix.mobile.podibusiness.activity.ResetPasswordActivity;
import com.zenvinix.mobile.podibusiness.activity.UserBlockedActivity;
import com.zenvinix.mobile.podibusiness.activity.VerifyActivity;
import com.zenvinix.mobile.podibusiness.activity.VerifyOTPActivity;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import org.junit.Test;

import server.StandInServer;

/** A returning merchant types the number, then the SMS PIN and the account password. */
public class LogInTest extends AppTestBase {

    static StandInServer.Account merchant(String mobile, String password) {
        // An account that already exists for the number is reused rather than added twice. Its
        // password and packageId are overwritten either way, so a null password gives an account
        // that has none yet, as in the first-login test.
        StandInServer.Account a = SERVER.account(mobile) != null ? SERVER.account(mobile) : SERVER.addAccount(mobile, "Test Shop " + mobile, "PM_MERCHANT", null);
        a.password = password;
        a.packageId = 1;
        return a;
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
        idle();
    }

    /**
     * Types character i of the code into box i, so "5678" with four ids puts 5, 6, 7 and 8 in
     * order. The code must be at least as long as the ids, or substring throws
     * StringIndexOutOfBoundsException.
     */
    static void typeBoxes(Activity screen, String code, int... ids) {
        for (int i = 0; i < ids.length; i++) {
            type(screen, ids[i], code.substring(i, i + 1));
        }
    }

    /** Types the number on the log-in screen and returns the screen the server's answer opens. */
    static Intent enterNumber(String mobile) {
        LoginActivity login = launch(LoginActivity.class);
        type(login, R.id.etMobileNumber, mobile);
        login.findViewById(R.id.btnNext).performClick();
        // The number's screen is not followed here; callers check which activity the returned
        // intent names and launch it themselves.
        return waitForStart("screen after the number");
    }

    @Test
    public void returningMerchantLogsInWithPinAndPassword() {
        String mobile = "0770000101";
        merchant(mobile, "5678");
        Intent next = enterNumber(mobile);
        // An account that has a password is sent to the combined PIN-and-password screen.
        assertEquals(MerchantLoginWithPINAndPWActivity.class.getName(), next.getComponent().getClassName());
        MerchantLoginWithPINAndPWActivity screen = launch(MerchantLoginWithPINAndPWActivity.class, next);
        typeBoxes(screen, "5678", R.id.txtCodePw, R.id.txtCode2Pw, R.id.txtCode3Pw, R.id.txtCode4Pw);
        typeBoxes(screen, SERVER.lastOtp(mobile), R.id.txtCode, R.id.txtCode2, R.id.txtCode3, R.id.txtCode4);
        assertEquals(DashboardActivity.class.getName(), waitForStart("dashboard").getComponent().getClassName());
        // A successful login saves the mobile number in the preferences.
        assertEquals(mobile, prefs().getString(PaymasterConstants.USER_MOBILE_NUMBER, ""));
    }

    /**
     * The SMS code boxes; the create-password and password screens also use these ids for the new
     * or existing password.
     */
    static final int[] PIN = {R.id.txtCode, R.id.txtCode2, R.id.txtCode3, R.id.txtCode4};
    /**
     * The four account-password boxes of the combined screen, used again for the confirmation on
     * the create-password screen.
     */
    static final int[] PASSWORD = {R.id.txtCodePw, R.id.txtCode2Pw, R.id.txtCode3Pw, R.id.txtCode4Pw};

    static void assertOpens(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void wrongPinIsRefused() {
        String mobile = "0770000102";
        merchant(mobile, "5678");
        Intent next = enterNumber(mobile);
        MerchantLoginWithPINAndPWActivity screen = launch(MerchantLoginWithPINAndPWActivity.class, next);
        // Picks a code that is sure to differ from the real one: "1111" if the SMS code happens to
        // be "0000", otherwise "0000".
        String wrong = SERVER.lastOtp(mobile).equals("0000") ? "1111" : "0000";
        typeBoxes(screen, "5678", PASSWORD);
        typeBoxes(screen, wrong, PIN);
        waitFor("invalid PIN message", () -> dialogShows(screen.getString(R.string.entered_invalid_code)));
        // The refused attempt must not change the stored password.
        assertTrue(SERVER.account(mobile).password.equals("5678"));
    }

    @Test
    public void submitWithThePasswordUnfinishedGivesTheButtonBack() {
        String mobile = "0770000108";
        merchant(mobile, "5678");
        MerchantLoginWithPINAndPWActivity screen = launch(MerchantLoginWithPINAndPWActivity.class, enterNumber(mobile));
        typeBoxes(screen, SERVER.lastOtp(mobile), PIN);
        // Only two of the four password boxes are filled, so the submit is incomplete and the OK
        // button must end up enabled again.
        typeBoxes(screen, "56", R.id.txtCodePw, R.id.txtCode2Pw);
        screen.findViewById(R.id.btnOk).performClick();
        idle();
        assertTrue(screen.findViewById(R.id.btnOk).isEnabled());
    }

    @Test
    public void wrongAccountPasswordIsRefused() {
        String mobile = "0770000103";
        merchant(mobile, "5678");
        MerchantLoginWithPINAndPWActivity screen = launch(MerchantLoginWithPINAndPWActivity.class, enterNumber(mobile));
        typeBoxes(screen, "9999", PASSWORD);
        typeBoxes(screen, SERVER.lastOtp(mobile), PIN);
        waitFor("invalid password message", () -> dialogShows(screen.getString(R.string.invalid_account_password)));
    }

    @Test
    public void firstLogInCreatesThePassword() {
        String mobile = "0770000104";
        // A null password sends the number to VerifyActivity, and the new password is entered
        // twice afterwards.
        merchant(mobile, null);
        Intent next = enterNumber(mobile);
        assertOpens(VerifyActivity.class, next);
        VerifyActivity verify = launch(VerifyActivity.class, next);
        typeBoxes(verify, SERVER.lastOtp(mobile), PIN);
        next = waitForStart("create password screen");
        assertOpens(MerchantCreatePWAndLoginActivity.class, next);
        MerchantCreatePWAndLoginActivity create = launch(MerchantCreatePWAndLoginActivity.class, next);
        typeBoxes(create, "2468", PIN);
        typeBoxes(create, "2468", PASSWORD);
        assertOpens(DashboardActivity.class, waitForStart("dashboard"));
        assertEquals("2468", SERVER.account(mobile).password);
    }

    @Test
    public void unfinishedLogInResumesWithOtpThenPassword() {
        String mobile = "0770000105";
        merchant(mobile, "1357");
        // Opening the PIN screen requests a code, then LoginActivity is started again while that
        // code is still pending; this time it opens VerifyOTPActivity.
        launch(MerchantLoginWithPINAndPWActivity.class, enterNumber(mobile));
        // the app is started again while the code is still pending
        Intent next = waitForStartOf(LoginActivity.class);
        assertOpens(VerifyOTPActivity.class, next);
        VerifyOTPActivity otp = launch(VerifyOTPActivity.class, next);
        typeBoxes(otp, SERVER.lastOtp(mobile), PIN);
        next = waitForStart("password screen");
        assertOpens(LoginWithAccountPasswordActivity.class, next);
        LoginWithAccountPasswordActivity password = launch(LoginWithAccountPasswordActivity.class, next);
        // The password screen reuses the PIN box ids for the account password.
        typeBoxes(password, "1357", PIN);
        assertOpens(DashboardActivity.class, waitForStart("dashboard"));
    }

    static Intent waitForStartOf(Class<? extends Activity> screen) {
        // Launches the screen with its default intent and returns whatever that screen starts
        // next.
        launch(screen);
        return waitForStart("screen after " + screen.getSimpleName());
    }

    @Test
    public void forgottenPasswordIsReset() {
        String mobile = "0770000106";
        // The account gets an e-mail, and the test waits for the forgot-password text before
        // clicking that row.
        merchant(mobile, "1357").email = "shop106@example.com";
        launch(MerchantLoginWithPINAndPWActivity.class, enterNumber(mobile));
        Intent next = waitForStartOf(LoginActivity.class);
        VerifyOTPActivity otp = launch(VerifyOTPActivity.class, next);
        typeBoxes(otp, SERVER.lastOtp(mobile), PIN);
        LoginWithAccountPasswordActivity password = launch(LoginWithAccountPasswordActivity.class, waitForStart("password screen"));
        waitFor("e-mail status", () -> shows(password, password.getString(R.string.forgot_password)));
        password.findViewById(R.id.llForgotPassword).performClick();
        next = waitForStart("reset screen");
        assertOpens(ResetPasswordActivity.class, next);
        ResetPasswordActivity reset = launch(ResetPasswordActivity.class, next);
        // The "old password" field takes the latest SMS code, which the server sends for the
        // reset.
        type(reset, R.id.etOldPassword, SERVER.lastOtp(mobile));
        type(reset, R.id.etNewPassword, "8642");
        type(reset, R.id.etConfirmPassword, "8642");
        reset.findViewById(R.id.btnOk).performClick();
        // The screen finishing is taken as the sign that the reset succeeded; the server's stored
        // password is then checked.
        waitFor("reset screen to close", reset::isFinishing);
        assertEquals("8642", SERVER.account(mobile).password);
    }

    @Test
    public void blockedNumberGoesToBlockedScreen() {
        String mobile = "0770000107";
        // A blocked account goes straight from the number to UserBlockedActivity, with no code
        // requested.
        merchant(mobile, "5678").blocked = true;
        assertOpens(UserBlockedActivity.class, enterNumber(mobile));
    }
}
