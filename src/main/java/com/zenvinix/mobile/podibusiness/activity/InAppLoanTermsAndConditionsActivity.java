/*
 * Shows the agreement for an in-app loan request, then checks a saved card through a payment
 * gateway 3-D Secure flow before uploading three identity images and submitting the application.
 * Each network step is queued on the shared job queue as a background job, and its result arrives
 * as an EventBus event handled by one of the @Subscribe methods, which decides and queues the next
 * step. Those handlers only receive events between onStart and onStop. Session, order,
 * transaction, amount and currency values are parked in shared preferences while the 3-D Secure
 * activity is on top and read back in onCardVerified, which starts the chain of front, back and
 * selfie uploads that ends with the apply request and the result screen.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mastercard.gateway.android.sdk.Gateway;
import com.mastercard.gateway.android.sdk.Gateway3DSecureCallback;
import com.mastercard.gateway.android.sdk.GatewayMap;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.podibusiness.PayMasterApplication;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.api.ImageUploadRequest;
import com.zenvinix.mobile.podibusiness.api.InAppLoanAgreementRequest;
import com.zenvinix.mobile.podibusiness.api.InAppLoanApplyRequest;
import com.zenvinix.mobile.podibusiness.api.MpgSessionRequest;
import com.zenvinix.mobile.podibusiness.api.PaymentChallengeTask;
import com.zenvinix.mobile.podibusiness.api.SessionUpdateJob;
import com.zenvinix.mobile.podibusiness.api.ThreeDsCheckTask;
import com.zenvinix.mobile.podibusiness.custom.CustomFontButton;
import com.zenvinix.mobile.podibusiness.data.Caption;
import com.zenvinix.mobile.podibusiness.data.CreatePaymentGatewaySessionEvent;
import com.zenvinix.mobile.podibusiness.data.GatewayItemHolder;
import com.zenvinix.mobile.podibusiness.data.LoanImageUploadEvent;
import com.zenvinix.mobile.podibusiness.data.SerializablePairHolder;
import com.zenvinix.mobile.podibusiness.data.TokenName;
import com.zenvinix.mobile.podibusiness.data.VerifyTransactionEvent;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.dialogs.RejectReasonsFragment;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.interfaces.SecondaryActionListener;
import com.zenvinix.mobile.podibusiness.model.AccountSettings;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as listener for the drawer menu and reject-reason fragments and as the 3-D Secure callback
 * that Gateway.handle3DSecureResult reports back to.
 */
public class InAppLoanTermsAndConditionsActivity extends BaseActivity implements DrawerMenuFragment.DrawerMenuListener, RejectReasonsFragment.RejectReasonListener, Gateway3DSecureCallback {
    /**
     * Used as the "screen" value put into the JSON objects built on button clicks and 3-D Secure
     * results.
     */
    private static String TAG = InAppLoanTermsAndConditionsActivity.class.getSimpleName();

    private DrawerLayout drawerLayout;
    private PlaceHolderView drawerView;
    private CustomFontButton submitButton, rejectButton;
    private WebView webView;
    private AccountSettings selectedCard;
    private DrawerMenuFragment drawerFragment;

    /**
     * The three URLs are filled one by one from image upload events and sent with the apply
     * request; the other values describe the current gateway session and are saved to preferences
     * around the 3-D Secure activity.
     */
    private String frontNicUrl, backNicUrl, selfieUrl, sessionId, orderId, transactionId, amountText;
    /**
     * The image paths start empty, but become null if the intent has extras that lack the matching
     * key, since getString returns null for a missing key.
     */
    private String applicantName, nicNumber, frontNicImagePath = "", backNicImagePath = "",
            selfieImagePath = "", applicantEmail;
    /**
     * Replaced by the device recognition id in updateMpgSession and by the id that 3-D Secure
     * completion passes to onCardVerified.
     */
    private String threeDSecureId = "", currency = "LKR";
    private double loanAmount;
    private int loanTerm;
    private AppCompatCheckBox agreeCheckBox;
    /**
     * Sent as the verification amount; at its default, "" + conversionRate gives the string "1.0".
     */
    private double conversionRate = 1.0;

    @Override
    public void on3DSecureCancel() {

    }

    @Override
    public void onRejectReasonSelected(int position) {

    }

    /**
     * Reached both after a completed 3-D Secure check and when the card needs none; either way it
     * restores the parked session values, clears them and begins the image uploads.
     */
    public void onCardVerified(String id, String authenticationToken, String veResEnrolled) {
        showProgress();
        threeDSecureId = id;

        // Each read falls back to the current field, so a parked value replaces it only when the
        // key exists, which keeps the values if the activity was recreated while the 3-D Secure
        // screen was shown.
        sessionId = prefs.getString(PaymasterConstants.SESSION_ID, sessionId);
        orderId = prefs.getString(PaymasterConstants.ORDER_ID, orderId);
        transactionId = prefs.getString(PaymasterConstants.TRANSACTION_ID, transactionId);
        amountText = prefs.getString(PaymasterConstants.AMOUNT, amountText);
        currency = prefs.getString(PaymasterConstants.CURRENCY, currency);

        // The keys are removed and committed synchronously so a later verification cannot pick up
        // this session's values.
        prefsEditor.remove(PaymasterConstants.SESSION_ID);
        prefsEditor.remove(PaymasterConstants.ORDER_ID);
        prefsEditor.remove(PaymasterConstants.TRANSACTION_ID);
        prefsEditor.remove(PaymasterConstants.AMOUNT);
        prefsEditor.remove(PaymasterConstants.CURRENCY);
        prefsEditor.commit();
        dismissProgress();

        // Index 1 marks the front image; the upload handler uses it to chain the back image (2),
        // then the selfie (3).
        uploadLoanImage(frontNicImagePath, 1);
    }

    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onMenuClicked() {
        // The drawer is attached on the right edge, matching closeDrawer in the listener set up in
        // onCreate.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Routes the result of the 3-D Secure activity to on3DSecureComplete or on3DSecureCancel
        // on this activity.
        Gateway.handle3DSecureResult(requestCode, resultCode, data, this);
    }

    @Override
    public void onBackPressed() {
        // Finishing without calling super means the back key never pops the fragment back-stack
        // entry that showFragment adds.
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCheckVerifyTransactionWebJobCompletedEvent(VerifyTransactionEvent event) {
        // Statuses are compared ignoring case; CHALLENGE_PAYMENT starts the gateway session flow,
        // while PROCEED skips 3-D Secure and goes straight to the uploads, both leaving the
        // progress indicator shown.
        if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(PaymasterConstants.CHALLENGE_PAYMENT)) {
            requestChallengePayment();
        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(PaymasterConstants.PROCEED)) {
            uploadLoanImage(frontNicImagePath, 1);
        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(PaymasterConstants.PAYMENT_REQUEST_REJECTED)) {
            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.commit();
            dismissProgress();
            startActivity(new Intent(this, PaymentsBlockedActivity.class));
        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.commit();
            dismissProgress();
            startActivity(new Intent(this, UserBlockedActivity.class));
            finish();
        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(PaymasterConstants.FAILURE)) {
            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.commit();
            dismissProgress();
            showErrorDialog(this, null, getString(R.string.default_error_message),
                    "Ok", null, null, Boolean.FALSE);
        } else {
            // Unknown statuses show the server message when it is non-empty, otherwise the default
            // error text.
            dismissProgress();
            showErrorDialog(this, null, !event.getMessage().equalsIgnoreCase("") ? event.getMessage()
                            : getString(R.string.default_error_message), "Ok",
                    null, null, Boolean.FALSE);
            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.commit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inapp_loan_tc);

        // All requests in this activity go through this shared queue; their results come back as
        // events to the handlers below.
        requestManager = PayMasterApplication.getInstance().getJobQueue();

        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        submitButton = findViewById(R.id.btnSubmit);
        rejectButton = findViewById(R.id.btnReject);
        agreeCheckBox = findViewById(R.id.cbAgree);
        webView = findViewById(R.id.webView);

        // Placed in container_view; its back and menu clicks arrive in onBackClicked and
        // onMenuClicked.
        drawerFragment = DrawerMenuFragment.newInstance(true, false);
        showFragment(drawerFragment, R.id.container_view, false,
                "drawer_menu_fragment");

        setupDrawer(drawerView, drawerLayout);
        setDrawerListener(new DrawerListener() {
            @Override
            public void closeDrawer(boolean animate) {
                drawerLayout.closeDrawer(Gravity.RIGHT, animate);
            }
        });

        // Without extras the loan amount and term stay 0; with extras, a missing numeric key also
        // yields 0 or 0.0.
        if (getIntent().getExtras() != null) {
            loanAmount = getIntent().getExtras().getDouble("amount");
            applicantName = getIntent().getExtras().getString("etName");
            nicNumber = getIntent().getExtras().getString("etNIC");
            frontNicImagePath = getIntent().getExtras().getString("selectedFrontNICImage");
            backNicImagePath = getIntent().getExtras().getString("selectedBackNICImage");
            selfieImagePath = getIntent().getExtras().getString("selectedSelfieImage");
            loanTerm = getIntent().getExtras().getInt("term");
            applicantEmail = getIntent().getExtras().getString("etEmail");
        }

        // Rejecting sends nothing to the server; it only closes the screen.
        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("screen", TAG);
                } catch (Exception ex) {

                }
                InAppLoanTermsAndConditionsActivity.this.finish();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Card verification starts only after the user confirms the dialog; cancelling
                // leaves the screen unchanged.
                showWarningDialog(InAppLoanTermsAndConditionsActivity.this, null, getString(R.string.confirm_verifying_card),
                        getString(R.string.ok), getString(R.string.cancel), true, new SecondaryActionListener() {
                            @Override
                            public void onPrimary() {
                                chooseCardAndVerify();
                                try {
                                    JSONObject obj = new JSONObject();
                                    obj.put("screen", TAG);
                                } catch (Exception ex) {

                                }

                            }

                            @Override
                            public void onSecondary() {

                            }
                        });
            }
        });
        // Submit begins disabled and greyed; the checkbox listener switches enabled state and
        // background together so they always match.
        submitButton.setEnabled(false);
        submitButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    submitButton.setEnabled(true);
                    submitButton.setBackground(ContextCompat.getDrawable(InAppLoanTermsAndConditionsActivity.this, R.drawable.round_button_blue));
                } else {
                    submitButton.setEnabled(false);
                    submitButton.setBackground(ContextCompat.getDrawable(InAppLoanTermsAndConditionsActivity.this, R.drawable.inactive_round_button_blue));
                }
            }
        });

        // The agreement is requested at once; its HTML arrives in
        // onGetLoanTermsAndConditionsWebJobCompletedWebJob and is shown in the web view.
        getLoanTermsAndConditions();
    }

    /**
     * Picks the card to verify from the stored card list and queues the payment challenge for it,
     * or tells the user to add a debit card when none qualifies.
     */
    private void chooseCardAndVerify() {
        List<AccountSettings> cardList = new ArrayList<>();
        AccountSettings oneClickCard = null;

        // Holds a JSON array of saved cards; null when nothing is stored.
        String loads = prefs.getString(PaymasterConstants.USER_CARD_DETAILS, null);

        Type type = new TypeToken<AccountSettings>() {
        }.getType();
        // An absent or malformed value makes the parse throw; cards parsed before the failing
        // element stay in the list.
        try {
            JSONArray array = new JSONArray(loads);
            for (int i = 0; i < array.length(); i++) {
                Gson gson = new Gson();
                AccountSettings card = gson.fromJson(array.getJSONObject(i).toString(), type);
                // Only cards whose count equals CARD_LIST_FILTER take part in the choice.
                if (card.getCount() == PaymasterConstants.CARD_LIST_FILTER) {
                    cardList.add(card);
                }
            }
        } catch (Exception e) {
            // Do nothing
        }

        // Takes the first enabled card in stored order as the fallback choice.
        for (int x = 0; x < cardList.size(); x++) {
            AccountSettings acc = cardList.get(x);
            if (acc.isEnabled()) {
                oneClickCard = acc;
                break;
            }
        }

        // Prefer an internet-enabled card; a card chosen earlier is kept when none is found
        if (oneClickCard != null && oneClickCard.getHint().equalsIgnoreCase("INTERNET")) {
            selectedCard = oneClickCard;
        } else {
            // Example: cards A (enabled, hint "OTHER") and B (disabled, hint "internet") give A as
            // the enabled card, but A is not INTERNET, so this loop picks B since the match
            // ignores case.
            for (int x = 0; x < cardList.size(); x++) {
                AccountSettings acc = cardList.get(x);
                if (acc.getHint().equalsIgnoreCase("INTERNET")) {
                    selectedCard = acc;
                    break;
                }
            }
            // With no INTERNET card and no earlier selection, the first enabled card is used,
            // which may still be null.
            if (selectedCard == null) {
                selectedCard = oneClickCard;
            }
        }

        if (selectedCard != null) {
            if (isNetworkConnected()) {
                // The amount is sent as a string such as "1.0" together with the card title; the
                // progress indicator stays until the verify event is handled.
                PaymentChallengeTask task = new PaymentChallengeTask("" + conversionRate, selectedCard.getTitle());
                requestManager.addJobInBackground(task);
                showProgress();
            } else {
                showSnackbar(webView, getString(R.string.no_internet_connetion));
            }
        } else {
            // Reached when no stored card qualified and none was chosen before.
            showErrorDialog(this, null, getString(R.string.add_a_debit_card_to_apply_for_in_app_credit),
                    getResources().getString(R.string.ok), null,
                    null, Boolean.FALSE);
        }
    }

    /**
     * Relies on selectedCard having been set by chooseCardAndVerify, which queued the challenge
     * whose result leads here.
     */
    private void requestChallengePayment() {
        if (isNetworkConnected()) {
            // The card code identifies the card for the gateway session request.
            MpgSessionRequest request = new MpgSessionRequest(selectedCard.getCode());
            requestManager.addJobInBackground(request);

            showProgress();
        } else {
            showSnackbar(webView, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Called only after the selfie upload succeeds, so all three image URLs are filled.
     */
    private void applyForLoan() {
        if (isNetworkConnected()) {
            showProgress();
            // Numbers become text by concatenation, e.g. amount 25000.0 gives "25000.0" and term
            // 12 gives "12".
            InAppLoanApplyRequest request = new InAppLoanApplyRequest(applicantName, nicNumber, frontNicUrl, backNicUrl, selfieUrl, "" + loanAmount, "" + loanTerm, applicantEmail);
            requestManager.addJobInBackground(request);
        } else {
            showSnackbar(webView, getString(R.string.no_internet_connetion));
        }
    }

    private void getLoanTermsAndConditions() {
        if (isNetworkConnected()) {
            // Uses the same concatenation as the apply request, so the agreement is built for the
            // same amount and term strings.
            InAppLoanAgreementRequest request = new InAppLoanAgreementRequest("" + loanAmount, "" + loanTerm, applicantName, applicantEmail, nicNumber);
            requestManager.addJobInBackground(request);

            showProgress();
        } else {
            showSnackbar(webView, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Takes the local image path plus its index (1 front, 2 back, 3 selfie); the upload event
     * carries the index back so the handler knows which step comes next.
     */
    private void uploadLoanImage(String type, int index) {
        if (isNetworkConnected()) {
            showProgress();
            ImageUploadRequest request = new ImageUploadRequest(type, index);
            requestManager.addJobInBackground(request);
        } else {
            showSnackbar(webView, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Replaces the container's content and always records a back-stack entry, named only when
     * requested; a failed commit is printed and otherwise ignored.
     */
    private void showFragment(Fragment fragment, int container, boolean isToBeAddedToBackStack, String tag) {
        try {
            FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            transaction.replace(container, fragment);
            if (isToBeAddedToBackStack) {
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
     * Prepares fresh ids and amount for the 3-D Secure check and queues it; orderId and
     * transactionId are parked in preferences later if the card is enrolled.
     */
    private void updateMpgSession() {
        orderId = UUID.randomUUID().toString();
        // UUID strings start with eight hex digits before the first dash, so
        // "9b1deb4d-3b7d-4bad-..." becomes "9b1deb4d".
        orderId = orderId.substring(0, orderId.indexOf('-'));
        transactionId = UUID.randomUUID().toString();
        transactionId = transactionId.substring(0, transactionId.indexOf('-'));
        threeDSecureId = ValidationUtils.getDeviceRecognitionId();
        // With the default rate this is "1.0".
        amountText = "" + conversionRate;

        createPaymentGatewaySession(sessionId, "" + amountText, currency, threeDSecureId, selectedCard.getCode());
    }

    /**
     * Opens the result screen with the given status values; transactionId and productId are always
     * sent empty.
     */
    private void openPaymentResult(boolean isSuccess, String status, String statusDetail, String description, boolean shouldSaveContact) {
        Intent i = new Intent(this, PaymentResultActivity.class);
        i.putExtra("SUCCESS", isSuccess);
        i.putExtra("action", status);
        i.putExtra("transactionId", "");
        i.putExtra("accountOrMobileNumber", statusDetail);
        i.putExtra("productType", description);
        i.putExtra("shouldSaveContact", shouldSaveContact);
        i.putExtra("productId", "");
        i.putExtra("trialEnabled", false);
        // On API 21 and above the screen is started plainly; older versions start it for a result
        // with request code 65.
        if (Build.VERSION.SDK_INT >= 21) {
            ActivityOptions.makeSceneTransitionAnimation(
                    this,
                    webView,
                    getString(R.string.blue_btn_bg));
            startActivity(i);
        } else
            startActivityForResult(i, 65);

        try {
            JSONObject obj = new JSONObject();
            obj.put("screen", "LoanTermsAndConditionsActivity");
        } catch (Exception ex) {

        }
    }

    /**
     * Queues the 3-D Secure check for the given session, amount, currency, device id and card
     * token.
     */
    private void createPaymentGatewaySession(String sessionId, String amount,
                                             String currency, String gatewayDeviceRecognitionId,
                                             String cardToken) {
        if (isNetworkConnected()) {
            ThreeDsCheckTask task = new ThreeDsCheckTask(sessionId, amount, currency,
                    gatewayDeviceRecognitionId, cardToken, false);
            requestManager.addJobInBackground(task);
        } else {
            // Progress is dismissed here because earlier steps left it showing when they queued
            // this check.
            dismissProgress();
            showSnackbar(webView, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Handles the gateway session result: on success it keeps the new session id and queues a
     * session update for the selected card with progress still shown; other outcomes end the flow.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreatePaymentGatewaySessionWebJobCompletedEvent(CreatePaymentGatewaySessionEvent event) {
        if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            sessionId = event.getSessionId();
            SessionUpdateJob task = new SessionUpdateJob(sessionId, selectedCard.getTitle(), selectedCard.getCode());
            requestManager.addJobInBackground(task);
        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
            dismissProgress();
            startActivity(new Intent(this, UserBlockedActivity.class));
            finish();
        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
            dismissProgress();
            // A temporary outage sends the user to the maintenance screen instead of showing an
            // error.
            openMaintenance();
        } else {
            dismissProgress();
            showErrorDialog(this, null, getString(R.string.transaction_failed_error),
                    "Ok", null, new SecondaryActionListener() {
                        @Override
                        public void onPrimary() {

                        }

                        @Override
                        public void onSecondary() {

                        }
                    }, Boolean.TRUE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onD3SWebJobCompletedEvent(final GatewayItemHolder event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (event.getName() != null && event.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                    dismissProgress();
                    String summaryStatus = null;
                    String redirectUrl = null;
                    String threeDSecureEnrollment = null;
                    String gatewayRecommendation = null;
                    final GatewayMap results = event.getGatewayValue();
                    // The enrollment status is read from summaryStatus, or from veResEnrolled when
                    // summaryStatus is absent; both may be missing, leaving it null.
                    if (results.containsKey("3DSecure.summaryStatus")) {
                        summaryStatus = (String) results.get("3DSecure.summaryStatus");
                    } else if (results.containsKey("3DSecure.veResEnrolled")) {
                        summaryStatus = (String) results.get("3DSecure.veResEnrolled");
                    }

                    if (results.containsKey("3DSecure.authenticationRedirect.simple.htmlBodyContent")) {
                        redirectUrl = (String) results.get("3DSecure.authenticationRedirect.simple.htmlBodyContent");
                    }

                    if (results.containsKey("3DSecure.xid")) {
                        threeDSecureEnrollment = (String) results.get("3DSecure.xid");
                    }
                    if (results.containsKey("response.gatewayRecommendation")) {
                        gatewayRecommendation = (String) results.get("response.gatewayRecommendation");
                    }

                    // For an enrolled card the session values are parked before launching the 3-D
                    // Secure screen, since the result returns later through onActivityResult and
                    // on3DSecureComplete.
                    if ("Y".equalsIgnoreCase(summaryStatus) || "CARD_ENROLLED".equalsIgnoreCase(summaryStatus)) {
                        prefsEditor.putString(PaymasterConstants.SESSION_ID, sessionId);
                        prefsEditor.putString(PaymasterConstants.ORDER_ID, orderId);
                        prefsEditor.putString(PaymasterConstants.TRANSACTION_ID, transactionId);
                        prefsEditor.putString(PaymasterConstants.AMOUNT, amountText);
                        prefsEditor.putString(PaymasterConstants.CURRENCY, currency);
                        prefsEditor.commit();
                        // The HTML redirect content from the gateway response is shown in the
                        // gateway's own 3-D Secure activity.
                        Gateway.start3DSecureActivity(InAppLoanTermsAndConditionsActivity.this, redirectUrl, "Card Verification");
                    } else if ("CARD_NOT_ENROLLED".equalsIgnoreCase(summaryStatus)) {
                        // Not-enrolled, unavailable and any other status, including null, all skip
                        // the 3-D Secure screen and continue with the device recognition id set in
                        // updateMpgSession.
                        onCardVerified(threeDSecureId, "", "");
                    } else if ("AUTHENTICATION_NOT_AVAILABLE".equalsIgnoreCase(summaryStatus)) {
                        onCardVerified(threeDSecureId, "", "");
                    } else {
                        onCardVerified(threeDSecureId, "", "");
                    }
                } else if (event.getName() != null && event.getName().equalsIgnoreCase(PaymasterConstants.ERROR)) {
                    dismissProgress();
                    showErrorDialog(InAppLoanTermsAndConditionsActivity.this, null, getString(R.string.sorry_please_try_again),
                            "Ok", null, null, Boolean.TRUE);
                } else {
                    dismissProgress();
                    showErrorDialog(InAppLoanTermsAndConditionsActivity.this, null, getString(R.string.transaction_failed_error),
                            "Ok", null, new SecondaryActionListener() {
                                @Override
                                public void onPrimary() {

                                }

                                @Override
                                public void onSecondary() {

                                }
                            }, Boolean.TRUE);
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateMPGSessionWebJobCompletedEvent(TokenName event) {
        if (event.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            updateMpgSession();
        } else {
            dismissProgress();
            showErrorDialog(this, null, getString(R.string.default_error_message),
                    "Ok", null, null, Boolean.FALSE);
        }
    }

    @Override
    public void on3DSecureComplete(GatewayMap responseData) {
        if (responseData != null) {
            if (responseData.containsKey("3DSecureId") && responseData.get("3DSecureId") != null &&
                    responseData.get("summaryStatus") != null) {
                if (((String) responseData.get("summaryStatus")).equalsIgnoreCase("PROCEED")) {
                    // Values are joined with "", so a missing authentication token or enrollment
                    // value arrives as the string "null".
                    onCardVerified("" + responseData.get("3DSecureId"), "" + responseData.get("authenticationToken"), "" + responseData.get("veResEnrolled"));
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("screen", TAG);
                        obj.put("summeryStatus", "proceed");
                    } catch (Exception ex) {

                    }
                } else {
                    showErrorDialog(this, null, getString(R.string.your_card_is_not_internet_enabled),
                            "Ok", null, null, Boolean.FALSE);
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("screen", TAG);
                        obj.put("summeryStatus", "do_not_proceed");
                    } catch (Exception ex) {

                    }
                }
            } else {
                showErrorDialog(this, null, getString(R.string.your_card_is_not_internet_enabled),
                        "Ok", null, null, Boolean.FALSE);
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("screen", TAG);
                    obj.put("summeryStatus", "missing_params");
                } catch (Exception ex) {

                }
            }
        } else {
            showErrorDialog(this, null, getString(R.string.your_card_is_not_internet_enabled),
                    "Ok", null, null, Boolean.FALSE);
            try {
                JSONObject obj = new JSONObject();
                obj.put("screen", TAG);
                obj.put("summeryStatus", "null_result");
            } catch (Exception ex) {

            }
        }
    }

    @Override
    public void onNotificationReceived() {
        int notificationSize = 0;
        String notifications = prefs.getString("in_app_notifications", "");
        if (notifications.length() > 0) {
            // Notifications are separated by newline, space, newline, so "a\n \nb\n \nc" counts 3;
            // the empty check matters because splitting "" still yields one element.
            notificationSize = notifications.split("\n" + " " + "\n").length;
        }

        if (drawerView != null) {
            // With the leaderboard enabled the notification item sits at
            // NOTIFICATION_DRAWER_POSITION, otherwise one slot earlier; removing then adding at
            // the same index replaces it.
            if (prefs.getBoolean(PaymasterConstants.LEADERBOARD_ENABLED, false)) {
                drawerView.removeView(PaymasterConstants.NOTIFICATION_DRAWER_POSITION);
                drawerView.addView(PaymasterConstants.NOTIFICATION_DRAWER_POSITION, new DrawerNotificationItem(this,
                        8, this, notificationSize));
            } else {
                drawerView.removeView(PaymasterConstants.NOTIFICATION_DRAWER_POSITION - 1);
                drawerView.addView(PaymasterConstants.NOTIFICATION_DRAWER_POSITION - 1, new DrawerNotificationItem(this,
                        8, this, notificationSize));
            }

        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Registration errors are swallowed, for example EventBus throws when the same
            // subscriber is registered twice.
            EventBus.getDefault().register(this);
        } catch (Throwable t) {

        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // After this, events posted while the activity is stopped are not delivered to it.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Without a thread mode this runs on the posting thread, hence the switch to the UI thread
     * before touching views.
     */
    @Subscribe
    public void onGetLoanTermsAndConditionsWebJobCompletedWebJob(final Caption event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                if (event.getLabel().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                    if (event.getValue() != null) {
                        // Renders the agreement HTML string directly; a null body leaves the web
                        // view unchanged.
                        webView.loadDataWithBaseURL(null, event.getValue(), "text/html; charset=utf-8", "UTF-8", null);
                    }
                } else {
                    showErrorDialog(InAppLoanTermsAndConditionsActivity.this, null, getString(com.zenvinix.mobile.podibusiness.R.string.default_error_message),
                            "Ok", null, null, Boolean.FALSE);
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoanImageUploadWebJobCompletedEvent(final LoanImageUploadEvent event) {
        if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            // The delay happens before progress is dismissed, so the indicator stays through the
            // pause.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                    if (event.getImageType() == 1) {
                        frontNicUrl = event.getImagePath();
                        uploadLoanImage(backNicImagePath, 2);
                    } else if (event.getImageType() == 2) {
                        backNicUrl = event.getImagePath();
                        uploadLoanImage(selfieImagePath, 3);
                    } else if (event.getImageType() == 3) {
                        selfieUrl = event.getImagePath();
                        applyForLoan();
                    }
                }
            }, 2000L);
        } else {
            try {
                if (event.getImageType() == 1) {
                } else if (event.getImageType() == 2) {
                } else if (event.getImageType() == 3) {
                } else {
                }

            } catch (Exception ex) {

            }
            // Any failed image, whatever its index, ends the chain with the same message, so the
            // upload must be started again from card verification.
            dismissProgress();
            showSnackbar(webView, "profile picture update failed");
        }
    }

    @Subscribe
    public void onPostApplyForLoanWebJobCompletedEvent(final SerializablePairHolder result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                if (result.getFirst().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                    // Success opens the result screen; an ERROR with a non-empty message shows
                    // that message, and anything else the default error.
                    openPaymentResult(true, "-7", "0000", "-7", false);
                } else if (result.getFirst().equalsIgnoreCase(PaymasterConstants.ERROR)
                        && result.getSecond() != null && result.getSecond().length() > 0) {
                    showErrorDialog(InAppLoanTermsAndConditionsActivity.this, null, result.getSecond(),
                            "Ok", null, null, Boolean.FALSE);
                } else {
                    showErrorDialog(InAppLoanTermsAndConditionsActivity.this, null,
                            getString(R.string.default_error_message),
                            "Ok", null, null, Boolean.FALSE);
                }
            }
        });
    }
}
