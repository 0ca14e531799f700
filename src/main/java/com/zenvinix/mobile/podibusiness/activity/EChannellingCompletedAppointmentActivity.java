/*
 * Shows a finished appointment with doctor and hospital thumbs-up/down reactions and a side
 * drawer, and runs a staged card payment from it. Payment steps queue background jobs through
 * requestManager, and result events delivered by EventBus on the main thread choose the next step:
 * payment challenge, gateway session update, transaction ids, 3-D Secure check, then the final
 * payment job. Card choice enters through onPasswordEntered, so it must run before any payment
 * handler. Fields such as selectedCard, sessionToken, sessionId, orderId and transactionId carry
 * state between steps, and prefs hold the ids across the 3-D Secure activity.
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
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
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.data.CreatePaymentGatewaySessionEvent;
import com.zenvinix.mobile.podibusiness.data.GatewayItemHolder;
import com.zenvinix.mobile.podibusiness.data.KeyLabel;
import com.zenvinix.mobile.podibusiness.data.TokenName;
import com.zenvinix.mobile.podibusiness.data.VerifyTransactionEvent;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.dialogs.EnterPasswordDialogFragment;
import com.zenvinix.mobile.podibusiness.dialogs.ImageSourceBottomSheet;
import com.zenvinix.mobile.podibusiness.dialogs.LoanImageGuideDialog;
import com.zenvinix.mobile.podibusiness.dialogs.PaymentMethodsFragment;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.interfaces.PrimaryActionListener;
import com.zenvinix.mobile.podibusiness.interfaces.SecondaryActionListener;
import com.zenvinix.mobile.podibusiness.model.AccountSettings;
import com.zenvinix.mobile.podibusiness.model.Address;
import com.zenvinix.mobile.podibusiness.model.Loan;
import com.zenvinix.mobile.podibusiness.model.ValueHolder;
import com.zenvinix.mobile.podibusiness.util.AppConstants;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.PermissionUtils;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import inapp.notification.banner.NotificationHelper;

import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Implements the drawer, image-source, payment-password, 3-D Secure, image-guide and
 * password-dialog callbacks so the fragments and gateway screens it opens can report back here;
 * some of these callbacks have empty bodies and so do nothing.
 */
public class EChannellingCompletedAppointmentActivity extends BaseActivity implements DrawerMenuFragment.DrawerMenuListener, BaseActivity.DrawerListener,
        ImageSourceBottomSheet.OnImageSourceSelectedListener, PaymentMethodsFragment.EnterPasswordListener, Gateway3DSecureCallback,
        LoanImageGuideDialog.LoanGuideListener, EnterPasswordDialogFragment.PasswordDialogListener {

    /**
     * Appointment text views; amountText also serves as the anchor view for snackbars and for the
     * in-app notification banner.
     */
    private CustomFontTextView doctorNameText, hospitalNameText, appointmentNumberText, dateTimeText, patientNameText, contactText, amountText;
    /**
     * The drawables on these four views are set only by updateReactionIcons, from
     * doctorThumbsState and hospitalThumbsState.
     */
    private AppCompatImageView hospitalThumbsUpView, hospitalThumbsDownView, doctorThumbsUpView, doctorThumbsDownView;

    /**
     * Drawer item list; onNotificationReceived swaps the item at DRAWER_NOTIFICATION_POSITION to
     * refresh the unread count.
     */
    private PlaceHolderView drawerView;
    private DrawerMenuFragment drawerMenuFragment;
    /**
     * Opened from the right edge by onMenuClicked.
     */
    private DrawerLayout drawerLayout;
    /**
     * Builder and dialog from the most recent showConfirmDialog call; each call replaces both.
     */
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog alertDialog;

    /**
     * Card chosen in onPasswordEntered; later steps read its title as the account value, its code
     * as the card brand and isRequired to decide whether a payment session starts. A payment event
     * reaching this screen before it is set would throw a NullPointerException.
     */
    private AccountSettings selectedCard;
    /**
     * Supplies the amount and interest rate for startPaymentSession, and the first installment's
     * id for every payment job.
     */
    private Loan paymentInfo;

    /**
     * Holds the password entered in onPasswordSubmitted, which is sent with each payment
     * request.
     */
    private String sessionToken = "";
    /**
     * 1 means camera and 2 means gallery; requestImagePermissions treats any value other than 1 as
     * gallery.
     */
    private int pickerMode = 0;

    /**
     * Set from a successful CreatePaymentGatewaySessionEvent and reloaded from prefs in
     * proceedWithCard.
     */
    private String sessionId = "";
    /**
     * orderId and transactionId hold the first hyphen-separated group of a random UUID, written in
     * generateTransactionIds.
     */
    private String orderId = "";
    private String transactionId = "";
    /**
     * Sent to the 3-D Secure check; on3DSecureComplete and onD3SWebJobCompletedEvent pass a
     * request id on to proceedWithCard, which stores it as selectedCardId.
     */
    private String requestId = "";
    /**
     * Defaults used until proceedWithCard overwrites currency and amount from prefs, where a
     * missing key yields an empty string.
     */
    private String currency = "LKR";
    private String selectedCardId = "";
    private String amount = "100";
    /**
     * 0 means no reaction, 1 thumbs up, 2 thumbs down; updateReactionIcons draws any other value
     * like 0.
     */
    private int doctorThumbsState = 0;
    private int hospitalThumbsState = 0;

    /**
     * Registered in onCreate for NOTIFICATED_RECIEVED local broadcasts and unregistered in
     * onDestroy. It shows a blue banner anchored to amountText whose text is the ValueHolder's
     * value or the Address's street from the "push_intent_data" extra; a missing extra or any
     * other payload type shows nothing.
     */
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The push type is read and dropped, so it has no effect on what is shown.
            intent.getIntExtra(PaymasterConstants.PUSH_TYPE, 0);
            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {
                if (intent.getSerializableExtra("push_intent_data") instanceof ValueHolder) {
                    ValueHolder valueHolder = (ValueHolder) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    // The banner is recoloured through the shared instance after showNotification
                    // and before show() displays it.
                    NotificationHelper.showNotification(amountText, EChannellingCompletedAppointmentActivity.this, NotificationHelper.DEFAULT_TYPE,
                            valueHolder.getValue(), NotificationHelper.DEFAULT_DURATION);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.color_blue));
                    NotificationHelper.getInstance().show();
                } else if (intent.getSerializableExtra("push_intent_data") instanceof Address) {
                    Address address = (Address) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    NotificationHelper.showNotification(amountText, EChannellingCompletedAppointmentActivity.this, NotificationHelper.DEFAULT_TYPE,
                            address.getStreet(), NotificationHelper.DEFAULT_DURATION);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.color_blue));
                    NotificationHelper.getInstance().show();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_echannelling_completed_appointment);

        // Registered here rather than in onStart so banners keep arriving while the screen is
        // stopped, until onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter(PaymasterConstants.NOTIFICATED_RECIEVED));
        doctorNameText = findViewById(R.id.tvDoctorName);
        hospitalNameText = findViewById(R.id.tvHospitalName);
        appointmentNumberText = findViewById(R.id.tvAppointmentNumber);
        dateTimeText = findViewById(R.id.tvDateTime);
        patientNameText = findViewById(R.id.tvPatientName);
        contactText = findViewById(R.id.tvContact);
        amountText = findViewById(R.id.tvAmount);

        hospitalThumbsUpView = findViewById(R.id.ivHospitalThumbsUp);
        doctorThumbsUpView = findViewById(R.id.ivDoctorThumbsUp);
        hospitalThumbsDownView = findViewById(R.id.ivHospitalThumbsDown);
        doctorThumbsDownView = findViewById(R.id.ivDoctorThumbsDown);

        // Each tap sets the state outright rather than toggling it, so tapping thumbs up twice
        // keeps it selected and thumbs down switches it to state 2.
        hospitalThumbsUpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hospitalThumbsState = 1;
                updateReactionIcons();
            }
        });

        hospitalThumbsDownView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hospitalThumbsState = 2;
                updateReactionIcons();
            }
        });

        doctorThumbsUpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doctorThumbsState = 1;
                updateReactionIcons();
            }
        });

        doctorThumbsDownView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doctorThumbsState = 2;
                updateReactionIcons();
            }
        });

        // Placeholder appointment details
        doctorNameText.setText("Doctor Name");
        hospitalNameText.setText("Hospital Name");
        appointmentNumberText.setText("#123123123");
        dateTimeText.setText("02/02/2020 3.30PM");
        // The patient and contact labels are built as the resource label, ": ", then the value.
        patientNameText.setText(getResources().getString(R.string.patient_name) + ": " + "Patient Name");
        contactText.setText(getResources().getString(R.string.contact_number) + ": " + "0777777777");
        amountText.setText(getResources().getString(R.string.amount) + ": " + getResources().getString(R.string.lkr) + " " + "1000");

        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        // replaceFragment puts the drawer menu in container_view; since addToBackstack is false
        // the transaction still enters the back stack, under a null name.
        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false);
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");

        setupDrawer(drawerView, drawerLayout);
        hideKeyboardFor(this);

        // Both states are still 0 here, so all four icons start deselected.
        updateReactionIcons();
    }

    /**
     * Routes the challenge verification result by case-insensitive status: CHALLENGE_PAYMENT opens
     * a gateway session, PROCEED pays at once without 3-D Secure, PAYMENT_REQUEST_REJECTED opens
     * PaymentsBlockedActivity with this screen left open, blacklisting opens UserBlockedActivity
     * and finishes, and FAILURE or anything else, including a null status, shows an error. Every
     * branch other than the first two drops IS_CUSTOM_VALUE_RELOAD.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCheckVerifyTransactionWebJobCompletedEvent(VerifyTransactionEvent event) {
        if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(PaymasterConstants.CHALLENGE_PAYMENT)) {
            submitChallengePayment();
        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(PaymasterConstants.PROCEED)) {
            // selectedCardId is whatever proceedWithCard last stored, or "" when no 3-D Secure
            // step has run yet.
            submitPaymentRequest(selectedCard.getTitle(), sessionToken, selectedCardId, paymentInfo.getInstallments().get(0).getInstallmentId());
        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(PaymasterConstants.PAYMENT_REQUEST_REJECTED)) {
            // commit writes synchronously, so the flag is gone before the next screen starts.
            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.commit();
            dismissProgress();
            Intent intent = new Intent(this, PaymentsBlockedActivity.class);
            startActivity(intent);
        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.commit();
            dismissProgress();
            Intent intent = new Intent(this, UserBlockedActivity.class);
            startActivity(intent);
            finish();
        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(PaymasterConstants.FAILURE)) {
            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.commit();
            dismissProgress();
            showErrorDialog(this, null,
                    getString(R.string.default_error_message), "Ok", null, null, false);
        } else {
            dismissProgress();
            // An empty message falls back to the default error text; getMessage must be non-null
            // here because it is dereferenced.
            if (!event.getMessage().equalsIgnoreCase("")) {
                showErrorDialog(this, null,
                        event.getMessage(), "Ok", null, null, false);
            } else {
                showErrorDialog(this, null,
                        getString(R.string.default_error_message), "Ok", null, null, false);
            }
            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.commit();
        }
    }

    /**
     * Handles the gateway session result. On SUCCESS it stores the session id and queues
     * SessionUpdateJob with the card title and code; blacklisting leaves for UserBlockedActivity,
     * TEMPORARILY_UNAVAILABLE opens maintenance, and anything else shows a transaction failure
     * dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreatePaymentGatewaySessionWebJobCompletedEvent(CreatePaymentGatewaySessionEvent event) {
        if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            sessionId = event.getSessionId();
            // Progress stays visible here; onUpdateMPGSessionWebJobCompletedEvent dismisses it
            // when the update result arrives.
            requestManager.addJobInBackground(new SessionUpdateJob(sessionId, selectedCard.getTitle(), selectedCard.getCode()));
        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
            dismissProgress();
            Intent intent = new Intent(this, UserBlockedActivity.class);
            startActivity(intent);
            finish();
        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
            dismissProgress();
            openMaintenance();
        } else {
            dismissProgress();
            // Both listener callbacks are empty, so the dialog's buttons only close it.
            showErrorDialog(this, null, getString(R.string.transaction_failed_error), "Ok", null,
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
     * Handles the 3-D Secure check. On SUCCESS it reads the GatewayMap and, by enrolment status,
     * hands off to the gateway's 3-D Secure screen, pays directly, or retries; ERROR asks the user
     * to try again, and any other name shows a transaction failure dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onD3SWebJobCompletedEvent(GatewayItemHolder event) {
        if (event.getName() != null && event.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            dismissProgress();
            GatewayMap response = event.getGatewayValue();
            String threeDSecureStatus = null;
            String htmlBodyContent = null;
            String authenticationToken = null;
            String gatewayRecommendation = null;

            // summaryStatus wins over veResEnrolled: a map holding summaryStatus "CARD_ENROLLED"
            // and veResEnrolled "N" yields "CARD_ENROLLED"; with neither key the status stays
            // null.
            if (response.containsKey("3DSecure.summaryStatus")) {
                threeDSecureStatus = (String) response.get("3DSecure.summaryStatus");
            } else if (response.containsKey("3DSecure.veResEnrolled")) {
                threeDSecureStatus = (String) response.get("3DSecure.veResEnrolled");
            }

            if (response.containsKey("3DSecure.authenticationRedirect.simple.htmlBodyContent")) {
                htmlBodyContent = (String) response.get("3DSecure.authenticationRedirect.simple.htmlBodyContent");
            }

            if (response.containsKey("3DSecure.xid")) {
                authenticationToken = (String) response.get("3DSecure.xid");
            }

            if (response.containsKey("response.gatewayRecommendation")) {
                gatewayRecommendation = (String) response.get("response.gatewayRecommendation");
            }

            // The ids are persisted with a synchronous commit before the gateway screen opens,
            // because proceedWithCard reads them back from prefs once the 3-D Secure result
            // returns.
            if ("Y".equalsIgnoreCase(threeDSecureStatus) || "CARD_ENROLLED".equalsIgnoreCase(threeDSecureStatus)) {
                prefsEditor.putString(PaymasterConstants.SESSION_ID, sessionId);
                prefsEditor.putString(PaymasterConstants.ORDER_ID, orderId);
                prefsEditor.putString(PaymasterConstants.TRANSACTION_ID, transactionId);
                prefsEditor.putString(PaymasterConstants.AMOUNT, amount);
                prefsEditor.putString(PaymasterConstants.CURRENCY, currency);
                prefsEditor.commit();

                // The outcome returns through onActivityResult, where Gateway.handle3DSecureResult
                // routes it to on3DSecureComplete or on3DSecureCancel.
                Gateway.start3DSecureActivity(this, htmlBodyContent, "Card Verification");
            } else if ("CARD_NOT_ENROLLED".equalsIgnoreCase(threeDSecureStatus)
                    || "AUTHENTICATION_NOT_AVAILABLE".equalsIgnoreCase(threeDSecureStatus)) {
                // Cards outside 3-D Secure skip the challenge screen and go straight to the
                // payment job with the current requestId.
                proceedWithCard(requestId, "", "");
            } else {
                // Any other status, null included, goes to retryOrderPayment.
                retryOrderPayment();
            }
        } else if (event.getName() != null && event.getName().equalsIgnoreCase(PaymasterConstants.ERROR)) {
            dismissProgress();
            showErrorDialog(this, null, getString(R.string.sorry_please_try_again), "Ok", null, null, true);
        } else {
            dismissProgress();
            showErrorDialog(this, null, getString(R.string.transaction_failed_error), "Ok", null,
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

    @Override
    protected void onDestroy() {
        // Unregistering before super keeps the receiver from outliving the activity it references.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        super.onDestroy();
    }

    /**
     * Handles the final payment result after a 2000 ms delay on the main looper. On SUCCESS it
     * opens LoanInstallmentPaymentResultActivity with request code 1, which onActivityResult
     * matches to finish this screen; otherwise it shows the returned value as the error, or the
     * default text when that value is empty.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoanPayLoanInstalmentByCardWebJobCompletedEvent(KeyLabel keyLabel) {
        // The delayed runnable is not kept or cancelled, so it still runs if the screen stops
        // within the 2000 ms.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                // keyLabel is captured from the enclosing parameter; it is effectively final,
                // which the anonymous class requires.
                if (keyLabel.getLabel() != null && keyLabel.getLabel().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                    Intent intent = new Intent(EChannellingCompletedAppointmentActivity.this, LoanInstallmentPaymentResultActivity.class);
                    intent.putExtra("SUCCESS", true);
                    intent.putExtra("AMOUNT", amount);
                    intent.putExtra("PRODUCT_TYPE", "-7");
                    startActivityForResult(intent, 1);
                } else {
                    // getValue must be non-null here since its length is read.
                    if (keyLabel.getValue().length() > 0) {
                        showErrorDialog(EChannellingCompletedAppointmentActivity.this, null, keyLabel.getValue(), "Ok", null, null, false);
                    } else {
                        showErrorDialog(EChannellingCompletedAppointmentActivity.this, null, getString(R.string.default_error_message), "Ok", null, null, false);
                    }
                }
            }
        }, 2000);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // A failed registration is swallowed; EventBus throws, for example, when this
            // subscriber is already registered.
            EventBus.getDefault().register(this);
        } catch (Throwable throwable) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // While stopped, for instance behind the device-credential or 3-D Secure screens, this
        // activity receives no EventBus events; these non-sticky subscriptions do not replay them
        // later.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on the main thread, as its progress and dialog calls need. getName() must be non-null.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateMPGSessionWebJobCompletedEvent(TokenName tokenName) {
        // Progress is dismissed first; on SUCCESS generateTransactionIds queues the 3-D Secure
        // check, otherwise the default error is shown.
        dismissProgress();
        if (tokenName.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            generateTransactionIds();
        } else {
            showErrorDialog(this, null, getString(R.string.default_error_message), "Ok", null, null, false);
        }
    }

    /**
     * Receives the gateway's 3-D Secure result. Only a response carrying both 3DSecureId and
     * summaryStatus with summaryStatus "PROCEED" continues to proceedWithCard; a non-PROCEED
     * status or missing fields report that the card is not internet enabled, and a null response
     * shows the default error.
     */
    @Override
    public void on3DSecureComplete(GatewayMap response) {
        String summaryStatus;
        if (response != null) {
            // Both containsKey and get are checked, so a key present with a null value counts as
            // missing.
            if (response.containsKey("3DSecureId") && response.get("3DSecureId") != null && response.get("summaryStatus") != null
                    && response.containsKey("summaryStatus")) {
                // The "" + value concatenation turns a missing authenticationToken or
                // veResEnrolled into the text "null".
                if (((String) response.get("summaryStatus")).equalsIgnoreCase("PROCEED")) {
                    proceedWithCard("" + response.get("3DSecureId"), "" + response.get("authenticationToken"),
                            "" + response.get("veResEnrolled"));
                    // Each branch records a short label of its outcome for the status payload
                    // below.
                    summaryStatus = "proceed";
                } else {
                    showErrorDialog(this, null, getString(R.string.your_card_is_not_internet_enabled),
                            getResources().getString(R.string.ok), null, null, false);
                    summaryStatus = "do_not_proceed";
                }
            } else {
                showErrorDialog(this, null, getString(R.string.your_card_is_not_internet_enabled),
                        getResources().getString(R.string.ok), null, null, false);
                summaryStatus = "missing_params";
            }
        } else {
            showErrorDialog(this, null, getString(R.string.default_error_message),
                    getResources().getString(R.string.ok), null, null, false);
            summaryStatus = "null_result";
        }
        // Status payload for this screen; it is built but not sent anywhere.
        try {
            // JSONException from put is swallowed along with any other exception.
            JSONObject statusObject = new JSONObject();
            statusObject.put("screen", BaseActivity.TAG);
            statusObject.put("summeryStatus", summaryStatus);
        } catch (Exception e) {
        }
    }

    /**
     * The drawer's back action finishes the screen, unlike the hardware back button, which does
     * nothing here.
     */
    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onMenuClicked() {
        // Gravity.RIGHT, so the drawer must be attached to the right edge in the layout.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * Empty, so a close request from the drawer is ignored here.
     */
    @Override
    public void closeDrawer(boolean animate) {

    }

    // Back navigation is disabled on this screen.
    @Override
    public void onBackPressed() {

    }

    /**
     * Counts stored notifications by splitting the "in_app_notifications" string on "\n \n", then
     * replaces the drawer's notification item with one showing that count.
     */
    @Override
    public void onNotificationReceived() {
        String notificationString = prefs.getString("in_app_notifications", "");
        int notifcationCount = 0;
        // The length check is needed because splitting an empty string yields one empty element,
        // which would count as 1. Example: "a\n \nb\n \nc" gives 3, and "a\n \n" gives 1 since
        // trailing empty strings are dropped.
        if (notificationString.length() > 0) {
            String[] notificationSet = notificationString.split("\n \n");
            notifcationCount = notificationSet.length;
        } else {
            notifcationCount = 0;
        }

        // The item at the fixed drawer position is removed and re-added so the count shown is
        // fresh.
        if (drawerView != null) {
            drawerView.removeView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION,
                    new DrawerNotificationItem(this, 8, this, notifcationCount));
        }
    }

    /**
     * From the image guide dialog: opens the image-source sheet, whose choices return through
     * onGallerySelected and onCameraSelected.
     */
    @Override
    public void onProceed() {
        ImageSourceBottomSheet imageSourceFragment = ImageSourceBottomSheet.newInstance(true, true);
        imageSourceFragment.show(getSupportFragmentManager(),
                "show_image_capture_fragment");
    }

    @Override
    public void onGallerySelected() {
        selectGalleryMode();
    }

    @Override
    public void onCameraSelected() {
        selectCameraMode();
    }

    /**
     * Empty, so cancelling 3-D Secure ends the payment with no further step and no message.
     */
    @Override
    public void on3DSecureCancel() {

    }

    /**
     * Empty, so cancelling the password dialog leaves the payment where it was.
     */
    @Override
    public void onCancel(Boolean fromForgotPassword) {

    }

    /**
     * Builds fresh order and transaction ids and a request id, then queues the 3-D Secure check
     * for the current gateway session and card brand.
     */
    private void generateTransactionIds() {
        orderId = UUID.randomUUID().toString();
        // Keeps the text before the first hyphen of a UUID, always 8 hex characters;
        // "3f2a9c1e-4b7d-..." becomes "3f2a9c1e".
        orderId = orderId.substring(0, orderId.indexOf('-'));
        transactionId = UUID.randomUUID().toString();
        transactionId = transactionId.substring(0, transactionId.indexOf('-'));
        // requestId is later passed on as the card id when 3-D Secure is skipped.
        requestId = ValidationUtils.generateRequestId();
        sendPaymentRequest(sessionId, amount, currency, requestId, selectedCard.getCode());
    }

    /**
     * Camera capture uses request code 17 and the gallery chooser 18.
     */
    private void launchCameraIntent() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, 17);
    }

    /**
     * Stores the password as sessionToken for later payment jobs. On the normal path it shows
     * progress and starts the payment session unless the card isRequired; from the forgot-password
     * path it submits the payment job at once with the current selectedCardId.
     */
    @Override
    public void onPasswordSubmitted(String password, Boolean fromForgotPassword) {
        sessionToken = password;
        // fromForgotPassword is a Boolean unboxed here, so null would throw a
        // NullPointerException.
        if (!fromForgotPassword) {
            showProgress();
            if (!selectedCard.isRequired()) {
                startPaymentSession();
            }
        } else {
            submitPaymentRequest(selectedCard.getTitle(), sessionToken, selectedCardId, paymentInfo.getInstallments().get(0).getInstallmentId());
        }
    }

    /**
     * Picks how the user confirms a chosen card. USER_SECURITY_OPTION 1 opens the app password
     * dialog, whose answer lands in onPasswordSubmitted. Otherwise, when SHOULD_AUTHENTICATE_USER
     * holds (default true) on Lollipop or later with a secure keyguard, it asks for the device
     * credential. In every remaining case isRequired cards stop here and other cards start the
     * payment session directly.
     */
    @Override
    public void onPasswordEntered(AccountSettings accountSettings, String title, String code) {
        selectedCard = accountSettings;
        boolean shouldAuthenticate = prefs.getBoolean(PaymasterConstants.SHOULD_AUTHENTICATE_USER, true);
        // The app password option takes precedence over the device credential check and
        // SHOULD_AUTHENTICATE_USER.
        if (prefs.getInt(PaymasterConstants.USER_SECURITY_OPTION, 0) == 1) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            EnterPasswordDialogFragment.newInstance("", "", false).show(fragmentManager,
                    "enter_acount_password_dialog_fragment");
        } else {
            if (shouldAuthenticate) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    KeyguardManager keyguardManager = (KeyguardManager) getSystemService
                            (Context.KEYGUARD_SERVICE);
                    if (keyguardManager.isKeyguardSecure()) {
                        // The card title and isRequired flag are committed to prefs because the
                        // credential result is handled in onActivityResult, which reads IS_LOYALTY
                        // back from prefs.
                        prefsEditor.putString(PaymasterConstants.SELECTED_CARD_ID, accountSettings.getTitle());
                        prefsEditor.putBoolean(PaymasterConstants.IS_LOYALTY, accountSettings.isRequired());
                        prefsEditor.commit();
                        Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(getString(R.string.password_confirmation),
                                getString(R.string.password_pin_confirmation));
                        startActivityForResult(intent, AppConstants.REQUEST_CODE_CONFIRM_CREDENTIALS);
                    } else {
                        // Without a secure lock screen no confirmation is possible, so the card is
                        // processed as if authentication were off.
                        if (accountSettings.isRequired()) {
                            return;
                        } else {
                            startPaymentSession();
                        }
                    }
                } else {
                    if (accountSettings.isRequired()) {
                        return;
                    } else {
                        startPaymentSession();
                    }
                }
            } else {
                if (accountSettings.isRequired()) {
                    return;
                } else {
                    startPaymentSession();
                }
            }
        }
    }

    /**
     * Queues the payment challenge with the amount plus interest and the card title; the rate acts
     * as a fraction, so an amount of 1000 with rate 0.05 sends 1000 + 0.05 * 1000 = 1050. Offline,
     * it shows a snackbar only.
     */
    private void startPaymentSession() {
        if (isNetworkConnected()) {
            // The numeric sum is turned into text by "" + concatenation, so its format follows the
            // types of Loan's getters.
            requestManager.addJobInBackground(new PaymentChallengeTask("" + (paymentInfo.getAmount() + (paymentInfo.getInterestRate() * paymentInfo.getAmount())), selectedCard.getTitle()));
            showProgress();
        } else {
            showSnackbar(amountText, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Queues ThreeDsCheckTask with its five arguments in the order given, plus false.
     */
    private void sendPaymentRequest(String webToken, String sessionId, String amount, String requestIdUrn, String brand) {
        if (isNetworkConnected()) {
            requestManager.addJobInBackground(new ThreeDsCheckTask(webToken, sessionId, amount, requestIdUrn, brand, false));
        } else {
            // Progress is dismissed offline because the caller may have left it showing.
            dismissProgress();
            showSnackbar(amountText, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Camera mode needs both storage and camera permissions in requestImagePermissions.
     */
    public void selectCameraMode() {
        pickerMode = 1;
        requestImagePermissions();
    }

    /**
     * Gallery mode needs only the storage permission.
     */
    public void selectGalleryMode() {
        pickerMode = 2;
        requestImagePermissions();
    }

    /**
     * Empty, so closing the image guide does nothing.
     */
    @Override
    public void onGuideCancelled() {

    }

    /**
     * Swaps the fragment in viewId and always adds the transaction to the back stack, named by tag
     * only when addToBackstack is true.
     */
    private void replaceFragment(Fragment fragment, int viewId,
                                 boolean addToBackstack, String tag) {
        // Any exception during the transaction, such as committing after state is saved, is
        // printed and ignored, leaving the old fragment in place.
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(viewId, fragment);
            if (addToBackstack) {
                transaction.addToBackStack(tag);
            } else {
                // Passing null still pushes an unnamed back stack entry.
                transaction.addToBackStack(null);
            }
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws each reaction pair so at most one icon per pair is selected: state 1 selects thumbs
     * up, state 2 selects thumbs down, and any other value deselects both.
     */
    private void updateReactionIcons() {
        if (doctorThumbsState == 1) {
            doctorThumbsUpView.setImageDrawable(getResources().getDrawable(R.drawable.thumbs_up_selected));
            doctorThumbsDownView.setImageDrawable(getResources().getDrawable(R.drawable.dislike_deselected));
        } else if (doctorThumbsState == 2) {
            doctorThumbsUpView.setImageDrawable(getResources().getDrawable(R.drawable.thumbs_up_deselected));
            doctorThumbsDownView.setImageDrawable(getResources().getDrawable(R.drawable.dislike_selected));
        } else {
            doctorThumbsUpView.setImageDrawable(getResources().getDrawable(R.drawable.thumbs_up_deselected));
            doctorThumbsDownView.setImageDrawable(getResources().getDrawable(R.drawable.dislike_deselected));
        }

        if (hospitalThumbsState == 1) {
            hospitalThumbsUpView.setImageDrawable(getResources().getDrawable(R.drawable.thumbs_up_selected));
            hospitalThumbsDownView.setImageDrawable(getResources().getDrawable(R.drawable.dislike_deselected));
        } else if (hospitalThumbsState == 2) {
            hospitalThumbsUpView.setImageDrawable(getResources().getDrawable(R.drawable.thumbs_up_deselected));
            hospitalThumbsDownView.setImageDrawable(getResources().getDrawable(R.drawable.dislike_selected));
        } else {
            hospitalThumbsUpView.setImageDrawable(getResources().getDrawable(R.drawable.thumbs_up_deselected));
            hospitalThumbsDownView.setImageDrawable(getResources().getDrawable(R.drawable.dislike_deselected));
        }
    }

    /**
     * Shows a dialog that cannot be dismissed by back or outside taps. The positive button,
     * labelled p1, calls listener.onSecondary, and the cancel button calls listener.onPrimary;
     * listener must be non-null.
     */
    protected void showConfirmDialog(Context context, String title, String message,
                                     String p1, PrimaryActionListener listener) {
        dialogBuilder =
                new AlertDialog.Builder(context);
        if (title != null)
            dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message);
        dialogBuilder.setCancelable(false);
        // onSecondary runs before the dialog is cancelled.
        dialogBuilder.setPositiveButton(p1, new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onSecondary();
                        dialog.cancel();
                    }
                });
        // Here the order is reversed: the dialog is cancelled before onPrimary runs.
        dialogBuilder.setNegativeButton(getString(R.string.cancel), new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        listener.onPrimary();
                    }
                });
        alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Lets the user pick any image type from apps that handle ACTION_GET_CONTENT, through a
     * chooser.
     */
    private void openGalleryPicker() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select File"), 18);
    }

    /**
     * Passes null as the request id, which proceedWithCard stores as selectedCardId and passes as
     * the third argument of the payment job.
     */
    void retryOrderPayment() {
        proceedWithCard(null, "", "");
    }

    /**
     * Restores the ids saved before 3-D Secure, clears them from prefs and submits the payment job
     * with the card title, password, request id and first installment id.
     */
    public void proceedWithCard(String requestId, String orderId, String currency) {
        showProgress();
        selectedCardId = requestId;
        // "this." is needed where parameters shadow fields, as they do for orderId and currency; a
        // missing key restores an empty string.
        this.sessionId = prefs.getString(PaymasterConstants.SESSION_ID, "");
        this.orderId = prefs.getString(PaymasterConstants.ORDER_ID, "");
        this.transactionId = prefs.getString(PaymasterConstants.TRANSACTION_ID, "");
        this.amount = prefs.getString(PaymasterConstants.AMOUNT, "");
        this.currency = prefs.getString(PaymasterConstants.CURRENCY, "");

        // The saved ids are removed so a later payment cannot pick up these values.
        prefsEditor.remove(PaymasterConstants.SESSION_ID);
        prefsEditor.remove(PaymasterConstants.ORDER_ID);
        prefsEditor.remove(PaymasterConstants.TRANSACTION_ID);
        prefsEditor.remove(PaymasterConstants.AMOUNT);
        prefsEditor.remove(PaymasterConstants.CURRENCY);
        prefsEditor.commit();
        // paymentInfo must have at least one installment, or get(0) throws.
        submitPaymentRequest(selectedCard.getTitle(), sessionToken, requestId, paymentInfo.getInstallments().get(0).getInstallmentId());
    }

    /**
     * Dispatches returning screens: the gateway's 3-D Secure result first, then device-credential
     * confirmation, then the payment result screen with request code 1.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // handle3DSecureResult returns true when it consumed the result and called
        // on3DSecureComplete or on3DSecureCancel, so nothing below runs for it.
        if (Gateway.handle3DSecureResult(requestCode, resultCode, data, this)) {
            return;
        }
        // After a confirmed device credential, SHOULD_AUTHENTICATE_USER is set to false on the
        // shared editor and non-loyalty cards start the payment session; the loyalty flag comes
        // from what onPasswordEntered committed.
        if (requestCode == AppConstants.REQUEST_CODE_CONFIRM_CREDENTIALS && resultCode == RESULT_OK) {
            prefsEditor.putBoolean(PaymasterConstants.SHOULD_AUTHENTICATE_USER, false);
            boolean isLoyaltyCard = prefs.getBoolean(PaymasterConstants.IS_LOYALTY, false);
            if (!isLoyaltyCard) {
                startPaymentSession();
            }
        }
        // A successful return from the result screen clears the ongoing loan details, passes
        // RESULT_OK back to this screen's caller and closes it.
        if(requestCode == 1 && resultCode == RESULT_OK) {
            prefsEditor.putString(PaymasterConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS, null);
            prefsEditor.commit();
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Starts the gateway session path with the card code; progress is shown after the job is
     * queued. Offline, only a snackbar appears.
     */
    private void submitChallengePayment() {
        if (isNetworkConnected()) {
            requestManager.addJobInBackground(new MpgSessionRequest(selectedCard.getCode()));
            showProgress();
        } else {
            showSnackbar(amountText, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Queues the final payment job with account, password, card or request id and installment id,
     * the installment id converted to text.
     */
    private void submitPaymentRequest(String accountNumber, String password, String loanCheckoutAmount, int selectedInstalmentId) {
        // runOnUiThread runs the body at once on the main thread and posts it there otherwise, so
        // the snackbar and progress calls always run on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isNetworkConnected()) {
                    requestManager.addJobInBackground(new LoanPaymentWebJob(accountNumber, password, loanCheckoutAmount, "" + selectedInstalmentId));
                } else {
                    dismissProgress();
                    showSnackbar(amountText, getString(R.string.no_internet_connetion));
                }
            }
        });
    }

    /**
     * Checks and requests the permissions the current picker mode needs, then opens the camera or
     * gallery.
     */
    private void requestImagePermissions() {
        if (pickerMode == 1) {
            // Camera mode needs both permissions; the system prompt requests them together with
            // code 9.
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA};
            // Below Android M permissions are granted at install, so the picker opens without
            // asking.
            if (PermissionUtils.hasPermissions(this, permissions) ||
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                launchCameraIntent();
            } else {
                // shouldShowRequestPermissionRationale is true after a denial without "don't ask
                // again"; then the dialog offers the settings screen instead of a prompt.
                if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) ||
                        shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    String cameraPermission = "", storagePermission = "";
                    if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                        cameraPermission = "1";
                    } else {
                        cameraPermission = "0";
                    }
                    if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        storagePermission = "1";
                    } else {
                        storagePermission = "0";
                    }
                    // When a rationale should be shown, the dialog's button leads to
                    // openAppSettings. Otherwise the system prompt is shown with request code
                    // 9 for camera or 10 for gallery.
                    showConfirmDialog(this, getString(R.string.permission_required),
                            getString(R.string.allow_both_permisions), getString(R.string.go_to_settings),
                            new PrimaryActionListener() {
                                @Override
                                public void onPrimary() {

                                }

                                @Override
                                public void onSecondary() {
                                    openAppSettings();
                                }
                            });
                } else {
                    PermissionUtils.requestPermissions(this, permissions, 9);
                }
            }
        } else {
            // Gallery mode needs only the storage permission, requested with code 10 when no
            // rationale is due.
            if (PermissionUtils.hasPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                openGalleryPicker();
            } else {
                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showConfirmDialog(this, getString(R.string.permission_required),
                            getString(R.string.allow_gallery), getString(R.string.go_to_settings),
                            new PrimaryActionListener() {
                                @Override
                                public void onPrimary() {

                                }

                                @Override
                                public void onSecondary() {
                                    openAppSettings();
                                }
                            });
                } else {
                    PermissionUtils.requestPermissions(this, permissions, 10);
                }
            }
        }
    }
}
