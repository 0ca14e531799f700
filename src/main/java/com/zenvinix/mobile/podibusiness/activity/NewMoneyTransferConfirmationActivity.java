/*
 * Confirmation screen for a money transfer that shows the amount, fee and total taken from the
 * launching intent and keeps the submit button disabled until both agreement boxes are ticked;
 * pressing it returns RESULT_OK to the caller and closes. The class also holds a payment flow
 * driven by EventBus results: a verification status chooses between a gateway-session request and
 * a direct application submit, and a successful session update leads to a 3-D Secure check through
 * the gateway SDK. Enrolled cards go through the SDK's 3-D Secure activity, with session values
 * parked in shared preferences across that trip, and the outcome comes back through
 * onActivityResult into on3DSecureComplete. finishAuthentication then starts three chained image
 * uploads, the last of which submits the application, whose result opens PaymentResultActivity or
 * an error dialog. Events reach the activity only between onStart and onStop.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.mastercard.gateway.android.sdk.Gateway;
import com.mastercard.gateway.android.sdk.Gateway3DSecureCallback;
import com.mastercard.gateway.android.sdk.GatewayMap;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.podibusiness.PayMasterApplication;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.api.ImageUploadRequest;
import com.zenvinix.mobile.podibusiness.api.InAppLoanApplyRequest;
import com.zenvinix.mobile.podibusiness.api.MpgSessionRequest;
import com.zenvinix.mobile.podibusiness.api.SessionUpdateJob;
import com.zenvinix.mobile.podibusiness.api.ThreeDsCheckTask;
import com.zenvinix.mobile.podibusiness.custom.CustomFontButton;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.data.CreatePaymentGatewaySessionEvent;
import com.zenvinix.mobile.podibusiness.data.GatewayItemHolder;
import com.zenvinix.mobile.podibusiness.data.LoanImageUploadEvent;
import com.zenvinix.mobile.podibusiness.data.SerializablePairHolder;
import com.zenvinix.mobile.podibusiness.data.TokenName;
import com.zenvinix.mobile.podibusiness.data.VerifyTransactionEvent;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.dialogs.RejectReasonsFragment;
import com.zenvinix.mobile.podibusiness.interfaces.SecondaryActionListener;
import com.zenvinix.mobile.podibusiness.model.AccountSettings;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import java.util.Locale;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Acts as the drawer menu's listener, the reject-reason listener (a no-op here) and the gateway
 * SDK's 3-D Secure callback, so SDK results are delivered straight to this activity.
 */
public class NewMoneyTransferConfirmationActivity extends BaseActivity implements DrawerMenuFragment.DrawerMenuListener, RejectReasonsFragment.RejectReasonListener, Gateway3DSecureCallback {

    private static String TAG = NewMoneyTransferConfirmationActivity.class.getSimpleName();

    /**
     * Provides getCode() as the merchant value for MpgSessionRequest and ThreeDsCheckTask, and
     * getTitle() plus getCode() for SessionUpdateJob.
     */
    private AccountSettings userSession;

    //UI elements
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerMenuFragment;
    private CustomFontButton submitButton;


    /**
     * The three image URLs are filled one by one from successful upload events (index 1, 2, 3) and
     * are all sent together in InAppLoanApplyRequest.
     */
    private String imageUrl1;

    private String imageUrl2;

    private String imageUrl3;
    /**
     * orderId and transactionId are regenerated on every updateMpgSession call and survive the 3-D
     * Secure page only through shared preferences.
     */
    private String orderId;
    private String transactionId;
    private String sessionId;
    /**
     * Sent to InAppLoanApplyRequest as text through string concatenation.
     */
    private double amountValue;
    private AppCompatCheckBox agreeCheckBox1;
    private AppCompatCheckBox agreeCheckBox2;
    private CustomFontTextView transferAmountView;
    private CustomFontTextView feeView;
    private CustomFontTextView totalView;
    private String cardName;
    private String accountNumber;
    private String productType;
    private String feeText;
    private int transferType;


    /**
     * Local paths handed to ImageUploadRequest; while empty, the upload job receives "".
     */
    private String imagePath1 = "";

    private String imagePath2 = "";
    private String imagePath3 = "";

    /**
     * Starts as a generated order number sent with the 3-D Secure check, and is replaced by the
     * 3-D Secure id in finishAuthentication.
     */
    private String referenceNumber = "";


    /**
     * Default currency sent to ThreeDsCheckTask; it is written to and read back from preferences
     * around the 3-D Secure page.
     */
    private String currency = "LKR";

    private String amountText;

    /**
     * The amount used for the gateway check, independent of the transfer amount shown on screen;
     * as text it becomes "1.0".
     */
    private double gatewayAmount = 1;


    /**
     * Drawer menu back action; it closes the screen instead of popping any fragment.
     */
    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onMenuClicked() {
        // Opens from the right edge, matching the right-edge close in the drawer listener set in
        // onCreate.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }


    /**
     * Final step of the flow, reached either straight from a PROCEED verification status or after
     * the third image upload; the progress indicator stays up until the SerializablePairHolder
     * result dismisses it.
     */
    private void submitTransfer() {
        if (isNetworkConnected()) {
            showProgress();
            // Numbers become strings by concatenation, so an amount of 1500.0 is sent as "1500.0"
            // and a transfer type of 2 as "2".
            requestManager.addJobInBackground(new InAppLoanApplyRequest(cardName, accountNumber, imageUrl1, imageUrl2, imageUrl3, amountValue + "", transferType + "", productType));
        } else {
            showSnackbar(agreeCheckBox1, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Asks the backend for a gateway session; the progress indicator is left showing because the
     * session events that follow keep the flow going.
     */
    private void submitChallengeRequest() {
        if (isNetworkConnected()) {
            requestManager.addJobInBackground(new MpgSessionRequest(userSession.getCode()));
            showProgress();
        } else {
            showSnackbar(agreeCheckBox1, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * imageType is the index (1 to 3) that comes back in LoanImageUploadEvent and decides which
     * upload runs next.
     */
    private void uploadLoanImage(String imagePath, int imageType) {
        if (isNetworkConnected()) {
            showProgress();
            requestManager.addJobInBackground(new ImageUploadRequest(imagePath, imageType));
        } else {
            showSnackbar(agreeCheckBox1, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Every transaction goes onto the back stack, named by tag only when addToBackStack is true
     * and unnamed otherwise.
     */
    private void replaceFragment(Fragment fragment, int containerId, boolean addToBackStack, String tag) {
        try {
            FragmentTransaction transaction = this.getSupportFragmentManager()
                    .beginTransaction();
            transaction.replace(containerId, fragment);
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
     * Builds fresh identifiers and the amount text, then starts the 3-D Secure check with the
     * session id stored by the session-creation event.
     */
    private void updateMpgSession() {

        orderId = UUID.randomUUID().toString();
        // Keeps the text before the first dash of a random UUID, i.e. its first 8 hex characters:
        // "3f2a9c1e-…" becomes "3f2a9c1e".
        orderId = orderId.substring(0, orderId.indexOf('-'));

        transactionId = UUID.randomUUID().toString();
        transactionId = transactionId.substring(0, transactionId.indexOf('-'));
        referenceNumber = ValidationUtils.generateOrderNumber();

        // Double-to-string concatenation, so the default gatewayAmount of 1 gives "1.0".
        amountText = gatewayAmount + "";


        createGatewaySession(sessionId, amountText, currency, referenceNumber, userSession.getCode());

    }


    /**
     * The parameter names do not match the extra keys: errorCode is stored under
     * "accountOrMobileNumber" and errorResult under "productType", with transactionId and
     * productId always empty.
     */
    private void openPaymentResult(boolean success, String success_code, String errorCode, String errorResult, boolean shouldSaveContact) {

        Intent prIntent = new Intent(NewMoneyTransferConfirmationActivity.this, PaymentResultActivity.class);
        prIntent.putExtra("SUCCESS", success);
        prIntent.putExtra("action", success_code);
        prIntent.putExtra("transactionId", "");
        prIntent.putExtra("accountOrMobileNumber", errorCode);
        prIntent.putExtra("productType", errorResult);
        prIntent.putExtra("shouldSaveContact", shouldSaveContact);
        prIntent.putExtra("productId", "");
        prIntent.putExtra("trialEnabled", false);
        // On Lollipop and later the result screen is started without a result; on older versions
        // it uses request code 65, and that result also goes through onActivityResult to the
        // gateway handler.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(this, agreeCheckBox1, getString(R.string.blue_btn_bg));
            startActivity(prIntent);
        } else {
            startActivityForResult(prIntent, 65);
        }
        try {
            JSONObject eventParams = new JSONObject();
            eventParams.put("screen", "LoanTermsAndConditionsActivity");

        } catch (Exception e) {
        }
    }

    /**
     * Runs after 3-D Secure succeeds or is not needed: it restores the session values saved before
     * the SDK page, clears them, and begins the image-upload chain with image 1.
     */
    public void finishAuthentication(String threeDSecureId, String authenticationToken, String veResEnrolled) {
        showProgress();
        referenceNumber = threeDSecureId;
        // Each stored value overrides the field, but the field's current value is used when the
        // key is absent, e.g. when no 3-D Secure page was shown.
        sessionId = prefs.getString(PaymasterConstants.SESSION_ID, sessionId);
        orderId = prefs.getString(PaymasterConstants.ORDER_ID, orderId);
        transactionId = prefs.getString(PaymasterConstants.TRANSACTION_ID, transactionId);
        amountText = prefs.getString(PaymasterConstants.AMOUNT, amountText);
        currency = prefs.getString(PaymasterConstants.CURRENCY, currency);
        // Removing the keys means a later run cannot pick up this session's values.
        prefsEditor.remove(PaymasterConstants.SESSION_ID);
        prefsEditor.remove(PaymasterConstants.ORDER_ID);
        prefsEditor.remove(PaymasterConstants.TRANSACTION_ID);
        prefsEditor.remove(PaymasterConstants.AMOUNT);
        prefsEditor.remove(PaymasterConstants.CURRENCY);
        // commit() writes synchronously, so the keys are gone before the upload begins.
        prefsEditor.commit();

        dismissProgress();
        // Shows progress again right after the dismiss above, because uploadLoanImage calls
        // showProgress itself.
        uploadLoanImage(imagePath1, 1);
    }

    @Override
    public void on3DSecureCancel() {

    }

    @Override
    public void onRejectReasonSelected(int option) {

    }

    /**
     * Queues the 3-D Secure check whose result arrives as a GatewayItemHolder event; without a
     * connection it dismisses the progress left up by the earlier session steps.
     */
    private void createGatewaySession(String sessionId, String amount, String currency, String order_number, String merchantId) {
        if (isNetworkConnected()) {
            requestManager.addJobInBackground(new ThreeDsCheckTask(sessionId, amount, currency, order_number, merchantId, false));
        } else {
            dismissProgress();
            showSnackbar(agreeCheckBox1, getString(R.string.no_internet_connetion));
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes every activity result to the gateway SDK, which recognises its own 3-D Secure
        // result and reports it through on3DSecureComplete or on3DSecureCancel.
        Gateway.handle3DSecureResult(requestCode, resultCode, data, this);

    }


    @Override
    public void onBackPressed() {
        // Closes the screen directly, so the back-stack entry added for the drawer fragment is
        // never popped by Back.
        finish();
    }

    /**
     * Routes the verification status: CHALLENGE_PAYMENT asks for a gateway session, PROCEED
     * submits the application at once, and the rejection, blacklist and failure statuses clear the
     * IS_CUSTOM_VALUE_RELOAD flag and stop the flow.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCheckVerifyTransactionWebJobCompletedEvent(VerifyTransactionEvent event) {
        if (event.getStatus() != null &&
                event.getStatus().equalsIgnoreCase(PaymasterConstants.CHALLENGE_PAYMENT)) {
            submitChallengeRequest();
        } else if (event.getStatus() != null &&
                event.getStatus().equalsIgnoreCase(PaymasterConstants.PROCEED)) {
            submitTransfer();
        } else if (event.getStatus() != null &&
                event.getStatus().equalsIgnoreCase(PaymasterConstants.PAYMENT_REQUEST_REJECTED)) {
            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.commit();

            dismissProgress();
            startActivity(new Intent(this, PaymentsBlockedActivity.class));
        } else if (event.getStatus() != null &&
                event.getStatus().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.commit();

            dismissProgress();
            Intent blocked_intent = new Intent(this, UserBlockedActivity.class);
            startActivity(blocked_intent);
            // The blocked screen replaces this one, while the payments-blocked case above leaves
            // this activity on the stack.
            finish();
        } else if (event.getStatus() != null &&
                event.getStatus().equalsIgnoreCase(PaymasterConstants.FAILURE)) {
            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.commit();

            dismissProgress();
            showErrorDialog(this, null, getString(R.string.default_error_message), "Ok", null,
                    null, false);
        } else {
            dismissProgress();

            // Also handles a null status; the message is shown when it is non-empty, otherwise the
            // default error text.
            showErrorDialog(this, null, !event.getMessage()
                            .equalsIgnoreCase("") ?
                            event.getMessage() : getString(R.string.default_error_message),
                    "Ok",
                    null, null, false);
            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.commit();

        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_money_transfer_confirmation);

        // The shared job queue from the application is used for every background request in this
        // screen.
        requestManager = PayMasterApplication.getInstance()
                .getJobQueue();

        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        submitButton = findViewById(R.id.btnSubmit);
        agreeCheckBox1 = (AppCompatCheckBox) findViewById(R.id.cbAgree1);
        agreeCheckBox2 = (AppCompatCheckBox) findViewById(R.id.cbAgree2);
        transferAmountView = findViewById(R.id.tvTransferAmount);
        feeView = findViewById(R.id.tvFee);
        totalView = findViewById(R.id.tvAlternate);
        // Puts the drawer menu fragment into container_view; setupDrawer and the listener below
        // wire the drawer view and its close action.
        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false);
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupDrawer(drawerView, drawerLayout);
        setDrawerListener(new DrawerListener() {
            @Override
            public void closeDrawer(boolean animate) {
                drawerLayout.closeDrawer(Gravity.RIGHT, animate);
            }
        });

        // Without extras the labels keep their layout text and the checkbox text is never set.
        if (getIntent()
                .getExtras() != null) {
            String amount = getIntent()
                    .getExtras()
                    .getString("AMOUNT");
            cardName = getIntent()
                    .getExtras()
                    .getString("NAME");
            feeText = getIntent()
                    .getExtras()
                    .getString("FEE");


            String agreeTxt1 = getResources().getString(R.string.money_transfer_checkbox_one);
            // Fills the placeholders in the first agreement text, e.g. "[Amount]" becomes the
            // currency label, a space and "1000", and "[Card]" becomes the NAME extra.
            agreeTxt1 = agreeTxt1.replace("[Amount]", getResources().getString(R.string.lkr) + " " + amount);
            agreeTxt1 = agreeTxt1.replace("[Card]", cardName);
            agreeCheckBox1.setText(agreeTxt1);

            agreeCheckBox2.setText(getResources().getString(R.string.money_transfer_checkbox_two));

            transferAmountView.setText(getResources().getString(R.string.lkr) + " " + amount);
            feeView.setText("+ " + getResources().getString(R.string.lkr) + " " + feeText);
            // Adds the AMOUNT and FEE extras as doubles and shows two decimals with an English
            // locale, so "1000" and "25.5" show as "1025.50"; a missing or non-numeric extra
            // throws here.
            totalView.setText(getResources().getString(R.string.total_amount_charged) + " : " + getResources().getString(R.string.lkr) + " " + String.format(Locale.ENGLISH, "%.2f", Double.parseDouble(amount) + Double.parseDouble(feeText)));

        }
        // The button only reports RESULT_OK to the caller and closes the screen.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
        // Starts disabled with the inactive background; only the two checkbox listeners below can
        // enable it.
        submitButton.setEnabled(false);
        submitButton.setBackground(ContextCompat.getDrawable(NewMoneyTransferConfirmationActivity.this, R.drawable.inactive_round_button_blue));
        // Each listener combines its new state with the other box's current state, so the button
        // is enabled only while both boxes are ticked, and unticking either disables it again.
        agreeCheckBox1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (agreeCheckBox2.isChecked() && isChecked) {
                    submitButton.setEnabled(true);
                    submitButton.setBackground(ContextCompat.getDrawable(NewMoneyTransferConfirmationActivity.this, R.drawable.round_button_blue));
                } else {
                    submitButton.setEnabled(false);
                    submitButton.setBackground(ContextCompat.getDrawable(NewMoneyTransferConfirmationActivity.this, R.drawable.inactive_round_button_blue));
                }
            }
        });

        agreeCheckBox2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (agreeCheckBox1.isChecked() && isChecked) {
                    submitButton.setEnabled(true);
                    submitButton.setBackground(ContextCompat.getDrawable(NewMoneyTransferConfirmationActivity.this, R.drawable.round_button_blue));
                } else {
                    submitButton.setEnabled(false);
                    submitButton.setBackground(ContextCompat.getDrawable(NewMoneyTransferConfirmationActivity.this, R.drawable.inactive_round_button_blue));
                }
            }
        });
    }




    /**
     * A successful session creation stores the session id and queues SessionUpdateJob, keeping the
     * progress indicator up; a blacklist status closes the screen, and a temporarily-unavailable
     * status opens the maintenance screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreatePaymentGatewaySessionWebJobCompletedEvent(CreatePaymentGatewaySessionEvent event) {
        if (event.getStatus() != null &&
                event.getStatus().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            // This is the session id that updateMpgSession later passes to ThreeDsCheckTask.
            sessionId = event.getSessionId();
            requestManager.addJobInBackground(new SessionUpdateJob(sessionId, userSession.getTitle(), userSession.getCode()));
        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
            dismissProgress();
            Intent blocked_intent = new Intent(NewMoneyTransferConfirmationActivity.this, UserBlockedActivity.class);
            startActivity(blocked_intent);
            NewMoneyTransferConfirmationActivity.this.finish();
        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
            dismissProgress();
            openMaintenance();
        } else {
            dismissProgress();
            showErrorDialog(this, null, getString(R.string.transaction_failed_error),
                    "Ok",
                    null, new SecondaryActionListener() {
                        @Override
                        public void onPrimary() {
                        }

                        @Override
                        public void onSecondary() {

                        }
                    }, true);
        }
    }


    /**
     * Reads the 3-D Secure check response: enrolled cards go to the SDK's verification page, and
     * every other summary status continues straight to finishAuthentication.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onD3SWebJobCompletedEvent(final GatewayItemHolder event) {
        // Delivery is already on the main thread, where runOnUiThread runs the block immediately.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (event.getName() != null &&
                        event.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                    dismissProgress();
                    GatewayMap response = event.getGatewayValue();

                    String htmlData = null;
                    String summary = null;
                    String summaryStatus = null;
                    // Uses "3DSecure.summaryStatus" when present and falls back to
                    // "3DSecure.veResEnrolled"; if neither key exists the status stays null and
                    // falls into the last branch below.
                    if (!response.containsKey("3DSecure.summaryStatus")) {
                        if (response.containsKey("3DSecure.veResEnrolled")) {
                            summaryStatus = (String) response.get("3DSecure.veResEnrolled");
                        }
                    } else {
                        summaryStatus = (String) response.get("3DSecure.summaryStatus");
                    }

                    if (response.containsKey("3DSecure.authenticationRedirect.simple.htmlBodyContent")) {
                        htmlData = (String) response.get("3DSecure.authenticationRedirect.simple.htmlBodyContent");
                    }


                    if (response.containsKey("3DSecure.xid")) {
                        summary = (String) response.get("3DSecure.xid");
                    }

                    if (response.containsKey("response.gatewayRecommendation")) {
                        summary = (String) response.get("response.gatewayRecommendation");
                    }

                    // Matches case-insensitively, so "y" or "card_enrolled" also start the
                    // verification page.
                    if ("Y".equalsIgnoreCase(summaryStatus) || "CARD_ENROLLED".equalsIgnoreCase(summaryStatus)) {
                        // keep the session details for when the 3-D Secure page returns
                        prefsEditor.putString(PaymasterConstants.SESSION_ID, sessionId);
                        prefsEditor.putString(PaymasterConstants.ORDER_ID, orderId);
                        prefsEditor.putString(PaymasterConstants.TRANSACTION_ID, transactionId);
                        prefsEditor.putString(PaymasterConstants.AMOUNT, amountText);
                        prefsEditor.putString(PaymasterConstants.CURRENCY, currency);
                        prefsEditor.commit();
                        Gateway.start3DSecureActivity(NewMoneyTransferConfirmationActivity.this, htmlData, "Card Verification");
                    } else if ("CARD_NOT_ENROLLED".equalsIgnoreCase(summaryStatus)) {
                        finishAuthentication(referenceNumber, "", "");
                    } else if ("AUTHENTICATION_NOT_AVAILABLE".equalsIgnoreCase(summaryStatus)) {
                        finishAuthentication(referenceNumber, "", "");
                    } else {
                        finishAuthentication(referenceNumber, "", "");
                    }
                } else if (event.getName() != null &&
                        event.getName()
                                .equalsIgnoreCase(PaymasterConstants.ERROR)) {
                    dismissProgress();

                    showErrorDialog(NewMoneyTransferConfirmationActivity.this, null, getString(R.string.sorry_please_try_again),
                            "Ok",
                            null, null, true);
                } else {
                    dismissProgress();

                    showErrorDialog(NewMoneyTransferConfirmationActivity.this, null, getString(R.string.transaction_failed_error),
                            "Ok",
                            null, new SecondaryActionListener() {
                                @Override
                                public void onPrimary() {
                                }

                                @Override
                                public void onSecondary() {

                                }
                            }, true);
                }

            }

        });
    }


    /**
     * Uploads run in order 1, 2, 3, each success starting the next, and the third submits the
     * application; any failure stops the chain with a snackbar.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoanImageUploadWebJobCompletedEvent(final LoanImageUploadEvent event) {
        if (event.getStatus() != null && event.getStatus()
                .equalsIgnoreCase(PaymasterConstants.SUCCESS)) {

            // The next step runs on the main looper after a 2000 ms delay, during which the
            // progress indicator shown by the upload stays visible.
            final Handler handler = new Handler(Looper.getMainLooper());
            final LoanImageUploadEvent holder = event;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                    if (holder.getImageIndex() == 1) {
                        // Records image 1's URL and starts image 2; image 2 likewise starts image
                        // 3.
                        imageUrl1 = holder.getImageUrl();


                        uploadLoanImage(imagePath2, 2);
                    } else if (holder.getImageIndex() == 2) {
                        imageUrl2 = holder.getImageUrl();


                        uploadLoanImage(imagePath3, 3);
                    } else if (holder.getImageIndex() == 3) {
                        imageUrl3 = holder.getImageUrl();

                        // All three URLs are set at this point, so the application request carries
                        // them together.
                        submitTransfer();
                    }

                }
            }, 2000);

        } else {

            try {
                if (event.getImageIndex() != 1 && event.getImageIndex() != 2 && event.getImageIndex() != 3) {
                    event.getImageIndex();
                }
            } catch (Exception e) {
            }
            // On failure the chain stops; already uploaded URLs stay in their fields, and a retry
            // begins again at image 1 through finishAuthentication.
            dismissProgress();

            showSnackbar(agreeCheckBox1, "profile picture update failed");
        }
    }

    /**
     * Subscribes with the default thread mode, which delivers on the posting thread, so the work
     * is moved onto the UI thread below.
     */
    @Subscribe
    public void onPostApplyForLoanWebJobCompletedEvent(final SerializablePairHolder event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                dismissProgress();
                if (event.getFirst().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                    // Success opens the result screen with action "-7", "0000" under the account
                    // key and "-7" under the product-type key.
                    openPaymentResult(true, "-7", "0000", "-7", false);
                } else {
                    // Shows the server's message only for an ERROR status with non-empty text; any
                    // other status gets the default error.
                    if (event.getFirst().equalsIgnoreCase(PaymasterConstants.ERROR) && event.getSecond() != null && event.getSecond().length() > 0) {
                        showErrorDialog(NewMoneyTransferConfirmationActivity.this, null, event.getSecond(), "Ok", null, null, false);
                    } else {
                        showErrorDialog(NewMoneyTransferConfirmationActivity.this, null, getString(R.string.default_error_message), "Ok", null, null, false);
                    }
                }

            }
        });
    }

    /**
     * Subscribers receive events only from here until onStop, so results posted while the screen
     * is stopped, such as during the 3-D Secure page, are not delivered to it.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            EventBus.getDefault()
                    .register(this);
        } catch (Throwable t) {
            // registration failures are ignored
        }
    }

    /**
     * Pairs with the registration in onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault()
                .unregister(this);
    }


    /**
     * A successful session update starts the 3-D Secure check; anything else dismisses progress
     * and shows the default error.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateMPGSessionWebJobCompletedEvent(TokenName objectAmount) {


        if (objectAmount.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            updateMpgSession();
        } else {
            dismissProgress();

            showErrorDialog(this, null, getString(R.string.default_error_message), "Ok",
                    null, null, false);
        }
    }


    /**
     * Result of the SDK's 3-D Secure page: only a response with a non-null 3DSecureId and a
     * summaryStatus of PROCEED (any case) continues to finishAuthentication; every other outcome
     * shows the card-not-enabled error.
     */
    @Override
    public void on3DSecureComplete(GatewayMap gatewayResponse) {
        String summaryStatus;
        if (gatewayResponse != null) {
            String threeDSecureId;
            if (gatewayResponse.containsKey("3DSecureId") && gatewayResponse.get("3DSecureId") != null
                    && gatewayResponse.get("summaryStatus") != null) {

                summaryStatus = (String) gatewayResponse.get("summaryStatus");
                if (summaryStatus.equalsIgnoreCase("PROCEED")) {
                    // Concatenating with "" turns a missing token or enrolment value into the text
                    // "null" rather than a null reference.
                    threeDSecureId = "" + gatewayResponse.get("3DSecureId");
                    String authenticationToken = "" + gatewayResponse.get("authenticationToken");
                    String veResEnrolled = "" + gatewayResponse.get("veResEnrolled");
                    finishAuthentication(threeDSecureId, authenticationToken, veResEnrolled);
                    try {
                        JSONObject eventParams = new JSONObject();
                        eventParams.put("screen", TAG);


                        summaryStatus = "proceed";
                        eventParams.put("summeryStatus", summaryStatus);

                    } catch (Exception e) {
                    }

                } else {
                    showErrorDialog(this, null, getString(R.string.your_card_is_not_internet_enabled), "Ok", null, null, false);
                    try {
                        JSONObject eventParams = new JSONObject();
                        eventParams.put("screen", TAG);
                        summaryStatus = "do_not_proceed";
                        eventParams.put("summeryStatus", summaryStatus);

                    } catch (Exception e) {
                    }

                }
            } else {
                showErrorDialog(this, null, getString(R.string.your_card_is_not_internet_enabled), "Ok", null, null, false);
                try {
                    JSONObject eventParams = new JSONObject();
                    eventParams.put("screen", TAG);
                    summaryStatus = "missing_params";
                    eventParams.put("summeryStatus", summaryStatus);

                } catch (Exception e) {
                }

            }
        } else {
            showErrorDialog(this, null, getString(R.string.your_card_is_not_internet_enabled), "Ok", null, null, false);
            try {
                JSONObject eventParams = new JSONObject();
                eventParams.put("screen", TAG);
                summaryStatus = "null_result";
                eventParams.put("summeryStatus", summaryStatus);

            } catch (Exception e) {
            }
        }
    }

    /**
     * Rebuilds the drawer's notification item with the current count of stored notifications.
     */
    @Override
    public void onNotificationReceived() {
        String notifications = prefs.getString("in_app_notifications", "");
        int size = 0;
        // Needed because splitting an empty string gives one empty element, which would count as
        // one notification.
        if (notifications.length() > 0) {
            // Entries are separated by a newline, a space and another newline, so "a\n \nb" counts
            // as 2.
            String[] notificationList = notifications.split("\n \n");
            size = notificationList.length;

        }
        if (drawerView != null) {
            // The item at NOTIFICATION_ITEM_POSITION is removed and re-added so the drawer shows
            // the new count.
            drawerView.removeView(PaymasterConstants.NOTIFICATION_ITEM_POSITION);
            drawerView.addView(PaymasterConstants.NOTIFICATION_ITEM_POSITION,
                    new DrawerNotificationItem(NewMoneyTransferConfirmationActivity.this,
                            8,
                            NewMoneyTransferConfirmationActivity.this, size));
        }

    }
}
