/*
 * Lets a user re-upload loan documents (identity card front and back, proof of address, selfie)
 * for an existing loan whose documents have record status 2. Each upload area records which of
 * four slots it fills, shows a guide dialog, then a camera/gallery choice. The choice leads
 * through a runtime permission check to a system picker, and the returned image is saved as a file
 * path for that slot with a preview. The Next button checks that every required slot has an image.
 * It then uploads the slots in order 1 to 4 as background jobs, chained through EventBus
 * completion events, and finally submits the collected image URLs in a loan edit job whose result
 * event closes the screen or shows an error.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.custom.CustomFontButton;
import com.zenvinix.mobile.podibusiness.data.LoanImageUploadEvent;
import com.zenvinix.mobile.podibusiness.data.SerializablePairB;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.dialogs.ImageSourceBottomSheet;
import com.zenvinix.mobile.podibusiness.dialogs.LoanImageGuideDialog;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.api.ImageUploadRequest;
import com.zenvinix.mobile.podibusiness.api.LoanEditRequest;
import com.zenvinix.mobile.podibusiness.interfaces.PrimaryActionListener;
import com.zenvinix.mobile.podibusiness.model.Loan;
import com.zenvinix.mobile.podibusiness.model.LoanDocument;
import com.zenvinix.mobile.podibusiness.util.FilePathUtils;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.PermissionUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoanResubmitDocumentsActivity extends BaseActivity implements DrawerMenuFragment.DrawerMenuListener,
        BaseActivity.DrawerListener, ImageSourceBottomSheet.OnImageSourceSelectedListener, LoanImageGuideDialog.LoanGuideListener {

    /**
     * Drawer views are wired by setupDrawer in onCreate; the placeholder is also updated in
     * onNotificationReceived.
     */
    private PlaceHolderView drawerPlaceHolder;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerMenuFragment;

    private RelativeLayout uploadFrontLayout;
    private RelativeLayout uploadBackLayout;
    private RelativeLayout uploadAddressLayout;
    private RelativeLayout uploadSelfieLayout;
    private CustomFontButton nextButton;
    private LinearLayout frontPreviewLayout;
    private AppCompatImageView frontImageView;
    private LinearLayout backPreviewLayout;
    private AppCompatImageView backImageView;
    private LinearLayout addressPreviewLayout;
    private AppCompatImageView addressImageView;
    private LinearLayout selfiePreviewLayout;
    private AppCompatImageView selfieImageView;
    /**
     * 1 means camera and 2 means gallery; set just before checkImagePermissionsAndPick reads it.
     */
    private int imageSource;
    private AlertDialog.Builder alertBuilder;
    private AlertDialog alertDialog;
    private Loan loanData;
    private LinearLayout nicFrontLayout;
    private LinearLayout nicBackLayout;
    private LinearLayout selfieLayout;
    private LinearLayout addressLayout;
    /**
     * Slot being filled: 1 identity front, 2 identity back, 3 proof of address, 4 selfie. A click
     * listener sets it before the picker opens, and the image handlers read it when the picker
     * result comes back, so it must stay unchanged in between.
     */
    private int currentImageSlot = 0;

    /**
     * Local file paths of chosen images; an empty string means that slot has no image, which both
     * the Next check and the upload chain rely on.
     */
    private String frontImagePath = "";
    private String backImagePath = "";
    private String addressImagePath = "";
    private String selfieImagePath = "";

    /**
     * Server URLs of uploaded images, filled slot by slot from upload success events and sent
     * together in the loan edit request.
     */
    private String frontImageUrl = "";
    private String backImageUrl = "";
    private String addressImageUrl = "";
    private String selfieImageUrl = "";

    /**
     * Starts empty so the loops in onCreate and the Next handler do nothing when no loan arrives
     * in the intent.
     */
    private ArrayList<LoanDocument> loanDocuments = new ArrayList<LoanDocument>();
    /**
     * Number of documents with record status 2, counted once per matching document in onCreate;
     * Next compares it with the number of those documents whose slot has a path.
     */
    private int requiredImageCount = 0;

    @Override
    public void closeDrawer(boolean animate) {

    }

    /**
     * Entry point from the bottom sheet's camera choice; imageSource must be set before the
     * permission check, which branches on it.
     */
    public void openCameraFlow() {
        imageSource = 1;
        checkImagePermissionsAndPick();
    }

    public void openGalleryFlow() {
        imageSource = 2;
        checkImagePermissionsAndPick();
    }

    @Override
    public void onProceed() {
        // Runs after the user proceeds past the guide dialog and opens the sheet that calls back
        // onCameraSelected or onGallerySelected.
        ImageSourceBottomSheet.newInstance(true, true).show(getSupportFragmentManager(), "show_image_capture_fragment");
    }

    private static final int REQUEST_CAMERA = 17;
    private static final int SELECT_FILE = 18;

    /**
     * For the camera, on API 23 and up, both CAMERA and WRITE_EXTERNAL_STORAGE must already be
     * granted to launch at once. If the system says a rationale should be shown for either, a
     * dialog offers the app settings. Otherwise both are requested with request code 9. Below API
     * 23 the camera opens directly.
     */
    private void checkImagePermissionsAndPick() {
        if (imageSource == 1) {

            // Checking For Camera Permissions
            String[] cameraPermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
            if (!PermissionUtils.hasPermissions(this, cameraPermissions)
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // If permission is not granted
                if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
                        || shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
                            || shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        showPermissionDialog(this, getString(R.string.permission_required), getString(R.string.allow_both_permisions),
                                getString(R.string.go_to_settings), new PrimaryActionListener() {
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
                    // No explanation needed, we can request the permission.
                    PermissionUtils.requestPermissions(
                            this,
                            cameraPermissions,
                            9);
                }

            } else {
                // If permission is granted
                launchCameraIntent();
            }
        } else {
            // Below API 23 there are no runtime permissions, so the gallery opens without a check.
            if (PermissionUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                openGalleryPicker();
            } else {
                // When no rationale is needed the storage permission is requested with code 10;
                // otherwise the user is sent toward settings, because a repeat request would only
                // show the rationale case again.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // No explanation needed, we can request the permission.
                    PermissionUtils.requestPermissions(
                            this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            10);
                } else {
                    showPermissionDialog(this, getString(R.string.permission_required), getString(R.string.allow_gallery),
                            getString(R.string.go_to_settings), new PrimaryActionListener() {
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
     * Builds a non-cancelable dialog, so the user must press one of its two buttons. The positive
     * button, labelled with buttonText, calls listener.onSecondary (the settings callers use it
     * for openAppSettings). Cancel calls listener.onPrimary, which both callers leave empty. A
     * null title leaves the dialog without one.
     */
    protected void showPermissionDialog(Context context, String title, String message, String buttonText,
                                        final PrimaryActionListener listener) {

        alertBuilder = new AlertDialog.Builder(context);

        if (title != null) {
            alertBuilder.setTitle(title);
        }

        alertBuilder.setMessage(message);
        alertBuilder.setCancelable(false);
        alertBuilder.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                listener.onSecondary();
                dialog.cancel();
            }
        });

        alertBuilder.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.cancel();
                        listener.onPrimary();

                    }
                });

        alertDialog = alertBuilder.create();
        alertDialog.show();
    }

    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onMenuClicked() {
        // The drawer opens from the right edge, matching the gravity the layout is expected to
        // use.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onGallerySelected() {
        openGalleryFlow();
    }

    @Override
    public void onGuideCancelled() {
        hideKeyboardFor(this);
    }

    @Override
    public void onCameraSelected() {
        openCameraFlow();
    }

    /**
     * No output file is passed, so the camera returns only a small bitmap in the result's "data"
     * extra, which handleCameraImage reads.
     */
    private void launchCameraIntent() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    private void openGalleryPicker() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Both request codes are matched in onActivityResult; the chooser lets the user pick among
        // apps that return image content.
        startActivityForResult(Intent.createChooser(intent, "Select File"), SELECT_FILE);
    }

    /**
     * Uploads one slot and, through the success event, moves on to the next, ending with
     * submitLoanResubmission. A slot with an empty path is skipped by calling itself for the
     * following slot, so only chosen images are sent. Example: only back and selfie chosen; slot 1
     * skips to 2, which uploads, then the slot 2 event calls slot 3, which skips to 4, which
     * uploads. The slot 4 event submits. With no network nothing is queued and a snackbar is
     * shown.
     */
    private void uploadImageForSlot(String path, int slot) {
        if (isNetworkConnected()) {
            showProgress();
            if (slot == 1 && frontImagePath.length() == 0) {
                uploadImageForSlot(backImagePath, 2);
            } else if (slot == 2 && backImagePath.length() == 0) {
                uploadImageForSlot(addressImagePath, 3);
            } else if (slot == 3 && addressImagePath.length() == 0) {
                uploadImageForSlot(selfieImagePath, 4);
            } else if (slot == 4 && selfieImagePath.length() == 0) {
                submitLoanResubmission();
            } else {
                // The job is expected to post a LoanImageUploadEvent carrying this slot number,
                // which drives the next step.
                requestManager.addJobInBackground(new ImageUploadRequest(path, slot));
            }
        } else {
            showSnackbar(selfiePreviewLayout, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Compresses the camera bitmap to JPEG at quality 90 and writes it to a new millisecond-named
     * file in the app's private files directory. The file path is stored in the slot chosen
     * earlier and the bitmap is shown in its preview. Write failures are only printed, and the
     * path is still stored.
     */
    private void handleCameraImage(Intent data) {
        Bitmap bm = (Bitmap) data.getExtras().get("data");

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        byte[] byteArray = stream.toByteArray();

        File destination = new File(getFilesDir().getPath(),
                System.currentTimeMillis() + ".jpg");

        byte[] imageBytes = stream.toByteArray();

        String base64Bytes = Base64.encodeToString(imageBytes, Base64.DEFAULT);

        FileOutputStream fo;
        try {
            destination.createNewFile();
            fo = new FileOutputStream(destination);
            fo.write(stream.toByteArray());
            fo.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Uri uri = Uri.fromFile(destination);

        if (currentImageSlot == 1) {
            frontPreviewLayout.setVisibility(View.VISIBLE);
            frontImageView.setImageBitmap(bm);
            // Parsing the path and converting back yields the plain file path string, which
            // ImageUploadRequest receives.
            frontImagePath = Uri.parse(uri.getPath()).toString();

        } else if (currentImageSlot == 2) {
            backPreviewLayout.setVisibility(View.VISIBLE);
            backImageView.setImageBitmap(bm);
            backImagePath = Uri.parse(uri.getPath()).toString();

        } else if (currentImageSlot == 3) {
            addressPreviewLayout.setVisibility(View.VISIBLE);
            addressImageView.setImageBitmap(bm);
            addressImagePath = Uri.parse(uri.getPath()).toString();

        } else if (currentImageSlot == 4) {
            selfiePreviewLayout.setVisibility(View.VISIBLE);
            selfieImageView.setImageBitmap(bm);
            selfieImagePath = Uri.parse(uri.getPath()).toString();

        }

        onImageProcessingDone();
    }

    /**
     * Resolves the picked content to a file path and returns silently if that fails. It decodes a
     * downsampled bitmap, compresses it to JPEG at quality 70, and accepts the image only if the
     * compressed bytes fit the size limit below. The stored path is the original file, not the
     * compressed bytes.
     */
    private void handleGalleryImage(Intent data) {
        Uri uri = null;
        String path = FilePathUtils.getPath(this, data.getData());
        if (path == null) {
            return;
        }
        uri = Uri.fromFile(new File(path));
        String path2 = uri.getPath();
        Bitmap bm = null;


        BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass reads only the dimensions, so no pixel memory is allocated before the sample
        // size is chosen.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int scale = 1;
        // Doubles the sample size while halving again would keep both sides at least 200 pixels.
        // Example: 1600x1200 gives 2 (800, 600 pass), then 4 (400, 300 pass), then stops because
        // 1200/4/2 = 150 is under 200. The result is a 400x300 decode.
        while (options.outWidth / scale / 2 >= 200 && options.outHeight / scale / 2 >= 200) {
            scale *= 2;
        }
        options.inSampleSize = scale;
        options.inJustDecodeBounds = false;
        bm = BitmapFactory.decodeFile(path, options);
        // A file that cannot be decoded leaves the slot unchanged.
        if (bm == null) {
            return;
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        bm.compress(Bitmap.CompressFormat.JPEG, 70, stream);
        byte[] imageBytes = stream.toByteArray();
        long size = imageBytes.length;

        String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);

        // The limit is 40960 bytes of compressed JPEG. Larger images hide the slot's preview and
        // show a snackbar but leave any previously stored path for that slot in place.
        if (size <= 40960L) {
            if (currentImageSlot == 1) {
                frontPreviewLayout.setVisibility(View.VISIBLE);
                frontImageView.setImageBitmap(bm);
                frontImagePath = Uri.parse(uri.getPath()).toString();

            } else if (currentImageSlot == 2) {
                backPreviewLayout.setVisibility(View.VISIBLE);
                backImageView.setImageBitmap(bm);
                backImagePath = Uri.parse(uri.getPath()).toString();

            } else if (currentImageSlot == 3) {
                addressPreviewLayout.setVisibility(View.VISIBLE);
                addressImageView.setImageBitmap(bm);
                addressImagePath = Uri.parse(uri.getPath()).toString();

            } else if (currentImageSlot == 4) {
                selfiePreviewLayout.setVisibility(View.VISIBLE);
                selfieImageView.setImageBitmap(bm);
                selfieImagePath = Uri.parse(uri.getPath()).toString();

            }
        } else {
            if (currentImageSlot == 1) {
                frontPreviewLayout.setVisibility(View.GONE);

            } else if (currentImageSlot == 2) {
                backPreviewLayout.setVisibility(View.GONE);

            } else if (currentImageSlot == 3) {
                addressPreviewLayout.setVisibility(View.GONE);

            } else if (currentImageSlot == 4) {
                selfiePreviewLayout.setVisibility(View.GONE);

            }
            showSnackbar(addressImageView, "Oops, Image Size more than 4MB");
        }

        onImageProcessingDone();
    }

    private void onImageProcessingDone() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results other than RESULT_OK, such as a cancelled picker, keep the slot's previous image
        // and path.
        if (requestCode == REQUEST_CAMERA) {
            if (resultCode == Activity.RESULT_OK) {
                handleCameraImage(data);
            }
        } else if (requestCode == SELECT_FILE) {
            if (resultCode == Activity.RESULT_OK) {
                handleGalleryImage(data);
            }
        }

        onImageProcessingDone();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Swallows any exception from the transaction. Either branch adds the transaction to the back
     * stack, and the tag only names the entry when addToBackStack is true. Back presses in this
     * activity finish it rather than popping the stack.
     */
    private void replaceFragment(Fragment fragment, int containerId, boolean addToBackStack, String tag) {
        try {
            androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager()
                    .beginTransaction();
            transaction.replace(containerId, fragment);
            if (addToBackStack) {
                transaction.addToBackStack(tag);
            } else {
                transaction.addToBackStack(null);
            }

            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loan_resubmit_documents);
        double loanAmount = 0;
        double monthlyRepaymentAmount = 0;
        double loanTerm = 0;
        // Amount, repayment and term are read from the extras when present and default to 0
        // otherwise.
        if (getIntent().getExtras() != null) {

            loanAmount = getIntent().getExtras().getDouble("LOAN_AMOUNT");
            monthlyRepaymentAmount = getIntent().getExtras()
                    .getDouble("LOAN_MONTHLY_AMOUNT");
            loanTerm = getIntent().getExtras().getDouble("LOAN_TERM");
        }

        nicFrontLayout = (LinearLayout) findViewById(R.id.llNICFront);
        nicBackLayout = (LinearLayout) findViewById(R.id.llNICBack);
        selfieLayout = (LinearLayout) findViewById(R.id.llSelfie);
        addressLayout = (LinearLayout) findViewById(R.id.llAddress);

        // Setting the preview images and content
        frontPreviewLayout = (LinearLayout) findViewById(R.id.llIVFront);
        frontImageView = (AppCompatImageView) findViewById(R.id.ivFront);
        backPreviewLayout = (LinearLayout) findViewById(R.id.llIVBack);
        backImageView = (AppCompatImageView) findViewById(R.id.ivBack);
        addressPreviewLayout = (LinearLayout) findViewById(R.id.llIVAddress);
        addressImageView = (AppCompatImageView) findViewById(R.id.ivAddress);
        selfiePreviewLayout = (LinearLayout) findViewById(R.id.llIVSelfie);
        selfieImageView = (AppCompatImageView) findViewById(R.id.ivSelfie);

        // Previews start hidden and become visible only when an image is accepted for their slot.
        frontPreviewLayout.setVisibility(View.GONE);
        backPreviewLayout.setVisibility(View.GONE);
        addressPreviewLayout.setVisibility(View.GONE);
        selfiePreviewLayout.setVisibility(View.GONE);

        uploadFrontLayout = (RelativeLayout) findViewById(R.id.rlUploadFrontImage);
        uploadBackLayout = (RelativeLayout) findViewById(R.id.rlUploadBackImage);
        uploadAddressLayout = (RelativeLayout) findViewById(R.id.rlUploadProofOfAddress);
        uploadSelfieLayout = (RelativeLayout) findViewById(R.id.rlUploadSelfie);

        nextButton = (CustomFontButton) findViewById(R.id.btnNext);

        drawerPlaceHolder = (PlaceHolderView) findViewById(R.id.drawerView);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);

        // The drawer menu fragment must be placed before setupDrawer wires the drawer views.
        drawerMenuFragment = DrawerMenuFragment.newInstance(false, false);
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupDrawer(drawerPlaceHolder, drawerLayout);

        hideKeyboardFor(this);

        // The loan, passed as the serializable "DATA" extra, supplies both the documents to redo
        // and the record id used on submission.
        if (getIntent().getExtras() != null && getIntent().getExtras().getSerializable("DATA") != null) {

            loanData = (Loan) getIntent().getExtras().getSerializable("DATA");
            loanDocuments = loanData.getUserLoanDocuments();
        }

        // Only documents with record status 2 show their upload section and add to
        // requiredImageCount. Types map to sections as 1 front, 2 back, 3 selfie, 4 address, while
        // slots number address 3 and selfie 4. Two documents of the same type count twice.
        for (LoanDocument document : loanDocuments) {

            if (document.getType() == 1) {
                if (document.getRecordStatus() == 2) {
                    nicFrontLayout.setVisibility(View.VISIBLE);
                    requiredImageCount++;
                }
            }

            if (document.getType() == 2) {
                if (document.getRecordStatus() == 2) {
                    nicBackLayout.setVisibility(View.VISIBLE);
                    requiredImageCount++;
                }
            }

            if (document.getType() == 3) {
                if (document.getRecordStatus() == 2) {
                    selfieLayout.setVisibility(View.VISIBLE);
                    requiredImageCount++;
                }
            }

            if (document.getType() == 4) {
                if (document.getRecordStatus() == 2) {
                    addressLayout.setVisibility(View.VISIBLE);
                    requiredImageCount++;
                }
            }
        }


        uploadFrontLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The slot must be set before the guide dialog opens, because the picker result is
                // routed by it. The dialog is not cancelable, so the user proceeds or uses its own
                // cancel callback.
                currentImageSlot = 1;
                androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
                androidx.fragment.app.DialogFragment loanImageGuideDialogFragment = LoanImageGuideDialog
                        .withImageType(PaymasterConstants.LOAN_PERSONAL_DATA_NIC_INFO);
                loanImageGuideDialogFragment.setCancelable(false);
                loanImageGuideDialogFragment.show(
                        fm, "loanImageGuideDialogFragment");
            }
        });

        uploadBackLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                currentImageSlot = 2;
                androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
                androidx.fragment.app.DialogFragment loanImageGuideDialogFragment = LoanImageGuideDialog
                        .withImageType(PaymasterConstants.LOAN_PERSONAL_DATA_NIC_INFO_BACK);
                loanImageGuideDialogFragment.setCancelable(false);
                loanImageGuideDialogFragment.show(
                        fm, "loanImageGuideDialogFragment");
            }
        });

        uploadAddressLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                currentImageSlot = 3;
                androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
                androidx.fragment.app.DialogFragment loanImageGuideDialogFragment = LoanImageGuideDialog
                        .withImageType(PaymasterConstants.LOAN_PERSONAL_DATA_ADDRESS_INFO);
                loanImageGuideDialogFragment.setCancelable(false);
                loanImageGuideDialogFragment.show(
                        fm, "loanImageGuideDialogFragment");
            }
        });

        uploadSelfieLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                currentImageSlot = 4;
                androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
                androidx.fragment.app.DialogFragment loanImageGuideDialogFragment = LoanImageGuideDialog
                        .withImageType(PaymasterConstants.LOAN_PERSONAL_DATA_ADDRESS_INFO);
                loanImageGuideDialogFragment.setCancelable(false);
                loanImageGuideDialogFragment.show(
                        fm, "loanImageGuideDialogFragment");
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Counts required documents whose slot has a path, using the same type-to-path
                // mapping as onCreate. Example: front and selfie have status 2, so the requirement
                // is 2. If only front was picked the count is 1 and the warning is shown; with
                // both picked the upload chain starts at slot 1.
                int uploadedImageCount = 0;

                for (LoanDocument document : loanDocuments) {

                    if (document.getType() == 1) {
                        if (document.getRecordStatus() == 2 && frontImagePath.length() > 0)
                            uploadedImageCount++;
                    }

                    if (document.getType() == 2) {
                        if (document.getRecordStatus() == 2 && backImagePath.length() > 0)
                            uploadedImageCount++;
                    }
                    if (document.getType() == 4) {
                        if (document.getRecordStatus() == 2 && addressImagePath.length() > 0)
                            uploadedImageCount++;
                    }
                    if (document.getType() == 3) {
                        if (document.getRecordStatus() == 2 && selfieImagePath.length() > 0)
                            uploadedImageCount++;
                    }
                }

                if (requiredImageCount == uploadedImageCount) {
                    // Starting at slot 1 lets uploadImageForSlot skip empty slots itself, so the
                    // chain works whichever documents are required.
                    uploadImageForSlot(frontImagePath, 1);
                } else {
                    showWarningDialog(LoanResubmitDocumentsActivity.this,
                            getResources().getString(R.string.invalid_details),
                            getResources().getString(R.string.all_images_are_required),
                            getResources().getString(R.string.ok), "", true, null);
                }
            }
        });

        onImageProcessingDone();
    }

    /**
     * Runs on the main thread. On success it waits 2000 ms, then stores the returned URL for the
     * event's slot and starts the next slot, or submits after slot 4. Any other status, including
     * null, dismisses the progress and stops the chain. URLs from earlier slots stay set, and
     * pressing Next again restarts from slot 1.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoanImageUploadWebJobCompletedEvent(final LoanImageUploadEvent event) {
        if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                    if (event.getSlot() == 1) {
                        frontImageUrl = event.getImageUrl();
                        uploadImageForSlot(backImagePath, 2);
                    } else if (event.getSlot() == 2) {
                        backImageUrl = event.getImageUrl();
                        uploadImageForSlot(addressImagePath, 3);
                    } else if (event.getSlot() == 3) {
                        addressImageUrl = event.getImageUrl();
                        uploadImageForSlot(selfieImagePath, 4);
                    } else if (event.getSlot() == 4) {
                        selfieImageUrl = event.getImageUrl();
                        submitLoanResubmission();
                    }
                }
            }, 2000);

        } else {
            dismissProgress();
            showSnackbar(selfiePreviewLayout, "Image upload failed");
        }
    }

    /**
     * Uses the default EventBus thread mode, which delivers on the posting thread, so the dialog
     * and finish calls are moved onto the UI thread.
     */
    @Subscribe()
    public void onPostEditLoanWebJobCompletedEvent(final SerializablePairB event) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                dismissProgress();
                // Success returns RESULT_OK to the caller and closes. An error with a non-empty
                // message shows the server's text, and every other case shows a generic
                // resubmission failure.
                if (event.getFirst().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                    setResult(Activity.RESULT_OK);
                    finish();

                } else if (event.getFirst().equalsIgnoreCase(PaymasterConstants.ERROR)
                        && event.getSecond() != null && event.getSecond().length() > 0) {
                    showErrorDialog(LoanResubmitDocumentsActivity.this, null, event.getSecond(),
                            getResources().getString(R.string.ok), null, null, true);
                } else {
                    showErrorDialog(LoanResubmitDocumentsActivity.this, null,
                            getString(R.string.loan_offer_resubmit_failed),
                            getResources().getString(R.string.ok), null, null, true);
                }
            }
        });
    }

    private void submitLoanResubmission() {
        if (isNetworkConnected()) {
            // Sends the loan's record id with all four URLs; slots that were skipped send their
            // empty initial value.
            LoanEditRequest editRequest = new LoanEditRequest(loanData.getRecordId(), frontImageUrl,
                    backImageUrl, selfieImageUrl, addressImageUrl);
            requestManager.addJobInBackground(editRequest);

        } else {
            showSnackbar(selfiePreviewLayout, getString(R.string.no_internet_connetion));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Registration is wrapped because EventBus throws if the subscriber is already
            // registered; events are received only between onStart and onStop.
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

    @Override
    public void onNotificationReceived() {
        // Counts stored in-app notifications by splitting on a blank-line separator. An empty
        // preference gives 0 rather than the split's single empty element. The drawer item at the
        // fixed notification position is then replaced with a new one showing that count.
        int notificationsCount = 0;
        String notifications = prefs.getString("in_app_notifications", "");
        if (notifications.length() > 0) {
            notificationsCount = notifications.split("\n \n").length;
        }
        if (drawerPlaceHolder != null) {
            drawerPlaceHolder.removeView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION);
            drawerPlaceHolder.addView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION,
                    new DrawerNotificationItem(this, 8, this, notificationsCount));
        }
    }
}
