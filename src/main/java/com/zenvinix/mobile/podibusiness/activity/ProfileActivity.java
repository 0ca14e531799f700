/*
 * Shows the signed-in user's profile: name, phone number, profile picture and, for merchants only,
 * a formatted money amount. It also lets the user replace the picture from the camera or the
 * gallery. Values cached in shared preferences are shown at once in onCreate, then a background
 * ProfileFetcher job refreshes them, and the JsonNamedRef subscriber writes the server's values
 * back into the preferences and the views. Picture changes follow a fixed chain: the bottom sheet
 * callback sets imagePickMode, checkImagePermissions asks for permissions or launches the picker,
 * onActivityResult sends the picked image to a handler, and the handler queues an upload. The
 * CodeName subscriber then refetches the profile. Events are only delivered between onStart and
 * onStop, while this activity is registered with EventBus.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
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
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.api.ProfileFetcher;
import com.zenvinix.mobile.podibusiness.api.UpdateSellerProfileWebJob;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.data.CodeName;
import com.zenvinix.mobile.podibusiness.data.EmailUpdateEvent;
import com.zenvinix.mobile.podibusiness.data.JsonNamedRef;
import com.zenvinix.mobile.podibusiness.drawer.DrawerHeader;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.dialogs.ImageSourceBottomSheet;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.dialogs.EnterPasswordDialogFragment;
import com.zenvinix.mobile.podibusiness.interfaces.PrimaryActionListener;
import com.zenvinix.mobile.podibusiness.interfaces.SecondaryActionListener;
import com.zenvinix.mobile.podibusiness.model.MoneyAmount;
import com.zenvinix.mobile.podibusiness.util.CircleBitmapDrawable;
import com.zenvinix.mobile.podibusiness.util.FilePathUtils;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.PermissionUtils;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

public class ProfileActivity extends BaseActivity implements DrawerMenuFragment.DrawerMenuListener, ImageSourceBottomSheet.OnImageSourceSelectedListener, BaseActivity.DrawerListener, EnterPasswordDialogFragment.PasswordDialogListener {

    private TextView nameText, phoneNumberText;

    private TextView fullNameText;
    private DrawerMenuFragment drawerMenuFragment;
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private Uri imageUri;
    private CircleImageView userImageView;
    private CircleBitmapDrawable imageDrawable;
    private AlertDialog.Builder alertDialogBuilder;
    private AlertDialog alertDialog;
    private LinearLayout editNameView;
    private RelativeLayout profileImageView;
    private LinearLayout changePasswordView;
    private CustomFontTextView packageText;
    private LinearLayout monthlyAmountView;
    private LinearLayout changePasswordHolder;
    /**
     * Holds the chosen image source: 1 means camera and 2 means gallery. It starts at 0, is set
     * only by pickImageFromCamera and pickImageFromGallery, and is read again by
     * checkImagePermissions after a permission result or a result with request code 3, so the flow
     * resumes on the same source.
     */
    private int imagePickMode;
    /**
     * Request code compared in onActivityResult; a RESULT_OK result carrying it triggers a profile
     * refetch.
     */
    private int profileRequestCode = 74;


    /**
     * Starts image capture with request code 1. No output URI is supplied, so the camera app
     * returns its picture as a small bitmap in the "data" extra, which handleCameraResult reads.
     */
    private void launchCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(takePictureIntent, 1);
    }

    /**
     * Picks the permission set from imagePickMode: the camera needs both camera and storage-write
     * permission, while the gallery needs storage write only. Each branch ends one of three ways.
     * If the permission is already held, or the API level is below M where permissions are granted
     * at install, the picker launches. If a rationale should be shown, a dialog that can only open
     * app settings appears. Otherwise a runtime request is made with code 13 (camera) or 14
     * (gallery), and onRequestPermissionsResult calls this method again when the request is
     * granted.
     */
    private void checkImagePermissions() {

        if (imagePickMode == 1) {
            String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE,

                    Manifest.permission.CAMERA};
            // Have permission, do the thing!
            if (PermissionUtils.hasPermissions(this, perms) || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {

                launchCamera();
            } else if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) || shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
                shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                showConfirmationDialog(ProfileActivity.this, getString(R.string.permission_required), getString(R.string.allow_both_permisions), getString(R.string.go_to_settings), new PrimaryActionListener() {
                    @Override
                    public void onSecondary() {

                    }

                    @Override
                    public void onPrimary() {
                        openAppSettings();
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                PermissionUtils.requestPermissions(this,
                        perms,
                        13);
            }
        } else {
            // In gallery mode only storage-write permission is checked; the camera permission
            // plays no part here.
            if (PermissionUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                openGallery();
            } else {
                String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showConfirmationDialog(ProfileActivity.this, getString(R.string.permission_required), getString(R.string.allow_gallery), getString(R.string.go_to_settings), new PrimaryActionListener() {
                        @Override
                        public void onSecondary() {

                        }

                        @Override
                        public void onPrimary() {
                            openAppSettings();
                        }
                    });
                } else {
                    // No explanation needed, we can request the permission.
                    PermissionUtils.requestPermissions(this, perms, 14);
                }
            }
        }
    }

    /**
     * Opens a chooser for any app that answers ACTION_GET_CONTENT with an image type. The result
     * comes back to onActivityResult under request code 2.
     */
    private void openGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select File"), 2);
    }

    /**
     * Compresses the returned bitmap to a JPEG at quality 90 and writes it to a new file. It then
     * shows the bitmap in a circular drawable and queues an upload of that file's path. If writing
     * the file fails, the method returns before the preview is changed or any upload starts.
     */
    private void handleCameraResult(Intent data) {
        Bitmap photo = (Bitmap) data.getExtras().get("data");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        // The JPEG goes to the app's external files folder under a millisecond timestamp, so each capture gets a
        // new file name.
        File destination = new File(getExternalFilesDir(null).getPath(),
                System.currentTimeMillis() + ".jpg");

        byte[] byteArray = bytes.toByteArray();
        String baseString = Base64.encodeToString(byteArray, 0);
        FileOutputStream fo;

        try {
            destination.createNewFile();
            fo = new FileOutputStream(destination);
            fo.write(bytes.toByteArray());
            fo.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        Uri uri = Uri.fromFile(destination);

        imageDrawable = new CircleBitmapDrawable(photo);
        userImageView.setImageDrawable(imageDrawable);

        imageUri = Uri.parse(uri.getPath());
        updateProfilePicture(imageUri.toString());
    }

    /**
     * Resolves the picked content URI to a file path and decodes a downsampled bitmap. The bitmap
     * is re-encoded as a JPEG, and it is uploaded only if the encoded bytes fit the size limit.
     * When the path cannot be resolved or the decode yields null, the method returns without any
     * message.
     */
    private void handleGalleryResult(Intent data) {
        Uri selectedImage = data.getData();
        String imgPath = FilePathUtils.getFilePath(this, selectedImage);
        if (imgPath == null) {
            return;
        }
        Uri uri = Uri.fromFile(new File(imgPath));
        uri.getPath();

        final int THUMBSIZE = 200;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, the first decode only fills outWidth and outHeight and
        // allocates no pixels, so the sample size can be chosen before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imgPath, options);
        int scale = 1;
        // Doubles the scale while a further halving would keep both sides at 200 or more. For
        // example, a 3000x2000 image goes 1 to 2 (1500x1000), to 4 (750x500), then to 8 (375x250).
        // It stops there because 187 is under 200, so the bitmap decodes at about 375x250.
        while (options.outWidth / scale / 2 >= THUMBSIZE &&
                options.outHeight / scale / 2 >= THUMBSIZE) {
            scale *= 2;
        }
        options.inSampleSize = scale;
        options.inJustDecodeBounds = false;
        Bitmap photo = BitmapFactory.decodeFile(imgPath, options);
        if (photo == null) {
            return;
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        // Re-encodes at JPEG quality 70, and the size limit below is checked against the length of
        // these bytes, not against the original file.
        photo.compress(Bitmap.CompressFormat.JPEG, 70, bytes);
        //assign it to the byte array
        byte[] byteArray = bytes.toByteArray();
        long imageSize = byteArray.length;
        String baseString = Base64.encodeToString(byteArray, 0);
        // Also inserts the decoded bitmap into the device's media store under the given title,
        // whatever the size check below decides.
        String insertUrl = MediaStore.Images.Media.insertImage(getContentResolver(), photo, "r2x", null);
        // The limit is 4096 * 10 = 40960 bytes of compressed JPEG. A larger result only shows a
        // snackbar and nothing is uploaded.
        long imageMaxSize = 4096 * 10;

        if (imageSize <= imageMaxSize) {
            // The compressed bytes go to a timestamp-named file in the cache directory, and that
            // file's plain path is what gets uploaded. A write failure returns before the preview
            // changes.
            File compressed = new File(getCacheDir(), System.currentTimeMillis() + ".jpg");
            try {
                FileOutputStream fo = new FileOutputStream(compressed);
                fo.write(byteArray);
                fo.close();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            imageDrawable = new CircleBitmapDrawable(photo);
            userImageView.setImageDrawable(imageDrawable);

            imageUri = Uri.parse(compressed.getPath());

            updateProfilePicture(imageUri.toString());
        } else {
            showSnackbar(userImageView, "Oops, Image Size more than 4MB");
        }


    }


    /**
     * Swaps the fragment into the given container. Both branches add the transaction to the back
     * stack, so the flag only decides whether the entry gets the tag or no name. An exception from
     * the transaction, such as committing after the state is saved, is printed and swallowed.
     */
    private void replaceFragment(Fragment fragment, int resourceId, boolean backStack, String tag) {
        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(resourceId, fragment);
            if (backStack) {
                ft.addToBackStack(tag);
            } else {
                ft.addToBackStack(null);
            }
            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues a ProfileFetcher job on the shared request manager and shows progress. The
     * JsonNamedRef subscriber below handles the outcome and is where the progress is dismissed.
     * When offline, it dismisses any progress still showing and reports the missing connection
     * instead.
     */
    private void fetchProfileData() {
        if (isNetworkConnected()) {
            requestManager.addJobInBackground(new ProfileFetcher());
            showProgress();
        } else {
            dismissProgress();
            showSnackbar(userImageView, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Queues the upload job with the image path and the stored phone number, which defaults to an
     * empty string. The CodeName subscriber handles the outcome. When offline, no progress is
     * shown and only a snackbar appears.
     */
    private void updateProfilePicture(String imageUri) {
        if (isNetworkConnected()) {
            showProgress();
            requestManager.addJobInBackground(new UpdateSellerProfileWebJob(imageUri, prefs.getString(PaymasterConstants.PHONE_NUMBER, "")));
        } else {
            showSnackbar(userImageView, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Records camera mode before the permission check, because the check and every later re-entry
     * read this field to decide which picker to open.
     */
    public void pickImageFromCamera() {

        imagePickMode = 1;
        checkImagePermissions();
    }

    /**
     * Closes the drawer anchored on the right; the null check lets it run even if the layout has
     * not been bound yet.
     */
    public void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        }
    }

    public void pickImageFromGallery() {
        imagePickMode = 2;
        checkImagePermissions();
    }

    @Override
    public void onPasswordSubmitted(String password, Boolean fromForgotPassword) {
    }

    /**
     * Builds a fresh non-cancelable dialog on every call and keeps the builder and dialog in
     * fields, replacing any earlier ones. The positive button calls onPrimary and then cancels the
     * dialog, while the negative button cancels first and then calls onSecondary. A null title is
     * simply left off.
     */
    protected void showConfirmationDialog(final Context context, String title, String message, String positiveMessage, final PrimaryActionListener listener) {
        alertDialogBuilder = new AlertDialog.Builder(context);

        // Setting Title
        if (title != null) {
            alertDialogBuilder.setTitle(title);
        }
        // Setting Message
        alertDialogBuilder.setMessage(message);

        // Setting Cancelable
        alertDialogBuilder.setCancelable(false);

        // Setting Positive "Yes" Button
        alertDialogBuilder.setPositiveButton(positiveMessage,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onPrimary();
                        dialog.cancel();
                    }
                });

        // Setting Negative "NO" Button
        alertDialogBuilder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
            dialog.cancel();
            listener.onSecondary();
        });

        // Showing Alert Message
        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void closeDrawer(boolean animate) {

    }


    /**
     * The drawer is anchored on the right, matching closeDrawer and the listener set in onCreate.
     */
    @Override
    public void onMenuClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * Called by ImageSourceBottomSheet when the user picks the gallery option.
     */
    @Override
    public void onGallerySelected() {
        pickImageFromGallery();
    }

    /**
     * Called by ImageSourceBottomSheet when the user picks the camera option.
     */
    @Override
    public void onCameraSelected() {
        pickImageFromCamera();
    }

    @Override
    public void onCancel(Boolean fromForgotPassword) {

    }

    /**
     * Every result first closes the drawer and hides the keyboard, and then the request code is
     * dispatched. Code 1 (camera) and code 2 (gallery) are handled only on RESULT_OK, so a
     * cancelled pick does nothing. Code 3 reruns the permission check whatever the result code is.
     * Codes 40 (name edit) and 991 (password change) show a success snackbar and refetch on
     * RESULT_OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        closeDrawer();
        Activity activity = ProfileActivity.this;
        hideKeyboardFor(activity);
        if ((requestCode == 1) && (resultCode == RESULT_OK)) {
            handleCameraResult(data);
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            handleGalleryResult(data);
        } else if (requestCode == 3) {
            // imagePickMode stays 0 until a source is chosen, so returning with code 3 before any
            // pick does nothing.
            if (imagePickMode == 1 || imagePickMode == 2) {
                checkImagePermissions();
            }
        } else if (requestCode == 40) {
            if (resultCode != RESULT_OK) {
                return;
            } else {
                showSnackbar(fullNameText, "Update Name Success");
                fetchProfileData();
            }
        } else if (requestCode == 41) {
            prefs.getInt("SELECTED_LANGUAGE", 15);
        } else if ((requestCode == profileRequestCode) && (resultCode == RESULT_OK)) {
            fetchProfileData();
        } else if (requestCode == 991) {
            if (resultCode != RESULT_OK) {
                return;
            } else {
                showSnackbar(fullNameText, "Change Password Success");
                fetchProfileData();
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binds every view before anything touches them; the listeners and the cached-value
        // display below rely on these references.
        setContentView(R.layout.activity_profile);

        nameText = (TextView) findViewById(R.id.nameEt);
        phoneNumberText = (TextView) findViewById(R.id.numberTv);
        changePasswordView = (LinearLayout) findViewById(R.id.llChangePassword);
        changePasswordHolder = (LinearLayout) findViewById(R.id.llChangePasswordHolder);
        drawerView = (PlaceHolderView) findViewById(R.id.drawerView);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        fullNameText = (TextView) findViewById(R.id.full_name_tv);
        userImageView = (CircleImageView) findViewById(R.id.userImageIv);
        profileImageView = (RelativeLayout) findViewById(R.id.profile_image_view);
        editNameView = (LinearLayout) findViewById(R.id.edit_name_view);
        packageText = (CustomFontTextView) findViewById(R.id.tvUserPackage);
        monthlyAmountView = (LinearLayout) findViewById(R.id.llMonthlyAmount);

        // Registers this activity as the drawer listener. It is called again at the end of
        // onCreate with a listener that closes the right drawer.
        setDrawerListener(ProfileActivity.this);
        // Places the drawer menu fragment into container_view, and the transaction goes on the
        // back stack under the given tag.
        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false);
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");


        // Formats the merchant amount with Locale.ENGLISH to two decimals, so the separator is
        // always a dot whatever the device locale. For example, a value of 1500.5 becomes the lkr
        // string followed by " 1500.50".
        MoneyAmount moneyAmount = ValidationUtils.getMerchantAmount(ProfileActivity.this);
        Log.d(TAG, "getMerchantPackage: " + moneyAmount.getCurrency());

        packageText.setText(getResources().getString(R.string.lkr) + " " + String.format(Locale.ENGLISH,"%.2f", moneyAmount.getValue()));
        changePasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ProfileActivity.this,MerchantChangePasswordActivity.class);
                // Request code 991 is matched in onActivityResult, which refetches the profile
                // after a successful password change.
                startActivityForResult(i,991);
            }
        });
        profileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet reports the user's choice through onGallerySelected or
                // onCameraSelected.
                ImageSourceBottomSheet.newInstance(true, true).show(getSupportFragmentManager(), "show_image_capture_fragment");
            }
        });

        setupDrawer(drawerView, drawerLayout);

        // Package details are shown to merchants only
        if (!prefs.getString(PaymasterConstants.USER_ROLE, "").equalsIgnoreCase(PaymasterConstants.PM_MERCHANT)) {
            // The role is compared case-insensitively, and a missing role reads as an empty
            // string, which also hides both views.
            packageText.setVisibility(View.GONE);
            monthlyAmountView.setVisibility(View.GONE);
        }

        editNameView.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("RestrictedApi")
            @Override
            public void onClick(View v) {
                // On Lollipop and later the launch uses a shared-element transition on
                // fullNameText, named "full_name_tv". Both branches pass the same extras and
                // request code 40, so onActivityResult handles them the same way.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    ActivityOptions options = ActivityOptions
                            .makeSceneTransitionAnimation(ProfileActivity.this, fullNameText, "full_name_tv");
                    Intent intent = new Intent(ProfileActivity.this, SubUserUpdateNameActivity.class);
                    intent.putExtra("USERNAME", prefs.getString(PaymasterConstants.PHONE_NUMBER, ""));
                    intent.putExtra("NAME", nameText.getText().toString());
                    intent.putExtra("LOGGEDINUSER", true);
                    startActivityForResult(intent, 40, options.toBundle());
                } else {
                    Intent intent = new Intent(ProfileActivity.this, SubUserUpdateNameActivity.class);
                    intent.putExtra("USERNAME", prefs.getString(PaymasterConstants.PHONE_NUMBER, ""));
                    intent.putExtra("NAME", nameText.getText().toString());
                    intent.putExtra("LOGGEDINUSER", true);
                    startActivityForResult(intent, 40);
                }
            }
        });

        // Cached preference values are shown right away, so the screen is filled before the fetch
        // at the end of onCreate returns.
        String nameString = prefs.getString(PaymasterConstants.USER_NAME, "");
        String phoneNumber = prefs.getString(PaymasterConstants.PHONE_NUMBER, "");
        String imageUrl = prefs.getString(PaymasterConstants.USER_IMAGE_URL, "");

        prefsEditor.putString(PaymasterConstants.USER_IMAGE_URL, imageUrl);

        // The literal text "null", compared case-insensitively, means there is no picture. Any
        // other stored value is appended to the image endpoint and loaded.
        if (!imageUrl.equalsIgnoreCase("null")) {
            String requestPinEndPoint = PaymasterConstants.GET_PROFILE_IMAGE + imageUrl;

            String fullPath = PaymasterConstants.BASE_URL + requestPinEndPoint;

            // Glide sends the stored access token in the authorization header, so the image
            // request is authenticated the same way as the API calls.
            GlideUrl glideUrl = new GlideUrl(fullPath, new LazyHeaders.Builder()
                    .addHeader(PaymasterConstants.AUTHORIZATION, prefs.getString(PaymasterConstants.ACCESS_TOKEN, ""))
                    .build());

            // A spinning circular drawable is the placeholder until Glide finishes loading into
            // the image view.
            CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(this);
            circularProgressDrawable.setStrokeWidth(8f);
            circularProgressDrawable.setCenterRadius(10f);
            circularProgressDrawable.start();

            Glide.with(this)
                    .load(glideUrl)
                    .apply(new RequestOptions().placeholder(circularProgressDrawable))
                    .into(userImageView);
        }

        // An empty name or the text "null" leaves the field blank and shows the enter-your-name
        // hint instead.
        if (nameString.length() > 0 && !nameString.equalsIgnoreCase("null")) {
            nameText.setText(nameString);
        } else {
            nameText.setText("");
            nameText.setHint(getString(R.string.enter_your_name));
        }

        phoneNumberText.setText(phoneNumber);

        setDrawerListener(new DrawerListener() {
            @Override
            public void closeDrawer(boolean animate) {
                // Passes the caller's animate flag through to the right-side drawer.
                drawerLayout.closeDrawer(Gravity.RIGHT, animate);
            }
        });

        // Refreshes from the server, and the JsonNamedRef subscriber then replaces the cached
        // values shown above.
        fetchProfileData();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 13 is the camera request and code 14 the gallery request; other codes are ignored.
        // A grant calls checkImagePermissions again, and this time it finds the permissions and
        // launches the picker. A denial on M or later shows a settings dialog only when no
        // rationale is due for the first permission, which is the "don't ask again" case.
        // Otherwise nothing is shown.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != 13) {
            if (requestCode == 14) {
                // The gallery request asks for one permission, so only the first grant result is
                // checked. An empty array, which happens when the request is interrupted, counts
                // as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkImagePermissions();
                } else {
                    // Permission request was denied.
                    // If permission request was denied & 'Don't ask again' was tapped, then shouldShowRequestPermissionRationale() will return false
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        if (!shouldShowRequestPermissionRationale(permissions[0])) {
                            showErrorDialog(ProfileActivity.this, getString(R.string.permission_required), getString(R.string.allow_gallery), getString(R.string.go_to_settings), getString(R.string.cancel), new SecondaryActionListener() {
                                @Override
                                public void onPrimary() {
                                    // If button is pressed open Settings to set permissions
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
        } else if (grantResults.length > 0 && PermissionUtils.hasPermissions(this, permissions)) {
            // For the camera request, every returned permission must be held, not just the first.
            // permissions[0] in the denial branch is the storage-write permission, because it
            // comes first in the requested array.
            checkImagePermissions();
        } else {
            // Permission request was denied.
            // If permission request was denied & 'Don't ask again' was tapped, then shouldShowRequestPermissionRationale() will return false
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (!shouldShowRequestPermissionRationale(permissions[0])) {
                    showErrorDialog(ProfileActivity.this, getString(R.string.permission_required), getString(R.string.camera_permissions), getString(R.string.go_to_settings), getString(R.string.cancel), new SecondaryActionListener() {
                        @Override
                        public void onPrimary() {
                            // If button is pressed open Settings to set permissions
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

    /**
     * On SUCCESS, reads name, phoneNumber, imageUrl and userEnteredPassword with getString and
     * getBoolean, so any missing field throws a JSONException. That exception falls through to the
     * generic error snackbar. countryCode is optional and defaults to "+94". The values are stored
     * in preferences, the picture and text views are refreshed, and the drawer header is rebuilt.
     * TEMPORARILY_UNAVAILABLE opens the maintenance screen, and any other name ends in the error
     * snackbar.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRetrieveProfileDataWebJobCompletedEvent(JsonNamedRef jsonNamedRef) {
        if (jsonNamedRef.getName() != null && jsonNamedRef.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            if (jsonNamedRef.getJson() == null) {
                return;
            }

            try {
                String nameString = jsonNamedRef.getJson().getString("name");
                String phoneNumberFromJson = jsonNamedRef.getJson().getString("phoneNumber");
                String imageUrl = jsonNamedRef.getJson().getString("imageUrl");


                String countryCode = "";
                if (jsonNamedRef.getJson().has("countryCode") && !jsonNamedRef.getJson().isNull("countryCode")) {
                    countryCode = jsonNamedRef.getJson().getString("countryCode");
                    prefsEditor.putString(PaymasterConstants.COUNTRY_CODE, jsonNamedRef.getJson().getString("countryCode"));
                } else {
                    countryCode = "+94";
                    prefsEditor.putString(PaymasterConstants.COUNTRY_CODE, "+94");
                }

                Boolean userEnteredPassword = jsonNamedRef.getJson().getBoolean("userEnteredPassword");

                // The phone number is formatted before it is both stored and displayed, so the
                // cached value matches what the screen shows.
                phoneNumberFromJson = ValidationUtils.formatPhoneNumber(phoneNumberFromJson);

                prefsEditor.putString(PaymasterConstants.USER_IMAGE_URL, imageUrl);

                Log.d(TAG, "imageUrlCheck: " + imageUrl);

                // The same "null" check as in onCreate decides whether to reload the picture
                // through the authenticated Glide request.
                if (!imageUrl.equalsIgnoreCase("null")) {
                    Log.d(TAG, "imageUrlCheck: " + PaymasterConstants.BASE_URL + PaymasterConstants.GET_PROFILE_IMAGE + imageUrl);
                    String requestPinEndPoint = PaymasterConstants.GET_PROFILE_IMAGE + imageUrl;
                    String fullPath = PaymasterConstants.BASE_URL + requestPinEndPoint;

                    GlideUrl glideUrl = new GlideUrl(fullPath, new LazyHeaders.Builder()
                            .addHeader(PaymasterConstants.AUTHORIZATION, prefs.getString(PaymasterConstants.ACCESS_TOKEN, ""))
                            .build());

                    CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(this);
                    circularProgressDrawable.setStrokeWidth(8f);
                    circularProgressDrawable.setCenterRadius(10f);
                    circularProgressDrawable.start();

                    Glide.with(this)
                            .load(glideUrl)
                            .apply(new RequestOptions().placeholder(circularProgressDrawable))
                            .into(userImageView);
                }


                prefsEditor.putString(PaymasterConstants.PHONE_NUMBER, phoneNumberFromJson);
                prefsEditor.putString(PaymasterConstants.USER_MOBILE_NUMBER, phoneNumberFromJson);
                prefsEditor.putString(PaymasterConstants.USER_NAME, nameString);
                prefsEditor.putString(PaymasterConstants.USER_EMAIL, "");
                prefsEditor.putBoolean(PaymasterConstants.USER_EMAIL_VERIFIED, true);
                prefsEditor.putBoolean(PaymasterConstants.USER_ENTERED_PASSWORD, userEnteredPassword);
                prefsEditor.putString(PaymasterConstants.COUNTRY_CODE, countryCode);


                phoneNumberText.setText(phoneNumberFromJson);
                nameText.setHint(getString(R.string.enter_your_name));

                // Unlike onCreate, an empty name from the server is set as is; only "null" is
                // blanked.
                if (!nameString.equalsIgnoreCase("null")) {
                    nameText.setText(nameString);
                } else {
                    nameText.setText("");
                }

                // commit writes every put made in this method, including the country code and
                // image URL stored earlier, synchronously in a single write.
                prefsEditor.commit();

                // The header at position 0 is removed and re-added so it shows the new name and
                // image. A "null" image is passed as an empty string.
                drawerView.removeView(0);
                drawerView.addView(0, new DrawerHeader(this, nameText.getText().toString(), imageUrl.equalsIgnoreCase("null") ? "" : imageUrl, this));
                dismissProgress();
                return;
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (jsonNamedRef.getName() != null && jsonNamedRef.getName().equalsIgnoreCase(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
            dismissProgress();
            openMaintenance();
            return;
        }

        dismissProgress();
        showSnackbar(userImageView, getString(R.string.default_error_message));
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // register throws if this subscriber is already registered; the Throwable is swallowed
            // so a repeated registration cannot crash the activity.
            EventBus.getDefault().register(this);
        } catch (Throwable ignore) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // After unregistering, events posted while the activity is stopped are not delivered here,
        // so a job finishing then does not update these views.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateEmailWebJobCompletedEvent(EmailUpdateEvent emailUpdateEvent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateProfilePictureCompletedEvent(CodeName codeName) {
        // On success it waits 2000 ms on the main looper, then dismisses the progress and
        // refetches; the refetch shows progress again until its own event arrives. Any other name,
        // including null, dismisses the progress and shows a failure snackbar.
        if (codeName.getName() != null && codeName.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                public void run() {
                    dismissProgress();
                    fetchProfileData();
                }
            }, 2000);
        } else { 
            dismissProgress();
            String errorMessage = "profile picture update failed";
            showSnackbar(userImageView, errorMessage);
        }


    }
    @Override
    public void onNotificationReceived() {

        // The notification count is the number of pieces left after splitting the stored string on
        // "\n \n". For example, "a\n \nb" gives 2, and an empty string gives 0.
        String notification_json = prefs.getString("in_app_notifications", "");
        int tempNotificationCount = 0;
        if (notification_json.length() > 0) {
            String[] separatedNotification = notification_json.split("\n \n");
            tempNotificationCount = separatedNotification.length;
        }

        if (drawerView != null) {
            // The notification row at its fixed drawer position is removed and re-added with the
            // new count, so the drawer shows the updated number.
            drawerView.removeView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, tempNotificationCount));
        }

    }
}
