/*
 * Collects a merchant applicant's details (name, NIC, address, district, mobile number, a code
 * field, a subscription) and three photos: NIC front, NIC back and a selfie. Each text field is
 * edited in a separate activity started for a result, and onActivityResult routes the returned
 * value by request code. Images arrive from the image picker library (101), the camera intent (17)
 * or a gallery chooser (18), and the shared selectedImageSlot decides which slot receives them.
 * updateSubmitButton runs after every change and enables Next only when all checks pass.
 * Submission goes Next, confirmation dialog, terms dialog, then onAccept, which uploads image 1;
 * each upload success event starts the next upload, and the third one calls registerMerchant,
 * whose reply decides the final dialog.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.adapter.SubscriptionAdapter;
import com.zenvinix.mobile.podibusiness.api.GetAllSubscriptionsTask;
import com.zenvinix.mobile.podibusiness.api.ImageUploadRequest;
import com.zenvinix.mobile.podibusiness.api.RegisterMerchantWebJob;
import com.zenvinix.mobile.podibusiness.custom.CustomFontButton;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.data.LabelledValue;
import com.zenvinix.mobile.podibusiness.data.LoanImageUploadEvent;
import com.zenvinix.mobile.podibusiness.data.SerializableNamedSectionList;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.dialogs.ImageSourceBottomSheet;
import com.zenvinix.mobile.podibusiness.dialogs.LoanImageGuideDialog;
import com.zenvinix.mobile.podibusiness.dialogs.MerchantRegisterTermsDialogFragment;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.interfaces.PrimaryActionListener;
import com.zenvinix.mobile.podibusiness.interfaces.SecondaryActionListener;
import com.zenvinix.mobile.podibusiness.model.MerchantSubscription;
import com.zenvinix.mobile.podibusiness.util.FilePathUtils;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.PermissionUtils;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Acts as the callback target for the drawer menu, the base activity's drawer, the image source
 * sheet, the image guide dialog and the terms dialog, so several of the methods below are entry
 * points invoked by those components.
 */
public class RegisterAsNewMerchantActivity extends BaseActivity implements DrawerMenuFragment.DrawerMenuListener, BaseActivity.DrawerListener, ImageSourceBottomSheet.OnImageSourceSelectedListener, LoanImageGuideDialog.LoanGuideListener, MerchantRegisterTermsDialogFragment.TermsActionListener {

    /**
     * Callback from one of the implemented listener interfaces; it leaves the form and any chosen
     * images as they are.
     */
    @Override
    public void onCancel() {

    }

    /**
     * Opens the camera-or-gallery bottom sheet. Only slot 3 (selfie) passes false for both flags;
     * for example, after a tap on the selfie area selectedImageSlot is 3, so newInstance(false,
     * false) is used, while slots 1, 2 and 4 get true.
     */
    @Override
    public void onProceed() {
        ImageSourceBottomSheet imageSourceBottomSheet;
        boolean isRearCamera;
        if (selectedImageSlot == 3) {
            isRearCamera = false;
        } else {
            isRearCamera = true;
        }
        imageSourceBottomSheet = ImageSourceBottomSheet.newInstance(isRearCamera, isRearCamera);

        imageSourceBottomSheet.show(getSupportFragmentManager(), "show_image_capture_fragment");
    }

    /**
     * Used as the log tag and as the "screen" value put into the JSON object built when the terms
     * dialog opens.
     */
    private static final String TAG = RegisterAsNewMerchantActivity.class.getSimpleName();

    /**
     * Preview containers that onCreate hides; they are made visible once an image for their slot
     * has been chosen.
     */
    private LinearLayout frontImageContainer,  backImageContainer, selfieContainer;
    private LinearLayout nicLayout;



    private PlaceHolderView drawerPlaceHolderView;
    private DrawerLayout drawerLayout;
    /**
     * addressImageView is only set by the gallery path for slot 4 and never feeds a stored path.
     */
    private AppCompatImageView frontImageView, addressImageView, backImageView, selfieImageView;

    private CustomFontTextView nameText, nicText, addressText, districtText, mobileNumberText;

    private LinearLayout fullNameLayout, addressLayout, mobileNumberLayout, districtLayout, termsLayout;

    private RelativeLayout frontImageLayout, backImageLayout, contactLayout, selfieLayout;
    private CustomFontButton nextButton;

    private DrawerMenuFragment drawerMenuFragment;

    private MaterialEditText passwordEditText;

    /**
     * Which image slot the next picker or camera result belongs to: 1 NIC front, 2 NIC back, 3
     * selfie, 4 address. It is set before each picker is launched and read when the result
     * arrives, so only one pick at a time gets the right slot.
     */
    private int selectedImageSlot = 0;

    /**
     * An empty string means "no image yet"; updateSubmitButton and the Next handler test these
     * with length() > 0.
     */
    private String frontImagePath = "", backImagePath = "", selfieImagePath = "";
    /**
     * The address lines start empty so they can be joined and passed as extras before any address
     * has been entered. The three image URLs stay null until the upload events fill them in the
     * order 1, 2, 3.
     */
    private String addressLine1 = "", addressLine2 = "", addressLine3 = "", addressLine4 = "", frontImageUrl, backImageUrl, selfieImageUrl;

    private RecyclerView subscriptionsRecyclerView;
    private SubscriptionAdapter subscriptionAdapter;
    private MerchantSubscription selectedSubscription;
    /**
     * Holds only subscriptions flagged for display on registration; the selection flags on these
     * objects are changed in place by the adapter listener.
     */
    private ArrayList<MerchantSubscription> subscriptionList = new ArrayList<>();

    /**
     * termSelections gets one entry per checkbox, matched to it through the index stored as the
     * checkbox tag; termOptions is built in onCreate from the terms text.
     */
    private ArrayList<TermSelection> termSelections = new ArrayList<>();
    ArrayList<TermOption> termOptions = new ArrayList<>();

    /**
     * Creates an empty MediaStore image entry first so that its URI can be given to the camera as
     * EXTRA_OUTPUT, and records that URI string as the current slot's path before the camera
     * starts. Any exception is caught and ignored, so a failure after the path is assigned leaves
     * that path in place.
     */
    private void captureImage() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.TITLE, "" + System.currentTimeMillis());
                    // The camera app writes the photo into this newly created entry instead of
                    // returning a bitmap in the result intent.
                    Uri capturedImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                    if (selectedImageSlot == 1) {
                        frontImageContainer.setVisibility(View.VISIBLE);
                        frontImagePath = capturedImageUri.toString();
                    } else if (selectedImageSlot == 2) {
                        backImagePath = capturedImageUri.toString();

                    } else if (selectedImageSlot == 3) {
                        selfieImagePath = capturedImageUri.toString();
                    }

                    Intent intent;
                    // The selfie slot asks for the front camera (facing 1, front-lens flags set).
                    // Every other slot asks for the rear camera with 0 and false; camera apps are
                    // free to ignore these extra keys.
                    if (selectedImageSlot == 3) {
                        intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
                        intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
                        intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, capturedImageUri);
                        // If no activity can take the capture intent, the method returns without
                        // starting the camera, after clearing the path set above.
                        if (intent.resolveActivity(getPackageManager()) == null) {
                            clearCapturedPath();
                            return;
                        }
                    } else {
                        // Rear-camera variant used for slots 1, 2 and 4, with the same output URI
                        // and the same check that some app can handle the intent.
                        intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra("android.intent.extras.CAMERA_FACING", 0);
                        intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 0);
                        intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", false);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, capturedImageUri);
                        if (intent.resolveActivity(getPackageManager()) == null) {
                            clearCapturedPath();
                            return;
                        }
                    }
                    // Request code 17: onActivityResult clears the slot path through
                    // clearCapturedPath unless the result is RESULT_OK.
                    startActivityForResult(intent, 17);
                } catch (Exception e) {
                }

            }
        });
    }

    /**
     * Resets only the current slot's path. Slot 4 has no stored path, so nothing changes for it.
     * It is used when no camera app exists or when the capture returns without RESULT_OK.
     */
    private void clearCapturedPath() {
        if (selectedImageSlot == 1) {
            frontImagePath = "";
        } else if (selectedImageSlot == 2) {
            backImagePath = "";
        } else if (selectedImageSlot == 3) {
            selfieImagePath = "";
        }
    }

    /**
     * 1 means the camera was asked for; any other value (openGallery uses 2) takes the gallery
     * branch. It persists across the permission request so that the call repeated from
     * onRequestPermissionsResult resumes the same action.
     */
    private int pendingPermissionAction;
    /**
     * Below API 23 permissions are granted at install time, so the action runs at once. Otherwise
     * a missing permission either shows a go-to-settings dialog (when a rationale should be shown)
     * or triggers a system request whose answer comes back in onRequestPermissionsResult under
     * code 9 (camera plus storage) or 10 (storage only).
     */
    private void requestImagePermission() {
        if (pendingPermissionAction == 1) {
            String[] permissionsRequired = new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA};
            if (PermissionUtils.hasPermissions(this, permissionsRequired) || Build.VERSION.SDK_INT < 23) {
                captureImage();
            } else {
                if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) ||
                        shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
                    shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    String title = getString(R.string.permission_required);
                    String description = getString(R.string.allow_both_permisions);
                    String positiveText = getString(R.string.go_to_settings);
                    // showPermissionDialog maps its positive button to onSecondary, so "go to
                    // settings" is handled in onSecondary and cancel in the empty onPrimary.
                    showPermissionDialog(this, title, description, positiveText, new PrimaryActionListener() {
                        @Override
                        public void onPrimary() {
                        }

                        @Override
                        public void onSecondary() {
                            openAppSettings();
                        }
                    });
                } else {
                    // Code 9 is checked in onRequestPermissionsResult, which calls this method
                    // again so the grant is re-checked before the camera opens.
                    PermissionUtils.requestPermissions(this, permissionsRequired, 9);
                }
            }
        } else {
            // Gallery
            if (PermissionUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) || Build.VERSION.SDK_INT < 23) {
                // Storage access alone is enough for the gallery path; the camera permission is
                // not asked for here.
                openGalleryPicker();
            } else {
                String[] permissionsRequired = new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE};
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    String title = getString(R.string.permission_required);
                    String description;
                    description = getString(R.string.allow_gallery);
                    String positiveText = getString(R.string.go_to_settings);
                    showPermissionDialog(this, title, description, positiveText, new PrimaryActionListener() {
                        @Override
                        public void onPrimary() {
                        }

                        @Override
                        public void onSecondary() {
                            openAppSettings();
                        }
                    });
                } else {
                    // Code 10 leads back here through onRequestPermissionsResult once storage is
                    // granted.
                    PermissionUtils.requestPermissions(this, permissionsRequired, 10);
                }
            }
        }
    }

    /**
     * Enables Next only if every condition holds: a valid NIC, all three image paths set, a mobile
     * number of exactly 10 characters, non-empty name, address and district, a chosen subscription
     * and a code field of at least 5 characters. For example, "0771234567" passes the length test
     * and "+94771234567" (12 characters) does not. The button background is swapped to match the
     * enabled state.
     */
    private void updateSubmitButton() {
        if (
                ValidationUtils.isValidNic(nicText.getText().toString())
                        && frontImagePath.length() > 0
                        && backImagePath.length() > 0
                        && selfieImagePath.length() > 0
                        && mobileNumberText.getText().length() == 10
                        && nameText.getText().toString().length() > 0
                        && addressText.getText().toString().length() > 0
                        && districtText.getText().toString().length() > 0
                        && selectedSubscription != null
                        && passwordEditText.getText().length() >= 5) {
            nextButton.setEnabled(true);
            nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
        } else {
            nextButton.setEnabled(false);
            nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        }
    }

    private void openGalleryPicker() {
        Intent pickPhoto = new Intent();
        pickPhoto.setType("image/*");
        pickPhoto.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(pickPhoto, "Select File"), 18);
    }

    /**
     * Queues the subscription fetch; its reply is handled by
     * onGetSubscriptionsWebJobCompletedEvent, which also dismisses the progress indicator.
     * Offline, only an error dialog is shown and no retry is scheduled.
     */
    private void loadSubscriptions() {
        if (isNetworkConnected()) {
            showProgress();
            GetAllSubscriptionsTask getAllSubscriptionsTask = new GetAllSubscriptionsTask();
            requestManager.addJobInBackground(getAllSubscriptionsTask);
        } else {
            dismissProgress();
            showErrorDialog(this, null, getString(R.string.no_internet_connetion), "Ok", null, null, false);
        }
    }
    /**
     * imageNo identifies the slot and comes back in LoanImageUploadEvent.getImageNo(), which
     * decides the next step of the upload chain. Offline, a snackbar is shown and the chain stops;
     * a later onAccept restarts it from image 1.
     */
    private void uploadImage( String imagePath, int imageNo) {
        if (isNetworkConnected()) {
            showProgress();
            ImageUploadRequest imageUploadRequest = new ImageUploadRequest(imagePath, imageNo);
            requestManager.addJobInBackground(imageUploadRequest);
        } else {
            showSnackbar(fullNameLayout, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Reads the whole stream through a URLConnection with an 8 KB buffer and decodes it into a
     * bitmap. Any exception is printed and null is returned, so callers get null for any
     * unreachable or undecodable source. The network or file read happens on the calling thread.
     */
    public Bitmap downloadBitmap(String url) {
        Bitmap bitmap = null;
        InputStream stream = null;
        try {
            URL url1 = new URL(url);
            URLConnection connection = url1.openConnection();
            connection.connect();

            stream = connection.getInputStream();
            BufferedInputStream bufferedInputStream = new BufferedInputStream(stream, 8192);

            bitmap = BitmapFactory.decodeStream(bufferedInputStream);
            bufferedInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Closes the underlying stream even when decoding threw before the buffered
                // wrapper was closed.
                if (stream != null) stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Resolves the picked content URI to a file path, decodes a reduced bitmap, shows it in the
     * current slot's preview and stores the plain path. The sampling loop doubles inSampleSize
     * while both halved dimensions stay at least 200; for a 4000x3000 photo it goes 1, 2, 4, 8 and
     * stops at 8, since 3000/8/2 = 187 is below 200, giving about 500x375. If the bounds cannot be
     * read, outWidth is -1 and the loop stops at 1.
     */
    private void handleGalleryResult(Intent data) {
        Log.d(TAG, "onSelectFromGalleryResult1: " + data.getData());

        Uri selectedImageUri = data.getData();
        Log.d(TAG, "onSelectFromGalleryResult2: " + selectedImageUri);

        String tempPath = FilePathUtils.getPath(RegisterAsNewMerchantActivity.this, selectedImageUri);
        // Converting the path to a file URI and reading its path back leaves imagePath as a plain
        // filesystem path, which is what the upload job later receives.
        File file = new File(tempPath);
        selectedImageUri = Uri.fromFile(file);
        String imagePath = selectedImageUri.getPath();
        Bitmap bm = null;

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the dimensions into options, so the full-size image is never loaded into
        // memory.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(tempPath, options);

        // Calculate inSampleSize
        options.inSampleSize = 1;
        int REQUIRED_SIZE = 200;
        while (true) {
            if ((options.outWidth / options.inSampleSize / 2 < REQUIRED_SIZE)
                    || (options.outHeight / options.inSampleSize / 2 < REQUIRED_SIZE)) {
                break;
            }
            // inSampleSize stays a power of two, which BitmapFactory applies exactly; integer
            // division makes both sides reach 0 eventually, so the loop always ends.
            options.inSampleSize *= 2;
        }

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        bm = BitmapFactory.decodeFile(tempPath, options);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        byte[] array = stream.toByteArray();
        Base64.encodeToString(array, Base64.DEFAULT);

        // Inserts a copy of the reduced bitmap into the shared image collection, separate from the
        // file whose path is stored below.
        MediaStore.Images.Media.insertImage(getContentResolver(), bm, "r2x", null);
        if (selectedImageSlot == 1) {
            frontImageContainer.setVisibility(View.VISIBLE);
            frontImageView.setImageBitmap(bm);
            frontImagePath = Uri.parse(imagePath).toString();
        } else if (selectedImageSlot == 2) {
            backImageContainer.setVisibility(View.VISIBLE);
            backImageView.setImageBitmap(bm);
            backImagePath = Uri.parse(imagePath).toString();
        } else if (selectedImageSlot == 4) {
            addressImageView.setImageBitmap(bm);
        } else if (selectedImageSlot == 3) {
            selfieContainer.setVisibility(View.VISIBLE);
            selfieImageView.setImageBitmap(bm);
            selfieImagePath = Uri.parse(imagePath).toString();
        }
        updateSubmitButton();
    }


    /**
     * Marks the pending action as camera so that the permission flow, including any repeat after a
     * grant, ends in captureImage.
     */
    public void openCamera() {
        pendingPermissionAction = 1;
        requestImagePermission();
    }

    /**
     * Marks the pending action as gallery; the permission flow then ends in openGalleryPicker.
     */
    public void openGallery() {
        pendingPermissionAction = 2;
        requestImagePermission();
    }

    @Override
    public void onMenuClicked() {
        // The drawer is attached to the right edge, so it is opened with Gravity.RIGHT.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onBackClicked() {
        finish();
    }

    /**
     * Rebuilds the drawer's notification entry so that its count matches the stored notification
     * text, in which entries are separated by "\n \n". For example, "a\n \nb" gives 2.
     */
    @Override
    public void onNotificationReceived() {
        String notifications = prefs.getString("in_app_notifications", "");
        // An empty string split still yields one element, so the length test is what makes "no
        // notifications" count as 0.
        int notificationCount = notifications.length() > 0 ? notifications.split("\n \n").length : 0;
        if (drawerPlaceHolderView != null) {
            // The entry at the fixed drawer position is removed and re-added because the count is
            // passed in its constructor.
            drawerPlaceHolderView.removeView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION);
            drawerPlaceHolderView.addView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, notificationCount));
        }
    }

    @Override
    public void onCameraSelected() {
        openCamera();
    }

    @Override
    public void onGallerySelected() {
        openGallery();
    }

    @Override
    public void closeDrawer(boolean animate) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            Uri imageUri = data.getData();
            Log.d(TAG, "Checker: " + imageUri);
            Bitmap bitmap = downloadBitmap(imageUri.toString());
            if (selectedImageSlot == 1) {
                frontImageView.setImageBitmap(bitmap);
                frontImageContainer.setVisibility(View.VISIBLE);
                frontImagePath = imageUri.getPath();
            } else if (selectedImageSlot == 2) {
                backImageView.setImageBitmap(bitmap);
                backImageContainer.setVisibility(View.VISIBLE);
                backImagePath = imageUri.getPath();
            } else if (selectedImageSlot == 3) {
                selfieImageView.setImageBitmap(bitmap);
                selfieContainer.setVisibility(View.VISIBLE);
                selfieImagePath = imageUri.getPath();
            }
            updateSubmitButton();
        }
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            String value = data.getStringExtra("VALUE");
            nameText.setText(value);
            updateSubmitButton();
        } else if (requestCode == 23 && resultCode == Activity.RESULT_OK) {
            data.getStringExtra("VALUE");
        } else if (requestCode == 45 && resultCode == Activity.RESULT_OK) {
            String value = data.getStringExtra("VALUE");
            districtText.setText(value);
            updateSubmitButton();
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            String value = data.getStringExtra("VALUE");
            nicText.setText(value);
            updateSubmitButton();
        } else if (requestCode == 43 && resultCode == Activity.RESULT_OK) {
            String value = data.getStringExtra("VALUE");
            mobileNumberText.setText(value);
            updateSubmitButton();
        } else if (requestCode == 3 && resultCode == Activity.RESULT_OK) {

            // Each address line is replaced only when the editor returned that key, so lines it
            // left out keep their earlier values.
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

            String address;
            address = addressLine1;
            if (addressLine2.length() > 0) {
                address += ", " + addressLine2;
            }
            address += ", " + addressLine3 + ", " + addressLine4;
            addressText.setText(address);
            updateSubmitButton();
        } else if (requestCode == 17 && resultCode == Activity.RESULT_OK) {

        } else if (requestCode == 17) {
            // The camera closed without RESULT_OK, so the path captureImage recorded for the empty
            // entry is dropped and that slot counts as empty again. An OK result keeps the path
            // but sets no preview image.
            clearCapturedPath();
        } else if (requestCode == 18 && resultCode == Activity.RESULT_OK) {
            handleGalleryResult(data);
        }
        updateSubmitButton();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register_as_new_merchant);

        frontImageContainer = (LinearLayout) findViewById(R.id.llIVFront);
        frontImageView = (AppCompatImageView) findViewById(R.id.ivFront);
        backImageContainer = (LinearLayout) findViewById(R.id.llIVBack);
        backImageView = (AppCompatImageView) findViewById(R.id.ivBack);

        addressImageView = (AppCompatImageView) findViewById(R.id.ivAddress);

        addressText = (CustomFontTextView) findViewById(R.id.etAddress);
        addressLayout = (LinearLayout) findViewById(R.id.llAddress);

        mobileNumberLayout = findViewById(R.id.llMobileNumber);
        mobileNumberText = findViewById(R.id.etMobileNumber);

        contactLayout = findViewById(R.id.rl_contact);

        contactLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored contact number is appended to a WhatsApp wa.me link opened with
                // ACTION_VIEW; with no stored value the link ends at "wa.me/".
                String url = prefs.getString("ADD_CARD_CONTACT_NUMBER", "");
                String contact = url;
                {
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + contact));
                    startActivity(myIntent);
                }
            }
        });

        passwordEditText = findViewById(R.id.etPassword);
        // The code field is pre-filled from the stored affiliation code, so updateSubmitButton may
        // already see 5 or more characters.
        passwordEditText.setText(prefs.getString(PaymasterConstants.AFFILIATION_CODE, ""));

        if (getIntent().getExtras() != null) {
            Intent data = getIntent();
            if (data.hasExtra("MOBILE_NUMBER") && data.getStringExtra("MOBILE_NUMBER") != null) {
                // Spaces are removed so that, for example, "077 123 4567" becomes "0771234567",
                // which meets the 10-character rule in updateSubmitButton.
                mobileNumberText.setText(data.getStringExtra("MOBILE_NUMBER").replace(" ", ""));
            }
        }

        districtLayout = (LinearLayout) findViewById(R.id.llDistrict);
        districtText = (CustomFontTextView) findViewById(R.id.etDistrict);
        districtLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegisterAsNewMerchantActivity.this, UpdateWithListActivity.class);
                // The request code is also sent as an extra so the list activity can tell which
                // field it is editing; the value comes back under the same code 45.
                intent.putExtra("REQUEST_CODE", 45);
                startActivityForResult(intent, 45);
            }
        });

        selfieLayout = (RelativeLayout) findViewById(R.id.rlUploadSelfie);

        termsLayout = findViewById(R.id.llTermsAndConditions);

        // Front and back previews stay hidden until an image for them is chosen.
        frontImageContainer.setVisibility(View.GONE);
        backImageContainer.setVisibility(View.GONE);
        selfieContainer = (LinearLayout) findViewById(R.id.llIVSelfie);
        selfieImageView = (AppCompatImageView) findViewById(R.id.ivSelfie);
        nameText = (CustomFontTextView) findViewById(R.id.etName);
        nicText = (CustomFontTextView) findViewById(R.id.etNIC);
        fullNameLayout = (LinearLayout) findViewById(R.id.llFullName);
        nicLayout = (LinearLayout) findViewById(R.id.llNIC);

        frontImageLayout = (RelativeLayout) findViewById(R.id.rlUploadFrontImage);
        backImageLayout = (RelativeLayout) findViewById(R.id.rlUploadBackImage);

        nextButton = (CustomFontButton) findViewById(R.id.btnNext);

        drawerPlaceHolderView = (PlaceHolderView) findViewById(R.id.drawerView);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);

        subscriptionsRecyclerView = (RecyclerView) findViewById(R.id.rvSubscriptions);
        subscriptionsRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        // The adapter starts empty and is filled when the subscription event arrives.
        subscriptionAdapter = new SubscriptionAdapter(this, new ArrayList<>());
        subscriptionsRecyclerView.setAdapter(subscriptionAdapter);

        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false);
        // The drawer menu fragment goes into container_view before setupDrawer connects the
        // placeholder view and the drawer layout.
        showFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupDrawer(drawerPlaceHolderView, drawerLayout);

        hideKeyboardFor(this);

        getIntent().getExtras();

        frontImageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The slot is set before the picker starts because the result under code 101
                // carries no slot information. compress(1024) and maxResultSize(1080, 1080) limit
                // the size of the returned image.
                selectedImageSlot = 1;
                com.github.dhaval2404.imagepicker.ImagePicker.Companion.with(RegisterAsNewMerchantActivity.this)
                        .compress(1024)
                        .maxResultSize(1080, 1080)
                        .start(101);
            }
        });

        backImageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same picker settings as the front image; only the slot number differs.
                selectedImageSlot = 2;
                com.github.dhaval2404.imagepicker.ImagePicker.Companion.with(RegisterAsNewMerchantActivity.this)
                        .compress(1024)
                        .maxResultSize(1080, 1080)
                        .start(101);
            }
        });

        selfieLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Slot 3 with cameraOnly(), so the selfie cannot be taken from the gallery.
                selectedImageSlot = 3;

                com.github.dhaval2404.imagepicker.ImagePicker.Companion.with(RegisterAsNewMerchantActivity.this)
                        .compress(1024)
                        .maxResultSize(1080, 1080)
                        .cameraOnly()
                        .start(101);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before any validation, asks whether the NIC is held in the selfie. "Yes" runs
                // the checks below; "No" discards the selfie.
                showWarningDialog(RegisterAsNewMerchantActivity.this, "",
                        getResources().getString(R.string.are_you_sure_youre_holding_the_nic_in_the_selfie),
                        getResources().getString(R.string.yes),
                        getResources().getString(R.string.no),
                        false, new SecondaryActionListener() {
                            @Override
                            public void onPrimary() {
                                if (nameText.getText().length() == 0 && !nameText.getText().toString().contains(" ")) {
                                    showWarningDialog(RegisterAsNewMerchantActivity.this, getResources().getString(R.string.invalid_details), getResources().getString(R.string.invalid_name), getResources().getString(R.string.ok), "", true, null);
                                }
                                // Checks run in the order NIC, front image, back image, selfie,
                                // and only the first failure is shown. The terms dialog opens only
                                // when all of them pass.
                                if (!ValidationUtils.isValidNic(nicText.getText().toString())) {
                                    showWarningDialog(RegisterAsNewMerchantActivity.this, getResources().getString(R.string.invalid_details), getResources().getString(R.string.invalid_nic), getResources().getString(R.string.ok), "", true, null);
                                } else if (frontImagePath.length() == 0) {
                                    showWarningDialog(RegisterAsNewMerchantActivity.this, getResources().getString(R.string.invalid_details), getResources().getString(R.string.require_front_nic_image), getResources().getString(R.string.ok), "", true, null);
                                } else if (backImagePath.length() == 0) {
                                    showWarningDialog(RegisterAsNewMerchantActivity.this, getResources().getString(R.string.invalid_details), getResources().getString(R.string.require_back_nic_image), getResources().getString(R.string.ok), "", true, null);
                                } else if (selfieImagePath.length() == 0) {
                                    showWarningDialog(RegisterAsNewMerchantActivity.this, getResources().getString(R.string.invalid_details), getResources().getString(R.string.require_selfie_image), getResources().getString(R.string.ok), "", true, null);
                                } else {
                                    dismissProgress();
                                    MerchantRegisterTermsDialogFragment merchantRegisterTermsDialogFragment;
                                    FragmentManager fragmentManager = getSupportFragmentManager();

                                    // The terms dialog is not cancelable, so the user must answer
                                    // it; acceptance arrives in onAccept, which starts the
                                    // uploads.
                                    merchantRegisterTermsDialogFragment = MerchantRegisterTermsDialogFragment.newInstance("");

                                    merchantRegisterTermsDialogFragment.setCancelable(false);

                                    merchantRegisterTermsDialogFragment.show(fragmentManager, "enter_acount_password_dialog_fragment");
                                    try {
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("screen", (RegisterAsNewMerchantActivity.TAG));
                                    } catch (Exception e) {

                                    }
                                }
                            }

                            @Override
                            public void onSecondary() {
                                // Clears the selfie path, URL, preview and container, then
                                // re-evaluates so that Next is disabled until a new selfie is
                                // taken.
                                selfieImagePath = "";
                                selfieImageUrl = "";
                                selfieImageView.setImageDrawable(null);
                                selfieContainer.setVisibility(View.GONE);
                                updateSubmitButton();
                            }
                        });
            }
        });

        addressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegisterAsNewMerchantActivity.this, InsuranceUpdateTextActivity.class);
                // The current four lines are passed so the editor opens pre-filled; they return as
                // VALUE1 to VALUE4 under request code 3.
                intent.putExtra("VALUE1", addressLine1);
                intent.putExtra("VALUE2", addressLine2);
                intent.putExtra("VALUE3", addressLine3);
                intent.putExtra("VALUE4", addressLine4);
                intent.putExtra("REQUEST_CODE", 3);
                startActivityForResult(intent, 3);
            }
        });
        fullNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegisterAsNewMerchantActivity.this, InsuranceUpdateTextActivity.class);
                // The current name is sent for editing; the new value comes back as "VALUE" under
                // request code 1.
                intent.putExtra("VALUE", nameText.getText().toString());
                intent.putExtra("REQUEST_CODE", 1);
                startActivityForResult(intent, 1);
            }
        });
        mobileNumberLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegisterAsNewMerchantActivity.this, InsuranceUpdateTextActivity.class);
                // Mobile number edit, returned under request code 43.
                intent.putExtra("VALUE", mobileNumberText.getText().toString());
                intent.putExtra("REQUEST_CODE", 43);
                startActivityForResult(intent, 43);
            }
        });
        nicLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegisterAsNewMerchantActivity.this, InsuranceUpdateTextActivity.class);
                // NIC edit, returned under request code 2.
                intent.putExtra("VALUE", nicText.getText().toString());
                intent.putExtra("REQUEST_CODE", 2);
                startActivityForResult(intent, 2);
            }
        });

        // The age-range text and the stored terms are joined with two backslash characters, and
        // the regex then splits on single backslashes, which creates an empty entry between them.
        // For example, "A" + "\\" + "B\C" splits into "A", "", "B", "C". When nothing is stored,
        // the literal default "empty" becomes a term.
        List<String> termsAndConditionsList = Arrays.asList((getResources().getString(R.string.between_age) +
                "\\\\" + prefs.getString(PaymasterConstants.INSURANCE_VEHICLE_TERMS, "empty")).split("\\\\"));

        for (int i = 0; i < termsAndConditionsList.size(); i++) {
            // Empty entries are skipped but the list position is kept as the index, so in the
            // example above the indices are 0, 2 and 3.
            if (!termsAndConditionsList.get(i).equalsIgnoreCase("")) {
                TermOption termOptionCheckBox = new TermOption(i, false, termsAndConditionsList.get(i));
                termOptions.add(termOptionCheckBox);
            }
        }

        addTermCheckboxes();
        // registered before the request, so a fast reply is not lost before onStart
        EventBus.getDefault().register(this);
        loadSubscriptions();
        // Marks the chosen subscription and clears the flag on every other one with a different
        // id, then redraws. The selection feeds both the Next check and registerMerchant.
        subscriptionAdapter.setListener(new SubscriptionAdapter.SubscriptionSelectListener() {
            @Override
            public void onSelect(MerchantSubscription subscription) {
                selectedSubscription = subscription;
                selectedSubscription.setSubscribed(true);
                for (MerchantSubscription vehicle : subscriptionList) {
                    if (vehicle.getId() != selectedSubscription.getId()) {
                        vehicle.setSubscribed(false);
                    }
                }
                subscriptionAdapter.notifyDataSetChanged();
            }
        });

        // AllCaps upper-cases typed input, so "ab12x" is stored as "AB12X"; each change
        // re-evaluates Next.
        passwordEditText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSubmitButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Subscribe
    public void onGetSubscriptionsWebJobCompletedEvent(SerializableNamedSectionList event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                // The event's name carries the job status; anything other than SUCCESS shows the
                // default error dialog.
                if (event.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                    for (MerchantSubscription subscription : event.getItems()) {
                        if (subscription.isDisplayOnRegistration()) {
                            subscriptionList.add(subscription);
                        }
                    }
                    if (subscriptionList.size() > 0) {
                        subscriptionList.get(0).setSubscribed(true);
                        selectedSubscription = subscriptionList.get(0);
                    }
                    subscriptionAdapter.updateItems(subscriptionList);
                    subscriptionAdapter.notifyDataSetChanged();
                } else {
                    showErrorDialog(RegisterAsNewMerchantActivity.this, null, RegisterAsNewMerchantActivity.this.getString(R.string.default_error_message), "Ok", null, null, Boolean.FALSE);
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoanImageUploadWebJobCompletedEvent(final LoanImageUploadEvent event) {
        if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The progress indicator is dismissed before uploadImage or registerMerchant
                    // shows it again for the next step.
                    dismissProgress();
                    if (event.getImageNo() ==1 ) {
                        frontImageUrl = event.getImageUrl();
                        uploadImage(backImagePath, 2);
                    } else if (event.getImageNo()== 2) {
                        backImageUrl = event.getImageUrl();
                        uploadImage(selfieImagePath, 3);
                    } else if (event.getImageNo() == 3) {
                        selfieImageUrl = event.getImageUrl();
                        registerMerchant();
                    }
                }
            }, 2000);

        } else {
            dismissProgress();
            showSnackbar(fullNameLayout, "Picture upload failed");
        }
    }

    @Subscribe
    public void onPostRegisterAsNewMerchantWebJobCompletedEvent(LabelledValue event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                if (event.getLabel().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                    showWarningDialog(RegisterAsNewMerchantActivity.this, "", getResources().getString(R.string.merchant_application_submitted), getResources().getString(R.string.ok),  "", false, new SecondaryActionListener() {
                        @Override
                        public void onPrimary() {
                            setResult(Activity.RESULT_OK);
                            finish();
                        }

                        @Override
                        public void onSecondary() {

                        }
                    });
                } else {
                    if (event.getLabel().equalsIgnoreCase("user_exist")) {
                        showErrorDialog(RegisterAsNewMerchantActivity.this, null, getString(R.string.already_a_consumer), "Ok", null, null, Boolean.FALSE);
                    } else if (event.getLabel().equalsIgnoreCase(PaymasterConstants.MERCHANT_ALREADY_APPLIED)) {
                        showErrorDialog(RegisterAsNewMerchantActivity.this, null, getString(R.string.already_applied_for_merchant_registration), "Ok", null, null, Boolean.FALSE);
                    } else if (event.getLabel().equalsIgnoreCase(PaymasterConstants.NO_SALES_AGENT_INVITE)) {
                        showErrorDialog(RegisterAsNewMerchantActivity.this, null, getString(R.string.no_sales_agent_invite), "Ok", null, null, Boolean.FALSE);
                    } else {
                        if (event.getLabel().equalsIgnoreCase(PaymasterConstants.ERROR) && event.getValue() != null && event.getValue().length() > 0) {
                            showErrorDialog(RegisterAsNewMerchantActivity.this, null, event.getValue(), "Ok", null, null, Boolean.FALSE);
                        } else {
                            showErrorDialog(RegisterAsNewMerchantActivity.this, null, RegisterAsNewMerchantActivity.this.getString(R.string.default_error_message), "Ok", null, null, Boolean.FALSE);
                        }
                    }
                }
            }
        });
    }

    /**
     * Replaces the container's content and always adds the transaction to the back stack, named by
     * tag only when addToBackstack is true. Exceptions from the transaction, such as committing
     * after state has been saved, are printed and ignored.
     */
    private void showFragment(Fragment fragment, int containerId, boolean addToBackstack, String tag) {
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(containerId, fragment);
            if (addToBackstack) {
                fragmentTransaction.addToBackStack(tag);
            } else {
                fragmentTransaction.addToBackStack(null);
            }
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tracks one terms checkbox by the index also stored as that checkbox's tag.
     */
    private class TermSelection {
        private int index;

        public TermSelection(int index, boolean isChecked) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        public void setChecked(boolean isChecked) {

        }
    }

    /**
     * One terms line: its position in the split terms list and the text shown on its checkbox.
     */
    private class TermOption {
        private int index;
        private String label;

        public TermOption(int index, boolean isChecked, String label) {
            this.index = index;
            this.label = label;
        }

        public int getIndex() {
            return index;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * For each term, adds a checkbox tagged with the term's index, followed by a spacer at least
     * 20 px tall, and a matching TermSelection. The label containing "18-65" is centred
     * vertically; the others are top-aligned so that multi-line text lines up with the box.
     */
    private void addTermCheckboxes() {
        for (int i = 0; i < termOptions.size(); i++) {
            TermOption termOption = termOptions.get(i);
            CheckBox cb = new CheckBox(this);
            cb.setText(termOption.getLabel());
            cb.setTextColor(getResources().getColor(R.color.colorTextBlue70));
            cb.setTextSize(13f);
            cb.setTag(termOption.getIndex());
            cb.setButtonTintList(getResources().getColorStateList(R.color.checkbox_app_color));
            cb.setGravity(termOption.getLabel().contains("18-65")? Gravity.CENTER_VERTICAL: Gravity.TOP);
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    for (TermSelection checkbox : termSelections) {
                        // The tag was set from an int and is stored boxed, so the cast unboxes it
                        // for comparison with each selection's index.
                        if (checkbox.getIndex() == ((int) buttonView.getTag())) {
                            checkbox.setChecked(isChecked);
                        }
                    }
                    updateSubmitButton();
                }
            });
            termsLayout.addView(cb);

            termSelections.add(new TermSelection(termOption.getIndex(), false));
            LinearLayout ll = new LinearLayout(this);
            ll.setMinimumHeight(20);
            ll.setMinimumWidth(termsLayout.getWidth());
            termsLayout.addView(ll);

            updateSubmitButton();
        }
    }

    /**
     * Sends the field values, the three URLs filled by the upload chain, the chosen subscription
     * id and the code field. selectedSubscription is non-null here because Next only enables with
     * a selection. The reply is handled by onPostRegisterAsNewMerchantWebJobCompletedEvent.
     */
    private void registerMerchant() {
        if (isNetworkConnected()) {
            showProgress();
            RegisterMerchantWebJob registerMerchantWebJob = new RegisterMerchantWebJob(
                    nameText.getText().toString(), nicText.getText().toString(), frontImageUrl, backImageUrl, selfieImageUrl, addressText.getText().toString(), districtText.getText().toString(),
                    mobileNumberText.getText().toString(), selectedSubscription.getId(), passwordEditText.getText().toString());
            requestManager.addJobInBackground(registerMerchantWebJob);
        } else {
            showSnackbar(fullNameLayout, getString(R.string.no_internet_connetion));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For code 9 every requested permission must be granted. For code 10 only grantResults[0]
        // (storage) is checked. On a grant, requestImagePermission runs again and re-checks
        // every permission. A denial with no rationale to show sends the user toward system settings.
        if (requestCode == 9) {
            if ((grantResults.length > 0) && PermissionUtils.hasPermissions(this, permissions)) {
                requestImagePermission();
            } else {
                // permissions[0] is the first permission requested (storage for code 9). A false
                // rationale after a denial means the system will not show the prompt again, so
                // settings is the only way left.
                if (Build.VERSION.SDK_INT >= 23 && !shouldShowRequestPermissionRationale(permissions[0])) {
                    String title = getString(R.string.permission_required);
                    String description = getString(R.string.camera_permissions);
                    String positiveText = getString(R.string.go_to_settings);
                    String negativeText = getString(R.string.cancel);
                    showErrorDialog(this, title, description, positiveText, negativeText, new SecondaryActionListener() {
                        // Opens the app's settings page. Its result code 19 only reaches the
                        // final updateSubmitButton call in onActivityResult.
                        @Override
                        public void onPrimary() {
                            openAppSettings(19);
                        }

                        @Override
                        public void onSecondary() {

                        }
                    }, false);
                }
            }
        } else if (requestCode == 10) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                requestImagePermission();
            } else {
                // Same handling as code 9, with gallery wording; the settings return also arrives
                // under code 19.
                if (Build.VERSION.SDK_INT >= 23 && !shouldShowRequestPermissionRationale(permissions[0])) {
                    String title = getString(R.string.permission_required);
                    String description = getString(R.string.allow_gallery);
                    String positiveText = getString(R.string.go_to_settings);
                    String negativeText = getString(R.string.cancel);
                    showErrorDialog(this, title, description, positiveText, negativeText, new SecondaryActionListener() {
                        @Override
                        public void onPrimary() {
                            openAppSettings(19);
                        }

                        @Override
                        public void onSecondary() {

                        }
                    }, false);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
            // registration errors are ignored
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Non-cancelable two-button dialog. The positive button calls onSecondary and then closes; the
     * negative button closes and then calls onPrimary, so callers put their main action in
     * onSecondary. Each call replaces the builder and dialog stored in the fields below.
     */
    protected void showPermissionDialog(Context context, String title, String description, String positiveText, final PrimaryActionListener listener) {
        dialogBuilder = new AlertDialog.Builder(context);
        if (title != null) {
            dialogBuilder.setTitle(title);
        }
        dialogBuilder.setMessage(description);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                listener.onSecondary();
                dialog.cancel();
            }
        });
        dialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
                listener.onPrimary();
            }
        });
        alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    private AlertDialog alertDialog;
    private AlertDialog.Builder dialogBuilder;



    @Override
    public void onAccept() {
        uploadImage(frontImagePath, 1);
    }

    @Override
    public void onGuideCancelled() {
        hideKeyboardFor(this);
    }
}
