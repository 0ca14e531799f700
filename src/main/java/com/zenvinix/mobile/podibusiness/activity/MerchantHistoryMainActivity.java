/*
 * Shows the merchant's history as a paged list. Each fetch queues a HistoryRequest job with a page
 * index and the search text, and the outcome comes back on the main thread through
 * onMyEarningsWebJobCompletedEvent, which either replaces or appends adapter rows. Three fields
 * share the paging state: pageNumber, isLoadingMore and reachedEnd. Submitting a search, a swipe
 * refresh, push type 9 and a successful return from request 801 all restart at page zero, while
 * scrolling to the bottom moves on by one page. onCreate must inflate the views and build the
 * adapter before any of these triggers run.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.adapter.EarningsAdapter;
import com.zenvinix.mobile.podibusiness.api.HistoryRequest;
import com.zenvinix.mobile.podibusiness.data.NamedList;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.model.Address;
import com.zenvinix.mobile.podibusiness.model.ValueHolder;
import com.zenvinix.mobile.podibusiness.util.AppConstants;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import inapp.notification.banner.NotificationHelper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Paged merchant history list with a search box, a payment type spinner and a side drawer. Results
 * arrive as NamedList events while the activity exists, and a pushed broadcast can show a
 * snackbar or reload the list.
 */
public class MerchantHistoryMainActivity extends BaseActivity implements DrawerMenuFragment.DrawerMenuListener, BaseActivity.DrawerListener {
    private static final String TAG = MerchantHistoryMainActivity.class.getSimpleName();
    private DrawerLayout drawerLayout;
    private PlaceHolderView drawerPlaceHolderView;

    private RecyclerView historyRecyclerView;
    private LinearLayout emptyLayout;
    private EarningsAdapter historyAdapter;
    private DrawerMenuFragment drawerFragment;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * True while a scroll-triggered page is pending; the result handler reads it to append rather
     * than replace, then clears it in every branch.
     */
    private boolean isLoadingMore;
    /**
     * Zero-based page index passed to HistoryRequest as its offset; every full reload resets it to
     * 0 and each successful scroll-triggered load raises it by one.
     */
    private int pageNumber;
    /**
     * Set when a page returns fewer than 10 items, returns none, or fails; it stops the scroll
     * listener from asking for more until a reload clears it.
     */
    private boolean reachedEnd;
    private EditText searchEditText;
    private Spinner paymentTypeSpinner;
    private String selectedPaymentType;

    /**
     * Registered in onCreate and removed in onDestroy, so pushes are handled whenever the activity
     * exists, including while it is stopped.
     */
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Defaults to 0 when the extra is absent, so the reload below runs only for an
            // explicit push type of 9.
            int action = intent.getIntExtra(PaymasterConstants.PUSH_TYPE, 0);
            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {

                // A ValueHolder payload shows its value and an Address payload shows its street,
                // both in a blue banner anchored to the list; any other payload type shows no
                // banner.
                if (intent.getSerializableExtra("push_intent_data") instanceof ValueHolder) {
                    ValueHolder valueHolder = (ValueHolder) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    NotificationHelper.showNotification(historyRecyclerView, MerchantHistoryMainActivity.this, NotificationHelper.DEFAULT_TYPE, valueHolder.getValue(), NotificationHelper.DEFAULT_DURATION);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.color_blue));
                    NotificationHelper.getInstance().show();

                } else if (intent.getSerializableExtra("push_intent_data") instanceof Address) {
                    Address address = (Address) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    NotificationHelper.showNotification(historyRecyclerView, MerchantHistoryMainActivity.this, NotificationHelper.DEFAULT_TYPE, address.getStreet(), NotificationHelper.DEFAULT_DURATION);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.color_blue));
                    NotificationHelper.getInstance().show();
                }
            }

            // This reload does not depend on the payload. isLoadingMore is cleared so the result
            // replaces the rows, and because the adapter is not emptied first, the old rows stay
            // visible until the response arrives.
            if (action == 9) {
                pageNumber = 0;
                reachedEnd = false;
                isLoadingMore = false;
                requestHistory(false, pageNumber, (searchEditText.getText() != null && searchEditText.getText().length() > 0) ? searchEditText.getText().toString() : "");
            }
        }
    };

    /**
     * Both branches add the transaction to the back stack; the flag only decides whether the entry
     * is named with TAG or left unnamed. Any exception from commit, such as one thrown after the
     * state has been saved, is printed and swallowed.
     */
    private void showFragment(Fragment fragment, int containerId, boolean addToBackStack, String TAG) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(containerId, fragment);
            if (addToBackStack)
                transaction.addToBackStack(TAG);
            else
                transaction.addToBackStack(null);

            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads page 0 with an empty search string, whatever the search box holds.
        if (requestCode == 801 && resultCode == RESULT_OK) {
            pageNumber = 0;
            reachedEnd = false;
            requestHistory(true, 0, "");
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes with RESULT_OK right away instead of popping the fragment back stack first.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merchant_history_main);

        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter(PaymasterConstants.NOTIFICATED_RECIEVED));


        searchEditText = findViewById(R.id.search);

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts any editor action other than unspecified. For example, IME_ACTION_SEARCH
                // (3) masked with IME_MASK_ACTION gives 3 and triggers a search, while a hardware
                // Enter that reports IME_NULL (0) gives 0 and is ignored.
                if ((actionId & EditorInfo.IME_MASK_ACTION) != 0) {
                    pageNumber = 0;
                    reachedEnd = false;
                    // Emptying the adapter first lets the result handler's getItemCount() check
                    // show the empty layout when nothing matches. historyAdapter is only created
                    // later in onCreate, but this listener cannot fire until onCreate has
                    // returned.
                    historyAdapter.setItems(new ArrayList());
                    requestHistory(false, pageNumber, (searchEditText.getText() != null && searchEditText.getText().length() > 0) ? searchEditText.getText().toString() : "");
                    return true;
                }
                return false;
            }
        });

        paymentTypeSpinner = findViewById(R.id.payment_type_spinner);

        //set drop down values
        List<String> categories = new ArrayList<String>();
        categories.add("Reload");
        categories.add("Postpaid Mobile");
        categories.add("Electricity");
        categories.add("Water");
        categories.add("Fixed Telephone");
        categories.add("TV");
        categories.add("Broadband");

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this,
                R.layout.item_custom_spinner_layout, categories);

        spinnerAdapter.setDropDownViewResource(R.layout.item_echannelling_custom_spinner_layout);
        paymentTypeSpinner.setAdapter(spinnerAdapter);
        paymentTypeSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> adapterView, View view, int position, long l) {
                selectedPaymentType = (String) paymentTypeSpinner.getSelectedItem();
                long paymentId = paymentTypeSpinner.getSelectedItemId();
                android.util.Log.d(TAG, "onItemSelected: " + paymentId);
                //fetch details from back end
                if (searchEditText.getText() != null && searchEditText.getText().length() > 0) {
                    pageNumber = 0;
                    reachedEnd = false;
                    requestHistory(false, pageNumber, searchEditText.getText().toString());
                }
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> adapterView) {

            }
        });
        //auto select the first payment type
        paymentTypeSpinner.setSelection(0);
        String selectedItem = (String) paymentTypeSpinner.getSelectedItem();

        emptyLayout = findViewById(R.id.emptyLl);
        emptyLayout.setVisibility(View.GONE);

        // These views must be found before setupRecyclerView and requestHistory run, because the
        // offline branch of requestHistory calls setRefreshing and anchors a snackbar to the list.
        historyRecyclerView = findViewById(R.id.loansRV);
        drawerPlaceHolderView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        drawerFragment = DrawerMenuFragment.newInstance(true, false);
        showFragment(drawerFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupDrawer(drawerPlaceHolderView, drawerLayout);
        setupRecyclerView();
        // Requests the first page; the search box is normally still empty here, so an empty string
        // is sent.
        requestHistory(false, 0, (searchEditText.getText() != null && searchEditText.getText().length() > 0) ? searchEditText.getText().toString() : "");

        android.util.Log.d(TAG, "retrieveMyEarningschecker3");

    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        // Matches the registration in onStart; after this no further history results reach this
        // instance.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMyEarningsWebJobCompletedEvent(NamedList event) {
        // Both the progress dialog and the refresh spinner stop for every outcome, including
        // failures.
        dismissProgress();
        swipeRefreshLayout.setRefreshing(false);
        if (event.getName() != null && event.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {

            if (event.getList() != null && event.getList().size() > 0) {
                // Pages hold at most 10 items. For example, a page of 10 keeps scroll loading
                // enabled, while a page of 7 marks the end.
                if (event.getList().size() < 10) {
                    reachedEnd = true;
                }

                emptyLayout.setVisibility(View.GONE);
                // For example, page 1 from a scroll load is appended after page 0's rows, while a
                // search or refresh result replaces them.
                if (isLoadingMore) {
                    historyAdapter.addItems(event.getList());
                } else {
                    historyAdapter.setItems(event.getList());
                }
                historyAdapter.notifyDataSetChanged();
            } else {
                reachedEnd = true;
                // An empty page after earlier rows leaves those rows in place; the empty layout
                // appears only when nothing has been loaded at all.
                if (historyAdapter.getItemCount() == 0) {
                    emptyLayout.setVisibility(View.VISIBLE);
                }

            }
        } else {
            if (event.getName() != null && event.getName().equalsIgnoreCase(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                openMaintenance();
            } else {
                // Any other failure shows the empty layout even if rows are already loaded, and
                // blocks paging until a reload.
                reachedEnd = true;
                emptyLayout.setVisibility(View.VISIBLE);
            }
        }
        // Cleared last, so the next bottom-of-list scroll can request another page.
        isLoadingMore = false;
    }


    /**
     * isLoadMore only suppresses the progress dialog; the scroll listener passes false, so page
     * loads show it as well. When offline, no job is queued and no event will follow, so both
     * indicators are stopped here and a snackbar is shown.
     */
    private void requestHistory(boolean isLoadMore, int offset, String referenceNumber) {
        if (isNetworkConnected()) {
            requestManager.addJobInBackground(new HistoryRequest(offset, referenceNumber));
            if (!isLoadMore)
                showProgress();
        } else {
            dismissProgress();
            swipeRefreshLayout.setRefreshing(false);
            showSnackbar(historyRecyclerView, getString(R.string.no_internet_connetion));
        }
    }

    private void setupRecyclerView() {
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        historyRecyclerView.setLayoutManager(mLayoutManager);

        historyAdapter = new EarningsAdapter(this, new ArrayList(), 1);

        pageNumber = 0;

        historyRecyclerView.setAdapter(historyAdapter);

        // Like a search, a refresh empties the rows before asking for page 0, so an empty result
        // shows the empty layout.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reachedEnd = false;
                pageNumber = 0;
                historyAdapter.setItems(new ArrayList());
                requestHistory(false, pageNumber, (searchEditText.getText() != null && searchEditText.getText().length() > 0) ? searchEditText.getText().toString() : "");
            }

        });

        // load the next page once the list can no longer scroll down
        historyRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollVertically(1) is false once the list cannot move further down, which
                // also holds when the rows are shorter than the screen.
                if (!historyRecyclerView.canScrollVertically(1)) {
                    if (!reachedEnd && !isLoadingMore) {
                        // When offline, isLoadingMore stays false and pageNumber is unchanged, so
                        // requestHistory only shows the snackbar and the next scroll retries the
                        // same page. When online, after a full page 0, reaching the bottom sets
                        // pageNumber to 1 and the result is appended.
                        isLoadingMore = isNetworkConnected();
                        if (isLoadingMore) pageNumber++;
                        requestHistory(false, pageNumber, searchEditText.getText() != null && searchEditText.getText().length() > 0 ? searchEditText.getText().toString() : "");
                    }

                }
            }
        });
        historyAdapter.addItems(new ArrayList());
        historyAdapter.notifyDataSetChanged();
    }

    /**
     * ------------------ Listeners ------------------
     */

    @Override
    public void onNotificationReceived() {
        // Counts notifications stored as one string separated by "\n \n"; for example, "a\n \nb\n
        // \nc" gives 3. The length check keeps an empty string at 0, since splitting "" would
        // return one element.
        String notificationsString = prefs.getString("in_app_notifications", "");
        int notifications = 0;
        if (notificationsString.length() > 0) {
            notifications = notificationsString.split("\n \n").length;
        }
        if (drawerPlaceHolderView != null) {
            // Replaces the last drawer slot with a fresh notification item carrying the new count.
            // The null check covers calls that arrive before onCreate has found the view.
            drawerPlaceHolderView.removeView(AppConstants.DRAWER_ITEM_COUNT - 1);
            drawerPlaceHolderView.addView(AppConstants.DRAWER_ITEM_COUNT - 1, new DrawerNotificationItem(MerchantHistoryMainActivity.this, 8, MerchantHistoryMainActivity.this, notifications));
        }
    }

    @Override
    public void onBackClicked() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onMenuClicked() {
        // The drawer opens from the right edge.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // EventBus throws when the same subscriber registers twice. Because only onDestroy
            // unregisters, every onStart after a stop hits that case, and the error is ignored
            // while the earlier registration stays active.
            EventBus.getDefault().register(this);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // EventBus stays registered until onDestroy, so history results posted while the activity
        // is stopped are still handled here.
    }

    @Override
    public void closeDrawer(boolean animate) {

    }
}
