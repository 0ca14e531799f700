/*
 * Shows a paged list of money transfers: FetchMoneyTransfersJob fetches each page in the
 * background, and the result comes back as a TitledList posted on EventBus. onCreate registers a
 * local broadcast receiver and EventBus, sets up the views and drawer, then setupList wires the
 * adapter and listeners and requests page 0. The shared fields page, loadingMore and noMoreData
 * drive paging. Scrolling to the bottom requests the next page and marks it as an append, and a
 * response shorter than 10 items stops further paging. Pull-to-refresh, a RESULT_OK return from
 * the new-transfer screen and a push of type 9 each reset page to 0 and reload.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.adapter.MoneyTransferAdapter;
import com.zenvinix.mobile.podibusiness.api.FetchMoneyTransfersJob;
import com.zenvinix.mobile.podibusiness.custom.CustomFontButton;
import com.zenvinix.mobile.podibusiness.data.TitledList;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.model.Address;
import com.zenvinix.mobile.podibusiness.model.MoneyTransfer;
import com.zenvinix.mobile.podibusiness.model.ValueHolder;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import inapp.notification.banner.NotificationHelper;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

public class AllMoneyTransfersActivity extends BaseActivity implements DrawerMenuFragment.DrawerMenuListener, BaseActivity.DrawerListener{

    private static final String TAG = AllMoneyTransfersActivity.class.getSimpleName();
    private LinearLayout emptyLayout;
    private RecyclerView transfersRecyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private MoneyTransferAdapter transfersAdapter;
    private boolean loadingMore;
    private boolean noMoreData;
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerMenuFragment;

    private int page;

    private CustomFontButton applyLoanButton;

    /**
     * Shows an in-app banner over the list when the push data is a ValueHolder (its value) or an
     * Address (its street); any other payload shows no banner. Separately from the banner, a push
     * of type 9 reloads page 0 without a spinner.
     */
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // Defaults to 0 when the extra is absent, so such broadcasts never trigger the reload
            // below.
            int type = intent.getIntExtra(PaymasterConstants.PUSH_TYPE, 0);
            if(intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null){
                if (intent.getSerializableExtra("push_intent_data") instanceof ValueHolder) {
                    ValueHolder vh = (ValueHolder) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance().showNotification(transfersRecyclerView, AllMoneyTransfersActivity.this, NotificationHelper.DEFAULT_TYPE, vh.getValue(), NotificationHelper.DEFAULT_DURATION );
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.color_blue));
                    NotificationHelper.getInstance().show();
                }else if (intent.getSerializableExtra("push_intent_data") instanceof Address) {
                    Address vh = (Address) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance().showNotification(transfersRecyclerView, AllMoneyTransfersActivity.this, NotificationHelper.DEFAULT_TYPE, vh.getStreet(), NotificationHelper.DEFAULT_DURATION );
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.color_blue));
                    NotificationHelper.getInstance().show();
                }
            }
            if(type == 9){
                page = 0;
                loadTransfers(false,page);
            }
        }
    };

    /**
     * Enables the button whatever the list contains, but it is only called after a successful
     * response, so the button stays inactive until the first fetch succeeds.
     */
    private void enableApplyButton(ArrayList<MoneyTransfer> items) {
        applyLoanButton.setEnabled(true);
        applyLoanButton.setBackground(ContextCompat.getDrawable(this,R.drawable.round_button_blue));
    }

    @Override
    public void onBackClicked() {
        // Both back paths finish with RESULT_OK, so the calling screen always receives an OK
        // result.
        setResult(Activity.RESULT_OK);
        this.finish();
    }

    @Override
    public void closeDrawer(boolean animate) {
        //nothing
    }

    @Override
    public void onMenuClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 801 is the request code used when the apply button launches NewMoneyTransferActivity, so
        // returning OK from it reloads the first page with a spinner.
        if(requestCode == 801 && resultCode == Activity.RESULT_OK){
            page = 0;
            loadTransfers(true,page);
        }
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_OK);
        this.finish();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_money_transfers);
        // Unregistered in onDestroy, so push banners and reloads also run while the activity is
        // stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter(PaymasterConstants.NOTIFICATED_RECIEVED));
        // The EventBus subscription lasts from onCreate to onDestroy, so responses that arrive
        // while the activity is stopped are still handled.
        try {
            // Any registration failure is swallowed, in which case list responses would never
            // reach the subscriber below.
            EventBus.getDefault().register(this);
        }catch (Throwable throwable){
            // nothing
        }

        emptyLayout = (LinearLayout) findViewById(R.id.emptyLl);
        transfersRecyclerView = (RecyclerView) findViewById(R.id.loansRV);
        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        drawerMenuFragment = DrawerMenuFragment.newInstance(false,false);
        // Both branches of replaceFragment add the transaction to the back stack, so the drawer
        // menu commit is unnamed here because the flag is false.
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupDrawer(drawerView, drawerLayout);
        applyLoanButton = (CustomFontButton) findViewById(R.id.btnApplyForLoan);
        // Starts disabled with the inactive drawable until enableApplyButton runs after a
        // successful response.
        applyLoanButton.setEnabled(false);
        applyLoanButton.setBackground(ContextCompat.getDrawable(this,R.drawable.inactive_round_button_blue));
        applyLoanButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Only users with a debit card reach the new-transfer screen; the others get an
                // error dialog.
                if(ValidationUtils.hasDebitCard(AllMoneyTransfersActivity.this)){
                    Intent intent = new Intent(AllMoneyTransfersActivity.this,NewMoneyTransferActivity.class);
                    startActivityForResult(intent,801);
                }else{
                    showErrorDialog(AllMoneyTransfersActivity.this, null, getString(R.string.add_a_debit_card_to_apply_for_in_app_credit), getResources().getString(R.string.ok), null, null, false);
                    try {
                        JSONObject payload = new JSONObject();
                        payload.put("screen", TAG);
                        payload.put("action", "no_debit_card");
                    }catch (Exception e){
                    }
                }
            }
        });
        boolean showInAppLoans = prefs.getBoolean(PaymasterConstants.SHOW_LOANS,false);
        boolean showInAppCredit = prefs.getBoolean(PaymasterConstants.SHOW_INAPP_CREDIT_LOAN,false);
        setupList();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * With a network, queues the job and returns at once; the result arrives asynchronously in
     * onGetAllMoneyTransfersWebJobCompletedEvent. Offline, no event will come, so the spinners are
     * cleared here and a snackbar explains why.
     */
    private void loadTransfers(final boolean showProgress, final int page){
        if (isNetworkConnected()) {
            requestManager.addJobInBackground(new FetchMoneyTransfersJob(page));
            if(showProgress)
                showProgress();
        } else {
            dismissProgress();
            swipeRefreshLayout.setRefreshing(false);
            showSnackbar(transfersRecyclerView, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Exceptions from the transaction are printed and not rethrown, so a failed commit leaves the
     * container unchanged without crashing onCreate.
     */
    private void replaceFragment(Fragment fragment, int resNo, boolean addToBack, String tag) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(resNo, fragment);
            if(addToBack)
                transaction.addToBackStack(tag);
            else
                transaction.addToBackStack(null);
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupList(){
        transfersRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        transfersAdapter = new MoneyTransferAdapter(this, new ArrayList<MoneyTransfer>(), true);
        page = 0;
        transfersRecyclerView.setAdapter(transfersAdapter);

        transfersAdapter.setOnMoneyTransferClickListener(new MoneyTransferAdapter.MoneyTransferClickListener() {
            @Override
            public void onMoneyTransferClick(MoneyTransfer moneyTransfer) {
                Intent intent = new Intent(AllMoneyTransfersActivity.this,MoneyTransferDetailsActivity.class);
                // Hands the tapped transfer to the details screen as an extra under "DATA".
                intent.putExtra("DATA",moneyTransfer);
                startActivity(intent);
            }
        });

        transfersRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollVertically(1) is false at the bottom of the list or when it is too
                // short to scroll. onScrolled fires repeatedly, so the guard below stops duplicate
                // requests until the response clears loadingMore.
                if (!transfersRecyclerView.canScrollVertically(1)) {
                    if (!noMoreData && !loadingMore){ //Load more
                        // Online, page is incremented and loadingMore set, so the response is
                        // appended; for example, after page 2 the request is for page 3. Offline,
                        // loadingMore stays false and page is unchanged, so the next scroll
                        // retries the same page.
                        loadingMore = isNetworkConnected();
                        loadTransfers(true, loadingMore ? ++page : page);
                    }
                }
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {
                // Refresh is the only path that clears noMoreData, reopening paging after the last
                // page was reached.
                noMoreData = false;
                page = 0;
                transfersAdapter.clearItems();
                loadTransfers(false,page);
            }
        });
        // Initial load of page 0 with a progress spinner.
        loadTransfers(true,page);
    }

    @Subscribe
    public void onGetAllMoneyTransfersWebJobCompletedEvent(final TitledList response) {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                dismissProgress();
                swipeRefreshLayout.setRefreshing(false);
                // The title is compared case-insensitively with the success constant; any other
                // title counts as a failure and shows the empty layout.
                if (response.getTitle().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                    // The page size is taken as 10. A page of 7 items ends paging. A full page of
                    // 10 allows another request, which may return 0 items and only then set
                    // noMoreData.
                    if(response.getItems().size() < 10){
                        noMoreData = true;
                    }
                    // A load-more response is appended; a reload or refresh response replaces the
                    // adapter contents.
                    if (loadingMore){
                        transfersAdapter.addItems(response.getItems());
                    }else {
                        transfersAdapter.setItems(response.getItems());
                    }
                    transfersAdapter.notifyDataSetChanged();
                    enableApplyButton(response.getItems());
                    // Visibility depends on the adapter's total count, so an empty appended page
                    // still leaves earlier items visible.
                    emptyLayout.setVisibility(transfersAdapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
                }else{
                    emptyLayout.setVisibility(View.VISIBLE);
                }
                // Reset on both success and failure so that a later scroll can request again.
                loadingMore = false;
            }
        });
    }

    @Override public void onStart() {
        super.onStart();
    }
    @Override public void onStop() {
        super.onStop();
    }

    @Override
    public void onNotificationReceived() {

        // Stored notifications are one string separated by "\n \n"; for example, "a\n \nb" counts
        // as 2.
        String totalNotificationString = prefs.getString("in_app_notifications", "");
        int notificationsCount =0;
        // The length check keeps an empty string at 0, because split would return one empty
        // element and count 1.
        if (totalNotificationString.length() > 0) {
            notificationsCount = totalNotificationString.split("\n \n").length;
        }

        if(drawerView!=null) {
            // Replaces the drawer row at the fixed notification position so the new count is
            // shown.
            drawerView.removeView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, notificationsCount));
        }
    }
}
