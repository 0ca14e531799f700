/*
 * Collects card details for a single payment, opens a gateway payment session, and takes the
 * charge through an optional 3-D Secure step before handing over to a result screen. onCreate
 * reads the amount and product fields from intent extras, wires the input watchers and requests a
 * session. Submitting the form validates the fields, shows a tokenization notice, checks the card
 * BIN, writes the card into the gateway session with the Gateway SDK, and then queues a 3-D Secure
 * check. Background jobs run on requestManager and their outcomes return as EventBus events on the
 * main thread, one subscriber per event type, so each step is started by the handler of the one
 * before. Progress shown by a request method is dismissed by whichever handler or error path ends
 * that step. Session, order, transaction, amount and currency live in fields and, across the 3-D
 * Secure screen, in the prefs2 store, which restoreSessionAndPay reads and clears before the
 * payment job is queued.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mastercard.gateway.android.sdk.Gateway;
import com.mastercard.gateway.android.sdk.Gateway3DSecureCallback;
import com.mastercard.gateway.android.sdk.GatewayCallback;
import com.mastercard.gateway.android.sdk.GatewayMap;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.data.CreatePaymentGatewaySessionEvent;
import com.zenvinix.mobile.podibusiness.data.DetailedItem;
import com.zenvinix.mobile.podibusiness.data.EmailUpdateEvent;
import com.zenvinix.mobile.podibusiness.data.GatewayItemHolder;
import com.zenvinix.mobile.podibusiness.data.ItemDescriptor;
import com.zenvinix.mobile.podibusiness.data.JsonNamedPair;
import com.zenvinix.mobile.podibusiness.data.StringPair;
import com.zenvinix.mobile.podibusiness.data.ValuePair2;
import com.zenvinix.mobile.podibusiness.model.AccountSettings;
import com.zenvinix.mobile.podibusiness.model.Address;
import com.zenvinix.mobile.podibusiness.model.Caption;
import com.zenvinix.mobile.podibusiness.model.KeyValuePair;
import com.zenvinix.mobile.podibusiness.model.PostalAddress;
import com.zenvinix.mobile.podibusiness.model.ValueHolder;
import com.zenvinix.mobile.podibusiness.api.CardBinCheckTask;
import com.zenvinix.mobile.podibusiness.api.CardTypeRequest;
import com.zenvinix.mobile.podibusiness.api.MpgSessionRequest;
import com.zenvinix.mobile.podibusiness.api.PayByCardTask;
import com.zenvinix.mobile.podibusiness.api.ProfileSaveTask;
import com.zenvinix.mobile.podibusiness.api.ThreeDsCheckTask;
import com.zenvinix.mobile.podibusiness.dialogs.CardNumberGuideDialog;
import com.zenvinix.mobile.podibusiness.interfaces.SecondaryActionListener;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.*;
import inapp.notification.banner.NotificationHelper;

public class PayByCardActivity extends BaseActivity implements Gateway3DSecureCallback {
    private static final String TAG = PayByCardActivity.class.getSimpleName();

    private EditText nameOnCardField;
    private EditText cardNumberField;
    private EditText cvvField;
    private EditText expiryField;
    private Button submitButton;
    private AppCompatImageView cardNumberGuideIcon;
    private AppCompatImageView cvvGuideIcon;
    private LinearLayout cardNumberContainer;
    private LinearLayout cvvContainer;
    private LinearLayout expiryContainer;
    /**
     * Second preference store, opened in onCreate under PAYMASTER_SHARED_PREF with mode 0
     * (private); it holds the gateway details saved before the 3-D Secure screen so
     * restoreSessionAndPay can read them back afterwards.
     */
    private SharedPreferences prefs2;
    private SharedPreferences.Editor prefsEditor2;
    /**
     * Gateway session id, set only by a successful CreatePaymentGatewaySessionEvent;
     * updateGatewaySession refuses to send card data while it is null or empty, and both the 3-D
     * Secure check and the payment job carry it.
     */
    private String sessionId;
    /**
     * Order, transaction and request ids are replaced with fresh 8-character values each time the
     * gateway session update succeeds, so every attempt gets new ones.
     */
    private String orderId;
    private String transactionId;
    private String requestId;
    /**
     * Amount from the "AMOUNT" extra, or "1" when the intent has no extras; it is shown on the
     * button, sent with the 3-D Secure check and saved to prefs2 across the 3-D Secure screen.
     */
    private String amount;
    private String currency;
    /**
     * Amount from the "amountWithoutConvenienceFees" extra; this is the amount value that
     * startPaymentTransaction puts into PayByCardTask.
     */
    private String amountWithoutFees;
    /**
     * Length at which each of the two password fields drops focus and hides the keyboard.
     */
    private int pinLength = 4;
    private Gateway gateway;

    /**
     * Value of the IS_FROM extra; onActivityResult compares it with PAYMENT_RESULT_ACTIVITY when
     * request 233 returns.
     */
    private String sourceScreen;
    /**
     * Card number as last read; checkCardBinFromInput stores it without dashes, while
     * updateGatewaySession overwrites it with the raw field text, dashes included.
     */
    private String cardNumber;
    /**
     * Turns true once the card field reaches 7 characters after being shorter or after a reset;
     * only then does losing focus start a card number check, and the card check handler sets it
     * back to false.
     */
    private boolean cardNumberValid = false;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy mm");
    /**
     * Defaults of "" that onCreate overwrites from intent extras whenever extras exist;
     * Bundle.getString returns null for a missing key, so after that any of these can be null.
     */
    private String cardId = "", productId = "", accountOrMobileNumber = "", promoCode = "", userEnteredPassword = "",
            paymentType = "", productType = "";

    private LinearLayout passwordInfoContainer;
    private RelativeLayout contactLayout;
    private Switch securityOptionSwitch;
    private Handler delayHandler;
    private LinearLayout passwordContainer;
    private MaterialEditText oldPasswordField;
    private MaterialEditText newPasswordField;
    private MaterialEditText emailField;

    /**
     * Listens for local NOTIFICATED_RECIEVED broadcasts between registration in onCreate and
     * onDestroy. A ValueHolder payload shows its value, and an Address payload its street, as a
     * blue in-app banner anchored to the name field; separately, push type 10 goes to
     * handlePushAction, so one broadcast can both show a banner and trigger an action.
     */
    private BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing PUSH_TYPE reads as 0, so only an explicit 10 reaches handlePushAction.
            int pushType = intent.getIntExtra(PUSH_TYPE, 0);
            // Payloads of any type other than the two checked below show no banner.
            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {
                if (intent.getSerializableExtra("push_intent_data") instanceof ValueHolder) {

                    ValueHolder valueHolderObj = (ValueHolder) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    NotificationHelper.showNotification(nameOnCardField, PayByCardActivity.this, NotificationHelper.DEFAULT_TYPE,
                            valueHolderObj.getValue(), NotificationHelper.DEFAULT_DURATION);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.color_blue));
                    NotificationHelper.getInstance().show();
                } else if (intent.getSerializableExtra("push_intent_data") instanceof Address) {
                    Address campaign = (Address) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    NotificationHelper.showNotification(nameOnCardField, PayByCardActivity.this, NotificationHelper.DEFAULT_TYPE,
                            campaign.getStreet(), NotificationHelper.DEFAULT_DURATION);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.color_blue));
                    NotificationHelper.getInstance().show();
                }
            }

            if (pushType == 10) {
                handlePushAction(intent);
            }
        }
    };

    /**
     * Queues a CardTypeRequest for the given BIN; the progress shown here stays until the
     * StringPair handler dismisses it. Offline, only a snackbar appears and nothing is queued.
     */
    private void checkCardBin(String cardBin) {
        if (isNetworkConnected()) {
            CardTypeRequest checkCardTypeTask = new CardTypeRequest(cardBin);
            requestManager.addJobInBackground(checkCardTypeTask);
            showProgress();
        } else {
            showSnackbar(submitButton, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Runs when the card field loses focus, queuing a CardBinCheckTask for the first 7 digits;
     * offline it also dismisses any progress still showing before the snackbar.
     */
    private void checkCardNumber(String cardBin) {
        if (isNetworkConnected()) {
            CardBinCheckTask checkCardTypeTask = new CardBinCheckTask(cardBin);
            requestManager.addJobInBackground(checkCardTypeTask);
            showProgress();
        } else {
            dismissProgress();
            showSnackbar(cardNumberField, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Final charge step: queues the payment job with the session, order and transaction ids plus
     * the product, payment, promo, password and card fields from intent extras. It is reached only
     * through restoreSessionAndPay, either after 3-D Secure or for a card that is not enrolled.
     */
    private void startPaymentTransaction(String sessionId, String orderId, String transactionId,
                                         String amount, String currency, String requestId) {
        if (isNetworkConnected()) {
            PayByCardTask payByCardTask = new PayByCardTask(sessionId, orderId, transactionId,
                    amountWithoutFees, currency, requestId, productType,
                    productId, paymentType, accountOrMobileNumber,
                    promoCode, userEnteredPassword, cardId);
            requestManager.addJobInBackground(payByCardTask);
            showProgress();
        } else {
            showSnackbar(cardNumberField, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Called once at the end of onCreate; "55" is the same literal used as apiVersion when the
     * session is later updated. Until the session-created handler stores an id,
     * updateGatewaySession shows "Invalid session".
     */
    private void createPaymentSession() {
        if (isNetworkConnected()) {
            MpgSessionRequest hfSessionTask = new MpgSessionRequest("55");
            requestManager.addJobInBackground(hfSessionTask);
            showProgress();
        } else {
            showSnackbar(cardNumberField, getString(R.string.no_internet_connetion));
        }
    }

    private void handleAddPointsFlow(String amount, String transactionId, String showTrialPackImage, String isFirstPackTrialAvailable,
                                     String infoSamplePackBlockId, String mcashSamplePackBlockId, String productId, String productName) {
    }

    /**
     * Disables submitButton first and re-enables it only when every check passes, so each call
     * also updates the button. Fields are checked in order and the first failure stops the rest,
     * so only one error shows at a time. The card number check ignores dashes, and the expiry
     * must contain "/".
     */
    private boolean validateCardFields() {
        submitButton.setEnabled(false);
        if (nameOnCardField.getText() != null && nameOnCardField.getText().toString().length() > 0) {
            nameOnCardField.setError(null);
        } else {
            nameOnCardField.setError(getString(R.string.enter_name_on_card));
            return false;
        }

        // Dashes are stripped before counting, so "4111-111" counts as 7 digits and passes while
        // "4111-11" (6 digits) fails; the card watcher in onCreate counts raw characters instead.
        if (cardNumberField.getText() != null && cardNumberField.getText().toString().replace("-", "").length() >= 7) {
            cardNumberField.setError(null);
        } else {
            cardNumberField.setError("Please enter a valid card number");
            return false;
        }

        if (cvvField.getText() != null && cvvField.getText().toString().length() > 0) {
            cvvField.setError(null);
        } else {
            cvvField.setError("Please enter the card CVV");
            return false;
        }

        // split drops trailing empty strings, so "07/" gives one part and fails while "07/29"
        // gives two and passes; updateGatewaySession relies on this to read part 1.
        if (expiryField.getText() != null && expiryField.getText().toString().split("/").length > 1) {
            expiryField.setError(null);
        } else {
            expiryField.setError("Please enter the card expiry date");
            return false;
        }

        // This is the only place that turns the button blue; since the method itself only disables
        // the button on failure, the CVV and expiry watchers put the inactive drawable back when
        // validation fails.
        submitButton.setEnabled(true);
        submitButton.setBackground(ContextCompat.getDrawable(PayByCardActivity.this, R.drawable.round_button_blue));
        return true;
    }

    /**
     * Reads the "action" extra, defaulting to 0, which matches no case. Action 3 opens
     * UserBlockedActivity and finishes this screen, so back navigation cannot return to the card
     * form.
     */
    private void handlePushAction(Intent intent) {
        int actionType = 0;
        if (intent.hasExtra("action")) {
            actionType = intent.getIntExtra("action", 0);
        }
        switch (actionType) {
            case 1:
                Caption pushDataObj = (Caption) intent.getSerializableExtra("push_intent_data");
                pushDataObj.getText().equalsIgnoreCase("add_points_view");
                break;
            case 2:
                PostalAddress campaign = (PostalAddress) intent.getSerializableExtra("app_campaign");
                break;
            case 3:
                Intent i = new Intent(this, UserBlockedActivity.class);
                startActivity(i);
                finish();
                break;
        }
    }

    /**
     * Queues the profile job without showing progress of its own; the JsonNamedPair handler
     * dismisses progress whatever the outcome. Offline it dismisses progress and shows a snackbar
     * on the email field.
     */
    private void retrieveProfile() {
        if (isNetworkConnected()) {
            ProfileSaveTask profileSaveTask = new ProfileSaveTask();
            requestManager.addJobInBackground(profileSaveTask);
        } else {
            dismissProgress();
            showSnackbar(emailField, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Requires at least 7 digits, since substring(0, 7) throws StringIndexOutOfBoundsException on
     * a shorter number; validateCardFields rules that out before the tokenization dialog leads
     * here. For example "4111-1111-1111-1111" sends "4111111".
     */
    private void checkCardBinFromInput() {
        cardNumber = cardNumberField.getText().toString().replace("-", "");
        checkCardBin(cardNumber.substring(0, 7));
    }

    /**
     * Extras are filled from parameters under different names: url goes into
     * "accountOrMobileNumber" and isDontShowRecommendationDialog into "shouldSaveContact", while
     * "transactionId" is always empty and "trialEnabled" always false. Request 65 is handled in
     * onActivityResult, which finishes this screen only on RESULT_OK.
     */
    private void launchPaymentResult(boolean isSuccess, String actionObj, String url, String productType, boolean isDontShowRecommendationDialog) {
        Intent intent = new Intent(this, PaymentResultActivity.class);
        intent.putExtra("SUCCESS", isSuccess);
        intent.putExtra("action", actionObj);
        intent.putExtra("transactionId", "");
        intent.putExtra("accountOrMobileNumber", url);
        intent.putExtra("productType", productType);
        intent.putExtra("shouldSaveContact", isDontShowRecommendationDialog);
        intent.putExtra("productId", productId);
        intent.putExtra("trialEnabled", false);
        startActivityForResult(intent, 65);
    }

    /**
     * Gate for the whole payment flow: validation must pass before the tokenization notice
     * appears. Called from the submit button and again after the profile has been reloaded and
     * saved.
     */
    private void confirmAndTokenize() {
        if (validateCardFields()) {
            // The guide flag is written with a synchronous commit on the first successful
            // validation only; later passes find it set and skip the write.
            if (!prefs.getBoolean("is_add_card_guide_shown", false)) {
                prefsEditor.putBoolean("is_add_card_guide_shown", true);
                prefsEditor.commit();
            }
        } else
            return;

        // Agreeing saves the card holder name for prefilling next time and starts the BIN check;
        // "read more" only opens TokenizationInfoActivity and does not start the BIN check.
        showWarningDialog(this, null, getString(R.string.cc_tokenization_info)
                , getString(R.string.agree), getString(R.string.read_more), true, new SecondaryActionListener() {
                    @Override
                    public void onPrimary() {
                        // remember the card holder name and check the card bin
                        prefsEditor.putString(PaymasterConstants.USER_CARD_NAME, nameOnCardField.getText().toString());
                        prefsEditor.apply();
                        checkCardBinFromInput();
                    }

                    @Override
                    public void onSecondary() {
                        // open tokenization terms page.
                        Intent i = new Intent(PayByCardActivity.this, TokenizationInfoActivity.class);
                        startActivity(i);
                    }
                });
    }

    /**
     * Queues the 3-D Secure check with the session, amount, currency, new request id and
     * fingerprint argument. It shows no progress of its own because the indicator from
     * updateGatewaySession is still on, and the offline branch dismisses that indicator.
     */
    private void submitPayment(String sessionId, String amount, String currency, String requestId, String fingerprint) {
        if (isNetworkConnected()) {
            ThreeDsCheckTask checkTask = new ThreeDsCheckTask(sessionId, amount, currency, requestId, fingerprint, false);
            requestManager.addJobInBackground(checkTask);
        } else {
            dismissProgress();
            showSnackbar(nameOnCardField, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Copies the form into a GatewayMap keyed by the gateway's field paths and sends it to the
     * session named by sessionId; the gateway answers asynchronously through
     * UpdateSessionCallback. Expiry "07/29" becomes month "07" and year "29", and the number goes
     * out with dashes removed. Precondition: the expiry holds "/" (reading part 1 throws
     * otherwise), which validateCardFields checks.
     */
    private void updateGatewaySession() {
        String cardholder = nameOnCardField.getText().toString();
        cardNumber = cardNumberField.getText().toString();
        String expiry = expiryField.getText().toString();
        String expiryMonth = expiry.split("/")[0];
        String expiryYear = expiry.split("/")[1];
        String cvv = cvvField.getText().toString();

        String cardNum = cardNumber.replace("-", "");
        // Cardholder Name
        GatewayMap gatewayMap = new GatewayMap();
        gatewayMap.set("sourceOfFunds.provided.card.nameOnCard", cardholder);

        // Card Number
        gatewayMap.set("sourceOfFunds.provided.card.number", cardNum);

        // CSC (cvv)
        gatewayMap.set("sourceOfFunds.provided.card.securityCode", cvv);

        gatewayMap.set("sourceOfFunds.provided.card.expiry.month", expiryMonth);

        gatewayMap.set("sourceOfFunds.provided.card.expiry.year", expiryYear);

        String apiVersion = "55";

        Log.wtf(TAG, "updateSessionRequest");
        // No progress is shown on the else branch because nothing is sent; the session request
        // from onCreate has either failed or not yet answered.
        if (sessionId != null && sessionId.length() > 0) {
            gateway.updateSession(sessionId, apiVersion, gatewayMap, new UpdateSessionCallback());
            showProgress();
        } else
            showSnackbar(submitButton, "Invalid session");
    }

    /**
     * Nothing happens on cancel, so the details saved to prefs2 stay there until
     * restoreSessionAndPay next reads and clears them.
     */
    @Override
    public void on3DSecureCancel() {

    }

    /**
     * Same as restoreSessionAndPay with a null request id.
     */
    void retryWithSavedSession() {
        restoreSessionAndPay(null);
    }

    /**
     * Reads the five gateway values from prefs2 into the fields, with "" for any that are absent,
     * removes them with a synchronous commit so a later call cannot charge with the same saved
     * values, and then queues the payment. requestId is the 3DSecureId from on3DSecureComplete, or
     * the requestId field for cards that are not enrolled.
     */
    void restoreSessionAndPay(String requestId) {
        sessionId = prefs2.getString(SESSION_ID, "");
        orderId = prefs2.getString(ORDER_ID, "");
        transactionId = prefs2.getString(TRANSACTION_ID, "");
        amount = prefs2.getString(AMOUNT, "");
        currency = prefs2.getString(CURRENCY, "");

        prefsEditor2.remove(SESSION_ID);
        prefsEditor2.remove(ORDER_ID);
        prefsEditor2.remove(TRANSACTION_ID);
        prefsEditor2.remove(AMOUNT);
        prefsEditor2.remove(CURRENCY);
        prefsEditor2.commit();

        startPaymentTransaction(sessionId, orderId, transactionId, amount, currency, requestId);
    }

    /**
     * Opens the result screen under request 233 with the success flag and transactionId; on
     * Lollipop and later the submit button is the shared element of a scene transition named by
     * the blue_btn_bg string, and older versions start without it.
     */
    @SuppressLint("RestrictedApi")
    void openResultScreen(boolean success) {
        prefsEditor.putString(PaymasterConstants.USER_CARD_NAME, nameOnCardField.getText().toString());
        Intent intent = new Intent(PayByCardActivity.this, PaymentResultActivity.class);
        intent.putExtra("SUCCESS", success);
        intent.putExtra("transactionId", transactionId);
        intent.putExtra(IS_FROM, PROFILE_FRAGMENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            startActivityForResult(intent, 233, ActivityOptions.makeSceneTransitionAnimation(
                    this, submitButton, getString(R.string.blue_btn_bg)).toBundle());
        } else {
            startActivityForResult(intent, 233);
        }
    }


    /**
     * The Gateway SDK gets the first look; when it recognises a 3-D Secure result it calls
     * on3DSecureComplete or on3DSecureCancel and this method stops. For request 233 coming from
     * PAYMENT_RESULT_ACTIVITY the screen always finishes with RESULT_OK; otherwise RESULT_OK and 8
     * pass through and any other code becomes RESULT_CANCELED. Request 65 finishes only on
     * RESULT_OK, and other requests leave the screen open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (Gateway.handle3DSecureResult(requestCode, resultCode, intent, this)) {
            return;
        }

        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == 233) {
            if (sourceScreen.equalsIgnoreCase(PAYMENT_RESULT_ACTIVITY)) {
                setResult(RESULT_OK);
                finish();
                return;
            } else {
                switch (resultCode) {
                    case RESULT_OK:
                        setResult(RESULT_OK);
                        break;
                    case 8:
                        setResult(8);
                        break;
                    default:
                        setResult(RESULT_CANCELED);
                        break;
                }
            }
        } else if (requestCode == 65) {
            switch (resultCode) {
                case RESULT_OK:
                    setResult(RESULT_OK);
                    break;
                default:
                    return;
            }
        } else
            return;
        // Reached only by request 233 from a source other than PAYMENT_RESULT_ACTIVITY and by
        // request 65 with RESULT_OK.
        finish();
    }

    /**
     * Result code 5 is the same one the header back view sets, so callers see one code for leaving
     * without paying.
     */
    @Override
    public void onBackPressed() {
        setResult(5);
        finish();

    }

    /**
     * Only a non-null map whose summaryStatus is PROCEED, in any letter case, charges the card,
     * using its 3DSecureId as the request id; any other status, or a null map, shows the failure
     * dialog and leaves the saved details in prefs2.
     */
    @Override
    public void on3DSecureComplete(GatewayMap gatewayMap) {
        if (gatewayMap != null && "PROCEED".equalsIgnoreCase((String) gatewayMap.get("summaryStatus"))) {
            restoreSessionAndPay((String) gatewayMap.get("3DSecureId"));
        } else {
            showErrorDialog(PayByCardActivity.this, null, getString(R.string.transaction_failed_error), getResources().getString(R.string.ok), null, null, true);
        }
    }

    /**
     * The first value is the status and the second the card verdict. Only SUCCESS with CARD_VALID
     * continues to updateGatewaySession; SUCCESS with any other verdict shows an unsupported-card
     * snackbar, a blacklisted status opens UserBlockedActivity and finishes,
     * TEMPORARILY_UNAVAILABLE opens maintenance, and anything else, null included, shows a retry
     * dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCheckCardBinWebJobCompletedEvent(StringPair event) {

        dismissProgress();

        if (event.getFirst() != null && event.getFirst().equalsIgnoreCase(SUCCESS)) {
            if (event.getSecond().equalsIgnoreCase(CARD_VALID)) {
                updateGatewaySession();
            } else {
                showSnackbar(submitButton, "Oops! Sorry, We do not support this card at the moment");
            }
        } else if (event.getFirst() != null && event.getFirst().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
            dismissProgress();
            Intent i = new Intent(this, UserBlockedActivity.class);
            startActivity(i);
            finish();
        } else if (event.getFirst() != null && event.getFirst().equalsIgnoreCase(TEMPORARILY_UNAVAILABLE)) {
            dismissProgress();
            openMaintenance();
        } else {
            dismissProgress();
            showErrorDialog(this, null, getString(R.string.sorry_please_try_again), "Ok", null, null, true);
        }
    }

    /**
     * Result of the payment job, keyed by evt.getId(). Every id other than SUCCESS, null included,
     * first removes IS_CUSTOM_VALUE_RELOAD. On SUCCESS a subtitle of "24" goes to
     * handleAddPointsFlow, and any other subtitle opens the result screen with subtitle as the
     * action, description as accountOrMobileNumber, link as productType and isActive as
     * shouldSaveContact. Each known error id then shows its own dialog, and most also remove
     * reload_amount_in_points.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostTransactionDirectAmountPayWebJobCompletedEvent(DetailedItem evt) {
        dismissProgress();

        if (evt.getId() == null || (evt.getId() != null && !evt.getId().equalsIgnoreCase(SUCCESS))) {
            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.commit();
        }

        if (evt.getId() != null && evt.getId().equalsIgnoreCase(SUCCESS)) {
            if (evt.getSubtitle().equals("24")) {
                handleAddPointsFlow(amount, evt.getText(), evt.getImageUrl(), evt.getDescription(),
                        productId, paymentType, promoCode, productType);
            } else {
                prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                prefsEditor.commit();
                launchPaymentResult(true, evt.getSubtitle(), evt.getDescription(), evt.getLink(), evt.isActive());
            }
        } else if (evt.getId() != null && evt.getId().equalsIgnoreCase("postpaid_mobile_number")) {
            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.remove("reload_amount_in_points");
            prefsEditor.commit();
            showErrorDialog(this, getString(R.string.post_paid_number),
                    getString(R.string.postpaid_on_prepaid_message), "Ok", null, null, true);
        } else if (evt.getId() != null && evt.getId().equalsIgnoreCase("invalid_account_number")) {
            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.remove("reload_amount_in_points");
            prefsEditor.commit();
            showErrorDialog(this, getString(R.string.invalid_account_number),
                    getString(R.string.postpaid_on_prepaid_message), "Ok", null, null, true);
        } else if (evt.getId() != null && evt.getId().equalsIgnoreCase(LIMIT_EXCEEDED)) {
            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.remove("reload_amount_in_points");
            prefsEditor.commit();
            showErrorDialog(this, "",
                    getString(R.string.sorry_limit_exceeded), "Ok", null, null, true);
        } else if (evt.getId() != null && evt.getId().equalsIgnoreCase(INVALID_PASSWORD)) {
            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.remove("reload_amount_in_points");
            prefsEditor.commit();
            showErrorDialog(this, getString(R.string.invalid_account_password),
                    getString(R.string.check_account_password_and_try_again), "Ok", null, null, false);
        } else if (evt.getId() != null && evt.getId().equalsIgnoreCase(M_CASH_DISABLED)) {
            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.commit();
            showErrorDialog(this, null,
                    getString(R.string.m_cash_disabled_message), "Ok", null, null, false);
        } else if (evt.getId() != null && evt.getId().equalsIgnoreCase(TEMPORARILY_UNAVAILABLE)) {
            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.remove("reload_amount_in_points");
            prefsEditor.commit();
            openMaintenance();
        } else if (evt.getId() != null && evt.getId().equalsIgnoreCase(OUT_OF_SERVICE)) {
            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.remove("reload_amount_in_points");
            prefsEditor.commit();
            showErrorDialog(this, null,
                    getString(R.string.out_of_service_message), "Ok", null, null, false);
        } else if (evt.getId() != null && evt.getId().equalsIgnoreCase("too_busy")) {
            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.remove("reload_amount_in_points");
            prefsEditor.commit();
            showErrorDialog(this, null,
                    getString(R.string.rmq_busy_message), "Ok", null, null, false);
        } else if (evt.getId() != null && evt.getId().equalsIgnoreCase(INVALID_TOKEN)) {
            // An INVALID_TOKEN result restarts the app from SplashActivity and finishes this
            // screen.
            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.remove("reload_amount_in_points");
            prefsEditor.commit();
            Intent i = new Intent(this, SplashActivity.class);
            startActivity(i);
            finish();
        } else if (evt.getId() != null && evt.getId().equalsIgnoreCase("mcash_account_validation_timeout")) {
            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.remove("reload_amount_in_points");
            prefsEditor.commit();
            showErrorDialog(this, null,
                    getString(R.string.time_out_error_message), "Ok", null, null, false);
        } else if (evt.getId() != null && evt.getId().equalsIgnoreCase("duplicate_reload")) {
            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.remove("reload_amount_in_points");
            prefsEditor.commit();
            showErrorDialog(this, null,
                    getString(R.string.duplicate_reload_message), "Ok", null, null, false);
        } else if (evt.getId() != null && evt.getId().equalsIgnoreCase(INVALID_UTIL_ACC_NUMBER)) {
            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.commit();
            showErrorDialog(this, null,
                    "Invalid utility account number.", "Ok", null, null, false);
        } else if (evt.getId() != null && evt.getId().equalsIgnoreCase(ONGOING_RELOAD_REQUEST_FOUND)) {
            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.remove("reload_amount_in_points");
            prefsEditor.commit();
            showErrorDialog(this, null,
                    getString(R.string.ongoing_reload_request_found), "Ok", null, null, false);
        } else if (evt.getId() != null && evt.getId().equalsIgnoreCase(INSUFFICIENT_FUNDS)) {
            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.remove("reload_amount_in_points");
            prefsEditor.commit();
            showErrorDialog(this, null,
                    "Transaction declined due to insufficient funds.", "Ok", null, null, false);
        } else if (evt.getId() != null && evt.getId().equalsIgnoreCase(DECLINED)) {
            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.commit();
            showErrorDialog(this, null,
                    "Your payment has been declined. Please check your card number/expiry date and CVV and try again.", "Ok", null, null, false);
        } else if (evt.getId() != null && evt.getId().equalsIgnoreCase(EXPIRED_CARD)) {
            // From here through ERROR, no branch removes reload_amount_in_points, the same as
            // M_CASH_DISABLED, INVALID_UTIL_ACC_NUMBER and DECLINED above; only the removal of
            // IS_CUSTOM_VALUE_RELOAD at the top applies to them.
            showErrorDialog(this, null,
                    "Your card is expired. Please use a valid credit/debit card.", "Ok", null, null, false);
        } else if (evt.getId() != null && evt.getId().equalsIgnoreCase(TIMED_OUT)) {
            showErrorDialog(this, null,
                    "Connection timed out. Please try again.", "Ok", null, null, false);
        } else if (evt.getId() != null && evt.getId().equalsIgnoreCase(ACQUIRER_SYSTEM_ERROR)) {
            showErrorDialog(this, null,
                    "Your card transaction has been declined from the bank. Please check with your bank and retry again.", "Ok", null, null, false);
        } else if (evt.getId() != null && evt.getId().equalsIgnoreCase(FAILURE)) {
            showErrorDialog(this, null,
                    getString(R.string.default_error_message), "Ok", null, null, false);
        } else if (evt.getId() != null && evt.getId().equalsIgnoreCase(ERROR)) {
            // For ERROR the message starts as the default and is replaced from the payload, which
            // is cast to KeyValuePair; keys are compared case-insensitively against string
            // resources.
            String errorMsg = getString(R.string.default_error_message);

            if (evt.getPayload() != null) {
                KeyValuePair keyValuePair = (KeyValuePair) evt.getPayload();
                if (keyValuePair.getKey().equalsIgnoreCase(getString(R.string.duplicate_request_another_mCash_transaction_is_in_progress)) ||
                        keyValuePair.getKey().equalsIgnoreCase(getString(R.string.customer_exceeds_maximum_transaction_limit_per_day))) {
                    //error is mCash already in progress or daily limit of user exceeded
                    errorMsg = keyValuePair.getValue();
                } else if (keyValuePair.getKey().equalsIgnoreCase(getString(R.string.less_than_minimum_transaction_limit))) {
                    errorMsg = "Less than minimum transaction limit.";
                } else if (keyValuePair.getKey().equalsIgnoreCase(getString(R.string.mCash_customer_is_not_registered_or_his_wallet_is_inactive)) ||
                        keyValuePair.getKey().equalsIgnoreCase(getString(R.string.customer_wallet_not_found)) ||
                        keyValuePair.getKey().equalsIgnoreCase(getString(R.string.utility_wallet_not_active))) {
                    errorMsg = keyValuePair.getValue();
                } else if (keyValuePair.getKey().equalsIgnoreCase(getString(R.string.invalid_utility_account_number))) {
                    errorMsg = "Invalid utility account number.";
                } else if (!keyValuePair.getKey().equalsIgnoreCase(getString(R.string.maximum_account_limit_exceeds)) &&
                        !keyValuePair.getKey().equalsIgnoreCase(getString(R.string.customer_does_not_have_enough_balance)) &&
                        !keyValuePair.getKey().equalsIgnoreCase(getString(R.string.customer_wallet_is_locked)) &&
                        !keyValuePair.getKey().equalsIgnoreCase(getString(R.string.request_parameter_validation_failed)) &&
                        !keyValuePair.getKey().equalsIgnoreCase(getString(R.string.platform_failure_an_error_has_occurred_while_processing_the_request)) &&
                        !keyValuePair.getKey().equalsIgnoreCase(getString(R.string.customers_maximum_per_day_transaction_limit_exceeds)) &&
                        !keyValuePair.getKey().equalsIgnoreCase(getString(R.string.invalid_account_number_error)) &&
                        (keyValuePair.getKey().equalsIgnoreCase(ERROR) ||
                                keyValuePair.getValue() == null || keyValuePair.getValue().equalsIgnoreCase(""))) {
                    // For a key outside the seven listed in the negations, the default message
                    // wins only when the key equals ERROR or the value is null or empty; an
                    // unlisted key with value "x" shows "x". A listed key fails the first negation
                    // and lands in the else, so its value is shown.
                    errorMsg = getString(R.string.default_error_message);
                } else {
                    errorMsg = keyValuePair.getValue();
                }
            }

            showErrorDialog(this, null,
                    errorMsg, "Ok", null, null, false);
        } else {
            // promo code errors keep the reload amount in points
            if (!(evt.getId() != null && evt.getId().equalsIgnoreCase(INVALID_PROMO_CODE) ||
                    evt.getId() != null && evt.getId().equalsIgnoreCase(PROMOTION_EXPIRED) ||
                    evt.getId() != null && evt.getId().equalsIgnoreCase(PROMOTION_UPCOMING) ||
                    evt.getId() != null && evt.getId().equalsIgnoreCase(PROMO_CODE_ALREADY_APPLIED))) {
                // Every id reaching here that is not one of the four promotion ids removes
                // reload_amount_in_points, a null id included, because the whole disjunction is
                // then false.
                prefsEditor.remove("reload_amount_in_points");
                prefsEditor.commit();
            }

            showErrorDialog(this, null,
                    getString(R.string.default_error_message), "Ok", null, null, false);
        }
    }

    /**
     * Result of the 3-D Secure check. On SUCCESS the enrollment status comes from
     * 3DSecure.summaryStatus when present, otherwise from 3DSecure.veResEnrolled, and the page
     * content for the 3-D Secure activity from the htmlBodyContent field. CARD_NOT_ENROLLED or
     * AUTHENTICATION_NOT_AVAILABLE charges straight away, and any other status, null included,
     * shows the failure dialog. ERROR shows a retry dialog that keeps the screen open; other names
     * show a failure dialog whose buttons both finish the activity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onD3SWebJobCompletedEvent(GatewayItemHolder msg) {

        String errorMessage = null;
        SecondaryActionListener cb = null;
        if (msg.getName() != null && msg.getName().equalsIgnoreCase(SUCCESS)) {
            dismissProgress();

            String enrollmentStatus = null;
            String redirectUrl = null;
            String gatewayRecommendation = "", xid;

            GatewayMap gatewayMap = msg.getGatewayValue();
            if (gatewayMap.containsKey("3DSecure.summaryStatus")) {
                enrollmentStatus = (String) gatewayMap.get("3DSecure.summaryStatus");
            } else if (gatewayMap.containsKey("3DSecure.veResEnrolled")) {
                enrollmentStatus = (String) gatewayMap.get("3DSecure.veResEnrolled");
            }
            if (gatewayMap.containsKey("3DSecure.authenticationRedirect.simple.htmlBodyContent")) {
                redirectUrl = (String) gatewayMap.get("3DSecure.authenticationRedirect.simple.htmlBodyContent");
            }
            if (gatewayMap.containsKey("3DSecure.xid")) {
                xid = (String) gatewayMap.get("3DSecure.xid");
            }
            if (gatewayMap.containsKey("response.gatewayRecommendation")) {
                gatewayRecommendation = (String) gatewayMap.get("response.gatewayRecommendation");
            }

            // An enrolled card ("Y" or CARD_ENROLLED) leaves this activity for the 3-D Secure screen. The session,
            // order, transaction, amount and currency are committed to prefs2 first so
            // restoreSessionAndPay can read them back afterwards. commit writes synchronously, so
            // the values are stored before the new activity starts.
            if ("Y".equalsIgnoreCase(enrollmentStatus) || "CARD_ENROLLED".equalsIgnoreCase(enrollmentStatus)) {
                // Save gateway detail to redo transaction.

                prefsEditor2.putString(SESSION_ID, sessionId);
                prefsEditor2.putString(ORDER_ID, orderId);
                prefsEditor2.putString(TRANSACTION_ID, transactionId);
                prefsEditor2.putString(AMOUNT, amount);
                prefsEditor2.putString(CURRENCY, currency);
                prefsEditor2.commit();

                //start 3DS verification
                Gateway.start3DSecureActivity(this, redirectUrl, "Card Verification");
            } else {
                // These two statuses charge without the 3-D Secure screen, passing the requestId
                // field generated in UpdateSessionCallback as the request id.
                if ("CARD_NOT_ENROLLED".equalsIgnoreCase(enrollmentStatus) ||
                        "AUTHENTICATION_NOT_AVAILABLE".equalsIgnoreCase(enrollmentStatus)) {
                    // Restore gateway details and charge card one more time, without 3DS auth.
                    restoreSessionAndPay(requestId);

                } else {
                    showErrorDialog(this, null, getString(R.string.transaction_failed_error), "Ok", null, null, true);
                }
            }
            // Returning skips the shared dialog at the end, which only the ERROR and other
            // branches reach.
            return;
        } else if (msg.getName() != null && msg.getName().equalsIgnoreCase(ERROR)) {
            dismissProgress();

            errorMessage = getString(R.string.sorry_please_try_again);
        } else {
            dismissProgress();
            errorMessage = getString(R.string.transaction_failed_error);
            cb = new SecondaryActionListener() {
                @Override
                public void onPrimary() {
                    finish();
                }

                @Override
                public void onSecondary() {
                    finish();
                }
            };
        }

        // cb is null for ERROR, so that dialog only closes; for any other non-success name its
        // buttons finish the activity.
        showErrorDialog(this, null, errorMessage, "Ok", null, cb, true);
    }

    /**
     * On SUCCESS the session id is stored for updateGatewaySession, and when nothing is saved
     * under USER_CARD_DETAILS a help dialog shows the tokenization text in the selected language.
     * A blacklisted status opens UserBlockedActivity, TEMPORARILY_UNAVAILABLE opens maintenance,
     * and any other status, null included, shows a failure dialog that finishes the activity from
     * either button, since without a session id the form cannot be submitted.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreatePaymentGatewaySessionWebJobCompletedEvent(CreatePaymentGatewaySessionEvent args) {
        dismissProgress();

        if (args.getStatus() != null && args.getStatus().equalsIgnoreCase(SUCCESS)) {
            this.sessionId = args.getSessionId();

            Log.wtf(TAG, "onCreatePaymentGatewaySessionWebJobCompletedEvent: session created");
            String cardsJson = prefs.getString(USER_CARD_DETAILS, "");

            if (cardsJson.length() == 0) {
                String tokenizationInfo = prefs.getString(POWERED_BY_BANK_EN, "");
                // Language 16 selects the SI text and 17 the TA text; the default 15 and any other
                // value keep the EN text.
                int selectedLanguage1 = prefs.getInt("SELECTED_LANGUAGE", 15);
                if (selectedLanguage1 == 16) {
                    tokenizationInfo = prefs.getString(POWERED_BY_BANK_SI, "");
                } else if (selectedLanguage1 == 17) {
                    tokenizationInfo = prefs.getString(POWERED_BY_BANK_TA, "");
                }
                showCardHelpDialog(this, tokenizationInfo, getResources().getString(R.string.ok), null, true, null);
            }
        } else if (args.getStatus() != null && args.getStatus().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
            dismissProgress();
            Intent i = new Intent(this, UserBlockedActivity.class);
            startActivity(i);
            finish();
        } else if (args.getStatus() != null && args.getStatus().equalsIgnoreCase(TEMPORARILY_UNAVAILABLE)) {
            dismissProgress();
            openMaintenance();
        } else {
            dismissProgress();
            showErrorDialog(this, null,
                    getString(R.string.transaction_failed_error), "Ok", null, new SecondaryActionListener() {
                        @Override
                        public void onPrimary() {
                            finish();
                        }

                        @Override
                        public void onSecondary() {
                            finish();
                        }
                    }, true);
        }
    }

    /**
     * Builds the form, reads intent extras and wires the watchers, then requests the payment
     * session as its last step, so sessionId stays empty until that request answers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_by_card);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // FLAG_SECURE keeps the window, with its card fields, out of screenshots and screen
            // recordings and off non-secure displays.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        prefs2 = getSharedPreferences(PAYMASTER_SHARED_PREF, 0);
        prefsEditor2 = prefs2.edit();

        cardNumberContainer = (LinearLayout) findViewById(R.id.card_number_container);
        cvvContainer = (LinearLayout) findViewById(R.id.cvv_container);
        expiryContainer = (LinearLayout) findViewById(R.id.expiry_container);
        passwordContainer = (LinearLayout) findViewById(R.id.ll_pasword_container);
        contactLayout = (RelativeLayout) findViewById(R.id.rl_contact);
        oldPasswordField = (MaterialEditText) findViewById(R.id.etOldPassword);
        newPasswordField = (MaterialEditText) findViewById(R.id.etNewPassword);
        emailField = (MaterialEditText) findViewById(R.id.etEmail);
        securityOptionSwitch = (Switch) findViewById(R.id.securityOptionSwitch);
        passwordInfoContainer = (LinearLayout) findViewById(R.id.ll_password_info);

        // Same language rule as the session handler: 16 gives the SI guideline text, 17 the TA
        // text, anything else the EN text.
        passwordInfoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String infoTextEn = prefs.getString(CBSL_GUIDELINE_MESSAGE_EN, "");
                int selectedLanguage1 = prefs.getInt("SELECTED_LANGUAGE", 15);
                //check language current selected
                if (selectedLanguage1 == 16) {
                    infoTextEn = prefs.getString(CBSL_GUIDELINE_MESSAGE_SI, "");
                } else if (selectedLanguage1 == 17) {
                    infoTextEn = prefs.getString(CBSL_GUIDELINE_MESSAGE_TA, "");

                }

                showWarningDialog(PayByCardActivity.this, "", infoTextEn,
                        getString(R.string.ok), "", false, null);
            }
        });

        // DEFAULT_SECURITY_OPTION of 0, or absent, leaves the switch off; any other value turns it
        // on.
        if (prefs.getInt(DEFAULT_SECURITY_OPTION, 0) == 0) {
            securityOptionSwitch.setChecked(false);
        } else {
            securityOptionSwitch.setChecked(true);
        }


        contactLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String contact_number = prefs.getString("ADD_CARD_CONTACT_NUMBER", "");
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call, so no call permission is needed.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + contact_number));
                startActivity(intent);
            }
        });

        securityOptionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });
        // Both password fields clear focus and hide the keyboard once their text is exactly
        // pinLength characters; any other length keeps focus.
        oldPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (oldPasswordField.getText() != null) {

                    if (oldPasswordField.getText().length() == pinLength) {
                        oldPasswordField.clearFocus();
                        oldPasswordField.setCursorVisible(false);
                        hideKeyboardFor(PayByCardActivity.this);
                    } else {
                        if (delayHandler != null) {
                            delayHandler.removeCallbacks(null);
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        newPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (newPasswordField.getText() != null) {

                    if (newPasswordField.getText().length() == pinLength) {
                        newPasswordField.clearFocus();
                        newPasswordField.setCursorVisible(false);
                        hideKeyboardFor(PayByCardActivity.this);
                    } else {
                        if (delayHandler != null) {
                            delayHandler.removeCallbacks(null);
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        TextView titleView = (TextView) findViewById(R.id.titlePurposeTv);
        submitButton = findViewById(R.id.submitButton);

        // The button starts with the inactive drawable and turns blue only when validateCardFields
        // passes, though it is left enabled further down so the first click can run validation.
        submitButton.setBackground(ContextCompat.getDrawable(PayByCardActivity.this,
                R.drawable.inactive_round_button_blue));

        // Registered here and unregistered in onDestroy, so banners can appear for the whole life
        // of the activity, including while it is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                pushReceiver,
                new IntentFilter(NOTIFICATED_RECIEVED)
        );

        if (getIntent() != null) {
            sourceScreen = getIntent().getStringExtra(PaymasterConstants.IS_FROM);
        }

        List<AccountSettings> remeberedCardsList = null;

        // Saved cards are JSON under USER_CARD_DETAILS; Gson needs the TypeToken to rebuild a
        // List<AccountSettings> instead of a list of maps, and an absent or empty value gives an
        // empty list.
        String remeberedCardsListJson = prefs.getString(USER_CARD_DETAILS, null);
        if (remeberedCardsListJson != null && remeberedCardsListJson.length() > 0) {
            Type customerCardList = new TypeToken<List<AccountSettings>>() {
            }.getType();
            remeberedCardsList = new Gson().fromJson(remeberedCardsListJson, customerCardList);

        } else {
            remeberedCardsList = new ArrayList<>();
        }

        // Defaults for an intent without extras: currency LKR and amount "1"; currency is never
        // read from extras.
        currency = "LKR";
        amount = "1";
        if (getIntent().getExtras() != null) {
            amount = getIntent().getExtras().getString("AMOUNT");
            cardId = getIntent().getExtras().getString("cardId");
            productId = getIntent().getExtras().getString("productId");
            accountOrMobileNumber = getIntent().getExtras().getString("accountOrMobileNumber");
            promoCode = getIntent().getExtras().getString("promoCode");
            userEnteredPassword = getIntent().getExtras().getString("userEnteredPassword");
            paymentType = getIntent().getExtras().getString("paymentType");
            productType = getIntent().getExtras().getString("productType");
            amountWithoutFees = getIntent().getExtras().getString("amountWithoutConvenienceFees");

            // The amount is shown with two decimals under Locale.ENGLISH, so "250" becomes
            // "250.00" with a dot on every device locale.
            submitButton.setText(String.format(getString(R.string.payment_methods_pay_text),
                    String.format(Locale.ENGLISH, "%.2f", Double.parseDouble(amount))));
        }

        // The header back view returns result 5, like the system back button.
        RelativeLayout backRl = (RelativeLayout) findViewById(R.id.backRl);
        backRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(5);
                finish();
            }
        });


        Typeface typeface1 = Typeface.createFromAsset(getAssets(), getString(R.string.arial_regular));

        nameOnCardField = findViewById(R.id.nameOnCard);
        cardNumberField = findViewById(R.id.cardnumber);
        cvvField = findViewById(R.id.cvv);
        expiryField = findViewById(R.id.expiry_et);
        cardNumberField.setTypeface(typeface1);
        cardNumberGuideIcon = findViewById(R.id.iv_card_number_guide);
        cvvGuideIcon = findViewById(R.id.iv_card_cvv_guide);

        // Prefills the name saved under USER_CARD_NAME by an earlier agreement to the tokenization
        // notice.
        String name = prefs.getString(USER_CARD_NAME, "");
        if (name.length() > 0) {
            nameOnCardField.setText(name);
        }

        ImageView cardNumberGuide = findViewById(R.id.iv_card_number_guide);
        ImageView cvvGuide = findViewById(R.id.iv_card_cvv_guide);

        cardNumberGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fm = getFragmentManager();
                // newInstance(true) opens the card number guide and newInstance(false) the CVV
                // guide; both use the same fragment tag.
                CardNumberGuideDialog cardNumberGuideDialog = CardNumberGuideDialog.newInstance(true);
                cardNumberGuideDialog.show(fm, "card_number_guide_fragment");
            }
        });

        cvvGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fm = getFragmentManager();
                CardNumberGuideDialog cardNumberGuideDialog = CardNumberGuideDialog.newInstance(false);
                cardNumberGuideDialog.show(fm, "card_number_guide_fragment");
            }
        });
        // Merchant id and region come from constants; Gateway.Region.valueOf throws for a name
        // that matches no region, and the catch only logs it, so this code then sets no region.
        gateway = new Gateway();
        gateway.setMerchantId(PaymasterConstants.GATEWAY_MERCHANT_ID);

        try {
            Gateway.Region region = Gateway.Region.valueOf(PaymasterConstants.GATEWAY_REGION);
            gateway.setRegion(region);
        } catch (Exception e) {
            Log.e(PayByCardActivity.class.getSimpleName(), "Invalid Gateway region value provided", e);
        }

        cardNumberGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fm = getFragmentManager();
                CardNumberGuideDialog cardNumberGuideDialog = CardNumberGuideDialog.newInstance(true);
                cardNumberGuideDialog.show(fm, "card_number_guide_fragment");
            }
        });

        cvvGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fm = getFragmentManager();
                CardNumberGuideDialog cardNumberGuideDialog = CardNumberGuideDialog.newInstance(false);
                cardNumberGuideDialog.show(fm, "card_number_guide_fragment");
            }
        });

        submitButton.setEnabled(true);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // When USER_ENTERED_PASSWORD is true the pre-check is skipped, but
                // confirmAndTokenize validates again, so the notice never appears with invalid
                // fields; otherwise validation runs twice per click.
                if (prefs.getBoolean(USER_ENTERED_PASSWORD, false) ||
                        validateCardFields()) {
                    confirmAndTokenize();
                }
            }
        });

        // The watchers are given "/" and 2 for the expiry and "-" with 4, 8 and 12 for the card
        // number; validateCardFields, updateGatewaySession and the focus check strip or split on
        // these same separators.
        expiryField.addTextChangedListener(new formatter.text.watcher.SeparatorTextWatcher(expiryField, "/", 2));
        cardNumberField.addTextChangedListener(new formatter.text.watcher.SeparatorTextWatcher(cardNumberField, "-", 4, 8, 12));

        cardNumberField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Length here counts dashes, so "1234-56" (6 digits) already sets the flag; the
                // focus check counts digits again before using it. The flag changes only when
                // crossing 7, so after the card check handler resets it, the next change at 7 or
                // more characters sets it again.
                if (cardNumberField.getText().length() >= 7 && !cardNumberValid) {
                    cardNumberValid = true;
                } else if (cardNumberField.getText().length() < 7 && cardNumberValid) {
                    cardNumberValid = false;
                }
                if (cardNumberField.getText() != null) {
                    // 19 characters is 16 digits with three dashes, so the keyboard closes once a
                    // full 16-digit number is in.
                    if (cardNumberField.getText().toString().length() == 19) {
                        hideKeyboardFor(PayByCardActivity.this);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        expiryField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (expiryField.getText() != null) {
                    // Five characters is a complete value such as "07/29"; at that point the
                    // keyboard closes and the whole form is validated.
                    if (expiryField.getText().toString().length() == 5) {
                        hideKeyboardFor(PayByCardActivity.this);

                        if (!validateCardFields()) {
                            submitButton.setBackground(ContextCompat.getDrawable(PayByCardActivity.this,
                                    R.drawable.inactive_round_button_blue));
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        cvvField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every CVV keystroke validates the whole form, and because validation stops at
                // the first bad field, the error may appear on the name, number or expiry rather
                // than on the CVV.
                if (!validateCardFields()) {
                    submitButton.setBackground(ContextCompat.getDrawable(PayByCardActivity.this,
                            R.drawable.inactive_round_button_blue));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // On losing focus, a number with at least 7 digits and the flag set is checked by its
        // first 7 digits; for example "4111-1111-1" sends "4111111".
        cardNumberField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (cardNumberField.getText() != null) {
                        if (cardNumberField.getText().toString().replace("-", "").length() >= 7 && cardNumberValid) {
                            String cardNumber = cardNumberField.getText().toString().replace("-", "");
                            checkCardNumber(cardNumber.substring(0, 7));
                        }
                    }
                }
            }
        });

        prefs.getBoolean(USER_ENTERED_PASSWORD, false);
        // Last step of onCreate, after the gateway and views are ready; the session handler stores
        // the returned sessionId.
        createPaymentSession();
    }

    /**
     * EventBus register throws if this subscriber is already registered, which happens whenever
     * onStart runs again, since unregistering happens only in onDestroy; the catch ignores that,
     * and events keep arriving while the activity is stopped.
     */
    @Override
    protected void onStart() {
        super.onStart();
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable throwable) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        EventBus.getDefault().unregister(this);
    }

    /**
     * Result of the card number check. The flag is cleared so another focus loss does not repeat
     * the check until the field changes again at 7 or more characters. On SUCCESS, "card_invalid"
     * shows an error and the second listed title shows a contact-bank dialog with the event's
     * description and items, and both clear the card field; any other title keeps the number.
     * Non-success ids only dismiss progress.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCheckCcWebJobCompletedEvent(ItemDescriptor evt) {
        dismissProgress();
        cardNumberValid = false;

        if (evt.getId() != null && evt.getId().equalsIgnoreCase(SUCCESS)) {

            if (evt.getTitle().equals("card_invalid")) {
                showErrorDialog(this, "Invalid / Unsupported card number", "Please check your card number.", "Ok", null, null, true);
            } else if (evt.getTitle().equals("newer_boc_card_required")) {
                showContactBankDialog(this, null, "Your card might not have internet transactions enabled. Please contact your bank.", evt.getDescription(), evt.getItems(), "Ok", null,
                        new SecondaryActionListener() {
                            @Override
                            public void onPrimary() {

                            }

                            @Override
                            public void onSecondary() {

                            }
                        });
            } else {
                return;
            }
            // Clearing the field fires the card watcher with length 0, which keeps cardNumberValid
            // false.
            cardNumberField.setText("");
        }
    }

    /**
     * SUCCESS opens the result screen as a success; a blacklisted name also drops
     * IS_CARD_REMEMBERED before opening UserBlockedActivity. The combined condition further down
     * is true for every name except CARD_USER_LIMIT_EXCEEDED, null included, so only that name
     * gets the maximum-usage message and every other name not handled earlier gets the retry
     * dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTransactionVoidWebJobCompletedEvent(ValuePair2 evt) {

        if (evt.getName() != null && evt.getName().equalsIgnoreCase(SUCCESS)) {
            dismissProgress();
            openResultScreen(true);
        } else if (evt.getName() != null && evt.getName().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {

            prefsEditor.remove(IS_CARD_REMEMBERED);
            prefsEditor.commit();

            dismissProgress();
            Intent i = new Intent(this, UserBlockedActivity.class);
            startActivity(i);
            finish();
        } else if (evt.getName() != null && evt.getName().equalsIgnoreCase(CARD_NUMBER_ALREDY_EXISTS)) {
            dismissProgress();
            showErrorDialog(this, null,
                    getString(R.string.card_number_already_exists), "Ok", null, null, true);
        } else if (evt.getName() != null && evt.getName().equalsIgnoreCase(TEMPORARILY_UNAVAILABLE)) {
            dismissProgress();
            openMaintenance();
        } else if (evt.getName() != null && evt.getName().equalsIgnoreCase(FAILURE)
                || evt.getName() != null && evt.getName().equalsIgnoreCase(ERROR)
                || evt.getName() == null || !evt.getName().equalsIgnoreCase(CARD_USER_LIMIT_EXCEEDED)) {
            dismissProgress();
            showErrorDialog(this, null,
                    getString(R.string.sorry_please_try_again), "Ok", null, null, true);
        } else {
            dismissProgress();
            showErrorDialog(this, null,
                    getString(R.string.maximum_usage_reached), "Ok", null, null, true);
        }
    }

    /**
     * A SUCCESS status with a SUCCESS result reloads the profile, leaving progress on until the
     * profile handler dismisses it; INVALID_PASSWORD gets its own dialog and other results the
     * default one. A non-success status shows a snackbar on the email field.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateEmailWebJobCompletedEvent(EmailUpdateEvent args) {
        if (args.getStatus() != null && args.getStatus().equalsIgnoreCase(SUCCESS)) {
            if (args.getResult().equalsIgnoreCase(SUCCESS)) {
                retrieveProfile();
            } else {
                if (args.getResult().equalsIgnoreCase(INVALID_PASSWORD)) {
                    dismissProgress();
                    showErrorDialog(this, "Invalid Payment Password", "Please use a different password and try again", "Ok", null, null, false);
                } else {
                    dismissProgress();
                    showErrorDialog(this, null, getString(R.string.default_error_message), "Ok", null, null, true);
                }
            }
        } else {
            dismissProgress();
            showSnackbar(emailField, getString(R.string.default_error_message));
        }
    }

    /**
     * Copies the profile JSON into prefs with one editor and a synchronous commit, then calls
     * confirmAndTokenize again. The org.json getters throw JSONException for a missing key, which
     * lands in the catch and ends with the default snackbar, as does a SUCCESS with null JSON or
     * any status other than SUCCESS and TEMPORARILY_UNAVAILABLE.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRetrieveProfileDataWebJobCompletedEvent(JsonNamedPair msg) {
        dismissProgress();

        if (msg.getName() != null &&
                msg.getName().equalsIgnoreCase(SUCCESS)) {
            if (msg.getJson() != null) {
                JSONArray cardTokenPojoJsonArray;

                try {

                    String phoneNumber = msg.getJson().getString("phoneNumber");
                    phoneNumber = ValidationUtils.sanitize(phoneNumber);
                    String userId = msg.getJson().getString("id");
                    String name = msg.getJson().getString("name");
                    userId = ValidationUtils.sanitize(userId);

                    String email = "";
                    if (msg.getJson().has("email") && msg.getJson().getString("email") != null) {
                        email = msg.getJson().getString("email");
                    }

                    Boolean isEmailVerified = msg.getJson().getBoolean("emailVerifed");
                    Boolean isPasswordEntered = msg.getJson().getBoolean("userEnteredPassword");
                    int securityOption = msg.getJson().getInt("securityOption");

                    // A fresh editor replaces prefsEditor, so every value below goes out in the
                    // single commit after the card list.
                    prefsEditor = prefs.edit();
                    prefsEditor.putString(USER_MOBILE_NUMBER, phoneNumber);
                    prefsEditor.putString("USER_ID", userId);
                    prefsEditor.putString(USER_EMAIL, email);
                    prefsEditor.putBoolean(USER_EMAIL_VERIFIED, isEmailVerified);
                    prefsEditor.putBoolean(USER_ENTERED_PASSWORD, isPasswordEntered);
                    prefsEditor.putInt(USER_SECURITY_OPTION, securityOption);


                    if (name != null)
                        prefsEditor.putString(USER_NAME, name);

                    cardTokenPojoJsonArray = msg.getJson().getJSONArray("cardTokenPojo");
                    List<AccountSettings> accountSettingsList = new ArrayList<>();

                    // Each card becomes an AccountSettings with its id as title, number as
                    // subtitle, optional version as code and optional paymentSource as hint,
                    // enabled only when defaultStatus is 1.
                    for (int index = 0; index < cardTokenPojoJsonArray.length(); index++) {
                        JSONObject cardJson = cardTokenPojoJsonArray.getJSONObject(index);
                        String cardId = cardJson.getString("id");
                        cardId = ValidationUtils.sanitize(cardId);
                        String cardNumber = cardJson.getString("cardNumber");
                        int defaultStatus = cardJson.getInt("defaultStatus");

                        AccountSettings accountSettings = new AccountSettings();
                        accountSettings.setTitle(cardId);
                        accountSettings.setSubtitle(cardNumber);
                        if (cardJson.has("version")) {
                            accountSettings.setCode(cardJson.getString("version"));
                        }

                        if (cardJson.has("paymentSource")) {
                            accountSettings.setHint(cardJson.getString("paymentSource"));
                        }
                        if (defaultStatus == 1) {
                            accountSettings.setEnabled(true);
                        } else {
                            accountSettings.setEnabled(false);
                        }

                        accountSettingsList.add(accountSettings);
                    }

                    // An empty array removes USER_CARD_DETAILS, so the session handler treats the
                    // user as having no saved cards and shows the help dialog.
                    if (accountSettingsList.size() > 0) {
                        Gson gson = new Gson();
                        String cardsList = gson.toJson(accountSettingsList);
                        prefsEditor.putString(USER_CARD_DETAILS, cardsList);
                    } else {
                        prefsEditor.remove(USER_CARD_DETAILS);
                    }

                    // The optional flags default to false, and the loan details to null, when the
                    // profile omits them, so values from an earlier profile do not survive.
                    if (msg.getJson().has(SHOW_INAPP_CREDIT_LOAN)) {
                        prefsEditor.putBoolean(SHOW_INAPP_CREDIT_LOAN, msg.getJson().getBoolean(SHOW_INAPP_CREDIT_LOAN));
                    } else {
                        prefsEditor.putBoolean(SHOW_INAPP_CREDIT_LOAN, false);
                    }

                    if (msg.getJson().has(INAPP_CREDIT_LOAN_ACTIVE)) {
                        prefsEditor.putBoolean(INAPP_CREDIT_LOAN_ACTIVE, msg.getJson().getBoolean(INAPP_CREDIT_LOAN_ACTIVE));
                    } else {
                        prefsEditor.putBoolean(INAPP_CREDIT_LOAN_ACTIVE, false);
                    }
                    if (msg.getJson().has(INAPP_CREDIT_LOAN_ONGOING_DETAILS)) {
                        prefsEditor.putString(INAPP_CREDIT_LOAN_ONGOING_DETAILS, msg.getJson().getString(INAPP_CREDIT_LOAN_ONGOING_DETAILS));
                    } else {
                        prefsEditor.putString(INAPP_CREDIT_LOAN_ONGOING_DETAILS, null);
                    }

                    if (msg.getJson().has(FIRST_TIME_MONEY_TRANSFER)) {
                        prefsEditor.putBoolean(FIRST_TIME_MONEY_TRANSFER, msg.getJson().getBoolean(FIRST_TIME_MONEY_TRANSFER));
                    } else {
                        prefsEditor.putBoolean(FIRST_TIME_MONEY_TRANSFER, false);
                    }

                    prefsEditor.commit();

                    String pushTokenId = prefs.getString(PUSH_TOKEN_ID, "");

                    // Runs after the commit, so the saved profile is in place before the form is
                    // validated again and, if valid, the tokenization notice reappears.
                    confirmAndTokenize();

                    return;
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
            }
        } else if (msg.getName() != null &&
                msg.getName().equalsIgnoreCase(TEMPORARILY_UNAVAILABLE)) {
            dismissProgress();
            openMaintenance();
            return;
        }

        dismissProgress();
        showSnackbar(emailField, getString(R.string.default_error_message));
    }

    /**
     * Callback for gateway.updateSession. Success generates new order, transaction and request ids
     * and queues the 3-D Secure check with "55" as the fingerprint argument; an error dismisses
     * progress and shows the exception message, or a toast when the message is null.
     */
    class UpdateSessionCallback implements GatewayCallback {
        @Override
        public void onSuccess(GatewayMap response) {
            Log.wtf(TAG, "UpdateSessionCallback response received");
            // short random ids taken from the first UUID block
            orderId = UUID.randomUUID().toString();
            // UUID.toString() always puts the first dash after 8 hex digits, so
            // "3f2a9c1d-4b7e-..." gives "3f2a9c1d".
            orderId = orderId.substring(0, orderId.indexOf('-'));
            transactionId = UUID.randomUUID().toString();
            transactionId = transactionId.substring(0, transactionId.indexOf('-'));
            requestId = UUID.randomUUID().toString();
            requestId = requestId.substring(0, requestId.indexOf('-'));
            // amount here is the full AMOUNT extra, while the payment job later sends
            // amountWithoutFees.
            submitPayment(sessionId, amount, currency, requestId, "55");
        }

        @Override
        public void onError(Throwable throwable) {
            dismissProgress();
            if (throwable.getMessage() != null) {
                showErrorDialog(PayByCardActivity.this, null, throwable.getMessage(), "Ok", null, null, true);
            } else {
                Toast.makeText(PayByCardActivity.this, R.string.could_not_update_session, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
