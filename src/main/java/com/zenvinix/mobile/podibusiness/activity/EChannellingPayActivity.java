/*
 * Shows a doctor appointment passed in the launching intent and pays for it with a
 * password-confirmed job, with an optional card 3-D Secure path in between. The submit button
 * opens a password dialog, the entered password is kept in a field, and ConfirmAndPayTask is
 * queued with the appointment's refNo. Background jobs report back through EventBus events handled
 * on the main thread, and each handler moves the flow one step on: a challenge status asks for a
 * gateway session, a session update makes fresh ids and starts the 3-D Secure check, and that
 * check either opens the gateway's verification screen or pays directly. Ids, amount and currency
 * live in fields and are saved to shared preferences before the verification screen opens, then
 * read back and removed by restoreSessionAndPay. A successful payment opens a result screen, and
 * an OK from it closes this screen with RESULT_OK.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.Manifest;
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
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import inapp.notification.banner.NotificationHelper;

import com.mastercard.gateway.android.sdk.Gateway;
import com.mastercard.gateway.android.sdk.Gateway3DSecureCallback;
import com.mastercard.gateway.android.sdk.GatewayMap;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.api.ConfirmAndPayTask;
import com.zenvinix.mobile.podibusiness.api.MpgSessionRequest;
import com.zenvinix.mobile.podibusiness.api.PaymentChallengeTask;
import com.zenvinix.mobile.podibusiness.api.SessionUpdateJob;
import com.zenvinix.mobile.podibusiness.api.ThreeDsCheckTask;
import com.zenvinix.mobile.podibusiness.custom.CustomFontButton;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.data.CreatePaymentGatewaySessionEvent;
import com.zenvinix.mobile.podibusiness.data.GatewayItemHolder;
import com.zenvinix.mobile.podibusiness.data.SerializableStringPair;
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
import com.zenvinix.mobile.podibusiness.model.Hospital;
import com.zenvinix.mobile.podibusiness.model.PersonalInfo;
import com.zenvinix.mobile.podibusiness.model.Payment;
import com.zenvinix.mobile.podibusiness.model.ValueHolder;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.PermissionUtils;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the listener interfaces so dialogs, the drawer, the image source sheet and the
 * gateway SDK can call straight back into this activity; several of these callbacks have empty
 * bodies.
 */
public class EChannellingPayActivity extends BaseActivity implements DrawerMenuFragment.DrawerMenuListener, BaseActivity.DrawerListener, ImageSourceBottomSheet.OnImageSourceSelectedListener,
        PaymentMethodsFragment.EnterPasswordListener, Gateway3DSecureCallback, LoanImageGuideDialog.LoanGuideListener, EnterPasswordDialogFragment.PasswordDialogListener  {

    private static final String TAG = EChannellingPayActivity.class.getSimpleName();
    private CustomFontButton btnSubmit, btnCancel;
    private CustomFontTextView tvDoctorName, tvHospitalName, tvAppointmentNumber, tvDateTime, tvPatientName, tvContact, tvAmount, tvPatientNic, tvPatientEmail;
    private DrawerMenuFragment drawerMenuFragment;
    private PlaceHolderView placeHolderView;
    private DrawerLayout drawerLayout;
    private AlertDialog.Builder alertBuilder;
    private AlertDialog alertDialog;
    /**
     * Set from the APPOINTMENT extra in onCreate; stays null when that extra is absent or is not a
     * JSON object.
     */
    private JSONObject appointmentJson;
    /**
     * Set in onPasswordEntered from the submit button's built entry. Its title and code go into
     * the payment, challenge and session jobs, so those jobs must not run before the submit button
     * has been pressed.
     */
    private AccountSettings accountSettings;
    /**
     * Filled by onPasswordSubmitted and sent as the password argument of ConfirmAndPayTask.
     */
    private String accountPassword = "";
    /**
     * 1 selects the camera branch in requestImagePermission; any other value, including the
     * starting 0 and the gallery's 2, takes the gallery branch.
     */
    private int pickerMode = 0;
    /**
     * Gateway session id from CreatePaymentGatewaySessionEvent; saved to prefs before the 3-D
     * Secure screen and restored afterwards.
     */
    private String sessionId = "";
    private String orderId = "";
    private String transactionId = "";
    private String requestId = "";
    private String currency = "LKR";
    /**
     * Booking reference read from the appointment JSON. It is the only appointment value that
     * ConfirmAndPayTask receives.
     */
    private String refNo = "";
    /**
     * Set by restoreSessionAndPay; null on the path that pays without verification.
     */
    private String threeDSecureId = "";
    /**
     * Fee as text built in onCreate, for example a fee of 1500.0 becomes "1500.0". It is passed to
     * the 3-D Secure check and to the result screen.
     */
    private String amount = "0";

    /**
     * Registered in onCreate and unregistered in onDestroy, so banners can show for the whole life
     * of the activity, including while it is stopped.
     */
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int type = intent.getIntExtra(PaymasterConstants.PUSH_TYPE, 0);
            Log.d(TAG, "notificationRecieved1test: " + type);
            // Only a ValueHolder or Address payload produces a banner, showing the holder's value
            // or the address street. Any other payload type, or none, is ignored. The banner is
            // anchored on tvDoctorName.
            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {
                if ((intent.getSerializableExtra("push_intent_data") instanceof ValueHolder)) {
                    ValueHolder valueHolder = (ValueHolder) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    NotificationHelper.showNotification(tvDoctorName, EChannellingPayActivity.this, NotificationHelper.DEFAULT_TYPE, valueHolder.getValue(), NotificationHelper.DEFAULT_DURATION);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.color_blue));
                    NotificationHelper.getInstance().show();
                } else if ((intent.getSerializableExtra("push_intent_data") instanceof Address)) {
                    Address address = (Address) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    NotificationHelper.showNotification(tvDoctorName, EChannellingPayActivity.this, NotificationHelper.DEFAULT_TYPE, address.getStreet(), NotificationHelper.DEFAULT_DURATION);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.color_blue));
                    NotificationHelper.getInstance().show();
                }
            }
        }
    };

    /**
     * Starts the camera app with request code 17.
     */
    private void openCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(takePictureIntent, 17);
    }

    /**
     * Queues PaymentChallengeTask with the fixed first argument "1000" and the selected account
     * title, then shows progress. Offline, it only shows a snackbar. accountSettings must already
     * be set.
     */
    private void submitDefaultPayment() {
        if (isNetworkConnected()) {
            requestManager.addJobInBackground(new PaymentChallengeTask("1000",
                    accountSettings.getTitle()));
            showProgress();
        } else {
            showSnackbar(tvAmount, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Picks permissions by pickerMode: camera mode needs storage write and camera, while gallery
     * mode needs storage write only. Below API level M runtime permissions do not apply, so the
     * picker opens at once. When the system says a rationale should be shown, a dialog offers the
     * app settings. Otherwise the permissions are requested with code 9 for camera or 10 for
     * gallery.
     */
    private void requestImagePermission() {
        if (pickerMode == 1) {
            String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
            if (PermissionUtils.hasPermissions(EChannellingPayActivity.this, perms) || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                openCamera();
            } else if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) ||
                    shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
                shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // In showPermissionDialog the Go to settings button runs onSecondary, which opens
                // the app settings; cancel runs the empty onPrimary.
                showPermissionDialog(this, getString(R.string.permission_required), getString(R.string.allow_both_permisions), getString(R.string.go_to_settings), new PrimaryActionListener() {
                    @Override
                    public void onPrimary() {

                    }

                    @Override
                    public void onSecondary() {
                        openAppSettings();
                    }
                });

            } else {
                PermissionUtils.requestPermissions(EChannellingPayActivity.this, perms, 9);
            }
        } else {
            if (PermissionUtils.hasPermission(EChannellingPayActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                openGalleryPicker();
            } else {
                String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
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
                    PermissionUtils.requestPermissions(EChannellingPayActivity.this, perms, 10);
                }
            }
        }

    }

    /**
     * Posts to the UI thread so the progress and snackbar calls run there, whichever thread called
     * this. It queues ConfirmAndPayTask with refNo and the accountPassword field. The result
     * arrives as a SerializableStringPair in onPostEChannellingPaymentWebJobCompletedEvent.
     */
    private void payForEChannelling(final String account, final String password, String thirdDsID) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isNetworkConnected()) {
                    Log.d(TAG, "confirmAndPayForEChannelling1: "+refNo);
                    Log.d(TAG, "confirmAndPayForEChannelling2: "+thirdDsID);
                    requestManager.addJobInBackground(new ConfirmAndPayTask("0", refNo, "", accountPassword, "2"));
                    showProgress();
                } else {
                    // Offline, this also dismisses progress that restoreSessionAndPay may have
                    // shown before reaching here.
                    dismissProgress();
                    showSnackbar(tvAmount, getString(R.string.no_internet_connetion));
                }
            }
        });
    }

    /**
     * Starts the challenge path by requesting a gateway session for the account code. Progress
     * stays up until a later event handler dismisses it.
     */
    private void submitChallengePayment() {
        if (isNetworkConnected()) {
            requestManager.addJobInBackground(new MpgSessionRequest(accountSettings.getCode()));
            showProgress();
        } else {
            showSnackbar(tvAmount, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Opens a chooser for any image content with request code 18.
     */
    private void openGalleryPicker() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select File"), 18);
    }

    /**
     * The transaction always goes on the back stack; the flag only decides whether the entry is
     * named by tag or left unnamed. Any exception from building or committing, for example
     * committing after the state has been saved, is printed and the fragment is not shown.
     */
    private void replaceFragment(Fragment fragment, int container, boolean addToBackStack, String tag) {
        try {
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.replace(container, fragment);

            if (addToBackStack) {
                t.addToBackStack(tag);
            } else {
                t.addToBackStack(null);
            }
            t.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void prepareTransactionIds() {
        // order and transaction ids are the first block of a random UUID
        orderId = UUID.randomUUID().toString();
        // indexOf('-') finds the end of the first block, so a UUID such as "a1b2c3d4-..." gives
        // "a1b2c3d4", which is eight hex characters.
        orderId = orderId.substring(0, orderId.indexOf('-'));

        transactionId = UUID.randomUUID().toString();
        transactionId = transactionId.substring(0, transactionId.indexOf('-'));

        // A new request id is made on each call. It also becomes the 3-D Secure id on the
        // not-enrolled path in onD3SWebJobCompletedEvent.
        requestId = ValidationUtils.generateRequestId();

        // Starts the 3-D Secure check with the current sessionId, amount, currency, the new
        // requestId and the account code. The answer arrives as a GatewayItemHolder in
        // onD3SWebJobCompletedEvent.
        createPaymentSession(sessionId, amount, currency, requestId, accountSettings.getCode());
    }

    /**
     * Queues ThreeDsCheckTask with the given values and a false flag. Offline, it ends the
     * progress started earlier in the flow and shows a snackbar.
     */
    private void createPaymentSession(String orderId, String amount, String currency, String transactionId, String accIdentifier) {
        if (isNetworkConnected()) {
            requestManager.addJobInBackground(new ThreeDsCheckTask(orderId, amount, currency, transactionId, accIdentifier, false));
        } else {
            dismissProgress();
            showSnackbar(tvAmount, getString(R.string.no_internet_connetion));
        }

    }

    /**
     * Sets the mode before checking permissions, because requestImagePermission branches on
     * pickerMode.
     */
    public void chooseCameraImage() {
        pickerMode = 1;
        requestImagePermission();
    }

    @Override
    public void onPasswordSubmitted(String password, Boolean fromForgotPassword) {
        this.accountPassword = password;
        payForEChannelling(accountSettings.getTitle(), accountPassword, threeDSecureId);
    }

    /**
     * Pays with a null 3-D Secure id, going through the same prefs restore as the verified path.
     */
    void proceedWithoutSecure() {
        restoreSessionAndPay(null, "", "");
    }

    /**
     * Reads back the values saved before the 3-D Secure screen, removes them and commits, so a
     * later payment cannot pick them up again, and then pays. Any key that was never saved falls
     * back to the default given to getString.
     */
    public void restoreSessionAndPay(String threeDSecureIdValue, String authToken, String fomEnrolled) {
        showProgress();
        threeDSecureId = threeDSecureIdValue;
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
        prefsEditor.commit();
        payForEChannelling(accountSettings.getTitle(), accountPassword, threeDSecureIdValue);
    }

    /**
     * The saved session values stay in prefs when verification is cancelled; restoreSessionAndPay
     * is the only place that removes them.
     */
    @Override
    public void on3DSecureCancel() {
    }

    public void chooseGalleryImage() {
        pickerMode = 2;
        requestImagePermission();
    }

    /**
     * Called from the loan image guide. It opens the image source sheet, whose choice comes back
     * through onCameraSelected or onGallerySelected.
     */
    @Override
    public void onProceed() {
        ImageSourceBottomSheet.newInstance(true, true).show(getSupportFragmentManager(), "show_image_capture_fragment");
    }

    /**
     * Not cancelable, so the user must press one of the two buttons. The positive button runs
     * onSecondary and the negative button runs onPrimary, so callers put the settings action in
     * onSecondary. The builder and dialog are kept in fields, and each call replaces the previous
     * ones.
     */
    protected void showPermissionDialog(Context context, String title, String desc,
                                        String primaryAction, final PrimaryActionListener primaryActionListener) {

        alertBuilder = new AlertDialog.Builder(context);
        if (title != null) {
            alertBuilder.setTitle(title);
        }
        alertBuilder.setMessage(desc);
        alertBuilder.setCancelable(false);
        alertBuilder.setPositiveButton(primaryAction, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                primaryActionListener.onSecondary();
                dialog.cancel();
            }
        });

        alertBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                primaryActionListener.onPrimary();
            }
        });
        alertDialog = alertBuilder.create();
        alertDialog.show();
    }

    @Override
    public void onPasswordEntered(AccountSettings selectedPaymentMethod, String promoCode, String password) {
        this.accountSettings = selectedPaymentMethod;
        prefs.getBoolean(PaymasterConstants.SHOULD_AUTHENTICATE_USER, true);
        prefs.getInt(PaymasterConstants.USER_SECURITY_OPTION, 0);
        FragmentManager fragmentManager = getSupportFragmentManager();
        EnterPasswordDialogFragment enterPasswordDialogFragment = EnterPasswordDialogFragment.newInstance("", "", false);
        enterPasswordDialogFragment.show(fragmentManager, "enter_acount_password_dialog_fragment");

    }


    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void closeDrawer(boolean animate) {

    }

    @Override
    public void onMenuClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onGallerySelected() {
        chooseGalleryImage();
    }

    @Override
    public void onGuideCancelled() {

    }

    @Override
    public void onCameraSelected() {
        chooseCameraImage();
    }

    @Override
    public void onCancel(Boolean fromForgotPassword) {
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The gateway SDK gets the first look. When it recognises its own 3-D Secure request it
        // reports through on3DSecureComplete or on3DSecureCancel, and nothing else in this method
        // runs.
        boolean handled = Gateway.handle3DSecureResult(requestCode, resultCode, data, this);

        if (handled) {
            // request was handled by the 3D Secure SDK
            return;
        }
        // After device authentication succeeds, the flag is put to false in the editor. Unless
        // IS_LOYALTY is set, the default payment is then sent.
        if (requestCode == PaymasterConstants.AUTHENTICATION_REQUEST_CODE && resultCode == RESULT_OK) {
            prefsEditor.putBoolean(PaymasterConstants.SHOULD_AUTHENTICATE_USER, false);

            if (!prefs.getBoolean(PaymasterConstants.IS_LOYALTY, false)) {
                submitDefaultPayment();
            }
        }
        // Request code 1 is the result screen started after a successful payment. On OK the
        // ongoing details are removed, and this screen finishes with RESULT_OK for its caller.
        if (requestCode == 1 && resultCode == RESULT_OK) {

            prefsEditor.remove(PaymasterConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS);
            prefsEditor.commit();
            setResult(RESULT_OK);
            finish();
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCheckVerifyTransactionWebJobCompletedEvent(VerifyTransactionEvent event) {
        if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(PaymasterConstants.CHALLENGE_PAYMENT)) {
            submitChallengePayment();
        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(PaymasterConstants.PROCEED)) {
            payForEChannelling(accountSettings.getTitle(), accountPassword, threeDSecureId);
        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(PaymasterConstants.PAYMENT_REQUEST_REJECTED)) {
            // payments are blocked now for the customer
            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.commit();
            dismissProgress();
            startActivity(new Intent(EChannellingPayActivity.this, PaymentsBlockedActivity.class));
        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.commit();
            dismissProgress();
            startActivity(new Intent(EChannellingPayActivity.this, UserBlockedActivity.class));
            finish();
        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(PaymasterConstants.FAILURE)) {
            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.commit();
            dismissProgress();
            showErrorDialog(EChannellingPayActivity.this, null, getString(R.string.default_error_message), "Ok", null, null, false);
        } else {
            dismissProgress();
            showErrorDialog(EChannellingPayActivity.this, null, !event.getMessage().equalsIgnoreCase("") ?
                    event.getMessage() : getString(R.string.default_error_message), "Ok", null, null, false);
            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.commit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_echannelling_pay);
        btnSubmit = findViewById(R.id.btnSubmit);
        btnCancel = findViewById(R.id.btnCancel);
        tvPatientNic = findViewById(R.id.tvPatientNic);
        tvPatientEmail = findViewById(R.id.tvPatientEmail);
        tvDoctorName = findViewById(R.id.tvDoctorName);
        tvHospitalName = findViewById(R.id.tvHospitalName);
        tvAppointmentNumber = findViewById(R.id.tvAppointmentNumber);
        tvDateTime = findViewById(R.id.tvDateTime);
        tvPatientName = findViewById(R.id.tvPatientName);
        tvContact = findViewById(R.id.tvContact);
        tvAmount = findViewById(R.id.tvAmount);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        Log.d(TAG, "START");
        // Lives from here until onDestroy, unlike the EventBus subscription, which only lasts from
        // onStart to onStop.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(notificationReceiver, new IntentFilter(PaymasterConstants.NOTIFICATED_RECIEVED));

        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().getSerializable("DATA") != null) {
                Payment data = (Payment) getIntent().getExtras().getSerializable("DATA");
            }
            // When extras are present, SEARCH_RESULT and HOSPITAL must both be set, because their
            // getters are called without null checks.
            PersonalInfo personalInfo = (PersonalInfo) getIntent().getExtras().getSerializable("SEARCH_RESULT");
            Hospital hospital = (Hospital) getIntent().getExtras().getSerializable("HOSPITAL");
            tvDoctorName.setText(personalInfo.getFirstName());
            tvHospitalName.setText(hospital.getName());
            tvContact.setText(getResources().getString(R.string.contact_number) + ": " + getIntent().getExtras().getString("NUMBER"));
            tvPatientNic.setText(getResources().getString(R.string.nic)+ ": " + getIntent().getExtras().getString("NIC"));
            tvPatientEmail.setText(getResources().getString(R.string.email) + ": " + getIntent().getExtras().getString("EMAIL"));
        }

        // Expects JSON text holding sessionDetails with amount, theDate and startTime, plus
        // patient.patientFullName, patientNo and refNo.
        if (getIntent().getExtras().getString("APPOINTMENT") != null) {
            Log.d(TAG, "Get appointment obj");
            try {
                appointmentJson = new JSONObject(getIntent().getExtras().getString("APPOINTMENT"));
                // The fee fills the amount field as plain text and is also shown with two
                // decimals, so 1500.0 appears as 1500.00.
                double appFee = appointmentJson.getJSONObject("sessionDetails").getDouble("amount");
                Log.d(TAG, "Get appointment obj amount: " + appFee);
                amount = "" + appFee;

                String patientName = appointmentJson.getJSONObject("patient").getString("patientFullName");
                tvPatientName.setText(getResources().getString(R.string.patient_name) + ": " + patientName);

                String date = appointmentJson.getJSONObject("sessionDetails").getString("theDate");
                String time = appointmentJson.getJSONObject("sessionDetails").getString("startTime");
                // startTime is a four-digit 24-hour value. For example "1830" parses to 18:30 and
                // is shown as 06:30 PM in the device time zone; the AM/PM text follows the default
                // locale.
                SimpleDateFormat parseFormat = new SimpleDateFormat("HHmm");
                Date datetime = parseFormat.parse(time);
                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aa");
                sdf.setTimeZone(TimeZone.getDefault());
                time = sdf.format(datetime);
                Log.d(TAG, "Get appointment obj time: " + time);
                tvAmount.setText(getResources().getString(R.string.amount) + ": " + getResources().getString(R.string.lkr) + " " + String.format(Locale.ENGLISH, "%.2f", appFee));
                tvDateTime.setText(date + " " + time);
                String appNo = appointmentJson.getString("patientNo");
                tvAppointmentNumber.setText("Apt No. " + appNo);
                Log.d(TAG, "Get appointment obj appointmentNo: " + appNo);
                refNo = appointmentJson.getString("refNo");
                Log.d(TAG, "Get appointment obj refNo: " + refNo);
            } catch (ParseException | JSONException e) {
                e.printStackTrace();
            }

        }

        // These lookups need the layout set above, because setupDrawer works on the drawer views
        // it finds.
        placeHolderView = (PlaceHolderView) findViewById(R.id.drawerView);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false);
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupDrawer(placeHolderView, drawerLayout);
        hideKeyboardFor(this);

        // Builds an account entry with an empty title and the loyalty-points subtitle, then goes
        // through onPasswordEntered as if a payment method had been picked.
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AccountSettings accountSettings = new AccountSettings();
                accountSettings.setTitle("");
                accountSettings.setSubtitle(getString(R.string.pay_by_loyalty_points));
                accountSettings.setEnabled(false);
                accountSettings.setVisible(false);
                accountSettings.setRequired(true);
                accountSettings.setSelected(false);

                EChannellingPayActivity.this.onPasswordEntered(accountSettings, "", "");
            }
        });

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreatePaymentGatewaySessionWebJobCompletedEvent(CreatePaymentGatewaySessionEvent event) {
        if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            sessionId = event.getSessionId();
            requestManager.addJobInBackground(new SessionUpdateJob(sessionId, accountSettings.getTitle(), accountSettings.getCode()));
        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
            dismissProgress();
            startActivity(new Intent(EChannellingPayActivity.this, UserBlockedActivity.class));
            finish();
        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
            dismissProgress();
            openMaintenance();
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onD3SWebJobCompletedEvent(GatewayItemHolder event) {
        if (event.getName() != null && event.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {

            dismissProgress();
            GatewayMap gatewayResponse = event.getGatewayValue();

            // summary status, or the enrollment flag when no summary status is present
            String summaryStatus = null;
            String xid = null;
            String gatewayRecommendation = null;
            String htmlBodyContent = null;

            if (gatewayResponse.containsKey("3DSecure.summaryStatus")) {
                summaryStatus = (String) gatewayResponse.get("3DSecure.summaryStatus");
            } else if (gatewayResponse.containsKey("3DSecure.veResEnrolled")) {
                summaryStatus = (String) gatewayResponse.get("3DSecure.veResEnrolled");
            }

            // This HTML body is what the gateway's verification screen loads in the enrolled case.
            if (gatewayResponse.containsKey("3DSecure.authenticationRedirect.simple.htmlBodyContent")) {
                htmlBodyContent = (String) gatewayResponse.get("3DSecure.authenticationRedirect.simple.htmlBodyContent");
            }

            if (gatewayResponse.containsKey("3DSecure.xid")) {
                xid = (String) gatewayResponse.get("3DSecure.xid");
            }

            if (gatewayResponse.containsKey("response.gatewayRecommendation")) {
                gatewayRecommendation = (String) gatewayResponse.get("response.gatewayRecommendation");
            }

            // Enrolled cards, "Y" or CARD_ENROLLED, need verification. The ids, amount and
            // currency are committed to prefs before the gateway activity starts, because
            // on3DSecureComplete later restores them through restoreSessionAndPay. The
            // verification result comes back through onActivityResult.
            if ("Y".equalsIgnoreCase(summaryStatus) || "CARD_ENROLLED".equalsIgnoreCase(summaryStatus)) {
                prefsEditor.putString(PaymasterConstants.SESSION_ID, sessionId);
                prefsEditor.putString(PaymasterConstants.ORDER_ID, orderId);
                prefsEditor.putString(PaymasterConstants.TRANSACTION_ID, transactionId);
                prefsEditor.putString(PaymasterConstants.AMOUNT, amount);
                prefsEditor.putString(PaymasterConstants.CURRENCY, currency);
                prefsEditor.commit();
                Gateway.start3DSecureActivity(EChannellingPayActivity.this, htmlBodyContent, "Card Verification");

            } else if ("CARD_NOT_ENROLLED".equalsIgnoreCase(summaryStatus) || "AUTHENTICATION_NOT_AVAILABLE".equalsIgnoreCase(summaryStatus)) {
                restoreSessionAndPay(requestId, "", "");
            } else {
                // Any other status, or no status at all, pays with a null id.
                proceedWithoutSecure();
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

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(notificationReceiver);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostEChannellingPaymentWebJobCompletedEvent(final SerializableStringPair pair) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                Log.d(TAG, "onPostEChannellingPaymentWebJobCompletedEvent: " +pair.getFirst());
                if (pair.getFirst() != null && pair.getFirst().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                    Intent intent = new Intent(EChannellingPayActivity.this, LoanInstallmentPaymentResultActivity.class);
                    intent.putExtra("SUCCESS", true);
                    // The amount sent is the text field from onCreate or from the prefs restore,
                    // for example "1500.0".
                    intent.putExtra("AMOUNT", amount);
                    intent.putExtra("PRODUCT_TYPE", "-7");
                    startActivityForResult(intent, 1);
                } else if (pair.getFirst() != null && pair.getFirst().equalsIgnoreCase(PaymasterConstants.INVALID_PASSWORD)) {
                    showErrorDialog(EChannellingPayActivity.this, getString(R.string.invalid_account_password), getString(R.string.check_account_password_and_try_again), "Ok", null, null, false);
                } else if (pair.getFirst() != null && pair.getFirst().equalsIgnoreCase(PaymasterConstants.LIMIT_EXCEEDED)) {
                    showErrorDialog(EChannellingPayActivity.this, "", getString(R.string.sorry_limit_exceeded), getString(R.string.ok), null, null, true);
                } else {
                    if (pair.getFirst() != null && pair.getFirst().equalsIgnoreCase(PaymasterConstants.ERROR)) {
                        if (pair.getSecond().length() > 0) {
                            showErrorDialog(EChannellingPayActivity.this, null, pair.getSecond(), "Ok", null, null, false);
                        } else {
                            showErrorDialog(EChannellingPayActivity.this, null, getString(R.string.default_error_message), "Ok", null, null, false);
                        }
                    } else if (pair.getFirst() != null && pair.getFirst().equalsIgnoreCase(PaymasterConstants.INSUFFICIENT_FUNDS)) {
                        showErrorDialog(EChannellingPayActivity.this, null, getString(R.string.booking_not_completed_add_more_credit), "Ok", null, null, false);
                    } else {
                        showErrorDialog(EChannellingPayActivity.this, null, getString(R.string.default_error_message), "Ok", null, null, false);
                    }
                }
            }
        }, 2000);

    }

    @Override
    public void onStart() {
        // Events are received only while the activity is started, so job results posted while it
        // is stopped are not delivered here. Any exception from registering, such as registering
        // twice, is swallowed.
        super.onStart();
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable ex) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregisters in the stop callback that matches the registration in onStart.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on the main thread. On success fresh ids are made and the 3-D Secure check starts.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateMPGSessionWebJobCompletedEvent(TokenName tokenName) {
        // Progress is dismissed before either branch. The 3-D Secure check queued by
        // prepareTransactionIds then runs without the progress indicator.
        dismissProgress();
        if (tokenName.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            prepareTransactionIds();
        } else {
            showErrorDialog(EChannellingPayActivity.this, null, getString(R.string.default_error_message), "Ok", null, null, false);
        }
    }

    @Override
    public void on3DSecureComplete(GatewayMap result) {
        if (result != null) {
            if (result.containsKey("3DSecureId") && result.get("3DSecureId") != null && result.get("summaryStatus") != null && result.containsKey("summaryStatus") && (String) result.get("summaryStatus") != null) {
                if (((String) result.get("summaryStatus")).equalsIgnoreCase("PROCEED")) {
                    // Each value is joined to "", so a missing authenticationToken or
                    // veResEnrolled becomes the text "null".
                    restoreSessionAndPay("" + result.get("3DSecureId"), "" + result.get("authenticationToken"), "" + result.get("veResEnrolled"));

                    try {
                        JSONObject properties = new JSONObject();
                        properties.put("screen", TAG);
                        properties.put("summeryStatus", "proceed");
                    } catch (Exception ex) {

                    }
                } else {
                    showErrorDialog(this, null, getString(R.string.your_card_is_not_internet_enabled),
                            getResources().getString(R.string.ok), null, null, false);

                    try {
                        JSONObject properties = new JSONObject();
                        properties.put("screen", TAG);
                        properties.put("summeryStatus", "do_not_proceed");
                    } catch (Exception ex) {

                    }
                }
            } else {
                showErrorDialog(this, null, getString(R.string.your_card_is_not_internet_enabled),
                        getResources().getString(R.string.ok), null, null, false);

                try {
                    JSONObject properties = new JSONObject();
                    properties.put("screen", TAG);
                    properties.put("summeryStatus", "missing_params");
                } catch (Exception ex) {

                }
            }
        } else {
            showErrorDialog(this, null, getString(R.string.default_error_message),
                    getResources().getString(R.string.ok), null, null, false);

            try {
                JSONObject properties = new JSONObject();
                properties.put("screen", TAG);
                properties.put("summeryStatus", "null_result");
            } catch (Exception ex) {

            }
        }
    }

    @Override
    public void onNotificationReceived() {
        // Counts the stored notifications by splitting on newline, space, newline. For example
        // "a\n \nb" gives 2, and an empty string gives 0.
        String ongoingCreditLoan = prefs.getString("in_app_notifications", "");
        int notificationCount = ongoingCreditLoan.length() > 0 ? ongoingCreditLoan.split("\n" + " " + "\n").length : 0;
        if (placeHolderView != null) {
            // Removes the old notification item and adds a new one at the same position, so the
            // drawer shows the updated count.
            placeHolderView.removeView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION);
            placeHolderView.addView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, notificationCount));
        }
    }
}
