/*
 * Shows one top-up option that arrives as a serialized Banner under the "DATA" extra, which
 * TopupOptionsActivity supplies when a list entry is tapped. onCreate installs the drawer menu
 * fragment and wires the drawer. It then fills the title, description, link and image in the
 * language chosen by the stored SELECTED_LANGUAGE value. Menu taps open the right-hand drawer, and
 * back from either the system or the menu finishes the activity. onNotificationReceived rebuilds
 * the drawer's notification row using a count read from shared preferences.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.model.Banner;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

public class TopupOptionDetailsActivity extends BaseActivity implements DrawerMenuFragment.DrawerMenuListener {
    private static String TAG = TopupOptionDetailsActivity.class.getSimpleName();
    private Banner topupOption;
    // drawer
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerFragment;
    private CustomFontTextView titleView;
    private CustomFontTextView messageView;
    private CustomFontTextView urlView;
    private AppCompatImageView imageView;

    /**
     * A commit that throws, for example after the activity state has been saved, is logged and
     * ignored so it does not crash onCreate.
     */
    private void replaceFragment(final Fragment fragment, int containerViewId, boolean addToBackStack, String backStackTag) {
        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(containerViewId, fragment);
            if (addToBackStack) {
                ft.addToBackStack(backStackTag);
            } else {
                ft.addToBackStack(null);
            }

            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // drawer menu
    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onMenuClicked() {
        // The drawer opens from the right edge, and the close listener set in onCreate uses the
        // same gravity.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onBackPressed() {
        // Finishing directly means the back key never closes an open drawer or pops the fragment
        // back stack first.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_topup_option_details);
        drawerView = (PlaceHolderView) findViewById(R.id.drawerView);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        titleView = (CustomFontTextView) findViewById(R.id.title_tv);
        messageView = (CustomFontTextView) findViewById(R.id.tvMessage);
        imageView = (AppCompatImageView) findViewById(R.id.imageView);
        urlView = (CustomFontTextView) findViewById(R.id.tvUrl);

        // drawer menu
        drawerFragment = DrawerMenuFragment.newInstance(true, false);
        replaceFragment(drawerFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupDrawer(drawerView, drawerLayout);
        // Closes the right-hand drawer, animating only when the caller asks.
        setDrawerListener(new DrawerListener() {
            @Override
            public void closeDrawer(boolean animate) {
                drawerLayout.closeDrawer(Gravity.RIGHT, animate);
            }
        });

        if (getIntent().getExtras() != null) {
            // The details are only filled when a Banner is present; otherwise the views stay as
            // the layout defines them.
            if (getIntent().getExtras().getSerializable("DATA") != null) {
                try {
                    topupOption = (Banner) getIntent().getExtras().getSerializable("DATA");
                    // 16 selects the Si fields, 17 the Ta fields, and any other value, including
                    // the default 15 when nothing is stored, selects the En fields.
                    int language = prefs.getInt("SELECTED_LANGUAGE", 15);
                    if (language == 16) {
                        titleView.setText(topupOption.getTitleSi());
                        // The <MOBILE_NUMBER> token is replaced with the stored number. With no
                        // stored number it becomes an empty string, so "Call from <MOBILE_NUMBER>"
                        // reads "Call from ".
                        messageView.setText(topupOption.getDescriptionSi().replace("<MOBILE_NUMBER>", prefs.getString(PaymasterConstants.USER_MOBILE_NUMBER, "")));
                    } else if (language == 17) {
                        titleView.setText(topupOption.getTitleTa());
                        messageView.setText(topupOption.getDescriptionTa().replace("<MOBILE_NUMBER>", prefs.getString(PaymasterConstants.USER_MOBILE_NUMBER, "")));
                    } else {
                        titleView.setText(topupOption.getTitleEn());
                        messageView.setText(topupOption.getDescriptionEn().replace("<MOBILE_NUMBER>", prefs.getString(PaymasterConstants.USER_MOBILE_NUMBER, "")));
                    }
                    // The link row appears only for a non-null, non-empty URL. A tap passes the
                    // URL to whichever app handles ACTION_VIEW.
                    if (topupOption.getExternalUrl() != null && !(topupOption.getExternalUrl().equalsIgnoreCase(""))) {
                        final String url = topupOption.getExternalUrl();
                        urlView.setText(url);
                        urlView.setVisibility(View.VISIBLE);
                        urlView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(intent);
                            }
                        });
                    } else {
                        urlView.setVisibility(View.GONE);
                    }
                    // The image appears only for a non-null, non-empty image URL.
                    if (topupOption.getImageUrl() != null && !(topupOption.getImageUrl().equalsIgnoreCase(""))) {
                        imageView.setVisibility(View.VISIBLE);
                        final String imageUrl = topupOption.getImageUrl();
                        // The image is loaded through a GlideUrl built with an empty header set.
                        GlideUrl glideUrl = new GlideUrl(imageUrl, new LazyHeaders.Builder().build());
                        // A spinning circle with stroke 8 and radius 10 stands in as the
                        // placeholder until the image loads.
                        CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(this);
                        circularProgressDrawable.setStrokeWidth(8f);
                        circularProgressDrawable.setCenterRadius(10f);
                        circularProgressDrawable.start();
                        Glide.with(this).load(glideUrl).apply(new RequestOptions().placeholder(circularProgressDrawable)).into(imageView);
                    } else {
                        imageView.setVisibility(View.GONE);
                    }

                } catch (Exception e) {

                }
            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onNotificationReceived() {
        // Entries are separated by "\n \n", so "a\n \nb" counts 2. An empty string is skipped
        // because splitting it would still give one element, a count of 1.
        String finalNoti = prefs.getString("in_app_notifications", "");
        int counter = 0;
        if (finalNoti.length() > 0) {
            String[] notifArray = finalNoti.split("\n \n");
            counter = notifArray.length;
        }
        if (drawerView != null) {
            // The row is removed and added again at the same position so the drawer shows the new
            // count.
            drawerView.removeView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(TopupOptionDetailsActivity.this, 8, TopupOptionDetailsActivity.this, counter));

        }
    }
}
