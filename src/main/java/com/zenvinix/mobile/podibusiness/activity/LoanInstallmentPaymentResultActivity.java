/*
 * Shows a confirmation screen after a loan instalment payment, with the paid amount read from the
 * AMOUNT extra, an optional banner ad, and the success and button layouts animated into view. The
 * continue button queues a ProfileSaveTask. Its JsonNamedPair result arrives on the EventBus and
 * either marks the loans list to reopen and returns to the dashboard, or cancels; both paths
 * finish this screen. A second EventBus handler maps AffiliationCodeCompletedEvent status strings
 * to dialogs, the maintenance screen or the blocked-user screen. EventBus subscription lasts from
 * onStart to onStop, while a local broadcast receiver for in-app push banners lasts from onCreate
 * to onDestroy.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.data.AffiliationCodeCompletedEvent;
import com.zenvinix.mobile.podibusiness.data.JsonNamedPair;
import com.zenvinix.mobile.podibusiness.model.Address;
import com.zenvinix.mobile.podibusiness.model.ValueHolder;
import com.zenvinix.mobile.podibusiness.api.ProfileLoadTask;
import com.zenvinix.mobile.podibusiness.api.ProfileSaveTask;
import com.zenvinix.mobile.podibusiness.util.Constants;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import inapp.notification.banner.NotificationHelper;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoanInstallmentPaymentResultActivity extends BaseActivity {

    private static final String TAG = LoanInstallmentPaymentResultActivity.class.getSimpleName();
    private TextView resultText;

    private LottieAnimationView resultIconView;
    private LinearLayout successLayout;
    private LinearLayout buttonsLayout;
    /**
     * Raw AMOUNT extra. onCreate passes it to Double.parseDouble, so it must be a numeric string
     * such as "1500".
     */
    private String amount;
    /**
     * Hidden with GONE in onCreate when the banner preference is false; otherwise an ad request is
     * loaded into it.
     */
    private AdView adView;

    /**
     * A non-empty code is handed on. An empty string instead starts a fresh ProfileLoadTask
     * through requestAffiliationCode. The argument must be non-null because length() is called on
     * it.
     */
    private void showResultMessage(final String placeHolder) {

        if(placeHolder.length() > 0) {
            onResultMessageShown(placeHolder);
        }else {
            requestAffiliationCode();
        }
    }

    private void onResultMessageShown(String refernce) {

    }

    /**
     * Progress stays visible until onAffiliationCodeWebJobCompletedEvent dismisses it. When
     * offline, no job is queued and only an error dialog appears.
     */
    private void requestAffiliationCode() {
        if(isNetworkConnected()) {
            showProgress();
            requestManager.addJobInBackground(new ProfileLoadTask(null));
        }else {
            showErrorDialog(this, "", getString(R.string.no_internet_connetion), "Ok", null, null, false);
        }
    }

    /**
     * Reached from the continue button. Progress shown here is dismissed in
     * onRetrieveProfileDataWebJobCompletedEvent. Offline, progress is dismissed at once and a
     * snackbar is anchored to resultIconView.
     */
    private void requestProfileData() {
        if(isNetworkConnected()) {

            showProgress();
            requestManager.addJobInBackground(new ProfileSaveTask());
        }else {
            dismissProgress();
            showSnackbar(resultIconView, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * The layout is set VISIBLE only in onAnimationEnd, so it becomes visible when the animation
     * finishes. onCreate runs this for both the success layout and the buttons layout.
     */
    private void animateInView(final View layout) {

        Animation slideInTop = AnimationUtils.loadAnimation(this, R.anim.slide_out_down);
        slideInTop.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                layout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        layout.startAnimation(slideInTop);
    }

    void onContinueClicked() {
        requestProfileData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Status is compared case-insensitively, in order, against success, limit exceeded,
     * temporarily unavailable and two literal codes. A null or unmatched status falls through to
     * the generic retry dialog. Every branch dismisses progress first.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAffiliationCodeWebJobCompletedEvent(AffiliationCodeCompletedEvent event) {
        if(event.getStatus() != null && event.getStatus().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            dismissProgress();
            // If the returned code is empty, showResultMessage queues another ProfileLoadTask, so
            // progress is shown again.
            showResultMessage(event.getAffiliationCode());

        }else if(event.getStatus() != null && event.getStatus().equalsIgnoreCase(PaymasterConstants.LIMIT_EXCEEDED)){
            dismissProgress();
            showErrorDialog(this, null, getString(R.string.sorry_limit_exceeded), "Ok", null, null, false);
        }else if(event.getStatus() != null && event.getStatus().equalsIgnoreCase(PaymasterConstants.TEMPORARILY_UNAVAILABLE)){
            dismissProgress();
            openMaintenance();
        }else if(event.getStatus() != null && event.getStatus().equalsIgnoreCase("invalid_mobile_number_format")){
            dismissProgress();
            showErrorDialog(this, null, getString(R.string.invalid_mobile_number), "Ok", null, null, false);
        }else if(event.getStatus() != null && event.getStatus().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")){
            dismissProgress();
            hideKeyboardFor(this);
            // finish() after starting UserBlockedActivity takes this screen off the back stack, so
            // back cannot return here.
            Intent intent = new Intent(this, UserBlockedActivity.class);
            startActivity(intent);
            finish();
        }else {
            dismissProgress();
            showErrorDialog(this, null, getString(R.string.sorry_please_try_again), "Ok", null, null, false);
        }
    }

    /**
     * super is not called, so the back key does not close this screen. Leaving goes through the
     * continue flow.
     */
    @Override
    public void onBackPressed() {
        hideKeyboardFor(this);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loan_installment_payment_result);

        successLayout = (LinearLayout) findViewById(R.id.llSuccess);
        buttonsLayout = (LinearLayout) findViewById(R.id.llButtons);
        adView = (AdView) findViewById(R.id.adView);

        // The banner preference defaults to false, so without a stored value no ad is requested.
        if(prefs.getBoolean(PaymasterConstants.ADMOB_SHOW_BANNER, false)) {
            AdRequest adRequest = new AdRequest.Builder()
                    .build();

            adView.loadAd(adRequest);

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {

                }

                @Override
                public void onAdLoaded() {

                }

                @Override
                public void onAdClosed() {

                }

                @Override
                public void onAdClicked() {

                }

                @Override
                public void onAdOpened() {


                }

                @Override
                public void onAdLeftApplication() {

                }
            });
        }else {
            adView.setVisibility(View.GONE);
        }

        // Stays "-9" when the extras bundle is null or has no PRODUCT_TYPE string.
        String productType = "-9";
        if(getIntent().getExtras() != null && getIntent().getExtras().getString("PRODUCT_TYPE") != null) {
            productType = getIntent().getExtras().getString("PRODUCT_TYPE");

        }

        boolean isLoanFirstTime = prefs.getBoolean(PaymasterConstants.FIRST_TIME_LOAN, false);
        Button continueBtn = (Button) findViewById(R.id.continueBtn);

        if (getIntent() != null) {
            boolean isSuccess = getIntent().getBooleanExtra("SUCCESS", false);
            amount = getIntent().getStringExtra("AMOUNT");
        }

        resultText = (TextView)findViewById(R.id.resultText);
        resultIconView = (LottieAnimationView) findViewById(R.id.resultIcon);
        resultIconView.playAnimation();

        // Locale.ENGLISH forces a dot decimal separator whatever the device locale. Example:
        // AMOUNT "1500" becomes the lkr label followed by "1500.00", which then fills the
        // placeholder in the success template.
        resultText.setText(String.format(getString(R.string.in_app_loan_installment_successful), String.format(Locale.ENGLISH, getResources().getString(R.string.lkr) + " %.2f", Double.parseDouble(amount))));
        continueBtn.setText(getString(R.string.ok));

        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onContinueClicked();
            }
        });

        String successMessage = getString(R.string.success_screen_get_free_points);
        animateInView(successLayout);
        animateInView(buttonsLayout);

       // Registered here and removed in onDestroy, so banners can appear for the whole activity
       // lifetime, including while the EventBus is unregistered after onStop.
       LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver,
                new IntentFilter(PaymasterConstants.NOTIFICATED_RECIEVED));

    }

    /**
     * Handles NOTIFICATED_RECIEVED broadcasts. The push_intent_data extra is shown as a blue
     * banner using ValueHolder.getValue() or Address.getStreet(). Any other payload type, or a
     * missing payload, shows nothing.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int actionType = intent.getIntExtra(PaymasterConstants.PUSH_TYPE, 0);
            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {

                if(intent.getSerializableExtra("push_intent_data") instanceof ValueHolder) {

                    ValueHolder deviceTypeExamples = (ValueHolder) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.showNotification(resultIconView, LoanInstallmentPaymentResultActivity.this, NotificationHelper.DEFAULT_TYPE, deviceTypeExamples.getValue(), NotificationHelper.DEFAULT_DURATION);

                    // Colouring is done after showNotification(), on the view the helper returns at that
                    // moment.
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.color_blue));
                    NotificationHelper.getInstance().show();
                }else if(intent.getSerializableExtra("push_intent_data") instanceof Address) {

                    Address deviceTypeExamples = (Address) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.showNotification(resultIconView, LoanInstallmentPaymentResultActivity.this, NotificationHelper.DEFAULT_TYPE, deviceTypeExamples.getStreet(), NotificationHelper.DEFAULT_DURATION);

                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.color_blue));
                    NotificationHelper.getInstance().show();
                }

            }

        }
    };

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
        super.onDestroy();
    }

    /**
     * On success with a non-null JSON body, returns RESULT_OK, sets the open-loans flag and opens
     * the dashboard. On success with a null body it returns early, leaving progress dismissed and
     * the screen open. Any other status sets RESULT_CANCELED. Every path that gets past the early
     * return finishes this screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRetrieveProfileDataWebJobCompletedEvent(JsonNamedPair jsonNamedPair) {
        dismissProgress();
        if(jsonNamedPair.getName() != null && jsonNamedPair.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {

            if(jsonNamedPair.getJson() == null)
                return;


            dismissProgress();

            hideKeyboardFor(this);
            setResult(RESULT_OK);
            // The dashboard opens the loans list again, with the paid installment.
            prefsEditor.putBoolean(Constants.OPEN_LOANS_LIST, true);
            // commit() writes synchronously, so the flag is stored before DashboardActivity starts
            // and reads it.
            prefsEditor.commit();

            Intent intent = new Intent(this, DashboardActivity.class);
            // CLEAR_TOP removes activities stacked above an existing DashboardActivity in the task
            // instead of adding a second copy on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

        } else {
            dismissProgress();
            setResult(RESULT_CANCELED);
            hideKeyboardFor(this);
        }
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Any Throwable from register is swallowed, for example one raised when this subscriber is
        // already registered.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable e) {}
    }

    @Override
    protected void onStop() {
        // Unregistered before super.onStop, so events posted after the screen stops are not
        // delivered here.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
