/*
 * Lets the user set a new 4-character password, either by changing the current account password or
 * by finishing a forgot-password flow with a temporary password and a phone number. onCreate reads
 * the intent extras to choose the mode and sets the labels and message to match. Text watchers
 * hide the keyboard once a field is full. onClick checks the three fields, then shows progress and
 * queues a ChangePasswordTask or a ResetPasswordTask in the background. The result comes back
 * through EventBus, which the activity joins in onStart and leaves in onDestroy; the subscribers
 * dismiss progress and either close the screen or show an error dialog.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.api.ChangePasswordTask;
import com.zenvinix.mobile.podibusiness.api.ResetPasswordTask;
import com.zenvinix.mobile.podibusiness.custom.CustomFontButton;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.data.FirstSecondText;
import com.zenvinix.mobile.podibusiness.data.PairedStrings;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.rengwuxian.materialedittext.MaterialEditText;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ResetPasswordActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Starts empty so the length check in onCreate works when no email extra is passed; in that
     * case the email saved in preferences is shown instead.
     */
    private String userEmail = "";
    private LinearLayout backLayout;
    private Handler handler;
    /**
     * Length at which the text watchers treat a field as complete; onClick checks the same length
     * as the literal 4.
     */
    private int passwordLength =  4;
    private CustomFontButton okButton;
    private String phoneNumber;
    /**
     * Set only in onCreate from the intent extras. True sends a reset on submit and false sends a
     * change, and it also decides which labels are shown.
     */
    private Boolean isFromForgotPassword;
    private MaterialEditText oldPasswordField , newPasswordField , confirmPasswordField;
    private CustomFontTextView titleText , oldPasswordLabel , messageText;
    /**
     * Queues the change request for a signed-in user. Its PairedStrings result is handled by
     * onPostChangePasswordWebJobCompletedEvent, which dismisses the progress shown here. When
     * offline, only a dialog appears and nothing is queued.
     */
    private void submitPasswordChange(String oldPassword , String password){
        if(isNetworkConnected()){
            showProgress();
            requestManager.addJobInBackground(new ChangePasswordTask(oldPassword , password));
        }else{
            showErrorDialog(this , getString(R.string.no_internet_connetion) , null , "Ok" , null , null , false );
        }
    }


    /**
     * Forgot-password counterpart of submitPasswordChange. Its FirstSecondText result is handled
     * by onPostResetPasswordWebJobCompletedEvent.
     */
    private void submitPasswordResetWithPhone(String password, String confirmPassword, String phoneNumber){

        if(isNetworkConnected()){
            showProgress();
            requestManager.addJobInBackground(new ResetPasswordTask(password, confirmPassword, phoneNumber));
        }else{
            showErrorDialog(this , getString(R.string.no_internet_connetion) , null , "Ok" , null , null , false );
        }
    }



    /**
     * Handles the back row and the OK button; the password fields also route their clicks here but
     * match no case.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.llBack:
                finish();
                break;
            case R.id.btnOk:
                // Checks run in field order and stop at the first failure, so only one dialog
                // shows. For example, a 3-character old field is reported even if the other fields
                // are also wrong.
                if(oldPasswordField.getText().length() != 4){
                    showErrorDialog(this , getString(R.string.invalid_old_password) , getString(R.string.check_passwords_and_try_again) , "Ok" , null , null , false );
                }else if(newPasswordField.getText().length() != 4){
                    showErrorDialog(this , getString(R.string.invalid_new_password) , getString(R.string.check_passwords_and_try_again) , "Ok" , null , null , false );
                }else if(confirmPasswordField.getText().length() != 4){
                    showErrorDialog(this , getString(R.string.invalid_confirm_password) , getString(R.string.check_passwords_and_try_again) , "Ok" , null , null , false );
                }else if(newPasswordField.getText().toString().equalsIgnoreCase(confirmPasswordField.getText().toString())){
                    // In the forgot-password flow the first field holds the temporary password. It
                    // is sent along with the new password and the phone number from the intent.
                    if(isFromForgotPassword){
                        submitPasswordResetWithPhone(oldPasswordField.getText().toString() , newPasswordField.getText().toString() , phoneNumber);
                    }else{
                        submitPasswordChange(oldPasswordField.getText().toString() , newPasswordField.getText().toString());
                    }

                }else{
                    showErrorDialog(this , getString(R.string.passwords_dont_match) , getString(R.string.check_passwords_and_try_again) , "Ok" , null , null , false );
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        // Extras are read only when the intent has any; otherwise phoneNumber and
        // isFromForgotPassword keep their field defaults, and the flag is unboxed at the mode
        // check below.
        if(getIntent().getExtras() != null){
            if(getIntent().hasExtra(PaymasterConstants.USER_EMAIL)){
                userEmail = getIntent().getStringExtra(PaymasterConstants.USER_EMAIL);
            }
            phoneNumber = getIntent().getStringExtra(PaymasterConstants.PHONE_NUMBER) ;
            // When extras exist but lack this key, the flag becomes false and the screen runs as a
            // plain password change.
            isFromForgotPassword = getIntent().getBooleanExtra(PaymasterConstants.IS_FROM_FORGOT_PASSWORD, false);
        }
        backLayout = (LinearLayout)findViewById(R.id.llBack);
        oldPasswordField = (MaterialEditText)findViewById(R.id.etOldPassword);
        okButton = (CustomFontButton)findViewById(R.id.btnOk);
        newPasswordField = (MaterialEditText)findViewById(R.id.etNewPassword);
        confirmPasswordField = (MaterialEditText)findViewById(R.id.etConfirmPassword);
        titleText = (CustomFontTextView)findViewById(R.id.tvTitle);
        oldPasswordLabel = (CustomFontTextView)findViewById(R.id.tvOldPassword);
        messageText = (CustomFontTextView)findViewById(R.id.tvMessage);
        okButton.setOnClickListener(this);
        backLayout.setOnClickListener(this);
        okButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
        if(isFromForgotPassword){
            oldPasswordLabel.setText(getString(R.string.temp_password));
            messageText.setVisibility(View.VISIBLE);
            // Uses the email passed in the intent when it is non-empty; otherwise it falls back to
            // the saved email, which is empty if none is stored.
            if (userEmail.length() > 0) {
                messageText.setText(String.format(getResources().getString(R.string.we_have_sent_temporary_password), userEmail));
            }else {
                messageText.setText(String.format(getResources().getString(R.string.we_have_sent_temporary_password), prefs.getString(PaymasterConstants.USER_EMAIL, "")));
            }

        }else{
            titleText.setText(getString(R.string.change_account_password));
            messageText.setVisibility(View.GONE);
        }
        backLayout.setEnabled(true);
        // Replaces the activity listener set on backLayout above; in both cases a tap just calls
        // finish().
        backLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view)
            {
                finish();
            }
        });

        oldPasswordField.setOnClickListener(this);
        // All three fields get this same watcher. When a field's text reaches passwordLength, the
        // field loses focus, its cursor is hidden and the keyboard closes. For example, typing the
        // fourth digit closes the keyboard.
        oldPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                if (oldPasswordField.getText() != null){
                    if (oldPasswordField.getText().length() == passwordLength){
                        oldPasswordField.clearFocus();
                        oldPasswordField.setCursorVisible(false);
                        hideKeyboardFor(ResetPasswordActivity.this);
                    }else{
                        if (handler != null){
                            handler.removeCallbacks(null);
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        newPasswordField.setOnClickListener(this);
        newPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                if (newPasswordField.getText() != null){
                    if (newPasswordField.getText().length() == passwordLength){
                        newPasswordField.clearFocus();
                        newPasswordField.setCursorVisible(false);
                        hideKeyboardFor(ResetPasswordActivity.this);
                    }else{
                        if (handler != null){
                            handler.removeCallbacks(null);
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        confirmPasswordField.setOnClickListener(this);
        confirmPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                if (confirmPasswordField.getText() != null){
                    if (confirmPasswordField.getText().length() == passwordLength){
                        confirmPasswordField.clearFocus();
                        confirmPasswordField.setCursorVisible(false);
                        hideKeyboardFor(ResetPasswordActivity.this);
                    }else{
                        if (handler != null){
                            handler.removeCallbacks(null);
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });



    }


    @Override
    protected void onDestroy() {
        // Pairs with the registration in onStart, so a destroyed activity gets no further job
        // results.
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().removeStickyEvent(this);
        super.onDestroy();
    }

    // Events may arrive on a background thread, so the UI work is posted to the main thread
    @Subscribe
    public void onPostChangePasswordWebJobCompletedEvent(final PairedStrings event)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                // A missing or non-success first value counts as a failed request and shows the
                // generic retry message. Only a successful first value leads to checking the
                // second value.
                if (event.getFirst() != null && event.getFirst().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                    // For the second value, SUCCESS closes the screen, INVALID_PASSWORD asks for a
                    // different password, and anything else reports a wrong account password.
                    if (event.getSecond().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                        finish();
                    } else if(event.getSecond().equalsIgnoreCase(PaymasterConstants.INVALID_PASSWORD)) {
                        dismissProgress();
                        showErrorDialog(ResetPasswordActivity.this, "Invalid Payment Password" , "Please use a different password and try again", "Ok", null, null, false);
                    }else{
                        showErrorDialog(ResetPasswordActivity.this , getString(R.string.invalid_account_password) , getString(R.string.check_account_password_and_try_again) , "Ok" , null , null , false );
                    }

                } else{
                    showErrorDialog(ResetPasswordActivity.this, null, getString(R.string.sorry_please_try_again), "Ok", null, null, false);
                }
            }
        });
    }

    // Events may arrive on a background thread, so the UI work is posted to the main thread
    @Subscribe
    public void onPostResetPasswordWebJobCompletedEvent(final FirstSecondText event) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                dismissProgress();
                // Maps the reset job's result the same way as the change-password handler does.
                if (event.getFirst() != null && event.getFirst().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                    if (event.getSecond().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                        finish();
                    } else if(event.getSecond().equalsIgnoreCase(PaymasterConstants.INVALID_PASSWORD)) {
                        dismissProgress();
                        showErrorDialog(ResetPasswordActivity.this, "Invalid Payment Password" , "Please use a different password and try again", "Ok", null, null, false);
                    }else{
                        showErrorDialog(ResetPasswordActivity.this , getString(R.string.invalid_account_password) , getString(R.string.check_account_password_and_try_again) , "Ok" , null , null , false );
                    }
                } else {
                    showErrorDialog(ResetPasswordActivity.this, null, getString(R.string.sorry_please_try_again), "Ok", null, null, false);
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Register as a subscriber
        if (!EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().register(this);
        }
    }
}
