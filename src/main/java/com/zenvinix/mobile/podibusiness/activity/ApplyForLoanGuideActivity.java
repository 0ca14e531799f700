/*
 * Guides the user through paying a loan installment. It reads LOAN_ID and LOAN_NUMBER from the
 * launching intent, fills in the first guide step and queues a background fetch of bank accounts.
 * The fetch result arrives as a NamedArrayHolder event on the main thread and fills the account
 * list. Submit forwards the loan id to the installment payment screen and finishes this one. A
 * TitleText slip-upload result is also handled, after a delay. EventBus registration runs from
 * onStart to onDestroy.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.adapter.BankAccountAdapter;
import com.zenvinix.mobile.podibusiness.custom.CustomFontButton;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.data.NamedArrayHolder;
import com.zenvinix.mobile.podibusiness.data.TitleText;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.api.GetLoanPayToBankAccountsJob;
import com.zenvinix.mobile.podibusiness.interfaces.SecondaryActionListener;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;

public class ApplyForLoanGuideActivity extends BaseActivity implements DrawerMenuFragment.DrawerMenuListener, BaseActivity.DrawerListener {
    /**
     * Also serves as the snackbar anchor, so it must be looked up before fetchPayToBankAccounts
     * runs.
     */
    CustomFontTextView stepText;
    private RecyclerView accountsRecycler;
    private BankAccountAdapter payAccountAdapter;
    private PlaceHolderView placeHolderView;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerMenuFragment;
    /**
     * Stays 0 when the intent carries no extras or no LOAN_ID entry.
     */
    private int loanId = 0;
    private CustomFontButton submitButton;

    /**
     * Called unconditionally in onCreate, so submit is enabled from the start whether or not any
     * accounts load.
     */
    private void enableSubmitButton() {
        submitButton.setEnabled(true);
        submitButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
    }

    /**
     * Both branches push a back-stack entry, unnamed when addToBackStack is false. A failing
     * commit is only logged.
     */
    private void replaceFragment(Fragment fragment, int container, boolean addToBackStack, String backStackName) {
        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(container, fragment);
            if (addToBackStack) {
                ft.addToBackStack(backStackName);
            } else {
                ft.addToBackStack(null);
            }
            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The job is queued before progress is shown, and the progress is dismissed when the
     * NamedArrayHolder result arrives. When offline, a snackbar on the step text is the only
     * feedback.
     */
    private void fetchPayToBankAccounts() {
        if (isNetworkConnected()) {
            requestManager.addJobInBackground(new GetLoanPayToBankAccountsJob());
            showProgress();
        } else {
            dismissProgress();
            showSnackbar(stepText, getString(R.string.no_internet_connetion));
        }
    }

    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onMenuClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_for_loan_guide);

        submitButton = (CustomFontButton) findViewById(R.id.btnSubmit);
        stepText = (CustomFontTextView) findViewById(R.id.tvStep1);

        accountsRecycler = (RecyclerView) findViewById(R.id.rv);
        accountsRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        // Without extras, loanId stays 0 and the step text keeps its layout text.
        if (getIntent().getExtras() != null) {
            loanId = getIntent().getExtras().getInt("LOAN_ID");
            String loanNumber = getIntent().getExtras().getString("LOAN_NUMBER");
            String step1 = String.format(getResources().getString(R.string.pay_installment_guide_1), loanNumber);
            stepText.setText(step1);
        }

        enableSubmitButton();

        placeHolderView = (PlaceHolderView) findViewById(R.id.drawerView);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false);
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupDrawer(placeHolderView, drawerLayout);
        hideKeyboardFor(this);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes on only the loan id and finishes, so going back from the payment screen
                // skips this guide.
                Intent intent = new Intent(ApplyForLoanGuideActivity.this, LoanPayInstallmentActivity.class);
                intent.putExtra("LOAN_ID", loanId);
                startActivity(intent);
                finish();
            }
        });
        fetchPayToBankAccounts();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetPayToBankAccountsWebJobCompletedEvent(NamedArrayHolder data) {
        dismissProgress();
        if (data.getName() != null && data.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            if (data.getArray() != null && data.getArray().length() > 0) {
                payAccountAdapter = new BankAccountAdapter(this, data.getArray());
                accountsRecycler.setAdapter(payAccountAdapter);
            } else {
                payAccountAdapter = new BankAccountAdapter(this, new JSONArray());
                accountsRecycler.setAdapter(payAccountAdapter);
            }
        } else if (data.getName() != null && data.getName().equalsIgnoreCase(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
            // On TEMPORARILY_UNAVAILABLE the list is left as it was and the maintenance screen
            // opens instead.
            openMaintenance();
        } else {
            payAccountAdapter = new BankAccountAdapter(this, new JSONArray());
            accountsRecycler.setAdapter(payAccountAdapter);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoanPaymentSlipUploadWebJobCompletedEvent(final TitleText result) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                if (result.getLabel() != null && result.getLabel().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                    showWarningDialog(ApplyForLoanGuideActivity.this, "", getResources().getString(R.string.loan_installment_slip_uploaded_successfully), getResources().getString(R.string.ok), null, false, new SecondaryActionListener() {
                        @Override
                        public void onPrimary() {
                            setResult(RESULT_OK);
                            finish();
                        }

                        @Override
                        public void onSecondary() {
                        }
                    });
                } else if (result.getValue().length() > 0) {
                    showErrorDialog(ApplyForLoanGuideActivity.this, null, result.getValue(), getResources().getString(R.string.ok), null, null, false);
                } else {
                    showErrorDialog(ApplyForLoanGuideActivity.this, null, getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, false);
                }
            }
        }, 2000);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onNotificationReceived() {
        String content = prefs.getString("in_app_notifications", "");
        int notificationCount = 0;
        // Splitting an empty string still yields one element, so empty storage is kept at 0. Two
        // messages joined by the blank-line separator count as 2.
        if (content.length() > 0)
            notificationCount = content.split("\n \n").length;

        if (placeHolderView != null) {
            // The notification item is rebuilt at its fixed drawer position so that the updated
            // count shows.
            placeHolderView.removeView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION);
            placeHolderView.addView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, notificationCount));
        }
    }

    @Override
    public void closeDrawer(boolean animate) {
    }
}
