/*
 * Shows a leaderboard split into four category tabs, loaded once by a background web job. onCreate
 * sets up an optional banner ad, a spinner dialog that can't be cancelled, the drawer menu
 * fragment, the tab views and the drawer, then registers on EventBus before queuing the job. When
 * the job's JsonKey event arrives on the main thread, the dialog is dismissed, the whole response
 * is kept in leaderboardData, and showSelectedCategory rebuilds the list for the tab that
 * selectedTab names. Tab clicks reuse the stored response without a new request. While the
 * activity lives, a local broadcast receiver shows in-app banners for pushed data, and
 * onNotificationReceived refreshes the drawer's notification count.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.adapter.LeaderboardAdapter;
import com.zenvinix.mobile.podibusiness.api.GetLeaderboardWebJob;
import com.zenvinix.mobile.podibusiness.data.JsonKey;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.notifications.IndexedSection;
import com.zenvinix.mobile.podibusiness.model.Address;
import com.zenvinix.mobile.podibusiness.model.ValueHolder;
import com.zenvinix.mobile.podibusiness.util.Constants;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import inapp.notification.banner.NotificationHelper;

/**
 * Acts as the drawer menu's listener and the base activity's drawer listener, so the menu, back
 * and notification callbacks below arrive from those components.
 */
public class LeaderboardActivity extends BaseActivity implements DrawerMenuFragment.DrawerMenuListener,BaseActivity.DrawerListener{
    private LeaderboardAdapter adapter;
    /**
     * Rebuilt on every showSelectedCategory call, and holds at most one section, the current tab's
     * "thisWeek" list.
     */
    private List<IndexedSection>leaderboardItems;
    private RecyclerView recyclerView;
    private LinearLayout reloadUnderline,reloadDeselectedView, electricityDeselectedView,waterDeselectedView,teleDeselectedView;
    private LinearLayout reloadButton,electricityButton,waterButton,teleButton;
    private TextView dataTextView,electricityTextView,waterTextView,teleTextView;
    private RelativeLayout electricityRelativeLayout,waterRelativeLayout,teleRelativeLayout;
    private static String TAG = LeaderboardActivity.class.getSimpleName();
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    /**
     * Tab index: 0 is Mobile, 1 Electricity, 2 Water and 3 Landline, matching the keys read in
     * showSelectedCategory.
     */
    private int selectedTab;
    private ProgressDialog progressDialog;
    /**
     * Stays null until a successful leaderboard event arrives, and showSelectedCategory hides the
     * list while it is null.
     */
    private JSONObject leaderboardData;
    private DrawerMenuFragment drawerMenuFragment;
    private AdView adView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leaderboard);

        drawerView = (PlaceHolderView)findViewById(R.id.drawerView);
        drawerLayout = (DrawerLayout)findViewById(R.id.drawerLayout);
        adView = (AdView) findViewById(R.id.adView);
        // The banner loads only when the preference is true, and a missing preference counts as
        // false, so no ad is requested by default.
        if(prefs.getBoolean(PaymasterConstants.ADMOB_SHOW_BANNER,false)) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            adView.setAdListener(new AdListener() {

                @Override
                public void onAdLoaded() {

                }

                @Override
                public void onAdFailedToLoad(int errorCode) {

                }

                @Override
                public void onAdOpened() {

                }

                @Override
                public void onAdClicked() {

                }

                @Override
                public void onAdLeftApplication() {

                }

                @Override
                public void onAdClosed() {

                }
            });
        }else{
            // GONE rather than INVISIBLE, so the unused banner takes no layout space.
            adView.setVisibility(View.GONE);
        }
        // Created before fetchLeaderboard so showProgressDialog has a dialog to show.
        progressDialog = new ProgressDialog(this, R.style.ProgreesTheme);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setProgress(0);
        drawerMenuFragment = DrawerMenuFragment.newInstance(false,false);
        // Passes false for addToBackStack, but replaceFragment still records the transaction on
        // the back stack, under a null name.
        replaceFragment(drawerMenuFragment ,R.id.container_view, false, "drawer_menu_fragment");

        // Starts on the Mobile tab, so the first successful response shows the "Mobile" category.
        selectedTab=0;
        // initViews must run before fetchLeaderboard, because the offline branch hands
        // recyclerView to showSnackbar and would otherwise pass null.
        initViews();
        setupDrawer(drawerView, drawerLayout);
        // Registered before the request and released in onDestroy, so a result that arrives while
        // the activity is stopped still hides the dialog. Any failure while registering is swallowed.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable t) {

        }
        fetchLeaderboard();
        // Registered only after the request is queued and released in onDestroy, so banners for
        // pushed data show only while the activity exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver,
                new IntentFilter(PaymasterConstants.NOTIFICATED_RECIEVED));
    }
    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
    @Override
    public void closeDrawer(boolean animate) {

    }

    @Override
    public void onMenuClicked() {
        // Opens the drawer from the right edge, so the drawer panel in the layout has to be placed
        // at that edge.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onBackClicked() {
        // Both back paths finish the activity outright, so the drawer fragment's back-stack entry
        // is never popped one step at a time.
        finish();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * EventBus matches subscribers by event type, so any JsonKey posted while the activity is
     * registered reaches this handler, not only the leaderboard job's result.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRetrieveLeaderboardWebJobCompletedEvent(JsonKey jsonKey){
        // The dialog is dismissed before the key is checked, so it closes on failure as well as on
        // success.
        hideProgress();
        // A null key counts as failure; otherwise the key is matched against SUCCESS ignoring
        // case.
        if (jsonKey.getKey()!= null && jsonKey.getKey().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            leaderboardData = jsonKey.getJson();
            showSelectedCategory();
        }else{
            // On failure leaderboardData keeps its earlier value, which is still null after a
            // first failed load, and the list is hidden.
            recyclerView.setVisibility(View.GONE);
        }

    }

    @Override
    public void onNotificationReceived() {
        // All in-app notifications are kept in one preference string, with entries separated by
        // "\n \n".
        String notifications = prefs.getString("in_app_notifications","");

        int noOfNotifications = 0;
        // The length check matters because splitting an empty string gives one empty element; with
        // it, "" counts as 0 and "a\n \nb" as 2.
        if(notifications.length()>0){
            String[] notificationsArray = notifications.split("\n \n");
            noOfNotifications = notificationsArray.length;

        }
        if(drawerView!=null){
            // The drawer item at the fixed notification position is replaced by a new one that
            // carries the fresh count, rather than being updated in place.
            drawerView.removeView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this,noOfNotifications));
        }
    }

    /**
     * Any exception from building or committing the transaction is printed and swallowed,
     * including the IllegalStateException that commit throws after the activity's state is saved.
     */
    private void replaceFragment(Fragment fragment, int containerId, boolean addToBackStack, String tag){
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(containerId, fragment);
            // Whichever way the flag is set, the transaction goes onto the back stack, named by
            // the tag only when addToBackStack is true.
            if(addToBackStack) {
                fragmentTransaction.addToBackStack(tag);
            }else{
                fragmentTransaction.addToBackStack(null);
            }
            fragmentTransaction.commit();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The dialog shows only when a job was queued. When offline, a snackbar appears instead, no
     * retry is scheduled and leaderboardData stays null.
     */
    private void fetchLeaderboard() {
        if(isNetworkConnected()){
            GetLeaderboardWebJob getLeaderboardWebJob = new GetLeaderboardWebJob();
            requestManager.addJobInBackground(getLeaderboardWebJob);
            showProgressDialog();
        } else {
            showSnackbar(recyclerView, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Each tab has a label, a clickable button and a selection marker. The data tab marks
     * selection with reloadUnderline, while the other three show their RelativeLayout.
     */
    private void initViews() {


        dataTextView = (TextView)findViewById(R.id.data_tv);
        reloadButton = (LinearLayout) findViewById(R.id.reload_btn);
        reloadUnderline = (LinearLayout)findViewById(R.id.reloadUnderline);
        reloadDeselectedView = (LinearLayout)findViewById(R.id.reload_deselected_view);

        electricityTextView = (TextView)findViewById(R.id.elec_tv);
        electricityButton = (LinearLayout) findViewById(R.id.elec_btn);
        electricityRelativeLayout = (RelativeLayout)findViewById(R.id.elec_Rl);
        electricityDeselectedView = (LinearLayout)findViewById(R.id.elec_deselected_view);

        waterTextView = (TextView)findViewById(R.id.water_tv);
        waterButton = (LinearLayout) findViewById(R.id.water_btn);
        waterRelativeLayout = (RelativeLayout)findViewById(R.id.water_Rl);
        waterDeselectedView = (LinearLayout)findViewById(R.id.water_deselected_view);

        teleTextView = (TextView)findViewById(R.id.tele_tv);
        teleButton = (LinearLayout) findViewById(R.id.tele_btn);
        teleRelativeLayout = (RelativeLayout)findViewById(R.id.tele_Rl);
        teleDeselectedView = (LinearLayout)findViewById(R.id.tele_deselected_view);

        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every tab listener follows the same steps: set selectedTab, show only its own
                // marker, colour its label Blue100 and the rest Blue70, then rebuild the list from
                // the stored response. If nothing is loaded yet, the rebuild just hides the list.
                selectedTab = 0;
                reloadUnderline.setVisibility(View.VISIBLE);
                electricityRelativeLayout.setVisibility(View.GONE);
                waterRelativeLayout.setVisibility(View.GONE);
                teleRelativeLayout.setVisibility(View.GONE);
                dataTextView.setTextColor(getResources().getColor(R.color.colorTextBlue100));
                electricityTextView.setTextColor(getResources().getColor(R.color.colorTextBlue70));
                waterTextView.setTextColor(getResources().getColor(R.color.colorTextBlue70));
                teleTextView.setTextColor(getResources().getColor(R.color.colorTextBlue70));
                showSelectedCategory();
            }
        });
        electricityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTab = 1;
                reloadUnderline.setVisibility(View.GONE);
                electricityRelativeLayout.setVisibility(View.VISIBLE);
                waterRelativeLayout.setVisibility(View.GONE);
                teleRelativeLayout.setVisibility(View.GONE);
                dataTextView.setTextColor(getResources().getColor(R.color.colorTextBlue70));
                electricityTextView.setTextColor(getResources().getColor(R.color.colorTextBlue100));
                waterTextView.setTextColor(getResources().getColor(R.color.colorTextBlue70));
                teleTextView.setTextColor(getResources().getColor(R.color.colorTextBlue70));
                showSelectedCategory();
            }
        });
        waterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTab = 2;
                reloadUnderline.setVisibility(View.GONE);
                electricityRelativeLayout.setVisibility(View.GONE);
                waterRelativeLayout.setVisibility(View.VISIBLE);
                teleRelativeLayout.setVisibility(View.GONE);
                dataTextView.setTextColor(getResources().getColor(R.color.colorTextBlue70));
                electricityTextView.setTextColor(getResources().getColor(R.color.colorTextBlue70));
                waterTextView.setTextColor(getResources().getColor(R.color.colorTextBlue100));
                teleTextView.setTextColor(getResources().getColor(R.color.colorTextBlue70));
                showSelectedCategory();
            }
        });
        teleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTab = 3;
                reloadUnderline.setVisibility(View.GONE);
                electricityRelativeLayout.setVisibility(View.GONE);
                waterRelativeLayout.setVisibility(View.GONE);
                teleRelativeLayout.setVisibility(View.VISIBLE);
                dataTextView.setTextColor(getResources().getColor(R.color.colorTextBlue70));
                electricityTextView.setTextColor(getResources().getColor(R.color.colorTextBlue70));
                waterTextView.setTextColor(getResources().getColor(R.color.colorTextBlue70));
                teleTextView.setTextColor(getResources().getColor(R.color.colorTextBlue100));
                showSelectedCategory();
            }
        });
        // The recycler view is set up last. The click listeners above use it only when a tab is
        // clicked, by which time it is assigned.
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * Exceptions from showing the dialog, such as a window that is no longer valid, are printed
     * and ignored, so the request still goes ahead without the spinner.
     */
    private void showProgressDialog() {
        try {
            if(progressDialog != null) {
                progressDialog.show();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Dismissing a dialog that is not showing does nothing, so calling this for an event that was
     * not preceded by showProgressDialog does no harm.
     */
    private void hideProgress() {
        if(progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void showSelectedCategory() {
        // Nothing to show until the leaderboard has been loaded
        if(leaderboardData == null){
            recyclerView.setVisibility(View.GONE);
            return;
        }
        recyclerView.setVisibility(View.VISIBLE);
        try {
            // Starts as an empty object, so a selectedTab outside 0 to 3 has no "thisWeek" key and
            // ends with the list hidden.
            JSONObject jsonObject = new JSONObject();
            if(selectedTab==0){
                // getJSONObject throws JSONException when the category key is missing or not an
                // object. The catch below then only prints it, leaving the list visible with its
                // earlier adapter.
                jsonObject = leaderboardData.getJSONObject("Mobile");
            } else if(selectedTab==1){
                jsonObject = leaderboardData.getJSONObject("Electricity");
            } else if(selectedTab==2){
                jsonObject = leaderboardData.getJSONObject("Water");
            } else if(selectedTab==3){
                jsonObject = leaderboardData.getJSONObject("Landline");
            }

            leaderboardItems = new ArrayList<>();
            JSONArray thisWeekArray = null;
            // Needs "thisWeek" to be present and not JSON null. Only then is one untitled section
            // parsed from it, at index 0.
            if(!(jsonObject.isNull("thisWeek"))&&jsonObject.has("thisWeek")) {
                if(jsonObject.has("thisWeek")){
                    thisWeekArray = jsonObject.getJSONArray("thisWeek");
                }
                leaderboardItems.add(ValidationUtils.parseSection("", thisWeekArray, 0));
            }
            // The list shows when the "thisWeek" section was added. A fresh adapter is built from
            // that section's items on every call instead of updating the old one.
            if(leaderboardItems!=null&&(leaderboardItems.size()>0)) {
                adapter = new LeaderboardAdapter(this, leaderboardItems.get(0).getItems());
                recyclerView.setAdapter(adapter);
            } else {
                recyclerView.setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Responds to the NOTIFICATED_RECIEVED local broadcast. The "push_intent_data" extra picks the
     * banner text: the value of a ValueHolder or the street of an Address. Any other type returns
     * before a banner is shown.
     */
    private BroadcastReceiver notificationReceiver  = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int pushType = intent.getIntExtra(PaymasterConstants.PUSH_TYPE, 0);
            if(intent.getExtras()!=null) {
                if(intent.getSerializableExtra("push_intent_data")!=null) {

                    if(intent.getSerializableExtra("push_intent_data") instanceof ValueHolder){
                        ValueHolder offer = (ValueHolder)intent.getSerializableExtra("push_intent_data");

                        NotificationHelper.getInstance();
                        // recyclerView is passed as the view for the banner, so the banner needs
                        // initViews to have run, which onCreate ensures before registering this
                        // receiver.
                        NotificationHelper.showNotification(recyclerView
                                ,LeaderboardActivity.this,  NotificationHelper.DEFAULT_TYPE
                                , offer.getValue()
                                , NotificationHelper.DEFAULT_DURATION);
                    }else if(intent.getSerializableExtra("push_intent_data") instanceof Address){
                        Address offer = (Address)intent.getSerializableExtra("push_intent_data");

                        NotificationHelper.getInstance();
                        NotificationHelper.showNotification(recyclerView
                                ,LeaderboardActivity.this,  NotificationHelper.DEFAULT_TYPE
                                , offer.getStreet()
                                , NotificationHelper.DEFAULT_DURATION);
                    }else{
                        return;
                    }



                    // Styling and showing happen after showNotification has set up the banner,
                    // using the same shared NotificationHelper instance.
                    NotificationHelper.getInstance().getView()
                            .setBackgroundColor(getResources().getColor(R.color.color_blue));
                    NotificationHelper.getInstance().show();

                }
            }

        }
    };

}
