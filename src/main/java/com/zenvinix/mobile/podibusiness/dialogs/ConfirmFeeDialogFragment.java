package com.zenvinix.mobile.podibusiness.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import org.greenrobot.eventbus.EventBus;

/**
 * Confirmation dialog whose title comes from the argument bundle. Proceed and Cancel are reported
 * to the host through ConfirmFeeListener.
 */
public class ConfirmFeeDialogFragment extends BaseDialogFragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String TAG = ConfirmFeeDialogFragment.class.getSimpleName();

    private String title;

    private ConfirmFeeListener listener;

    public static ConfirmFeeDialogFragment newInstance(String title) {
        ConfirmFeeDialogFragment fragment = new ConfirmFeeDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, title);
        fragment.b2(args);
        return fragment;
    }

    /**
     * Does nothing, and leaves the dialog open, once c1 has cleared the listener. The callback
     * runs before l2.
     */
    public void notifyCancel() {
        if (listener != null) {
            listener.onCancel();
            l2();
        }
    }

    public void notifyProceed() {
        if (listener != null) {
            listener.onProceed();
            l2();
        }
    }

    /**
     * The host context must implement ConfirmFeeListener; any other context throws a
     * RuntimeException here.
     */
    @Override
    public void R0(Context context) {
        super.R0(context);
        if (context instanceof ConfirmFeeListener) {
            this.listener = (ConfirmFeeListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement " + "OnEnterPasswordFragmentInteractionListener");
        }
    }

    @Override
    public void U0(Bundle savedInstanceState) {
        super.U0(savedInstanceState);
        if (V() != null) {
            // Stays null when no arguments were set.
            title = V().getString(ARG_PARAM1);
        }
    }

    @Override
    public View Y0(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_confirm_convenience_fee_dialog,container,false);
    }

    @Override
    public void Z0() {
        super.Z0();
        EventBus.c().t(this);
    }

    @Override
    public void c1() {
        super.c1();
        this.listener = null;
    }

    @Override
    public void p1() {
        super.p1();
    }

    @Override
    public void r1() {
        super.r1();
        try {
            // Any Throwable from this EventBus call is ignored.
            EventBus.c().q(this);
        } catch (Throwable t) {
            // ignored
        }
    }

    @Override
    public void t1(View v, Bundle savedInstanceState) {
        super.t1(v, savedInstanceState);
        // Makes the window background transparent and stretches the dialog to full width, with
        // height fitting its content.
        n2().getWindow().getDecorView().getBackground().setAlpha(0);
        n2().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);

        SharedPreferences preferences = N().getApplicationContext().getSharedPreferences
                (PaymasterConstants.PAYMASTER_SHARED_PREF, 0);

        Button proceedBtn  = (Button)v.findViewById(R.id.proceedBtn);
        Button cancelBtn =(Button)v.findViewById(R.id.cancelBtn);
        CustomFontTextView dialogTitle = (CustomFontTextView) v.findViewById(R.id.tvTitle);

        dialogTitle.setText(title);

        proceedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener!=null)
                {
                    notifyProceed();
                }
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyCancel();
            }
        });
    }

    public interface ConfirmFeeListener {
        void onProceed();
        void onCancel();
    }
}
