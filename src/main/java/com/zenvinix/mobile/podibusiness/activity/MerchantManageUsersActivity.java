/*
 * Shows a merchant's registered users in a paged, searchable list, and also works as a picker when
 * opened with the FROM_FILTER extra. Every load goes through loadUsers, which queues a
 * RegisteredUsersRequest in the background. The result comes back on the EventBus as a
 * SerializableRecordList and is either appended to or set on the adapter, depending on
 * loadingMore. Search typing, swipe refresh, scroll paging, push broadcasts and returning child
 * screens all share pageNumber, lastPageReached and loadingMore, and each fresh load first resets
 * pageNumber to 0 and lastPageReached to false. EventBus registration spans onStart to onStop, so
 * results arrive only while the screen is started.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.adapter.MerchantUserAdapter;
import com.zenvinix.mobile.podibusiness.api.RegisteredUsersRequest;
import com.zenvinix.mobile.podibusiness.custom.CustomFontButton;
import com.zenvinix.mobile.podibusiness.data.SerializableRecordList;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.model.Address;
import com.zenvinix.mobile.podibusiness.model.UserProfile;
import com.zenvinix.mobile.podibusiness.model.ValueHolder;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.rengwuxian.materialedittext.MaterialAutoCompleteTextView;
import inapp.notification.banner.NotificationHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;

public class MerchantManageUsersActivity extends BaseActivity implements DrawerMenuFragment.DrawerMenuListener, BaseActivity.DrawerListener {
    private static final String TAG = MerchantManageUsersActivity.class.getSimpleName();

    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerFragment;
    private RecyclerView usersList;
    private LinearLayout emptyLayout;
    private CustomFontButton applyLoanButton;
    private MaterialAutoCompleteTextView searchInput;
    /**
     * Zero-based page index sent with each request; scroll paging increments it before requesting,
     * and every reset puts it back to 0.
     */
    private int pageNumber;
    /**
     * Set when a page returns fewer than 10 items; while it is true, reaching the bottom requests
     * nothing more.
     */
    private boolean lastPageReached;
    /**
     * True only while a scroll-triggered page is in flight; it makes that result be appended
     * rather than replace the list, and it blocks further scroll requests until the result handler
     * clears it.
     */
    private boolean loadingMore;
    private MerchantUserAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * True when the screen was opened to pick a user: the add button is hidden and a tap returns
     * the user instead of opening its profile.
     */
    private boolean fromFilter=false;

    /**
     * Enables the add-user button and gives it the active background; called at the end of
     * onCreate and after every successful load.
     */
    private void activateApplyButton() {

        applyLoanButton.setEnabled(true);
        applyLoanButton.setBackground(ContextCompat.getDrawable(MerchantManageUsersActivity.this,
                R.drawable.round_button_blue));


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merchant_user_management);
        // Registered here and unregistered in onDestroy, so push broadcasts reach this screen for
        // its whole lifetime, not only while it is visible.
        LocalBroadcastManager.getInstance(MerchantManageUsersActivity.this).registerReceiver(receiver, new IntentFilter(PaymasterConstants.NOTIFICATED_RECIEVED));
        emptyLayout=findViewById(R.id.emptyLl);
        searchInput=findViewById(R.id.search);
        // When the extra is absent, fromFilter keeps its false default, so a normal launch shows
        // the add button and opens profiles on tap.
        if(getIntent().hasExtra("FROM_FILTER"))
        {
            fromFilter=getIntent().getBooleanExtra("FROM_FILTER",false);
        }
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke starts a new search from page 0 with the full current text; the
                // adapter is cleared first so stale rows disappear while the request runs.
                lastPageReached = false;
                pageNumber = 0;
                adapter.clearItems();
                loadUsers(false,pageNumber,searchInput.getText().toString());

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        usersList = (RecyclerView) findViewById(R.id.loansRV);

        drawerView = (PlaceHolderView) findViewById(R.id.drawerView);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);


        drawerFragment = DrawerMenuFragment.newInstance(true, false);
        replaceFragment(drawerFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupDrawer(drawerView, drawerLayout);

        applyLoanButton = (CustomFontButton) findViewById(R.id.btnApplyForLoan);
        if(fromFilter)
        {
            applyLoanButton.setVisibility(View.GONE);
        }
        else
        {
            applyLoanButton.setVisibility(View.VISIBLE);
        }
        // Starts disabled with the inactive look, but activateApplyButton at the end of onCreate
        // enables it straight away.
        applyLoanButton.setEnabled(false);
        applyLoanButton.setBackground(ContextCompat.getDrawable(MerchantManageUsersActivity.this,
                R.drawable.inactive_round_button_blue));

        applyLoanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MerchantManageUsersActivity.this, MerchantAddNewUserActivity.class);
                // Request code 1; a RESULT_OK from the add-user screen reloads the list in
                // onActivityResult.
                startActivityForResult(intent, 1);
            }
        });

        prefs.getBoolean(PaymasterConstants.SHOW_LOANS,false);
        prefs.getBoolean(PaymasterConstants.SHOW_INAPP_CREDIT_LOAN,false);
        setupList();
        activateApplyButton();

    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {


            // Defaults to 0 when the extra is missing, so only broadcasts that carry type 9
            // trigger a reload.
            int pushtype = intent.getIntExtra(PaymasterConstants.PUSH_TYPE, 0);
            // The payload type decides the banner text: a ValueHolder shows its value and an
            // Address shows its street. Any other type shows no banner.
            if (intent.getExtras()!=null && intent.getSerializableExtra("push_intent_data")!=null){
                if(intent.getSerializableExtra("push_intent_data") instanceof ValueHolder)
                {

                    ValueHolder valueHolder =(ValueHolder) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    // The banner is anchored to the users list and turned blue before it is shown.
                    NotificationHelper.showNotification(usersList, MerchantManageUsersActivity.this, NotificationHelper.DEFAULT_TYPE,
                           valueHolder.getValue(), NotificationHelper.DEFAULT_DURATION);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.color_blue));
                    NotificationHelper.getInstance().show();
                }

                else if(intent.getSerializableExtra("push_intent_data") instanceof Address)
                {
                    Address address = (Address) intent.getSerializableExtra("push_intent_data");

                    NotificationHelper.getInstance();
                    NotificationHelper.showNotification(usersList, MerchantManageUsersActivity.this, NotificationHelper.DEFAULT_TYPE,
                            address.getStreet(), NotificationHelper.DEFAULT_DURATION);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.color_blue));
                    NotificationHelper.getInstance().show();
                }
            }
            // push type 9 reloads the user list
            if (pushtype == 9) {
                // Unlike search and swipe refresh, this does not clear the adapter; with
                // loadingMore false, the result still replaces the list.
                lastPageReached = false;
                pageNumber = 0;
                loadUsers(false, pageNumber, searchInput.getText().toString());
            }

        }
    };

    /**
     * When offline, it stops both spinners and shows a snackbar without sending anything. When
     * online, it queues the request and shows the blocking progress only when fromActivity is
     * true.
     */
    private void loadUsers(boolean fromActivity, int page, String searchSring) {
        if (!isNetworkConnected()) {
            dismissProgress();
            swipeRefresh.setRefreshing(false);
            showSnackbar(usersList, getString(R.string.no_internet_connetion));
        } else {
            requestManager.addJobInBackground(new RegisteredUsersRequest(page,searchSring));
            if (fromActivity) {
                showProgress();
            }
        }
    }

    /**
     * Both branches add the transaction to the back stack, named with backStackName only when
     * shouldBackStack is true. Any exception while building or committing it is printed and
     * swallowed.
     */
    private void replaceFragment(Fragment fragment, int containerRes, boolean shouldBackStack,
                                 String backStackName) {
        try {
            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(containerRes, fragment);
            if (shouldBackStack) {
                ft.addToBackStack(backStackName);
            } else {
                ft.addToBackStack(null);
            }
            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void setupList() {
        usersList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        adapter = new MerchantUserAdapter(MerchantManageUsersActivity.this, new ArrayList<UserProfile>(),true);
        pageNumber = 0;
        usersList.setAdapter(adapter);

        adapter.setOnMerchantClickListener(new MerchantUserAdapter.MerchantClickListener() {
            @Override
            public void onMerchantClick(UserProfile userProfile) {
                // In picker mode, the tapped user is returned as the DATA extra with RESULT_OK and
                // the screen closes. Otherwise the name, number, image URL and full profile go to
                // the profile screen under request code 2.
                if(!fromFilter) {
                    Intent intent = new Intent(MerchantManageUsersActivity.this, SubUserProfileActivity.class);
                    intent.putExtra("NAME", userProfile.getName());
                    intent.putExtra("PHONE_NUMBER", userProfile.getMobileNumber());
                    intent.putExtra("IMAGE", userProfile.getImageUrl());
                    intent.putExtra("DATA", userProfile);
                    Log.d(TAG, "ImageUrl: " + userProfile.getImageUrl());
                    startActivityForResult(intent, 2);
                }
                else
                {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("DATA",userProfile);
                    setResult(RESULT_OK,resultIntent);
                    finish();
                }

            }
        });
        usersList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Fires once the list can no longer scroll down. Example: page 0 returned 10
                // items, so reaching the end sets pageNumber to 1 and loadingMore to true. If page
                // 1 then returns 4 items, lastPageReached is set and later scrolls request
                // nothing.
                if (!usersList.canScrollVertically(1) && !lastPageReached && !loadingMore) {
                    if (isNetworkConnected()) {
                        loadingMore = true;
                        loadUsers(true, ++pageNumber,searchInput.getText().toString());
                    } else {
                        // Offline, this call only shows the no-connection snackbar; loadingMore
                        // stays false, so the next scroll tries again.
                        loadUsers(true, pageNumber,searchInput.getText().toString());
                    }
                }
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe refresh resets lastPageReached, so it can page past an end reached
                // earlier.
                lastPageReached = false;
                pageNumber = 0;
                adapter.clearItems();
                loadUsers(false, pageNumber,searchInput.getText().toString());
            }
        });

        // First load, page 0, with the blocking progress shown.
        loadUsers(true, pageNumber,searchInput.getText().toString());
    }

    @Subscribe
    public void onGetAddedSubUsersWebJobCompletedEvent(final SerializableRecordList regularCashBackList) {
        // The work is moved onto the UI thread because it touches views and the adapter.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                swipeRefresh.setRefreshing(false);
                // Only a name equal to SUCCESS, ignoring case, counts as a good page; anything
                // else shows the empty layout and leaves the adapter as it is.
                if (regularCashBackList.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                    // A page shorter than 10 items is taken as the last. A full page of exactly 10
                    // leaves paging open, so one more request may come back empty.
                    if (regularCashBackList.getItems().size() < 10) {
                        lastPageReached = true;
                    }
                    if (loadingMore) {
                        adapter.addItems(regularCashBackList.getItems());
                    } else {
                        adapter.setItems(regularCashBackList.getItems());
                    }
                    adapter.notifyDataSetChanged();
                    activateApplyButton();
                    if (adapter.getItemCount() > 0) {
                        emptyLayout.setVisibility(View.GONE);
                    } else {
                        emptyLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    emptyLayout.setVisibility(View.VISIBLE);

                }
                // Cleared after every result, success or not, so the next bottom scroll can
                // request again.
                loadingMore = false;


            }
        });
    }

    @Override
    public void onBackClicked() {
        // Both the drawer's back action and the system back button report RESULT_OK with no data,
        // so a picker caller gets no DATA extra.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void closeDrawer(boolean animate) {
    }

    @Override
    public void onMenuClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the add-user screen (1) or the profile screen (2) reloads
        // from page 0, with the blocking progress.
        if ((requestCode == 1
                || requestCode == 2)
                && resultCode == RESULT_OK) {
            lastPageReached = false;
            pageNumber = 0;
            loadUsers(true, pageNumber,searchInput.getText().toString());
        }

    }

    @Override
    public void onNotificationReceived() {
        int notify_count = 0;
        // The count comes from splitting the stored string on newline, space, newline: "a\n \nb"
        // gives 2. The length check matters because splitting "" yields one element, which would
        // count as 1.
        String notiStringFrmPrefs = prefs.getString("in_app_notifications", "");
        if (notiStringFrmPrefs.length() > 0) {
            String[] splitArray = notiStringFrmPrefs.split("\n \n");
            notify_count = splitArray.length;
        }
        if (drawerView != null) {
            // The notification item at its fixed drawer position is removed and re-added so the
            // drawer shows the new count.
            drawerView.removeView(PaymasterConstants.NOTIFICATION_ITEM_POSITION);
            drawerView.addView(PaymasterConstants.NOTIFICATION_ITEM_POSITION, new DrawerNotificationItem(this, 8, this, notify_count));
        }

    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(MerchantManageUsersActivity.this)
                .unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Any error from registering, such as a repeat registration, is ignored.
            EventBus.getDefault().register(this);
        } catch (Throwable ignored) {

        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }


    @Override
    public void onBackPressed() {

        setResult(RESULT_OK);
        finish();


    }
}
