/*
 * Shows the result screen after a money transfer: it formats the "amount" extra to two decimals
 * inside the transfer_money text, slides in the success and button panels, and loads a banner ad
 * only when a preference enables it. While the activity exists, a local broadcast receiver turns
 * push payloads into blue in-app banners. The OK button queues a profile save job, and the
 * JsonNamedPair result, delivered on the main thread through EventBus between onStart and onStop,
 * decides where the user goes next. A second subscriber reacts to affiliation-code events by their
 * status string.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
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
import com.zenvinix.mobile.podibusiness.api.ProfileLoadTask;
import com.zenvinix.mobile.podibusiness.api.ProfileSaveTask;
import com.zenvinix.mobile.podibusiness.data.AffiliationCodeCompletedEvent;
import com.zenvinix.mobile.podibusiness.data.JsonNamedPair;
import com.zenvinix.mobile.podibusiness.model.Address;
import com.zenvinix.mobile.podibusiness.model.ValueHolder;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import inapp.notification.banner.NotificationHelper;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MoneyTransferPaymentResultActivity extends BaseActivity {

    private static final String TAG = MoneyTransferPaymentResultActivity.class.getSimpleName();
    private TextView resultText;

    private LottieAnimationView resultAnimation;
    private LinearLayout successLayout;
    private LinearLayout buttonsLayout;
    /**
     * Raw "amount" extra, kept only when present; onCreate parses it with Double.parseDouble, so
     * it must hold a decimal number by then.
     */
    private String amount;

    private AdView adView;

    /**
     * Registered in onCreate and unregistered in onDestroy, so banners appear only while this
     * activity exists. Only the serializable "push_intent_data" extra matters: a ValueHolder shows
     * its value, an Address shows its street, and a missing extra or any other type shows nothing.
     */
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int pushType = intent.getIntExtra(PaymasterConstants.PUSH_TYPE, 0);

            if (intent.getExtras() != null) {
                if (intent.getSerializableExtra("push_intent_data") != null) {
                    if (intent.getSerializableExtra("push_intent_data") instanceof ValueHolder) {
                        ValueHolder pushValueHolder = (ValueHolder) intent.getSerializableExtra("push_intent_data");

                        NotificationHelper.getInstance();
                        // The banner is anchored to resultAnimation's view, then tinted blue and
                        // shown; the Address branch repeats the same three steps.
                        NotificationHelper.showNotification(resultAnimation, MoneyTransferPaymentResultActivity.this, NotificationHelper.DEFAULT_TYPE, pushValueHolder.getValue(), NotificationHelper.DEFAULT_DURATION);

                        NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.color_blue));

                        NotificationHelper.getInstance().show();
                    } else if (intent.getSerializableExtra("push_intent_data") instanceof Address) {
                        Address address = (Address) intent.getSerializableExtra("push_intent_data");

                        NotificationHelper.getInstance();
                        NotificationHelper.showNotification(resultAnimation, MoneyTransferPaymentResultActivity.this, NotificationHelper.DEFAULT_TYPE, address.getStreet(), NotificationHelper.DEFAULT_DURATION);

                        NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.color_blue));

                        NotificationHelper.getInstance().show();
                    }
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_loan_installment_payment_result);

        successLayout = (LinearLayout) findViewById(R.id.llSuccess);
        buttonsLayout = (LinearLayout) findViewById(R.id.llButtons);
        adView = (AdView) findViewById(R.id.adView);


        // The preference defaults to false, so with no stored value no ad request is made and the
        // ad view is removed from layout.
        if (prefs.getBoolean(PaymasterConstants.ADMOB_SHOW_BANNER, false)) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                }

                @Override
                public void onAdLoaded() {
                }

                @Override
                public void onAdClicked() {
                }

                @Override
                public void onAdLeftApplication() {
                }


                @Override
                public void onAdClosed() {
                }

                @Override
                public void onAdOpened() {
                }
            });
        } else {
            adView.setVisibility(View.GONE);
        }


        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().getString("PRODUCT_TYPE") != null) {
                String product = getIntent().getExtras().getString("PRODUCT_TYPE");


            }

            // Only a non-null "amount" overwrites the field, which otherwise stays null.
            if (getIntent().getExtras().getString("amount") != null) {
                amount = getIntent().getExtras().getString("amount");
            }
        }

        boolean firstTime = prefs.getBoolean(PaymasterConstants.FIRST_TIME_LOAN, false);

        Button continueBtn = (Button) findViewById(R.id.continueBtn);

        getIntent();
        resultText = (TextView) findViewById(R.id.resultText);

        resultAnimation = (LottieAnimationView) findViewById(R.id.resultIcon);
        // resultAnimation must be bound before the receiver can fire, because both push branches
        // pass it into NotificationHelper.showNotification.
        resultAnimation.playAnimation();

        // Example: an amount of "1500" parses to 1500.0 and formats as "1500.00"; Locale.ENGLISH
        // keeps a dot as the decimal separator whatever the device locale.
        resultText.setText(String.format(getResources().getString(R.string.transfer_money), String.format(Locale.ENGLISH, "%.2f", Double.parseDouble(amount))));
        continueBtn.setText(getString(R.string.ok));

        // OK does not close the screen by itself: it queues a profile save job, and the screen
        // leaves only when that job's JsonNamedPair result arrives.
        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryRequest();
            }
        });


        String freePointsText = getString(R.string.success_screen_get_free_points);

        // Each panel becomes VISIBLE only when its slide animation ends, not when it starts.
        animateViewIn(successLayout);
        animateViewIn(buttonsLayout);


        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver,
                new IntentFilter(PaymasterConstants.NOTIFICATED_RECIEVED));


    }


    /**
     * A non-empty code goes to showAffiliationMessage; an empty one starts a new profile-load
     * request. The code must not be null, because length() is called on it.
     */
    private void processAffiliationCode(String code) {
        if (code.length() > 0) {
            showAffiliationMessage(code);
        } else
            requestAffiliationCode();
    }

    private void showAffiliationMessage(String affiliationCode) {

    }

    /**
     * Progress is shown before the job is queued; offline, an error dialog appears instead and no
     * job is queued.
     */
    private void requestAffiliationCode() {
        if (isNetworkConnected()) {
            showProgress();
            ProfileLoadTask job = new ProfileLoadTask(null);
            requestManager.addJobInBackground(job);
        } else {
            showErrorDialog(this, "", getString(R.string.no_internet_connetion), "Ok", null, null, false);
        }
    }

    /**
     * Progress stays up until onRetrieveProfileDataWebJobCompletedEvent dismisses it; offline,
     * progress is dismissed and a snackbar anchored on resultAnimation reports the missing
     * connection.
     */
    private void requestProfileData() {
        if (isNetworkConnected()) {
            showProgress();
            ProfileSaveTask job = new ProfileSaveTask();
            requestManager.addJobInBackground(job);
        } else {
            dismissProgress();
            showSnackbar(resultAnimation, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Loads the slide_out_down animation and sets the view VISIBLE in onAnimationEnd, so the panel
     * shows its final state only after the slide.
     */
    private void animateViewIn(final View view) {
        Animation animIn = AnimationUtils.loadAnimation(this, R.anim.slide_out_down);
        animIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        view.startAnimation(animIn);
    }

    void retryRequest() {
        requestProfileData();
    }

    /**
     * super is not called, so Back never leaves this screen; it only hides the keyboard, and OK is
     * the way forward.
     */
    @Override
    public void onBackPressed() {
        hideKeyboardFor(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Every branch dismisses progress first, and statuses are compared ignoring case. Success
     * hands the code to processAffiliationCode; a blacklisted number or device opens
     * UserBlockedActivity and finishes this screen; a null or unknown status shows the generic
     * retry dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAffiliationCodeWebJobCompletedEvent(AffiliationCodeCompletedEvent event) {

        if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            dismissProgress();
            processAffiliationCode(event.getCode());
        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(PaymasterConstants.LIMIT_EXCEEDED)) {
            dismissProgress();

            showErrorDialog(this, null, getString(R.string.sorry_limit_exceeded), "Ok", null, null, false);
        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
            dismissProgress();
            openMaintenance();
        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase("invalid_mobile_number_format")) {
            dismissProgress();

            showErrorDialog(this, null, getString(R.string.invalid_mobile_number), "Ok", null, null, false);
        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
            dismissProgress();

            hideKeyboardFor(this);

            Intent intent = new Intent(this, UserBlockedActivity.class);
            startActivity(intent);
            finish();
        } else {
            dismissProgress();
            showErrorDialog(this, null, getString(R.string.sorry_please_try_again), "Ok", null, null, false);
        }

    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);

        super.onDestroy();
    }

    /**
     * Registering in onStart and unregistering in onStop means both subscribers receive events
     * only while the screen is visible. Any throwable from register, such as EventBus's error on a
     * second registration, is swallowed.
     */
    @Override
    protected void onStart() {
        super.onStart();

        try {
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
            // registration failures are ignored
        }
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Progress is dismissed up front for every outcome. A success with JSON flags the transfer
     * list and opens the dashboard; a success with null JSON returns early and leaves this screen
     * open. Any other name sets RESULT_OK for the caller, and every path except the null-JSON one
     * ends in finish().
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRetrieveProfileDataWebJobCompletedEvent(JsonNamedPair event) {
        dismissProgress();

        if (event.getName() != null && event.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            if (event.getJson() == null) {
                return;
            } else {
                dismissProgress();

                hideKeyboardFor(this);

                Log.d(TAG, "MoneyTransferPaymentResultActivity1: ");
                // The dashboard opens the transfers list again, with the new transfer.
                prefsEditor.putBoolean(PaymasterConstants.OPEN_MONEY_TRANSFER_LIST, true);
                // commit writes synchronously, so the flag is stored before DashboardActivity
                // starts and reads it.
                prefsEditor.commit();

                Intent intent = new Intent(MoneyTransferPaymentResultActivity.this, DashboardActivity.class);
                // CLEAR_TOP brings an existing DashboardActivity in the task to the front and
                // clears the activities above it, instead of stacking another copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        } else {
            if (event.getName() != null && event.getName().equalsIgnoreCase(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {

            }

            dismissProgress();

            setResult(RESULT_OK);

            hideKeyboardFor(this);
        }
        finish();
    }


}
