/*
 * Runs a loan application screen. It shows the loan amount, term, monthly amount and bank details
 * from the launching intent, lists the loan terms as checkboxes, and enables submit only when
 * every term is ticked. Submit opens a payment-method sheet for the processing fee. The chosen
 * method then drives a chain of background jobs whose results come back as EventBus events:
 * gateway session creation, session update, a 3-D Secure check and, for enrolled cards, the
 * gateway's 3-D Secure activity. Unless an error dialog ends it, the check leads to
 * clearSessionAndRetry, which uploads four images one after another and finally sends the loan
 * application; a successful reply opens the payment result screen. Session, order, transaction,
 * fee and currency values are parked in shared preferences across the 3-D Secure hand-off, and
 * events are received only between onStart and onStop.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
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
import com.zenvinix.mobile.podibusiness.data.LoanImageUploadEvent;
import com.zenvinix.mobile.podibusiness.data.SerializablePairHolder;
import com.zenvinix.mobile.podibusiness.data.TitleGroups;
import com.zenvinix.mobile.podibusiness.data.TokenName;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.dialogs.ImageSourceBottomSheet;
import com.zenvinix.mobile.podibusiness.dialogs.LoanImageGuideDialog;
import com.zenvinix.mobile.podibusiness.dialogs.PaymentMethodsFragment;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.interfaces.PrimaryActionListener;
import com.zenvinix.mobile.podibusiness.interfaces.SecondaryActionListener;
import com.zenvinix.mobile.podibusiness.model.AccountSettings;
import com.zenvinix.mobile.podibusiness.model.Notification;
import com.zenvinix.mobile.podibusiness.model.PaymentOptions;
import com.zenvinix.mobile.podibusiness.api.ImageUploadRequest;
import com.zenvinix.mobile.podibusiness.api.LoanApplicationRequest;
import com.zenvinix.mobile.podibusiness.api.LoanTermsFetcher;
import com.zenvinix.mobile.podibusiness.api.MpgSessionRequest;
import com.zenvinix.mobile.podibusiness.api.SessionUpdateJob;
import com.zenvinix.mobile.podibusiness.api.ThreeDsCheckTask;
import com.zenvinix.mobile.podibusiness.util.FilePathUtils;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.PermissionUtils;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Implements the drawer, image-source, payment-password, 3-D Secure and loan-guide callbacks, so
 * those dialogs and the payment gateway report straight back into this activity.
 */
public class LoanTermsAndConditionsActivity extends BaseActivity implements DrawerMenuFragment.DrawerMenuListener,
        BaseActivity.DrawerListener,
        ImageSourceBottomSheet.OnImageSourceSelectedListener,
        PaymentMethodsFragment.EnterPasswordListener,
        Gateway3DSecureCallback,
        LoanImageGuideDialog.LoanGuideListener {

    private DrawerLayout drawerLayout;
    private PlaceHolderView drawerPlaceHolder;
    private DrawerMenuFragment drawerMenuFragment;
    private CustomFontButton submitButton;
    private CustomFontTextView amountText, repaymentTermText, monthlyAmountText, accountNameText,
            bankAccountNumberText, bankNameText, bankBranchText;
    private AlertDialog alertDialog;
    private AlertDialog.Builder dialogBuilder;



    PaymentMethodsFragment paymentMethodsFragment;
    /**
     * Image payloads from the launching intent, handed unchanged to ImageUploadRequest by the
     * upload chain; null when the intent carried no extras.
     */
    private String frontNicImage, backNicImage, addressImage;
    /**
     * Payment method chosen in the payment sheet, set by onPasswordEntered; the session jobs, the
     * 3-D Secure check and the loan application all read it, so it must be set before any of them
     * runs.
     */
    private AccountSettings userInfo;
    private CustomFontTextView processingFeeText, emailText;

    /**
     * Container that receives one checkbox and one spacer per loaded term.
     */
    private LinearLayout termsLayout;
    private int imageSource=0; //1=camera,2=gallery
    /**
     * The gateway session id from the session event, two eight-character ids from
     * generateSessionIds, and the id generated for the 3-D Secure check. The first three are
     * parked in preferences before the 3-D Secure activity; generatedSessionId stays in memory
     * only.
     */
    private String sessionId = "", orderId = "", transactionId = "", generatedSessionId = "";
    /**
     * verificationId is set by clearSessionAndRetry to the 3-D Secure id, the generated id or
     * null, depending on how the card check ended, and it is sent with the loan application.
     */
    private String currency = "LKR", verificationId = "";
    /**
     * Fee shown on screen, written into the term texts and charged in the 3-D Secure check; the
     * "100" default applies only when preferences hold no fee.
     */
    private String processingFee="100";
    /**
     * URLs returned by the four uploads, filled in the order front, back, address, selfie;
     * applyForLoan runs only after the selfie URL arrives.
     */
    private String frontNicUrl="", backNicUrl="", addressUrl="", selfieUrl="";
    private String personalNic="", personalAddress="";
    private String bankAccountName="", bankAccountNumber="", bankName="", bankBranch="";
    private double loanAmount=0;
    private int loanTerm=0;
    private String selfieImage="";
    /**
     * One entry per term checkbox, matched to its box through the term id stored as the checkbox
     * tag; it is the only state updateSubmitButton looks at.
     */
    private ArrayList<LoanTermsAndConditionsActivity.LoanTermItem> termItems=new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loan_terms_and_conditions);
        termsLayout=findViewById(R.id.llTermsAndConditions);

        submitButton = findViewById(R.id.btnSubmit);

        emailText = findViewById(R.id.tvEmail);
        amountText = findViewById(R.id.tvAmount);
        repaymentTermText = findViewById(R.id.tvRepaymentTerm);
        monthlyAmountText = findViewById(R.id.tvMonthlyAmount);
        accountNameText = findViewById(R.id.tvAccountName);
        bankAccountNumberText = findViewById(R.id.tvBankAccountNumber);
        bankNameText = findViewById(R.id.tvBankName);
        bankBranchText = findViewById(R.id.tvBankBranch);
        processingFeeText = findViewById(R.id.tvProcessingFee);
        // Fee comes from preferences, so with the default the label ends in "LKR 100".
        processingFee=prefs.getString(PaymasterConstants.LOAN_PROCESSING_FEE,"100");
        processingFeeText.setText(getResources().getString(R.string.processing_fee)+" LKR "+processingFee);
        // Without extras every loan field keeps its default (amount 0, term 0, strings null or
        // empty) and the labels keep their layout text.
        if(getIntent().getExtras()!=null){
            frontNicImage=getIntent().getExtras().getString("FRONT_NIC_IMAGE");
            backNicImage=getIntent().getExtras().getString("BACK_NIC_IMAGE");
            addressImage=getIntent().getExtras().getString("ADDRESS_IMAGE");
            selfieImage=getIntent().getExtras().getString("SELFIE_IMAGE");

            loanAmount=getIntent().getExtras().getDouble("LOAN_AMOUNT");
            // The term arrives as a double and is cast down, so 12.0 becomes 12 and 12.9 would
            // also become 12; a missing key gives 0.
            loanTerm=(int)getIntent().getExtras().getDouble("LOAN_TERM");

            // %.2f formats with the default locale, so an amount of 25000 shows as 25000.00 under
            // an English locale.
            amountText.setText(getResources().getString(R.string.amount)+": LKR "+String.format("%.2f", loanAmount));
            // The monthly amount is only displayed; it is not stored in a field.
            monthlyAmountText.setText(getResources().getString(R.string.monthly_amount)+": LKR "+String.format("%.2f",getIntent().getExtras().getDouble("LOAN_PER_MONTH_AMOUNT")));
            repaymentTermText.setText(getResources().getString(R.string.term)+": "+loanTerm+" Months");

            String personalFullName=getIntent().getExtras().getString("LOAN_PERSONAL_FULL_NAME");
            personalNic=getIntent().getExtras().getString("LOAN_PERSONAL_NIC");
            personalAddress=getIntent().getExtras().getString("LOAN_PERSONAL_ADDRESS");

            // Bank details are both displayed here and later sent unchanged in the loan
            // application.
            bankAccountName=getIntent().getExtras().getString("LOAN_BANK_ACCOUNT_NAME");
            bankAccountNumber=getIntent().getExtras().getString("LOAN_BANK_ACCOUNT_NUMBER");
            bankName=getIntent().getExtras().getString("LOAN_BANK_NAME");
            bankBranch=getIntent().getExtras().getString("LOAN_BANK_BRANCH");

            accountNameText.setText(getResources().getString(R.string.bank_account_name)+": "+bankAccountName);
            bankAccountNumberText.setText(getResources().getString(R.string.loan_bank_account_number)+": "+bankAccountNumber);
            bankNameText.setText(getResources().getString(R.string.loan_bank)+": "+bankName);
            bankBranchText.setText(getResources().getString(R.string.bank_branch)+": "+bankBranch);
        }



        // Email comes from preferences and is blank when none is stored.
        emailText.setText(prefs.getString(PaymasterConstants.USER_EMAIL, ""));
        // termItems is still empty here, so submit starts disabled until the terms load.
        updateSubmitButton();
        drawerPlaceHolder = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        drawerMenuFragment = DrawerMenuFragment.newInstance(false, false);
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupDrawer(drawerPlaceHolder, drawerLayout);


        hideKeyboardFor(this);

        // Submit opens the payment sheet for the fee; the flow continues in onPasswordEntered once
        // the sheet reports the chosen method.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Card details may be null when none are stored; the sheet receives whatever is
                // stored.
                String cardCardDetails=prefs.getString(PaymasterConstants.USER_CARD_DETAILS, null);
                // The fee is re-read at click time with the same "100" default as onCreate.
                String sessionPrice=prefs.getString(PaymasterConstants.LOAN_PROCESSING_FEE,"100");
                showPaymentMethods(sessionPrice,cardCardDetails, "-9","-9", "0000", 0,new PaymentOptions());

            }
        });

        // Terms are requested last; their arrival builds the checkboxes that can unlock submit.
        fetchLoanTerms();
    }

    /**
     * Queues LoanTermsFetcher and shows progress; the result arrives as a TitleGroups event.
     * Offline, only a snackbar appears and no retry is scheduled.
     */
    private void fetchLoanTerms(){
        if (isNetworkConnected()) {
            showProgress();
            requestManager.addJobInBackground( new LoanTermsFetcher());
        }else {
            showSnackbar(accountNameText,getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Uploads one image in the background. The imageType (1 front NIC, 2 back NIC, 3 address, 4
     * selfie) comes back in LoanImageUploadEvent and decides the next step; offline, the snackbar
     * ends the chain.
     */
    private void uploadLoanImage(String nicImage, int imageType){
        if (isNetworkConnected()) {
            showProgress();
            requestManager.addJobInBackground( new ImageUploadRequest(nicImage, imageType));
        }else {
            showSnackbar(accountNameText,getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Sends the four upload URLs, personal and bank details and verificationId; amount and term go
     * as strings, so 25000.0 becomes "25000.0" and 12 becomes "12". Needs userInfo from
     * onPasswordEntered, and the reply arrives as SerializablePairHolder.
     */
    private void applyForLoan(){
        if (isNetworkConnected()) {
            showProgress();
            requestManager.addJobInBackground( new LoanApplicationRequest(bankAccountName, "", personalNic, frontNicUrl, backNicUrl, addressUrl,
                    personalAddress, selfieUrl, bankAccountName, bankAccountNumber, bankName, bankBranch, "1",
                    loanAmount+"", loanTerm+"", verificationId, userInfo.getTitle()));
        }else {
            showSnackbar(accountNameText,getString(R.string.no_internet_connetion));
        }
    }

    /**
     * All terms must be ticked to enable submit. With an empty termItems list the button stays
     * disabled. That is the state in onCreate before the terms arrive.
     */
    private void updateSubmitButton() {
        // Starts true only for a non-empty list, then any unchecked item turns it false: with
        // three items of which one is unchecked, the button is disabled.
        boolean allChecked=!termItems.isEmpty();
        for (LoanTermsAndConditionsActivity.LoanTermItem item : termItems){
            if(!item.isChecked()){
                allChecked=false;
                break;
            }
        }

        // Enabled state and background drawable change together, so the look always matches
        // whether clicks are accepted.
        if(allChecked){
            submitButton.setEnabled(true);
            submitButton.setBackground(ContextCompat.getDrawable(LoanTermsAndConditionsActivity.this, R.drawable.round_button_blue));
        }else {
            submitButton.setEnabled(false);
            submitButton.setBackground(ContextCompat.getDrawable(LoanTermsAndConditionsActivity.this, R.drawable.inactive_round_button_blue));
        }
    }

    /**
     * Tick state of one term, keyed by the term id from the terms event.
     */
    private class LoanTermItem {
        private int termId;
        private boolean checked;
        public LoanTermItem(int termId, boolean checked){
            this.termId=termId;
            this.checked=checked;
        }

        public int getTermId(){ return termId;}
        public boolean isChecked() {return checked;}
        public void setChecked(boolean checked) {this.checked=checked;}

    }

    private void requestImagePermission(){

        // The camera path needs both storage write and camera permission. Below API 23 permissions
        // are granted at install time, so the camera opens at once.
        if(imageSource==1) {
            String[] PERMISSIONS = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA};
            if (PermissionUtils.hasPermissions(this, PERMISSIONS)
                    || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                openCamera();
            } else if (shouldShowRequestPermissionRationale(android.Manifest.permission.CAMERA) ||
                    shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale case means the user denied before; the dialog's positive button
                // opens app settings and cancel does nothing.
                showAlertDialog(this, getString(R.string.permission_required), getString(R.string.allow_both_permisions), getString(R.string.go_to_settings), new PrimaryActionListener() {
                    @Override
                    public void onPrimary() {

                    }

                    @Override
                    public void onSecondary() {
                        openAppSettings();
                    }
                });
            } else {
                // Camera permission has not been granted yet. Request it directly.
                PermissionUtils.requestPermissions(this, PERMISSIONS,
                        9);
            }
        }else {
            // The gallery path needs only storage write; below API 23 the check is skipped and the
            // gallery opens directly.
            if (!PermissionUtils.hasPermission(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String[] permissions = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                if (shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    /// show description for warning
                    showAlertDialog(this, getString(R.string.permission_required), getString(R.string.allow_gallery), getString(R.string.go_to_settings), new PrimaryActionListener() {
                        @Override
                        public void onPrimary() {

                        }

                        @Override
                        public void onSecondary() {
                            openAppSettings();
                        }
                    });
                } else {
                    // Request codes 9 (camera) and 10 (gallery) tell the two permission requests
                    // apart in the permission result.
                    PermissionUtils.requestPermissions(this, permissions, 10);
                }
            } else {
                //if permissions are ready
                openGallery();
            }
        }
    }

    /**
     * Starts gateway session creation for the chosen method's code. The result arrives as
     * CreatePaymentGatewaySessionEvent, and progress stays up until a later event dismisses it.
     */
    private void requestPaymentSession() {

        if (isNetworkConnected()) {
            requestManager.addJobInBackground(new MpgSessionRequest(userInfo.getCode()));
            showProgress();
        } else {
            showSnackbar(accountNameText, getString(R.string.no_internet_connetion));
        }
    }

    @Override
    public void on3DSecureComplete(GatewayMap response) {
        // Proceeds only with a non-null response that carries a 3DSecureId and a summaryStatus of
        // PROCEED in any letter case; anything else shows an error dialog and no upload starts.
        if (response != null && response.get("3DSecureId") != null && "PROCEED".equalsIgnoreCase((String) response.get("summaryStatus"))) {
            // The id becomes verificationId through string concatenation, so a non-string value is
            // converted with its toString.
            clearSessionAndRetry(response.get("3DSecureId") + "", "", "");
        } else {
            showErrorDialog(this, null, getString(R.string.your_card_is_not_internet_enabled), getResources().getString(R.string.ok), null, null, false);
        }
    }

    /**
     * This function is used to handle drawer menu items click
     */
    @Override
    public void onMenuClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }


    /**
     * Cancelling leaves the values stored before the 3-D Secure hand-off in preferences; the next
     * clearSessionAndRetry reads and removes them.
     */
    @Override
    public void on3DSecureCancel() {

    }

    @Override
    public void closeDrawer(boolean animate) {

    }

    @Override
    public void onPasswordEntered(AccountSettings selectedPaymentMethod, String promoCode, String password) {
        // The method must be stored first, because requestPaymentSession and the later events read
        // userInfo.
        userInfo=selectedPaymentMethod;
        requestPaymentSession();
    }

    /**
     * Shows a permission alert dialog. The positive button runs onSecondary, the cancel button onPrimary.
     *
     * @param context         current context
     * @param title           dialog title, may be null
     * @param msg             dialog message
     * @param positiveText    positive button text
     * @param actionListerner receives the button clicks
     */
    protected void showAlertDialog(Context context, String title, String msg, String positiveText, final PrimaryActionListener actionListerner) {

        // The builder and dialog are kept in fields, so each call replaces the previous
        // references.
        dialogBuilder = new AlertDialog.Builder(context);

        if (title != null) dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(msg);
        // The dialog is not cancelable, so the user must pick one of its two buttons.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                actionListerner.onSecondary();
                dialog.cancel();
            }
        });
        dialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
                actionListerner.onPrimary();
            }
        });
        alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public void onGallerySelected() {
        requestGalleryUpload();
    }

    @Override
    public void onGuideCancelled() {

    }

    @Override
    public void onCameraSelected() {
        onCameraClicked();

    }

    @Override
    public void onProceed() {
        // Proceeding from the loan guide opens the image source sheet; the choice comes back
        // through onCameraSelected or onGallerySelected.
        ImageSourceBottomSheet imageSourceBottomSheet = ImageSourceBottomSheet.newInstance(true, true);
        imageSourceBottomSheet.show(getSupportFragmentManager(),
                "show_image_capture_fragment");
    }

    /**
     * imageSource must be set before requestImagePermission, which branches on it: 1 means camera,
     * any other value means gallery.
     */
    public void requestGalleryUpload() {
        imageSource=2;
        requestImagePermission();
    }
    public void onCameraClicked() {
        imageSource=1;
        requestImagePermission();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The gateway check runs first, so a 3-D Secure result is consumed and routed to
        // on3DSecureComplete or on3DSecureCancel before the image request codes are tested.
        if (Gateway.handle3DSecureResult(requestCode, resultCode, data, this)) {
            // handled by the payment gateway
        }
        else if (requestCode == 17) {
            // Request 17 is the camera intent from openCamera; a cancelled capture is ignored.
            if (resultCode == RESULT_OK) {
                saveCameraImage(data);
            }
        }
        else if (requestCode == 18 && resultCode == RESULT_OK) {

            // Request 18 is the gallery chooser from openGallery.
            handleGalleryImage(data);

        }

    }

    private void openCamera() {
        // ACTION_IMAGE_CAPTURE without an output URI returns a small bitmap in the result's "data"
        // extra, which saveCameraImage reads.
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(cameraIntent, 17);

    }

    private void openGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select File"), 18);
    }

    private void saveCameraImage(Intent data){
        // The small camera bitmap; data and its extras must be non-null here.
        Bitmap bitmap = (Bitmap) data.getExtras().get("data");


        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // JPEG quality 90; the same compressed bytes are Base64-encoded and written to the file
        // below.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        // Files go to the app-specific external files directory, named by
        // System.currentTimeMillis() followed by .jpg.
        File destination = new File(getExternalFilesDir(null).getPath(),
                System.currentTimeMillis() + ".jpg");


        FileOutputStream fo;

        byte[] bb = bytes.toByteArray();

        String encodedImage = Base64.encodeToString(bb, Base64.DEFAULT);

        // If the file already exists, the stream simply overwrites it; I/O errors are only
        // printed.
        try {
            destination.createNewFile();
            fo = new FileOutputStream(destination);
            fo.write(bytes.toByteArray());
            fo.close();
        } catch (FileNotFoundException c) {
            c.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Uri contentUri = Uri.fromFile(destination);

        updateSubmitButton();
    }

    private void handleGalleryImage(Intent data) {

        Uri selectedImageUri = data.getData();
        // FilePathUtils turns the content URI into a file path, which the decoding below needs.
        String imagePath = FilePathUtils.getPath(LoanTermsAndConditionsActivity.this, selectedImageUri);
        String imageSrc = Uri.fromFile(new File(imagePath)).getPath();

        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode reads width and height without allocating pixels, so the sample
        // size can be chosen first.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        // For a 1600x1200 image: at scale 1, 800 and 600 are both at least 200, so scale becomes
        // 2; then 400 and 300 give 4; then 200 and 150 fail, leaving 4 and a 400x300 decode.
        final int REQUIRED_SIZE = 200;
        int scale = 1;
        // largest power-of-two downscale that keeps both sides at least REQUIRED_SIZE
        while (options.outWidth / scale / 2 >= REQUIRED_SIZE
                && options.outHeight / scale / 2 >= REQUIRED_SIZE)
            scale *= 2;
        options.inSampleSize = scale;
        options.inJustDecodeBounds = false;
        Bitmap bgm = BitmapFactory.decodeFile(imagePath, options);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG quality 70 for the gallery image, lower than the 90 used for camera captures.
        bgm.compress(Bitmap.CompressFormat.JPEG, 70, baos);
        byte[] imageBytes = baos.toByteArray();
        int sizeInBytes = imageBytes.length;

        String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
        // Also saves the scaled bitmap into the shared MediaStore image collection with the title
        // "r2x".
        MediaStore.Images.Media.insertImage(getContentResolver(), bgm, "r2x", null);

        updateSubmitButton();
    }
    /**
     * Both branches add the transaction to the back stack; addtobackstack only decides whether the
     * tag becomes its name. Commit failures are caught and printed.
     */
    private void replaceFragment(Fragment fragment, int container, boolean addtobackstack, String tag) {
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(container, fragment);
            if (addtobackstack)
                fragmentTransaction.addToBackStack(tag);
            else
                fragmentTransaction.addToBackStack(null);

            fragmentTransaction.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }



    /**
     * Back always finishes this activity, without popping the fragment back stack first.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onBackClicked() {
        finish();
    }

    /**
     * This function is used handle CreatePaymentGatewaySessionJob events
     *
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreatePaymentGatewaySessionWebJobCompletedEvent(CreatePaymentGatewaySessionEvent event) {
        // Success stores the gateway session id and queues SessionUpdateJob with the method's
        // title and code; progress stays visible until onUpdateMPGSessionWebJobCompletedEvent.
        if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            sessionId = event.getSessionId();
            SessionUpdateJob session = new SessionUpdateJob(sessionId, userInfo.getTitle(), userInfo.getCode());
            requestManager.addJobInBackground(session);


        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
            dismissProgress();
            // A blacklisted number or device leaves the flow entirely: the blocked screen starts
            // and this activity finishes.
            startActivity(new Intent(this, UserBlockedActivity.class));
            finish();

        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
            dismissProgress();
            // Temporary unavailability opens the maintenance screen instead of an error dialog.
            openMaintenance();

        } else {
            // A null or any other status shows the generic transaction failure.
            dismissProgress();
            String msg = getString(R.string.transaction_failed_error);
            showErrorDialog(this, null, msg, "Ok", null, new SecondaryActionListener() {
                @Override
                public void onPrimary() {

                }

                @Override
                public void onSecondary() {

                }
            }, Boolean.TRUE);
        }
    }

    /**
     * This function is used handle UpdateMPGSessionWebJob events
     *
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateMPGSessionWebJobCompletedEvent(TokenName event) {
        // Progress is dismissed whatever the outcome; success moves on to id generation and the
        // 3-D Secure check.
        dismissProgress();
        if (event.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {

            generateSessionIds();
        } else {
            String msg = getString(R.string.default_error_message);
            showErrorDialog(this, null, msg, "Ok", null, null, Boolean.FALSE);
        }
    }

    /**
     * Refreshes the in-app notification count shown in the drawer
     */
    @Override
    public void onNotificationReceived() {
        // Entries are separated by "\n \n", so "a\n \nb\n \nc" counts 3, and an empty string
        // counts 0.
        String temp = prefs.getString("in_app_notifications", "");
        int arraySize = 0;
        if (!temp.isEmpty()) {
            String[] tempArray = temp.split("\n \n");
            arraySize = tempArray.length;
        }

        if (drawerPlaceHolder != null) {
            // Removing and then adding at the same index replaces the drawer's notification row
            // with one carrying the new count.
            drawerPlaceHolder.removeView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION);
            drawerPlaceHolder.addView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(LoanTermsAndConditionsActivity.this, 8, LoanTermsAndConditionsActivity.this, arraySize));
        }

    }

    private void generateSessionIds() {
        // A UUID's text starts with an eight-character group, so "3f2a9c1b-..." yields "3f2a9c1b".
        orderId = UUID.randomUUID().toString();
        orderId = orderId.substring(0, orderId.indexOf('-'));

        transactionId = UUID.randomUUID().toString();
        transactionId = transactionId.substring(0, transactionId.indexOf('-'));



        // This generated id, not transactionId, is what initiateTransaction receives, and
        // clearSessionAndRetry later gets it for unenrolled cards.
        generatedSessionId = ValidationUtils.generateUniqueId();

        // Uses the session id from the session event and the current processing fee; userInfo must
        // be set.
        initiateTransaction(sessionId, processingFee, currency, generatedSessionId, userInfo.getCode());
    }

    private void showPaymentMethods(String fee, String cardCardDetails, String balance, String ledgerBalance, String productDataType, double pesweli, final PaymentOptions paymentoptions) {
        // The sheet is kept in a field; its password confirmation returns through
        // onPasswordEntered.
        paymentMethodsFragment = PaymentMethodsFragment.newInstance(fee,cardCardDetails,balance,ledgerBalance,productDataType,true,pesweli,paymentoptions,"","","");
        paymentMethodsFragment.show(getSupportFragmentManager(), "show_payment_methods_fragment");
    }

    @Subscribe
    public void onGetLoanTermsAndConditionsListWebJobCompletedEvent(TitleGroups event) {
        runOnUiThread(new Runnable() {
            public void run() {
                dismissProgress();
                // Only a success title builds the list; otherwise progress closes and submit stays
                // disabled.
                if (event.getTitle().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                    // A fresh list replaces any earlier items; each loop pass adds one checkbox,
                    // one matching unchecked item and one spacer.
                    termItems=new ArrayList<>();
                    for (int i = 0; i < event.getGroups().size(); i++) {
                        Notification n = event.getGroups().get(i);
                        CheckBox cb=new CheckBox(LoanTermsAndConditionsActivity.this);


                        // The placeholder, a space followed by dashes, is replaced by the fee and
                        // a space, so with fee 100 the text "LKR" + placeholder + "applies" reads
                        // "LKR100 applies".
                        cb.setText(n.getMessage().replace(" -------------", processingFee+" "));
                        cb.setTextColor(getResources().getColor(R.color.colorTextBlue70));
                        // The term id is kept as the tag so the listener can find the matching
                        // LoanTermItem.
                        cb.setTag(n.getId());
                        cb.setButtonTintList(getResources().getColorStateList(R.color.checkbox_app_color));
                        cb.setGravity(Gravity.TOP);
                        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // Every item with the tag's id is updated, so duplicate ids in the
                                // list are ticked together by one box.
                                for (LoanTermsAndConditionsActivity.LoanTermItem i : termItems){
                                    if (i.getTermId()==(int)buttonView.getTag()){
                                        i.setChecked(isChecked);
                                    }
                                }
                                updateSubmitButton();
                            }
                        });
                        termsLayout.addView(cb);
                        termItems.add(new LoanTermItem(n.getId(), false));
                        LinearLayout layout=new LinearLayout(LoanTermsAndConditionsActivity.this);
                        // A blank LinearLayout with a minimum height of 20 spaces consecutive
                        // terms apart.
                        layout.setMinimumHeight(20);
                        layout.setMinimumWidth(termsLayout.getWidth());
                        termsLayout.addView(layout);

                        // Runs after each added item; new items are unchecked, so the button stays
                        // disabled until the user ticks them all.
                        updateSubmitButton();
                    }
                }
            }
        });
    }

    /**
     * Queues ThreeDsCheckTask, whose answer comes back as GatewayItemHolder. The caller passes the
     * gateway session id as mobile, the fee as amount, the generated id as transactionId and the
     * method's code as auth.
     */
    private void initiateTransaction(String mobile, String amount, String currency, String transactionId, String auth) {
        if (isNetworkConnected()) {
            requestManager.addJobInBackground(new ThreeDsCheckTask(mobile, amount, currency, transactionId, auth, Boolean.FALSE));
        } else {
            dismissProgress();
            showSnackbar(accountNameText, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Runs when the 3-D Secure check returns a missing or unhandled status; the application then
     * goes ahead with a null verificationId.
     */
    void resetSession() {
        clearSessionAndRetry(null, "", "");
    }

    /**
     * Resumes the loan flow after card verification. The five values stored before the 3DS
     * redirect are read back first and only then removed, so the order matters. When nothing was
     * stored (the non-"Y" paths call this directly), sessionId, orderId, transactionId,
     * processingFee and currency all keep their current values.
     */
    public void clearSessionAndRetry(String verificationId, String amount, String isFree){
        showProgress();
        this.verificationId=verificationId;
        sessionId = prefs.getString(PaymasterConstants.SESSION_ID, sessionId);
        orderId = prefs.getString(PaymasterConstants.ORDER_ID, orderId);
        transactionId = prefs.getString(PaymasterConstants.TRANSACTION_ID, transactionId);
        processingFee = prefs.getString(PaymasterConstants.AMOUNT, processingFee);
        currency = prefs.getString(PaymasterConstants.CURRENCY, currency);
        prefsEditor.remove(PaymasterConstants.SESSION_ID);
        prefsEditor.remove(PaymasterConstants.ORDER_ID);
        prefsEditor.remove(PaymasterConstants.TRANSACTION_ID);
        prefsEditor.remove(PaymasterConstants.AMOUNT);
        prefsEditor.remove(PaymasterConstants.CURRENCY);
        prefsEditor.commit();
        // Starts the upload chain with the front image; onLoanImageUploadWebJobCompletedEvent
        // continues it.
        uploadLoanImage(frontNicImage,1);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onD3SWebJobCompletedEvent(GatewayItemHolder event) {
        // On success, progress is dismissed before any branch; clearSessionAndRetry shows it
        // again.
        if (event.getName() != null && event.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            dismissProgress();

            GatewayMap response = event.getGatewayValue();
            // Check the summary status and enrollment status to determine if 3DS
            // authentication is required
            String summaryStatus = null;

            // summaryStatus comes from 3DSecure.summaryStatus when present, otherwise from
            // 3DSecure.veResEnrolled, and otherwise it stays null.
            if (!response.containsKey("3DSecure.summaryStatus")) {
                String enrollmentStatus = "3DSecure.veResEnrolled";

                if (response.containsKey(enrollmentStatus)) {
                    summaryStatus = (String) response.get(enrollmentStatus);
                }
            } else {
                summaryStatus = (String) response.get("3DSecure.summaryStatus");
            }

            String htmlFormatData = null;

            // The HTML body for the card verification page goes to the gateway's 3-D Secure
            // activity; it is null if the key is absent.
            String h = "3DSecure.authenticationRedirect.simple.htmlBodyContent";
            if (response.containsKey(h)) {
                htmlFormatData = (String) response.get(h);
            }

            // 3DS transaction id (xid)
            String xid = null;

            String tid = "3DSecure.xid";
            if (response.containsKey(tid)) {
                xid = (String) response.get(tid);
            }



            String gatewayRecommendation=null;
            tid = "response.gatewayRecommendation";
            if (response.containsKey(tid)) {
                gatewayRecommendation = (String) response.get(tid);
            }



            // "Y" or CARD_ENROLLED means 3DS authentication will run. The session, order, transaction id, fee and
            // currency are committed synchronously before the hand-off, so clearSessionAndRetry
            // can read them back afterwards.
            if ("Y".equalsIgnoreCase(summaryStatus) || "CARD_ENROLLED".equalsIgnoreCase(summaryStatus)) {
                // 3DS Enabled and Available
                // Let's perform the 3DS Authentication

                 prefsEditor.putString(PaymasterConstants.SESSION_ID, sessionId);
                 prefsEditor.putString(PaymasterConstants.ORDER_ID, orderId);
                 prefsEditor.putString(PaymasterConstants.TRANSACTION_ID, transactionId);
                 prefsEditor.putString(PaymasterConstants.AMOUNT,processingFee);
                 prefsEditor.putString(PaymasterConstants.CURRENCY, currency);
                 prefsEditor.commit();

                // The result returns through onActivityResult, where Gateway.handle3DSecureResult
                // routes it to on3DSecureComplete.
                Gateway.start3DSecureActivity(this, htmlFormatData, "Card Verification");
            }
            else if(!"CARD_NOT_ENROLLED".equalsIgnoreCase(summaryStatus) && !"AUTHENTICATION_NOT_AVAILABLE".equalsIgnoreCase(summaryStatus)) {
                    // Reached for null or any status other than the four named ones, including a
                    // missing summary.
                    resetSession();

            }
            else if("CARD_NOT_ENROLLED".equalsIgnoreCase(summaryStatus) || "AUTHENTICATION_NOT_AVAILABLE".equalsIgnoreCase(summaryStatus)) {
                // An unenrolled card or unavailable authentication skips 3-D Secure, and the
                // generated id becomes verificationId.
                clearSessionAndRetry(generatedSessionId, "", "");

            }



        } else if (event.getName() != null && event.getName().equalsIgnoreCase(PaymasterConstants.ERROR)) {
            // An ERROR name shows a try-again message; a null or any other name falls to the
            // generic failure below.
            dismissProgress();
            String msg = getString(R.string.sorry_please_try_again);
            showErrorDialog(this, null, msg, "Ok", null, null, Boolean.TRUE);

        } else {
            dismissProgress();
            String msg = getString(R.string.transaction_failed_error);
            showErrorDialog(this, null, msg, "Ok", null, new SecondaryActionListener() {
                @Override
                public void onPrimary() {

                }

                @Override
                public void onSecondary() {

                }
            }, Boolean.TRUE);

        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoanImageUploadWebJobCompletedEvent(LoanImageUploadEvent event) {
        if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            // Each successful step waits 2000 ms on the main looper before dismissing progress and
            // starting the next, so four uploads add at least 8 seconds before the application is
            // sent.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                    // Types advance 1 to 2 to 3 to 4, storing each returned URL; an unknown type
                    // stores nothing and ends the chain.
                    if(event.getImageType()==1){
                        frontNicUrl=event.getImageUrl();
                        uploadLoanImage(backNicImage, 2);
                    }
                    else if(event.getImageType()==2){
                        backNicUrl=event.getImageUrl();
                        uploadLoanImage(addressImage, 3);
                    }
                    else if(event.getImageType()==3){
                        addressUrl=event.getImageUrl();
                        uploadLoanImage(selfieImage, 4);
                    }
                    else if(event.getImageType()==4){
                        selfieUrl=event.getImageUrl();
                        // Only the fourth upload triggers the application, so all four URLs are
                        // set by then.
                        applyForLoan();
                    }

                }
            }, 2000);

        } else {
            try {
                switch (event.getImageType()) {
                    case 1:

                        break;

                    case 2:

                        break;
                    case 3:

                        break;
                    case 4:

                        break;
                }
            } catch (Exception ex) {

            }
            // Any failed upload stops the chain, and URLs from earlier steps stay in their fields.
            dismissProgress();
            showSnackbar(accountNameText, "profile picture update failed");
        }
    }

    @Subscribe
    public void onPostApplyForLoanWebJobCompletedEvent(SerializablePairHolder event) {
        runOnUiThread(new Runnable() {
            public void run() {
                dismissProgress();
                // Success opens the result screen; an ERROR with a non-empty message shows that
                // message, and anything else shows the default error.
                if ( event.getFirst().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                    openPaymentResult(true,"-9","0000", "-9",false);
                }else if ( event.getFirst().equalsIgnoreCase(PaymasterConstants.ERROR) && event.getSecond() != null && event.getSecond().length()>0) {
                    String msgError = event.getSecond();
                    showErrorDialog(LoanTermsAndConditionsActivity.this, null, msgError, "Ok", null, null, Boolean.FALSE);

                } else {
                    String msgError = getString(R.string.default_error_message);
                    showErrorDialog(LoanTermsAndConditionsActivity.this, null, msgError, "Ok", null, null, Boolean.FALSE);
                }
            }
        });
    }

    private void openPaymentResult(boolean paymentSuccess, String action, String accountOrMobileNumber, String productType, boolean favChanged){
        // The result screen receives SUCCESS plus the action, product type and number passed in;
        // transactionId and productId are sent empty.
        Intent resultIntent = new Intent(this, PaymentResultActivity.class);
        resultIntent.putExtra("SUCCESS", paymentSuccess);
        resultIntent.putExtra("action", action);
        resultIntent.putExtra("transactionId", "");
        resultIntent.putExtra("accountOrMobileNumber", accountOrMobileNumber);
        resultIntent.putExtra("productType", productType);
        resultIntent.putExtra("shouldSaveContact", favChanged);
        resultIntent.putExtra("productId", "");
        resultIntent.putExtra("trialEnabled", false);


        // From API 21 the result screen starts normally; on older versions it starts for a result
        // with request code 65.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(this, accountNameText, getString(R.string.blue_btn_bg));
            startActivity(resultIntent);
        } else {
            startActivityForResult(resultIntent, 65);
        }

        try{
            JSONObject originDetails=new JSONObject();
            originDetails.put("screen", "LoanTermsAndConditionsActivity");
        }catch (Exception e){}
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Registration errors, such as a second registration, are swallowed so onStart cannot
            // crash.
            EventBus.getDefault().register(this);
        } catch (Throwable ex) {

        }
    }

    @Override
    public void onStop() {

        super.onStop();
        // Once unregistered, the activity does not receive events posted while it is stopped, for
        // example while the 3-D Secure page is in front.
        EventBus.getDefault().unregister(this);
    }

}
