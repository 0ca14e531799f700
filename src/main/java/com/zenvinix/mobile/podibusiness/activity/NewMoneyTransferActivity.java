/*
 * Gathers a money transfer field by field through separate editor screens, then confirms it, asks
 * for the account password and posts the transfer as a background job. Each row click in onCreate
 * starts an editor with its own request code, and onActivityResult stores the returned value and
 * re-evaluates the submit button and service fee. Job outcomes arrive as EventBus events, received
 * only between onStart and onStop, and end in a result screen or an error dialog. A card gateway
 * path shares sessionId, orderId, transactionId, savedAmount and currency, and carries them across
 * the 3-D Secure screen through preferences.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.mastercard.gateway.android.sdk.Gateway;
import com.mastercard.gateway.android.sdk.Gateway3DSecureCallback;
import com.mastercard.gateway.android.sdk.GatewayMap;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.custom.CustomFontButton;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.data.SerializableTextSource;
import com.zenvinix.mobile.podibusiness.data.CreatePaymentGatewaySessionEvent;
import com.zenvinix.mobile.podibusiness.data.GatewayItemHolder;
import com.zenvinix.mobile.podibusiness.data.NameHolder2;
import com.zenvinix.mobile.podibusiness.data.CodedText;
import com.zenvinix.mobile.podibusiness.data.DetailedItem;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.dialogs.PaymentMethodsFragment;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.dialogs.EnterPasswordDialogFragment;
import com.zenvinix.mobile.podibusiness.dialogs.ProfileImageDialog;
import com.zenvinix.mobile.podibusiness.interfaces.SecondaryActionListener;
import com.zenvinix.mobile.podibusiness.model.AccountSettings;
import com.zenvinix.mobile.podibusiness.model.KeyValuePair;
import com.zenvinix.mobile.podibusiness.model.ChoiceItem;
import com.zenvinix.mobile.podibusiness.api.PostMoneyTransferWebJob;
import com.zenvinix.mobile.podibusiness.api.CargillsSessionUpdateJob;
import com.zenvinix.mobile.podibusiness.api.MpgSessionRequest;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

public class NewMoneyTransferActivity extends BaseActivity
        implements DrawerMenuFragment.DrawerMenuListener,
        BaseActivity.DrawerListener,
        PaymentMethodsFragment.EnterPasswordListener,
        Gateway3DSecureCallback,
        EnterPasswordDialogFragment.PasswordDialogListener {

    private static final String TAG = NewMoneyTransferActivity.class.getSimpleName();
    private PlaceHolderView placeHolderView;
    private DrawerMenuFragment drawerMenuFragment;
    /**
     * Display views for the editable fields. For card number, expiry, CVV and account number they
     * are also where sendTransferRequest and the session handler read the values back from when a
     * job is built. accountNumberView anchors the offline snackbars.
     */
    private CustomFontTextView cardNumberView, expiryDateView, cvvView, addressView, reasonView, accountNumberView,
            amountView, fromNameView, toNameView, feeView;

    private CustomFontTextView titleView;
    private CustomFontButton submitButton;
    /**
     * Starts as "LKR" and is overwritten by onSessionCreated from preferences, where a missing key
     * yields an empty string. It is written back to preferences before the 3-D Secure screen
     * opens.
     */
    private String currency = "LKR";
    private DrawerLayout drawerLayout;
    /**
     * Clickable rows that open the editors. When a category is given, fromLayout, which groups the
     * sender section, is hidden for categories 25 and 26 and shown for any other category.
     */
    private LinearLayout cardNumberLayout, expiryDateLayout, cvvLayout, addressLayout, reasonLayout, accountNumberLayout,
            amountLayout, fromNameLayout, toNameLayout,fromLayout;

    /**
     * When a category is given, cardRadio is hidden for categories 25 and 26; for other categories
     * card is checked and the whole group is hidden.
     */
    private RadioButton cardRadio, ezCashRadio, mCashRadio;
    private RadioGroup paymentMethodGroup;

    /**
     * The address lines start empty so they can be joined for display and passed to the transfer
     * job before the address editor ever returns. amount holds the entered number as bare text and
     * starts at "0" because updateSubmitButton and updateServiceFee run Double.parseDouble on it
     * from onCreate onward; text that is not a number makes those calls throw
     * NumberFormatException. accountPassword is filled by onPasswordSubmitted just before
     * sendTransferRequest reads it.
     */
    private String addressLine1 = "", addressLine2 = "", addressLine3 = "", addressLine4 = "", addressLine5 = "", amount = "0",
            accountPassword = "";
    /**
     * The dialog most recently built by showWarningDialog; its button, timer and dismiss listeners
     * all reach it through this field.
     */
    private Dialog warningDialog;
    /**
     * Timer of the current warning dialog. It stays null until showWarningDialog first runs, which
     * is why cancelCountDown checks for null.
     */
    private CountDownTimer countDownTimer;
    /**
     * Payment method chosen in PaymentMethodsFragment and set by onPasswordEntered. submitTransfer
     * reads its code, so it has to be set before that method runs.
     */
    private AccountSettings selectedAccount;
    private ChoiceItem selectedReason;
    /**
     * serviceFee is the unformatted text of the last fee computed by updateServiceFee and goes to
     * the confirmation screen as FEE; savedAmount is restored from preferences in
     * onSessionCreated.
     */
    private String savedAmount = "0", serviceFee = "0";
    /**
     * Gateway state. sessionId is set by a successful session event and restored in
     * onSessionCreated, and gatewaySessionId takes onSessionCreated's first argument. sessionId,
     * orderId, transactionId, savedAmount and currency are saved to preferences before the 3-D
     * Secure screen and read back afterwards.
     */
    private String orderId, transactionId, gatewaySessionId, sessionId;
    /**
     * Payout channel as set by the radio listener: 1 for rbCard, 2 for rbEZCash, 3 for rbMCash. It
     * picks the fee type in updateServiceFee, goes to the account-number editor as TYPE and into
     * the transfer job. updateSubmitButton requires it to differ from -1.
     */
    private int transferType = 1;
    /**
     * The sender and recipient names each come back from the editor in two parts and are shown
     * joined by a space. The sender parts also go into the transfer job.
     */
    private String fromNameLine1="",fromNameLine2="", toNameLine1="",toNameLine2="";
    /**
     * Read from the CATEGORY_ID extra. 25 and 26 switch the screen to a recipient-only form
     * without the sender name, and 0 remains when the extra is absent.
     */
    private long categoryId = 0;

    public NewMoneyTransferActivity() {
        new ArrayList<>();
        new ArrayList<>();
    }

    /**
     * Shows the account password prompt with empty arguments. It is reached after the confirmation
     * screen returns RESULT_OK and from onPasswordEntered. This activity implements
     * EnterPasswordDialogFragment.PasswordDialogListener, and its onPasswordSubmitted carries the
     * entered password on to sendTransferRequest.
     */
    private void showPasswordDialog() {

        FragmentManager fm = getSupportFragmentManager();
        EnterPasswordDialogFragment newEnterPasswordDialogFragment = EnterPasswordDialogFragment.newInstance("", "",false);
        newEnterPasswordDialogFragment.show(fm, "enter_acount_password_dialog_fragment");

    }

    /**
     * Called on each way a warning dialog closes: either button, the end of the timer and the
     * dismiss listener. Once cancelled, the timer stops ticking and can no longer reach onPrimary
     * through onFinish.
     */
    private void cancelCountDown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Starts the gateway path: it queues a background request for a payment gateway session for
     * selectedAccount's code and shows the progress indicator. If selectedAccount is still null,
     * getCode throws NullPointerException. When offline it only shows a snackbar. The BLOCKED
     * retry in the direct-pay handler calls it again.
     */
    private void submitTransfer() {
        if (isNetworkConnected()) {
            requestManager
                    .addJobInBackground(new MpgSessionRequest(selectedAccount.getCode()));
            showProgress();
        } else {
            showSnackbar(accountNumberView,
                    getString(R.string.no_internet_connetion));
        }

    }

    /**
     * Enables the submit button and swaps its background between the active and inactive drawables
     * according to two rule sets. For categories 25 and 26 it needs a positive amount, an account
     * number, a recipient name and a transfer type other than -1. For every other category it also
     * needs a sender name. Card number, expiry, CVV, address and reason are not checked here.
     * Example: amount "250" with the account and recipient set and the sender empty enables the
     * button for category 25 but leaves it disabled for category 0.
     */
    private void updateSubmitButton() {


        // The default amount "0" fails the positive test, so the button starts disabled in
        // onCreate.
        if (Double.parseDouble(amount) > 0 && (categoryId==25l || categoryId==26l)) {

            if (accountNumberView.getText()
                    .toString().length() > 0
                    && toNameView.getText().toString().length() > 0
                    &&
                    transferType != -1
            ) {
                submitButton.setEnabled(true);
                submitButton.setBackground(ContextCompat.getDrawable(this,
                        R.drawable.round_button_blue));
            } else {
                submitButton.setEnabled(false);
                submitButton.setBackground(ContextCompat.getDrawable(this,
                        R.drawable.inactive_round_button_blue));
            }

        } else if (Double.parseDouble(amount) > 0 && accountNumberView.getText()
                .toString().length() > 0 && fromNameView.getText().toString().length() > 0
                && toNameView.getText().toString().length() > 0 &&
                transferType != -1
        ) {
            submitButton.setEnabled(true);
            submitButton.setBackground(ContextCompat.getDrawable(this,
                    R.drawable.round_button_blue));
        } else {
            submitButton.setEnabled(false);
            submitButton.setBackground(ContextCompat.getDrawable(this,
                    R.drawable.inactive_round_button_blue));
        }
    }

    private void logScreenData() {

        String mobileNumber = prefs.getString(
                PaymasterConstants.USER_MOBILE_NUMBER, "");
        String email = prefs.getString(PaymasterConstants.USER_EMAIL, "");

        try {
            JSONObject obj = new JSONObject();
            obj.put("screen", TAG);

        } catch (Exception e) {

        }
    }

    /**
     * Swaps the fragment shown in containerId. Both branches put the transaction on the back
     * stack; addToStack only decides whether the entry carries fragName. Exceptions, such as the
     * IllegalStateException that commit raises after the activity has saved its state, are printed
     * and otherwise ignored, so the swap simply does not happen.
     */
    private void replaceFragment(Fragment fragment, int containerId, boolean addToStack,
                                 String fragName) {
        try {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(containerId, fragment);
            if (addToStack) {
                ft.addToBackStack(fragName);
            } else {
                ft.addToBackStack(null);
            }
            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the result screen with request code 65, so the RESULT_OK branch for 65 in
     * onActivityResult decides afterwards whether to go to the dashboard or to finish. status goes
     * out as SUCCESS and the amount as the bare entered text. action, transactionId, productId and
     * trialEnabled get fixed values.
     */
    private void openResultScreen(boolean status, String message, String maskedAccountNo,
                                  String productType, boolean shouldSaveContact) {

        Intent i = new Intent(this, MoneyTransferPaymentResultActivity.class);
        i.putExtra("SUCCESS", status);
        i.putExtra("action", "-6");
        i.putExtra("transactionId", "");
        i.putExtra("accountOrMobileNumber",
                maskedAccountNo);
        i.putExtra("productType", productType);
        i.putExtra("shouldSaveContact", shouldSaveContact);
        i.putExtra("productId", "");
        i.putExtra("trialEnabled", false);
        i.putExtra("amount", amount);
        startActivityForResult(i, 65);

    }

    /**
     * Called back from PaymentMethodsFragment with the chosen payment method, which becomes
     * selectedAccount for submitTransfer. The promo code and password given here are not kept; the
     * account password is asked for separately through the password dialog.
     */
    @Override
    public void onPasswordEntered(AccountSettings selectedPaymentMethod, String promoCode, String password) {

        this.selectedAccount = selectedPaymentMethod;

        showPasswordDialog();

    }

    /**
     * Receives the password from the password dialog, keeps it in accountPassword and posts the
     * transfer at once. fromForgotPassword does not change the path.
     */
    @Override
    public void onPasswordSubmitted(String password, Boolean fromForgotPassword) {
        accountPassword = password;
        Log.d(TAG, "onEnterAccountPasswordConfirmClicked1: ");

        sendTransferRequest();
    }


    @Override
    public void on3DSecureCancel() {

    }

    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onCancel(Boolean fromForgotPassword) {

    }

    /**
     * Builds and queues PostMoneyTransferWebJob from the current field values after showing the
     * progress indicator, which onPostMoneyTransferWebJobCompletedEvent dismisses. Dashes are
     * removed from the card and account numbers, so "1234-5678" is sent as "12345678", while
     * expiry and CVV go as displayed. The sender name lines, amount, transferType and address
     * lines come from the fields filled by onActivityResult. When offline, it dismisses the
     * progress and shows a snackbar instead.
     */
    public void sendTransferRequest() {
        if (isNetworkConnected()) {
            showProgress();
            Log.d(TAG, "onEnterAccountPasswordConfirmClicked2: ");

            Log.d(TAG, "onEnterAccountPasswordConfirmClicked2: ");

            requestManager
                    .addJobInBackground(new PostMoneyTransferWebJob(accountPassword, cardNumberView.getText().toString().replace("-",""), expiryDateView.getText().toString(),
                            cvvView.getText().toString(), fromNameLine1, fromNameLine2, accountNumberView.getText().toString().replace("-",""),
                            amount, transferType, addressLine1, addressLine2, "", addressLine3, addressLine4,
                            addressLine5, 0));

        }else{
            dismissProgress();
            showSnackbar(accountNumberView, getString(R.string.no_internet_connetion));
        }
    }


    /**
     * Shows the progress indicator, takes the given id as gatewaySessionId and restores the
     * gateway values that onD3SWebJobCompletedEvent saved before the 3-D Secure screen. The keys
     * are removed and committed straight away so a later call cannot pick up stale values. When a
     * key is absent, its value reads as an empty string, and this includes currency. After a
     * completed 3-D Secure check, the first argument is the 3DSecureId rather than a gateway
     * session id.
     */
    public void onSessionCreated(String gatewaySessionId, String sessionModifed, String responseMsg) {
        showProgress();
        this.gatewaySessionId = gatewaySessionId;

        sessionId = prefs.getString(PaymasterConstants.SESSION_ID, "");
        orderId = prefs.getString(PaymasterConstants.ORDER_ID, "");
        transactionId = prefs.getString(PaymasterConstants.TRANSACTION_ID, "");
        savedAmount = prefs.getString(PaymasterConstants.AMOUNT, "");
        currency = prefs.getString(PaymasterConstants.CURRENCY, "");


        prefsEditor.remove(PaymasterConstants.SESSION_ID);
        prefsEditor.remove(PaymasterConstants.ORDER_ID);
        prefsEditor.remove(PaymasterConstants.TRANSACTION_ID);
        prefsEditor.remove(PaymasterConstants.AMOUNT);
        prefsEditor.remove(PaymasterConstants.CURRENCY);
        prefsEditor.commit();
        logScreenData();
    }

    @Override
    public void closeDrawer(boolean animate) {

    }

    /**
     * Opens the navigation drawer from the right edge.
     */
    @Override
    public void onMenuClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * Works out the fee for the current amount through ValidationUtils.calculateServiceFee. The
     * fee type comes from transferType: 1 gives 33, 2 gives 34, 3 gives 35 and any other value 0.
     * The label shows the fee to two decimals, while serviceFee keeps Double's own text, so a fee
     * of 12.5 shows as "12.50" but reaches the confirmation screen as "12.5". It runs when the
     * payment method changes and after the card-number and account-number editors return.
     */
    public void updateServiceFee() {
        double amountDouble = 0;
        int feeType = 0;
        if (transferType == 2)
            feeType = 34;
        else if (transferType == 3)
            feeType = 35;
        else if (transferType == 1)
            feeType = 33;

        amountDouble = ValidationUtils.calculateServiceFee(Double.parseDouble(amount), feeType, prefs);


        feeView.setText("(" + getResources().getString(R.string.service_fee) + " " + (String.format("%.2f", amountDouble)) + ")");
        serviceFee = amountDouble + "";
    }

    /**
     * Shows a full-screen, title-less warning with two buttons and a countdown. The first button
     * is labelled secondaryButton and calls onPrimary. The second is labelled with the cancel
     * string and calls onSecondary. When dismissTime milliseconds run out, the timer acts like the
     * first button. Each of these paths cancels the timer and dismisses the dialog before calling
     * the listener. autoDismiss only sets whether Back or an outside touch can close the dialog,
     * and such a close calls neither listener method.
     */
    protected void showWarningDialog(Context context, String title,
                                     String message, String secondaryButton, boolean autoDismiss,
                                     int dismissTime, final SecondaryActionListener listener) {
        warningDialog = new Dialog(NewMoneyTransferActivity.this,
                android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        warningDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final View view = ((LayoutInflater) getSystemService("layout_inflater")).inflate(R.layout.custom_warning_layout, null, false);
        TextView messageType = (CustomFontTextView) view.findViewById(R.id.msg_tv);
        TextView messageTitle = (CustomFontTextView) view.findViewById(R.id.title_tv);
        LinearLayout titleView = (LinearLayout) view.findViewById(R.id.title_view);
        messageType.setText(message);

        // A null or empty title hides the whole title row instead of showing a blank one.
        if (title != null && title.length() > 0) {
            titleView.setVisibility(View.VISIBLE);
            messageTitle.setText(title);
        } else {
            titleView.setVisibility(View.GONE);
        }

        final CustomFontButton option1Button = (CustomFontButton) view.findViewById(R.id.option1Btn);
        final Button option2Button = (CustomFontButton) view.findViewById(R.id.option2Btn);
        option1Button.setText(secondaryButton);
        option1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                cancelCountDown();
                warningDialog.dismiss();
                if (listener != null) {
                    listener.onPrimary();
                }

            }
        });


        option2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                cancelCountDown();
                warningDialog.dismiss();
                if (listener != null) {
                    listener.onSecondary();
                }

            }
        });
        option2Button.setVisibility(View.VISIBLE);
        option2Button.setEnabled(true);
        option2Button.setTextColor(getResources().getColor(
                R.color.colorTextBlue100));
        option2Button.setText(getString(R.string.cancel));

        // Ticks once a second. Each tick relabels the first button with the pay_without_promo text
        // followed by the seconds left, modulo 60, as two digits. So 9500 ms left shows "09" and
        // 75000 ms shows "15".
        countDownTimer = new CountDownTimer(dismissTime, 1000) {

            public void onTick(long millisUntilFinished) {

                final String time = String.format(
                        "%02d",
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        option1Button.setText(getString(R.string.pay_without_promo) +
                                " ( " + time + " )");
                    }
                });

            }

            public void onFinish() {
                cancelCountDown();
                warningDialog.dismiss();
                if (listener != null) {
                    listener.onPrimary();
                }
            }

        };

        // The content has to be set before show. The timer starts only if the dialog was not
        // already showing.
        warningDialog.setContentView(view);
        if (autoDismiss) {
            warningDialog.setCancelable(true);
        } else {
            warningDialog.setCancelable(false);
        }
        if (!(warningDialog.isShowing())) {
            warningDialog.show();
            countDownTimer.start();
        }

        // Although it is registered after show, this listener applies to every later dismissal,
        // including those made by the buttons and the timer. So the progress indicator is cleared
        // however the dialog closes.
        warningDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                cancelCountDown();
                dismissProgress();
            }
        });

    }


    /**
     * Routes each returning screen by request code: 3-D Secure results first, then the
     * confirmation screen (803), the send-transfer code, the field editors (32 to 39, 3 and the
     * other field codes) and the result screen (65).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult1: " + requestCode);
        Log.d(TAG, "onActivityResult2: " + resultCode);

        // The gateway SDK gets the first look. When it recognises the result as coming from its
        // 3-D Secure screen, it reports through this class's on3DSecureComplete or
        // on3DSecureCancel and returns true, so nothing else here runs.
        if (Gateway.handle3DSecureResult(requestCode, resultCode, data, this)) {
            return;
        }


        // A confirmed transfer leads to the password prompt. A cancelled confirmation matches no
        // branch and leaves the form as it was.
        if (requestCode == 803 && resultCode == RESULT_OK) {
            showPasswordDialog();
            return;
        }
        // This branch has no return, so the checks after it still run for the same request code.
        if (requestCode == PaymasterConstants.REQUEST_CODE_SEND_TRANSFER && resultCode == RESULT_OK) {

            sendTransferRequest();

        }
        // Field editor results are applied without looking at resultCode. A value is taken only
        // when its extras are present, and the submit button is re-evaluated either way, so an
        // editor closed without data leaves the field unchanged.
        if (requestCode == 32) {
            if (data != null && data.hasExtra("VALUE")) {

                cardNumberView.setText(data.getStringExtra("VALUE"));

            }
            updateSubmitButton();
            updateServiceFee();
            return;
        }else if (requestCode == 33) {
            if (data != null && data.hasExtra("VALUE")) {

                String dateToShowUser = data.getStringExtra("VALUE");

                expiryDateView.setText(data.getStringExtra("VALUE"));

                // The returned expiry is expected as month/year with a slash. For example, "08/27"
                // splits into month "08" and year "2027". Without a slash, separatedDate[1] throws
                // ArrayIndexOutOfBoundsException.
                String[] separatedDate = dateToShowUser.split("/");
                String month = separatedDate[0];
                String year = "20"+separatedDate[1];

                String selectedDate = year+"/"+month;

            }
            updateSubmitButton();
            return;
        }else if (requestCode == 34) {
            if (data != null && data.hasExtra("VALUE")) {
                cvvView.setText(data.getStringExtra("VALUE"));
            }
            updateSubmitButton();
            return;
        }else if (requestCode == 35) {
            if (data != null && data.hasExtra("VALUE")) {

                // The reason editor returns a serializable ChoiceItem instead of text, and the row
                // shows its name.
                selectedReason = (ChoiceItem) data.getExtras()
                        .getSerializable("VALUE");
                reasonView.setText(selectedReason.getName());
            }
            updateSubmitButton();
            return;
        }else if (requestCode == 36) {
            if (data != null && data.hasExtra("VALUE")) {
                accountNumberView.setText(data.getStringExtra("VALUE"));
            }
            updateSubmitButton();
            updateServiceFee();
            return;
        }else if (requestCode == 37) {
            if (data != null && data.hasExtra("VALUE")) {

                // amount keeps the bare value for parsing and for the job, while the view puts the
                // currency label in front, so "500" shows as the label, a space and "500".
                amount = data.getStringExtra("VALUE");
                amountView.setText(getResources().getString(R.string.lkr)
                        + " " + data.getStringExtra("VALUE"));

            }
            updateSubmitButton();
            return;
        }else if (requestCode == 38) {
            if (data != null && data.hasExtra("VALUE")) {
                // A name result needs both parts; when VALUE2 is missing, the stored name is left
                // as it was. Parts "A" and "B" show as "A B".
                if (data != null && data.hasExtra("VALUE2")) {
                    fromNameLine1 = data.getStringExtra("VALUE");
                    fromNameLine2 = data.getStringExtra("VALUE2");

                    fromNameView.setText(fromNameLine1+" "+fromNameLine2);

                }


            }
            updateSubmitButton();
            return;
        }else if (requestCode == 39) {
            if (data != null && data.hasExtra("VALUE")) {
                if (data != null && data.hasExtra("VALUE2")) {
                    toNameLine1 = data.getStringExtra("VALUE");
                    toNameLine2 = data.getStringExtra("VALUE2");
                    toNameView.setText(toNameLine1+" "+toNameLine2);

                }


            }
            updateSubmitButton();
            return;
        }else if (requestCode == 22) {
            if (data != null) {
                data.hasExtra("VALUE");
            }
            updateSubmitButton();
            return;
        }else if (requestCode == 21) {

            if (data != null) {
                data.hasExtra("VALUE");
            }
            updateSubmitButton();
            return;
        }else if (requestCode == 20) {

            if (data != null) {
                data.hasExtra("VALUE");
            }
            updateSubmitButton();
            return;
        }else if (requestCode == 18) {
            if (data != null) {
                data.hasExtra("VALUE");
            }
            updateSubmitButton();
            return;
        }else if (requestCode == 3
                && resultCode == RESULT_OK) {

            if (data != null && data.hasExtra("VALUE1")) {
                addressLine1 = data.getStringExtra("VALUE1");
            }
            if (data != null && data.hasExtra("VALUE2")) {
                addressLine2 = data.getStringExtra("VALUE2");

            }
            if (data != null && data.hasExtra("VALUE3")) {
                addressLine3 = data.getStringExtra("VALUE3");
            }
            if (data != null && data.hasExtra("VALUE4")) {
                addressLine4 = data.getStringExtra("VALUE4");
            }
            if (data != null && data.hasExtra("VALUE5")) {
                addressLine5 = data.getStringExtra("VALUE5");
            }

            String completeAddress = addressLine1;
            if (addressLine2.length() > 0) {
                completeAddress = completeAddress + ", " + addressLine2;
            }

                completeAddress = completeAddress + ", "
            + addressLine3 + ", " + addressLine4 + ", " + addressLine5;



            addressView.setText(completeAddress);
            updateSubmitButton();
        }
        else if (requestCode == 65 && resultCode == RESULT_OK) {
            if (prefs.getBoolean(PaymasterConstants.OPEN_MONEY_TRANSFER_LIST, false)) {
                Intent intent = new Intent(this, DashboardActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(intent);

            } else {
                Log.d(TAG, "withtransfersAllMoneyTransfersActivity" );
                setResult(RESULT_OK);
                finish();
            }


        }

    }

    /**
     * Closes the screen without calling super, so Back does not pop the back-stack entry that
     * replaceFragment added for the drawer menu.
     */
    public void onBackPressed() {
        finish();
    }

    /**
     * Binds every view before any listener uses it, wires each row to its editor, then applies the
     * start-up state: the card method, the disabled submit button, the drawer menu, the optional
     * guide image and the category layout from the launching intent. The order matters because the
     * radio listener and updateSubmitButton read views bound above them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_money_transfer);
        submitButton = (CustomFontButton) findViewById(R.id.btnSubmit);
        cardNumberLayout = (LinearLayout) findViewById(R.id.llCardNumber);
        cvvLayout = (LinearLayout) findViewById(R.id.llCVV);
        expiryDateLayout = (LinearLayout) findViewById(R.id.llExpiryDate);
        addressLayout = (LinearLayout) findViewById(R.id.llAddress);
        reasonLayout = (LinearLayout) findViewById(R.id.llReason);
        accountNumberLayout = (LinearLayout) findViewById(R.id.llAccountNumber);
        amountLayout = (LinearLayout) findViewById(R.id.llAmount);
        fromNameLayout = (LinearLayout) findViewById(R.id.llFromName);
        toNameLayout = (LinearLayout) findViewById(R.id.llToName);

        cardNumberView = (CustomFontTextView) findViewById(R.id.tvCardNumber);
        cvvView = (CustomFontTextView) findViewById(R.id.tvCVV);
        expiryDateView = (CustomFontTextView) findViewById(R.id.tvExpiryDate);
        addressView = (CustomFontTextView) findViewById(R.id.tvAddress);
        reasonView = (CustomFontTextView) findViewById(R.id.tvReason);
        accountNumberView = (CustomFontTextView) findViewById(R.id.tvAccountNumber);
        amountView = (CustomFontTextView) findViewById(R.id.tvAmount);
        fromNameView = (CustomFontTextView) findViewById(R.id.tvFromName);
        toNameView = (CustomFontTextView) findViewById(R.id.tvToName);
        feeView = (CustomFontTextView) findViewById(R.id.tvFee);

        cardRadio = (RadioButton) findViewById(R.id.rbCard);
        ezCashRadio = (RadioButton) findViewById(R.id.rbEZCash);
        mCashRadio = (RadioButton) findViewById(R.id.rbMCash);
        paymentMethodGroup = (RadioGroup) findViewById(R.id.radioGroup);
        fromLayout=findViewById(R.id.llFrom);

        titleView=findViewById(R.id.tvTitle);

        // Fee label shown before any fee is computed. The radio listener replaces it as soon as a
        // method is checked.
        feeView.setText("(" + getResources().getString(R.string.service_fee) + " 0.00)");

        // Each method change sets transferType, swaps the account-number hint between the card and
        // mobile patterns, clears any account number already entered and then recomputes the fee.
        paymentMethodGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged (RadioGroup group,
                                          int checkedId){
                if (checkedId == R.id.rbCard) {
                    Log.d(TAG, "checked: card");

                    accountNumberView.setHint("xxxx - xxxx - xxxx - xxxx");
                    transferType = 1;
                    accountNumberView.setText("");
                } else if (checkedId == R.id.rbEZCash) {
                    Log.d(TAG, "checked: ezcash");
                    accountNumberView.setHint("07xxxxxxxx");
                    transferType = 2;
                    accountNumberView.setText("");
                } else if (checkedId == R.id.rbMCash) {
                    Log.d(TAG, "checked: mcash");
                    accountNumberView.setHint("07xxxxxxxx");
                    transferType = 3;
                    accountNumberView.setText("");
                }
                updateServiceFee();
            }
        });
        // Checked after the listener is attached, so the default selection runs through the same
        // code and sets transferType 1 and the card hint.
        paymentMethodGroup.check(R.id.rbCard);

        // Each row opens its editor with the current value and a REQUEST_CODE extra equal to the
        // code given to startActivityForResult, and onActivityResult matches the same code to
        // store the answer: 38 sender name, 39 recipient name, 32 card number, 33 expiry, 34 CVV,
        // 35 reason, 36 account number, 37 amount and 3 address.
        fromNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                Intent intent = new Intent(NewMoneyTransferActivity.this,
                        MoneyTransferUpdateTextActivity.class);
                intent.putExtra("VALUE", fromNameLine1);
                intent.putExtra("VALUE2", fromNameLine2);
                intent.putExtra("REQUEST_CODE",
                        38);

                startActivityForResult(intent,
                        38);


            }
        });

        toNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                Intent intent = new Intent(NewMoneyTransferActivity.this,
                        MoneyTransferUpdateTextActivity.class);
                intent.putExtra("VALUE", toNameLine1);
                intent.putExtra("VALUE2", toNameLine2);
                intent.putExtra("REQUEST_CODE",
                        39);

                startActivityForResult(intent,
                        39);


            }
        });

        cardNumberLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                Intent intent = new Intent(NewMoneyTransferActivity.this,
                        MoneyTransferUpdateTextActivity.class);
                intent.putExtra("VALUE", cardNumberView.getText().toString());
                intent.putExtra("REQUEST_CODE",
                        32);

                startActivityForResult(intent,
                        32);


            }
        });

        expiryDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                Intent intent = new Intent(NewMoneyTransferActivity.this,
                        MoneyTransferUpdateTextActivity.class);
                intent.putExtra("VALUE", expiryDateView.getText().toString());
                intent.putExtra("REQUEST_CODE",
                        33);

                startActivityForResult(intent,
                        33);


            }
        });

        cvvLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                Intent intent = new Intent(NewMoneyTransferActivity.this,
                        MoneyTransferUpdateTextActivity.class);
                intent.putExtra("VALUE", cvvView.getText().toString());
                intent.putExtra("REQUEST_CODE",
                        34);

                startActivityForResult(intent,
                        34);


            }
        });

        // The reason is picked on a list screen instead of the text editor, and that screen gets
        // no current value.
        reasonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                Intent intent = new Intent(NewMoneyTransferActivity.this,
                        UpdateWithListActivity.class);

                intent.putExtra("REQUEST_CODE",
                        35);

                startActivityForResult(intent,
                        35);


            }
        });

        accountNumberLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                Intent intent = new Intent(NewMoneyTransferActivity.this,
                        MoneyTransferUpdateTextActivity.class);
                intent.putExtra("VALUE", accountNumberView.getText().toString());
                intent.putExtra("TYPE", transferType);
                intent.putExtra("REQUEST_CODE",
                        36);

                startActivityForResult(intent,
                        36);


            }
        });

        amountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                Intent intent = new Intent(NewMoneyTransferActivity.this,
                        MoneyTransferUpdateTextActivity.class);
                // The amount editor receives the displayed text, which includes the currency
                // label, and not the bare amount field.
                intent.putExtra("VALUE", amountView.getText().toString());
                intent.putExtra("REQUEST_CODE",
                        37);

                startActivityForResult(intent,
                        37);


            }
        });

        addressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(NewMoneyTransferActivity.this,
                        MoneyTransferUpdateTextActivity.class);
                intent.putExtra("VALUE1", addressLine1);
                intent.putExtra("VALUE2", addressLine2);
                intent.putExtra("VALUE3", addressLine3);
                intent.putExtra("VALUE4", addressLine4);
                intent.putExtra("VALUE5", addressLine5);
                intent.putExtra("REQUEST_CODE",
                        3);

                startActivityForResult(intent,
                        3);


            }
        });
        // With amount still at "0", this leaves the button disabled and inactive until the editors
        // fill the form.
        updateSubmitButton();


        placeHolderView = (PlaceHolderView) findViewById(R.id.drawerView);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        drawerMenuFragment = DrawerMenuFragment.newInstance(true,
                false);
        replaceFragment(drawerMenuFragment, R.id.container_view,
                false, "drawer_menu_fragment");
        // setupDrawer, from BaseActivity, works on placeHolderView and drawerLayout.
        // onNotificationReceived later edits the same placeHolderView.
        setupDrawer(placeHolderView, drawerLayout);
        hideKeyboardFor(NewMoneyTransferActivity.this);

        // Submitting sends nothing yet. It opens the confirmation screen with the account number
        // as NAME, the bare amount and the fee text, and a RESULT_OK under request code 803 leads
        // to the password prompt and then to sendTransferRequest.
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent intent = new Intent(NewMoneyTransferActivity.this, NewMoneyTransferConfirmationActivity.class);
                intent.putExtra("NAME", accountNumberView.getText().toString());
                intent.putExtra("AMOUNT", amount);
                intent.putExtra("FEE", serviceFee);



                startActivityForResult(intent, 803);

            }
        });


        // Chooses the guide image by the saved language: 16 reads the _SI URL, 17 the _TA URL, and
        // the default 15 or any other value the _EN URL. The guide dialog opens only when
        // FIRST_TIME_MONEY_TRANSFER is true and that URL is not empty.
        int language = prefs.getInt("SELECTED_LANGUAGE", 15);
        String imgUrl = "";

        if (language == 16) {
            imgUrl = prefs.getString(PaymasterConstants.IN_APP_GUIDE_IMAGE_URL_SI, "");
        } else if (language == 17) {
            imgUrl = prefs.getString(PaymasterConstants.IN_APP_GUIDE_IMAGE_URL_TA, "");
        } else {
            imgUrl = prefs.getString(PaymasterConstants.IN_APP_GUIDE_IMAGE_URL_EN, "");
        }

        if (prefs.getBoolean(PaymasterConstants.FIRST_TIME_MONEY_TRANSFER, false) && !imgUrl.equalsIgnoreCase("")) {
            FragmentManager fm = getSupportFragmentManager();
            DialogFragment applyForNewLoanGuideDialogFragment = ProfileImageDialog
                    .newInstance(imgUrl);
            applyForNewLoanGuideDialogFragment.setCancelable(true);
            applyForNewLoanGuideDialogFragment.show(fm,
                    "ApplyForNewLoanGuideDialogFragment");
        }

        // Categories 25 and 26 hide the card option and the sender section and check rbEZCash or
        // rbMCash. Any other category checks card, hides the method group and shows the sender
        // section. Each check passes through the radio listener again, which resets transferType,
        // the hint and the account text and recomputes the fee. Without a CATEGORY_ID extra, the
        // layout keeps its initial state with card checked and the title is left unchanged.
        if (getIntent().getExtras() != null && getIntent().hasExtra("CATEGORY_ID")) {
            categoryId = getIntent().getExtras().getLong("CATEGORY_ID");

            Log.d(TAG, "dashboardCategoryItem1: " + categoryId);
            String title = getIntent().getStringExtra("TITLE");


            titleView.setText(title);
            if (categoryId==25l || categoryId==26l){
                Log.d(TAG, "dashboardCategoryItem2: " + categoryId);
                cardRadio.setVisibility(View.GONE);
                fromLayout.setVisibility(View.GONE);

                if(categoryId==25l){
                    Log.d(TAG, "dashboardCategoryItem3: " + categoryId);
                    paymentMethodGroup.check(R.id.rbEZCash);
                }else if(categoryId==26l){
                    paymentMethodGroup.check(R.id.rbMCash);
                    Log.d(TAG, "dashboardCategoryItem4: " + categoryId);

                }
            }else{
                paymentMethodGroup.check(R.id.rbCard);
                paymentMethodGroup.setVisibility(View.GONE);
                fromLayout.setVisibility(View.VISIBLE);
            }



        }

    }

    /**
     * Handles the gateway session result on the main thread, with case-insensitive status checks.
     * SUCCESS keeps the session id and queues the session update with the card number stripped of
     * dashes, the CVV and the expiry, leaving the progress indicator up. A blacklisted device
     * opens the blocked screen and closes this one. TEMPORARILY_UNAVAILABLE opens maintenance. Any
     * other status, including null, shows the transaction-failed dialog with no-op buttons.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreatePaymentGatewaySessionWebJobCompletedEvent(final CreatePaymentGatewaySessionEvent createPaymentGatewaySessionEvent) {

        if (createPaymentGatewaySessionEvent.getStatus() != null
                && createPaymentGatewaySessionEvent.getStatus().equalsIgnoreCase(
                PaymasterConstants.SUCCESS)) {

            this.sessionId = createPaymentGatewaySessionEvent.getSessionId();
            requestManager
                    .addJobInBackground(new CargillsSessionUpdateJob(sessionId,
                            cardNumberView.getText().toString().replace("-", ""),
                            cvvView.getText().toString(),
                            expiryDateView.getText().toString()));


        } else if (createPaymentGatewaySessionEvent.getStatus() != null
                && createPaymentGatewaySessionEvent.getStatus().equalsIgnoreCase(
                "mobile_number_or_device_id_blacklisted")) {
            dismissProgress();
            Intent intent = new Intent(NewMoneyTransferActivity.this, UserBlockedActivity.class);
            startActivity(intent);
            finish();
        } else if (createPaymentGatewaySessionEvent.getStatus() != null
                && createPaymentGatewaySessionEvent.getStatus().equalsIgnoreCase(
                PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
            dismissProgress();
            openMaintenance();
        } else {
            dismissProgress();
            showErrorDialog(NewMoneyTransferActivity.this, null,
                    getString(R.string.transaction_failed_error), "Ok", null,
                    new SecondaryActionListener() {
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
     * Handles the gateway's 3-D Secure check result, and each branch starts by dismissing the
     * progress indicator. A SUCCESS name reads the enrolment status and redirect HTML from the
     * GatewayMap, then either opens the card verification screen or continues directly through
     * onSessionCreated. An ERROR name asks the user to try again. Any other name, including null,
     * shows the transaction-failed dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onD3SWebJobCompletedEvent(final GatewayItemHolder gatewayItemHolder) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (gatewayItemHolder.getName() != null
                        && gatewayItemHolder.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                    dismissProgress();

                    String summaryStatus = null;
                    String html = null;
                    String xid = null;
                    String recommendation = null;

                    GatewayMap response = gatewayItemHolder
                            .getGatewayValue();
                    {

                        String enrolledKeyName = null;
                        // The status comes from 3DSecure.summaryStatus when present and otherwise
                        // from 3DSecure.veResEnrolled. With neither key it stays null, which leads
                        // to the branch without verification below.
                        if (response.containsKey("3DSecure.summaryStatus")) {
                            enrolledKeyName = "3DSecure.summaryStatus";
                        } else if (response.containsKey("3DSecure.veResEnrolled")) {
                            enrolledKeyName = "3DSecure.veResEnrolled";
                        }
                        if (enrolledKeyName != null) {
                            summaryStatus = (String) response.get(enrolledKeyName);
                        }

                        if (response.containsKey("3DSecure.authenticationRedirect.simple.htmlBodyContent")) {
                            html = (String) response.get("3DSecure.authenticationRedirect.simple.htmlBodyContent");
                        }

                        if (response.containsKey("3DSecure.xid")) {
                            xid = (String) response.get("3DSecure.xid");
                        }

                        if (response.containsKey("response.gatewayRecommendation")) {
                            recommendation = (String) response.get("response.gatewayRecommendation");
                        }

                    }


                    // Status "Y" or CARD_ENROLLED leads to card verification. The session, order, transaction,
                    // amount and currency values go to preferences first, because onSessionCreated
                    // reads them back from there and then clears them. Any other status, including
                    // null, "CARD_NOT_ENROLLED" and "AUTHENTICATION_NOT_AVAILABLE", skips
                    // verification and goes straight on with gatewaySessionId.
                    if ("Y".equalsIgnoreCase(summaryStatus) || "CARD_ENROLLED".equalsIgnoreCase(summaryStatus)) {

                        prefsEditor.putString(PaymasterConstants.SESSION_ID,
                                sessionId);
                        prefsEditor.putString(PaymasterConstants.ORDER_ID, orderId);
                        prefsEditor.putString(PaymasterConstants.TRANSACTION_ID, transactionId);
                        prefsEditor.putString(PaymasterConstants.AMOUNT, savedAmount);
                        prefsEditor.putString(PaymasterConstants.CURRENCY, currency);

                        prefsEditor.commit();
                        // html is the redirect body read above and stays null if the response did
                        // not contain it. The screen's result returns through onActivityResult to
                        // on3DSecureComplete.
                        Gateway.start3DSecureActivity(NewMoneyTransferActivity.this, html, "Card Verification");

                    } else {
                        if ("CARD_NOT_ENROLLED".equalsIgnoreCase(summaryStatus)) {

                        } else if ("AUTHENTICATION_NOT_AVAILABLE".equalsIgnoreCase(summaryStatus)) {

                        }
                        onSessionCreated(gatewaySessionId, "",
                                "");
                    }
                } else if (gatewayItemHolder.getName() != null
                        && gatewayItemHolder.getName().equalsIgnoreCase(PaymasterConstants.ERROR)) {
                    // ERROR shows the try-again message and passes no listener.
                    dismissProgress();
                    showErrorDialog(NewMoneyTransferActivity.this, null,
                            getString(R.string.sorry_please_try_again), "Ok", null,
                            null, true);
                } else {
                    dismissProgress();
                    showErrorDialog(NewMoneyTransferActivity.this, null,
                            getString(R.string.transaction_failed_error), "Ok", null,
                            new SecondaryActionListener() {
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
    public void onGetMoneyTransferFeeWebJobCompletedEvent(final SerializableTextSource transferCharges) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();

                Log.d(TAG, "onGetMoneyTransferFeeWebJobCompletedEvent: ");
                transferCharges.getText();
                throw new NullPointerException();
            }
        });
    }

    /**
     * EventBus delivers this subscriber on the posting thread by default, so the work is moved to
     * the UI thread. A SUCCESS label opens the result screen with the account number as displayed,
     * dashes included. Otherwise the server's message is shown, or the default message when that
     * is null or empty. The label is compared directly, so a null label throws
     * NullPointerException.
     */
    @Subscribe
    public void onPostMoneyTransferWebJobCompletedEvent(final CodedText codedText) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();

                if (codedText.getLabel().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {

                    openResultScreen(true, "", accountNumberView.getText().toString(), "-6", false);
                } else {
                    if (codedText.getValue() != null && !codedText.getValue().equalsIgnoreCase(""))
                        showErrorDialog(NewMoneyTransferActivity.this, "",
                                codedText.getValue(), getResources()
                                        .getString(R.string.ok), "", null,
                                false);
                    else
                        showErrorDialog(NewMoneyTransferActivity.this, "",
                                getResources()
                                        .getString(R.string.default_error_message), getResources()
                                        .getString(R.string.ok), "", null,
                                false);

                }

            }
        });
    }

    /**
     * Turns a direct-pay outcome into navigation or a message on the main thread. Any id other
     * than SUCCESS, including null, first clears IS_CUSTOM_VALUE_RELOAD. The failure branches set
     * the title, message, cancellability and listener for the single error dialog at the end.
     * Branches that navigate away or show a warning dialog return early instead.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostTransactionDirectAmountPayWebJobCompletedEvent(
            final DetailedItem detailedItem) {



        if (detailedItem.getId() == null
                || !detailedItem.getId().equalsIgnoreCase(
                PaymasterConstants.SUCCESS)) {

            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.commit();
        }

        if (detailedItem.getId() != null
                && detailedItem.getId().equalsIgnoreCase(
                PaymasterConstants.SUCCESS)) {

            try {
                JSONObject obj = new JSONObject();
                obj.put("screen", "PayButtonFragment");
                obj.put("result", PaymasterConstants.SUCCESS);
            } catch (Exception ex) {
            }

            // A SUCCESS with subtitle "24" only closes the progress indicator. Any other subtitle
            // opens the result screen, passing subtitle, description, link and isActive as
            // message, account, product type and save-contact flag.
            if (detailedItem.getSubtitle().equals("24")) {

                dismissProgress();
            } else {
                // Remove the custom value
                prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                prefsEditor.commit();
                dismissProgress();
                openResultScreen(true, detailedItem.getSubtitle(), detailedItem.getDescription(),
                        detailedItem.getLink(), detailedItem.isActive());
            }

        } else {
            String title = null;
            String msg = "";
            Boolean cancable = false;
            SecondaryActionListener listener = null;
            // BLOCKED is the only case that supplies a listener: the dialog's primary button
            // retries through submitTransfer, which needs selectedAccount to be set.
            if (detailedItem.getId() != null && detailedItem.getId().equalsIgnoreCase("BLOCKED")) {
                dismissProgress();
                title = "";
                msg = getString(R.string.please_try_the_payment_again);
                cancable = true;
                listener = new SecondaryActionListener() {

                    @Override
                    public void onSecondary() {

                    }

                    @Override
                    public void onPrimary() {
                        submitTransfer();
                    }
                };
            } else if (detailedItem.getId() != null
                    && detailedItem.getId()
                    .equalsIgnoreCase(
                            "postpaid_mobile_number")) {

                try {
                    JSONObject obj = new JSONObject();
                    obj.put("screen", "PayButtonFragment");
                    obj.put("result",
                            "postpaid_mobile_number");
                } catch (Exception ex) {
                }
                prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                prefsEditor.remove("reload_amount_in_points");
                prefsEditor.commit();
                dismissProgress();
                // Both the postpaid case and the invalid-account case show the postpaid-on-prepaid
                // message under their own titles and set cancable to true.
                title = getString(R.string.post_paid_number);
                msg = getString(R.string.postpaid_on_prepaid_message);
                cancable = true;
            } else if (detailedItem.getId() != null
                    && detailedItem.getId()
                    .equalsIgnoreCase(
                            "invalid_account_number")) {
                prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                prefsEditor.remove("reload_amount_in_points");
                prefsEditor.commit();
                dismissProgress();
                title = getString(R.string.invalid_account_number);
                msg = getString(R.string.postpaid_on_prepaid_message);
                cancable = true;
            } else if (detailedItem.getId() != null
                    && detailedItem.getId()
                    .equalsIgnoreCase(PaymasterConstants.LIMIT_EXCEEDED)) {
                prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                prefsEditor.remove("reload_amount_in_points");
                prefsEditor.commit();
                dismissProgress();
                title = "";
                msg = getString(R.string.sorry_limit_exceeded);
                cancable = true;
            } else if (detailedItem.getId() != null
                    && detailedItem.getId()
                    .equalsIgnoreCase(
                            PaymasterConstants.INVALID_PASSWORD + "")) {
                prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                prefsEditor.remove("reload_amount_in_points");
                prefsEditor.commit();
                dismissProgress();
                title = getString(R.string.invalid_account_password);
                msg = getString(R.string.check_account_password_and_try_again);
            } else if (detailedItem.getId() != null
                    && detailedItem.getId()
                    .equalsIgnoreCase(
                            PaymasterConstants.M_CASH_DISABLED + "")) {
                prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                prefsEditor.commit();
                dismissProgress();
                msg = getString(R.string.m_cash_disabled_message);
            } else if (detailedItem.getId() != null
                    && detailedItem.getId()
                    .equalsIgnoreCase(
                            PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                dismissProgress();
                prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                prefsEditor.remove("reload_amount_in_points");
                prefsEditor.commit();
                // Maintenance and an invalid token leave through navigation and return early, so
                // no error dialog follows.
                openMaintenance();
                return;
            } else if (detailedItem.getId() != null && detailedItem.getId().equalsIgnoreCase(
                    PaymasterConstants.OUT_OF_SERVICE)) {
                dismissProgress();
                prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                prefsEditor.remove("reload_amount_in_points");
                prefsEditor.commit();
                msg = getString(R.string.out_of_service_message);
            } else if (detailedItem.getId() != null && detailedItem.getId().equalsIgnoreCase("too_busy")) {
                dismissProgress();
                prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                prefsEditor.remove("reload_amount_in_points");
                prefsEditor.commit();
                msg = getString(R.string.rmq_busy_message);
            } else if (detailedItem.getId() != null && detailedItem.getId().equalsIgnoreCase(
                    PaymasterConstants.INVALID_TOKEN)) {
                dismissProgress();
                prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                prefsEditor.remove("reload_amount_in_points");
                prefsEditor.commit();
                // An invalid token restarts the app from SplashActivity and closes this screen.
                Intent i = new Intent(NewMoneyTransferActivity.this, SplashActivity.class);
                startActivity(i);
                finish();
                return;
            } else if (detailedItem.getId() != null && detailedItem.getId().equalsIgnoreCase(
                    "mcash_account_validation_timeout")) {

                dismissProgress();
                prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                prefsEditor.remove("reload_amount_in_points");
                prefsEditor.commit();
                msg = getString(R.string.time_out_error_message);

            } else if (detailedItem.getId() != null && detailedItem.getId().equalsIgnoreCase(
                    "duplicate_reload")) {

                try {
                    JSONObject obj = new JSONObject();
                    obj.put("screen", "PayButtonFragment");
                    obj.put("result", "duplicate_reload");
                } catch (Exception ex) {
                }

                dismissProgress();
                prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                prefsEditor.remove("reload_amount_in_points");
                prefsEditor.commit();
                msg = getString(R.string.duplicate_reload_message);
            } else if (detailedItem.getId() != null
                    && detailedItem.getId()
                    .equalsIgnoreCase(
                            PaymasterConstants.INVALID_UTIL_ACC_NUMBER)) {

                try {
                    JSONObject obj = new JSONObject();
                    obj.put("screen", "PayButtonFragment");
                    obj.put("result",
                            PaymasterConstants.INVALID_UTIL_ACC_NUMBER);
                } catch (Exception ex) {
                }

                dismissProgress();
                prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                prefsEditor.commit();
                msg = "Invalid utility account number.";
            } else if (detailedItem.getId() != null && detailedItem.getId().equalsIgnoreCase(
                    PaymasterConstants.ONGOING_RELOAD_REQUEST_FOUND)) {

                try {
                    JSONObject obj = new JSONObject();
                    obj.put("screen", "PayButtonFragment");
                    obj.put("result",
                            PaymasterConstants.ONGOING_RELOAD_REQUEST_FOUND);
                } catch (Exception ex) {
                }

                dismissProgress();
                prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                prefsEditor.remove("reload_amount_in_points");
                prefsEditor.commit();
                msg = getString(R.string.ongoing_reload_request_found);
            } else if (detailedItem.getId() != null && detailedItem.getId().equalsIgnoreCase(
                    PaymasterConstants.INSUFFICIENT_FUNDS)) {

                try {
                    JSONObject obj = new JSONObject();
                    obj.put("screen", "PayButtonFragment");
                    obj.put("result", PaymasterConstants.INSUFFICIENT_FUNDS);
                } catch (Exception ex) {
                }

                dismissProgress();
                prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                prefsEditor.remove("reload_amount_in_points");
                prefsEditor.commit();
                msg = "Transaction declined due to insufficient funds.";
            } else if (detailedItem.getId() != null
                    && detailedItem.getId()
                    .equalsIgnoreCase(PaymasterConstants.DECLINED)) {

                try {
                    JSONObject obj = new JSONObject();
                    obj.put("screen", "PayButtonFragment");
                    obj.put("result", PaymasterConstants.DECLINED);
                } catch (Exception ex) {
                }

                dismissProgress();
                prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                prefsEditor.commit();
                msg = "Your payment has been declined. Please check with your bank.";
            } else if (detailedItem.getId() != null
                    && detailedItem.getId().equalsIgnoreCase(
                    PaymasterConstants.EXPIRED_CARD)) {

                try {
                    JSONObject obj = new JSONObject();
                    obj.put("screen", "PayButtonFragment");
                    obj.put("result", PaymasterConstants.EXPIRED_CARD);
                } catch (Exception ex) {
                }

                dismissProgress();
                msg = "Your card is expired. Please use a valid credit/debit card.";
            } else if (detailedItem.getId() != null
                    && detailedItem.getId().equalsIgnoreCase(
                    PaymasterConstants.TIMED_OUT)) {

                try {
                    JSONObject obj = new JSONObject();
                    obj.put("screen", "PayButtonFragment");
                    obj.put("result", PaymasterConstants.TIMED_OUT);
                } catch (Exception ex) {
                }

                dismissProgress();
                msg = "Connection timed out. Please try again.";
            } else if (detailedItem.getId() != null
                    && detailedItem.getId().equalsIgnoreCase(
                    PaymasterConstants.ACQUIRER_SYSTEM_ERROR)) {

                try {
                    JSONObject obj = new JSONObject();
                    obj.put("screen", "PayButtonFragment");
                    obj.put("result", PaymasterConstants.ACQUIRER_SYSTEM_ERROR);
                } catch (Exception ex) {
                }

                dismissProgress();
                msg = "Your card transaction has been declined. Please check with your bank and retry again.";
            } else if (detailedItem.getId() != null
                    && detailedItem.getId().equalsIgnoreCase(
                    PaymasterConstants.FAILURE)) {

                try {
                    JSONObject obj = new JSONObject();
                    obj.put("screen", "PayButtonFragment");
                    obj.put("result", PaymasterConstants.FAILURE);
                } catch (Exception ex) {
                }

                dismissProgress();
                msg = getString(R.string.default_error_message);
            } else if (detailedItem.getId() != null
                    && detailedItem.getId().equalsIgnoreCase(
                    PaymasterConstants.ERROR)) {

                try {
                    JSONObject obj = new JSONObject();
                    obj.put("screen", "PayButtonFragment");
                    obj.put("result", PaymasterConstants.ERROR);
                } catch (Exception ex) {
                }

                dismissProgress();
                msg = getString(R.string.default_error_message);

                // For ERROR, the default message stays unless the payload, cast to KeyValuePair,
                // carries a recognised key. Keys are compared, ignoring case, against string
                // resources, so a server key matches only when it equals the resource text for the
                // current language. Most recognised keys switch to the server's value. Any other
                // key except ERROR that has a non-empty value also uses that value.
                if (detailedItem.getPayload() != null) {

                    KeyValuePair keyValuePair = (KeyValuePair) detailedItem.getPayload();

                    if (keyValuePair != null && keyValuePair.getKey() != null) {

                        try {
                            JSONObject obj = new JSONObject();
                            obj.put("screen", "PayButtonFragment");
                            obj.put("result", keyValuePair.getKey());
                        } catch (Exception ex) {
                        }

                    }
                    if (keyValuePair.getKey() == null) {
                        // The default message stays when there is no key.
                    } else if (keyValuePair.getKey().equalsIgnoreCase(
                            getString(R.string.mCash_customer_is_not_registered_or_his_wallet_is_inactive))
                            || keyValuePair.getKey().equalsIgnoreCase(
                            getString(R.string.customer_wallet_not_found))
                            || keyValuePair.getKey().equalsIgnoreCase(
                            getString(R.string.utility_wallet_not_active))) {

                        msg = keyValuePair.getValue();
                    } else if (keyValuePair.getKey().equalsIgnoreCase(
                            getString(R.string.less_than_minimum_transaction_limit))) {
                        // The less-than-minimum and invalid-utility-account keys get fixed English
                        // text instead of the server value.
                        cancable = false;
                        msg = "Less than minimum transaction limit.";
                    } else if (keyValuePair.getKey().equalsIgnoreCase(
                            getString(R.string.invalid_utility_account_number))) {
                        cancable = false;
                        msg = "Invalid utility account number.";
                    } else if (keyValuePair.getKey().equalsIgnoreCase(
                            getString(R.string.maximum_account_limit_exceeds))
                            || keyValuePair
                            .getKey()
                            .equalsIgnoreCase(
                                    getString(R.string.customer_does_not_have_enough_balance))
                            || keyValuePair.getKey().equalsIgnoreCase(
                            getString(R.string.customer_wallet_is_locked))
                            || keyValuePair
                            .getKey()
                            .equalsIgnoreCase(
                                    getString(R.string.request_parameter_validation_failed))
                            || keyValuePair
                            .getKey()
                            .equalsIgnoreCase(
                                    getString(R.string.platform_failure_an_error_has_occurred_while_processing_the_request))
                            || keyValuePair
                            .getKey()
                            .equalsIgnoreCase(
                                    getString(R.string.customers_maximum_per_day_transaction_limit_exceeds))
                            || keyValuePair
                            .getKey()
                            .equalsIgnoreCase(
                                    getString(R.string.invalid_account_number_error))) {
                        cancable = false;
                        msg = keyValuePair.getValue();
                    } else if (keyValuePair.getKey().equalsIgnoreCase(
                            getString(R.string.customer_exceeds_maximum_transaction_limit_per_day))) {
                        cancable = false;
                        msg = keyValuePair.getValue();
                    } else if (keyValuePair
                            .getKey()
                            .equalsIgnoreCase(
                                    getString(R.string.duplicate_request_another_mCash_transaction_is_in_progress))) {
                        cancable = false;
                        msg = keyValuePair.getValue();
                    } else if (!keyValuePair
                            .getKey()
                            .equalsIgnoreCase(
                                    PaymasterConstants.ERROR)
                            && keyValuePair.getValue() != null
                            && !keyValuePair.getValue().equalsIgnoreCase("")) {
                        msg = keyValuePair.getValue();
                    }

                }

            } else if (detailedItem.getId() != null
                    && detailedItem.getId().equalsIgnoreCase(
                    PaymasterConstants.INVALID_PROMO_CODE)) {

                try {
                    JSONObject obj = new JSONObject();
                    obj.put("screen", "PayButtonFragment");
                    obj.put("result", PaymasterConstants.INVALID_PROMO_CODE);
                } catch (Exception ex) {
                }

                dismissProgress();
                title = getString(R.string.invalid);
                msg = getString(R.string.promo_code_invalid);

                // Promo problems show the warning dialog with a 10000 ms countdown. Its first
                // button, or the countdown running out, shows progress again and resumes the
                // payment through onSessionCreated with the current gatewaySessionId. The cancel
                // button does nothing further. The return skips the generic error dialog.
                showWarningDialog(
                        this,
                        title,
                        msg,
                        getString(R.string.pay_without_promo),
                        true,
                        10000,
                        new SecondaryActionListener() {
                            @Override
                            public void onSecondary() {
                            }

                            @Override
                            public void onPrimary() {
                                showProgress();
                                onSessionCreated(gatewaySessionId,
                                        "", "");
                            }
                        });
                return;
            } else if (detailedItem.getId() != null
                    && detailedItem.getId().equalsIgnoreCase(
                    PaymasterConstants.PROMOTION_EXPIRED)) {

                try {
                    JSONObject obj = new JSONObject();
                    obj.put("screen", "PayButtonFragment");
                    obj.put("result", PaymasterConstants.PROMOTION_EXPIRED);
                } catch (Exception ex) {
                }

                dismissProgress();
                title = getString(R.string.expired);
                msg = getString(R.string.promo_code_expired);

                // Same warning-and-resume flow as the invalid promo code, with the expired title
                // and message.
                showWarningDialog(
                        this,
                        title,
                        msg,
                        getString(R.string.pay_without_promo),
                        true,
                        10000,
                        new SecondaryActionListener() {
                            @Override
                            public void onSecondary() {
                            }

                            @Override
                            public void onPrimary() {
                                showProgress();
                                onSessionCreated(gatewaySessionId,
                                        "", "");
                            }
                        });
                return;
            } else if (detailedItem.getId() != null
                    && detailedItem
                    .getId()
                    .equalsIgnoreCase(
                            PaymasterConstants.PROMOTION_UPCOMING)) {

                try {
                    JSONObject obj = new JSONObject();
                    obj.put("screen", "PayButtonFragment");
                    obj.put("result", PaymasterConstants.PROMOTION_UPCOMING);
                } catch (Exception ex) {
                }

                dismissProgress();
                title = getString(R.string.upcoming);
                msg = getString(R.string.promo_upcoming);

                // Same warning-and-resume flow, with the upcoming-promotion title and message.
                showWarningDialog(
                        this,
                        title,
                        msg,
                        getString(R.string.pay_without_promo),
                        true,
                        10000,
                        new SecondaryActionListener() {
                            @Override
                            public void onSecondary() {
                            }

                            @Override
                            public void onPrimary() {
                                showProgress();
                                onSessionCreated(gatewaySessionId,
                                        "", "");
                            }
                        });
                return;
            } else if (detailedItem.getId() != null
                    && detailedItem
                    .getId()
                    .equalsIgnoreCase(
                            PaymasterConstants.PROMO_CODE_ALREADY_APPLIED)) {

                try {
                    JSONObject obj = new JSONObject();
                    obj.put("screen", "PayButtonFragment");
                    obj.put("result",
                            PaymasterConstants.PROMO_CODE_ALREADY_APPLIED);
                } catch (Exception ex) {
                }

                dismissProgress();
                title = getString(R.string.already_applied);
                msg = getString(R.string.already_applied);

                // Same warning-and-resume flow, with the already-applied text as both title and
                // message.
                showWarningDialog(
                        this,
                        title,
                        msg,
                        getString(R.string.pay_without_promo),
                        true,
                        10000,
                        new SecondaryActionListener() {
                            @Override
                            public void onSecondary() {
                            }

                            @Override
                            public void onPrimary() {
                                showProgress();
                                onSessionCreated(gatewaySessionId,
                                        "", "");
                            }
                        });
                return;
            } else {
                dismissProgress();

                try {
                    JSONObject obj = new JSONObject();
                    obj.put("screen", "PayButtonFragment");
                    obj.put("result", PaymasterConstants.ERROR);
                } catch (Exception ex) {
                }

                // Unknown ids get the default message. IS_CUSTOM_VALUE_RELOAD was already cleared
                // at the top for every failure.
                prefsEditor.remove("reload_amount_in_points");
                prefsEditor.commit();
                msg = getString(R.string.default_error_message);
            }
            // Shared end of the failure branches that do not return. The title stays null unless a
            // branch set it, and only the BLOCKED branch provides a listener.
            showErrorDialog(NewMoneyTransferActivity.this, title, msg,
                    "Ok", null, listener, cancable);
        }
    }

    /**
     * Registers for the job completion events each time the screen becomes visible. Exceptions
     * from register are swallowed, such as the EventBusException it throws when this subscriber is
     * already registered.
     */
    @Override
    public void onStart() {

        super.onStart();
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable th) {

        }
    }

    /**
     * Unregisters once the screen is no longer visible. Non-sticky events posted while an editor,
     * confirmation or result screen is on top do not reach the handlers here.
     */
    @Override
    public void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);
    }

    /**
     * Handles a NameHolder2 completion event on the posting thread. SUCCESS only logs and leaves
     * the progress indicator up. Any other name dismisses it and shows the default error. A null
     * name throws at the comparison.
     */
    @Subscribe
    public void onUpdateCargillsMPGSessionWebJobCompletedEvent(final NameHolder2 nameValuePair) {

        if (nameValuePair.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            Log.d(TAG, "onUpdateCargillsMPGSessionWebJobCompletedEvent: " + nameValuePair.getName());

        } else {
            dismissProgress();
            showErrorDialog(
                    NewMoneyTransferActivity.this,
                    null,
                    getString(R.string.default_error_message),
                    "Ok", null, null, false);
        }
    }

    /**
     * Receives the 3-D Secure outcome from the gateway SDK. It continues only when the results are
     * non-null, carry a non-null 3DSecureId and summaryStatus, and the status equals PROCEED
     * ignoring case. In that case the 3DSecureId becomes the id passed to onSessionCreated. Every
     * other case shows the card-not-internet-enabled error, and no branch here dismisses the
     * progress indicator.
     */
    @Override
    public void on3DSecureComplete(GatewayMap results) {
        String summaryStatus = null;
        String threeDSecureid = null;
        String authenticationToken = null;
        String veResEnrolled = null;
        if (results != null) {
            JSONObject object = null;
            if (results.containsKey("3DSecureId") && results.get("3DSecureId") != null && results.get("summaryStatus") != null) {
                summaryStatus = (String) results.get("summaryStatus");

                if (summaryStatus.equalsIgnoreCase("PROCEED")) {
                    // Concatenating with "" turns each value into text, so a missing
                    // authenticationToken or veResEnrolled arrives as the string "null" instead of
                    // null.
                    threeDSecureid = (String) ("" + results.get("3DSecureId"));
                    authenticationToken = (String) ("" + results.get("authenticationToken"));
                    veResEnrolled = (String) ("" + results.get("veResEnrolled"));
                    onSessionCreated(threeDSecureid, authenticationToken, veResEnrolled);

                    try {
                        object = new JSONObject();
                        object.put("screen", TAG);
                        object.put("summeryStatus", "proceed");

                    } catch (Exception e) {

                    }
                } else {
                    showErrorDialog(NewMoneyTransferActivity.this, null,
                            getString(R.string.your_card_is_not_internet_enabled), "Ok",
                            null, null, false);
                    try {
                        object = new JSONObject();
                        object.put("screen", TAG);
                        object.put("summeryStatus", "do_not_proceed");

                    } catch (Exception e) {

                    }
                }

            } else {
                showErrorDialog(NewMoneyTransferActivity.this, null,
                        getString(R.string.your_card_is_not_internet_enabled), "Ok", null,
                        null, false);
                try {
                    object = new JSONObject();
                    object.put("screen", TAG);
                    object.put("summeryStatus", "missing_params");

                } catch (Exception e) {

                }
            }
        } else {
            showErrorDialog(NewMoneyTransferActivity.this, null,
                    getString(R.string.your_card_is_not_internet_enabled), "Ok", null,
                    null, false);
            //Gateway Result object is null
            JSONObject object = null;
            try {
                object = new JSONObject();
                object.put("screen", TAG);
                object.put("summeryStatus", "null_result");

            } catch (Exception e) {

            }

        }

    }

    /**
     * Refreshes the drawer's notification entry with the number of stored notifications. The saved
     * text separates notifications with a newline, a space and a newline, so "a\n \nb" counts 2.
     * The length check keeps an empty preference at 0, because splitting an empty string yields
     * one empty element. The entry at DRAWER_NOTIFICATION_POSITION is removed and re-added with
     * the new count. This step is skipped while the drawer view is unbound.
     */
    @Override
    public void onNotificationReceived() {
        String notificationCsvString = prefs.getString("in_app_notifications", "");
        //repopulate the list
        int index = 0;
        if (notificationCsvString.length() > 0) {
            String pushNotifications[] = notificationCsvString.split("\n" + " \n");
            index = pushNotifications.length;
        }



        if (placeHolderView != null) {
            placeHolderView.removeView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION);
            placeHolderView.addView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION,
                    new DrawerNotificationItem(this,
                            8, this, index));
        }


    }
}
