/*
 * Collects a code twice, in two rows of four single-character boxes. Once both rows hold
 * codeLength characters that match ignoring case, it queues a VerifyWebJob with the phone number,
 * email, pin, verification secret and the first row's code. Results come back as EventBus events
 * handled on the main thread: a returning-user verify result clears temporary preferences and
 * queues an OauthLoginTask, a successful auth event stores tokens and queues a PushTokenTask, and
 * a successful NamedJson event opens the dashboard. Text watchers move focus between boxes and
 * restart an idle timer that, after countDownTimeMillis without edits, blinks the resend button
 * and turns the help icon red. Events reach these handlers only between onStart and onStop.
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
import com.zenvinix.mobile.podibusiness.api.OauthLoginTask;
import com.zenvinix.mobile.podibusiness.api.PushTokenTask;
import com.zenvinix.mobile.podibusiness.api.VerifyWebJob;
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
 * Clicks from the help icon, the resend button and the first box of each row are routed to
 * onClick. The submit button gets its own anonymous listener in bindViews. The event handlers
 * below are registered with EventBus in onStart and removed in onStop.
 */
public class MerchantCreatePWAndLoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Used as the log tag and, when the resend button is tapped, as the screen attribute.
     */
    private static final String TAG = MerchantCreatePWAndLoginActivity.class.getSimpleName();
    /**
     * Appended with a three-digit suffix to the default error message so each failure path can be
     * told apart; the missing-user path, for example, shows the message followed by " -VERF 004".
     */
    private static final String EXCEPTION_TAG = " -VERF ";
    /**
     * Screen attribute recorded when submit is pressed with an incomplete first row.
     */
    private static final String ScreenName = "MobileNumberVerification";
    /**
     * All seven are read from the launching Intent in onCreate. verificationSecret is later
     * replaced by the key from a successful register event, and pin is also passed as the push id
     * in sendVerifyRequest.
     */
    private String phoneNumber, emailAddress, verificationSecret, pushTokenId, affiliationCode, countryCode, pin;
    /**
     * Parsed from the Intent string in onCreate and replaced by remainingAttempt from a successful
     * register event; startCountDown runs its timer only while this is above zero.
     */
    private int remainingAttempts;
    private LinearLayout backLayout;
    /**
     * Two rows of four boxes. The first row is the code sent to VerifyWebJob. The second is the
     * confirmation that must equal it ignoring case, and it is the code passed to OauthLoginTask.
     * Each row is read by joining its boxes left to right.
     */
    private EditText firstCodeEt, fourthCodeEt, thirdCodeEt, secondCodeEt, firstPwCodeEt, fourthPwCodeEt, thirdPwCodeEt, secondPwCodeEt;
    /**
     * submitButton's background switches between active and inactive drawables as the rows fill,
     * and the button is disabled while a request runs.
     */
    private RelativeLayout submitButton,contentLayout;
    private AppCompatImageView helpIcon;
    /**
     * Created only in startCountDown and cancelled in stopCountDown and onDestroy; it stays null
     * until the first successful register event starts a countdown.
     */
    private CountDownTimer countDownTimer;
    /**
     * The default is overwritten in onCreate from the COUNT_DOWN_TIME preference. The same value
     * sets both the resend countdown length and the idle delay before the resend button blinks.
     */
    private int countDownTimeMillis = 20000;

    /**
     * The handler is bound to the looper of the thread that runs onCreate, so idleRunnable runs on
     * the main thread and may touch views.
     */
    private Handler idleHandler;
    private Runnable idleRunnable;

    // After a period without input, shows the resend button and highlights the help icon
    private void createTimeoutCallbacks() {
        // Must exist before any box's text changes, because startTimeout posts to idleHandler
        // without a null check. For that reason onCreate calls createTimeoutCallbacks before
        // bindViews.
        idleHandler = new Handler();
        idleRunnable = new Runnable() {
            @Override
            public void run() {
                // isDialogShowing comes from the base class. While it reports a dialog, the blink
                // and the red icon are skipped for this expiry, and the next edit restarts the
                // wait.
                if(!isDialogShowing()) {
                    resendCodeButton.setVisibility(View.VISIBLE);
                    resendCodeButton.startAnimation(blinkAnimation);

                    showErrorHelpIcon();
                }
            }
        };
    }
    private Handler pendingHandler;
    /**
     * Shows the country code and the phone number separated by a space; set in onCreate.
     */
    private TextView otpSentToText;
    /**
     * Expected length of each joined row, read in onCreate from the VERIFICATION_CODE_LENGTH
     * preference with a default of 4. Every submission path requires both rows to have exactly
     * this length.
     */
    private int codeLength;
    /**
     * Repaints second-row boxes 2 to 4 as filled or empty from their text, so that after focus
     * moves into the first row no second-row box keeps the focused drawable. Box 1 of the second
     * row is repainted by its own focus-loss handler.
     */
    private void updatePwCodeBackgrounds() {
        if (!(secondPwCodeEt.getText().toString().length() == 0)) {
            pwCodeBackground2.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
        } else {
            pwCodeBackground2.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
        }
        if (!(thirdPwCodeEt.getText().toString().length() == 0)) {
            pwCodeBackground3.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
        } else {
            pwCodeBackground3.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
        }
        if (!(fourthPwCodeEt.getText().toString().length() == 0)) {
            pwCodeBackground4.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
        } else {
            pwCodeBackground4.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
        }
    }
    /**
     * Mirror of updatePwCodeBackgrounds for first-row boxes 2 to 4; called whenever a second-row
     * box gains focus.
     */
    private void updateCodeBackgrounds() {
        if (!(secondCodeEt.getText().toString().length() == 0)) {
            codeBackground2.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
        } else {
            codeBackground2.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
        }
        if (!(thirdCodeEt.getText().toString().length() == 0)) {
            codeBackground3.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
        } else {
            codeBackground3.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
        }
        if (!(fourthCodeEt.getText().toString().length() == 0)) {
            codeBackground4.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
        } else {
            codeBackground4.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
        }
    }
    /**
     * Containers behind each box, whose drawable shows the focused, filled or empty state;
     * container n wraps box n of the matching row.
     */
    private LinearLayout codeBackground1, codeBackground2, codeBackground3, codeBackground4;
    private LinearLayout pwCodeBackground1, pwCodeBackground2, pwCodeBackground3, pwCodeBackground4;
    private ProgressBar progressSpinner;
    /**
     * blinkAnimation runs once on the resend button from the idle callback. halfBlinkAnimation
     * runs on the red help icon and is cleared by showHelpIcon.
     */
    private Animation blinkAnimation, halfBlinkAnimation;
    private CustomFontTextView resendCodeButton;
    /**
     * pleaseWaitLayout is made visible by startCountDown. retryText and countDownText are shown
     * while the countdown runs and hidden when it finishes or is stopped.
     */
    private LinearLayout pleaseWaitLayout;
    private TextView countDownText, retryText;
    /**
     * Binds every view, loads the animations and attaches focus, text and key listeners to both
     * rows and the submit button, then focuses the first box and asks for the keyboard. It must
     * run after setContentView and createTimeoutCallbacks, and only once, because each call adds
     * another set of text watchers.
     */
    private void bindViews() {
        codeBackground1 = findViewById(R.id.backgroundCodeEt);
        codeBackground2 = findViewById(R.id.backgroundCodeEt2);
        codeBackground3 = findViewById(R.id.backgroundCodeEt3);
        codeBackground4 = findViewById(R.id.backgroundCodeEt4);
        pwCodeBackground1 = findViewById(R.id.backgroundCodeEtPw);
        pwCodeBackground2 = findViewById(R.id.backgroundCodeEt2Pw);
        pwCodeBackground3 = findViewById(R.id.backgroundCodeEt3Pw);
        pwCodeBackground4 = findViewById(R.id.backgroundCodeEt4Pw);
        contentLayout = findViewById(R.id.content);
        pleaseWaitLayout = findViewById(R.id.please_wait_ll);
        countDownText = findViewById(R.id.count_down_tv);
        retryText = findViewById(R.id.retryTv);
        helpIcon = (AppCompatImageView) findViewById(R.id.start_chat);
        helpIcon.setOnClickListener(this);
        submitButton = (RelativeLayout) findViewById(R.id.btnOk);
        progressSpinner = (ProgressBar) findViewById(R.id.spinner);
        // Runs only after progressSpinner and submitButton are bound, because it hides the one and
        // enables the other; the screen therefore starts with the spinner hidden and submit
        // enabled.
        hideProgress();
        AnimationUtils animationUtils = new AnimationUtils();
        // loadAnimation is a static AnimationUtils method, so the instance only serves as the call
        // receiver.
        halfBlinkAnimation = animationUtils.loadAnimation(this, R.anim.half_blink_once);
        animationUtils = new AnimationUtils();
        blinkAnimation = animationUtils.loadAnimation(this, R.anim.blink_once);
        resendCodeButton = (CustomFontTextView) findViewById(R.id.resendCodeBtn);
        resendCodeButton.setOnClickListener(this);
        firstCodeEt = findViewById(R.id.txtCode);
        secondCodeEt = findViewById(R.id.txtCode2);
        thirdCodeEt = findViewById(R.id.txtCode3);
        fourthCodeEt = findViewById(R.id.txtCode4);
        // Only the first box of each row gets a one-character limit here. The watchers treat a box
        // as filled only when its length is exactly 1.
        firstCodeEt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
        firstCodeEt.setOnClickListener(this);
        // The first-row watchers share one pattern: restart the idle timer, set the submit
        // drawable by whether all four first-row boxes hold one character, and advance focus when
        // the box itself holds one character.
        firstCodeEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // stopTimeout removes any pending idleRunnable before startTimeout reposts it, so
                // the idle callback fires countDownTimeMillis after the latest edit. With 20000
                // ms, edits at 0 s and 5 s make it fire at 25 s, not 20 s. stopTimeout also resets
                // the help icon to its normal look.
                if ((firstCodeEt.getText() != null && secondCodeEt.getText() != null && thirdCodeEt.getText() != null && fourthCodeEt.getText() != null)) {
                    stopTimeout();
                    startTimeout();
                    // A full first row here only hides the keyboard and activates the submit
                    // drawable. Nothing is sent from this box; sending starts from the fourth box
                    // of either row or from the submit button.
                    if (firstCodeEt.getText().length() == 1 && secondCodeEt.getText().length() == 1 && thirdCodeEt.getText().length() == 1 && fourthCodeEt.getText().length() == 1) {
                        firstCodeEt.clearFocus();
                        firstCodeEt.setCursorVisible(false);
                        hideKeyboardFor(MerchantCreatePWAndLoginActivity.this);
                        submitButton.setBackground(ContextCompat.getDrawable(MerchantCreatePWAndLoginActivity.this, R.drawable.round_button_blue));
                    } else {
                        if (pendingHandler != null) {
                            pendingHandler.removeCallbacks(null);
                        }
                        submitButton.setBackground(ContextCompat.getDrawable(MerchantCreatePWAndLoginActivity.this, R.drawable.inactive_round_button_blue));
                    }
                    // Auto-advance: once this box holds its character, focus moves to the next
                    // box, which triggers the focus listeners that repaint both rows.
                    if (firstCodeEt.getText().length() == 1) {
                        secondCodeEt.requestFocus();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // First-row focus listeners work the same way. The box gaining focus gets the focused
        // drawable, its three siblings are painted filled or empty, and the second row is reset
        // with updatePwCodeBackgrounds. A box losing focus is painted only from its own content.
        firstCodeEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    codeBackground1.setBackground(getResources().getDrawable(R.drawable.background_otp_focused));
                    if (!(secondCodeEt.getText().toString().length() == 0)) {
                        codeBackground2.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        codeBackground2.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (!(thirdCodeEt.getText().toString().length() == 0)) {
                        codeBackground3.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        codeBackground3.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (!(fourthCodeEt.getText().toString().length() == 0)) {
                        codeBackground4.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        codeBackground4.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    updatePwCodeBackgrounds();

                } else {
                    if (!(firstCodeEt.getText().length() == 0)) {
                        codeBackground1.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        codeBackground1.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                }
            }
        });
        // Same focus handling as the first box, with the roles of boxes 1 and 2 swapped.
        secondCodeEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) { // gained focus
                    codeBackground2.setBackground(getResources().getDrawable(R.drawable.background_otp_focused));
                    if (!(firstCodeEt.getText().toString().length() == 0)) {
                        codeBackground1.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        codeBackground1.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (!(thirdCodeEt.getText().toString().length() == 0)) {
                        codeBackground3.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        codeBackground3.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (!(fourthCodeEt.getText().toString().length() == 0)) {
                        codeBackground4.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        codeBackground4.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    updatePwCodeBackgrounds();
                } else {
                    if (!(secondCodeEt.getText().length() == 0)) {
                        codeBackground2.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        codeBackground2.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                }
            }
        });
        // Same focus handling for box 3, repainting boxes 1, 2 and 4 by content.
        thirdCodeEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) { // gained focus
                    codeBackground3.setBackground(getResources().getDrawable(R.drawable.background_otp_focused));
                    if (!(firstCodeEt.getText().toString().length() == 0)) {
                        codeBackground1.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        codeBackground1.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (!(secondCodeEt.getText().toString().length() == 0)) {
                        codeBackground2.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        codeBackground2.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (!(fourthCodeEt.getText().toString().length() == 0)) {
                        codeBackground4.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        codeBackground4.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    updatePwCodeBackgrounds();
                } else {
                    if (!(thirdCodeEt.getText().length() == 0)) {
                        codeBackground3.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        codeBackground3.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                }
            }
        });
        // Same focus handling for box 4, repainting boxes 1 to 3 by content.
        fourthCodeEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) { // gained focus
                    codeBackground4.setBackground(getResources().getDrawable(R.drawable.background_otp_focused));
                    if (!(firstCodeEt.getText().toString().length() == 0)) {
                        codeBackground1.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        codeBackground1.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (!(secondCodeEt.getText().toString().length() == 0)) {
                        codeBackground2.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        codeBackground2.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (!(thirdCodeEt.getText().toString().length() == 0)) {
                        codeBackground3.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        codeBackground3.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    updatePwCodeBackgrounds();
                } else {
                    if (!(fourthCodeEt.getText().length() == 0)) {
                        codeBackground4.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        codeBackground4.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                }
            }
        });
        // Besides the shared onTextChanged steps, afterTextChanged moves focus back to the
        // previous box whenever this box is emptied, so deleting walks backwards through the row.
        secondCodeEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if ((firstCodeEt.getText() != null && secondCodeEt.getText() != null && thirdCodeEt.getText() != null && fourthCodeEt.getText() != null)) {
                    stopTimeout();
                    startTimeout();
                    if (firstCodeEt.getText().length() == 1 && secondCodeEt.getText().length() == 1 && thirdCodeEt.getText().length() == 1 && fourthCodeEt.getText().length() == 1) {
                        secondCodeEt.clearFocus();
                        secondCodeEt.setCursorVisible(false);
                        hideKeyboardFor(MerchantCreatePWAndLoginActivity.this);
                        submitButton.setBackground(ContextCompat.getDrawable(MerchantCreatePWAndLoginActivity.this, R.drawable.round_button_blue));
                    } else {
                        if (pendingHandler != null) {
                            pendingHandler.removeCallbacks(null);
                        }
                        submitButton.setBackground(ContextCompat.getDrawable(MerchantCreatePWAndLoginActivity.this, R.drawable.inactive_round_button_blue));
                    }

                    if (secondCodeEt.getText().length() == 1) {
                        thirdCodeEt.requestFocus();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after onTextChanged for the same edit. A deletion therefore first
                // deactivates the submit drawable and restarts the idle timer, then steps focus
                // back. Clearing boxes with setText("") also triggers this, which is why the reset
                // paths request focus on the first box afterwards.
                if (secondCodeEt.getText().length() < 1) {
                    firstCodeEt.requestFocus();
                }
            }
        });
        // Same as the second box, but it advances to box 4 and steps back to box 2.
        thirdCodeEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if ((firstCodeEt.getText() != null && secondCodeEt.getText() != null && thirdCodeEt.getText() != null && fourthCodeEt.getText() != null)) {
                    stopTimeout();
                    startTimeout();
                    if (firstCodeEt.getText().length() == 1 && secondCodeEt.getText().length() == 1 && thirdCodeEt.getText().length() == 1 && fourthCodeEt.getText().length() == 1) {
                        thirdCodeEt.clearFocus();
                        thirdCodeEt.setCursorVisible(false);
                        hideKeyboardFor(MerchantCreatePWAndLoginActivity.this);
                        submitButton.setBackground(ContextCompat.getDrawable(MerchantCreatePWAndLoginActivity.this, R.drawable.round_button_blue));
                    } else {
                        if (pendingHandler != null) {
                            pendingHandler.removeCallbacks(null);
                        }
                        submitButton.setBackground(ContextCompat.getDrawable(MerchantCreatePWAndLoginActivity.this, R.drawable.inactive_round_button_blue));
                    }

                    if (thirdCodeEt.getText().length() == 1) {
                        fourthCodeEt.requestFocus();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (thirdCodeEt.getText().length() < 1) {
                    secondCodeEt.requestFocus();
                }
            }
        });
        // The last first-row box is where typing can submit. When all four first-row boxes are
        // filled, both rows are compared, and the request is sent if they match.
        fourthCodeEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if ((firstCodeEt.getText() != null && secondCodeEt.getText() != null && thirdCodeEt.getText() != null && fourthCodeEt.getText() != null)) {
                    stopTimeout();
                    startTimeout();
                    if (firstCodeEt.getText().length() == 1 && secondCodeEt.getText().length() == 1 && thirdCodeEt.getText().length() == 1 && fourthCodeEt.getText().length() == 1) {
                        // onTextChanged already runs on the main thread, and
                        // Activity.runOnUiThread runs the action at once in that case, so this
                        // block executes synchronously inside the text change.
                        MerchantCreatePWAndLoginActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String enteredCode = "";
                                enteredCode = firstCodeEt.getText().toString() + secondCodeEt.getText().toString() + thirdCodeEt.getText().toString() + fourthCodeEt.getText().toString();
                                String confirmCode = "";
                                confirmCode = firstPwCodeEt.getText().toString() + secondPwCodeEt.getText().toString() + thirdPwCodeEt.getText().toString() + fourthPwCodeEt.getText().toString();

                                // Both rows need codeLength characters. If the confirmation row
                                // has not been typed yet, for example first row "1234" and second
                                // row empty, confirmCode is "" with length 0. Focus then moves to
                                // the first confirmation box so the user continues there. A
                                // mismatch does the same without clearing anything.
                                if (enteredCode.length() == codeLength && confirmCode.length() == codeLength) {
                                    if (enteredCode.equalsIgnoreCase(confirmCode)) {
                                        fourthCodeEt.clearFocus();
                                        fourthCodeEt.setCursorVisible(false);
                                        hideKeyboardFor(MerchantCreatePWAndLoginActivity.this);
                                        submitButton.setBackground(ContextCompat.getDrawable(MerchantCreatePWAndLoginActivity.this, R.drawable.round_button_blue));
                                        // showProgressSpinner disables submit before the job is
                                        // queued. verifyMobileNumber undoes this itself only when
                                        // there is no network; the event handlers below call
                                        // hideProgress on their failure paths.
                                        showProgressSpinner();
                                        verifyMobileNumber(phoneNumber, emailAddress, verificationSecret, pin, enteredCode);
                                    } else {
                                        firstPwCodeEt.requestFocus();
                                    }
                                } else {
                                    firstPwCodeEt.requestFocus();
                                }
                            }
                        });
                    } else {
                        if (pendingHandler != null) {
                            pendingHandler.removeCallbacks(null);
                        }
                        MerchantCreatePWAndLoginActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                submitButton.setBackground(ContextCompat.getDrawable(MerchantCreatePWAndLoginActivity.this, R.drawable.inactive_round_button_blue));
                            }
                        });
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (fourthCodeEt.getText().length() < 1) {
                    thirdCodeEt.requestFocus();
                }
            }
        });
        // A delete key in a box that is already empty changes no text, so no watcher fires; this
        // key listener covers that case by moving focus back. Returning false lets the EditText
        // still process the key as usual.
        fourthCodeEt.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (fourthCodeEt.getText().length() < 1) {
                        thirdCodeEt.requestFocus();
                    }
                }
                return false;
            }
        });
        thirdCodeEt.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (thirdCodeEt.getText().length() < 1) {
                        secondCodeEt.requestFocus();
                    }
                }
                return false;
            }
        });
        secondCodeEt.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (secondCodeEt.getText().length() < 1) {
                        firstCodeEt.requestFocus();
                    }
                }
                return false;
            }
        });
        // The second row holds the confirmation code and is wired like the first. Its focus
        // listeners reset the first row through updateCodeBackgrounds.
        firstPwCodeEt = findViewById(R.id.txtCodePw);
        secondPwCodeEt = findViewById(R.id.txtCode2Pw);
        thirdPwCodeEt = findViewById(R.id.txtCode3Pw);
        fourthPwCodeEt = findViewById(R.id.txtCode4Pw);
        firstPwCodeEt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
        firstPwCodeEt.setOnClickListener(this);
        // This watcher and the fourth confirmation box's watcher do not restart the idle timer.
        // This one only sets the submit drawable from the second row and advances focus.
        firstPwCodeEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (firstPwCodeEt.getText().length() == 1 && secondPwCodeEt.getText().length() == 1 && thirdPwCodeEt.getText().length() == 1 && fourthPwCodeEt.getText().length() == 1) {
                    firstPwCodeEt.clearFocus();
                    firstPwCodeEt.setCursorVisible(false);
                    hideKeyboardFor(MerchantCreatePWAndLoginActivity.this);
                    submitButton.setBackground(ContextCompat.getDrawable(MerchantCreatePWAndLoginActivity.this, R.drawable.round_button_blue));
                } else {
                    if (pendingHandler != null) {
                        pendingHandler.removeCallbacks(null);
                    }
                    submitButton.setBackground(ContextCompat.getDrawable(MerchantCreatePWAndLoginActivity.this, R.drawable.inactive_round_button_blue));
                }

                if (firstPwCodeEt.getText().length() == 1) {
                    secondPwCodeEt.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        firstPwCodeEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) { // gained focus
                    pwCodeBackground1.setBackground(getResources().getDrawable(R.drawable.background_otp_focused));
                    if (!(secondPwCodeEt.getText().toString().length() == 0)) {
                        pwCodeBackground2.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        pwCodeBackground2.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (!(thirdPwCodeEt.getText().toString().length() == 0)) {
                        pwCodeBackground3.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        pwCodeBackground3.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (!(fourthPwCodeEt.getText().toString().length() == 0)) {
                        pwCodeBackground4.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        pwCodeBackground4.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    updateCodeBackgrounds();
                } else {
                    if (!(firstPwCodeEt.getText().length() == 0)) {
                        pwCodeBackground1.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        pwCodeBackground1.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                }
            }
        });
        secondPwCodeEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) { // gained focus
                    pwCodeBackground2.setBackground(getResources().getDrawable(R.drawable.background_otp_focused));
                    if (!(firstPwCodeEt.getText().toString().length() == 0)) {
                        pwCodeBackground1.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        pwCodeBackground1.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (!(thirdPwCodeEt.getText().toString().length() == 0)) {
                        pwCodeBackground3.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        pwCodeBackground3.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (!(fourthPwCodeEt.getText().toString().length() == 0)) {
                        pwCodeBackground4.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        pwCodeBackground4.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    updateCodeBackgrounds();
                } else {
                    if (!(secondPwCodeEt.getText().length() == 0)) {
                        pwCodeBackground2.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        pwCodeBackground2.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                }
            }
        });
        thirdPwCodeEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) { // gained focus
                    pwCodeBackground3.setBackground(getResources().getDrawable(R.drawable.background_otp_focused));
                    if (!(firstPwCodeEt.getText().toString().length() == 0)) {
                        pwCodeBackground1.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        pwCodeBackground1.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (!(secondPwCodeEt.getText().toString().length() == 0)) {
                        pwCodeBackground2.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        pwCodeBackground2.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (!(fourthPwCodeEt.getText().toString().length() == 0)) {
                        pwCodeBackground4.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        pwCodeBackground4.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    updateCodeBackgrounds();
                } else {
                    if (!(thirdPwCodeEt.getText().length() == 0)) {
                        pwCodeBackground3.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        pwCodeBackground3.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                }
            }
        });
        fourthPwCodeEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) { // gained focus
                    Log.d(TAG, "codeEt4Pw Focused");
                    pwCodeBackground4.setBackground(getResources().getDrawable(R.drawable.background_otp_focused));
                    if (!(firstPwCodeEt.getText().toString().length() == 0)) {
                        pwCodeBackground1.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        pwCodeBackground1.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (!(secondPwCodeEt.getText().toString().length() == 0)) {
                        pwCodeBackground2.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        pwCodeBackground2.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (!(thirdPwCodeEt.getText().toString().length() == 0)) {
                        pwCodeBackground3.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        pwCodeBackground3.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    updateCodeBackgrounds();
                } else {
                    Log.d(TAG, "codeEt4Pw Lost Focused");
                    if (!(fourthPwCodeEt.getText().length() == 0)) {
                        pwCodeBackground4.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        pwCodeBackground4.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                }
            }
        });
        // Same as the second first-row box: it restarts the idle timer, sets the submit drawable
        // from the second row, advances to box 3, and steps back to box 1 when emptied.
        secondPwCodeEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if ((firstPwCodeEt.getText() != null && secondPwCodeEt.getText() != null && thirdPwCodeEt.getText() != null && fourthPwCodeEt.getText() != null)) {
                    stopTimeout();
                    startTimeout();
                    if (firstPwCodeEt.getText().length() == 1 && secondPwCodeEt.getText().length() == 1 && thirdPwCodeEt.getText().length() == 1 && fourthPwCodeEt.getText().length() == 1) {
                        secondPwCodeEt.clearFocus();
                        secondPwCodeEt.setCursorVisible(false);
                        hideKeyboardFor(MerchantCreatePWAndLoginActivity.this);
                        submitButton.setBackground(ContextCompat.getDrawable(MerchantCreatePWAndLoginActivity.this, R.drawable.round_button_blue));
                    } else {
                        if (pendingHandler != null) {
                            pendingHandler.removeCallbacks(null);
                        }
                        submitButton.setBackground(ContextCompat.getDrawable(MerchantCreatePWAndLoginActivity.this, R.drawable.inactive_round_button_blue));
                    }

                    if (secondPwCodeEt.getText().length() == 1) {
                        thirdPwCodeEt.requestFocus();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (secondPwCodeEt.getText().length() < 1) {
                    firstPwCodeEt.requestFocus();
                }
            }
        });
        // Same pattern for the third confirmation box, advancing to box 4 and stepping back to box
        // 2.
        thirdPwCodeEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if ((firstPwCodeEt.getText() != null && secondPwCodeEt.getText() != null && thirdPwCodeEt.getText() != null && fourthPwCodeEt.getText() != null)) {
                    stopTimeout();
                    startTimeout();
                    if (firstPwCodeEt.getText().length() == 1 && secondPwCodeEt.getText().length() == 1 && thirdPwCodeEt.getText().length() == 1 && fourthPwCodeEt.getText().length() == 1) {
                        thirdPwCodeEt.clearFocus();
                        thirdPwCodeEt.setCursorVisible(false);
                        hideKeyboardFor(MerchantCreatePWAndLoginActivity.this);
                        submitButton.setBackground(ContextCompat.getDrawable(MerchantCreatePWAndLoginActivity.this, R.drawable.round_button_blue));
                    } else {
                        if (pendingHandler != null) {
                            pendingHandler.removeCallbacks(null);
                        }
                        submitButton.setBackground(ContextCompat.getDrawable(MerchantCreatePWAndLoginActivity.this, R.drawable.inactive_round_button_blue));
                    }

                    if (thirdPwCodeEt.getText().length() == 1) {
                        fourthPwCodeEt.requestFocus();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (thirdPwCodeEt.getText().length() < 1) {
                    secondPwCodeEt.requestFocus();
                }
            }
        });
        // Completing the confirmation row submits directly. When all four second-row boxes hold a
        // character, both rows are compared, and either the request is sent or everything is
        // cleared and an error dialog is shown.
        fourthPwCodeEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (firstPwCodeEt.getText().length() == 1 && secondPwCodeEt.getText().length() == 1 && thirdPwCodeEt.getText().length() == 1 && fourthPwCodeEt.getText().length() == 1) {
                    MerchantCreatePWAndLoginActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "colorCheck1");
                            String enteredCode = "";
                            enteredCode = firstCodeEt.getText().toString() + secondCodeEt.getText().toString() + thirdCodeEt.getText().toString() + fourthCodeEt.getText().toString();
                            String confirmCode = "";
                            confirmCode = firstPwCodeEt.getText().toString() + secondPwCodeEt.getText().toString() + thirdPwCodeEt.getText().toString() + fourthPwCodeEt.getText().toString();

                            // The match ignores case, so "ab12" and "AB12" count as equal. Unlike
                            // the first-row path, a mismatch here is not left for correction; it
                            // resets both rows.
                            if (enteredCode.length() == codeLength && confirmCode.length() == codeLength && enteredCode.equalsIgnoreCase(confirmCode)) {
                                showProgressSpinner();
                                Log.d(TAG, "colorCheck2");
                                hideKeyboardFor(MerchantCreatePWAndLoginActivity.this);
                                submitButton.setBackground(ContextCompat.getDrawable(MerchantCreatePWAndLoginActivity.this, R.drawable.round_button_blue));
                                verifyMobileNumber(phoneNumber, emailAddress, verificationSecret, pin, enteredCode);
                            } else {
                                Log.d(TAG, "colorCheck3");
                                // Each clear fires that box's watcher, which can move focus
                                // between boxes. Because the empty backgrounds and the focus
                                // request come after all eight clears, the reset ends with focus
                                // on the first box wherever the watchers moved it.
                                firstCodeEt.setText("");
                                secondCodeEt.setText("");
                                thirdCodeEt.setText("");
                                fourthCodeEt.setText("");
                                firstPwCodeEt.setText("");
                                secondPwCodeEt.setText("");
                                thirdPwCodeEt.setText("");
                                fourthPwCodeEt.setText("");
                                pwCodeBackground4.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                                pwCodeBackground3.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                                pwCodeBackground2.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                                pwCodeBackground1.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                                codeBackground4.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                                codeBackground3.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                                codeBackground2.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                                codeBackground1.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                                firstCodeEt.requestFocus();
                                hideKeyboardFor(MerchantCreatePWAndLoginActivity.this);
                                // The dialog gets a null listener, so no navigation is attached to
                                // its button.
                                showErrorDialog(MerchantCreatePWAndLoginActivity.this, "", getResources().getString(R.string.passwords_dont_match), getResources().getString(R.string.ok), "", null, false);
                            }
                        }
                    });
                } else {
                    if (pendingHandler != null) {
                        pendingHandler.removeCallbacks(null);
                    }
                    MerchantCreatePWAndLoginActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            submitButton.setBackground(ContextCompat.getDrawable(MerchantCreatePWAndLoginActivity.this, R.drawable.inactive_round_button_blue));
                        }
                    });
                }
                // Hides the keyboard whenever this box holds a character, even when the first row
                // is incomplete and nothing is submitted.
                if (fourthPwCodeEt.getText().length() == 1) {
                    hideKeyboardFor(MerchantCreatePWAndLoginActivity.this);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                int length = fourthPwCodeEt.getText().length();
            }
        });
        // Delete-key handling for the second row mirrors the first row's key listeners.
        fourthPwCodeEt.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (fourthPwCodeEt.getText().length() < 1) {
                        thirdPwCodeEt.requestFocus();
                    }
                }
                return false;
            }
        });
        thirdPwCodeEt.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (thirdPwCodeEt.getText().length() < 1) {
                        secondPwCodeEt.requestFocus();
                    }
                }
                return false;
            }
        });
        secondPwCodeEt.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (secondPwCodeEt.getText().length() < 1) {
                        firstPwCodeEt.requestFocus();
                    }
                }
                return false;
            }
        });
        // Submit checks only the first row for completeness, through isOtpComplete, then requires
        // the confirmation row to match. A mismatch clears both rows, refocuses the first box with
        // the keyboard shown and reports the mismatch. An incomplete first row only shows a
        // snackbar.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOtpComplete()) {
                    String enteredCode = firstCodeEt.getText().toString() + secondCodeEt.getText().toString() + thirdCodeEt.getText().toString() + fourthCodeEt.getText().toString();
                    String confirmCode = firstPwCodeEt.getText().toString() + secondPwCodeEt.getText().toString() + thirdPwCodeEt.getText().toString() + fourthPwCodeEt.getText().toString();

                    // Example with codeLength 4: first row "1234" and second row "123" fails on
                    // the confirmation length, so both rows are cleared just as for a mismatch.
                    if (enteredCode.length() == codeLength && confirmCode.length() == codeLength && confirmCode.equalsIgnoreCase(enteredCode)) {
                        showProgressSpinner();
                        verifyMobileNumber(phoneNumber, emailAddress, verificationSecret, pin, enteredCode);
                    } else {
                        pwCodeBackground4.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                        pwCodeBackground3.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                        pwCodeBackground2.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                        pwCodeBackground1.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                        codeBackground4.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                        codeBackground3.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                        codeBackground2.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                        codeBackground1.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                        firstCodeEt.setText("");
                        secondCodeEt.setText("");
                        thirdCodeEt.setText("");
                        fourthCodeEt.setText("");
                        firstPwCodeEt.setText("");
                        secondPwCodeEt.setText("");
                        thirdPwCodeEt.setText("");
                        fourthPwCodeEt.setText("");
                        firstCodeEt.requestFocus();
                        showKeyboard(MerchantCreatePWAndLoginActivity.this, firstCodeEt);
                        showErrorDialog(MerchantCreatePWAndLoginActivity.this, "", getResources().getString(R.string.passwords_dont_match), getResources().getString(R.string.ok), "", null, false);
                    }
                } else {
                    // Re-enables submit in case an earlier request left it disabled, then reports
                    // the incomplete code.
                    hideProgress();
                    try {
                        JSONObject eventAttributes = new JSONObject();

                        eventAttributes.put("screen", ScreenName);
                        eventAttributes.put("mobile_number", phoneNumber);
                        eventAttributes.put("result",  "invalid_pin" );
                        eventAttributes.put("verification_code",  firstCodeEt.getText().toString() );

                    } catch (Exception e) { /* Ignore */ }
                    showSnackbar(submitButton, getResources().getString(R.string.entered_invalid_code));
                }
            }
        });
        // Called from onCreate on the main thread, so the action runs at once: the first box takes
        // focus and the keyboard is requested with SHOW_IMPLICIT, which the system treats as a
        // hint it may decline.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                firstCodeEt.requestFocus();
                inputMethodManager = (InputMethodManager) firstCodeEt.getContext().getSystemService(INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.showSoftInput(firstCodeEt, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }

    /**
     * Cached here and reassigned when the invalid-code dialog brings the keyboard back.
     */
    InputMethodManager inputMethodManager;

    /**
     * True only when all four first-row texts exist and their joined length is exactly codeLength.
     * For example, boxes "1", "2", "" and "4" join to "124", length 3, so with the default of 4
     * the result is false. The confirmation row is not checked here.
     */
    private boolean isOtpComplete() {
        boolean valid = true;
        if (firstCodeEt.getText() != null && secondCodeEt.getText() != null && thirdCodeEt.getText() != null && fourthCodeEt.getText() != null) {
            String enteredCode = firstCodeEt.getText().toString() + secondCodeEt.getText().toString() + thirdCodeEt.getText().toString() + fourthCodeEt.getText().toString();
            if (!(enteredCode.length() == codeLength)) {
                valid = false;
            }
        } else {
            valid = false;
        }
        return valid;
    }

    /**
     * Called only from the returning-user branch of onVerifyCompletedEvent. It sends the
     * confirmation row as the code and the pin field as the push id, together with the current
     * verificationSecret, which a register event may have replaced since onCreate.
     */
    private void sendVerifyRequest() {
        String verificationCode = "";
        verificationCode = firstPwCodeEt.getText().toString() + secondPwCodeEt.getText().toString() + thirdPwCodeEt.getText().toString() + fourthPwCodeEt.getText().toString();
        String pushId = "";
        pushId = pin;
        requestManager.addJobInBackground(new OauthLoginTask(phoneNumber, verificationCode, false, pushId, verificationSecret));
        Log.d(TAG, "verificationSecret sent");
    }

    /**
     * Normal help icon; clearing the animation stops any half blink started by showErrorHelpIcon.
     */
    private void showHelpIcon() {
        helpIcon.setBackground(getResources().getDrawable(R.drawable.ic_help));
        helpIcon.clearAnimation();
    }

    /**
     * Red help icon with a single half blink, used by the idle callback and when the countdown
     * finishes.
     */
    private void showErrorHelpIcon() {
        helpIcon.setBackground(getResources().getDrawable(R.drawable.ic_help_red));
        helpIcon.startAnimation(halfBlinkAnimation);
    }

    /**
     * Starts the resend countdown only while attempts remain. The resend button and back layout
     * are hidden and the remaining time is shown once per second. With no attempts left, the
     * resend button is simply shown and no timer starts.
     */
    private void startCountDown() {
        if (this.remainingAttempts > 0) {
            resendCodeButton.setVisibility(View.INVISIBLE);
            pleaseWaitLayout.setVisibility(View.VISIBLE);
            retryText.setVisibility(View.VISIBLE);
            backLayout.setVisibility(View.GONE);
            countDownText.setVisibility(View.VISIBLE);
            countDownTimer = new CountDownTimer(countDownTimeMillis, 1000) {

                public void onTick(long millisUntilFinished) {
                    // Example: 90000 ms remaining gives minutes 1 and seconds 30, shown as "01
                    // 30". 19000 ms gives minutes 0 and seconds 19, shown as "19". Minutes wrap at
                    // 60, so durations of an hour or more are not shown in full.
                    long minutes = (millisUntilFinished / 60000) % 60;
                    long seconds = (millisUntilFinished / 1000) % 60;
                    String timerOutput = "";
                    if (minutes > 0) {
                        timerOutput = String.format("%02d", minutes) + " " + String.format("%02d", seconds);
                    } else {
                        timerOutput = String.format("%02d", seconds);
                    }

                    countDownText.setText(timerOutput);
                }

                // At zero, it restores the resend button and back layout, hides the timer texts
                // and turns the help icon red; pleaseWaitLayout is left as it is.
                public void onFinish() {
                    resendCodeButton.setVisibility(View.VISIBLE);
                    retryText.setVisibility(View.GONE);
                    countDownText.setVisibility(View.GONE);
                    backLayout.setVisibility(View.VISIBLE);
                    showErrorHelpIcon();
                }
            };
            countDownTimer.start();
        } else {
            resendCodeButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Disables submit so another tap cannot queue a second verify job while one runs; hideProgress
     * reverses both changes.
     */
    private void showProgressSpinner() {
        progressSpinner.setVisibility(View.VISIBLE);
        submitButton.setEnabled(false);
    }

    /**
     * Posts idleRunnable after countDownTimeMillis. Every caller first removes pending posts with
     * stopTimeout, so at most one is queued at a time.
     */
    private void startTimeout() {
        idleHandler.postDelayed(idleRunnable, countDownTimeMillis);
    }

    /**
     * Cancels any running countdown and restores the resting layout: resend button visible and not
     * animating, back layout visible, timer texts hidden. onRegisterUserCompletedEvent calls it
     * before starting a fresh countdown.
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
     * Hides the spinner and re-enables submit. Every failure branch of the event handlers calls it
     * so the user can try again.
     */
    private void hideProgress() {
        progressSpinner.setVisibility(View.GONE);
        submitButton.setEnabled(true);
    }


    /**
     * Removes the pending idle callback and resets the help icon. onDestroy also uses it, so the
     * callback cannot run on a destroyed activity.
     */
    private void stopTimeout() {
        if (idleHandler != null) {
            idleHandler.removeCallbacks(idleRunnable);
        }
        showHelpIcon();
    }

    /**
     * When online, queues PushTokenTask with the push token id from the Intent. When offline, it
     * clears the spinner left by the earlier submit and shows a no-connection snackbar.
     */
    private void loginWithMobile(String pushTokenId) {
        if (isNetworkConnected()) {
            requestManager.addJobInBackground(new PushTokenTask(pushTokenId));
        } else {
            hideProgress();
            showSnackbar(firstCodeEt, getString(R.string.no_internet_connetion));
        }

    }

    /**
     * The parameters shadow the fields of the same names, while affiliationCode and countryCode
     * are read from the fields. The OneSignal player id is read from the current subscription
     * state at call time. When offline, hideProgress undoes the spinner the callers showed.
     */
    private void verifyMobileNumber(String phoneNumber, String emailAddress, String verificationSecret, String pin, String enteredVerificationCode) {
        Log.d(TAG, "verifyMobileNumber");
        if (isNetworkConnected()) {
            hideKeyboardFor(MerchantCreatePWAndLoginActivity.this);
            String playerId = OneSignal.getPermissionSubscriptionState().getSubscriptionStatus().getUserId();
            requestManager.addJobInBackground(new VerifyWebJob(phoneNumber, emailAddress, pin, verificationSecret, affiliationCode, playerId, countryCode, enteredVerificationCode));
        } else {
            hideProgress();
            showSnackbar(firstCodeEt, getString(R.string.no_internet_connetion));
        }
    }


    /**
     * On success, it stores the mobile number, the access token with a "Bearer " prefix (token
     * "t1" becomes "Bearer t1"), the refresh token and the country code. It drops the leaderboard
     * position and the affiliation code staged in onCreate, commits synchronously, and only then
     * queues the push token job. The spinner is left visible on this path.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAuthWebJobCompletedEvent(AuthWebJobCompletedEvent event) {
        if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            event.consume();
            String token = event.getToken();
            String refreshToken = event.getRefreshToken();
            prefsEditor.remove(PaymasterConstants.LEADERBOARD_POSITION);
            prefsEditor.putString(PaymasterConstants.USER_MOBILE_NUMBER, phoneNumber);
            prefsEditor.putString(PaymasterConstants.ACCESS_TOKEN, "Bearer " + token);
            prefsEditor.putString(PaymasterConstants.REFRESH_TOKEN, refreshToken);
            prefsEditor.remove(PaymasterConstants.AFFILIATION_CODE);
            prefsEditor.putString(PaymasterConstants.COUNTRY_CODE, countryCode);
            prefsEditor.commit();
            loginWithMobile(pushTokenId);

        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {

            hideProgress();
            showSnackbar(firstCodeEt, getString(R.string.currently_offline));
        } else {
            hideProgress();
            showErrorDialog(MerchantCreatePWAndLoginActivity.this, null, getString(R.string.login_failed), getResources().getString(R.string.ok), null, new SecondaryActionListener() {
                @Override
                public void onPrimary() {
                    Intent i = new Intent(MerchantCreatePWAndLoginActivity.this, LoginActivity.class);
                    MerchantCreatePWAndLoginActivity.this.startActivity(i);
                    finish();
                }

                @Override
                public void onSecondary() {

                }
            }, false);
        }
    }


    /**
     * The back layout's click listener also routes here, so both leave the screen through finish.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Box clicks refocus the tapped box and show its cursor again, because the watchers hide the
     * cursor when a row fills. The help icon and the first confirmation box are also registered
     * with this listener, but they match no case and do nothing here.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txtCode:
                firstCodeEt.requestFocus();
                firstCodeEt.setCursorVisible(true);
                break;

            case R.id.txtCode2:
                secondCodeEt.requestFocus();
                secondCodeEt.setCursorVisible(true);
                break;

            case R.id.txtCode3:
                thirdCodeEt.requestFocus();
                thirdCodeEt.setCursorVisible(true);
                break;

            case R.id.txtCode4:
                fourthCodeEt.requestFocus();
                fourthCodeEt.setCursorVisible(true);
                break;

            // Same comparison as the submit button's own listener, except that no spinner is shown
            // before verifyMobileNumber.
            case R.id.btnOk:
                if (isOtpComplete()) {
                    String enteredCode = firstCodeEt.getText().toString() + secondCodeEt.getText().toString() + thirdCodeEt.getText().toString() + fourthCodeEt.getText().toString();
                    String confirmCode = firstPwCodeEt.getText().toString() + secondPwCodeEt.getText().toString() + thirdPwCodeEt.getText().toString() + fourthPwCodeEt.getText().toString();

                    if (enteredCode.length() == codeLength && confirmCode.length() == codeLength && enteredCode.equalsIgnoreCase(confirmCode)) {
                        verifyMobileNumber(phoneNumber, emailAddress, verificationSecret, pin, enteredCode);
                    } else {
                        pwCodeBackground4.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                        pwCodeBackground3.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                        pwCodeBackground2.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                        pwCodeBackground1.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                        codeBackground4.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                        codeBackground3.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                        codeBackground2.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                        codeBackground1.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                        firstCodeEt.setText("");
                        secondCodeEt.setText("");
                        thirdCodeEt.setText("");
                        fourthCodeEt.setText("");
                        firstPwCodeEt.setText("");
                        secondPwCodeEt.setText("");
                        thirdPwCodeEt.setText("");
                        fourthPwCodeEt.setText("");
                        firstCodeEt.requestFocus();
                        showKeyboard(MerchantCreatePWAndLoginActivity.this, firstCodeEt);
                        showErrorDialog(MerchantCreatePWAndLoginActivity.this, "", getResources().getString(R.string.passwords_dont_match), getResources().getString(R.string.ok), "", null, false);
                    }
                } else {
                    try {
                        JSONObject eventAttributes = new JSONObject();

                        eventAttributes.put("screen", ScreenName);
                        eventAttributes.put("mobile_number", phoneNumber);
                        eventAttributes.put("result",  "invalid_pin" );
                        eventAttributes.put("verification_code",  firstCodeEt.getText().toString() );

                    } catch (Exception e) { /* Ignore */ }
                    showSnackbar(submitButton, getResources().getString(R.string.entered_invalid_code));
                }
                break;


            // Resets the help icon, then opens an ACTION_VIEW Intent. Its URI is a fixed prefix
            // followed by the contact number saved under ADD_CARD_CONTACT_NUMBER, which defaults
            // to an empty string when unset.
            case R.id.resendCodeBtn:
                showHelpIcon();
                try {
                    JSONObject eventAttributes = new JSONObject();
                    eventAttributes.put("screen", TAG);
                    eventAttributes.put("mobile_number", phoneNumber);

                } catch (Exception e) { /* Ignore */ }
                String contactNo = prefs.getString("ADD_CARD_CONTACT_NUMBER", "");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + contactNo));
                startActivity(intent);
                break;
        }
    }


    /**
     * Order matters here. The layout comes first so views can be found, and the idle callbacks are
     * created before bindViews. The Intent extras and preferences are read before bindViews
     * focuses the first box and input can begin.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merchant_create_pw_and_login);
        createTimeoutCallbacks();
        affiliationCode = "";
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
            // Integer.parseInt throws NumberFormatException if the REMAINING_ATTEMPTS extra is
            // missing or not a number, so the launcher must pass it as a numeric string such as
            // "3".
            remainingAttempts = Integer.parseInt(getIntent().getStringExtra(PaymasterConstants.REMAINING_ATTEMPTS));
            phoneNumber = getIntent().getStringExtra(PaymasterConstants.PHONE_NUMBER);
            emailAddress = getIntent().getStringExtra(PaymasterConstants.EMAIL_ADDRESS);
            pushTokenId = getIntent().getStringExtra(PaymasterConstants.PUSH_TOKEN_ID);
            affiliationCode = getIntent().getStringExtra(PaymasterConstants.AFFILIATION_CODE);
            countryCode = getIntent().getStringExtra(PaymasterConstants.COUNTRY_CODE);
            pin = getIntent().getStringExtra(PaymasterConstants.PIN);
        }
        // Staged without a commit here. It is written by the commit below, together with the
        // ongoing-verification flag, and removed again on a successful auth event.
        prefsEditor.putString(PaymasterConstants.AFFILIATION_CODE, affiliationCode);
        // Both values are removed from preferences on a returning-user verify result. The next
        // launch then falls back to 20000 ms and 4 characters unless they are stored again.
        countDownTimeMillis = prefs.getInt(PaymasterConstants.COUNT_DOWN_TIME, 20000);
        codeLength = prefs.getInt(PaymasterConstants.VERIFICATION_CODE_LENGTH, 4);
        otpSentToText = (TextView) findViewById(R.id.otpSentToTv);
        // If countryCode is null, string concatenation shows the text "null" before the number.
        otpSentToText.setText(countryCode + " " + phoneNumber);
        bindViews();
        // Starting state without a countdown; the timer starts only after a register event reports
        // success.
        resendCodeButton.setVisibility(View.VISIBLE);
        retryText.setVisibility(View.GONE);
        countDownText.setVisibility(View.GONE);
        backLayout.setVisibility(View.VISIBLE);
        // Marks a verification as in progress; the returning-user branch of onVerifyCompletedEvent
        // removes it.
        prefsEditor.putBoolean("is_otp_verification_ongoing", true);
        prefsEditor.commit();
    }


    @Override
    public View onCreateView(View view, String name, Context context, AttributeSet attrs) {
        View parentView = super.onCreateView(view, name, context, attrs);
        return parentView;
    }

    /**
     * Stops the countdown and the idle callback so neither touches views after destruction.
     * stopTimeout is guarded because idleHandler is set only in onCreate.
     */
    @Override
    protected void onDestroy() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (idleHandler != null) {
            stopTimeout();
        }
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPushTokenUpdateWebJobCompletedEvent(NamedJson event) {
        // Here getName() is compared with the SUCCESS status and getJson() supplies the user
        // object. Unlike the other handlers, this comparison is case-sensitive.
        if (event.getName().equals(PaymasterConstants.SUCCESS)) {
            // A success with a null user object shows error 004. Otherwise the dashboard opens and
            // this screen finishes.
            JSONObject user = event.getJson();
            hideProgress();
            if (user != null) {
                // True only when the stored is_fresh_user string equals USER_CREATED ignoring
                // case; onVerifyCompletedEvent writes the verify result value under that key.
                boolean FRESH_USER = prefs.getString("is_fresh_user", "").equalsIgnoreCase(PaymasterConstants.USER_CREATED);
                Intent dbIntent = new Intent(MerchantCreatePWAndLoginActivity.this, DashboardActivity.class);
                dbIntent.putExtra("is_fresh_user", FRESH_USER);
                startActivity(dbIntent);
                finish();
            } else {
                showSnackbar(firstCodeEt, getString(R.string.default_error_message) + EXCEPTION_TAG + "004");
            }

        } else {
            hideProgress();
            // Any name other than SUCCESS lands here, with error 005.
            showSnackbar(firstCodeEt, getString(R.string.default_error_message) + EXCEPTION_TAG + "005");
        }
    }

    /**
     * On success, the second value is parsed as JSON, for example
     * {"key":"k","remainingAttempt":2,"usedAttempt":1}. The key replaces verificationSecret and
     * remainingAttempts becomes 2. Both counts are stored as the strings "2" and "1", because
     * JSONObject.getString converts numbers. The countdown then restarts. Only the first box of
     * the first row is cleared.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRegisterUserCompletedEvent(FirstSecondPair event) {
        if (event.getFirst() != null && event.getFirst().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            hideProgress();
            firstCodeEt.setText("");
            JSONObject veJSON = null;
            try {
                veJSON = new JSONObject(event.getSecond());
                verificationSecret = veJSON.getString("key");
                remainingAttempts = veJSON.getInt("remainingAttempt");
                prefsEditor.putString(PaymasterConstants.REMAINING_ATTEMPTS, veJSON.getString("remainingAttempt"));
                prefsEditor.putString(PaymasterConstants.USED_ATTEMPTS, veJSON.getString("usedAttempt"));
                prefsEditor.commit();
                stopCountDown();
                startCountDown();
            } catch (JSONException e) {
                e.printStackTrace();
                hideProgress();
                showSnackbar(firstCodeEt, getString(R.string.default_error_message) + EXCEPTION_TAG + "001");
            }
        } else if (event.getFirst() != null && event.getFirst().equalsIgnoreCase(PaymasterConstants.LIMIT_EXCEEDED)) {
            hideProgress();
            showErrorDialog(MerchantCreatePWAndLoginActivity.this, null, getString(R.string.sorry_limit_exceeded), getResources().getString(R.string.ok), null, new SecondaryActionListener() {
                @Override
                public void onPrimary() {
                    // finishAffinity finishes this activity and those directly below it in the
                    // same task that share its affinity.
                    finishAffinity();
                }

                @Override
                public void onSecondary() {

                }
            }, false);
        } else if (event.getFirst() != null && event.getFirst().equalsIgnoreCase(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
            hideProgress();
            showSnackbar(firstCodeEt, getString(R.string.currently_offline));
        } else {
            hideProgress();
            // A null or unrecognised first value shows error 002.
            showSnackbar(firstCodeEt, getString(R.string.default_error_message) + EXCEPTION_TAG + "002");
        }
    }

    @Subscribe
    public void onSmsReceivedEvent(SmsReceivedEvent event) {
        event.fetch();
        throw null;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Registers only if not already registered, because EventBus throws when the same
        // subscriber registers twice. Events posted while the activity is stopped are not
        // delivered to these handlers.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }


    @Override
    protected void onStop() {
        // Balances the registration in onStart, so the handlers are inactive whenever the screen
        // is stopped, including while a launched activity covers it.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }


    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
    }

    /**
     * Dispatches on the verify result value, compared ignoring case. The returning-user branch
     * stores the number, the country code and the value as is_fresh_user. It clears the ongoing
     * flag and the temporary verification preferences, commits, then sends the login request.
     * Every other branch ends the spinner.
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
            prefsEditor.remove(PaymasterConstants.VERIFICATION_CODE_LENGTH);
            prefsEditor.remove(PaymasterConstants.COUNT_DOWN_TIME);
            prefsEditor.remove(PaymasterConstants.REMAINING_ATTEMPTS);
            prefsEditor.remove(PaymasterConstants.USED_ATTEMPTS);
            // Committed before sendVerifyRequest, so the cleared state is written whatever happens
            // to the login request.
            prefsEditor.commit();
            sendVerifyRequest();
        } else if (event.getValue().equalsIgnoreCase(PaymasterConstants.INVALID_PIN)) {
            hideProgress();
            // For an invalid code, OK clears both rows and brings the keyboard back, then returns
            // RESULT_CANCELED and finishes this screen.
            showErrorDialog(MerchantCreatePWAndLoginActivity.this, null, getString(R.string.entered_invalid_code), getResources().getString(R.string.ok), null, new SecondaryActionListener() {
                @Override
                public void onPrimary() {
                    MerchantCreatePWAndLoginActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "PWSCreenCheck1: ");
                            firstCodeEt.setText("");
                            secondCodeEt.setText("");
                            thirdCodeEt.setText("");
                            fourthCodeEt.setText("");
                            firstPwCodeEt.setText("");
                            secondPwCodeEt.setText("");
                            thirdPwCodeEt.setText("");
                            fourthPwCodeEt.setText("");

                            inputMethodManager =
                                    (InputMethodManager) firstCodeEt.getContext
                                            ().getSystemService
                                            (Context.INPUT_METHOD_SERVICE);
                            if (inputMethodManager != null) {
                                inputMethodManager.showSoftInput(firstCodeEt, InputMethodManager.SHOW_IMPLICIT);
                            }
                            firstCodeEt.requestFocus();
                            Log.d(TAG, "PWSCreenCheck2: ");
                            // setResult comes before finish so the launching activity receives
                            // RESULT_CANCELED.
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    });
                }

                @Override
                public void onSecondary() {

                }
            }, false);
        } else if (event.getValue() != null && event.getValue().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
            // A blacklisted number or device opens UserBlockedActivity and finishes this screen.
            hideProgress();
            Intent blockIntent = new Intent(MerchantCreatePWAndLoginActivity.this, UserBlockedActivity.class);

            startActivity(blockIntent);
            finish();
        } else if (event.getValue() != null && event.getValue().equalsIgnoreCase(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {

            hideProgress();
            showSnackbar(firstCodeEt, getString(R.string.currently_offline));
        } else if (event.getValue() != null && event.getValue().equalsIgnoreCase(PaymasterConstants.MAX_ATTEMPT_EXCEEDED)) {
            // Unlike the register limit dialog, this one gets no listener, so no navigation is
            // attached to its button.
            hideProgress();
            showErrorDialog(MerchantCreatePWAndLoginActivity.this, null, getString(R.string.sorry_limit_exceeded), getResources().getString(R.string.ok), null, null, false);
        } else if (event.getValue() != null && event.getValue().equalsIgnoreCase("invalid_friend")) {
            hideProgress();
            showErrorDialog(MerchantCreatePWAndLoginActivity.this, null, getString(R.string.invalid_friend_message), getResources().getString(R.string.ok), null, null, false);
        } else {
            // Any value not matched above shows a generic try-again dialog.
            hideProgress();
            showErrorDialog(MerchantCreatePWAndLoginActivity.this, null, getString(R.string.sorry_please_try_again), getResources().getString(R.string.ok), null, null, false);
        }
    }
}
