/*
 * Collects a name, a number and a password for a new merchant user, each edited in a separate
 * text-editing screen, and submits them as a background job whose result finishes the screen with
 * RESULT_OK or shows an error. It also carries a card-payment chain in which each step is queued
 * on requestManager and its outcome arrives at an EventBus subscriber that queues the next step.
 * The chain runs from user authentication to startPaymentSession or retryPayment, then through the
 * gateway-session events to prepareTransaction and the 3-D Secure check, and on to the gateway's
 * 3DS activity or restoreSession. Session, order, transaction, amount and currency are shared
 * fields that are written to preferences before the 3DS activity starts and read back by
 * restoreSession. Subscribers only receive events between onStart and onStop, because the activity
 * registers and unregisters with the default EventBus there.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.mastercard.gateway.android.sdk.Gateway;
import com.mastercard.gateway.android.sdk.Gateway3DSecureCallback;
import com.mastercard.gateway.android.sdk.GatewayMap;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.api.CreateMerchantUserJob;
import com.zenvinix.mobile.podibusiness.api.MpgSessionRequest;
import com.zenvinix.mobile.podibusiness.api.PaymentChallengeTask;
import com.zenvinix.mobile.podibusiness.api.SessionUpdateJob;
import com.zenvinix.mobile.podibusiness.api.ThreeDsCheckTask;
import com.zenvinix.mobile.podibusiness.custom.CustomFontButton;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.data.CreatePaymentGatewaySessionEvent;
import com.zenvinix.mobile.podibusiness.data.DetailedItem;
import com.zenvinix.mobile.podibusiness.data.GatewayItemHolder;
import com.zenvinix.mobile.podibusiness.data.SerializableNameOnly;
import com.zenvinix.mobile.podibusiness.data.TokenName;
import com.zenvinix.mobile.podibusiness.data.VerifyTransactionEvent;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.dialogs.EnterPasswordDialogFragment;
import com.zenvinix.mobile.podibusiness.dialogs.PaymentMethodsFragment;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.interfaces.SecondaryActionListener;
import com.zenvinix.mobile.podibusiness.model.AccountSettings;
import com.zenvinix.mobile.podibusiness.model.KeyValuePair;
import com.zenvinix.mobile.podibusiness.util.AppConstants;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Acts as the drawer, password and 3-D Secure listener for its own fragments and the gateway SDK,
 * so every callback below runs against the same field state. selectedUser must be set through
 * onPasswordEntered before any payment step runs, because those steps dereference it.
 */
public class MerchantAddNewUserActivity extends BaseActivity implements DrawerMenuFragment.DrawerMenuListener,
        BaseActivity.DrawerListener,
        PaymentMethodsFragment.EnterPasswordListener,
        Gateway3DSecureCallback,
        EnterPasswordDialogFragment.PasswordDialogListener {

    private DrawerMenuFragment drawerMenuFragment;
    private DrawerLayout drawerLayout;
    private PlaceHolderView notificationView;
    /**
     * Held as text and parsed with Double.parseDouble in prepareTransaction, so it must stay
     * numeric. onCreate loads it from preferences with "0" as the default, and a request code 19
     * result replaces it.
     */
    private String premiumAmount = "0";
    private CustomFontTextView platformFeeText;
    /**
     * Only one warning dialog and one countdown are tracked at a time; each showWarningDialog call
     * overwrites both references.
     */
    private Dialog warningDialog;
    private CountDownTimer countDownTimer;
    private LinearLayout passwordLayout;
    private LinearLayout numberLayout;
    private LinearLayout nameLayout;

    private CustomFontTextView nameText;
    private CustomFontTextView numberText;
    private CustomFontTextView passwordText;
    private CustomFontButton submitButton;
    private CustomFontTextView policyTitleText;

    /**
     * Null until onPasswordEntered stores the chosen method. Its title feeds the payment challenge
     * and the session update, and its code feeds the gateway session, the session update and the
     * 3DS check.
     */
    private AccountSettings selectedUser;

    /**
     * Used as the "screen" value in the JSON objects built by the result handlers.
     */
    private static final String TAG = MerchantAddNewUserActivity.class.getSimpleName();

    /**
     * The session saved for continued checkout after 3DS authentication
     */
    private String sessionId;
    /**
     * Holds the id generated in prepareTransaction, or the 3DS id passed to restoreSession. The
     * promo fallback dialogs hand the current value back to restoreSession.
     */
    private String secureId = "";
    /**
     * Set in prepareTransaction to the first eight characters of a random UUID, and restored from
     * preferences after 3DS.
     */
    private String transactionId;
    private String orderId;
    /**
     * Set by prepareTransaction to premium plus commission as a double's text. For example, "1500"
     * plus "25.5" gives "1525.5", and "1500" plus "0" gives "1500.0".
     */
    private String totalAmount = "0";
    private String commissionAmount = "0";
    /**
     * Starts as "LKR", but restoreSession overwrites it with the stored value, or with "" when
     * nothing is stored.
     */
    private String currency = "LKR";

    /**
     * Four parts filled from the VALUE1 to VALUE4 extras of a request code 3 result. A part keeps
     * its earlier value when its extra is absent.
     */
    private String firstValue = "";
    private String secondValue = "";
    private String thirdValue = "";
    private String fourthValue = "";

    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void closeDrawer(boolean animate) {

    }

    @Override
    public void onMenuClicked() {
        // Opens the drawer from the right edge, where setupDrawer attached the notification view.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onCancel(Boolean fromForgotPassword) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The gateway SDK gets the first chance at every result. When it recognises a 3-D Secure
        // result it consumes it and reports through on3DSecureComplete or on3DSecureCancel, and
        // the method returns so nothing below also handles it.
        super.onActivityResult(requestCode, resultCode, data);

        if (Gateway.handle3DSecureResult(requestCode, resultCode, data, this))
            return;

        // A successful device credential confirmation started by authenticateUser resumes the
        // payment at startPaymentSession. This check stands apart from the chain below, so the
        // same result still passes through it.
        if (requestCode == PaymasterConstants.CONFIRM_CREDENTIALS_REQUEST_CODE && resultCode == RESULT_OK) {
            startPaymentSession();
        }

        // Codes 1, 43 and 44 match the request codes sent by the three field click listeners in
        // onCreate. The edited text comes back in the VALUE extra and replaces the field, and the
        // submit button is then re-evaluated at the end.
        if (requestCode == 1) {
            if (data != null && data.hasExtra("VALUE")) {
                String value = data.getStringExtra("VALUE");
                nameText.setText(value);
            }
        } else if (requestCode == 43) {
            if (data != null && data.hasExtra("VALUE")) {
                String value = data.getStringExtra("VALUE");
                numberText.setText(value);
            }
        } else if (requestCode == 44) {
            if (data != null && data.hasExtra("VALUE")) {
                String value = data.getStringExtra("VALUE");
                passwordText.setText(value);
            }
        } else if (requestCode == 2) {
            if (data != null && data.hasExtra("VALUE")) {

            }
        } else if (requestCode == 19) {
            if (data != null && data.hasExtra("VALUE")) {
                premiumAmount = data.getStringExtra("VALUE");
            }
        } else if (requestCode == 18) {
            if (data != null && data.hasExtra("VALUE")) {

            }
        } else if (requestCode == 3 && resultCode == RESULT_OK) {
            if (data != null && data.hasExtra("VALUE1")) {
                firstValue = data.getStringExtra("VALUE1");
            }
            if (data != null && data.hasExtra("VALUE2")) {
                secondValue = data.getStringExtra("VALUE2");
            }
            if (data != null && data.hasExtra("VALUE3")) {
                thirdValue = data.getStringExtra("VALUE3");
            }
            if (data != null && data.hasExtra("VALUE4")) {
                fourthValue = data.getStringExtra("VALUE4");
            }
            String text = firstValue;
            if (secondValue.length() > 0) {
                text = text + ", " + secondValue;
            }
            text = text + ", " + thirdValue + ", " + fourthValue;
        } else {
            // Code 65 is the request used by openPaymentResult, so coming back from the payment
            // result screen closes this one as well. Every unlisted code returns early and leaves
            // the submit button unchanged.
            if (requestCode == 65) {
                finish();
            }
            return;
        }
        // Re-evaluated after each field update so the button tracks the current name and number
        // lengths.
        updateSubmitButton();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCheckVerifyTransactionWebJobCompletedEvent(VerifyTransactionEvent event) {
        if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(PaymasterConstants.CHALLENGE_PAYMENT)) {
            // A challenge restarts the gateway session chain through MpgSessionRequest, which uses
            // the stored selectedUser's code.
            retryPayment();
        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(PaymasterConstants.PROCEED)) {
            logScreen();
        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(PaymasterConstants.PAYMENT_REQUEST_REJECTED)) {
            // A rejected payment leaves this screen open underneath PaymentsBlockedActivity.
            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.commit();
            dismissProgress();
            Intent intent = new Intent(MerchantAddNewUserActivity.this, PaymentsBlockedActivity.class);
            startActivity(intent);
        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
            // A blacklisted number or device opens UserBlockedActivity and also finishes this
            // activity, so back navigation does not return here.
            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.commit();
            dismissProgress();
            Intent intent = new Intent(MerchantAddNewUserActivity.this, UserBlockedActivity.class);
            startActivity(intent);
            MerchantAddNewUserActivity.this.finish();
        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(PaymasterConstants.FAILURE)) {
            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.commit();
            dismissProgress();
            showErrorDialog(this, null, getString(R.string.default_error_message), "Ok", null, null, false);

        } else {
            dismissProgress();
            // Prefers the server's own message and uses the default error text only when that
            // message is empty.
            String message = "";
            if (!event.getMessage().equalsIgnoreCase("")) {
                message = event.getMessage();
            } else {
                message = getString(R.string.default_error_message);
            }
            showErrorDialog(this, null, message, "Ok", null, null, false);
            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.commit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merchant_add_new_user);
        platformFeeText = (CustomFontTextView) findViewById(R.id.tvIncludesPlatformFee);
        submitButton = (CustomFontButton) findViewById(R.id.btnSubmit);
        passwordLayout = (LinearLayout) findViewById(R.id.llPassword);
        nameLayout = (LinearLayout) findViewById(R.id.llName);
        numberLayout = (LinearLayout) findViewById(R.id.llNumber);
        nameText = (CustomFontTextView) findViewById(R.id.etName);
        numberText = (CustomFontTextView) findViewById(R.id.etNumber);
        passwordText = (CustomFontTextView) findViewById(R.id.etPassword);
        policyTitleText = (CustomFontTextView) findViewById(R.id.tvPolicyTitle);

        // Both amounts default to "0" so that prepareTransaction's parseDouble has a number even
        // when nothing was stored.
        commissionAmount = prefs.getString(PaymasterConstants.INSURANCE_COMMISSION_PA, "0");
        premiumAmount = prefs.getString(PaymasterConstants.INSURANCE_PREMIUIM_PA, "0");

        // Each field row opens the same editing activity with the current text and its own request
        // code, sent both as an extra and as the request code. onActivityResult uses that code to
        // decide which field receives the returned VALUE.
        nameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MerchantAddNewUserActivity.this, InsuranceUpdateTextActivity.class);
                intent.putExtra("VALUE", nameText.getText().toString());
                intent.putExtra("REQUEST_CODE", 1);
                startActivityForResult(intent, 1);
            }
        });

        numberLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MerchantAddNewUserActivity.this, InsuranceUpdateTextActivity.class);
                intent.putExtra("VALUE", numberText.getText().toString());
                intent.putExtra("REQUEST_CODE", 43);
                startActivityForResult(intent, 43);
            }
        });

        passwordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MerchantAddNewUserActivity.this, InsuranceUpdateTextActivity.class);
                intent.putExtra("VALUE", passwordText.getText().toString());
                intent.putExtra("REQUEST_CODE", 44);
                startActivityForResult(intent, 44);
            }
        });

        // Runs before any text is entered, so the button starts disabled with the inactive
        // background.
        updateSubmitButton();

        notificationView = (PlaceHolderView) findViewById(R.id.drawerView);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);

        // The drawer menu fragment goes into the container through replaceFragment, and
        // setupDrawer then wires the notification list into the drawer layout.
        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false);
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupDrawer(notificationView, drawerLayout);
        hideKeyboardFor(this);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submitting only creates the user; it does not go through authenticateUser or the
                // payment chain.
                submitNewUser();
            }
        });
    }

    /**
     * This call back is invoked when the Create Payment GateWay Session Web Job completes. <p>
     *
     * @param event {@link CreatePaymentGatewaySessionEvent}
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreatePaymentGatewaySessionWebJobCompletedEvent(final CreatePaymentGatewaySessionEvent event) {
        // On success the gateway session id is kept for the rest of the chain and passed, with
        // selectedUser's title and code, to SessionUpdateJob. That job's outcome reaches
        // onUpdateMPGSessionWebJobCompletedEvent as a TokenName.
        if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            sessionId = event.getSessionId();
            requestManager.addJobInBackground(new SessionUpdateJob(sessionId, selectedUser.getTitle(), selectedUser.getCode()));
        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
            dismissProgress();
            Intent intent = new Intent(MerchantAddNewUserActivity.this, UserBlockedActivity.class);
            startActivity(intent);
            finish();
        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
            dismissProgress();
            openMaintenance();
        } else {
            dismissProgress();
            // The listener's callbacks are empty, so either dialog action only closes it; the
            // final true makes it cancelable.
            showErrorDialog(this, null, getString(R.string.transaction_failed_error), "Ok", null, new SecondaryActionListener() {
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
    public void onD3SWebJobCompletedEvent(final GatewayItemHolder holder) {
        // The subscription already delivers on the main thread, and runOnUiThread runs the block
        // immediately when called from that thread, so the order of work is unchanged.
        runOnUiThread(new Runnable() {
            public void run() {
                if (holder.getName() != null && holder.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                    dismissProgress();
                    GatewayMap result = holder.getGatewayValue();

                    String summaryStatus = null;
                    // Reads the enrolment result from "3DSecure.summaryStatus" and falls back to
                    // "3DSecure.veResEnrolled" when the first key is absent. Either value feeds
                    // the decision below.
                    if (result.containsKey("3DSecure.summaryStatus")) {
                        summaryStatus = (String) result.get("3DSecure.summaryStatus");
                    } else if (result.containsKey("3DSecure.veResEnrolled")) {
                        summaryStatus = (String) result.get("3DSecure.veResEnrolled");
                    }

                    String htmlBodyContent = null;
                    // The HTML body is what the gateway's 3DS activity renders; it stays null when
                    // the key is missing.
                    if (result.containsKey("3DSecure.authenticationRedirect.simple.htmlBodyContent")) {
                        htmlBodyContent = (String) result.get("3DSecure.authenticationRedirect.simple.htmlBodyContent");
                    }

                    String xid = null;
                    if (result.containsKey("3DSecure.xid")) {
                        xid = (String) result.get("3DSecure.xid");
                    }

                    String gatewayRecommendation = null;
                    if (result.containsKey("response.gatewayRecommendation")) {
                        gatewayRecommendation = (String) result.get("response.gatewayRecommendation");
                    }

                    // Either "Y" or "CARD_ENROLLED", in any case, sends the card to issuer
                    // authentication. The five payment values go to preferences first so that
                    // restoreSession can read them back after the 3DS activity returns through
                    // onActivityResult.
                    if ("Y".equalsIgnoreCase(summaryStatus) || "CARD_ENROLLED".equalsIgnoreCase(summaryStatus)) {
                        // proceed with 3D Secure Authentication
                        prefsEditor.putString(PaymasterConstants.SESSION_ID, sessionId);
                        prefsEditor.putString(PaymasterConstants.ORDER_ID, orderId);
                        prefsEditor.putString(PaymasterConstants.TRANSACTION_ID, transactionId);
                        prefsEditor.putString(PaymasterConstants.AMOUNT, totalAmount);
                        prefsEditor.putString(PaymasterConstants.CURRENCY, currency);
                        prefsEditor.commit();
                        Gateway.start3DSecureActivity(MerchantAddNewUserActivity.this, htmlBodyContent, "Card Verification");
                    } else {
                        if ("CARD_NOT_ENROLLED".equalsIgnoreCase(summaryStatus)) {
                        } else if ("AUTHENTICATION_NOT_AVAILABLE".equalsIgnoreCase(summaryStatus)) {
                        }

                        // Statuses other than the two enrolled values skip issuer authentication
                        // and continue straight to restoreSession with the current secureId and an
                        // empty token and status.
                        restoreSession(secureId, "", "");

                    }
                } else if (holder.getName() != null && holder.getName().equalsIgnoreCase(PaymasterConstants.ERROR)) {
                    dismissProgress();
                    showErrorDialog(MerchantAddNewUserActivity.this, null, getString(R.string.sorry_please_try_again), "Ok", null, null, true);
                } else {

                    dismissProgress();
                    showErrorDialog(MerchantAddNewUserActivity.this, null, getString(R.string.transaction_failed_error), "Ok", null, new SecondaryActionListener() {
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

    @Subscribe
    public void onPostCreateNewUserWebJobCompletedEvent(final SerializableNameOnly nameOnly) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                if (nameOnly.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                    // RESULT_OK tells the calling screen that a user was created before this one
                    // closes.
                    setResult(RESULT_OK);
                    finish();
                } else if (nameOnly.getName().equalsIgnoreCase("user_exist")) {
                    String message = getString(R.string.user_exist);
                    showErrorDialog(MerchantAddNewUserActivity.this, null, message, "Ok", null, null, false);
                } else if (nameOnly.getName().equalsIgnoreCase("invalid_mobile_number_format")) {
                    String message = getString(R.string.invalid_mobile_number);
                    showErrorDialog(MerchantAddNewUserActivity.this, null, message, "Ok", null, null, false);
                } else {
                    showErrorDialog(MerchantAddNewUserActivity.this, null, getString(R.string.default_error_message), "Ok", null, null, false);
                }
            }
        });
    }

    /**
     * This call back is invoked when the Post Transaction For Direct Amount Pay Web Job completes. Notifies the user
     * whether the transaction succeeded or failed. <p>
     *
     * @param item {@link DetailedItem}
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostTransactionDirectAmountPayWebJobCompletedEvent(DetailedItem item) {
        String title = null;
        String message = "";

        boolean cancelable = false;

        SecondaryActionListener listener = null;
        // Every non-success outcome, including a null id, clears the reload flag up front, before
        // the branch-specific handling runs.
        if (item.getId() == null || !item.getId().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.commit();
        }

        // For success, a subtitle of "24" only hides progress and stays on this screen. Any other
        // subtitle opens the result screen with the subtitle, description, link and active flag,
        // and that screen's return through request code 65 finishes this activity.
        if (item.getId() != null && item.getId().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {

            try {
                JSONObject j = new JSONObject();
                j.put("screen", TAG);
                j.put("result", PaymasterConstants.SUCCESS);

            } catch (Exception ex) {

            }

            if (item.getSubtitle().equals("24")) {
                dismissProgress();
            } else {
                prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                prefsEditor.commit();
                dismissProgress();
                openPaymentResult(true, item.getSubtitle(), item.getDescription(), item.getLink(), item.isActive());
            }
            // Returning here keeps the shared error dialog at the end from appearing after a
            // success.
            return;

        } else if (item.getId() != null && item.getId().equalsIgnoreCase("BLOCKED")) {
            dismissProgress();
            title = "";
            message = getString(R.string.please_try_the_payment_again);
            // For BLOCKED, the dialog's primary action restarts the gateway session through
            // retryPayment, and the secondary action only closes the dialog.
            listener = new SecondaryActionListener() {
                @Override
                public void onPrimary() {
                    retryPayment();
                }

                @Override
                public void onSecondary() {

                }
            };
            cancelable = true;
        } else if (item.getId() != null && item.getId().equalsIgnoreCase("postpaid_mobile_number")) {

            try {
                JSONObject j = new JSONObject();
                j.put("screen", TAG);
                j.put("result", "postpaid_mobile_number");

            } catch (Exception ex) {

            }

            // From this branch on, most failures also drop "reload_amount_in_points", which the
            // first clear at the top of the method leaves in place.
            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.remove("reload_amount_in_points");
            prefsEditor.commit();

            dismissProgress();
            title = getString(R.string.post_paid_number);
            message = getString(R.string.postpaid_on_prepaid_message);
            cancelable = true;
        } else if (item.getId() != null && item.getId().equalsIgnoreCase("invalid_account_number")) {
            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.remove("reload_amount_in_points");
            prefsEditor.commit();

            dismissProgress();
            title = getString(R.string.invalid_account_number);
            message = getString(R.string.postpaid_on_prepaid_message);
            cancelable = true;
        } else if (item.getId() != null && item.getId().equalsIgnoreCase(PaymasterConstants.LIMIT_EXCEEDED)) {
            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.remove("reload_amount_in_points");
            prefsEditor.commit();

            dismissProgress();
            title = "";
            message = getString(R.string.sorry_limit_exceeded);
            cancelable = true;
        } else if (item.getId() != null && item.getId().equalsIgnoreCase(PaymasterConstants.INVALID_PASSWORD)) {
            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.remove("reload_amount_in_points");
            prefsEditor.commit();

            dismissProgress();
            // cancelable keeps its false default here, unlike the neighbouring branches that set
            // it to true.
            title = getString(R.string.invalid_account_password);
            message = getString(R.string.check_account_password_and_try_again);
        } else if (item.getId() != null && item.getId().equalsIgnoreCase(PaymasterConstants.M_CASH_DISABLED)) {
            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.commit();

            dismissProgress();
            message = getString(R.string.m_cash_disabled_message);
        } else if (item.getId() != null && item.getId().equalsIgnoreCase(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
            dismissProgress();

            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.remove("reload_amount_in_points");
            prefsEditor.commit();

            // The maintenance screen replaces the dialog, so this branch returns before the shared
            // showErrorDialog call.
            openMaintenance();
            return;
        } else if (item.getId() != null && item.getId().equalsIgnoreCase(PaymasterConstants.OUT_OF_SERVICE)) {
            dismissProgress();

            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.remove("reload_amount_in_points");
            prefsEditor.commit();

            message = getString(R.string.out_of_service_message);
        } else if (item.getId() != null && item.getId().equalsIgnoreCase(PaymasterConstants.INVALID_TOKEN)) {
            dismissProgress();

            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.remove("reload_amount_in_points");
            prefsEditor.commit();

            // An invalid token sends the app back to SplashActivity and finishes this screen, with
            // no dialog.
            Intent intent = new Intent(this, SplashActivity.class);
            startActivity(intent);
            finish();
            return;
        } else if (item.getId() != null && item.getId().equalsIgnoreCase("too_busy")) {
            dismissProgress();

            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.remove("reload_amount_in_points");
            prefsEditor.commit();

            message = getString(R.string.rmq_busy_message);
        } else if (item.getId() != null && item.getId().equalsIgnoreCase("mcash_account_validation_timeout")) {
            dismissProgress();

            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.remove("reload_amount_in_points");
            prefsEditor.commit();

            message = getString(R.string.time_out_error_message);
        } else if (item.getId() != null && item.getId().equalsIgnoreCase("duplicate_reload")) {
            dismissProgress();

            try {
                JSONObject j = new JSONObject();
                j.put("screen", TAG);
                j.put("result", "duplicate_reload");

            } catch (Exception ex) {

            }

            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.remove("reload_amount_in_points");
            prefsEditor.commit();

            message = getString(R.string.duplicate_reload_message);
        } else if (item.getId() != null && item.getId().equalsIgnoreCase(PaymasterConstants.INVALID_UTIL_ACC_NUMBER)) {

            dismissProgress();

            try {
                JSONObject j = new JSONObject();
                j.put("screen", TAG);
                j.put("result", PaymasterConstants.INVALID_UTIL_ACC_NUMBER);

            } catch (Exception ex) {

            }

            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.commit();
            // A fixed English message is used here rather than a string resource, as in the
            // card-decline branches that follow.
            message = "Invalid utility account number.";
            cancelable = false;
        } else if (item.getId() != null && item.getId().equalsIgnoreCase(PaymasterConstants.ONGOING_RELOAD_REQUEST_FOUND)) {
            dismissProgress();

            try {
                JSONObject j = new JSONObject();
                j.put("screen", TAG);
                j.put("result", PaymasterConstants.ONGOING_RELOAD_REQUEST_FOUND);

            } catch (Exception ex) {

            }

            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.remove("reload_amount_in_points");
            prefsEditor.commit();

            message = getString(R.string.ongoing_reload_request_found);
        } else if (item.getId() != null && item.getId().equalsIgnoreCase(PaymasterConstants.INSUFFICIENT_FUNDS)) {
            dismissProgress();

            try {
                JSONObject j = new JSONObject();
                j.put("screen", TAG);
                j.put("result", PaymasterConstants.INSUFFICIENT_FUNDS);

            } catch (Exception ex) {

            }

            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.remove("reload_amount_in_points");
            prefsEditor.commit();

            message = "Transaction declined due to insufficient funds.";
            cancelable = false;
        } else if (item.getId() != null && item.getId().equalsIgnoreCase(PaymasterConstants.DECLINED)) {
            dismissProgress();

            try {
                JSONObject j = new JSONObject();
                j.put("screen", TAG);
                j.put("result", PaymasterConstants.DECLINED);

            } catch (Exception ex) {

            }

            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.commit();
            message = "Your payment has been declined. Please check with your bank.";
            cancelable = false;
        } else if (item.getId() != null && item.getId().equalsIgnoreCase(PaymasterConstants.EXPIRED_CARD)) {
            dismissProgress();

            try {
                JSONObject j = new JSONObject();
                j.put("screen", TAG);
                j.put("result", PaymasterConstants.EXPIRED_CARD);

            } catch (Exception ex) {

            }

            // The expired-card, timeout and acquirer-error branches leave the reload preferences
            // untouched and only set a fixed message.
            message = "Your card is expired. Please use a valid credit/debit card.";
            cancelable = false;
        } else if (item.getId() != null && item.getId().equalsIgnoreCase(PaymasterConstants.TIMED_OUT)) {
            dismissProgress();

            try {
                JSONObject j = new JSONObject();
                j.put("screen", TAG);
                j.put("result", PaymasterConstants.TIMED_OUT);

            } catch (Exception ex) {

            }

            message = "Connection timed out. Please try again.";
            cancelable = false;
        } else if (item.getId() != null && item.getId().equalsIgnoreCase(PaymasterConstants.ACQUIRER_SYSTEM_ERROR)) {
            dismissProgress();

            try {
                JSONObject j = new JSONObject();
                j.put("screen", TAG);
                j.put("result", PaymasterConstants.ACQUIRER_SYSTEM_ERROR);

            } catch (Exception ex) {

            }

            message = "Your card transaction has been declined. Please check with your bank and retry again.";
            cancelable = false;
        } else if (item.getId() != null && item.getId().equalsIgnoreCase(PaymasterConstants.FAILURE)) {
            dismissProgress();

            try {
                JSONObject j = new JSONObject();
                j.put("screen", TAG);
                j.put("result", PaymasterConstants.FAILURE);

            } catch (Exception ex) {

            }

            message = getString(R.string.default_error_message);
        } else if (item.getId() != null && item.getId().equalsIgnoreCase(PaymasterConstants.INVALID_PROMO_CODE)) {
            dismissProgress();

            try {
                JSONObject j = new JSONObject();
                j.put("screen", TAG);
                j.put("result", PaymasterConstants.INVALID_PROMO_CODE);

            } catch (Exception ex) {

            }

            title = getString(R.string.invalid);
            message = getString(R.string.promo_code_invalid);
            // The four promo-code branches share one pattern. A warning dialog counts down 10000
            // ms, and its primary action, taken on tap or automatically when time runs out, calls
            // restoreSession with the current secureId to continue without the promo. Each branch
            // returns so the shared error dialog is not also shown.
            String btnTitle = getString(R.string.pay_without_promo);
            listener = new SecondaryActionListener() {
                @Override
                public void onPrimary() {
                    showProgress();
                    restoreSession(secureId, "", "");
                }

                @Override
                public void onSecondary() {

                }
            };
            // The true argument only makes the warning dialog cancelable; the title is shown
            // whenever it is non-empty.
            showWarningDialog(this, title, message, btnTitle, true, 10000, listener);
            return;
        } else if (item.getId() != null && item.getId().equalsIgnoreCase(PaymasterConstants.PROMOTION_EXPIRED)) {
            dismissProgress();

            try {
                JSONObject j = new JSONObject();
                j.put("screen", TAG);
                j.put("result", PaymasterConstants.PROMOTION_EXPIRED);

            } catch (Exception ex) {

            }

            title = getString(R.string.expired);
            message = getString(R.string.promo_code_expired);
            String btnTitle = getString(R.string.pay_without_promo);
            listener = new SecondaryActionListener() {
                @Override
                public void onPrimary() {
                    showProgress();
                    restoreSession(secureId, "", "");
                }

                @Override
                public void onSecondary() {

                }
            };

            showWarningDialog(this, title, message, btnTitle, true, 10000, listener);
            return;
        } else if (item.getId() != null && item.getId().equalsIgnoreCase(PaymasterConstants.PROMOTION_UPCOMING)) {
            dismissProgress();

            try {
                JSONObject j = new JSONObject();
                j.put("screen", TAG);
                j.put("result", PaymasterConstants.PROMOTION_UPCOMING);

            } catch (Exception ex) {

            }

            title = getString(R.string.upcoming);
            message = getString(R.string.promo_upcoming);
            String btnTitle = getString(R.string.pay_without_promo);
            listener = new SecondaryActionListener() {
                @Override
                public void onPrimary() {
                    showProgress();
                    restoreSession(secureId, "", "");
                }

                @Override
                public void onSecondary() {

                }
            };
            showWarningDialog(this, title, message, btnTitle, true, 10000, listener);
            return;
        } else if (item.getId() != null && item.getId().equalsIgnoreCase(PaymasterConstants.PROMO_CODE_ALREADY_APPLIED)) {
            dismissProgress();

            try {
                JSONObject j = new JSONObject();
                j.put("screen", TAG);
                j.put("result", PaymasterConstants.PROMO_CODE_ALREADY_APPLIED);

            } catch (Exception ex) {

            }

            title = getString(R.string.already_applied);
            message = getString(R.string.already_applied);
            String btnTitle = getString(R.string.pay_without_promo);
            listener = new SecondaryActionListener() {
                @Override
                public void onPrimary() {
                    showProgress();
                    restoreSession(secureId, "", "");
                }

                @Override
                public void onSecondary() {

                }
            };
            showWarningDialog(this, title, message, btnTitle, true, 10000, listener);
            return;
        } else if (item.getId() != null && item.getId().equalsIgnoreCase(PaymasterConstants.ERROR)) {
            dismissProgress();

            try {
                JSONObject j = new JSONObject();
                j.put("screen", TAG);
                j.put("result", PaymasterConstants.ERROR);

            } catch (Exception ex) {

            }

            // The payload is cast to KeyValuePair, so an ERROR item must carry that type or the
            // cast throws. Keys are compared to the text of string resources, so a change to one
            // of those resources changes which branch matches.
            if (item.getPayload() != null) {
                KeyValuePair pair = (KeyValuePair) item.getPayload();

                if (pair != null && pair.getKey() != null) {

                    try {
                        JSONObject j = new JSONObject();
                        j.put("screen", TAG);
                        j.put("result", pair.getKey());

                    } catch (Exception ex) {

                    }
                }

                // A null key gives the default message. Most recognised keys show the server's
                // value, and two of them replace it with fixed text and a non-cancelable dialog.
                if (pair.getKey() == null) {
                    message = getString(R.string.default_error_message);
                } else if (pair.getKey().equalsIgnoreCase(getString(R.string.duplicate_request_another_mCash_transaction_is_in_progress))) {
                    message = pair.getValue();
                } else if (pair.getKey().equalsIgnoreCase(getString(R.string.customer_exceeds_maximum_transaction_limit_per_day))) {
                    message = pair.getValue();
                } else if (pair.getKey().equalsIgnoreCase(getString(R.string.less_than_minimum_transaction_limit))) {
                    cancelable = false;
                    message = "Less than minimum transaction limit.";
                } else if (pair.getKey().equalsIgnoreCase(getString(R.string.mCash_customer_is_not_registered_or_his_wallet_is_inactive))) {
                    message = pair.getValue();
                } else if (pair.getKey().equalsIgnoreCase(getString(R.string.customer_wallet_not_found))) {
                    message = pair.getValue();
                } else if (pair.getKey().equalsIgnoreCase(getString(R.string.utility_wallet_not_active))) {
                    message = pair.getValue();
                } else if (pair.getKey().equalsIgnoreCase(getString(R.string.invalid_utility_account_number))) {
                    cancelable = false;
                    message = "Invalid utility account number.";
                } else if (pair.getKey().equalsIgnoreCase(getString(R.string.maximum_account_limit_exceeds))) {
                    message = pair.getValue();
                } else if (pair.getKey().equalsIgnoreCase(getString(R.string.customer_does_not_have_enough_balance))) {
                    message = pair.getValue();
                } else if (pair.getKey().equalsIgnoreCase(getString(R.string.customer_wallet_is_locked))) {
                    message = pair.getValue();
                } else if (pair.getKey().equalsIgnoreCase(getString(R.string.request_parameter_validation_failed))) {
                    message = pair.getValue();
                } else if (pair.getKey().equalsIgnoreCase(getString(R.string.platform_failure_an_error_has_occurred_while_processing_the_request))) {
                    message = pair.getValue();
                } else if (pair.getKey().equalsIgnoreCase(getString(R.string.customers_maximum_per_day_transaction_limit_exceeds))) {
                    message = pair.getValue();
                } else if (pair.getKey().equalsIgnoreCase(getString(R.string.invalid_account_number_error))) {
                    message = pair.getValue();
                } else if (pair.getKey().equalsIgnoreCase(PaymasterConstants.ERROR)) {
                    message = getString(R.string.default_error_message);
                } else if (pair.getValue() != null && !pair.getValue().equalsIgnoreCase("")) {
                    message = pair.getValue();
                } else {
                    message = getString(R.string.default_error_message);
                }
            } else {
                message = getString(R.string.default_error_message);
            }
        } else {
            // Unknown or null ids get the default message. Only "reload_amount_in_points" is
            // removed here, because the reload flag was already cleared at the top.
            dismissProgress();

            try {
                JSONObject j = new JSONObject();
                j.put("screen", TAG);
                j.put("result", PaymasterConstants.ERROR);

            } catch (Exception ex) {

            }

            prefsEditor.remove("reload_amount_in_points");
            prefsEditor.commit();
            message = getString(R.string.default_error_message);
        }
        // Shows the title, message, listener and cancelable flag chosen by whichever branch ran;
        // branches that did not set a title pass null.
        showErrorDialog(this, title, message, "Ok", null, listener, cancelable);
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws when a subscriber registers twice, and this catch absorbs that and any
        // other failure. Registration runs in onStart to pair with the unregister in onStop.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // While the activity is stopped, for example during the credential or 3DS activity, posted
        // events find no handler here.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateMPGSessionWebJobCompletedEvent(final TokenName token) {
        // A successful session update moves on to build and check the transaction. getName() must
        // be non-null because it is dereferenced without a check.
        if (token.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            prepareTransaction();
        } else {
            dismissProgress();
            showErrorDialog(this, null, getString(R.string.default_error_message), "Ok", null, null, false);
        }
    }

    /**
     * Handles the card authentication result returned by the gateway.
     *
     * @param gatewayResponse The response from the Gateway API
     */
    @Override
    public void on3DSecureComplete(GatewayMap gatewayResponse) {
        // Handles the gateway's reply after issuer authentication. Only a reply with a non-null
        // 3DSecureId and a summaryStatus of "PROCEED" continues the payment; a null reply, a
        // missing field or any other status shows the "card is not internet enabled" dialog.
        JSONObject jsonObject = null;
        String summaryStatus = null;

        if (gatewayResponse != null) {
            if (gatewayResponse.containsKey("3DSecureId") && gatewayResponse.get("3DSecureId") != null && gatewayResponse.get("summaryStatus") != null) {
                summaryStatus = (String) gatewayResponse.get("summaryStatus");

                if (summaryStatus.equalsIgnoreCase("PROCEED")) {

                    // Each value is joined to "", so a missing authenticationToken or
                    // veResEnrolled is passed to restoreSession as the text "null" rather than as
                    // a null reference.
                    restoreSession("" + gatewayResponse.get("3DSecureId"), "" + gatewayResponse.get("authenticationToken"), "" + gatewayResponse.get("veResEnrolled"));
                    try {
                        jsonObject = new JSONObject();
                        jsonObject.put("screen", TAG);
                        // From here summaryStatus becomes a short outcome label ("proceed",
                        // "do_not_proceed", "missing_params" or "null_result"), which is put into
                        // the JSON object at the end.
                        summaryStatus = "proceed";
                    } catch (Exception e) {
                        return;
                    }

                } else {
                    showErrorDialog(this, null, getString(R.string.your_card_is_not_internet_enabled), "Ok", null, null, false);
                    try {
                        jsonObject = new JSONObject();
                        jsonObject.put("screen", TAG);
                        summaryStatus = "do_not_proceed";
                    } catch (Exception e) {
                        return;
                    }
                }
            } else {
                showErrorDialog(this, null, getString(R.string.your_card_is_not_internet_enabled), "Ok", null, null, false);
                try {
                    jsonObject = new JSONObject();
                    jsonObject.put("screen", TAG);
                    summaryStatus = "missing_params";
                } catch (Exception e) {
                    return;
                }
            }
        } else {
            showErrorDialog(this, null, getString(R.string.your_card_is_not_internet_enabled), "Ok", null, null, false);
            try {
                jsonObject = new JSONObject();
                jsonObject.put("screen", TAG);
                summaryStatus = "null_result";
            } catch (Exception e) {
                return;
            }
        }

        try {
            jsonObject.put("summeryStatus", summaryStatus);
        } catch (Exception e) {
        }
    }

    @Override
    public void onNotificationReceived() {

        String notificationsStrings = prefs.getString("in_app_notifications", "");
        int count = 0;
        if (notificationsStrings.length() > 0) {
            count = notificationsStrings.split("\n \n").length;
        }

        if (notificationView != null) {
            // The item at the fixed drawer position is removed and then re-added with the new
            // count; nothing happens if the drawer view was never bound.
            notificationView.removeView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION);
            notificationView.addView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, count));
        }
    }

    @Override
    public void onPasswordEntered(AccountSettings selectedPaymentMethod, String promoCode, String password) {
        // The payment method chosen in the payment fragment becomes selectedUser before
        // authentication, because every later payment step reads it.
        selectedUser = selectedPaymentMethod;
        authenticateUser();
    }

    /**
     * Re-enters the payment chain after 3DS or a skipped 3DS. It keeps the 3DS id and reloads
     * session, order, transaction, amount and currency from preferences, with "" for any that are
     * missing. The stored keys are then removed and committed, so a later payment cannot read this
     * one's values.
     */
    public void restoreSession(String threeDsId, String authenticationToken, String summaryStatus) {
        showProgress();
        this.secureId = threeDsId;
        this.sessionId = prefs.getString(PaymasterConstants.SESSION_ID, "");
        this.orderId = prefs.getString(PaymasterConstants.ORDER_ID, "");
        this.transactionId = prefs.getString(PaymasterConstants.TRANSACTION_ID, "");
        this.totalAmount = prefs.getString(PaymasterConstants.AMOUNT, "");
        this.currency = prefs.getString(PaymasterConstants.CURRENCY, "");
        prefsEditor.remove(PaymasterConstants.SESSION_ID);
        prefsEditor.remove(PaymasterConstants.ORDER_ID);
        prefsEditor.remove(PaymasterConstants.TRANSACTION_ID);
        prefsEditor.remove(PaymasterConstants.AMOUNT);
        prefsEditor.remove(PaymasterConstants.CURRENCY);
        prefsEditor.commit();
        logScreen();
    }

    public void logScreen() {
        String phone = prefs.getString(PaymasterConstants.USER_MOBILE_NUMBER, "");
        String email = prefs.getString(PaymasterConstants.USER_EMAIL, "");

        try {
            JSONObject j = new JSONObject();
            j.put("screen", TAG);
        } catch (Exception ex) {

        }
    }

    /**
     * Builds a full-screen dialog from custom_warning_layout with a primary button, a cancel
     * button and a countdown of timeOut milliseconds. Both buttons and the countdown's end stop
     * the timer, dismiss the dialog and forward to the listener's onPrimary or onSecondary,
     * whichever applies.
     */
    protected void showWarningDialog(Context mContext, String title, String message, String btnTitle, boolean shouldShowTitle, int timeOut, SecondaryActionListener listener) {

        warningDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        warningDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = mInflater.inflate(R.layout.custom_warning_layout, null, false);
        CustomFontTextView msgTv = (CustomFontTextView) dialogLayout.findViewById(R.id.msg_tv);
        CustomFontTextView titleTv = (CustomFontTextView) dialogLayout.findViewById(R.id.title_tv);
        LinearLayout titleView = (LinearLayout) dialogLayout.findViewById(R.id.title_view);

        CustomFontButton continueBtn = (CustomFontButton) dialogLayout.findViewById(R.id.option1Btn);
        Button cancelBtn = (CustomFontButton) dialogLayout.findViewById(R.id.option2Btn);

        msgTv.setText(message);

        // The title row is hidden when the title is null or empty, whatever shouldShowTitle says.
        if (title != null && title.length() > 0) {
            titleView.setVisibility(View.VISIBLE);
            titleTv.setText(title);
        } else {
            titleView.setVisibility(View.GONE);
        }

        continueBtn.setText(btnTitle);
        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelCountDown();
                warningDialog.dismiss();
                if (listener != null) {
                    listener.onPrimary();
                }
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelCountDown();
                warningDialog.dismiss();
                if (listener != null) {
                    listener.onSecondary();
                }
            }
        });
        cancelBtn.setVisibility(View.VISIBLE);
        cancelBtn.setEnabled(true);
        cancelBtn.setTextColor(getResources().getColor(R.color.colorTextBlue100));
        cancelBtn.setText(getString(R.string.cancel));
        // when the countdown ends the primary action runs automatically
        countDownTimer = new CountDownTimer(timeOut, 1000) {
            public void onFinish() {
                cancelCountDown();
                warningDialog.dismiss();
                if (listener != null) {
                    listener.onPrimary();
                }
            }

            public void onTick(long millisUntilFinished) {
                // Shows the remaining whole seconds mod 60 with two digits, so 9500 ms left shows
                // "09". Each tick replaces btnTitle with the pay_without_promo text followed by
                // that count.
                final String currentTimer = String.format("%02d", (millisUntilFinished / 1000) % 60);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        continueBtn.setText(getString(R.string.pay_without_promo) + " ( " + currentTimer + " )");
                    }
                });
            }
        };

        warningDialog.setContentView(dialogLayout);
        // shouldShowTitle only decides whether back or an outside touch can cancel the dialog.
        if (shouldShowTitle) {
            warningDialog.setCancelable(true);
        } else {
            warningDialog.setCancelable(false);
        }
        // The dialog was created in this call and so is never already showing; the timer starts
        // together with the display.
        if (!warningDialog.isShowing()) {
            warningDialog.show();
            countDownTimer.start();
        }
        // Also covers cancellation by back or an outside touch, which bypasses the button
        // handlers; it stops the timer and hides the progress indicator.
        warningDialog.setOnDismissListener(new Dialog.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                cancelCountDown();
                dismissProgress();
            }
        });
    }

    private void cancelCountDown() {
        // Guards the case where no warning dialog has created a timer yet.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Sends the payment challenge for the current premium and selectedUser's title. Progress is
     * shown only when the job was queued; without a network only a snackbar appears.
     */
    private void startPaymentSession() {
        if (isNetworkConnected()) {
            requestManager.addJobInBackground(new PaymentChallengeTask(premiumAmount, selectedUser.getTitle()));
            showProgress();
        } else {
            showSnackbar(nameText, getString(R.string.no_internet_connetion));
        }

    }

    /**
     * The three fields are sent as their displayed text with no further checks here. The submit
     * button only becomes enabled when the name is non-empty and the number has exactly ten
     * characters.
     */
    private void submitNewUser() {
        if (isNetworkConnected()) {
            hideKeyboardFor(this);
            showProgress();
            requestManager.addJobInBackground(new CreateMerchantUserJob(
                    nameText.getText().toString(),
                    numberText.getText().toString(),
                    passwordText.getText().toString()
            ));
        } else {
            // Without a network, any progress indicator is hidden and a snackbar is shown instead.
            dismissProgress();
            showSnackbar(nameText, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Requests a new gateway session for selectedUser's code. Its result arrives at
     * onCreatePaymentGatewaySessionWebJobCompletedEvent and continues the chain.
     */
    private void retryPayment() {
        if (isNetworkConnected()) {
            requestManager.addJobInBackground(new MpgSessionRequest(selectedUser.getCode()));
            showProgress();
        } else {
            showSnackbar(nameText, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Chooses how the user confirms a payment. A security option of 1 opens the app password
     * dialog, whose submission continues at onPasswordSubmitted. Otherwise, when authentication is
     * required (the default is true), the API level is Lollipop or later and the device has a
     * secure lock screen, the device credential prompt runs and onActivityResult continues. Every
     * other case starts the payment at once.
     */
    private void authenticateUser() {
        boolean shouldShowSecurityScreen = prefs.getBoolean(PaymasterConstants.SHOULD_AUTHENTICATE_USER, true);
        boolean useAppPassword = (prefs.getInt(PaymasterConstants.USER_SECURITY_OPTION, 0) == 1);
        if (useAppPassword) {
            FragmentManager fm = getSupportFragmentManager();
            EnterPasswordDialogFragment enterCardPasswordDialogFragment =
                    EnterPasswordDialogFragment.newInstance("", "", false);
            enterCardPasswordDialogFragment.show(fm, "enter_acount_password_dialog_fragment");
        } else {
            if (shouldShowSecurityScreen && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                if (mKeyguardManager.isKeyguardSecure()) {
                    // The card id and the loyalty flag are saved before leaving for the credential
                    // screen, so they remain available when the activity resumes.
                    prefsEditor.putString(PaymasterConstants.SELECTED_CARD_ID, selectedUser.getTitle());
                    prefsEditor.putBoolean(PaymasterConstants.IS_LOYALTY, selectedUser.isRequired());
                    prefsEditor.commit();
                    Intent authIntent =
                            mKeyguardManager.createConfirmDeviceCredentialIntent(getString(R.string.password_confirmation), getString(R.string.password_pin_confirmation));
                    startActivityForResult(authIntent, PaymasterConstants.CONFIRM_CREDENTIALS_REQUEST_CODE);
                    return;
                }
            }
            startPaymentSession();
        }
    }

    private void updateSubmitButton() {
        // Enables submission only for a non-empty name and a number of exactly ten characters;
        // nine or eleven keep the button disabled with the inactive background.
        if (nameText.getText().length() > 0 && numberText.getText().length() == 10) {
            submitButton.setEnabled(true);
            submitButton.setBackground(ContextCompat.getDrawable(MerchantAddNewUserActivity.this,
                    R.drawable.round_button_blue));
        } else {
            submitButton.setEnabled(false);
            submitButton.setBackground(ContextCompat.getDrawable(MerchantAddNewUserActivity.this,
                    R.drawable.inactive_round_button_blue));
        }
    }

    /* Replace the fragments */
    private void replaceFragment(Fragment fragment, int containerViewId, boolean addToBackStack, String tag) {
        // Both branches add the transaction to the back stack; addToBackStack only decides whether
        // the entry is named by tag or left null. An exception from commit, such as an
        // IllegalStateException after the state is saved, is printed and not rethrown.
        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(containerViewId, fragment);

            if (addToBackStack)
                ft.addToBackStack(tag);
            else
                ft.addToBackStack(null);

            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void prepareTransaction() {

        // The text form of a UUID has its first dash after eight hex digits, so cutting at the
        // first '-' leaves an eight-character id for both the order and the transaction.
        orderId = UUID.randomUUID().toString();
        orderId = orderId.substring(0, orderId.indexOf('-'));

        transactionId = UUID.randomUUID().toString();
        transactionId = transactionId.substring(0, transactionId.indexOf('-'));

        secureId = ValidationUtils.generateId();

        // Both amounts must parse as numbers, or parseDouble throws a NumberFormatException; an
        // empty string also fails. The sum is kept as the double's text and sent with the session,
        // currency, secure id and selectedUser's code for the 3-D Secure check.
        double totalD = Double.parseDouble(premiumAmount) + Double.parseDouble(commissionAmount);
        totalAmount = "" + totalD;

        requestTransaction(
                sessionId,
                totalAmount,
                currency,
                secureId,
                selectedUser.getCode()
        );
    }

    /**
     * Request code 65 means that returning from the result screen finishes this activity in
     * onActivityResult.
     */
    private void openPaymentResult(boolean success, String transactionId, String phone, String network, boolean isSave) {
        Intent intent = new Intent(this, PaymentResultActivity.class);
        intent.putExtra("SUCCESS", success);
        intent.putExtra("action", "-8");
        intent.putExtra("transactionId", "");
        intent.putExtra("accountOrMobileNumber", phone);
        intent.putExtra("productType", network);
        intent.putExtra("shouldSaveContact", isSave);
        intent.putExtra("productId", "");
        intent.putExtra("trialEnabled", false);
        startActivityForResult(intent, 65);
    }

    private void requestTransaction(String sessionId,
                                    String amount,
                                    String currency,
                                    String secureId,
                                    String accountNumber) {
        // Queues the 3-D Secure check, with false as its last argument. Its GatewayItemHolder
        // result is handled by onD3SWebJobCompletedEvent, and without a network the progress is
        // hidden in favour of a snackbar.
        if (isNetworkConnected()) {
            requestManager.addJobInBackground(new ThreeDsCheckTask(
                    sessionId,
                    amount,
                    currency,
                    secureId,
                    accountNumber,
                    false
            ));
        } else {
            dismissProgress();
            showSnackbar(nameText, getString(R.string.no_internet_connetion));
        }
    }

    @Override
    public void on3DSecureCancel() {

    }

    @Override
    public void onPasswordSubmitted(String password, Boolean fromForgotPassword) {
        startPaymentSession();
    }
}
