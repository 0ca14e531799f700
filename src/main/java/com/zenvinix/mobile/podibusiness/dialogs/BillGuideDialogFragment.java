/*
 * Shows a sample bill image in a dialog so the user can see what the requested bill looks like.
 * newInstance stores a bill category code and a provider string in the arguments Bundle.
 * onViewCreated reads both back and picks a drawable from them. The dialog window's own background
 * is made transparent so only the inflated layout is visible.
 */
package com.zenvinix.mobile.podibusiness.dialogs;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;

import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

/**
 * A simple {@link DialogFragment} subclass.
 * Use the {@link BillGuideDialogFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class BillGuideDialogFragment extends DialogFragment {
    /**
     * Bundle key for the provider string; newInstance and onViewCreated must both use this
     * constant for the value to round-trip.
     */
    private static final String SHOW_BILL_ACCOUNT_NUMBER = "showCardNumber";
    private static final String IS_FROM = "isFrom";
    /**
     * Provider string read from the arguments and compared case-insensitively against provider
     * constants to choose among the images within a category.
     */
    private String cardNumber;
    /**
     * Bill category code compared against the BILL_SOURCE constants; it stays 0 when no arguments
     * were set.
     */
    private int source;


    public BillGuideDialogFragment() {
        // Required empty public constructor
    }


    /**
     * Values go into the arguments Bundle rather than the constructor so the framework can
     * recreate the fragment with the same category and provider.
     */
    public static BillGuideDialogFragment newInstance(int source, String accountNumber) {
        BillGuideDialogFragment fragment = new BillGuideDialogFragment();
        Bundle args = new Bundle();
        args.putString(SHOW_BILL_ACCOUNT_NUMBER, accountNumber);
        args.putInt(IS_FROM, source);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_electricity_bill_guide, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppCompatImageView cardImage = (AppCompatImageView) view.findViewById(R.id.iv_card_image);
        // Alpha 0 hides the default dialog window background behind the layout.
        getDialog().getWindow().getDecorView().getBackground().setAlpha(0);
        if (getArguments() != null) {
            source = getArguments().getInt(IS_FROM);
            cardNumber = getArguments().getString(SHOW_BILL_ACCOUNT_NUMBER);
        }
        // Only the electricity and telephone categories look at the provider string. For example,
        // a telephone source whose string does not match LANKA_BELL falls through to the default
        // telephone image. An electricity source matching neither constant, or a source matching
        // no branch, leaves whatever image the layout sets.
        if (source == PaymasterConstants.BILL_SOURCE_ELECTRICITY) {
            if (cardNumber.equalsIgnoreCase(PaymasterConstants.CEB)) {
                cardImage.setImageResource(R.drawable.ceb_bill);
            } else if (cardNumber.equalsIgnoreCase(PaymasterConstants.LECO)) {
                cardImage.setImageResource(R.drawable.ic_leco);
            }
        } else if (source == PaymasterConstants.BILL_SOURCE_WATER) {
            cardImage.setImageResource(R.drawable.water_bill);
        } else if (source == PaymasterConstants.BILL_SOURCE_TELEPHONE) {
            if (cardNumber.equalsIgnoreCase(PaymasterConstants.LANKA_BELL)) {
                cardImage.setImageResource(R.drawable.lankabell_bill_image);
            } else {
                cardImage.setImageResource(R.drawable.slt_bill_thumb);
            }
        } else if (source == PaymasterConstants.BILL_SOURCE_DISH_TV) {
            cardImage.setImageResource(R.drawable.dish_tv_bill);
        } else if (source == PaymasterConstants.BILL_SOURCE_DIALOG_TV || source == PaymasterConstants.BILL_SOURCE_DIALOG_MOBILE || source == PaymasterConstants.BILL_SOURCE_DIALOG_BROADBAND || source == PaymasterConstants.BILL_SOURCE_DIALOG_HOME ||
                source == PaymasterConstants.BILL_SOURCE_DIALOG_POSTPAID || source == PaymasterConstants.BILL_SOURCE_DIALOG_PREPAID || source == PaymasterConstants.BILL_SOURCE_DIALOG_LANDLINE){
            // All seven of these related source codes share this one image.
            cardImage.setImageResource(R.drawable.dialog_tv_bill);
        }
    }
}
