/*
 * Shows one sub-user's profile, received as a serialized UserProfile in the launching intent, and
 * lets the account owner change that sub-user's picture, name, password and enabled state. A
 * picture change runs from the image source sheet through pickMode and the runtime permission
 * checks to the camera or gallery intent, whose result is compressed, written to a file, shown as
 * a circular drawable and queued as an upload job. Password change and enable/disable share one
 * password dialog, and pendingAction records which job the submitted password belongs to. Queued
 * jobs report back through EventBus events, which reach this activity only between onStart and
 * onStop and then dismiss progress and update the screen or show an error. Name edits happen in a
 * separate activity whose result updates the name text.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityOptions;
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
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.data.ValuePairAlt;
import com.zenvinix.mobile.podibusiness.data.EmailUpdateEvent;
import com.zenvinix.mobile.podibusiness.data.ReferenceName;
import com.zenvinix.mobile.podibusiness.data.CodeName;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.dialogs.ImageSourceBottomSheet;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.dialogs.EnterPasswordDialogFragment;
import com.zenvinix.mobile.podibusiness.model.UserProfile;
import com.zenvinix.mobile.podibusiness.api.UpdateSellerProfileWebJob;
import com.zenvinix.mobile.podibusiness.api.PostEnableDisableSubUserWebJob;
import com.zenvinix.mobile.podibusiness.api.ChangeSubUserPasswordRequest;
import com.zenvinix.mobile.podibusiness.interfaces.PrimaryActionListener;
import com.zenvinix.mobile.podibusiness.interfaces.SecondaryActionListener;
import com.zenvinix.mobile.podibusiness.util.FilePathUtils;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.PermissionUtils;
import com.zenvinix.mobile.podibusiness.util.CircleBitmapDrawable;

import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SubUserProfileActivity extends BaseActivity implements DrawerMenuFragment.DrawerMenuListener,
        ImageSourceBottomSheet.OnImageSourceSelectedListener, BaseActivity.DrawerListener, EnterPasswordDialogFragment.PasswordDialogListener {

    /**
     * Filled from the "DATA" extra in onCreate and left null when the activity starts without
     * extras.
     */
    UserProfile subUserData;
    private DrawerLayout drawerLayout;
    private PlaceHolderView drawerView;
    private TextView nameTv;
    private TextView numberTv;
    private RelativeLayout rlNumberVerified;
    private AlertDialog alertDialog;
    private AlertDialog.Builder dialogBuilder;
    private LinearLayout changePasswordView;
    private LinearLayout disableUserView;
    private CustomFontTextView enableDisableTv;
    private TextView fullNameTv;
    private CircleImageView profileImageView;
    // Drawer menu
    private DrawerMenuFragment drawerMenuFragment;
    /**
     * Circular wrapper around the newest picked or captured bitmap, set on profileImageView right
     * before each upload.
     */
    private CircleBitmapDrawable roundedDrawable;
    /**
     * Holds a bare file path parsed as a Uri, with no scheme, so its string form is the plain
     * absolute path that the upload job receives.
     */
    private Uri imageUri;
    /**
     * Compared in onActivityResult, where its branch does nothing.
     */
    private int defaultRequestCode = 74;
    /**
     * Set to 1 by the camera entry and 2 by the gallery entry before requestMediaPermissions runs.
     * At 0 no source has been chosen yet, so the request-code-3 branch of onActivityResult skips
     * the permission flow.
     */
    private int pickMode;
    private RelativeLayout profileImageContainer;
    private LinearLayout editNameView;
    /**
     * The sub-user's mobile number, taken from the profile. It identifies the sub-user in every
     * queued job and in the name editor's extras, and stays empty when no extras arrive.
     */
    private String username = "";
    private String name = "";
    /**
     * Status code from the profile: 1 shows the disable action, 2 shows the enable action, and any
     * other value shows "-" and makes an enable/disable password submission do nothing. A
     * successful toggle flips it between 1 and 2.
     */
    private int userStatus = 0;
    /**
     * 0 means the password dialog was opened for a password change and 1 means it was opened for
     * enable/disable. Each click listener sets it just before showing the shared dialog, so
     * onPasswordSubmitted can pick the job.
     */
    private int pendingAction;
    private LinearLayout changePasswordMain;

    /**
     * Sends no output Uri, so the camera app returns only a small bitmap in the "data" extra,
     * which handleCameraResult reads. The result arrives under request code 1.
     */
    private void launchCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(cameraIntent, 1);
    }

    /**
     * Works from pickMode: the camera needs both storage write and camera permission, the gallery
     * needs only storage write. With the permissions held, or below API 23 where nothing is
     * requested at runtime, the intent launches at once. Otherwise a system request goes out under
     * code 13 or 14, and after a grant onRequestPermissionsResult calls this method again to
     * launch. When a rationale is due, a dialog offering the app settings is shown instead.
     */
    private void requestMediaPermissions() {
        if (pickMode == 1) {
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
            if (PermissionUtils.hasPermissions(this, permissions)) {
                launchCamera();
            } else {

                // Runtime permissions do not exist below API 23, so the missing grant is ignored
                // and the camera opens.
                if (Build.VERSION.SDK_INT < 23) {
                    launchCamera();

                } else if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
                        && !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Code 13 routes the answer to the camera branch of
                    // onRequestPermissionsResult.
                    PermissionUtils.requestPermissions(this, permissions, 13);
                } else if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
                        || shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Reached when at least one permission has a rationale due. The dialog's
                    // positive button calls onSecondary, which is why the settings screen opens
                    // from onSecondary, while cancel leaves things as they are.
                    showPermissionDialog(
                            this,
                            getString(R.string.permission_required),
                            getString(R.string.allow_both_permisions),
                            getString(R.string.go_to_settings),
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
        } else {
            // The SDK check inside the same condition lets pre-23 devices open the gallery
            // whatever the grant state.
            if (PermissionUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) || Build.VERSION.SDK_INT < 23) {
                openGallery();
            } else {
                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Code 14 routes the answer to the gallery branch of
                    // onRequestPermissionsResult.
                    PermissionUtils.requestPermissions(this, permissions, 14);
                } else {
                    showPermissionDialog(
                            this,
                            getString(R.string.permission_required),
                            getString(R.string.allow_gallery),
                            getString(R.string.go_to_settings),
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
     * The boolean is the target state, not the current one: onPasswordSubmitted passes false to
     * disable an active user (status 1) and true to enable a disabled one (status 2). The progress
     * indicator stays up until onPostEnableDisableSubUserWebJobCompletedEvent dismisses it. When
     * offline, only a snackbar appears and no job is queued.
     */
    private void submitUserStatusChange(boolean userStatus, String password) {
        if (isNetworkConnected()) {
            showProgress();
            requestManager.addJobInBackground(new PostEnableDisableSubUserWebJob(userStatus, username, password));
        } else {
            showSnackbar(nameTv, getString(R.string.no_internet_connetion));
        }
    }

    private void openGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select File"), 2);
    }

    /**
     * Compresses the returned thumbnail to JPEG at quality 90 and writes it to a file in the app's
     * external files directory. A write failure returns early, before the image view or upload is
     * touched. On success the bitmap is shown as a circle and the file's bare path is uploaded.
     */
    private void handleCameraResult(Intent data) {
        Bitmap photo = (Bitmap) data.getExtras().get("data");
        ByteArrayOutputStream outstr = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, outstr);

        // A millisecond-timestamp name keeps successive captures from overwriting each other.
        File destination = new File(getExternalFilesDir(null).getPath(), System.currentTimeMillis() + ".jpg");

        byte[] bt1 = outstr.toByteArray();

        String encodeByte = Base64.encodeToString(outstr.toByteArray(), 0);

        FileOutputStream fo;
        try {
            destination.createNewFile();
            fo = new FileOutputStream(destination);
            fo.write(outstr.toByteArray());
            fo.close();
            profileImageView.setImageBitmap(photo);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        Uri tempUri = Uri.fromFile(destination);
        // Replaces the plain bitmap set inside the try block with a circular version of the same
        // photo.
        roundedDrawable = new CircleBitmapDrawable(photo);
        profileImageView.setImageDrawable(roundedDrawable);
        // getPath drops the file scheme, so the string handed to uploadProfilePicture is an
        // absolute path.
        imageUri = Uri.parse(tempUri.getPath());
        uploadProfilePicture(imageUri.toString());
    }

    /**
     * Resolves the picked content Uri to a filesystem path and decodes the file downsampled near
     * 200 px. It then recompresses to JPEG at quality 70 and uploads only when the result fits the
     * byte limit, writing it first to a cache file whose path is sent.
     */
    private void handleGalleryResult(Intent data) {
        Bitmap photo;
        String mCurrentPhotoPath = FilePathUtils.getFilePath(this, data.getData());
        File file = new File(mCurrentPhotoPath);
        Uri uri = Uri.fromFile(file);

        String path = uri.getPath();

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels, so the
        // sample size can be chosen before the real decode.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(mCurrentPhotoPath, options);
        int currentWidth = options.outWidth;
        int currentHeight = options.outHeight;
        int reqHeight = 200;
        int reqWidth = 200;
        int inSampleSize = 1;

        // Doubles the sample size while one more halving would still leave both sides at least
        // 200. Example: 1600x1200 goes 1 to 2 to 4 and stops because (1200/4)/2 = 150 is below
        // 200, so it decodes at 400x300. A failed bounds decode leaves the sizes at -1 and the
        // loop never runs.
        while ((currentWidth / inSampleSize) / 2 >= reqWidth && (currentHeight / inSampleSize) / 2 >= reqHeight) {
            inSampleSize *= 2;
        }

        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;

        photo = BitmapFactory.decodeFile(mCurrentPhotoPath, options);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 70, bytes);
        byte[] bt = bytes.toByteArray();
        long nLengthImage = bt.length;

        String encodedImage = Base64.encodeToString(bt, 0);

        String filename2 = "r2x";

        // Saves a copy of the downsampled bitmap into the shared media store under the given
        // title. The upload uses the cache file written below, not this entry.
        String insertImage = MediaStore.Images.Media.insertImage(getContentResolver(), photo, filename2, null);


        // The limit is 40960 bytes of compressed JPEG. For example, a 30000-byte result is written
        // and uploaded, while a 50000-byte one only shows the snackbar and leaves the current
        // picture in place.
        if (nLengthImage <= 40960) {
            // The cache file gets a millisecond-timestamp name, and its path rather than the
            // gallery file's is what gets uploaded.
            File compressed = new File(getCacheDir(), System.currentTimeMillis() + ".jpg");
            try {
                FileOutputStream fo = new FileOutputStream(compressed);
                fo.write(bt);
                fo.close();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            roundedDrawable = new CircleBitmapDrawable(photo);
            profileImageView.setImageDrawable(roundedDrawable);
            imageUri = Uri.parse(compressed.getPath());
            uploadProfilePicture(imageUri.toString());
        } else {
            showSnackbar(profileImageView, "Oops, Image Size more than 4MB");
        }
    }

    /**
     * The second parameter is used as the container view id, and the fragment is added rather than
     * swapped in. Both branches push the transaction onto the back stack, with a name only when
     * isBackEnabled is true. Any exception thrown while building or committing is printed and
     * swallowed.
     */
    private void replaceFragment(Fragment fragment, int title, boolean isBackEnabled, String tagname) {
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(title, fragment);
            if (isBackEnabled) {
                fragmentTransaction.addToBackStack(tagname);
            } else {
                fragmentTransaction.addToBackStack(null);
            }
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes a path string, not a URI with a scheme, and queues it with the sub-user's number. The
     * progress shown here stays up until onUpdateProfilePictureCompletedEvent dismisses it.
     */
    private void uploadProfilePicture(String imageUri) {
        if (isNetworkConnected()) {
            showProgress();
            requestManager.addJobInBackground(new UpdateSellerProfileWebJob(imageUri, username));
        } else {
            showSnackbar(profileImageView, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Camera entry point, reached from the image source sheet through onCameraSelected. It must
     * set pickMode before the permission flow reads it.
     */
    public void onCameraClicked() {
        pickMode = 1;
        requestMediaPermissions();
    }

    /**
     * Called by the shared password dialog, with fromForgotPassword unused. For pendingAction 0
     * the password-change job is queued and answers with a ReferenceName event. For 1 the current
     * userStatus picks the target: 1 sends disable and 2 sends enable, and any other status queues
     * nothing.
     */
    @Override
    public void onPasswordSubmitted(String password, Boolean fromForgotPassword) {
        if (pendingAction == 0) {
            if (isNetworkConnected()) {
                showProgress();
                requestManager.addJobInBackground(new ChangeSubUserPasswordRequest("", password, username));
            } else {
                showSnackbar(nameTv, getString(R.string.no_internet_connetion));
            }
        } else if (pendingAction == 1) {
            if (userStatus == 1) {
                submitUserStatusChange(false, password);
            } else if (userStatus == 2) {
                submitUserStatusChange(true, password);
            }
        }
    }

    /**
     * The null check makes this a no-op when the drawer layout is not set. onActivityResult calls
     * it for every returning result.
     */
    public void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        }
    }

    @Override
    public void onCancel(Boolean fromForgotPassword) {

    }

    public void onGalleryClicked() {
        pickMode = 2;
        requestMediaPermissions();
    }

    /**
     * The dialog cannot be dismissed by back or an outside tap, so the user must press a button.
     * The positive button calls listener.onSecondary and the negative button calls onPrimary, so
     * callers put the settings action in onSecondary. Each call replaces the stored builder and
     * dialog.
     */
    protected void showPermissionDialog(Context context, String title, String message, String buttonText, final PrimaryActionListener listener) {
        dialogBuilder = new AlertDialog.Builder(context);
        if (title != null) {
            dialogBuilder.setTitle(title);
        }
        dialogBuilder.setMessage(message);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                listener.onSecondary();
                dialog.cancel();
            }
        });
        dialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                listener.onPrimary();
            }
        });

        alertDialog = dialogBuilder.create();
        alertDialog.show();

    }

    @Override
    public void onBackClicked() {
        finish();
    }

    /**
     * Empty here; onCreate later registers a separate DrawerListener whose closeDrawer does close
     * the drawer.
     */
    @Override
    public void closeDrawer(boolean animate) {

    }

    /**
     * The drawer is anchored on the right, the same edge every close call uses.
     */
    @Override
    public void onMenuClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onGallerySelected() {
        onGalleryClicked();
    }

    @Override
    public void onCameraSelected() {
        onCameraClicked();
    }

    /**
     * Closes the drawer and hides the keyboard for every returning result, then routes on the
     * request code. 1 and 2 carry camera and gallery picks, 40 carries the edited name, and 3
     * carries either a password-change success or a return that reruns the permission flow. 41
     * only reads a preference and 74 does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        closeDrawer();
        hideKeyboardFor(this);
        // This test must come first: it takes request code 3 with RESULT_OK, so the later code-3
        // branch only sees other result codes.
        if (requestCode == 3 && resultCode == RESULT_OK) {
            showSnackbar(editNameView, getString(R.string.change_password_success));
        } else if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                handleCameraResult(intent);
            }
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                handleGalleryResult(intent);
            }
        } else if (requestCode == 3) {
            // The permission flow reruns only when a source was chosen, so an unset pickMode of 0
            // does not open the gallery.
            if (pickMode == 1 || pickMode == 2) {
                requestMediaPermissions();
            }
        } else if (requestCode == 40) {
            if (resultCode == RESULT_OK) {
                if (intent != null && intent.getExtras() != null) {
                    // Only the text view changes. The name field keeps its onCreate value, and
                    // that value is what the editor receives if it is opened again.
                    nameTv.setText(intent.getStringExtra("VALUE"));
                    // Tells the launching screen that the sub-user changed, so it can refresh.
                    setResult(RESULT_OK);
                }
            }
        } else if (requestCode == 41) {
            int userLanguage = prefs.getInt("SELECTED_LANGUAGE", 15);
        } else if (requestCode == defaultRequestCode) {
        }
    }

    /**
     * Finishes outright, so back-stack entries pushed by replaceFragment are not popped by the
     * back key.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Binds the views, attaches the click handlers, adds the drawer menu, and then fills the
     * screen from the "DATA" profile when extras are present.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_user_profile);
        nameTv = findViewById(R.id.nameEt);
        numberTv = findViewById(R.id.numberTv);
        rlNumberVerified = findViewById(R.id.rlNumberVerified);
        changePasswordView = findViewById(R.id.llChangePassword);
        disableUserView = findViewById(R.id.llDisableUser);
        enableDisableTv = findViewById(R.id.tvEnableDisable);
        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        fullNameTv = findViewById(R.id.full_name_tv);
        profileImageView = findViewById(R.id.userImageIv);
        profileImageContainer = findViewById(R.id.profile_image_view);
        editNameView = findViewById(R.id.edit_name_view);
        changePasswordMain = findViewById(R.id.llChangePasswordMain);
        // Sets pendingAction to 1 before showing the dialog, so the submitted password goes to the
        // enable/disable job.
        disableUserView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pendingAction = 1;
                FragmentManager fm = getSupportFragmentManager();
                EnterPasswordDialogFragment dialogFragment = EnterPasswordDialogFragment.newInstance("", "", false);
                dialogFragment.show(fm, "enter_acount_password_dialog_fragment");
            }
        });
        profileImageContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImageSourceBottomSheet fragment = ImageSourceBottomSheet.newInstance(true, true);
                fragment.show(getSupportFragmentManager(), "show_image_capture_fragment");
            }
        });
        setDrawerListener(this);
        // Setup Drawer
        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false);
        // Adds the drawer menu fragment into container_view, named by its resource id.
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
        changePasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sets pendingAction to 0 so the submitted password goes to the password-change
                // job.
                pendingAction = 0;
                FragmentManager fm = getSupportFragmentManager();
                EnterPasswordDialogFragment dialogFragment = EnterPasswordDialogFragment.newInstance("", "", false);
                dialogFragment.show(fm, "enter_acount_password_dialog_fragment");
            }
        });
        setupDrawer(drawerView, drawerLayout);
        editNameView.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("RestrictedApi")
            @Override
            public void onClick(View view) {
                // From API 21 the name view animates into the editor as a shared element named
                // "full_name_tv". Both branches send the same extras and wait for request code 40.
                if (Build.VERSION.SDK_INT >= 21) {
                    ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(SubUserProfileActivity.this, fullNameTv, "full_name_tv");
                    Intent intent = new Intent(SubUserProfileActivity.this, SubUserUpdateNameActivity.class);
                    intent.putExtra("USERNAME", username);
                    intent.putExtra("NAME", name);
                    intent.putExtra("LOGGEDINUSER", false);
                    startActivityForResult(intent, 40, options.toBundle());
                } else {
                    Intent intent = new Intent(SubUserProfileActivity.this, SubUserUpdateNameActivity.class);
                    intent.putExtra("USERNAME", username);
                    intent.putExtra("NAME", name);
                    intent.putExtra("LOGGEDINUSER", false);
                    startActivityForResult(intent, 40);
                }
            }
        });
        // This listener closes the right drawer and honours the animate flag, unlike the empty
        // closeDrawer(boolean) of the activity registered earlier.
        setDrawerListener(new DrawerListener() {
            @Override
            public void closeDrawer(boolean animate) {
                drawerLayout.closeDrawer(Gravity.RIGHT, animate);
            }
        });
        if (getIntent().getExtras() != null) {
            subUserData = (UserProfile) getIntent().getExtras().getSerializable("DATA");
            username = subUserData.getMobileNumber();
            name = subUserData.getName();
            userStatus = subUserData.getActiveStatus();
            long lastLogin = subUserData.getLastLoggedIn();
            // A lastLogin of 0 hides the badge row with INVISIBLE, which keeps its space in the
            // layout.
            if (lastLogin == 0) {
                rlNumberVerified.setVisibility(View.INVISIBLE);
            } else {
                rlNumberVerified.setVisibility(View.VISIBLE);
            }
            // The password-change row appears only for a sub-user whose status is 1 and who has a
            // password set.
            if (subUserData.getActiveStatus() == 1 && subUserData.isPasswordSet()) {
                changePasswordMain.setVisibility(View.VISIBLE);
            } else {
                changePasswordMain.setVisibility(View.GONE);
            }
            nameTv.setText(name);
            numberTv.setText(username);
            String imageUrl = subUserData.getImageUrl();
            // A null or empty image name skips loading and leaves the layout's default image.
            if (imageUrl != null && !imageUrl.equalsIgnoreCase("")) {
                Log.d(TAG, "ImageUrl: " + imageUrl);
                Log.d(TAG, "ImageUrl: " + PaymasterConstants.BASE_URL
                        + PaymasterConstants.GET_PROFILE_IMAGE + imageUrl);
                String url = PaymasterConstants.BASE_URL
                        + PaymasterConstants.GET_PROFILE_IMAGE + imageUrl;
                // The authorization header carries the stored access token, or an empty string
                // when none is saved, because the image endpoint is fetched with the session's
                // credentials.
                LazyHeaders headers = new LazyHeaders.Builder()
                        .addHeader(PaymasterConstants.AUTHORIZATION, prefs.getString(PaymasterConstants.ACCESS_TOKEN, ""))
                        .build();
                GlideUrl url1 = new GlideUrl(url, headers);
                // A spinning ring serves as the placeholder until Glide delivers the image.
                CircularProgressDrawable cpd = new CircularProgressDrawable(this);
                cpd.setStrokeWidth(8);
                cpd.setCenterRadius(10);
                cpd.start();
                Glide.with(this)
                        .load(url1)
                        .apply(new RequestOptions().placeholder(cpd))
                        .into(profileImageView);
            }
            // The label names the action the button will take, which is the opposite of the
            // current status.
            if (subUserData.getActiveStatus() == 1) {
                enableDisableTv.setText(getResources().getString(R.string.disable_user));
            } else if (subUserData.getActiveStatus() == 2) {
                enableDisableTv.setText(getResources().getString(R.string.enable_user));
            } else {
                enableDisableTv.setText("-");
            }
        }
    }

    /**
     * Result of the password-change job. No thread mode is declared, so EventBus delivers it on
     * the posting thread, and runOnUiThread moves the UI work to the main thread. Success sets
     * RESULT_OK and finishes, INVALID_PASSWORD gets its own message, and any other outcome gets
     * the generic error.
     */
    @Subscribe
    public void onMerchantSubUserChangePasswordWebJobCompletedEvent(final ReferenceName event) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                dismissProgress();
                if (event.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                    setResult(RESULT_OK);
                    finish();
                } else if (event.getName().equalsIgnoreCase(PaymasterConstants.INVALID_PASSWORD)) {
                    showErrorDialog(SubUserProfileActivity.this, "",
                            SubUserProfileActivity.this.getResources().getString(R.string.invalid_account_password),
                            SubUserProfileActivity.this.getResources().getString(R.string.ok), "", null, Boolean.FALSE);
                } else {
                    showErrorDialog(SubUserProfileActivity.this, "",
                            SubUserProfileActivity.this.getResources().getString(R.string.default_error_message),
                            SubUserProfileActivity.this.getResources().getString(R.string.ok), "", null, Boolean.FALSE);
                }
            }
        });
    }

    /**
     * Result of the enable/disable job. RESULT_OK is set before the outcome is checked, so the
     * caller refreshes even after a failure. On success userStatus, the label and the password row
     * flip to the other state.
     */
    @Subscribe
    public void onPostEnableDisableSubUserWebJobCompletedEvent(final ValuePairAlt event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                setResult(RESULT_OK);
                // The branch follows userStatus, the status currently shown.
                if (event.getFirst().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                    if (userStatus == 1) {
                        userStatus = 2;
                        enableDisableTv.setText(getResources().getString(R.string.enable_user));
                        changePasswordMain.setVisibility(View.GONE);
                    } else {
                        userStatus = 1;
                        enableDisableTv.setText(getResources().getString(R.string.disable_user));
                        changePasswordMain.setVisibility(View.VISIBLE);
                    }
                } else {
                    // The server's message is shown unless it is null, empty or the literal text
                    // "null", in which case the generic error appears.
                    if (event.getSecond() != null && !event.getSecond().equalsIgnoreCase("") &&
                            !event.getSecond().equalsIgnoreCase("null")) {
                        showErrorDialog(SubUserProfileActivity.this, "",
                                event.getSecond(),
                                SubUserProfileActivity.this.getResources().getString(R.string.ok), "", null, Boolean.FALSE);
                    } else {
                        showErrorDialog(SubUserProfileActivity.this, "",
                                SubUserProfileActivity.this.getResources().getString(R.string.default_error_message),
                                SubUserProfileActivity.this.getResources().getString(R.string.ok), "", null, Boolean.FALSE);
                    }
                }
            }
        });
    }

    /**
     * Code 13 counts as granted only when every requested permission is now held, and code 14
     * checks only the first result. After a grant, requestMediaPermissions runs again and launches
     * the picker. After a denial with a rationale still allowed, it returns quietly. Otherwise it
     * offers the app settings through openAppSettings(19).
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 13) {
            if (grantResults.length > 0 && PermissionUtils.hasPermissions(this, permissions)) {
                requestMediaPermissions();
            } else {
                // For code 13, permissions[0] is the storage permission, so only its rationale
                // state decides whether the settings dialog appears.
                if (Build.VERSION.SDK_INT < 23 || shouldShowRequestPermissionRationale(permissions[0])) {
                    return;
                } else {
                    String title = getString(R.string.permission_required);
                    String subTitle = getString(R.string.camera_permissions);
                    String okTitle = getString(R.string.go_to_settings);
                    String otherTitle = getString(R.string.cancel);
                    showErrorDialog(SubUserProfileActivity.this, title, subTitle, okTitle, otherTitle, new SecondaryActionListener() {
                        @Override
                        public void onPrimary() {
                            openAppSettings(19);
                        }

                        @Override
                        public void onSecondary() {
                        }
                    }, Boolean.FALSE);
                }
            }
        } else if (requestCode == 14) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestMediaPermissions();
            } else {
                if (Build.VERSION.SDK_INT < 23 || shouldShowRequestPermissionRationale(permissions[0])) {
                    return;
                } else {
                    String title = getString(R.string.permission_required);
                    String subTitle = getString(R.string.allow_gallery);
                    String okTitle = getString(R.string.go_to_settings);
                    String otherTitle = getString(R.string.cancel);
                    showErrorDialog(SubUserProfileActivity.this, title, subTitle, okTitle, otherTitle, new SecondaryActionListener() {
                        @Override
                        public void onPrimary() {
                            openAppSettings(19);
                        }

                        @Override
                        public void onSecondary() {
                        }
                    }, Boolean.FALSE);
                }
            }
        }
    }

    /**
     * EventBus's register throws when this object is already registered, and the catch keeps such
     * a failure from crashing onStart.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable th) {
            // registration errors are ignored
        }
    }

    /**
     * Events posted after this point are not delivered here, so a job that finishes while the
     * activity is stopped leaves its progress indicator up.
     */
    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Subscribes on the main thread, and the posted runnable does nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateEmailWebJobCompletedEvent(final EmailUpdateEvent event) {
        runOnUiThread(new Runnable() {
            public void run() {

            }
        });
    }

    /**
     * Result of the upload job, delivered on the main thread. On success the progress stays up for
     * 2000 ms before it is dismissed and RESULT_OK is set. A null name or any other outcome
     * dismisses at once and shows a snackbar.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateProfilePictureCompletedEvent(final CodeName event) {
        if (event.getName() != null && event.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                    setResult(RESULT_OK);
                }
            }, 2000);

        } else {
            dismissProgress();
            showSnackbar(profileImageView, "profile picture update failed");
        }
    }

    /**
     * Counts stored in-app messages by splitting on "\n \n". For example, "a\n \nb" gives 2. It
     * then replaces the drawer row at the fixed notification position with a new item carrying
     * that count.
     */
    @Override
    public void onNotificationReceived() {
        int inAppNotificationsCount = 0;
        String inAppMessages = prefs.getString("in_app_notifications", "");
        // The length check is needed because splitting an empty string returns one element, which
        // would count as 1 notification.
        if (inAppMessages.length() > 0) {
            String[] inAppNotificationList = inAppMessages.split("\n \n");
            inAppNotificationsCount = inAppNotificationList.length;
        }
        if (drawerView != null) {
            drawerView.removeView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, inAppNotificationsCount));
        }
    }
}
