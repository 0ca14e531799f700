/*
 * Lists top-up options as banners, reloads them as the user types in the search box, and opens
 * TopupOptionDetailsActivity for a tapped entry. onCreate wires the drawer and the list, queues
 * the first TopupOptionsTask with the current search text, and attaches the search and click
 * listeners. Replies come back as a SerializableNamedOptionList on the main thread while the
 * subscriber is registered, between onStart and onStop. A reply either replaces the adapter's
 * items, opens the maintenance screen, or reveals the empty message. A local broadcast receiver,
 * active from onCreate to onDestroy, turns in-app pushes into a banner over the list.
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
import android.text.Editable;
import android.text.TextWatcher;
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

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.adapter.TopupBannerAdapter;
import com.zenvinix.mobile.podibusiness.api.TopupOptionsTask;
import com.zenvinix.mobile.podibusiness.data.SerializableNamedOptionList;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.dialogs.TabbedHistoryFragment;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.model.Address;
import com.zenvinix.mobile.podibusiness.model.Banner;
import com.zenvinix.mobile.podibusiness.model.ValueHolder;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.rengwuxian.materialedittext.MaterialAutoCompleteTextView;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import inapp.notification.banner.NotificationHelper;

public class TopupOptionsActivity extends BaseActivity implements DrawerMenuFragment.DrawerMenuListener, BaseActivity.DrawerListener {
    public static final String TAG = TabbedHistoryFragment.class.getSimpleName();
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private LinearLayout emptyLayout;
    private TextView emptyMessageView;
    private RecyclerView recyclerView;
    private TopupBannerAdapter adapter;
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private MaterialAutoCompleteTextView searchView;
    // drawer menu
    private DrawerMenuFragment drawerFragment;
    /**
     * Only the "push_intent_data" extra is used. A ValueHolder shows its value and an Address
     * shows its street, each as a blue banner of default duration anchored on the list. Any other
     * type, or a missing extra, shows nothing.
     */
    private BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int tempId = intent.getIntExtra(PaymasterConstants.PUSH_TYPE, 0);
            if (intent.getExtras() != null) {
                if (intent.getSerializableExtra("push_intent_data") != null) {
                    if (intent.getSerializableExtra("push_intent_data") instanceof ValueHolder) {
                        ValueHolder holder = (ValueHolder) intent.getSerializableExtra("push_intent_data");
                        NotificationHelper.getInstance().showNotification(recyclerView, TopupOptionsActivity.this, NotificationHelper.DEFAULT_TYPE, holder.getValue(), NotificationHelper.DEFAULT_DURATION);
                        NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.color_blue));
                        NotificationHelper.getInstance().show();
                    } else if (intent.getSerializableExtra("push_intent_data") instanceof Address) {
                        Address holder = (Address) intent.getSerializableExtra("push_intent_data");
                        NotificationHelper.getInstance().showNotification(recyclerView, TopupOptionsActivity.this, NotificationHelper.DEFAULT_TYPE, holder.getStreet(), NotificationHelper.DEFAULT_DURATION);
                        NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.color_blue));
                        NotificationHelper.getInstance().show();
                    }
                }
            }
        }
    };

    // drawer menu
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
     * Used for the first load: it hides the empty message and shows progress, unlike the later
     * fetches driven by search.
     */
    private void loadTopupOptions() {
        emptyLayout.setVisibility(View.GONE);
        fetchTopupOptions(searchView.getText().toString(), true);
    }

    /**
     * Keystroke searches pass showLoading as false, so they queue jobs without the progress
     * indicator. Offline, any progress already showing is dismissed and a snackbar is shown on the
     * empty layout.
     */
    private void fetchTopupOptions(String searchKey, boolean showLoading) {
        if (isNetworkConnected()) {
            if (showLoading) showProgress();

            requestManager.addJobInBackground(new TopupOptionsTask(searchKey));
        } else {
            dismissProgress();
            showSnackbar(emptyLayout, getString(R.string.no_internet_connetion));
        }
    }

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

    /**
     * On Lollipop and later the view grows as a circle from its centre; on older versions it is
     * simply made visible.
     */
    private void revealView(final View target) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // The size is read inside a posted runnable, which runs on a later pass of the UI
            // thread.
            target.post(new Runnable() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void run() {
                    int cx = target.getWidth() / 2;
                    int cy = target.getHeight() / 2;
                    // For a 200 by 100 view the centre is (100, 50) and the radius is about 111.8,
                    // the distance from centre to corner, so the circle covers the whole view at
                    // the end.
                    float finalRadius = (float) (Math.hypot(cx, cy));
                    Animator anim = ViewAnimationUtils.createCircularReveal(target, cx, cy, 0, finalRadius);
                    anim.setDuration(300);
                    // The view is made visible before the animation starts so the clipped reveal
                    // is drawn.
                    target.setVisibility(View.VISIBLE);
                    anim.start();
                }
            });

        } else {
            target.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // Finishing directly means the back key never closes an open drawer or pops the fragment
        // back stack first.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_topup_options);

        // The stored language, default 15, is passed to the adapter.
        final int language = prefs.getInt("SELECTED_LANGUAGE", 15);

        this.emptyMessageView = (TextView) findViewById(R.id.emptyMsgTv);
        this.emptyLayout = (LinearLayout) findViewById(R.id.emptyLl);
        this.recyclerView = (RecyclerView) findViewById(R.id.earningsRv);
        this.searchView = (MaterialAutoCompleteTextView) findViewById(R.id.search);

        this.drawerView = (PlaceHolderView) findViewById(R.id.drawerView);
        this.drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);

        // drawer menu
        this.drawerFragment = DrawerMenuFragment.newInstance(true, false);
        replaceFragment(drawerFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupDrawer(drawerView, drawerLayout);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        this.recyclerView.setLayoutManager(layoutManager);

        // The adapter starts empty; items arrive through setFaqs in the reply handler.
        this.adapter = new TopupBannerAdapter(this, new ArrayList<Banner>(), language);
        this.recyclerView.setAdapter(adapter);

        loadTopupOptions();

        this.searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Every text change, including each typed character, queues a new TopupOptionsTask
                // with the full current text. Each reply that arrives replaces the list, in the
                // order the replies arrive.
                fetchTopupOptions(searchView.getText().toString(), false);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        this.adapter.setFaqClickListener(new TopupBannerAdapter.FaqClickListener() {
            @Override
            public void onFaqSelected(Banner faqListEntry) {
                // The tapped Banner travels as the serializable "DATA" extra, which the details
                // screen reads back.
                Intent intent = new Intent(TopupOptionsActivity.this,
                        TopupOptionDetailsActivity.class);
                intent.putExtra("DATA", faqListEntry);
                startActivity(intent);
            }
        });

        // The receiver is registered here and released in onDestroy, so banners can still arrive
        // while the activity is stopped but not yet destroyed.
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver,
                new IntentFilter(PaymasterConstants.NOTIFICATED_RECIEVED));

    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetTopupOptionsWebJobCompletedEvent(SerializableNamedOptionList response) {

        dismissProgress();

        if (response.getName() != null && response.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            // On success with a null item list, the current list stays as it was.
            if (response.getItems() != null) {
                adapter.setFaqs(response.getItems());
                adapter.notifyDataSetChanged();
            }
        } else if (response.getName() != null && response.getName().equalsIgnoreCase(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
            openMaintenance();
        } else {
            // Any other name, including null, shows the no-earnings text with a circular reveal
            // and leaves the current list in place.
            emptyMessageView.setText(R.string.no_earnings);
            revealView(emptyLayout);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
            // registering an already registered subscriber throws; ignore it
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // After this call, no replies are delivered to this activity until onStart registers it
        // again.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onNotificationReceived() {
        // Entries are separated by "\n \n", so "x\n \ny\n \nz" counts 3. An empty string is
        // skipped so that it counts 0 rather than 1.
        String finalNoti = prefs.getString("in_app_notifications", "");
        int counter = 0;
        if (finalNoti.length() > 0) {
            String[] notifArray = finalNoti.split("\n \n");
            counter = notifArray.length;
        }
        if (drawerView != null) {
            // The row is replaced at the same position so the drawer shows the new count.
            drawerView.removeView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(TopupOptionsActivity.this, 8, TopupOptionsActivity.this, counter));
        }
    }
}
