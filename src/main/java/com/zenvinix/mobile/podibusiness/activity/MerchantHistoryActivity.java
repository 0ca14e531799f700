/*
 * Shows the merchant's earnings history as a paged list, with an optional banner ad and in-app
 * notification banners. onCreate sets up the ad, the drawer and the adapter, calls setupList for
 * page 0, and registers a local broadcast receiver for pushed notifications. A background
 * HistoryRequest job fetches each history page and delivers it as a NamedList event to
 * onMyEarningsWebJobCompletedEvent. That handler appends or replaces rows depending on isLoading.
 * The activity registers with EventBus in onStart and unregisters only in onDestroy, so results
 * still arrive while the screen is stopped.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.widget.LinearLayout;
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
import com.zenvinix.mobile.podibusiness.adapter.EarningsAdapter;
import com.zenvinix.mobile.podibusiness.api.HistoryRequest;
import com.zenvinix.mobile.podibusiness.data.NamedList;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.dialogs.TabbedHistoryFragment;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.model.Address;
import com.zenvinix.mobile.podibusiness.model.ValueHolder;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import inapp.notification.banner.NotificationHelper;

public class MerchantHistoryActivity extends BaseActivity implements DrawerMenuFragment.DrawerMenuListener, BaseActivity.DrawerListener {
    public static final String TAG = TabbedHistoryFragment.class.getSimpleName();
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private DrawerMenuFragment drawerMenuFragment;
    private PlaceHolderView placeHolderView;
    private TextView emptyMsgView;
    private LinearLayout emptyLayout;
    private RecyclerView recyclerView;
    private DrawerLayout drawerLayout;
    /**
     * isLoading marks a paging request in flight; the result handler also uses it to choose
     * appending over replacing. isLastPage stops paging, and page is the last requested page
     * index.
     */
    private boolean isLoading;
    private boolean isLastPage;
    private int page;
    private EarningsAdapter adapter;
    private AdView adView;

    @Override
    public void onBackClicked() {
        finish();
    }

    /**
     * Swaps fragment into resourceId and always adds the transaction to the back stack, using tag
     * as the entry name only when addToBackStack is true. Exceptions, such as committing after
     * state is saved, are printed and ignored.
     */
    private void replaceFragment(Fragment fragment, int resourceId, boolean addToBackStack, String tag) {
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(resourceId, fragment);
            if (addToBackStack)
                fragmentTransaction.addToBackStack(tag);
            else fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * isPaging separates scroll-triggered requests from the first load, and only the first load
     * shows the spinner. Offline, the scroll listener's pre-incremented field page is stepped back
     * so the same page is retried later. For example, the listener moves page 2 to 3, and offline
     * it goes back to 2. isLoading is cleared so the next bottom scroll can try again.
     */
    private void retrieveMyEarnings(boolean isPaging, int page) {
        Log.d(TAG, "retrieveMyEarningschecker1: ");
        if (isNetworkConnected()) {
            requestManager.addJobInBackground(new HistoryRequest(page));
            if (!isPaging)
                showProgress();
        } else {
            isLoading = false;
            if (isPaging)
                this.page--;
            dismissProgress();
            showSnackbar(emptyLayout, getString(R.string.no_internet_connetion));
        }
    }

    @Override
    public void closeDrawer(boolean animate) {

    }

    /**
     * Makes view visible with a circular reveal on API 21 and above, and plainly on older
     * versions.
     */
    private void revealView(final View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Posted so the view has been laid out and getWidth and getHeight return real sizes
            // when the radius is computed.
            view.post(new Runnable() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void run() {
                    // get the center for the clipping circle
                    int cx = view.getWidth() / 2;
                    // Example: a 400×200 view gives the centre (200, 100) and a final radius of
                    // hypot(200, 100) ≈ 223.6. That is the distance from the centre to a corner,
                    // so the circle ends up covering the whole view.
                    int cy = view.getHeight() / 2;

                    // get the final radius for the clipping circle
                    float finalRadius = (float) Math.hypot(cx, cy);

                    // create the animator for this view (the start radius is zero)
                    Animator anim = ViewAnimationUtils.createCircularReveal(view, cx, cy, 0, finalRadius);
                    // make the view visible and start the animation
                    anim.setDuration(300);
                    // The visibility must be set before start, because a view that is still GONE
                    // would show nothing while the animation runs.
                    view.setVisibility(View.VISIBLE);
                    anim.start();

                }
            });
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onMenuClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    private void setupList() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (!recyclerView.canScrollVertically(1)) {
                    // There is no connectivity check here; retrieveMyEarnings undoes the page step
                    // when offline.
                    if (!isLastPage && !isLoading) {
                        isLoading = true;
                        retrieveMyEarnings(true, ++page);
                    }
                }
            }
        });
        isLastPage = false;
        page = 0;
        emptyLayout.setVisibility(View.GONE);
        // The first load asks for page 0 with the spinner, and its result replaces the adapter's
        // rows because isLoading is false.
        retrieveMyEarnings(false, 0);
    }

    @Override
    public void onBackPressed() {
        // Closes the screen at once rather than popping the drawer fragment's back-stack entry
        // first.
        finish();
    }
    /**
     * Receives NOTIFICATED_RECIEVED broadcasts and shows an in-app banner over the list. A banner
     * appears only when the "push_intent_data" extra is a ValueHolder (text from getValue) or an
     * Address (text from getStreet). Missing extras or any other type return early.
     */
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getIntExtra(PaymasterConstants.PUSH_TYPE, 0);
            if (intent.getExtras() == null || intent.getSerializableExtra("push_intent_data") == null)
                return;
            RecyclerView rv;
            String message;
            int drawable;
            if (intent.getSerializableExtra("push_intent_data") instanceof ValueHolder) {
                ValueHolder valueHolder = (ValueHolder) intent.getSerializableExtra("push_intent_data");
                NotificationHelper.getInstance();
                rv = recyclerView;
                message = valueHolder.getValue();
                drawable = NotificationHelper.DEFAULT_TYPE;
            } else if (intent.getSerializableExtra("push_intent_data") instanceof Address) {
                Address address = (Address) intent.getSerializableExtra("push_intent_data");
                NotificationHelper.getInstance();
                rv = recyclerView;
                message = address.getStreet();
                drawable = NotificationHelper.DEFAULT_TYPE;
            } else return;
            NotificationHelper.showNotification(rv, MerchantHistoryActivity.this, drawable, message, NotificationHelper.DEFAULT_DURATION);
            // The banner background is switched to the app's blue after showNotification builds it
            // and before show displays it.
            NotificationHelper.getInstance().getView().setBackgroundColor(MerchantHistoryActivity.this.getResources().getColor(R.color.color_blue));
            NotificationHelper.getInstance().show();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merchant_history);
        int lang = prefs.getInt("SELECTED_LANGUAGE", 15);
        adView = findViewById(R.id.adView);
        // The banner ad is requested only when the ADMOB_SHOW_BANNER preference is true, which
        // defaults to false; otherwise the ad view is hidden. Every listener callback below is
        // empty.
        if (prefs.getBoolean(PaymasterConstants.ADMOB_SHOW_BANNER, false)) {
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
        } else {
            adView.setVisibility(View.GONE);
        }
        emptyMsgView = findViewById(R.id.emptyMsgTv);
        emptyLayout = findViewById(R.id.emptyLl);
        recyclerView = findViewById(R.id.earningsRv);
        placeHolderView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        drawerMenuFragment = DrawerMenuFragment.newInstance(false, false);
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupDrawer(placeHolderView, drawerLayout);

        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        // The stored language choice read above is handed to the adapter along with an empty
        // starting list.
        adapter = new EarningsAdapter(MerchantHistoryActivity.this, new ArrayList<>(), lang);

        page = 0;
        recyclerView.setAdapter(adapter);
        setupList();
        // Registered here and unregistered in onDestroy, so notification banners can appear for
        // the whole lifetime of the activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver,
                new IntentFilter(PaymasterConstants.NOTIFICATED_RECIEVED));

    }

    @Override
    protected void onDestroy() {
        // This is the only EventBus unregistration; onStop leaves the subscription in place.
        EventBus.getDefault().unregister(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMyEarningsWebJobCompletedEvent(NamedList event) {
        dismissProgress();
        // SUCCESS with rows fills the list, while SUCCESS with no rows ends paging.
        // TEMPORARILY_UNAVAILABLE opens the maintenance screen, and any other name, null included,
        // ends paging and reveals the no-earnings message.
        if (event.getName() != null && event.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            if ((event.getList() != null && event.getList().size() > 0)) {
                // Fewer than 10 rows means there is no further page; for example, 7 rows sets
                // isLastPage true while the rows are still shown.
                if(event.getList().size() < 10) {
                    isLastPage = true;
                }
                // isLoading is still true only for scroll-triggered requests, so those pages are
                // appended; the first load replaces the adapter contents.
                if (isLoading)
                    adapter.addItems(event.getList());
                else
                    adapter.setItems(event.getList());
                adapter.notifyDataSetChanged();
            } else
                isLastPage = true;
        } else if(event.getName() != null && event.getName().equalsIgnoreCase(PaymasterConstants.TEMPORARILY_UNAVAILABLE))
        {
            openMaintenance();
        } else {
            isLastPage = true;
            emptyMsgView.setText(R.string.no_earnings);
            revealView(emptyLayout);
        }
        // Cleared after every response so the next bottom scroll can request again.
        isLoading = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        try{
            // EventBus throws when this object is already registered, which happens on a second
            // onStart because onStop keeps the registration; the catch swallows it.
            EventBus.getDefault().register(this);
        }catch (Throwable e){}

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onNotificationReceived() {
        int totalNotification = 0;
        String notifications = prefs.getString("in_app_notifications", "");
        if (notifications.length() > 0) {
            String value = notifications;
            // The stored notifications are one string separated by "\n \n", and the count is the
            // number of pieces. For example, "a\n \nb" gives 2, and the count stays 0 when nothing
            // is stored.
            String[] messages = value.split("\n \n");
            totalNotification = messages.length;
        }
        if (placeHolderView != null) {
            // The drawer entry at the notification position is removed and re-added so its badge
            // reflects the new count.
            placeHolderView.removeView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION);
            placeHolderView.addView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, totalNotification));
        }
    }
}
