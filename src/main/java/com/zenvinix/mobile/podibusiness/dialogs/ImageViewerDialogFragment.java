/*
 * Shows one remote image inside a dialog, fetched by Glide with an authorization header and a
 * spinning placeholder until the image arrives. newInstance puts the URL into the fragment
 * arguments. onViewCreated reads the URL back, wires the close button to dismiss, makes the window
 * background transparent and starts the authenticated load into the image view.
 */
package com.zenvinix.mobile.podibusiness.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

public class ImageViewerDialogFragment extends DialogFragment {
    private static final String IMAGE_URL = "imageUrl";
    private String imageUrl;

    private AppCompatImageView closeButton;


    /**
     * Pass the URL through the arguments Bundle rather than a field, because the arguments survive
     * when the system re-creates the fragment and the field would not.
     */
    public static ImageViewerDialogFragment newInstance(String imageUrl) {
        ImageViewerDialogFragment fragment = new ImageViewerDialogFragment();
        Bundle args = new Bundle();

        args.putString(IMAGE_URL, imageUrl);

        fragment.setArguments(args);
        return fragment;
    }

    public ImageViewerDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_viewer, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        ImageView cardImage = v.findViewById(R.id.iv_card_image);
        closeButton = v.findViewById(R.id.btnClose);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Sets the dialog window's background alpha to 0 so that only the inflated layout shows.
        // getDialog() returns a dialog only when the fragment is shown as a dialog.
        getDialog().getWindow().getDecorView().getBackground().setAlpha(0);

        // Without arguments imageUrl keeps its previous value, which is null on a fresh instance.
        if (getArguments() != null) {
            imageUrl = getArguments().getString(IMAGE_URL);
        }

        SharedPreferences preferences=getActivity().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF,0);

        // The header value is the access token saved in shared preferences, or an empty string
        // when none is stored.
        GlideUrl glideUrl = new GlideUrl(imageUrl,
                new LazyHeaders.Builder().addHeader(PaymasterConstants.AUTHORIZATION,preferences.getString(PaymasterConstants.ACCESS_TOKEN,"")).build());
        Activity context = getActivity();
        CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(context);
        circularProgressDrawable.setStrokeWidth(8f);
        circularProgressDrawable.setCenterRadius(10f);
        // The drawable is started before Glide receives it, so the placeholder already spins while
        // the request is pending.
        circularProgressDrawable.start();
        // full Url with authentication

        Glide.with(this).load(glideUrl).apply(new RequestOptions().placeholder(circularProgressDrawable)).into(cardImage);
    }
}
