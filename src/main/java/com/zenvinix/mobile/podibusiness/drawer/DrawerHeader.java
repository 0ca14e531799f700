/*
 * Fills the drawer header with the user's name, underlined, and a round profile picture, and
 * reports taps on the user details area through DrawerCallBack. The constructor only stores its
 * arguments and opens the shared preferences. The views are written in onResolved, which the
 * placeholder view library calls after it binds the @View fields. Glide fetches the picture from a
 * URL built from the picture id and sends the stored access token as the authorization header.
 */
package com.zenvinix.mobile.podibusiness.drawer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;
import com.mindorks.placeholderview.annotations.Layout;
import com.mindorks.placeholderview.annotations.NonReusable;
import com.mindorks.placeholderview.annotations.Resolve;
import com.mindorks.placeholderview.annotations.View;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import de.hdodenhof.circleimageview.CircleImageView;

@Layout(R.layout.drawer_header)
@NonReusable
public class DrawerHeader {
    public static final String TAG = "DrawerHeader";

    @View(R.id.nameTxt)
    public TextView nameText;

    @View(R.id.profileImageView)
    public CircleImageView profileImage;

    @View(R.id.ll_header_user_details)
    public LinearLayout userDetailsLayout;

    /**
     * May be null; the tap handler checks it and then does nothing.
     */
    public DrawerCallBack callback;

    public SharedPreferences preferences;

    public String userName, profileImageId;

    public Context context;

    public DrawerHeader(Context context, String userName, String profileImageId, DrawerCallBack callback) {
        this.userName = userName;
        this.profileImageId = profileImageId;
        this.callback = callback;
        this.context = context;
        // Opened here so onResolved can read the access token at bind time; context must not be
        // null.
        this.preferences = context.getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
    }

    public interface DrawerCallBack{
        public void onUserDetailsClick();
    }

    @Resolve
    public void onResolved(){
        //name
        nameText.setText(userName);
        // OR-ing keeps the flags the text already has and adds only the underline.
        nameText.setPaintFlags(nameText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // set default background
        profileImage.setBackgroundResource(R.drawable.default_user_image);

        //pro pic
        try{
            // A picture is loaded only when the id is non-null, is not the text "null" in any
            // case, and is not empty; for example "NULL" takes the else branch and keeps the
            // default image.
            if (profileImageId != null && !profileImageId.equalsIgnoreCase("null") && !profileImageId.equalsIgnoreCase("")){
                //load profile with glide
                String url = PaymasterConstants.BASE_URL + PaymasterConstants.GET_PROFILE_IMAGE + profileImageId;
                // The token is read on each bind rather than in the constructor, so the newest
                // stored value is sent.
                LazyHeaders headers = new LazyHeaders.Builder()
                        .addHeader(PaymasterConstants.AUTHORIZATION, preferences.getString(PaymasterConstants.ACCESS_TOKEN, ""))
                        .build();
                // GlideUrl carries the headers, so Glide sends the authorization header with the
                // image request.
                GlideUrl glideUrl = new GlideUrl(url, headers);
                CircularProgressDrawable progressIndicator = new CircularProgressDrawable(context);
                // Stroke width and radius are in pixels; without start() the spinner shown while
                // loading would not turn.
                progressIndicator.setStrokeWidth(8);
                progressIndicator.setCenterRadius(10);
                progressIndicator.start();
                // Glide decodes the image at 66 by 66 pixels and shows the default image if the
                // request fails.
                Glide.with(context)
                        .load(glideUrl)
                        .apply(new RequestOptions().placeholder(progressIndicator).override(66, 66).error(R.drawable.default_user_image))
                        .into(profileImage);
            }else {
                profileImage.setBackgroundResource(R.drawable.default_user_image);
            }
        }catch (NullPointerException e){
            // Catching the exception here lets the listener below still be attached.
            e.printStackTrace();
        }

        userDetailsLayout.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                if (callback != null){
                    callback.onUserDetailsClick();
                }
            }
        });
    }
}
