/*
 * Runs one payment screen. onCreate reads two serialized extras and uses the item id and subtype
 * id to pick paymentType, productId and subType, and to set up the account field, its hint and its
 * guide dialog. Text watchers keep the account field formatted and the fees current while the user
 * types. validatePaymentData and proceedWithCard read the same three type fields. When the pay
 * fragment asks for a card payment, proceedWithCard checks the input, reads the total from the
 * convenience fee fragment and passes everything to PayButtonFragment.startPayment. The gateway
 * 3-D Secure callbacks then either return session data to that fragment or show an error dialog,
 * while a local broadcast receiver shows in-app notification banners.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import inapp.notification.banner.NotificationHelper;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.mastercard.gateway.android.sdk.Gateway;
import com.mastercard.gateway.android.sdk.Gateway3DSecureCallback;
import com.mastercard.gateway.android.sdk.GatewayMap;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.data.TextSource;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.dialogs.BillGuideDialogFragment;
import com.zenvinix.mobile.podibusiness.dialogs.ConfirmFeeDialogFragment;
import com.zenvinix.mobile.podibusiness.dialogs.ConvenienceFeeFragment;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.dialogs.EnterPasswordDialogFragment;
import com.zenvinix.mobile.podibusiness.dialogs.PayButtonFragment;
import com.zenvinix.mobile.podibusiness.dialogs.PaymentMethodsFragment;
import com.zenvinix.mobile.podibusiness.model.Address;
import com.zenvinix.mobile.podibusiness.model.AccountSettings;
import com.zenvinix.mobile.podibusiness.model.DashboardItem;
import com.zenvinix.mobile.podibusiness.model.LoanDetails;
import com.zenvinix.mobile.podibusiness.model.PaymentOptions;
import com.zenvinix.mobile.podibusiness.model.ValueHolder;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;
import com.rengwuxian.materialedittext.MaterialAutoCompleteTextView;
import com.rengwuxian.materialedittext.MaterialEditText;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Listens for the pay button, payment methods, password and fee dialogs, the drawer menu and the
 * gateway's 3-D Secure result. Most of these callbacks only forward to paymentFragment or its
 * nested paymentMethodsFragment, so this activity mainly owns the input fields and the
 * paymentType, productId and subType state.
 */
public class PaymentsActivity extends BillPaymentActivity implements PaymentMethodsFragment.EnterPasswordListener, PayButtonFragment
        .EnterPasswordFragmentListener, DrawerMenuFragment.DrawerMenuListener, EnterPasswordDialogFragment.PasswordDialogListener,
        Gateway3DSecureCallback, ConfirmFeeDialogFragment.ConfirmFeeListener {

    public static final String TAG = PaymentsActivity.class.getSimpleName();
    private EditText accountNumberEt;
    private LinearLayout accountGuideLayout;
    private MaterialEditText amountEt;
    private PayButtonFragment paymentFragment;
    private RadioGroup paymentTypeGroup;
    /**
     * getCheckedRadioButtonId returns -1 when no button in paymentTypeGroup is checked, so this
     * field can hold -1 as well as a real view id. It is read once at setup and again on every
     * check change.
     */
    private int selectedPaymentTypeId;
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerMenuFragment;
    private TextView contactNumberTv;
    private CustomFontTextView titleTv, subTitleTv;
    private LinearLayout nwsdbDetailsLayout;
    /**
     * Built in onCreate as a spinner that cannot be cancelled and has its progress set to 0.
     */
    private static ProgressDialog progressDialog;


    /**
     * Must be supplied as the "DATA1" extra. onCreate reads its id, title, subtitle and reference
     * without a null check, and validatePaymentData and the amount watcher also read its id.
     */
    private LoanDetails dashboardItem;
    /**
     * Must be supplied as the "DATA2" extra. onCreate uses its subtype id to choose the product
     * inside each item id branch, and its name fills the subtitle.
     */
    private DashboardItem dashboardItemDetails;
    private RelativeLayout receiptToNumberLayout;
    /**
     * Starts at 0 and is set in onCreate from the item and subtype ids. For the reload screen, the
     * account watcher and proceedWithCard can also change it when the operator resolves to the one
     * mapped to productId 18. validatePaymentData branches on this value.
     */
    private int paymentType = 0;
    /**
     * The product code sent with the payment and used for fee lookups. A value of -1 is set for
     * item id 1. For reload it is rewritten to 14 to 18, depending on the operator name that
     * ValidationUtils returns for the typed number.
     */
    private int productId = 0;
    /**
     * Passed to startPayment as a string, for example 4 becomes "4". Screens whose branch in
     * onCreate does not set it keep 0.
     */
    private int subType = 0;
    private MaterialAutoCompleteTextView receiptToNumberEt;
    /**
     * Set to true only while accountTextHandler rewrites the account text. The formatting watcher
     * then ignores the change that the handler's own setText triggers, which stops the separators
     * from being inserted recursively.
     */
    private boolean isUpdatingText;
    /**
     * Holds the last account text that was sent to accountTextHandler, so the same text is not
     * sent twice.
     */
    private StringBuffer previousAccountText = new StringBuffer();
    /**
     * Length of the account text after the last change. The formatting watcher only sends text
     * when the new length is greater than this, so deleting characters never adds a separator
     * back.
     */
    private int previousTextLength;
    /**
     * Receives in-app notification broadcasts, registered in onCreate and unregistered in
     * onDestroy. Only a ValueHolder or an Address payload produces a banner, anchored on amountEt.
     */
    private BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getIntExtra(PaymasterConstants.PUSH_TYPE, 0);
            if (intent.getExtras() != null) {
                if (intent.getSerializableExtra("push_intent_data") != null) {
                    // A ValueHolder payload shows its value as the banner text.
                    if (intent.getSerializableExtra("push_intent_data") instanceof ValueHolder) {
                        ValueHolder valueHolder = (ValueHolder) intent.getSerializableExtra
                                ("push_intent_data");
                        NotificationHelper.getInstance();
                        NotificationHelper.showNotification(amountEt, PaymentsActivity.this, NotificationHelper
                                .DEFAULT_TYPE, valueHolder.getValue(), NotificationHelper
                                .DEFAULT_DURATION);
                    } else if (intent.getSerializableExtra("push_intent_data") instanceof Address) {
                        Address address = (Address) intent.getSerializableExtra
                                ("push_intent_data");
                        NotificationHelper.getInstance();
                        NotificationHelper.showNotification(amountEt, PaymentsActivity.this, NotificationHelper
                                .DEFAULT_TYPE, address.getStreet(), NotificationHelper
                                .DEFAULT_DURATION);
                    } else {
                        // For any other payload type the method returns here, so the blue
                        // background and the show call below run only for the two handled types.
                        return;
                    }

                    // The background is set after showNotification and before show, so every banner shown
                    // here is blue.
                    NotificationHelper.getInstance().getView().setBackgroundColor
                            (getResources().getColor(R.color.color_blue));
                    NotificationHelper.getInstance().show();
                }
            }
        }
    };
    private ConvenienceFeeFragment convenienceFeeFragment;


    @Override
    public void onNotificationReceived() {
        // Notifications are stored as one preference string, with entries separated by a newline,
        // a space and a newline.
        String allNotifications = prefs.getString("in_app_notifications", "");
        int count = 0;
        // Without this check, an empty string would count as 1, because String.split("") returns
        // an array holding the empty string. For example, "a\n \nb" counts as 2, and "" stays 0.
        if (allNotifications.length() > 0) {
            count = allNotifications.split("\n \n").length;
        }


        if (drawerView != null) {
            // The item at the fixed drawer position is removed and a new one is added with the new
            // count, so the badge changes without the rest of the drawer being rebuilt.
            drawerView.removeView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(PaymentsActivity.this, 8,
                    PaymentsActivity.this, count));
        }
    }

    /**
     * Limits an amount field to digits and at most one decimal point, with no more than 100
     * characters before the point and 2 after it.
     */
    private void limitDecimalInput(final EditText editText) {

        InputFilter[] filterList = new InputFilter[1];
        // DigitsKeyListener(false, true) accepts unsigned decimals. It is the final check, reached
        // after the length rules below pass.
        filterList[0] = new DigitsKeyListener(false, true) {
            int integerDigitsLimit = 100;
            int decimalDigits = 2;

            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {
                // The candidate text is built by adding the new input to the end of the current
                // text, so the limits are checked as though the user always types at the end.
                String inputAmount = editText.getText().toString() + source.toString();
                // A lone decimal point is turned into "0.", so the amount never starts with a bare
                // point.
                if (inputAmount.equals(".")) return "0.";
                // Without a point, only the total length is checked. For example, a 101st digit is
                // rejected by returning an empty string, which throws the input away.
                if (inputAmount.toString().indexOf(".") == -1) {
                    if (inputAmount.length() > integerDigitsLimit) {
                        return ""; // limit reached
                    }
                } else {
                    // With a point, only what follows the first point is counted. For example,
                    // "12.3" plus "4" gives "12.34" and is kept, while "12.34" plus "5" gives
                    // "12.345", which has 3 decimals and is rejected.
                    if (inputAmount.substring(inputAmount.indexOf(".") + 1).length() > decimalDigits) {
                        return ""; // limit reached
                    }
                }
                return super.filter(source, start, end, dest, dstart, dend);
            }
        };
        editText.setFilters(filterList);
    }

    /**
     * Checks the account and amount fields against rules chosen by paymentType. On a failure it
     * sets an error on the first bad field and moves focus there. It returns true on success and
     * Boolean.FALSE otherwise, so callers can use it as a condition and also rely on the error
     * being shown.
     */
    private Boolean validatePaymentData() {
        Log.d(TAG, "isPaymentDataValid1: " + paymentType);
        // Every payment type needs more than 4 characters in the account field. "1234" fails here,
        // before any type-specific rule is checked.
        if (accountNumberEt.getText() == null || accountNumberEt.getText().toString().length
                () <= 4) {
            accountNumberEt.setError(getResources().getString(R.string
                    .invalid_account_number));
            accountNumberEt.requestFocus();
        } else if (paymentType == 1 || paymentType == 5 || paymentType ==
                PaymasterConstants.PAYMENT_TYPE_MCASH || paymentType == PaymasterConstants.PAYMENT_TYPE_EZCASH) {
            // The wallet top-up types, and any other type in this group except 1 and 5, are
            // handled here. Types 1 and 5 go to the phone-number rule in the else branch below.
            if (paymentType != 1 && paymentType != 5) {
                if (paymentType == PaymasterConstants.PAYMENT_TYPE_EZCASH || paymentType ==
                        PaymasterConstants.PAYMENT_TYPE_EZCASH) {
                    Log.d(TAG, "isPaymentDataValid3: " + paymentType);
                    // The pattern accepts exactly "07" followed by 8 digits, 10 characters in all.
                    // "0771234567" passes, while "771234567" and "07712345678" fail.
                    if (accountNumberEt.getText().toString().matches("^[0]{1}+[7]{1" +
                            "}+[0-9]{8}$")) {
                        accountNumberEt.setError(null);
                        String operator = ValidationUtils.getOperatorName(accountNumberEt
                                .getText().toString());
                        // An EZCASH top-up also fixes productId at 34. It passes only when
                        // ValidationUtils names the expected operator for the number, so a
                        // well-formed number from another operator still gets the invalid number
                        // error.
                        if (paymentType == PaymasterConstants.PAYMENT_TYPE_EZCASH) {
                            productId = 34;
                            if (!operator.equalsIgnoreCase("Dialog")) {
                                accountNumberEt.setError(getString(R.string.invalid_mobile_number));
                                accountNumberEt.requestFocus();
                            } else {
                                return true;
                            }
                        } else if (paymentType == PaymasterConstants.PAYMENT_TYPE_MCASH) {
                            productId = 35;
                            if (!operator.equalsIgnoreCase("Mobitel")) {
                                accountNumberEt.setError(getString(R.string.invalid_mobile_number));
                                accountNumberEt.requestFocus();
                            } else {
                                return true;
                            }
                        } else {
                            return true;
                        }
                    } else {
                        accountNumberEt.setError(getString(R.string.invalid_mobile_number));
                        accountNumberEt.requestFocus();
                    }
                } else {
                    return true;
                }
            } else {
                Log.d(TAG, "isPaymentDataValid2: " + paymentType);

                // For types 1 and 5, the number is accepted if it matches the 10-digit "07"
                // pattern or starts with "8" or "08". Those prefixes are checked without any
                // length rule.
                if (accountNumberEt.getText().toString().matches("^[0]{1}+[7]{1}+[0-9]{8}$") ||
                        accountNumberEt.getText().toString().startsWith("8") ||
                        accountNumberEt.getText().toString().startsWith("08")) {
                    accountNumberEt.setError(null);
                    return true;
                } else {
                    accountNumberEt.setError(getString(R.string.invalid_mobile_number));
                    accountNumberEt.requestFocus();
                }

            }
        } else {
            Log.d(TAG, "isPaymentDataValid1: " + paymentType);

            // Item ids 2 and 4 show the receipt number field, so it must hold a 10-digit "07"
            // number before the amount is checked.
            if ((dashboardItem.getId() == 2 || dashboardItem.getId() == 4)
                    && !receiptToNumberEt.getText().toString().matches("^[0]{1}+[7]{1}+[0-9]{8}$")) {
                receiptToNumberEt.setError(getResources().getString(R.string
                        .invalid_mobile_number));
                receiptToNumberEt.requestFocus();
            } else if (amountEt.getText() != null && amountEt.getText().toString().length() > 0) {

                // The amount must lie between 100 and 25000 inclusive. 99.99 fails with the
                // minimum message, 100 and 25000 pass, and 25000.01 fails with the maximum
                // message. limitDecimalInput limits the text to digits and a point, which is what
                // Double.valueOf parses here.
                if (Double.valueOf(amountEt.getText().toString()) < 100) {
                    amountEt.setError(getResources().getString(R.string
                            .min_allowed_is_100));
                    amountEt.requestFocus();
                } else if (Double.valueOf(amountEt.getText().toString()) > 25000) {
                    amountEt.setError(getResources().getString(R.string
                            .max_allowed_is_25000));
                    amountEt.requestFocus();
                } else {
                    return true;
                }


            } else {
                amountEt.setError(getResources().getString(R.string
                        .enter_amount));
                amountEt.requestFocus();
            }
        }
        // Every failing path in the branches above falls through to this line.
        return Boolean.FALSE;
    }

    /**
     * Replaces whatever is in containerViewId with fragment. Any exception from the transaction,
     * such as a commit after the state has been saved, is caught and printed, so the screen
     * carries on without that fragment.
     */
    private void showFragment(Fragment fragment, int containerViewId, boolean shouldBackStack,
                              String
                                      fragmentTag) {
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            {
                fragmentTransaction.replace(containerViewId, fragment);
                // Both branches add the transaction to the back stack. shouldBackStack only
                // decides whether fragmentTag becomes the back stack entry name or the name is
                // left null.
                if (shouldBackStack) {
                    fragmentTransaction.addToBackStack(fragmentTag);
                } else {
                    fragmentTransaction.addToBackStack(null);
                }
                fragmentTransaction.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onProceed() {
        // Forwards to the payment methods fragment inside paymentFragment, which therefore must
        // exist by this point.
        paymentFragment.paymentMethodsFragment.submitPassword();
    }

    @Override
    public void onPasswordSubmitted(String password, Boolean fromForgotPassword) {
        // Forwards the password, and whether it came from the forgot password flow, to
        // paymentFragment.
        paymentFragment.payWithPassword(password, fromForgotPassword);
    }

    @Override
    public void on3DSecureCancel() {
    }

    @Override
    public void onPasswordEntered(AccountSettings accountSettings, String password, String
            responseType) {
        // Passes responseType to paymentFragment.setPassword, then starts the card payment with
        // isAuthRequired set to false.
        paymentFragment.setPassword(responseType);
        proceedWithCard(accountSettings, password, false);
    }

    public void openDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        }

    }

    @Override
    public void onBackClicked() {
        hideKeyboardFor(this);
        finish();
    }

    @Override
    public void onCancel() {
        paymentFragment.paymentMethodsFragment.onPayCancelled();
    }

    @Override
    public void retryWithCard(AccountSettings accountSettings, String password) {
        // Starts the same card payment as onPasswordEntered, but with isAuthRequired set to true.
        proceedWithCard(accountSettings, password, true);
    }

    /**
     * Starts a card payment with the current screen state. Each branch reads the total from
     * convenienceFeeFragment.totalEditText and passes the amount, productId, paymentType and
     * subType as strings to startPayment, along with the receipt number, an empty PaymentOptions
     * and 0. For example, productId 14 is sent as "14".
     */
    @Override
    public void proceedWithCard(AccountSettings accountSettings, String password, boolean
            isAuthRequired) {
        Log.d(TAG, "onPayPressed");
        String totalText = null;

        // For type 5, the product is worked out again from the typed number before validation,
        // using the same operator-to-product mapping as the reload account watcher.
        if (paymentType == 5) {

            String operator = ValidationUtils.getOperatorName(accountNumberEt.getText().toString());
            if (operator.equals("Mobitel")) {
                productId = 14;
            } else if (operator.equals("Hutch")) {
                productId = 15;
            } else if (operator.equals("Airtel")) {
                productId = 16;
            } else if (operator.equals("Etisalat")) {
                productId = 17;
            } else if (operator.equals("Dialog")) {
                productId = 18;
                // When the operator maps to productId 18, paymentType is also switched to
                // PAYMENT_TYPE_DIALOG, and validatePaymentData then uses the rules for that type.
                paymentType = PaymasterConstants.PAYMENT_TYPE_DIALOG;
            }


            // An invalid input stops the payment here. validatePaymentData has already shown the
            // field error.
            if (!validatePaymentData()) {
                return;
            }
            totalText = convenienceFeeFragment.totalEditText.getText().toString();

            // startPayment is skipped when paymentFragment is null, and proceedWithCard then
            // returns without any message.
            if (paymentFragment != null) {
                paymentFragment.startPayment(amountEt.getText().toString(), productId + "", paymentType + "",
                        accountNumberEt.getText().toString(),
                        accountSettings, password, isAuthRequired, subType + "", 0, new
                                PaymentOptions(), totalText, receiptToNumberEt.getText().toString());
            }
        } else if (paymentType == PaymasterConstants.PAYMENT_TYPE_EZCASH) {

            totalText = convenienceFeeFragment.totalEditText.getText().toString();

            if (paymentFragment != null) {
                paymentFragment.startPayment(amountEt.getText().toString(), productId + "",
                        paymentType + "",
                        accountNumberEt.getText().toString(),
                        accountSettings, password, isAuthRequired, subType + "", 0, new
                                PaymentOptions(), totalText, receiptToNumberEt.getText().toString());
            }
        } else if (paymentType == PaymasterConstants.PAYMENT_TYPE_MCASH) {

            totalText = convenienceFeeFragment.totalEditText.getText().toString();

            if (paymentFragment != null) {
                paymentFragment.startPayment(amountEt.getText().toString(), productId + "",
                        paymentType + "",
                        accountNumberEt.getText().toString(),
                        accountSettings, password, isAuthRequired, subType + "", 0, new
                                PaymentOptions(), totalText, receiptToNumberEt.getText().toString());
            }
        } else {
            if (!validatePaymentData()) {
                return;
            }
            totalText = convenienceFeeFragment.totalEditText.getText().toString();

            if (paymentFragment != null) {
                paymentFragment.startPayment(amountEt.getText().toString(), productId + "", paymentType + "",
                        accountNumberEt.getText().toString(),
                        accountSettings, password, isAuthRequired, subType + "", 0, new
                                PaymentOptions(), totalText, receiptToNumberEt.getText().toString());
            }
        }

    }

    @Override
    public void onMenuClicked() {
        // Opens the drawer on the right-hand side, the same side onCreate's drawer setup uses.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onAuthResultHandled() {

    }

    @Override
    public void onCancel(Boolean fromForgotPassword) {

    }

    /**
     * Results of activities started from this screen arrive here. The gateway's 3-D Secure result
     * is handled first, and the own request code 65 after it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        openDrawer();

        // Gateway.handle3DSecureResult returns true when it recognises and consumes the result,
        // and it then reports back through on3DSecureComplete or on3DSecureCancel. Nothing else
        // here runs for that result.
        if (Gateway.handle3DSecureResult(requestCode, resultCode, data, this)) {
            return;
        }

        if (requestCode == 65) {
            // The amount is cleared only on RESULT_OK, but validatePaymentData runs for any result with
            // this request code.
            if (resultCode == RESULT_OK) {
                amountEt.setText("");
            }
            validatePaymentData();
        }

    }

    @Override
    public void onBackPressed() {
        hideKeyboardFor(this);
        super.onBackPressed();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Builds the screen. It wires the views, shows the pay, drawer menu and convenience fee
     * fragments, and chooses the payment setup from the two extras. The order matters:
     * paymentFragment must exist before setPromoCode and setVoucherCode are called, and the type
     * fields must be set before the amount watcher first asks for fees.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payments);

        isUpdatingText = false;
        previousTextLength = 0;
        // The dialog is stored in a static field, so it is replaced each time an instance of this
        // activity is created.
        this.progressDialog = new ProgressDialog(this, R.style.ProgreesTheme);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setProgress(0);


        paymentTypeGroup = (RadioGroup) findViewById(R.id.rbGroup);
        accountNumberEt = (EditText) findViewById(R.id.accountNumberAtv);
        receiptToNumberEt = (MaterialAutoCompleteTextView) findViewById(R.id.etReceiptToNumber);
        accountGuideLayout = (LinearLayout) findViewById(R.id.whereElIv);
        amountEt = (MaterialEditText) findViewById(R.id.amountEt);

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        drawerView = (PlaceHolderView) findViewById(R.id.drawerView);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        contactNumberTv = (TextView) findViewById(R.id.number_contact_tv);

        titleTv = (CustomFontTextView) findViewById(R.id.titleTv);
        subTitleTv = (CustomFontTextView) findViewById(R.id.subTitleTv);

        nwsdbDetailsLayout = (LinearLayout) findViewById(R.id.nwsdb_payment_details_view);
        receiptToNumberLayout = (RelativeLayout) findViewById(R.id.llReceiptToNumber);
        Typeface myFont = Typeface.createFromAsset(this.getAssets(), getString(R.string
                .arial_regular));


        // The pay fragment is created and added before the extras are read, because the branches
        // below call setPromoCode and setVoucherCode on it.
        paymentFragment = PayButtonFragment.newInstance(getString(R.string.pay),
                1);
        showFragment(paymentFragment, R.id
                        .pay_fragment_container, false,
                "pay_fragment_container");
        // Both extras are needed. The logging just below, and the title logic after it,
        // dereference dashboardItem and dashboardItemDetails without checking them, so a missing
        // "DATA1" or "DATA2" stops onCreate with an exception.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().getSerializable("DATA1") != null) {
                dashboardItem = (LoanDetails) getIntent().getExtras().getSerializable("DATA1");
            }
            if (getIntent().getExtras().getSerializable("DATA2") != null) {
                dashboardItemDetails = (DashboardItem) getIntent().getExtras().getSerializable
                        ("DATA2");
            }

            Log.d(TAG, "dashboardItem1: " + dashboardItem.getTitle());
            Log.d(TAG, "dashboardItem2: " + dashboardItem.getId());

            Log.d(TAG, "dashboardItem3: " + dashboardItemDetails.getName());
            Log.d(TAG, "dashboardItem4: " + dashboardItemDetails.getSubTypeId());

        }

        // Preference value 15 selects the item title, 16 (also the default) selects the subtitle,
        // and any other value selects the reference.
        int languageCode = prefs.getInt("SELECTED_LANGUAGE", 16);
        String titleText;
        if(languageCode==15) {
            titleText = dashboardItem.getTitle();
        } else if(languageCode==16) {
            titleText = dashboardItem.getSubtitle();
        } else  {
            titleText = dashboardItem.getReference();
        }

        // The receipt number field starts hidden. Only the branches that need it, item ids 2, 3
        // and 4, make it visible again.
        receiptToNumberLayout.setVisibility(View.GONE);
        titleTv.setText(titleText);
        subTitleTv.setText(dashboardItemDetails.getName());


        paymentFragment.setPromoCode(titleText);
        paymentFragment.setVoucherCode(dashboardItemDetails.getName());

        // Set to true only for item id 1. It is passed to ConvenienceFeeFragment.newInstance
        // further down.
        boolean hasOperatorSupport = false;
        // Item id 1 moves the chosen title into the subtitle, clears the main title and the promo
        // code, and fixes productId at -1 with subType 3.
        if (dashboardItem.getId() == 1) {
            accountGuideLayout.setVisibility(View.GONE);
            accountNumberEt.setHint("07xxxxxxxx");

            titleTv.setText("");
            subTitleTv.setText(titleText);
            paymentFragment.setPromoCode("");
            paymentFragment.setVoucherCode(titleText);

            paymentType = PaymasterConstants.PAYMENT_TYPE_MOBILE_BILL;
            subType = Integer.parseInt("3");
            productId = -1;
            accountNumberEt.setInputType(InputType.TYPE_CLASS_PHONE);
            // setFilters replaces every filter on the field, so the 10-character limit is its only
            // input filter.
            accountNumberEt.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(10)
            });

            hasOperatorSupport = true;
            // Clears the error as the user types and moves focus to the amount once the number is
            // 10 characters long.
            accountNumberEt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    accountNumberEt.setError(null);

                    if (accountNumberEt.getText().length() >= 10) {
                        amountEt.requestFocus();
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

        } else if (dashboardItem.getId() == 5) {
            // The reload setup works like item id 1 but with subType 4. Its productId is decided
            // by the watcher below as the number is typed, not here.
            accountGuideLayout.setVisibility(View.GONE);
            accountNumberEt.setHint("07xxxxxxxx");
            titleTv.setText("");
            subTitleTv.setText(titleText);
            paymentFragment.setPromoCode("");
            paymentFragment.setVoucherCode(titleText);

            paymentType = PaymasterConstants.PAYMENT_TYPE_RELOAD;
            subType = Integer.parseInt("4");
            accountNumberEt.setInputType(InputType.TYPE_CLASS_PHONE);
            accountNumberEt.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(10)
            });
            accountNumberEt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    accountNumberEt.setError(null);

                    if (accountNumberEt.getText().length() >= 10) {
                        amountEt.requestFocus();
                    }

                    // Three characters are enough for ValidationUtils to name an operator. Each
                    // later keystroke maps the operator to productId again, so the fee lookups use
                    // the right product.
                    if (accountNumberEt.getText().length() >= 3) {
                        String operator = ValidationUtils.getOperatorName(accountNumberEt.getText()
                                .toString());
                        if (operator.equals("Mobitel")) {
                            productId = 14;
                        } else if (operator.equals("Hutch")) {
                            productId = 15;
                        } else if (operator.equals("Airtel")) {
                            productId = 16;
                        } else if (operator.equals("Etisalat")) {
                            productId = 17;
                        } else if (operator.equals("Dialog")) {
                            productId = 18;
                            paymentType = PaymasterConstants.PAYMENT_TYPE_DIALOG;
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
        } else if (dashboardItem.getId() == 2) {
            // Item id 2 defaults to the electricity type. Subtype 7 and subtype 6 choose the two
            // products taken from PaymasterConstants, and each has its own guide dialog.
            paymentType = PaymasterConstants.PAYMENT_TYPE_ELECTRICITY;

            if (dashboardItemDetails.getSubTypeId() == 7) {
                receiptToNumberLayout.setVisibility(View.VISIBLE);
                productId = Integer.parseInt(PaymasterConstants.CEB);
                subType = Integer.parseInt("7");
                accountNumberEt.setHint("xxxxxxxxxx");
                accountGuideLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FragmentManager fm = getFragmentManager();
                        BillGuideDialogFragment dialog = BillGuideDialogFragment.newInstance
                                (PaymasterConstants.GUIDE_ELECTRICITY, PaymasterConstants.CEB);
                        dialog.show(fm, "card_number_guide_fragment");
                    }
                });
            } else if (dashboardItemDetails.getSubTypeId() == 6) {
                receiptToNumberLayout.setVisibility(View.VISIBLE);
                productId = Integer.parseInt(PaymasterConstants.LECO);
                subType = Integer.parseInt("6");
                accountNumberEt.setHint("xxxxxxxxxx");
                accountGuideLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FragmentManager fm = getFragmentManager();
                        BillGuideDialogFragment dialog = BillGuideDialogFragment.newInstance
                                (PaymasterConstants.GUIDE_ELECTRICITY, PaymasterConstants.LECO);
                        dialog.show(fm, "card_number_guide_fragment");
                    }
                });
            } else if (dashboardItemDetails.getSubTypeId() == 8) {
                // Subtype 8 under item id 2 switches to the water product, with subType 5, and
                // adds the slash formatting watcher for the "xx/xx/xxx/xxx/x" pattern.
                receiptToNumberLayout.setVisibility(View.VISIBLE);
                paymentType = PaymasterConstants.PAYMENT_TYPE_WATER;
                productId = PaymasterConstants.PRODUCT_WATER;
                subType = Integer.parseInt("5");
                accountNumberEt.setHint("xx/xx/xxx/xxx/x");
                accountGuideLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FragmentManager fm = getFragmentManager();
                        BillGuideDialogFragment dialog = BillGuideDialogFragment.newInstance
                                (PaymasterConstants.GUIDE_WATER, PaymasterConstants.GUIDE_WATER + "");
                        dialog.show(fm, "card_number_guide_fragment");
                    }
                });

                accountNumberEt.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Text is sent to accountTextHandler only when it differs from the text
                        // last sent, is not the handler's own update, and is longer than before. A
                        // deletion only updates previousTextLength.
                        if (!previousAccountText.toString().equals(editable.toString()) &&
                                !isUpdatingText && accountNumberEt.getText().length() >
                                previousTextLength) {
                            Message message = new Message();
                            message.obj = editable.toString();
                            accountTextHandler.sendMessage(message);

                            previousAccountText = new StringBuffer(editable.toString());
                        }
                        // This runs on every change, including the handler's own setText, so the
                        // next comparison uses the formatted length.
                        previousTextLength = accountNumberEt.getText().length();
                    }

                });
            }
        } else if (dashboardItem.getId() == 3) {
            // Item id 3 supports only subtype 8, which gets the same water setup and formatting
            // watcher as item id 2 but a plain hint. Any other subtype leaves the starting values
            // of 0.
            if (dashboardItemDetails.getSubTypeId() == 8) {
                receiptToNumberLayout.setVisibility(View.VISIBLE);
                paymentType = PaymasterConstants.PAYMENT_TYPE_WATER;
                productId = PaymasterConstants.PRODUCT_WATER;
                subType = Integer.parseInt("5");
                accountNumberEt.setHint("xxxxxxxxxx");
                accountGuideLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FragmentManager fm = getFragmentManager();
                        BillGuideDialogFragment dialog = BillGuideDialogFragment.newInstance
                                (PaymasterConstants.GUIDE_WATER, PaymasterConstants.GUIDE_WATER + "");
                        dialog.show(fm, "card_number_guide_fragment");
                    }
                });

                accountNumberEt.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        if (!previousAccountText.toString().equals(editable.toString()) &&
                                !isUpdatingText && accountNumberEt.getText().length() >
                                previousTextLength) {
                            Message message = new Message();
                            message.obj = editable.toString();
                            accountTextHandler.sendMessage(message);

                            previousAccountText = new StringBuffer(editable.toString());
                        }
                        previousTextLength = accountNumberEt.getText().length();
                    }

                });
            }
        } else if (dashboardItem.getId() == 4) {
            // Item id 4 sets the telecom type, subType 11 and a visible receipt field. Subtypes 9
            // and 10 also switch the account field to text input.
            paymentType = PaymasterConstants.PAYMENT_TYPE_TELECOM;
            subType = Integer.parseInt("11");
            receiptToNumberLayout.setVisibility(View.VISIBLE);

            if (dashboardItemDetails.getSubTypeId() == 9) {
                accountNumberEt.setInputType(InputType.TYPE_CLASS_TEXT);
                productId = Integer.parseInt("11");
                accountNumberEt.setHint("xxxxxxxxxx");
                accountGuideLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FragmentManager fm = getFragmentManager();
                        BillGuideDialogFragment dialog = BillGuideDialogFragment.newInstance
                                (PaymasterConstants.GUIDE_TELECOM, "11");
                        dialog.show(fm, "card_number_guide_fragment");
                    }
                });
            } else if (dashboardItemDetails.getSubTypeId() == 10) {
                productId = Integer.parseInt("12");
                accountNumberEt.setInputType(InputType.TYPE_CLASS_TEXT);
                accountNumberEt.setHint("xxxxxxxxxx");
                accountGuideLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FragmentManager fm = getFragmentManager();
                        BillGuideDialogFragment dialog = BillGuideDialogFragment.newInstance
                                (PaymasterConstants.GUIDE_TELECOM, "12");
                        dialog.show(fm, "card_number_guide_fragment");
                    }
                });
            } else if (dashboardItemDetails.getSubTypeId() == 12) {
                // Subtype 12 replaces the telecom payment type with the literal 72.
                paymentType = 72;
                productId = PaymasterConstants.PRODUCT_SERVICE_12;
                accountNumberEt.setHint("xxxxxxxxxx");
                accountGuideLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FragmentManager fm = getFragmentManager();
                        BillGuideDialogFragment dialog = BillGuideDialogFragment.newInstance
                                (PaymasterConstants.PRODUCT_SERVICE_12, "23");
                        dialog.show(fm, "card_number_guide_fragment");
                    }
                });
            } else if (dashboardItemDetails.getSubTypeId() == 11) {
                productId = Integer.parseInt(PaymasterConstants.LANKA_BELL);
                accountNumberEt.setHint("xxxxxxxxxx");
                accountGuideLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FragmentManager fm = getFragmentManager();
                        BillGuideDialogFragment dialog = BillGuideDialogFragment.newInstance
                                (PaymasterConstants.GUIDE_TELECOM, "13");
                        dialog.show(fm, "card_number_guide_fragment");
                    }
                });
            }
        } else if (dashboardItem.getId() == 6) {
            // Item id 6 uses the telecom type with subType PRODUCT_SERVICE_20. It has no receipt
            // field, so validatePaymentData does not check a receipt number for this item.
            paymentType = PaymasterConstants.PAYMENT_TYPE_TELECOM;
            subType = PaymasterConstants.PRODUCT_SERVICE_20;
            if (dashboardItemDetails.getSubTypeId() == 18) {
                productId = Integer.parseInt("11");
                accountNumberEt.setInputType(InputType.TYPE_CLASS_TEXT);
                accountNumberEt.setHint("xxxxxxxxxx");
                accountGuideLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FragmentManager fm = getFragmentManager();
                        BillGuideDialogFragment dialog = BillGuideDialogFragment.newInstance
                                (PaymasterConstants.GUIDE_TELECOM, "11");
                        dialog.show(fm, "card_number_guide_fragment");
                    }
                });
            } else if (dashboardItemDetails.getSubTypeId() == 20) {
                // Subtype 20 replaces the telecom payment type with the literal 70.
                paymentType = 70;
                productId = PaymasterConstants.PRODUCT_SERVICE_20;
                accountNumberEt.setHint("xxxxxxxxxx");
                accountGuideLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FragmentManager fm = getFragmentManager();
                        BillGuideDialogFragment dialog = BillGuideDialogFragment.newInstance
                                (PaymasterConstants.PRODUCT_SERVICE_20, "20");
                        dialog.show(fm, "card_number_guide_fragment");
                    }
                });
            } else if (dashboardItemDetails.getSubTypeId() == 19) {
                productId = Integer.parseInt(PaymasterConstants.LANKA_BELL);
                accountNumberEt.setHint("xxxxxxxxxx");
                accountGuideLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FragmentManager fm = getFragmentManager();
                        BillGuideDialogFragment dialog = BillGuideDialogFragment.newInstance
                                (PaymasterConstants.GUIDE_TELECOM, "13");
                        dialog.show(fm, "card_number_guide_fragment");
                    }
                });
            }
        } else if (dashboardItem.getId() == 7) {
            // Item id 7 uses subType PRODUCT_SERVICE_21. Each subtype sets its own paymentType and
            // productId, and an unknown subtype leaves paymentType at 0.
            subType = PaymasterConstants.PRODUCT_SERVICE_21;
            accountNumberEt.setHint("xxxxxxxxxx");
            if (dashboardItemDetails.getSubTypeId() == 23) {
                paymentType = PaymasterConstants.PAYMENT_TYPE_TELECOM;
                productId = PaymasterConstants.PRODUCT_SERVICE_23;
                accountGuideLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FragmentManager fm = getFragmentManager();
                        BillGuideDialogFragment dialog = BillGuideDialogFragment.newInstance
                                (PaymasterConstants.GUIDE_TELECOM, String.valueOf(PaymasterConstants.PAYMENT_TYPE_TELECOM));
                        dialog.show(fm, "card_number_guide_fragment");
                    }
                });
            } else if (dashboardItemDetails.getSubTypeId() == 21) {
                paymentType = PaymasterConstants.PAYMENT_TYPE_SERVICE_21;
                productId = PaymasterConstants.PRODUCT_SERVICE_21;
                accountNumberEt.setHint("xxxxxxxxxx");
                accountGuideLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FragmentManager fm = getFragmentManager();
                        BillGuideDialogFragment dialog = BillGuideDialogFragment.newInstance
                                (PaymasterConstants.PRODUCT_SERVICE_21, String.valueOf(PaymasterConstants.PAYMENT_TYPE_SERVICE_21));
                        dialog.show(fm, "card_number_guide_fragment");
                    }
                });
            } else if (dashboardItemDetails.getSubTypeId() == 22) {
                paymentType = PaymasterConstants.PAYMENT_TYPE_SERVICE_22;
                productId = PaymasterConstants.PRODUCT_SERVICE_22;
                accountNumberEt.setHint("xxxxxxxxxx");
                accountGuideLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FragmentManager fm = getFragmentManager();
                        BillGuideDialogFragment dialog = BillGuideDialogFragment.newInstance
                                (PaymasterConstants.PRODUCT_SERVICE_22, String.valueOf(PaymasterConstants.PAYMENT_TYPE_SERVICE_22));
                        dialog.show(fm, "card_number_guide_fragment");
                    }
                });
            }
        } else if (dashboardItem.getId() == 9) {
            // Item id 9 is the merchant top-up. Subtype 26 gives the MCASH type with product 35,
            // and subtype 25 gives the EZCASH type with product 34. The amount watcher uses this
            // item id to set the isMerchantTopup fee flag.
            accountGuideLayout.setVisibility(View.GONE);
            accountNumberEt.setHint("07xxxxxxxx");

            if (dashboardItemDetails.getSubTypeId() == 26) {
                Log.d(TAG, "MERCHANT_PAYMENT_SUB_TYPE_TOPUP_MCASH");
                paymentType = PaymasterConstants.PAYMENT_TYPE_MCASH;
                productId = 35;
            } else if (dashboardItemDetails.getSubTypeId() == 25) {
                Log.d(TAG, "MERCHANT_PAYMENT_SUB_TYPE_TOPUP_EZCASH");
                paymentType = PaymasterConstants.PAYMENT_TYPE_EZCASH;
                productId = 34;
            }
            accountNumberEt.setInputType(InputType.TYPE_CLASS_PHONE);
            accountNumberEt.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(10)
            });
            accountNumberEt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    accountNumberEt.setError(null);

                    if (accountNumberEt.getText().length() >= 10) {
                        amountEt.requestFocus();
                    }

                    if (accountNumberEt.getText().length() >= 3) {
                        String operator = ValidationUtils.getOperatorName(accountNumberEt.getText()
                                .toString());
                        if (operator.equals("Mobitel")) {
                        } else if (operator.equals("Hutch")) {
                        } else if (operator.equals("Airtel")) {
                        } else if (operator.equals("Etisalat")) {
                        } else if (operator.equals("Dialog")) {
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
        }

        // Focus starts on the account field, because every setup above expects the account to be
        // entered before the amount.
        accountNumberEt.requestFocus();

        // The NWSDB details layout is only ever made visible here, never hidden again. The event
        // is published only when validatePaymentData passes.
        paymentTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                selectedPaymentTypeId = paymentTypeGroup.getCheckedRadioButtonId();

                if (selectedPaymentTypeId == R.id.nwsdbRb) nwsdbDetailsLayout.setVisibility(View
                        .VISIBLE);

                if (validatePaymentData()) {
                    publishEvent("5");
                }
            }
        });

        // Reads the starting selection, since the listener above only fires when the selection
        // changes.
        selectedPaymentTypeId = paymentTypeGroup.getCheckedRadioButtonId();

        // Installed before the watcher below, so every amount the watcher sees has already passed
        // the decimal limits.
        limitDecimalInput(amountEt);
        amountEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Each amount change asks the convenience fee fragment to recompute the fees for
                // the current productId. That field may already have been changed by the reload
                // account watcher.
                Log.d(TAG, "convenienceFeeFragment: productId: " + productId);
                boolean isMerchantTopup = (dashboardItem.getId() == 9);
                // The null check covers changes that arrive before convenienceFeeFragment is
                // assigned a few lines further down.
                if (convenienceFeeFragment != null)
                    convenienceFeeFragment.updateFees(amountEt, productId, isMerchantTopup);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false);
        showFragment(drawerMenuFragment, R.id
                        .container_view, false, "drawer_menu_fragment");

        // Created after the product setup so that hasOperatorSupport is final. proceedWithCard
        // reads totalEditText from this fragment.
        convenienceFeeFragment = ConvenienceFeeFragment.newInstance(hasOperatorSupport);
        showFragment(convenienceFeeFragment, R.id.
                convenience_fee_view, false, "convenience_fee_fragment_container");


        setupDrawer(drawerView, drawerLayout);
        // The receiver is registered through LocalBroadcastManager, so only broadcasts sent inside
        // this app with the NOTIFICATED_RECIEVED action reach it. onDestroy removes it.
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new
                IntentFilter(PaymasterConstants.NOTIFICATED_RECIEVED));

        receiptToNumberEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                receiptToNumberEt.setError(null);
                // Hides the keyboard once the receipt number reaches 10 characters, the length
                // that the "07" pattern requires.
                if (receiptToNumberEt.getText().length() == 10) {
                    hideKeyboardFor(PaymentsActivity.this);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    // Inserts a "/" separator into the account number after each completed group of digits
    private Handler accountTextHandler = new Handler() {
        // Runs on the thread whose Looper the handler was created with, the thread that builds the
        // activity. The account text is therefore rewritten on that thread, with isUpdatingText
        // set around the change.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String formattedString = (String) msg.obj;
            isUpdatingText = true;
            // Only digits are counted, so the text already typed, with its slashes, can be tested.
            formattedString = formattedString.replace("/", "");
            // A separator is added after the 2nd, 4th, 7th and 10th digit. For example, "12"
            // becomes "12/", "12/34" becomes "12/34/", "12/34/567" becomes "12/34/567/", and
            // "12/34/567/890" becomes "12/34/567/890/". Counts such as 3 leave the text as it is.
            if (formattedString.length() == 2) {
                accountNumberEt.setText(msg.obj + "/");
            } else if (formattedString.length() == 4) {
                accountNumberEt.setText(msg.obj + "/");
            } else if (formattedString.length() == 7) {
                accountNumberEt.setText(msg.obj + "/");
            } else if (formattedString.length() == 10) {
                accountNumberEt.setText(msg.obj + "/");
            } else if (formattedString.length() > 10) {
                // Past 10 digits the text is set again unchanged. The cursor still moves to the
                // end on the next line.
                accountNumberEt.setText((String) msg.obj);
            }

            // setText puts the cursor at the start, so it is moved back to the end to let typing
            // continue after the new separator.
            accountNumberEt.setSelection(accountNumberEt.length());
            isUpdatingText = false;
        }
    };

    @Override
    protected void onDestroy() {
        // This pairs with the registerReceiver call in onCreate, so banners stop once the activity
        // is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMyEarningsWebJobCompletedEvent(TextSource event) {
        event.getText();
        throw null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Registration happens on every start and is undone in onStop, so events are only
            // delivered while the screen is visible. Any error from register is swallowed.
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
            // registration failures are ignored
        }
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }


    /**
     * Receives the gateway's 3-D Secure result. Only a response that carries both "3DSecureId" and
     * a "summaryStatus" of "PROCEED", in any letter case, goes on to paymentFragment. A missing
     * key, another status or a null response each shows an error dialog.
     */
    @Override
    public void on3DSecureComplete(GatewayMap gatewayResponse) {

        // handle the gateway result
        if (gatewayResponse != null) {
            // Both keys must be present with non-null values. If either is missing, the card error
            // dialog is shown in the else branch below.
            if (gatewayResponse.containsKey("3DSecureId") && gatewayResponse.get
                    ("3DSecureId") != null && gatewayResponse.containsKey
                    ("summaryStatus") && (String) gatewayResponse.get
                    ("summaryStatus") != null) {
                //Check the summary status
                if (((String) gatewayResponse.get("summaryStatus")).equalsIgnoreCase
                        ("PROCEED")) {
                    // The values are turned into strings by adding an empty string, so a missing
                    // authenticationToken or veResEnrolled reaches loadSessionData as the text
                    // "null".
                    paymentFragment.loadSessionData(gatewayResponse.get("3DSecureId") + "",
                            gatewayResponse.get("authenticationToken") + "", gatewayResponse.get
                                    ("veResEnrolled") + "");
                    try {
                        JSONObject errorObject = new JSONObject();
                        errorObject.put("screen", TAG);
                        errorObject.put("summeryStatus", "proceed");
                    } catch (Exception e1) {
                    }
                } else {

                    // Any status other than "PROCEED" is shown to the user as a card that is not
                    // enabled for internet payments.
                    showErrorDialog(PaymentsActivity.this, null,
                            getString(R.string.your_card_is_not_internet_enabled),
                            getResources().getString(R.string.ok), null, null, Boolean.FALSE);

                    try {
                        JSONObject errorObject = new JSONObject();
                        errorObject.put("screen", TAG);
                        errorObject.put("summeryStatus", "do_not_proceed");
                    } catch (Exception e1) {
                    }

                }
            } else {

                showErrorDialog(PaymentsActivity.this, null,
                        getString(R.string.your_card_is_not_internet_enabled),
                        getResources().getString(R.string.ok), null, null, Boolean.FALSE);


                try {
                    JSONObject errorObject = new JSONObject();
                    errorObject.put("screen", TAG);
                    errorObject.put("result", "missing_params");
                } catch (Exception e1) {
                }
            }
        } else {

            // A null response gets the default error message instead of the card-specific one.
            showErrorDialog(PaymentsActivity.this, null,
                    getString(R.string.default_error_message),
                    getResources().getString(R.string.ok), null, null, Boolean.FALSE);
            try {
                JSONObject errorObject = new JSONObject();
                errorObject.put("screen", TAG);
                errorObject.put("summeryStatus", "null_result");
            } catch (Exception e1) {
            }
        }
    }

}
