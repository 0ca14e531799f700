/*
 * Shows a list of insurance policy entries and opens a details screen for the one tapped, but only
 * once the stored email is present and verified. It also shows local push broadcasts as banners
 * and keeps a drawer notification count. onCreate registers the broadcast receiver, installs the
 * drawer menu fragment and fills the list from preference flags, and onDestroy unregisters the
 * receiver. onStart and onStop pair EventBus registration. onNotificationReceived rebuilds the
 * drawer's notification item from the notifications stored in preferences.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.adapter.PolicyDetailsAdapter;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.model.Address;
import com.zenvinix.mobile.podibusiness.model.PageRequest;
import com.zenvinix.mobile.podibusiness.model.ValueHolder;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import inapp.notification.banner.NotificationHelper;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

public class InsurancePoliciesActivity extends BaseActivity implements DrawerMenuFragment.DrawerMenuListener, BaseActivity.DrawerListener {
    private static final String TAG = InsurancePoliciesActivity.class.getSimpleName();
    private DrawerMenuFragment drawerMenuFragment;
    private DrawerLayout drawerLayout;
    private int notificationCount;
    private AppCompatImageView logoView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private PlaceHolderView drawerView;

    private RecyclerView policiesRecyclerView;
    private PolicyDetailsAdapter policyAdapter;

    // Shows incoming push messages as a snackbar over the policy list
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {

        // Reads the push type, which is 0 when the extra is absent, and the "push_intent_data"
        // payload. A ValueHolder payload shows its value and an Address payload shows its street;
        // any other payload type shows nothing. The banner is anchored to the policy list.
        @Override
        public void onReceive(Context context, Intent intent) {
            int type = intent.getIntExtra(PaymasterConstants.PUSH_TYPE, 0);
            if (intent.getExtras() != null) {
                if (intent.getSerializableExtra("push_intent_data") != null) {
                    if (intent.getSerializableExtra("push_intent_data") instanceof ValueHolder) {
                        ValueHolder pushData = (ValueHolder) intent.getSerializableExtra("push_intent_data");
                        NotificationHelper.getInstance().showNotification(policiesRecyclerView, InsurancePoliciesActivity.this, NotificationHelper.DEFAULT_TYPE, pushData.getValue(), NotificationHelper.DEFAULT_DURATION);
                        // The colour is set after showNotification and before show, so the banner
                        // already appears blue.
                        NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.color_blue));
                        NotificationHelper.getInstance().show();
                    } else if (intent.getSerializableExtra("push_intent_data") instanceof Address) {
                        Address pushData = (Address) intent.getSerializableExtra("push_intent_data");
                        NotificationHelper.getInstance().showNotification(policiesRecyclerView, InsurancePoliciesActivity.this, NotificationHelper.DEFAULT_TYPE, pushData.getStreet(), NotificationHelper.DEFAULT_DURATION);
                        NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.color_blue));
                        NotificationHelper.getInstance().show();
                    }
                }
            }
            // This check does not depend on the payload, so a type 9 push with no extras still
            // resets the count.
            if (type == 9) {
                notificationCount = 0;
            }
        }
    };

    /**
     * Both branches add the transaction to the back stack; only the entry name differs. Exceptions
     * thrown here, such as a commit after the activity state is saved, are printed and otherwise
     * ignored.
     */
    private void replaceFragment(Fragment fragment, int resId, boolean addToStack, String tag) {
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(resId, fragment);
            if (addToStack)
                fragmentTransaction.addToBackStack(tag);
            else
                fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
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
        // The drawer opens from the right edge, so drawerLayout must have a right-side drawer.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // super is not called and the activity finishes at once, so back-stack entries added by
        // replaceFragment are never popped first.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insurance_policies);
        // The receiver is registered here and unregistered only in onDestroy, so banners can
        // arrive while the activity is stopped but not yet destroyed.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter(PaymasterConstants.NOTIFICATED_RECIEVED));

        policiesRecyclerView = findViewById(R.id.rvPolicies);
        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        logoView = findViewById(R.id.ivLogo);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);

        drawerMenuFragment = DrawerMenuFragment.newInstance(false, false);
        // addToStack is false, so the transaction goes onto the back stack with a null name and
        // the tag is not used.
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupDrawer(drawerView, drawerLayout);

        policiesRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        // The adapter starts with an empty list and is filled at the end of onCreate, after the
        // click listener is attached.
        policyAdapter = new PolicyDetailsAdapter(this, new ArrayList<>());
        policiesRecyclerView.setAdapter(policyAdapter);
        policyAdapter.setListener(new PolicyDetailsAdapter.OnPolicyClickListener() {
            @Override
            public void onPolicyClick(PageRequest policy, String code) {
                // Access needs an email that is non-empty, is not the literal text "null" in any
                // letter case, and has the verified flag set. For example, a stored "NULL" counts
                // as no email and falls through to the last dialog.
                if ((prefs.getString(PaymasterConstants.USER_EMAIL, "")).length() > 0 &&
                        !(prefs.getString(PaymasterConstants.USER_EMAIL, "")).equalsIgnoreCase("null") &&
                        prefs.getBoolean(PaymasterConstants.USER_EMAIL_VERIFIED, false)) {
                    Intent intent;
                    // The page numbers match the ones assigned below: 1 is personal accident and 2
                    // is motor. Any other page returns without any feedback.
                    if (policy.getPage() == 1) {
                        intent = new Intent(InsurancePoliciesActivity.this, InsurancePolicyDetailsActivity.class);
                    } else if (policy.getPage() == 2) {
                        intent = new Intent(InsurancePoliciesActivity.this, InsurancePolicyDetailsMotorActivity.class);
                    } else
                        return;
                    // The whole PageRequest goes to the details screen under the "DATA" key.
                    intent.putExtra("DATA", policy);
                    startActivity(intent);
                } else if ((prefs.getString(PaymasterConstants.USER_EMAIL, "")).length() > 0 &&
                        !(prefs.getString(PaymasterConstants.USER_EMAIL, "")).equalsIgnoreCase("null")) {
                    // An email exists but is not verified, so the user is only asked to verify it.
                    showWarningDialog(InsurancePoliciesActivity.this, getResources().getString(R.string.verify_email_required), getResources().getString(R.string.verify_email_for_insurance), getResources().getString(R.string.ok), "", false, null);
                } else {
                    // No usable email is stored, so the user is asked to add one and verify it.
                    showWarningDialog(InsurancePoliciesActivity.this, getResources().getString(R.string.verify_email_required), getResources().getString(R.string.add_and_verify_email_for_insurance), getResources().getString(R.string.ok), "", false, null);
                }
            }
        });

        // Each entry is added only when its preference flag is true. When both flags are false,
        // the list stays empty and nothing can be clicked.
        ArrayList<PageRequest> policies = new ArrayList<>();
        if (prefs.getBoolean(PaymasterConstants.SHOW_INSURANCE_PA, false)) {
            PageRequest policy1 = new PageRequest();
            policy1.setPage(1);
            policy1.setFilter(getResources().getString(R.string.personal_accident_cover));
            policies.add(policy1);
        }
        if (prefs.getBoolean(PaymasterConstants.SHOW_INSURANCE_MOTOR, false)) {
            PageRequest policy2 = new PageRequest();
            policy2.setPage(2);
            policy2.setFilter(getResources().getString(R.string.third_party_motor_insurance));
            policies.add(policy2);
        }
        policyAdapter.setItems(policies);
        policyAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy mirrors the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // EventBus throws if this class has no subscriber methods or is already registered.
            // Any such error is swallowed here.
            EventBus.getDefault().register(this);
        } catch (Throwable e) {

        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onNotificationReceived() {
        // The count stays 0 when nothing is stored. The length check matters because splitting an
        // empty string yields one empty element, which would count as 1.
        int count = 0;
        // Stored notifications are separated by blank lines
        String appNotifications = prefs.getString("in_app_notifications", "");
        if (appNotifications.length() > 0) {
            // For example, "A\n \nB" splits into 2 items.
            String[] listItems = appNotifications.split("\n \n");
            count = listItems.length;
        }
        if (drawerView != null) {
            // The item at this position is removed and re-added so the drawer shows a fresh item
            // built with the new count.
            drawerView.removeView(PaymasterConstants.NOTIFICATION_ITEM_POSITION);
            drawerView.addView(PaymasterConstants.NOTIFICATION_ITEM_POSITION, new DrawerNotificationItem(InsurancePoliciesActivity.this, 8, InsurancePoliciesActivity.this, count));
        }
    }
}
