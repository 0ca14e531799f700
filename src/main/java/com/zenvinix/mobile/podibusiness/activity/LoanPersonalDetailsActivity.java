/*
 * Collects a loan applicant's NIC and four photos (NIC front, NIC back, proof of address, selfie),
 * then passes them with the loan figures to the bank account details screen. Tapping an upload row
 * sets imageTarget and shows a guide dialog. Proceeding from the guide opens a camera-or-gallery
 * bottom sheet, which sets imageSource and runs the permission checks before launching the capture
 * or picker intent. onActivityResult routes each result by request code, stores a file path in the
 * field chosen by imageTarget and refreshes the Next button. Because imageTarget and imageSource
 * are read only when results arrive, each must be set before its launch.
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
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.custom.CustomFontButton;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.dialogs.ImageSourceBottomSheet;
import com.zenvinix.mobile.podibusiness.dialogs.LoanImageGuideDialog;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.interfaces.PrimaryActionListener;
import com.zenvinix.mobile.podibusiness.util.FilePathUtils;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.PermissionUtils;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import org.greenrobot.eventbus.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Implements the drawer callbacks, the camera/gallery choice from the bottom sheet, and the
 * proceed/cancel callbacks of the image guide dialog. Those callbacks are the links in the chain
 * from an upload row to an image intent.
 */
public class LoanPersonalDetailsActivity extends BaseActivity implements DrawerMenuFragment.DrawerMenuListener, BaseActivity.DrawerListener, ImageSourceBottomSheet.OnImageSourceSelectedListener, LoanImageGuideDialog.LoanGuideListener {


    private static final String TAG = LoanPersonalDetailsActivity.class.getSimpleName();


    private CustomFontButton nextButton;

    private DrawerLayout drawerLayout;
    private PlaceHolderView drawerView;
    private DrawerMenuFragment drawerFragment;

    /**
     * Read from the launching intent in onCreate and default to 0.0 when a key is absent. The
     * monthly figure is read under LOAN_MONTHLY_AMOUNT but written out under
     * LOAN_PER_MONTH_AMOUNT, both in returnResult and when starting the next screen.
     */
    private double loanAmount;
    private double loanTerm;
    private double loanMonthlyAmount;


    private CustomFontTextView nicText;


    private RelativeLayout uploadFrontRow;
    private RelativeLayout uploadBackRow;
    private RelativeLayout uploadAddressRow;

    private LinearLayout nicLayout;
    private RelativeLayout nicRow;

    private RelativeLayout selfieRow;

    private LinearLayout frontImageLayout;
    private AppCompatImageView frontImageView;
    private LinearLayout backImageLayout;
    private AppCompatImageView backImageView;
    private LinearLayout addressImageLayout;
    private AppCompatImageView addressImageView;
    private LinearLayout selfieImageLayout;
    private AppCompatImageView selfieImageView;

    // 1 = front NIC, 2 = back NIC, 3 = selfie, 4 = proof of address
    private int imageTarget = 0;
    /**
     * Each holds a local file path once an image is accepted, or stays empty. Validation treats
     * any non-empty value as a present image, so a length of zero is the only "missing" state.
     */
    private String frontNicImage = "";
    private String backNicImage = "";
    private String addressImage = "";
    private String selfieImage = "";

    /**
     * Always uses request code 17, which onActivityResult sends to handleCameraResult. The facing
     * extras ask for the front camera only for the selfie (imageTarget 3) and the back camera
     * otherwise. Camera apps may ignore these extra keys. No output file is supplied, so the
     * result carries only a small bitmap in the "data" extra.
     */
    private void openCamera() {
        Intent cameraIntent;
        if (imageTarget == 3) {
            cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra("android.intent.extras.CAMERA_FACING", android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT);
            cameraIntent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
            cameraIntent.putExtra("android.intent.extra.USE_FRONT_CAMERA",true);

        } else {
            cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra("android.intent.extras.CAMERA_FACING", android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK);
            cameraIntent.putExtra("android.intent.extras.LENS_FACING_FRONT", 0);
            cameraIntent.putExtra("android.intent.extra.USE_FRONT_CAMERA",false);
        }
        startActivityForResult(cameraIntent, 17);
    }

    /**
     * Branches on imageSource. Camera (1) needs both storage and camera permissions, and gallery
     * needs storage only. When permissions are held, or the device predates runtime permissions
     * (API 23), the intent launches at once. Otherwise the method either explains and offers
     * settings or requests the permissions directly, with code 9 for the camera and 10 for the
     * gallery. Nothing here launches the intent after a later grant.
     */
    private void handleCameraPermission() {
        if (imageSource == 1) {
            String[] permissions = new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
            };

            if (PermissionUtils.hasPermissions(
                    LoanPersonalDetailsActivity.this, permissions) || Build.VERSION.SDK_INT < 23) {

                openCamera();

            } else {

                // The rationale flag is true after an earlier denial that was not made permanent,
                // so that case gets the explanatory dialog instead of a fresh system prompt.
                if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
                        || shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    boolean showRationaleForCamera = shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
                    boolean showRationaleForStorage = shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);

                    showPermissionDialog(LoanPersonalDetailsActivity.this,
                            getString(R.string.permission_required),
                            getString(R.string.allow_both_permisions),
                            getString(R.string.go_to_settings), new PrimaryActionListener() {
                                // Cancel only closes the dialog, leaving no image flow running.
                                @Override
                                public void onPrimary() {

                                }

                                @Override
                                public void onSecondary() {
                                    openAppSettings();
                                }
                            });

                } else {
                    PermissionUtils.requestPermissions(LoanPersonalDetailsActivity.this, permissions, 9);
                }

            }
        } else {
            // The gallery opens directly when storage access is already held or the platform is
            // below Marshmallow, because the negated check fails in either case.
            if (!PermissionUtils.hasPermission(LoanPersonalDetailsActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                String[] permissions = new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };

                // A first request, or a permanent denial, goes straight to the system prompt. The
                // dialog appears only when a rationale is expected.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    PermissionUtils.requestPermissions(
                            LoanPersonalDetailsActivity.this, permissions, 10);
                } else {

                    showPermissionDialog(LoanPersonalDetailsActivity.this,
                            getString(R.string.permission_required),
                            getString(R.string.allow_gallery),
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
                openGallery();
            }
        }

    }

    private AlertDialog alertDialog;
    private AlertDialog.Builder alertBuilder;

    /**
     * The positive button, labelled with action, calls listener.onSecondary and the Cancel button
     * calls onPrimary, so the callers put their "go to settings" code in onSecondary. The dialog
     * cannot be dismissed by tapping outside or pressing back, so one of the two buttons must be
     * chosen. A null title is simply left off. Each call replaces the builder and dialog held in
     * the fields.
     */
    protected void showPermissionDialog(final Context context,
                                        final String title, final String message, final String action, final PrimaryActionListener listener) {

        alertBuilder = new AlertDialog.Builder(context);

        if (title != null) {
            alertBuilder.setTitle(title);
        }

        alertBuilder.setMessage(message);

        alertBuilder.setCancelable(false);

        alertBuilder.setPositiveButton(action, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                listener.onSecondary();
                dialog.cancel();

            }
        });

        alertBuilder.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        listener.onPrimary();
                    }
                });

        alertDialog = alertBuilder.create();
        alertDialog.show();


    }


    /**
     * Treated the same as the system back key: the current values go back to the caller as a
     * result instead of being discarded.
     */
    @Override
    public void onBackClicked() {

        returnResult();
    }


    /**
     * Left empty. Nothing in this screen closes the drawer through this callback.
     */
    @Override
    public void closeDrawer(boolean animate) {

    }

    @Override
    public void onMenuClicked() {
        // The menu opens the drawer from the right edge, so the drawer in the layout must be
        // attached on that side.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }


    /**
     * Uses request code 18, which onActivityResult sends to handleGalleryResult. The picked item
     * comes back as a content URI in getData.
     */
    private void openGallery() {
        Intent gallaryIntent = new Intent();
        gallaryIntent.setType("image/*");
        gallaryIntent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(gallaryIntent, "Select File"), 18);
    }

    /**
     * Enables Next only when the NIC passes ValidationUtils and the front, back and address paths
     * are all non-empty. The selfie is not part of this check, and the Next click handler still
     * refuses until one exists. The background drawable is swapped with the enabled state so the
     * button looks inactive when disabled.
     */
    private void updateNextButton() {
        if (ValidationUtils.isValidNic(nicText.getText().toString())
                && addressImage.length() > 0 && frontNicImage.length() > 0
                && backNicImage.length() > 0) {
            nextButton.setEnabled(true);
            nextButton.setBackground(ContextCompat.getDrawable(LoanPersonalDetailsActivity.this, R.drawable.round_button_blue));
        } else {
            nextButton.setEnabled(false);
            nextButton.setBackground(ContextCompat.getDrawable(LoanPersonalDetailsActivity.this, R.drawable.inactive_round_button_blue));
        }
    }

    /**
     * Takes the thumbnail bitmap from the "data" extra, compresses it to JPEG at quality 90 and
     * writes it into the app's private files directory as <millis>.jpg. If writing fails, the
     * exception is only printed, yet the path is still recorded below.
     */
    private void handleCameraResult(Intent data) {
        Bitmap thumbnail = (Bitmap) data.getExtras().get("data");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        File destination = new File(getFilesDir().getPath(), System.currentTimeMillis() + ".jpg");
        byte[] imageBytes = bytes.toByteArray();
        String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
        FileOutputStream fo;
        try {
            destination.createNewFile();
            fo = new FileOutputStream(destination);
            fo.write(bytes.toByteArray());
            fo.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Uri.fromFile followed by getPath and Uri.parse(...).toString() gives back the plain
        // absolute path, for example <filesDir>/<millis>.jpg. That plain path is the string stored
        // in the image fields.
        Uri pathUri = Uri.fromFile(destination);
        // imageTarget picks which preview and which field receive the image. With any other value,
        // including the initial 0, the file is written but nothing is recorded.
        if (imageTarget == 1) {
            frontImageLayout.setVisibility(View.VISIBLE);
            frontImageView.setImageBitmap(thumbnail);
            frontNicImage = Uri.parse(pathUri.getPath()).toString();
        } else if (imageTarget == 2) {
            backImageLayout.setVisibility(View.VISIBLE);
            backImageView.setImageBitmap(thumbnail);
            backNicImage = Uri.parse(pathUri.getPath()).toString();
        } else if (imageTarget == 4) {
            addressImageLayout.setVisibility(View.VISIBLE);
            addressImageView.setImageBitmap(thumbnail);
            addressImage = Uri.parse(pathUri.getPath()).toString();
        } else if (imageTarget == 3) {
            selfieImageLayout.setVisibility(View.VISIBLE);
            selfieImageView.setImageBitmap(thumbnail);
            selfieImage = Uri.parse(pathUri.getPath()).toString();
        }

        updateNextButton();

    }

    /**
     * Resolves the picked content URI to a file path through FilePathUtils. When no path can be
     * found, it returns early without touching the previews or the Next button.
     */
    private void handleGalleryResult(Intent data) {
        String selectedImagePath = FilePathUtils.getRealPath(LoanPersonalDetailsActivity.this, data.getData());
        if (selectedImagePath == null) {
            return;
        }
        Uri pathUri = Uri.fromFile(new File(selectedImagePath));
        String picturePath = pathUri.getPath();
        // The first decode with inJustDecodeBounds reads only the width and height, so the sample
        // size can be chosen before any pixels are loaded.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(selectedImagePath, options);
        final int REQUIRED_SIZE = 200;
        int scale = 1;
        // Doubles scale while halving both dimensions again would keep each at 200 or more. For
        // example, 4000x3000 stops at scale 8, because 3000/8/2 = 187, and decodes to about
        // 500x375.
        while (options.outWidth / scale / 2 >= REQUIRED_SIZE
                && options.outHeight / scale / 2 >= REQUIRED_SIZE)
            scale *= 2;
        options.inSampleSize = scale;
        options.inJustDecodeBounds = false;
        Bitmap selectedImageUri = BitmapFactory.decodeFile(
                selectedImagePath, options);
        // A null bitmap means the file could not be decoded as an image, so nothing is stored.
        if (selectedImageUri == null) {
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        selectedImageUri.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        byte[] imageBytes = bytes.toByteArray();
        long imageSize = imageBytes.length;
        String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
        // The limit is tested against the sampled image re-encoded as JPEG at quality 90, so the
        // result depends on that encoding and not on the original file. When accepted, the stored
        // path still points at the original picked file, not at the compressed bytes.
        if (imageSize <= 40960L) {
            if (imageTarget == 1) {
                frontImageLayout.setVisibility(View.VISIBLE);
                frontImageView.setImageBitmap(selectedImageUri);
                frontNicImage = Uri.parse(pathUri.getPath()).toString();
            } else if (imageTarget == 2) {
                backImageLayout.setVisibility(View.VISIBLE);
                backImageView.setImageBitmap(selectedImageUri);
                backNicImage = Uri.parse(pathUri.getPath()).toString();
            } else if (imageTarget == 4) {
                addressImageLayout.setVisibility(View.VISIBLE);
                addressImageView.setImageBitmap(selectedImageUri);
                addressImage = Uri.parse(pathUri.getPath()).toString();
            } else if (imageTarget == 3) {
                selfieImageLayout.setVisibility(View.VISIBLE);
                selfieImageView.setImageBitmap(selectedImageUri);
                selfieImage = Uri.parse(pathUri.getPath()).toString();
            }
        } else {
            // An oversized image hides the target's preview but leaves its path field as it was,
            // so an earlier accepted image still counts toward validation.
            if (imageTarget == 1) {
                frontImageLayout.setVisibility(View.GONE);
            } else if (imageTarget == 2) {
                backImageLayout.setVisibility(View.GONE);
            } else if (imageTarget == 4) {
                addressImageLayout.setVisibility(View.GONE);
            } else if (imageTarget == 3) {
                selfieImageLayout.setVisibility(View.GONE);
            }

            // The snackbar is anchored to the address preview layout whatever the target.
            showSnackbar(addressImageLayout, "Oops, Image Size more than 4MB");
        }

        updateNextButton();
    }

    /**
     * Despite its name, this replaces the container's content. Every call adds to the back stack,
     * under the tag or under null. A failed commit, such as one made after the state was saved, is
     * printed and ignored.
     */
    private void addFragment(Fragment fragment, int container, boolean addToBackStack, String tag) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(container, fragment);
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

    /**
     * Starts from a copy of the original extras, so any values merged in from the bank details
     * screen are kept, then overwrites the loan figures, image paths and NIC. Full name and
     * address are always sent as empty strings. Every exit through back reports RESULT_OK, so the
     * caller always receives the current progress.
     */
    private void returnResult() {
        Intent returnIntent = new Intent();
        returnIntent.putExtras(getIntent().getExtras());

        returnIntent.putExtra("LOAN_AMOUNT", loanAmount);
        returnIntent.putExtra("LOAN_TERM", loanTerm);
        returnIntent.putExtra("LOAN_PER_MONTH_AMOUNT", loanMonthlyAmount);
        returnIntent.putExtra("FRONT_NIC_IMAGE",frontNicImage);
        returnIntent.putExtra("BACK_NIC_IMAGE",backNicImage);
        returnIntent.putExtra("ADDRESS_IMAGE",addressImage);
        returnIntent.putExtra("SELFIE_IMAGE",selfieImage);

        returnIntent.putExtra("LOAN_PERSONAL_FULL_NAME", "");
        returnIntent.putExtra("LOAN_PERSONAL_NIC", nicText.getText().toString());
        returnIntent.putExtra("LOAN_PERSONAL_ADDRESS", "");
        setResult(Activity.RESULT_OK, returnIntent);

        finish();
    }

    /**
     * Called from the bottom sheet, and leads through launchGallery to the storage permission
     * check.
     */
    @Override
    public void onGallerySelected() {
        launchGallery();
    }

    /**
     * Closing the guide without proceeding just hides the keyboard. imageTarget keeps the value
     * set by the row click.
     */
    @Override
    public void onGuideCancelled() {
        hideKeyboardFor(LoanPersonalDetailsActivity.this);
    }

    /**
     * Called from the bottom sheet, and leads through launchCamera to the camera and storage
     * permission check.
     */
    @Override
    public void onCameraSelected() {
        launchCamera();
    }

    /**
     * Routes results by request code. Code 2 is the NIC editor returning "VALUE", 17 is the
     * camera, 18 is the gallery, and 11 is the bank details screen. Image results are handled only
     * on RESULT_OK, so a cancelled capture or pick changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            String nic = intent.getStringExtra("VALUE");
            nicText.setText(nic);
        }
        else if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            String address = intent.getStringExtra("VALUE");
        } else if (requestCode == 17) {
            if (resultCode == Activity.RESULT_OK) {
                handleCameraResult(intent);
            }
        } else if (requestCode == 18) {
            if (resultCode == Activity.RESULT_OK) {
                handleGalleryResult(intent);
            }
        } else if (requestCode == 11) {

            // Merging the bank details screen's extras into this activity's own intent keeps them,
            // since both returnResult and the next launch copy getIntent().getExtras().
            if (resultCode == Activity.RESULT_OK) {
                getIntent().putExtras(intent.getExtras());
            }
        }

        // Runs after every result, including cancelled ones, so the button always reflects the
        // latest NIC and image state.
        updateNextButton();
    }

    /**
     * Back returns the collected data instead of dropping it, matching onBackClicked.
     */
    @Override
    public void onBackPressed() {
        returnResult();
    }

    /**
     * Reads the loan figures, binds the views, installs the drawer menu fragment and prefills the
     * NIC from LOAN_PERSONAL_NIC, so returning to this screen restores the earlier entry. Only the
     * front, back and address previews are hidden here, so the selfie preview starts in the state
     * set by the layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_loan_personal_data);

        if (getIntent().getExtras() != null) {
            Intent intent = getIntent();

            loanAmount = intent.getExtras().getDouble("LOAN_AMOUNT");
            loanMonthlyAmount = intent.getExtras().getDouble("LOAN_MONTHLY_AMOUNT");
            loanTerm = intent.getExtras().getDouble("LOAN_TERM");
        }



        frontImageLayout = (LinearLayout) findViewById(R.id.llIVFront);
        frontImageView = (AppCompatImageView) findViewById(R.id.ivFront);

        backImageLayout = (LinearLayout) findViewById(R.id.llIVBack);
        backImageView = (AppCompatImageView) findViewById(R.id.ivBack);

        addressImageLayout = (LinearLayout) findViewById(R.id.llIVAddress);
        addressImageView = (AppCompatImageView) findViewById(R.id.ivAddress);

        selfieRow = (RelativeLayout) findViewById(R.id.rlUploadSelfie);

        frontImageLayout.setVisibility(View.GONE);
        backImageLayout.setVisibility(View.GONE);
        addressImageLayout.setVisibility(View.GONE);

        selfieImageLayout = (LinearLayout) findViewById(R.id.llIVSelfie);
        selfieImageView = (AppCompatImageView) findViewById(R.id.ivSelfie);


        nicText = (CustomFontTextView) findViewById(R.id.etNIC);

        nicLayout = (LinearLayout) findViewById(R.id.llNIC);
        nicRow = (RelativeLayout) findViewById(R.id.rlNIC);


        uploadFrontRow = (RelativeLayout) findViewById(R.id.rlUploadFrontImage);
        uploadBackRow = (RelativeLayout) findViewById(R.id.rlUploadBackImage);
        uploadAddressRow = (RelativeLayout) findViewById(R.id.rlUploadProofOfAddress);

        nextButton = (CustomFontButton) findViewById(R.id.btnNext);

        drawerView = (PlaceHolderView) findViewById(R.id.drawerView);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);

        drawerFragment = DrawerMenuFragment.newInstance(false,false);
        // The drawer menu must be in place before setupDrawer wires the drawer views.
        addFragment(drawerFragment, R.id.container_view, false, "drawer_menu_fragment");

        setupDrawer(drawerView, drawerLayout);

        hideKeyboardFor(LoanPersonalDetailsActivity.this);

        if (getIntent().getExtras() != null) {
            nicText.setText(getIntent().getExtras().getString("LOAN_PERSONAL_NIC"));
        }


        // Each upload row sets imageTarget before showing its guide, because that value later
        // decides where the camera or gallery result is stored. The four rows differ only in the
        // target number and the guide type.
        uploadFrontRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imageTarget = 1;

                FragmentManager fragmentManager = getSupportFragmentManager();

                DialogFragment loanImageGuideDialog = LoanImageGuideDialog.withImageType(PaymasterConstants.LOAN_PERSONAL_DATA_NIC_INFO);

                // The guide cannot be dismissed by tapping outside, so the user leaves it only
                // through its own proceed or cancel actions, which arrive at onProceed or
                // onGuideCancelled.
                loanImageGuideDialog.setCancelable(false);
                loanImageGuideDialog.show(fragmentManager,"loanImageGuideDialogFragment");

            }
        });

        uploadBackRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imageTarget = 2;

                FragmentManager fragmentManager = getSupportFragmentManager();

                DialogFragment loanImageGuideDialog = LoanImageGuideDialog.withImageType(PaymasterConstants.LOAN_PERSONAL_DATA_NIC_INFO_BACK);

                loanImageGuideDialog.setCancelable(false);
                loanImageGuideDialog.show(fragmentManager,"loanImageGuideDialogFragment");

            }
        });

        uploadAddressRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imageTarget = 4;

                FragmentManager fragmentManager = getSupportFragmentManager();

                DialogFragment loanImageGuideDialog = LoanImageGuideDialog.withImageType(PaymasterConstants.LOAN_PERSONAL_DATA_ADDRESS_INFO);

                loanImageGuideDialog.setCancelable(false);
                loanImageGuideDialog.show(fragmentManager,"loanImageGuideDialogFragment");

            }
        });

        selfieRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imageTarget = 3;

                FragmentManager fragmentManager = getSupportFragmentManager();

                DialogFragment loanImageGuideDialog = LoanImageGuideDialog.withImageType(PaymasterConstants.LOAN_PERSONAL_DATA_SELFIE_INFO);

                loanImageGuideDialog.setCancelable(false);
                loanImageGuideDialog.show(fragmentManager,"loanImageGuideDialogFragment");

            }
        });

        // Checks run in a fixed order: NIC, front, back, address, then selfie. Only the first
        // failure shows a warning. When all pass, the next screen starts with request code 11, and
        // its result is merged back in onActivityResult.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!ValidationUtils.isValidNic(nicText.getText().toString())) {
                    showWarningDialog(LoanPersonalDetailsActivity.this, getResources().getString(R.string.invalid_details),
                            getResources().getString(R.string.invalid_nic), getResources().getString(R.string.ok), "", true, null);
                } else if (!(frontNicImage.length() > 0)) {
                    showWarningDialog(LoanPersonalDetailsActivity.this, getResources().getString(R.string.invalid_details),
                            getResources().getString(R.string.require_front_nic_image), getResources().getString(R.string.ok), "", true, null);

                } else if (!(backNicImage.length() > 0)) {
                    showWarningDialog(LoanPersonalDetailsActivity.this, getResources().getString(R.string.invalid_details), getResources().getString(R.string.require_back_nic_image), getResources().getString(R.string.ok), "", true, null);
                } else if (!(addressImage.length() > 0)) {
                    showWarningDialog(LoanPersonalDetailsActivity.this, getResources().getString(R.string.invalid_details), getResources().getString(R.string.require_proof_of_permanent_address_image), getResources().getString(R.string.ok), "", true, null);
                } else if (!(selfieImage.length() > 0)) {
                    showWarningDialog(LoanPersonalDetailsActivity.this, getResources().getString(R.string.invalid_details), getResources().getString(R.string.require_selfie_image), getResources().getString(R.string.ok), "", true, null);
                } else {
                    // The next screen receives the same keys that returnResult sends back, on top
                    // of the original extras.
                    Intent intent = new Intent(LoanPersonalDetailsActivity.this, LoanBankAccountDetailsActivity.class);
                    intent.putExtras(getIntent().getExtras());
                    intent.putExtra("LOAN_AMOUNT", loanAmount);
                    intent.putExtra("LOAN_TERM", loanTerm);
                    intent.putExtra("LOAN_PER_MONTH_AMOUNT", loanMonthlyAmount);
                    intent.putExtra("FRONT_NIC_IMAGE",frontNicImage);
                    intent.putExtra("BACK_NIC_IMAGE",backNicImage);
                    intent.putExtra("ADDRESS_IMAGE",addressImage);
                    intent.putExtra("SELFIE_IMAGE",selfieImage);

                    intent.putExtra("LOAN_PERSONAL_FULL_NAME", "");
                    intent.putExtra("LOAN_PERSONAL_NIC", nicText.getText().toString());
                    intent.putExtra("LOAN_PERSONAL_ADDRESS", "");
                    startActivityForResult(intent, 11);
                }
            }
        });

        // Both the NIC layout and its row open the same text editor with the current value. The
        // editor returns the edited text under "VALUE" for request code 2, which is also passed to
        // it as the REQUEST_CODE extra.
        nicLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(LoanPersonalDetailsActivity.this, InsuranceUpdateTextActivity.class);

                intent.putExtra("VALUE", nicText.getText().toString());
                intent.putExtra("REQUEST_CODE", 2);
                startActivityForResult(intent, 2);
            }
        });

        nicRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(LoanPersonalDetailsActivity.this, InsuranceUpdateTextActivity.class);

                intent.putExtra("VALUE", nicText.getText().toString());

                intent.putExtra("REQUEST_CODE", 2);

                startActivityForResult(intent, 2);
            }
        });

        // Sets the starting button state. A prefilled NIC alone still leaves it disabled, because
        // every image path starts empty.
        updateNextButton();
    }

    /**
     * imageSource must be set before handleCameraPermission runs, because that method branches on
     * it.
     */
    public void launchCamera() {
        imageSource = 1;
        handleCameraPermission();
    }

    public void launchGallery() {
        imageSource = 2;
        handleCameraPermission();
    }


    /**
     * Registers with the default EventBus while visible. Any registration error is swallowed so
     * the screen still starts. onStop unregisters the same instance.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable e) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    // 1 = camera, 2 = gallery
    private int imageSource;


    /**
     * Called when the user proceeds from the image guide. It shows the camera/gallery bottom
     * sheet, whose choice comes back through onCameraSelected or onGallerySelected.
     */
    @Override
    public void onProceed() {
        FragmentManager fm = getSupportFragmentManager();
        ImageSourceBottomSheet bottomSheetDialog = ImageSourceBottomSheet.newInstance(true, true);
        bottomSheetDialog.show(fm, "show_image_capture_fragment");
    }

    /**
     * Counts stored in-app messages by splitting the saved text on a blank-line separator, so "A\n
     * \nB" gives 2. The empty-string check keeps the count at 0, because splitting an empty string
     * would give one element. The drawer's notification entry is then removed and re-added at the
     * same position with the new count.
     */
    @Override
    public void onNotificationReceived() {
        String inAppMessages = prefs.getString("in_app_notifications", "");

        int count = 0;

        if (inAppMessages.length() > 0) {
            String[] messages = inAppMessages.split("\n \n");
            count = messages.length;
        }

        if (drawerView != null) {
            drawerView.removeView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION ,new DrawerNotificationItem(this, 8, LoanPersonalDetailsActivity.this,count));
        }
    }
}
