/*
 * Lets the user attach a payment-slip image and type an amount for a loan, then queues a
 * PayInstallmentRequest job in the background. The image comes from the camera or the gallery. The
 * ImageSourceBottomSheet callbacks set requestType, and pickImageSource checks permissions before
 * it launches an activity for result. onActivityResult sends request code 17 to handleCameraResult
 * and 18 to handleGalleryResult; each sets slipPath and shows a preview. The submit button is
 * enabled only when slipPath and the amount text are both non-empty. The upload result arrives as
 * a TitleText event on EventBus, which is registered only between onStart and onStop, and is shown
 * in a dialog two seconds later.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.Manifest;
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.api.PayInstallmentRequest;
import com.zenvinix.mobile.podibusiness.custom.CustomFontButton;
import com.zenvinix.mobile.podibusiness.custom.NoCopyPaseEditText;
import com.zenvinix.mobile.podibusiness.data.TitleText;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.dialogs.ImageSourceBottomSheet;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.interfaces.PrimaryActionListener;
import com.zenvinix.mobile.podibusiness.interfaces.SecondaryActionListener;
import com.zenvinix.mobile.podibusiness.util.FilePathUtils;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.PermissionUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoanPayInstallmentActivity extends BaseActivity implements DrawerMenuFragment.DrawerMenuListener, BaseActivity.DrawerListener, ImageSourceBottomSheet.OnImageSourceSelectedListener {

  private CustomFontButton submitButton;
  private PlaceHolderView drawerView;
  private DrawerLayout drawerLayout;
  private DrawerMenuFragment drawerMenuFragment;
  private AppCompatImageView slipImageView;
  private RelativeLayout uploadSlipLayout;
  private LinearLayout slipContainer;
  private AlertDialog.Builder dialogBuilder;

  /**
   * 0 until a source is chosen. pickImageSource treats 1 as camera and any other value as gallery,
   * so it must be set before that method runs.
   */
  private int requestType = 0;
  /**
   * Starts empty, so the submit button starts disabled. It is only assigned after a preview bitmap
   * has been shown.
   */
  private String slipPath = "";
  private AlertDialog alertDialog;
  private NoCopyPaseEditText amountEditText;
  /**
   * Read from the LOAN_ID extra. It stays 0 when the activity starts without extras.
   */
  private int loanId = 0;

  private void launchCamera() {
    // Request code 17 sends the result to handleCameraResult. No output URI is supplied, so the
    // camera app returns only a small bitmap in the "data" extra.
    startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 17);
  }

  private void pickImageSource() {
    // The camera path needs both storage and camera permissions. Below API 23 there are no runtime
    // permissions, so the camera launches without a check.
    if(requestType == 1) {
      String[] perms  = { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
      if (PermissionUtils.hasPermissions(this, perms) || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        launchCamera();
      } else {
        // If no rationale is pending for either permission, the system prompt is requested with
        // code 9. Otherwise a dialog offering app settings is shown instead.
        if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) &&
                !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
          PermissionUtils.requestPermissions(this, perms, 9);
        } else {
          if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {

          }

          if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

          }

          // showPermissionDialog wires its positive button to onSecondary, so the "go to settings"
          // button opens app settings. Cancel calls the empty onPrimary and does nothing more.
          showPermissionDialog(LoanPayInstallmentActivity.this, getString(R.string.permission_required), getString(R.string.allow_both_permisions), getString(R.string.go_to_settings), new PrimaryActionListener() {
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
      // The gallery path needs only storage permission. It uses request code 10 for the system
      // prompt.
      if (PermissionUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        launchGalleryPicker();
      } else {
        String[] perms  = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
          PermissionUtils.requestPermissions(this, perms, 10);
        } else {
          showPermissionDialog(LoanPayInstallmentActivity.this, getString(R.string.permission_required), getString(R.string.allow_gallery), getString(R.string.go_to_settings), new PrimaryActionListener() {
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

  private void updateSubmitButtonState() {
    // Both inputs are required. For example, an amount of "500" with no slip leaves the button
    // disabled. This runs on create, after each image result, and on every change to the amount
    // text.
    if (slipPath.length() > 0 && amountEditText.getText().length() > 0) {
      submitButton.setEnabled(true);
      submitButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
    } else {
      submitButton.setEnabled(false);
      submitButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
    }
  }

  private void launchGalleryPicker() {
    Intent intent = new Intent();
    intent.setType("image/*");
    intent.setAction(Intent.ACTION_GET_CONTENT);
    // Request code 18 sends the chosen content URI to handleGalleryResult.
    startActivityForResult(Intent.createChooser(intent, "Select File"), 18);
  }

  private void submitPayment(String slipPath, int loanId, String amount) {
    // The amount is passed as the raw field text. Progress is dismissed later, in the TitleText
    // event handler, not here.
    if (isNetworkConnected()) {
      showProgress();
      requestManager.addJobInBackground(new PayInstallmentRequest(slipPath, loanId, amount));
    } else {
      showSnackbar(slipContainer, getString(R.string.no_internet_connetion));
    }
  }

  private void handleCameraResult(Intent data) {
    String encodedImage = "";
    Uri uri = null;
    // Expects the result intent to carry extras with a bitmap under "data". The JPEG is compressed
    // at quality 90 and the same bytes are written to disk.
    Bitmap bitmap=(Bitmap)data.getExtras().get("data");
    ByteArrayOutputStream stream=new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.JPEG,90,stream);
    // The file name is the current time in milliseconds, in the app's external files folder. On a write
    // error nothing changes, and slipPath keeps its previous value.
    File file = new File(getExternalFilesDir(null).getPath(), System.currentTimeMillis() + ".jpg");
    byte[] imageBytes = stream.toByteArray();
    encodedImage = Base64.encodeToString(imageBytes, 0);
    try {
      file.createNewFile();
      FileOutputStream fo = new FileOutputStream(file);
      fo.write(stream.toByteArray());
      fo.close();
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      return;
    } catch (IOException e) {
      e.printStackTrace();
      return;
    }
    uri = Uri.fromFile(file);
    slipContainer.setVisibility(View.VISIBLE);
    slipImageView.setImageBitmap(bitmap);
    // slipPath holds the file-system path of the saved JPEG, taken from the file URI, not a
    // content URI.
    slipPath = Uri.parse(uri.getPath()).toString();
    updateSubmitButtonState();
  }

  private void handleGalleryResult(Intent data) {

    Uri returnUri = data.getData();
    // Resolves the content URI to a file path. A null result returns before the preview or
    // slipPath are touched.
    String absolutePath = FilePathUtils.getPath(this, returnUri);
    if (absolutePath == null) {
      return;
    }
    File file = new File(absolutePath);
    Uri uri = Uri.fromFile(file);
    String encodedImage = "";
    String mediaPath = uri.getPath();

    int scale = 1;
    BitmapFactory.Options options = new BitmapFactory.Options();
    // Read the dimensions first to pick a power-of-two sample size
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(absolutePath, options);
    // Keeps doubling scale while one more halving would leave both sides at 200 px or more. For
    // 1600x1200: scale becomes 2 (800x600), then 4 (400x300), then stops because 1200/4/2 = 150.
    // The bitmap decodes at 400x300.
    while (options.outWidth / scale / 2 >= 200
            && options.outHeight / scale / 2 >= 200) {
      scale *= 2;
    }
    options.inSampleSize = scale;
    options.inJustDecodeBounds = false;
    // decodeFile returns null for an unreadable or non-image file. In that case the method ends
    // with nothing changed.
    Bitmap bmp = BitmapFactory.decodeFile(absolutePath, options);
    if (bmp == null) {
      return;
    }

    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    // The quality-70 JPEG of the downsampled bitmap is used only to measure size against the limit
    // below.
    bmp.compress(Bitmap.CompressFormat.JPEG, 70, stream);
    byte[] byteArray = stream.toByteArray();
    long imageSize = byteArray.length;
    encodedImage = Base64.encodeToString(byteArray, 0);
    // Saves a copy of the downsampled bitmap into the device's shared image collection, whichever
    // way the size check below goes.
    MediaStore.Images.Media.insertImage(getContentResolver(), bmp, "r2x", null);
    // Accepts only when the compressed JPEG is at most 40960 bytes. A larger image hides the
    // preview, shows a snackbar and leaves slipPath as it was.
    if (imageSize <= 40960L) {
      slipContainer.setVisibility(View.VISIBLE);
      slipImageView.setImageBitmap(bmp);
      // Stores the path of the original picked file, not the downsampled copy, so the job is given
      // the full-size file.
      slipPath = Uri.parse(uri.getPath()).toString();
    }
    else {
      slipContainer.setVisibility(View.GONE);
      showSnackbar(slipContainer, "Oops, Image Size more than 4MB");
    }

    // Runs on both branches, so the button state always matches slipPath after a pick.
    updateSubmitButtonState();
  }

  /**
   * Both branches add the transaction to the back stack; isAddToBackStack only decides whether
   * nextStack is used as the entry name. Any exception from the transaction is printed and
   * swallowed.
   */
  private void replaceFragment(Fragment fragment, int contentLayoutId, boolean isAddToBackStack, String nextStack) {
    try {
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      transaction.replace(contentLayoutId, fragment);
      if (isAddToBackStack) {
        transaction.addToBackStack(nextStack);
      } else {
        transaction.addToBackStack(null);
      }
      transaction.commit();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * requestType must be set before pickImageSource, which branches on it.
   */
  public void requestCameraImage() {
    requestType = 1;
    pickImageSource();
  }

  public void requestGalleryImage() {
    requestType = 2;
    pickImageSource();
  }

  /**
   * Each call replaces alertDialog. The positive button runs the listener before cancelling; the
   * negative button cancels first.
   */
  protected void showPermissionDialog(Context context, String title, String message, String posMessage, final PrimaryActionListener listener) {
    // The builder is kept in a field and replaced on each call.
    dialogBuilder = new AlertDialog.Builder(context);
    if (title != null) {
      dialogBuilder.setTitle(title);
    }
    dialogBuilder.setMessage(message);
    // Not cancellable, so only the two buttons dismiss the dialog.
    dialogBuilder.setCancelable(false);
    dialogBuilder.setPositiveButton(posMessage,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                listener.onSecondary();
                dialog.cancel();
              }
            });
    dialogBuilder.setNegativeButton(getString(R.string.cancel),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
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

  @Override
  public void closeDrawer(boolean animate) {

  }

  @Override
  public void onMenuClicked() {
    // The drawer opens from the right edge.
    drawerLayout.openDrawer(Gravity.RIGHT);
  }

  @Override
  public void onGallerySelected() {
    requestGalleryImage();
  }

  @Override
  public void onCameraSelected() {
    requestCameraImage();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Cancelled or failed results are ignored, so any earlier slip and preview stay in place.
    if (requestCode == 17) {
      if (resultCode == RESULT_OK) {
        handleCameraResult(data);
      }
    } else if (requestCode == 18) {
      if (resultCode == RESULT_OK) {
        handleGalleryResult(data);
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
    setContentView(R.layout.activity_loan_pay_installment);

    submitButton = (CustomFontButton) findViewById(R.id.btnSubmit);
    uploadSlipLayout = (RelativeLayout) findViewById(R.id.rlUploadPaymentSlip);
    slipContainer = (LinearLayout) findViewById(R.id.llIVPaymentSlip);
    slipImageView = (AppCompatImageView) findViewById(R.id.ivPaymentSlip);
    amountEditText = (NoCopyPaseEditText) findViewById(R.id.etAmount);
    // getInt returns 0 when LOAN_ID is absent from the extras.
    if (getIntent().getExtras() != null) {
      loanId = getIntent().getExtras().getInt("LOAN_ID");
    }
    // Runs before any listener is attached, so the button starts disabled.
    updateSubmitButtonState();
    uploadSlipLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Offers both sources. The choice comes back through onCameraSelected or
        // onGallerySelected.
        ImageSourceBottomSheet.newInstance(true, true).show(getSupportFragmentManager(), "show_image_capture_fragment");
      }
    });
    drawerView = (PlaceHolderView) findViewById(R.id.drawerView);
    drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
    drawerMenuFragment = DrawerMenuFragment.newInstance(true, false);
    // With false, replaceFragment still adds the transaction to the back stack, only without a
    // name.
    replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
    setupDrawer(drawerView, drawerLayout);
    hideKeyboardFor(LoanPayInstallmentActivity.this);
    submitButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        String eligibilityInfo = prefs.getString(PaymasterConstants.USER_CARD_DETAILS, null);
        submitPayment(slipPath, loanId, amountEditText.getText().toString());
      }
    });

    // Only onTextChanged matters; it re-checks the button after every edit.
    amountEditText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

      }

      @Override
      public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        updateSubmitButtonState();
      }

      @Override
      public void afterTextChanged(Editable editable) {

      }
    });

  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onLoanPaymentSlipUploadWebJobCompletedEvent(final TitleText titleText) {

    // The handler is already on the main thread. postDelayed adds a 2000 ms wait before progress
    // is dismissed and the result is shown.
    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
      @Override
      public void run() {

        dismissProgress();
        // Success is a case-insensitive match of the label. On failure, the value field is the
        // error text, and the default message is used when that text is null or empty.
        if (titleText.getLabel() != null && titleText.getLabel().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
          showWarningDialog(LoanPayInstallmentActivity.this, "",
                  getResources().getString(R.string.loan_installment_slip_uploaded_successfully),
                  getResources().getString(R.string.ok), null,
                  false, new SecondaryActionListener() {
                    @Override
                    public void onPrimary() {
                      // RESULT_OK is set and the screen closed only after the user confirms the
                      // success dialog.
                      setResult(RESULT_OK);
                      finish();
                    }

                    @Override
                    public void onSecondary() {

                    }
                  });
        } else {
          if (titleText.getValue() != null && titleText.getValue().length() > 0) {
            showErrorDialog(LoanPayInstallmentActivity.this, null, titleText.getValue(), "Ok", null, null, false);
          } else {
            showErrorDialog(LoanPayInstallmentActivity.this, null, getString(R.string.default_error_message), "Ok", null, null, false);
          }
        }

      }
    }, 2000);
  }

  @Override
  public void onStart() {
    super.onStart();
    try {
      // Any Throwable from register, such as registering the same object twice, is swallowed.
      EventBus.getDefault().register(this);
    } catch (Throwable t) {
      // registration failures are ignored
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    // Because of this, events posted while the screen is stopped are not delivered to it.
    EventBus.getDefault().unregister(this);
  }

  @Override
  public void onNotificationReceived() {
    // Counts entries separated by "\n \n". For example, "a\n \nb" gives 2. The length check makes
    // an empty string give 0 rather than the 1 that split would return.
    String notifications = prefs.getString("in_app_notifications", "");
    int notSize = 0;
    if (notifications.length() > 0) {
      notSize = notifications.split("\n \n").length;
    }

    if (drawerView != null) {
      // Always uses position PaymasterConstants.DRAWER_NOTIFICATION_POSITION. The guide screen uses N - 1 when the
      // leaderboard flag is off.
      drawerView.removeView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION);
      // Replaces the item at that position with a new one that carries the updated count.
      drawerView.addView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, notSize));
    }
  }
}
