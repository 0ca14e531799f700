/*
 * Shows appointment details with fixed text and an amount, and takes the user through a card
 * payment for that amount. Submit opens the payment method sheet. The chosen card comes back
 * through onPasswordEntered, which asks for an account password or the device lock before
 * startPayment queues the first background job. Each job result arrives as an EventBus event whose
 * handler queues the next job, opens the gateway's 3-D Secure page or shows an error, so
 * selectedCard must be set before those handlers run. Session values are parked in
 * SharedPreferences across the 3-D Secure page and read back in processPaymentResult. The activity
 * also hosts a drawer menu, camera or gallery requests behind runtime permissions, and banners for
 * local push broadcasts.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.Manifest;
import android.app.Activity;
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
import com.zenvinix.mobile.podibusiness.model.Address;
import com.zenvinix.mobile.podibusiness.model.Loan;
import com.zenvinix.mobile.podibusiness.model.PaymentOptions;
import com.zenvinix.mobile.podibusiness.model.ValueHolder;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.PermissionUtils;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import inapp.notification.banner.NotificationHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Beyond its lifecycle, the activity is the callback target for the drawer menu, the image source
 * sheet, the payment method sheet, the password dialog, the loan guide dialog and the gateway's
 * 3-D Secure result, so each listener method below is one entry into the payment or image flow.
 */
public class EChannellingUpcomingAppointmentActivity extends BaseActivity implements DrawerMenuFragment.DrawerMenuListener, BaseActivity.DrawerListener,
        ImageSourceBottomSheet.OnImageSourceSelectedListener,
        PaymentMethodsFragment.EnterPasswordListener,
        Gateway3DSecureCallback,
        LoanImageGuideDialog.LoanGuideListener,
        EnterPasswordDialogFragment.PasswordDialogListener {

    private DrawerMenuFragment drawerMenuFragment;
    private PlaceHolderView drawerPlaceHolderView;
    private DrawerLayout drawerLayout;
    private CustomFontButton btnSubmit, btnCancel;
    private CustomFontTextView tvDoctorName, tvHospitalName, tvAppointmentNumber, tvDateTime, tvPatientName, tvContact, tvAmount;
    private AlertDialog alertDialog;
    private AlertDialog.Builder alertDialogBuilder;
    /**
     * Replaced by a new instance each time showPaymentMethods runs.
     */
    PaymentMethodsFragment paymentMethodsFragment;
    /**
     * Read in startPayment for the principal and interest rate, and wherever submitPayment is
     * called, for the id of the first installment.
     */
    private Loan checkoutData;
    /**
     * Holds the password from onPasswordSubmitted and is sent as the pass code of
     * LoanPaymentWebJob; it stays empty when the flow never went through the password dialog.
     */
    private String gatewayToken = "";
    /**
     * Set in onPasswordEntered; its title and code feed every later job, and the event handlers
     * dereference it without a null check.
     */
    private AccountSettings selectedCard;
    /**
     * 1 selects the camera path in requestImagePermissions; every other value, including the
     * starting 0, takes the gallery path.
     */
    private int permissionAction = 0;
    /**
     * Filled from a successful CreatePaymentGatewaySessionEvent and passed to the next gateway
     * jobs; processPaymentResult overwrites it from preferences.
     */
    private String sessionId = "";
    /**
     * Set to a short random id in createPaymentSession and parked in preferences before the 3-D
     * Secure page.
     */
    private String orderId = "";
    private String transactionId = "";
    private String referenceCode = "";
    /**
     * Starts as LKR; processPaymentResult replaces it with the stored value, or with an empty
     * string when none was stored.
     */
    private String currency = "LKR";
    /**
     * Set from the 3-D Secure id in processPaymentResult and reused by the PROCEED branch and by
     * the forgot-password path of onPasswordSubmitted.
     */
    private String threeDsId = "";
    /**
     * Shown in tvAmount, passed to the payment sheet and the 3-D Secure check, and sent to the
     * result screen; processPaymentResult reloads it from preferences.
     */
    private String amount = "100";
    /**
     * Created in the constructor, registered with LocalBroadcastManager in onCreate and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver notificationReceiver;
    List<Integer> notificationIds = new ArrayList<>();

    public EChannellingUpcomingAppointmentActivity() {
        super();
        // The receiver reads tvAmount and resources only when a broadcast arrives, which is why it
        // can be built before any view exists.
        notificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intent.getIntExtra(PaymasterConstants.PUSH_TYPE, 0);
                // Broadcasts with no extras or no "push_intent_data" payload show nothing.
                if (intent.getExtras() == null
                        || intent.getSerializableExtra("push_intent_data") == null)
                    return;
                // The payload type picks the banner text: a ValueHolder shows its value and an
                // Address shows its street; any other type is ignored. The banner is anchored to
                // tvAmount.
                if (intent.getSerializableExtra("push_intent_data")
                        instanceof ValueHolder) {
                    final ValueHolder paymentRequest = (ValueHolder) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance().showNotification(tvAmount, EChannellingUpcomingAppointmentActivity.this, NotificationHelper.DEFAULT_TYPE, paymentRequest.getValue(), NotificationHelper.DEFAULT_DURATION);
                    // The background colour is set after showNotification has built the view and
                    // before show makes it visible.
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.color_blue));
                    NotificationHelper.getInstance().show();
                } else if (intent.getSerializableExtra("push_intent_data")
                        instanceof Address) {
                    Address address = (Address) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance().showNotification(tvAmount, EChannellingUpcomingAppointmentActivity.this, NotificationHelper.DEFAULT_TYPE, address.getStreet(), NotificationHelper.DEFAULT_DURATION);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.color_blue));
                    NotificationHelper.getInstance().show();
                } else {
                    return;
                }
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_echannelling_upcoming_appointment);
        // Listens only for the NOTIFICATED_RECIEVED action on the app-local broadcast manager, so
        // broadcasts from other apps never reach this receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter(PaymasterConstants.NOTIFICATED_RECIEVED));

        btnSubmit = findViewById(R.id.btnSubmit);
        btnCancel = findViewById(R.id.btnCancel);
        tvDoctorName = findViewById(R.id.tvDoctorName);
        tvHospitalName = findViewById(R.id.tvHospitalName);
        tvAppointmentNumber = findViewById(R.id.tvAppointmentNumber);
        tvDateTime = findViewById(R.id.tvDateTime);
        tvPatientName = findViewById(R.id.tvPatientName);
        tvContact = findViewById(R.id.tvContact);
        tvAmount = findViewById(R.id.tvAmount);

        // Cancel closes the screen directly because the system back press is swallowed in
        // onBackPressed.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tvDoctorName.setText("Doctor Name");
        tvHospitalName.setText("Hospital Name");
        tvAppointmentNumber.setText("#123123123");
        tvDateTime.setText("02/02/2020 3.30PM");
        // Each label comes from a string resource joined with ": ". For the amount line, the
        // amount field "100" gives "<amount label>: <lkr text> 100".
        tvPatientName.setText(getResources().getString(R.string.patient_name) + ": " + "Patient Name");
        tvContact.setText(getResources().getString(R.string.contact_number) + ": " + "0777777777");
        tvAmount.setText(getResources().getString(R.string.amount) + ": " + getResources().getString(R.string.lkr) + " " + amount);

        drawerPlaceHolderView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        // The drawer menu fragment is loaded into container_view; replaceFragment still puts this
        // transaction on the back stack, only without a name.
        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false);
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");

        setupDrawer(drawerPlaceHolderView, drawerLayout);
        hideKeyboardFor(this);

        // Reads the saved card details string, which is null when nothing is stored, and opens the
        // payment method sheet for the current amount with a zero loan amount and empty payment
        // options.
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String cards = prefs.getString(PaymasterConstants.USER_CARD_DETAILS, null);
                showPaymentMethods(amount, cards, "-7", "-7", "0000", 0, new PaymentOptions());
                try {
                    JSONObject payoad = new JSONObject();
                    payoad.put("screen", TAG);
                } catch (Exception ignored) {

                }
            }
        });
    }

    /**
     * Runs on the main thread, whichever thread posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateMPGSessionWebJobCompletedEvent(TokenName tokenName) {
        // The progress indicator is dismissed first so that it does not stay up on either branch;
        // the event name must not be null, since equalsIgnoreCase is called on it directly.
        dismissProgress();
        if (tokenName
                .getName()
                .equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            // On success a new order and reference are built and the 3-D Secure check is requested
            // for the selected card.
            createPaymentSession();

        } else {
            showErrorDialog(this, null, getString(R.string.default_error_message), "Ok", null, null, false);
        }


    }

    /**
     * Receives the outcome of the gateway's 3-D Secure page, routed here by
     * Gateway.handle3DSecureResult in onActivityResult.
     */
    @Override
    public void on3DSecureComplete(GatewayMap gatewayResponse) {
        JSONObject payoad_ = new JSONObject();
        String summeryStatus = "";
        if (gatewayResponse != null) {
            // Payment continues only when both 3DSecureId and summaryStatus are present and
            // non-null and the status equals PROCEED in any letter case; every other outcome shows
            // an error dialog and submits nothing.
            if (gatewayResponse.containsKey("3DSecureId")
                    && gatewayResponse.get("3DSecureId") != null
                    && gatewayResponse.get("summaryStatus") != null
                    && gatewayResponse.containsKey("summaryStatus")
                    && (String) gatewayResponse.get("summaryStatus") != null) {
                if (((String) gatewayResponse.get("summaryStatus")).equalsIgnoreCase("PROCEED")) {
                    summeryStatus = "proceed";
                    // Each value is joined with an empty string, so an absent authenticationToken
                    // or veResEnrolled arrives as the text "null"; the id is already known to be
                    // non-null here.
                    processPaymentResult(
                            gatewayResponse.get("3DSecureId") + "", gatewayResponse.get("authenticationToken") + "",
                            gatewayResponse.get("veResEnrolled") + "");
                } else {
                    showErrorDialog(this, null, getString(R.string.your_card_is_not_internet_enabled), getResources().getString(R.string.ok), null, null, false);
                    summeryStatus = "do_not_proceed";
                }
            } else {
                showErrorDialog(this, null, getString(R.string.your_card_is_not_internet_enabled), getResources().getString(R.string.ok), null, null, false);
                summeryStatus = "missing_params";
            }
        } else {
            /*
             * 3D secure result is null
             */
            showErrorDialog(this, null, getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, false);
            summeryStatus = "null_result";


        }
        try {
            payoad_.put("screen", TAG);
            payoad_.put("summeryStatus", summeryStatus);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Cancelling the password dialog resets nothing, so selectedCard and gatewayToken keep their
     * values.
     */
    @Override
    public void onCancel(Boolean fromForgotPassword) {

    }

    /**
     * Cancelling the 3-D Secure page leaves the session values parked in preferences; they are
     * only cleared by processPaymentResult.
     */
    @Override
    public void on3DSecureCancel() {

    }

    @Override
    public void onMenuClicked() {
        // The drawer opens from the right edge.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onCameraSelected() {
        onPermissionImageCapture();
    }

    @Override
    public void onGallerySelected() {
        onPermissionGallery();
    }


    /**
     * The action is recorded before the shared request routine runs, because that routine branches
     * on it.
     */
    public void onPermissionImageCapture() {
        permissionAction = 1;
        requestImagePermissions();

    }

    public void onPermissionGallery() {
        permissionAction = 2;
        requestImagePermissions();
    }

    /**
     * The camera path needs both storage and camera permission; the gallery path needs only
     * storage. On API levels below 23 permissions are granted at install, so both paths skip the
     * runtime check.
     */
    private void requestImagePermissions() {
        if (permissionAction == 1) {
            String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
            };
            if (PermissionUtils.hasPermissions(this,
                    permissions) || Build.VERSION.SDK_INT < 23) {

                launchCamera();
            } else {
                // When neither permission wants a rationale, the system dialog is requested with
                // request code 9; otherwise the user is sent to a dialog that leads to the app
                // settings.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) &&
                        !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    PermissionUtils.requestPermissions(this, permissions,
                            9);
                } else {
                    if (shouldShowRequestPermissionRationale(
                            Manifest.permission.CAMERA)
                            || shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // In showPermissionDialog the positive "go to settings" button calls
                        // onSecondary, so opening settings sits there and onPrimary is left empty.
                        showPermissionDialog(this, getString(R.string.permission_required), getString(R.string.allow_both_permisions), getString(R.string.go_to_settings), new PrimaryActionListener() {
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
        } else {
            if (PermissionUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                    Build.VERSION.SDK_INT < 23) {
                openGalleryPicker();
            } else {
                // With a rationale pending, the settings dialog is shown; otherwise the storage
                // permission is requested with request code 10.
                if (shouldShowRequestPermissionRationale(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    showPermissionDialog(this, getString(R.string.permission_required), getString(R.string.allow_gallery), getString(R.string.go_to_settings), new PrimaryActionListener() {
                        @Override
                        public void onPrimary() {

                        }

                        @Override
                        public void onSecondary() {
                            openAppSettings();
                        }
                    });

                } else {
                    String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    PermissionUtils.requestPermissions(this, permissions,
                            10);
                }
            }
        }

    }

    /**
     * Starts the system camera with request code 17; no output location is put on the intent.
     */
    private void launchCamera() {
        Intent pictureActionIntent = null;
        pictureActionIntent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);

        startActivityForResult(pictureActionIntent,
                17);

    }

    /**
     * Asks any app that returns content of an image type through a chooser titled "Select File",
     * with request code 18.
     */
    private void openGalleryPicker() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select File"), 18);

    }

    @Override
    public void onPasswordEntered(AccountSettings card, String amount, String category) {
        this.selectedCard = card;
        boolean shouldStoreAccPass = prefs.getBoolean(PaymasterConstants.SHOULD_AUTHENTICATE_USER, true);
        if (prefs.getInt(PaymasterConstants.USER_SECURITY_OPTION, 0) == 1) {
            FragmentManager fm = getSupportFragmentManager();
            EnterPasswordDialogFragment enterPasswordDialogFragment = EnterPasswordDialogFragment.newInstance("", "",
                    false);
            enterPasswordDialogFragment.show(fm, "enter_acount_password_dialog_fragment");
        } else {
            if (shouldStoreAccPass) {
                if (Build.VERSION.SDK_INT >= 21) {
                    KeyguardManager km = (KeyguardManager) getSystemService(this.KEYGUARD_SERVICE);

                    if (km.isKeyguardSecure()) {
                        // The card title and flag are written to preferences because the
                        // credential result in onActivityResult reads IS_LOYALTY from there, not
                        // from the card; commit writes them before the credential screen starts.
                        prefsEditor.putString(PaymasterConstants.SELECTED_CARD_ID, card.getTitle());
                        prefsEditor.putBoolean(PaymasterConstants.IS_LOYALTY, card.isRequired());
                        prefsEditor.commit();
                        Intent authIntent = km.createConfirmDeviceCredentialIntent(getString(R.string.password_confirmation), getString(R.string.password_pin_confirmation));
                        startActivityForResult(authIntent, PaymasterConstants.DEVICE_CREDENTIAL_REQUEST_CODE);
                    } else if (!card.isRequired()) {
                        startPayment();
                    }
                } else if (!card.isRequired()) {
                    startPayment();
                }
            } else if (!card.isRequired()) {
                startPayment();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The gateway SDK claims the result of its 3-D Secure activity and calls
        // on3DSecureComplete or on3DSecureCancel on this activity; returning early keeps that
        // result from reaching the request code checks below.
        if (Gateway.handle3DSecureResult(requestCode, resultCode, data, this)) {
            // gateway has handled the activity result
            return;
        }
        // A confirmed device credential turns off SHOULD_AUTHENTICATE_USER and starts the payment
        // unless the stored IS_LOYALTY flag is true; a missing flag counts as false.
        if (requestCode == PaymasterConstants.DEVICE_CREDENTIAL_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            prefsEditor.putBoolean(PaymasterConstants.SHOULD_AUTHENTICATE_USER, false);
            if (!prefs.getBoolean(PaymasterConstants.IS_LOYALTY, false)) {
                startPayment();
            }
        }
        // Request code 1 is the payment result screen opened from the installment payment handler;
        // on OK the stored ongoing loan details are removed and this screen finishes with
        // RESULT_OK.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            prefsEditor.remove(PaymasterConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS);
            prefsEditor.commit();
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void closeDrawer(boolean animate) {

    }

    @Override
    public void onBackClicked() {
        finish();
    }


    @Override
    public void onPasswordSubmitted(String password, Boolean fromForgotPassword) {
        this.gatewayToken = password;
        if (!fromForgotPassword) {
            showProgress();
            if (!selectedCard.isRequired()) {
                startPayment();
            }
        } else {
            submitPayment(selectedCard.getTitle(), gatewayToken, threeDsId, checkoutData.getInstallments().get(0).getInstallmentId());
        }
    }

    /**
     * Builds a dialog that cannot be dismissed by tapping outside, so the user must press one of
     * the two buttons; the builder and dialog fields are replaced on each call.
     */
    protected void showPermissionDialog(Context context, String title,
                                        String msg, String positiveText, PrimaryActionListener listener) {
        alertDialogBuilder = new AlertDialog.Builder(context);
        if (title != null) alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(msg);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(positiveText,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The positive button maps to onSecondary and the negative cancel button
                        // to onPrimary; callers rely on this mapping to open settings from the
                        // positive button.
                        listener.onSecondary();
                        dialog.cancel();

                    }
                });

        alertDialogBuilder.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        listener.onPrimary();
                    }
                });

        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Queues the gateway session request for the selected card's code and shows progress; without
     * a network only a snackbar is shown and nothing is queued.
     */
    private void startChallengePayment() {
        if (isNetworkConnected()) {
            requestManager.addJobInBackground(
                    new MpgSessionRequest(selectedCard.getCode()));
            showProgress();
        } else {
            showSnackbar(tvAmount, getString(R.string.no_internet_connetion));
        }
    }

    private void createPaymentSession() {
        // Order and transaction ids are the first group of a random UUID, which is always 8 hex
        // characters: "3f2a9c1b-7d4e-..." becomes "3f2a9c1b".
        orderId = UUID.randomUUID().toString();
        orderId = orderId.substring(0, orderId.indexOf("-"));

        transactionId = UUID.randomUUID().toString();
        transactionId = transactionId.substring(0, transactionId.indexOf("-"));

        referenceCode = ValidationUtils.generateReferenceCode();

        // Uses whatever sessionId holds at this point, which is the empty string before any
        // gateway session event has set it.
        requestGatewaySession(sessionId, amount, currency, referenceCode,
                selectedCard.getCode());
    }

    /**
     * Passes a null 3-D Secure id, so threeDsId becomes null and that null is what goes to
     * submitPayment as the session argument.
     */
    void handlePaymentFailure() {
        processPaymentResult(null, "", "");
    }

    /**
     * Restores the session values parked before the 3-D Secure page, removes them so they are used
     * once, and submits the installment payment with referenceCode as the session argument. Each
     * key that was never stored yields an empty string. The accessToken and veResEnc arguments are
     * not used here.
     */
    public void processPaymentResult(String referenceCode, String accessToken, String veResEnc) {
        showProgress();
        threeDsId = referenceCode;
        sessionId = prefs.getString(PaymasterConstants.SESSION_ID, "");
        orderId = prefs.getString(PaymasterConstants.ORDER_ID, "");
        transactionId = prefs.getString(PaymasterConstants.TRANSACTION_ID, "");
        amount = prefs.getString(PaymasterConstants.AMOUNT, "");
        currency = prefs.getString(PaymasterConstants.CURRENCY, "");
        prefsEditor.remove(PaymasterConstants.SESSION_ID);
        prefsEditor.remove(PaymasterConstants.ORDER_ID);
        prefsEditor.remove(PaymasterConstants.TRANSACTION_ID);
        prefsEditor.remove(PaymasterConstants.AMOUNT);
        prefsEditor.remove(PaymasterConstants.CURRENCY);
        // commit writes the removals synchronously before submitPayment queues the payment job.
        prefsEditor.commit();
        submitPayment(selectedCard.getTitle(), gatewayToken, referenceCode, checkoutData.getInstallments().get(0).getInstallmentId());

    }

    /**
     * The amount sent is principal plus principal times rate, turned into text by joining it with
     * an empty string; for example 1000 at a rate of 0.05 gives 1050. The job is tied to the
     * selected card's title.
     */
    private void startPayment() {

        if (isNetworkConnected()) {
            requestManager.addJobInBackground(
                    new PaymentChallengeTask(
                            "" + (checkoutData.getAmount() +
                                    (checkoutData.getInterestRate() * checkoutData.getAmount())),
                            selectedCard.getTitle()));
            showProgress();
        } else {
            showSnackbar(tvAmount, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Queues the 3-D Secure check; its outcome is handled in onD3SWebJobCompletedEvent. Without a
     * network the progress indicator is dismissed and a snackbar is shown instead.
     */
    private void requestGatewaySession(String sessionId, String amount, String currency, String referenceCode,
                                       String cardId) {
        if (isNetworkConnected()) {
            requestManager.addJobInBackground(
                    new ThreeDsCheckTask(
                            sessionId,
                            amount, currency, referenceCode, cardId, false));
        } else {
            dismissProgress();
            showSnackbar(tvAmount, getString(R.string.no_internet_connetion));
        }

    }

    @Override
    public void onProceed() {
        ImageSourceBottomSheet.newInstance(true, true).show(getSupportFragmentManager(),
                "show_image_capture_fragment");
    }

    /**
     * The network check, progress and snackbar calls are posted to the main thread, so callers on
     * any thread can use this method. The installment number is sent as text.
     */
    private void submitPayment(String card, String passCode, String session, int installmentNum) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isNetworkConnected())
                    requestManager.addJobInBackground(new LoanPaymentWebJob(card, passCode, session, "" + installmentNum));
                else {
                    dismissProgress();
                    showSnackbar(tvAmount, getString(R.string.no_internet_connetion));

                }
            }
        });
    }

    @Override
    public void onGuideCancelled() {

    }

    /**
     * Counts the stored notifications, saved as one string split by "\n \n": an empty string gives
     * 0 and "a\n \nb" gives 2. The drawer item at the notification position is then replaced by a
     * new one carrying that count.
     */
    @Override
    public void onNotificationReceived() {
        String notifications = prefs.getString("in_app_notifications", "");
        int length = 0;
        if (notifications.length() > 0) {
            length = notifications.split("\n \n").length;
        }
        if (drawerPlaceHolderView != null) {
            drawerPlaceHolderView.removeView(PaymasterConstants.NOTIFICATION_DRAWER_ITEM_POSITION);
            drawerPlaceHolderView.addView(PaymasterConstants.NOTIFICATION_DRAWER_ITEM_POSITION, new DrawerNotificationItem(this, 8,
                    this, length));
        }
    }

    /**
     * Both branches put the transaction on the back stack; the flag only decides whether it gets
     * the tag as its name. Any exception, such as committing after the state has been saved, is
     * printed and swallowed.
     */
    private void replaceFragment(Fragment fragment, int containerId, boolean addToBackstack, String tag) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(containerId, fragment);
            if (addToBackstack) {
                transaction.addToBackStack(tag);
            } else {
                transaction.addToBackStack(null);
            }
            transaction.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onCloseScreen() {
        finish();
    }

    /**
     * The system back press is ignored and super is not called, so the fragment back stack is not
     * popped either; the screen closes through Cancel, onBackClicked or onCloseScreen.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * A new sheet is built on every call; the card the user picks returns through
     * onPasswordEntered.
     */
    private void showPaymentMethods(String selectedAmount, String cardDetails, String productType, String requestType, String productNumber, double loanAmount, PaymentOptions paymentchildren) {

        paymentMethodsFragment = PaymentMethodsFragment.newInstance(selectedAmount, cardDetails, productType, requestType, productNumber, false, loanAmount, paymentchildren, "", "", "");
        paymentMethodsFragment.show(getSupportFragmentManager(), "show_payment_methods_fragment");
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered before super.onDestroy, matching its registration in
        // onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                notificationReceiver);
        super.onDestroy();

    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws when a subscriber registers twice; catching here keeps a repeated
        // onStart from crashing.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable e) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // While the activity is stopped, for example when another activity covers it, events
        // posted to EventBus are not delivered here.
        EventBus.getDefault().unregister(this);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCheckVerifyTransactionWebJobCompletedEvent(VerifyTransactionEvent event) {
        if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(PaymasterConstants.CHALLENGE_PAYMENT)) {
            startChallengePayment();
        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(PaymasterConstants.PROCEED)) {
            submitPayment(selectedCard.getTitle(), gatewayToken, threeDsId, checkoutData.getInstallments().get(0).getInstallmentId());
        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(PaymasterConstants.PAYMENT_REQUEST_REJECTED)) {
            // IS_CUSTOM_VALUE_RELOAD is removed on every outcome that ends the flow, but not on
            // the challenge or proceed branches.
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
            showErrorDialog(this, null, getString(R.string.default_error_message), "Ok", null, null, false);
        } else {
            dismissProgress();
            // An empty message is replaced by the default error text.
            showErrorDialog(this, null,
                    !event.getMessage().equalsIgnoreCase("") ? event.getMessage() : getString(R.string.default_error_message),
                    "Ok", null, null, false);
            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.commit();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreatePaymentGatewaySessionWebJobCompletedEvent(
            CreatePaymentGatewaySessionEvent event) {
        // On success the new session id is stored and the session is updated with the card's title
        // and code; the progress indicator stays up for the next step.
        if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            sessionId = event.getSessionId();
            requestManager.addJobInBackground(new SessionUpdateJob(
                    sessionId,
                    selectedCard.getTitle(),
                    selectedCard.getCode()));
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
            // Every other status, including null, shows the transaction-failed dialog with
            // listeners that do nothing.
            showErrorDialog(this, null, getString(R.string.transaction_failed_error), "Ok", null, new SecondaryActionListener() {
                @Override
                public void onSecondary() {

                }

                @Override
                public void onPrimary() {

                }
            }, true);

        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onD3SWebJobCompletedEvent(GatewayItemHolder event) {
        // On success the gateway map is read for its 3-D Secure fields; each field stays null when
        // its key is absent. Progress is dismissed here, and processPaymentResult shows it again
        // on the paths that continue.
        if (event.getName() != null && event.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            dismissProgress();
            GatewayMap gatewayResponse = event.getGatewayValue();
            String summaryStatus = null;
            String redirectHTML = null;
            String xid = null;
            String gatewayRecommendation = null;
            // When summaryStatus is absent, the veResEnrolled value stands in for it, so that
            // value is matched against the same outcomes below.
            if (gatewayResponse.containsKey("3DSecure.summaryStatus")) {
                summaryStatus = (String) gatewayResponse.get("3DSecure.summaryStatus");
            } else if (gatewayResponse.containsKey("3DSecure.veResEnrolled")) {
                summaryStatus = (String) gatewayResponse.get("3DSecure.veResEnrolled");
            }
            if (gatewayResponse
                    .containsKey("3DSecure.authenticationRedirect.simple.htmlBodyContent")) {
                redirectHTML = (String) gatewayResponse
                        .get("3DSecure.authenticationRedirect.simple.htmlBodyContent");
            }
            if (gatewayResponse.containsKey("3DSecure.xid")) {
                xid = (String) gatewayResponse.get("3DSecure.xid");

            }
            if (gatewayResponse.containsKey("response.gatewayRecommendation")) {
                gatewayRecommendation = (String) gatewayResponse.get("response.gatewayRecommendation");

            }
            // Three outcomes come from summaryStatus. "Y" or CARD_ENROLLED opens the 3-D Secure page.
            // "CARD_NOT_ENROLLED" and "AUTHENTICATION_NOT_AVAILABLE" pay straight away with the
            // current referenceCode. Anything else, including a null status, goes to
            // handlePaymentFailure with a null 3-D Secure id.
            if ("Y".equalsIgnoreCase(summaryStatus) || "CARD_ENROLLED".equalsIgnoreCase(summaryStatus)) {
                // keep the session values for the result of the 3-D Secure page
                prefsEditor.putString(PaymasterConstants.SESSION_ID, sessionId);
                prefsEditor.putString(PaymasterConstants.ORDER_ID, orderId);
                prefsEditor.putString(PaymasterConstants.TRANSACTION_ID, transactionId);
                prefsEditor.putString(PaymasterConstants.AMOUNT, amount);
                prefsEditor.putString(PaymasterConstants.CURRENCY, currency);
                prefsEditor.commit();
                // Opens the SDK's 3-D Secure page with the returned HTML body; its result comes
                // back through onActivityResult and then on3DSecureComplete.
                Gateway.start3DSecureActivity(this, redirectHTML, "Card Verification");

            } else if ("CARD_NOT_ENROLLED".equalsIgnoreCase(summaryStatus)
                    || "AUTHENTICATION_NOT_AVAILABLE".equalsIgnoreCase(summaryStatus)) {
                processPaymentResult(referenceCode, "", "");


            } else {
                handlePaymentFailure();

            }
        } else if (event.getName() != null && event.getName().equalsIgnoreCase(PaymasterConstants.ERROR)) {
            dismissProgress();
            showErrorDialog(this, null, getString(R.string.sorry_please_try_again), "Ok", null, null, true);
        } else {

            dismissProgress();
            showErrorDialog(this, null, getString(R.string.transaction_failed_error), "Ok", null, new SecondaryActionListener() {
                @Override
                public void onSecondary() {

                }

                @Override
                public void onPrimary() {

                }
            }, true);
        }
    }

    /**
     * This subscriber has no thread mode, so it runs on the posting thread; runOnUiThread moves
     * the progress dismissal to the main thread. The title must not be null.
     */
    @Subscribe
    public void onGetLoanTermsAndConditionsListWebJobCompletedEvent(final TitleGroups event) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                dismissProgress();
                if (event.getTitle().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {

                } else {

                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoanPayLoanInstalmentByCardWebJobCompletedEvent(final KeyLabel event) {

        // Handling is delayed by 2000 ms on the main looper; the event is final so the delayed
        // runnable can read it.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissProgress();

                // On success the result screen gets the amount restored in processPaymentResult
                // and is started with request code 1, which onActivityResult handles. Otherwise
                // the event's value is shown when it is non-empty, else the default error; the
                // value must not be null.
                if (event.getLabel() != null && event.getLabel().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                    Intent intent = new Intent(EChannellingUpcomingAppointmentActivity.this, LoanInstallmentPaymentResultActivity.class);
                    intent.putExtra("SUCCESS", true);
                    intent.putExtra("AMOUNT", amount);
                    intent.putExtra("PRODUCT_TYPE", "-7");
                    startActivityForResult(intent, 1);
                } else if (event.getValue().length() > 0) {
                    showErrorDialog(EChannellingUpcomingAppointmentActivity.this, null, event.getValue(), "Ok", null, null, false);

                } else {
                    showErrorDialog(EChannellingUpcomingAppointmentActivity.this, null, getString(R.string.default_error_message), "Ok", null, null, false);

                }
            }
        }, 2000);
    }

}
