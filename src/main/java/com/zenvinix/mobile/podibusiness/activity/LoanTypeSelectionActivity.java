/*
 * Lets the user choose between two loan types, cashout (id 1) and in-app credit (id 2), in a
 * checkable list, and opens the matching application screen. onCreate sets each item's selected
 * flag from the launching intent and from preferences, takes the first selected item as the
 * current choice and hands the list to the adapter; after that, the adapter's click listener moves
 * the choice. EventBus events can swap the same RecyclerView to a vehicle-category or
 * vehicle-usage list, where a tap returns the item to the caller and finishes. A local broadcast
 * receiver that lives from onCreate to onDestroy shows push banners, and onNotificationReceived
 * refreshes the drawer's notification count.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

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
import com.zenvinix.mobile.podibusiness.adapter.CheckableListAdapter;
import com.zenvinix.mobile.podibusiness.adapter.ItemListAdapter;
import com.zenvinix.mobile.podibusiness.adapter.TextListAdapter;
import com.zenvinix.mobile.podibusiness.custom.CustomFontButton;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.data.NamedMethodList;
import com.zenvinix.mobile.podibusiness.data.SerializableNamedChoiceList;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.model.Address;
import com.zenvinix.mobile.podibusiness.model.LookupEntry;
import com.zenvinix.mobile.podibusiness.model.LookupItem;
import com.zenvinix.mobile.podibusiness.model.SelectableItem;
import com.zenvinix.mobile.podibusiness.model.ValueHolder;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import inapp.notification.banner.NotificationHelper;

public class LoanTypeSelectionActivity extends BaseActivity implements DrawerMenuFragment.DrawerMenuListener, BaseActivity.DrawerListener {

  private DrawerMenuFragment drawerMenuFragment;
  private CustomFontButton applyButton;
  /**
   * Fixed two-item list built in onCreate; ids 1 and 2 drive both the click matching and the
   * branch taken by the apply button.
   */
  ArrayList<SelectableItem> loanTypes = new ArrayList<>();
  private CheckableListAdapter loanTypeAdapter;
  private TextListAdapter vehicleCategoryAdapter;
  private ItemListAdapter vehicleUsageAdapter;
  private RecyclerView recyclerView;
  private DrawerLayout drawerLayout;
  private PlaceHolderView drawerView;
  private SwipeRefreshLayout swipeRefresh;
  private CustomFontTextView titleView;
  private int pushState;

  /**
   * Registered in onCreate and removed in onDestroy, so unlike the EventBus handlers it also runs
   * while the activity is stopped. The banner is anchored to recyclerView, and its text is a
   * ValueHolder's value or an Address's street, depending on the type of push_intent_data. Any
   * other type, or a missing payload, shows no banner.
   */
  private BroadcastReceiver pushReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      int pushType = intent.getIntExtra(PaymasterConstants.PUSH_TYPE, 0);
      if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {
        if (intent.getSerializableExtra("push_intent_data") instanceof ValueHolder) {
          final ValueHolder serializableExtra = (ValueHolder) intent.getSerializableExtra("push_intent_data");
          NotificationHelper.getInstance().showNotification(recyclerView, LoanTypeSelectionActivity.this, NotificationHelper.DEFAULT_TYPE, serializableExtra.getValue(), NotificationHelper.DEFAULT_DURATION);
          NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.color_blue));
          NotificationHelper.getInstance().show();
        } else if (intent.getSerializableExtra("push_intent_data") instanceof Address) {
          final Address serializableExtra = (Address) intent.getSerializableExtra("push_intent_data");
          NotificationHelper.getInstance().showNotification(recyclerView, LoanTypeSelectionActivity.this, NotificationHelper.DEFAULT_TYPE, serializableExtra.getStreet(), NotificationHelper.DEFAULT_DURATION);
          NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.color_blue));
          NotificationHelper.getInstance().show();
        }
      }

      if (pushType == 9) {
        pushState = 0;
      }
    }
  };

  /**
   * Both branches put the transaction on the back stack, and backstack only chooses between the
   * named and the unnamed entry. Exceptions, such as committing after state is saved, are printed
   * and swallowed.
   */
  private void replaceFragment(Fragment fragment, int containerId, boolean backstack, String fragmentTag) {
    try {
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      transaction.replace(containerId, fragment);
      if (backstack) {
        transaction.addToBackStack(fragmentTag);
      }
      else {
        transaction.addToBackStack(null);
      }
      transaction.commit();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Current choice. It is null when no item ends up selected in onCreate, and in that case the
   * apply click falls through to the in-app branch.
   */
  private SelectableItem selectedLoanType;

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

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_loan_type_selections);
    LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new IntentFilter(PaymasterConstants.NOTIFICATED_RECIEVED));

    recyclerView = (RecyclerView) findViewById(R.id.rvPolicies);
    drawerView = (PlaceHolderView) findViewById(R.id.drawerView);
    drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
    titleView = (CustomFontTextView) findViewById(R.id.title_tv);
    applyButton = (CustomFontButton) findViewById(R.id.btnApplyForLoan);
    swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);

    drawerMenuFragment = DrawerMenuFragment.newInstance(false, false);
    replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
    setupDrawer(drawerView, drawerLayout);

    // Cashout is selected only when extras exist, HAS_ONGOING_CASHOUT_LOAN is false and SHOW_LOANS
    // is true. For example, no ongoing loan with SHOW_LOANS true gives selected; a missing extras
    // bundle gives not selected whatever the preferences say.
    SelectableItem loanTypeSelectableItem1 = new SelectableItem(1, getResources().getString(R.string.cashout_loan));
    if (getIntent().getExtras() != null) {
      if (getIntent().getExtras().getBoolean("HAS_ONGOING_CASHOUT_LOAN") || !prefs.getBoolean(PaymasterConstants.SHOW_LOANS, false)) {
        loanTypeSelectableItem1.setSelected(false);
      }
      else {
        loanTypeSelectableItem1.setSelected(true);
      }
    } else
      loanTypeSelectableItem1.setSelected(false);
    loanTypes.add(loanTypeSelectableItem1);

    // In-app credit is the inverse of its preference: it is selected unless
    // INAPP_CREDIT_LOAN_ACTIVE is true, so a preference that was never stored leaves it selected.
    SelectableItem loanTypeSelectableItem2 = new SelectableItem(2, getResources().getString(R.string.in_app_credit));
    if (prefs.getBoolean(PaymasterConstants.INAPP_CREDIT_LOAN_ACTIVE, false)) {
      loanTypeSelectableItem2.setSelected(false);
    }
    else {
      loanTypeSelectableItem2.setSelected(true);
    }
    loanTypes.add(loanTypeSelectableItem2);

    // Preselect the first available loan type
    for (int i = 0; i < loanTypes.size(); i++) {
      // Cashout is checked first, so it wins when both items are selected. In this activity,
      // enabled, not selected, is what marks the current choice: if cashout is off and in-app
      // credit is on, only in-app credit becomes enabled and is chosen.
      if (loanTypes.get(i).isSelected()) {
        loanTypes.get(i).setEnabled(true);
        selectedLoanType = loanTypes.get(i);
        break;
      }
    }

    applyButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Cashout with FIRST_TIME_LOAN false opens ApplyForNewLoanActivity with CLEAR_TOP under
        // request code 1. With FIRST_TIME_LOAN true, the same screen opens under code 2 without
        // the flag. Any other id, or a null choice, opens ApplyForInAppLoanActivity under code 3.
        if (selectedLoanType != null && selectedLoanType.getId() == 1) {
          if (!prefs.getBoolean(PaymasterConstants.FIRST_TIME_LOAN, false)) {
            Intent intent = new Intent(LoanTypeSelectionActivity.this, ApplyForNewLoanActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, 1);
          } else {
            Intent intent = new Intent(LoanTypeSelectionActivity.this, ApplyForNewLoanActivity.class);
            startActivityForResult(intent, 2);
          }
        } else {
          Intent intent = new Intent(LoanTypeSelectionActivity.this, ApplyForInAppLoanActivity.class);
          startActivityForResult(intent, 3);
        }
      }
    });

    recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
    // The adapter starts empty and receives loanTypes only at the end of onCreate, after the
    // preselection has been computed.
    loanTypeAdapter = new CheckableListAdapter(LoanTypeSelectionActivity.this, new ArrayList<SelectableItem>());
    recyclerView.setAdapter(loanTypeAdapter);
    loanTypeAdapter.setListener(new CheckableListAdapter.CheckableItemClickListener() {
      @Override
      public void onItemClick(SelectableItem item) {
        // Matches by id, so afterwards only the tapped item is enabled and the rest are cleared.
        // The apply button is then enabled and turned blue whichever item was tapped.
        for (int i = 0; i < loanTypes.size(); i++) {
          if (loanTypes.get(i).getId() == item.getId()){
            loanTypes.get(i).setEnabled(true);
            selectedLoanType = loanTypes.get(i);
          } else {
            loanTypes.get(i).setEnabled(false);
          }
        }
        loanTypeAdapter.notifyDataSetChanged();
        applyButton.setEnabled(true);
        applyButton.setBackground(getResources().getDrawable(R.drawable.round_button_blue));
      }
    });
    // When nothing was preselected, the button keeps its layout state until the user taps an item.
    if (selectedLoanType != null) {
      applyButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
      applyButton.setEnabled(true);
    }
    loanTypeAdapter.setItems(loanTypes);
    loanTypeAdapter.notifyDataSetChanged();
  }

  @Override
  protected void onDestroy() {
    LocalBroadcastManager.getInstance(LoanTypeSelectionActivity.this).unregisterReceiver(pushReceiver);
    super.onDestroy();
  }

  @Subscribe
  public void onGetVehicleCategoriesWebJobCompletedEvent(final SerializableNamedChoiceList event) {
    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        dismissProgress();
        if (event.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
          recyclerView.setLayoutManager(new LinearLayoutManager(LoanTypeSelectionActivity.this, LinearLayoutManager.VERTICAL, false));
          vehicleCategoryAdapter = new TextListAdapter(LoanTypeSelectionActivity.this, event.getItems());
          recyclerView.setAdapter(vehicleCategoryAdapter);
          vehicleCategoryAdapter.setListener(new TextListAdapter.TextItemClickListener() {
            @Override
            public void onItemClick(LookupItem item) {
              Intent activityResult = getIntent();
              activityResult.putExtra("VALUE", item);
              setResult(RESULT_OK, activityResult);
              finish();
            }
          });
          vehicleCategoryAdapter.notifyDataSetChanged();
        }
        else
          showErrorDialog(LoanTypeSelectionActivity.this, "", getResources().getString(R.string.default_error_message), getResources().getString(R.string.ok), "", null, false);
      }
    });
  }

  @Subscribe
  public void onGetVehicleUsageWebJobCompletedEvent(final NamedMethodList event) {
    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        dismissProgress();
        if (event.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
          recyclerView.setLayoutManager(new LinearLayoutManager(LoanTypeSelectionActivity.this, LinearLayoutManager.VERTICAL, false));
          vehicleUsageAdapter = new ItemListAdapter(LoanTypeSelectionActivity.this, event.getItems());
          recyclerView.setAdapter(vehicleUsageAdapter);
          vehicleUsageAdapter.setListener(new ItemListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(LookupEntry item) {
              Intent activityResult = getIntent();
              activityResult.putExtra("VALUE", item);
              setResult(RESULT_OK, activityResult);
              finish();
            }
          });
          vehicleUsageAdapter.notifyDataSetChanged();
        }
        else
          showErrorDialog(LoanTypeSelectionActivity.this, "", getResources().getString(R.string.default_error_message), getResources().getString(R.string.ok), "", null, false);
      }
    });
  }

  @Override
  public void onStart() {
    super.onStart();
    // Events are received only between onStart and onStop. Any throwable from register, such as
    // EventBus refusing a subscriber that is already registered, is ignored.
    try {
      EventBus.getDefault().register(this);
    }
    catch (Throwable ex) {
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    EventBus.getDefault().unregister(this);
  }

  @Override
  public void onNotificationReceived() {
    String inAppNotification = prefs.getString("in_app_notifications", "");
    int notificationNumber = 0;
    // Stored notifications are separated by "\n \n"
    if (inAppNotification.length() > 0) {
      String[] splitData = inAppNotification.split("\n \n");
      notificationNumber = splitData.length;
    }
    if (drawerView != null) {
      // Without the leaderboard entry the notification item sits one position higher
      if (prefs.getBoolean(PaymasterConstants.LEADERBOARD_ENABLED, false)) {
        // Removing and re-adding at the same index refreshes the count while leaving the drawer's
        // other items where they are.
        drawerView.removeView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION);
        drawerView.addView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(LoanTypeSelectionActivity.this,
            8, LoanTypeSelectionActivity.this, notificationNumber));
      }
      else {
        drawerView.removeView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION - 1);
        drawerView.addView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION - 1, new DrawerNotificationItem(LoanTypeSelectionActivity.this,
            8, LoanTypeSelectionActivity.this, notificationNumber));
      }
    }
  }
}
