/*
 * Shows one loan's amount, total with interest, due date and first instalment status, and runs the
 * card payment for that instalment. The submit button opens a payment method sheet. The chosen
 * card then goes through an app password, device credential or no check, followed by a chain of
 * background jobs queued on requestManager. Their results arrive as EventBus events handled here
 * on the main thread, and each handler queues the next job or ends the flow with a dialog or
 * another screen. Along the way the flow passes through a verification job, a gateway session, a
 * 3-D Secure enrolment check, the Gateway SDK's 3-D Secure page when needed, and finally the
 * instalment payment job. The session, order and amount fields and several shared preference keys
 * carry state between steps, and selectedCard must be set by onPasswordEntered before any step
 * runs.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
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
import com.zenvinix.mobile.podibusiness.custom.CustomFontButton;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.data.CreatePaymentGatewaySessionEvent;
import com.zenvinix.mobile.podibusiness.data.GatewayItemHolder;
import com.zenvinix.mobile.podibusiness.data.KeyLabel;
import com.zenvinix.mobile.podibusiness.data.TitleGroups;
import com.zenvinix.mobile.podibusiness.data.TokenName;
import com.zenvinix.mobile.podibusiness.data.VerifyTransactionEvent;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.dialogs.EnterPasswordDialogFragment;
import com.zenvinix.mobile.podibusiness.dialogs.ImageSourceBottomSheet;
import com.zenvinix.mobile.podibusiness.dialogs.LoanImageGuideDialog;
import com.zenvinix.mobile.podibusiness.dialogs.PaymentMethodsFragment;
import com.zenvinix.mobile.podibusiness.interfaces.PrimaryActionListener;
import com.zenvinix.mobile.podibusiness.interfaces.SecondaryActionListener;
import com.zenvinix.mobile.podibusiness.model.AccountSettings;
import com.zenvinix.mobile.podibusiness.model.Loan;
import com.zenvinix.mobile.podibusiness.model.PaymentOptions;
import com.zenvinix.mobile.podibusiness.api.LoanPaymentWebJob;
import com.zenvinix.mobile.podibusiness.api.MpgSessionRequest;
import com.zenvinix.mobile.podibusiness.api.PaymentChallengeTask;
import com.zenvinix.mobile.podibusiness.api.SessionUpdateJob;
import com.zenvinix.mobile.podibusiness.api.ThreeDsCheckTask;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.PermissionUtils;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Implements the drawer, image source, payment method, password dialog, loan guide and Gateway 3-D
 * Secure callbacks, so the dialogs and the SDK page this activity opens report back through its
 * methods.
 */
public class InAppLoanDetailsActivity extends BaseActivity implements DrawerMenuFragment.DrawerMenuListener, BaseActivity.DrawerListener, ImageSourceBottomSheet.OnImageSourceSelectedListener,
        PaymentMethodsFragment.EnterPasswordListener, Gateway3DSecureCallback, LoanImageGuideDialog.LoanGuideListener, EnterPasswordDialogFragment.PasswordDialogListener {

    /**
     * Drawer list whose notification item is removed and re-added at a fixed position by
     * onNotificationReceived.
     */
    private PlaceHolderView placeHolderView;

    private DrawerLayout drawerLayout;

    private CustomFontButton submitButton;

    private CustomFontTextView dueDateView;

    private CustomFontTextView totalAmountView;

    private CustomFontTextView creditAmountView;

    private CustomFontTextView settledDateView;

    private CustomFontTextView settledByView;

    //Drawer Menu Fragment
    private DrawerMenuFragment drawerFragment;

    private AlertDialog alertDialog;

    private AlertDialog.Builder dialogBuilder;

    /**
     * Set only in onPasswordEntered; submitPayment, submitCardChallenge, createSession,
     * completeTransaction and the event handlers read its title or code, so none of them may run
     * before a payment method is chosen.
     */
    private AccountSettings selectedCard;
    PaymentMethodsFragment paymentMethodsFragment;
    private Loan loanDetails;
    /**
     * Password from onPasswordSubmitted, sent with the instalment payment; it stays empty on paths
     * that never show the password dialog.
     */
    private String token = "";

    /**
     * 1 selects the camera branch of requestImagePermission, 2 the gallery branch; 0 until one is
     * picked.
     */
    private int permissionAction = 0;

    /**
     * Filled in as the payment proceeds: sessionId from the gateway session event, orderId,
     * transactionId and merchantRef from createSession, and threeDsId from completeTransaction.
     * amount is replaced in onCreate with the loan total, and currency stays "LKR" until
     * completeTransaction reloads it from preferences.
     */
    private String sessionId = "", orderId = "", transactionId = "", merchantRef = "", currency = "LKR", threeDsId = "", amount = "100";
    /**
     * Read from the intent in onCreate and used only to pick the drawer fragment's arguments.
     */
    private boolean showBackButton = true;

    /**
     * Passes a null 3-D Secure id and empty strings, so completeTransaction reloads the saved
     * values and pays with no 3-D Secure id.
     */
    void retryPayment() {

        completeTransaction(null, "", "");
    }

    @Override
    public void onCameraSelected() {
        // Both image sources go through requestImagePermission, which checks permissionAction to
        // decide what to ask for.
        requestCameraPermission();
    }

    @Override
    public void onGallerySelected() {
        requestGalleryPermission();
    }

    public void requestCameraPermission() {

        // Must be set before requestImagePermission, which branches on it.
        permissionAction = 1;
        requestImagePermission();

    }

    private void launchCamera() {

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Request code 17 marks the camera capture result.
        startActivityForResult(cameraIntent, 17);
    }

    public void requestGalleryPermission() {

        // Any value other than 1 makes requestImagePermission take the gallery branch.
        permissionAction = 2;
        requestImagePermission();
    }

    private void openGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Wrapped in a chooser so the user picks the app; request code 18 marks the gallery
        // result.
        startActivityForResult(Intent.createChooser(intent, "Select File"), 18);

    }

    protected void showPermissionDialog(Context context, String title, String msg, String buttonText, PrimaryActionListener listener) {
        // Replaces any earlier builder and dialog held in the fields, so only the latest dialog is
        // kept.
        dialogBuilder = new AlertDialog.Builder(context);
        if (title != null)
            dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(msg);
        // The dialog cannot be dismissed by back or an outside tap, so it closes only through one
        // of its two buttons.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The positive button triggers onSecondary; both callers put openAppSettings
                // there.
                listener.onSecondary();
                dialog.cancel();
            }
        });
        dialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.cancel();
                // The cancel button triggers onPrimary, which both callers leave empty, so
                // cancelling only closes the dialog.
                listener.onPrimary();
            }
        });
        alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    private void requestImagePermission() {

        // The camera branch needs both storage and camera access; missing either one blocks the
        // capture.
        if (permissionAction == 1) {

            String[] permission = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

            // Below Android M permissions are granted at install, so this test is false there and
            // the camera opens straight away.
            if (!PermissionUtils.hasPermissions(InAppLoanDetailsActivity.this, permission) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                // A rationale is due when the user has denied the request before, so the user is
                // sent to the settings screen instead of being asked again.
                if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) || shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
                    shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);

                    showPermissionDialog(InAppLoanDetailsActivity.this, getString(R.string.permission_required),
                            getString(R.string.allow_both_permisions), getString(R.string.go_to_settings), new PrimaryActionListener() {
                                @Override
                                public void onPrimary() {
                                }

                                @Override
                                public void onSecondary() {

                                    openAppSettings();
                                }
                            });

                } else {

                    // Request code 9 marks the camera permission request.
                    PermissionUtils.requestPermissions(InAppLoanDetailsActivity.this, permission, 9);
                }
            } else {
                launchCamera();
            }

        } else {

            // The gallery needs only storage access, and below Android M it opens without a check.
            if (PermissionUtils.hasPermission(InAppLoanDetailsActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                openGallery();
            } else {

                String[] permission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    showPermissionDialog(InAppLoanDetailsActivity.this, getString(R.string.permission_required),
                            getString(R.string.allow_gallery), getString(R.string.go_to_settings), new PrimaryActionListener() {
                                @Override
                                public void onPrimary() {
                                }

                                @Override
                                public void onSecondary() {

                                    openAppSettings();
                                }
                            });
                } else {

                    // Request code 10 marks the gallery permission request.
                    PermissionUtils.requestPermissions(InAppLoanDetailsActivity.this, permission, 10);
                }
            }
        }
    }

    /**
     * Final step of every payment path. The instalment id is turned into a string, so 42 becomes
     * "42".
     */
    private void payLoanInstalment(final String cardId, final String token, final String threeDsId, final int instalmentId) {

        // Posted to the UI thread so it can be called from any handler or callback while still
        // touching the views on failure.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (isNetworkConnected()) {
                    requestManager.addJobInBackground(new LoanPaymentWebJob(cardId, token, threeDsId, "" + instalmentId));
                } else {
                    // Callers show progress before calling, so it is dismissed here when no job
                    // can be queued.
                    dismissProgress();
                    showSnackbar(creditAmountView, getString(R.string.no_internet_connetion));
                }
            }
        });
    }

    private void submitPayment() {

        if (isNetworkConnected()) {
            // Sends the loan total with interest and the card title. For example, amount 10000 and
            // rate 0.05 give 10000 + 0.05 × 10000 = 10500.0, sent as "10500.0".
            requestManager.addJobInBackground(new PaymentChallengeTask("" + (loanDetails.getAmount() + (loanDetails.getInterestRate() * loanDetails.getAmount())), selectedCard.getTitle()));
            // Progress stays up until a later event handler dismisses it.
            showProgress();
        } else {
            showSnackbar(creditAmountView, getString(R.string.no_internet_connetion));

        }


    }

    private void submitCardChallenge() {

        if (isNetworkConnected()) {
            // Sends the card code rather than the title, which is what the gateway session is
            // opened with.
            requestManager.addJobInBackground(new MpgSessionRequest(selectedCard.getCode()));
            showProgress();
        } else {
            showSnackbar(creditAmountView, getString(R.string.no_internet_connetion));

        }

    }

    /**
     * Reached after the 3-D Secure page, after a card that is not enrolled, or through
     * retryPayment. It restores the session, order, transaction, amount and currency values saved
     * before the 3-D Secure page, then deletes them so a later payment starts without them.
     */
    public void completeTransaction(String threeDsId, String authenticationToken, String veResEnrolled) {

        showProgress();
        this.threeDsId = threeDsId;

        sessionId = prefs.getString(PaymasterConstants.SESSION_ID, "");
        orderId = prefs.getString(PaymasterConstants.ORDER_ID, "");
        transactionId = prefs.getString(PaymasterConstants.TRANSACTION_ID, "");
        // Falls back to the current amount field when nothing was saved, while currency falls back
        // to an empty string, not "LKR".
        amount = prefs.getString(PaymasterConstants.AMOUNT, amount);
        currency = prefs.getString(PaymasterConstants.CURRENCY, "");

        prefsEditor.remove(PaymasterConstants.SESSION_ID);
        prefsEditor.remove(PaymasterConstants.ORDER_ID);
        prefsEditor.remove(PaymasterConstants.TRANSACTION_ID);
        prefsEditor.remove(PaymasterConstants.AMOUNT);
        prefsEditor.remove(PaymasterConstants.CURRENCY);
        prefsEditor.commit();
        // Always pays the first instalment in the loan's list, using the password token and the
        // threeDsId passed in, which may be null.
        payLoanInstalment(selectedCard.getTitle(), token, threeDsId, loanDetails.getInstallments().get(0).getInstallmentId());
    }

    public InAppLoanDetailsActivity() {
        new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_loan_details);
        submitButton = findViewById(R.id.btnSubmit);
        dueDateView = findViewById(R.id.tvDueDate);
        totalAmountView = findViewById(R.id.tvTotalAmount);
        creditAmountView = findViewById(R.id.tvCreditAmount);
        settledDateView = findViewById(R.id.tvSettledDate);
        settledByView = findViewById(R.id.tvSettledBy);
        // Without extras, loanDetails stays null, the views keep their layout text, and amount
        // keeps its initial "100".
        if (getIntent().getExtras() != null){
            // The code below assumes a loan with at least one instalment and non-null details.
            loanDetails = (Loan) getIntent().getExtras().getSerializable("DATA");
            // Defaults to false when the extra is missing, which selects the newInstance(true,
            // true) drawer below.
            showBackButton = getIntent().getExtras().getBoolean("SHOW_BACK_BTN");

            // Payment is possible only while the first instalment is active; otherwise the button
            // is shown greyed and disabled.
            if (loanDetails.getInstallments().get(0).isActive()) {

                setSubmitEnabled(true);
            } else {
                setSubmitEnabled(false);
            }

            // Locale.ENGLISH keeps '.' as the decimal separator on every device, so 10000 is shown
            // as the lkr prefix followed by "10000.00".
            creditAmountView.setText(String.format(getResources().getString(R.string.credit_amount), String.format(Locale.ENGLISH, getResources().getString(R.string.lkr) + " %.2f", loanDetails.getAmount())));

            // Same total as submitPayment: 10000 with rate 0.05 is shown as "10500.00" after the
            // lkr prefix.
            totalAmountView.setText(getResources().getString(R.string.total_amount) + " " + String.format(String.format(Locale.ENGLISH, getResources().getString(R.string.lkr) + " %.2f", (loanDetails.getAmount() + (loanDetails.getAmount() * loanDetails.getInterestRate())))));

            // The due date value is cast to long before formatting, so any fraction is dropped.
            dueDateView.setText(getResources().getString(R.string.payment_day) + " " + ValidationUtils.formatDate((long) loanDetails.getDetails().getDueDate(), "yyyy-MM-dd"));

            settledDateView.setText(getResources().getString(R.string.settled_date)+ " " + ValidationUtils.formatDate(loanDetails.getInstallments().get(0).getPaymentDate(), "yyyy-MM-dd"));

            settledByView.setText(getResources().getString(R.string.settled_by)+ " " + loanDetails.getInstallments().get(0).getSettledBy());

            loanDetails.getDetails().getRemainingAmount();

            if (loanDetails.getDetails().getRemainingAmount() < 0){
                loanDetails.getDetails().getRemainingAmount();
            }

            // Kept as a plain double string, for example "10500.0". It goes to the payment sheet,
            // the saved amount key and the result screen.
            amount = "" + (loanDetails.getAmount() + ((loanDetails.getAmount()) * loanDetails.getInterestRate()));

        }

        placeHolderView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        drawerFragment = showBackButton ? DrawerMenuFragment.newInstance(false, false) : DrawerMenuFragment.newInstance(true, true);
        // showFragment replaces whatever is in container_view and adds the change to the back
        // stack.
        showFragment(drawerFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupDrawer(placeHolderView, drawerLayout);
        hideKeyboardFor(this);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Null when no card details are stored. The value is passed in the mobile number
                // slot of the payment sheet.
                String number = prefs.getString(PaymasterConstants.USER_CARD_DETAILS, null);
                // The payment sheet gets the loan total, fixed provider, brand and bill values, a
                // zero balance and empty payment options.
                showPaymentMethods(amount, number, "-7", "-7", "0000", 0.0, new PaymentOptions());

            }
        });
    }

    @Override
    public void onBackClicked() {
        // The only exit from this screen, because onBackPressed below does nothing.
        finish();
    }

    @Override
    public void on3DSecureCancel() {

    }

    @Override
    public void onProceed() {
        // Proceeding from the loan image guide opens the camera or gallery choice, which returns
        // through onCameraSelected or onGallerySelected.
        ImageSourceBottomSheet.newInstance(true, true).show(getSupportFragmentManager(), "show_image_capture_fragment");
    }

    @Override
    public void  closeDrawer(boolean openDrawer)
    {
    }

    @Override
    public void  onMenuClicked()
    {
        // The drawer slides in from the right edge.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    private void showPaymentMethods(String amount, String mobileNumber, String serviceProvider, String paymentBrand, String billId, double balance, PaymentOptions paymentOptions) {

        // The payment method the user picks comes back through onPasswordEntered, the
        // EnterPasswordListener method.
        paymentMethodsFragment = PaymentMethodsFragment.newInstance(amount, mobileNumber, serviceProvider, paymentBrand, billId, true, balance, paymentOptions, "", "", "");
        paymentMethodsFragment.show(getSupportFragmentManager(), "show_payment_methods_fragment");
    }


    @Override
    public void onGuideCancelled() {

    }

    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Checked first so that 3-D Secure results never reach the request code checks below; the
        // SDK reports through on3DSecureComplete.
        if (Gateway.handle3DSecureResult(requestCode, resultCode, data, this)) {
            // The gateway handled the 3-D Secure result
            return;
        }

        // The user passed the device lock screen launched from onPasswordEntered.
        if (requestCode == PaymasterConstants.CONFIRM_CREDENTIALS_REQUEST_CODE
                && resultCode == Activity.RESULT_OK) {

            prefsEditor.putBoolean(PaymasterConstants.SHOULD_AUTHENTICATE_USER, false);

            // IS_LOYALTY was saved from the card's isRequired flag before the lock screen opened.
            // When it is true, no payment is submitted, the same as the direct paths in
            // onPasswordEntered.
            if (!prefs.getBoolean(PaymasterConstants.IS_LOYALTY, false)) {
                submitPayment();
            }
        }

        // Request code 1 is the payment result screen; a successful return passes RESULT_OK to
        // this activity's caller and closes it.
        if(requestCode == 1 && resultCode == Activity.RESULT_OK){
            setResult(Activity.RESULT_OK);
            finish();
        }

    }

    /**
     * Runs on the main thread. Statuses are compared without regard to case, and a null status
     * falls through to the generic error branch.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCheckVerifyTransactionWebJobCompletedEvent(VerifyTransactionEvent event) {

        if(event.getStatus() != null && event.getStatus().equalsIgnoreCase(PaymasterConstants.CHALLENGE_PAYMENT))
        {
            // The card needs a gateway session and 3-D Secure check, so progress stays up for the
            // next job.
            submitCardChallenge();
        }
        else if(event.getStatus() != null && event.getStatus().equalsIgnoreCase(PaymasterConstants.PROCEED))
        {
            // Pays directly without the gateway, using whatever threeDsId holds at this point,
            // which is empty at first.
            payLoanInstalment(selectedCard.getTitle(), token, threeDsId, loanDetails.getInstallments().get(0).getInstallmentId());
        }
        else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(PaymasterConstants.PAYMENT_REQUEST_REJECTED)) {

            // Every branch that ends the flow clears IS_CUSTOM_VALUE_RELOAD before showing the
            // outcome.
            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.commit();

            dismissProgress();
            // Unlike the blacklisted branch, this screen stays open underneath.
            startActivity(new Intent(this, PaymentsBlockedActivity.class));
        }
        else if(event.getStatus() != null && event.getStatus().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")){

            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.commit();
            dismissProgress();
            startActivity(new Intent(this, UserBlockedActivity.class));
            finish();
        }else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(PaymasterConstants.FAILURE)) {

            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.commit();

            dismissProgress();
            showErrorDialog(this, null, getString(R.string.default_error_message), "Ok",
                    null, null, false);

        }
        else {
            dismissProgress();
            // Shows the event's message, or the default error text when the message is empty.
            showErrorDialog(this, null, (!event.getMessage().equalsIgnoreCase("") ? event.getMessage() : getString(R.string.default_error_message)), "Ok",
                    null, null, false);

            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.commit();

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreatePaymentGatewaySessionWebJobCompletedEvent(CreatePaymentGatewaySessionEvent event) {

        // On success, keeps the new session id and updates the session with the card's title and
        // code; progress stays up until the update result arrives.
        if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            sessionId = event.getSessionId();

            requestManager.addJobInBackground(new SessionUpdateJob(sessionId, selectedCard.getTitle(), selectedCard.getCode()));
        }
        else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
            dismissProgress();
            startActivity(new Intent(this, UserBlockedActivity.class));
            finish();
        }
        else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
            dismissProgress();
            // A temporarily unavailable gateway sends the user to the maintenance screen.
            openMaintenance();

        }
        else {

            dismissProgress();
            // Any other status, including null, shows the transaction failed dialog.
            showErrorDialog(this, null, getString(R.string.transaction_failed_error), "Ok",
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoanPayLoanInstalmentByCardWebJobCompletedEvent(final KeyLabel keyLabel) {

        // Waits 2000 ms on the main looper before dismissing progress and acting on the result.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                // Only a label equal to SUCCESS, in any case, counts as paid; a null label is a
                // failure.
                if(keyLabel.getLabel() != null && keyLabel.getLabel().equalsIgnoreCase(PaymasterConstants.SUCCESS)){

                    Intent intent = new Intent(InAppLoanDetailsActivity.this, LoanInstallmentPaymentResultActivity.class);
                    intent.putExtra("SUCCESS", true);
                    intent.putExtra("AMOUNT", amount);
                    // Opened with request code 1, so onActivityResult closes this screen when the
                    // result screen returns OK.
                    startActivityForResult(intent, 1);

                }else {
                    // A non-empty value is shown as the error text; otherwise the default message
                    // is shown.
                    if (keyLabel.getValue() != null && keyLabel.getValue().length() > 0) {
                        showErrorDialog(InAppLoanDetailsActivity.this, null, keyLabel.getValue(), "Ok" , null, null, false);
                    }else{
                        showErrorDialog(InAppLoanDetailsActivity.this, null, getString(R.string.default_error_message), "Ok", null, null, false);
                    }
                }
            }
        }, 2000);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onD3SWebJobCompletedEvent(GatewayItemHolder event) {

        // The event's name carries the status, and the gateway map is read only on success.
        if (event.getName() != null && event.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {

            dismissProgress();
            GatewayMap gatewayResponse = event.getGatewayValue();

            String veResEnrolled = null;
            String threeDSecure = null;
            String gatewayRecommendation = null;
            String htmlBodyContent = null;

            // When both keys are present, summaryStatus wins over veResEnrolled.
            if (gatewayResponse.containsKey("3DSecure.summaryStatus")) {

                veResEnrolled = (String) gatewayResponse.get("3DSecure.summaryStatus");
            }

            else if (gatewayResponse.containsKey("3DSecure.veResEnrolled")) {

                veResEnrolled = (String) gatewayResponse.get("3DSecure.veResEnrolled");
            }

            // Page content handed to the 3-D Secure activity; it stays null when the key is
            // absent.
            if (gatewayResponse.containsKey("3DSecure.authenticationRedirect.simple.htmlBodyContent")) {

                htmlBodyContent = (String) gatewayResponse.get("3DSecure.authenticationRedirect.simple.htmlBodyContent");
            }

            if (gatewayResponse.containsKey("3DSecure.xid")) {

                threeDSecure = (String) gatewayResponse.get("3DSecure.xid");
            }

            if (gatewayResponse.containsKey("response.gatewayRecommendation")) {

                gatewayRecommendation = (String) gatewayResponse.get("response.gatewayRecommendation");
            }

            // "Y" or CARD_ENROLLED opens the 3-D Secure page and needs the saved session values. Not-enrolled and
            // not-available cards complete without it. Any other value, including a missing one,
            // goes to retryPayment.
            if ("Y".equalsIgnoreCase(veResEnrolled) || "CARD_ENROLLED".equalsIgnoreCase(veResEnrolled)) {

                // Saved before leaving for the 3-D Secure page so that completeTransaction can
                // read them back from preferences afterwards.
                prefsEditor.putString(PaymasterConstants.SESSION_ID, sessionId);
                prefsEditor.putString(PaymasterConstants.ORDER_ID, orderId);
                prefsEditor.putString(PaymasterConstants.TRANSACTION_ID, transactionId);
                prefsEditor.putString(PaymasterConstants.AMOUNT, amount);
                prefsEditor.putString(PaymasterConstants.CURRENCY, currency);
                prefsEditor.commit();
                // Opens the SDK's 3-D Secure page titled "Card Verification"; its result comes
                // back through onActivityResult.
                Gateway.start3DSecureActivity(this, htmlBodyContent, "Card Verification");
            } else {

                if ("CARD_NOT_ENROLLED".equalsIgnoreCase(veResEnrolled)
                        || "AUTHENTICATION_NOT_AVAILABLE".equalsIgnoreCase(veResEnrolled)) {

                    // The merchant reference made in createSession is passed in place of a 3-D
                    // Secure id.
                    completeTransaction(merchantRef, "", "");

                } else {

                    retryPayment();
                }
            }

        } else if (event.getName() != null && event.getName().equalsIgnoreCase(PaymasterConstants.ERROR)) {

            // A gateway error shows a try-again dialog.
            dismissProgress();
            showErrorDialog(this, null, getString(R.string.sorry_please_try_again), "Ok",
                    null, null, true);

        } else {
            dismissProgress();

            showErrorDialog(this, null, getString(R.string.transaction_failed_error), "Ok",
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
     * Runs on the main thread. Success starts a new order through createSession.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateMPGSessionWebJobCompletedEvent(final TokenName tokenName) {
        // Progress is dismissed before branching, so the next step starts with no progress shown.
        // A null name would throw here.
        dismissProgress();
        if (tokenName.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            createSession();
        } else {

            showErrorDialog(this, null, getString(R.string.default_error_message), "Ok",
                    null, null, false);
        }
    }

    private void createSession() {

        // Keeps only the first UUID group: "3f2a9c1e-7b4d-..." becomes "3f2a9c1e", always eight
        // hex characters.
        orderId = UUID.randomUUID().toString();
        orderId = orderId.substring(0, orderId.indexOf('-'));

        transactionId = UUID.randomUUID().toString();
        transactionId = transactionId.substring(0, transactionId.indexOf('-'));

        // A fresh reference per attempt; it also serves as the threeDsId on the not-enrolled path.
        merchantRef = ValidationUtils.generateReference();

        // Uses the sessionId stored by the gateway session handler and the loan total in amount.
        requestPayment(sessionId, amount, currency, merchantRef, selectedCard.getCode());

    }

    private void requestPayment(String sessionID, String amount, String currency, String merchantRef, String cardCode) {

        if (isNetworkConnected()) {

            requestManager.addJobInBackground(new ThreeDsCheckTask(sessionID, amount, currency, merchantRef, cardCode,  false));

        } else {
            // No job is queued without a network, so progress is closed here.
            dismissProgress();

            showSnackbar(creditAmountView, getString(R.string.no_internet_connetion));
        }
    }

    @Override
    public void on3DSecureComplete(GatewayMap result) {

        // Both 3DSecureId and summaryStatus must be present and non-null for the result to be
        // used.
        if (result != null) {

            if (result.containsKey("3DSecureId")
                    && result.get("3DSecureId") != null
                    && result.get("summaryStatus") != null
                    && result.containsKey("summaryStatus")
                    && result.get("summaryStatus") != null) {

                String summeryStatus = (String) result.get("summaryStatus");

                // Only PROCEED, in any case, completes the payment; any other status is treated as
                // a card without online payments enabled.
                if (summeryStatus.equalsIgnoreCase("PROCEED")) {

                    // String concatenation turns a missing authenticationToken or veResEnrolled
                    // into the text "null".
                    completeTransaction("" + result.get("3DSecureId"), "" + result.get("authenticationToken"), "" + result.get("veResEnrolled"));

                    try {

                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("screen", TAG);
                        jsonObject.put("summeryStatus", "proceed");

                    } catch (Exception e) {

                    }

                } else {
                    showErrorDialog(this, null,
                            getString(R.string.your_card_is_not_internet_enabled), getResources().getString(R.string.ok),
                            null, null, false);

                    try {

                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("screen", TAG);
                        jsonObject.put("summeryStatus", "do_not_proceed");

                    } catch (Exception e) {

                    }
                }

            } else {

                // A result missing either key is shown the same message as a refused status.
                showErrorDialog(this, null,
                        getString(R.string.your_card_is_not_internet_enabled), getResources().getString(R.string.ok),
                        null, null, false);

                try {

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("screen", TAG);
                    jsonObject.put("summeryStatus", "missing_params");

                } catch (Exception e) {

                }
            }

        } else {

            // A null result from the SDK gets the generic error dialog.
            showErrorDialog(this, null, getString(R.string.default_error_message), getResources().getString(R.string.ok),
                    null, null, false);

            try {

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("screen", TAG);
                jsonObject.put("summeryStatus", "null_result");

            } catch (Exception e) {

            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // The @Subscribe handlers receive events only between this registration and the
            // unregister in onStop.
            EventBus.getDefault().register(this);
        } catch (Throwable exception) {
            // Registration errors are ignored
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // While this activity is stopped, for example under the 3-D Secure or lock screen, it
        // receives no events.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onPasswordSubmitted(String password, Boolean fromForgotPassword) {

        // Kept for payLoanInstalment, whichever branch runs below.
        token = password;

        // The normal path runs the full verification; the forgot-password path pays the instalment
        // directly with the current threeDsId.
        if (!fromForgotPassword) {

            showProgress();

            // Cards flagged isRequired submit nothing here.
            if (!selectedCard.isRequired()) {

                submitPayment();
            }

        }
        else
            payLoanInstalment(selectedCard.getTitle(), token,threeDsId, loanDetails.getInstallments().get(0).getInstallmentId());
    }

    @Override
    public void onPasswordEntered(AccountSettings selectedPaymentMethod, String promoCode, String password) {

        // Must be stored first, because every later step reads the chosen card from this field.
        selectedCard = selectedPaymentMethod;
        boolean shouldAuth = false;

        // Defaults to true, so the device lock check runs until onActivityResult sets the flag to
        // false.
        shouldAuth = prefs.getBoolean(PaymasterConstants.SHOULD_AUTHENTICATE_USER, true);

        // Security option 1 asks for the app password instead; the answer returns through
        // onPasswordSubmitted.
        if (prefs.getInt(PaymasterConstants.USER_SECURITY_OPTION, 0) == 1) {

            FragmentManager fm = getSupportFragmentManager();
            EnterPasswordDialogFragment matchCodeDialogFragment = EnterPasswordDialogFragment
                    .newInstance("", "", false);
            matchCodeDialogFragment.show(fm, "enter_acount_password_dialog_fragment");

        } else {
            if (shouldAuth) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

                    // The device credential screen is used only when a secure lock is set;
                    // otherwise the payment goes ahead without it.
                    if (keyguardManager.isKeyguardSecure()) {

                        // Saved so that onActivityResult can decide whether to submit after the
                        // lock screen returns.
                        prefsEditor.putString(PaymasterConstants.SELECTED_CARD_ID, selectedPaymentMethod.getTitle());
                        prefsEditor.putBoolean(PaymasterConstants.IS_LOYALTY, selectedPaymentMethod.isRequired());
                        prefsEditor.commit();

                        Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(getString(R.string.password_confirmation), getString(R.string.password_pin_confirmation));
                        // The result arrives in onActivityResult with
                        // CONFIRM_CREDENTIALS_REQUEST_CODE.
                        startActivityForResult(intent, PaymasterConstants.CONFIRM_CREDENTIALS_REQUEST_CODE);

                    } else if (!selectedPaymentMethod.isRequired()) {

                        submitPayment();
                    }

                } else if (!selectedPaymentMethod.isRequired()) {
                    // Below Lollipop the device lock is not checked.
                    submitPayment();
                }
            } else if (!selectedPaymentMethod.isRequired()) {
                submitPayment();
            }
        }

    }

    private void showFragment(Fragment fragment, int layout, boolean isBackStackEnabled, String tag) {
        // Any exception from the transaction is printed and ignored, leaving the container
        // unchanged.
        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(layout, fragment);
            // Both branches add to the back stack, with the tag or with no name.
            if (isBackStackEnabled)
                ft.addToBackStack(tag);
            else
                ft.addToBackStack(null);

            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    @Override
    public void onCancel(Boolean fromForgotPassword) {
    }

    /**
     * Sets both the enabled state and the background, so the button looks inactive whenever it
     * cannot be pressed.
     */
    private void setSubmitEnabled(boolean isEnabled) {

        if (isEnabled) {

            submitButton.setEnabled(true);
            submitButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
        } else {

            submitButton.setEnabled(false);
            submitButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        }


    }

    @Override
    public void onNotificationReceived() {

        String notificationList = prefs.getString("in_app_notifications", "");

        int notificationCount = 0;

        // An empty list counts as zero. Otherwise entries are split on "\n \n", so "a\n \nb\n \nc"
        // gives 3.
        if (notificationList.length() > 0) {

            String[] notificationArr = notificationList.split("\n \n");

            notificationCount = notificationArr.length;
        }

        if (placeHolderView != null) {
            // The drawer item at the notification position is replaced so it shows the new count.
            placeHolderView.removeView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION);
            placeHolderView.addView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, notificationCount));
        }

    }

    /**
     * Has no thread mode, so it may run on the posting thread; the body is posted to the UI thread
     * before touching progress.
     */
    @Subscribe
    public void onGetLoanTermsAndConditionsListWebJobCompletedEvent(final TitleGroups titleGroups){

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                if(titleGroups.getTitle().equalsIgnoreCase(PaymasterConstants.SUCCESS)){

                }
            }
        });
    }

}
