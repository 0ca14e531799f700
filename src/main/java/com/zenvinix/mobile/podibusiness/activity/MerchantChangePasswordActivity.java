/*
 * Runs a password-change screen with three rows of four single-character boxes: the old password,
 * the new value (the codeInput row) and a confirmation of it (the newPasswordInput row). Listeners
 * on every box move focus forward as characters arrive and back on deletion, repaint box
 * backgrounds on focus changes, switch the OK button between active and inactive looks, and
 * restart a 20-second inactivity timer that shows the resend button and a red, blinking help icon.
 * When the last box of any row completes that row, or OK is tapped, the joined rows are checked
 * against the stored verification length and for a case-insensitive match between the new value
 * and its confirmation, and then a ChangePasswordWebJob is queued. The outcome arrives as a
 * FirstSecond on the default EventBus, which the activity receives only between onStart and
 * onStop. onCreate must build the timeout handler before bindViews, because the text listeners use
 * it without a null check.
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
import androidx.core.content.ContextCompat;

import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.api.ChangePasswordWebJob;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.data.FirstSecond;
import com.zenvinix.mobile.podibusiness.data.SmsReceivedEvent;
import com.zenvinix.mobile.podibusiness.util.AppConstants;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Implements View.OnClickListener for the resend button, the help icon and the first box of each
 * row. The OK button does not use this interface; bindViews gives it its own anonymous listener.
 */
public class MerchantChangePasswordActivity extends BaseActivity implements View.OnClickListener {

    private static final String ScreenName = "MobileNumberVerification";
    private static final String TAG = MerchantChangePasswordActivity.class.getSimpleName();
    private static final String EXCEPTION_TAG = " -VERF ";

    /**
     * Containers behind the four code-row boxes, numbered left to right. The focus listeners swap
     * their drawables between the focused, has-text and empty-text looks.
     */
    private LinearLayout codeBox1Layout, codeBox2Layout, codeBox3Layout, codeBox4Layout;
    /**
     * Containers behind the four confirmation-row boxes. They are repainted only by that row's
     * focus listeners.
     */
    private LinearLayout newPasswordBox1Layout, newPasswordBox2Layout, newPasswordBox3Layout, newPasswordBox4Layout;
    /**
     * Containers behind the four old-password boxes. They are repainted only by that row's focus
     * listeners.
     */
    private LinearLayout oldPasswordBox1Layout, oldPasswordBox2Layout, oldPasswordBox3Layout, oldPasswordBox4Layout;
    private CustomFontTextView resendCodeButton;
    private TextView countDownText;
    private TextView retryText;
    /**
     * Played once on the resend button when the inactivity timeout fires.
     */
    private Animation blinkAnimation;
    /**
     * Played on the help icon by showHelpIconAlert. showHelpIcon stops it with clearAnimation.
     */
    private Animation halfBlinkAnimation;
    private CountDownTimer countDownTimer;
    private RelativeLayout contentLayout;
    private LinearLayout pleaseWaitLayout;
    private TextView otpSentToText;
    private LinearLayout backLayout;
    /**
     * Exact length each joined row must have before a submit. onCreate reads it from prefs with a
     * default of 4, and with that default four one-character boxes fill a row exactly.
     */
    private int verificationCodeLength;
    private Handler debounceHandler;
    /**
     * Inactivity delay in milliseconds. 20000 ms is 20 seconds between the last keystroke in any
     * box and the resend/help prompt.
     */
    private int timeoutMillis = 20000;
    /**
     * Built once by createTimeoutCallbacks. startTimeout and stopTimeout post and cancel the same
     * runnable instance, so removeCallbacks only finds the pending prompt because the instance is
     * never replaced.
     */
    private Handler timeoutHandler;
    private Runnable timeoutRunnable;

    /**
     * The OK button. Its background flips between active and inactive drawables as rows fill, and
     * showProgressSpinner disables it while a request is outstanding.
     */
    private RelativeLayout okButtonLayout;
    private AppCompatImageView helpIcon;
    /**
     * Code row. Its joined text is the value sent to the job as the new password.
     */
    private EditText codeInput1, codeInput2, codeInput3, codeInput4;
    /**
     * Confirmation row. It must equal the code row, ignoring case, before any submit, but its own
     * text is never sent.
     */
    private EditText newPasswordInput1, newPasswordInput2, newPasswordInput3, newPasswordInput4;
    /**
     * Old-password row, which gets the first focus. Its joined text is sent as the job's first
     * argument.
     */
    private EditText oldPasswordInput1, oldPasswordInput2, oldPasswordInput3, oldPasswordInput4;
    /**
     * Stays null until the startup runnable at the end of bindViews fetches it from the system
     * service.
     */
    InputMethodManager inputMethodManager;
    private ProgressBar progressSpinner;

    /**
     * Builds the one handler/runnable pair the inactivity timer uses. A Handler made with no
     * looper argument binds to the calling thread's looper, so this runs in onCreate on the UI
     * thread and the runnable can touch views. It must run before any text listener fires, because
     * startTimeout calls postDelayed on timeoutHandler without a null check.
     */
    private void createTimeoutCallbacks() {
        timeoutHandler = new Handler();

        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // Skips the prompt while the base activity reports a dialog open, so an error
                // dialog is not joined by a blinking button. The runnable is not reposted here, so
                // the prompt only comes back after the next keystroke restarts the timer.
                if (!isDialogShowing()) {
                    // After 20 s without typing, the resend button appears and blinks once, and
                    // the help icon turns red and half-blinks. The next keystroke calls
                    // stopTimeout, which restores the normal icon.
                    resendCodeButton.setVisibility(View.VISIBLE);
                    resendCodeButton.startAnimation(blinkAnimation);
                    showHelpIconAlert();
                }

            }
        };
    }

    /**
     * Single submit path. The OK listener and the auto-submit checks in the last box of each row
     * call it, always passing the code row's joined text as newPassword. Both strings arrive
     * already joined and length-checked by the caller.
     */
    private void requestPasswordChange(String oldPassword, String newPassword) {
        if (isNetworkConnected()) {
            // Shows the spinner and disables OK before queuing the job, so a tap on OK during the
            // request cannot queue a second one. The FirstSecond subscriber calls hideProgress to
            // enable OK again.
            showProgressSpinner();
            // Hands the job to the base activity's requestManager to run in the background. This
            // method returns at once, and the result reaches the screen only as an event.
            requestManager.addJobInBackground(new ChangePasswordWebJob(oldPassword, newPassword));
        } else {
            // Offline branch: nothing is queued, so the spinner is hidden and OK re-enabled to
            // allow a retry once a connection exists. The snackbar is anchored on the first code
            // box.
            hideProgress();
            showSnackbar(codeInput1,  getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Looks up every view and wires all listeners. onCreate calls it once, after setContentView
     * and createTimeoutCallbacks. The three rows get mirrored wiring: forward focus on input,
     * backward focus on deletion, background repaint on focus, and a completeness check in the
     * last box that may submit. It ends by focusing the first old-password box and asking for the
     * soft keyboard.
     */
    private void bindViews() {
        codeBox1Layout = findViewById(R.id.backgroundCodeEt);
        codeBox2Layout = findViewById(R.id.backgroundCodeEt2);
        codeBox3Layout = findViewById(R.id.backgroundCodeEt3);
        codeBox4Layout = findViewById(R.id.backgroundCodeEt4);
        newPasswordBox1Layout = findViewById(R.id.backgroundCodeEtPw);
        newPasswordBox2Layout = findViewById(R.id.backgroundCodeEt2Pw);
        newPasswordBox3Layout = findViewById(R.id.backgroundCodeEt3Pw);
        newPasswordBox4Layout = findViewById(R.id.backgroundCodeEt4Pw);
        oldPasswordBox1Layout = findViewById(R.id.backgroundCodeEtOldPw);
        oldPasswordBox2Layout = findViewById(R.id.backgroundCodeEt2OldPw);
        oldPasswordBox3Layout = findViewById(R.id.backgroundCodeEt3OldPw);
        oldPasswordBox4Layout = findViewById(R.id.backgroundCodeEt4OldPw);

        contentLayout = findViewById(R.id.content);
        pleaseWaitLayout = findViewById(R.id.please_wait_ll);

        countDownText = findViewById(R.id.count_down_tv);
        retryText = findViewById(R.id.retryTv);
        // Help icon. showHelpIconAlert and showHelpIcon swap its background between the red and
        // normal drawables.
        helpIcon = findViewById(R.id.start_chat);
        helpIcon.setOnClickListener(this);
        okButtonLayout = findViewById(R.id.btnOk);
        progressSpinner = findViewById(R.id.spinner);
        // Needs both progressSpinner and okButtonLayout, so it runs right after they are bound.
        // The screen then starts with no spinner and an enabled OK button.
        hideProgress();

        new AnimationUtils();
        // Both blink animations are loaded once here and reused. halfBlinkAnimation is for
        // showHelpIconAlert and blinkAnimation for the timeout runnable, so both must exist before
        // the first 20-second timeout can fire.
        halfBlinkAnimation = AnimationUtils.loadAnimation(MerchantChangePasswordActivity.this, R.anim.half_blink_once);
        new AnimationUtils();
        blinkAnimation = AnimationUtils.loadAnimation(MerchantChangePasswordActivity.this, R.anim.blink_once);
        // Resend button. onCreate and the timeout runnable make it visible, and a click on it
        // resets the help icon and opens an external view intent for a stored contact number.
        resendCodeButton = findViewById(R.id.resendCodeBtn);
        resendCodeButton.setOnClickListener(this);
        //CODE INPUT
        codeInput1 = findViewById(R.id.txtCode);
        codeInput2 = findViewById(R.id.txtCode2);
        codeInput3 = findViewById(R.id.txtCode3);
        codeInput4 = findViewById(R.id.txtCode4);
        // Caps the first code box at one character, which keeps it within the length-equals-1
        // checks the watchers make. Each row gets this explicit filter only on its first box.
        codeInput1.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
        // Clicks on this box go to onClick, which refocuses it and shows its cursor again after a
        // completed row has hidden it.
        codeInput1.setOnClickListener(this);
        // Runs on every change to the first code box. Any change restarts the inactivity timer;
        // then the state of the code row decides the OK button's look and whether focus moves on.
        codeInput1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (codeInput1.getText() != null && codeInput2.getText() != null && codeInput3.getText() != null && codeInput4.getText() != null) {
                    // Cancels before posting so only one timeout is ever pending. Without the
                    // removal each keystroke would queue another copy, and the prompt would fire
                    // 20 s after the first keystroke instead of the last.
                    stopTimeout();
                    startTimeout();
                    // All four code boxes hold exactly one character, so the row is complete:
                    // focus leaves the box, the cursor and keyboard go away and OK takes its
                    // active look. Example: boxes 1,2,3,4 give the active look, while 1,2,empty,4
                    // gives the inactive one. Only this row is tested, not the other two.
                    if (codeInput1.getText().length() == 1 && codeInput2.getText().length() == 1 && codeInput3.getText().length() == 1 && codeInput4.getText().length() == 1) {
                        codeInput1.clearFocus();
                        codeInput1.setCursorVisible(false);
                        hideKeyboardFor(MerchantChangePasswordActivity.this);
                        okButtonLayout.setBackground(ContextCompat.getDrawable(MerchantChangePasswordActivity.this, R.drawable.round_button_blue));
                    } else {
                        if (debounceHandler != null) {
                            debounceHandler.removeCallbacks(null);
                        }
                        // Any gap in this row puts OK back to its inactive look, even if another
                        // row was complete when this box changed.
                        okButtonLayout.setBackground(ContextCompat.getDrawable(MerchantChangePasswordActivity.this, R.drawable.inactive_round_button_blue));
                    }

                    // Moves to box 2 once this box holds its character. It runs after the
                    // completeness branch, so focus goes to box 2 even when that branch has just
                    // cleared it.
                    if(codeInput1.getText().length()==1) {
                        codeInput2.requestFocus();
                    }

                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // Repaints the code row when box 1 gains or loses focus. On gain, box 1 takes the focused
        // drawable and boxes 2–4 take has-text or empty-text according to their contents. With the
        // mirrored listeners, at most one code box shows the focused look at a time.
        codeInput1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    codeBox1Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_focused));
                    if (codeInput2.getText().toString().length() != 0) {
                        codeBox2Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        codeBox2Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (codeInput3.getText().toString().length() != 0) {
                        codeBox3Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        codeBox3Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (codeInput4.getText().toString().length() != 0) {
                        codeBox4Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        codeBox4Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                } else {
                    // On loss only this box is repainted. The box that gains focus repaints the
                    // rest of its row from its own listener.
                    if (codeInput1.getText().length() != 0) {
                        codeBox1Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        codeBox1Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                }
            }
        });
        // Box 2 version: focused look on itself, content-based looks on boxes 1, 3 and 4, and on
        // loss only box 2 is repainted.
        codeInput2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    codeBox2Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_focused));
                    if (codeInput1.getText().toString().length() != 0) {
                        codeBox1Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        codeBox1Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (codeInput3.getText().toString().length() != 0) {
                        codeBox3Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        codeBox3Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (codeInput4.getText().toString().length() != 0) {
                        codeBox4Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        codeBox4Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                } else {
                    if (codeInput2.getText().length() != 0) {
                        codeBox2Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        codeBox2Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                }
            }
        });
        // Box 3 version of the same repaint rule.
        codeInput3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    codeBox3Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_focused));
                    if (codeInput1.getText().toString().length() != 0) {
                        codeBox1Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        codeBox1Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (codeInput2.getText().toString().length() != 0) {
                        codeBox2Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        codeBox2Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (codeInput4.getText().toString().length() != 0) {
                        codeBox4Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        codeBox4Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                } else {
                    if (codeInput3.getText().length() != 0) {
                        codeBox3Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        codeBox3Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                }
            }
        });
        // Box 4 version of the same repaint rule.
        codeInput4.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    codeBox4Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_focused));
                    if (codeInput1.getText().toString().length() != 0) {
                        codeBox1Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        codeBox1Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (codeInput2.getText().toString().length() != 0) {
                        codeBox2Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        codeBox2Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (codeInput3.getText().toString().length() != 0) {
                        codeBox3Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        codeBox3Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                } else {
                    if (codeInput4.getText().length() != 0) {
                        codeBox4Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        codeBox4Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                }
            }
        });

        // Mirrors box 1's watcher for box 2 and moves on to box 3. afterTextChanged adds the
        // backward step that box 1 lacks, since no box lies before box 1.
        codeInput2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (codeInput1.getText() != null && codeInput2.getText() != null && codeInput3.getText() != null && codeInput4.getText() != null) {
                    stopTimeout();
                    startTimeout();
                    if (codeInput1.getText().length() == 1 && codeInput2.getText().length() == 1 && codeInput3.getText().length() == 1 && codeInput4.getText().length() == 1) {
                        codeInput2.clearFocus();
                        codeInput2.setCursorVisible(false);
                        hideKeyboardFor(MerchantChangePasswordActivity.this);
                        okButtonLayout.setBackground(ContextCompat.getDrawable(MerchantChangePasswordActivity.this, R.drawable.round_button_blue));
                    } else {
                        if (debounceHandler != null) {
                            debounceHandler.removeCallbacks(null);
                        }
                        okButtonLayout.setBackground(ContextCompat.getDrawable(MerchantChangePasswordActivity.this, R.drawable.inactive_round_button_blue));
                    }
                    if(codeInput2.getText().length()==1) {
                        codeInput3.requestFocus();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // A deletion that empties box 2 sends focus back to box 1, so repeated backspaces
                // walk left across the row.
                if(codeInput2.getText().length() <1) {
                    codeInput1.requestFocus();
                }
            }
        });
        // Box 3 version: forward to box 4 on a character, back to box 2 when emptied.
        codeInput3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (codeInput1.getText() != null && codeInput2.getText() != null && codeInput3.getText() != null && codeInput4.getText() != null) {
                    stopTimeout();
                    startTimeout();
                    if (codeInput1.getText().length() == 1 && codeInput2.getText().length() == 1 && codeInput3.getText().length() == 1 && codeInput4.getText().length() == 1) {
                        codeInput3.clearFocus();
                        codeInput3.setCursorVisible(false);
                        hideKeyboardFor(MerchantChangePasswordActivity.this);
                        okButtonLayout.setBackground(ContextCompat.getDrawable(MerchantChangePasswordActivity.this, R.drawable.round_button_blue));
                    } else {
                        if (debounceHandler != null) {
                            debounceHandler.removeCallbacks(null);
                        }
                        okButtonLayout.setBackground(ContextCompat.getDrawable(MerchantChangePasswordActivity.this, R.drawable.inactive_round_button_blue));
                    }
                    if(codeInput3.getText().length()==1) {
                        codeInput4.requestFocus();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(codeInput3.getText().length()<1) {
                    codeInput2.requestFocus();
                }
            }

        });

        // Box 4 completes the code row. Instead of moving focus on, it checks all three rows and
        // may submit at once without a tap on OK.
        codeInput4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (codeInput1.getText() != null && codeInput2.getText() != null && codeInput3.getText() != null && codeInput4.getText() != null) {
                    stopTimeout();
                    startTimeout();
                    if (codeInput1.getText().length() == 1 && codeInput2.getText().length() == 1 && codeInput3.getText().length() == 1 && codeInput4.getText().length() == 1) {
                        // Text watchers already run on the UI thread, where runOnUiThread runs its
                        // task at once. The check below therefore happens synchronously inside
                        // this callback.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Joins each row's four boxes in left-to-right order. The code row
                                // becomes the value sent, and the newPassword row serves only as
                                // its confirmation.
                                String code = codeInput1.getText().toString() + codeInput2.getText().toString() + codeInput3.getText().toString() + codeInput4.getText().toString();
                                String oldPassword = oldPasswordInput1.getText().toString() + oldPasswordInput2.getText().toString() + oldPasswordInput3.getText().toString() + oldPasswordInput4.getText().toString();
                                String newPassword = newPasswordInput1.getText().toString() + newPasswordInput2.getText().toString() + newPasswordInput3.getText().toString() + newPasswordInput4.getText().toString();
                                // Submits only when the old row and the code row each have exactly
                                // verificationCodeLength characters and the confirmation equals
                                // the code ignoring case. equalsIgnoreCase also requires equal
                                // lengths, so that covers the confirmation's length. Example with
                                // length 4: old 1234, code 5678, confirmation 5678 leads to a
                                // request with 1234 and 5678; a confirmation of 5679 leads to no
                                // request.
                                if (oldPassword.length() == verificationCodeLength && code.length() == verificationCodeLength &&
                                        code.length() == verificationCodeLength && newPassword.equalsIgnoreCase(code)) {
                                    codeInput4.clearFocus();
                                    codeInput4.setCursorVisible(false);
                                    hideKeyboardFor(MerchantChangePasswordActivity.this);
                                    okButtonLayout.setBackground(ContextCompat.getDrawable(MerchantChangePasswordActivity.this, R.drawable.round_button_blue));
                                    // Sends the old row and the code row. The confirmation row was
                                    // only compared.
                                    requestPasswordChange(oldPassword, code);
                                } else
                                {
                                    // On a mismatch or a short old row, focus jumps to the first
                                    // confirmation box. That is the next row in the screen's entry
                                    // order: old row, code row, then confirmation.
                                    newPasswordInput1.requestFocus();
                                }
                            }
                        });
                    } else {
                        if (debounceHandler != null) {
                            debounceHandler.removeCallbacks(null);
                        }
                        // The code row is not complete, so OK returns to its inactive look. As
                        // above, this runs at once because the watcher is already on the UI
                        // thread.
                        MerchantChangePasswordActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                okButtonLayout.setBackground(ContextCompat.getDrawable(MerchantChangePasswordActivity.this, R.drawable.inactive_round_button_blue));
                            }
                        });

                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Emptying box 4 moves focus back to box 3.
                if(codeInput4.getText().length()<1) {
                    codeInput3.requestFocus();
                }
            }

        });
        // Handles backspace on a box that is already empty. afterTextChanged fires only when the
        // text changes, so this is the path that moves focus left from an empty box 4. Returning
        // false lets the EditText handle the key event as usual.
        codeInput4.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                switch (i) {
                    case KeyEvent.KEYCODE_DEL:{
                        if(codeInput4.getText().length()<1) {
                            codeInput3.requestFocus();
                        }
                        break;
                    }
                }
                return false;
            }
        });

        // Backspace on an empty box 3 moves focus to box 2. The event is still passed on.
        codeInput3.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                switch (i) {
                    case KeyEvent.KEYCODE_DEL:{
                        if(codeInput3.getText().length()<1) {
                            codeInput2.requestFocus();
                        }
                        break;
                    }
                }
                return false;
            }
        });
        // Backspace on an empty box 2 moves focus to box 1. Box 1 needs no such listener.
        codeInput2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                switch (i) {
                    case KeyEvent.KEYCODE_DEL:{
                        if(codeInput2.getText().length()<1) {
                            codeInput1.requestFocus();
                        }
                        break;
                    }
                }
                return false;
            }
        });

        //NEW PASSWORD INPUT
        newPasswordInput1 = findViewById(R.id.txtCodePw);
        newPasswordInput2 = findViewById(R.id.txtCode2Pw);
        newPasswordInput3 = findViewById(R.id.txtCode3Pw);
        newPasswordInput4 = findViewById(R.id.txtCode4Pw);
        // Caps the first confirmation box at one character, matching the code row's first box.
        newPasswordInput1.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
        // Routed to onClick, which has no case for this id, so et stays null and nothing happens.
        newPasswordInput1.setOnClickListener(this);
        // Confirmation row, box 1: the same handling as the code row's box 1, but the OK button's
        // look and the focus steps follow the confirmation boxes.
        newPasswordInput1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (newPasswordInput1.getText() != null && newPasswordInput2.getText() != null && newPasswordInput3.getText() != null && newPasswordInput4.getText() != null) {
                    // Typing in this row also restarts the shared inactivity timer, so all three
                    // rows feed one 20-second window.
                    stopTimeout();
                    startTimeout();
                    // Row complete only when all four confirmation boxes hold one character each.
                    // As in the other rows, only this row decides the OK look here.
                    if (newPasswordInput1.getText().length() == 1 && newPasswordInput2.getText().length() == 1 && newPasswordInput3.getText().length() == 1 && newPasswordInput4.getText().length() == 1) {
                        newPasswordInput1.clearFocus();
                        newPasswordInput1.setCursorVisible(false);
                        hideKeyboardFor(MerchantChangePasswordActivity.this);
                        okButtonLayout.setBackground(ContextCompat.getDrawable(MerchantChangePasswordActivity.this, R.drawable.round_button_blue));
                    } else {
                        if (debounceHandler != null) {
                            debounceHandler.removeCallbacks(null);
                        }
                        okButtonLayout.setBackground(ContextCompat.getDrawable(MerchantChangePasswordActivity.this, R.drawable.inactive_round_button_blue));
                    }
                    // Moves on to confirmation box 2 once box 1 has its character.
                    if(newPasswordInput1.getText().length()==1) {
                        newPasswordInput2.requestFocus();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // Repaints only the confirmation row. The code and old rows keep their backgrounds while
        // focus is here.
        newPasswordInput1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    newPasswordBox1Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_focused));
                    if (newPasswordInput2.getText().toString().length() != 0) {
                        newPasswordBox2Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        newPasswordBox2Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (newPasswordInput3.getText().toString().length() != 0) {
                        newPasswordBox3Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        newPasswordBox3Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (newPasswordInput4.getText().toString().length() != 0) {
                        newPasswordBox4Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        newPasswordBox4Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                } else {
                    // On loss only this box is repainted, according to whether it now holds a
                    // character.
                    if (newPasswordInput1.getText().length() != 0) {
                        newPasswordBox1Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        newPasswordBox1Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                }
            }
        });
        // Box 2 of the confirmation row: focused look on itself, content-based looks on its three
        // neighbours.
        newPasswordInput2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    newPasswordBox2Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_focused));
                    if (newPasswordInput1.getText().toString().length() != 0) {
                        newPasswordBox1Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        newPasswordBox1Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (newPasswordInput3.getText().toString().length() != 0) {
                        newPasswordBox3Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        newPasswordBox3Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (newPasswordInput4.getText().toString().length() != 0) {
                        newPasswordBox4Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        newPasswordBox4Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                } else {
                    if (newPasswordInput2.getText().length() != 0) {
                        newPasswordBox2Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        newPasswordBox2Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                }
            }
        });
        // Box 3 of the confirmation row, same repaint rule.
        newPasswordInput3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    newPasswordBox3Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_focused));
                    if (newPasswordInput1.getText().toString().length() != 0) {
                        newPasswordBox1Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        newPasswordBox1Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (newPasswordInput2.getText().toString().length() != 0) {
                        newPasswordBox2Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        newPasswordBox2Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (newPasswordInput4.getText().toString().length() != 0) {
                        newPasswordBox4Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        newPasswordBox4Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                } else {
                    if (newPasswordInput3.getText().length() != 0) {
                        newPasswordBox3Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        newPasswordBox3Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                }
            }
        });
        // Box 4 of the confirmation row, same repaint rule.
        newPasswordInput4.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    newPasswordBox4Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_focused));
                    if (newPasswordInput1.getText().toString().length() != 0) {
                        newPasswordBox1Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        newPasswordBox1Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (newPasswordInput2.getText().toString().length() != 0) {
                        newPasswordBox2Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        newPasswordBox2Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (newPasswordInput3.getText().toString().length() != 0) {
                        newPasswordBox3Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        newPasswordBox3Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                } else {
                    if (newPasswordInput4.getText().length() != 0) {
                        newPasswordBox4Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        newPasswordBox4Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                }
            }
        });

        // Confirmation box 2: forward to box 3 on a character, back to box 1 when emptied.
        newPasswordInput2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (newPasswordInput1.getText() != null && newPasswordInput2.getText() != null && newPasswordInput3.getText() != null && newPasswordInput4.getText() != null) {
                    stopTimeout();
                    startTimeout();
                    if (newPasswordInput1.getText().length() == 1 && newPasswordInput2.getText().length() == 1 && newPasswordInput3.getText().length() == 1 && newPasswordInput4.getText().length() == 1) {
                        newPasswordInput2.clearFocus();
                        newPasswordInput2.setCursorVisible(false);
                        hideKeyboardFor(MerchantChangePasswordActivity.this);
                        okButtonLayout.setBackground(ContextCompat.getDrawable(MerchantChangePasswordActivity.this, R.drawable.round_button_blue));
                    } else {
                        if (debounceHandler != null) {
                            debounceHandler.removeCallbacks(null);
                        }
                        okButtonLayout.setBackground(ContextCompat.getDrawable(MerchantChangePasswordActivity.this, R.drawable.inactive_round_button_blue));
                    }
                    if(newPasswordInput2.getText().length()==1) {
                        newPasswordInput3.requestFocus();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Emptying confirmation box 2 returns focus to box 1.
                if(newPasswordInput2.getText().length() <1) {
                    newPasswordInput1.requestFocus();
                }
            }
        });
        // Confirmation box 3: forward to box 4 on a character, back to box 2 when emptied.
        newPasswordInput3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (newPasswordInput1.getText() != null && newPasswordInput2.getText() != null && newPasswordInput3.getText() != null && newPasswordInput4.getText() != null) {
                    stopTimeout();
                    startTimeout();
                    if (newPasswordInput1.getText().length() == 1 && newPasswordInput2.getText().length() == 1 && newPasswordInput3.getText().length() == 1 && newPasswordInput4.getText().length() == 1) {
                        newPasswordInput3.clearFocus();
                        newPasswordInput3.setCursorVisible(false);
                        hideKeyboardFor(MerchantChangePasswordActivity.this);
                        okButtonLayout.setBackground(ContextCompat.getDrawable(MerchantChangePasswordActivity.this, R.drawable.round_button_blue));
                    } else {
                        if (debounceHandler != null) {
                            debounceHandler.removeCallbacks(null);
                        }
                        okButtonLayout.setBackground(ContextCompat.getDrawable(MerchantChangePasswordActivity.this, R.drawable.inactive_round_button_blue));
                    }
                    if(newPasswordInput3.getText().length()==1) {
                        newPasswordInput4.requestFocus();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(newPasswordInput3.getText().length()<1) {
                    newPasswordInput2.requestFocus();
                }
            }

        });

        // Last confirmation box. It runs the same three-row check as the code row's box 4, so
        // finishing the confirmation last also submits without a tap.
        newPasswordInput4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (newPasswordInput1.getText() != null && newPasswordInput2.getText() != null && newPasswordInput3.getText() != null && newPasswordInput4.getText() != null) {
                    stopTimeout();
                    startTimeout();
                    if (newPasswordInput1.getText().length() == 1 && newPasswordInput2.getText().length() == 1 && newPasswordInput3.getText().length() == 1 && newPasswordInput4.getText().length() == 1) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String code = codeInput1.getText().toString() + codeInput2.getText().toString() + codeInput3.getText().toString() + codeInput4.getText().toString();
                                String oldPassword = oldPasswordInput1.getText().toString() + oldPasswordInput2.getText().toString() + oldPasswordInput3.getText().toString() + oldPasswordInput4.getText().toString();
                                String newPassword = newPasswordInput1.getText().toString() + newPasswordInput2.getText().toString() + newPasswordInput3.getText().toString() + newPasswordInput4.getText().toString();
                                // Same rule as in the code row's box 4: the old and code rows at
                                // exactly verificationCodeLength, and the confirmation equal to
                                // the code ignoring case. Example: code ab12 with confirmation
                                // AB12 submits ab12.
                                if (oldPassword.length() == verificationCodeLength && code.length() == verificationCodeLength &&
                                        code.length() == verificationCodeLength && newPassword.equalsIgnoreCase(code)) {
                                    newPasswordInput4.clearFocus();
                                    newPasswordInput4.setCursorVisible(false);
                                    hideKeyboardFor(MerchantChangePasswordActivity.this);
                                    okButtonLayout.setBackground(ContextCompat.getDrawable(MerchantChangePasswordActivity.this, R.drawable.round_button_blue));
                                    // Sends the code row, not this row's text, as the new value.
                                    // With the case-insensitive match the two can differ only in
                                    // letter case.
                                    requestPasswordChange(oldPassword, code);
                                } else {
                                    // On a mismatch focus is simply dropped from this box. The
                                    // code row's box 4 sends focus to the confirmation row
                                    // instead.
                                    newPasswordInput4.clearFocus();
                                }
                            }
                        });
                    } else {
                        if (debounceHandler != null) {
                            debounceHandler.removeCallbacks(null);
                        }
                        MerchantChangePasswordActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                okButtonLayout.setBackground(ContextCompat.getDrawable(MerchantChangePasswordActivity.this, R.drawable.inactive_round_button_blue));
                            }
                        });

                    }
                    // Hides the keyboard whenever box 4 holds a character, whatever the check
                    // decided, because this row has no later box to move to.
                    if(newPasswordInput4.getText().length()==1) {
                        hideKeyboardFor(MerchantChangePasswordActivity.this);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Emptying confirmation box 4 returns focus to box 3.
                if(newPasswordInput4.getText().length()<1) {
                    newPasswordInput3.requestFocus();
                }
            }

        });
        // Backspace on an empty confirmation box 4 steps back to box 3. Returning false keeps the
        // default key handling.
        newPasswordInput4.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                switch (i) {
                    case KeyEvent.KEYCODE_DEL:{
                        if(newPasswordInput4.getText().length()<1) {
                            newPasswordInput3.requestFocus();
                        }
                        break;
                    }
                }
                return false;
            }
        });

        // Backspace on an empty confirmation box 3 steps back to box 2.
        newPasswordInput3.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                switch (i) {
                    case KeyEvent.KEYCODE_DEL:{
                        if(newPasswordInput3.getText().length()<1) {
                            newPasswordInput2.requestFocus();
                        }
                        break;
                    }
                }
                return false;
            }
        });
        // Backspace on an empty confirmation box 2 steps back to box 1.
        newPasswordInput2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                switch (i) {
                    case KeyEvent.KEYCODE_DEL:{
                        if(newPasswordInput2.getText().length()<1) {
                            newPasswordInput1.requestFocus();
                        }
                        break;
                    }
                }
                return false;
            }
        });

        //OLD PASSWORD INPUT
        oldPasswordInput1 = findViewById(R.id.txtCodeOldPw);
        oldPasswordInput2 = findViewById(R.id.txtCode2OldPw);
        oldPasswordInput3 = findViewById(R.id.txtCode3OldPw);
        oldPasswordInput4 = findViewById(R.id.txtCode4OldPw);
        // Caps the first old-password box at one character, like the first box of the other rows.
        oldPasswordInput1.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
        oldPasswordInput1.setOnClickListener(this);
        // Old row, box 1. This row holds the initial focus set at the end of bindViews. Its
        // watcher follows the same pattern: restart the timer, set the OK look from this row, and
        // advance on a character.
        oldPasswordInput1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (oldPasswordInput1.getText() != null && oldPasswordInput2.getText() != null && oldPasswordInput3.getText() != null && oldPasswordInput4.getText() != null) {
                    // Typing in the old row also resets the 20-second inactivity window.
                    stopTimeout();
                    startTimeout();
                    if (oldPasswordInput1.getText().length() == 1 && oldPasswordInput2.getText().length() == 1 && oldPasswordInput3.getText().length() == 1 && oldPasswordInput4.getText().length() == 1) {
                        oldPasswordInput1.clearFocus();
                        oldPasswordInput1.setCursorVisible(false);
                        hideKeyboardFor(MerchantChangePasswordActivity.this);
                        okButtonLayout.setBackground(ContextCompat.getDrawable(MerchantChangePasswordActivity.this, R.drawable.round_button_blue));
                    } else {
                        if (debounceHandler != null) {
                            debounceHandler.removeCallbacks(null);
                        }
                        okButtonLayout.setBackground(ContextCompat.getDrawable(MerchantChangePasswordActivity.this, R.drawable.inactive_round_button_blue));
                    }
                    // Moves to old box 2 once box 1 holds its character.
                    if(oldPasswordInput1.getText().length()==1) {
                        oldPasswordInput2.requestFocus();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // Repaints only the old-password row when its box 1 gains or loses focus.
        oldPasswordInput1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    oldPasswordBox1Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_focused));
                    if (oldPasswordInput2.getText().toString().length() != 0) {
                        oldPasswordBox2Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        oldPasswordBox2Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (oldPasswordInput3.getText().toString().length() != 0) {
                        oldPasswordBox3Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        oldPasswordBox3Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (oldPasswordInput4.getText().toString().length() != 0) {
                        oldPasswordBox4Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        oldPasswordBox4Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                } else {
                    // Losing focus repaints only this box, as has-text or empty-text.
                    if (oldPasswordInput1.getText().length() != 0) {
                        oldPasswordBox1Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        oldPasswordBox1Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                }
            }
        });
        // Old box 2: focused look on itself, content-based looks on old boxes 1, 3 and 4.
        oldPasswordInput2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    oldPasswordBox2Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_focused));
                    if (oldPasswordInput1.getText().toString().length() != 0) {
                        oldPasswordBox1Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        oldPasswordBox1Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (oldPasswordInput3.getText().toString().length() != 0) {
                        oldPasswordBox3Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        oldPasswordBox3Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (oldPasswordInput4.getText().toString().length() != 0) {
                        oldPasswordBox4Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        oldPasswordBox4Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                } else {
                    if (oldPasswordInput2.getText().length() != 0) {
                        oldPasswordBox2Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        oldPasswordBox2Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                }
            }
        });
        // Old box 3, same repaint rule.
        oldPasswordInput3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    oldPasswordBox3Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_focused));
                    if (oldPasswordInput1.getText().toString().length() != 0) {
                        oldPasswordBox1Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        oldPasswordBox1Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (oldPasswordInput2.getText().toString().length() != 0) {
                        oldPasswordBox2Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        oldPasswordBox2Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (oldPasswordInput4.getText().toString().length() != 0) {
                        oldPasswordBox4Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        oldPasswordBox4Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                } else {
                    if (oldPasswordInput3.getText().length() != 0) {
                        oldPasswordBox3Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        oldPasswordBox3Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                }
            }
        });
        // Old box 4, same repaint rule.
        oldPasswordInput4.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    oldPasswordBox4Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_focused));
                    if (oldPasswordInput1.getText().toString().length() != 0) {
                        oldPasswordBox1Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        oldPasswordBox1Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (oldPasswordInput2.getText().toString().length() != 0) {
                        oldPasswordBox2Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        oldPasswordBox2Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (oldPasswordInput3.getText().toString().length() != 0) {
                        oldPasswordBox3Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        oldPasswordBox3Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                } else {
                    if (oldPasswordInput4.getText().length() != 0) {
                        oldPasswordBox4Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        oldPasswordBox4Layout.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                }
            }
        });

        // Old box 2: forward to box 3 on a character, back to box 1 when emptied.
        oldPasswordInput2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (oldPasswordInput1.getText() != null && oldPasswordInput2.getText() != null && oldPasswordInput3.getText() != null && oldPasswordInput4.getText() != null) {
                    stopTimeout();
                    startTimeout();
                    if (oldPasswordInput1.getText().length() == 1 && oldPasswordInput2.getText().length() == 1 && oldPasswordInput3.getText().length() == 1 && oldPasswordInput4.getText().length() == 1) {
                        oldPasswordInput2.clearFocus();
                        oldPasswordInput2.setCursorVisible(false);
                        hideKeyboardFor(MerchantChangePasswordActivity.this);
                        okButtonLayout.setBackground(ContextCompat.getDrawable(MerchantChangePasswordActivity.this, R.drawable.round_button_blue));
                    } else {
                        if (debounceHandler != null) {
                            debounceHandler.removeCallbacks(null);
                        }
                        okButtonLayout.setBackground(ContextCompat.getDrawable(MerchantChangePasswordActivity.this, R.drawable.inactive_round_button_blue));
                    }
                    if(oldPasswordInput2.getText().length()==1) {
                        oldPasswordInput3.requestFocus();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(oldPasswordInput2.getText().length() <1) {
                    oldPasswordInput1.requestFocus();
                }
            }
        });
        // Old box 3: forward to box 4 on a character, back to box 2 when emptied.
        oldPasswordInput3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (oldPasswordInput1.getText() != null && oldPasswordInput2.getText() != null && oldPasswordInput3.getText() != null && oldPasswordInput4.getText() != null) {
                    stopTimeout();
                    startTimeout();
                    if (oldPasswordInput1.getText().length() == 1 && oldPasswordInput2.getText().length() == 1 && oldPasswordInput3.getText().length() == 1 && oldPasswordInput4.getText().length() == 1) {
                        oldPasswordInput3.clearFocus();
                        oldPasswordInput3.setCursorVisible(false);
                        hideKeyboardFor(MerchantChangePasswordActivity.this);
                        okButtonLayout.setBackground(ContextCompat.getDrawable(MerchantChangePasswordActivity.this, R.drawable.round_button_blue));
                    } else {
                        if (debounceHandler != null) {
                            debounceHandler.removeCallbacks(null);
                        }
                        okButtonLayout.setBackground(ContextCompat.getDrawable(MerchantChangePasswordActivity.this, R.drawable.inactive_round_button_blue));
                    }
                    if(oldPasswordInput3.getText().length()==1) {
                        oldPasswordInput4.requestFocus();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(oldPasswordInput3.getText().length()<1) {
                    oldPasswordInput2.requestFocus();
                }
            }

        });

        // Last old box. It runs the same three-row check, then hands focus over to the code row.
        oldPasswordInput4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (oldPasswordInput1.getText() != null && oldPasswordInput2.getText() != null && oldPasswordInput3.getText() != null && oldPasswordInput4.getText() != null) {
                    stopTimeout();
                    startTimeout();
                    if (oldPasswordInput1.getText().length() == 1 && oldPasswordInput2.getText().length() == 1 && oldPasswordInput3.getText().length() == 1 && oldPasswordInput4.getText().length() == 1) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String code = codeInput1.getText().toString() + codeInput2.getText().toString() + codeInput3.getText().toString() + codeInput4.getText().toString();
                                String oldPassword = oldPasswordInput1.getText().toString() + oldPasswordInput2.getText().toString() + oldPasswordInput3.getText().toString() + oldPasswordInput4.getText().toString();
                                String newPassword = newPasswordInput1.getText().toString() + newPasswordInput2.getText().toString() + newPasswordInput3.getText().toString() + newPasswordInput4.getText().toString();
                                // Same submit rule as the other last boxes. Example with length 4:
                                // old 1234, code 5678, confirmation empty makes equalsIgnoreCase
                                // false, so nothing is sent.
                                if (oldPassword.length() == verificationCodeLength && code.length() == verificationCodeLength &&
                                        code.length() == verificationCodeLength && newPassword.equalsIgnoreCase(code)) {
                                    oldPasswordInput4.clearFocus();
                                    oldPasswordInput4.setCursorVisible(false);
                                    hideKeyboardFor(MerchantChangePasswordActivity.this);
                                    okButtonLayout.setBackground(ContextCompat.getDrawable(MerchantChangePasswordActivity.this, R.drawable.round_button_blue));
                                    requestPasswordChange(oldPassword, code);
                                } else {
                                    // Mismatch or short row: focus goes to the last code box.
                                    codeInput4.requestFocus();
                                }
                            }
                        });
                    } else {
                        if (debounceHandler != null) {
                            debounceHandler.removeCallbacks(null);
                        }
                        MerchantChangePasswordActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                okButtonLayout.setBackground(ContextCompat.getDrawable(MerchantChangePasswordActivity.this, R.drawable.inactive_round_button_blue));
                            }
                        });

                    }
                    // Runs after the check above. Because runOnUiThread ran that check
                    // synchronously, this request comes last and leaves focus on the first code
                    // box on both the success and the mismatch path. This is the step that moves
                    // entry from the old row to the code row.
                    if(oldPasswordInput4.getText().length()==1) {
                        codeInput1.requestFocus();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Emptying old box 4 returns focus to old box 3.
                if(oldPasswordInput4.getText().length()<1) {
                    oldPasswordInput3.requestFocus();
                }
            }

        });

        // Backspace on an empty old box 4 steps back to box 3. Returning false passes the event
        // on.
        oldPasswordInput4.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                switch (i) {
                    case KeyEvent.KEYCODE_DEL:{
                        if(oldPasswordInput4.getText().length()<1) {
                            oldPasswordInput3.requestFocus();
                        }
                        break;
                    }
                }
                return false;
            }
        });
        // Backspace on an empty old box 3 steps back to box 2.
        oldPasswordInput3.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                switch (i) {
                    case KeyEvent.KEYCODE_DEL:{
                        if(oldPasswordInput3.getText().length()<1) {
                            oldPasswordInput2.requestFocus();
                        }
                        break;
                    }
                }
                return false;
            }
        });
        // Backspace on an empty old box 2 steps back to box 1.
        oldPasswordInput2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                switch (i) {
                    case KeyEvent.KEYCODE_DEL:{
                        if(oldPasswordInput2.getText().length()<1) {
                            oldPasswordInput1.requestFocus();
                        }
                        break;
                    }
                }
                return false;
            }
        });

        // Manual submit. isCodeFilled checks only the code row; after that all three lengths are
        // checked, and a code that differs from its confirmation brings up the
        // passwords-don't-match dialog instead of a request.
        okButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isCodeFilled()) {
                    String oldPassword = oldPasswordInput1.getText().toString() + oldPasswordInput2.getText().toString() + oldPasswordInput3.getText().toString() + oldPasswordInput4.getText().toString();
                    String code = codeInput1.getText().toString() + codeInput2.getText().toString() + codeInput3.getText().toString() + codeInput4.getText().toString();
                    String newPassword = newPasswordInput1.getText().toString() + newPasswordInput2.getText().toString() + newPasswordInput3.getText().toString() + newPasswordInput4.getText().toString();
                    // If the code row is full but the old or confirmation row is short, the click
                    // does nothing and shows no message. Example with length 4: old 123, code 5678
                    // and confirmation 5678 give no request and no dialog.
                    if (code.length() == verificationCodeLength && newPassword.length() == verificationCodeLength && oldPassword.length() == verificationCodeLength) {
                        // Same case-insensitive rule as the auto-submit paths: code ab12 and
                        // confirmation AB12 match, and ab12 is what gets sent.
                        if(code.equalsIgnoreCase(newPassword)) {
                            requestPasswordChange(oldPassword, code);
                        } else {
                            showErrorDialog(MerchantChangePasswordActivity.this, "", getResources().getString(R.string.passwords_dont_match), getResources().getString(R.string.ok), "", null, false);
                        }

                    }
                } else {
                    // hideProgress makes sure OK is enabled and the spinner hidden before the
                    // invalid-code snackbar is anchored on the button.
                    hideProgress();
                    showSnackbar(okButtonLayout, getResources().getString(R.string.entered_invalid_code));
                }
            }
        });

        // bindViews is called on the UI thread from onCreate, so this runs at once. It puts the
        // first focus in the old-password row and asks the input method to show the keyboard.
        MerchantChangePasswordActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                oldPasswordInput1.requestFocus();
                // Fetches the input method service through the code box's context and caches it in
                // the field. The null check guards the keyboard request below.
                inputMethodManager = (InputMethodManager) (codeInput1.getContext()).getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null)
                    inputMethodManager.showSoftInput(codeInput1, 1);
            }
        });
    }

    /**
     * True only when the code row's joined text has exactly verificationCodeLength characters; the
     * other two rows are not examined. Example with length 4: boxes 1, 2, empty, 4 join to 124,
     * whose length 3 gives false.
     */
    private boolean isCodeFilled() {
        if (codeInput1.getText() != null && codeInput2.getText() != null && codeInput3.getText() != null && codeInput4.getText() != null) {
            String code = codeInput1.getText().toString() + codeInput2.getText().toString() + codeInput3.getText().toString() + codeInput4.getText().toString();
            if (code.length() == verificationCodeLength)
                return true;
            else
                return false;

        } else {
            return false;
        }
    }

    /**
     * Restores the normal help icon and stops any half-blink from showHelpIconAlert. stopTimeout
     * calls it on every keystroke, so typing dismisses the alert.
     */
    private void showHelpIcon() {
        helpIcon.setBackground(getResources().getDrawable(R.drawable.ic_help));
        helpIcon.clearAnimation();
    }

    /**
     * Red help icon plus one half-blink. Called only from the timeout runnable.
     */
    private void showHelpIconAlert() {
        helpIcon.setBackground(getResources().getDrawable(R.drawable.ic_help_red));
        helpIcon.startAnimation(halfBlinkAnimation);
    }

    /**
     * Spinner on and OK disabled while a job is pending. hideProgress reverses both; it is called
     * at start-up, on the offline path, on the OK listener's invalid-code path and in the result
     * subscriber.
     */
    private void showProgressSpinner() {
        progressSpinner.setVisibility(View.VISIBLE);
        okButtonLayout.setEnabled(false);
    }

    private void hideProgress() {
        progressSpinner.setVisibility(View.GONE);
        okButtonLayout.setEnabled(true);
    }

    /**
     * Posts the shared runnable 20 s ahead. Callers run stopTimeout first, since posting again
     * without removal would queue a second copy. timeoutHandler must already exist.
     */
    private void startTimeout() {
        timeoutHandler.postDelayed(timeoutRunnable, timeoutMillis);
    }

    /**
     * Null-checked cancel of the pending prompt that also resets the help icon. It runs before
     * each restart and from onDestroy.
     */
    private void stopTimeout() {
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        }
        showHelpIcon();
    }

    /**
     * Reached from the system back action and from the back row's click listener set in onCreate.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Shared click handler for the views registered with this. An id with no case leaves et null,
     * so the method ends without effect.
     */
    @Override
    public void onClick(View view) {
        EditText et = null;
        switch (view.getId()) {
            case R.id.btnOk:
                if (isCodeFilled()) {
                    String code = codeInput1.getText().toString() + codeInput2.getText().toString() + codeInput3.getText().toString() + codeInput4.getText().toString();

                } else {
                    showSnackbar(okButtonLayout, getResources().getString(R.string.entered_invalid_code));
                }
                return;
            // Resend: clears the red help alert, then starts an ACTION_VIEW intent whose URI is a
            // fixed chat-link prefix followed by the number stored under ADD_CARD_CONTACT_NUMBER.
            case R.id.resendCodeBtn:
                showHelpIcon();
                String mobile = prefs.getString("ADD_CARD_CONTACT_NUMBER", "");
                Intent whatsappIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + mobile));
                startActivity(whatsappIntent);
                return;

            // Code boxes: refocusing and showing the cursor again undo the setCursorVisible(false)
            // applied when a row completed. et records which box to update below.
            case R.id.txtCode:
                codeInput1.requestFocus();
                et = codeInput1;
                break;

            case R.id.txtCode2:
                codeInput2.requestFocus();
                et = codeInput2;
                break;

            case R.id.txtCode3:
                codeInput3.requestFocus();
                et = codeInput3;
                break;

            case R.id.txtCode4:
                codeInput4.requestFocus();
                et = codeInput4;
                break;
        }
        // Applies the cursor change only when a code-box case matched.
        if (et != null)
            et.setCursorVisible(true);
    }

    /**
     * Order matters here. The timeout pair is built before bindViews, because the listeners it
     * wires call startTimeout without a guard. verificationCodeLength is also read before the
     * views are wired, ahead of any keystroke that reaches the length checks.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merchant_change_password);
        createTimeoutCallbacks();
        backLayout = findViewById(R.id.backLl);
        // The back row is enabled and forwards its clicks to onBackPressed, so it behaves like the
        // system back action.
        backLayout.setEnabled(true);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MerchantChangePasswordActivity.this.onBackPressed();
            }
        });
        getIntent();
        // Row length for every submit check; 4 when the key is absent from prefs.
        verificationCodeLength = prefs.getInt(PaymasterConstants.VERIFICATION_CODE_LENGTH, 4);
        otpSentToText = findViewById(R.id.otpSentToTv);
        bindViews();
        // Initial visibility: resend button shown from the start, retry and countdown texts
        // hidden, back row shown.
        resendCodeButton.setVisibility(View.VISIBLE);
        retryText.setVisibility(View.GONE);
        countDownText.setVisibility(View.GONE);
        backLayout.setVisibility(View.VISIBLE);
        // Records in shared preferences that this verification screen is active. commit() writes
        // synchronously, unlike apply(), so the flag is stored before onCreate returns.
        prefsEditor.putBoolean("is_otp_verification_ongoing", true);
        prefsEditor.commit();

    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    /**
     * Cancels the pending timeout so its runnable cannot touch this activity's views after it is
     * destroyed. stopTimeout also resets the help icon.
     */
    @Override
    protected void onDestroy() {
        if (countDownTimer != null)
            countDownTimer.cancel();
        if (timeoutHandler != null) {
            stopTimeout();
        }
        super.onDestroy();

    }

    /**
     * Receives every FirstSecond posted on the default EventBus while registered, from onStart to
     * onStop, and does not check which job posted it. EventBus's default posting mode calls
     * subscribers on the poster's thread, so the body moves to the UI thread before touching
     * views.
     */
    @Subscribe
    public void onMerchantChangePasswordWebJobCompletedEvent(final FirstSecond result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Enables OK again for every outcome, including the error paths that keep the
                // screen open for another attempt.
                hideProgress();
                // getFirst() is compared ignoring case with the SUCCESS and INVALID_PASSWORD
                // constants. Success returns RESULT_OK to the caller and closes the screen.
                if (result.getFirst().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                    setResult(RESULT_OK);
                    finish();
                } else if (result.getFirst().equalsIgnoreCase(PaymasterConstants.INVALID_PASSWORD)) {
                    showErrorDialog(MerchantChangePasswordActivity.this, "", getResources().getString(R.string.invalid_account_password), getResources().getString(R.string.ok), "", null, false);
                } else if (result.getSecond() != null && !result.getSecond().equalsIgnoreCase("") && !result.getSecond().equalsIgnoreCase("null")) {
                    showErrorDialog(MerchantChangePasswordActivity.this, "", result.getSecond(), getResources().getString(R.string.ok), "", null, false);
                } else {
                    showErrorDialog(MerchantChangePasswordActivity.this, "", getResources().getString(R.string.default_error_message), getResources().getString(R.string.ok), "", null, false);
                }
            }
        });

    }
    @Subscribe
    public void onSmsReceivedEvent(final SmsReceivedEvent result) {
        result.fetch();
        throw null;
    }

    /**
     * The isRegistered check avoids double registration, which EventBus rejects with an exception.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Unregistering here means results posted while the screen is stopped are not delivered to it.
     */
    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();

    }

}
