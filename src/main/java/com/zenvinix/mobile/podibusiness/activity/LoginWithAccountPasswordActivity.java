/*
 * Screen where a user, identified by the phone number in the launching intent, types a
 * four-character account password into four single-character boxes and is signed in with it. Setup
 * reads the intent extras, marks an OTP verification as ongoing in preferences, wires the boxes
 * and at once queues an email-status request; that reply decides whether the forgot-password link
 * queues a reset request or opens the dialer. Filling the fourth box, or pressing OK with a
 * complete code, queues an OauthLoginTask. On success its AuthWebJobCompletedEvent saves the
 * tokens and queues a PushTokenTask, whose NamedJson reply opens the dashboard and finishes this
 * activity. Every server reply arrives as an EventBus event, so the activity registers in
 * onCreate, re-registers in onStart and onResume when needed, and unregisters in onStop and
 * onDestroy.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.api.EmailStatusRequest;
import com.zenvinix.mobile.podibusiness.api.ForgotPasswordTask;
import com.zenvinix.mobile.podibusiness.api.OauthLoginTask;
import com.zenvinix.mobile.podibusiness.api.PushTokenTask;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.data.AuthWebJobCompletedEvent;
import com.zenvinix.mobile.podibusiness.data.JsonNamedPair;
import com.zenvinix.mobile.podibusiness.data.NameOnly;
import com.zenvinix.mobile.podibusiness.data.NamedJson;
import com.zenvinix.mobile.podibusiness.data.StringPairHolder;
import com.zenvinix.mobile.podibusiness.interfaces.SecondaryActionListener;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class LoginWithAccountPasswordActivity extends BaseActivity implements View.OnClickListener {
    private static final String ScreenName ="LoginWithAccountPasswordActivity";
    private LinearLayout backLayout;
    private ProgressBar progressBar;
    private RelativeLayout okButton;
    private EditText codeInput1;
    private EditText codeInput2;
    private EditText codeInput3;
    private EditText codeInput4;
    private LinearLayout codeBoxLayout1;
    private LinearLayout codeBoxLayout2;
    private LinearLayout codeBoxLayout3;
    private LinearLayout codeBoxLayout4;
    private LinearLayout forgotPasswordLayout;
    /**
     * Required total code length; set to 4 in initViews, and isCodeComplete compares the joined
     * text of the four boxes against it.
     */
    private int codeLength;
    /**
     * Taken from the launching intent and passed unchanged as the last argument of OauthLoginTask.
     */
    private String verificationSecret;
    private String phoneNumber;
    /**
     * Taken from the launching intent; after a successful login it is the only argument of the
     * PushTokenTask queued by retrieveProfile.
     */
    private String pushTokenId;
    /**
     * Starts as "" but initViews overwrites it with the intent extra, which getStringExtra returns
     * as null when the extra is absent; it is passed to OauthLoginTask.
     */
    private String userPin ="";
    /**
     * Filled only when the email-status reply succeeds with a second value; otherwise it stays ""
     * and is still forwarded to ResetPasswordActivity.
     */
    private String userEmail ="";
    private String countryCode;
    /**
     * Saved to preferences in initViews and removed from them again on a successful login.
     */
    private String affiliationCode;
    private Handler handler;
    private static final String TAG = LoginWithAccountPasswordActivity.class.getSimpleName();
    private static final String EXCEPTION_TAG =" -LWPW ";
    private CustomFontTextView forgotPasswordText;
    /**
     * Held as a field because the invalid-password dialog fetches it again to reopen the keyboard
     * on the first box.
     */
    InputMethodManager inputMethodManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_with_account_password);
        // registered before the request, so a fast reply is not lost before onStart
        EventBus.getDefault().register(this);
        // initViews looks views up by id, so it must run after setContentView, and it finishes by
        // queuing the email-status request whose reply the registration above waits for.
        initViews();
    }

    /**
     * Wires the four code boxes so focus moves forward as characters are typed and back on delete,
     * each box's background shows focused, filled or empty, and the OK button turns blue only when
     * every box holds exactly one character. Only the fourth box's watcher submits the code by
     * itself.
     */
    private void initOtpFields() {

        codeBoxLayout1 = findViewById(R.id.backgroundCodeEt);
        codeBoxLayout2 = findViewById(R.id.backgroundCodeEt2);
        codeBoxLayout3 = findViewById(R.id.backgroundCodeEt3);
        codeBoxLayout4 = findViewById(R.id.backgroundCodeEt4);

        codeInput1 = findViewById(R.id.txtCode);
        codeInput2 = findViewById(R.id.txtCode2);
        codeInput3 = findViewById(R.id.txtCode3);
        codeInput4 = findViewById(R.id.txtCode4);

        // Only the first box gets a one-character length filter here; the completeness checks in
        // the watchers test that each box holds exactly one character.
        codeInput1.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});

        // Clicks on this box reach onClick, which only acts on the OK button id, so they do
        // nothing there.
        codeInput1.setOnClickListener(this);

        // On every change the watcher re-checks all four boxes: with one character each it closes
        // the keyboard and turns OK blue, otherwise OK goes back to the inactive drawable. For
        // example, typing "3" into box 1 while box 4 is still empty keeps OK inactive and moves
        // focus to box 2.
        codeInput1.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (codeInput1.getText() != null && codeInput2
                        .getText() != null && codeInput3.getText() != null && codeInput4
                        .getText() != null) {
                    if (codeInput1.getText().length() == 1 && codeInput2
                            .getText().length() == 1 && codeInput3.getText().length() == 1 && codeInput4
                            .getText().length() == 1)

                    {
                        // Clearing focus and hiding the cursor once the code is full keeps another
                        // keystroke from landing in this box.
                        codeInput1.clearFocus();
                        codeInput1.setCursorVisible(false);  // hide cursor
                        hideKeyboardFor(LoginWithAccountPasswordActivity.this);  // close keyboard
                        okButton.setBackground(ContextCompat.getDrawable(LoginWithAccountPasswordActivity.this, R.drawable.round_button_blue));

                    } else {
              if(handler != null)

              {
                  handler.removeCallbacks(null);
              }

             okButton.setBackground(ContextCompat.getDrawable(LoginWithAccountPasswordActivity.this, R.drawable.inactive_round_button_blue));
                    }

                    // Auto-advance: as soon as box 1 holds its character, typing continues in box
                    // 2.
                    if (codeInput1.getText().length() == 1) {
                        codeInput2.requestFocus();
                    }

                }
            }

        });

        // Focus listener shared in shape by all four boxes: the box gaining focus gets the focused
        // background and the other three are repainted as filled or empty from their own text. A
        // box losing focus is repainted only from its own text, so a focus move repaints both
        // boxes involved.
        codeInput1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void
            onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    codeBoxLayout1.setBackground(getResources().getDrawable(R.drawable.background_otp_focused));
                    if (codeInput2.getText().toString().length() != 0) {
                        codeBoxLayout2.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        codeBoxLayout2.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (codeInput3.getText().toString().length() != 0) {
                        codeBoxLayout3.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        codeBoxLayout3.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (codeInput4.getText().toString().length() != 0) {
                        codeBoxLayout4.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        codeBoxLayout4.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }


                } else {
                    if (codeInput1.getText().length() != 0) {
                        codeBoxLayout1.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        codeBoxLayout1.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                }
            }
        });

        // Same repainting rule as for box 1, with box 2 as the focused one.
        codeInput2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void
            onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    codeBoxLayout2.setBackground(getResources().getDrawable(R.drawable.background_otp_focused));
                    if (codeInput1.getText().toString().length() != 0) {
                        codeBoxLayout1.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        codeBoxLayout1.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (codeInput3.getText().toString().length() != 0) {
                        codeBoxLayout3.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        codeBoxLayout3.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (codeInput4.getText().toString().length() != 0) {
                        codeBoxLayout4.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        codeBoxLayout4.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }

                } else {
                    if (codeInput2.getText().length() != 0) {
                        codeBoxLayout2.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        codeBoxLayout2.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                }
            }
        });

        // Same repainting rule, with box 3 as the focused one.
        codeInput3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void
            onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    codeBoxLayout3.setBackground(getResources().getDrawable(R.drawable.background_otp_focused));
                    if (codeInput1.getText().toString().length() != 0) {
                        codeBoxLayout1.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        codeBoxLayout1.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (codeInput2.getText().toString().length() != 0) {
                        codeBoxLayout2.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        codeBoxLayout2.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (codeInput4.getText().toString().length() != 0) {
                        codeBoxLayout4.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        codeBoxLayout4.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                } else {
                    if (codeInput3.getText().length() != 0) {
                        codeBoxLayout3.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        codeBoxLayout3.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                }
            }
        });
        // Same repainting rule, with box 4 as the focused one.
        codeInput4.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void
            onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    codeBoxLayout4.setBackground(getResources().getDrawable(R.drawable.background_otp_focused));
                    if (codeInput1.getText().toString().length() != 0) {
                        codeBoxLayout1.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        codeBoxLayout1.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (codeInput2.getText().toString().length() != 0) {
                        codeBoxLayout2.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        codeBoxLayout2.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                    if (codeInput3.getText().toString().length() != 0) {
                        codeBoxLayout3.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        codeBoxLayout3.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                } else {
                    if (codeInput4.getText().length() != 0) {
                        codeBoxLayout4.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        codeBoxLayout4.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                }
            }
        });

        // Box 2 watcher: afterTextChanged moves focus back when the box becomes empty, and
        // onTextChanged applies the same all-four check and forward move as box 1.
        codeInput2.addTextChangedListener(
                new TextWatcher() {

                    public void afterTextChanged(Editable s) {
                        // Runs after a deletion; for example, erasing "7" from box 2 leaves length
                        // 0 and sends focus back to box 1 so the next delete works there.
                        if (codeInput2.getText().length() < 1) {
                            codeInput1.requestFocus(); // move focus back to the previous field
                        }
                    }

                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                        if (codeInput1.getText() != null && codeInput2
                                .getText() != null && codeInput3.getText() != null && codeInput4
                                .getText() != null) {
                            if (codeInput1.getText().length() == 1 && codeInput2
                                    .getText().length() == 1 && codeInput3.getText().length() == 1 && codeInput4
                                    .getText().length() == 1)

                            {
                                codeInput2.clearFocus();
                                codeInput2.setCursorVisible(false);  // hide cursor
                                hideKeyboardFor(LoginWithAccountPasswordActivity.this);  // close keyboard
                                okButton.setBackground(ContextCompat.getDrawable(LoginWithAccountPasswordActivity.this, R.drawable.round_button_blue));

                            } else {

                                if(handler != null)

                                {
                                    handler.removeCallbacks(null);
                                }

                                okButton.setBackground(ContextCompat.getDrawable(LoginWithAccountPasswordActivity.this, R.drawable.inactive_round_button_blue));
                            }

                            // Forward move from box 2 to box 3 once box 2 holds its character.
                            if (codeInput2.getText().length() == 1) {
                                codeInput3.requestFocus();
                            }
                        }
                    }
                });

        // Box 3 watcher with the same backward and forward focus rules, linking boxes 2 and 4.
        codeInput3.addTextChangedListener(
                new TextWatcher() {

                    public void afterTextChanged(Editable s) {
                        if (codeInput3.getText().length() < 1) {
                            codeInput2.requestFocus(); // move focus back to the previous field
                        }
                    }

                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {


                        if (codeInput1.getText() != null && codeInput2
                                .getText() != null && codeInput3.getText() != null && codeInput4
                                .getText() != null) {
                            if (codeInput1.getText().length() == 1 && codeInput2
                                    .getText().length() == 1 && codeInput3.getText().length() == 1 && codeInput4
                                    .getText().length() == 1)

                            {
                                codeInput3.clearFocus();
                                codeInput3.setCursorVisible(false);  // hide cursor
                                hideKeyboardFor(LoginWithAccountPasswordActivity.this);  // close keyboard
                                okButton.setBackground(ContextCompat.getDrawable(LoginWithAccountPasswordActivity.this, R.drawable.round_button_blue));

                            } else {

                                if(handler != null)

                                {
                                    handler.removeCallbacks(null);
                                }
                                okButton.setBackground(ContextCompat.getDrawable(LoginWithAccountPasswordActivity.this, R.drawable.inactive_round_button_blue));
                            }

                            if (codeInput3.getText().length() == 1) {
                                codeInput4.requestFocus();
                            }
                        }
                    }
                });

        // Box 4 watcher: unlike the other three, a full code here starts the login request itself
        // instead of waiting for the OK button.
        codeInput4.addTextChangedListener(
                new TextWatcher() {

                    public void afterTextChanged(Editable s) {
                        if (codeInput4.getText().length() < 1) {
                            codeInput3.requestFocus(); // move focus back to the previous field
                        }
                    }

                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                        if (codeInput1.getText() != null && codeInput2
                                .getText() != null && codeInput3.getText() != null && codeInput4
                                .getText() != null) {
                            if (codeInput1.getText().length() == 1 && codeInput2
                                    .getText().length() == 1 && codeInput3.getText().length() == 1 && codeInput4
                                    .getText().length() == 1)

                            {
                                // all digits entered: submit the code right away
                                    LoginWithAccountPasswordActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            codeInput4.clearFocus();
                                            codeInput4.setCursorVisible(false);  // hide cursor
                                            hideKeyboardFor(LoginWithAccountPasswordActivity.this);  // close keyboard
                                            okButton.setBackground(ContextCompat.getDrawable(LoginWithAccountPasswordActivity.this, R.drawable.round_button_blue));
                                            // Shows the spinner and disables OK before the request
                                            // is queued, so OK cannot start a second login while
                                            // this one is pending; hideLoading in the event
                                            // handlers re-enables it.
                                            showLoading();
                                            submitLogin();
                                        }
                                    });

                            } else {

                                if(handler != null)

                                {
                                    handler.removeCallbacks(null);
                                }

                                LoginWithAccountPasswordActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        okButton.setBackground(ContextCompat.getDrawable(LoginWithAccountPasswordActivity.this, R.drawable.inactive_round_button_blue));
                                    }
                                });


                            }
                            // The keyboard closes whenever box 4 receives a character, even if an
                            // earlier box is still empty; for example "1", "", "3" plus a typed
                            // "4" closes it but neither submits nor turns OK blue.
                            if (codeInput4.getText().length() == 1) {
                                hideKeyboardFor(LoginWithAccountPasswordActivity.this);  // close keyboard
                            }
                        }
                    }
                });

        // Pressing delete in an already empty box changes no text, so afterTextChanged never
        // fires; this key listener handles that case by moving focus back. Returning false leaves
        // the key event to the box's normal handling.
        codeInput4.setOnKeyListener(new View.OnKeyListener() {
                                        public boolean onKey(View v, int keyCode, KeyEvent event) {

                                            if (keyCode == KeyEvent.KEYCODE_DEL) {
                                                if (codeInput4.getText().length() < 1) {
                                                    codeInput3.requestFocus(); // move focus back to the previous field
                                                }
                                            }
                                            return false;
                                        }
                                    }
        );

        codeInput3.setOnKeyListener(new View.OnKeyListener() {
                                        public boolean onKey(View v, int keyCode, KeyEvent event) {

                                            if (keyCode == KeyEvent.KEYCODE_DEL) {
                                                if (codeInput3.getText().length() < 1) {
                                                    codeInput2.requestFocus(); // move focus back to the previous field
                                                }
                                            }
                                            return false;
                                        }
                                    }
        );

        codeInput2.setOnKeyListener(new View.OnKeyListener() {
                                        public boolean onKey(View v, int keyCode, KeyEvent event) {

                                            if (keyCode == KeyEvent.KEYCODE_DEL) {
                                                if (codeInput2.getText().length() < 1) {
                                                    codeInput1.requestFocus(); // move focus back to the previous field
                                                }
                                            }
                                            return false;
                                        }
                                    }
        );


        // The first box gets focus and the keyboard is requested for it, so typing can start as
        // soon as the screen opens.
        codeInput1.requestFocus();

        inputMethodManager = (InputMethodManager) codeInput1.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.showSoftInput(codeInput1, InputMethodManager.SHOW_IMPLICIT);
        }


    }

    /**
     * Joins the text of the four boxes and compares its length with codeLength; for example
     * "1"+"2"+"3"+"" has length 3 and gives false, while "1"+"2"+"3"+"4" gives true. Null text in
     * any box also gives false.
     */
    private boolean isCodeComplete() {
        if (codeInput1.getText() != null && codeInput2.getText() != null && codeInput3.getText() != null && codeInput4
                .getText() != null) {
            if (((codeInput1.getText()
                    .toString() + codeInput2.getText()
                    .toString() + codeInput3.getText()
                    .toString() + codeInput4.getText()
                    .toString()).length() == codeLength)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Queues a ForgotPasswordTask for the phone number; its NameOnly reply is handled by
     * onGetForgotPasswordCompletedEvent. Offline, it only clears the spinner and shows a snackbar.
     */
    private void sendForgotPasswordRequest() {
        if (isNetworkConnected()) {
            ForgotPasswordTask affiliationTask = new ForgotPasswordTask(phoneNumber);
            requestManager.addJobInBackground(affiliationTask);
        } else {
            hideLoading();
            showSnackbar(codeInput1, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Queues an EmailStatusRequest for the phone number behind the progress indicator; the
     * StringPairHolder reply, handled in onGetUserEmailStatusWebJobCompletedEvent, dismisses that
     * indicator again.
     */
    private void resendOtp() {
        if (isNetworkConnected()) {
            showProgress();
            EmailStatusRequest affiliationTask = new EmailStatusRequest(phoneNumber);
            requestManager.addJobInBackground(affiliationTask);
        } else {
            dismissProgress();
            showSnackbar(codeInput1, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Joins the four boxes into one code, for example "4","0","9","1" becomes "4091", and queues
     * an OauthLoginTask with the phone number, that code, true, userPin and verificationSecret.
     * The result comes back as an AuthWebJobCompletedEvent.
     */
    private void submitLogin() {
        if (isNetworkConnected()) {
            String otp = codeInput1.getText()
                    .toString() + codeInput2.getText()
                    .toString() + codeInput3.getText()
                    .toString() + codeInput4.getText()
                    .toString();
            showLoading();
            OauthLoginTask oauthLoginTask = new OauthLoginTask(phoneNumber, otp, true, userPin, verificationSecret);
            requestManager.addJobInBackground(oauthLoginTask);
        } else {
            hideLoading();
            showSnackbar(codeInput1, getString(R.string.no_internet_connetion));
        }
    }


    /**
     * Looks up the screen's views, reads the intent extras into fields, records the state in
     * preferences, then sets up the code boxes and sends the first request.
     */
    private void initViews() {
        forgotPasswordLayout = findViewById(R.id.llForgotPassword);
        okButton = findViewById(R.id.btnOk);
        backLayout = findViewById(R.id.llBack);
        progressBar = findViewById(R.id.spinner);
        forgotPasswordText = findViewById(R.id.tvForgotPassword);
        okButton.setOnClickListener(this);
        // hideLoading touches progressBar and okButton, which are both assigned just above, and
        // leaves OK enabled at start.
        hideLoading();
        affiliationCode = "";
        // First forgot-password handler; it stays in place only until the email-status reply,
        // which replaces it with either a reset request or a dial action.
        forgotPasswordLayout.setOnClickListener(new View.OnClickListener() {        /**
         * Click listener for Forgot password link
         */
            public void onClick(View button) {

                try {
                    JSONObject jObject = new JSONObject();
                    jObject.put("screen", ScreenName);
                    jObject.put("mobile_number", phoneNumber);
                } catch (Exception e) {
                }
                sendForgotPasswordRequest();
            }
        });

        backLayout.setEnabled(true);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // getStringExtra returns null for a missing extra, so any absent value leaves its field
        // null, including affiliationCode, which was just set to "".
        if (getIntent() != null) {
            verificationSecret = getIntent().getStringExtra(PaymasterConstants.VERIFICATION_SECRET);
            phoneNumber = getIntent().getStringExtra(PaymasterConstants.PHONE_NUMBER);
            getIntent().getStringExtra(PaymasterConstants.EMAIL_ADDRESS);
            pushTokenId = getIntent().getStringExtra(PaymasterConstants.PUSH_TOKEN_ID);
            affiliationCode = getIntent().getStringExtra(PaymasterConstants.AFFILIATION_CODE);
            countryCode = getIntent().getStringExtra(PaymasterConstants.COUNTRY_CODE);
            userPin = getIntent().getStringExtra(PaymasterConstants.USER_PIN);
        }
        // The affiliation code and the ongoing-verification flag are written in one batch, and
        // commit persists them before the boxes are set up.
        prefsEditor.putString(PaymasterConstants.AFFILIATION_CODE, affiliationCode);
        // Must be set before isCodeComplete runs; the watchers check for four boxes of one
        // character each regardless of this value.
        codeLength = 4;
        prefsEditor.putBoolean("is_otp_verification_ongoing", true);
        prefsEditor.commit();
        // initOtpFields has to run before resendOtp, because resendOtp's offline path shows its
        // snackbar on codeInput1, which initOtpFields assigns.
        initOtpFields();
        resendOtp();
    }

    /**
     * Makes the spinner visible and disables OK; hideLoading is its reverse and every reply path
     * calls it.
     */
    private void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        okButton.setEnabled(false);
    }

    private void hideLoading() {
        progressBar.setVisibility(View.GONE);
        okButton.setEnabled(true);
    }

    /**
     * Queues a PushTokenTask with the given id; its NamedJson reply goes to
     * onPushTokenUpdateWebJobCompletedEvent. Offline, it clears the spinner and shows a snackbar.
     */
    private void retrieveProfile(final String pushTokenId) {
        if (isNetworkConnected()) {
            PushTokenTask retrieveProfileTask = new PushTokenTask(pushTokenId);
            requestManager.addJobInBackground(retrieveProfileTask);
        } else {
            hideLoading();
            showSnackbar(codeInput1, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Handles the login reply by comparing the status case-insensitively: SUCCESS saves the
     * session and continues to the push-token step; INVALID_PASSWORD shows a dialog that resets
     * the boxes; TEMPORARILY_UNAVAILABLE shows an offline snackbar; any other status, null
     * included, shows a generic login-failed dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAuthWebJobCompletedEvent(final AuthWebJobCompletedEvent event) {
        if (event.getStatus() != null && event.getStatus()
                .equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            event.getTimestamp();
            String accessToken = event.getAccessToken();
            String refreshToken = event.getRefreshToken();

            // The saved session is the phone number, the access token, the refresh token and the
            // country code from the intent, and a stored leaderboard position is dropped.
            prefsEditor.remove(PaymasterConstants.LEADERBOARD_POSITION);
            prefsEditor.putString(PaymasterConstants.USER_MOBILE_NUMBER, phoneNumber);
            // The access token is saved with the "Bearer " scheme prefix attached, so a token
            // "abc" is stored as "Bearer abc".
            prefsEditor.putString(PaymasterConstants.ACCESS_TOKEN, "Bearer " + accessToken);
            prefsEditor.putString(PaymasterConstants.REFRESH_TOKEN, refreshToken);
            // Removes the affiliation code that initViews saved when the screen opened.
            prefsEditor.remove(PaymasterConstants.AFFILIATION_CODE);
            prefsEditor.putString(PaymasterConstants.COUNTRY_CODE, countryCode);
            prefsEditor.commit();

            try {
                JSONObject jObject = new JSONObject();
                jObject.put("screen", ScreenName);
                jObject.put("mobile_number", phoneNumber);
                jObject.put("result", PaymasterConstants.SUCCESS);
                jObject.put("otp", userPin);
            } catch (Exception e) {
            }

            // Login alone does not leave the screen; the push-token reply handled in
            // onPushTokenUpdateWebJobCompletedEvent does.
            retrieveProfile(pushTokenId);
        } else if (event.getStatus() != null && event.getStatus()
                .equalsIgnoreCase(PaymasterConstants.INVALID_PASSWORD)) {
            try {
                JSONObject jObject = new JSONObject();
                jObject.put("screen", ScreenName);
                jObject.put("mobile_number", phoneNumber);
                jObject.put("result", PaymasterConstants.INVALID_PASSWORD);
                jObject.put("otp", userPin);
            } catch (Exception e) {
            }
            // Both indicators are cleared here, because the spinner and the progress shown by
            // resendOtp may both still be up.
            dismissProgress();
            hideLoading();
            String title = getString(R.string.invalid_account_password); //set title.
            String supportMessage = getString(R.string.check_account_password_and_try_again);
            String primaryButtonText = getResources().getString(R.string.ok);
            showErrorDialog(this, title, supportMessage, primaryButtonText, null,
                    new SecondaryActionListener() {
                        @Override
                        public void onPrimary() {
                            // The setText calls fire the box watchers, which turn OK inactive and
                            // move focus backward; the requestFocus after them decides where
                            // typing resumes, and the keyboard is then reopened for box 1.
                            codeInput1.setText("");
                            codeInput2.setText("");
                            codeInput3.setText("");
                            codeInput4.setText("");
                            codeInput1.requestFocus();
                            inputMethodManager = (InputMethodManager) codeInput1
                                    .getContext()
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);

                            if (inputMethodManager != null) {
                                inputMethodManager.showSoftInput(codeInput1, InputMethodManager.SHOW_IMPLICIT);
                            }

                        }

                        @Override
                        public void onSecondary() {
                        }
                    }, false);
        } else if (event.getStatus() != null && event.getStatus()
                .equalsIgnoreCase(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
            // The entered characters stay in the boxes, so the user can press OK again without
            // retyping.
            hideLoading();
            showSnackbar(codeInput1, getString(R.string.currently_offline));
        }else {
            hideLoading();
            String title = getString(R.string.login_failed);
            String primaryButtonText = getResources().getString(R.string.ok);

            showErrorDialog(this, null, title, primaryButtonText, null,
                    new SecondaryActionListener() {
                        @Override
                        public void onPrimary() {
                            codeInput1.setText("");
                            codeInput2.setText("");
                            codeInput3.setText("");
                            codeInput4.setText("");
                            codeInput1.requestFocus();


                        }

                        @Override
                        public void onSecondary() {
                        }
                    }, false);
        }
    }

    /**
     * Only the OK button id is handled. An incomplete code shows a snackbar instead of sending a
     * request, and a complete one goes to submitLogin, which makes its own network check.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnOk) {
            if (isCodeComplete()) {
                submitLogin();
            } else {
                showSnackbar(okButton, getResources().getString(R.string.entered_invalid_code));
            }
        }
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault()
                .unregister(this);

        EventBus.getDefault()
                .removeStickyEvent(this);

        super.onDestroy();
    }

    /**
     * Unlike the other handlers, this one compares the status case-sensitively. On success it
     * opens ResetPasswordActivity with the phone number, the forgot-password flag and the email
     * from the email-status reply, without finishing this activity, so back returns here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetForgotPasswordCompletedEvent(NameOnly nameOnly) {
        hideLoading();

        if (nameOnly.getName() != null && nameOnly.getName()
                .equals(PaymasterConstants.SUCCESS)) {
            Intent intent = new Intent(LoginWithAccountPasswordActivity.this, ResetPasswordActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString(PaymasterConstants.PHONE_NUMBER, phoneNumber);
            bundle.putBoolean(PaymasterConstants.IS_FROM_FORGOT_PASSWORD, true);
            bundle.putString(PaymasterConstants.USER_EMAIL, userEmail);

            intent.putExtras(bundle);
            startActivity(intent);
        } else {
            hideLoading();
            // Each failure path appends its own -LWPW number, for example 002, 003, 005 or 006, to
            // the default message so the snackbar shows where it failed; 007 is shared by this
            // path and the email-status failure.
            showSnackbar(codeInput1, getString(R.string.default_error_message) + " -LWPW 007");
        }
    }

    /**
     * With no thread mode given, EventBus calls this on the thread that posted the event, so all
     * view work is moved to the main thread through runOnUiThread.
     */
    @Subscribe
    public void onGetUserEmailStatusWebJobCompletedEvent(final StringPairHolder stringPairHolder) {
        LoginWithAccountPasswordActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                dismissProgress();

                // A null first value is treated as a failed request; a SUCCESS first value with a
                // non-null second value enables the reset flow; any other combination switches the
                // link to a support call.
                if (stringPairHolder.getFirst() != null) {
                    if (stringPairHolder.getFirst()
                            .equalsIgnoreCase(PaymasterConstants.SUCCESS) && stringPairHolder.getSecond() != null) {
                        // The email is kept for ResetPasswordActivity, and the link is given a
                        // fresh handler that only queues the forgot-password request.
                        userEmail = stringPairHolder.getSecond();
                        forgotPasswordText.setText(getResources().getString(R.string.forgot_password));
                        forgotPasswordLayout.setOnClickListener(new View.OnClickListener() {        /**
                         * Click listener for Forgot password link
                         */
                            public void onClick(View v) {
                                sendForgotPasswordRequest();
                            }
                        });
                    }else{
                        // Language id 15, which is also the default when none is saved, selects
                        // the first preference key, 16 the second, and any other id the third;
                        // each key falls back to "Contact Support" when missing.
                        int languageId = prefs.getInt("SELECTED_LANGUAGE",
                                15);
                        if (languageId == 15) {
                            forgotPasswordText.setText(prefs.getString(PaymasterConstants.FORGOT_PASSWORD_CONTACT_SUPPORT_TEXT,
                                    "Contact Support"));
                        } else if (languageId == 16) {
                            forgotPasswordText.setText(prefs.getString(PaymasterConstants.FORGOT_PASSWORD_CONTACT_SUPPORT_TEXT_SI,
                                    "Contact Support"));
                        } else {
                            forgotPasswordText.setText(prefs.getString(PaymasterConstants.FORGOT_PASSWORD_CONTACT_SUPPORT_TEXT_TA,
                                    "Contact Support"));
                        }
                        forgotPasswordLayout.setOnClickListener(new View.OnClickListener() {

                            /**
                             * Opens the dialer with the support contact number
                             */
                            public void onClick(View v) {
                                // ACTION_DIAL only opens the dialer with the number filled in and
                                // places no call; if the preference is missing, the dialer opens
                                // with "tel:" and no number.
                                String mobileNumber = prefs.getString("ADD_CARD_CONTACT_NUMBER", "");
                                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                                callIntent.setData(Uri.parse("tel:" + mobileNumber));
                                startActivity(callIntent);
                            }
                        });

                    }
                } else {
                    showSnackbar(codeInput1, getString(R.string.default_error_message) + " -LWPW 007");
                }
            }
        });
    }

    /**
     * On success with a JSON body it opens DashboardActivity and finishes this activity, so back
     * cannot return to the code entry. The fresh-user flag comes from saved preferences, not from
     * this reply's JSON.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPushTokenUpdateWebJobCompletedEvent(final NamedJson namedJson) {
        if (namedJson.getName()
                .equals(PaymasterConstants.SUCCESS)) {
            JSONObject jsonObject = namedJson.getJson();
            hideLoading();
            if (jsonObject != null) {
                // A missing "is_fresh_user" reads as "" and gives false.
                boolean isFreshUser = prefs.getString("is_fresh_user", "")
                        .equalsIgnoreCase(PaymasterConstants.USER_CREATED);
                Intent dashBoardIntent = new Intent(this, DashboardActivity.class);
                dashBoardIntent.putExtra("is_fresh_user", isFreshUser);
                startActivity(dashBoardIntent);
                // finish after startActivity removes this screen from the back stack once the
                // dashboard is shown.
                finish();
            } else {
                showSnackbar(codeInput1, getString(R.string.default_error_message) + " -LWPW 005");
            }
        } else {
            hideLoading();
            showSnackbar(codeInput1, getString(R.string.default_error_message) + " -LWPW 006");
        }
    }

    /**
     * Re-registers when returning to the foreground; the isRegistered guard is needed because
     * EventBus throws if the same subscriber is registered twice.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * A successful reply with JSON leads to retrieveProfile, so a PushTokenTask follows;
     * TEMPORARILY_UNAVAILABLE opens the maintenance screen instead of a snackbar.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRetrieveProfileDataWebJobCompletedEvent(final JsonNamedPair jsonNamedPair) {
        if (jsonNamedPair.getName() != null && jsonNamedPair.getName()
                .equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            if (jsonNamedPair.getJson() != null) {
                retrieveProfile(pushTokenId);
            } else {
                hideLoading();
                showSnackbar(codeInput1, getString(R.string.default_error_message) + " -LWPW 002");
            }
        } else if (jsonNamedPair.getName() != null && jsonNamedPair.getName()
                .equalsIgnoreCase(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
            hideLoading();
            openMaintenance();
        } else {
            hideLoading();
            showSnackbar(codeInput1, getString(R.string.default_error_message) + " -LWPW 003");
        }
    }



    /**
     * Registration is restored here after onStop removed it, for example when returning from
     * ResetPasswordActivity or the dialer; the guard keeps this from clashing with the onCreate
     * registration on first start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * While stopped, this activity is not subscribed, so replies posted in that time are not
     * delivered to it.
     */
    @Override
    protected void onStop() {
        EventBus.getDefault()
                .unregister(this);
        super.onStop();
    }
}
