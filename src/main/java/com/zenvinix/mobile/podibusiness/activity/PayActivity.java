/*
 * Collects a cardholder's name, number, expiry and CVV, checks the form and the card's first seven
 * digits with background jobs, then writes the card into a gateway session and takes it through
 * 3-D Secure or a random amount check before a final request that ends on a result screen. Each
 * network step is queued on requestManager, and its outcome comes back as an EventBus event on the
 * main thread. The handler for that event type starts the next step, so the flow is a chain of
 * request methods and @Subscribe handlers rather than one call. Session, order, transaction and
 * 3-D Secure ids live in fields shared along the chain. Around the 3-D Secure page they are parked
 * in SharedPreferences and read back once by proceedWithPayment or resumePayment. Child screens
 * return through onActivityResult under request codes 233, 234 and 235.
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

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.mastercard.gateway.android.sdk.Gateway;
import com.mastercard.gateway.android.sdk.Gateway3DSecureCallback;
import com.mastercard.gateway.android.sdk.GatewayCallback;
import com.mastercard.gateway.android.sdk.GatewayMap;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.api.CardBinCheckTask;
import com.zenvinix.mobile.podibusiness.api.CardTypeRequest;
import com.zenvinix.mobile.podibusiness.api.MpgSessionRequest;
import com.zenvinix.mobile.podibusiness.api.MpgTransactionVoidRequest;
import com.zenvinix.mobile.podibusiness.api.RandomAmountChargeJob;
import com.zenvinix.mobile.podibusiness.api.ThreeDsCheckTask;
import com.zenvinix.mobile.podibusiness.data.CreatePaymentGatewaySessionEvent;
import com.zenvinix.mobile.podibusiness.data.GatewayItemHolder;
import com.zenvinix.mobile.podibusiness.data.ItemDescriptor;
import com.zenvinix.mobile.podibusiness.data.JsonNamedPair;
import com.zenvinix.mobile.podibusiness.data.NameOnlyHolder;
import com.zenvinix.mobile.podibusiness.data.StringPair;
import com.zenvinix.mobile.podibusiness.data.TextSourceAlt;
import com.zenvinix.mobile.podibusiness.data.ValuePair2;
import com.zenvinix.mobile.podibusiness.dialogs.CardNumberGuideDialog;
import com.zenvinix.mobile.podibusiness.dialogs.EnterPasswordDialogFragment;
import com.zenvinix.mobile.podibusiness.interfaces.SecondaryActionListener;
import com.zenvinix.mobile.podibusiness.model.Address;
import com.zenvinix.mobile.podibusiness.model.AccountSettings;
import com.zenvinix.mobile.podibusiness.model.Campaign;
import com.zenvinix.mobile.podibusiness.model.Caption;
import com.zenvinix.mobile.podibusiness.model.ValueHolder;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import inapp.notification.banner.NotificationHelper;

/**
 * Also acts as the 3-D Secure callback, fed by Gateway.handle3DSecureResult in onActivityResult,
 * and as the password dialog listener, whose submit resumes the stashed payment.
 */
public class PayActivity extends BaseActivity implements Gateway3DSecureCallback, EnterPasswordDialogFragment.PasswordDialogListener {

    private Switch securityOptionSwitch;
    /**
     * The two PIN fields drop focus and hide the keyboard once they hold pinLength characters;
     * that is all the watchers in onCreate do with them.
     */
    private MaterialEditText oldPasswordField;
    private MaterialEditText newPasswordField;
    private MaterialEditText emailField;
    private Handler handler;
    /**
     * submitCardBin stores the card text here with dashes removed, while submitGatewayPayment
     * stores it as typed and derives cardNumber from it.
     */
    private String rawCardNumber;
    /**
     * Set when the session-creation event reports SUCCESS. submitGatewayPayment stops with an
     * "Invalid session" snackbar while it is null or empty. It is also stashed in preferences
     * around the 3-D Secure step.
     */
    private String sessionId;
    /**
     * orderId, transactionId and threeDsId are regenerated together in
     * UpdateSessionCallback.onSuccess after every successful session update.
     */
    private String orderId;
    private String transactionId;
    private String threeDsId;
    /**
     * amount and currency are set once in onCreate, passed to tokenization, and round-tripped
     * through preferences with the ids.
     */
    private String amount;
    private String currency;
    private LinearLayout passwordContainer;
    private RelativeLayout contactLayout;
    /**
     * Private preference file used here only to stash the five payment values across the 3-D
     * Secure step; profile and card data go to the base class's prefs instead.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;
    private LinearLayout cardNumberContainer;
    private LinearLayout cvvContainer;
    private LinearLayout expiryContainer;
    private EditText nameOnCardField;
    private EditText cardNumberField;
    private EditText expiryField;
    private EditText cvvField;
    private AppCompatImageView cardNumberGuideIcon;
    private AppCompatCheckBox defaultCardCheckBox;
    private String isFrom;
    private AppCompatImageView cvvGuideIcon;
    /**
     * Card values captured by submitGatewayPayment. proceedWithPayment and resumePayment send
     * these saved copies rather than rereading the form, so submitGatewayPayment must have run in
     * this instance first.
     */
    String cardNumber = "";
    String expiryMonth = "";
    String expiryYear = "";
    String cvv = "";
    private int pinLength = 4;
    /**
     * Sent as the isDefault flag, "1" when true and "0" when false. It starts true only when
     * onCreate finds no saved cards, and the checkbox listener toggles it on every change.
     */
    private boolean addingNewCard = false;
    private LinearLayout passwordInfoLayout;

    private Gateway gateway;
    private Button submitButton;

    private static final String TAG = PayActivity.class.getSimpleName();
    /**
     * Registered for the local NOTIFICATED_RECIEVED broadcast in onCreate and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver paymentResultReceiver;
    /**
     * Arms the BIN check on focus loss. The card watcher sets it when the text reaches 7
     * characters and clears it below 7. The ItemDescriptor handler clears it after each lookup
     * result.
     */
    private boolean cardNumberComplete = false;

    public PayActivity() {
        new SimpleDateFormat("yyyy mm");
        // Built in the constructor so it already exists when onCreate registers it. It shows an
        // in-app banner anchored at nameOnCardField for certain payloads, and for push type 10 it
        // forwards the intent to handlePushAction.
        this.paymentResultReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // A missing PUSH_TYPE extra reads as 0, which never matches 10, so such broadcasts
                // only go through the banner check.
                int pushType = intent.getIntExtra(PaymasterConstants.PUSH_TYPE, 0);

                if (intent.getExtras() != null) {
                    if (intent.getSerializableExtra("push_intent_data") != null) {
                        // Only two payload types get a banner: ValueHolder shows its value and
                        // Address shows its street. Any other serializable payload is passed over.
                        if (intent.getSerializableExtra("push_intent_data") instanceof ValueHolder) {
                            ValueHolder value = (ValueHolder) intent.getSerializableExtra("push_intent_data");
                            NotificationHelper.getInstance().showNotification(nameOnCardField, PayActivity.this, NotificationHelper.DEFAULT_TYPE, value.getValue(), NotificationHelper.DEFAULT_DURATION);
                            NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.color_blue));
                            NotificationHelper.getInstance().show();

                        } else if (intent.getSerializableExtra("push_intent_data") instanceof Address) {
                            Address address = (Address) intent.getSerializableExtra("push_intent_data");
                            NotificationHelper.getInstance().showNotification(nameOnCardField, PayActivity.this, NotificationHelper.DEFAULT_TYPE, address.getStreet(), NotificationHelper.DEFAULT_DURATION);
                            NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.color_blue));
                            NotificationHelper.getInstance().show();
                        }
                    }
                }

                if (pushType == 10) {
                    handlePushAction(intent);
                }
            }
        };
    }

    /**
     * Reached when 3-D Secure returns PROCEED with a payment source other than INTERNET. It queues
     * RandomAmountChargeJob with the same sessionId and threeDsId that the NameOnlyHolder handler
     * later hands to RandomAmountActivity.
     */
    private void requestThreeDsCheck() {
        if (isNetworkConnected()) {
            showProgress();
            requestManager.addJobInBackground(new RandomAmountChargeJob(sessionId, threeDsId));
            try {
                JSONObject obj = new JSONObject();
                obj.put("screen", TAG);
            } catch (Exception e) {

            }
        } else {
            showSnackbar(cardNumberField, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Submit-time check. It receives the first seven digits from submitCardBin and queues
     * CardTypeRequest. A CARD_VALID answer continues to submitGatewayPayment in the StringPair
     * handler. When offline nothing is queued and only a snackbar appears.
     */
    private void requestCardBinLookup(String string) {
        if (isNetworkConnected()) {
            requestManager.addJobInBackground(new CardTypeRequest(string));
            showProgress();
            try {
                JSONObject obj = new JSONObject();
                obj.put("screen", TAG);
            } catch (Exception e) {

            }
        } else {
            showSnackbar(submitButton, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Focus-loss check on the first seven digits through CardBinCheckTask. Unlike
     * requestCardBinLookup, it also dismisses any progress when offline, since it can fire while
     * another request's indicator is up.
     */
    private void requestCardValidation(String cardBin) {
        if (isNetworkConnected()) {
            requestManager.addJobInBackground(new CardBinCheckTask(cardBin));
            showProgress();
            try {
                JSONObject obj = new JSONObject();
                obj.put("screen", TAG);
            } catch (Exception e) {

            }
        } else {
            dismissProgress();
            showSnackbar(nameOnCardField, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Runs at the end of onCreate, so a gateway session is requested as soon as the screen opens.
     * Until its event reports SUCCESS, sessionId stays unset and submitGatewayPayment refuses to
     * continue.
     */
    private void requestSessionInit() {
        if (isNetworkConnected()) {
            requestManager.addJobInBackground(new MpgSessionRequest(""));
            showProgress();
        } else {
            showSnackbar(nameOnCardField, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * The button is disabled first and enabled again only when all checks pass, so any failure
     * leaves it disabled. Checks run in order (name, number, expiry, CVV) and stop at the first failure,
     * so only one field shows an error at a time.
     */
    private boolean validateCardForm() {
        submitButton.setEnabled(false);
        if (nameOnCardField.getText() != null && nameOnCardField.getText().toString().length() > 0) {
            nameOnCardField.setError(null);
        } else {
            nameOnCardField.setError(getString(R.string.enter_name_on_card));
            return false;
        }

        // Dashes in the field text are removed before counting, so this is a digit count.
        if (cardNumberField.getText() != null && cardNumberField.getText().toString().replace("-", "").length() >= 7) {
            cardNumberField.setError(null);
        } else {
            cardNumberField.setError("Please enter a valid card number");
            return false;
        }

        // String.split drops trailing empty strings, so "08/" splits to one part and fails, while
        // "08/2" splits to two parts and passes.
        if (expiryField.getText() != null && expiryField.getText().toString().split("/").length > 1) {
            expiryField.setError(null);
        } else {
            expiryField.setError("Please enter the card expiry");
            return false;
        }

        // Any non-empty CVV passes; its length is not checked here.
        if (cvvField.getText() != null && cvvField.getText().toString().length() > 0) {
            cvvField.setError(null);
        } else {
            cvvField.setError("Please enter the card CVV");
            return false;
        }

        // Reached only when all four checks pass. The button switches to the active blue
        // background here, and callers put the inactive background back themselves when validation
        // fails.
        submitButton.setEnabled(true);
        submitButton.setBackground(ContextCompat.getDrawable(PayActivity.this, R.drawable.round_button_blue));
        return true;
    }

    /**
     * action defaults to 0 when the extra is absent, which matches no case. Action 3 sends the
     * user to UserBlockedActivity and closes this screen, and actions 1 and 2 only read their
     * extras. Case 1 casts push_intent_data to Caption and calls getText on it, so for that action
     * the extra must be a Caption with non-null text.
     */
    private void handlePushAction(Intent intent) {

        int action = 0;

        if (intent.hasExtra("action")) {
            action = intent.getIntExtra("action", 0);
        }

        Campaign campaign = null;
        Caption caption = null;

        switch (action) {
            case 1:
                caption = (Caption) intent.getSerializableExtra("push_intent_data");
                if (caption.getText().equalsIgnoreCase("add_points_view")) {
                }
                break;
            case 2:
                campaign = (Campaign) intent.getSerializableExtra("app_campaign");
                break;
            case 3:
                startActivity(new Intent(this, UserBlockedActivity.class));
                finish();
                break;
        }

    }

    /**
     * Entry after the password dialog, and after RandomAmountActivity (request 234) or the
     * password setup screen (235). It reads the five stashed values back into the fields and
     * removes them with a synchronous commit, so a second call finds empty strings. It then queues
     * the final request with the card fields captured by submitGatewayPayment and the current
     * threeDsId.
     */
    private void resumePayment() {

        sessionId = preferences.getString(PaymasterConstants.SESSION_ID, "");
        orderId = preferences.getString(PaymasterConstants.ORDER_ID, "");
        transactionId = preferences.getString(PaymasterConstants.TRANSACTION_ID, "");
        amount = preferences.getString(PaymasterConstants.AMOUNT, "");
        currency = preferences.getString(PaymasterConstants.CURRENCY, "");
        preferencesEditor.remove(PaymasterConstants.SESSION_ID);
        preferencesEditor.remove(PaymasterConstants.ORDER_ID);
        preferencesEditor.remove(PaymasterConstants.TRANSACTION_ID);
        preferencesEditor.remove(PaymasterConstants.AMOUNT);
        preferencesEditor.remove(PaymasterConstants.CURRENCY);
        preferencesEditor.commit();
        // Example: a first card, with the checkbox checked, gives isDefault "1".
        String isDefault = addingNewCard ? "1" : "0";
        requestPaymentSession(cvv, cardNumber, expiryMonth, expiryYear, sessionId, isDefault, threeDsId);
    }

    /**
     * Example: "1234-5678-9012-3456" loses its dashes to "1234567890123456", and the BIN sent is
     * "1234567". substring throws when fewer than seven digits remain, so this relies on the
     * seven-digit check in validateCardForm having passed first.
     */
    private void submitCardBin() {
        rawCardNumber = cardNumberField.getText().toString().replace("-", "");
        String cardBin = rawCardNumber.substring(0, 7);
        requestCardBinLookup(cardBin);
    }

    /**
     * Validates again even when the click handler skipped validation, so an incomplete form never
     * reaches the dialog. The guide-shown flag is written only the first time. Agree saves the
     * name on card and starts the submit-time BIN check. Read more opens TokenizationInfoActivity
     * and leaves the form as it is. The profile handler also calls this after it reloads the
     * user's data.
     */
    private void confirmAndSaveCard() {
        if (validateCardForm()) {
            if (!prefs.getBoolean("is_add_card_guide_shown", false)) {
                prefsEditor.putBoolean("is_add_card_guide_shown", true);
                prefsEditor.commit();
            }
            showWarningDialog(PayActivity.this, null, getString(R.string.cc_tokenization_info), getString(R.string.agree), getString(R.string.read_more), true, new SecondaryActionListener() {
                @Override
                public void onPrimary() {
                    prefsEditor.putString(PaymasterConstants.USER_CARD_NAME, nameOnCardField.getText().toString());
                    prefsEditor.apply();
                    submitCardBin();
                }

                @Override
                public void onSecondary() {
                    Intent intent = new Intent(PayActivity.this, TokenizationInfoActivity.class);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Called from UpdateSessionCallback.onSuccess, so the gateway session already holds the card.
     * Its outcome arrives where GatewayItemHolder events are handled. The progress shown by
     * submitGatewayPayment stays up until that handler dismisses it, or it is dismissed here when
     * offline.
     */
    private void requestCardTokenization(String sessionId, String amount,
                                         String currency, String transactionId, String testString) {
        if (isNetworkConnected()) {
            requestManager.addJobInBackground(new ThreeDsCheckTask(sessionId, amount, currency, transactionId, testString, true));
            try {
                JSONObject obj = new JSONObject();
                obj.put("screen", TAG);
            } catch (Exception e) {

            }
        } else {
            dismissProgress();
            showSnackbar(nameOnCardField, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Final step of the chain, reached through proceedWithPayment or resumePayment. It queues
     * MpgTransactionVoidRequest with the seven values in the order received. The ValuePair2
     * handler opens the result screen on SUCCESS and shows a dialog for each failure status.
     */
    private void requestPaymentSession(String cardNumber, String cardCvv, String cardExpiryMonth, String cardExpiryYear, String testString, String isDefault, String testBoolean) {

        if (isNetworkConnected()) {
            showProgress();
            requestManager.addJobInBackground(new MpgTransactionVoidRequest(cardNumber, cardCvv, cardExpiryMonth, cardExpiryYear, testString, isDefault, testBoolean));
            try {
                JSONObject obj = new JSONObject();
                obj.put("screen", TAG);
            } catch (Exception e) {

            }
        } else {
            dismissProgress();
            showSnackbar(nameOnCardField, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Reached from the StringPair handler after a CARD_VALID answer. It reads the form into the
     * card fields kept for the final request, then writes them into the gateway session with
     * updateSession, and UpdateSessionCallback continues the chain. Example: expiry "08/27" gives
     * month "08" and year "27". Text without a slash would throw at index 1, which
     * validateCardForm rules out by requiring more than one part.
     */
    private void submitGatewayPayment() {
        String nameOnCard = nameOnCardField.getText().toString();
        rawCardNumber = cardNumberField.getText().toString();
        String expiry = expiryField.getText().toString();

        expiryMonth = (expiry.split("/")[0]);
        expiryYear = (expiry.split("/")[1]);

        cvv = cvvField.getText().toString();

        // cardNumber keeps digits only, while rawCardNumber keeps the dashes as typed.
        cardNumber = rawCardNumber.replace("-", "");

        // Keys are the gateway's dotted field paths under sourceOfFunds.provided.card.
        GatewayMap paymentData = new GatewayMap();
        paymentData.set("sourceOfFunds.provided.card.nameOnCard", nameOnCard);
        paymentData.set("sourceOfFunds.provided.card.number", cardNumber);
        paymentData.set("sourceOfFunds.provided.card.securityCode", cvv);
        paymentData.set("sourceOfFunds.provided.card.expiry.month", expiryMonth);
        paymentData.set("sourceOfFunds.provided.card.expiry.year", expiryYear);
        String updateSessionOperation = "55";
        // With no session from the session event there is nothing to update, so the flow stops
        // with a snackbar and no progress indicator.
        if (sessionId != null && sessionId.length() > 0) {
            gateway.updateSession(sessionId, updateSessionOperation, paymentData, new UpdateSessionCallback());
            showProgress();

            try {
                JSONObject obj = new JSONObject();
                obj.put("screen", TAG);
            } catch (Exception e) {

            }
        } else {
            showSnackbar(submitButton, "Invalid session");

            try {
                JSONObject obj = new JSONObject();
                obj.put("screen", TAG);

            } catch (Exception e) {

            }
        }
    }

    /**
     * Any submitted password resumes the stashed payment; the password text is not checked here.
     */
    @Override
    public void onPasswordSubmitted(String password, Boolean fromForgotPassword) {
        resumePayment();
    }

    /**
     * Cancelling the challenge page ends the flow. The stashed values stay in preferences until a
     * later proceedWithPayment or resumePayment consumes them.
     */
    @Override
    public void on3DSecureCancel() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("screen", TAG);
        } catch (Exception e) {

        }
    }


    /**
     * Same steps as resumePayment: it consumes the stash and sends the final request. For cards
     * not enrolled in 3-D Secure it runs right after the stash is written, so the round trip
     * leaves the fields unchanged and only clears the stored copies.
     */
    void proceedWithPayment(String technologyProviderTransactionId) {
        sessionId = preferences.getString(PaymasterConstants.SESSION_ID, "");
        orderId = preferences.getString(PaymasterConstants.ORDER_ID, "");
        transactionId = preferences.getString(PaymasterConstants.TRANSACTION_ID, "");
        amount = preferences.getString(PaymasterConstants.AMOUNT, "");
        currency = preferences.getString(PaymasterConstants.CURRENCY, "");
        preferencesEditor.remove(PaymasterConstants.SESSION_ID);
        preferencesEditor.remove(PaymasterConstants.ORDER_ID);
        preferencesEditor.remove(PaymasterConstants.TRANSACTION_ID);
        preferencesEditor.remove(PaymasterConstants.AMOUNT);
        preferencesEditor.remove(PaymasterConstants.CURRENCY);
        preferencesEditor.commit();
        String isDefault = addingNewCard ? "1" : "0";
        requestPaymentSession(cvv, cardNumber, expiryMonth, expiryYear, sessionId, isDefault, threeDsId);

    }


    /**
     * Called only with true, from the ValuePair2 SUCCESS branch. Request code 233 routes the
     * result screen's answer back through onActivityResult, which relays a result code and
     * finishes this activity.
     */
    @SuppressLint("RestrictedApi")
    void openPaymentResult(boolean success) {
        prefsEditor.putString(PaymasterConstants.USER_CARD_NAME, nameOnCardField.getText().toString());
        Intent intent = new Intent(this, PaymentResultActivity.class);
        intent.putExtra("SUCCESS", success);
        intent.putExtra("transactionId", transactionId);
        intent.putExtra(PaymasterConstants.IS_FROM, PaymasterConstants.PROFILE_FRAGMENT);
        // makeSceneTransitionAnimation needs API 21, so older devices open the screen without the
        // shared-element transition from submitButton.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Bundle bundle = ActivityOptions.makeSceneTransitionAnimation(this, submitButton, getString(R.string.blue_btn_bg)).toBundle();
            PayActivity.this.startActivityForResult(intent, 233, bundle);
        } else {
            startActivityForResult(intent, 233);
        }
    }

    /**
     * Delivered through Gateway.handle3DSecureResult in onActivityResult. The flow continues only
     * when the map has a non-null 3DSecureId, a non-null paymentSource and a summaryStatus equal
     * to PROCEED, ignoring case. Anything else, including a null map, ends in the
     * not-internet-enabled dialog.
     */
    @Override
    public void on3DSecureComplete(GatewayMap result) {
        if (result != null) {
            Log.d(TAG, "on3DSecureComplete2: " + result);
            if (result.containsKey("3DSecureId") && result.get("3DSecureId") != null && result.get("paymentSource") != null && result.containsKey("summaryStatus") && ((String) result.get("summaryStatus")).equalsIgnoreCase("PROCEED")) {
                // Example: PROCEED with source "internet" goes straight to the final request.
                // PROCEED with any other source goes to the random amount check instead.
                if (((String) result.get("paymentSource")).equalsIgnoreCase("INTERNET")) {
                    proceedWithPayment((String) result.get("3DSecureId"));
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("screen", TAG);
                        obj.put("payment_source", "internet");
                    } catch (Exception e) {

                    }
                } else {
                    requestThreeDsCheck();
                }
            } else {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("screen", TAG);
                    obj.put("result", "missing_params");
                } catch (Exception e) {

                }
                showErrorDialog(PayActivity.this, null,
                        getString(R.string.your_card_is_not_internet_enabled), getResources().getString(R.string.ok),
                        null, null, false);
            }
        } else {
            try {
                JSONObject obj = new JSONObject();
                obj.put("screen", TAG);
                obj.put("result", "null_result");
            } catch (Exception e) {

            }
            showErrorDialog(PayActivity.this, null,
                    getString(R.string.your_card_is_not_internet_enabled), getResources().getString(R.string.ok),
                    null, null, false);
        }
    }

    @Override
    public void onCancel(Boolean fromForgotPassword) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When Gateway.handle3DSecureResult returns true the result is consumed, and neither super nor the request
        // codes below see it.
        if (Gateway.handle3DSecureResult(requestCode, resultCode, data, this)) {
            return;
        }
        // let the super try
        super.onActivityResult(requestCode, resultCode, data);

        // 233 comes back from PaymentResultActivity. When this screen was opened from
        // PAYMENT_RESULT_ACTIVITY, it reports RESULT_OK whatever the child returned. Otherwise
        // RESULT_OK and 8 are passed through, and any other code becomes RESULT_CANCELED. isFrom
        // comes from the launching intent's IS_FROM extra and must be non-null here.
        if (requestCode == 233) {
            if (isFrom.equalsIgnoreCase(PaymasterConstants.PAYMENT_RESULT_ACTIVITY)) {
                setResult(RESULT_OK);
                finish();
            } else {
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                } else if (resultCode == 8) {
                    setResult(8);
                } else {
                    setResult(RESULT_CANCELED);
                }

                finish();
            }
        }

        // 234 comes back from RandomAmountActivity. On success, users with security option 1
        // resume the payment at once. Others first set a password and email, and the payment
        // resumes when that screen returns RESULT_OK under 235. A cancel at either step leaves the
        // stash in place and this screen open.
        if (requestCode == 234) {
            if (resultCode == RESULT_OK) {
                if (prefs.getInt(PaymasterConstants.USER_SECURITY_OPTION, 0) == 1) {
                    resumePayment();
                } else {
                    Intent intent = new Intent(this, SetAccountPasswordAndEmailActivity.class);
                    intent.putExtra("IS_ADD_CARD", true);
                    PayActivity.this.startActivityForResult(intent, 235);
                }
            }
        }

        if (requestCode == 235) {
            if (resultCode == RESULT_OK) {
                resumePayment();
            }
        }

    }

    @Override
    public void onBackPressed() {
        // Back sets result code 5, the same code the backRl button sets in onCreate, so callers
        // see one code for both exits.
        setResult(5);
        finish();
    }

    /**
     * SUCCESS with CARD_VALID continues to submitGatewayPayment, and SUCCESS with any other second
     * value shows the unsupported-card snackbar. Non-success values branch to the blocked screen,
     * the maintenance screen or a general error dialog. getSecond must be non-null whenever
     * getFirst is SUCCESS.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCheckCardBinWebJobCompletedEvent(StringPair event) {
        dismissProgress();
        if (event.getFirst() != null && event.getFirst().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {

            if (event.getSecond().equalsIgnoreCase(PaymasterConstants.CARD_VALID)) {
                submitGatewayPayment();
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("screen", TAG);
                    obj.put("status", PaymasterConstants.CARD_VALID);
                } catch (Exception e) {

                }
            } else {
                showSnackbar(submitButton, "Oops! Sorry, We do not support this card at the moment");

                try {
                    JSONObject obj = new JSONObject();
                    obj.put("screen", TAG);
                    obj.put("status", "card_not_valid_or_other");
                } catch (Exception e) {

                }
            }

        } else {

            if (event.getFirst() != null && event.getFirst().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
                dismissProgress();
                Intent intent = new Intent(PayActivity.this, UserBlockedActivity.class);
                startActivity(intent);
                finish();
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("screen", TAG);
                    obj.put("status", "mobile_number_or_device_id_blacklisted");
                } catch (Exception e) {

                }
            } else if (event.getFirst() != null && event.getFirst().equalsIgnoreCase(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                dismissProgress();
                openMaintenance();
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("screen", TAG);
                    obj.put("status", PaymasterConstants.TEMPORARILY_UNAVAILABLE);
                } catch (Exception e) {

                }
            } else {

                dismissProgress();
                showErrorDialog(this, null, getString(R.string.your_card_is_not_internet_enabled), getResources().getString(R.string.ok), null, null, true);
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("screen", TAG);
                    obj.put("status", PaymasterConstants.ERROR);
                } catch (Exception e) {

                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCheckCcWebJobCompletedEvent(ItemDescriptor event) {
        dismissProgress();
        // Cleared first, so the next focus loss won't repeat the lookup until an edit brings the
        // text to 7 or more characters again.
        cardNumberComplete = false;
        // On SUCCESS, card_invalid and newer_boc_card_required each empty the card field so a new
        // number must be typed; any other title leaves the field as it is. getTitle must be
        // non-null when getId is SUCCESS.
        if (event.getId() != null && event.getId().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            if (event.getTitle().equals("card_invalid")) {
                showErrorDialog(this, "Invalid / Unsupported card number", "Please check your card number.", getResources().getString(R.string.ok), null, null, true);
                cardNumberField.setText("");
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("screen", TAG);
                    obj.put("status", "card_invalid");
                } catch (Exception e) {

                }
            } else if (event.getTitle().equals("newer_boc_card_required")) {
                showContactBankDialog(this, null, "Your card might not have internet transactions enabled. Please contact your bank.", event.getDescription(), event.getItems(), getResources().getString(R.string.ok), null, new SecondaryActionListener() {
                    @Override
                    public void onPrimary() {

                    }

                    @Override
                    public void onSecondary() {

                    }
                });
                cardNumberField.setText("");
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("screen", TAG);
                    obj.put("status", "newer_boc_card_required");
                } catch (Exception e) {

                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCompleteTransactionWebJobCompletedEvent(TextSourceAlt event) {
        event.getText();
        throw null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are bound and listeners attached before requestSessionInit at the end, so the
        // session event finds the screen ready.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // FLAG_SECURE keeps the card form out of screenshots, screen recordings and the
            // recent-apps preview.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        preferences = this.getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, MODE_PRIVATE);
        preferencesEditor = preferences.edit();

        cardNumberContainer = (LinearLayout) findViewById(R.id.card_number_container);
        cvvContainer = (LinearLayout) findViewById(R.id.cvv_container);
        expiryContainer = (LinearLayout) findViewById(R.id.expiry_container);

        passwordContainer = findViewById(R.id.ll_pasword_container);
        contactLayout = findViewById(R.id.rl_contact);
        oldPasswordField = findViewById(R.id.etOldPassword);
        newPasswordField = findViewById(R.id.etNewPassword);
        emailField = findViewById(R.id.etEmail);
        securityOptionSwitch = findViewById(R.id.securityOptionSwitch);
        passwordInfoLayout = findViewById(R.id.ll_password_info);
        passwordInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Language 16 picks the _SI message and 17 the _TA one. Any other value, including
                // the default 15, keeps the _EN message.
                String strMessage = prefs.getString(PaymasterConstants.CBSL_GUIDELINE_MESSAGE_EN, "");
                int selectedLanguage = prefs.getInt("SELECTED_LANGUAGE", 15);
                if (selectedLanguage == 16) {
                    strMessage = prefs.getString(PaymasterConstants.CBSL_GUIDELINE_MESSAGE_SI, "");
                } else if (selectedLanguage == 17) {
                    strMessage = prefs.getString(PaymasterConstants.CBSL_GUIDELINE_MESSAGE_TA, "");
                }
                showWarningDialog(PayActivity.this, "", strMessage, getString(R.string.ok), "", false, null);

            }
        });

        // Only a stored 0 leaves the switch off; any other value turns it on.
        if (prefs.getInt(PaymasterConstants.DEFAULT_SECURITY_OPTION, 0) == 0) {
            securityOptionSwitch.setChecked(false);
        } else {
            securityOptionSwitch.setChecked(true);
        }
        contactLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneNumber = prefs.getString("ADD_CARD_CONTACT_NUMBER", "");
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                // ACTION_DIAL only opens the dialer with the number filled in and does not place
                // the call, so no call permission is needed.
                callIntent.setData(Uri.parse("tel:" + phoneNumber));
                startActivity(callIntent);
            }
        });

        securityOptionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }

        });

        oldPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // When the field reaches pinLength (4) characters it drops focus, hides its cursor
                // and closes the keyboard, so a four-digit entry finishes without an extra tap.
                if (oldPasswordField.getText() != null) {
                    if (oldPasswordField.getText().length() == pinLength) {
                        oldPasswordField.clearFocus();
                        oldPasswordField.setCursorVisible(false);
                        hideKeyboardFor(PayActivity.this);
                    } else {
                        if (handler != null) {
                            handler.removeCallbacks(null);
                        }
                    }

                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
                // Do Nothing
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Do Nothing
            }
        });

        newPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                if (newPasswordField.getText() != null) {
                    if (newPasswordField.getText().length() == pinLength) {
                        newPasswordField.clearFocus();
                        newPasswordField.setCursorVisible(false);
                        hideKeyboardFor(PayActivity.this);
                    } else {
                        if (handler != null) {
                            handler.removeCallbacks(null);
                        }
                    }

                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
                // Do Nothing
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Do Nothing
            }
        });

        final LinearLayout setAsDefaultLayout = findViewById(R.id.set_as_default_ll);
        final TextView titleView = findViewById(R.id.titlePurposeTv);

        submitButton = (Button) findViewById(R.id.submitButton);
        submitButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        // Registered here and removed only in onDestroy, so banners can arrive for the whole life
        // of the activity, including while it is stopped.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(paymentResultReceiver,
                new IntentFilter(PaymasterConstants.NOTIFICATED_RECIEVED));
        if (getIntent() != null) {
            isFrom = getIntent().getStringExtra(PaymasterConstants.IS_FROM);
        }

        defaultCardCheckBox = findViewById(R.id.isDefaultCb);
        // USER_CARD_DETAILS holds the Gson list that the profile handler writes; absent or empty
        // means no saved cards. Example: with none saved, addingNewCard is true, the
        // set-as-default row is hidden and the box is checked, so the first card is sent as the
        // default.
        String cardsJson = prefs.getString(PaymasterConstants.USER_CARD_DETAILS, null);
        List<AccountSettings> cards = new ArrayList<>();
        if (cardsJson != null && cardsJson.length() > 0) {
            Type type = new com.google.gson.reflect.TypeToken<List<AccountSettings>>() {
            }.getType();
            cards = (List<AccountSettings>) new com.google.gson.Gson().fromJson(cardsJson, type);
        }
        // These fixed values are what tokenization receives and what is stashed with the ids.
        currency = "LKR";
        amount = "1";
        if (cards.size() > 0) {
            addingNewCard = false;
            setAsDefaultLayout.setVisibility(View.VISIBLE);
        } else {
            addingNewCard = true;
            setAsDefaultLayout.setVisibility(View.GONE);
        }
        // setChecked runs before the checkbox listener is attached further down, so this initial
        // state does not toggle addingNewCard.
        if (addingNewCard) {
            defaultCardCheckBox.setChecked(true);
        } else {
            defaultCardCheckBox.setChecked(false);
        }
        RelativeLayout backButton = (RelativeLayout) findViewById(R.id.backRl);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(5);
                finish();
            }
        });
        Typeface typeface = Typeface.createFromAsset(getAssets(), getString(R.string.arial_regular));
        nameOnCardField = (EditText) findViewById(R.id.nameOnCard);
        cardNumberField = (EditText) findViewById(R.id.cardnumber);
        cvvField = (EditText) findViewById(R.id.cvv);
        expiryField = (EditText) findViewById(R.id.expiry_et);
        cardNumberField.setTypeface(typeface);
        cardNumberGuideIcon = (AppCompatImageView) findViewById(R.id.iv_card_number_guide);
        cvvGuideIcon = (AppCompatImageView) findViewById(R.id.iv_card_cvv_guide);
        ImageView cardNumberGuide = (AppCompatImageView) findViewById(R.id.iv_card_number_guide);
        ImageView cardCvvGuide = (AppCompatImageView) findViewById(R.id.iv_card_cvv_guide);
        cardNumberGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fm = getFragmentManager();
                CardNumberGuideDialog cardNumberGuideDialog = CardNumberGuideDialog.newInstance(true);
                cardNumberGuideDialog.show(fm, "card_number_guide_fragment");
            }
        });

        cardCvvGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fm = getFragmentManager();
                CardNumberGuideDialog cardNumberGuideDialog = CardNumberGuideDialog.newInstance(false);
                cardNumberGuideDialog.show(fm, "card_number_guide_fragment");
            }
        });



        // The gateway is set up once with merchant id and region. An unknown region name makes
        // valueOf throw; that is logged, and the region is left as it was.
        gateway = new Gateway();
        String merchantId = PaymasterConstants.GATEWAY_MERCHANT_ID;

        gateway.setMerchantId(merchantId);

        try {
            gateway.setRegion(Gateway.Region.valueOf(PaymasterConstants.GATEWAY_REGION));
        } catch (Exception e) {
            Log.e(PayActivity.class.getSimpleName(), "Invalid Gateway region value provided", e);
        }

        // setOnClickListener replaces the listeners set on these two icons above, so these are the
        // ones that run.
        cardNumberGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fm = getFragmentManager();
                CardNumberGuideDialog cardNumberGuideDialog = CardNumberGuideDialog.newInstance(true);
                cardNumberGuideDialog.show(fm, "card_number_guide_fragment");
            }
        });

        cardCvvGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fm = getFragmentManager();
                CardNumberGuideDialog cardNumberGuideDialog = CardNumberGuideDialog.newInstance(false);
                cardNumberGuideDialog.show(fm, "card_number_guide_fragment");
            }
        });

        defaultCardCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Flips on every change. Because the flag and the box start in step, the flag
                // stays equal to isChecked.
                addingNewCard = !addingNewCard ? true : false;
            }
        });

        submitButton.setEnabled(true);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A user flagged with USER_ENTERED_PASSWORD skips this first validation, but
                // confirmAndSaveCard validates again, so the form is checked either way.
                if (prefs.getBoolean(PaymasterConstants.USER_ENTERED_PASSWORD, false) || validateCardForm()) {
                    confirmAndSaveCard();
                }

            }
        });


        expiryField.addTextChangedListener(new formatter.text.watcher.SeparatorTextWatcher(expiryField, "/", 2));
        cardNumberField.addTextChangedListener(new formatter.text.watcher.SeparatorTextWatcher(cardNumberField, "-", 4, 8, 12));
        cardNumberField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // These lengths count the dashes as well. Example: "1234-56" has length 7 and arms
                // the flag, but it holds only six digits, so the focus listener's digit check
                // still blocks the lookup.
                if (cardNumberField.getText().length() >= 7 && !cardNumberComplete) {
                    cardNumberComplete = true;
                } else if (cardNumberField.getText().length() < 7 && cardNumberComplete) {
                    cardNumberComplete = false;
                }
                // 19 characters fits 16 digits plus three dashes, so focus moves on to the expiry
                // once a full number is typed.
                if (cardNumberField.getText() != null && cardNumberField.getText().toString().length() == 19) {
                    expiryField.requestFocus();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
                // Do Nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Do Nothing
            }
        });

        expiryField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // Five characters fits the MM/YY form, such as "08/27". Focus then moves to the
                // CVV, and the form is revalidated to set the button colour.
                if (expiryField.getText() != null && expiryField.getText().toString().length() == 5) {
                    cvvField.requestFocus();
                    if (!validateCardForm()) {
                        submitButton.setBackground(ContextCompat.getDrawable(PayActivity.this, R.drawable.inactive_round_button_blue));
                    }

                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
                // Do Nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Do Nothing
            }
        });

        cvvField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // Each CVV edit revalidates the whole form so the button colour follows the form
                // state. A failure also shows the error on the first bad field, even one the user
                // has not touched yet.
                if (!validateCardForm()) {
                    submitButton.setBackground(ContextCompat.getDrawable(PayActivity.this, R.drawable.inactive_round_button_blue));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
                // Do Nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Do Nothing


            }
        });

        cardNumberField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The BIN lookup fires only when focus leaves a field holding at least 7
                // digits and cardNumberComplete is still set.
                if (!hasFocus) {
                    if (cardNumberField.getText() != null && cardNumberField.getText().toString().replace("-", "").length() >= 7) {
                        if (cardNumberComplete) {
                            // Example: "1234-5678-9" becomes "123456789", and "1234567" is sent
                            // for validation.
                            String first = cardNumberField.getText().toString().replace("-", "").substring(0, 7);
                            requestCardValidation(first);
                        }

                    }
                }
            }
        });

        prefs.getBoolean(PaymasterConstants.USER_ENTERED_PASSWORD, false);


        requestSessionInit();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreatePaymentGatewaySessionWebJobCompletedEvent(CreatePaymentGatewaySessionEvent event) {
        dismissProgress();
        // On SUCCESS the session id is kept for every later step. Other statuses branch to the
        // blocked screen, the maintenance screen, or an error dialog that falls back to the
        // default message when the event's message is empty; getMessage must be non-null on that
        // last path.
        if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            sessionId = event.getSessionId();

            String defaultBankName = prefs.getString(PaymasterConstants.USER_CARD_DETAILS, "");
            // An empty USER_CARD_DETAILS means no saved cards, and only then is the card help
            // dialog shown with the bank text in the selected language (16 _SI, 17 _TA, otherwise
            // _EN).
            if (defaultBankName.length() == 0) {

                String poweredByBank = prefs.getString(PaymasterConstants.POWERED_BY_BANK_EN, "");
                int selectedLanguage = prefs.getInt("SELECTED_LANGUAGE", 15);

                if (selectedLanguage == 16) {
                    poweredByBank = prefs.getString(PaymasterConstants.POWERED_BY_BANK_SI, "");
                } else if (selectedLanguage == 17) {
                    poweredByBank = prefs.getString(PaymasterConstants.POWERED_BY_BANK_TA, "");
                }

                showCardHelpDialog(PayActivity.this, poweredByBank, getResources().getString(R.string.ok), null, true, null);

            }
        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
            dismissProgress();
            Intent intent = new Intent(PayActivity.this, UserBlockedActivity.class);
            startActivity(intent);
            finish();
        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
            dismissProgress();
            openMaintenance();
        } else {
            showErrorDialog(PayActivity.this, null, !event.getMessage().equalsIgnoreCase("") ? event.getMessage() : getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, true);

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onD3SWebJobCompletedEvent(GatewayItemHolder event) {

        // The tokenization outcome handler. On SUCCESS it reads the enrollment status, preferring
        // 3DSecure.summaryStatus over 3DSecure.veResEnrolled, and the challenge page HTML, and
        // then chooses a path.
        if (event.getName() != null && event.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            dismissProgress();
            String securityCheckResult = null;
            String simplePageHtml = null;
            String xid = null;

            GatewayMap result = event.getGatewayValue();

            // Example: a map with summaryStatus "CARD_ENROLLED" gives that value even if
            // veResEnrolled is present. A map with only veResEnrolled "Y" gives "Y". Both lead to
            // the challenge page.
            if (result.containsKey("3DSecure.summaryStatus")) {
                securityCheckResult = (String) result.get("3DSecure.summaryStatus");
            } else if (result.containsKey("3DSecure.veResEnrolled")) {
                securityCheckResult = (String) result.get("3DSecure.veResEnrolled");
            }

            if (result.containsKey("3DSecure.authenticationRedirect.simple.htmlBodyContent")) {
                simplePageHtml = (String) result.get("3DSecure.authenticationRedirect.simple.htmlBodyContent");
            }

            if (result.containsKey("3DSecure.xid")) {
                xid = (String) result.get("3DSecure.xid");
            }


            if (result.containsKey("response.gatewayRecommendation")) {
                String gatewayResult = (String) result.get("response.gatewayRecommendation");
            }

            // A "Y" or CARD_ENROLLED status means the card needs a 3-D Secure challenge page. The five payment
            // values are written with commit, which writes synchronously, before the page opens,
            // so they are already stored while another screen is in front. proceedWithPayment or
            // resumePayment later reads them back and removes them.
            if ("Y".equalsIgnoreCase(securityCheckResult) || "CARD_ENROLLED".equalsIgnoreCase(securityCheckResult)) {
                preferencesEditor.putString(PaymasterConstants.SESSION_ID, sessionId);
                preferencesEditor.putString(PaymasterConstants.ORDER_ID, orderId);
                preferencesEditor.putString(PaymasterConstants.TRANSACTION_ID, transactionId);
                preferencesEditor.putString(PaymasterConstants.AMOUNT, amount);
                preferencesEditor.putString(PaymasterConstants.CURRENCY, currency);
                preferencesEditor.commit();
                Gateway.start3DSecureActivity(this, simplePageHtml, "Card Verification");
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("screen", TAG);
                } catch (Exception e) {

                }
            } else if ("CARD_NOT_ENROLLED".equalsIgnoreCase(securityCheckResult)
                    || "AUTHENTICATION_NOT_AVAILABLE".equalsIgnoreCase(securityCheckResult)) {
                // Not enrolled, or authentication not available: there is no challenge page. The
                // values are stashed, and proceedWithPayment reads them straight back and sends
                // the final request.
                preferencesEditor.putString(PaymasterConstants.SESSION_ID, sessionId);
                preferencesEditor.putString(PaymasterConstants.ORDER_ID, orderId);
                preferencesEditor.putString(PaymasterConstants.TRANSACTION_ID, transactionId);
                preferencesEditor.putString(PaymasterConstants.AMOUNT, amount);
                preferencesEditor.putString(PaymasterConstants.CURRENCY, currency);
                preferencesEditor.commit();

                proceedWithPayment(threeDsId);

                try {
                    JSONObject obj = new JSONObject();
                    obj.put("screen", TAG);
                } catch (Exception e) {

                }
            } else {
                // Any other status, including none, shows the transaction error dialog, and the
                // chain stops here.
                showErrorDialog(PayActivity.this, null,
                        getString(R.string.transaction_failed_error), getResources().getString(R.string.ok),
                        null, null, true);
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("screen", TAG);
                } catch (Exception e) {

                }
            }

            try {
                JSONObject obj = new JSONObject();
                obj.put("result", PaymasterConstants.SUCCESS);
            } catch (Exception e) {

            }

        } else if (event.getName() != null && event.getName().equalsIgnoreCase(PaymasterConstants.ERROR)) {
            dismissProgress();
            showErrorDialog(PayActivity.this, null,
                    getString(R.string.transaction_failed_error), getResources().getString(R.string.ok),
                    null, null, true);
            try {
                JSONObject obj = new JSONObject();
                obj.put("screen", TAG);
                obj.put("result", PaymasterConstants.ERROR);
            } catch (Exception e) {

            }
        } else {
            // A name other than SUCCESS or ERROR, including null, shows the same error, but either
            // button closes this screen.
            dismissProgress();
            showErrorDialog(PayActivity.this, null,
                    getString(R.string.transaction_failed_error), getResources().getString(R.string.ok),
                    null, new SecondaryActionListener() {
                        @Override
                        public void onPrimary() {
                            finish();
                        }

                        @Override
                        public void onSecondary() {
                            finish();
                        }
                    }, true);

            try {
                JSONObject obj = new JSONObject();
                obj.put("screen", TAG);
                obj.put("result", PaymasterConstants.ERROR);
            } catch (Exception e) {

            }
        }

    }

    @Override
    protected void onDestroy() {
        // Undoes the two registrations: the receiver from onCreate and the EventBus subscription
        // from onStart.
        super.onDestroy();
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(paymentResultReceiver);
        EventBus.getDefault().unregister(PayActivity.this);
    }

    /**
     * Callback for the session update started in submitGatewayPayment. onSuccess runs on success and
     * starts card tokenization. onError runs on failure and shows the error.
     */
    class UpdateSessionCallback implements GatewayCallback {

        @Override
        public void onSuccess(GatewayMap response) {

            // Each id keeps the text before the first dash of a new random UUID, which is its
            // first eight hex characters. Example: "3f2a9c1e-7b4d-..." gives "3f2a9c1e". All three
            // are regenerated on each successful update.
            orderId = UUID.randomUUID().toString();
            orderId = orderId.substring(0, orderId.indexOf('-'));
            transactionId = UUID.randomUUID().toString();
            transactionId = transactionId.substring(0, transactionId.indexOf('-'));
            threeDsId = UUID.randomUUID().toString();
            threeDsId = threeDsId.substring(0, threeDsId.indexOf('-'));


            // threeDsId fills the transactionId slot of requestCardTokenization, and the last
            // argument is an empty string.
            requestCardTokenization(sessionId, amount, currency, threeDsId, "");

            try {
                JSONObject obj = new JSONObject();
                obj.put("screen", TAG);
                obj.put("result", "success");
            } catch (Exception e) {

            }
        }

        @Override
        public void onError(Throwable throwable) {
            // Clears the progress shown by submitGatewayPayment. A throwable with a message shows
            // it in a dialog, and one without a message gets a short toast instead.
            dismissProgress();
            if (throwable.getMessage() != null) {
                showErrorDialog(PayActivity.this, null, throwable.getMessage(), getResources().getString(R.string.ok), null, null, true);

                try {
                    JSONObject obj = new JSONObject();
                    obj.put("screen", TAG);
                    obj.put("result", "error");
                    obj.put("message", throwable.getMessage());
                } catch (Exception e) {

                }
            } else {
                Toast.makeText(PayActivity.this, R.string.could_not_update_session, Toast.LENGTH_SHORT).show();

                try {
                    JSONObject obj = new JSONObject();
                    obj.put("screen", TAG);
                    obj.put("result", "error");
                } catch (Exception e) {

                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetAffiliationCodeWebJobCompletedEvent(NameOnlyHolder event) {
        // SUCCESS opens RandomAmountActivity with sessionId and threeDsId under request code 234,
        // whose result onActivityResult turns into resumePayment; any other name shows the
        // not-internet-enabled dialog. getName must be non-null. The subscription already runs on
        // the main thread, so runOnUiThread runs the Runnable at once.
        PayActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                if (event.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                    Intent intent = new Intent(PayActivity.this, RandomAmountActivity.class);
                    intent.putExtra("sessionId", sessionId);
                    Log.d(TAG, "threeDSIdCheck: " + threeDsId);
                    intent.putExtra("threeD3sId", threeDsId);
                    startActivityForResult(intent, 234);
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("screen", TAG);
                        obj.put("payment_source", "moto");
                    } catch (Exception e) {

                    }

                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("screen", TAG);
                        obj.put("result", PaymasterConstants.SUCCESS);
                    } catch (Exception e) {

                    }
                } else {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("screen", TAG);
                        obj.put("result", PaymasterConstants.ERROR);
                    } catch (Exception e) {

                    }
                    showErrorDialog(PayActivity.this, null, getString(R.string.your_card_is_not_internet_enabled), getResources().getString(R.string.ok), null, null, false);
                }
            }
        });

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRetrieveProfileDataWebJobCompletedEvent(JsonNamedPair event) {
        PayActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                // On SUCCESS with JSON, copies the profile into prefs, rebuilds the saved card
                // list, commits, and goes back to confirmAndSaveCard. phoneNumber, id, name,
                // emailVerifed, userEnteredPassword, securityOption and cardTokenPojo are
                // required. A missing one throws JSONException, this handler's commit is skipped,
                // and the code falls through to the error snackbar below, as it does for null
                // JSON.
                if (event.getName() != null && event.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                    if (event.getJson() != null) {
                        try {

                            String mobileNumber = ValidationUtils.decode(event.getJson().getString("phoneNumber"));
                            String userId = ValidationUtils.decode(event.getJson().getString("id"));
                            String name = event.getJson().getString("name");
                            String email = (!event.getJson().has("email") || event.getJson().getString("email") == null) ? "" : event.getJson().getString("email");
                            Boolean emailVerified = event.getJson().getBoolean("emailVerifed");
                            Boolean userEnteredPassword = event.getJson().getBoolean("userEnteredPassword");
                            int securityOption = event.getJson().getInt("securityOption");

                            prefsEditor = prefs.edit();
                            prefsEditor.putString(PaymasterConstants.USER_MOBILE_NUMBER, mobileNumber);
                            prefsEditor.putString("USER_ID", userId);
                            prefsEditor.putString(PaymasterConstants.USER_EMAIL, email);
                            prefsEditor.putBoolean(PaymasterConstants.USER_EMAIL_VERIFIED, emailVerified);
                            prefsEditor.putBoolean(PaymasterConstants.USER_ENTERED_PASSWORD, userEnteredPassword);
                            prefsEditor.putInt(PaymasterConstants.USER_SECURITY_OPTION, securityOption);
                            if (name != null) {
                                prefsEditor.putString(PaymasterConstants.USER_NAME, name);
                            }
                            // The four optional flags get false, or null for the loan details,
                            // when the key is absent, so old values in prefs never survive a
                            // reload.
                            if (event.getJson().has(PaymasterConstants.SHOW_INAPP_CREDIT_LOAN)) {
                                prefsEditor.putBoolean(PaymasterConstants.SHOW_INAPP_CREDIT_LOAN, event.getJson().getBoolean(PaymasterConstants.SHOW_INAPP_CREDIT_LOAN));
                            } else {
                                prefsEditor.putBoolean(PaymasterConstants.SHOW_INAPP_CREDIT_LOAN, false);
                            }
                            if (event.getJson().has(PaymasterConstants.INAPP_CREDIT_LOAN_ACTIVE)) {
                                prefsEditor.putBoolean(PaymasterConstants.INAPP_CREDIT_LOAN_ACTIVE, event.getJson().getBoolean(PaymasterConstants.INAPP_CREDIT_LOAN_ACTIVE));
                            } else {
                                prefsEditor.putBoolean(PaymasterConstants.INAPP_CREDIT_LOAN_ACTIVE, false);
                            }
                            if (event.getJson().has(PaymasterConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS)) {
                                prefsEditor.putString(PaymasterConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS, event.getJson().getString(PaymasterConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS));
                            } else {
                                prefsEditor.putString(PaymasterConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS, null);
                            }
                            if (event.getJson().has(PaymasterConstants.FIRST_TIME_MONEY_TRANSFER)) {
                                prefsEditor.putBoolean(PaymasterConstants.FIRST_TIME_MONEY_TRANSFER, event.getJson().getBoolean(PaymasterConstants.FIRST_TIME_MONEY_TRANSFER));
                            } else {
                                prefsEditor.putBoolean(PaymasterConstants.FIRST_TIME_MONEY_TRANSFER, false);
                            }
                            JSONArray cardsArrray = event.getJson().getJSONArray("cardTokenPojo");
                            List<AccountSettings> cards = new ArrayList<>();
                            // Each token entry becomes an AccountSettings. The decoded id becomes
                            // the title and cardNumber the subtitle, and the optional version and
                            // paymentSource become the code and hint. defaultStatus 1 marks the
                            // entry enabled and any other value leaves it disabled.
                            for (int i = 0; i < cardsArrray.length(); i++) {
                                JSONObject item = cardsArrray.getJSONObject(i);
                                String title = ValidationUtils.decode(item.getString("id"));
                                String subtitle = item.getString("cardNumber");
                                int enabled = item.getInt("defaultStatus");
                                AccountSettings s = new AccountSettings();
                                s.setTitle(title);
                                s.setSubtitle(subtitle);
                                if (item.has("version")){
                                    s.setCode(item.getString("version"));
                                }
                                if (item.has("paymentSource")){
                                    s.setHint(item.getString("paymentSource"));
                                }
                                if (enabled == 1) {
                                    s.setEnabled(true);
                                } else {
                                    s.setEnabled(false);
                                }
                                cards.add(s);
                            }
                            // An empty array removes USER_CARD_DETAILS instead of storing "[]", so
                            // onCreate and the session handler treat the user as having no saved
                            // cards.
                            if (cards.size() > 0) {
                                com.google.gson.Gson gson = new com.google.gson.Gson();
                                String json = gson.toJson(cards);
                                prefsEditor.putString(PaymasterConstants.USER_CARD_DETAILS, json);
                            } else {
                                prefsEditor.remove(PaymasterConstants.USER_CARD_DETAILS);
                            }
                            prefsEditor.commit();
                            prefs.getString(PaymasterConstants.PUSH_TOKEN_ID, "");
                            confirmAndSaveCard();
                            // Returning here skips the error path below. Only a name that is
                            // neither SUCCESS nor maintenance, a null JSON, or a parse failure
                            // reaches it.
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (event.getName() != null && event.getName().equalsIgnoreCase(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                    dismissProgress();
                    openMaintenance();
                    return;
                }
                dismissProgress();
                showSnackbar(emailField, getString(R.string.default_error_message));
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // EventBus throws when a subscriber registers twice. onStart runs again after each
            // onStop while unregister waits for onDestroy, so the catch absorbs that repeat
            // registration.
            EventBus.getDefault().register(PayActivity.this);
        } catch (Throwable t) {
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTransactionVoidWebJobCompletedEvent(ValuePair2 event) {

        // The final request's outcome. SUCCESS opens the result screen. Blacklisting also clears
        // IS_CARD_REMEMBERED before going to UserBlockedActivity. An existing card, maintenance,
        // FAILURE and CARD_USER_LIMIT_EXCEEDED each get their own path. ERROR and any unknown name
        // show the event value when it is non-empty, so getValue must be non-null there.
        if (event.getName() != null && event.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            dismissProgress();
            openPaymentResult(true);

            try {
                JSONObject obj = new JSONObject();
                obj.put("screen", TAG);
                obj.put("status", PaymasterConstants.SUCCESS);
            } catch (Exception e) {

            }

        } else if (event.getName() != null && event.getName().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
            prefsEditor.remove(PaymasterConstants.IS_CARD_REMEMBERED);
            prefsEditor.commit();
            dismissProgress();
            Intent intent = new Intent(PayActivity.this, UserBlockedActivity.class);
            startActivity(intent);
            finish();

            try {
                JSONObject obj = new JSONObject();
                obj.put("screen", TAG);
                obj.put("status", "mobile_number_or_device_id_blacklisted");
            } catch (Exception e) {

            }
        } else if (event.getName() != null && event.getName().equalsIgnoreCase(PaymasterConstants.CARD_NUMBER_ALREDY_EXISTS)) {
            dismissProgress();
            showErrorDialog(PayActivity.this, null, getString(R.string.card_number_already_exists), getResources().getString(R.string.ok), null, null, true);
            try {
                JSONObject obj = new JSONObject();
                obj.put("screen", TAG);
                obj.put("status", PaymasterConstants.CARD_NUMBER_ALREDY_EXISTS);
            } catch (Exception e) {

            }
        } else if (event.getName() != null && event.getName().equalsIgnoreCase(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
            dismissProgress();
            openMaintenance();
            try {
                JSONObject obj = new JSONObject();
                obj.put("screen", TAG);
                obj.put("status", PaymasterConstants.TEMPORARILY_UNAVAILABLE);
            } catch (Exception e) {

            }
        } else if (event.getName() != null && event.getName().equalsIgnoreCase(PaymasterConstants.FAILURE)) {
            dismissProgress();
            showErrorDialog(PayActivity.this, null, getString(R.string.your_card_is_not_internet_enabled), getResources().getString(R.string.ok), null, null, true);
            try {
                JSONObject obj = new JSONObject();
                obj.put("screen", TAG);
                obj.put("status", PaymasterConstants.FAILURE);
            } catch (Exception e) {

            }
        } else if (event.getName() != null && event.getName().equalsIgnoreCase(PaymasterConstants.ERROR)) {
            dismissProgress();
            // Example: ERROR with value "" shows the generic not-internet-enabled text, while
            // ERROR with a server message shows that message as it is.
            if (event.getValue().equalsIgnoreCase("")) {
                showErrorDialog(PayActivity.this, null, getString(R.string.your_card_is_not_internet_enabled), getResources().getString(R.string.ok), null, null, true);
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("screen", TAG);
                    obj.put("status", PaymasterConstants.ERROR);
                } catch (Exception e) {

                }
            } else {
                showErrorDialog(PayActivity.this, null, event.getValue(), getResources().getString(R.string.ok), null, null, true);

                try {
                    JSONObject obj = new JSONObject();
                    obj.put("screen", TAG);
                    obj.put("status", PaymasterConstants.ERROR);
                    obj.put("message", event.getValue());
                } catch (Exception e) {

                }
            }
        } else if (event.getName() != null && event.getName().equalsIgnoreCase(PaymasterConstants.CARD_USER_LIMIT_EXCEEDED)) {
            dismissProgress();
            showErrorDialog(PayActivity.this, null, getString(R.string.your_card_is_not_internet_enabled), getResources().getString(R.string.ok), null, null, true);

            try {
                JSONObject obj = new JSONObject();
                obj.put("screen", TAG);
                obj.put("status", PaymasterConstants.CARD_USER_LIMIT_EXCEEDED);
            } catch (Exception e) {

            }

        } else {
            dismissProgress();
            // Same rule as the ERROR branch: an empty value falls back to the generic text, and
            // anything else is shown verbatim.
            if (event.getValue().equalsIgnoreCase("")) {
                showErrorDialog(PayActivity.this, null, getString(R.string.your_card_is_not_internet_enabled), getResources().getString(R.string.ok), null, null, true);

                try {
                    JSONObject obj = new JSONObject();
                    obj.put("screen", TAG);
                    obj.put("status", PaymasterConstants.ERROR);
                } catch (Exception e) {

                }
            } else {
                showErrorDialog(PayActivity.this, null, event.getValue(), getResources().getString(R.string.ok), null, null, true);
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("screen", TAG);
                    obj.put("status", PaymasterConstants.ERROR);
                    obj.put("message", event.getValue());
                } catch (Exception e) {

                }
            }
        }
    }

}
