/*
 * submit checks the inputs locally and queues a SetPasswordAndEmailWebJob. The reply arrives as an
 * EmailUpdateEvent on the EventBus while the screen is between onStart and onStop. Only a reply
 * whose status and result both equal SUCCESS, ignoring case, saves the new settings to prefs and
 * closes the screen. Any other reply keeps the screen open with a message.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.api.SetPasswordAndEmailWebJob;
import com.zenvinix.mobile.podibusiness.data.EmailUpdateEvent;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Sets the 4-character account password and the email, which turns on password confirmation of
 * payments (security option 1). Returns RESULT_OK once the server accepts them.
 */
public class SetAccountPasswordAndEmailActivity extends BaseActivity {

    private EditText passwordText, confirmPasswordText, emailText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_account_password_and_email);
        passwordText = findViewById(R.id.etNewPassword);
        confirmPasswordText = findViewById(R.id.etConfirmPassword);
        emailText = findViewById(R.id.etEmail);
        findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });
    }

    private void submit() {
        String password = passwordText.getText().toString();
        String email = emailText.getText().toString().trim();
        // The password is not trimmed, so spaces count toward the four characters and must match
        // exactly in the confirmation.
        if (password.length() != 4) {
            showSnackbar(passwordText, getString(R.string.invalid_new_password));
        } else if (!password.equals(confirmPasswordText.getText().toString())) {
            showSnackbar(confirmPasswordText, getString(R.string.passwords_dont_match));
        } else if (!ValidationUtils.isValidEmail(email)) {
            showSnackbar(emailText, getString(R.string.enter_valid_email));
        } else if (!isNetworkConnected()) {
            showSnackbar(emailText, getString(R.string.no_internet_connetion));
        } else {
            showProgress();
            // The 1 is the security option that the success branch also stores locally.
            requestManager.addJobInBackground(new SetPasswordAndEmailWebJob(password, email, 1));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateEmailWebJobCompletedEvent(EmailUpdateEvent event) {
        dismissProgress();
        // Both fields must say SUCCESS. A SUCCESS status with any other result falls through to
        // the checks below.
        if (PaymasterConstants.SUCCESS.equalsIgnoreCase(event.getStatus()) && PaymasterConstants.SUCCESS.equalsIgnoreCase(event.getResult())) {
            prefsEditor.putInt(PaymasterConstants.USER_SECURITY_OPTION, 1);
            prefsEditor.putBoolean(PaymasterConstants.USER_ENTERED_PASSWORD, true);
            // The email is read back from the field, trimmed the same way as in submit.
            prefsEditor.putString(PaymasterConstants.USER_EMAIL, emailText.getText().toString().trim());
            prefsEditor.commit();
            setResult(RESULT_OK);
            finish();
        } else if (PaymasterConstants.INVALID_PASSWORD.equalsIgnoreCase(event.getResult())) {
            showErrorDialog(this, null, getString(R.string.invalid_account_password), getString(R.string.ok), null, null, false);
        } else if (PaymasterConstants.TEMPORARILY_UNAVAILABLE.equalsIgnoreCase(event.getStatus())) {
            openMaintenance();
        } else {
            showErrorDialog(this, null, getString(R.string.default_error_message), getString(R.string.ok), null, null, false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The isRegistered check avoids the exception EventBus throws on a second register.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // After this, replies are no longer delivered to this screen.
        EventBus.getDefault().unregister(this);
    }
}
