/*
 * Drives the screen where a user types a four-digit code sent to their phone and then finishes
 * signing in. Four single-digit fields move focus forward as digits arrive and back as they are
 * deleted; once all four hold a character, the code is sent with the verification secret, phone
 * number and country code to MerchantCreatePWAndLoginActivity. Results then arrive as EventBus
 * events handled on the main thread: a successful verify status stores profile data and queues an
 * OauthLoginTask, a successful login stores tokens and queues a push-token update, and success
 * there opens the dashboard. A runnable posted on a handler, restarted on every keystroke, and a
 * CountDownTimer decide when the resend and help controls reappear. onCreate must build the
 * timeout callbacks before initViews attaches the text watchers that post them, and events reach
 * the activity only between onStart and onStop.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.api.OauthLoginTask;
import com.zenvinix.mobile.podibusiness.api.PushTokenTask;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.data.AuthWebJobCompletedEvent;
import com.zenvinix.mobile.podibusiness.data.FirstSecondPair;
import com.zenvinix.mobile.podibusiness.data.NamedJson;
import com.zenvinix.mobile.podibusiness.data.SmsReceivedEvent;
import com.zenvinix.mobile.podibusiness.data.ValueHolderWithSeed;
import com.zenvinix.mobile.podibusiness.interfaces.SecondaryActionListener;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives clicks from the first digit field, the resend button and the help icon through onClick;
 * the submit button, chat icon and back layout each get their own listener.
 */
public class VerifyActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = VerifyActivity.class.getSimpleName();
    /**
     * Appended with a three-digit code to error snackbars so each failure site shows a distinct
     * message: 001 for an unreadable register response, 002 for a failed register, 004 for a null
     * push-token response and 005 for a failed push-token update.
     */
    private static final String EXCEPTION_TAG = " -VERF ";
    private static final String ScreenName = "MobileNumberVerification";
    private EditText firstDigitEt;
    private EditText secondDigitEt;
    private EditText thirdDigitEt;
    private EditText fourthDigitEt;
    /**
     * Read from the intent in onCreate and replaced by a register-user response; startCountDown
     * shows the waiting state only while this is above zero, and the submit button forwards it as
     * a string.
     */
    private int remainingAttempts;
    /**
     * Comes from the intent and is replaced by the key field of a register-user response; both
     * hand-offs to MerchantCreatePWAndLoginActivity send the current value.
     */
    private String verificationSecret;
    private String phoneNumber;
    private String emailAddress;
    /**
     * Taken from the intent and used for the push-token update after login; the hand-off bundles
     * read the token from preferences instead of from this field.
     */
    private String pushTokenId;
    /**
     * Milliseconds, used both as the resend runnable delay and as the CountDownTimer length.
     * onCreate replaces it from preferences, with 20000 as the default, before any watcher can
     * post the runnable.
     */
    private int countDownTime = 20000;
    private Animation halfBlinkAnimation;
    private Animation blinkAnimation;
    private CustomFontTextView pinTitleTv;
    private RelativeLayout contentLayout;
    /**
     * Expected total length of the entered code, read from preferences with 4 as the default;
     * isCodeComplete compares the joined field text against it.
     */
    private int codeLength;
    private TextView otpSentToText;
    private LinearLayout pleaseWaitLayout;
    private LinearLayout backLayout;
    /**
     * Created only in startCountDown; resetCountDown and onDestroy cancel it, so both check it for
     * null first.
     */
    CountDownTimer countDownTimer;
    private CustomFontTextView resendCodeBtn;
    private RelativeLayout submitBtn;
    private AppCompatImageView helpIcon;
    private ProgressBar progressBar;
    /**
     * Filled when the keyboard is shown; getSystemService may return null, so each use checks it.
     */
    InputMethodManager inputMethodManager;
    /**
     * Created in onCreate on the main thread's looper, so resendRunnable later runs on the UI
     * thread, where it can change views.
     */
    private Handler resendHandler;
    private Handler autoSubmitHandler;
    private Runnable resendRunnable;
    private String countryCode;
    /**
     * Carried over from the intent and handed back to LoginActivity when the user goes back;
     * onCreate also stages it in preferences.
     */
    private String affiliationCode;
    private AppCompatImageView whatsappIcon;
    private LinearLayout firstDigitLayout;
    private LinearLayout secondDigitLayout;
    private LinearLayout thirdDigitLayout;
    private LinearLayout fourthDigitLayout;

    /**
     * Looks up the views, loads both blink animations and wires the focus, text, key and click
     * listeners for the four digit fields and the submit button, then focuses the first field. It
     * needs resendHandler and resendRunnable to exist already, because each text change posts the
     * runnable, and it needs codeLength set for the submit check.
     */
    private void initViews() {
        firstDigitLayout = findViewById(R.id.backgroundCodeEt);
        secondDigitLayout = findViewById(R.id.backgroundCodeEt2);
        thirdDigitLayout = findViewById(R.id.backgroundCodeEt3);
        fourthDigitLayout = findViewById(R.id.backgroundCodeEt4);

        contentLayout = findViewById(R.id.content);
        pleaseWaitLayout = findViewById(R.id.please_wait_ll);
        helpIcon = findViewById(R.id.start_chat);

        helpIcon.setOnClickListener(this);

        submitBtn = findViewById(R.id.btnOk);
        progressBar = findViewById(R.id.spinner);
        // Starts with the spinner hidden and submit enabled; this must come after the lookups of
        // submitBtn and progressBar because it uses both.
        hideLoading();

        halfBlinkAnimation = AnimationUtils.loadAnimation(this, R.anim.half_blink_once);
        blinkAnimation = AnimationUtils.loadAnimation(this, R.anim.blink_once);

        resendCodeBtn = findViewById(R.id.resendCodeBtn);
        resendCodeBtn.setOnClickListener(this);

        firstDigitEt = findViewById(R.id.txtCode);
        secondDigitEt = findViewById(R.id.txtCode2);
        thirdDigitEt = findViewById(R.id.txtCode3);
        fourthDigitEt = findViewById(R.id.txtCode4);

        // Caps the first field at one character, which the all-filled checks rely on when they
        // test for a length of exactly 1.
        firstDigitEt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
        firstDigitEt.setOnClickListener(this);
        firstDigitEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Runs after every edit of the first field. Whatever the edit, it restarts the resend
            // delay and recolors the submit button; only a full set of four single characters
            // turns the button active and puts the keyboard away.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // restart the resend timeout on every change
                if (firstDigitEt.getText() != null && secondDigitEt.getText() != null && thirdDigitEt.getText() != null && fourthDigitEt.getText() != null) {
                    stopTimeout();
                    startTimeout();

                    // Example: fields holding 7, 3, 9 and 1 pass this test and the button turns
                    // active; if the third field is empty, the else branch paints the button
                    // inactive.
                    if (firstDigitEt.getText().length() == 1 && secondDigitEt.getText().length() == 1 && thirdDigitEt.getText().length() == 1 && fourthDigitEt.getText().length() == 1) {
                        submitBtn.setBackground(ContextCompat.getDrawable(VerifyActivity.this, R.drawable.round_button_blue));
                        // Clearing focus and hiding the cursor leave the completed code without a
                        // caret until a field is tapped again, which onClick undoes for the first
                        // field.
                        firstDigitEt.clearFocus();
                        firstDigitEt.setCursorVisible(false);
                        hideKeyboardFor(VerifyActivity.this);
                    } else {
                        if (autoSubmitHandler != null) {
                            autoSubmitHandler.removeCallbacks(null);
                        }
                        submitBtn.setBackground(ContextCompat.getDrawable(VerifyActivity.this, R.drawable.inactive_round_button_blue));
                    }

                    // This runs after the branch above, so a character in the first field moves
                    // focus to the second even when all four were just found filled and focus was
                    // cleared.
                    if (firstDigitEt.getText().length() == 1) {
                        secondDigitEt.requestFocus();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The focus listeners paint the four layout backgrounds. The field gaining focus gets the
        // focused style and each other field gets the has-text or empty style from its own
        // content; a field losing focus repaints only itself by the same rule.
        firstDigitEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    firstDigitLayout.setBackground(getResources().getDrawable(R.drawable.background_otp_focused));
                    if (secondDigitEt.getText().toString().length() != 0) {
                        secondDigitLayout.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        secondDigitLayout.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }

                    if (thirdDigitEt.getText().toString().length() != 0) {
                        thirdDigitLayout.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        thirdDigitLayout.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }

                    if (fourthDigitEt.getText().toString().length() != 0) {
                        fourthDigitLayout.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        fourthDigitLayout.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                } else {
                    // On loss of focus the field repaints itself from its content, so a filled
                    // field keeps the has-text look after focus moves on.
                    if (firstDigitEt.getText().length() != 0) {
                        firstDigitLayout.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        firstDigitLayout.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                }
            }
        });

        // Applies the first field's focus rule with the second field as the focused one.
        secondDigitEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    secondDigitLayout.setBackground(getResources().getDrawable(R.drawable.background_otp_focused));
                    if (firstDigitEt.getText().toString().length() != 0) {
                        firstDigitLayout.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        firstDigitLayout.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }

                    if (thirdDigitEt.getText().toString().length() != 0) {
                        thirdDigitLayout.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        thirdDigitLayout.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }

                    if (fourthDigitEt.getText().toString().length() != 0) {
                        fourthDigitLayout.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        fourthDigitLayout.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                } else {
                    if (secondDigitEt.getText().length() != 0) {
                        secondDigitLayout.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        secondDigitLayout.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                }
            }
        });

        thirdDigitEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    thirdDigitLayout.setBackground(getResources().getDrawable(R.drawable.background_otp_focused));
                    if (firstDigitEt.getText().toString().length() != 0) {
                        firstDigitLayout.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        firstDigitLayout.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }

                    if (secondDigitEt.getText().toString().length() != 0) {
                        secondDigitLayout.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        secondDigitLayout.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }

                    if (fourthDigitEt.getText().toString().length() != 0) {
                        fourthDigitLayout.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        fourthDigitLayout.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                } else {
                    if (thirdDigitEt.getText().length() != 0) {
                        thirdDigitLayout.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        thirdDigitLayout.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                }
            }
        });

        fourthDigitEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    fourthDigitLayout.setBackground(getResources().getDrawable(R.drawable.background_otp_focused));
                    if (firstDigitEt.getText().toString().length() != 0) {
                        firstDigitLayout.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        firstDigitLayout.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }

                    if (secondDigitEt.getText().toString().length() != 0) {
                        secondDigitLayout.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        secondDigitLayout.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }

                    if (thirdDigitEt.getText().toString().length() != 0) {
                        thirdDigitLayout.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        thirdDigitLayout.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                } else {
                    if (fourthDigitEt.getText().length() != 0) {
                        fourthDigitLayout.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        fourthDigitLayout.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                }
            }
        });

        // The second, third and fourth watchers follow the first one's logic and add an
        // afterTextChanged step that moves focus back one field whenever this field ends up empty,
        // so deleting a digit steps the cursor backward.
        secondDigitEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // restart the resend timeout on every change
                if (firstDigitEt.getText() != null && secondDigitEt.getText() != null && thirdDigitEt.getText() != null && fourthDigitEt.getText() != null) {
                    stopTimeout();
                    startTimeout();

                    if (firstDigitEt.getText().length() == 1 && secondDigitEt.getText().length() == 1 && thirdDigitEt.getText().length() == 1 && fourthDigitEt.getText().length() == 1) {
                        submitBtn.setBackground(ContextCompat.getDrawable(VerifyActivity.this, R.drawable.round_button_blue));
                        secondDigitEt.clearFocus();
                        secondDigitEt.setCursorVisible(false);
                        hideKeyboardFor(VerifyActivity.this);
                    } else {
                        if (autoSubmitHandler != null) {
                            autoSubmitHandler.removeCallbacks(null);
                        }
                        submitBtn.setBackground(ContextCompat.getDrawable(VerifyActivity.this, R.drawable.inactive_round_button_blue));
                    }

                    // A character here moves focus on to the third field; the third field's
                    // watcher does the same toward the fourth.
                    if (secondDigitEt.getText().length() == 1) {
                        thirdDigitEt.requestFocus();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This also fires when setText clears the fields during a reset and pulls focus
                // backward, which is why the callers that reset all four fields refocus the first
                // field at the end.
                if (secondDigitEt.getText().length() < 1) {
                    firstDigitEt.requestFocus();
                }
            }
        });

        thirdDigitEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // restart the resend timeout on every change
                if (firstDigitEt.getText() != null && secondDigitEt.getText() != null && thirdDigitEt.getText() != null && fourthDigitEt.getText() != null) {
                    stopTimeout();
                    startTimeout();

                    if (firstDigitEt.getText().length() == 1 && secondDigitEt.getText().length() == 1 && thirdDigitEt.getText().length() == 1 && fourthDigitEt.getText().length() == 1) {
                        submitBtn.setBackground(ContextCompat.getDrawable(VerifyActivity.this, R.drawable.round_button_blue));
                        thirdDigitEt.clearFocus();
                        thirdDigitEt.setCursorVisible(false);
                        hideKeyboardFor(VerifyActivity.this);
                    } else {
                        if (autoSubmitHandler != null) {
                            autoSubmitHandler.removeCallbacks(null);
                        }
                        submitBtn.setBackground(ContextCompat.getDrawable(VerifyActivity.this, R.drawable.inactive_round_button_blue));
                    }

                    if (thirdDigitEt.getText().length() == 1) {
                        fourthDigitEt.requestFocus();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (thirdDigitEt.getText().length() < 1) {
                    secondDigitEt.requestFocus();
                }
            }
        });

        // In normal typing the fourth field fills last, so its watcher is the one that submits on
        // its own once all four fields hold one character.
        fourthDigitEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // restart the resend timeout on every change
                if (firstDigitEt.getText() != null && secondDigitEt.getText() != null && thirdDigitEt.getText() != null && fourthDigitEt.getText() != null) {
                    stopTimeout();
                    startTimeout();

                    if (firstDigitEt.getText().length() == 1 && secondDigitEt.getText().length() == 1 && thirdDigitEt.getText().length() == 1 && fourthDigitEt.getText().length() == 1) {
                        // The watcher already runs on the main thread, so runOnUiThread runs this
                        // body at once rather than queueing it.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fourthDigitEt.clearFocus();
                                fourthDigitEt.setCursorVisible(false);
                                hideKeyboardFor(VerifyActivity.this);
                                submitBtn.setBackground(ContextCompat.getDrawable(VerifyActivity.this, R.drawable.round_button_blue));

                                // Shows the spinner and disables the submit button so a second
                                // submission cannot start while the next screen opens;
                                // onActivityResult re-enables it after a cancel.
                                showLoading();
                                // Joins the fields in order: for example, 5, 0, 2 and 8 give the
                                // code 5028.
                                String verificationCode = firstDigitEt.getText().toString() + secondDigitEt.getText().toString() + thirdDigitEt.getText().toString() + fourthDigitEt.getText().toString();
                                Intent intent = new Intent(VerifyActivity.this, MerchantCreatePWAndLoginActivity.class);
                                Bundle b = new Bundle();
                                b.putString(PaymasterConstants.VERIFICATION_SECRET, verificationSecret);
                                b.putString(PaymasterConstants.PHONE_NUMBER, phoneNumber);
                                b.putString(PaymasterConstants.EMAIL_ADDRESS, emailAddress);
                                // The push token comes from preferences, with an empty default,
                                // not from the pushTokenId field.
                                b.putString(PaymasterConstants.PUSH_TOKEN_ID, prefs.getString(PaymasterConstants.PUSH_TOKEN_ID, ""));
                                // Unlike the submit button, which sends the current
                                // remainingAttempts, this automatic path sends 0 for both attempt
                                // counts.
                                b.putString(PaymasterConstants.REMAINING_ATTEMPTS, "0");
                                b.putString(PaymasterConstants.USED_ATTEMPTS, "0");
                                b.putString(PaymasterConstants.COUNTRY_CODE, countryCode);
                                b.putString(PaymasterConstants.PIN, verificationCode);
                                intent.putExtras(b);
                                // onActivityResult checks for this same request code to clear the
                                // fields after a cancel.
                                startActivityForResult(intent, 801);
                            }
                        });
                    } else {
                        if (autoSubmitHandler != null) {
                            autoSubmitHandler.removeCallbacks(null);
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                submitBtn.setBackground(ContextCompat.getDrawable(VerifyActivity.this, R.drawable.inactive_round_button_blue));
                            }
                        });
                    }

                    // Hides the keyboard whenever the fourth field holds a character, even while
                    // other fields are still empty.
                    if (fourthDigitEt.getText().length() == 1) {
                        hideKeyboardFor(VerifyActivity.this);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Moves focus back to the third field once the fourth is cleared.
                if (fourthDigitEt.getText().length() < 1) {
                    thirdDigitEt.requestFocus();
                }
            }
        });

        // Key listeners handle backspace pressed in a field that is already empty: the text does
        // not change then, so no watcher fires and only this step moves focus back. Returning
        // false passes the key event on to the field's normal handling.
        fourthDigitEt.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    //this is for backspace
                    if (fourthDigitEt.getText().length() < 1) {
                        thirdDigitEt.requestFocus();
                    }
                }
                return false;
            }
        });

        thirdDigitEt.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    //this is for backspace
                    if (thirdDigitEt.getText().length() < 1) {
                        secondDigitEt.requestFocus();
                    }
                }
                return false;
            }
        });

        secondDigitEt.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    //this is for backspace
                    if (secondDigitEt.getText().length() < 1) {
                        firstDigitEt.requestFocus();
                    }
                }
                return false;
            }
        });

        // Manual submit sends the same bundle as the automatic path, except that it passes the
        // current remainingAttempts count; an incomplete code shows an invalid-code snackbar
        // instead.
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isCodeComplete()) {
                    String verificationCode = firstDigitEt.getText().toString() + secondDigitEt.getText().toString() + thirdDigitEt.getText().toString() + fourthDigitEt.getText().toString();

                    showLoading();
                    Intent intent = new Intent(VerifyActivity.this, MerchantCreatePWAndLoginActivity.class);
                    Bundle b = new Bundle();
                    b.putString(PaymasterConstants.VERIFICATION_SECRET, verificationSecret);
                    b.putString(PaymasterConstants.PHONE_NUMBER, phoneNumber);
                    b.putString(PaymasterConstants.EMAIL_ADDRESS, emailAddress);
                    b.putString(PaymasterConstants.PUSH_TOKEN_ID, prefs.getString(PaymasterConstants.PUSH_TOKEN_ID, ""));
                    // Concatenating with an empty string turns the int into its decimal text; for
                    // example, 3 becomes "3".
                    b.putString(PaymasterConstants.REMAINING_ATTEMPTS, remainingAttempts + "");
                    b.putString(PaymasterConstants.USED_ATTEMPTS, "0");
                    b.putString(PaymasterConstants.COUNTRY_CODE, countryCode);
                    b.putString(PaymasterConstants.PIN, verificationCode);
                    intent.putExtras(b);
                    startActivityForResult(intent, 801);
                } else {
                    hideLoading();
                    showSnackbar(submitBtn, getResources().getString(R.string.entered_invalid_code));
                }
            }
        });

        // Setup ends by focusing the first field and asking for the soft keyboard, so the user can
        // start typing right away.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                firstDigitEt.requestFocus();
                inputMethodManager = (InputMethodManager) firstDigitEt.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.showSoftInput(firstDigitEt, 1);
                }
            }
        });
    }

    /**
     * Joins the text of all four fields and compares its length with codeLength. Example with the
     * default of 4: "1", "2", "3", "4" give "1234", length 4, so the result is true; with one
     * field empty the length is 3 and the result is false.
     */
    private boolean isCodeComplete() {
        if (firstDigitEt.getText() != null && secondDigitEt.getText() != null && thirdDigitEt.getText() != null && fourthDigitEt.getText() != null) {
            String codeEntryEntirety = firstDigitEt.getText().toString() + secondDigitEt.getText().toString() + thirdDigitEt.getText().toString() + fourthDigitEt.getText().toString();
            return codeEntryEntirety.length() == codeLength;
        } else {
            return false;
        }
    }

    /**
     * Called from onVerifyCompletedEvent after the verify preferences are committed. It queues an
     * OauthLoginTask on the request manager with the phone number, the code joined in field order,
     * false and two empty strings.
     */
    private void sendVerifyCode() {
        String verificationCode = firstDigitEt.getText().toString() + secondDigitEt.getText().toString() + thirdDigitEt.getText().toString() + fourthDigitEt.getText().toString();
        requestManager.addJobInBackground(new OauthLoginTask(phoneNumber, verificationCode, false, "", ""));
    }


    /**
     * Undoes showHelpIconAlert by restoring the normal icon and stopping the blink; stopTimeout
     * calls it on every restart.
     */
    private void resetHelpIcon() {
        helpIcon.setBackground(this.getResources().getDrawable(R.drawable.ic_help));
        helpIcon.clearAnimation();
    }

    /**
     * Turns the help icon red and plays the half blink once; it runs when the resend delay or the
     * countdown runs out.
     */
    private void showHelpIconAlert() {
        helpIcon.setBackground(this.getResources().getDrawable(R.drawable.ic_help_red));
        helpIcon.startAnimation(halfBlinkAnimation);
    }

    /**
     * With attempts left, hides the resend button and the back layout and shows the wait message
     * until the countdown ends, then brings both back and flags the help icon. With zero or fewer
     * attempts it only shows the resend button and starts no timer.
     */
    private void startCountDown() {
        if (remainingAttempts > 0) {
            resendCodeBtn.setVisibility(View.INVISIBLE);
            pleaseWaitLayout.setVisibility(View.VISIBLE);
            backLayout.setVisibility(View.GONE);

            // Ticks once a second for countDownTime milliseconds.
            countDownTimer = new CountDownTimer(countDownTime, 1000) {
                public void onTick(long millisUntilFinished) {
                    // Splits the remaining time: 65000 ms gives min 1 and sec 5, formatted "01
                    // 05"; 20000 ms gives min 0 and sec 20, formatted "20".
                    long min = (millisUntilFinished / (1000 * 60)) % 60;
                    long sec = (millisUntilFinished / 1000) % 60;
                    String countDownTimerText = (min > 0) ? String.format("%02d", min) + " " + String.format("%02d", sec) : String.format("%02d", sec);

                }

                public void onFinish() {
                    resendCodeBtn.setVisibility(View.VISIBLE);
                    backLayout.setVisibility(View.VISIBLE);
                    showHelpIconAlert();
                }
            }.start();
        } else {
            resendCodeBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pairs with hideLoading: the spinner stays visible and submit stays disabled while a request
     * or the next screen is pending.
     */
    private void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        submitBtn.setEnabled(false);
    }

    /**
     * Must run before initViews, because each text watcher calls startTimeout, which uses
     * resendHandler without a null check. The runnable does nothing while a dialog is showing, so
     * the resend prompt and help alert do not change behind an open dialog.
     */
    private void createTimeoutCallbacks() {
        resendHandler = new Handler();

        resendRunnable = new Runnable() {
            public void run() {
                if (!isDialogShowing()) {
                    resendCodeBtn.setVisibility(View.VISIBLE);
                    resendCodeBtn.startAnimation(blinkAnimation);
                    showHelpIconAlert();
                }
            }
        };
    }

    /**
     * Cancels any running countdown before startCountDown creates a new one, so the old timer's
     * onFinish cannot fire over the new wait state; it also restores the resend button and the
     * back layout.
     */
    private void resetCountDown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        resendCodeBtn.setVisibility(View.VISIBLE);
        resendCodeBtn.clearAnimation();
        backLayout.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        progressBar.setVisibility(View.GONE);
        submitBtn.setEnabled(true);
    }

    /**
     * Queues the push-token job only when the network check passes; offline, it re-enables submit
     * and shows a snackbar, and the flow waits for the user.
     */
    private void updatePushToken(String pushToken) {
        if (isNetworkConnected()) {
            requestManager.addJobInBackground(new PushTokenTask(pushToken));
        } else {
            hideLoading();
            showSnackbar(firstDigitEt, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Posts resendRunnable after countDownTime ms. Callers run stopTimeout first, so only one post
     * of it is pending at a time.
     */
    private void startTimeout() {
        resendHandler.postDelayed(resendRunnable, countDownTime);
    }

    /**
     * Removes any pending resendRunnable and resets the help icon, so a restart both pushes the
     * deadline back and clears an earlier alert.
     */
    private void stopTimeout() {
        if (resendHandler != null) {
            resendHandler.removeCallbacks(resendRunnable);
        }
        resetHelpIcon();
    }

    /**
     * A cancel from the screen opened with this request code clears all four fields. Focus on the
     * first field is requested after the clears because each cleared field's watcher pulls focus
     * backward; then submit is re-enabled and the keyboard shown for a new attempt.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 801 && resultCode == Activity.RESULT_CANCELED) {
            firstDigitEt.setText("");
            secondDigitEt.setText("");
            thirdDigitEt.setText("");
            fourthDigitEt.setText("");
            firstDigitEt.requestFocus();
            hideLoading();
            showKeyboard(this, firstDigitEt);
        }
    }

    /**
     * Delivered on the main thread. On success it clears the stored leaderboard position and
     * affiliation code, saves the phone number, country code and tokens, and moves on to the
     * push-token update. A temporarily-unavailable status shows an offline snackbar; any other
     * status, including null, shows a login-failed dialog whose OK returns to LoginActivity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAuthWebJobCompletedEvent(AuthWebJobCompletedEvent event) {
        if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            event.getError();
            String accessToken = event.getAccessToken();
            String refreshToken = event.getRefreshToken();
            prefsEditor.remove(PaymasterConstants.LEADERBOARD_POSITION);
            prefsEditor.putString(PaymasterConstants.USER_MOBILE_NUMBER, phoneNumber);
            // The access token is stored with a Bearer prefix: for example, the token abc is saved
            // as "Bearer abc".
            prefsEditor.putString(PaymasterConstants.ACCESS_TOKEN, "Bearer " + accessToken);
            prefsEditor.putString(PaymasterConstants.REFRESH_TOKEN, refreshToken);
            prefsEditor.remove(PaymasterConstants.AFFILIATION_CODE);
            prefsEditor.putString(PaymasterConstants.COUNTRY_CODE, countryCode);
            // commit writes synchronously, so the tokens are stored before the push-token job is
            // queued.
            prefsEditor.commit();

            updatePushToken(pushTokenId);
        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
            hideLoading();
            showSnackbar(firstDigitEt, getString(R.string.currently_offline));
        } else {
            hideLoading();
            showErrorDialog(VerifyActivity.this, null, getString(R.string.login_failed), getResources().getString(R.string.ok),
                    null, new SecondaryActionListener() {
                        @Override
                        public void onPrimary() {
                            Intent intent = new Intent(VerifyActivity.this, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }

                        @Override
                        public void onSecondary() {

                        }
                    }, false);
        }
    }

    /**
     * After the default back handling finishes this activity, opens LoginActivity with the
     * temporarily stored mobile number, or an empty string if it is absent, and the affiliation
     * code from the intent. The back layout's click also comes here.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra(PaymasterConstants.USER_MOBILE_NUMBER, prefs.getString(PaymasterConstants.USER_MOBILE_NUMBER_TEMP, ""));
        intent.putExtra(PaymasterConstants.AFFILIATION_CODE, affiliationCode);
        startActivity(intent);
        finish();
    }

    /**
     * Handles clicks for the views that registered this activity as their listener. Tapping a
     * digit field restores focus and a visible cursor, undoing the clear done when the code was
     * complete.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txtCode:
                firstDigitEt.requestFocus();
                firstDigitEt.setCursorVisible(true);
                break;
            case R.id.txtCode2:
                secondDigitEt.requestFocus();
                secondDigitEt.setCursorVisible(true);
                break;
            case R.id.txtCode3:
                thirdDigitEt.requestFocus();
                thirdDigitEt.setCursorVisible(true);
                break;
            case R.id.txtCode4:
                fourthDigitEt.requestFocus();
                fourthDigitEt.setCursorVisible(true);
                break;

            // The resend control resets the help alert and opens a chat with the contact number
            // stored under ADD_CARD_CONTACT_NUMBER; it does not request a new code here.
            case R.id.resendCodeBtn:
                resetHelpIcon();
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("screen", TAG);
                    jsonObject.put("mobile_number", phoneNumber);
                } catch (Exception e) {
                }
                String whatsappContactNumber = prefs.getString("ADD_CARD_CONTACT_NUMBER", "");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + whatsappContactNumber));
                startActivity(intent);
                break;
            case R.id.btnOk:
                if (isCodeComplete()) {
                    String verificationCode = firstDigitEt.getText().toString() + secondDigitEt.getText().toString() + thirdDigitEt.getText().toString() + fourthDigitEt.getText().toString();
                } else {
                    showSnackbar(submitBtn, getResources().getString(R.string.entered_invalid_code));
                }
                break;
        }
    }

    /**
     * Order matters here: the timeout callbacks are built first, then the intent extras and
     * preference values are read, and only then does initViews attach the watchers that depend on
     * all of them. The in-progress flag and the staged affiliation code are committed together at
     * the end.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify);

        createTimeoutCallbacks();

        affiliationCode = "";
        backLayout = findViewById(R.id.backLl);
        pinTitleTv = findViewById(R.id.tvPinTitle);
        whatsappIcon = findViewById(R.id.ivWhatsapp);
        whatsappIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String whatsappContactNumber = prefs.getString("ADD_CARD_CONTACT_NUMBER", "");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + whatsappContactNumber));
                startActivity(intent);
            }
        });
        backLayout.setEnabled(true);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        if (getIntent() != null) {
            verificationSecret = getIntent().getStringExtra(PaymasterConstants.VERIFICATION_SECRET);
            // The REMAINING_ATTEMPTS extra must hold a decimal integer string such as "3";
            // parseInt throws on a missing or non-numeric value, and onCreate then fails.
            remainingAttempts = Integer.parseInt(getIntent().getStringExtra(PaymasterConstants.REMAINING_ATTEMPTS));
            phoneNumber = getIntent().getStringExtra(PaymasterConstants.PHONE_NUMBER);
            emailAddress = getIntent().getStringExtra(PaymasterConstants.EMAIL_ADDRESS);
            pushTokenId = getIntent().getStringExtra(PaymasterConstants.PUSH_TOKEN_ID);
            affiliationCode = getIntent().getStringExtra(PaymasterConstants.AFFILIATION_CODE);
            countryCode = getIntent().getStringExtra(PaymasterConstants.COUNTRY_CODE);
        }
        pinTitleTv.setText(getResources().getString(R.string.merchant_pin) + " " + String.format(getResources().getString(R.string.sent_to_you_on), phoneNumber));


        // Only staged on the editor here; the commit at the end of onCreate writes it.
        prefsEditor.putString(PaymasterConstants.AFFILIATION_CODE, affiliationCode);

        // Both values come from preferences, where a successful verify later removes them; missing
        // keys fall back to 20000 ms and 4.
        countDownTime = prefs.getInt(PaymasterConstants.COUNT_DOWN_TIME, 20000);
        codeLength = prefs.getInt(PaymasterConstants.VERIFICATION_CODE_LENGTH, 4);

        otpSentToText = findViewById(R.id.otpSentToTv);
        otpSentToText.setText(countryCode + " " + phoneNumber);

        initViews();

        // Starts with resend and back visible; the countdown that hides them runs only after a
        // successful register-user response.
        resendCodeBtn.setVisibility(View.VISIBLE);
        backLayout.setVisibility(View.VISIBLE);

        // Marks a verification as in progress; onVerifyCompletedEvent removes this flag once a
        // verify status succeeds.
        prefsEditor.putBoolean("is_otp_verification_ongoing", true);
        prefsEditor.commit();
    }


    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    /**
     * Stops the countdown and removes any pending resend runnable so neither changes the views of
     * a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (resendHandler != null) {
            stopTimeout();
        }
        super.onDestroy();
    }

    /**
     * Only a SUCCESS status with a non-null JSON response finishes this screen and opens the
     * dashboard; any other outcome keeps the user here with a snackbar.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPushTokenUpdateWebJobCompletedEvent(NamedJson event) {
        // Here event.getName() carries the status and event.getJson() the parsed response. Both
        // error snackbars append EXCEPTION_TAG and a code, for example the message followed by "
        // -VERF 004".
        if (event.getName().equals(PaymasterConstants.SUCCESS)) {
            JSONObject response = event.getJson();

            hideLoading();
            if (response != null) {
                boolean isFreshUser = prefs.getString("is_fresh_user", "").equalsIgnoreCase(PaymasterConstants.USER_CREATED);

                // Passes whether the pref is_fresh_user equals USER_CREATED. That pref was written
                // in onVerifyCompletedEvent.
                Intent intent = new Intent(this, DashboardActivity.class);
                intent.putExtra("is_fresh_user", isFreshUser);
                startActivity(intent);
                finish();

            } else { //parsed json is null
                showSnackbar(firstDigitEt, getString(R.string.default_error_message) + EXCEPTION_TAG + "004");

            }
        } else {//update push token webjob fail
            hideLoading();

            showSnackbar(firstDigitEt, getString(R.string.default_error_message) + EXCEPTION_TAG + "005");
        }
    }

    /**
     * Handles the result of a new code request. Success clears the first field, stores the new
     * secret and attempt counts, and restarts the countdown. A limit-exceeded status shows a
     * dialog whose OK calls finishAffinity, finishing this activity and those below it in the
     * task.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRegisterUserCompletedEvent(FirstSecondPair event) {
        if (event.getFirst() != null && event.getFirst().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            hideLoading();
            // Clearing the first field fires its watcher, which restarts the resend delay and
            // grays the submit button.
            firstDigitEt.setText("");
            try {
                JSONObject response = new JSONObject(event.getSecond());
                verificationSecret = response.getString("key");
                // getInt throws JSONException when remainingAttempt is missing or not a number,
                // which lands in the catch below with code 001.
                remainingAttempts = response.getInt("remainingAttempt");

                prefsEditor.putString(PaymasterConstants.REMAINING_ATTEMPTS, response.getString("remainingAttempt"));
                prefsEditor.putString(PaymasterConstants.USED_ATTEMPTS, response.getString("usedAttempt"));
                prefsEditor.commit();

                // Cancel first, then start, so the new attempt count decides whether the wait
                // state is shown.
                resetCountDown();
                startCountDown();

            } catch (JSONException e) {
                e.printStackTrace();
                hideLoading();
                showSnackbar(firstDigitEt, getString(R.string.default_error_message) +
                        EXCEPTION_TAG + "001");
            }
        } else if (event.getFirst() != null && event.getFirst().equalsIgnoreCase(PaymasterConstants.LIMIT_EXCEEDED)) {
            hideLoading();
            showErrorDialog(VerifyActivity.this, null, getString(R.string.sorry_limit_exceeded), getResources().getString(R.string.ok),
                    null, new SecondaryActionListener() {
                        @Override
                        public void onPrimary() {
                            VerifyActivity.this.finishAffinity();
                        }

                        @Override
                        public void onSecondary() {

                        }
                    }, false);
        } else if (event.getFirst() != null && event.getFirst().equalsIgnoreCase(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
            hideLoading();
            showSnackbar(firstDigitEt, getString(R.string.currently_offline));
        } else {//register user failed
            hideLoading();
            showSnackbar(firstDigitEt, getString(R.string.default_error_message) + EXCEPTION_TAG + "002");
        }
    }

    /**
     * Uses the default thread mode, so it runs on whichever thread posts the event.
     */
    @Subscribe
    public void onSmsReceivedEvent(SmsReceivedEvent smsEvent) {
        smsEvent.fetch();
        throw null;
    }

    /**
     * Registering in onStart and unregistering in onStop limits the result handlers above to the
     * time the activity is started; the isRegistered check avoids the error EventBus raises on a
     * second registration.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Events posted after this point are not delivered to this activity until onStart registers it
     * again.
     */
    @Override
    protected void onStop() {
        //remove the event bus listener on the object
        EventBus.getDefault().unregister(this);
        super.onStop();

    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
    }

    /**
     * Dispatches on the verify status string. Any of the three accepted statuses stores the phone
     * number, the status and the country code, drops the verification temporaries and the
     * in-progress flag, commits, and continues to login through sendVerifyCode. Every other status
     * re-enables submit and shows a dialog, a snackbar or the blocked screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVerifyCompletedEvent(ValueHolderWithSeed event) {
        if (event.getValue().equalsIgnoreCase(PaymasterConstants.USER_CREATED) || event.getValue().equalsIgnoreCase(PaymasterConstants.RETURNING_USER)
                || event.getValue().equalsIgnoreCase(PaymasterConstants.INVITED_USER_CREATED)) {
            prefsEditor.putString(PaymasterConstants.USER_MOBILE_NUMBER, phoneNumber);
            // Stores the status itself, for example USER_CREATED, under is_fresh_user for the
            // dashboard hand-off.
            prefsEditor.putString("is_fresh_user", event.getValue());
            prefsEditor.putString(PaymasterConstants.COUNTRY_CODE, countryCode);

            prefsEditor.remove("is_otp_verification_ongoing");
            prefsEditor.remove(PaymasterConstants.VERIFICATION_SECRET_TEMP);
            prefsEditor.remove(PaymasterConstants.USER_MOBILE_NUMBER_TEMP);
            prefsEditor.remove(PaymasterConstants.VERIFICATION_CODE_LENGTH);
            prefsEditor.remove(PaymasterConstants.COUNT_DOWN_TIME);
            prefsEditor.remove(PaymasterConstants.REMAINING_ATTEMPTS);
            prefsEditor.remove(PaymasterConstants.USED_ATTEMPTS);
            prefsEditor.commit();

            sendVerifyCode();

        } else if (event.getValue().equalsIgnoreCase(PaymasterConstants.INVALID_PIN)) {
            hideLoading();
            showErrorDialog(VerifyActivity.this, null, getString(R.string.entered_invalid_code), getResources().getString(R.string.ok),
                    null, new SecondaryActionListener() {
                        @Override
                        public void onPrimary() {
                            VerifyActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    firstDigitEt.setText("");
                                    secondDigitEt.setText("");
                                    thirdDigitEt.setText("");
                                    fourthDigitEt.setText("");
                                    firstDigitEt.requestFocus();
                                    inputMethodManager = (InputMethodManager) firstDigitEt.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    if (inputMethodManager != null) {
                                        inputMethodManager.showSoftInput(firstDigitEt, 1);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onSecondary() {

                        }
                    }, false);
        } else if (event.getValue() != null && event.getValue().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
            hideLoading();
            startActivity(new Intent(VerifyActivity.this, UserBlockedActivity.class));
            finish();
        } else if (event.getValue() != null && event.getValue().equalsIgnoreCase(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
            hideLoading();
            showSnackbar(firstDigitEt, getString(R.string.currently_offline));
        } else if (event.getValue() != null && event.getValue().equalsIgnoreCase(PaymasterConstants.MAX_ATTEMPT_EXCEEDED)) {
            hideLoading();
            showErrorDialog(VerifyActivity.this, null, getString(R.string.sorry_limit_exceeded), getResources().getString(R.string.ok),
                    null, null, false);
        } else if (event.getValue() != null && event.getValue().equalsIgnoreCase("invalid_friend")) {
            hideLoading();
            showErrorDialog(VerifyActivity.this, null, getString(R.string.invalid_friend_message), getResources().getString(R.string.ok),
                    null, null, false);
        } else {//verify failed
            hideLoading();
            showErrorDialog(VerifyActivity.this, null, getString(R.string.sorry_please_try_again), getResources().getString(R.string.ok),
                    null, null, false);
        }
    }

}
