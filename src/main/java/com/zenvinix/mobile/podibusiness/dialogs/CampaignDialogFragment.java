/*
 * Shows a campaign pop-up built from a PostalAddress passed in the arguments, and its fields drive
 * the content. line1 names an image fetched with the stored access token, city labels the action
 * button, line2 selects what the button does and postcode holds a link for the open-url action.
 * The host activity must implement CampaignActionListener, which onAttach checks and onDetach
 * clears, so the top-up action can call back into it. Without an argument the dialog dismisses
 * itself at once.
 */
package com.zenvinix.mobile.podibusiness.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.model.PostalAddress;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import java.io.Serializable;

public class CampaignDialogFragment extends DialogFragment {
    private static final String TAG = CampaignDialogFragment.class.getSimpleName();
    public CampaignActionListener listener;
    public CampaignDialogFragment() {

    }

    /**
     * Packs the given object under the "data" key, and onViewCreated later reads it back as a
     * PostalAddress, so callers pass one of those. Keeping it in the arguments Bundle lets it
     * survive the fragment being recreated.
     */
    public static CampaignDialogFragment newInstance(Object address) {
        CampaignDialogFragment fragment = new CampaignDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("data", (Serializable) address);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);
        // Applied here because the dialog window exists by this point, which it does not while the
        // view is being inflated.
        getDialog()
                .getWindow()
                .getAttributes().windowAnimations = R.style.DialogAnimation;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast with a RuntimeException when the hosting context cannot receive campaign
        // callbacks, so onTopUp has a receiver whenever the fragment is attached.
        if (context instanceof CampaignActionListener) {
            listener = (CampaignActionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnEnterPasswordFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_campaign_dialog, container, false);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach so the fragment keeps no reference to a finished activity, which is
        // why the top-up click checks for null.
        listener = null;
    }

    @Override
    public int getTheme() {
        return super.getTheme();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // fix transparency
        getDialog().getWindow().getDecorView().getBackground().setAlpha(0);

        // The saved access token authorises the image request below, and an empty string is sent
        // as the header value when none is stored.
        SharedPreferences prefs = getActivity()
                .getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

        AppCompatImageView iv = (AppCompatImageView) view.findViewById(R.id.iv);
        // Both checks are needed because either the Bundle or its "data" entry may be absent, and
        // the else branch dismisses and returns before the cancel button is wired.
        if (getArguments() != null && getArguments().getSerializable("data") != null) {
            final PostalAddress address = (PostalAddress) getArguments().getSerializable("data");
            // The image name is line1 plus a suffix from ValidationUtils plus ".png". For example,
            // line1 "summer" and suffix "_xh" give "summer_xh.png", which is then appended to
            // BASE_URL and ADVERTISEMENT_IMAGES.
            String imageFileName = address.getLine1() + ValidationUtils.getImageSuffix(getActivity()) + ".png";
            Button button = (Button) view.findViewById(R.id.action_btn);
            String advImageUrl = PaymasterConstants.BASE_URL + PaymasterConstants.ADVERTISEMENT_IMAGES + imageFileName;

            com.bumptech.glide.load.model.LazyHeaders.Builder authHeadersBuilder = new com.bumptech.glide.load.model.LazyHeaders.Builder();
            authHeadersBuilder.addHeader(PaymasterConstants.AUTHORIZATION, prefs.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            com.bumptech.glide.load.model.LazyHeaders headerBuilder = authHeadersBuilder.build();
            // Wrapping the address in a GlideUrl lets the Authorization header travel with the
            // request, which a plain string URL handed to Glide would not carry.
            com.bumptech.glide.load.model.GlideUrl glideUrl = new com.bumptech.glide.load.model.GlideUrl(advImageUrl, headerBuilder);

            FragmentActivity activity = getActivity();
            // A spinning placeholder fills the image view until Glide delivers the image, and
            // start() is what makes it animate rather than draw still.
            CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(activity);
            circularProgressDrawable.setStrokeWidth(8f);
            circularProgressDrawable.setCenterRadius(10f);
            circularProgressDrawable.start();

            Glide.with(getActivity())
                    .load(glideUrl)
                    .apply(new com.bumptech.glide.request.RequestOptions().placeholder(circularProgressDrawable))
                    .into(iv);

            final String action = address.getLine2();
            // A null or empty city hides the button, so the click listener set below is never
            // reached for such a campaign.
            if (address.getCity() != null && address.getCity().length() > 0) {
                button.setText(address.getCity());
            } else {
                // no text no button, no button no problem
                button.setVisibility(View.GONE);
            }

            // set up button function //

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Actions compare case-insensitively. OPEN_URL hands the postcode value to
                    // whichever app handles ACTION_VIEW for that URI and leaves the dialog open.
                    if (action.equalsIgnoreCase(PaymasterConstants.OPEN_URL)) {
                        // open url //
                        String url = address.getPostcode();
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    } else if (action.equalsIgnoreCase(PaymasterConstants.PURCHASE_PRODUCT) || action.equalsIgnoreCase(PaymasterConstants.INVITE)) {
                        // Purchase and invite only close the dialog and make no callback.
                        dismiss();
                    } else if (action.equalsIgnoreCase(PaymasterConstants.TOP_UP)) {
                        // notify the listener to proceed with top up
                        if (listener != null)
                            listener.onTopUp();
                        // Top-up leaves the dialog showing and lets the host decide what happens
                        // next, while any other action value does nothing.
                        return;
                    } else {
                        // do nothing
                    }
                }
            });
        } else {
            // early return
            dismiss();
            return;
        }

        // Reached only when an argument was present, so the cancel button is wired only for a
        // dialog that has content.
        Button cancelBtn = (Button) view.findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Implemented by the host activity to react when the user picks the top-up action.
     */
    public interface CampaignActionListener {
        void onTopUp();
    }


}
