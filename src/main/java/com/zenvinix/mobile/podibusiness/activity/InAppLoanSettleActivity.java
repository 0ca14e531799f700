/*
 * Drives card repayment of a loan's first installment: it shows loan figures from the launching
 * intent, lets the user pick a payment method and confirm identity, then queues background jobs
 * whose results come back as EventBus events. Each result handler picks the next step. A payment
 * challenge can lead to a gateway session, a 3-D Secure check and, for enrolled cards, the
 * gateway's 3-D Secure screen, after which completePayment queues the installment payment.
 * Session, order, transaction, nonce, amount and currency live in shared fields and are saved to
 * preferences across the 3-D Secure redirect. Events arrive only between onStart and onStop, while
 * a local broadcast receiver, registered from onCreate to onDestroy, shows in-app notification
 * banners.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mastercard.gateway.android.sdk.Gateway;
import com.mastercard.gateway.android.sdk.Gateway3DSecureCallback;
import com.mastercard.gateway.android.sdk.GatewayMap;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.api.LoanPaymentWebJob;
import com.zenvinix.mobile.podibusiness.api.MpgSessionRequest;
import com.zenvinix.mobile.podibusiness.api.PaymentChallengeTask;
import com.zenvinix.mobile.podibusiness.api.SessionUpdateJob;
import com.zenvinix.mobile.podibusiness.api.ThreeDsCheckTask;
import com.zenvinix.mobile.podibusiness.custom.CustomFontButton;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.data.CreatePaymentGatewaySessionEvent;
import com.zenvinix.mobile.podibusiness.data.KeyLabel;
import com.zenvinix.mobile.podibusiness.data.GatewayItemHolder;
import com.zenvinix.mobile.podibusiness.data.TitleGroups;
import com.zenvinix.mobile.podibusiness.data.TokenName;
import com.zenvinix.mobile.podibusiness.data.VerifyTransactionEvent;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.dialogs.ImageSourceBottomSheet;
import com.zenvinix.mobile.podibusiness.dialogs.PaymentMethodsFragment;
import com.zenvinix.mobile.podibusiness.dialogs.EnterPasswordDialogFragment;
import com.zenvinix.mobile.podibusiness.dialogs.LoanImageGuideDialog;
import com.zenvinix.mobile.podibusiness.model.Address;
import com.zenvinix.mobile.podibusiness.model.ValueHolder;
import com.zenvinix.mobile.podibusiness.model.Loan;
import com.zenvinix.mobile.podibusiness.model.Installment;
import com.zenvinix.mobile.podibusiness.model.AccountSettings;
import com.zenvinix.mobile.podibusiness.model.PaymentOptions;
import com.zenvinix.mobile.podibusiness.util.PermissionUtils;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;
import com.zenvinix.mobile.podibusiness.interfaces.PrimaryActionListener;
import com.zenvinix.mobile.podibusiness.interfaces.SecondaryActionListener;
import inapp.notification.banner.NotificationHelper;

import java.util.Locale;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.AMOUNT;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.CHALLENGE_PAYMENT;
import static com.zenvinix.mobile.podibusiness.util.AppConstants.CONFIRM_CREDENTIALS_REQUEST;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.CURRENCY;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.ERROR;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.FAILURE;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.IS_LOYALTY;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.NOTIFICATED_RECIEVED;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.NOTIFICATION_ITEM_POSITION;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.ORDER_ID;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.PAYMENT_REQUEST_REJECTED;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.PROCEED;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.PUSH_TYPE;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.SELECTED_CARD_ID;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.SESSION_ID;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.SHOULD_AUTHENTICATE_USER;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.SUCCESS;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.TEMPORARILY_UNAVAILABLE;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.TRANSACTION_ID;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.USER_CARD_DETAILS;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.USER_SECURITY_OPTION;

public class InAppLoanSettleActivity extends BaseActivity implements
        DrawerMenuFragment.DrawerMenuListener, BaseActivity.DrawerListener,
    ImageSourceBottomSheet.OnImageSourceSelectedListener,
        PaymentMethodsFragment.EnterPasswordListener, Gateway3DSecureCallback,
        LoanImageGuideDialog.LoanGuideListener, EnterPasswordDialogFragment.PasswordDialogListener {

    private PlaceHolderView placeholderView;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerFragment;
    private CustomFontButton submitButton;
    private CustomFontTextView remainingAmountText;
    private CustomFontTextView utilizedText;
    private CustomFontTextView dueDateText;
    private CustomFontTextView totalAmountText;
    /**
     * Both hold the last dialog built by showConfirmDialog; each call replaces them.
     */
    private AlertDialog alertDialog;
    private AlertDialog.Builder alertBuilder;
    /**
     * Set by onPasswordEntered from the chosen payment method; the jobs that need the card title
     * or session code read it, so those paths assume onPasswordEntered ran first.
     */
    private AccountSettings userSession;
    PaymentMethodsFragment paymentMethodsFragment;
    /**
     * Loan taken from the DATA extra; only its first installment is checked for activity and paid.
     */
    private Loan loanDetails;
    /**
     * Filled by onPasswordSubmitted and sent with every LoanPaymentWebJob, so a payment made
     * without the password dialog sends an empty string.
     */
    private String  password ="";
    private CustomFontTextView creditAmountText;
    /**
     * Image source the permission flow serves: 1 for camera, 2 for gallery, 0 before any choice;
     * requestStoragePermission treats any value other than 1 as gallery.
     */
    private int pendingAction = 0;

    /**
     * Gateway state for one payment attempt: sessionId comes from a successful
     * CreatePaymentGatewaySessionEvent, while orderId, transactionId and requestNonce come from
     * createSessionIds.
     */
    private String sessionId = "";
    private String orderId = "";
    private String transactionId = "";
    private String requestNonce = "";
    private String currency = "LKR";
    /**
     * Token last given to completePayment; the PROCEED branch of the verification handler and the
     * forgot-password path of onPasswordSubmitted reuse it, and retryPayment sets it to null.
     */
    private String pendingToken = "";
    /**
     * Default only; onCreate replaces it with principal plus interest when the intent has extras,
     * e.g. 10000 at rate 0.05 gives "10500.0".
     */
    private String amount = "100";
    /**
     * Read from the SHOW_BACK_BTN extra and used to pick the DrawerMenuFragment variant;
     * getBoolean yields false when extras exist but lack this key.
     */
    private boolean showBackButton = true;
    /**
     * Turns NOTIFICATED_RECIEVED local broadcasts into an in-app banner anchored on
     * creditAmountText, showing a ValueHolder's value or an Address's street; any other payload
     * type is ignored.
     */
    private BroadcastReceiver receiver =
            new BroadcastReceiver() {
                @Override public void onReceive(Context context, Intent intent) {
                    intent.getIntExtra(PUSH_TYPE, 0);
                    // Extras and payload are checked before the type tests, so a broadcast without
                    // push_intent_data does nothing.
                    if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {
                        if (intent.getSerializableExtra("push_intent_data") instanceof ValueHolder) {
                            ValueHolder valueHolder =(ValueHolder) intent.getSerializableExtra("push_intent_data");
                            NotificationHelper.getInstance();
                            NotificationHelper.showNotification(creditAmountText, InAppLoanSettleActivity.this, NotificationHelper.DEFAULT_TYPE,
                                    valueHolder.getValue(), NotificationHelper.DEFAULT_DURATION);
                            // The colour is set after showNotification and before show, so the
                            // banner appears already blue.
                            NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.color_blue));
                            NotificationHelper.getInstance().show();

                        } else if(intent.getSerializableExtra("push_intent_data") instanceof Address){
                            Address address = (Address) intent.getSerializableExtra("push_intent_data");
                            NotificationHelper.getInstance();
                            NotificationHelper.showNotification(creditAmountText, InAppLoanSettleActivity.this, NotificationHelper.DEFAULT_TYPE, address.getStreet(), NotificationHelper.DEFAULT_DURATION);
                            NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.color_blue));
                            NotificationHelper.getInstance().show();
                        }
                    }
                }
            };

    /**
     * Required by DrawerListener; it does nothing, so the drawer is left as it is.
     */
    @Override
    public void closeDrawer(boolean animate) {

    }


    @Override
    public void onMenuClicked() {
        // DrawerLayout.openDrawer throws if no drawer view is attached with right gravity, so the
        // layout must place the drawer on that edge.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * On SUCCESS keeps the session id and queues SessionUpdateJob with the card title and session
     * code. A blacklisted status opens UserBlockedActivity and closes this screen, a
     * temporarily-unavailable status opens maintenance, and any other status, null included, shows
     * the transaction-failed dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreatePaymentGatewaySessionWebJobCompletedEvent(final CreatePaymentGatewaySessionEvent event) {
        if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(SUCCESS)) {
            sessionId = event.getSessionId();
            // Progress is not dismissed on this branch, so the spinner stays up while
            // SessionUpdateJob runs.
            requestManager.addJobInBackground(new SessionUpdateJob(sessionId,userSession.getTitle(),userSession.getCode()));
        } else {
            if (event.getStatus() != null && event.getStatus().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")){
                dismissProgress();
                startActivity(new Intent(this,UserBlockedActivity.class));
                finish();
            }else if(event.getStatus() != null && event.getStatus().equalsIgnoreCase(TEMPORARILY_UNAVAILABLE)){
                dismissProgress();
                openMaintenance();
            }else {
                dismissProgress();
                showErrorDialog(this, null, getString(R.string.transaction_failed_error), "Ok", null,
                        new SecondaryActionListener() {
                            @Override
                            public void onPrimary() {

                            }

                            @Override
                            public void onSecondary() {

                            }
                        }, Boolean.TRUE);
            }
        }
    }

    /**
     * Handles a GatewayItemHolder: when its name is SUCCESS, the gateway map decides between the
     * 3-D Secure redirect, a retry or direct completion; any other name shows an error dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onD3SWebJobCompletedEvent(GatewayItemHolder event) {
        if (event.getName() != null && event.getName().equalsIgnoreCase(SUCCESS)) {
            dismissProgress();
            GatewayMap response = event.getGatewayValue();
            String statusKey = "3DSecure.summaryStatus";
            String htmlBodyContent = null;
            String enrolmentStatus;
            // summaryStatus takes priority over veResEnrolled; when neither key is present,
            // enrolmentStatus stays null.
            if (response.containsKey("3DSecure.summaryStatus")) {
                enrolmentStatus = (String) response.get(statusKey);
            } else {
                // fall back to the enrolment flag when no summary status is present
                statusKey = "3DSecure.veResEnrolled";
                if (response.containsKey("3DSecure.veResEnrolled")) {
                    enrolmentStatus = (String) response.get(statusKey);
                } else {
                    enrolmentStatus = null;
                }
            }
            // htmlBodyContent stays null when the key is absent and is passed as is to the 3-D
            // Secure screen.
            if (response.containsKey("3DSecure.authenticationRedirect.simple.htmlBodyContent")) {
                htmlBodyContent = (String) response.get("3DSecure.authenticationRedirect.simple.htmlBodyContent");
            }
            if (response.containsKey("3DSecure.xid")) {
                String xid = (String) response.get("3DSecure.xid");
            }
            if (response.containsKey("response.gatewayRecommendation")) {
                String gatewayRecommendation = (String) response.get("response.gatewayRecommendation");
            }
            // Status "Y" or CARD_ENROLLED means the card needs a challenge. The five session values are saved to
            // prefs before the redirect, because completePayment reads them back from prefs rather
            // than from the fields.
            if ("Y".equalsIgnoreCase(enrolmentStatus) || "CARD_ENROLLED".equalsIgnoreCase(enrolmentStatus)) {
                prefsEditor.putString(SESSION_ID, sessionId);
                prefsEditor.putString(ORDER_ID, orderId);
                prefsEditor.putString(TRANSACTION_ID, transactionId);
                prefsEditor.putString(AMOUNT, amount);
                prefsEditor.putString(CURRENCY, currency);
                prefsEditor.commit();
                Gateway.start3DSecureActivity(this, htmlBodyContent, "Card Verification");
            } else if (!"CARD_NOT_ENROLLED".equalsIgnoreCase(enrolmentStatus) && !"AUTHENTICATION_NOT_AVAILABLE".equalsIgnoreCase(enrolmentStatus)) {
                retryPayment();
            } else {
                // Cards that are not enrolled, or where authentication is unavailable, pay
                // straight away using the request nonce as the token.
                completePayment(requestNonce, "", "");
            }
        } else {
            String message;
            SecondaryActionListener listener;
            // ERROR gets the try-again message with no listener; any other non-success name, null
            // included, gets the transaction-failed message with empty callbacks.
            if (event.getName() != null && event.getName().equalsIgnoreCase(ERROR)) {
                dismissProgress();
                message = getString(R.string.sorry_please_try_again);
                listener = null;
            } else {
                dismissProgress();
                message = getString(R.string.transaction_failed_error);
                listener = new SecondaryActionListener() {
                    @Override
                    public void onPrimary() {

                    }

                    @Override
                    public void onSecondary() {

                    }
                };
            }
            showErrorDialog(this, null, message, "Ok", null, listener, Boolean.TRUE);
        }
    }


    /**
     * Builds a dialog that back and outside taps cannot dismiss. The positive button runs
     * listener.onSecondary before closing, and the cancel button closes first and then runs
     * onPrimary, so callers put the main action in onSecondary, as the settings prompts below do.
     */
    protected void showConfirmDialog(final Context context, final String title, final String message, final String buttonTitle, final PrimaryActionListener listener) {
        alertBuilder = new AlertDialog.Builder(context);
        if (title != null) {
            alertBuilder.setTitle(title);
        }
        alertBuilder.setMessage(message);
        alertBuilder.setCancelable(false).setPositiveButton(buttonTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onSecondary();
                        dialog.cancel();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        listener.onPrimary();
                    }
                });
        alertDialog = alertBuilder.create();
        alertDialog.show();
    }
    /**
     * Lets the user pick any image through a system chooser; the result comes back to
     * onActivityResult with request code 18.
     */
    private void openGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select File"), 18);
    }

    /**
     * Starts the camera app with request code 17 and supplies no output location for the picture.
     */
    private void launchCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, 17);
    }

    /**
     * Checks runtime permissions for the source in pendingAction before launching it. Below
     * Android M permissions are granted at install, so the source opens directly. When no
     * rationale is due, as on a first request or after a permanent denial, the system prompt is
     * requested with code 9 for camera or 10 for gallery; otherwise a dialog offers the app
     * settings.
     */
    private void requestStoragePermission() {
        if(pendingAction == 1) {
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
            if(PermissionUtils.hasPermissions(this,permissions) || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                launchCamera();
            } else if(!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) && !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                PermissionUtils.requestPermissions(this, permissions,9);
            } else {
                shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
                shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                showConfirmDialog(this, getString(R.string.permission_required), getString(R.string.allow_both_permisions), getString(R.string.go_to_settings),
                        new PrimaryActionListener() {
                            @Override
                            public void onPrimary() {

                            }

                            @Override
                            public void onSecondary() {
                                openAppSettings();
                            }
                        });
            }
        } else {
            // The gallery path needs only the storage write permission.
            if(PermissionUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                openGallery();
            } else {
                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                if(!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    PermissionUtils.requestPermissions(this, permissions,10);
                } else {
                    showConfirmDialog(this, getString(R.string.permission_required), getString(R.string.allow_gallery), getString(R.string.go_to_settings),
                            new PrimaryActionListener() {
                                @Override
                                public void onPrimary() {

                                }

                                @Override
                                public void onSecondary() {
                                    openAppSettings();
                                }
                            });
                }
            }
        }
    }

    /**
     * Queues MpgSessionRequest with the session code and shows progress; the flow continues when a
     * TokenName event arrives. Without network, only a snackbar is shown.
     */
    private void startChallenge() {

        if (isNetworkConnected()) {
            requestManager.addJobInBackground(new MpgSessionRequest(
                    userSession.getCode()
                    ));

            showProgress();
        } else {
            showSnackbar(creditAmountText, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * A SUCCESS name generates fresh order and transaction ids and starts the 3-D Secure check;
     * any other name shows the default error. Unlike the other handlers, the name is not
     * null-checked, so the event must carry one.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateMPGSessionWebJobCompletedEvent(TokenName tokenName) {
        dismissProgress();
        if(tokenName.getName().equalsIgnoreCase(SUCCESS)) {
            createSessionIds();
        } else {
            showErrorDialog(this, null, getString(R.string.default_error_message), "Ok", null, null, Boolean.FALSE);
        }
    }

    /**
     * Swaps both the enabled flag and the background drawable, so the inactive look matches the
     * disabled state.
     */
    private void setSubmitEnabled(boolean isEnable) {
        if(isEnable) {
            submitButton.setEnabled(true);
            submitButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
        } else {
            submitButton.setEnabled(false);
            submitButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        }
    }

    /**
     * Queues PaymentChallengeTask with the total due and the selected card title. The total is
     * rebuilt from the loan rather than read from amount, e.g. 10000 at rate 0.05 sends "10500.0".
     * Progress is shown only when the network is available.
     */
    private void submitPayment() {
        if (isNetworkConnected()) {
            requestManager.addJobInBackground(
                    new PaymentChallengeTask(
                            "" + (loanDetails.getAmount() + (loanDetails.getInterestRate() * loanDetails.getAmount())),
                            userSession.getTitle()));
            showProgress();
        } else{
            showSnackbar(creditAmountText, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Queues LoanPaymentWebJob from the UI thread, with the installment id turned into a string by
     * concatenation; without network it dismisses any progress shown and shows a snackbar.
     */
    private void requestPayment(final String cardId, final String password,final String token,final int installmentId) {

        this.runOnUiThread(new Runnable() {
            public void run() {
            if (isNetworkConnected()) {
                LoanPaymentWebJob loanPaymentWebJob=new LoanPaymentWebJob(cardId,password,token,""+installmentId);
                requestManager.addJobInBackground(loanPaymentWebJob);
            } else{
                dismissProgress();
                showSnackbar(creditAmountText, getString(R.string.no_internet_connetion));
            }
            }
        });
    }

    /**
     * Waits two seconds on the main looper before acting on the payment result. SUCCESS opens
     * LoanInstallmentPaymentResultActivity with request code 1, the total amount and product type
     * "-7"; onActivityResult closes this screen when that activity returns RESULT_OK.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoanPayLoanInstalmentByCardWebJobCompletedEvent(final KeyLabel event) {

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                if(event.getLabel()!=null && event.getLabel().equalsIgnoreCase(SUCCESS)){
                    Intent intent = new Intent (InAppLoanSettleActivity.this, LoanInstallmentPaymentResultActivity.class);
                    intent.putExtra("SUCCESS",true);
                    intent.putExtra("AMOUNT",amount);
                    intent.putExtra("PRODUCT_TYPE","-7");
                    startActivityForResult(intent,1);
                }else{
                    // On failure, a non-empty value is shown as the message, otherwise the
                    // default error text.
                    if(event.getValue() != null && event.getValue().length()>0){
                        showErrorDialog(InAppLoanSettleActivity.this,null,event.getValue(),"Ok",null,null,Boolean.FALSE);
                    }else{
                        showErrorDialog(InAppLoanSettleActivity.this,null,getString(R.string.default_error_message),"Ok",null,null,Boolean.FALSE);
                    }
                }
            }
        }, 2000);
    }

    /**
     * Finishes the activity; the system back key does nothing here because onBackPressed is empty.
     */
    @Override
    public void onBackClicked() {
        finish();
    }

    /**
     * Always adds the transaction to the back stack, named by fragmentTag only when allowBackstack
     * is true; the fragment itself gets no tag. Exceptions from commit, such as one thrown after
     * state is saved, are printed and swallowed, leaving the fragment out.
     */
    private void replaceFragment(@NonNull Fragment fragment,
                                 @IdRes int frameId, boolean allowBackstack, String fragmentTag) {
        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(frameId, fragment);
            if (allowBackstack)
                ft.addToBackStack(fragmentTag);
            else
                ft.addToBackStack(null);
            ft.commit();
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }
    /**
     * Keeps the part of a random UUID before its first hyphen, always 8 hex characters, for
     * orderId and for transactionId, e.g. "3f2a9c1e-7b41-..." becomes "3f2a9c1e". It then starts
     * the 3-D Secure check with the current sessionId, amount and currency.
     */
    private void createSessionIds() {

        orderId = UUID.randomUUID().toString();
        orderId = orderId.substring(0, orderId.indexOf('-'));
        transactionId = UUID.randomUUID().toString();
        transactionId = transactionId.substring(0, transactionId.indexOf('-'));
        requestNonce = ValidationUtils.generateRequestId();
        requestGatewaySession(sessionId, amount, currency, requestNonce, userSession.getCode());

    }

    /**
     * Creates a new PaymentMethodsFragment on each call, replacing the stored reference, and shows
     * it as a dialog under a fixed tag.
     */
    private void showPaymentMethods(String amount, String token, String productType, String providerCode,String pincode,
                                    double promoCodeValue,PaymentOptions paymentOptions) {

        paymentMethodsFragment = PaymentMethodsFragment.newInstance(amount,token,productType,providerCode,
                pincode,true,promoCodeValue,paymentOptions,"","","");
        paymentMethodsFragment.show(getSupportFragmentManager(), "show_payment_methods_fragment");
    }

    /**
     * Queues ThreeDsCheckTask with Boolean.FALSE as its last argument; createSessionIds passes the
     * session code as token. Without network it dismisses progress and leaves the generated ids in
     * place.
     */
    private void requestGatewaySession(String sessionId, String amount, String currency, String requestNonce, String token) {
        if (isNetworkConnected()) {
            requestManager.addJobInBackground(new ThreeDsCheckTask(sessionId, amount, currency, requestNonce, token, Boolean.FALSE));
        } else {
            dismissProgress();
            showSnackbar(creditAmountText, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Records the camera choice before the permission check, because requestStoragePermission
     * branches on pendingAction.
     */
    public void onCameraUploadClick() {
        pendingAction = 1;
        requestStoragePermission();
    }

    /**
     * Called from the loan image guide; opens the bottom sheet whose listener methods,
     * onCameraSelected and onGallerySelected, are implemented below.
     */
    @Override
    public void onProceed() {
        ImageSourceBottomSheet.newInstance(true, true).show(getSupportFragmentManager(), "show_image_capture_fragment");
    }

    public void onGalleryUploadClick() {
        pendingAction = 2;
        requestStoragePermission();
    }

    @Override
    public void onCameraSelected() {
        onCameraUploadClick();
    }

    @Override
    public void onGallerySelected() {
        onGalleryUploadClick();
    }

    /**
     * Completes with a null token, which also sets pendingToken to null for later PROCEED or
     * forgot-password payments.
     */
    void retryPayment(){
        completePayment(null,"","");
    }

    /**
     * Shows progress, restores the gateway values saved before a redirect, then pays the first
     * installment, using the selected card title as card id together with the stored password.
     */
    public void completePayment(String token, String authToken,String enrolmentStatus){
        showProgress();
        pendingToken = token;
        // Reads and then removes the values stored before a 3-D Secure redirect, so a second call
        // gets defaults. When nothing was stored, these fields become empty strings, replacing
        // what the activity held, except amount, which keeps its value.
        sessionId = prefs.getString(SESSION_ID, "");
        orderId = prefs.getString(ORDER_ID, "");
        transactionId = prefs.getString(TRANSACTION_ID, "");
        amount = prefs.getString(AMOUNT, amount);
        currency = prefs.getString(CURRENCY, "");

        prefsEditor.remove(SESSION_ID);
        prefsEditor.remove(ORDER_ID);
        prefsEditor.remove(TRANSACTION_ID);
        prefsEditor.remove(AMOUNT);
        prefsEditor.remove(CURRENCY);
        prefsEditor.commit();

        // Needs userSession and loanDetails already set and reads only the first installment; an
        // empty installment list would throw here.
        requestPayment(userSession.getTitle(),password,token,((Installment) loanDetails.getInstallments().get(0)).getInstallmentId());

    }




    /**
     * Runs after a payment method is chosen. authOption 1 asks for the account password through
     * EnterPasswordDialogFragment. Otherwise, while SHOULD_AUTHENTICATE_USER is true and the
     * device has a secure lock screen, the device credential screen is started. In all other cases
     * payment is submitted only when userSession.isRequired() is false.
     */
    @Override
    public void onPasswordEntered(AccountSettings userSession, String amount, String productType) {
         this.userSession = userSession;
        boolean shouldAuthenticate = prefs.getBoolean(SHOULD_AUTHENTICATE_USER, true );
        int authOption = prefs.getInt(USER_SECURITY_OPTION, 0);
        if(authOption == 1) {
            FragmentManager ft = getSupportFragmentManager();
            EnterPasswordDialogFragment fragment = EnterPasswordDialogFragment.newInstance("","",false);
            fragment.show(ft, "enter_acount_password_dialog_fragment");
        } else {
            if(shouldAuthenticate) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                    if(keyguardManager.isKeyguardSecure()) {
                        // Saved before leaving, because onActivityResult reads IS_LOYALTY back
                        // from prefs rather than from userSession.
                        prefsEditor.putString(SELECTED_CARD_ID, userSession.getTitle());
                        prefsEditor.putBoolean(IS_LOYALTY, userSession.isRequired());
                        prefsEditor.commit();
                        Intent authIntent = keyguardManager.createConfirmDeviceCredentialIntent(getString(R.string.password_confirmation), getString(R.string.password_pin_confirmation));
                        startActivityForResult(authIntent, CONFIRM_CREDENTIALS_REQUEST);
                    } else {
                        if(!userSession.isRequired()) {

                            submitPayment();
                        }
                    }
                } else {
                    if(!userSession.isRequired()) {
                        submitPayment();
                    }
                }
            } else {
                if(!userSession.isRequired()) {
                    submitPayment();
                }
            }
        }

    }
    /**
     * Keeps the password for every later LoanPaymentWebJob in this activity.
     */
    @Override
    public void onPasswordSubmitted(String password, Boolean fromForgotPassword) {
        this.password = password;
        // With fromForgotPassword true, payment is requested straight away with the last pendingToken,
        // skipping the challenge step.
        if (!fromForgotPassword) {
            showProgress();
            if (!userSession.isRequired()) {
                submitPayment();
            }
        } else{
            requestPayment(userSession.getTitle(),this.password,pendingToken,((Installment) loanDetails.getInstallments().get(0)).getInstallmentId());
        }
    }

    @Override
    public void onCancel(Boolean fromForgotPassword) {

    }

    @Override
    public void onGuideCancelled() {

    }

    /**
     * Cancelling the 3-D Secure screen sends no payment and shows no message.
     */
    @Override
    public void on3DSecureCancel() {

    }


    /**
     * Payment continues only when the result holds both 3DSecureId and summaryStatus and the
     * status is PROCEED, ignoring case. The id becomes the payment token, and concatenation with
     * "" turns a missing authenticationToken or veResEnrolled into "null". A different status or
     * missing keys show the not-internet-enabled message, and a null result shows the default
     * error; summeryStatus records which case happened.
     */
    @Override
    public void on3DSecureComplete(GatewayMap result) {
        String summeryStatus = null;
        if (result != null) {
            if (result.containsKey("3DSecureId") && result.get("3DSecureId") != null && result.get("summaryStatus") != null
                    && result.containsKey("summaryStatus") && (String) result.get("summaryStatus") != null) {
                if(((String) result.get("summaryStatus")).equalsIgnoreCase("PROCEED")) {
                    completePayment(""+result.get("3DSecureId"),""+result.get("authenticationToken"),""+result.get("veResEnrolled"));
                    summeryStatus = "proceed";
                } else {
                    summeryStatus = "do_not_proceed";
                    showErrorDialog(this, null, getString(R.string.your_card_is_not_internet_enabled),
                            getResources().getString(R.string.ok), null, null, Boolean.FALSE);
                }
            } else {
                summeryStatus = "missing_params";
                showErrorDialog(this, null, getString(R.string.your_card_is_not_internet_enabled),
                        getResources().getString(R.string.ok), null, null, Boolean.FALSE);
            }
        } else {
            summeryStatus = "null_result";
            showErrorDialog(this, null, getString(R.string.default_error_message),
                    getResources().getString(R.string.ok), null, null, Boolean.FALSE);
        }
        try {
            JSONObject parameters = new JSONObject();
            parameters.put("screen", BaseActivity.TAG);
            parameters.put("summeryStatus", summeryStatus);
        } catch (Exception e){}
    }


    /**
     * The result is offered to the gateway first; if it belongs to the 3-D Secure screen, the
     * gateway calls on3DSecureComplete or on3DSecureCancel and this method returns.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean handled = Gateway.handle3DSecureResult(requestCode,resultCode,data,this);
        if(handled) return;

        // A confirmed device credential writes false for SHOULD_AUTHENTICATE_USER and submits
        // unless the saved loyalty flag is true; a cancelled confirmation does nothing.
        if(requestCode == CONFIRM_CREDENTIALS_REQUEST && resultCode == RESULT_OK) {
            prefsEditor.putBoolean(SHOULD_AUTHENTICATE_USER, false);
            if(!prefs.getBoolean(IS_LOYALTY, false)) {
                submitPayment();
            }
        }
        // Request code 1 is the payment result screen opened after a successful payment; on
        // RESULT_OK the ongoing loan details are cleared, RESULT_OK goes back to the caller and
        // this activity closes.
        if(requestCode == 1 && resultCode == RESULT_OK) {
            prefsEditor.putString(INAPP_CREDIT_LOAN_ONGOING_DETAILS, null);
            prefsEditor.commit();
            setResult(RESULT_OK);
            finish();
        }


    }

    /**
     * CHALLENGE_PAYMENT starts the gateway challenge, and PROCEED pays at once with the stored
     * password and pendingToken. The rejected, blacklisted and failure statuses open the blocked
     * screens or an error. Every branch except those first two removes IS_CUSTOM_VALUE_RELOAD and
     * dismisses progress, and only the blacklisted one also closes this screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCheckVerifyTransactionWebJobCompletedEvent(final VerifyTransactionEvent event) {

        if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(CHALLENGE_PAYMENT)) {
            startChallenge();
        }else{
            if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(PROCEED)) {
                requestPayment(userSession.getTitle(),password,pendingToken,((Installment) loanDetails.getInstallments().get(0)).getInstallmentId());
            }else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(PAYMENT_REQUEST_REJECTED)) {
                prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                prefsEditor.commit();
                dismissProgress();
                startActivity(new Intent(this,PaymentsBlockedActivity.class));
            } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
                prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                prefsEditor.commit();
                dismissProgress();
                startActivity(new Intent(this,UserBlockedActivity.class));
                finish();
            } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(FAILURE)) {
                prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                prefsEditor.commit();
                dismissProgress();
                showErrorDialog(this, null, getString(R.string.default_error_message), "Ok", null, null, Boolean.FALSE);
            } else {
                dismissProgress();
                // This fallback needs a non-null message; an empty one shows the default error
                // text.
                showErrorDialog(this, null, !event.getMessage().equalsIgnoreCase("") ? event.getMessage() : getString(R.string.default_error_message), "Ok", null, null, Boolean.FALSE);
                prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                prefsEditor.commit();
            }
        }
    }
    /**
     * Left empty, so the back key neither closes this screen nor reaches super.
     */
    @Override
    public void onBackPressed() {

    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_loan_confirmation);
        LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(receiver, new IntentFilter(NOTIFICATED_RECIEVED));
        submitButton = (CustomFontButton) this.findViewById(R.id.btnSubmit);
        remainingAmountText = (CustomFontTextView) this.findViewById(R.id.tvRemainingAmount);
        utilizedText = (CustomFontTextView) this.findViewById(R.id.tvUtilized);
        dueDateText = (CustomFontTextView) this.findViewById(R.id.tvDueDate);
        totalAmountText = (CustomFontTextView) this.findViewById(R.id.tvTotalAmount);
        creditAmountText = (CustomFontTextView) this.findViewById(R.id.tvCreditAmount);
        // Without extras, loanDetails stays null, amount keeps "100" and the labels keep their
        // layout text.
        if (getIntent().getExtras() != null) {
            loanDetails = (Loan) getIntent().getExtras().getSerializable("DATA");
            showBackButton = getIntent().getExtras().getBoolean("SHOW_BACK_BTN");
            // Submit is enabled only when the first installment is active.
            if (((Installment) loanDetails.getInstallments().get(0)).isActive()) {
                setSubmitEnabled(true);
            } else {
                setSubmitEnabled(false);
            }
            // Locale.ENGLISH keeps the decimal point and digits independent of the device locale,
            // so the principal always shows two decimals such as 10000.00.
            creditAmountText.setText(String.format(getResources().getString(R.string.credit_amount),String.format(Locale.ENGLISH,
                                           getResources().getString(R.string.lkr) +
                                            " %.2f",
                                    loanDetails.getAmount())));

            // The total is principal plus principal times rate, e.g. 10000 at 0.05 shows 10500.00
            // after the R.string.lkr text.
            totalAmountText.setText(getResources().getString(R.string.total_amount) + " " + String.format(String.format(Locale.ENGLISH,
                getResources().getString(R.string.lkr) + " %.2f", (loanDetails.getAmount() + (loanDetails.getAmount() * loanDetails.getInterestRate())))));
            // The due date value is cast to long and formatted as year-month-day by
            // ValidationUtils.formatDate.
            dueDateText.setText(getResources().getString(R.string.payment_day) + " " + ValidationUtils.formatDate((long) loanDetails.getDetails().getDueDate(), "yyyy-MM-dd"));
            double utilizedAmount = loanDetails.getDetails().getTotalUtilizedAmount();
            // A negative utilized total is shown as positive, e.g. -2500 displays LKR 2500.00.
            if(loanDetails.getDetails().getTotalUtilizedAmount() < 0) {
                utilizedAmount = loanDetails.getDetails().getTotalUtilizedAmount() * (-1);
            }
            utilizedText.setText("Total Utilized: " + String.format("LKR %.2f", utilizedAmount));
            remainingAmountText.setText("Total Remaining: " + String.format("LKR %.2f", loanDetails.getDetails().getRemainingAmount()));
            // Same total as displayed, kept as Double text such as "10500.0"; it is handed to the
            // payment methods sheet and the 3-D Secure check.
            amount = ""+(loanDetails.getAmount() + ( loanDetails.getAmount() * loanDetails.getInterestRate()));

        }



        placeholderView = (PlaceHolderView) this.findViewById(R.id.drawerView);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);

        // showBackButton picks between two DrawerMenuFragment.newInstance argument sets; the
        // result goes into container_view.
        if(showBackButton) {
            drawerFragment = DrawerMenuFragment.newInstance(false, false);
        } else {
            drawerFragment = DrawerMenuFragment.newInstance(true, true);
        }
        replaceFragment(drawerFragment,  R.id.container_view, false, "drawer_menu_fragment");
        setupDrawer(placeholderView, drawerLayout);
        hideKeyboardFor(this);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Passes the stored card details token, or null when none is saved, with product
                // and provider code "-7", pin "0000" and a zero promo value.
                String token = prefs.getString(USER_CARD_DETAILS, null);
                showPaymentMethods(amount,token,"-7","-7","0000",0,new PaymentOptions());
                try {
                    JSONObject parameters = new JSONObject();
                    parameters.put("screen", BaseActivity.TAG);
                } catch (Exception ex) {}
            }
        });





    }


    /**
     * Subscribed without a thread mode, so it may run on the posting thread; runOnUiThread moves
     * the progress dismissal onto the UI thread.
     */
    @Subscribe
    public void onGetLoanTermsAndConditionsListWebJobCompletedEvent(final TitleGroups event) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                event.getTitle().equalsIgnoreCase(SUCCESS);
            }
        });
    }


    /**
     * Registering here and unregistering in onStop means events posted while the activity is
     * stopped never reach it.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
            // registration failures are ignored
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Unregisters the receiver added in onCreate before super.onDestroy runs.
     */
    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }


    /**
     * Counts stored notifications by splitting on newline, space, newline: an empty string gives
     * 0, and a non-empty string without the separator counts as 1. The drawer item at
     * NOTIFICATION_ITEM_POSITION is then replaced with one that shows the new count.
     */
    @Override
    public void onNotificationReceived() {
        String prefsNotifications = prefs.getString("in_app_notifications", "");
        int count = 0;
        if(prefsNotifications.length() > 0) {
            String[] prefsList = prefsNotifications.split("\n \n");
            count = prefsList.length;
        }
        if(placeholderView != null) {
            placeholderView.removeView(NOTIFICATION_ITEM_POSITION);
            placeholderView.addView(NOTIFICATION_ITEM_POSITION, new DrawerNotificationItem(this,8,this ,count));
        }
    }
}
