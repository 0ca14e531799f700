/*
 * Shows a terms-and-conditions dialog that lists terms read from shared preferences and keeps its
 * proceed button disabled until the agreement box is ticked. The host activity must implement
 * TermsActionListener. onAttach captures that listener and onDetach clears it. acceptTerms and
 * cancelTerms forward to the listener and then dismiss the dialog. The stored terms string is
 * split on backslashes into Reference items, which feed a single-column RecyclerView through
 * ScopeAdapter. The fragment also registers with the default EventBus in onStart and unregisters
 * in onDestroy.
 */
package com.zenvinix.mobile.podibusiness.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.podibusiness.PayMasterApplication;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.adapter.ScopeAdapter;
import com.zenvinix.mobile.podibusiness.model.Reference;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MerchantRegisterTermsDialogFragment extends BaseDialogFragment {

    /**
     * Key under which newInstance stores its single string argument in the fragment's arguments
     * Bundle.
     */
    private static final String ARG_PARAM1 = "param1";

    private static final String TAG = MerchantRegisterTermsDialogFragment.class.getSimpleName();
    private TermsActionListener listener;
    private RecyclerView scopeList;
    private ScopeAdapter scopeAdapter;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment MerchantRegisterTermsDialogFragment.
     */
    public static MerchantRegisterTermsDialogFragment newInstance(String param1) {
        MerchantRegisterTermsDialogFragment fragment = new MerchantRegisterTermsDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Acts only while a listener is attached. Before onAttach or after onDetach the call does
     * nothing, and the dialog stays open.
     */
    public void cancelTerms() {
        if (listener != null) {
            listener.onCancel();
            dismiss();
        }
    }

    /**
     * Wired to the proceed button. Like cancelTerms, it needs an attached listener, notifies it
     * before dismissing, and does nothing otherwise.
     */
    public void acceptTerms() {
        if (listener != null) {
            listener.onAccept();
            dismiss();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context that does not implement TermsActionListener fails fast with a
        // RuntimeException, so any host activity must implement the interface.
        if (context instanceof TermsActionListener) {
            listener = (TermsActionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnEnterPasswordFragmentInteractionListener");
        }
    }

    /**
     * Implemented by the host activity. The dialog calls exactly one of these methods, and then
     * dismisses itself.
     */
    public interface TermsActionListener {
        void onCancel();

        void onAccept();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_merchant_register_terms_and_conditions_dialog, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference avoids holding the detached activity, and it turns later accept
        // or cancel calls into no-ops.
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws if the same subscriber is registered twice, which can happen when
        // onStart runs again before onDestroy. Any such failure is swallowed so the dialog still
        // starts.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // transparent dialog background
        getDialog().getWindow().getDecorView().getBackground().setAlpha(0);
        // Stretches the dialog to full width while its height follows the content.
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        PayMasterApplication.getInstance().getJobQueue();
        final SharedPreferences prefs = getActivity().getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        prefs.getString(PaymasterConstants.USER_MOBILE_NUMBER, "");

        final Button proceedButton = (Button) view.findViewById(R.id.proceedBtn);
        Button cancelButton = (Button) view.findViewById(R.id.cancelBtn);
        scopeList = view.findViewById(R.id.rvScope);
        CheckBox cbAgree = (AppCompatCheckBox) view.findViewById(R.id.cbAgree);

        // The disabled state and the inactive drawable are set together so the terms cannot be
        // accepted before the checkbox is ticked.
        proceedButton.setEnabled(false);
        proceedButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.inactive_round_button_blue));
        cbAgree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // b is the box's new checked state. Enabling the button and swapping its
                // background always change together.
                if (b) {
                    proceedButton.setEnabled(true);
                    proceedButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.round_button_blue));
                } else {
                    proceedButton.setEnabled(false);
                    proceedButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.inactive_round_button_blue));

                }
            }
        });
        proceedButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                acceptTerms();

            }


        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelTerms();
            }
        });

        // A GridLayoutManager with a span count of 1 in vertical orientation gives a plain
        // single-column list.
        scopeList.setLayoutManager(new GridLayoutManager(getActivity(), 1, GridLayoutManager.VERTICAL, false));
        // The adapter starts with an empty list, and the terms are appended to it below.
        scopeAdapter = new ScopeAdapter(getActivity(), new ArrayList<Reference>());
        scopeList.setAdapter(scopeAdapter);
        scopeAdapter.setListener(new ScopeAdapter.OnScopeClickListener() {
            @Override
            public void onScopeClick(Reference reference) {

            }
        });

        // When no terms are stored, the fallback "empty" goes through the split below and shows as
        // a single item reading "empty".
        String terms = prefs.getString(PaymasterConstants.MERCHANT_REGISTRATION_TERMS, "empty");

        // The Java literal "\\\\" is the regex \\, which matches one literal backslash. For
        // example, A\B\\C splits into "A", "B", "", "C", and split also drops any trailing empty
        // pieces.
        List<String> items = Arrays.asList(terms.split("\\\\"));
        ArrayList<Reference> termsItems = new ArrayList<>();
        for (int i = 0; i< items.size(); i++){
            // Drops the empty pieces produced by a leading separator or adjacent separators. In
            // the example above, only A, B and C become items.
            if(!items.get(i).equalsIgnoreCase("")) {
                termsItems.add(new Reference(items.get(i)));
            }
        }
        scopeAdapter.appendItems(
               termsItems
        );
        // Forces a full redraw of the list once the terms have been appended.
        scopeAdapter.notifyDataSetChanged();
    }
}
