/*
 * Shows a convenience fee and a total for an amount that lives in an EditText owned by the caller.
 * The caller passes that EditText to updateFees, which validates it, asks
 * ValidationUtils.calculateFee for the fee and writes the fee and the amount plus fee into this
 * fragment's two fields. The hideFees argument given to newInstance decides in onViewCreated
 * whether the fee and total rows are shown. The fields and preferences are only bound in
 * onViewCreated, so updateFees needs the view to exist.
 */
package com.zenvinix.mobile.podibusiness.dialogs;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import java.util.Locale;

public class ConvenienceFeeFragment extends BaseFragment {
    private EditText feeEditText;
    /**
     * Public, unlike the fee field, so code outside the fragment can read the computed total.
     */
    public EditText totalEditText;
    private LinearLayout feesLayout, totalLayout;
    private SharedPreferences preferences2;
    private boolean hideFees;

    /**
     * Accepts amounts from 100 to 25000 inclusive and puts an error on the EditText otherwise. For
     * example 99.99 gets the minimum message, 25000 passes and 25000.01 gets the maximum message.
     * Empty text gets "Enter amount". With isSkip true, no check runs and nothing is marked.
     */
    private Boolean validateAmount(EditText editText, boolean isSkip) {
        if (isSkip) {
            return true;
        }
        if (editText.getText() != null && editText.getText().toString().length() > 0) {
            if (Double.valueOf(editText.getText().toString()) < 100) {
                String res = getResources().getString(R.string.min_allowed_is_100);
                editText.setError(res);
                return false;
            } else if (Double.valueOf(editText.getText().toString()) > 25000) {
                String res = getResources().getString(R.string.max_allowed_is_25000);
                editText.setError(res);
                return false;
            } else {
                return true;
            }
        } else {
            editText.setError("Enter amount");
            return false;
        }
    }

    /**
     * The "hideFees" key must match the one onCreate reads; missing arguments leave hideFees
     * false, so the rows are shown.
     */
    public static ConvenienceFeeFragment newInstance(boolean hideFees) {
        ConvenienceFeeFragment convenienceFeeFragment = new ConvenienceFeeFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("hideFees", hideFees);
        convenienceFeeFragment.setArguments(bundle);
        return convenienceFeeFragment;
    }

    /**
     * An empty or invalid amount clears both outputs. Otherwise, with amount 1000 and a fee of
     * 12.5 from calculateFee, the fields show "12.50" and "1012.50". Locale.ENGLISH keeps the
     * decimal separator a dot whatever the device locale is.
     */
    public void updateFees(EditText editText, int type, boolean isSkip) {
        if (editText.getText().length() > 0 && validateAmount(editText, isSkip)) {
            double amount = Double.parseDouble(editText.getText().toString());
            double feeAmount = ValidationUtils.calculateFee(amount, type, preferences2);
            feeEditText.setText(String.format(Locale.ENGLISH, "%.2f", feeAmount));
            totalEditText.setText(String.format(Locale.ENGLISH, "%.2f", (feeAmount + amount)));
        } else {
            feeEditText.setText("");
            totalEditText.setText("");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            hideFees = getArguments().getBoolean("hideFees");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_convenience_fee, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // preferences2 is handed to calculateFee, so updateFees depends on this assignment having
        // run.
        preferences2 = getActivity().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, 0);
        feeEditText = v.findViewById(R.id.feeAmountEt);
        totalEditText = v.findViewById(R.id.totalAmountEt);
        feesLayout = v.findViewById(R.id.llFees);
        totalLayout = v.findViewById(R.id.llTotal);

        // Both rows are hidden or shown together; updateFees still writes into the fields when
        // they are hidden.
        if (hideFees) {
            feesLayout.setVisibility(View.GONE);
            totalLayout.setVisibility(View.GONE);
        } else {
            feesLayout.setVisibility(View.VISIBLE);
            totalLayout.setVisibility(View.VISIBLE);
        }
    }
}
