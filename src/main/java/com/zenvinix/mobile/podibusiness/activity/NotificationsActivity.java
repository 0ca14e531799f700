/*
 * Shows a paged, searchable list of notifications in a RecyclerView, with a drawer menu that opens
 * from the right. loadNotifications rebuilds the drawer's notification item and queues a
 * GetNotificationsJob in the background. The result comes back as a NamedArray event, which
 * appends items to the adapter and sets allLoaded when a page holds fewer than 10 entries.
 * Scrolling to the bottom asks for the next page, and each edit of the search field clears the
 * list and restarts at page 0. Results are only received between onStart and onStop, while push
 * banners are received from onCreate until onDestroy.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.adapter.NotificationAdapter;
import com.zenvinix.mobile.podibusiness.api.GetNotificationsJob;
import com.zenvinix.mobile.podibusiness.data.NamedArray;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.model.Address;
import com.zenvinix.mobile.podibusiness.model.ValueHolder;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;
import inapp.notification.banner.NotificationHelper;

public class NotificationsActivity extends BaseActivity implements DrawerMenuFragment.DrawerMenuListener {

    private static String TAG = NotificationsActivity.class.getSimpleName();
    private RecyclerView recyclerView;
    private DrawerMenuFragment drawerFragment;
    private NotificationAdapter notificationsAdapter;
    /**
     * Set only when a page returns fewer than 10 items, and cleared only by a reload with
     * deleteBefore; while it is true, the scroll listener stops asking for pages.
     */
    private boolean allLoaded;
    /**
     * Index of the last requested page. The scroll listener raises it only when online, and a
     * deleteBefore reload sets it back to 0.
     */
    private int pageNumber;
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private ProgressDialog progressDialog;

    /**
     * Even when isBackStackEnabled is false, the transaction still goes on the back stack, just
     * without a name. Any exception from the commit is printed and swallowed.
     */
    private void replaceFragment(Fragment fragment, int containerView, boolean isBackStackEnabled, String tag) {
        try {
            FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
            fragTransaction.replace(containerView, fragment);
            if (isBackStackEnabled) {
                fragTransaction.addToBackStack(tag);
            } else {
                fragTransaction.addToBackStack(null);
            }
            fragTransaction.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void loadNotifications(boolean deleteBefore, int page, String str, boolean isSearch) {
        // The key is removed and committed before it is read, so the read below returns the empty
        // default and the drawer item is built with a count of 0.
        prefsEditor.remove("in_app_notifications");
        prefsEditor.commit();
        String notifications = prefs.getString("in_app_notifications", "");
        int splitLength = 0;
        if (notifications.length() > 0) {
            // Counts entries separated by a blank-space line, so "a\n \nb" gives 2.
            splitLength = notifications.split("\n \n").length;
        }

        // prefs is rebound to the PAYMASTER_SHARED_PREF file before the role check. The read above
        // used whatever prefs held before this line.
        prefs = this.getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

        if (drawerView != null) {
            // Merchants have the notification item at DRAWER_NOTIFICATION_POSITION, and every
            // other role has it two slots earlier. The old item is removed and a new one is
            // inserted at the same index.
            if (prefs.getString(PaymasterConstants.USER_ROLE, "").equalsIgnoreCase(PaymasterConstants.PM_MERCHANT)) {
                drawerView.removeView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION);
                drawerView.addView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, splitLength));
            } else {
                drawerView.removeView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION - 2);
                drawerView.addView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION - 2, new DrawerNotificationItem(this, 8, this, splitLength));
            }
        }

        if (isNetworkConnected()) {
            // A full reload resets paging and forces the request to page 0, whatever page was
            // passed in.
            if (deleteBefore) {
                allLoaded = false;
                notificationsAdapter.clearItems();
                page = 0;
                pageNumber = 0;
            }
            // The spinner is skipped only when both deleteBefore and isSearch are true, as for
            // the search watcher, so typing shows no spinner.
            if (!deleteBefore || !isSearch) {
                showProgress();
            }
            // The job reports back through EventBus to
            // onRetrieveNotificationsWebJobCompletedEvent.
            requestManager.addJobInBackground(new GetNotificationsJob(page, str));

        } else {
            // Offline, nothing is requested and, even on a full reload, the current items stay in
            // place.
            showSnackbar(recyclerView, getString(R.string.no_internet_connetion));
        }
    }

    private void addScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollVertically(1) is false once the list is at its bottom, and every scroll
                // event there while allLoaded is false issues a request. Because of the
                // pre-increment, a pageNumber of 0 requests page 1 when online. Offline, the
                // unchanged pageNumber is passed and loadNotifications only shows the snackbar.
                // The current search text is passed so paging continues the same query.
                if (!NotificationsActivity.this.recyclerView.canScrollVertically(1) && !allLoaded) {
                    loadNotifications(false, isNetworkConnected() ? ++pageNumber : pageNumber, ((EditText) findViewById(R.id.search)).getText().toString(), false);
                }
            }
        });
    }

    /**
     * Any exception from show() is printed and ignored.
     */
    protected void showProgress() {
        try {
            if (progressDialog != null) {
                progressDialog.show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onMenuClicked() {
        // Opens from the right edge, the same edge the drawer listener closes.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onBackPressed() {
        // Finishes the activity directly instead of popping the drawer fragment from the back
        // stack.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        // The dialog is not cancelable, so the spinner stays until hideProgress runs when a result
        // event arrives.
        progressDialog = new ProgressDialog(this, R.style.ProgreesTheme);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setProgress(0);

        drawerFragment = DrawerMenuFragment.newInstance(false, false);

        replaceFragment(drawerFragment, R.id.container_view, false, "drawer_menu_fragment");

        setupDrawer(drawerView, drawerLayout);

        final EditText searchField = findViewById(R.id.search);

        searchField.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                // Each text change clears the list and requests page 0 for the current text.
                // Because deleteBefore and isSearch are both true, no spinner is shown.
                loadNotifications(true, 0, searchField.getText() != null ? searchField.getText().toString() : "", true);
            }
        });

        setDrawerListener(new BaseActivity.DrawerListener() {
            @Override
            public void closeDrawer(boolean animate) {
                drawerLayout.closeDrawer(Gravity.RIGHT, animate);
            }
        });

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The language is read from the SELECTED_LANGUAGE key, falling back to 0x0f when it is
        // unset.
        notificationsAdapter = new NotificationAdapter(this, prefs.getInt("SELECTED_LANGUAGE", 0x0f));
        notificationsAdapter.setListener(new NotificationAdapter.NotificationClickListener() {
            @Override
            public void onItemClick(JSONObject object) {
                Intent intent = new Intent(NotificationsActivity.this, NotificationDetailsActivity.class);
                // The tapped item's JSON is handed to the details screen as a string in the DATA
                // extra.
                intent.putExtra("DATA", object.toString());
                NotificationsActivity.this.startActivity(intent);
                try {
                    JSONObject params = new JSONObject();
                    params.put("screen", "ManageCards");
                    if (object.has("messageEn") && object.isNull("messageEn")) {
                        params.put("message", object.getString("messageEn"));
                    }
                } catch (Exception e) {
                }

            }
        });
        recyclerView.setAdapter(notificationsAdapter);
        addScrollListener();

        // Initial load of the first page with no filter, shown with the spinner.
        loadNotifications(false, pageNumber, "", false);
        // Registered here and unregistered in onDestroy, so banners still arrive while the
        // activity is stopped.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter(PaymasterConstants.NOTIFICATED_RECIEVED));
    }

    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int type = intent.getIntExtra(PaymasterConstants.PUSH_TYPE, 0);
            // Broadcasts without extras or without a push_intent_data payload are ignored.
            if (intent.getExtras() == null || intent.getSerializableExtra("push_intent_data") == null) {
                return;
            }
            // A ValueHolder payload shows its value and an Address payload shows its street. Any
            // other payload type shows nothing. Both banners are tinted with color_blue before
            // they are shown.
            if (intent.getSerializableExtra("push_intent_data") instanceof ValueHolder) {
                ValueHolder IDNumberValueHolder = (ValueHolder) intent.getSerializableExtra("push_intent_data");
                NotificationHelper.getInstance();
                NotificationHelper.showNotification(recyclerView, NotificationsActivity.this, NotificationHelper.DEFAULT_TYPE, IDNumberValueHolder.getValue(), NotificationHelper.DEFAULT_DURATION);
                NotificationHelper.getInstance().getView().setBackgroundColor(NotificationsActivity.this.getResources().getColor(R.color.color_blue));
                NotificationHelper.getInstance().show();
            } else if (intent.getSerializableExtra("push_intent_data") instanceof Address) {
                Address address = (Address) intent.getSerializableExtra("push_intent_data");
                NotificationHelper.getInstance();
                NotificationHelper.showNotification(recyclerView, NotificationsActivity.this, NotificationHelper.DEFAULT_TYPE, address.getStreet(), NotificationHelper.DEFAULT_DURATION);
                NotificationHelper.getInstance().getView().setBackgroundColor(NotificationsActivity.this.getResources().getColor(R.color.color_blue));
                NotificationHelper.getInstance().show();
            }
        }
    };

    @Override
    protected void onDestroy() {
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRetrieveNotificationsWebJobCompletedEvent(NamedArray namedArray) {
        // Every result, successful or not, dismisses the spinner.
        hideProgress();
        if (namedArray.getName() != null && namedArray.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            recyclerView.setVisibility(View.VISIBLE);
            // Page size is 10, so a page of 7 marks the end of the list. A full page of 10 lets
            // scrolling request one more page, and if that page comes back empty it sets
            // allLoaded.
            if (namedArray.getArray().length() < 10) {
                allLoaded = true;
            }
            for (int i = 0; i < namedArray.getArray().length(); i++) {
                try {
                    // Elements that fail the cast or the lookup are skipped silently.
                    notificationsAdapter.addItem((JSONObject) namedArray.getArray().get(i));
                } catch (Exception e) {
                }
            }
            notificationsAdapter.refresh();
        } else {
            // On failure the list is hidden until a later request succeeds.
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // EventBus throws if this object is already registered, and any such throwable is
            // ignored here.
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
            // a failed registration is ignored
        }
    }

    @Override
    protected void onStop() {
        // Once unregistered, result events posted while the activity is stopped are not delivered
        // to this screen.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onNotificationReceived() {
        String notifications = prefs.getString("in_app_notifications", "");
        int splitLength = 0;
        if (notifications.length() > 0) {
            splitLength = notifications.split("\n \n").length;
        }

        if (drawerView != null) {
            if (prefs.getBoolean(PaymasterConstants.SHOW_LOANS, false)) {
                drawerView.removeView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION);
                drawerView.addView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, splitLength));
            } else {
                drawerView.removeView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION - 2);
                drawerView.addView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION - 2, new DrawerNotificationItem(this, 8, this, splitLength));
            }
        }
    }
}
