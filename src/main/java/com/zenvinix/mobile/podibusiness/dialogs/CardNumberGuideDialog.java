/*
 * Shows a guide image in a framework DialogFragment on a transparent window. newInstance stores a
 * flag in the arguments, and onViewCreated reads it to choose between a card-number image and a
 * CCV image.
 */
package com.zenvinix.mobile.podibusiness.dialogs;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.zenvinix.mobile.podibusiness.R;

public class CardNumberGuideDialog extends DialogFragment {

    private static final String SHOW_CARD_NUMBER = "showCardNumber";
    private Boolean showCardNumber;


    public CardNumberGuideDialog() {
    }

    public static CardNumberGuideDialog newInstance(Boolean showCardNumber) {
        CardNumberGuideDialog fragment = new CardNumberGuideDialog();

        Bundle args = new Bundle();
        args.putBoolean(SHOW_CARD_NUMBER, showCardNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_card_number_guide, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AppCompatImageView imageView = view.findViewById(R.id.iv_card_image);
        // Setting the decor background's alpha to 0 makes the window backdrop transparent, so only
        // the inflated layout is visible.
        getDialog().getWindow().getDecorView().getBackground().setAlpha(0);

        if (getArguments() != null) {
            showCardNumber = getArguments().getBoolean(SHOW_CARD_NUMBER);
        }

        // True selects the card-number image and false the CCV image; the flag is read in
        // onViewCreated, so it is read again each time the view is rebuilt.
        imageView.setBackgroundResource(showCardNumber ? R.drawable.card_number_guide : R.drawable.ccv_guide_image);



    }


}
