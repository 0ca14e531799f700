/*
 * Shows a transparent, full-width dialog with a message, a network image and an optional
 * tap-through link, all read from an Address passed in the arguments bundle under "data". withData
 * builds the fragment, and onViewCreated reads the object back. It then uses street as the
 * message, city as the image address and zip code as the link, and hides any view whose value is
 * null or empty. After binding, it removes the "in_app_notifications" entry from the app's shared
 * preferences. Without data the dialog dismisses itself, and the other lifecycle overrides only
 * call super.
 */
package com.zenvinix.mobile.podibusiness.dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.DialogFragment;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.model.Address;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import java.io.Serializable;

public class InAppNotificationDialog extends DialogFragment {

    private static final String TAG = InAppNotificationDialog.class.getSimpleName();

    public InAppNotificationDialog() {
        // Required empty public constructor
    }

    /**
     * The argument is cast to Serializable here, and onViewCreated casts the same object to
     * Address. A caller must therefore pass an Address, or one of those casts throws
     * ClassCastException.
     */
    public static InAppNotificationDialog withData(Object address) {
        InAppNotificationDialog f = new InAppNotificationDialog();
        Bundle args = new Bundle();
        args.putSerializable("data", (Serializable) address);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_in_app_media_notification, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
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
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Window window = getDialog().getWindow();
        window.getDecorView().getBackground().setAlpha(0); // set transparent

        // set dialog to occupy the full width of the screen
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The editor is created before the data check but is used only on the data path. Nothing
        // is written when the dialog dismisses itself.
        SharedPreferences sharedPref = getActivity()
                .getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();

        RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.background);
        AppCompatImageView iv = (AppCompatImageView) view.findViewById(R.id.iv);
        // With no "data" entry, only dismiss runs: no text, image or listeners are set up.
        if ((getArguments() != null) && (getArguments().getSerializable("data") != null)) {
            TextView tv = (TextView) view.findViewById(R.id.messageTv);
            Address inAppNotification = (Address) getArguments().getSerializable("data");

            // A null or empty street sets the message view to GONE, so it takes no space in the
            // layout instead of showing a blank line.
            if ((inAppNotification.getStreet() != null) && (inAppNotification.getStreet().length() > 0)) {
                tv.setText(inAppNotification.getStreet());
            } else {
                tv.setVisibility(View.GONE);
            }
            // The city value goes to GlideUrl unchanged as the image address. A null or empty one
            // hides the image instead, as GlideUrl takes no empty address.
            String imageUrl = inAppNotification.getCity();
            if ((imageUrl != null) && (imageUrl.length() > 0)) {
                GlideUrl glideUrl = new GlideUrl(imageUrl, new LazyHeaders.Builder()
                        .build());
                // The spinning drawable is Glide's placeholder while the image downloads. It only
                // animates because start() is called before it is handed over.
                final CircularProgressDrawable progress = new CircularProgressDrawable(getActivity());
                progress.setStrokeWidth(8f);
                progress.setCenterRadius(10f);
                progress.start();
                Glide.with(getActivity())
                        .load(glideUrl)
                        .apply(new RequestOptions().placeholder(progress))
                        .into(iv);
            } else {
                iv.setVisibility(View.GONE);
            }
            // The zip code field carries the link. Only a non-empty one makes the whole background
            // tappable; otherwise taps on the background do nothing.
            final String link = inAppNotification.getZipCode();
            if ((link != null) && (link.length() > 0)) {
                relativeLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InAppNotificationDialog.this.dismiss();
                        // open the link in an external app
                        Uri uri = Uri.parse(link);
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        } catch (ActivityNotFoundException e) {
                            // No installed app opens this link, so the tap only closes the dialog.
                        }
                    }
                });
            }

            // The close button is wired only on the data path. On the dismiss path no listeners
            // are set at all.
            AppCompatImageView cancelBtn = (AppCompatImageView) view.findViewById(R.id.cancelBtn);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    InAppNotificationDialog.this.dismiss();
                }
            });

            // The stored entry is cleared only after the content is bound, so it is kept whenever
            // "data" is missing. commit writes synchronously before returning, unlike apply.
            sharedPrefEditor.remove("in_app_notifications");
            sharedPrefEditor.commit();
        } else {
            InAppNotificationDialog.this.dismiss();
        }

    }
}
