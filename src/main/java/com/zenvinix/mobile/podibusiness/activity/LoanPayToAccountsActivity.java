/*
 * Shows the bank accounts that loan payments can be sent to, loaded by a background job whose
 * result arrives as an EventBus event. onCreate sets up the drawer and a vertical list, then
 * starts the fetch. The result is handled on the main thread: a maintenance status opens the
 * maintenance screen, success with entries fills the list, and every other outcome shows an empty
 * list. The activity is unregistered from EventBus while stopped, so a fetch still pending in
 * onStop is started again in the next onStart.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.adapter.BankAccountAdapter;
import com.zenvinix.mobile.podibusiness.api.GetLoanPayToBankAccountsJob;
import com.zenvinix.mobile.podibusiness.data.NamedArrayHolder;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;

public class LoanPayToAccountsActivity extends BaseActivity implements DrawerMenuFragment.DrawerMenuListener, BaseActivity.DrawerListener {

    private TextView paymasterTitle;

    private RecyclerView accountsRecyclerView;
    private BankAccountAdapter payToAccountsAdapter;

    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerMenuFragment;

    /**
     * True from job submission until a result event arrives; onStop copies it into
     * reloadPayToAccountsOnStart.
     */
    private boolean loadingPayToAccounts;
    /**
     * Set when the activity stopped mid-fetch, because that fetch's result would be missed while
     * unregistered; onStart clears it and fetches again.
     */
    private boolean reloadPayToAccountsOnStart;

    @Override
    public void closeDrawer(boolean animate) {

    }

    /**
     * Queues the job only when connected; offline, it hides any progress and shows a snackbar on
     * the title view, leaving loadingPayToAccounts unchanged.
     */
    private void fetchPayToBankAccounts() {
        if (isNetworkConnected()) {
            GetLoanPayToBankAccountsJob getPayToBankAccountsJob = new GetLoanPayToBankAccountsJob();
            requestManager.addJobInBackground(getPayToBankAccountsJob);
            loadingPayToAccounts = true;
            showProgress();
        } else {
            dismissProgress();
            showSnackbar(paymasterTitle, getString(R.string.no_internet_connetion));
        }
    }

    private void replaceFragment(Fragment newFragment, int placeHolder, boolean addToStack, String tag) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(placeHolder, newFragment);
            // The transaction goes on the back stack either way; addToStack only decides whether
            // it is named by tag or left unnamed.
            if (addToStack)
                transaction.addToBackStack(tag);
            else
                transaction.addToBackStack(null);
            transaction.commit();
        } catch (Exception e) {
            // Any exception from building or committing the transaction is printed and dropped, so
            // the drawer may simply be absent.
            e.printStackTrace();
        }
    }

    @Override
    public void onBackClicked() {
        this.finish();
    }

    @Override
    public void onMenuClicked() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_OK);
        // finish() runs whatever super did, so back always closes this screen with RESULT_OK, even
        // though the drawer fragment transaction sits on the back stack.
        finish();
    }

        @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_loan_pay_to_accounts);

        paymasterTitle = (TextView) this.findViewById(R.id.paymaster_tittle);

        drawerView = (PlaceHolderView) findViewById(R.id.drawerView);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);

        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false);
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupDrawer(drawerView, drawerLayout);

        // Accounts are shown in a vertical list; no adapter is set until the first result event.
        accountsRecyclerView = (RecyclerView)findViewById(R.id.rv);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        accountsRecyclerView.setLayoutManager(llm);

        // The only unconditional fetch; later fetches happen only through the reload flag in
        // onStart.
        fetchPayToBankAccounts();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetPayToBankAccountsWebJobCompletedEvent(NamedArrayHolder event) {
        loadingPayToAccounts = false;
        dismissProgress();

        // The null name is tested first so the equalsIgnoreCase calls below never run on null; it
        // yields an empty list.
        if (event.getName() == null) {
            payToAccountsAdapter = new BankAccountAdapter(this, new JSONArray());
            accountsRecyclerView.setAdapter(payToAccountsAdapter);

        } else if (event.getName().equalsIgnoreCase(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
            // No adapter is set here, so any list already shown stays as it was.
            openMaintenance();

        } else if (event.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            // A null or zero-length array gets a new empty JSONArray, so the adapter is never
            // given null.
            if (event.getArray() == null || event.getArray().length() == 0) {
                payToAccountsAdapter = new BankAccountAdapter(this, new JSONArray());
                accountsRecyclerView.setAdapter(payToAccountsAdapter);

            } else {
                payToAccountsAdapter = new BankAccountAdapter(this, event.getArray());
                accountsRecyclerView.setAdapter(payToAccountsAdapter);
            }
        } else {
            // Any other status, such as an error name, is shown as an empty list without a
            // message.
            payToAccountsAdapter = new BankAccountAdapter(this, new JSONArray());
            accountsRecyclerView.setAdapter(payToAccountsAdapter);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable t){
            // registration errors are ignored
        }
        // For example, stopped while loading gives onStop a true flag, so this start clears it and
        // fetches again.
        if (reloadPayToAccountsOnStart) {
            reloadPayToAccountsOnStart = false;
            fetchPayToBankAccounts();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        reloadPayToAccountsOnStart = loadingPayToAccounts;
    }

    @Override
    public void onNotificationReceived() {
        // Stored notifications are separated by "\n \n"; an empty string counts 0, and "a\n \nb"
        // counts 2.
        String rawResponse = prefs.getString("in_app_notifications", "");
        int number = 0;
        if (rawResponse.length() > 0) {
            String notifications[] = rawResponse.split("\n \n");
            number = notifications.length;
        }

        // The count is computed first, but nothing is updated until the drawer view exists.
        if (drawerView == null)
            return;

        // With loans shown, the notification item goes at DRAWER_NOTIFICATION_POSITION; otherwise it goes one
        // position earlier.
        if (prefs.getBoolean(PaymasterConstants.SHOW_LOANS, false)) {
            drawerView.removeView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, number));
        } else {
            drawerView.removeView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION - 1);
            drawerView.addView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION - 1, new DrawerNotificationItem(this, 8, this, number));
        }
    }
}
