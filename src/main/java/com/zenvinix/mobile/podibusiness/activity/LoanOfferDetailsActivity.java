/*
 * Shows a loan offer taken from a serialized Loan in the DATA extra: amount, term, computed
 * monthly instalment, bank account fields and the stored user email. onCreate also installs the
 * drawer menu fragment and requests the loan agreement with LoanAgreementRequest. When that
 * TextItem result arrives successfully with text, the submit button gets a listener that opens the
 * full-screen terms activity with the loan and agreement. A SerializablePairHolder result opens
 * PaymentResultActivity on success or shows an error. EventBus handlers use the default posting
 * thread and move their work onto the UI thread with runOnUiThread.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.custom.CustomFontButton;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.data.SerializablePairHolder;
import com.zenvinix.mobile.podibusiness.data.TextItem;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.model.Loan;
import com.zenvinix.mobile.podibusiness.model.LoanOffer;
import com.zenvinix.mobile.podibusiness.api.LoanAgreementRequest;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class LoanOfferDetailsActivity extends BaseActivity implements DrawerMenuFragment.DrawerMenuListener, BaseActivity.DrawerListener{


    private CustomFontButton submitButton;
    private CustomFontButton rejectButton;

    /**
     * Set only when the intent carries extras. It is read again by requestTermsAndConditions and
     * by the submit click listener.
     */
    private Loan loan;

    private CustomFontTextView amountText, termText, monthlyAmountText, accountNameText, accountNumberText, bankNameText, bankBranchText,
            emailText;

    private DrawerMenuFragment drawerFragment;
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;

    /**
     * Called in onCreate before the agreement arrives. Until then the button looks enabled but has
     * no click listener set in this class.
     */
    private void enableSubmitButton() {
        submitButton.setEnabled(true);
        submitButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
    }

    @Override
    public void closeDrawer(boolean animate) {

    }

    @Override
    public void onMenuClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    // Amortized instalment: principal * r(1+r)^n / ((1+r)^n - 1)
    private double computeMonthlyPayment(double principal, double interestRate, double noOfTerms) {
        // Example: principal 10000, rate 0.01, 12 terms gives (1.01)^12 ≈ 1.126825, then
        // 0.01126825 / 0.126825 ≈ 0.088849, so the payment is ≈ 888.49. A zero rate makes
        // numerator and denominator both zero, giving NaN.
        return principal * ((interestRate * Math.pow((1 + interestRate), noOfTerms)) / (Math.pow((1 + interestRate), noOfTerms) - 1));
    }

    /**
     * The job is queued before progress is shown. Progress is dismissed in the TextItem handler.
     * Offline, a snackbar is anchored to accountNameText and no progress appears.
     */
    private void requestTermsAndConditions() {
        if(isNetworkConnected()) {
            requestManager.addJobInBackground(new LoanAgreementRequest(loan.getRecordId()));
            showProgress();
        }else {
            showSnackbar(accountNameText, getString(R.string.no_internet_connetion));
        }
    }

    @Override
    public void onBackClicked() {
        finish();
    }

    /**
     * Replaces whatever is in the res container. Both branches push the transaction onto the back
     * stack, and b only decides whether it is named with tag or left unnamed. Exceptions are
     * printed and swallowed, such as an IllegalStateException from committing after state is
     * saved.
     */
    private void showFragment(Fragment fragment, int res, boolean b, String tag) {
        try {
            androidx.fragment.app.FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.replace(res, fragment);
            if (b) {
                t.addToBackStack(tag);
            } else {
                t.addToBackStack(null);
            }
            t.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * On API 21 and above the result screen is started without a request code. Below that,
     * startActivityForResult uses 65, which onActivityResult here passes straight to super.
     */
    private void openPaymentResult(boolean success, final String action, final String accountOrMobileNumber, final String productType, final boolean shouldSaveContact) {

        Intent paymentResultIntent = new Intent(LoanOfferDetailsActivity.this, PaymentResultActivity.class);
        paymentResultIntent.putExtra("SUCCESS", success);

        paymentResultIntent.putExtra("action", action);
        paymentResultIntent.putExtra("transactionId", "");
        paymentResultIntent.putExtra("accountOrMobileNumber", accountOrMobileNumber);
        paymentResultIntent.putExtra("productType", productType);
        paymentResultIntent.putExtra("shouldSaveContact", shouldSaveContact);
        paymentResultIntent.putExtra("productId", "");

        paymentResultIntent.putExtra("trialEnabled", false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(LoanOfferDetailsActivity.this,
                    (View)accountNameText,   // Starting view
                    getString(R.string.blue_btn_bg));
            startActivity(paymentResultIntent);

        }else {
            startActivityForResult(paymentResultIntent, 65);
        }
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
        setContentView(R.layout.activity_loan_offer_details);

        submitButton = (CustomFontButton)findViewById(R.id.btnSubmit);
        rejectButton = (CustomFontButton)findViewById(R.id.btnReject);

        emailText = (CustomFontTextView) findViewById(R.id.tvEmail);
        amountText = (CustomFontTextView)findViewById(R.id.tvAmount);
        termText = (CustomFontTextView)findViewById(R.id.tvRepaymentTerm);
        monthlyAmountText = (CustomFontTextView)findViewById(R.id.tvMonthlyAmount);
        accountNameText = (CustomFontTextView)findViewById(R.id.tvAccountName);
        accountNumberText = (CustomFontTextView)findViewById(R.id.tvBankAccountNumber);
        bankNameText = (CustomFontTextView)findViewById(R.id.tvBankName);
        bankBranchText = (CustomFontTextView)findViewById(R.id.tvBankBranch);

        // The loan's getUserLoanOffer() must be non-null, because its fields are read right away.
        if(getIntent().getExtras() != null) {

            loan = (Loan) getIntent().getSerializableExtra("DATA");

            LoanOffer offer = loan.getUserLoanOffer();

            // String.format without a locale uses the device default, so the decimal separator
            // follows the device settings.
            amountText.setText("Amount: LKR " + String.format("%.2f", offer.getAmountOffer()));
            // Only terms above 1 are pluralised: 12 shows "12 months", while 1, 0 or a negative
            // term shows "month".
            if(offer.getTermsOffer() > 1)
                termText.setText("Term: " +offer.getTermsOffer()+ " months");
            else
                termText.setText("Term: " +offer.getTermsOffer()+ " month");

            // The offer's interest rate is divided by 100, so 12 becomes 0.12 and is applied per
            // term as computeMonthlyPayment's rate.
            monthlyAmountText.setText(("Monthly Amount: LKR ")+String.format("%.2f", computeMonthlyPayment(offer.getAmountOffer(), offer.getInterestRateOffer() / 100.0, offer.getTermsOffer())));
            accountNameText.setText("Account Name: "+loan.getAccountName());
            accountNumberText.setText("Account Number: "+loan.getAccountNumber());
            bankNameText.setText("Bank Name: "+loan.getBankName());
            bankBranchText.setText("Bank Branch: "+loan.getBranch());
        }

        // Shows an empty string when no email is stored.
        emailText.setText(prefs.getString(PaymasterConstants.USER_EMAIL, ""));

        enableSubmitButton();

        drawerView = (PlaceHolderView)findViewById(R.id.drawerView);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);

        drawerFragment = drawerFragment.newInstance(false, false);
        // b is false, so the drawer fragment is pushed onto the back stack without a name.
        showFragment(drawerFragment, R.id.container_view, false, "drawer_menu_fragment");

        setupDrawer(drawerView, drawerLayout);


        hideKeyboardFor(this);
        requestTermsAndConditions();
    }

    /**
     * Success with a null value leaves the submit button without a listener. A non-success label
     * shows the default error dialog. Progress is dismissed in every case.
     */
    @Subscribe
    public void onGetLoanTermsAndConditionsWebJobCompletedWebJob(final TextItem item) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();

                if(item.getLabel().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                    if(item.getValue() != null) {
                        submitButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                Intent fullScreenAgreementIntent = new Intent(LoanOfferDetailsActivity.this, LoanTermsAndConditionsFullScreenActivity.class);
                                fullScreenAgreementIntent.putExtra("DATA", loan);
                                fullScreenAgreementIntent.putExtra("AGREEMENT", item.getValue());
                                startActivity(fullScreenAgreementIntent);
                            }
                        });
                    }
                }else {

                    showErrorDialog(LoanOfferDetailsActivity.this, null, getString(R.string.default_error_message), "Ok", null, null, false);
                }

            }
        });
    }

    @Subscribe
    public void onPostApplyForLoanWebJobCompletedEvent(final SerializablePairHolder first) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();

                if (first.getFirst().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                    // Passes the fixed values "-9", "0000" and "-9" with shouldSaveContact false.
                    openPaymentResult(true, "-9", "0000", "-9", false);
                } else if (first.getFirst().equalsIgnoreCase(PaymasterConstants.ERROR) && first.getSecond() != null && first.getSecond().length() > 0) {
                    showErrorDialog(LoanOfferDetailsActivity.this, null, first.getSecond(), "Ok", null, null, false);
                } else {
                    showErrorDialog(LoanOfferDetailsActivity.this, null, getString(R.string.default_error_message), "Ok", null, null, false);
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Any Throwable from register is swallowed, for example one raised on a repeated
        // registration.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable e) {}
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Counts entries in the stored notification text by splitting on "\n \n", so "a\n \nb" gives
     * 2. The length guard keeps an empty string at 0, because splitting "" would return one empty
     * element and give 1. The drawer item at the notification position is then replaced with a new
     * DrawerNotificationItem holding that count.
     */
    @Override
    public void onNotificationReceived() {
        String inAppNotificationText = prefs.getString("in_app_notifications", "");

        int size = 0;
        if(inAppNotificationText.length() > 0) {
            String[] strs = inAppNotificationText.split("\n \n");
            if(strs != null) {
                size = strs.length;
            }
        }

        // drawerView is null until onCreate finds it, so a notification arriving earlier only
        // computes the count.
        if(drawerView != null) {
            drawerView.removeView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, size));
        }
    }

}
