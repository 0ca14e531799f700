/*
 * Shows utility bill tiles and sends each tap to the payment screen for a matching dashboard item.
 * Each tile passes a fixed item id to openPayment. openPayment looks the id up in the dashboard
 * sections cached as JSON in prefs and starts PaymentsActivity with that section and item. The
 * activity also sets up the right-hand drawer and a local broadcast receiver for push banners,
 * which stays registered from the end of onCreate until onDestroy. onNotificationReceived
 * refreshes the drawer's notification count.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.model.Address;
import com.zenvinix.mobile.podibusiness.model.DashboardItem;
import com.zenvinix.mobile.podibusiness.model.LoanDetails;
import com.zenvinix.mobile.podibusiness.model.ValueHolder;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import inapp.notification.banner.NotificationHelper;

public class UtilityPaymentActivity extends BaseActivity implements DrawerMenuFragment.DrawerMenuListener {

    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerFragment;
    /**
     * Shows a blue banner anchored to the tv_view tile. A ValueHolder payload shows its value and
     * an Address payload shows its street; any other payload is ignored.
     */
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getIntExtra(PaymasterConstants.PUSH_TYPE, 0);
            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {
                if (intent.getSerializableExtra("push_intent_data") instanceof ValueHolder) {
                    ValueHolder status = (ValueHolder) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    NotificationHelper.showNotification(findViewById(R.id.tv_view), UtilityPaymentActivity.this, NotificationHelper.DEFAULT_TYPE, status.getValue(), NotificationHelper.DEFAULT_DURATION);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.color_blue));
                    NotificationHelper.getInstance().show();

                } else if (intent.getSerializableExtra("push_intent_data") instanceof Address) {
                    Address address = (Address) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    NotificationHelper.showNotification(findViewById(R.id.tv_view), UtilityPaymentActivity.this, NotificationHelper.DEFAULT_TYPE, address.getStreet(), NotificationHelper.DEFAULT_DURATION);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.color_blue));
                    NotificationHelper.getInstance().show();

                }
            }
        }
    };

    /**
     * Always puts the transaction on the back stack; addToBackStack only decides whether tag names
     * the entry. Exceptions are printed and dropped.
     */
    private void showFragment(Fragment fragment, int viewId, boolean addToBackStack, String tag) {
        try {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(viewId, fragment);
            if (addToBackStack) {
                transaction.addToBackStack(tag);
            } else {
                transaction.addToBackStack(null);
            }
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the bill payment of the profile's dashboard item with this id, with its section, as the
     * dashboard's tiles do.
     */
    private void openPayment(int itemId) {
        // A missing preference falls back to "[]". With nothing cached, the loops run zero times
        // and the tap does nothing. A cached dashboard without the id also does nothing. Example:
        // openPayment(8) scans each section's items in order and starts PaymentsActivity for the
        // first item whose id is 8, then returns, so later matches are never used.
        ArrayList<LoanDetails> sections = new Gson().fromJson(prefs.getString(PaymasterConstants.DASHBOARD_CATEGORIES, "[]"),
                new TypeToken<ArrayList<LoanDetails>>() {}.getType());
        for (LoanDetails section : sections) {
            for (DashboardItem item : section.getItems()) {
                if (item.getId() == itemId) {
                    startActivity(new Intent(this, PaymentsActivity.class).putExtra("DATA1", section).putExtra("DATA2", item));
                    return;
                }
            }
        }
    }

    /**
     * Closes this screen without setting a result.
     */
    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onMenuClicked() {
        // Opens the drawer attached to the right edge. The drawer listener below closes it again.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Finishes rather than popping the back stack, so the drawer fragment's entry is never
        // shown on its own.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_utility_payments);
        drawerView = (PlaceHolderView) findViewById(R.id.drawerView);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);

        drawerFragment = DrawerMenuFragment.newInstance(false, false);
        showFragment(drawerFragment, R.id.container_view, false, "drawer_menu_fragment");

        // Tile-to-item ids: elect_view 7, water_view 8, telephone_view 9, mobile_view 3, tv_view
        // 12, broadband_view 10. These must match the ids in the cached dashboard for a tap to
        // open anything.
        findViewById(R.id.elect_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPayment(7);
            }
        });

        findViewById(R.id.water_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPayment(8);
            }
        });

        findViewById(R.id.telephone_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPayment(9);
            }
        });

        findViewById(R.id.mobile_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPayment(3);
            }
        });

        findViewById(R.id.tv_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPayment(12);
            }
        });

        findViewById(R.id.broadband_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPayment(10);
            }
        });

        setupDrawer(drawerView, drawerLayout);
        // Closes the right-hand drawer when asked, honoring the animate flag.
        setDrawerListener(new DrawerListener() {
            @Override
            public void closeDrawer(boolean animate) {
                drawerLayout.closeDrawer(Gravity.RIGHT, animate);
            }
        });

        // Registered last in onCreate and removed in onDestroy. Banners can therefore appear for
        // as long as the activity exists, even when it is not in front.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter(PaymasterConstants.NOTIFICATED_RECIEVED));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        super.onDestroy();
    }


    @Override
    public void onStart() {
        super.onStart();
        try {
            // The registration lasts until onStop. Registering the same object twice makes
            // EventBus throw.
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
            // registration failures are ignored
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }


    @Override
    public void onNotificationReceived() {

        final String notificationString = prefs.getString("in_app_notifications", "");
        int notificationCount = 0;
        if (notificationString.length() > 0) {
            final String[] notifications = notificationString.split("\n \n");
            notificationCount = notifications.length;
        }
        if (drawerView != null) {
            // Removing first keeps only one notification row at that position.
            drawerView.removeView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(UtilityPaymentActivity.this, 8, UtilityPaymentActivity.this, notificationCount));
        }
    }


}
