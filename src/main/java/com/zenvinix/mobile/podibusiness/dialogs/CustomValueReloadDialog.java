/*
 * Lets the user type a custom reload amount in a dialog and passes it to the host activity's
 * ReloadDialogListener. newInstance puts a string and a ProductsBundle into the arguments, and
 * onViewCreated reads them, forces the soft keyboard open and wires the buttons. On proceed the
 * amount is parsed, the tap is recorded via ValidationUtils.recordReload, and the amount is
 * accepted if it equals a preset product or bundle amount or exceeds a minimum from shared
 * preferences, and is at most 25000. Cancel dismisses and reports onReloadCancelled.
 */
package com.zenvinix.mobile.podibusiness.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.model.PaymentOptions;
import com.zenvinix.mobile.podibusiness.model.ProductsBundle;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

public class CustomValueReloadDialog extends DialogFragment {
    private static final String TAG = CustomValueReloadDialog.class.getSimpleName();

    /**
     * Set from the host in onAttach and cleared in onDestroyView; the button handlers check for
     * null before calling it.
     */
    private ReloadDialogListener listener;
    private String data;
    private ProductsBundle productsBundle;
    /**
     * data is handed to ValidationUtils.recordReload on proceed, and productsBundle provides the
     * preset amounts checked there.
     */
    public static CustomValueReloadDialog newInstance(String data,ProductsBundle productsBundle) {
        CustomValueReloadDialog fragment = new CustomValueReloadDialog();
        Bundle args = new Bundle();
        args.putSerializable("data",data);
        args.putSerializable("productsBundle",productsBundle);
        fragment.setArguments(args);
        return fragment;
    }
    InputMethodManager inputMethodManager;
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ReloadDialogListener) {
            this.listener = (ReloadDialogListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnBtnClick");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_custom_value_reload_dialog, container, false);
    }

    @Override
    public void onDestroyView() {
        // The listener is dropped together with the view, before super runs, so callbacks can't
        // reach the host once the view is torn down.
        this.listener = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public int getTheme() {
        return super.getTheme();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // Makes the window background transparent so only the layout draws, and stretches the
        // dialog to full width with wrap-content height.
        getDialog().getWindow().getDecorView().getBackground().setAlpha(0);
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        Button proceedBtn = (Button) v.findViewById(R.id.proceedBtn);
        Button cancelBtn = (Button) v.findViewById(R.id.cancelBtn);
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.arial_regular));
        final EditText amount = (EditText) v.findViewById(R.id.amountEt);
        amount.setTypeface(tf);

        // The arguments are read here and not in onCreate, so data and productsBundle are only set
        // once the view exists.
        if (getArguments() != null) {
            data = getArguments().getString("data");
            productsBundle =  (ProductsBundle) getArguments().getSerializable("productsBundle");
        }

        inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard up so the user can type into the focused amount field right
        // away.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        amount.setFocusable(true);
        amount.requestFocus();
        amount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Any edit removes an error shown by an earlier proceed tap, so it doesn't stay
                // while the user corrects the value.
                if(amount.getError()!= null&&amount.getError().length()>0)
                {
                    amount.setError(null);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        proceedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With empty text the tap does nothing and no error is shown.
                if(amount.getText()!= null && amount.getText().length()>0)
                {
                    String sAmount = amount.getText().toString();

                    double amountValue;
                    try {
                        amountValue = Double.parseDouble(sAmount);
                    } catch (NumberFormatException e) {
                        amount.setError("Invalid Amount");
                        return;
                    }

                    // Runs before validation, so every tap with numeric input is recorded,
                    // whether the amount is accepted or not.
                    ValidationUtils.recordReload(data);

                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF,0);
                    // The minimum is stored as a string and defaults to "50" when the key is
                    // absent; it is parsed as an int.
                    int bocMinimumAmount = Integer.parseInt(sharedPreferences.getString(PaymasterConstants.CONSUMER_RELOAD_MINIMUM_AMOUNT_BOC,"50"));

                    // set when the amount matches one of the bundle's preset amounts
                    boolean isInvalidAmount = false;
                    for(PaymentOptions paymentOptions: productsBundle.getProducts())
                    {
                        // Preset amounts are stored in hundredths, so "50000" compares as 500.0.
                        // The comparison is exact double equality, and the loop doesn't stop at
                        // the first match.
                        if(amountValue == Double.parseDouble(paymentOptions.getAmount())/100)
                        {
                            isInvalidAmount = true;
                        }
                    }

                    for(PaymentOptions paymentOptions: productsBundle.getBundles())
                    {
                        if(amountValue == Double.parseDouble(paymentOptions.getAmount())/100)
                        {
                            isInvalidAmount = true;
                        }
                    }

                    // With a minimum of 50 and no preset at 50, typing 50 is rejected because the
                    // check is strictly greater, 50.5 is accepted, and 30000 is rejected by the
                    // upper bound even if it matches a preset.
                    if((isInvalidAmount || (amountValue>bocMinimumAmount)) && (amountValue<=25000))
                    {
                        // The dialog is dismissed before the host is told. The host gets the raw
                        // text, so "0500" is passed as typed, not as 500.
                        dismiss();
                        if(listener!=null)
                        {
                            listener.onAmountEntered(amount.getText().toString());
                        }
                    }
                    else
                    {
                        // Telling the two failures apart: if the lower condition held, the amount
                        // can only have failed by exceeding 25000.
                        if(isInvalidAmount || (amountValue>bocMinimumAmount))
                        {
                            String res = getResources().getString(R.string.max_allowed_is_25000);
                            amount.setError(res);
                        }else
                        {
                            amount.setError("Invalid Amount");
                        }
                    }

                }
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel also dismisses first and then calls the listener only if it is still set.
                dismiss();
                if(listener!=null)
                {
                    listener.onReloadCancelled();
                }
            }
        });
    }

    /**
     * The host activity must implement this interface or onAttach throws.
     */
    public interface ReloadDialogListener {
        void onAmountEntered(String amount);

        void onReloadCancelled();
    }
}
