/*
 * Lets an influencer view the commission balance and request a withdrawal. onCreate binds the
 * views and queues a CommissionBalanceTask, and its MutablePair result shows the balance and
 * pre-fills the amount field. The withdraw button checks the typed amount and queues a
 * CommissionWithdrawRequest. Its ValueOnlyHolder result shows either a confirmation that reloads
 * the balance or an error for known rejection codes. Both EventBus subscribers get results only
 * while registered between onStart and onStop.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.api.CommissionBalanceTask;
import com.zenvinix.mobile.podibusiness.api.CommissionWithdrawRequest;
import com.zenvinix.mobile.podibusiness.interfaces.SecondaryActionListener;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.data.MutablePair;
import com.zenvinix.mobile.podibusiness.data.ValueOnlyHolder;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class InfluencerWithdrawalRequestActivity extends BaseActivity implements DrawerMenuFragment.DrawerMenuListener {
    private DrawerMenuFragment drawerFragment;
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private CustomFontTextView pointsTextView, ptsLkrTextView;
    private EditText amountEditText;

    /**
     * Created in onCreate and shown only when a withdrawal is submitted; both result handlers
     * dismiss it.
     */
    private ProgressDialog progressDialog;



    /**
     * Checks that some text is present and parses as a number.
     */
    private boolean isAmountValid() {
        // Null or empty text is rejected before parsing, so submitWithdrawal can parse the same
        // text right after this check. For example, '12.5' and '-20' pass, while 'abc' fails.
        if (this.amountEditText.getText() == null || this.amountEditText.getText().length() == 0) {
            return false;
        }
        try {
            Double.parseDouble(this.amountEditText.getText().toString());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private void submitWithdrawal() {
        if (isNetworkConnected()) {
            // The sign is dropped and the double is turned into text by concatenation, so an entry
            // of '-20' is sent as '20.0' and '15.75' as '15.75'.
            double amount = Math.abs(Double.parseDouble(this.amountEditText.getText().toString()));
            requestManager.addJobInBackground(new CommissionWithdrawRequest(amount + ""));
            // The dialog is shown only once the job is queued; offline, the snackbar is the only
            // feedback.
            showProgressDialog();
        } else {
            showSnackbar(this.drawerView, getString(R.string.no_internet_connetion));
        }
    }

    private void replaceFragment(Fragment fragment, int containerView, boolean addToBackStack, String fragmentName) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(containerView, fragment);

            if (addToBackStack) {
                fragmentTransaction.addToBackStack(fragmentName);
            } else {
                fragmentTransaction.addToBackStack(null);
            }
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exceptions from show are printed and ignored, so a dialog that cannot be displayed does not
     * abort the submission.
     */
    private void showProgressDialog() {
        try {
            if (this.progressDialog != null) {
                this.progressDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideProgress() {
        if (this.progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Used at start-up and again after a successful withdrawal. Both balance labels are made
     * INVISIBLE rather than GONE, which keeps their layout space until the result shows them
     * again. Offline, the labels stay as they were and a snackbar appears instead.
     */
    public void loadCommissionBalance() {
        if (isNetworkConnected()) {
            requestManager.addJobInBackground(new CommissionBalanceTask());
            pointsTextView.setVisibility(View.INVISIBLE);
            ptsLkrTextView.setVisibility(View.INVISIBLE);
        } else {
            showSnackbar(this.drawerView, getString(R.string.no_internet_connetion));
        }
    }


    @Override
    public void onBackClicked() {
        // Hides the keyboard opened for the amount field before leaving the screen.
        hideKeyboardFor(this);
        finish();
    }

    @Override
    public void onMenuClicked() {

        hideKeyboardFor(this);
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onBackPressed() {
        hideKeyboardFor(this);
        finish();
    }

    /**
     * Shows the commission balance. The raw value is divided by 100 and shown with two decimals in
     * English format, so '12345' becomes '123.45'. INVALID_TOKEN restarts at SplashActivity and
     * TEMPORARILY_UNAVAILABLE opens maintenance. Every other outcome falls through to '0.00': a
     * null status, an empty or 'null' value, or an unparsable number.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCommissionBalanceWebJobCompletedEvent(MutablePair object) {

        // The labels are shown first on every outcome, undoing the hiding done by
        // loadCommissionBalance.
        pointsTextView.setVisibility(View.VISIBLE);
        ptsLkrTextView.setVisibility(View.VISIBLE);
        if (object.getFirst() != null) {
            if (object.getFirst().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                hideProgress();
                if (object.getSecond() != null && object.getSecond().length() > 0 && !object.getSecond().equalsIgnoreCase("null")) {

                    try {
                        double points = Double.parseDouble(object.getSecond()) / 100;
                        String amountStr = String.format(Locale.ENGLISH, "%.2f", points);
                        pointsTextView.setText(amountStr);
                        // A zero balance, such as '0' giving 0.00, leaves whatever the user typed
                        // in the amount field; a positive one replaces it and puts the cursor at
                        // the end.
                        if (points > 0) {
                            amountEditText.setText(amountStr);
                            amountEditText.setSelection(amountStr.length());
                        }
                        // Returning here skips the '0.00' fallback at the end.
                        return;
                    } catch (NumberFormatException e) {
                        // A malformed number leaves this branch and reaches the '0.00' fallback
                        // below.
                        e.printStackTrace();
                    }
                }
            } else if (object.getFirst().equalsIgnoreCase(PaymasterConstants.INVALID_TOKEN)) {
                hideProgress();
                startActivity(new Intent(this, SplashActivity.class));
                finish();
                return;
            } else if (object.getFirst() != null && object.getFirst().equalsIgnoreCase(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                hideProgress();
                openMaintenance();
                return;
            } else {
                hideProgress();
            }
        }else{
            hideProgress();
        }
        pointsTextView.setText("0.00");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_influencer_withdrawal_request);
        this.drawerView = (PlaceHolderView) findViewById(R.id.drawerView);
        this.drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);

        progressDialog = new ProgressDialog(this, R.style.ProgreesTheme);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setProgress(0);

        pointsTextView = (CustomFontTextView) findViewById(R.id.pointsTv);
        ptsLkrTextView =  (CustomFontTextView) findViewById(R.id.pts_lkr_tv);

        amountEditText = (EditText) findViewById(R.id.amountEt);

        this.drawerFragment = DrawerMenuFragment.newInstance(true, false);
        replaceFragment(this.drawerFragment, R.id.container_view, false, "drawer_menu_fragment");

        // Invalid input marks the field with an error instead of sending a request.
        findViewById(R.id.withdrawBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isAmountValid()) {
                    submitWithdrawal();
                } else {
                    InfluencerWithdrawalRequestActivity.this.amountEditText.setError(InfluencerWithdrawalRequestActivity.this.getString(R.string.invalid_amount));
                }
            }
        });

        // Any edit clears an error shown on the field, so the message disappears as soon as the
        // user starts correcting the amount.
        this.amountEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if(InfluencerWithdrawalRequestActivity.this.amountEditText.getError() != null
                        && InfluencerWithdrawalRequestActivity.this.amountEditText.getError().length() > 0) {
                    InfluencerWithdrawalRequestActivity.this.amountEditText.setError(null);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        setupDrawer(this.drawerView, this.drawerLayout);

        // The balance load runs after the labels and the amount field are bound, because it and
        // its result handler change them.
        loadCommissionBalance();
    }


    /**
     * Handles the withdrawal outcome after dismissing the progress dialog. On SUCCESS the field is
     * cleared and a dialog confirms the request; both of its buttons reload the balance. Three
     * codes each get their own error dialog: insufficient_commission_balance, pending_withdrawal
     * and below_minimum_withdrawal_amount. Anything else, including a null value, only shows a
     * generic snackbar.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInfluencerWithdrawalRequestCompletedEvent(ValueOnlyHolder object) {
        hideProgress();
        if (object.getValue() != null && object.getValue().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            amountEditText.setText("");
            int responseTextId = R.string.request_submitted;
            showWarningDialog(this, null, getString(responseTextId), getString(R.string.ok), null, true, new SecondaryActionListener() {
                @Override
                public void onPrimary() {
                    loadCommissionBalance();
                }

                @Override
                public void onSecondary() {
                    loadCommissionBalance();
                }
            });
        } else {
            int responseTextId;
            if (object.getValue() != null && object.getValue().equalsIgnoreCase("insufficient_commission_balance")) {
                responseTextId = R.string.insufficient_commission;
            } else if (object.getValue() != null && object.getValue().equalsIgnoreCase("pending_withdrawal")) {
                responseTextId = R.string.request_pending;
            } else if (object.getValue() != null && object.getValue().equalsIgnoreCase("below_minimum_withdrawal_amount")) {
                responseTextId = R.string.minimum_withdrawal_amount;
            } else {
                showSnackbar(drawerLayout, getString(R.string.default_error_message));
                // Returning skips the error dialog, which needs a message id that only the known
                // codes supply.
                return;
            }

            showErrorDialog(this, null, getString(responseTextId), getString(R.string.ok), null, null, false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Register the EventBus
        try {
            // Registration errors, such as a second register call, are swallowed.
            EventBus.getDefault().register( this);
        } catch (Throwable t) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops withdrawal and balance results from reaching this activity while it is not
        // visible.
        EventBus.getDefault().unregister( this);
    }

    @Override
    public void onNotificationReceived() {
        this.prefs.getString("in_app_notifications", "");
    }
}
