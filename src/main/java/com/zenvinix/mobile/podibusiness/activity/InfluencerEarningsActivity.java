/*
 * Shows the influencer's earnings as a list of friend entries, with a right-hand drawer menu and a
 * button that opens the withdrawal screen. onCreate builds the layout, installs the drawer
 * fragment and prepares the list, then queues a single InfluencerEarningsRequest for page 0. The
 * outcome arrives as a NamedValueList event on the main thread while the activity is registered
 * with EventBus, between onStart and onStop. That event either fills the adapter or opens the
 * maintenance screen.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.adapter.InfluencerFriendAdapter;
import com.zenvinix.mobile.podibusiness.api.InfluencerEarningsRequest;
import com.zenvinix.mobile.podibusiness.data.NamedValueList;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class InfluencerEarningsActivity extends BaseActivity implements DrawerMenuFragment.DrawerMenuListener {

    private RecyclerView recyclerView;
    private InfluencerFriendAdapter adapter;
    private static String TAG = InfluencerEarningsActivity.class.getSimpleName();
    private ProgressDialog progressDialog;
    private DrawerMenuFragment drawerFragment;
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    /**
     * When true, the event handler appends to the adapter instead of replacing its items; every
     * result clears it.
     */
    private boolean isLoadingMore;

    /**
     * Both branches add the transaction to the back stack; the flag only decides whether the entry
     * is named. Exceptions are printed and swallowed.
     */
    private void replaceFragment(Fragment fragment, int containerView, boolean addToBackStack, String fragmentName) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(containerView, fragment);

            if (addToBackStack) {
                fragmentTransaction.addToBackStack(fragmentName);
            } else {
                fragmentTransaction.addToBackStack(null);
            }
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always asks for page 0 and shows the progress indicator. Offline, it sends nothing: it
     * dismisses any indicator and shows a snackbar anchored on the drawer view.
     */
    private void loadInfluencerEarnings() {
        if (isNetworkConnected()) {
            requestManager.addJobInBackground(new InfluencerEarningsRequest( 0));
            showProgress();
        } else {
            dismissProgress();
            showSnackbar(this.drawerView, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * The adapter starts with an empty list, so the RecyclerView already has an adapter when a
     * result arrives to replace or extend its items.
     */
    private void setupRecyclerView() {
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new InfluencerFriendAdapter(this, new ArrayList<>());
        recyclerView.setAdapter(adapter);


    }

    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onMenuClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * Back closes the activity directly, so the drawer fragment transaction placed on the back
     * stack is never popped.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_influencer_earning);

        this.drawerView = (PlaceHolderView) findViewById(R.id.drawerView);
        this.drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);

        progressDialog = new ProgressDialog(this, R.style.ProgreesTheme);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setProgress(0);

        this.drawerFragment = DrawerMenuFragment.newInstance(false, false);
        replaceFragment(this.drawerFragment, R.id.container_view, false, "drawer_menu_fragment");

        // setup listviews
        setupRecyclerView();
        findViewById(R.id.withdrawBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the withdrawal screen on top of this one, and this activity stays
                // underneath.
                startActivity(new Intent(InfluencerEarningsActivity.this, InfluencerWithdrawalRequestActivity.class));
            }
        });
        setupDrawer(this.drawerView, this.drawerLayout);
        // The drawer listener closes the right-hand drawer and passes its flag through as the
        // animate argument of closeDrawer.
        setDrawerListener(new DrawerListener() {
            @Override
            public void closeDrawer( boolean show) {
                drawerLayout.closeDrawer(Gravity.RIGHT, show);
            }
        });
        // The load runs last, once the list and the drawer exist, because its result handler
        // writes to the adapter.
        loadInfluencerEarnings();
    }

    /**
     * Handles the earnings result. A SUCCESS with one or more items updates the adapter, a SUCCESS
     * with no items leaves the list as it was, and TEMPORARILY_UNAVAILABLE opens maintenance. Any
     * other or null name only dismisses progress.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInfluencerEarningsWebJobCompletedEvent(NamedValueList object) {
        dismissProgress();
        if (object.getName() != null && object.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            if (object.getItems() != null && object.getItems().size() > 0) {
                int count = object.getItems().size();
                if(isLoadingMore){
                    adapter.appendItems(object.getItems());
                }else{
                    adapter.setItems(object.getItems());
                }
                adapter.notifyDataSetChanged();
            }
        } else if (object.getName() != null && object.getName().equalsIgnoreCase(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
            dismissProgress();
            openMaintenance();
        }
        isLoadingMore = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Register the EventBus
        try {
            // Registration errors, such as registering twice, are swallowed.
            EventBus.getDefault().register( this);
        } catch (Throwable t) {
        }
    }

    @Override
    protected void onStop() {
        // Unregistering before super.onStop stops result delivery while the screen is hidden.
        EventBus.getDefault().unregister( this);
        super.onStop();
    }

    /**
     * Counts stored in-app notifications by splitting the preference string on newline, space,
     * newline, where an empty string gives 0. The drawer's notification item at its fixed position
     * is then replaced with one showing that count.
     */
    @Override
    public void onNotificationReceived() {
        String jsonString = this.prefs.getString("in_app_notifications", "");
        int notCount = 0;
        if (jsonString.length() > 0) {
            String[] notifications = jsonString.split("\n \n");
            notCount = notifications.length;
        }
        if (this.drawerView != null) {
            this.drawerView.removeView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION);
            this.drawerView.addView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, notCount));
        }
    }

}
