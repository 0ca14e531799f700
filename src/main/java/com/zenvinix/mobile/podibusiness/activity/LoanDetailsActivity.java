/*
 * Shows one loan's details and its list of installments, and runs the card payment of an
 * installment as a chain of background jobs whose EventBus replies each start the next step. The
 * screen is filled first from the Loan in the launching intent, then from LoanDetailsEvent replies
 * to reloads; a reload is requested on resume, on push type 9 and when a payment screen returns
 * OK. A card payment goes through these steps in order: the payment-method sheet, a user check
 * (password dialog or device credential), the MPG session request, creating the order and
 * reference, the gateway session and 3-D Secure check, and finally the card payment request. The
 * payment fields are shared across these steps in memory, and are parked in preferences while the
 * 3-D Secure screen is open.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mastercard.gateway.android.sdk.Gateway;
import com.mastercard.gateway.android.sdk.Gateway3DSecureCallback;
import com.mastercard.gateway.android.sdk.GatewayMap;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.adapter.InstallmentDetailsAdapter;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.custom.NoCopyPaseEditText;
import com.zenvinix.mobile.podibusiness.data.CreatePaymentGatewaySessionEvent;
import com.zenvinix.mobile.podibusiness.data.KeyLabel;
import com.zenvinix.mobile.podibusiness.data.GatewayItemHolder;
import com.zenvinix.mobile.podibusiness.data.TokenName;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.dialogs.EnterPasswordDialogFragment;
import com.zenvinix.mobile.podibusiness.dialogs.LoanPaymentMethodsFragment;
import com.zenvinix.mobile.podibusiness.interfaces.SecondaryActionListener;
import com.zenvinix.mobile.podibusiness.model.Address;
import com.zenvinix.mobile.podibusiness.model.ValueHolder;
import com.zenvinix.mobile.podibusiness.model.Loan;
import com.zenvinix.mobile.podibusiness.model.Installment;
import com.zenvinix.mobile.podibusiness.model.AccountSettings;
import com.zenvinix.mobile.podibusiness.model.PaymentOptions;
import com.zenvinix.mobile.podibusiness.model.LoanDetailsEvent;
import com.zenvinix.mobile.podibusiness.api.MpgSessionRequest;
import com.zenvinix.mobile.podibusiness.api.ThreeDsCheckTask;
import com.zenvinix.mobile.podibusiness.api.LoanPaymentCardRequest;
import com.zenvinix.mobile.podibusiness.api.LoanDetailsTask;
import com.zenvinix.mobile.podibusiness.api.SessionUpdateJob;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import java.util.ArrayList;
import java.util.UUID;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

import inapp.notification.banner.NotificationHelper;

/**
 * Serves as the listener for the drawer menu, the payment-method sheet, the password dialog and
 * the gateway's 3-D Secure result, so every step of the payment flow calls back into this one
 * instance.
 */
public class LoanDetailsActivity extends BaseActivity
    implements DrawerMenuFragment.DrawerMenuListener, BaseActivity.DrawerListener, LoanPaymentMethodsFragment.PaymentConfirmListener, Gateway3DSecureCallback, EnterPasswordDialogFragment.PasswordDialogListener {

    private static final String TAG = LoanDetailsActivity.class.getSimpleName();

    private PlaceHolderView drawerPlaceHolder;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerMenuFragment;

    LoanPaymentMethodsFragment paymentMethodsFragment;

    /**
     * Record id of the loan, read from the intent's Loan and sent with every reload; it stays 0
     * when the intent has no extras.
     */
    private int loanId;

    private CustomFontTextView accountNumberText;
    private CustomFontTextView openedDateText;
    private CustomFontTextView maturedOnText;
    private NoCopyPaseEditText amountEditText;
    private RecyclerView installmentsRecyclerView;
    private InstallmentDetailsAdapter installmentsAdapter;

    /**
     * Used by both the bank-deposit guide and the payment result screen, so an OK from either one
     * reloads the loan in onActivityResult.
     */
    private static final int REQ_PAY_INSTALMENT = 1;
    private LinearLayout bankDetailsLayout;

    /**
     * These fields hold the payment state that the event handlers fill in step by step. They live
     * only in memory, so onD3SWebJobCompletedEvent copies them to preferences before leaving for
     * the 3-D Secure screen.
     */
    private String sessionId = "";
    private String orderId = "";
    private String transactionId = "";
    private String paymentReference = "";
    private String currency = "LKR";
    private String amount = "";

    /**
     * Set in onPaymentConfirmed; its code and title feed the session, gateway and card requests,
     * so none of those steps can run before a payment is confirmed.
     */
    private AccountSettings userAccount;

    /**
     * Listens on the local broadcast registered in onCreate and removed in onDestroy. A
     * ValueHolder payload shows its value in a blue banner and an Address payload shows its
     * street; any other payload shows no banner.
     */
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final int notificationType = intent.getIntExtra(PaymasterConstants.PUSH_TYPE, 0);

            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {
                if(intent.getSerializableExtra("push_intent_data") instanceof ValueHolder) {
                    ValueHolder intentMessage = (ValueHolder) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    NotificationHelper.showNotification(bankDetailsLayout, LoanDetailsActivity.this,
                            NotificationHelper.DEFAULT_TYPE, intentMessage.getValue(), NotificationHelper.DEFAULT_DURATION);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.color_blue));
                    NotificationHelper.getInstance().show();
                }else if(intent.getSerializableExtra("push_intent_data") instanceof Address) {
                    Address intentMessage = (Address) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    NotificationHelper.showNotification(bankDetailsLayout, LoanDetailsActivity.this,
                            NotificationHelper.DEFAULT_TYPE, intentMessage.getStreet(), NotificationHelper.DEFAULT_DURATION);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.color_blue));
                    NotificationHelper.getInstance().show();
                }

            }

            // push type 9 reloads the loan
            if (notificationType == 9) {
                // Passing true also sets RESULT_OK, but fetchLoanById does that only inside its
                // online branch.
                fetchLoanById(loanId, true);
            }
        }
    };
    /**
     * Installment id from the row last tapped for payment; it goes into the guide intent and into
     * the card payment request.
     */
    private int installmentNumber;
    /**
     * Set only by a successful reload; the Loan read in onCreate is a local variable that shadows
     * this field.
     */
    private Loan loan;

    /**
     * Filled only by onPasswordSubmitted and sent with the card payment; on paths that skip the
     * password dialog it keeps its earlier value, starting as an empty string.
     */
    private String verificationId = "";

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loan_details);

        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter(PaymasterConstants.NOTIFICATED_RECIEVED));

        accountNumberText = (CustomFontTextView) findViewById(R.id.tvAccountNumber);
        openedDateText = (CustomFontTextView) findViewById(R.id.tvOpenedDate);
        maturedOnText = (CustomFontTextView) findViewById(R.id.tvMaturedOn);
        amountEditText = (NoCopyPaseEditText) findViewById(R.id.etAmount);
        installmentsRecyclerView = findViewById(R.id.installmentsRV);
        bankDetailsLayout = findViewById(R.id.llViewBankDetails);
        bankDetailsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoanDetailsActivity.this, LoanPayToAccountsActivity.class));
            }
        });

        bankDetailsLayout.setVisibility(View.VISIBLE);

        drawerPlaceHolder = (PlaceHolderView) findViewById(R.id.drawerView);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        drawerMenuFragment = DrawerMenuFragment.newInstance(false, false);
        // showFragment always pushes the transaction to the back stack; with false it pushes it
        // with a null name.
        showFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupDrawer(drawerPlaceHolder, drawerLayout);

        hideKeyboardFor(this);

        installmentsRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        ArrayList<Installment> items = new ArrayList<>();
        installmentsAdapter = new InstallmentDetailsAdapter(this, items);
        installmentsRecyclerView.setAdapter(installmentsAdapter);
        installmentsAdapter.setListener(new InstallmentDetailsAdapter.InstallmentActionListener() {
            @Override
            public void onViewSlips(Installment every) {
                Intent iImageViewPreviewActivity = new Intent(LoanDetailsActivity.this, PaymentSlipsActivity.class);
                iImageViewPreviewActivity.putExtra("IMAGES_LIST", every.getSlips());
                startActivity(iImageViewPreviewActivity);
            }

            @Override
            public void onPayInstallment(Installment every) {
                // The parentheses make the two amounts add before they become text, so 1000 and 25
                // give the number 1025 rather than the digits 100025.
                amount = "" + (every.getMonthlyAmount() + every.getDelayedInterest());
                installmentNumber = every.getInstallmentId();

                // The stored card details are passed to the payment sheet as its account argument.
                String userCardDetails = prefs.getString(PaymasterConstants.USER_CARD_DETAILS, null);
                // Without a stored card the installment is paid by bank deposit with its slip.
                if (userCardDetails == null) {
                    startActivityForResult(new Intent(LoanDetailsActivity.this, LoanPayInstallmentGuideActivity.class)
                            .putExtra("LOAN_ID", installmentNumber).putExtra("LOAN_NUMBER", accountNumberText.getText().toString()), REQ_PAY_INSTALMENT);
                    return;
                }
                showPaymentMethods(amount, userCardDetails, "-9", "-9", "0000", 0, new PaymentOptions());
            }
        });

        // The loan in the intent fills the screen at once, and the fetch below replaces it with
        // fresh data. A bundle without a DATA Loan would fail at getRecordId.
        if (getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            Loan loan = (Loan) bundle.getSerializable("DATA");

            loanId = loan.getRecordId();

            ArrayList<Installment> installments = loan.getInstallments();
            installmentsAdapter.setItems(installments);
            installmentsAdapter.notifyDataSetChanged();

            amountEditText.setText(String.format("%.2f", loan.getAmount()));
            accountNumberText.setText("#" + loan.getLoanId());
            openedDateText.setText("Opened: " + ValidationUtils.formatDate((long) loan.getAppliedDate()));
            if (loan.getLoanStatus() == 4) {
                maturedOnText.setText("Matured On: " + ValidationUtils.formatDate((long) loan.getMaturityDate()));
            } else {
                maturedOnText.setText("Matured On: " + ValidationUtils.formatDate((long) loan.getMaturityDate()));
            }

            //fetch loan
            fetchLoanById(loanId, false);
        }
    }

    /**
     * Starts the payment chain rather than a reload: it queues MpgSessionRequest with the
     * confirmed account's code, and the chain goes on in onUpdateMPGSessionWebJobCompletedEvent.
     * It runs after each kind of user check and needs userAccount to be set already.
     */
    private void loadLoanDetails() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isNetworkConnected()) {
                    showProgress();
                    requestManager.addJobInBackground(new MpgSessionRequest(userAccount.getCode()));
                } else {
                    showSnackbar(bankDetailsLayout, getString(R.string.no_internet_connetion));
                }
            }
        });
    }

    /**
     * Queues a reload whose reply goes to onGetLoanForIdWebJobCompletedEvent; when offline it
     * shows a snackbar and sets no result.
     */
    private void fetchLoanById(final int loanId, boolean setOkResult) {
        if (isNetworkConnected()) {
            showProgress();
            if (setOkResult) {
                setResult(RESULT_OK);
            }
            requestManager.addJobInBackground(new LoanDetailsTask(loanId));
        } else {
            showSnackbar(accountNumberText, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Queues the card payment with the installment number as text. The spinner is already showing
     * from earlier steps, so the offline branch dismisses it. The KeyLabel handler at the end of
     * the class shows the outcome.
     */
    private void payInstalmentByCard(final String cardId, final String loanInstallmentId, final String threeDsId,
                                     final int installmentNumber) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isNetworkConnected()) {
                    requestManager.addJobInBackground(new LoanPaymentCardRequest(cardId, loanInstallmentId, threeDsId, installmentNumber +""));
                } else {
                    dismissProgress();
                    showSnackbar(bankDetailsLayout, getString(R.string.no_internet_connetion));
                }
            }
        });
    }

    /**
     * Replaces the container's content. Exceptions, such as a commit after the state has been
     * saved, are printed and dropped.
     */
    private void showFragment(Fragment toShow, int containerId, boolean addtoBackStack, String backStackTag) {
        try {
            androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(containerId, toShow);
            if(addtoBackStack){
                transaction.addToBackStack(backStackTag);
            }else{
                transaction.addToBackStack(null);
            }
            transaction.commit();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void closeDrawer(boolean animate) {

    }

    @Override
    public void onMenuClicked() {
        // The drawer opens from the right edge.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    private void createMpgSession() {
        // A random UUID's text is cut at its first hyphen, which keeps its leading eight hex
        // digits; 123e4567-e89b-12d3-a456-426614174000 gives 123e4567. transactionId is made the
        // same way from a second UUID.
        String id = UUID.randomUUID().toString();
        orderId = id;
        orderId = orderId.substring(0, orderId.indexOf('-'));
        id = UUID.randomUUID().toString();
        transactionId = id;
        transactionId = transactionId.substring(0, transactionId.indexOf('-'));
        id = ValidationUtils.generateReference();
        paymentReference = id;

        // sessionId is whatever the field holds at this point, which is an empty string on the
        // first payment.
        createPaymentGatewaySession(sessionId, amount, currency, paymentReference, userAccount.getCode());
    }

    private void showPaymentMethods(String totalAmount, String etAccount, String doi, String pvi, String wallet,
                                    double maxSpibAmount, PaymentOptions paymentOptions) {

        // Opens the payment sheet as a dialog; its confirmation comes back through
        // onPaymentConfirmed.
        paymentMethodsFragment = LoanPaymentMethodsFragment.newInstance(totalAmount, etAccount, doi, pvi, wallet, false, maxSpibAmount, paymentOptions);
        paymentMethodsFragment.show(getSupportFragmentManager(), "show_payment_methods_fragment");
    }

    private void createPaymentGatewaySession(String sessionId, String amount, String currencyCode, String paymentReference,
                                             String code) {
        if (isNetworkConnected()) {
            // When offline it dismisses the spinner that loadLoanDetails started.
            requestManager.addJobInBackground(new ThreeDsCheckTask(sessionId, amount, currencyCode, paymentReference, code, Boolean.FALSE));
        } else {
            dismissProgress();
            showSnackbar(bankDetailsLayout, getString(R.string.no_internet_connetion));
        }
    }


    @Override
    public void onPasswordSubmitted(String password, Boolean fromForgotPassword) {
        // The typed password is stored as verificationId, which completePayment later sends in the
        // card request, and then the payment chain starts.
        verificationId = password;
        loadLoanDetails();
    }

    @Override
    public void on3DSecureCancel() {

    }

    @Override
    public void onCancel(Boolean fromForgotPassword) {

    }

    void proceedWithoutVerification() {
        // Passes null as the reference, so the card request goes out with a null 3-D Secure id.
        completePayment(null, "", "");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When this returns true the result belonged to the 3-D Secure screen, and the gateway has
        // already passed it to on3DSecureComplete or on3DSecureCancel.
        if (Gateway.handle3DSecureResult(requestCode, resultCode, data, this)) {
            return;
        }
        if (requestCode == REQ_PAY_INSTALMENT && resultCode == RESULT_OK) {
            fetchLoanById(loanId, false);
        } else if (requestCode == PaymasterConstants.CONFIRM_CREDENTIALS_REQUEST_CODE && resultCode == RESULT_OK) {
            // A confirmed device credential turns off the device check for later payments, because
            // onPaymentConfirmed reads this flag with a default of true.
            prefsEditor.putBoolean(PaymasterConstants.SHOULD_AUTHENTICATE_USER, false);
            loadLoanDetails();
        }
    }

    /**
     * Restores the payment fields that were parked before the 3-D Secure screen, and clears them
     * with a synchronous commit so a later payment cannot reuse them. The paymentReference
     * parameter shadows the field.
     */
    public void completePayment(String paymentReference, String authenticationToken, String veResEnrolled) {
        // Any key that was never stored falls back to an empty string, including currency, which
        // then replaces the "LKR" default; amount keeps its value.
        sessionId = prefs.getString(PaymasterConstants.SESSION_ID, "");
        orderId = prefs.getString(PaymasterConstants.ORDER_ID, "");
        transactionId = prefs.getString(PaymasterConstants.TRANSACTION_ID, "");
        amount = prefs.getString(PaymasterConstants.AMOUNT, amount);
        currency = prefs.getString(PaymasterConstants.CURRENCY, "");

        prefsEditor.remove(PaymasterConstants.SESSION_ID);
        prefsEditor.remove(PaymasterConstants.ORDER_ID);
        prefsEditor.remove(PaymasterConstants.TRANSACTION_ID);
        prefsEditor.remove(PaymasterConstants.AMOUNT);
        prefsEditor.remove(PaymasterConstants.CURRENCY);
        prefsEditor.commit();

        // Arguments go in by position: the account title as the card id, verificationId as the
        // installment id, and the reference parameter as the 3-D Secure id.
        payInstalmentByCard(userAccount.getTitle(), verificationId, paymentReference, installmentNumber);
    }

    @Override
    public void onBackClicked() {
        // Every exit through this path or the back button reports RESULT_OK, so the calling screen
        // always receives OK.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onPaymentConfirmed(AccountSettings mobilePayDTO, String verificationId) {
        // The verificationId parameter is not stored here; the field is set only by
        // onPasswordSubmitted.
        userAccount = mobilePayDTO;
        boolean shouldAuthenticate = prefs.getBoolean(PaymasterConstants.SHOULD_AUTHENTICATE_USER, true);
        int authenticationType = prefs.getInt(PaymasterConstants.USER_SECURITY_OPTION, 0);
        // Security option 1 always opens the password dialog, even when the device-check flag is
        // false.
        if (authenticationType == 1) {
            androidx.fragment.app.FragmentManager manager = getSupportFragmentManager();
            EnterPasswordDialogFragment enterPasswordDialog = EnterPasswordDialogFragment.newInstance("", "", false);
            enterPasswordDialog.show(manager, "enter_acount_password_dialog_fragment");
        } else if (shouldAuthenticate && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            KeyguardManager manager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (manager.isKeyguardSecure()) {
                startActivityForResult(manager.createConfirmDeviceCredentialIntent(getString(R.string.password_confirmation),
                                getString(R.string.password_pin_confirmation)),
                        PaymasterConstants.CONFIRM_CREDENTIALS_REQUEST_CODE);
            } else {
                loadLoanDetails();
            }
        } else {
            loadLoanDetails();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, including the first one right after onCreate, so a newly opened
        // screen sends two fetches.
        fetchLoanById(loanId, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // The handlers below receive events only while the activity is started. The catch
            // keeps a failed registration, such as registering twice, from crashing the screen.
            org.greenrobot.eventbus.EventBus.getDefault().register(this);
        } catch (Throwable th) {
            // registration failures are ignored
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        super.onDestroy();
    }

    @Subscribe
    public void onGetLoanForIdWebJobCompletedEvent(final LoanDetailsEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                if (event.getLoanNumber().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                    Loan loan = event.getLoan();
                    LoanDetailsActivity.this.loan = loan;

                    ArrayList<Installment> installments = loan.getInstallments();
                    installmentsAdapter.setItems(installments);
                    installmentsAdapter.notifyDataSetChanged();

                    amountEditText.setText(String.format("%.2f", loan.getAmount()));
                    accountNumberText.setText("#" + loan.getLoanId());
                    openedDateText.setText("Opened: " + ValidationUtils.formatDate((long) loan.getAppliedDate()));
                    if (loan.getLoanStatus() == 4) {
                        maturedOnText.setText("Matured On: " + ValidationUtils.formatDate((long) loan.getMaturityDate()));
                    } else {
                        maturedOnText.setText("Matured On: " + ValidationUtils.formatDate((long) loan.getMaturityDate()));
                    }

                } else {
                    showErrorDialog(LoanDetailsActivity.this, null, getString(R.string.default_error_message),
                        "Ok", null, null, false);
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateMPGSessionWebJobCompletedEvent(final TokenName event) {
        dismissProgress();
        // On success the order id, transaction id and reference are created and the gateway
        // session is requested; otherwise a generic error is shown.
        if (event.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            createMpgSession();
        } else {
            showErrorDialog(LoanDetailsActivity.this, null, getString(R.string.default_error_message),
                "Ok", null, null, false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreatePaymentGatewaySessionWebJobCompletedEvent(final CreatePaymentGatewaySessionEvent event) {
        // The success branch leaves the spinner showing because the chain continues with
        // SessionUpdateJob; every other branch dismisses it.
        if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            sessionId = event.getSessionId();
            requestManager.addJobInBackground(new SessionUpdateJob(sessionId, userAccount.getTitle(), userAccount.getCode()));
        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
            // A blacklisted mobile number or device closes this screen and opens the blocked-user
            // screen instead.
            dismissProgress();
            startActivity(new Intent(this, UserBlockedActivity.class));
            finish();
        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
            dismissProgress();
            openMaintenance();
        } else {
            dismissProgress();
            showErrorDialog(LoanDetailsActivity.this, null, getString(R.string.transaction_failed_error),
                "Ok", null, new SecondaryActionListener() {
                    @Override
                    public void onPrimary() {

                    }

                    @Override
                    public void onSecondary() {

                    }
                }, true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onD3SWebJobCompletedEvent(final GatewayItemHolder event) {
        if (event.getName() != null && event.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            GatewayMap response = event.getGatewayValue();
            // the enrollment status is read from the summary status, falling back to veResEnrolled
            String statusKey = "3DSecure.summaryStatus";
            String htmlBodyContent = null;
            String enrollmentStatus;
            // If neither status key is present, enrollmentStatus stays null.
            if (!response.containsKey("3DSecure.summaryStatus")) {
                statusKey = "3DSecure.veResEnrolled";
                if (!response.containsKey("3DSecure.veResEnrolled")) {
                    enrollmentStatus = null;
                } else {
                    enrollmentStatus = (String) response.get(statusKey);
                }
            } else {
                enrollmentStatus = (String) response.get(statusKey);
            }
            if (response.containsKey("3DSecure.authenticationRedirect.simple.htmlBodyContent")) {
                htmlBodyContent = (String) response.get("3DSecure.authenticationRedirect.simple.htmlBodyContent");
            }
            if (response.containsKey("3DSecure.xid")) {
                String xid = (String) response.get("3DSecure.xid");
            }
            if (response.containsKey("response.gatewayRecommendation")) {
                String gatewayRecommendation = (String) response.get("response.gatewayRecommendation");
            }
            // Only a "Y" or CARD_ENROLLED status leaves the app for card verification, so the session fields are
            // committed to preferences first; completePayment reads them back and removes them
            // once control returns.
            if ("Y".equalsIgnoreCase(enrollmentStatus) || "CARD_ENROLLED".equalsIgnoreCase(enrollmentStatus)) {
                prefsEditor.putString(PaymasterConstants.SESSION_ID, sessionId);
                prefsEditor.putString(PaymasterConstants.ORDER_ID, orderId);
                prefsEditor.putString(PaymasterConstants.TRANSACTION_ID, transactionId);
                prefsEditor.putString(PaymasterConstants.AMOUNT, amount);
                prefsEditor.putString(PaymasterConstants.CURRENCY, currency);
                prefsEditor.commit();
                Gateway.start3DSecureActivity(this, htmlBodyContent, "Card Verification");
            } else if (!"CARD_NOT_ENROLLED".equalsIgnoreCase(enrollmentStatus)
                    && !"AUTHENTICATION_NOT_AVAILABLE".equalsIgnoreCase(enrollmentStatus)) {
                proceedWithoutVerification();
            } else {
                completePayment(paymentReference, "", "");
            }
        } else {
            String error;
            SecondaryActionListener listener;
            // An ERROR name shows a try-again message with no listener; any other result,
            // including a null name, shows the transaction-failed message with an empty listener.
            if (event.getName() != null && event.getName().equalsIgnoreCase(PaymasterConstants.ERROR)) {
                dismissProgress();
                error = getString(R.string.sorry_please_try_again);
                listener = null;
            } else {
                dismissProgress();
                error = getString(R.string.transaction_failed_error);
                listener = new SecondaryActionListener() {
                    @Override
                    public void onPrimary() {

                    }

                    @Override
                    public void onSecondary() {

                    }
                };
            }
            showErrorDialog(this, null, error, "Ok", null, listener, true);
        }
    }

    @Override
    public void on3DSecureComplete(GatewayMap response) {
        // Only a summaryStatus of PROCEED with a non-null 3DSecureId completes the payment. String
        // concatenation turns a missing authenticationToken into the text "null". A null response
        // shows the default error, and any other response shows the message that the card is not
        // internet-enabled.
        String error = getString(R.string.default_error_message);
        if (response != null && response.containsKey("3DSecureId") && response.get("3DSecureId") != null
            && response.get("summaryStatus") != null && response.containsKey("summaryStatus") &&
            (String) response.get("summaryStatus") != null && ((String) response.get("summaryStatus")).equalsIgnoreCase("PROCEED")) {
            completePayment(response.get("3DSecureId") + "", "" + response.get("authenticationToken"),
                "" + response.get("veResEnrolled"));
        } else {
            if (response != null) {
                error = getString(R.string.your_card_is_not_internet_enabled);
            }
            showErrorDialog(this, null, error, getResources().getString(R.string.ok), null, null, false);
        }
    }

    @Override
    public void onNotificationReceived() {
        // The stored notifications are split on blank-line separators to count them: "a\n \nb"
        // gives 2, and an empty string gives 0.
        String updatedNotfications = prefs.getString("in_app_notifications", "");
        int notifications = 0;
        if (updatedNotfications.length() > 0) {
            updatedNotfications = updatedNotfications.split("\n \n").length + "";
            notifications = Integer.parseInt(updatedNotfications);
        }
        if (drawerPlaceHolder != null) {
            // The drawer's notification item is removed and rebuilt at the same index so that it
            // shows the new count.
            drawerPlaceHolder.removeView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION - 1);
            drawerPlaceHolder.addView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION - 1, new DrawerNotificationItem(this,
                8, this, notifications));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoanPayLoanInstalmentByCardWebJobCompletedEvent(final KeyLabel event) {
        // The result is handled 2000 ms later on the main looper. On success the result screen
        // opens under REQ_PAY_INSTALMENT, so an OK from it reloads the loan. A non-empty server
        // message is shown as it is; otherwise the default error is shown.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            public void run() {
                dismissProgress();

                if (event.getLabel() != null && event.getLabel().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                    Intent intent = new Intent(LoanDetailsActivity.this, LoanInstallmentPaymentResultActivity.class);
                    intent.putExtra("SUCCESS", true);
                    intent.putExtra("AMOUNT", amount);
                    startActivityForResult(intent, REQ_PAY_INSTALMENT);
                } else if (event.getValue() != null && event.getValue().length() > 0) {
                    showErrorDialog(LoanDetailsActivity.this, null, event.getValue(), "Ok",
                        null, null, false);
                } else {
                    showErrorDialog(LoanDetailsActivity.this, null, getString(R.string.default_error_message),
                        "Ok", null, null, false);
                }
            }
        }, 2000);
    }
}
