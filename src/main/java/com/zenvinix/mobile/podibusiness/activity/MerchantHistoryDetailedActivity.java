/*
 * Shows a merchant's transaction history: two totals and a list, narrowed by a period tab and an
 * optional date range and sub-user. Requests start in loadHistory, which queues a
 * MerchantHistoryTask on requestManager; the answer comes back as a GeoEntry posted on EventBus
 * and is handled on the main thread by onMerchantTransactionStatsCompletedEvent. The fields
 * period, fromDate, toDate and selectedSubUser are shared state: the tabs, the date picker
 * callback and the sub-user result write them, and loadHistory and updateSearchButton read them.
 * The local broadcast receiver and the EventBus subscription are registered in onCreate and
 * released in onDestroy, so events reach the screen only between those two calls.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.adapter.MerchantHistoryAdapter;
import com.zenvinix.mobile.podibusiness.api.MerchantHistoryTask;
import com.zenvinix.mobile.podibusiness.custom.CustomFontButton;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.data.GeoEntry;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.model.Address;
import com.zenvinix.mobile.podibusiness.model.ItemGroup;
import com.zenvinix.mobile.podibusiness.model.UserProfile;
import com.zenvinix.mobile.podibusiness.model.ValueHolder;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import inapp.notification.banner.NotificationHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MerchantHistoryDetailedActivity extends BaseActivity implements DrawerMenuFragment.DrawerMenuListener,
        BaseActivity.DrawerListener, DatePickerDialog.OnDateSetListener {

    private final static String TAG = MerchantHistoryDetailedActivity.class.getSimpleName();
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerFragment;
    private TextView salesText, earnedText;
    private LinearLayout todayLine, monthLine, overallLine, emptyLayout;

    private RecyclerView loansRecyclerView;
    private MerchantHistoryAdapter adapter;
    /**
     * Null means no sub-user filter, in which case loadHistory sends an empty mobile number
     * instead.
     */
    private UserProfile selectedSubUser = null;
    private RelativeLayout filterButton, fromDateLayout, subUserLayout, toDateLayout;
    private CustomFontTextView fromDateText, subUserText, toDateText;
    private AppCompatImageView filterArrow;
    private LinearLayout filterSection;
    private CustomFontButton searchButton;
    private LinearLayout selectionLayout, dateFilterLayout;
    /**
     * Empty strings mean no date range; onDateSet fills them as year/MM/DD, and the tabs and
     * toggleFilterSection reset them to empty.
     */
    private String toDate = "", fromDate = "";
    /**
     * Both date rows share one onDateSet callback, so this flag, set by whichever row was tapped
     * before the dialog opens, decides which field the picked date fills.
     */
    private boolean selectingFromDate = true;
    /**
     * Set to 1, 2 or 3 by the rlDaily, rlMonthly and rlOverall handlers and passed unchanged to
     * MerchantHistoryTask by loadHistory.
     */
    private int period = 1;

    @Override
    public void onBackClicked() {
        // Back from the toolbar returns RESULT_OK, the same as the hardware back key in
        // onBackPressed.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void closeDrawer(boolean animate) {
    }

    @Override
    public void onMenuClicked() {
        // The drawer opens from the right edge, matching the Gravity.RIGHT side it was laid out
        // on.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reloads with period 1 whatever tab is showing; the period field itself is left as it
        // was, and the current dates and sub-user still apply.
        if (requestCode == 801 && resultCode == RESULT_OK) {
            loadHistory(false,1);
        }

        // Result of the sub-user picker started with request code 1230; without a DATA extra the
        // earlier selection is kept, but the search button state is still recomputed.
        if (requestCode == 1230 && resultCode == RESULT_OK) {
            if (data != null && data.hasExtra("DATA")) {
                selectedSubUser = (UserProfile) data.getSerializableExtra("DATA");
                subUserText.setText(selectedSubUser.getMobileNumber());
            }
            updateSearchButton();
        }

    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merchant_history_detailed);

        Log.d(TAG, "activity_merchant_history_detailed");
        // Matches the loadHistory(false,1) call at the end of onCreate, so the first request and
        // the field agree on the daily period.
        period = 1;

        // pushReceiver shows in-app banners and may trigger a reload; it is unregistered in
        // onDestroy.
        LocalBroadcastManager.getInstance(MerchantHistoryDetailedActivity.this).registerReceiver(pushReceiver,
                new IntentFilter(PaymasterConstants.NOTIFICATED_RECIEVED));
        // The EventBus subscription lasts from onCreate to onDestroy, so results that arrive while
        // the activity is stopped are still handled.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
            // Registration failures are ignored.
        }

        {
            filterButton = findViewById(R.id.rlFilterButton);
            filterArrow = findViewById(R.id.filterArrow);
            filterSection = findViewById(R.id.llFilterSection);
            selectionLayout = findViewById(R.id.llSelection);
            fromDateLayout = findViewById(R.id.rlFromDate);
            fromDateText = findViewById(R.id.tvFromDate);
            subUserLayout = findViewById(R.id.rlSubUser);
            subUserText = findViewById(R.id.tvSubUserName);
            toDateText = findViewById(R.id.tvToDate);
            toDateLayout = findViewById(R.id.rlToDate);
            searchButton = findViewById(R.id.btnSearch);
            dateFilterLayout = findViewById(R.id.llDateFilter);

            // The filter panel starts hidden; toggleFilterSection is the only code here that shows
            // it.
            filterSection.setVisibility(View.GONE);
            filterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleFilterSection();
                }
            });


            fromDateLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectingFromDate = true;
                    // The dialog opens on today's date, and setMaxDate(now) keeps any later day
                    // from being picked.
                    Calendar now = Calendar.getInstance();

                    DatePickerDialog dpd = DatePickerDialog.newInstance(
                            MerchantHistoryDetailedActivity.this,
                            now.get(Calendar.YEAR),
                            now.get(Calendar.MONTH),
                            now.get(Calendar.DAY_OF_MONTH)
                    );

                    dpd.setMaxDate(now);
                    dpd.setLocale(Locale.ENGLISH);
                    dpd.setCancelText(getResources().getString(R.string.cancel));
                    dpd.setAccentColor(getResources().getColor(R.color.color_blue));
                    dpd.showYearPickerFirst(true);
                    dpd.show(getSupportFragmentManager(), "Datepickerdialog");
                }
            });

            toDateLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same dialog setup as the from-date row; only the flag differs, which routes
                    // the result to toDate in onDateSet.
                    selectingFromDate = false;
                    Calendar now = Calendar.getInstance();

                    DatePickerDialog dpd = DatePickerDialog.newInstance(
                            MerchantHistoryDetailedActivity.this,
                            now.get(Calendar.YEAR),
                            now.get(Calendar.MONTH),
                            now.get(Calendar.DAY_OF_MONTH)
                    );

                    dpd.setMaxDate(now);
                    dpd.setLocale(Locale.ENGLISH);
                    dpd.setCancelText(getResources().getString(R.string.cancel));
                    dpd.setAccentColor(getResources().getColor(R.color.color_blue));
                    dpd.showYearPickerFirst(true);
                    dpd.show(getSupportFragmentManager(), "Datepickerdialog");
                }
            });

            subUserLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MerchantHistoryDetailedActivity.this, MerchantManageUsersActivity.class);
                    // The picker returns its choice through onActivityResult under request code
                    // 1230.
                    intent.putExtra("FROM_FILTER",true);
                    startActivityForResult(intent, 1230);
                 }
            });

            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "setOnClickListener: ");
                    // Search uses the current tab's period together with whatever dates and
                    // sub-user are held at that moment.
                    loadHistory(false,period);
                }
            });
        }

        emptyLayout = findViewById(R.id.emptyLl);
        salesText = findViewById(R.id.tvSalesLKR);
        earnedText = findViewById(R.id.tvEarnedLKR);

        todayLine = findViewById(R.id.today_line);
        monthLine = findViewById(R.id.month_line);
        overallLine = findViewById(R.id.overall_line);

        emptyLayout.setVisibility(View.GONE);

        loansRecyclerView = findViewById(R.id.loansRV);

        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        // The daily and monthly tabs clear the date range (but not the sub-user) before reloading,
        // and hide the date filter row, which only the overall tab shows.
        findViewById(R.id.rlDaily).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                period = 1;
                fromDate = ""; fromDateText.setText(fromDate);
                toDate = ""; toDateText.setText(toDate);
                loadHistory(false,period);
                overallLine.setVisibility(View.GONE);
                monthLine.setVisibility(View.GONE);
                todayLine.setVisibility(View.VISIBLE);
                dateFilterLayout.setVisibility(View.GONE);
            }
        });

        findViewById(R.id.rlMonthly).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                period = 2;
                fromDate = ""; fromDateText.setText(fromDate);
                toDate = ""; toDateText.setText(toDate);
                loadHistory(false,period);
                overallLine.setVisibility(View.GONE);
                todayLine.setVisibility(View.GONE);
                monthLine.setVisibility(View.VISIBLE);
                dateFilterLayout.setVisibility(View.GONE);
            }
        });

        findViewById(R.id.rlOverall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other tabs, overall keeps any dates already chosen, so they go into
                // this request.
                period = 3;
                loadHistory(false,period);
                overallLine.setVisibility(View.VISIBLE);
                todayLine.setVisibility(View.GONE);
                monthLine.setVisibility(View.GONE);
                dateFilterLayout.setVisibility(View.VISIBLE);
            }
        });

        // With shouldClear false, replaceFragment adds this transaction to the back stack without
        // a name.
        drawerFragment = DrawerMenuFragment.newInstance(true, false);
        replaceFragment(drawerFragment, R.id.container_view, false, "drawer_menu_fragment");

        setupDrawer(drawerView, drawerLayout);
        // The list gets its layout manager and an empty adapter before the first request, so the
        // view is ready before any result event arrives.
        setupRecyclerView();
        loadHistory(false,1);
        updateSearchButton();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(MerchantHistoryDetailedActivity.this).unregisterReceiver(pushReceiver);
        // Matches the EventBus registration in onCreate.
        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMerchantTransactionStatsCompletedEvent(GeoEntry event) {
        dismissProgress();
        if (event.getName() != null && event.getName().equalsIgnoreCase(
                PaymasterConstants.SUCCESS)) {
            salesText.setText(getResources().getString(R.string.lkr) +
                    String.format(Locale.ENGLISH, "%.2f", event.getLat()));
            earnedText.setText(getResources().getString(R.string.lkr) +
                    String.format(Locale.ENGLISH, "%.2f", event.getLng()));
            // A null list and an empty list both lead to a fresh empty adapter and the empty
            // layout; otherwise a new adapter is built for each response instead of reusing the
            // old one.
            if (event.getList() != null && event.getList().size() > 0) {
                adapter = new MerchantHistoryAdapter(MerchantHistoryDetailedActivity.this,
                        event.getList(), true);
                loansRecyclerView.setAdapter(adapter);
                adapter.refresh();
                emptyLayout.setVisibility(View.GONE);
            } else {
                loansRecyclerView.setAdapter(adapter = new MerchantHistoryAdapter(MerchantHistoryDetailedActivity.this, new ArrayList<ItemGroup>(), true));
                adapter.refresh();
                emptyLayout.setVisibility(View.VISIBLE);
            }
        } else if (event.getName() != null && event.getName().equalsIgnoreCase(
                PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
            openMaintenance();
        } else {
            loansRecyclerView.setAdapter(adapter = new MerchantHistoryAdapter(MerchantHistoryDetailedActivity.this, new ArrayList<ItemGroup>(), true));
            adapter.refresh();
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int monthOfYear,
                          int dayOfMonth) {

        if (selectingFromDate) {
            // The addition is done before the string concatenation, so monthOfYear 8 gives "9",
            // not "81".
            String month = monthOfYear+1 + "";
            if (monthOfYear+1 < 10)
                month = "0" + month;
            String day = dayOfMonth + "";
            if (dayOfMonth < 10)
                day = "0" + day;
            fromDate = year + "/" + month + "/" + day;
            fromDateText.setText(fromDate);
        }
        else {
            String month = monthOfYear+1 + "";
            if (monthOfYear+1 < 10)
                month = "0" + month;
            String day = dayOfMonth + "";
            if (dayOfMonth < 10)
                day = "0" + day;
            toDate = year + "/" + month + "/" + day;
            toDateText.setText(toDate);
        }

        updateSearchButton();
    }

    /**
     * shouldClear only decides whether the back stack entry gets a name; any exception thrown by
     * the transaction is printed and swallowed, so the drawer fragment may be missing without the
     * screen failing.
     */
    private void replaceFragment(final Fragment fragment, int containerViewId,
                                 boolean shouldClear, String name) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(containerViewId, fragment);
            if (shouldClear)
                fragmentTransaction.addToBackStack(name);
            else
                fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * silent only suppresses the progress indicator; every call in this class passes false. When
     * offline, no task is queued: progress is dismissed and a snackbar is shown instead.
     */
    private void loadHistory(boolean silent, int period) {
        if (isNetworkConnected()) {
            if (selectedSubUser != null) {
                // The sub-user is identified to the task by its mobile number.
                requestManager.addJobInBackground(new MerchantHistoryTask(period, fromDate, toDate, selectedSubUser.getMobileNumber()));
            }
            else
                requestManager.addJobInBackground(new MerchantHistoryTask(period, fromDate, toDate, ""));

            if (!silent)
                showProgress();
        } else {
            dismissProgress();
            showSnackbar(loansRecyclerView, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Vertical, non-reversed list with an empty adapter that stays in place until the first result
     * event replaces it.
     */
    private void setupRecyclerView() {
        loansRecyclerView.setLayoutManager(new LinearLayoutManager(MerchantHistoryDetailedActivity.this, LinearLayoutManager.VERTICAL, false));
        adapter = new MerchantHistoryAdapter(MerchantHistoryDetailedActivity.this, new ArrayList<ItemGroup>(),
                true);
        loansRecyclerView.setAdapter(adapter);
    }

    /**
     * Both opening and closing clear the sub-user and the date range. Only closing reloads, using
     * the current period with no filters; opening waits for the search button. The arrow icon
     * shows which state the panel is in.
     */
    public void toggleFilterSection() {
        selectedSubUser = null; subUserText.setText("");
        fromDate = ""; fromDateText.setText(fromDate);
        toDate = ""; toDateText.setText(toDate);
        if (filterSection.getVisibility() == View.VISIBLE) {
            filterSection.setVisibility(View.GONE);
            filterArrow.setImageResource(R.drawable.ic_arrow_down);
            selectionLayout.setVisibility(View.VISIBLE);
            loadHistory(false,period);
        } else {
            filterSection.setVisibility(View.VISIBLE);
            filterArrow.setImageResource(R.drawable.close_gray);
        }
        updateSearchButton();
    }

    /**
     * The condition comes down to: both dates non-empty, or a sub-user chosen; the middle clause
     * is already covered by the first. For example, a from date alone with no sub-user leaves the
     * button disabled and grey.
     */
    private void updateSearchButton () {
        if ((fromDate.length() > 0  && toDate.length() > 0) || (fromDate.length() > 0  && toDate.length() > 0 && selectedSubUser != null)|| selectedSubUser != null) {
            searchButton.setEnabled(true);
            searchButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
        } else {
            searchButton.setEnabled(false);
            searchButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        }
    }

    @Override
    public void onNotificationReceived() {
        // Stored notifications are joined with "\n \n", so "a\n \nb" counts as 2, and an empty
        // string counts as 0.
        String notiString = prefs.getString("in_app_notifications", "");
        int count = 0;
        if (notiString.length() > 0) {
            count = notiString.split("\n \n").length;
        }
        if (drawerView != null) {
            // Replaces the drawer entry at DRAWER_NOTIFICATION_POSITION-1 with a new item that
            // carries the updated count.
            drawerView.removeView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION-1);
            drawerView.addView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION-1, new DrawerNotificationItem(MerchantHistoryDetailedActivity.this, 8,this, count));
        }
    }

    private BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Defaults to 0 when the extra is absent, and that value triggers no reload.
            int pushType = intent.getIntExtra(PaymasterConstants.PUSH_TYPE, 0);
            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {
                // Only ValueHolder and Address payloads produce a banner, showing getValue and
                // getStreet respectively; any other payload type shows nothing.
                if (intent.getSerializableExtra("push_intent_data") instanceof ValueHolder) {
                    ValueHolder user = (ValueHolder) intent.getSerializableExtra("push_intent_data");

                    NotificationHelper.getInstance().showNotification(loansRecyclerView, MerchantHistoryDetailedActivity.this, NotificationHelper.DEFAULT_TYPE, user.getValue(), NotificationHelper.DEFAULT_DURATION);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.color_blue));
                    NotificationHelper.getInstance().show();
                }  else if (intent.getSerializableExtra("push_intent_data") instanceof Address) {
                    Address user = (Address) intent.getSerializableExtra("push_intent_data");

                    NotificationHelper.getInstance().showNotification(loansRecyclerView, MerchantHistoryDetailedActivity.this, NotificationHelper.DEFAULT_TYPE, user.getStreet(), NotificationHelper.DEFAULT_DURATION);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.color_blue));
                    NotificationHelper.getInstance().show();
                }
            }

            // Push type 9 reloads with period 1, whatever tab is selected and whether or not a
            // banner was shown.
            if (pushType == 9) {
                loadHistory(false, 1);
            }
        }
    };
}
