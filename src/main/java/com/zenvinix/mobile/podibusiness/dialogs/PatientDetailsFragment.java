/*
 * Presents a dialog form for a patient's title, name, mobile number, NIC and email, and hands them
 * back with the Payment passed to newInstance. The host activity must implement
 * PatientDetailsListener, checked in onAttach. Each field's text watcher calls
 * updateProceedButton, which enables and styles the proceed button only when all four fields
 * validate. The number and NIC fields move focus forward once they hold 10 characters. Proceed
 * calls submit and cancel calls cancel; each notifies the listener and dismisses. The fragment is
 * registered on the default EventBus between onStart and onDestroy.
 */
package com.zenvinix.mobile.podibusiness.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.core.content.ContextCompat;

import com.zenvinix.mobile.podibusiness.PayMasterApplication;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.custom.CustomFontEditText;
import com.zenvinix.mobile.podibusiness.model.Payment;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class PatientDetailsFragment extends BaseDialogFragment {

    private static final String TAG = PatientDetailsFragment.class.getSimpleName();

    /**
     * Enabled, disabled and restyled by updateProceedButton after every text change.
     */
    Button proceedButton;

    private Spinner titleSpinner;
    /**
     * Set from the spinner right after it is built, so it defaults to "Mr". It is updated on each
     * selection and sent to the listener as the title.
     */
    private String selectedTitle;
    private CustomFontEditText nameField;
    private CustomFontEditText numberField;
    private CustomFontEditText nicField;
    private CustomFontEditText emailField;

    /**
     * Payment taken from the arguments and passed back unchanged in onDetailsEntered; it stays
     * null if no arguments were set.
     */
    private Payment details;


    InputMethodManager inputMethodManager;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_PARAM3 = "param3";

    private PatientDetailsListener listener;

    /**
     * Acts only when the activity has a focused view, using that view's window token; otherwise
     * nothing happens.
     */
    protected void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


    /**
     * The Payment is stored with putSerializable, so it survives fragment recreation along with
     * the other arguments.
     */
    public static PatientDetailsFragment newInstance(String param1, String param2,Payment param3) {
        PatientDetailsFragment fragment = new PatientDetailsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        args.putSerializable(ARG_PARAM3, param3);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * After onDetach clears the listener, this does nothing, including not dismissing.
     */
    public void cancel() {
        if (listener != null) {
            listener.onCancel();
            dismiss();
        }
    }

    /**
     * The title and Payment come from fields rather than parameters, so selectedTitle must already
     * be set.
     */
    public void submit(String name, String number, String nic, String email) {
        if (listener != null) {
            listener.onDetailsEntered(name, number, details, selectedTitle, nic, email);
            dismiss();
        }
    }


    public PatientDetailsFragment() {
        // Required empty public constructor
    }

    /**
     * Fails at attach time when the host cannot receive the entered details.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PatientDetailsListener) {
            listener = (PatientDetailsListener) context;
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
            details = (Payment) getArguments().getSerializable(ARG_PARAM3);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_echannelling_book_now, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }


    /**
     * Clearing the listener turns later submit or cancel calls into no-ops.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        hideKeyboard(getActivity());
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

    }


    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws on a second registration of the same subscriber, and onStart may run
        // more than once before onDestroy.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
            // ignored
        }
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog()
                .getWindow()
                .getDecorView()
                .getBackground()
                .setAlpha(0);

        getDialog()
                .getWindow()
                .setLayout(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        inputMethodManager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        // Forces the keyboard up as the dialog opens, so the name field, which requests focus
        // below, can be typed into at once.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);

        PayMasterApplication app = PayMasterApplication.getInstance();
        app.getJobQueue();

        SharedPreferences prefs = getActivity().getApplicationContext()
                .getSharedPreferences(PaymasterConstants
                        .PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);


        prefs.getString(PaymasterConstants.USER_MOBILE_NUMBER, "");


        proceedButton = (Button) view.findViewById(R.id.proceedBtn);


        Button cancelBtn = (Button) view.findViewById(R.id.cancelBtn);
        nameField = (CustomFontEditText) view.findViewById(R.id.etName);
        numberField = (CustomFontEditText) view.findViewById(R.id.etNumber);
        nicField = (CustomFontEditText) view.findViewById(R.id.etNic);
        emailField = (CustomFontEditText) view.findViewById(R.id.etEmail);
        titleSpinner = (Spinner) view.findViewById(R.id.titleSpinner);


        // Fixed order; index 0, "Mr", becomes the default selection.
        List<String> spinnerArray = new ArrayList<>();
        spinnerArray.add("Mr");
        spinnerArray.add("Ms");
        spinnerArray.add("Mrs");
        spinnerArray.add("Rev");
        spinnerArray.add("Baby");


        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                getActivity(), R.layout.item_custom_spinner_layout, spinnerArray);
        adapter.setDropDownViewResource(R.layout.item_echannelling_custom_spinner_layout);
        titleSpinner.setAdapter(adapter);

        titleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedTitle = (String) titleSpinner.getSelectedItem();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The value is read directly after selecting so selectedTitle holds "Mr" even before the
        // selection callback runs.
        titleSpinner.setSelection(0);

        selectedTitle = (String) titleSpinner.getSelectedItem();

        // Sets only the cap-characters flag as the field's input type.
        nameField.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

        nameField.requestFocus();

        nameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateProceedButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        numberField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // A full 10-character number moves focus to the NIC field; validation still runs
                // on every change.
                if (numberField.getText().length() == 10) {
                    nicField.requestFocus();
                }
                updateProceedButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        nicField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // At 10 characters, focus moves on to the email field.
                if (nicField.getText().length() == 10) {
                    emailField.requestFocus();
                }
                updateProceedButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateProceedButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        // Only the style is set here; setEnabled is first called by updateProceedButton on the
        // first text change.
        proceedButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.inactive_round_button_blue));

        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rechecks only the name and number. The NIC and email rules are enforced through
                // the disabled state that updateProceedButton applies.
                if (nameField.getText().toString().length() > 0 && numberField.getText().length() == 10) {
                    hideKeyboard(getActivity());
                    PatientDetailsFragment.this.submit(nameField.getText().toString(), numberField.getText().toString(),
                            nicField.getText().toString(), emailField.getText().toString());
                }
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(getActivity());
                PatientDetailsFragment.this.cancel();
            }
        });

    }

    /**
     * All four must hold: a non-empty name, a number of exactly 10 characters, and an NIC and
     * email accepted by ValidationUtils. For example, a 9-digit number disables the button even
     * when every other field is valid.
     */
    private void updateProceedButton() {

        if (nameField.getText().length() > 0 && numberField.getText().length() == 10 && ValidationUtils.isValidNic(nicField.getText().toString()) && ValidationUtils.isValidEmail(emailField.getText().toString())) {
            proceedButton.setEnabled(true);
            proceedButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.round_button_blue));
        } else {
            proceedButton.setEnabled(false);
            proceedButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.inactive_round_button_blue));
        }
    }

    /**
     * Implemented by the host activity. onDetailsEntered carries the field values, the original
     * Payment and the selected title.
     */
    public interface PatientDetailsListener {

        void onCancel();
        void onDetailsEntered(String patientName,String patientMobileNumber,Payment details, String title, String nic, String email);

    }

}
