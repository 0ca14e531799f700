/*
 * requestPin checks the number, saves it and the device id to prefs, and queues a
 * RegisterUserTask. The result arrives on the EventBus as a FirstSecondPair, whose first value is
 * a status and whose second is a JSON body or a message. onRegisterUserCompletedEvent saves the
 * verification key and attempt counts and then routes by status. openVerification builds the
 * intent shared by the PIN screens from those saved values. The screen subscribes only between
 * onStart and onStop, so a result posted while it is stopped does not reach it.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.api.RegisterUserTask;
import com.zenvinix.mobile.podibusiness.data.FirstSecondPair;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Start of every log-in. Takes the mobile number, registers it with the server (which sends the
 * PIN) and opens the screen the answer implies: a returning merchant types PIN and password, a
 * merchant without a password verifies the PIN first, a new number registers as a merchant. A
 * verification left unfinished is resumed on the OTP screen.
 */
public class LoginActivity extends BaseActivity {

    private EditText mobileNumberText;
    /**
     * Supplied by the caller and possibly null. It is forwarded unchanged both to the server and
     * to the PIN screens.
     */
    private String affiliationCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mobileNumberText = findViewById(R.id.etMobileNumber);
        affiliationCode = getIntent().getStringExtra(PaymasterConstants.AFFILIATION_CODE);

        String mobileNumber = getIntent().getStringExtra(PaymasterConstants.USER_MOBILE_NUMBER);
        // A number supplied by the caller takes precedence: the field is filled and a pending
        // verification is not resumed.
        if (mobileNumber != null) {
            mobileNumberText.setText(mobileNumber);
        } else if (prefs.getBoolean("is_otp_verification_ongoing", false)
                && prefs.getString(PaymasterConstants.USER_MOBILE_NUMBER_TEMP, "").length() > 0
                && prefs.getString(PaymasterConstants.VERIFICATION_SECRET_TEMP, "").length() > 0) {
            // Resumes only when the flag is set and both the saved number and the key are
            // non-empty. Returning here skips the click listeners, because openVerification
            // already finishes this screen.
            openVerification(VerifyOTPActivity.class);
            return;
        }

        findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestPin();
            }
        });
        findViewById(R.id.tvTerms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(LoginActivity.this, TermsAndConditionsActivity.class).putExtra("show_terms", true));
            }
        });
    }

    private void requestPin() {
        // Spaces are removed before the length test, so a number typed in groups still counts as
        // ten characters. Other characters are not checked here.
        String mobileNumber = mobileNumberText.getText().toString().replace(" ", "");
        if (mobileNumber.length() != 10) {
            showSnackbar(mobileNumberText, getString(R.string.invalid_mobile_number));
            return;
        }
        if (!isNetworkConnected()) {
            showSnackbar(mobileNumberText, getString(R.string.no_internet_connetion));
            return;
        }
        // The device id is stored once from ANDROID_ID and reused on later attempts.
        if (prefs.getString(PaymasterConstants.DEVICE_ID, "").length() == 0) {
            prefsEditor.putString(PaymasterConstants.DEVICE_ID, Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        }
        // Committed before the request, because the NEW_USER branch and openVerification read the
        // number back from prefs rather than from the field.
        prefsEditor.putString(PaymasterConstants.USER_MOBILE_NUMBER_TEMP, mobileNumber);
        prefsEditor.commit();

        // 16 sends SI, 17 sends TI, and anything else, including the default 15, sends EN.
        int language = prefs.getInt("SELECTED_LANGUAGE", 15);
        showProgress();
        requestManager.addJobInBackground(new RegisterUserTask(mobileNumber, prefs.getString(PaymasterConstants.PUSH_TOKEN_ID, ""),
                language == 16 ? "SI" : language == 17 ? "TI" : "EN", affiliationCode, prefs.getString(PaymasterConstants.DEVICE_ID, "")));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRegisterUserCompletedEvent(FirstSecondPair event) {
        dismissProgress();
        String status = event.getFirst();
        // Both statuses carry the same JSON body. SUCCESS leads to PIN and password entry, and
        // PASSWORD_NOT_SET leads to VerifyActivity.
        if (PaymasterConstants.SUCCESS.equals(status) || PaymasterConstants.PASSWORD_NOT_SET.equals(status)) {
            // The answer carries the verification key and the attempt counts for the PIN screens.
            try {
                JSONObject data = new JSONObject(event.getSecond());
                prefsEditor.putString(PaymasterConstants.VERIFICATION_SECRET_TEMP, data.getString("key"));
                prefsEditor.putString(PaymasterConstants.REMAINING_ATTEMPTS, data.getString("remainingAttempt"));
                prefsEditor.putString(PaymasterConstants.USED_ATTEMPTS, data.getString("usedAttempt"));
                prefsEditor.commit();
                openVerification(PaymasterConstants.SUCCESS.equals(status) ? MerchantLoginWithPINAndPWActivity.class : VerifyActivity.class);
            } catch (JSONException e) {
                showSnackbar(mobileNumberText, getString(R.string.default_error_message));
            }
        } else if (PaymasterConstants.NEW_USER.equals(status)) {
            // This screen stays open, so Back returns to it.
            Intent intent = new Intent(this, RegisterAsNewMerchantActivity.class);
            intent.putExtra("MOBILE_NUMBER", prefs.getString(PaymasterConstants.USER_MOBILE_NUMBER_TEMP, ""));
            startActivity(intent);
        } else if ("mobile_number_or_device_id_blacklisted".equals(status)) {
            startActivity(new Intent(this, UserBlockedActivity.class));
            // finish keeps a blocked user from going back to this screen.
            finish();
        } else if (PaymasterConstants.TEMPORARILY_UNAVAILABLE.equals(status)) {
            openMaintenance();
        } else if (PaymasterConstants.LIMIT_EXCEEDED.equals(status)) {
            showErrorDialog(this, null, getString(R.string.sorry_limit_exceeded), getString(R.string.ok), null, null, false);
        } else if ("invalid_mobile_number_format".equals(status)) {
            showErrorDialog(this, null, getString(R.string.invalid_mobile_number), getString(R.string.ok), null, null, false);
        } else {
            // Any other status shows the second value as the message when the server sent one.
            showErrorDialog(this, null, event.getSecond() != null ? event.getSecond() : getString(R.string.default_error_message), getString(R.string.ok), null, null, false);
        }
    }

    /**
     * Opens a PIN screen with the extras they all read; REMAINING_ATTEMPTS is a decimal string.
     */
    private void openVerification(Class<?> screen) {
        Intent intent = new Intent(this, screen);
        // All values come from prefs saved by onRegisterUserCompletedEvent or by an earlier run.
        // This is what lets the resume path in onCreate work without a new request.
        intent.putExtra(PaymasterConstants.VERIFICATION_SECRET, prefs.getString(PaymasterConstants.VERIFICATION_SECRET_TEMP, ""));
        intent.putExtra(PaymasterConstants.REMAINING_ATTEMPTS, prefs.getString(PaymasterConstants.REMAINING_ATTEMPTS, "0"));
        intent.putExtra(PaymasterConstants.PHONE_NUMBER, prefs.getString(PaymasterConstants.USER_MOBILE_NUMBER_TEMP, ""));
        // The email is always passed empty.
        intent.putExtra(PaymasterConstants.EMAIL_ADDRESS, "");
        intent.putExtra(PaymasterConstants.PUSH_TOKEN_ID, prefs.getString(PaymasterConstants.PUSH_TOKEN_ID, ""));
        intent.putExtra(PaymasterConstants.AFFILIATION_CODE, affiliationCode);
        intent.putExtra(PaymasterConstants.COUNTRY_CODE, "+94");
        startActivity(intent);
        // finish removes this screen from the back stack, so Back from a PIN screen does not
        // return here.
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The isRegistered check prevents a second registration, which EventBus rejects with an
        // exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}
