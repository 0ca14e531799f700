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

/**
 * Shows a sample photo for the chosen loan image type, with proceed and cancel buttons. The host
 * context must implement LoanGuideListener.
 */
public class LoanImageGuideDialog extends BaseDialogFragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String TAG = LoanImageGuideDialog.class.getSimpleName();
    private String imageType;
    private LoanGuideListener listener;

    // Required empty public constructor
    public LoanImageGuideDialog() {
    }

    public static LoanImageGuideDialog withImageType(String imageType) {
        LoanImageGuideDialog f = new LoanImageGuideDialog();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, imageType);
        f.b2(args);
        return f;
    }

    /**
     * With a null listener, as after c1, neither the callback nor l2 runs, so the click has no
     * effect.
     */
    public void onCancelClicked() {
        if (listener != null) {
            listener.onCancel4();
            l2();
        }
    }

    public void onProceedClicked() {
        if (listener != null) {
            listener.onProceed();
            l2();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof LoanGuideListener) {
            listener = (LoanGuideListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnEnterPasswordFragmentInteractionListener");
        }
    }

    @Override
    public void U0(Bundle savedInstanceState) {
        super.U0(savedInstanceState);
        // The image type is read here, under ARG_PARAM1 as stored by withImageType.
        if (V() != null) {
            imageType = V().getString(ARG_PARAM1);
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
    public void Z0() {
        super.Z0();
        // Pairs with the unregister in r1.
        EventBus.c().t(this);
    }

    @Override
    public void c1() {
        super.c1();
        listener = null;
    }

    @Override
    public void p1() {
        super.p1();
    }

    /**
     * Unregister from events
     */
    @Override
    public void r1() {
        super.r1();
        try {
            // Any Throwable from unregistering is swallowed, so teardown in r1 always completes.
            EventBus.c().q(this);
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

        // Matching ignores case. A type matching none of the four constants leaves whatever image
        // the layout sets.
        if (imageType.equalsIgnoreCase(PaymasterConstants.LOAN_PERSONAL_DATA_NIC_INFO)) {
            guideImage.setImageResource(R.drawable.nic_front);
        } else if (imageType.equalsIgnoreCase(PaymasterConstants.LOAN_PERSONAL_DATA_NIC_INFO_BACK)) {
            guideImage.setImageResource(R.drawable.nic_back);
        } else if (imageType.equalsIgnoreCase(PaymasterConstants.LOAN_PERSONAL_DATA_ADDRESS_INFO)) {
            guideImage.setImageResource(R.drawable.billing_proof);
        } else if (imageType.equalsIgnoreCase(PaymasterConstants.LOAN_PERSONAL_DATA_SELFIE_INFO)) {
            guideImage.setImageResource(R.drawable.selfie);
        }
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
        void onCancel4();
    }
}
