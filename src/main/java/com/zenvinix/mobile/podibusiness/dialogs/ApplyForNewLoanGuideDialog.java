/*
 * Shows a guide dialog on top of BaseDialogFragment: newInstance packs one string into the
 * arguments, onCreateView inflates the guide layout, and onViewCreated wires the cancel button to
 * dismiss the dialog. The base class's onViewCreated runs first and prepares its progress spinner.
 * The fragment registers with the default EventBus in onStart and unregisters in onDestroy.
 */
package com.zenvinix.mobile.podibusiness.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenvinix.mobile.podibusiness.R;
import org.greenrobot.eventbus.EventBus;

public class ApplyForNewLoanGuideDialog extends BaseDialogFragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private static final String TAG = ApplyForNewLoanGuideDialog.class.getSimpleName();


    /**
     * Kept empty because the framework re-creates fragments through the no-argument constructor,
     * so any state must travel in the arguments Bundle that newInstance sets.
     */
    public ApplyForNewLoanGuideDialog() {
    }

    public static ApplyForNewLoanGuideDialog newInstance(String param1) {
        ApplyForNewLoanGuideDialog fragment = new ApplyForNewLoanGuideDialog();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString(ARG_PARAM1);
        }

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_apply_for_new_loan_guide_dialog, container, false);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        try{
            // EventBus reports a failed registration by throwing, and the catch swallows any
            // Throwable, so onStart always completes.
            EventBus.getDefault().register(this);
        }catch (Throwable ignored){

        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // Calling super first lets BaseDialogFragment create its progress spinner for this view.
        super.onViewCreated(view, savedInstanceState);
        Button cancel = view.findViewById(R.id.cancelBtn);

        cancel.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }
}
