/*
 * Lets the user narrow a channelling search by doctor, hospital, specialty and date, then opens
 * EChannellingSearchResultsActivity with those choices. Doctor, hospital and specialty are chosen
 * in EChannellingUpdateWithListActivity, started with request codes 40, 41 and 42 and answered in
 * onActivityResult. The date comes from a DatePickerDialog whose onDateSet formats it. Each change
 * calls updateSearchButtonState, which enables the search button once at least one criterion is
 * set. The activity also hosts a right-side drawer, camera and gallery picking behind runtime
 * permission checks, and EventBus subscribers that are live only between onStart and onStop.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.api.ProfileFetcher;
import com.zenvinix.mobile.podibusiness.custom.CustomFontButton;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.data.CodeName;
import com.zenvinix.mobile.podibusiness.data.EmailUpdateEvent;
import com.zenvinix.mobile.podibusiness.data.JsonNamedRef;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.dialogs.EnterPasswordDialogFragment;
import com.zenvinix.mobile.podibusiness.dialogs.ImageSourceBottomSheet;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.interfaces.PrimaryActionListener;
import com.zenvinix.mobile.podibusiness.interfaces.SecondaryActionListener;
import com.zenvinix.mobile.podibusiness.model.Credentials;
import com.zenvinix.mobile.podibusiness.model.Doctor;
import com.zenvinix.mobile.podibusiness.model.Hospital;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.PermissionUtils;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Each implemented listener's callback below routes into the selection, drawer, image-picking or
 * password handling of this screen.
 */
public class EChannellingAdvancedSearchActivity extends BaseActivity
        implements DrawerMenuFragment.DrawerMenuListener, ImageSourceBottomSheet
        .OnImageSourceSelectedListener,
        BaseActivity.DrawerListener,
        EnterPasswordDialogFragment.PasswordDialogListener,
        DatePickerDialog.OnDateSetListener {

    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerMenuFragment;
    private ImageView anchorImage;
    private LinearLayout anchorLayout;
    private RelativeLayout hospitalSelector;
    private RelativeLayout doctorSelector;
    private CustomFontTextView hospitalText;
    private CustomFontTextView doctorText;
    private AlertDialog alertDialog;
    private AlertDialog.Builder dialogBuilder;
    /**
     * A null doctor, hospital or specialty means "any"; onActivityResult sets these back to null
     * when the list screen returns an item named "Any".
     */
    private Doctor doctor;
    private Hospital hospital;
    private Credentials specialty;
    /**
     * An empty string means no date was chosen; updateSearchButtonState and the search intent both
     * rely on that empty value rather than null.
     */
    private String selectedDate = "";
    private RadioButton emailRadio;
    private LinearLayout emailAnchorLayout;
    /**
     * Set to true only while the email update result is being applied and back to false at the end
     * of that block.
     */
    private Boolean updatingEmail;
    /**
     * Holds 1 after a successful email update event and 0 after a failed one.
     */
    private int emailVerified;

    /**
     * Holds 1 for camera and 2 for gallery; pickCamera and pickGallery set it before
     * requestImagePermissions reads it to choose a branch.
     */
    private int imageSource;

    /**
     * Starts the system capture activity with request code 1; onActivityResult here has no branch
     * for that code, so such a result only reaches the base class and the drawer and keyboard
     * cleanup.
     */
    private void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, 1);
    }

    /**
     * The camera branch needs storage and camera permissions and requests them with code 4. The
     * gallery branch needs storage only and uses code 5. When permissions are already held, the
     * camera or gallery opens at once. On a grant, onRequestPermissionsResult calls this method
     * again, and the second pass finds the permissions and opens the source.
     */
    private void requestImagePermissions() {
        if (imageSource == 1) {
            String PERMISSIONS_CAMERA_ASSIST = "android.permission.CAMERA";
            String[] PERMISSIONS = {"android.permission.WRITE_EXTERNAL_STORAGE",

                    PERMISSIONS_CAMERA_ASSIST
            };
            // The SDK check comes second, so on devices below M the missing-permission branch is
            // skipped and the camera opens directly.
            if (!PermissionUtils.hasPermissions(this,
                    PERMISSIONS) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // A rationale flag for either permission means the user declined before, so the
                // app's own settings dialog is shown instead of a new system request.
                if (shouldShowRequestPermissionRationale(Manifest.permission
                        .CAMERA) || shouldShowRequestPermissionRationale(Manifest.permission
                        .WRITE_EXTERNAL_STORAGE)) {
                    //the request was denied before: show user dialog
                    shouldShowRequestPermissionRationale(Manifest.permission
                            .CAMERA);
                    shouldShowRequestPermissionRationale(Manifest.permission
                            .WRITE_EXTERNAL_STORAGE);
                    // In showPermissionDialog the positive button calls onSecondary, so "go to
                    // settings" lands in onSecondary here, while cancel reaches the empty
                    // onPrimary.
                    showPermissionDialog(this,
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
                } else {
                    // Code 4 is matched by case 4 in onRequestPermissionsResult.
                    PermissionUtils.requestPermissions(this, PERMISSIONS, 4);
                }
            } else {
                openCamera();
            }
        } else {
            String PERMISSION_WRITE_ASSIST = "android.permission.WRITE_EXTERNAL_STORAGE";
            if (!PermissionUtils.hasPermission(this,
                    PERMISSION_WRITE_ASSIST) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String[] PERMISSIONS = {
                        PERMISSION_WRITE_ASSIST
                };
                // The order is the reverse of the camera branch: with no rationale the system
                // request with code 5 is made directly, and only otherwise is the settings dialog
                // shown.
                if (!shouldShowRequestPermissionRationale(Manifest.permission
                        .WRITE_EXTERNAL_STORAGE)) {
                    PermissionUtils.requestPermissions(this, PERMISSIONS, 5);
                } else {
                    showPermissionDialog(this,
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
            } else {
                openGallery();
            }
        }
    }

    /**
     * The button is disabled only when all four criteria are empty. For example, picking just a
     * date makes selectedDate non-empty, which enables it even though doctor, hospital and
     * specialty stay null.
     */
    private void updateSearchButtonState() {
        if (doctor == null && hospital == null && specialty == null && selectedDate
                .equalsIgnoreCase("")) {
            searchButton.setEnabled(false);
            searchButton.setBackground(ContextCompat.getDrawable(this, R.drawable
                    .inactive_round_button_blue));
        } else {
            searchButton.setEnabled(true);
            searchButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
        }
    }

    /**
     * Asks for any image type through a chooser, with request code 2.
     */
    private void openGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select File"), 2);
    }

    /**
     * Both branches add the transaction to the back stack, and they differ only in the entry name,
     * which is the title or null. An exception from commit, such as committing after the state is
     * saved, is printed and swallowed, so the fragment just does not appear.
     */
    private void showFragment(Fragment fragment, int resourceId, boolean addToBackStack, String
            title) {
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(resourceId, fragment);
            if (addToBackStack) {
                fragmentTransaction.addToBackStack(title);
            } else {
                fragmentTransaction.addToBackStack(null);
            }
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Offline, the progress indicator is dismissed and a snackbar is shown. Online, the job is
     * queued and progress is shown; the event subscribers below call dismissProgress when a result
     * arrives.
     */
    private void loadProfile() {
        if (isNetworkConnected()) {
            requestManager.addJobInBackground(new ProfileFetcher());
            showProgress();
        } else {
            dismissProgress();
            showSnackbar(anchorImage, getString(R.string.no_internet_connetion));

        }
    }

    /**
     * imageSource must be set before the permission check, because requestImagePermissions
     * branches on it.
     */
    public void pickCamera() {
        imageSource = 1;
        requestImagePermissions();
    }

    /**
     * Hides the keyboard first, then shows progress when online, or a no-connection snackbar
     * anchored on anchorLayout.
     */
    @Override
    public void onPasswordSubmitted(String password, Boolean fromForgotPassword) {
        hideKeyboardFor(this);
        if (isNetworkConnected()) {
            showProgress();
        } else {
            showSnackbar(anchorLayout, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Closes the drawer from the right edge, the same side onMenuClicked opens; the null check
     * covers calls made before onCreate has found the layout.
     */
    public void closeNavigationDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        }
    }

    /**
     * Same pattern as pickCamera, with the value 2 selecting the gallery branch.
     */
    public void pickGallery() {
        imageSource = 2;
        requestImagePermissions();
    }

    /**
     * Builds a non-cancelable dialog, so the user must press a button. The positive button calls
     * listener.onSecondary, and the negative button calls listener.onPrimary after cancelling. The
     * title is skipped when null. The builder and dialog are kept in fields, which replaces any
     * earlier ones.
     */
    protected void showPermissionDialog(Context context,
                                        String title,
                                        String message,
                                        String positiveButtonTitle,
                                        final PrimaryActionListener listener) {

        dialogBuilder = new AlertDialog.Builder(context);

        if (title != null) {
            dialogBuilder.setTitle(title);
        }
        dialogBuilder.setMessage(message);
        dialogBuilder.setCancelable(false);

        dialogBuilder.setPositiveButton(positiveButtonTitle, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                listener.onSecondary();
                dialog.cancel();
            }
        });

        dialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                listener.onPrimary();
            }
        });

        alertDialog = dialogBuilder.create();
        alertDialog.show();
    }    @Override
    public void onBackClicked() {
        // Closes the screen without setting a result.
        finish();
    }

    @Override
    public void closeDrawer(boolean animate) {

    }    @Override
    public void onMenuClicked() {
        // Opens the drawer from the right; drawerLayout is assumed to be set, because this
        // callback follows setDrawerListener in onCreate.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onGallerySelected() {
        // The image source sheet's gallery choice goes through the same permission path as
        // pickGallery.
        pickGallery();
    }

    @Override
    public void onCameraSelected() {
        pickCamera();
    }

    @Override
    public void onCancel(Boolean fromForgotPassword) {
        // Cancelling the password dialog puts the email radio back to checked.
        emailRadio.setChecked(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The three request-code blocks are independent ifs. Each needs RESULT_OK, a non-null
        // intent and a non-null "VALUE" extra, so a cancelled pick leaves the current selection
        // untouched.
        if (requestCode == 40 && resultCode == RESULT_OK && intent != null && intent.getExtras().getSerializable
                ("VALUE") != null) {
            Doctor doctor = (Doctor) intent.getExtras().getSerializable("VALUE");
            // A returned doctor titled "Any" clears the selection. Otherwise the label is title,
            // first and last name joined by spaces; for example "Dr", "A" and "B" give "Dr A B".
            if (!doctor.getTitle().equals
                    ("Any")) {
                this.doctor = doctor;
                doctorText.setText(this.doctor.getTitle() + " " + this.doctor.getFirstName() + " " + this
                        .doctor.getLastName());
            } else {
                this.doctor = null;
                doctorText.setText("");
            }
            Log.d(BaseActivity.TAG, "REQUEST_ACTIVITY_UPDATE_DOCTOR: " + doctor.getTitle());
            updateSearchButtonState();
        }
        if (requestCode == 41 && resultCode == RESULT_OK && intent != null &&
                intent.getExtras().getSerializable
                        ("VALUE") != null) {
            Hospital hospital = (Hospital) intent.getExtras().getSerializable("VALUE");
            // A hospital named "Any" clears the hospital and its label, and any other name is
            // stored and shown.
            if (!hospital.getName().equals
                    ("Any")) {
                this.hospital = hospital;
                hospitalText.setText(this.hospital.getName());
            } else {
                this.hospital = null;
                hospitalText.setText("");
            }
            Log.d(TAG, "REQUEST_ACTIVITY_UPDATE_HOSPITAL: " + hospital.getName());
            updateSearchButtonState();
        }

        if (requestCode == 42 && resultCode == RESULT_OK && intent != null &&
                intent.getExtras().getSerializable
                ("VALUE") != null) {
            Credentials specialty = (Credentials) intent.getExtras().getSerializable("VALUE");
            // The specialty's label and its "Any" test both use getPassword on the returned
            // Credentials.
            if (!specialty.getPassword().equals
                    ("Any")) {
                this.specialty = specialty;
                specialtyText.setText(this.specialty.getPassword());
            } else {
                this.specialty = null;
                specialtyText.setText("");
            }
            Log.d(TAG, "REQUEST_ACTIVITY_UPDATE_SPECIALTY: " + specialty.getPassword());
            updateSearchButtonState();
        }

        // Runs after every result, including codes 1 and 2 and cancelled picks, so the drawer is
        // closed and the keyboard hidden whenever this screen resumes from another activity.
        closeNavigationDrawer();
        hideKeyboardFor(this);
    }

    @Override
    public void onBackPressed() {
        // Finishes rather than using the default back handling, so an open drawer is not closed
        // first.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are looked up before their click listeners are set. updateSearchButtonState runs
        // last, once searchButton exists and the intent extras have been applied.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_search);
        drawerView = (PlaceHolderView) findViewById(R.id.drawerView);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        doctorSelector = (RelativeLayout) findViewById(R.id.llDoctorSelector);
        doctorText = (CustomFontTextView) findViewById(R.id.tvDoctor);
        searchButton = (CustomFontButton) findViewById(R.id.btnSubmit);

        // Passes the drawer list and layout to BaseActivity and registers this activity for its
        // drawer callbacks.
        setupDrawer(drawerView, drawerLayout);
        setDrawerListener(this);

        doctorSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(EChannellingAdvancedSearchActivity
                        .this,
                        EChannellingUpdateWithListActivity.class);
                // The request code is sent both as an extra and as the result code, and the same
                // value selects the matching branch in onActivityResult.
                intent.putExtra("REQUEST_CODE", 40);
                startActivityForResult(intent, 40);
            }
        });


        hospitalSelector = (RelativeLayout) findViewById(R.id.llHospitalSelector);
        hospitalText = (CustomFontTextView) findViewById(R.id.tvHospital);

        hospitalSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(EChannellingAdvancedSearchActivity
                        .this,
                        EChannellingUpdateWithListActivity.class);
                intent.putExtra("REQUEST_CODE", 41);
                startActivityForResult(intent, 41);
            }
        });

        dateSelector = (RelativeLayout) findViewById(R.id.rlDateSelector);
        dateText = (CustomFontTextView) findViewById(R.id.tvDate);

        dateSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens on today, and setMinDate with that same calendar blocks earlier
                // days. The chosen date comes back through onDateSet on this activity.
                final Calendar calendar = Calendar.getInstance();
                DatePickerDialog dpd = DatePickerDialog.newInstance(
                        EChannellingAdvancedSearchActivity.this,
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)
                );

                dpd.setLocale(Locale.ENGLISH);
                dpd.setCancelText("Cancel");
                dpd.setAccentColor(getResources().getColor(R.color.color_blue));
                dpd.setMinDate(calendar);

                dpd.show(getSupportFragmentManager(), "Datepickerdialog");
            }
        });


        specialtySelector = (RelativeLayout) findViewById(R.id.rlSpecialtySelector);
        specialtyText = (CustomFontTextView) findViewById(R.id.tvSpecialty);

        specialtySelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(EChannellingAdvancedSearchActivity
                        .this,
                        EChannellingUpdateWithListActivity.class);
                intent.putExtra("REQUEST_CODE", 42);
                startActivityForResult(intent, 42);
            }
        });

        setDrawerListener(this);
        // Both branches of showFragment add to the back stack, so even with addToBackStack false
        // the drawer menu transaction gets an unnamed entry.
        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false);
        showFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
        // Restores criteria passed in under the same keys the search button sends, so a search can
        // be reopened with its earlier choices shown.
        if (getIntent().getExtras() != null) {
            if (getIntent().hasExtra("DOCTOR") && getIntent().getExtras().getSerializable("DOCTOR") !=
                    null) {
                doctor = (Doctor) getIntent().getExtras().getSerializable("DOCTOR");
                doctorText.setText(doctor.getTitle() + " " + doctor.getFirstName() + " " + doctor.getLastName());
            }
            if (getIntent().hasExtra("HOSPITAL") && getIntent().getExtras().getSerializable("HOSPITAL") !=
                    null) {
                hospital = (Hospital) getIntent().getExtras().getSerializable("HOSPITAL");
                hospitalText.setText(hospital.getName());
            }
            if (getIntent().hasExtra("SPECIALTY") && getIntent().getExtras().getSerializable("SPECIALTY") !=
                    null) {
                specialty = (Credentials) getIntent().getExtras().getSerializable("SPECIALTY");
                specialtyText.setText(specialty.getPassword());
            }
            if (getIntent().hasExtra("DATE") && getIntent().getExtras().getSerializable("DATE") !=
                    null) {
                selectedDate = getIntent().getExtras().getString("DATE");
                dateText.setText(selectedDate);
            }

        }

        // Unselected criteria are sent as null and an unset date as the empty string, so the
        // results screen receives all four keys every time.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(EChannellingAdvancedSearchActivity
                        .this,
                        EChannellingSearchResultsActivity.class);
                intent.putExtra("DOCTOR", doctor);
                intent.putExtra("HOSPITAL", hospital);
                intent.putExtra("SPECIALTY", specialty);
                intent.putExtra("DATE", selectedDate);
                startActivity(intent);
            }
        });

        // Called after the extras are restored, so criteria passed in from outside enable the
        // button at once.
        updateSearchButtonState();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
            grantResults) {
        // Only codes 4 and 5 have cases. Both check only grantResults[0], which for code 4 is the
        // storage permission because it is first in the requested array. On a grant,
        // requestImagePermissions runs again and checks every permission itself.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        String messageTitle;
        String messageBody;
        String positiveButton;
        String negativeButton;
        // Only codes 4 and 5 are handled. Any other code does nothing beyond the base class
        // call.
        switch (requestCode) {
            case 4:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestImagePermissions();
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // When the denial leaves no rationale to show, for example after "don't
                        // ask again", a dialog pointing to the settings is offered. When a
                        // rationale would still show, the denial passes with no message.
                        boolean showRationale = shouldShowRequestPermissionRationale(permissions[0]);
                        if (!showRationale) {
                            messageTitle = getString(R.string.permission_required);
                            messageBody = getString(R.string.camera_permissions);
                            positiveButton = getString(R.string.go_to_settings);
                            negativeButton = getString(R.string.cancel);
                            showErrorDialog(this, messageTitle, messageBody,
                                    positiveButton,
                                    negativeButton,
                                    new SecondaryActionListener() {
                                        @Override
                                        public void onPrimary() {
                                            // The primary button opens the app settings.
                                            openAppSettings(19);
                                        }

                                        @Override
                                        public void onSecondary() {
                                        }
                                    }, Boolean.FALSE);
                        }
                    }
                }
                break;
            case 5:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestImagePermissions();
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        boolean showRationale = shouldShowRequestPermissionRationale(permissions[0]);
                        // Same handling as case 4, but the message is about gallery access.
                        if (!showRationale) {
                            messageTitle = getString(R.string.permission_required);
                            messageBody = getString(R.string.allow_gallery);
                            positiveButton = getString(R.string.go_to_settings);
                            negativeButton = getString(R.string.cancel);
                            showErrorDialog(this, messageTitle, messageBody,
                                    positiveButton,
                                    negativeButton,
                                    new SecondaryActionListener() {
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
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRetrieveProfileDataWebJobCompletedEvent(JsonNamedRef response) {
        // Progress is dismissed on every path. TEMPORARILY_UNAVAILABLE also opens the maintenance
        // screen, and any other name, including null, shows the default error snackbar.
        if (response.getName() != null && response.getName().equalsIgnoreCase(PaymasterConstants
                .SUCCESS)) {
            dismissProgress();
        } else if (response.getName() != null && response.getName().equalsIgnoreCase
                (PaymasterConstants.TEMPORARILY_UNAVAILABLE))

        {
            dismissProgress();
            openMaintenance();
        } else {
            dismissProgress();
            showSnackbar(anchorImage, getString(R.string.default_error_message));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Any failure while registering, such as a second registration of this instance, is
            // ignored so that onStart cannot crash.
            EventBus.getDefault().register(this);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart, so the subscribers receive events only while the
        // screen is started.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateEmailWebJobCompletedEvent(final EmailUpdateEvent event) {
        // The subscriber already runs on the main thread, so runOnUiThread executes the body
        // straight away.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updatingEmail = true;
                if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(PaymasterConstants
                        .SUCCESS)) {
                    dismissProgress();
                    emailVerified = 1;
                    emailRadio.setChecked(true);
                    // A successful email update is followed by a profile reload, which shows
                    // progress again until its own result event arrives.
                    loadProfile();
                } else {
                    dismissProgress();
                    emailVerified = 0;
                    emailRadio.setChecked(false);
                    showSnackbar(emailAnchorLayout, getString(R.string.default_error_message));
                }
                updatingEmail = false;
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateProfilePictureCompletedEvent(final CodeName event) {
        if (event.getName() != null && event.getName().equalsIgnoreCase(PaymasterConstants
                .SUCCESS)) {
            // On success, progress stays up for 2000 ms before being dismissed and the profile
            // reloaded. A failure dismisses progress at once and shows a fixed message.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                    loadProfile();
                }
            }, 2000);
        } else {
            dismissProgress();
            showSnackbar(anchorImage, "profile picture update failed");
        }
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // The picker's month is zero-based. The pre-increment turns it into a calendar month and
        // also updates monthOfYear, so the padding check below tests the 1-based value.
        String strmonthOfYear = "" + (++monthOfYear);
        // Single digits get a leading zero. For example, month index 2 becomes "03" and day 7
        // becomes "07", giving "07-03-" followed by the year.
        if (monthOfYear < 10) {
            strmonthOfYear = "0" + monthOfYear;
        }
        String strDayOfMonth = "" + (dayOfMonth);
        if (dayOfMonth < 10) {
            strDayOfMonth = "0" + dayOfMonth;
        }

        selectedDate = strDayOfMonth + "-" + strmonthOfYear + "-" + year;
        dateText.setText(selectedDate);
        updateSearchButtonState();
    }

    @Override
    public void onNotificationReceived() {
        Log.d(TAG, "AdvancedSearch1: ");
        int cntNotifications = 0;
        String notificationBuffer = prefs.getString("in_app_notifications", "");
        // Splitting an empty string would still give one element, so the length check keeps the
        // count at 0 when nothing is stored. Otherwise the count is the number of chunks separated
        // by "\n \n".
        if (notificationBuffer.length() > 0) {
            Log.d(TAG, "AdvancedSearch2: ");
            cntNotifications = notificationBuffer.split("\n \n").length;
        }
        if (drawerView != null) {
            Log.d(TAG, "AdvancedSearch3: ");

            // replace the notifications entry in the drawer with one showing the current count
            if (prefs.getString(PaymasterConstants.USER_ROLE, "").equalsIgnoreCase
                    (PaymasterConstants.PM_MERCHANT)) {
                Log.d(TAG, "AdvancedSearch4: ");
                drawerView.removeView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION);
                drawerView.addView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION, new
                        DrawerNotificationItem(this,
                        8, this, cntNotifications));
            } else {
                Log.d(TAG, "AdvancedSearch5: ");
                drawerView.removeView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION - 1);
                drawerView.addView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION - 1, new
                        DrawerNotificationItem(this,
                        8, this, cntNotifications));
            }
            Log.d(TAG, "AdvancedSearch6: ");
        }
    }

    /**
     * These views are assigned in onCreate; updateSearchButtonState uses searchButton, so it must
     * not run before onCreate has found the button.
     */
    private RelativeLayout dateSelector;
    private CustomFontTextView dateText;
    private CustomFontTextView specialtyText;
    private RelativeLayout specialtySelector;
    private CustomFontButton searchButton;
}
