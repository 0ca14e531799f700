/*
 * Runs the screen where the user types a one-time code into four single-character boxes and then
 * moves on to the password screen or, through background jobs, to the dashboard. Text watchers
 * chain focus between the boxes, restart an idle timeout on every edit and submit automatically
 * once the fourth box completes the code. Results of background work arrive as EventBus events on
 * the main thread; the handlers update the inherited prefs and prefsEditor, refresh the secret and
 * attempt counts, or navigate away. onCreate must build the timeout handler before initViews, and
 * EventBus registration follows onStart and onStop.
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

import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.data.FirstSecondPair;
import com.zenvinix.mobile.podibusiness.data.ValueHolderWithSeed;
import com.zenvinix.mobile.podibusiness.data.SmsReceivedEvent;
import com.zenvinix.mobile.podibusiness.data.NamedJson;
import com.zenvinix.mobile.podibusiness.data.AuthWebJobCompletedEvent;
import com.zenvinix.mobile.podibusiness.api.OauthLoginTask;
import com.zenvinix.mobile.podibusiness.api.PushTokenTask;
import com.zenvinix.mobile.podibusiness.interfaces.SecondaryActionListener;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.content.ContextCompat;

public class VerifyOTPActivity extends BaseActivity implements View.OnClickListener {
    private static final String ScreenName = "MobileNumberVerification";
    private static final String TAG = VerifyOTPActivity.class.getSimpleName();
    /**
     * Appended to generic error snackbars before a numeric suffix, so a JSON parse failure shows
     * the default message followed by " -VERF 001".
     */
    private static final String EXCEPTION_TAG = " -VERF ";
    private TextView otpSentToText;
    /**
     * Comes from the launching intent and is replaced by the "key" value each time a register
     * event succeeds; goToLoginWithPassword forwards whichever value is current.
     */
    private String verificationSecret;
    /**
     * Parsed from the intent, then overwritten by "remainingAttempt" after a successful register
     * event; startCountDown runs a timer only while it is above zero.
     */
    private int remainingAttempts;
    /**
     * The four boxes are always concatenated in order 1 to 4 to form the submitted code, so box 1
     * holds the first digit.
     */
    private EditText codeInput1;
    private EditText codeInput2;
    private EditText codeInput3;
    private EditText codeInput4;
    /**
     * Each box's background is one of three drawables: focused, has text or empty. The focus
     * listeners in initViews pick between them.
     */
    private LinearLayout otpBoxBackground1;
    private LinearLayout otpBoxBackground2;
    private LinearLayout otpBoxBackground3;
    private LinearLayout otpBoxBackground4;
    private String phoneNumber;
    private String emailAddress;
    private String pushTokenId;
    private LinearLayout backLayout;
    private String affiliationCode;
    private RelativeLayout okButton;
    private TextView retryText;
    private TextView countDownText;
    private CountDownTimer countDownTimer;

    private CustomFontTextView resendCodeButton;
    private ProgressBar progressBar;

    private LinearLayout pleaseWaitLayout;

    private RelativeLayout contentLayout;
    private Handler timeoutHandler;
    private Runnable timeoutRunnable;
    /**
     * Serves both as the resend countdown length and as the idle-timeout delay; onCreate
     * overwrites the default from prefs before either is used.
     */
    private int countDownMillis = 20000;
    /**
     * Read from prefs with a default of 4 and compared by isCodeComplete against the length of the
     * four concatenated boxes.
     */
    private int codeLength;
    private Handler pendingHandler;
    private AppCompatImageView helpIcon;
    private String countryCode;
    private Animation halfBlinkAnimation;
    private Animation blinkAnimation;
    InputMethodManager inputMethodManager;

    /**
     * Binds the views and wires the code boxes. Filling a box moves focus forward, and emptying
     * one moves focus back. Every edit restarts the idle timeout, and the OK button's look follows
     * whether all four boxes hold a character. Only box 4's watcher submits on its own. Every
     * watcher calls startTimeout, so timeoutHandler must already exist.
     */
    private void initViews() {
        contentLayout = (RelativeLayout) findViewById(R.id.content);
        pleaseWaitLayout = (LinearLayout) findViewById(R.id.please_wait_ll);
        countDownText = (TextView) findViewById(R.id.count_down_tv);
        retryText = (TextView) findViewById(R.id.retryTv);
        helpIcon = (AppCompatImageView) findViewById(R.id.start_chat);
        helpIcon.setOnClickListener(this);
        okButton = (RelativeLayout) findViewById(R.id.btnOk);
        progressBar = (ProgressBar) findViewById(R.id.spinner);
        // Must come after progressBar and okButton are bound, since hideLoading touches both; it
        // starts the screen with the spinner hidden and OK enabled.
        hideLoading();

        AnimationUtils animationUtils = new AnimationUtils();
        // The half blink marks the help icon as an error in showErrorHelpIcon; the full blink
        // draws attention to the resend button when the idle timeout fires.
        halfBlinkAnimation = animationUtils.loadAnimation(this, R.anim.half_blink_once);
        blinkAnimation = animationUtils.loadAnimation(this, R.anim.blink_once);

        resendCodeButton = (CustomFontTextView) findViewById(R.id.resendCodeBtn);
        resendCodeButton.setOnClickListener(this);

        otpBoxBackground1 = (LinearLayout) findViewById(R.id.backgroundCodeEt);
        otpBoxBackground2 = (LinearLayout) findViewById(R.id.backgroundCodeEt2);
        otpBoxBackground3 = (LinearLayout) findViewById(R.id.backgroundCodeEt3);
        otpBoxBackground4 = (LinearLayout) findViewById(R.id.backgroundCodeEt4);
        codeInput1 = (EditText) findViewById(R.id.txtCode);
        codeInput2 = (EditText) findViewById(R.id.txtCode2);
        codeInput3 = (EditText) findViewById(R.id.txtCode3);
        codeInput4 = (EditText) findViewById(R.id.txtCode4);

        // Caps box 1 at one character, so the watchers' "length() == 1" test means the box is
        // filled.
        codeInput1.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
        codeInput1.setOnClickListener(this);
        codeInput1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit cancels the pending idle callback and posts a fresh one. With the
                // default 20000 ms, the resend prompt appears only after 20 seconds without
                // typing.
                if (codeInput1.getText() != null && codeInput2.getText() != null && codeInput3.getText() != null && codeInput4.getText() != null) {

                    stopTimeout();
                    startTimeout();

                    // A complete code from this box only hides the keyboard and shows the active
                    // OK style; submission is left to the OK button or to box 4's watcher.
                    if (codeInput1.getText().length() == 1 && codeInput2.getText().length() == 1 && codeInput3.getText().length() == 1 && codeInput4.getText().length() == 1) {
                        codeInput1.clearFocus();
                        codeInput1.setCursorVisible(false);
                        hideKeyboardFor(VerifyOTPActivity.this);
                        okButton.setBackground(ContextCompat.getDrawable(VerifyOTPActivity.this, R.drawable.round_button_blue));
                    } else {
                        if (pendingHandler != null) {
                            pendingHandler.removeCallbacks(null);
                        }
                        okButton.setBackground(ContextCompat.getDrawable(VerifyOTPActivity.this, R.drawable.inactive_round_button_blue));
                    }
                    // Typing a character here moves focus to box 2, so the user types the code
                    // without tapping each box.
                    if (codeInput1.getText().length() == 1)//size as per your requirement
                    {
                        codeInput2.requestFocus();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // On gaining focus, box 1 gets the focused background and every other box shows has-text
        // or empty according to its content. On losing focus, only box 1's own background is
        // refreshed.
        codeInput1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    otpBoxBackground1.setBackground(getResources().getDrawable(R.drawable.background_otp_focused));
                    if (codeInput2.getText().toString().length() != 0) {
                        otpBoxBackground2.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        otpBoxBackground2.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (codeInput3.getText().toString().length() != 0) {
                        otpBoxBackground3.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        otpBoxBackground3.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (codeInput4.getText().toString().length() != 0) {
                        otpBoxBackground4.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        otpBoxBackground4.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                } else {
                    if (codeInput1.getText().length() != 0) {
                        otpBoxBackground1.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        otpBoxBackground1.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                }
            }
        });
        // Same scheme as box 1: the focused box is highlighted, the others reflect whether they
        // hold a character, and losing focus refreshes box 2 alone.
        codeInput2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    otpBoxBackground2.setBackground(getResources().getDrawable(R.drawable.background_otp_focused));
                    if (codeInput1.getText().toString().length() != 0) {
                        otpBoxBackground1.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        otpBoxBackground1.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (codeInput3.getText().toString().length() != 0) {
                        otpBoxBackground3.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        otpBoxBackground3.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (codeInput4.getText().toString().length() != 0) {
                        otpBoxBackground4.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        otpBoxBackground4.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                } else {
                    if (codeInput2.getText().length() != 0) {
                        otpBoxBackground2.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        otpBoxBackground2.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                }
            }
        });
        // Same focus-driven background scheme, applied with box 3 as the focused box.
        codeInput3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    otpBoxBackground3.setBackground(getResources().getDrawable(R.drawable.background_otp_focused));
                    if (codeInput1.getText().toString().length() != 0) {
                        otpBoxBackground1.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        otpBoxBackground1.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (codeInput2.getText().toString().length() != 0) {
                        otpBoxBackground2.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        otpBoxBackground2.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (codeInput4.getText().toString().length() != 0) {
                        otpBoxBackground4.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        otpBoxBackground4.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                } else {
                    if (codeInput3.getText().length() != 0) {
                        otpBoxBackground3.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        otpBoxBackground3.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                }
            }
        });
        // Same focus-driven background scheme, applied with box 4 as the focused box.
        codeInput4.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    otpBoxBackground4.setBackground(getResources().getDrawable(R.drawable.background_otp_focused));
                    if (codeInput1.getText().toString().length() != 0) {
                        otpBoxBackground1.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        otpBoxBackground1.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (codeInput2.getText().toString().length() != 0) {
                        otpBoxBackground2.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        otpBoxBackground2.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (codeInput3.getText().toString().length() != 0) {
                        otpBoxBackground3.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        otpBoxBackground3.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                } else {
                    if (codeInput4.getText().length() != 0) {
                        otpBoxBackground4.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        otpBoxBackground4.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                }
            }
        });
        // Behaves like box 1's watcher, with focus moving on to box 3; in addition,
        // afterTextChanged sends focus back to box 1 when this box is cleared.
        codeInput2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (codeInput1.getText() != null && codeInput2.getText() != null && codeInput3.getText() != null && codeInput4.getText() != null) {
                    stopTimeout();
                    startTimeout();

                    if (codeInput1.getText().length() == 1 && codeInput2.getText().length() == 1 && codeInput3.getText().length() == 1 && codeInput4.getText().length() == 1) {
                        codeInput2.clearFocus();
                        codeInput2.setCursorVisible(false);
                        hideKeyboardFor(VerifyOTPActivity.this);
                        okButton.setBackground(ContextCompat.getDrawable(VerifyOTPActivity.this, R.drawable.round_button_blue));
                    } else {
                        if (pendingHandler != null) {
                            pendingHandler.removeCallbacks(null);
                        }
                        okButton.setBackground(ContextCompat.getDrawable(VerifyOTPActivity.this, R.drawable.inactive_round_button_blue));
                    }
                    if (codeInput2.getText().length() == 1)//size as per your requirement
                    {
                        codeInput3.requestFocus();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Deleting the only character here leaves length 0, which returns focus to box 1
                // so the user can keep backspacing.
                if (codeInput2.getText().length() < 1) {

                    codeInput1.requestFocus();
                }
            }
        });
        // Mirrors box 2's watcher one position later: forward to box 4 when filled, back to box 2
        // when cleared.
        codeInput3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (codeInput1.getText() != null && codeInput2.getText() != null && codeInput3.getText() != null && codeInput4.getText() != null) {
                    stopTimeout();
                    startTimeout();
                    if (codeInput1.getText().length() == 1 && codeInput2.getText().length() == 1 && codeInput3.getText().length() == 1 && codeInput4.getText().length() == 1) {
                        codeInput3.clearFocus();
                        codeInput3.setCursorVisible(false);
                        hideKeyboardFor(VerifyOTPActivity.this);
                        okButton.setBackground(ContextCompat.getDrawable(VerifyOTPActivity.this, R.drawable.round_button_blue));
                    } else {
                        if (pendingHandler != null) {
                            pendingHandler.removeCallbacks(null);
                        }
                        okButton.setBackground(ContextCompat.getDrawable(VerifyOTPActivity.this, R.drawable.inactive_round_button_blue));
                    }
                    if (codeInput3.getText().length() == 1)//size as per your requirement
                    {
                        codeInput4.requestFocus();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

                if (codeInput3.getText().length() < 1) {
                    codeInput2.requestFocus();
                }
            }
        });
        // The only watcher that submits without a button press. When the fourth character
        // completes the code, the full code goes to goToLoginWithPassword. Watchers already run on
        // the main thread, so runOnUiThread executes each action immediately rather than queueing
        // it.
        codeInput4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (codeInput1.getText() != null && codeInput2.getText() != null && codeInput3.getText() != null && codeInput4.getText() != null) {
                    stopTimeout();
                    startTimeout();


                    if (codeInput1.getText().length() == 1 && codeInput2.getText().length() == 1 && codeInput3.getText().length() == 1 && codeInput4.getText().length() == 1) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                codeInput4.clearFocus();
                                codeInput4.setCursorVisible(false);
                                hideKeyboardFor(VerifyOTPActivity.this);
                                okButton.setBackground(ContextCompat.getDrawable(VerifyOTPActivity.this, R.drawable.round_button_blue));

                                // Disables OK before navigating, but goToLoginWithPassword calls
                                // hideLoading first thing, so OK is enabled again when the user
                                // comes back.
                                showLoading();
                                // Box values "1", "2", "3" and "4" combine to "1234", in box
                                // order.
                                String stringTy = codeInput1.getText().toString() + codeInput2.getText().toString() + codeInput3.getText().toString() + codeInput4.getText().toString();
                                goToLoginWithPassword(phoneNumber, emailAddress, verificationSecret, stringTy);
                            }
                        });
                    } else {
                        if (pendingHandler != null) {
                            pendingHandler.removeCallbacks(null);
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                okButton.setBackground(ContextCompat.getDrawable(VerifyOTPActivity.this, R.drawable.inactive_round_button_blue));
                            }
                        });
                    }

                    // Hides the keyboard whenever box 4 holds a character, even when an earlier
                    // box is still empty.
                    if (codeInput4.getText().length() == 1) {
                        hideKeyboardFor(VerifyOTPActivity.this);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Clearing box 4 moves focus back to box 3, matching the backward chain of boxes 2
                // and 3.
                if (codeInput4.getText().length() < 1) {
                    codeInput3.requestFocus();
                }
            }
        });
        // Pressing delete in an already empty box changes no text, so no watcher fires. These key
        // listeners cover that case by moving focus to the previous box. Returning false leaves
        // the key event to the EditText as well.
        codeInput4.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL && codeInput4.getText().length() < 1) {
                    codeInput3.requestFocus();
                }

                return false;
            }
        });
        codeInput3.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL && codeInput3.getText().length() < 1) {
                    codeInput2.requestFocus();
                }

                return false;
            }
        });
        codeInput2.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL && codeInput2.getText().length() < 1) {
                    codeInput1.requestFocus();
                }

                return false;
            }
        });
        // Submits only when isCodeComplete passes. With boxes "1", "", "3", "4" the code is "134",
        // three characters against a codeLength of 4, so the snackbar is shown instead.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Generate the code
                if (isCodeComplete()) {
                    showLoading();
                    String stringTy = codeInput1.getText().toString() + codeInput2.getText().toString() + codeInput3.getText().toString() + codeInput4.getText().toString();
                    goToLoginWithPassword(phoneNumber, emailAddress, verificationSecret, stringTy);

                } else {
                    hideLoading();
                    showSnackbar(okButton, getResources().getString(R.string.entered_invalid_code));
                }

            }
        });

        // Focuses box 1 and asks for the soft keyboard, so typing can start as soon as the screen
        // opens; SHOW_IMPLICIT marks the request as not explicitly asked for by the user.
        VerifyOTPActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                codeInput1.requestFocus();
                inputMethodManager = (InputMethodManager) codeInput1.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null)
                    inputMethodManager.showSoftInput(codeInput1, InputMethodManager.SHOW_IMPLICIT);
            }
        });

    }


    /**
     * Undoes showErrorHelpIcon: restores the normal icon and stops its blink. stopTimeout calls it
     * on every edit.
     */
    private void resetHelpIcon() {
        helpIcon.setBackground(getResources().getDrawable(R.drawable.ic_help));
        helpIcon.clearAnimation();
    }

    /**
     * Marks the help icon red and blinks it; the countdown's onFinish and the idle-timeout
     * runnable call it.
     */
    private void showErrorHelpIcon() {
        helpIcon.setBackground(getResources().getDrawable(R.drawable.ic_help_red));
        helpIcon.startAnimation(halfBlinkAnimation);
    }

    /**
     * With attempts left, hides resend and back, shows the wait text and ticks once per second
     * until countDownMillis runs out, then restores resend and back and flags the help icon. With
     * no attempts left, only resend is shown. Only a successful register event starts it, always
     * right after stopCountDown.
     */
    private void startCountDown() {
        if (remainingAttempts > 0) {
            resendCodeButton.setVisibility(View.INVISIBLE);
            pleaseWaitLayout.setVisibility(View.VISIBLE);
            retryText.setVisibility(View.VISIBLE);
            backLayout.setVisibility(View.GONE);
            countDownText.setVisibility(View.VISIBLE);
            countDownTimer = new CountDownTimer(countDownMillis, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // A tick with 75000 ms left gives minutes 1 and seconds 15, shown as "01 15".
                    // With 20000 ms left, minutes is 0, so only "20" is shown.
                    long secondsToDisplay = (millisUntilFinished / 1000) % 60;
                    long minutes = (millisUntilFinished / (1000 * 60)) % 60;

                    String formattedTime;

                    if (minutes > 0) {
                        formattedTime = String.format("%02d", minutes) + " "
                                + String.format("%02d", secondsToDisplay);
                    } else {
                        formattedTime = String.format("%02d", secondsToDisplay);
                    }

                    countDownText.setText(formattedTime);
                }

                @Override
                public void onFinish() {
                    resendCodeButton.setVisibility(View.VISIBLE);
                    retryText.setVisibility(View.GONE);
                    countDownText.setVisibility(View.GONE);
                    backLayout.setVisibility(View.VISIBLE);
                    showErrorHelpIcon();
                }
            }.start();
        } else {
            resendCodeButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the code from the four boxes and queues an OauthLoginTask through the inherited
     * requestManager; onVerifyCompletedEvent calls it once verification succeeds.
     */
    private void postVerifyOtpJob() {
        String stringTy = codeInput1.getText().toString() + codeInput2.getText().toString() + codeInput3.getText().toString() + codeInput4.getText().toString();
        requestManager.addJobInBackground(new OauthLoginTask(phoneNumber, stringTy, false, "", ""));
    }

    /**
     * A Handler built with no looper binds to the calling thread's looper. onCreate calls this on
     * the main thread, so the runnable can touch views.
     */
    private void createTimeoutCallbacks() {
        timeoutHandler = new Handler();

        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // Does nothing while isDialogShowing() reports true, so the resend prompt does not appear
                // during a pending request.
                if (!isDialogShowing()) {
                    resendCodeButton.setVisibility(View.VISIBLE);
                    resendCodeButton.startAnimation(blinkAnimation);
                    showErrorHelpIcon();
                }
            }
        };
    }

    /**
     * Paired with showLoading. Re-enabling OK lets the user submit again after a failure or once
     * back from the next screen.
     */
    private void hideLoading() {
        progressBar.setVisibility(View.GONE);
        okButton.setEnabled(true);
    }

    /**
     * Disabling OK while the spinner shows keeps the button from sending a second request during
     * one in flight.
     */
    private void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        okButton.setEnabled(false);
    }

    /**
     * Safe before any timer has been made because of the null check. It always leaves resend and
     * back visible and stops the resend blink, ready for startCountDown.
     */
    private void stopCountDown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        retryText.setVisibility(View.GONE);
        countDownText.setVisibility(View.GONE);
        resendCodeButton.setVisibility(View.VISIBLE);
        resendCodeButton.clearAnimation();
        backLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Queues the push-token job only when isNetworkConnected reports a connection; otherwise hides
     * the spinner and reports no internet. onAuthWebJobCompletedEvent calls it after storing
     * tokens.
     */
    private void requestAuthWebJob(String pushTokenId) {
        if (isNetworkConnected()) {
            requestManager.addJobInBackground(new PushTokenTask(pushTokenId));
        } else {
            hideLoading();
            showSnackbar(codeInput1, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Returns true only when the four boxes together hold exactly codeLength characters; null text
     * in any box gives false.
     */
    private boolean isCodeComplete()
    {
        if (codeInput1.getText() != null && codeInput2.getText() != null && codeInput3.getText() != null && codeInput4.getText() != null) {
            String code = codeInput1.getText().toString() + codeInput2.getText().toString() + codeInput3.getText().toString() + codeInput4.getText().toString();
            return code.length() == codeLength;
        }
        return false;
    }
    /**
     * Hands the entered code to the password screen. The secret sent on is the one passed in,
     * which is updated after each resend. Missing attempt counts become "" for remaining and "0" for used.
     * This activity is not finished, so going back returns to it.
     */
    private void goToLoginWithPassword(String phoneNumber, String emailAddress, String verificationSecret, String userPin)
    {
        hideLoading();
        Intent intent = new Intent(VerifyOTPActivity.this, LoginWithAccountPasswordActivity.class);
        // The secret sent on is the parameter passed in, which callers take from the
        // verificationSecret field.
        String verificationSecretTemp = verificationSecret;
        String remainingAttemptsString = prefs.getString(PaymasterConstants.REMAINING_ATTEMPTS, "");
        String usedAttemptsString = prefs.getString(PaymasterConstants.USED_ATTEMPTS, "0");
        Bundle extras = new Bundle();
        extras.putString(PaymasterConstants.VERIFICATION_SECRET, verificationSecretTemp);
        extras.putString(PaymasterConstants.PHONE_NUMBER, phoneNumber);
        extras.putString(PaymasterConstants.EMAIL_ADDRESS, emailAddress);
        // The push token id comes from prefs rather than from the pushTokenId field read off the
        // intent.
        extras.putString(PaymasterConstants.PUSH_TOKEN_ID, prefs.getString(PaymasterConstants.PUSH_TOKEN_ID, ""));
        extras.putString(PaymasterConstants.REMAINING_ATTEMPTS, remainingAttemptsString);
        extras.putString(PaymasterConstants.USED_ATTEMPTS, usedAttemptsString);
        extras.putString(PaymasterConstants.COUNTRY_CODE, countryCode);
        extras.putString(PaymasterConstants.USER_PIN, userPin);
        extras.putString(PaymasterConstants.AFFILIATION_CODE, affiliationCode);
        // Writes any edits still queued on the shared editor by other methods; this method queues
        // none itself.
        prefsEditor.commit();
        intent.putExtras(extras);
        startActivity(intent);

    }
    /**
     * Each call adds another post, so every caller runs stopTimeout first to keep only one
     * callback pending.
     */
    private void startTimeout() {
        timeoutHandler.postDelayed(timeoutRunnable, countDownMillis);
    }

    /**
     * Removes the pending idle callback if the handler exists and always resets the help icon. An
     * edit therefore both restarts the timer and clears any error highlight.
     */
    private void stopTimeout() {
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        }
        resetHelpIcon();
    }

    /**
     * Handles the login job result. On success, tokens are stored with the access token prefixed
     * "Bearer ", so "abc" becomes "Bearer abc". The leaderboard position and affiliation code are
     * cleared, and the push-token job is queued with the spinner still shown. A temporarily
     * unavailable status only shows a snackbar. Any other status, null included, shows a dialog
     * whose OK goes to the login screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAuthWebJobCompletedEvent(AuthWebJobCompletedEvent event) {
        if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {

            event.isNewUser();
            String accessToken = event.getAccessToken();
            String refreshToken = event.getRefreshToken();

            /* Clear previous leaderboard data */
            prefsEditor.remove(PaymasterConstants.LEADERBOARD_POSITION);

            prefsEditor.putString(PaymasterConstants.USER_MOBILE_NUMBER, phoneNumber);
            prefsEditor.putString(PaymasterConstants.ACCESS_TOKEN, "Bearer " + accessToken);
            prefsEditor.putString(PaymasterConstants.REFRESH_TOKEN, refreshToken);
            prefsEditor.remove(PaymasterConstants.AFFILIATION_CODE);
            prefsEditor.putString(PaymasterConstants.COUNTRY_CODE, countryCode);

            // commit writes synchronously, so the tokens are stored before the push-token job is
            // queued.
            prefsEditor.commit();

            requestAuthWebJob(pushTokenId);
            return;
        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
            hideLoading();

            showSnackbar(codeInput1, getString(R.string.currently_offline));
            return;
        } else {
            hideLoading();

            showErrorDialog(VerifyOTPActivity.this, null, getString(R.string.login_failed), getResources().getString(R.string.ok), null, new SecondaryActionListener() {
                @Override
                public void onPrimary() {
                    Intent intent = new Intent(VerifyOTPActivity.this, LoginActivity.class);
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
     * After the default back handling, reopens the login screen prefilled with the temporarily
     * stored mobile number and the affiliation code, then finishes so this screen is not left on
     * the stack.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent(VerifyOTPActivity.this, LoginActivity.class);
        intent.putExtra(PaymasterConstants.USER_MOBILE_NUMBER, prefs.getString(PaymasterConstants.USER_MOBILE_NUMBER_TEMP, ""));
        intent.putExtra(PaymasterConstants.AFFILIATION_CODE, affiliationCode);
        startActivity(intent);
        finish();
    }

    /**
     * Shared click handler. The resend entry resets the help icon and opens an ACTION_VIEW intent
     * whose URI ends with the contact number stored in prefs, which is empty when none is stored.
     * The box entries focus the tapped box and show its cursor again, since a complete code hides
     * the cursor.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnOk:
                // Generate the code
                if (isCodeComplete()) {
                    String stringTy = codeInput1.getText().toString() + codeInput2.getText().toString() + codeInput3.getText().toString() + codeInput4.getText().toString();
                    goToLoginWithPassword(phoneNumber, emailAddress, verificationSecret, stringTy);
                } else {
                    hideLoading();
                    showSnackbar(okButton, getResources().getString(R.string.entered_invalid_code));
                }
                break;
            case R.id.resendCodeBtn:
                resetHelpIcon();
                try {
                    JSONObject eventObject = new JSONObject();
                    eventObject.put("screen", TAG);
                    eventObject.put("mobile_number", phoneNumber);
                } catch (Exception e) {
                }
                String contact_number = prefs.getString("ADD_CARD_CONTACT_NUMBER", "");
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + contact_number));
                startActivity(browserIntent);

                break;
            case R.id.txtCode:
                codeInput1.requestFocus();
                codeInput1.setCursorVisible(true);
                break;
            case R.id.txtCode2:
                codeInput2.requestFocus();
                codeInput2.setCursorVisible(true);
                break;
            case R.id.txtCode3:
                codeInput3.requestFocus();
                codeInput3.setCursorVisible(true);
                break;
            case R.id.txtCode4:
                codeInput4.requestFocus();
                codeInput4.setCursorVisible(true);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify);
        // createTimeoutCallbacks must run before initViews. Every text watcher set up there calls
        // startTimeout, which posts to timeoutHandler without a null check.
        createTimeoutCallbacks();

        // The value from the intent below replaces this one whenever an intent is present.
        affiliationCode = "";
        // get back layout
        backLayout = (LinearLayout) findViewById(R.id.backLl);
        backLayout.setEnabled(true);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        if (getIntent() != null) {
            verificationSecret = getIntent().getStringExtra(PaymasterConstants.VERIFICATION_SECRET);
            // The intent must carry remaining attempts as a numeric string; Integer.parseInt
            // throws for a missing or non-numeric value.
            remainingAttempts = Integer.parseInt(getIntent().getStringExtra(PaymasterConstants.REMAINING_ATTEMPTS));
            phoneNumber = getIntent().getStringExtra(PaymasterConstants.PHONE_NUMBER);
            emailAddress = getIntent().getStringExtra(PaymasterConstants.EMAIL_ADDRESS);
            pushTokenId = getIntent().getStringExtra(PaymasterConstants.PUSH_TOKEN_ID);
            affiliationCode = getIntent().getStringExtra(PaymasterConstants.AFFILIATION_CODE);
            countryCode = getIntent().getStringExtra(PaymasterConstants.COUNTRY_CODE);
        }
        // Queued only here; it reaches storage with the commit at the end of onCreate.
        prefsEditor.putString(PaymasterConstants.AFFILIATION_CODE, affiliationCode);
        // Both values must be read before initViews, because the watchers and isCodeComplete use
        // them.
        countDownMillis = prefs.getInt(PaymasterConstants.COUNT_DOWN_TIME, 20000);
        codeLength = prefs.getInt(PaymasterConstants.VERIFICATION_CODE_LENGTH, 4);
        otpSentToText = (TextView) findViewById(R.id.otpSentToTv);
        otpSentToText.setText(countryCode + " " + phoneNumber);

        initViews();

        // No countdown runs when the screen first opens, so resend and back are shown and the
        // timer text is hidden until a register event arrives.
        resendCodeButton.setVisibility(View.VISIBLE);
        retryText.setVisibility(View.GONE);
        countDownText.setVisibility(View.GONE);
        backLayout.setVisibility(View.VISIBLE);
        // Marks verification as in progress; onVerifyCompletedEvent removes the flag on success.
        prefsEditor.putBoolean("is_otp_verification_ongoing", true);
        prefsEditor.commit();

    }


    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);

    }

    /**
     * Cancels the countdown and the idle callback so neither runs against views of a destroyed
     * activity after it closes.
     */
    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().removeStickyEvent(this);
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (timeoutHandler != null) {
            stopTimeout();
        }
        super.onDestroy();
    }

    /**
     * Push-token job result. Only a SUCCESS name with non-null JSON opens the dashboard, passing
     * whether the stored "is_fresh_user" value equals USER_CREATED. The two failure paths show the
     * default message tagged 004 or 005.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPushTokenUpdateWebJobCompletedEvent(NamedJson event) {
        if (event.getName().equals(PaymasterConstants.SUCCESS)) {
            JSONObject userData = event.getJson();
            hideLoading();
            if (userData != null) {

                boolean isNewUser = prefs.getString("is_fresh_user", "").equalsIgnoreCase(PaymasterConstants.USER_CREATED);

                // Go to Dashboard
                Intent intent = new Intent(VerifyOTPActivity.this, DashboardActivity.class);
                intent.putExtra("is_fresh_user", isNewUser);
                startActivity(intent);
                finish();
                return;
            } else {
                showSnackbar(codeInput1, getString(R.string.default_error_message) + " -VERF 004");
                return;
            }
        } else {
            hideLoading();
            showSnackbar(codeInput1, getString(R.string.default_error_message) + " -VERF 005");
            return;
        }
    }

    /**
     * Result of a code request. On success the JSON's "key" becomes the new secret, and
     * "remainingAttempt" and "usedAttempt" are stored as strings and read back by
     * goToLoginWithPassword. The countdown then restarts. For example, {"remainingAttempt": 2}
     * lets one more countdown run.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRegisterUserCompletedEvent(FirstSecondPair event) {
        if (event.getFirst() != null && event.getFirst().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {

            hideLoading();
            // Clearing box 1 fires its watcher, which restarts the idle timeout and shows the
            // inactive OK style.
            codeInput1.setText("");
            try {
                JSONObject verificationJSON = new JSONObject(event.getSecond());

                verificationSecret = verificationJSON.getString("key");
                remainingAttempts = verificationJSON.getInt("remainingAttempt");

                prefsEditor.putString(PaymasterConstants.REMAINING_ATTEMPTS, verificationJSON.getString("remainingAttempt")); // Add Remaining Attempts
                prefsEditor.putString(PaymasterConstants.USED_ATTEMPTS, verificationJSON.getString("usedAttempt")); // Add Used Attempts

                prefsEditor.commit();

                stopCountDown();

                startCountDown();

                return;
            } catch (JSONException e) {
                e.printStackTrace();
                hideLoading();
                showSnackbar(codeInput1, getString(R.string.default_error_message) + EXCEPTION_TAG + "001");
                return;
            }
        } else if (event.getFirst() != null && event.getFirst().equalsIgnoreCase(PaymasterConstants.LIMIT_EXCEEDED)) {
            hideLoading();

            // Once the limit is reached, the dialog's OK calls finishAffinity, closing this
            // activity and every activity below it in the same task.
            showErrorDialog(VerifyOTPActivity.this, null, getString(R.string.sorry_limit_exceeded), getResources().getString(R.string.ok), null, new SecondaryActionListener() {
                @Override
                public void onPrimary() {
                    VerifyOTPActivity.this.finishAffinity();
                }

                @Override
                public void onSecondary() {
                }
            }, false);
        } else if (event.getFirst() != null && event.getFirst().equalsIgnoreCase(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
            hideLoading();

            showSnackbar(codeInput1, getString(R.string.currently_offline));
            return;
        } else {
            hideLoading();
            showSnackbar(codeInput1, getString(R.string.default_error_message) + " -VERF 002");
            return;
        }
    }

    /**
     * Being sticky, this subscription also receives the last SmsReceivedEvent posted before
     * registration in onStart.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onSmsReceivedEvent(SmsReceivedEvent event) {
        event.getCode();
        throw null;
    }


    /**
     * Handles the verification result. Any of the three user states counts as success: it stores
     * the number and user state, clears the temporary verification keys, code length and countdown
     * time from prefs, then queues the login job. The other values each hide the spinner and show
     * a dialog, open the blocked screen, or show the offline snackbar.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVerifyCompletedEvent(ValueHolderWithSeed event) {
        if (event.getValue().equalsIgnoreCase(PaymasterConstants.USER_CREATED) || event.getValue().equalsIgnoreCase(PaymasterConstants.RETURNING_USER) || event.getValue().equalsIgnoreCase(PaymasterConstants.INVITED_USER_CREATED)) {

            prefsEditor.putString(PaymasterConstants.USER_MOBILE_NUMBER, phoneNumber);
            prefsEditor.putString("is_fresh_user", event.getValue());
            prefsEditor.remove("is_otp_verification_ongoing");
            prefsEditor.remove(PaymasterConstants.VERIFICATION_SECRET_TEMP);
            prefsEditor.remove(PaymasterConstants.USER_MOBILE_NUMBER_TEMP);
            // Removing these lets a later verification fall back to the defaults of 4 characters
            // and 20000 ms unless new values are stored.
            prefsEditor.remove(PaymasterConstants.VERIFICATION_CODE_LENGTH);
            prefsEditor.remove(PaymasterConstants.COUNT_DOWN_TIME);
            prefsEditor.remove(PaymasterConstants.REMAINING_ATTEMPTS);
            prefsEditor.remove(PaymasterConstants.USED_ATTEMPTS);
            prefsEditor.putString(PaymasterConstants.COUNTRY_CODE, countryCode);
            prefsEditor.commit();
            postVerifyOtpJob();

            return;
        } else {
            if (event.getValue().equalsIgnoreCase(PaymasterConstants.INVALID_PIN)) {
                hideLoading();

                showErrorDialog(VerifyOTPActivity.this, null, getString(R.string.entered_invalid_code), getResources().getString(R.string.ok), null, null, false);
            } else if (event.getValue() != null && event.getValue().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
                hideLoading();
                Intent intent = new Intent(VerifyOTPActivity.this, UserBlockedActivity.class);
                startActivity(intent);
                finish();
            } else if (event.getValue() != null && event.getValue().equalsIgnoreCase(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                hideLoading();

                showSnackbar(codeInput1, getString(R.string.currently_offline));
                return;
            } else if (event.getValue() != null && event.getValue().equalsIgnoreCase(PaymasterConstants.MAX_ATTEMPT_EXCEEDED)) {
                hideLoading();

                showErrorDialog(VerifyOTPActivity.this, null, getString(R.string.sorry_limit_exceeded), getResources().getString(R.string.ok), null, null, false);
            } else if (event.getValue() != null && event.getValue().equalsIgnoreCase("invalid_friend")) {
                hideLoading();

                showErrorDialog(VerifyOTPActivity.this, null, getString(R.string.invalid_friend_message), getResources().getString(R.string.ok), null, null, false);
            } else {
                hideLoading();
                // Sorry. Please try again

                showErrorDialog(VerifyOTPActivity.this, null, getString(R.string.sorry_please_try_again), getResources().getString(R.string.ok), null, null, false);
            }
        }

    }

    /**
     * Registers on every start because onStop unregisters. The isRegistered check avoids
     * registering twice, which EventBus rejects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * While stopped, non-sticky events are not delivered to this activity; only the sticky SMS
     * event can still arrive after the next onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
    }
}
