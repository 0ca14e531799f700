/*
 * Collects a 4-digit PIN in a dialog and reports the result to the host activity, which must
 * implement PasswordDialogListener. The fromForgotPassword flag is passed in through newInstance
 * and read in onCreate. It is echoed back through submitPassword or cancel, each of which calls
 * the listener and then dismisses. A text watcher restyles the proceed button when the input
 * reaches pinLength, and the keyboard is shown in onResume and hidden when input completes or the
 * fragment detaches. Between onStart and onDestroy the fragment is registered on the default
 * EventBus. A NameOnly event closes the progress dialog and, on success, opens the password reset
 * screen with the stored mobile number.
 */
package com.zenvinix.mobile.podibusiness.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import com.zenvinix.mobile.podibusiness.PayMasterApplication;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.activity.ResetPasswordActivity;
import com.zenvinix.mobile.podibusiness.custom.NoCopyPaseEditText;
import com.zenvinix.mobile.podibusiness.data.NameOnly;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class EnterPasswordDialogFragment extends BaseDialogFragment {

    private static final String TAG = EnterPasswordDialogFragment.class.getSimpleName();

    /**
     * Read from app-private shared preferences in onViewCreated, defaulting to an empty string. It
     * is handed to the reset-password screen.
     */
    private String mobileNumber;
    /**
     * Boxed flag taken from the arguments and forwarded unchanged to both listener callbacks; it
     * stays null if no arguments were set.
     */
    private Boolean fromForgotPassword;

    NoCopyPaseEditText passwordField;


    /**
     * Assigned in onViewCreated and again inside onResume's posted runnable. hideKeyboard depends
     * on it being set first.
     */
    InputMethodManager inputMethodManager;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_PARAM3 = "param3";

    private Handler handler;

    private PasswordDialogListener listener;

    /**
     * Length at which the text watcher treats the entry as complete. The click handler compares
     * against a literal 4, so both must change together.
     */
    private int pinLength = 4;

    /**
     * Calls toggleSoftInput, so the result depends on the keyboard's current state: a showing
     * keyboard is hidden.
     */
    protected void hideKeyboard(Activity activity) {
        inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Packs the values into the arguments Bundle so they survive fragment recreation.
     * fromForgotPassword is what later reaches the listener.
     */
    public static EnterPasswordDialogFragment newInstance(String param1, String param2, boolean fromForgotPassword) {
        EnterPasswordDialogFragment fragment = new EnterPasswordDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        args.putBoolean(ARG_PARAM3, fromForgotPassword);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * After onDetach clears the listener, this does nothing, not even dismiss.
     */
    public void cancel() {
        if (listener != null) {
            listener.onCancel(fromForgotPassword);
            dismiss();
        }
    }

    /**
     * Gives the entered PIN and the flag to the host, then closes the dialog. Like cancel, it is a
     * no-op once the listener is null.
     */
    public void submitPassword(String password) {
        if (listener != null) {
            listener.onPasswordSubmitted(password, fromForgotPassword);
            dismiss();
        }
    }


    public EnterPasswordDialogFragment() {
        // Required empty public constructor
    }

    /**
     * Fails at attach time if the host cannot receive the results, before any UI is built.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PasswordDialogListener) {
            listener = (PasswordDialogListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnEnterPasswordFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString(ARG_PARAM1);
            getArguments().getString(ARG_PARAM2);
            fromForgotPassword = getArguments().getBoolean(ARG_PARAM3);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_enter_account_password_dialog, container, false);
        return rootView;
    }

    /**
     * Pairs with the registration in onStart.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Clearing the listener makes later cancel or submit calls no-ops.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        hideKeyboard(getActivity());
        listener = null;
    }

    /**
     * Receives NameOnly events while registered. With the default thread mode, the handler runs on
     * the posting thread, and the Runnable below runs immediately on that same thread rather than
     * being queued.
     */
    @Subscribe
    public void onGetForgotPasswordCompletedEvent(final NameOnly event) {

        dismissProgressDialog();

        // A name equal to SUCCESS launches the reset screen with the stored number and the
        // forgot-password flag set to true. Any other name shows the default error snackbar
        // anchored on the password field.
        if (event.getName().equals(PaymasterConstants.SUCCESS)) {
            new Runnable() {
                public void run() {
                    Intent i = new Intent(getActivity(), ResetPasswordActivity.class);

                    Bundle b = new Bundle();
                    b.putString(PaymasterConstants.PHONE_NUMBER, mobileNumber);
                    b.putBoolean(PaymasterConstants.IS_FROM_FORGOT_PASSWORD, true);
                    i.putExtras(b);

                    startActivity(i);
                }
            }.run();

        } else {
            showSnackbar(passwordField,
                    getString(R.string.default_error_message));
        }


    }

    @Override
    public void onResume() {
        super.onResume();

        // Posting defers the work until the field is attached, so focus and showSoftInput can take
        // effect.
        passwordField.post(new Runnable() {
            @Override
            public void run() {
                passwordField.requestFocus();
                inputMethodManager = (InputMethodManager) passwordField
                        .getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);

                if (inputMethodManager != null) {
                    inputMethodManager.showSoftInput(passwordField, 1);
                }
            }
        });
    }


    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws if the same subscriber is registered twice. onStart can run several
        // times before onDestroy, so repeat registrations are absorbed here.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
            // ignored
        }
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Makes the window's default background transparent so only the layout's own shape shows.
        getDialog()
                .getWindow()
                .getDecorView()
                .getBackground()
                .setAlpha(0);

        // Stretches the dialog to full width while its height follows the content.
        getDialog()
                .getWindow()
                .setLayout(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        inputMethodManager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        PayMasterApplication app = PayMasterApplication.getInstance();
        app.getJobQueue();

        SharedPreferences prefs = getActivity().getApplicationContext()
                .getSharedPreferences(PaymasterConstants
                        .PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);


        mobileNumber = prefs.getString(PaymasterConstants.USER_MOBILE_NUMBER, "");


        Button proceedButton = (Button) view.findViewById(R.id.proceedBtn);

        Button cancelBtn = (Button) view.findViewById(R.id.cancelBtn);

        passwordField = (NoCopyPaseEditText) view.findViewById(R.id.etPassword);


        // Only the style is set here and the button stays clickable. Its onClick rejects input of
        // the wrong length.
        proceedButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.inactive_round_button_blue));


        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {

                // Exactly pinLength characters drops focus, hides the cursor and keyboard, applies
                // the active style and returns. Any other length applies the inactive style. For
                // example, typing the 4th digit activates the button, and deleting back to 3
                // reverts it.
                if (passwordField.getText() != null) {
                    if (passwordField.getText().length() == pinLength) {
                        // Clear textview focus
                        passwordField.clearFocus();
                        passwordField.setCursorVisible(false);
                        // Hide keyboard
                        EnterPasswordDialogFragment.this.hideKeyboard(getActivity());
                        proceedButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.round_button_blue));
                        return;
                    } else {
                        if (handler != null) {
                            handler.removeCallbacks(null);
                        }
                    }

                    proceedButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.inactive_round_button_blue));
                }


            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps with fewer or more than 4 characters are ignored, even though the button is
                // still clickable.
                if (passwordField.getText().toString().length() == 4) {
                    hideKeyboard(getActivity());
                    EnterPasswordDialogFragment.this.submitPassword(passwordField.getText().toString());
                }
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(getActivity());
                EnterPasswordDialogFragment.this.cancel();
            }
        });

    }

    /**
     * Implemented by the host activity. The flag comes back in both callbacks so the host can tell
     * which flow opened the dialog.
     */
    public interface PasswordDialogListener {
        void onCancel(Boolean fromForgotPassword);

        void onPasswordSubmitted(String password, Boolean fromForgotPassword);

    }

}
