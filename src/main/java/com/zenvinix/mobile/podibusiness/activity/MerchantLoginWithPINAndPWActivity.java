/*
 * Runs the merchant sign-in screen, where a PIN and an account password are each typed one
 * character per box into two rows of four EditTexts and then sent for verification. onCreate reads
 * the phone number, secret, attempt count and related values from the launching Intent and from
 * shared preferences, then initViews wires text watchers, focus and key listeners that move focus
 * between boxes, restart an idle timeout and submit on their own once both rows reach
 * verificationCodeLength. Submitting queues a VerifyWebJob, and the subscriber methods below react
 * to completion events delivered on the EventBus. A returning-user result leads to
 * sendVerifyRequest queuing an OauthLoginTask, a successful auth event stores the tokens and
 * queues a PushTokenTask, and a successful push-token event opens DashboardActivity. The class
 * subscribes to the bus only between onStart and onStop, and uses the prefs, prefsEditor and
 * requestManager fields and the helper methods it inherits from BaseActivity.
 */
package com.zenvinix.mobile.podibusiness.activity;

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
import android.util.Log;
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

import com.onesignal.OneSignal;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.data.AuthWebJobCompletedEvent;
import com.zenvinix.mobile.podibusiness.data.SmsReceivedMessage;
import com.zenvinix.mobile.podibusiness.data.FirstSecondPair;
import com.zenvinix.mobile.podibusiness.data.NamedJson;
import com.zenvinix.mobile.podibusiness.data.ValueHolderWithSeed;
import com.zenvinix.mobile.podibusiness.api.OauthLoginTask;
import com.zenvinix.mobile.podibusiness.api.PushTokenTask;
import com.zenvinix.mobile.podibusiness.api.VerifyWebJob;
import com.zenvinix.mobile.podibusiness.interfaces.SecondaryActionListener;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the chat button, the resend button and the first box of each row,
 * all registered in initViews; onClick below dispatches those clicks by view id.
 */
public class MerchantLoginWithPINAndPWActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Reassigned from the system input service each time the soft keyboard is shown for the first
     * PIN box, both during setup and after an error dialog clears the boxes.
     */
    InputMethodManager inputMethodManager;
    /**
     * Used as the log tag in sendVerifyRequest and as the "screen" value in the JSON object built
     * when the resend button is tapped.
     */
    private static final String TAG = MerchantLoginWithPINAndPWActivity.class.getSimpleName();
    /**
     * backLayout is found in onCreate rather than initViews and is hidden while a resend countdown
     * runs. Each background layout wraps one input box and is given the focused, has-text or empty
     * drawable by the focus listeners.
     */
    private LinearLayout backLayout, pinBackground1, pinBackground2, pinBackground3, pinBackground4,
            passwordBackground1, passwordBackground2, passwordBackground3, passwordBackground4;
    private TextView otpSentToText;
    private RelativeLayout submitButton, contentLayout, pleaseWaitLayout;
    /**
     * Two rows of four boxes. Every place in this class that reads a row joins its boxes in order
     * 1, 2, 3, 4, so boxes holding "1", "2", "3", "4" always produce "1234".
     */
    private EditText pinCode1, pinCode2, pinCode3, pinCode4, passwordCode1, passwordCode2, passwordCode3, passwordCode4;
    private CustomFontTextView resendCodeButton, pinTitle, passwordTitle;
    private AppCompatImageView whatsappButton, chatButton;
    /**
     * Stays null until startCountDown creates the first timer, which is why stopCountDown and
     * onDestroy check it for null before cancelling.
     */
    private CountDownTimer countDownTimer;
    /**
     * verificationCodeLength comes from preferences with a default of 4, and the joined PIN and
     * the joined password must both have exactly this length before anything is submitted.
     * remainingAttempts starts from the Intent and is replaced by the register response;
     * startCountDown only counts down while it is above zero.
     */
    private int verificationCodeLength, remainingAttempts;
    /**
     * verificationSecret starts as an Intent extra and is replaced by the "key" field of a
     * successful register response; it is passed to both VerifyWebJob and OauthLoginTask.
     * affiliationCode is set to an empty string in onCreate before the Intent value overwrites it.
     */
    private String verificationSecret, phoneNumber, countryCode, emailAddress, pushTokenId, affiliationCode;
    private ProgressBar spinner;
    private Handler delayHandler, timeoutHandler;
    /**
     * The same Runnable instance is posted and removed on every keystroke, so removeCallbacks can
     * find and cancel the pending copy.
     */
    private Runnable timeoutRunnable;
    private Animation halfBlinkAnimation, blinkAnimation;
    /**
     * Milliseconds, replaced in onCreate by the COUNT_DOWN_TIME preference. The same value sets
     * both the resend countdown length and the idle timeout delay, so with the default of 20000
     * both last 20 seconds.
     */
    private int countDownTime = 20000;
    private final static String ScreenName = "MerchantLoginWithPINAndPWActivity";
    /**
     * Appended to the default error message together with a three-digit suffix, so each failure
     * path shows a distinct text such as the message followed by " -VERF 004".
     */
    private static final String EXCEPTION_TAG = " -VERF ";

    /**
     * Must run before any text watcher fires, because startTimeout posts to timeoutHandler without
     * a null check. The no-argument Handler binds to the looper of the calling thread, which is
     * the main thread when onCreate calls this method, so the Runnable can touch views directly.
     */
    private void createTimeoutCallbacks() {
        timeoutHandler = new Handler();
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // Only when no dialog is open: show the resend button and blink the help icon
                if (!isDialogShowing()) {
                    resendCodeButton.setVisibility(View.VISIBLE);
                    resendCodeButton.startAnimation(blinkAnimation);
                    startChatIconBlink();
                }
            }
        };
    }

    /**
     * Finds every view and installs all listeners. It relies on onCreate having already set
     * phoneNumber, which goes into the PIN title, and verificationCodeLength, which the submit
     * paths compare against.
     */
    private void initViews() {
        pinBackground1 = (LinearLayout) findViewById(R.id.backgroundCodeEt);
        pinBackground2 = (LinearLayout) findViewById(R.id.backgroundCodeEt2);
        pinBackground3 = (LinearLayout) findViewById(R.id.backgroundCodeEt3);
        pinBackground4 = (LinearLayout) findViewById(R.id.backgroundCodeEt4);
        passwordBackground1 = (LinearLayout) findViewById(R.id.backgroundCodeEtPw);
        passwordBackground2 = (LinearLayout) findViewById(R.id.backgroundCodeEt2Pw);
        passwordBackground3 = (LinearLayout) findViewById(R.id.backgroundCodeEt3Pw);
        passwordBackground4 = (LinearLayout) findViewById(R.id.backgroundCodeEt4Pw);
        contentLayout = findViewById(R.id.content);
        pleaseWaitLayout = findViewById(R.id.please_wait_ll);
        whatsappButton = findViewById(R.id.ivWhatsapp);
        chatButton = findViewById(R.id.start_chat);
        chatButton.setOnClickListener(this);
        whatsappButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open a WhatsApp chat with the configured contact number
                String addCardContactNumber = prefs.getString("ADD_CARD_CONTACT_NUMBER", "");
                String url = "https://wa.me/" + addCardContactNumber;
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });
        // The please-wait panel, shown by startCountDown while a resend countdown runs, opens the
        // same chat link when tapped.
        pleaseWaitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open a WhatsApp chat with the configured contact number
                String addCardContactNumber = prefs.getString("ADD_CARD_CONTACT_NUMBER", "");
                String url = "https://wa.me/" + addCardContactNumber;
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });
        submitButton = (RelativeLayout) findViewById(R.id.btnOk);
        spinner = (ProgressBar) findViewById(R.id.spinner);
        pinTitle = findViewById(R.id.tvPinTitle);
        passwordTitle = findViewById(R.id.tvAccountPwTitle);
        // Can only run after spinner and submitButton are found just above, since it touches both;
        // it hides the spinner and enables the button for the first entry.
        hideLoading();
        // The sent_to_you_on string is treated as a format pattern and phoneNumber is put into its
        // placeholder, then it is joined to the merchant_pin label with one space.
        pinTitle.setText(getResources().getString(R.string.merchant_pin) + " " + String.format(getResources().getString(R.string.sent_to_you_on), phoneNumber));
        passwordTitle.setText(getResources().getString(R.string.merchant_account_password) + " " + getResources().getString(R.string.entered_during_registration));
        // Both animations must be loaded before the idle timeout can fire, because its Runnable
        // starts blinkAnimation and startChatIconBlink starts halfBlinkAnimation.
        AnimationUtils animationUtils = new AnimationUtils();
        halfBlinkAnimation = animationUtils.loadAnimation(this, R.anim.half_blink_once);
        blinkAnimation = animationUtils.loadAnimation(this, R.anim.blink_once);
        resendCodeButton = (CustomFontTextView) findViewById(R.id.resendCodeBtn);
        resendCodeButton.setOnClickListener(this);
        pinCode1 = (EditText) findViewById(R.id.txtCode);
        pinCode2 = (EditText) findViewById(R.id.txtCode2);
        pinCode3 = (EditText) findViewById(R.id.txtCode3);
        pinCode4 = (EditText) findViewById(R.id.txtCode4);
        // Caps the first PIN box at one character, so a paste or a fast second key press cannot
        // push two characters into it.
        pinCode1.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
        pinCode1.setOnClickListener(this);
        // Each change to the first PIN box restarts the idle timeout, restyles the submit button
        // according to whether all four PIN boxes hold one character, and moves focus on to box 2
        // once this box is filled.
        pinCode1.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (pinCode1.getText() != null &&
                        pinCode2.getText() != null &&
                        pinCode3.getText() != null &&
                        pinCode4.getText() != null) {
                    // stopTimeout removes the pending Runnable and resets the chat icon, and
                    // startTimeout posts it again, so the idle window is counted from the last
                    // keystroke; with countDownTime at 20000, the resend button shows 20 seconds
                    // after the last edit.
                    stopTimeout();
                    startTimeout();
                    if (pinCode1.getText().length() == 1 &&
                            pinCode2.getText().length() == 1 &&
                            pinCode3.getText().length() == 1 &&
                            pinCode4.getText().length() == 1) {
                        // With the row full, focus is cleared and the cursor hidden so the
                        // keyboard can close; tapping box 1 later goes through onClick, which
                        // shows the cursor again.
                        pinCode1.clearFocus();
                        pinCode1.setCursorVisible(false);
                        hideKeyboardFor(MerchantLoginWithPINAndPWActivity.this);
                        // The blue drawable only shows that the PIN row is full. The button stays
                        // enabled either way, and its click handler checks the lengths again.
                        submitButton.setBackground(ContextCompat.getDrawable(MerchantLoginWithPINAndPWActivity.this, R.drawable.round_button_blue));
                    } else {
                        if (delayHandler != null) {
                            delayHandler.removeCallbacks(null);
                        }
                        submitButton.setBackground(ContextCompat.getDrawable(MerchantLoginWithPINAndPWActivity.this, R.drawable.inactive_round_button_blue));
                    }
                    // Moves on only when the box gained a character. Clearing it, for example
                    // through setText(""), leaves the length at 0 and focus stays put.
                    if (pinCode1.getText().length() == 1) {
                        pinCode2.requestFocus();
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // When a PIN box gains focus it gets the focused background and the other three are styled
        // by whether they hold text; when it loses focus only its own background is updated. The
        // same pattern repeats for each box in both rows.
        pinCode1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    pinBackground1.setBackground(getResources().getDrawable(R.drawable.background_otp_focused));
                    if (pinCode2.getText().toString().length() != 0) {
                        pinBackground2.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        pinBackground2.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (pinCode3.getText().toString().length() != 0) {
                        pinBackground3.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        pinBackground3.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (pinCode4.getText().toString().length() != 0) {
                        pinBackground4.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        pinBackground4.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                } else {
                    if (pinCode1.getText().length() != 0) {
                        pinBackground1.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        pinBackground1.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                }
            }
        });
        pinCode2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    pinBackground2.setBackground(getResources().getDrawable(R.drawable.background_otp_focused));
                    if (pinCode1.getText().toString().length() != 0) {
                        pinBackground1.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        pinBackground1.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (pinCode3.getText().toString().length() != 0) {
                        pinBackground3.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        pinBackground3.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (pinCode4.getText().toString().length() != 0) {
                        pinBackground4.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        pinBackground4.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                } else {
                    if (pinCode2.getText().length() != 0) {
                        pinBackground2.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        pinBackground2.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                }
            }
        });
        pinCode3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    pinBackground3.setBackground(getResources().getDrawable(R.drawable.background_otp_focused));
                    if (pinCode1.getText().toString().length() != 0) {
                        pinBackground1.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        pinBackground1.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (pinCode2.getText().toString().length() != 0) {
                        pinBackground2.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        pinBackground2.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (pinCode4.getText().toString().length() != 0) {
                        pinBackground4.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        pinBackground4.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                } else {
                    if (pinCode3.getText().length() != 0) {
                        pinBackground3.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        pinBackground3.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                }
            }
        });
        pinCode4.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    pinBackground4.setBackground(getResources().getDrawable(R.drawable.background_otp_focused));
                    if (pinCode1.getText().toString().length() != 0) {
                        pinBackground1.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        pinBackground1.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (pinCode2.getText().toString().length() != 0) {
                        pinBackground2.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        pinBackground2.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (pinCode3.getText().toString().length() != 0) {
                        pinBackground3.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        pinBackground3.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                } else {
                    if (pinCode4.getText().length() != 0) {
                        pinBackground4.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        pinBackground4.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                }
            }
        });
        // Same as the first box's watcher, moving forward to box 3 when filled. Its
        // afterTextChanged also moves focus back to box 1 when this box becomes empty, so deleting
        // steps backwards through the row.
        pinCode2.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (pinCode1.getText() != null &&
                        pinCode2.getText() != null &&
                        pinCode3.getText() != null &&
                        pinCode4.getText() != null) {
                    stopTimeout();
                    startTimeout();
                    if (pinCode1.getText().length() == 1 &&
                            pinCode2.getText().length() == 1 &&
                            pinCode3.getText().length() == 1 &&
                            pinCode4.getText().length() == 1) {
                        pinCode2.clearFocus();
                        pinCode2.setCursorVisible(false);
                        hideKeyboardFor(MerchantLoginWithPINAndPWActivity.this);
                        submitButton.setBackground(ContextCompat.getDrawable(MerchantLoginWithPINAndPWActivity.this, R.drawable.round_button_blue));
                    } else {
                        if (delayHandler != null) {
                            delayHandler.removeCallbacks(null);
                        }
                        submitButton.setBackground(ContextCompat.getDrawable(MerchantLoginWithPINAndPWActivity.this, R.drawable.inactive_round_button_blue));
                    }
                    if (pinCode2.getText().length() == 1) {
                        pinCode3.requestFocus();
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Handles deleting the character inside this box. Pressing delete in a box that is
                // already empty changes no text, so that case is caught by the key listener set
                // later in initViews.
                if (pinCode2.getText().length() < 1) {
                    pinCode1.requestFocus();
                }
            }
        });
        // Same handling for the third PIN box: filling it moves focus to box 4, and emptying it
        // moves focus back to box 2.
        pinCode3.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (pinCode1.getText() != null &&
                        pinCode2.getText() != null &&
                        pinCode3.getText() != null &&
                        pinCode4.getText() != null) {
                    stopTimeout();
                    startTimeout();
                    if (pinCode1.getText().length() == 1 &&
                            pinCode2.getText().length() == 1 &&
                            pinCode3.getText().length() == 1 &&
                            pinCode4.getText().length() == 1) {
                        pinCode3.clearFocus();
                        pinCode3.setCursorVisible(false);
                        hideKeyboardFor(MerchantLoginWithPINAndPWActivity.this);
                        submitButton.setBackground(ContextCompat.getDrawable(MerchantLoginWithPINAndPWActivity.this, R.drawable.round_button_blue));
                    } else {
                        if (delayHandler != null) {
                            delayHandler.removeCallbacks(null);
                        }
                        submitButton.setBackground(ContextCompat.getDrawable(MerchantLoginWithPINAndPWActivity.this, R.drawable.inactive_round_button_blue));
                    }
                    if (pinCode3.getText().length() == 1) {
                        pinCode4.requestFocus();
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (pinCode3.getText().length() < 1) {
                    pinCode2.requestFocus();
                }
            }
        });
        // The fourth PIN box ends the PIN row. When all four PIN boxes are filled it either jumps
        // to the password row or, if the password is already complete, submits straight away.
        pinCode4.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                if (pinCode1.getText() != null &&
                        pinCode2.getText() != null &&
                        pinCode3.getText() != null &&
                        pinCode4.getText() != null) {
                    stopTimeout();
                    startTimeout();
                    if (pinCode1.getText().length() == 1 &&
                            pinCode2.getText().length() == 1 &&
                            pinCode3.getText().length() == 1 &&
                            pinCode4.getText().length() == 1) {
                        // The watcher already runs on the main thread, and runOnUiThread runs its
                        // Runnable at once in that case, so the boxes are read in their current
                        // state.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String code = pinCode1.getText().toString()
                                        + pinCode2.getText().toString()
                                        + pinCode3.getText().toString()
                                        + pinCode4.getText().toString();
                                String passwordCodeValue = passwordCode1.getText().toString()
                                        + passwordCode2.getText().toString()
                                        + passwordCode3.getText().toString()
                                        + passwordCode4.getText().toString();
                                // With a length of 4, a PIN of "1234" and an empty password give
                                // lengths 4 and 0, so focus moves to the first password box
                                // instead of submitting.
                                if (code.length() != verificationCodeLength || passwordCodeValue.length() != verificationCodeLength) {
                                    passwordCode1.requestFocus();
                                } else {
                                    pinCode4.clearFocus();
                                    pinCode4.setCursorVisible(false);
                                    hideKeyboardFor(MerchantLoginWithPINAndPWActivity.this);
                                    submitButton.setBackground(ContextCompat.getDrawable(MerchantLoginWithPINAndPWActivity.this, R.drawable.round_button_blue));
                                    // Disables the submit button and shows the spinner before the
                                    // request is queued; if there is no network, submitLogin hides
                                    // the spinner again.
                                    showLoading();
                                    // Send the PIN and password for verification
                                    submitLogin(phoneNumber, emailAddress, verificationSecret, code, passwordCodeValue);
                                }
                            }
                        });
                    } else {
                        if (delayHandler != null) {
                            delayHandler.removeCallbacks(null);
                        }
                        // Reached when any PIN box is empty, and marks the button as inactive.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                submitButton.setBackground(ContextCompat.getDrawable(MerchantLoginWithPINAndPWActivity.this, R.drawable.inactive_round_button_blue));
                            }
                        });
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Emptying the last PIN box moves focus back to box 3, in the same way as the
                // middle boxes.
                if (pinCode4.getText().length() < 1) {
                    pinCode3.requestFocus();
                }
            }
        });
        // Catches the delete key in a box that is already empty, where no text change fires, and
        // moves focus to the previous box. Returning false lets the EditText still handle the key
        // itself.
        pinCode4.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL && pinCode4.getText().length() < 1) {
                    pinCode3.requestFocus();
                }
                return false;
            }
        });
        pinCode3.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL && pinCode3.getText().length() < 1) {
                    pinCode2.requestFocus();
                }
                return false;
            }
        });
        pinCode2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL && pinCode2.getText().length() < 1) {
                    pinCode1.requestFocus();
                }
                return false;
            }
        });
        // The password row repeats the PIN row's wiring: a length cap on box 1, watchers that step
        // focus forward and backward, focus styling and delete-key listeners.
        passwordCode1 = (EditText) findViewById(R.id.txtCodePw);
        passwordCode2 = (EditText) findViewById(R.id.txtCode2Pw);
        passwordCode3 = (EditText) findViewById(R.id.txtCode3Pw);
        passwordCode4 = (EditText) findViewById(R.id.txtCode4Pw);
        passwordCode1.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
        passwordCode1.setOnClickListener(this);
        // The completeness check in the password watchers looks only at the four password boxes,
        // so the button can turn active while the PIN row is still partly empty.
        passwordCode1.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (passwordCode1.getText() != null &&
                        passwordCode2.getText() != null &&
                        passwordCode3.getText() != null &&
                        passwordCode4.getText() != null) {
                    stopTimeout();
                    startTimeout();
                    if (passwordCode1.getText().length() == 1 &&
                            passwordCode2.getText().length() == 1 &&
                            passwordCode3.getText().length() == 1 &&
                            passwordCode4.getText().length() == 1) {
                        passwordCode1.clearFocus();
                        passwordCode1.setCursorVisible(false);
                        hideKeyboardFor(MerchantLoginWithPINAndPWActivity.this);
                        submitButton.setBackground(ContextCompat.getDrawable(MerchantLoginWithPINAndPWActivity.this, R.drawable.round_button_blue));
                    } else {
                        if (delayHandler != null) {
                            delayHandler.removeCallbacks(null);
                        }
                        submitButton.setBackground(ContextCompat.getDrawable(MerchantLoginWithPINAndPWActivity.this, R.drawable.inactive_round_button_blue));
                    }
                    // Moves to password box 2 once this box holds its character.
                    if (passwordCode1.getText().length() == 1) {
                        passwordCode2.requestFocus();
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        passwordCode1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    passwordBackground1.setBackground(getResources().getDrawable(R.drawable.background_otp_focused));
                    if (passwordCode2.getText().toString().length() != 0) {
                        passwordBackground2.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        passwordBackground2.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (passwordCode3.getText().toString().length() != 0) {
                        passwordBackground3.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        passwordBackground3.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (passwordCode4.getText().toString().length() != 0) {
                        passwordBackground4.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        passwordBackground4.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                } else {
                    if (passwordCode1.getText().length() != 0) {
                        passwordBackground1.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        passwordBackground1.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                }
            }
        });
        passwordCode2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    passwordBackground2.setBackground(getResources().getDrawable(R.drawable.background_otp_focused));
                    if (passwordCode1.getText().toString().length() != 0) {
                        passwordBackground1.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        passwordBackground1.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (passwordCode3.getText().toString().length() != 0) {
                        passwordBackground3.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        passwordBackground3.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (passwordCode4.getText().toString().length() != 0) {
                        passwordBackground4.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        passwordBackground4.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                } else {
                    if (passwordCode2.getText().length() != 0) {
                        passwordBackground2.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        passwordBackground2.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                }
            }
        });
        passwordCode3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    passwordBackground3.setBackground(getResources().getDrawable(R.drawable.background_otp_focused));
                    if (passwordCode1.getText().toString().length() != 0) {
                        passwordBackground1.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        passwordBackground1.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (passwordCode2.getText().toString().length() != 0) {
                        passwordBackground2.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        passwordBackground2.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (passwordCode4.getText().toString().length() != 0) {
                        passwordBackground4.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        passwordBackground4.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                } else {
                    if (passwordCode3.getText().length() != 0) {
                        passwordBackground3.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        passwordBackground3.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                }
            }
        });
        passwordCode4.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    passwordBackground4.setBackground(getResources().getDrawable(R.drawable.background_otp_focused));
                    if (passwordCode1.getText().toString().length() != 0) {
                        passwordBackground1.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        passwordBackground1.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (passwordCode2.getText().toString().length() != 0) {
                        passwordBackground2.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        passwordBackground2.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (passwordCode3.getText().toString().length() != 0) {
                        passwordBackground3.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        passwordBackground3.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                } else {
                    if (passwordCode4.getText().length() != 0) {
                        passwordBackground4.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        passwordBackground4.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                }
            }
        });
        // Filling the second password box moves focus to box 3; emptying it moves focus back to
        // box 1.
        passwordCode2.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (passwordCode1.getText() != null &&
                        passwordCode2.getText() != null &&
                        passwordCode3.getText() != null &&
                        passwordCode4.getText() != null) {
                    stopTimeout();
                    startTimeout();
                    if (passwordCode1.getText().length() == 1 &&
                            passwordCode2.getText().length() == 1 &&
                            passwordCode3.getText().length() == 1 &&
                            passwordCode4.getText().length() == 1) {
                        passwordCode2.clearFocus();
                        passwordCode2.setCursorVisible(false);
                        hideKeyboardFor(MerchantLoginWithPINAndPWActivity.this);
                        submitButton.setBackground(ContextCompat.getDrawable(MerchantLoginWithPINAndPWActivity.this, R.drawable.round_button_blue));
                    } else {
                        if (delayHandler != null) {
                            delayHandler.removeCallbacks(null);
                        }
                        submitButton.setBackground(ContextCompat.getDrawable(MerchantLoginWithPINAndPWActivity.this, R.drawable.inactive_round_button_blue));
                    }
                    if (passwordCode2.getText().length() == 1) {
                        passwordCode3.requestFocus();
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (passwordCode2.getText().length() < 1) {
                    passwordCode1.requestFocus();
                }
            }
        });
        // Filling the third password box moves focus to box 4; emptying it moves focus back to box
        // 2.
        passwordCode3.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (passwordCode1.getText() != null &&
                        passwordCode2.getText() != null &&
                        passwordCode3.getText() != null &&
                        passwordCode4.getText() != null) {
                    stopTimeout();
                    startTimeout();
                    if (passwordCode1.getText().length() == 1 &&
                            passwordCode2.getText().length() == 1 &&
                            passwordCode3.getText().length() == 1 &&
                            passwordCode4.getText().length() == 1) {
                        passwordCode3.clearFocus();
                        passwordCode3.setCursorVisible(false);
                        hideKeyboardFor(MerchantLoginWithPINAndPWActivity.this);
                        submitButton.setBackground(ContextCompat.getDrawable(MerchantLoginWithPINAndPWActivity.this, R.drawable.round_button_blue));
                    } else {
                        if (delayHandler != null) {
                            delayHandler.removeCallbacks(null);
                        }
                        submitButton.setBackground(ContextCompat.getDrawable(MerchantLoginWithPINAndPWActivity.this, R.drawable.inactive_round_button_blue));
                    }
                    if (passwordCode3.getText().length() == 1) {
                        passwordCode4.requestFocus();
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (passwordCode3.getText().length() < 1) {
                    passwordCode2.requestFocus();
                }
            }
        });
        // The last password box submits on its own when both rows are full. Unlike the last PIN
        // box, it does not move focus when the PIN is incomplete; it only hides the keyboard and
        // waits.
        passwordCode4.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                if (passwordCode1.getText() != null &&
                        passwordCode2.getText() != null &&
                        passwordCode3.getText() != null &&
                        passwordCode4.getText() != null) {
                    stopTimeout();
                    startTimeout();
                    if (passwordCode1.getText().length() == 1 &&
                            passwordCode2.getText().length() == 1 &&
                            passwordCode3.getText().length() == 1 &&
                            passwordCode4.getText().length() == 1) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Focus is cleared and the keyboard hidden before the lengths are
                                // checked, so the row looks finished even if the PIN row then
                                // turns out to be short.
                                passwordCode4.clearFocus();
                                passwordCode4.setCursorVisible(false);
                                hideKeyboardFor(MerchantLoginWithPINAndPWActivity.this);
                                submitButton.setBackground(ContextCompat.getDrawable(MerchantLoginWithPINAndPWActivity.this, R.drawable.round_button_blue));
                                String code = pinCode1.getText().toString()
                                        + pinCode2.getText().toString()
                                        + pinCode3.getText().toString()
                                        + pinCode4.getText().toString();
                                String passwordCodeValue = passwordCode1.getText().toString()
                                        + passwordCode2.getText().toString()
                                        + passwordCode3.getText().toString()
                                        + passwordCode4.getText().toString();
                                // Both joined strings must match the configured length, for
                                // example 4 and 4; if either is short, nothing is sent and the
                                // spinner stays hidden.
                                if (passwordCodeValue.length() == verificationCodeLength && code.length() == verificationCodeLength) {
                                    showLoading();
                                    // Send the PIN and password for verification
                                    submitLogin(phoneNumber, emailAddress, verificationSecret, code, passwordCodeValue);
                                }
                            }
                        });
                    } else {
                        if (delayHandler != null) {
                            delayHandler.removeCallbacks(null);
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                submitButton.setBackground(ContextCompat.getDrawable(MerchantLoginWithPINAndPWActivity.this, R.drawable.inactive_round_button_blue));
                            }
                        });
                    }
                    // Hides the keyboard again whenever this box holds a character, including when
                    // the other row is still incomplete.
                    if (passwordCode4.getText().length() == 1) {
                        hideKeyboardFor(MerchantLoginWithPINAndPWActivity.this);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Emptying the last password box moves focus back to box 3.
                if (passwordCode4.getText().length() < 1) {
                    passwordCode3.requestFocus();
                }
            }
        });
        // Key listeners for the password row match the PIN row: delete in an empty box steps back
        // one box, and the key is not consumed.
        passwordCode4.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL && passwordCode4.getText().length() < 1) {
                    passwordCode3.requestFocus();
                }
                return false;
            }
        });
        passwordCode3.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL && passwordCode3.getText().length() < 1) {
                    passwordCode2.requestFocus();
                }
                return false;
            }
        });
        passwordCode2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL && passwordCode2.getText().length() < 1) {
                    passwordCode1.requestFocus();
                }
                return false;
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isCodeComplete covers only the PIN. The password length is checked after the
                // spinner is shown, and submission needs both lengths to match; otherwise the
                // button is given back with the invalid-code snackbar.
                if (isCodeComplete()) {
                    // The same in-order join as the watchers; boxes "5", "0", "0", "1" give
                    // "5001", which is then compared with verificationCodeLength.
                    String code = pinCode1.getText().toString() +
                            pinCode2.getText().toString() +
                            pinCode3.getText().toString() +
                            pinCode4.getText().toString();
                    String passwordCodeValue = passwordCode1.getText().toString() +
                            passwordCode2.getText().toString() +
                            passwordCode3.getText().toString() +
                            passwordCode4.getText().toString();
                    showLoading();
                    if (code.length() == verificationCodeLength && passwordCodeValue.length() == verificationCodeLength) {
                        // Send the PIN and password for verification
                        submitLogin(phoneNumber, emailAddress, verificationSecret, code, passwordCodeValue);
                    } else {
                        hideLoading();
                        showSnackbar(submitButton, getResources().getString(R.string.entered_invalid_code));
                    }
                } else {
                    hideLoading();
                    showSnackbar(submitButton, getResources().getString(R.string.entered_invalid_code));
                }
            }
        });
        // Show keyboard
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Focus is requested before showSoftInput because the input method attaches to the
                // focused view. SHOW_IMPLICIT is only a hint, so the keyboard may still not appear
                // on some devices.
                pinCode1.requestFocus();
                inputMethodManager = (InputMethodManager) pinCode1.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.showSoftInput(pinCode1, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }

    /**
     * True only when the joined PIN length equals verificationCodeLength; the password is not
     * looked at. With a length of 4, boxes "1", "2", "", "4" join to "124", so the result is
     * false.
     */
    private boolean isCodeComplete() {
        if (pinCode1.getText() != null &&
                pinCode2.getText() != null &&
                pinCode3.getText() != null &&
                pinCode4.getText() != null) {
            String code = pinCode1.getText().toString() +
                    pinCode2.getText().toString() +
                    pinCode3.getText().toString() +
                    pinCode4.getText().toString();
            if (code.length() == verificationCodeLength)
                return true;
        }
        return false;
    }

    /**
     * Runs after a returning-user verify result. It reads both rows again from the boxes rather
     * than reusing the submitted values, so the boxes must not be cleared before this call. It
     * queues an OauthLoginTask with the phone number, the password, the PIN and the current
     * verificationSecret.
     */
    private void sendVerifyRequest() {
        String password = passwordCode1.getText().toString() +
                passwordCode2.getText().toString() +
                passwordCode3.getText().toString() +
                passwordCode4.getText().toString();
        String pin = pinCode1.getText().toString() +
                pinCode2.getText().toString() +
                pinCode3.getText().toString() +
                pinCode4.getText().toString();
        requestManager.addJobInBackground(new OauthLoginTask(phoneNumber, password, Boolean.FALSE, pin, verificationSecret));
        Log.d(TAG, "Verify request queued");
    }

    /**
     * Restores the normal help icon and stops its animation. stopTimeout calls this on every
     * keystroke, so typing always cancels the red blink.
     */
    private void stopChatIconBlink() {
        chatButton.setBackground(getResources().getDrawable(R.drawable.ic_help));
        chatButton.clearAnimation();
    }

    /**
     * Switches to the red help icon and runs the half-blink animation. It is started by the idle
     * timeout and by the end of a resend countdown.
     */
    private void startChatIconBlink() {
        chatButton.setBackground(getResources().getDrawable(R.drawable.ic_help_red));
        chatButton.startAnimation(halfBlinkAnimation);
    }

    /**
     * With attempts left, hides the resend and back controls, shows the please-wait panel, and
     * ticks every 1000 ms for countDownTime ms before giving the controls back and blinking the
     * help icon. With zero or fewer attempts, only the resend button is shown and no timer starts.
     */
    private void startCountDown() {
        if (remainingAttempts > 0) {
            resendCodeButton.setVisibility(View.INVISIBLE);
            pleaseWaitLayout.setVisibility(View.VISIBLE);
            backLayout.setVisibility(View.GONE);
            countDownTimer = new CountDownTimer(countDownTime, 1000) {
                @Override
                public void onFinish() {
                    resendCodeButton.setVisibility(View.VISIBLE);
                    backLayout.setVisibility(View.VISIBLE);
                    startChatIconBlink();
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    // Splits the remaining time into minutes and seconds; 75000 ms gives minutes 1
                    // and seconds 15, formatted as "01 15", while 20000 ms gives minutes 0 and the
                    // two-digit "20".
                    long minutes = (millisUntilFinished / 60000) % 60;
                    long seconds = (millisUntilFinished / 1000) % 60;
                    String timer;
                    if (minutes > 0) {
                        timer = String.format("%02d", minutes) + " "
                                + String.format("%02d", seconds);
                    } else {
                        timer = String.format("%02d", seconds);
                    }
                }
            }.start();
        } else {
            resendCodeButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A disabled button delivers no clicks, so showing the spinner also blocks a second submit
     * until hideLoading runs.
     */
    private void showLoading() {
        spinner.setVisibility(View.VISIBLE);
        submitButton.setEnabled(false);
    }

    /**
     * Cancels any running timer before controls are restored. The register handler calls this
     * right before startCountDown, so a new timer never runs alongside an old one.
     */
    private void stopCountDown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        resendCodeButton.setVisibility(View.VISIBLE);
        resendCodeButton.clearAnimation();
        backLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Called on every failure path so the merchant can submit again; the successful login chain
     * leaves the spinner showing until the push-token result arrives.
     */
    private void hideLoading() {
        spinner.setVisibility(View.GONE);
        submitButton.setEnabled(true);
    }

    /**
     * With no connection, the spinner is hidden and a snackbar shown; with a connection the
     * spinner stays visible while the push-token job runs.
     */
    private void updatePushToken(String pushTokenId) {
        if (isNetworkConnected()) {
            requestManager.addJobInBackground(new PushTokenTask(pushTokenId));
        } else {
            hideLoading();
            showSnackbar(pinCode1, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Reads the push user id from OneSignal when called, not when the screen opened. VerifyWebJob
     * takes the code before the secret, the reverse of this method's own parameter order, so
     * callers and this call must keep that order in step. Offline, it hides the spinner and shows
     * a snackbar instead of queuing.
     */
    private void submitLogin(String phoneNumber, String emailAddress, String verificationSecret, String verificationCode, String password) {
        if (isNetworkConnected()) {
            hideKeyboardFor(this);
            String pushToken = OneSignal.getPermissionSubscriptionState().getSubscriptionStatus().getUserId();
            requestManager.addJobInBackground(new VerifyWebJob(phoneNumber, emailAddress, verificationCode, verificationSecret, affiliationCode, pushToken, countryCode, password));
        } else {
            hideLoading();
            showSnackbar(pinCode1, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Every caller calls stopTimeout first, so at most one copy of the Runnable is pending at a
     * time.
     */
    private void startTimeout() {
        timeoutHandler.postDelayed(timeoutRunnable, countDownTime);
    }

    /**
     * The null check allows calls before createTimeoutCallbacks has run, but the chat icon is
     * reset in every case.
     */
    private void stopTimeout() {
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        }
        stopChatIconBlink();
    }

    /**
     * On SUCCESS, ignoring case, the access token is saved with a "Bearer " prefix, so a token
     * "abc" is stored as "Bearer abc". The preference writes are committed synchronously before
     * the push-token job is queued. A null status, or any status other than SUCCESS and
     * TEMPORARILY_UNAVAILABLE, shows the login-failed dialog, whose OK returns to LoginActivity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAuthWebJobCompletedEvent(AuthWebJobCompletedEvent event) {
        if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            event.getExpiresIn();
            String accessToken = event.getAccessToken();
            String refreshToken = event.getRefreshToken();
            // The leaderboard position and the affiliation code stored in onCreate are removed,
            // while the phone number and country code for this login are saved.
            prefsEditor.remove(PaymasterConstants.LEADERBOARD_POSITION);
            prefsEditor.putString(PaymasterConstants.USER_MOBILE_NUMBER, phoneNumber);
            prefsEditor.putString(PaymasterConstants.ACCESS_TOKEN, "Bearer " + accessToken);
            prefsEditor.putString(PaymasterConstants.REFRESH_TOKEN, refreshToken);
            prefsEditor.remove(PaymasterConstants.AFFILIATION_CODE);
            prefsEditor.putString(PaymasterConstants.COUNTRY_CODE, countryCode);
            prefsEditor.commit();
            updatePushToken(pushTokenId);
        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
            hideLoading();
            showSnackbar(pinCode1, getString(R.string.currently_offline));
        } else {
            hideLoading();
            showErrorDialog(this, null, getString(R.string.login_failed), getResources().getString(R.string.ok), null, new SecondaryActionListener() {
                @Override
                public void onPrimary() {
                    Intent i = new Intent(MerchantLoginWithPINAndPWActivity.this, LoginActivity.class);
                    startActivity(i);
                    finish();
                }

                @Override
                public void onSecondary() {

                }
            }, false);
        }
    }

    /**
     * The base class handles back first, then LoginActivity is started with the temporary mobile
     * number from preferences and the affiliation code so that screen can be refilled. Tapping the
     * back layout also routes here.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent(this, LoginActivity.class);
        String mobileNumber = prefs.getString(PaymasterConstants.USER_MOBILE_NUMBER_TEMP, "");
        intent.putExtra(PaymasterConstants.USER_MOBILE_NUMBER, mobileNumber);
        intent.putExtra(PaymasterConstants.AFFILIATION_CODE, affiliationCode);
        startActivity(intent);
        finish();
    }

    /**
     * Handles clicks from views registered with this activity. The box cases bring the cursor
     * back, which the watchers hide once a row is complete.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnOk:
                // Submits without calling showLoading first, and does nothing when only the
                // password length is wrong, unlike the submit button's own listener.
                if (isCodeComplete()) {
                    String code = pinCode1.getText().toString() +
                            pinCode2.getText().toString() +
                            pinCode3.getText().toString() +
                            pinCode4.getText().toString();
                    String passwordCodeValue = passwordCode1.getText().toString() +
                            passwordCode2.getText().toString() +
                            passwordCode3.getText().toString() +
                            passwordCode4.getText().toString();
                    if (code.length() == verificationCodeLength && passwordCodeValue.length() == verificationCodeLength) {
                        // Send the PIN and password for verification
                        submitLogin(phoneNumber, emailAddress, verificationSecret, code, passwordCodeValue);
                    }
                } else
                    showSnackbar(submitButton, getResources().getString(R.string.entered_invalid_code));
                break;
            case R.id.txtCode:
                pinCode1.requestFocus();
                pinCode1.setCursorVisible(true);
                break;
            case R.id.txtCode2:
                pinCode2.requestFocus();
                pinCode2.setCursorVisible(true);
                break;
            case R.id.txtCode3:
                pinCode3.requestFocus();
                pinCode3.setCursorVisible(true);
                break;
            case R.id.txtCode4:
                pinCode4.requestFocus();
                pinCode4.setCursorVisible(true);
                break;
            case R.id.resendCodeBtn:
                stopChatIconBlink();
                // The JSON holds the screen name and phone number; any exception from building it
                // is swallowed, so the case always goes on to open the chat link.
                try {
                    JSONObject androidEvent = new JSONObject();
                    androidEvent.put("screen", TAG);
                    androidEvent.put("mobile_number", phoneNumber);
                } catch (Exception e) {
                }
                // falls through to open the WhatsApp chat
            case R.id.ivWhatsapp:
                // Open a WhatsApp chat with the configured contact number
                String addCardContactNumber = prefs.getString("ADD_CARD_CONTACT_NUMBER", "");
                String url = "https://wa.me/" + addCardContactNumber;
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                break;
        }
    }

    /**
     * Only a SUCCESS name with a non-null JSON body opens the dashboard. The is_fresh_user extra
     * is true only when the stored preference equals USER_CREATED, ignoring case; a missing
     * preference reads as an empty string and gives false. Both failure paths hide the spinner and
     * show the default error with different suffixes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPushTokenUpdateWebJobCompletedEvent(NamedJson event) {
        if (event.getName().equals(PaymasterConstants.SUCCESS)) {
            JSONObject response = event.getJson();
            hideLoading();
            if (response != null) {
                boolean isFreshUser = prefs.getString("is_fresh_user", "").equalsIgnoreCase(PaymasterConstants.USER_CREATED);
                Intent i = new Intent(MerchantLoginWithPINAndPWActivity.this, DashboardActivity.class);
                i.putExtra("is_fresh_user", isFreshUser);
                startActivity(i);
                finish();
            } else
                showSnackbar(pinCode1, getString(R.string.default_error_message) + EXCEPTION_TAG + "004");
        } else {
            hideLoading();
            showSnackbar(pinCode1, getString(R.string.default_error_message) + EXCEPTION_TAG + "005");
        }
    }

    /**
     * On SUCCESS, ignoring case, the response body is parsed for the new secret and the attempt
     * counters, which are also saved to preferences, and the resend countdown restarts. A parse
     * failure shows the default error with suffix 001, LIMIT_EXCEEDED shows a dialog whose OK
     * closes the activity stack with finishAffinity, and any other status shows suffix 002.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRegisterUserCompletedEvent(FirstSecondPair event) {
        if (event.getFirst() != null && event.getFirst().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            hideLoading();
            // Only the first PIN box is cleared; the other boxes keep their characters.
            pinCode1.setText("");
            // PIN has been sent to the user device, countdown to resend
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(event.getSecond());
                verificationSecret = jsonObject.getString("key");
                // The same field is read twice: getInt for the countdown check and getString for
                // storage, so a body with "remainingAttempt": 3 gives the int 3 and the string
                // "3".
                remainingAttempts = jsonObject.getInt("remainingAttempt");
                prefsEditor.putString(PaymasterConstants.REMAINING_ATTEMPTS, jsonObject.getString("remainingAttempt"));
                prefsEditor.putString(PaymasterConstants.USED_ATTEMPTS, jsonObject.getString("usedAttempt"));
                prefsEditor.commit();
                stopCountDown();
                startCountDown();
            } catch (JSONException e) {
                e.printStackTrace();
                hideLoading();
                showSnackbar(pinCode1, getString(R.string.default_error_message) + EXCEPTION_TAG + "001");
            }
        } else if (event.getFirst() != null && event.getFirst().equalsIgnoreCase(PaymasterConstants.LIMIT_EXCEEDED)) {
            hideLoading();
            showErrorDialog(this, null, getString(R.string.sorry_limit_exceeded), getResources().getString(R.string.ok), null, new SecondaryActionListener() {
                @Override
                public void onPrimary() {
                    finishAffinity();
                }

                @Override
                public void onSecondary() {

                }
            }, false);
        } else if (event.getFirst() != null && event.getFirst().equalsIgnoreCase(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
            hideLoading();
            showSnackbar(pinCode1, getString(R.string.currently_offline));
        } else {
            hideLoading();
            showSnackbar(pinCode1, getString(R.string.default_error_message) + EXCEPTION_TAG + "002");
        }
    }

    /**
     * Uses EventBus's default thread mode, so it runs on whichever thread posts the message rather
     * than the main thread.
     */
    @Subscribe
    public void onSmsReceivedEvent(final SmsReceivedMessage message) {
        message.fetch();
        throw null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, including those in initViews.
        setContentView(R.layout.activity_merchant_verify_pin_and_pw);
        // Create the idle-timeout handler before initViews installs the text watchers. Every
        // watcher calls startTimeout, which posts to timeoutHandler without a null check, so any
        // text change before this call would fail.
        createTimeoutCallbacks();
        // Gives affiliationCode a non-null starting value, which the Intent extra then replaces.
        affiliationCode = "";
        backLayout = (LinearLayout) findViewById(R.id.backLl);
        backLayout.setEnabled(true);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        if (getIntent() != null) {
            verificationSecret = getIntent().getStringExtra(PaymasterConstants.VERIFICATION_SECRET);
            // The REMAINING_ATTEMPTS extra must hold a decimal integer string; if it is missing or
            // holds other text, Integer.parseInt throws and onCreate fails.
            remainingAttempts = Integer.parseInt(getIntent().getStringExtra(PaymasterConstants.REMAINING_ATTEMPTS));
            phoneNumber = getIntent().getStringExtra(PaymasterConstants.PHONE_NUMBER);
            emailAddress = getIntent().getStringExtra(PaymasterConstants.EMAIL_ADDRESS);
            pushTokenId = getIntent().getStringExtra(PaymasterConstants.PUSH_TOKEN_ID);
            affiliationCode = getIntent().getStringExtra(PaymasterConstants.AFFILIATION_CODE);
            countryCode = getIntent().getStringExtra(PaymasterConstants.COUNTRY_CODE);
        }
        // Staged on the shared editor and written by the commit at the end of onCreate, together
        // with the verification-ongoing flag.
        prefsEditor.putString(PaymasterConstants.AFFILIATION_CODE, affiliationCode);
        // Both values come from preferences, falling back to 20000 ms and 4 characters when the
        // keys are absent, which is also their state after a returning-user result removes them.
        countDownTime = prefs.getInt(PaymasterConstants.COUNT_DOWN_TIME, 20000);
        verificationCodeLength = prefs.getInt(PaymasterConstants.VERIFICATION_CODE_LENGTH, 4);
        otpSentToText = findViewById(R.id.otpSentToTv);
        // Shows the country code and the phone number separated by one space; either part prints
        // as "null" if its extra was missing.
        otpSentToText.setText(countryCode + " " + phoneNumber);
        // Runs after the Intent values and preference lengths are loaded, because the title text
        // and the submit checks use them.
        initViews();
        resendCodeButton.setVisibility(View.VISIBLE);
        backLayout.setVisibility(View.VISIBLE);
        // Marks verification as in progress; the returning-user branch of onVerifyCompletedEvent
        // removes this key again.
        prefsEditor.putBoolean("is_otp_verification_ongoing", true);
        prefsEditor.commit();
    }

    @Override
    public View onCreateView(View parent, String name, Context context,
                             AttributeSet attrs) {
        // Passes straight through to the base implementation.
        View v = super.onCreateView(parent, name, context, attrs);
        return v;
    }

    @Override
    protected void onDestroy() {
        // Cancels the countdown and any pending idle timeout so neither callback touches views
        // after the activity is destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if(timeoutHandler != null) {
            stopTimeout();
        }
        super.onDestroy();
    }

    /**
     * RETURNING_USER saves the number, the fresh-user value and the country code, removes the
     * temporary verification keys, commits, and then queues the login task, leaving the spinner
     * on. Every other branch hides the spinner and shows a message or dialog, except the blocked
     * case, which opens UserBlockedActivity and finishes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVerifyCompletedEvent(ValueHolderWithSeed event) {
        if (event.getValue().equalsIgnoreCase(PaymasterConstants.RETURNING_USER)) {
            prefsEditor.putString(PaymasterConstants.USER_MOBILE_NUMBER, phoneNumber);
            prefsEditor.putString("is_fresh_user", event.getValue());
            prefsEditor.putString(PaymasterConstants.COUNTRY_CODE, countryCode);
            prefsEditor.remove("is_otp_verification_ongoing");
            prefsEditor.remove(PaymasterConstants.VERIFICATION_SECRET_TEMP);
            prefsEditor.remove(PaymasterConstants.USER_MOBILE_NUMBER_TEMP);
            // Removing the stored code length and countdown time sends any later verification
            // screen back to the 4-character and 20000 ms defaults.
            prefsEditor.remove(PaymasterConstants.VERIFICATION_CODE_LENGTH);
            prefsEditor.remove(PaymasterConstants.COUNT_DOWN_TIME);
            prefsEditor.remove(PaymasterConstants.REMAINING_ATTEMPTS);
            prefsEditor.remove(PaymasterConstants.USED_ATTEMPTS);
            prefsEditor.commit();
            // Runs after the commit so the task is queued only once the preferences above are
            // written; it reads the PIN and password from the boxes, which this branch leaves
            // filled.
            sendVerifyRequest();
        } else if (event.getValue().equalsIgnoreCase(PaymasterConstants.INVALID_PIN)) {
            hideLoading();
            showErrorDialog(MerchantLoginWithPINAndPWActivity.this, null, getString(R.string.entered_invalid_code), getResources().getString(R.string.ok), null, new SecondaryActionListener() {
                @Override
                public void onPrimary() {
                    // Clearing each box fires its watcher, which restarts the idle timeout, greys
                    // out the button and moves focus backwards; focus is requested on the first
                    // PIN box last so it ends there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pinCode1.setText("");
                            pinCode2.setText("");
                            pinCode3.setText("");
                            pinCode4.setText("");
                            passwordCode1.setText("");
                            passwordCode2.setText("");
                            passwordCode3.setText("");
                            passwordCode4.setText("");
                            inputMethodManager = (InputMethodManager) pinCode1.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (inputMethodManager != null) {
                                inputMethodManager.showSoftInput(pinCode1, InputMethodManager.SHOW_IMPLICIT);
                            }
                            pinCode1.requestFocus();
                        }
                    });
                }

                @Override
                public void onSecondary() {

                }
            }, false);
        } else if(event.getValue() != null && event.getValue().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
            hideLoading();
            Intent i = new Intent(MerchantLoginWithPINAndPWActivity.this, UserBlockedActivity.class);
            startActivity(i);
            finish();
        } else if(event.getValue() != null && event.getValue().equalsIgnoreCase(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
            hideLoading();
            showSnackbar(pinCode1, getString(R.string.currently_offline));
        } else if(event.getValue() != null && event.getValue().equalsIgnoreCase(PaymasterConstants.MAX_ATTEMPT_EXCEEDED)) {
            hideLoading();
            // Passes no listener, so the dialog's button only dismisses it and the merchant stays
            // on this screen.
            showErrorDialog(MerchantLoginWithPINAndPWActivity.this, null, getString(R.string.sorry_limit_exceeded), getResources().getString(R.string.ok), null, null, false);
        } else if(event.getValue() != null && event.getValue().equalsIgnoreCase("invalid_friend")) {
            hideLoading();
            showErrorDialog(MerchantLoginWithPINAndPWActivity.this, null, getString(R.string.invalid_friend_message), getResources().getString(R.string.ok), null, null, false);
        } else if(event.getValue() != null && event.getValue().equalsIgnoreCase(PaymasterConstants.INVALID_PASSWORD)) {
            hideLoading();
            // An invalid password clears both rows, not just the password row, and puts focus back
            // on the first PIN box so the whole entry is typed again.
            showErrorDialog(MerchantLoginWithPINAndPWActivity.this, null, getString(R.string.invalid_account_password), getResources().getString(R.string.ok), null, new SecondaryActionListener() {
                @Override
                public void onPrimary() {
                    pinCode1.setText("");
                    pinCode2.setText("");
                    pinCode3.setText("");
                    pinCode4.setText("");
                    passwordCode1.setText("");
                    passwordCode2.setText("");
                    passwordCode3.setText("");
                    passwordCode4.setText("");
                    inputMethodManager = (InputMethodManager) pinCode1.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null) {
                        inputMethodManager.showSoftInput(pinCode1, InputMethodManager.SHOW_IMPLICIT);
                    }
                    pinCode1.requestFocus();
                }

                @Override
                public void onSecondary() {

                }
            }, false);
        } else {
            hideLoading();
            showErrorDialog(MerchantLoginWithPINAndPWActivity.this, null, getString(R.string.sorry_please_try_again), getResources().getString(R.string.ok), null, null, false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // EventBus throws if an already registered subscriber registers again, hence the
        // isRegistered check before register.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onStop() {
        // Unregistering here means results posted while the activity is stopped are not delivered
        // to these handlers.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onUserInteraction() {
        // Passes straight through to the base implementation and adds no behaviour of its own.
        super.onUserInteraction();
    }
}
