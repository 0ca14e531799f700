/*
 * Shows a guide picture for one kind of loan document photo and lets the user proceed or cancel,
 * reporting the choice to the host activity. withImageType stores the type string, and onCreate
 * reads it into imageType. onViewCreated picks the drawable by case-insensitive match and wires
 * the buttons to onProceedClicked and onCancelClicked. Those methods call the LoanGuideListener
 * taken in onAttach and then dismiss. The fragment also registers with the default EventBus in
 * onStart and unregisters in onDestroy.
 */
package com.zenvinix.mobile.podibusiness.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatImageView;

import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import org.greenrobot.eventbus.EventBus;

public class LoanImageGuideDialog extends BaseDialogFragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String TAG = LoanImageGuideDialog.class.getSimpleName();
    /**
     * This is read from the arguments in onCreate. It must be non-null by onViewCreated, where
     * equalsIgnoreCase is called on it.
     */
    private String imageType;
    private LoanGuideListener listener;

    // Required empty public constructor
    public LoanImageGuideDialog() {
    }

    public static LoanImageGuideDialog withImageType(String imageType) {
        LoanImageGuideDialog f = new LoanImageGuideDialog();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, imageType);
        f.setArguments(args);
        return f;
    }

    /**
     * With a null listener, as after onDetach, neither the callback nor dismiss runs, so the click has no
     * effect.
     */
    public void onCancelClicked() {
        if (listener != null) {
            listener.onGuideCancelled();
            dismiss();
        }
    }

    public void onProceedClicked() {
        // This has the same guard as onCancelClicked. Without a listener, neither onProceed nor
        // dismiss runs.
        if (listener != null) {
            listener.onProceed();
            dismiss();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement LoanGuideListener fails at attach time with a
        // RuntimeException, so the click methods never see a wrong host type.
        if (context instanceof LoanGuideListener) {
            listener = (LoanGuideListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnEnterPasswordFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            imageType = getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_loan_image_guide_dialog, container, false);
    }

    /**
     * Register for events
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the unregister in onStart.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Unregister from events
     */
    @Override
    public void onStart() {
        super.onStart();
        // EventBus.register throws if this object is already registered, as when the fragment
        // starts again without an onDestroy in between. The catch absorbs that and any other
        // Throwable, so onStart returns normally.
        try {
            // Any Throwable from unregistering is swallowed, so teardown in onStart always completes.
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
            // ignored
        }
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button proceedBtn = (Button) view.findViewById(R.id.proceedBtn);
        Button cancelBtn = (Button) view.findViewById(R.id.cancelBtn);

        AppCompatImageView guideImage = (AppCompatImageView) view.findViewById(R.id.loanGuideImage);

        // Matching ignores case. A type that matches none of the four constants leaves the image
        // that the layout defines.
        if (imageType.equalsIgnoreCase(PaymasterConstants.LOAN_PERSONAL_DATA_NIC_INFO)) {
            guideImage.setImageResource(R.drawable.nic_front);
        } else if (imageType.equalsIgnoreCase(PaymasterConstants.LOAN_PERSONAL_DATA_NIC_INFO_BACK)) {
            guideImage.setImageResource(R.drawable.nic_back);
        } else if (imageType.equalsIgnoreCase(PaymasterConstants.LOAN_PERSONAL_DATA_ADDRESS_INFO)) {
            guideImage.setImageResource(R.drawable.billing_proof);
        } else if (imageType.equalsIgnoreCase(PaymasterConstants.LOAN_PERSONAL_DATA_SELFIE_INFO)) {
            guideImage.setImageResource(R.drawable.selfie);
        }
        // Both buttons go through the public click methods, so taps and direct calls share the
        // same null-listener guard and dismiss behaviour.
        proceedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onProceedClicked();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelClicked();
            }
        });
    }

    public interface LoanGuideListener {
        void onProceed();
        void onGuideCancelled();
    }
}
