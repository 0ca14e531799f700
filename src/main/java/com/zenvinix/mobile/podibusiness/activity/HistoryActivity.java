/*
 * Shows a paged earnings history list with a right-hand drawer menu, an optional banner ad and
 * in-app banners for pushed data. onCreate binds the views and the drawer, then setupEarningsList
 * loads page 0 and attaches a scroll listener that asks for the next page once the list can move
 * no further down. Page requests are queued through requestManager, and the NamedList subscriber
 * on the main thread applies each result by replacing or extending the adapter's items. The
 * listener, the loader and the handler share pageIndex, isLoadingMore and reachedEnd to number
 * pages, block overlapping scroll requests and stop at the last page.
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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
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
import inapp.notification.banner.NotificationHelper;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HistoryActivity extends BaseActivity implements DrawerMenuFragment.DrawerMenuListener, BaseActivity.DrawerListener{
    public static final String TAG = TabbedHistoryFragment.class.getSimpleName();
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private RecyclerView recyclerView;
    /**
     * True while a scroll-triggered page is pending. It makes the event handler append instead of
     * replace and blocks further scroll requests. Every result clears it, and so does an offline
     * attempt.
     */
    private boolean isLoadingMore;
    private TextView emptyTextView;
    private LinearLayout emptyLayout;
    private EarningsAdapter adapter;
    /**
     * Index of the last requested page. It is incremented before a scroll-triggered request and
     * decremented again if that request cannot be sent for lack of network.
     */
    private int pageIndex;
    /**
     * Set when a page returns fewer than 10 items, nothing at all, or a failure, and the scroll
     * listener stops paging while it is true. Only setupEarningsList resets it.
     */
    private boolean reachedEnd;
    private DrawerMenuFragment drawerFragment;
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private com.google.android.gms.ads.AdView adView;

    /**
     * Shows an in-app banner over the list for local broadcasts carrying a push_intent_data extra.
     * A ValueHolder shows its value and an Address shows its street; any other type, or a missing
     * extra, is ignored.
     */
    private BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            intent.getIntExtra(PaymasterConstants.PUSH_TYPE, 0);

            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {

                if (intent.getSerializableExtra("push_intent_data") instanceof ValueHolder) {
                    ValueHolder valueHolder = (ValueHolder) intent.getSerializableExtra("push_intent_data");
                    // The banner is anchored on recyclerView, which onCreate binds before it
                    // registers this receiver.
                    NotificationHelper.getInstance().showNotification(recyclerView, HistoryActivity.this,
                            NotificationHelper.DEFAULT_TYPE, valueHolder.getValue(), NotificationHelper.DEFAULT_DURATION
                    );
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.color_blue));
                    NotificationHelper.getInstance().show();
                } else if (intent.getSerializableExtra("push_intent_data") instanceof Address) {

                    final Address address = (Address) intent.getSerializableExtra("push_intent_data");

                    NotificationHelper.getInstance().showNotification(recyclerView, HistoryActivity.this,
                            NotificationHelper.DEFAULT_TYPE, address.getStreet(), NotificationHelper.DEFAULT_DURATION
                    );
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.color_blue));
                    NotificationHelper.getInstance().show();

                }
            }
        }

    };

    /**
     * Both branches add the transaction to the back stack; the flag only decides whether the entry
     * carries fragmentName. Any exception raised while building or committing the transaction is
     * printed and swallowed.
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
     * Queues a HistoryRequest for the given page when the network is available, and silent
     * requests skip showProgress. Offline, a pending scroll load is rolled back: with pageIndex at
     * 2, a scroll raises it to 3, and this branch restores 2 and clears isLoadingMore so the next
     * scroll retries page 3. The parameter shadows the field, so the rollback uses this.pageIndex.
     */
    private void loadEarningsPage(boolean silent, int pageIndex){
        if (isNetworkConnected()) {
            requestManager.addJobInBackground(new HistoryRequest( pageIndex));
            if(!silent) {
                showProgress();
            }
        }else{
            dismissProgress();
            if (isLoadingMore) {
                isLoadingMore = false;
                this.pageIndex--;
            }
            showSnackbar(emptyLayout,getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Reveals the view with a circular clip that grows from its centre on Lollipop and later. On
     * older versions the view is simply made visible.
     */
    private void showWithRevealAnimation(final View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Posting runs the animation on a later pass of the main loop, by which time the view
            // normally has its measured width and height.
            view.post( new Runnable() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void run() {
                    // get the center for the clipping circle
                    int cx = view.getWidth() / 2;
                    int cy = view.getHeight() / 2;

                    // get the final radius for the clipping circle
                    float finalRadius = (float) Math.hypot(cx, cy);

                    // create the animator for this view (the start radius is zero)
                    Animator anim = ViewAnimationUtils.createCircularReveal(view, cx, cy, 0, finalRadius);
                    anim.setDuration(300);

                    // make the view visible and start the animation
                    view.setVisibility(View.VISIBLE);
                    anim.start();
                }
            });
        } else {
            view.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Attaches the paging scroll listener, then starts again from page 0 with reachedEnd cleared
     * and the empty message hidden. The first load is not silent, so it shows the progress
     * indicator.
     */
    private void setupEarningsList() {

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollVertically(1) turns false once the list cannot move further down, and
                // that is when the next page is requested, provided the end has not been reached
                // and no page is pending.
                if (!HistoryActivity.this.recyclerView.canScrollVertically(1) && !reachedEnd && !isLoadingMore) {
                    isLoadingMore= true;
                    // The pre-increment means the request carries the new page number and
                    // pageIndex already names it, whether the load is rolled back offline or
                    // reissued in onStart.
                    loadEarningsPage(true,++pageIndex);
                }
            }
        });

        reachedEnd = false;
        pageIndex = 0;
        emptyLayout.setVisibility(View.GONE);
        loadEarningsPage( false,0);
    }


    @Override
    public void onBackClicked() {
        finish();
    }
    @Override
    public void closeDrawer(boolean animate) {
    }

    @Override
    public void onMenuClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * Finishing directly means Back never pops the drawer fragment transaction that
     * replaceFragment put on the back stack.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);


        // The language preference defaults to 15 when unset and is handed to the adapter.
        final int languageId = prefs.getInt("SELECTED_LANGUAGE", 15);

        adView = (com.google.android.gms.ads.AdView) findViewById(R.id.adView);

        // The banner ad is requested only when the ADMOB_SHOW_BANNER preference is true. Otherwise
        // the ad view is hidden and no request is made.
        boolean showBanner = prefs.getBoolean(PaymasterConstants.ADMOB_SHOW_BANNER, false);

        if (showBanner) {
            // Create an ad request.
            AdRequest adRequest = new AdRequest.Builder().build();
            // Start loading the ad.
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

        emptyTextView = (TextView) findViewById(R.id.emptyMsgTv);
        emptyLayout = (LinearLayout) findViewById(R.id.emptyLl);
        recyclerView = (RecyclerView) findViewById(R.id.earningsRv);
        drawerView = (PlaceHolderView) findViewById(R.id.drawerView);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);

        // The drawer menu fragment goes into container_view, and setupDrawer then wires the
        // PlaceHolderView and the DrawerLayout.
        this.drawerFragment = DrawerMenuFragment.newInstance(false,false);
        replaceFragment(this.drawerFragment, R.id.container_view, false, "drawer_menu_fragment");

        setupDrawer(this.drawerView, this.drawerLayout);

        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new EarningsAdapter(this, new ArrayList<>(), languageId);

        pageIndex = 0;

        // The adapter must be attached and emptyLayout bound before setupEarningsList, which hides
        // emptyLayout and starts the first load.
        recyclerView.setAdapter(adapter);
        setupEarningsList();

        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // this activity instance.
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver,
                new IntentFilter(PaymasterConstants.NOTIFICATED_RECIEVED));

        Log.d(TAG, "retrieveMyEarningschecker2");
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        super.onDestroy();
    }

    /**
     * Handles a finished history page on the main thread. A SUCCESS result with items fills the
     * adapter, appending for scroll loads and replacing for the first load. Fewer than 10 items,
     * e.g. 7, marks the last page, while exactly 10 lets paging continue. TEMPORARILY_UNAVAILABLE
     * opens the maintenance screen, and any other or null name ends paging and reveals the
     * no-earnings message.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMyEarningsWebJobCompletedEvent(NamedList object){
        dismissProgress();
        if (object.getName() != null && object.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            if (object.getList() != null && object.getList().size() > 0) {
                if (object.getList().size() < 10) {
                    reachedEnd = true;
                }
                if(isLoadingMore){
                    adapter.addItems(object.getList());
                }else{
                    adapter.setItems(object.getList());
                }
                adapter.notifyDataSetChanged();
            }else{
                // A successful but empty or null page also ends paging and leaves the current
                // items on screen.
                reachedEnd = true;
            }
        } else if (object.getName() != null && object.getName().equalsIgnoreCase(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
            openMaintenance();
        }else{
            reachedEnd = true;
            emptyTextView.setText(R.string.no_earnings);
            showWithRevealAnimation(emptyLayout);
        }
        // Cleared on every outcome so the next scroll can request another page.
        isLoadingMore = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Register the EventBus
        try {
            // EventBus throws if this object is already registered, and that error is swallowed
            // here.
            EventBus.getDefault().register(this);
        } catch (Throwable e) {
        }
        // A page requested before onStop could finish while the activity was unregistered, and its
        // event would then be missed. So the same pageIndex is requested again silently, without
        // incrementing.
        if (isLoadingMore) {
            loadEarningsPage(true, pageIndex);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Result events stop while the screen is not visible; onStart registers again and repeats
        // any pending page.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Rebuilds the drawer's notification item with a count of stored in-app notifications. They
     * are kept in one preference string, separated by newline, space, newline. An empty string
     * gives 0, and two entries joined by that separator give 2.
     */
    @Override
    public void onNotificationReceived() {
        String jsonString = this.prefs.getString("in_app_notifications", "");
        int notCount = 0;
        if (jsonString.length() > 0) {
            String[] notifications = jsonString.split("\n \n");
            notCount = notifications.length;
        }
        if (drawerView != null) {
            // The old item is removed before a new one with the fresh count is added at the same
            // position.
            this.drawerView.removeView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION);
            this.drawerView.addView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, notCount));
        }
    }

}
