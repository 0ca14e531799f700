/*
 * Shows a pick-one list selected by the launching intent's integer extra "REQUEST_CODE" and
 * returns the picked value through setResult before finishing. Codes 29 and 45 build a fixed list
 * right away. Codes 30, 31 and 35 queue a background job through requestManager, and the list
 * appears when the job's result reaches one of the three @Subscribe methods. Each pick returns the
 * launching intent itself with a "VALUE" extra added. A local broadcast receiver shows in-app
 * banners for pushes, and onNotificationReceived refreshes the drawer's notification count.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;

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
import com.zenvinix.mobile.podibusiness.adapter.ChoiceAdapter;
import com.zenvinix.mobile.podibusiness.adapter.ItemListAdapter;
import com.zenvinix.mobile.podibusiness.adapter.TextListAdapter;
import com.zenvinix.mobile.podibusiness.adapter.UpdateListAdapter;
import com.zenvinix.mobile.podibusiness.api.LoadMoneyTransferReasonsJob;
import com.zenvinix.mobile.podibusiness.api.VehicleCategoriesRequest;
import com.zenvinix.mobile.podibusiness.api.VehicleUsageTask;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.data.SerializableNamedChoiceList;
import com.zenvinix.mobile.podibusiness.data.SerializableNamedItems;
import com.zenvinix.mobile.podibusiness.data.NamedMethodList;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.model.Address;
import com.zenvinix.mobile.podibusiness.model.ChoiceItem;
import com.zenvinix.mobile.podibusiness.model.LookupEntry;
import com.zenvinix.mobile.podibusiness.model.LookupItem;
import com.zenvinix.mobile.podibusiness.model.SelectableItem;
import com.zenvinix.mobile.podibusiness.model.ValueHolder;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import inapp.notification.banner.NotificationHelper;

public class UpdateWithListActivity extends BaseActivity implements DrawerMenuFragment.DrawerMenuListener, BaseActivity.DrawerListener {
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerFragment;
    private UpdateListAdapter listAdapter;
    private RecyclerView recyclerView;
    private CustomFontTextView titleView;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Backing list for the fixed lists of codes 29 and 45. onCreate fills it and hands it to
     * listAdapter; for the job-driven codes it stays empty.
     */
    ArrayList<SelectableItem> items = new ArrayList<>();
    private ItemListAdapter vehicleUsageAdapter;
    private TextListAdapter vehicleCategoryAdapter;
    private ChoiceAdapter moneyTransferAdapter;

    /**
     * Cleared by the receiver when a push of type 9 arrives.
     */
    private int badgeCount;
    /**
     * Handles the local broadcasts registered in onCreate. The payload under "push_intent_data"
     * decides the banner text: a ValueHolder shows its value, and an Address shows its street. Any
     * other type, or a missing payload, shows no banner. The banner is anchored to recyclerView
     * and tinted blue before show().
     */
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing push type reads as 0, so only an explicit 9 clears badgeCount.
            int pushType = intent.getIntExtra(PaymasterConstants.PUSH_TYPE, 0);
            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {
                if (intent.getSerializableExtra("push_intent_data") instanceof ValueHolder) {
                    ValueHolder status = (ValueHolder) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    NotificationHelper.showNotification(recyclerView, UpdateWithListActivity.this, NotificationHelper.DEFAULT_TYPE, status.getValue(), NotificationHelper.DEFAULT_DURATION);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.color_blue));
                    NotificationHelper.getInstance().show();
                } else if (intent.getSerializableExtra("push_intent_data") instanceof Address) {
                    Address address = (Address) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    NotificationHelper.showNotification(recyclerView, UpdateWithListActivity.this, NotificationHelper.DEFAULT_TYPE, address.getStreet(), NotificationHelper.DEFAULT_DURATION);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.color_blue));
                    NotificationHelper.getInstance().show();
                }

            }
            if (pushType == 9) {
                badgeCount = 0;
            }
        }
    };

    /**
     * Queues the money-transfer-reasons job. onGetMoneyTransferReasonWebJob dismisses the progress
     * shown here. When offline, no job runs and a snackbar shows instead.
     */
    private void loadMoneyTransferReasons() {
        if (isNetworkConnected()) {
            showProgress();
            requestManager.addJobInBackground(new LoadMoneyTransferReasonsJob());
        } else {
            dismissProgress();
            showSnackbar(recyclerView, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Same flow as loadMoneyTransferReasons. The result arrives in
     * onGetVehicleCategoriesWebJobCompletedEvent.
     */
    private void loadVehicleCategories() {
        if (isNetworkConnected()) {
            showProgress();
            requestManager.addJobInBackground(new VehicleCategoriesRequest());
        } else {
            dismissProgress();
            showSnackbar(recyclerView, getString(R.string.no_internet_connetion));
        }
    }

    private void loadVehicleUsages() {
        if (isNetworkConnected()) {
            showProgress();
            // getExtras() is non-null here because onCreate checks it before calling. A missing
            // "categoryId" key reads as 0 and is still sent to the job.
            int categoryId = getIntent().getExtras().getInt("categoryId");
            requestManager.addJobInBackground(new VehicleUsageTask(categoryId));
        } else {
            dismissProgress();
            showSnackbar(recyclerView, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Replaces whatever sits in viewId with fragment. Every call adds the transaction to the back
     * stack; addToBackStack only decides whether tag names that entry. Failures, such as
     * committing after state is saved, are printed and swallowed.
     */
    private void showFragment(Fragment fragment, int viewId, boolean addToBackStack, String tag) {
        try {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(viewId, fragment);
            if (addToBackStack) {
                transaction.addToBackStack(tag);
            } else {
                transaction.addToBackStack(null);
            }
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finishes without calling setResult, so the caller receives RESULT_CANCELED and no "VALUE".
     */
    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void closeDrawer(boolean animate) {

    }

    @Override
    public void onMenuClicked() {
        // Opens the drawer attached to the right edge of drawerLayout.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Finishes instead of popping the back stack, so the drawer fragment's back-stack entry never
     * blocks leaving. No result is set, so the caller sees a cancel.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_with_list);
        // Registered here and unregistered in onDestroy. This means banners can still show while
        // the activity is stopped but not yet destroyed.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter(PaymasterConstants.NOTIFICATED_RECIEVED));

        recyclerView = (RecyclerView) findViewById(R.id.rvPolicies);
        drawerView = (PlaceHolderView) findViewById(R.id.drawerView);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        titleView = (CustomFontTextView) findViewById(R.id.title_tv);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);

        // The menu fragment goes into container_view through showFragment, so it also lands on the
        // back stack.
        drawerFragment = DrawerMenuFragment.newInstance(true, false);
        showFragment(drawerFragment, R.id.container_view, false, "drawer_menu_fragment");

        setupDrawer(drawerView, drawerLayout);

        // Code 29: four honorifics that all share id 1. Only the label is returned, so the shared
        // id does not affect the result.
        if (getIntent().getExtras() != null && getIntent().getExtras().getInt("REQUEST_CODE") == 29) {
            titleView.setText("Select Title");
            SelectableItem item1 = new SelectableItem(1, "Mr");
            items.add(item1);
            item1 = new SelectableItem(1, "Ms");
            items.add(item1);
            item1 = new SelectableItem(1, "Mrs");
            items.add(item1);
            item1 = new SelectableItem(1, "Rev");
            items.add(item1);

            recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            // The adapter starts empty and receives its items only after its listener is set
            // below.
            listAdapter = new UpdateListAdapter(this, new ArrayList<SelectableItem>());
            recyclerView.setAdapter(listAdapter);
            listAdapter.setListener(new UpdateListAdapter.UpdateItemListener() {
                @Override
                public void onItemClick(SelectableItem item) {
                    // Reuses the launching intent as the result. Its extras, including
                    // REQUEST_CODE, travel back alongside the label stored under "VALUE".
                    Intent data = getIntent();
                    data.putExtra("VALUE", item.getLabel());
                    setResult(RESULT_OK, data);
                    finish();

                }
            });
            listAdapter.updateItems(items);
            listAdapter.notifyDataSetChanged();
        }

        // A separate if, not an else of the code-29 branch. A code-29 intent therefore also tests
        // every condition of this chain, and it matches none of them.
        if (getIntent().getExtras() != null && getIntent().getExtras().getInt("REQUEST_CODE") == 45) {
            titleView.setText(getResources().getString(R.string.select_a_district));
            SelectableItem item1 = new SelectableItem(1, "Jaffna");
            items.add(item1);
            item1 = new SelectableItem(2, "Kilinochchi");
            items.add(item1);
            item1 = new SelectableItem(3, "Mannar");
            items.add(item1);
            item1 = new SelectableItem(4, "Mullaitivu");
            items.add(item1);
            item1 = new SelectableItem(5, "Vavuniya");
            items.add(item1);
            item1 = new SelectableItem(6, "Puttalam");
            items.add(item1);
            item1 = new SelectableItem(7, "Kurunegala");
            items.add(item1);
            item1 = new SelectableItem(8, "Gampaha");
            items.add(item1);
            item1 = new SelectableItem(9, "Colombo");
            items.add(item1);
            item1 = new SelectableItem(10, "Kalutara");
            items.add(item1);
            item1 = new SelectableItem(11, "Anuradhapura");
            items.add(item1);
            item1 = new SelectableItem(12, "Polonnaruwa");
            items.add(item1);
            item1 = new SelectableItem(13, "Matale");
            items.add(item1);
            item1 = new SelectableItem(14, "Kandy");
            items.add(item1);
            item1 = new SelectableItem(15, "Nuwara Eliya");
            items.add(item1);
            item1 = new SelectableItem(16, "Kegalle");
            items.add(item1);
            item1 = new SelectableItem(17, "Ratnapura");
            items.add(item1);
            item1 = new SelectableItem(11, "Trincomalee");
            items.add(item1);
            item1 = new SelectableItem(12, "Batticaloa");
            items.add(item1);
            item1 = new SelectableItem(13, "Ampara");
            items.add(item1);
            item1 = new SelectableItem(14, "Badulla");
            items.add(item1);
            item1 = new SelectableItem(15, "Monaragala");
            items.add(item1);
            item1 = new SelectableItem(16, "Hambantota");
            items.add(item1);
            item1 = new SelectableItem(17, "Matara");
            items.add(item1);
            item1 = new SelectableItem(17, "Galle");
            items.add(item1);
            // Orders by label alone, so ids do not affect position. For example, "Ampara" sorts
            // first and "Vavuniya" last. compareTo is case-sensitive, and every label here starts
            // with a capital letter.
            Collections.sort(items, new Comparator<SelectableItem>() {
                @Override
                public int compare(SelectableItem s1, SelectableItem s2) {
                    return s1.getLabel().compareTo(s2.getLabel());
                }
            });

            recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            listAdapter = new UpdateListAdapter(this, new ArrayList<SelectableItem>());
            recyclerView.setAdapter(listAdapter);
            listAdapter.setListener(new UpdateListAdapter.UpdateItemListener() {
                @Override
                public void onItemClick(SelectableItem item) {
                    Intent data = getIntent();
                    data.putExtra("VALUE", item.getLabel());
                    setResult(RESULT_OK, data);
                    finish();

                }
            });
            // updateItems hands over the sorted list, and notifyDataSetChanged then redraws the
            // rows.
            listAdapter.updateItems(items);
            listAdapter.notifyDataSetChanged();
        } else if (getIntent().getExtras() != null && getIntent().getExtras().getInt("REQUEST_CODE") == 30) {
            titleView.setText(getResources().getString(R.string.select_vehicle_category));
            loadVehicleCategories();
        } else if (getIntent().getExtras() != null && getIntent().getExtras().getInt("REQUEST_CODE") == 31) {
            titleView.setText(getResources().getString(R.string.select_vehicle_usage));
            loadVehicleUsages();
        } else if (getIntent().getExtras() != null && getIntent().getExtras().getInt("REQUEST_CODE") == 35) {
            loadMoneyTransferReasons();
        }

    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate. If left registered, LocalBroadcastManager would
        // keep referencing this activity through the inner receiver after it is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        super.onDestroy();
    }

    /**
     * Handles the result of LoadMoneyTransferReasonsJob. EventBus routes events by parameter type,
     * so any posted SerializableNamedItems lands here. The UI work is moved to the main thread
     * because delivery may happen on the posting job's thread. Only a name equal to SUCCESS
     * (ignoring case) fills the list. Any other name just dismisses progress, without the error
     * dialog the vehicle handlers show.
     */
    @Subscribe
    public void onGetMoneyTransferReasonWebJob(SerializableNamedItems event) {
        final SerializableNamedItems getResidentialOptionsWebJobCompletedEvent = event;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                if (getResidentialOptionsWebJobCompletedEvent.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                    recyclerView.setLayoutManager(new LinearLayoutManager(UpdateWithListActivity.this, LinearLayoutManager.VERTICAL, false));
                    // Created empty and filled by setItems below, after the listener is set. The
                    // tapped ChoiceItem itself goes back under "VALUE".
                    moneyTransferAdapter = new ChoiceAdapter(UpdateWithListActivity.this, new ArrayList<ChoiceItem>());
                    recyclerView.setAdapter(moneyTransferAdapter);
                    moneyTransferAdapter.setListener(new ChoiceAdapter.OnChoiceClickListener() {
                        @Override
                        public void onChoiceClick(ChoiceItem choice) {
                            Intent data = getIntent();
                            data.putExtra("VALUE", choice);
                            setResult(RESULT_OK, data);
                            finish();
                        }
                    });
                    moneyTransferAdapter.setItems(event.getItems());
                    moneyTransferAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Handles VehicleCategoriesRequest's result for code 30. TextListAdapter takes the event's
     * list directly, and a tapped LookupItem is returned under "VALUE". A non-SUCCESS name shows
     * the default error dialog and leaves the screen without rows.
     */
    @Subscribe
    public void onGetVehicleCategoriesWebJobCompletedEvent(SerializableNamedChoiceList event) {
        final SerializableNamedChoiceList getVehicleCategoriesWebJobCompletedEvent = event;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                if (getVehicleCategoriesWebJobCompletedEvent.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                    recyclerView.setLayoutManager(new LinearLayoutManager(UpdateWithListActivity.this, LinearLayoutManager.VERTICAL, false));
                    vehicleCategoryAdapter = new TextListAdapter(UpdateWithListActivity.this, getVehicleCategoriesWebJobCompletedEvent.getItems());
                    recyclerView.setAdapter(vehicleCategoryAdapter);
                    vehicleCategoryAdapter.setListener(new TextListAdapter.TextItemClickListener() {
                        @Override
                        public void onItemClick(LookupItem item) {
                            Intent data = getIntent();
                            data.putExtra("VALUE", item);
                            setResult(RESULT_OK, data);
                            finish();
                        }
                    });
                    vehicleCategoryAdapter.notifyDataSetChanged();
                } else {
                    showErrorDialog(UpdateWithListActivity.this, "", getResources().getString(R.string.default_error_message), getResources().getString(R.string.ok), "", null, false);
                }

            }
        });
    }

    /**
     * Handles VehicleUsageTask's result for code 31. It follows the category handler's steps, but
     * with ItemListAdapter and a returned LookupEntry.
     */
    @Subscribe
    public void onGetVehicleUsageWebJobCompletedEvent(NamedMethodList event) {
        final NamedMethodList getVehicleCategoriesWebJobCompletedEvent = event;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                if (getVehicleCategoriesWebJobCompletedEvent.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                    recyclerView.setLayoutManager(new LinearLayoutManager(UpdateWithListActivity.this, LinearLayoutManager.VERTICAL, false));
                    vehicleUsageAdapter = new ItemListAdapter(UpdateWithListActivity.this, event.getItems());
                    recyclerView.setAdapter(vehicleUsageAdapter);
                    vehicleUsageAdapter.setListener(new ItemListAdapter.ItemClickListener() {
                        @Override
                        public void onItemClick(LookupEntry item) {
                            Intent data = getIntent();
                            data.putExtra("VALUE", item);
                            setResult(RESULT_OK, data);
                            finish();
                        }
                    });
                    vehicleUsageAdapter.notifyDataSetChanged();
                } else {
                    showErrorDialog(UpdateWithListActivity.this, "", getResources().getString(R.string.default_error_message), getResources().getString(R.string.ok), "", null, false);
                }

            }
        });
    }


    /**
     * Subscribers are active only between onStart and onStop, so the three handlers run only while
     * the activity is started. Registering the same object twice makes EventBus throw.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
            // registration failures are ignored
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Rebuilds the drawer's notification row from the text under "in_app_notifications". Entries
     * are split on a newline, a space and another newline, so "a\n \nb" counts 2. An empty string
     * counts 0 without splitting, because splitting "" would still give one element.
     */
    @Override
    public void onNotificationReceived() {

        final String notificationString = prefs.getString("in_app_notifications", "");
        int notificationCount = 0;
        if (notificationString.length() > 0) {
            final String[] notifications = notificationString.split("\n \n");
            notificationCount = notifications.length;
        }
        if (drawerView != null) {
            // Removing before adding keeps a single notification row at that position instead of
            // stacking a new one on each call.
            drawerView.removeView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(UpdateWithListActivity.this, 8, UpdateWithListActivity.this, notificationCount));
        }
    }

}
