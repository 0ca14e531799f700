/*
 * Shows a profile image fetched from the backend in a dialog. newInstance stores the image name,
 * onCreate reads it back, and onViewCreated builds an authorised request URL and loads it with
 * Glide into the image view, showing a spinner until the image arrives. Cancel dismisses the
 * dialog. It registers with the default EventBus in onStart, absorbing any failure, and
 * unregisters in onDestroy.
 */
package com.zenvinix.mobile.podibusiness.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import org.greenrobot.eventbus.EventBus;

public class ProfileImageDialog extends BaseDialogFragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private static final String TAG = ProfileImageDialog.class.getSimpleName();
    private String imageName;


    public ProfileImageDialog() {
    }

    public static ProfileImageDialog newInstance(String imageName) {
        ProfileImageDialog fragment = new ProfileImageDialog();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, imageName);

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
            imageName = getArguments().getString(ARG_PARAM1);
        }

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_apply_for_new_in_app_loan_guide_dialog, container, false);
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
            // Any Throwable from registration is caught, so onStart always finishes.
            EventBus.getDefault().register(this);
        }catch (Throwable ignored){

        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Button cancel = view.findViewById(R.id.cancelBtn);
        AppCompatImageView imageView = view.findViewById(R.id.imageView);


        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Read through the application context; the access token stored there is sent as the
        // authorization header.
        SharedPreferences preferences = getActivity().getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

        // The URL is the base address, then the profile image path, then the name, with no
        // separator added here.
        String imgPath = PaymasterConstants.BASE_URL + PaymasterConstants.GET_PROFILE_IMAGE + imageName;


        LazyHeaders.Builder builder = new LazyHeaders.Builder();
        // If no token is stored, the header is still added, using the getString default.
        builder.addHeader(PaymasterConstants.AUTHORIZATION, preferences.getString(PaymasterConstants.ACCESS_TOKEN, ""));

        LazyHeaders headers = builder.build();
        // Wrapping the URL in a GlideUrl is what lets Glide send the header with the image
        // request.
        GlideUrl glideUrl = new GlideUrl(imgPath, headers);

        Context context = getContext();

        // Spinner shown as placeholder while the image loads
        CircularProgressDrawable progressBar = new CircularProgressDrawable(context);
        // Stroke width 8 and centre radius 10 are in pixels and give a small ring; start() begins
        // its animation, without which the placeholder would stay still.
        progressBar.setStrokeWidth(8f);
        progressBar.setCenterRadius(10f);
        progressBar.start();

        // Glide.with(this) ties the request to this fragment's lifecycle, so the request is paused
        // or cleared when the fragment stops or is destroyed; the placeholder spinner stays until
        // the image is delivered.
        Glide
                .with(this)
                .load(glideUrl)
                .apply(new RequestOptions().placeholder(progressBar))
                .into(imageView);

    }
}
