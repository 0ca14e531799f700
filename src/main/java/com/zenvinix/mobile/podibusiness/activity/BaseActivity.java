/*
 * Base screen behaviour shared by the app's activities: it builds the side navigation drawer and
 * turns each drawer click into a screen launch, runs an inactivity timeout that sends the user
 * back to SplashActivity, and offers progress spinners, full-screen dialogs and keyboard helpers.
 * onCreate must run first, because it creates the progress dialogs, takes the application's job
 * queue and opens the shared preferences that almost every other method reads. setupDrawer adds
 * rows that call this object back through the DrawerCallBack methods, and those methods close the
 * drawer through the optional DrawerListener. Several methods share mutable state: the single
 * dialog field holds the most recent full-screen dialog, and selectedPhoneNumber carries a tapped
 * bank number from showContactBankDialog to onRequestPermissionsResult.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.birbit.android.jobqueue.JobManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.google.android.material.snackbar.Snackbar;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.podibusiness.PayMasterApplication;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.adapter.ContactNumberAdapter;
import com.zenvinix.mobile.podibusiness.api.RefreshOAuthTokenWebJob;
import com.zenvinix.mobile.podibusiness.api.SignOutRequest;
import com.zenvinix.mobile.podibusiness.interfaces.PrimaryActionListener;
import com.zenvinix.mobile.podibusiness.interfaces.SecondaryActionListener;
import com.zenvinix.mobile.podibusiness.custom.CustomFontButton;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.data.SignoutCompletedEvent;
import com.zenvinix.mobile.podibusiness.data.SeedHolder;
import com.zenvinix.mobile.podibusiness.drawer.DrawerHeader;
import com.zenvinix.mobile.podibusiness.drawer.DrawerItem;
import com.zenvinix.mobile.podibusiness.drawer.DrawerLogoutItem;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.listener.CardItemListener;
import com.zenvinix.mobile.podibusiness.model.OnItemClickEvent;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;

/**
 * Implements the callback interfaces of four drawer row types, so a single instance passed as the
 * callback to each row in setupDrawer receives every drawer click.
 */
public class BaseActivity extends AppCompatActivity implements DrawerItem.DrawerCallBack,
        DrawerNotificationItem.DrawerCallBack, DrawerHeader.DrawerCallBack, DrawerLogoutItem.DrawerCallBack {

    public static final String TAG = BaseActivity.class.getSimpleName();

    /**
     * Spinner dialog created in onCreate; showProgress shows it, and dismissProgress hides it
     * together with the titled dialog.
     */
    private ProgressDialog progressDialog;
    /**
     * Horizontal-bar progress dialog. No method of this class shows it; it is only dismissed,
     * through dismissTitledProgress.
     */
    private ProgressDialog titledProgressDialog;
    /**
     * Holds only the most recent dialog from showErrorDialog, showCardHelpDialog,
     * showContactBankDialog or showWarningDialog, since each one overwrites it. isDialogShowing
     * and the button listeners act on whatever it holds at that moment.
     */
    private Dialog dialog;
    /**
     * The application's shared job queue. Jobs added here run in the background, so the methods
     * that add them return before any network work is done.
     */
    public JobManager requestManager;
    protected SharedPreferences prefs;
    /**
     * A single editor that lasts as long as the activity. Sign-out clears it and commits it
     * synchronously.
     */
    protected SharedPreferences.Editor prefsEditor;
    /**
     * Stays null until setDrawerListener is called, so every drawer handler checks for null and
     * otherwise skips only the closing step.
     */
    private DrawerListener drawerListener;
    /**
     * Non-null only after createTimeoutCallbacks has run in onCreate. startTimeout and stopTimeout
     * do nothing while it is null, which turns the timeout off on the excluded screens.
     */
    public Handler mTimeoutHandler;
    public Runnable mTimeoutRunnable;
    /**
     * selectedPhoneNumber is written when a contact row is tapped and read again in
     * onRequestPermissionsResult. userRole is read once in onCreate and controls the merchant-only
     * drawer rows.
     */
    private String selectedPhoneNumber, userRole;

    /**
     * Lets the activity that owns the DrawerLayout close it. animate is true when the user stays
     * on the current screen and false when a new screen is about to cover it.
     */
    public interface DrawerListener {
        public void closeDrawer(boolean animate);
    }

    public void setDrawerListener(DrawerListener listener) {
        this.drawerListener = listener;
    }

    /**
     * EventBus handler for a finished sign-out job. It hides both progress dialogs before it calls
     * fetch on the event.
     */
    @Subscribe
    public void onSignoutWebJobCompletedEvent(SignoutCompletedEvent event) {
        dismissProgress();
        event.fetch();
        throw null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes any pending timeout runnable, so a destroyed activity never goes on to start
        // SplashActivity or finish itself.
        stopTimeout();

    }

    @Override
    protected void onStart() {
        super.onStart();
        android.content.res.Configuration configuration = getResources().getConfiguration();

        Locale locale = configuration.locale;

    }


    @Override
    protected void onRestart() {
        super.onRestart();

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // attachBaseContext runs before onCreate, so wrapping the context through the
        // application's localeHelper here means every resource lookup later in this class goes
        // through the wrapped context.
        super.attachBaseContext(PayMasterApplication.localeHelper.wrapContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialogs are created right after the content view. showProgress and dismissProgress
        // only null-check them, so calling either before this point does nothing.
        setContentView(R.layout.activity_base);
        createProgressDialog();
        createTitledProgressDialog();
        requestManager = PayMasterApplication.getInstance().getJobQueue();
        prefs = this.getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // Defaults to an empty string when no role is stored, so the PM_MERCHANT checks in
        // setupDrawer come out false and the merchant rows are left out.
        userRole = prefs.getString(PaymasterConstants.USER_ROLE, "");
        // The inactivity timeout is armed only when APP_TIMEOUT_ENABLED is stored as true and the
        // running activity is none of the listed entry, update, verification, blocked or
        // maintenance screens. Those screens keep a null handler, so onUserInteraction does
        // nothing on them.
        if (Boolean.valueOf(prefs.getBoolean(PaymasterConstants.APP_TIMEOUT_ENABLED, false))) {
            if (!(this instanceof LoginActivity || this instanceof SplashActivity || this instanceof NewUpdateActivity || this instanceof LoginWithAccountPasswordActivity
                    || this instanceof ResetPasswordActivity || this instanceof VerifyActivity || this instanceof UserBlockedActivity || this instanceof UnderMaintainaceActivity)) {
                createTimeoutCallbacks();
                // Clears any earlier post before the new one, so there is never more than one
                // countdown pending.
                stopTimeout();
                startTimeout();
            }
        }
    }

    /**
     * The Handler is created on the thread that runs onCreate, so the runnable runs on that
     * thread's looper. When it fires it calls fetchUserData, removes itself, opens SplashActivity
     * and finishes the current screen.
     */
    private void createTimeoutCallbacks() {
        mTimeoutHandler = new Handler();
        mTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                fetchUserData();
                stopTimeout();
                startActivity(new Intent(BaseActivity.this, SplashActivity.class));
                finish();
            }
        };
    }

    private void startTimeout() {
        if (mTimeoutHandler != null) {
            // The stored APP_TIMEOUT value is a postDelayed delay in milliseconds, with 20000 (20
            // seconds) used when the key is missing.
            int timeout = prefs.getInt("APP_TIMEOUT", 20000);
            mTimeoutHandler.postDelayed(mTimeoutRunnable, timeout);
        }
    }

    private void stopTimeout() {
        if (mTimeoutHandler != null) {
            mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
        }
    }

    /**
     * Each touch or key event restarts the countdown. With the default 20000 ms, an interaction at
     * second 15 moves the expiry to second 35, so the runnable fires only after 20 idle seconds.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        stopTimeout();
        startTimeout();
    }

    /**
     * Closes the drawer with animation every time, then opens ManageCardsActivity for result code
     * 66 unless that screen is already running.
     */
    @Override
    public void onManageCardsClick() {
        if (drawerListener != null) {
            drawerListener.closeDrawer(true);
        }
        if (this instanceof ManageCardsActivity) {

        } else {
            startActivityForResult(new Intent(this, ManageCardsActivity.class), 66);
        }
    }

    @Override
    public void onUserDetailsClick() {
        // The drawer handlers follow one pattern. If the running activity is already the target,
        // they only close the drawer with animation. Otherwise they close it without animation, so
        // it does not slide over the incoming screen, and then they start the target.
        if (this instanceof ProfileActivity) {
            if (drawerListener != null) {
                drawerListener.closeDrawer(true);
            }
        } else {
            if (drawerListener != null) {
                drawerListener.closeDrawer(false);
            }
            startActivity(new Intent(this, ProfileActivity.class));
        }
    }

    @Override
    public void onLeaderboardClick() {

        if (drawerListener != null) {
            drawerListener.closeDrawer(true);
        }
        // The same target is launched even when it is already the running screen, since no
        // instanceof check is made here.
        startActivityForResult(new Intent(this, LeaderboardActivity.class), 66);
    }

    @Override
    public void onGetFreePointsClick() {
        if (drawerListener != null) {
            drawerListener.closeDrawer(true);
        }
        startActivityForResult(new Intent(this, PromoAndChallengesActivity.class), 66);
    }

    @Override
    public void onDailyRewardsClick() {

        // While DailyRewardsActivity is running, tapping the row only closes the drawer. Any other
        // screen closes it without animation and opens DailyRewardsActivity for result 66.
        if (this instanceof DailyRewardsActivity) {
            if (drawerListener != null) {
                drawerListener.closeDrawer(true);
            }
        } else {
            if (drawerListener != null) {
                drawerListener.closeDrawer(false);
            }
            startActivityForResult(new Intent(this, DailyRewardsActivity.class), 66);
        }
    }

    /**
     * Opens the fullest of the three history screens (the same list, with a search by reference).
     */
    @Override
    public void onHistoryClick() {
        // Uses the same already-here check as onDailyRewardsClick, for
        // MerchantHistoryMainActivity.
        if (this instanceof MerchantHistoryMainActivity) {
            if (drawerListener != null) {
                drawerListener.closeDrawer(true);
            }
        } else {
            if (drawerListener != null) {
                drawerListener.closeDrawer(false);
            }
            startActivityForResult(new Intent(this, MerchantHistoryMainActivity.class), 66);
        }
    }

    @Override
    public void onLoanClick() {
        if (drawerListener != null) {
            drawerListener.closeDrawer(true);
        }
        // FIRST_TIME_LOAN defaults to false, so with no stored value the user goes to
        // AllLoansActivity with CLEAR_TOP for result 66. Only a stored true sends them to
        // ApplyForNewLoanActivity, which is started without a request code.
        if (!prefs.getBoolean(PaymasterConstants.FIRST_TIME_LOAN, false)) {
            Intent intent = new Intent(this, AllLoansActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, 66);
        } else {
            startActivity(new Intent(this, ApplyForNewLoanActivity.class));
        }

    }

    @Override
    public void onEarningsClick() {
        // This branch does not close the drawer before starting InfluencerEarningsActivity, unlike
        // onDailyRewardsClick. The same holds for the handlers below that use startActivity.
        if (this instanceof InfluencerEarningsActivity) {
            if (drawerListener != null) {
                drawerListener.closeDrawer(true);
            }
        } else {
            startActivity(new Intent(this, InfluencerEarningsActivity.class));
        }
    }

    @Override
    public void onSalesHistoryClick() {
        if (this instanceof MerchantHistoryDetailedActivity) {
            if (drawerListener != null) {
                drawerListener.closeDrawer(true);
            }
        } else {
            startActivity(new Intent(this, MerchantHistoryDetailedActivity.class));
        }
    }

    @Override
    public void onMerchantUserManagementClick() {
        if (this instanceof MerchantManageUsersActivity) {
            if (drawerListener != null) {
                drawerListener.closeDrawer(true);
            }
        } else {
            startActivity(new Intent(this, MerchantManageUsersActivity.class));
        }
    }

    @Override
    public void onTopupClick() {
        if (this instanceof TopupOptionsActivity) {
            if (drawerListener != null) {
                drawerListener.closeDrawer(true);
            }
        } else {
            startActivity(new Intent(this, TopupOptionsActivity.class));
        }
    }

    @Override
    public void onFriendsClick() {
        if (drawerListener != null) {
            drawerListener.closeDrawer(true);
        }
        // ValidationUtils.canAccessFriends also decides in setupDrawer whether the friends row
        // exists. Here it gates the launch, and the running FriendsActivity is not started again.
        if (ValidationUtils.canAccessFriends(prefs)) {
            if (this instanceof FriendsActivity) {
                return;
            }
            startActivityForResult(new Intent(this, FriendsActivity.class), 66);
        } else {
            prefs.getString(PaymasterConstants.USER_MOBILE_NUMBER, "");
        }
    }

    @Override
    public void onButtonTwoClick() {
        if (this instanceof UpdateLanguageActivity) {
            if (drawerListener != null) {
                drawerListener.closeDrawer(true);
            }
        } else {
            startActivity(new Intent(this, UpdateLanguageActivity.class));
        }
    }

    @Override
    public void onUtilityPaymentsClick() {
        if (this instanceof UtilityPaymentActivity) {
            if (drawerListener != null) {
                drawerListener.closeDrawer(true);
            }
        } else {
            if (drawerListener != null) {
                drawerListener.closeDrawer(false);
            }
            // Requested with code 66. Only REQUEST_CODE_STATUS gets extra handling in
            // onActivityResult, so this result goes only to the superclass.
            startActivityForResult(new Intent(this, UtilityPaymentActivity.class), 66);
        }
    }

    @Override
    public void onFaqClick() {
        if (drawerListener != null) {
            drawerListener.closeDrawer(true);
        }
        startActivityForResult(new Intent(this, FAQActivity.class), 66);
    }

    @Override
    public void onContactUsClick() {
        if (this instanceof ContactUsActivity) {
            if (drawerListener != null) {
                drawerListener.closeDrawer(true);
            }
        } else {
            startActivity(new Intent(this, ContactUsActivity.class));
        }
    }

    @Override
    public void onInviteClick() {
        if (drawerListener != null) {
            drawerListener.closeDrawer(true);
        }
        startActivityForResult(new Intent(this, InviteAndEarnActivity.class), 66);
    }

    @Override
    public void onNotificationsClick() {
        if (this instanceof NotificationsActivity) {
            if (drawerListener != null) {
                drawerListener.closeDrawer(true);
            }
        } else {
            startActivity(new Intent(this, NotificationsActivity.class));
        }
    }

    @Override
    public void onButtonOneClick() {

        // showConfirmDialog wires its positive button to onSecondary and its Cancel button to
        // onPrimary. The empty onPrimary below therefore handles Cancel, and onSecondary carries
        // out the sign-out.
        showConfirmDialog(getString(R.string.sign_out), getString(R.string.you_want_to_logout), getString(R.string.sign_out), new PrimaryActionListener() {
            @Override
            public void onPrimary() {

            }

            @Override
            public void onSecondary() {
                // The access token is read before prefsEditor.clear(), so the queued request still
                // carries it. Reading it after the clear would give the empty default.
                requestManager.addJobInBackground(new SignOutRequest(prefs.getString(PaymasterConstants.ACCESS_TOKEN, "")));
                prefsEditor.clear();
                // commit writes synchronously, so the preferences are already empty when
                // SplashActivity starts on the next line.
                prefsEditor.commit();

                Intent in = new Intent(BaseActivity.this, SplashActivity.class);
                in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                BaseActivity.this.startActivity(in);
                BaseActivity.this.finish();
            }
        });

    }

    /**
     * Requires onCreate to have run, since it reads prefs and userRole. The order of the addView calls
     * is the order of the rows. Rows 17, 16 and 15 are added only for the PM_MERCHANT role.
     */
    public void setupDrawer(PlaceHolderView drawerView, DrawerLayout drawerLayout) {
        String userFullName = prefs.getString(PaymasterConstants.USER_NAME, getString(R.string.update_your_name));
        // A stored literal "null" (in any letter case) is treated as no name and replaced by the
        // update-your-name prompt. The image URL below is handled the same way and becomes an
        // empty string.
        if (userFullName.equalsIgnoreCase("null")){
            userFullName = getString(R.string.update_your_name);
        }
        String userImageUrl = prefs.getString(PaymasterConstants.USER_IMAGE_URL, "");
        if (userImageUrl.equalsIgnoreCase("null")){
            userImageUrl = "";
        }
        String notificationString = prefs.getString("in_app_notifications", "");
        int notificatioCount = 0;
        // Counts notifications by splitting the stored text on the separator "\n \n". For example
        // "a\n \nb" gives 2, and an empty string skips the split and leaves 0. String.split drops
        // trailing empty pieces, so "a\n \n" counts as 1.
        if (notificationString.length() > 0) {
            String[] notificationsArray = notificationString.split("\n \n");
            notificatioCount = notificationsArray.length;

        }
        drawerView.addView(new DrawerHeader(this, userFullName, userImageUrl, this));
        // The second argument chooses the row. Rows are added in this order, and any condition
        // only decides whether a row is present, not where it sits.
        drawerView.addView(new DrawerItem(this, 11, this));
        if (prefs.getBoolean(PaymasterConstants.SHOW_LOANS, false) || prefs.getBoolean(PaymasterConstants.SHOW_INAPP_CREDIT_LOAN, false)) {
            drawerView.addView(new DrawerItem(this, 13, this));
        }
        if (userRole.equalsIgnoreCase(PaymasterConstants.PM_MERCHANT)) {
            drawerView.addView(new DrawerItem(this, 17, this));
        }
        // The notification row and row 16 get the application context instead of the activity,
        // unlike the other rows.
        drawerView.addView(new DrawerNotificationItem(this.getApplicationContext(), 8, this, notificatioCount));
        if (userRole.equalsIgnoreCase(PaymasterConstants.PM_MERCHANT)) {
            drawerView.addView(new DrawerItem(this.getApplicationContext(), 16, this));
            drawerView.addView(new DrawerItem(this, 15, this));
        }
        drawerView.addView(new DrawerItem(this, 2, this));
        if (ValidationUtils.canAccessFriends(prefs)) {
            DrawerItem friendsItem = new DrawerItem(this, 5, this);
            // The friends row is added only when canAccessFriends allows it, and it is always
            // added with highlighted set.
            friendsItem.highlighted = true;
            drawerView.addView(friendsItem);
        }
        if (prefs.getBoolean(PaymasterConstants.LEADERBOARD_ENABLED, false)) {
            drawerView.addView(new DrawerItem(this, 7, this));
        }
        drawerView.addView(new DrawerItem(this, 12, this));
        drawerView.addView(new DrawerItem(this, 3, this));
        drawerView.addView(new DrawerItem(this, 14, this));
        drawerView.addView(new DrawerItem(this, 18, this));
        drawerView.addView(new DrawerItem(this, 4, this));
        drawerView.addView(new DrawerItem(this, 1, this));
        drawerView.addView(new DrawerItem(this, 9, this));
        drawerView.addView(new DrawerLogoutItem(this, 10, this));

        // Passing null instead of a Toolbar means the toggle draws no navigation icon of its own.
        // It is kept only as a drawer listener, and syncState matches its state to the drawer's
        // current open or closed position.
        final ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(
                this,  /*host Activity */
                drawerLayout,         /* DrawerLayout object    */
                null,
                R.string.open_drawer,  /* "open drawer" description for accessibility */
                R.string.close_drawer  /* "close drawer" description for accessibility */
        ) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        // Refreshing after all the addView calls makes the PlaceHolderView draw the whole list at
        // once.
        drawerView.refresh();
    }

    protected void hideKeyboardFor(Activity activity) {
        // Uses the focused view of the given activity. When nothing has focus, the keyboard is
        // left as it is.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) this
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(
                    view.getWindowToken(), 0);
        }
    }

    protected void createProgressDialog() {
        // Not cancelable, so Back cannot close the spinner and only dismissProgress hides it.
        progressDialog = new ProgressDialog(this, R.style.ProgreesTheme);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setProgress(0);
    }

    protected void createTitledProgressDialog() {
        titledProgressDialog = new ProgressDialog(this, R.style.ProgreesWithTitleTheme);
        titledProgressDialog.setCancelable(false);
        titledProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        titledProgressDialog.setProgress(0);
    }

    protected void showProgress() {
        try {
            // Exceptions from show are caught and printed, so a call while the window cannot show
            // dialogs does not crash the screen.
            if (progressDialog != null) {
                progressDialog.show();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    protected void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Dismisses the titled dialog as well, so one dismissProgress call clears both progress
        // dialogs.
        dismissTitledProgress();
    }

    protected void dismissTitledProgress() {
        if (titledProgressDialog != null && titledProgressDialog.isShowing()) {
            titledProgressDialog.dismiss();
        }
    }

    protected void requestInitialData() {
        // Only queues the token refresh job in the background. This method returns before the job
        // has run.
        RefreshOAuthTokenWebJob req = new RefreshOAuthTokenWebJob();
        requestManager.addJobInBackground(req);
    }

    protected boolean isDialogShowing() {
        // Reports only the most recently created full-screen dialog. AlertDialogs from
        // showConfirmDialog are not tracked and always count as not showing here.
        if (dialog != null) {
            return dialog.isShowing();
        } else {
            return false;
        }
    }


    /**
     * Static, so it works without an instance. view must not be null, because its window token is
     * read directly.
     */
    public static void hideKeyboard(Context ctx, View view) {
        InputMethodManager imm = (InputMethodManager) ctx
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    protected void showSnackbar(View layout, String message) {
        Snackbar.make(layout, message, Snackbar.LENGTH_LONG).show();
    }

    protected void showKeyboard(Activity activity, View view) {
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_IMPLICIT asks for the keyboard as if the user had not explicitly requested it.
            // A null view does nothing.
            inputManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public void fetchUserData() {
        // Called by the timeout runnable and by the retry button of its own error dialog. When
        // online it shows the spinner and queues a SignOutRequest carrying the stored access
        // token. When offline it shows a full-screen error instead of sending anything.
        if (this.isNetworkConnected()) {
            this.showProgress();
            SignOutRequest req = new SignOutRequest(prefs.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            requestManager.addJobInBackground(req);
        } else {
            // A null title hides the title row in showErrorDialog, and isCancelable false is
            // passed as contactPhone, so the dial-contact row is hidden too.
            String title = null;
            String message = this.getString(R.string.no_internet_connetion);
            String primaryActionText = getString(R.string.retry);
            String secondaryActionText = getString(R.string.go_to_settings);
            Boolean isCancelable = false;
            this.showErrorDialog(this, title, message, primaryActionText, secondaryActionText, new SecondaryActionListener() {
                @Override
                public void onPrimary() {
                    // Retry calls this method again, so every tap re-checks connectivity and
                    // either sends the request or opens a fresh error dialog.
                    BaseActivity.this.fetchUserData();
                }

                @Override
                public void onSecondary() {
                    BaseActivity.this.openNetworkSettings();
                }
            }, isCancelable);
        }
    }

    /**
     * contactPhone is a boxed Boolean that gets unboxed in the if below, so it must not be null.
     * Both buttons dismiss the dialog before calling the listener, which may be null. The second
     * button is hidden when its text is null or empty.
     */
    protected void showErrorDialog(Context context, String title, String message, String primaryActionText, String seconaryActionText, final SecondaryActionListener listener, Boolean contactPhone) {
        dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(
                R.layout.custom_error_layout, null, false);
        TextView msgTv = (CustomFontTextView) view.findViewById(R.id.msg_tv);
        TextView titleTv = (CustomFontTextView) view.findViewById(R.id.title_tv);
        msgTv.setText(message);
        LinearLayout titleLayout = (LinearLayout) view.findViewById(R.id.title_view);
        if (title != null && title.length() > 0) {
            titleLayout.setVisibility(View.VISIBLE);
            titleTv.setText(title);
        } else {
            titleLayout.setVisibility(View.GONE);
        }
        Button option1Button = (CustomFontButton) view.findViewById(R.id.option1Btn);
        Button option2Button = (CustomFontButton) view.findViewById(R.id.option2Btn);
        RelativeLayout rl_contact = (RelativeLayout) view.findViewById(R.id.rl_contact);
        if (contactPhone) {
            rl_contact.setVisibility(View.VISIBLE);
        }else{
            rl_contact.setVisibility(View.GONE);
        }

        // ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
        // needed. An unset ADD_CARD_CONTACT_NUMBER gives "tel:" with an empty number.
        rl_contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneNuumber = prefs.getString("ADD_CARD_CONTACT_NUMBER", "");
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + phoneNuumber));
                startActivity(intent);
            }
        });
        option1Button.setText(primaryActionText);
        option1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onPrimary();
                }
            }
        });
        option2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onSecondary();
                }
            }
        });
        if (seconaryActionText != null && seconaryActionText.length() > 0) {
            option2Button.setVisibility(View.VISIBLE);
            option2Button.setText(seconaryActionText);
        } else {
            option2Button.setVisibility(View.GONE);
        }
        // This sets the soft-input mode of the activity's own window, not the dialog's, and the
        // change lasts after the dialog closes.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.setContentView(view);
        // The layout is set after setContentView so the dialog fills the screen instead of
        // wrapping its content.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.setCancelable(false);
        if (!dialog.isShowing())
            dialog.show();
    }

    /**
     * Not cancelable, so only the two buttons close it. listener is dereferenced without a check
     * and must not be null. The positive button calls onSecondary and the Cancel button calls
     * onPrimary, each followed by cancel.
     */
    private void showConfirmDialog(String title, String message, String primaryActionText,  final PrimaryActionListener listener) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setCancelable(false);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                primaryActionText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onSecondary();
                        dialog.cancel();
                    }
                });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onPrimary();
                        dialog.cancel();
                    }
                });

        alertDialog.show();
    }

    @SuppressLint("StringFormatMatches")
    protected void showCardHelpDialog(Context context, String bankName, String primaryActionText, String seconaryActionText, boolean contactPhone, final SecondaryActionListener listener) {
        // Uses the fullscreen theme, which also hides the status bar, unlike the other full-screen
        // dialogs. The context parameter is not read, and views are inflated from this activity.
        dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(
                R.layout.card_add_help_layout, null, false);
        TextView txt1 = (TextView) view.findViewById(R.id.txt1);
        // Fills the powered_by format string with bankName through String.format.
        txt1.setText(String.format(getString(R.string.powered_by), bankName));
        String imageUrl = prefs.getString(PaymasterConstants.POWERED_BY_BANK_IMAGE, "");
        AppCompatImageView bankImageView = (AppCompatImageView) view.findViewById(R.id.bank_logo);
        // The image path is BASE_URL, then GET_PROFILE_IMAGE, then the stored bank image name with
        // surrounding spaces removed. A stored " x.png" is appended as "x.png".
        String url = PaymasterConstants.BASE_URL + PaymasterConstants.GET_PROFILE_IMAGE+imageUrl.trim();
        // Glide sends the stored access token unchanged as the Authorization header when it loads
        // the logo.
        LazyHeaders headers = new LazyHeaders.Builder()
                .addHeader(PaymasterConstants.AUTHORIZATION, prefs.getString(PaymasterConstants.ACCESS_TOKEN, ""))
                .build();
        GlideUrl glideUrl = new GlideUrl(url,headers);
        Glide.with(this).load(glideUrl).into(bankImageView);

        Button option1Button = (CustomFontButton) view.findViewById(R.id.option1Btn);
        Button option2Button = (CustomFontButton) view.findViewById(R.id.option2Btn);
        option1Button.setText(primaryActionText);
        option1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onPrimary();
                }
            }
        });
        option2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onSecondary();
                }
            }
        });
        if (seconaryActionText != null && seconaryActionText.length() > 0) {
            option2Button.setVisibility(View.VISIBLE);
            option2Button.setText(seconaryActionText);
        } else {
            option2Button.setVisibility(View.GONE);
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.setContentView(view);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // contactPhone here only decides whether Back can close the dialog. This layout has no
        // contact row.
        if (contactPhone) {
            dialog.setCancelable(true);
        } else {
            dialog.setCancelable(false);
        }
        if (!dialog.isShowing())
            dialog.show();
    }

    protected void showContactBankDialog(Context context, String title, String message, String bankName, JSONArray contacts, String primaryActionText, String seconaryActionText, final SecondaryActionListener listener) {
        dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(
                R.layout.bank_contact_list_layout, null, false);
        TextView msgTv = (CustomFontTextView) view.findViewById(R.id.msg_tv);
        TextView title_tv = (CustomFontTextView) view.findViewById(R.id.title_tv);
        TextView bank_name = (CustomFontTextView) view.findViewById(R.id.bank_name);

        // The list is built first. With no contacts, or a null array, the RecyclerView is hidden
        // and no adapter is set.
        RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.rv);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        if (contacts != null && contacts.length() > 0) {
            ContactNumberAdapter adapter = new ContactNumberAdapter(context, contacts);
            adapter.setListener(new CardItemListener() {
                @Override
                public void onItemClick(OnItemClickEvent event) {
                    // The tapped number is saved in a field first, so onRequestPermissionsResult
                    // can still dial it if the permission dialog is shown and granted later.
                    selectedPhoneNumber= (String) event.getItem();
                    int permission = ValidationUtils.checkPermission(ValidationUtils.getActivity(context),Manifest.permission.CALL_PHONE, PaymasterConstants.REQUEST_CODE_CALL_PHONE);
                    // The call is placed right away only when checkPermission returns granted.
                    // Otherwise only the stored number remains, and the dialog is dismissed in
                    // both cases.
                    if (permission == PackageManager.PERMISSION_GRANTED) {
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse("tel:"+selectedPhoneNumber));
                        context.startActivity(callIntent);
                    }
                    dialog.dismiss();
                }

                @Override
                public void onItemLongClick(OnItemClickEvent event) {

                }
            });
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }else{
            recyclerView.setVisibility(View.GONE);
        }

        // The title and bank name rows are each hidden when their text is null or empty. The
        // message is always set.
        msgTv.setText(message);
        LinearLayout titleLayout = (LinearLayout) view.findViewById(R.id.title_view);
        if (title != null && title.length() > 0) {
            titleLayout.setVisibility(View.VISIBLE);
            title_tv.setText(title);
        } else {
            titleLayout.setVisibility(View.GONE);
        }
        if (bankName != null && bankName.length() > 0) {
            bank_name.setVisibility(View.VISIBLE);
            bank_name.setText(bankName);
        } else {
            bank_name.setVisibility(View.GONE);
        }
        Button option1Button = (CustomFontButton) view.findViewById(R.id.option1Btn);
        Button option2Button = (CustomFontButton) view.findViewById(R.id.option2Btn);
        option1Button.setText(primaryActionText);
        option1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onPrimary();
                }
            }
        });
        option2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onSecondary();
                }
            }
        });
        if (seconaryActionText != null && seconaryActionText.length() > 0) {
            option2Button.setVisibility(View.VISIBLE);
            option2Button.setText(seconaryActionText);
        } else {
            option2Button.setVisibility(View.GONE);
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.setContentView(view);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // Not cancelable, so the dialog closes only through its buttons or a contact tap.
        dialog.setCancelable(false);
        if (!dialog.isShowing())
            dialog.show();
    }

    protected boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // False when there is no active network, as in airplane mode, and also when one exists but
        // is not yet connected.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.isConnected());
    }

    protected void openNetworkSettings() {
        // Opens the device's main settings screen, not the network page, with
        // REQUEST_CODE_SETTINGS. onActivityResult does nothing extra for that code.
        startActivityForResult(new Intent(Settings.ACTION_SETTINGS), PaymasterConstants.REQUEST_CODE_SETTINGS);
    }

    /**
     * Opens this app's page in the system settings, where its permissions are granted, with
     * REQUEST_CODE_SETTINGS as the request code.
     */
    protected void openAppSettings() {
        openAppSettings(PaymasterConstants.REQUEST_CODE_SETTINGS);
    }

    protected void openAppSettings(int requestCode) {
        // Uri.fromParts builds "package:<this app's package name>", which
        // ACTION_APPLICATION_DETAILS_SETTINGS needs to open this app's own page.
        startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null)), requestCode);
    }

    protected void openMaintenance() {
        // Opens the maintenance screen without finishing the current one, so it stays on the back
        // stack.
        startActivity(new Intent(this, UnderMaintainaceActivity.class));
    }

    /**
     * Unlike showErrorDialog, it does not request FEATURE_NO_TITLE and has no contact row.
     * contactPhone only decides whether Back can close it. Both buttons dismiss before notifying a
     * listener that may be null.
     */
    protected void showWarningDialog(Context context, String title, String message, String primaryActionText, String seconaryActionText, boolean contactPhone, final SecondaryActionListener listener) {
        dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar);
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(
                R.layout.custom_warning_layout, null, false);
        TextView msgTv = (CustomFontTextView) view.findViewById(R.id.msg_tv);
        TextView titleTv = (CustomFontTextView) view.findViewById(R.id.title_tv);
        LinearLayout titleLayout = (LinearLayout) view.findViewById(R.id.title_view);


        msgTv.setText(message);
        if (title != null && title.length() > 0) {
            titleLayout.setVisibility(View.VISIBLE);
            titleTv.setText(title);
        } else {
            titleLayout.setVisibility(View.GONE);
        }
        Button option1Button = (CustomFontButton) view.findViewById(R.id.option1Btn);
        Button option2Button = (CustomFontButton) view.findViewById(R.id.option2Btn);
        option1Button.setText(primaryActionText);
        option1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onPrimary();
                }
            }
        });
        option2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onSecondary();
                }
            }
        });
        if (seconaryActionText != null && seconaryActionText.length() > 0) {
            option2Button.setVisibility(View.VISIBLE);
            option2Button.setText(seconaryActionText);
        } else {
            option2Button.setVisibility(View.GONE);
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.setContentView(view);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        if (contactPhone) {
            dialog.setCancelable(true);
        } else {
            dialog.setCancelable(false);
        }
        if (!dialog.isShowing())
            dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only REQUEST_CODE_STATUS is turned into an EventBus event. RESULT_OK posts SUCCESS, and
        // any other result, including a cancel with Back, posts FAILED. Every other request code
        // goes only to the superclass.
        if (requestCode == PaymasterConstants.REQUEST_CODE_STATUS) {
            if (resultCode == RESULT_OK) {
                EventBus.getDefault().post(new SeedHolder(PaymasterConstants.SUCCESS));
            } else {
                EventBus.getDefault().post(new SeedHolder(PaymasterConstants.FAILED));
            }
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onRequestPermissionsResult(final int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PaymasterConstants.REQUEST_CODE_CALL_PHONE:
                // An empty grantResults, as when the request is interrupted, falls into the denied
                // branch just like an explicit denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Dials the number saved by the contact row in showContactBankDialog. When
                    // nothing is saved, a grant places no call.
                    if (selectedPhoneNumber != null && selectedPhoneNumber.length()>0 ) {
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse("tel:" + selectedPhoneNumber));
                        startActivity(callIntent);
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissions.length > 0) {
                        shouldShowRequestPermissionRationale(permissions[0]);
                    }
                    String msg = "Please allow CALL PHONE permission to make the call.";
                    // Shown with a null title, a single Ok button (the secondary text is null) and
                    // no listener. contactPhone true makes it closable with Back.
                    showWarningDialog(BaseActivity.this, null, msg, "Ok", null, true, null);
                }
                break;
        }

    }
}
