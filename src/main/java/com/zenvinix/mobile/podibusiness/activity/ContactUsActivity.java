/*
 * Shows a contact screen with a right-side drawer menu and three tappable rows that pass the
 * stored contact number, or a fixed support mailbox, to other apps through intents. onCreate
 * inflates the layout, puts a DrawerMenuFragment into container_view, sets up the drawer through
 * the base class and reads the contact number from prefs once. It then wires the three click
 * listeners and registers a local broadcast receiver, which onDestroy unregisters. Push broadcasts
 * appear as an in-app banner anchored on the SMS row, and onNotificationReceived rebuilds the
 * drawer's unread-count item from the notification text stored in prefs.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.model.Address;
import com.zenvinix.mobile.podibusiness.model.ValueHolder;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import inapp.notification.banner.NotificationHelper;

/**
 * The drawer menu's back callback closes this screen, and its menu callback opens the drawer on
 * the right edge.
 */
public class ContactUsActivity extends BaseActivity implements DrawerMenuFragment.DrawerMenuListener {

    private DrawerMenuFragment drawerMenuFragment;

    private DrawerLayout drawerLayout;
    private PlaceHolderView drawerView;

    private LinearLayout whatsappLayout;
    private LinearLayout smsLayout;
    private LinearLayout emailLayout;

    /**
     * Read once in onCreate. It is an empty string when the pref is absent, and then the WhatsApp
     * and SMS links carry no number.
     */
    private String contactNumber;

    /**
     * Replaces whatever is in containerId. Both branches push the transaction onto the back stack,
     * and the tag is used only when addToBackstack is true. An exception from commit, such as the
     * IllegalStateException thrown after the state is saved, is printed and swallowed, so the
     * container keeps its old content.
     */
    private void showFragment(Fragment fragment, int containerId, boolean addToBackstack, String tag) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(containerId, fragment);
            if (addToBackstack) {
                transaction.addToBackStack(tag);
            } else {
                transaction.addToBackStack(null);
            }
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onMenuClicked() {
        // DrawerLayout throws if no child is laid out with right gravity, so the layout must place
        // the drawer on that edge.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * Finishes the activity straight away instead of popping the fragment back stack, so back
     * never pops the drawer fragment transaction pushed in onCreate.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contact_us);

        drawerView = (PlaceHolderView) findViewById(R.id.drawerView);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);

        whatsappLayout = (LinearLayout) findViewById(R.id.ll_contact_whatsapp);
        smsLayout = (LinearLayout) findViewById(R.id.ll_contact_sms);
        emailLayout = (LinearLayout) findViewById(R.id.ll_contact_email);

        drawerMenuFragment = DrawerMenuFragment.newInstance(false, false);
        showFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
        // Runs after both findViewById calls so the base class receives the inflated drawer views.
        setupDrawer(drawerView, drawerLayout);

        contactNumber = prefs.getString("ADD_CARD_CONTACT_NUMBER", "");

        whatsappLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://wa.me/" + contactNumber));
                startActivity(i);
            }
        });

        smsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                // The sms: scheme opens a messaging app with the recipient filled in from
                // contactNumber.
                i.setData(Uri.parse("sms:" + contactNumber));
                startActivity(i);
            }
        });


        emailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The message/rfc822 type limits the chooser to mail apps. The subject is the
                // user's mobile number from prefs followed by a colon, for example "12345:", or
                // just ":" when the pref is empty.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"contactus@mail.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, prefs.getString(PaymasterConstants.USER_MOBILE_NUMBER, "") + ":");

                intent.setType("message/rfc822");
                startActivity(Intent.createChooser(intent, "Contact Via Email"));

            }
        });

        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(ContactUsActivity.this).registerReceiver(pushReceiver,
                new IntentFilter(PaymasterConstants.NOTIFICATED_RECIEVED));

    }

    /**
     * Acts only when the broadcast has extras and a serializable "push_intent_data". A ValueHolder
     * shows its value and an Address shows its street, while any other type is ignored. The banner
     * is anchored on smsLayout and turned blue before it is shown.
     */
    private BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int type = intent.getIntExtra(PaymasterConstants.PUSH_TYPE, 0);
            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {
                if (intent.getSerializableExtra("push_intent_data") instanceof ValueHolder) {
                    ValueHolder messageHolder = (ValueHolder) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    NotificationHelper.showNotification(smsLayout, ContactUsActivity.this, NotificationHelper.DEFAULT_TYPE, messageHolder.getValue(), NotificationHelper.DEFAULT_DURATION);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.color_blue));
                    NotificationHelper.getInstance().show();
                } else if (intent.getSerializableExtra("push_intent_data") instanceof Address) {
                    Address message = (Address) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    NotificationHelper.showNotification(smsLayout, ContactUsActivity.this, NotificationHelper.DEFAULT_TYPE, message.getStreet(), NotificationHelper.DEFAULT_DURATION);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.color_blue));
                    NotificationHelper.getInstance().show();
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(ContactUsActivity.this).unregisterReceiver(pushReceiver);
        super.onDestroy();
    }

    /**
     * The unread count is the number of chunks separated by "\n \n": "a\n \nb" gives 2 and an
     * empty string gives 0. split drops trailing empty strings, so a trailing separator adds
     * nothing. The drawer item at DRAWER_NOTIFICATION_POSITION is removed and rebuilt with the new
     * count.
     */
    @Override
    public void onNotificationReceived() {
        int noOfUnreadNotifications = 0;

        String notificationList = prefs.getString("in_app_notifications", "");
        if (notificationList.length() > 0) {
            String[] notificationArray = notificationList.split("\n \n");
            noOfUnreadNotifications = notificationArray.length;
        }

        if (drawerView != null) {
            drawerView.removeView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(ContactUsActivity.this, 8,
                    ContactUsActivity.this, noOfUnreadNotifications));

        }

    }
}
