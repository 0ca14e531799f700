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

/**
 * Static guide dialog whose only interactive control is the cancel button.
 */
public class ApplyForNewLoanGuideDialog extends BaseDialogFragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private static final String TAG = ApplyForNewLoanGuideDialog.class.getSimpleName();


    public ApplyForNewLoanGuideDialog() {
    }

    public static ApplyForNewLoanGuideDialog newInstance(String param1) {
        ApplyForNewLoanGuideDialog fragment = new ApplyForNewLoanGuideDialog();
        Bundle args = new Bundle();
        // Stored under ARG_PARAM1.
        args.putString(ARG_PARAM1, param1);

        fragment.b2(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

    }

    @Override
    public void U0(Bundle savedInstanceState) {
        super.U0(savedInstanceState);
        if (V() != null) {
            V().getString(ARG_PARAM1);
        }

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_apply_for_new_loan_guide_dialog, container, false);
        return view;
    }

    @Override
    public void Z0() {
        super.Z0();
        EventBus.c().t(this);
    }

    @Override
    public void c1() {
        super.c1();

    }

    @Override
    public void p1() {
        super.p1();
    }

    @Override
    public void r1() {
        super.r1();
        try{
            // Any Throwable from this call is swallowed so the callback always completes.
            EventBus.c().q(this);
        }catch (Throwable ignored){

        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The layout must contain a view with id cancelBtn, or the setOnClickListener call below
        // throws.
        Button cancel = view.findViewById(R.id.cancelBtn);

        cancel.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                l2();
            }
        });

    }
}
