/*
 * Shows a confirmation dialog with a title passed through newInstance and a proceed and a cancel
 * button, and reports the user's choice to the host activity. onAttach casts the host to
 * ConfirmFeeListener and onDetach clears it. Each button routes through notifyProceed or
 * notifyCancel, which call the listener first and then dismiss. The fragment registers with
 * EventBus in onStart and unregisters only in onDestroy.
 */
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

public class ConfirmFeeDialogFragment extends BaseDialogFragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String TAG = ConfirmFeeDialogFragment.class.getSimpleName();

    private String title;

    private ConfirmFeeListener listener;

    /**
     * The title travels in the arguments Bundle under ARG_PARAM1 so it survives re-creation, and
     * onCreate reads it back into the title field.
     */
    public static ConfirmFeeDialogFragment newInstance(String title) {
        ConfirmFeeDialogFragment fragment = new ConfirmFeeDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, title);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Does nothing, and leaves the dialog open, once onDetach has cleared the listener. The callback
     * runs before dismiss.
     */
    public void notifyCancel() {
        if (listener != null) {
            listener.onCancel();
            dismiss();
        }
    }

    /**
     * Mirrors notifyCancel: with a null listener nothing happens and the dialog stays open,
     * otherwise onProceed runs before dismiss.
     */
    public void notifyProceed() {
        if (listener != null) {
            listener.onProceed();
            dismiss();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The dialog can only be attached to an activity that implements ConfirmFeeListener; any
        // other host makes attach fail with a RuntimeException.
        if (context instanceof ConfirmFeeListener) {
            this.listener = (ConfirmFeeListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement " + "OnEnterPasswordFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, title stays null and the title view is given null text.
        if (getArguments() != null) {
            title = getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_confirm_convenience_fee_dialog,container,false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The matching register call is in onStart, so across a stop and start the fragment stays
        // registered until it is destroyed.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener here turns both button handlers into no-ops for a detached dialog.
        this.listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Any Throwable from registering is swallowed, so the dialog still works if registration
        // fails.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
            // ignored
        }
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // The window's decor background is made fully transparent so only the inflated layout is
        // drawn, and the window is stretched to full width with its height wrapping the content.
        getDialog().getWindow().getDecorView().getBackground().setAlpha(0);
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);

        SharedPreferences preferences = getActivity().getApplicationContext().getSharedPreferences
                (PaymasterConstants.PAYMASTER_SHARED_PREF, 0);

        Button proceedBtn  = (Button)v.findViewById(R.id.proceedBtn);
        Button cancelBtn =(Button)v.findViewById(R.id.cancelBtn);
        CustomFontTextView dialogTitle = (CustomFontTextView) v.findViewById(R.id.tvTitle);

        dialogTitle.setText(title);

        proceedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // notifyProceed repeats this null check, so a tap after onDetach does nothing.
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

    /**
     * Both callbacks are invoked while the dialog is still showing; dismiss follows right after.
     */
    public interface ConfirmFeeListener {
        void onProceed();
        void onCancel();
    }
}
