/*
 * Collects a new numeric code twice, in a first row of four single-character boxes and a confirm
 * row of four more, and when the two rows match it opens EnterPasswordDialogFragment to ask for
 * the account password. onCreate reads the expected code length and the target user name, builds
 * the resend callbacks, then wires every box in initViews. Text watchers move focus forward or
 * back, recolour the OK button and restart a 20-second idle timer that reveals the resend button
 * and a red, blinking help icon. The dialog's onPasswordSubmitted callback queues a
 * ChangeSubUserPasswordRequest. The result comes back as a ReferenceName EventBus event, which is
 * only delivered while the activity is registered between onStart and onStop.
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
import androidx.fragment.app.FragmentManager;

import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.api.ChangeSubUserPasswordRequest;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.data.SmsReceivedMessage;
import com.zenvinix.mobile.podibusiness.data.ReferenceName;
import com.zenvinix.mobile.podibusiness.dialogs.EnterPasswordDialogFragment;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The activity is its own click listener for the help icon, the resend button and the first box of
 * each row, and it is the callback target for the password dialog's submit and cancel.
 */
public class MerchantSubUserChangePasswordActivity extends BaseActivity  implements
		View.OnClickListener, EnterPasswordDialogFragment.PasswordDialogListener  {

	private static final String TAG = MerchantSubUserChangePasswordActivity.class
			.getSimpleName();

	private static final String EXCEPTION_TAG = " -VERF ";

	private RelativeLayout contentLayout;

	private CountDownTimer countDownTimer;

	/**
	 * 1000 * 20 = 20000 ms, the quiet time after the last keystroke before showResendRunnable
	 * runs.
	 */
	private int resendDelayMillis = 1000 * 20;

	/**
	 * Created in createTimeoutCallbacks on the thread that runs onCreate. stopTimeout checks it
	 * for null, but startTimeout does not, so it must exist before any text watcher fires.
	 */
	private Handler resendHandler;

	private Handler timeoutHandler;

	/**
	 * The same Runnable instance is posted by startTimeout and removed by stopTimeout;
	 * removeCallbacks only matches that exact instance.
	 */
	private Runnable showResendRunnable;

	private AppCompatImageView helpIcon;

	/**
	 * Background containers for the eight boxes, index-matched to pinDigitN and confirmDigitN; the
	 * focus listeners swap their drawables between focused, has-text and empty.
	 */
	private LinearLayout pinBox1, pinBox2, pinBox3, pinBox4, confirmBox1, confirmBox2, confirmBox3, confirmBox4;

	/**
	 * First row, the new code. Each box holds one character, and the four are joined in order into
	 * the code string.
	 */
	private EditText pinDigit1;

	private EditText pinDigit2;

	private EditText pinDigit3;

	private EditText pinDigit4;

	/**
	 * Confirm row. Its joined text must equal the first row's text, ignoring case, before the
	 * password dialog opens.
	 */
	private EditText confirmDigit1;

	private EditText confirmDigit2;

	private EditText confirmDigit3;

	private EditText confirmDigit4;

	/**
	 * blinkAnimation plays on the resend button when it is revealed; halfBlinkAnimation plays on
	 * the help icon while it shows the red error drawable.
	 */
	private Animation blinkAnimation, halfBlinkAnimation;

	private LinearLayout pleaseWaitLayout;

	private LinearLayout backLayout;

	private TextView countDownText, retryText, otpSentToLabel;

	private ProgressBar progressSpinner;

	private RelativeLayout okButtonLayout;

	private CustomFontTextView resendCodeButton;

	/**
	 * Assigned inside the startup runnable at the end of initViews and used only there to raise
	 * the keyboard.
	 */
	InputMethodManager inputMethodManager;

    /**
     * Read in onCreate from preferences with a default of 4. With four one-character boxes the
     * joined code is at most 4 characters, so the match checks can only pass when this value is 4
     * or less.
     */
    private int codeLength;

    private static final String ScreenName = "MobileNumberVerification";

    /**
     * Stays empty unless the launching intent carries a USERNAME extra; it is passed as-is to
     * ChangeSubUserPasswordRequest.
     */
    private String userName = "";

	/**
	 * Looks up every view, then attaches the watchers, focus listeners and key listeners, and
	 * finally focuses the first box. It needs codeLength and resendHandler to be set already,
	 * which onCreate does first.
	 */
	private void initViews() {
		pinBox1 = findViewById(R.id.backgroundCodeEt);
		pinBox2 = findViewById(R.id.backgroundCodeEt2);
		pinBox3 = findViewById(R.id.backgroundCodeEt3);
		pinBox4 = findViewById(R.id.backgroundCodeEt4);
		confirmBox1 = findViewById(R.id.backgroundCodeEtPw);
		confirmBox2 = findViewById(R.id.backgroundCodeEt2Pw);
		confirmBox3 = findViewById(R.id.backgroundCodeEt3Pw);
		confirmBox4 = findViewById(R.id.backgroundCodeEt4Pw);
		contentLayout = findViewById(R.id.content);
		pleaseWaitLayout = findViewById(R.id.please_wait_ll);
		countDownText = findViewById(R.id.count_down_tv);

		retryText = findViewById(R.id.retryTv);

		helpIcon = findViewById(R.id.start_chat);
		helpIcon.setOnClickListener(this);

		okButtonLayout = findViewById(R.id.btnOk);
		progressSpinner = findViewById(R.id.spinner);
		// Runs right after the spinner and OK layout are found, so the screen starts with the
		// spinner hidden and the OK layout enabled.
		hideLoading();

		AnimationUtils animationUtils = new AnimationUtils();
		halfBlinkAnimation = animationUtils.loadAnimation(this, R.anim.half_blink_once);

		AnimationUtils animationUtils2 = new AnimationUtils();
		blinkAnimation = animationUtils2.loadAnimation(this, R.anim.blink_once);

		resendCodeButton = findViewById(R.id.resendCodeBtn);
		resendCodeButton.setOnClickListener(this);

		pinDigit1 = findViewById(R.id.txtCode);
		pinDigit2 = findViewById(R.id.txtCode2);
		pinDigit3 = findViewById(R.id.txtCode3);
		pinDigit4 = findViewById(R.id.txtCode4);

		// Caps the first box at one character, so the length() == 1 checks below describe a filled
		// box.
		pinDigit1.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1) });
		pinDigit1.setOnClickListener(this);
		// Every digit watcher follows the same cycle: cancel the pending resend runnable, post it
		// again, colour the OK button from whether the row is full, then move focus.
		pinDigit1.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(final CharSequence s, int start, int before, int count) {
				// The null checks guard the getText() calls below. When they pass, stopTimeout
				// followed by startTimeout leaves exactly one pending runnable, 20 s after this
				// keystroke.
				if (pinDigit1.getText() != null
						&& pinDigit2.getText() != null
						&& pinDigit3.getText() != null
						&& pinDigit4.getText() != null) {
					// cancel pending resend prompt
					stopTimeout();

					// wait for user to stop typing
					startTimeout();

					// The row is full only when all four boxes hold one character each, for
					// example "1","2","3","4".
					if (pinDigit1.getText().length() == 1
							&& pinDigit2.getText().length() == 1
							&& pinDigit3.getText().length() == 1
							&& pinDigit4.getText().length() == 1) {
						// The cursor is hidden once the row is full; onClick turns it back on when
						// a box is tapped.
						pinDigit1.clearFocus();
						pinDigit1.setCursorVisible(false);
						// enable ok button
						hideKeyboardFor(MerchantSubUserChangePasswordActivity.this);

							// Only the drawable changes here; whether the OK layout accepts clicks
							// is controlled separately by showLoading and hideLoading.
							okButtonLayout
									.setBackground(ContextCompat.getDrawable(MerchantSubUserChangePasswordActivity.this, R.drawable.round_button_blue));


					} else {
						// disable ok button
						if (timeoutHandler != null) {
							timeoutHandler.removeCallbacks(null);
						}

						// The inactive drawable marks an incomplete row. The OK click handler
						// still runs and reports the problem itself.
						okButtonLayout
								.setBackground(ContextCompat.getDrawable(MerchantSubUserChangePasswordActivity.this, R.drawable.inactive_round_button_blue));
					}

					// move focus to next digit
					if (pinDigit1.getText().length() == 1) {
						// This runs after the full-row branch as well, so typing into box 1 of a
						// full row still leaves focus on box 2.
						pinDigit2.requestFocus();
					}
				}

			}

			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {

			}

			// Nothing happens here because box 1 has no earlier box to fall back to when it is
			// emptied.
			public void afterTextChanged(Editable s) {

			}
		});
		// On gaining focus, box 1 takes the focused background and the other three are repainted
		// from their contents. On losing focus, only box 1 is repainted, with the has-text or
		// empty drawable.
		pinDigit1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean b) {
				if (b) {
					pinBox1.setBackground(getResources().getDrawable(R.drawable.background_otp_focused));

					if (pinDigit2.getText().toString().length() != 0){
						pinBox2.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
					} else {
						pinBox2.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
					}

					if (pinDigit3.getText().toString().length() != 0){
						pinBox3.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
					} else {
						pinBox3.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
					}

					if (pinDigit4.getText().toString().length() != 0){
						pinBox4.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
					}else {
						pinBox4.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
					}

				} else {
					if (pinDigit1.getText().length() != 0) {
						pinBox1.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
					} else { pinBox1.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text)); }
				}
			}
		});
		// Same repaint scheme for box 2, so whichever box has focus stays highlighted and its
		// siblings show whether they are filled.
		pinDigit2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean b) {
				if (b) {
					pinBox2.setBackground(getResources().getDrawable(R.drawable.background_otp_focused));

					if (pinDigit1.getText().toString().length() != 0){
						pinBox1.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
					} else {
						pinBox1.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
					}

					if (pinDigit3.getText().toString().length() != 0){
						pinBox3.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
					} else {
						pinBox3.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
					}

					if (pinDigit4.getText().toString().length() != 0){
						pinBox4.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
					}else {
						pinBox4.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
					}
				} else {
					if (pinDigit2.getText().length() != 0) {
						pinBox2.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
					} else { pinBox2.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text)); }
				}
			}
		});
		// Same repaint scheme for box 3.
		pinDigit3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean b) {
				if (b) {
					pinBox3.setBackground(getResources().getDrawable(R.drawable.background_otp_focused));

					if (pinDigit1.getText().toString().length() != 0){
						pinBox1.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
					} else {
						pinBox1.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
					}

					if (pinDigit2.getText().toString().length() != 0){
						pinBox2.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
					} else {
						pinBox2.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
					}

					if (pinDigit4.getText().toString().length() != 0){
						pinBox4.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
					}else {
						pinBox4.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
					}
				} else {
					if (pinDigit3.getText().length() != 0) {
						pinBox3.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
					} else { pinBox3.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text)); }
				}
			}
		});
		// Same repaint scheme for box 4.
		pinDigit4.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean b) {
				if (b) {
					pinBox4.setBackground(getResources().getDrawable(R.drawable.background_otp_focused));

					if (pinDigit1.getText().toString().length() != 0){
						pinBox1.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
					} else {
						pinBox1.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
					}

					if (pinDigit2.getText().toString().length() != 0){
						pinBox2.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
					} else {
						pinBox2.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
					}

					if (pinDigit3.getText().toString().length() != 0){
						pinBox3.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
					}else {
						pinBox3.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
					}
				} else {
					if (pinDigit4.getText().length() != 0) {
						pinBox4.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
					} else { pinBox4.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text)); }
				}
			}
		});
		// The watcher for box 2 follows the box 1 cycle and moves focus on to box 3 once it holds
		// a character.
		pinDigit2.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(final CharSequence s, int start, int before, int count) {
				if (pinDigit1.getText() != null
						&& pinDigit2.getText() != null
						&& pinDigit3.getText() != null
						&& pinDigit4.getText() != null) {
					// cancel pending resend prompt
					stopTimeout();

					// wait for user to stop typing
					startTimeout();

					if (pinDigit1.getText().length() == 1
							&& pinDigit2.getText().length() == 1
							&& pinDigit3.getText().length() == 1
							&& pinDigit4.getText().length() == 1) {
						pinDigit2.clearFocus();
						pinDigit2.setCursorVisible(false);
						// enable ok button
						hideKeyboardFor(MerchantSubUserChangePasswordActivity.this);

							okButtonLayout
									.setBackground(ContextCompat.getDrawable(MerchantSubUserChangePasswordActivity.this, R.drawable.round_button_blue));


					} else {
						// disable ok button
						if (timeoutHandler != null) {
							timeoutHandler.removeCallbacks(null);
						}

						okButtonLayout
								.setBackground(ContextCompat.getDrawable(MerchantSubUserChangePasswordActivity.this, R.drawable.inactive_round_button_blue));
					}

					// move focus to next digit
					if (pinDigit2.getText().length() == 1) {
						pinDigit3.requestFocus();
					}
				}

			}

			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {

			}

			public void afterTextChanged(Editable s) {

				// Emptying box 2, for example with backspace, sends focus back to box 1 so
				// deleting can carry on leftwards.
				if (pinDigit2.getText().length() < 1) {
					pinDigit1.requestFocus();
				}
			}
		});
		// The watcher for box 3 follows the same cycle and advances to box 4.
		pinDigit3.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(final CharSequence s, int start, int before, int count) {
				if (pinDigit1.getText() != null && pinDigit2.getText() != null && pinDigit3.getText() != null && pinDigit4.getText() != null) {
					// cancel pending resend prompt
					stopTimeout();

					// wait for user to stop typing
					startTimeout();

					if (pinDigit1.getText().length() == 1 && pinDigit2.getText().length() == 1 && pinDigit3.getText().length() == 1 && pinDigit4.getText().length() == 1) {
						pinDigit3.clearFocus();
						pinDigit3.setCursorVisible(false);
						// enable ok button
						hideKeyboardFor(MerchantSubUserChangePasswordActivity.this);

							okButtonLayout
									.setBackground(ContextCompat.getDrawable(MerchantSubUserChangePasswordActivity.this, R.drawable.round_button_blue));


					} else {
						// disable ok button
						if (timeoutHandler != null) {
							timeoutHandler.removeCallbacks(null);
						}

						okButtonLayout
								.setBackground(ContextCompat.getDrawable(MerchantSubUserChangePasswordActivity.this, R.drawable.inactive_round_button_blue));
					}

					// move focus to next digit
					if (pinDigit3.getText().length() == 1) {
						pinDigit4.requestFocus();
					}
				}

			}

			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {

			}

			public void afterTextChanged(Editable s) {

				// Emptying box 3 sends focus back to box 2.
				if (pinDigit3.getText().length() < 1) {
					pinDigit2.requestFocus();
				}
			}
		});
		// Box 4 is the last in the first row, so instead of advancing it compares the first row
		// with the confirm row once the first row is full.
		pinDigit4.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(final CharSequence s, int start, int before, int count) {
				if (pinDigit1.getText() != null
						&& pinDigit2.getText() != null
						&& pinDigit3.getText() != null
						&& pinDigit4.getText() != null) {
					// cancel pending resend prompt
					stopTimeout();

					// wait for user to stop typing
					startTimeout();

					if (pinDigit1.getText().length() == 1
							&& pinDigit2.getText().length() == 1
							&& pinDigit3.getText().length() == 1
							&& pinDigit4.getText().length() == 1) {
						// TextWatcher callbacks already run on the UI thread, and runOnUiThread
						// runs the Runnable at once in that case, so the comparison happens before
						// this callback returns.
						runOnUiThread(new Runnable() {
							public void run() {
								// The four boxes are joined in order, for example "1"+"2"+"3"+"4"
								// = "1234".
								String code = pinDigit1.getText().toString()
										+ pinDigit2.getText().toString()
										+ pinDigit3.getText().toString()
										+ pinDigit4.getText().toString();

								String confirmCode = confirmDigit1.getText().toString()
                                        + confirmDigit2.getText().toString()
                                        + confirmDigit3.getText().toString()
                                        + confirmDigit4.getText().toString();

								// Both strings must have exactly codeLength characters and be
								// equal ignoring case. For example, "1234" against an untouched
								// confirm row "" fails because 0 != 4, so focus jumps to the
								// confirm row.
								if (code.length() == codeLength && confirmCode.length() == codeLength && code.equalsIgnoreCase(confirmCode)) {

									pinDigit4.clearFocus();
									pinDigit4.setCursorVisible(false);
									// enable ok button
									hideKeyboardFor(MerchantSubUserChangePasswordActivity.this);

										okButtonLayout
												.setBackground(ContextCompat.getDrawable(MerchantSubUserChangePasswordActivity.this, R.drawable.round_button_blue));

                                    // Opens the password dialog under a fixed tag. Its answer
                                    // comes back through onPasswordSubmitted or onCancel.
                                    FragmentManager fm = getSupportFragmentManager();
                                    EnterPasswordDialogFragment editNameDialogFragment = EnterPasswordDialogFragment.newInstance("", "", false);
                                    editNameDialogFragment.show(fm, "enter_acount_password_dialog_fragment");

								} else {
									// On a mismatch or an incomplete confirm row, focus moves to
									// the first confirm box so entry can continue there.
									confirmDigit1.requestFocus();
								}
							}
						});

					} else {
						// disable ok button
						if (timeoutHandler != null) {
							timeoutHandler.removeCallbacks(null);
						}

						runOnUiThread(new Runnable() {
							public void run() {
								okButtonLayout
										.setBackground(ContextCompat.getDrawable(MerchantSubUserChangePasswordActivity.this, R.drawable.inactive_round_button_blue));
							}
						});
					}

				}

			}

			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {

			}

			public void afterTextChanged(Editable s) {

				// Emptying box 4 sends focus back to box 3.
				if (pinDigit4.getText().length() < 1) {
					pinDigit3.requestFocus();
				}
			}
		});
		// Backspace on an already empty box 4 moves focus back to box 3. Returning false lets the
		// key event continue to the box's normal handling.
		pinDigit4.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				//You can identify which key pressed buy checking keyCode value with KeyEvent.KEYCODE_
				if (keyCode == KeyEvent.KEYCODE_DEL && pinDigit4.getText().length() < 1) {
					pinDigit3.requestFocus();
				}
				return false;
			}
		});
		// Backspace on an empty box 3 moves focus back to box 2.
		pinDigit3.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				//You can identify which key pressed buy checking keyCode value with KeyEvent.KEYCODE_
				if (keyCode == KeyEvent.KEYCODE_DEL && pinDigit3.getText().length() < 1) {
					pinDigit2.requestFocus();
				}
				return false;
			}
		});
		// Backspace on an empty box 2 moves focus back to box 1. Box 1 has no key listener because
		// nothing lies before it.
		pinDigit2.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				//You can identify which key pressed buy checking keyCode value with KeyEvent.KEYCODE_
				if (keyCode == KeyEvent.KEYCODE_DEL && pinDigit2.getText().length() < 1) {
					pinDigit1.requestFocus();
				}
				return false;
			}
		});

        confirmDigit1 = findViewById(R.id.txtCodePw);
        confirmDigit2 = findViewById(R.id.txtCode2Pw);
        confirmDigit3 = findViewById(R.id.txtCode3Pw);
        confirmDigit4 = findViewById(R.id.txtCode4Pw);

        // Caps the first confirm box at one character, like the first box of the first row.
        confirmDigit1.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1) });
        confirmDigit1.setOnClickListener(this);
        // The first confirm box uses the same timer and OK-colour cycle as the first row, but
        // judges fullness only from the confirm boxes.
        confirmDigit1.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                if (confirmDigit1.getText() != null
                        && confirmDigit2.getText() != null
                        && confirmDigit3.getText() != null
                        && confirmDigit4.getText() != null) {
                    // cancel pending resend prompt
                    stopTimeout();

                    // wait for user to stop typing
                    startTimeout();

                    if (confirmDigit1.getText().length() == 1
                            && confirmDigit2.getText().length() == 1
                            && confirmDigit3.getText().length() == 1
                            && confirmDigit4.getText().length() == 1) {
                        confirmDigit1.clearFocus();
                        confirmDigit1.setCursorVisible(false);
                        // enable ok button
                        hideKeyboardFor(MerchantSubUserChangePasswordActivity.this);

                        okButtonLayout
                                .setBackground(ContextCompat.getDrawable(MerchantSubUserChangePasswordActivity.this, R.drawable.round_button_blue));


                    } else {
                        // disable ok button
                        if (timeoutHandler != null) {
                            timeoutHandler.removeCallbacks(null);
                        }

                        okButtonLayout
                                .setBackground(ContextCompat.getDrawable(MerchantSubUserChangePasswordActivity.this, R.drawable.inactive_round_button_blue));
                    }

                    // move focus to next digit
                    if (confirmDigit1.getText().length() == 1) {
                        confirmDigit2.requestFocus();
                    }
                }

            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            public void afterTextChanged(Editable s) {

            }
        });
        // Focus highlighting for the confirm row mirrors the first row and only touches
        // confirmBox1 to confirmBox4.
        confirmDigit1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    confirmBox1.setBackground(getResources().getDrawable(R.drawable.background_otp_focused));

                    if (confirmDigit2.getText().toString().length() != 0){
                        confirmBox2.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        confirmBox2.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }

                    if (confirmDigit3.getText().toString().length() != 0){
                        confirmBox3.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        confirmBox3.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }

                    if (confirmDigit4.getText().toString().length() != 0){
                        confirmBox4.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    }else {
                        confirmBox4.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }

                } else {
                    if (confirmDigit1.getText().length() != 0) {
                        confirmBox1.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else { confirmBox1.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text)); }
                }
            }
        });
        confirmDigit2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    confirmBox2.setBackground(getResources().getDrawable(R.drawable.background_otp_focused));

                    if (confirmDigit1.getText().toString().length() != 0){
                        confirmBox1.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        confirmBox1.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }

                    if (confirmDigit3.getText().toString().length() != 0){
                        confirmBox3.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        confirmBox3.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }

                    if (confirmDigit4.getText().toString().length() != 0){
                        confirmBox4.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    }else {
                        confirmBox4.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                } else {
                    if (confirmDigit2.getText().length() != 0) {
                        confirmBox2.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else { confirmBox2.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text)); }
                }
            }
        });
        confirmDigit3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    confirmBox3.setBackground(getResources().getDrawable(R.drawable.background_otp_focused));

                    if (confirmDigit1.getText().toString().length() != 0){
                        confirmBox1.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        confirmBox1.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }

                    if (confirmDigit2.getText().toString().length() != 0){
                        confirmBox2.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        confirmBox2.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }

                    if (confirmDigit4.getText().toString().length() != 0){
                        confirmBox4.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    }else {
                        confirmBox4.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                } else {
                    if (confirmDigit3.getText().length() != 0) {
                        confirmBox3.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else { confirmBox3.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text)); }
                }
            }
        });
        confirmDigit4.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    confirmBox4.setBackground(getResources().getDrawable(R.drawable.background_otp_focused));

                    if (confirmDigit1.getText().toString().length() != 0){
                        confirmBox1.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        confirmBox1.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }

                    if (confirmDigit2.getText().toString().length() != 0){
                        confirmBox2.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        confirmBox2.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }

                    if (confirmDigit3.getText().toString().length() != 0){
                        confirmBox3.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    }else {
                        confirmBox3.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                } else {
                    if (confirmDigit4.getText().length() != 0) {
                        confirmBox4.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else { confirmBox4.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text)); }
                }
            }
        });
        // The watcher for the second confirm box advances to the third once filled.
        confirmDigit2.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                if (confirmDigit1.getText() != null
                        && confirmDigit2.getText() != null
                        && confirmDigit3.getText() != null
                        && confirmDigit4.getText() != null) {
                    // cancel pending resend prompt
                    stopTimeout();

                    // wait for user to stop typing
                    startTimeout();

                    if (confirmDigit1.getText().length() == 1
                            && confirmDigit2.getText().length() == 1
                            && confirmDigit3.getText().length() == 1
                            && confirmDigit4.getText().length() == 1) {
                        confirmDigit2.clearFocus();
                        confirmDigit2.setCursorVisible(false);
                        // enable ok button
                        hideKeyboardFor(MerchantSubUserChangePasswordActivity.this);

                        okButtonLayout
                                .setBackground(ContextCompat.getDrawable(MerchantSubUserChangePasswordActivity.this, R.drawable.round_button_blue));


                    } else {
                        // disable ok button
                        if (timeoutHandler != null) {
                            timeoutHandler.removeCallbacks(null);
                        }

                        okButtonLayout
                                .setBackground(ContextCompat.getDrawable(MerchantSubUserChangePasswordActivity.this, R.drawable.inactive_round_button_blue));
                    }

                    // move focus to next digit
                    if (confirmDigit2.getText().length() == 1) {
                        confirmDigit3.requestFocus();
                    }
                }

            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            public void afterTextChanged(Editable s) {

                // Emptying the second confirm box returns focus to the first.
                if (confirmDigit2.getText().length() < 1) {
                    confirmDigit1.requestFocus();
                }
            }
        });
        // The watcher for the third confirm box advances to the fourth once filled.
        confirmDigit3.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                if (confirmDigit1.getText() != null && confirmDigit2.getText() != null && confirmDigit3.getText() != null && confirmDigit4.getText() != null) {
                    // cancel pending resend prompt
                    stopTimeout();

                    // wait for user to stop typing
                    startTimeout();

                    if (confirmDigit1.getText().length() == 1 && confirmDigit2.getText().length() == 1 && confirmDigit3.getText().length() == 1 && confirmDigit4.getText().length() == 1) {
                        confirmDigit3.clearFocus();
                        confirmDigit3.setCursorVisible(false);
                        // enable ok button
                        hideKeyboardFor(MerchantSubUserChangePasswordActivity.this);

                        okButtonLayout
                                .setBackground(ContextCompat.getDrawable(MerchantSubUserChangePasswordActivity.this, R.drawable.round_button_blue));


                    } else {
                        // disable ok button
                        if (timeoutHandler != null) {
                            timeoutHandler.removeCallbacks(null);
                        }

                        okButtonLayout
                                .setBackground(ContextCompat.getDrawable(MerchantSubUserChangePasswordActivity.this, R.drawable.inactive_round_button_blue));
                    }

                    // move focus to next digit
                    if (confirmDigit3.getText().length() == 1) {
                        confirmDigit4.requestFocus();
                    }
                }

            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            public void afterTextChanged(Editable s) {

                // Emptying the third confirm box returns focus to the second.
                if (confirmDigit3.getText().length() < 1) {
                    confirmDigit2.requestFocus();
                }
            }
        });
        // The last confirm box runs the match check that box 4 of the first row also runs, so the
        // dialog opens whichever row is finished last.
        confirmDigit4.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                if (confirmDigit1.getText() != null
                        && confirmDigit2.getText() != null
                        && confirmDigit3.getText() != null
                        && confirmDigit4.getText() != null) {
                    // cancel pending resend prompt
                    stopTimeout();

                    // wait for user to stop typing
                    startTimeout();

                    // Here the full-row test covers only the confirm row; whether the first row is
                    // complete is decided by the codeLength comparison below.
                    if (confirmDigit1.getText().length() == 1 && confirmDigit2.getText().length() == 1 && confirmDigit3.getText().length() == 1 && confirmDigit4.getText().length() == 1) {

                        runOnUiThread(new Runnable() {
                            public void run() {
                                confirmDigit4.clearFocus();
                                confirmDigit4.setCursorVisible(false);
                                // enable ok button
                                hideKeyboardFor(MerchantSubUserChangePasswordActivity.this);

                                okButtonLayout
                                        .setBackground(ContextCompat.getDrawable(MerchantSubUserChangePasswordActivity.this, R.drawable.round_button_blue));

                                String code = pinDigit1.getText().toString()
                                        + pinDigit2.getText().toString()
                                        + pinDigit3.getText().toString()
                                        + pinDigit4.getText().toString();

                                String confirmCode = confirmDigit1.getText().toString()
                                        + confirmDigit2.getText().toString()
                                        + confirmDigit3.getText().toString()
                                        + confirmDigit4.getText().toString();

                                // A full confirm row "1234" against a first row of "123" gives
                                // lengths 3 and 4, so no dialog opens. Unlike box 4 of the first
                                // row, this path does not move focus on a mismatch.
                                if (code.length() == codeLength && confirmCode.length() == codeLength && code.equalsIgnoreCase(confirmCode)) {

                                    FragmentManager fm = getSupportFragmentManager();
                                    EnterPasswordDialogFragment editNameDialogFragment = EnterPasswordDialogFragment.newInstance("", "", false);
                                    editNameDialogFragment.show(fm, "enter_acount_password_dialog_fragment");

                                }
                            }
                        });

                    } else {
                        // disable ok button
                        if (timeoutHandler != null) {
                            timeoutHandler.removeCallbacks(null);
                        }

                        runOnUiThread(new Runnable() {
                            public void run() {
                                okButtonLayout
                                        .setBackground(ContextCompat.getDrawable(MerchantSubUserChangePasswordActivity.this, R.drawable.inactive_round_button_blue));
                            }
                        });
                    }

                    // The keyboard is hidden whenever this box holds a character, even when the
                    // rows differ.
                    if (confirmDigit4.getText().length() == 1) {
                        hideKeyboardFor(MerchantSubUserChangePasswordActivity.this);
                    }
                }

            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            public void afterTextChanged(Editable s) {

                if (confirmDigit4.getText().length() < 1) {
                    confirmDigit3.requestFocus();
                }
            }
        });
        // Backspace on an empty last confirm box moves focus back one box. Returning false keeps
        // the default key handling.
        confirmDigit4.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                //You can identify which key pressed buy checking keyCode value with KeyEvent.KEYCODE_
                if (keyCode == KeyEvent.KEYCODE_DEL && confirmDigit4.getText().length() < 1) {
                    confirmDigit3.requestFocus();
                }
                return false;
            }
        });
        confirmDigit3.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                //You can identify which key pressed buy checking keyCode value with KeyEvent.KEYCODE_
                if (keyCode == KeyEvent.KEYCODE_DEL && confirmDigit3.getText().length() < 1) {
                    confirmDigit2.requestFocus();
                }
                return false;
            }
        });
        confirmDigit2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                //You can identify which key pressed buy checking keyCode value with KeyEvent.KEYCODE_
                if (keyCode == KeyEvent.KEYCODE_DEL && confirmDigit2.getText().length() < 1) {
                    confirmDigit1.requestFocus();
                }
                return false;
            }
        });

		// The OK layout has its own listener rather than the activity's onClick. It re-checks both
		// rows, so it works even when the automatic check in the last-box watchers did not open
		// the dialog.
		okButtonLayout
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// isCodeComplete looks only at the first row. The confirm row is held to
						// codeLength by the length check that follows.
						if (isCodeComplete()) {
                            String code = pinDigit1.getText().toString() + pinDigit2.getText().toString() + pinDigit3.getText().toString() + pinDigit4.getText().toString();
                            String confirmCode = confirmDigit1.getText().toString() + confirmDigit2.getText().toString() + confirmDigit3.getText().toString() + confirmDigit4.getText().toString();

                            if (confirmCode.length() == codeLength && code.length() == codeLength && code.equalsIgnoreCase(confirmCode)) {

                                FragmentManager fm = getSupportFragmentManager();
                                EnterPasswordDialogFragment editNameDialogFragment = EnterPasswordDialogFragment.newInstance("", "", false);
                                editNameDialogFragment.show(fm, "enter_acount_password_dialog_fragment");

                            } else {

                                // Both rows are complete but different, for example "1234" and
                                // "1243", so an error dialog reports that the passwords do not
                                // match.
                                showErrorDialog(MerchantSubUserChangePasswordActivity.this, "", getResources().getString(R.string.passwords_dont_match), getResources().getString(R.string.ok), "",
                                        null, false);
                            }
						} else {
							// hideLoading re-enables the OK layout before the invalid-code
							// snackbar appears.
							hideLoading();
							showSnackbar(okButtonLayout, getResources().getString(R.string.entered_invalid_code));
						}
					}
				});

		// Called from onCreate on the UI thread, so this runs at once: box 1 takes focus and the
		// soft keyboard is requested implicitly.
		runOnUiThread(new Runnable() {
			public void run() {
				pinDigit1.requestFocus();

	            inputMethodManager = (InputMethodManager)pinDigit1.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	            if (inputMethodManager != null)
	            {
	                inputMethodManager.showSoftInput(pinDigit1, InputMethodManager.SHOW_IMPLICIT);
	            }
			}
		});
	}

	/**
	 * True only when the joined first-row text has exactly codeLength characters. For example,
	 * "12"+"3"+""+"4" = "124" has length 3, which is not 4, so the result is false.
	 */
	private boolean isCodeComplete() {
		if (pinDigit1.getText() == null || pinDigit2.getText() == null
				|| pinDigit3.getText() == null || pinDigit4.getText() == null) {
			return false;
		}
		String code = pinDigit1.getText().toString()
				+ pinDigit2.getText().toString() + pinDigit3.getText().toString()
				+ pinDigit4.getText().toString();
		if (code.length() == codeLength) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Undoes showHelpIconError by restoring the normal icon and stopping its blink. stopTimeout
	 * calls it on every keystroke.
	 */
	private void resetHelpIcon() {
		helpIcon.setBackground(getResources().getDrawable(
				R.drawable.ic_help));
		helpIcon.clearAnimation();
	}

	/**
	 * Marks the help icon as an error state with the red drawable and a half-blink. Only the
	 * resend runnable calls it.
	 */
	private void showHelpIconError() {
		helpIcon.setBackground(getResources().getDrawable(
				R.drawable.ic_help_red));
		helpIcon.startAnimation(halfBlinkAnimation);
	}

	/**
	 * Shows the spinner and disables the OK layout while the change request is in flight;
	 * hideLoading reverses both.
	 */
	private void showLoading() {
		progressSpinner.setVisibility(View.VISIBLE);
		okButtonLayout.setEnabled(false);
	}

	/**
	 * Creates the handler and the runnable that the text watchers schedule. The runnable reveals
	 * the resend button with a blink and turns the help icon red.
	 */
	private void createTimeoutCallbacks() {
		resendHandler = new Handler();
		showResendRunnable = new Runnable() {
			@Override
			public void run() {
				// Skips the prompt while a dialog is showing, so a timer that expires behind the
				// password dialog changes nothing.
				if (!isDialogShowing()) {
					resendCodeButton.setVisibility(View.VISIBLE);
					resendCodeButton.startAnimation(blinkAnimation);
					showHelpIconError();
				}
			}
		};
	}

	private void hideLoading() {
		progressSpinner.setVisibility(View.GONE);
		okButtonLayout.setEnabled(true);
	}

	/**
	 * Each call adds another pending post. The watchers always call stopTimeout first, which keeps
	 * at most one post pending.
	 */
	private void startTimeout() {
		resendHandler.postDelayed(showResendRunnable, resendDelayMillis);
	}

	/**
	 * Removes any pending resend post and resets the help icon, so typing clears an error state
	 * that was already showing.
	 */
	private void stopTimeout() {
		if (resendHandler != null) {
			resendHandler.removeCallbacks(showResendRunnable);
		}
		resetHelpIcon();
	}

	/**
	 * Callback from EnterPasswordDialogFragment. The code is rebuilt from the first row, which the
	 * match checks have already compared with the confirm row. The fromForgotPassword flag is not
	 * read here.
	 */
	@Override
	public void onPasswordSubmitted(String password, Boolean fromForgotPassword) {
        String code = pinDigit1.getText().toString() + pinDigit2.getText().toString() + pinDigit3.getText().toString() + pinDigit4.getText().toString();

        if (isNetworkConnected()) {
            showLoading();
            // The job runs in the background and its outcome comes back through
            // onMerchantSubUserChangePasswordWebJobCompletedEvent. The spinner stays up and OK
            // stays disabled until then.
            requestManager.addJobInBackground(new ChangeSubUserPasswordRequest(code, password, userName));
        } else {
            hideLoading();
            // With no connection nothing is queued, and hideLoading makes sure the OK layout can
            // be used again.
            showSnackbar(pinDigit1, getString(R.string.no_internet_connetion));
        }
	}

	@Override
	public void onCancel(Boolean fromForgotPassword) {
		// Dismissing the dialog re-enables the OK layout so the user can try again.
		hideLoading();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	/**
	 * Handles taps on the first-row boxes, the help icon and the resend button. A box tap focuses
	 * that box and turns its cursor back on.
	 */
	@Override
	public void onClick(View view) {
		EditText clickPinBox;

		switch (view.getId()) {
			case R.id.txtCode:
				pinDigit1.requestFocus();
				clickPinBox = pinDigit1;
				break;
			case R.id.txtCode2:
				pinDigit2.requestFocus();
				clickPinBox = pinDigit2;
				break;
			case R.id.txtCode3:
				pinDigit3.requestFocus();
				clickPinBox = pinDigit3;
				break;
			case R.id.txtCode4:
				pinDigit4.requestFocus();
				clickPinBox = pinDigit4;
				break;

			// Resets the help icon, then opens a chat view intent for the contact number stored in
			// preferences. The number defaults to empty when none is stored.
			case R.id.resendCodeBtn:
				// open conversation in Chat app

                resetHelpIcon();

                String contactNumber = prefs.getString("ADD_CARD_CONTACT_NUMBER", "");

                Intent chatIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + contactNumber));
                startActivity(chatIntent);

				return;
			case R.id.btnOk:
				if (isCodeComplete()) {
					String code = pinDigit1.getText().toString()
						+ pinDigit2.getText().toString()
						+ pinDigit3.getText().toString()
						+ pinDigit4.getText().toString();
					return;
				}
				showSnackbar(okButtonLayout, getResources().getString(R.string.entered_invalid_code));
				return;
			default:
				return;
		}
		// Reached only through the four box cases; every other case returns earlier.
		clickPinBox.setCursorVisible(true);
	}

	/**
	 * The order matters: the resend callbacks and codeLength must exist before initViews attaches
	 * the watchers, because the startup focus and any early text change use them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_merchant_sub_user_change_password);

		createTimeoutCallbacks();

        backLayout = (LinearLayout) findViewById(R.id.backLl);
        // The back row calls onBackPressed, so a tap on it and the system back key take the same
        // path.
        backLayout.setEnabled(true);

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

		Intent intent = getIntent();
        // Without a USERNAME extra, userName stays empty and is sent empty in the request.
        if(intent != null && intent.getStringExtra("USERNAME") != null) {
            userName = intent.getStringExtra("USERNAME");
        }

		// Falls back to 4 when no length is stored, which matches the four boxes in each row.
		codeLength = prefs.getInt(PaymasterConstants.VERIFICATION_CODE_LENGTH, 4);
		otpSentToLabel = findViewById(R.id.otpSentToTv);

		initViews();

		// Right after start-up the resend button is shown and the retry and countdown texts are
		// hidden.
		resendCodeButton.setVisibility(View.VISIBLE);
		retryText.setVisibility(View.GONE);
		countDownText.setVisibility(View.GONE);

		backLayout.setVisibility(View.VISIBLE);

        // commit() writes the flag synchronously before onCreate returns, unlike apply().
        prefsEditor.putBoolean("is_otp_verification_ongoing", true);
        prefsEditor.commit();
	}

	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		return super.onCreateView(parent, name, context, attrs);
	}

	@Override
	protected void onDestroy() {
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		// Removes any pending resend post so the runnable cannot touch views after the activity is
		// destroyed.
		if (resendHandler != null) {
			stopTimeout();
		}

		super.onDestroy();
	}

	/**
	 * Handles the completion event. EventBus calls it on the posting thread by default, so the UI
	 * work is moved to the main thread.
	 */
	@Subscribe
	public void onMerchantSubUserChangePasswordWebJobCompletedEvent(final ReferenceName event) {
		runOnUiThread(new Runnable() {
			public void run() {
				hideLoading();

				// A name equal to SUCCESS, ignoring case, returns RESULT_OK to the caller and
				// closes the screen. Any other name keeps the screen open with a generic error
				// dialog.
				if (event.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
					setResult(RESULT_OK);
                    finish();

				} else {
					showErrorDialog(MerchantSubUserChangePasswordActivity.this, "", getResources().getString(R.string.default_error_message), getResources().getString(R.string.ok), "",
							null, false);
				}
			}
		});
	}

	@Subscribe
	public void onSmsReceivedEvent(SmsReceivedMessage message) {
		message.fetch();
		throw null;
	}

	/**
	 * The isRegistered check avoids registering twice, which EventBus rejects with an exception.
	 */
	@Override protected void onStart()
    {
        super.onStart();
        if(!EventBus.getDefault().isRegistered(this))
        {
        	EventBus.getDefault().register(this);
        }
    }

    @Override protected void onStop()
    {
        // After this, completion events are not delivered here until onStart registers again.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
	}

}
