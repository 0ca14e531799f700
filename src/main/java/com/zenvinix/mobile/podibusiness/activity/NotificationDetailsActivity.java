/*
 * Shows the details of one in-app notification, parsed from a JSON string in the "DATA" extra,
 * next to a right-edge drawer menu hosted by DrawerMenuFragment. The message field is chosen by
 * the SELECTED_LANGUAGE preference, an optional url becomes a tappable link, and type 3
 * notifications load mediaUrl into an image through Glide. As the drawer's listener, the activity
 * opens the drawer on a menu click, finishes on back, and rebuilds the drawer's notification item
 * with the count of stored in-app messages.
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import org.json.JSONObject;

public class NotificationDetailsActivity extends BaseActivity implements DrawerMenuFragment.DrawerMenuListener {

    private static String TAG = NotificationDetailsActivity.class.getSimpleName();
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerFragment;
    private CustomFontTextView titleText, messageText, urlText;
    private AppCompatImageView imageView;
    /**
     * Parsed from the "DATA" extra in onCreate; it stays null when that extra is absent or is not
     * valid JSON.
     */
    private JSONObject notificationData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notification_details);

        drawerView = (PlaceHolderView) findViewById(R.id.drawerView);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        titleText = (CustomFontTextView) findViewById(R.id.title_tv);
        messageText = (CustomFontTextView) findViewById(R.id.tvMessage);
        imageView = (AppCompatImageView) findViewById(R.id.imageView);
        urlText = (CustomFontTextView) findViewById(R.id.tvUrl);

        // The drawer fragment is placed in container_view before setupDrawer receives the drawer
        // views.
        drawerFragment = DrawerMenuFragment.newInstance(false, false);
        replaceFragment(drawerFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupDrawer(drawerView, drawerLayout);


        // Closes the drawer at Gravity.RIGHT, the same edge that onMenuClicked opens.
        setDrawerListener(new DrawerListener() {
            @Override
            public void closeDrawer(boolean animate) {
                drawerLayout.closeDrawer(Gravity.RIGHT, animate);
            }
        });


        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().getString("DATA") != null) {
                try {
                    notificationData = new JSONObject(getIntent().getExtras().getString("DATA"));

                    // 16 reads messageSi, 17 reads messageTa, and any other value, including the
                    // default 15 when unset, reads messageEn.
                    int language = prefs.getInt("SELECTED_LANGUAGE", 15);

                    titleText.setText("Notification");

                    if (language == 16) {
                        messageText.setText(notificationData.getString("messageSi"));
                    } else if (language == 17) {
                        messageText.setText(notificationData.getString("messageTa"));
                    } else {
                        messageText.setText(notificationData.getString("messageEn"));
                    }


                    // A url key that is absent or JSON null hides the link; otherwise a tap opens
                    // the url with ACTION_VIEW.
                    if (notificationData.has("url") && !notificationData.isNull("url")) {
                        String url = notificationData.getString("url");
                        urlText.setText(url);
                        urlText.setVisibility(View.VISIBLE);
                        urlText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(urlIntent);
                            }
                        });
                    } else {
                        urlText.setVisibility(View.GONE);
                    }

                    // type is required: a missing key throws into the catch below after the
                    // message and link are already set, so the image view keeps its layout state.
                    int type = notificationData.getInt("type");

                    if (type == 3) {
                        imageView.setVisibility(View.VISIBLE);
                        String imageUrl = notificationData.getString("mediaUrl");


                        // An empty LazyHeaders builder means the image request carries no extra
                        // headers.
                        GlideUrl glideUrl = new GlideUrl(imageUrl, new LazyHeaders.Builder().build());
                        androidx.swiperefreshlayout.widget.CircularProgressDrawable circulprogressbar = new androidx.swiperefreshlayout.widget.CircularProgressDrawable(this);

                        // A spinning progress drawable serves as Glide's placeholder until the
                        // image loads.
                        circulprogressbar.setStrokeWidth(8f);
                        circulprogressbar.setCenterRadius(10f);
                        circulprogressbar.start();

                        Glide.with(this).load(glideUrl).apply(new RequestOptions().placeholder(circulprogressbar)).into(imageView);
                    } else {
                        imageView.setVisibility(View.GONE);
                    }

                } catch (Exception ex) {
                    // malformed notification data is ignored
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

    /**
     * When addToBackStack is false, the transaction is still added to the back stack, only with a
     * null name, so the flag decides the name alone. Exceptions such as committing after state is
     * saved are printed and ignored.
     */
    private void replaceFragment(Fragment mFragment, int id, boolean addToBackStack, String Tag) {
        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(id, mFragment);
            if (addToBackStack) {
                ft.addToBackStack(Tag);
            } else {
                ft.addToBackStack(null);
            }

            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onNotificationReceived() {
        // The count is the number of entries separated by newline, space, newline; for example,
        // "a\n \nb\n \nc" gives 3, and an empty string gives 0 because split is skipped.
        String inAppMessagesText = prefs.getString("in_app_notifications", "");

        int inboxMessages = 0;

        if (inAppMessagesText.length() > 0) {
            String[] messageArray = inAppMessagesText.split("\n \n");
            inboxMessages = messageArray.length;
        }


        // The item at DRAWER_NOTIFICATION_POSITION is removed and re-added, not updated, and
        // receives 8 and the new count; nothing happens before the drawer view is bound.
        if (drawerView != null) {
            drawerView.removeView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(NotificationDetailsActivity.this, 8, NotificationDetailsActivity.this, inboxMessages));
        }
    }

    @Override
    public void onMenuClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onBackClicked() {
        finish();
    }

    /**
     * Back finishes directly, so an open drawer is not closed first and the fragment back stack
     * entry is not popped.
     */
    @Override
    public void onBackPressed() {
        finish();
    }
}
