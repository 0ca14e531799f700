/*
 * Shows the outcome of a payment or card validation, choosing the message from intent extras read
 * in onCreate and sliding the result and button layouts into view. The continue button and a
 * successful ad bonus both go through onContinue, which queues a background profile job when
 * online. Job results arrive as EventBus events on handlers that are registered between onStart
 * and onStop, and a successful profile event sets the activity result and moves to the dashboard.
 * An optional rewarded video, enabled by a preference, is loaded from the share button, shown once
 * loaded, and on completion requests a bonus through another background job. While the activity
 * exists, a local broadcast receiver turns push payloads into in-app notification banners.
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
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.custom.CustomFontButton;
import com.zenvinix.mobile.podibusiness.data.AffiliationCodeCompletedEvent;
import com.zenvinix.mobile.podibusiness.data.EmptyMarker;
import com.zenvinix.mobile.podibusiness.data.JsonNamedRef;
import com.zenvinix.mobile.podibusiness.data.SerializableNameHolderWithSeed;
import com.zenvinix.mobile.podibusiness.interfaces.SecondaryActionListener;
import com.zenvinix.mobile.podibusiness.model.Address;
import com.zenvinix.mobile.podibusiness.model.ValueHolder;
import com.zenvinix.mobile.podibusiness.api.AdmobPaymentResultTask;
import com.zenvinix.mobile.podibusiness.api.ProfileFetcher;
import com.zenvinix.mobile.podibusiness.api.ProfileLoadTask;
import com.zenvinix.mobile.podibusiness.util.AppConstants;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import java.io.Serializable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import inapp.notification.banner.NotificationHelper;

public class PaymentResultActivity extends BaseActivity implements RewardedVideoAdListener {

    private static final String TAG = PaymentResultActivity.class.getSimpleName();

    private TextView resultText;
    private LottieAnimationView resultIcon;
    private LinearLayout successLayout;
    private LinearLayout buttonsLayout;
    /**
     * Copied from the intent and handed back in the RESULT_OK result intent when the profile event
     * succeeds without card validation.
     */
    private String accountOrMobileNumber;
    private Button continueBtn;
    /**
     * Set when the screen was opened from the profile or from this screen's own add-card flow. On
     * a successful profile event it makes the result code 8 instead of RESULT_OK with the number.
     */
    private boolean cardValidated;
    /**
     * Intent flag that chooses between the success message and the generic processing error text.
     * It defaults to false, so a missing extra shows the error.
     */
    private boolean success;
    /**
     * Intent string that selects the message branch in onCreate. "-6" to "-9" pick fixed texts,
     * and any other value goes through getServiceName.
     */
    private String action;
    /**
     * Product id string from the intent, used both to choose a remember-numbers key and as the
     * product id passed to getServiceName.
     */
    private String productType;

    /**
     * Created only when the ADMOB_SHOW_VIDEO preference is true; otherwise the share button is
     * hidden and this stays null.
     */
    private RewardedVideoAd rewardedAd;
    private boolean trialEnabled;
    /**
     * Guards onRewardedVideoAdClosed so that it requests the bonus only while this flag is set.
     */
    private boolean rewardEarned = false;
    private com.google.android.gms.ads.AdView adView;
    private CustomFontButton shareButton;
    private CustomFontButton addCardButton;

    /**
     * Registered in onCreate for NOTIFICATED_RECIEVED local broadcasts and removed in onDestroy,
     * so banners appear only while this activity exists.
     */
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent arg1) {

            arg1.getIntExtra(PaymasterConstants.PUSH_TYPE, 0);

            // Only a ValueHolder or Address payload under push_intent_data produces a banner. Any
            // other serializable returns before the banner is styled or shown, and a missing
            // payload does nothing.
            if (arg1.getExtras() != null) {
                if (arg1.getSerializableExtra("push_intent_data") != null) {
                    Serializable serializable = arg1.getSerializableExtra("push_intent_data");
                    if (serializable instanceof ValueHolder) {
                        ValueHolder value = (ValueHolder) arg1.getSerializableExtra("push_intent_data");
                        // The banner is anchored to the result animation view and shows the
                        // holder's value text.
                        NotificationHelper.getInstance().showNotification(resultIcon, PaymentResultActivity.this, NotificationHelper.DEFAULT_TYPE, value.getValue(), NotificationHelper.DEFAULT_DURATION);
                    } else if (serializable instanceof Address) {
                        Address marker = (Address) arg1.getSerializableExtra("push_intent_data");
                        // For an Address payload, the street text becomes the banner message.
                        NotificationHelper.getInstance().showNotification(resultIcon, PaymentResultActivity.this, NotificationHelper.DEFAULT_TYPE, marker.getStreet(), NotificationHelper.DEFAULT_DURATION);
                    } else {
                        return;
                    }
                    // Styling and show run after either branch has built the banner, so the blue
                    // background applies to both payload types.
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.color_blue));
                    NotificationHelper.getInstance().show();
                }
            }
        }
    };

    /**
     * Queues the bonus job with the given id when online and shows progress, which the bonus
     * result handler later dismisses. Offline it only shows a snackbar on the success layout and
     * retries nothing.
     */
    private void requestAdBonus(int bonusId) {
        if (isNetworkConnected()) {
            showProgress();
            requestManager.addJobInBackground(new AdmobPaymentResultTask(bonusId));
        } else {
            showSnackbar(successLayout, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * A non-empty code goes to displayAffiliationCode, whose body is empty here; an empty string
     * instead reloads the profile. A null code throws on length().
     */
    private void processAffiliationCode(String affiliationCode) {
        if (affiliationCode.length() > 0) {
            displayAffiliationCode(affiliationCode);
        } else {
            retrieveProfile();
        }
    }

    private void displayAffiliationCode(String affiliationCode) {
    }

    /**
     * Maps a product id string to a localized product name. serviceId is only logged and never
     * affects the result. Checks run top to bottom, so the first match wins, and an unmatched id
     * falls through to the prepaid mobile label. Example: productId "12" matches the landline
     * branch and returns the landline bill string.
     */
    public static String getServiceName(Context context, int serviceId, String productId) {
        int productNameResId;

        Log.d(TAG, "ResutlStringTest1: " + serviceId);
        Log.d(TAG, "ResutlStringTest2: " + productId);

        if (productId.equals("6") || productId.equals("7")) {
            productNameResId = R.string.electricity;
        } else if (productId.equals("4")) {
            productNameResId = R.string.postpaid_mobile;
        } else if (productId.equals("5")) {
            productNameResId = R.string.water;
        } else if (productId.equals("11") || productId.equals("12") || productId.equals("13")) {
            productNameResId = R.string.landline_bill;
        } else if (productId.equals(String.valueOf(AppConstants.PRODUCT_TYPE_DTV)) || productId.equals(String.valueOf(AppConstants.PRODUCT_TYPE_DISH_TV)) || productId.equals(String.valueOf(AppConstants.PRODUCT_TYPE_DISH_TV))) {
            productNameResId = R.string.tv;
        } else if (productId.equals(String.valueOf(AppConstants.PRODUCT_TYPE_DIALOG_4G)) || productId.equals(String.valueOf(AppConstants.PRODUCT_TYPE_DIALOG_BROADBAND))) {
            productNameResId = R.string.broadband;
        } else if (productId.equals(String.valueOf(AppConstants.PRODUCT_TYPE_DIALOG_CDMA))) {
            productNameResId = R.string.landline_bill;
        } else {
            productNameResId = R.string.prepaid_mobile;
        }


        return context.getString(productNameResId);
    }

    /**
     * rewardEarned is reset before every load. onRewardedVideoCompleted() requests the bonus and leaves it clear, so
     * onRewardedVideoAdClosed() does not request it again for the current ad.
     */
    private void loadRewardedAd() {
        this.rewardEarned = false;
        // Loading is asynchronous: onRewardedVideoAdLoaded shows the ad once it arrives. When the
        // video preference is off, the share button that leads here is hidden.
        this.rewardedAd.loadAd("ca-app-pub-0000000000000000/0000000000", new AdRequest.Builder().build());
    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    /**
     * Queues a profile load job with a null argument. Offline it shows a blocking error dialog
     * rather than a snackbar.
     */
    private void retrieveProfile() {
        if (isNetworkConnected()) {
            showProgress();
            requestManager.addJobInBackground(new ProfileLoadTask(null));
        } else {
            showErrorDialog(this, "", getString(R.string.no_internet_connetion), getResources().getString(R.string.ok), null, null, false);
        }
    }

    /**
     * Shared step behind onContinue, a RESULT_OK return from another activity, and the EmptyMarker
     * handler. Online it shows progress and queues ProfileFetcher; offline it dismisses any
     * progress already showing and reports through a snackbar on the result icon.
     */
    private void savePrepaidNumber() {
        if (isNetworkConnected()) {
            showProgress();
            requestManager.addJobInBackground(new ProfileFetcher());
        } else {
            dismissProgress();
            showSnackbar(resultIcon, getString(R.string.no_internet_connetion));
        }
    }

    private void slideInView(final View view) {
        // Plays slide_out_down. The view is set VISIBLE only in onAnimationEnd, so until then it
        // keeps the visibility the layout gave it.
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_out_down);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.VISIBLE);

            }
        });
        view.startAnimation(animation);
    }

    /**
     * Both the continue button and a successful ad bonus event route here.
     */
    void onContinue() {
        savePrepaidNumber();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 66 belongs to the add-card flow started from btnAddCard, and its result is
        // ignored here. Any other request that returns RESULT_OK triggers savePrepaidNumber.
        if (requestCode != 66) {
            if (resultCode == RESULT_OK)
                savePrepaidNumber();
        }
    }

    /**
     * Every status branch dismisses progress first. Comparisons ignore case, and a null status
     * falls through to the final generic retry dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAffiliationCodeWebJobCompletedEvent(AffiliationCodeCompletedEvent event) {

        if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            dismissProgress();
            // On success, the returned affiliation code decides between display and a profile
            // reload.
            processAffiliationCode(event.getAffiliationCode());
        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(PaymasterConstants.LIMIT_EXCEEDED)) {
            dismissProgress();
            showErrorDialog(this, null, getString(R.string.sorry_limit_exceeded), getResources().getString(R.string.ok), null, null, false);
        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
            dismissProgress();
            openMaintenance();
        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase("invalid_mobile_number_format")) {
            dismissProgress();
            showErrorDialog(this, null, getString(R.string.invalid_mobile_number), getResources().getString(R.string.ok), null, null, false);

        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {

            dismissProgress();
            hideKeyboardFor(this);
            // A blacklisted number or device leaves for the blocked-user screen, and finish
            // removes this screen so it is not returned to.
            Intent intent = new Intent(this, UserBlockedActivity.class);
            startActivity(intent);
            finish();
        } else {

            dismissProgress();
            showErrorDialog(this, null, getString(R.string.sorry_please_try_again), getResources().getString(R.string.ok), null, null, false);

        }
    }

    // Back navigation is disabled on this screen; only the keyboard is hidden.
    @Override
    public void onBackPressed() {

        hideKeyboardFor(this);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById call. After that the method reads the
        // intent, picks the result text and buttons, wires the click listeners and registers the
        // push receiver.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_payment_result);

        // Stays empty unless the IS_FROM extra is present, so the later equalsIgnoreCase checks
        // never see null.
        String isfrom = "";

        shareButton = findViewById(R.id.btnShare);

        // The ad instance is created only when the video preference is on. Otherwise the share
        // button, the only control that loads an ad, is hidden.
        if (this.prefs.getBoolean(PaymasterConstants.ADMOB_SHOW_VIDEO, false)) {
            rewardedAd = MobileAds.getRewardedVideoAdInstance(this);
            rewardedAd.setRewardedVideoAdListener(this);
        } else {
            shareButton.setVisibility(View.GONE);
        }

        adView = findViewById(R.id.adView);

        // The banner ad view is hidden, and no request is loaded into it here.
        adView.setVisibility(View.GONE);

        this.prefs.getBoolean(PaymasterConstants.FIRST_TIME_LOAN, false);
        this.prefs.getBoolean(PaymasterConstants.FIRST_TIME_INAPP_LOAN, false);

        addCardButton = findViewById(R.id.btnAddCard);
        this.successLayout = (LinearLayout) findViewById(R.id.llSuccess);
        this.buttonsLayout = (LinearLayout) findViewById(R.id.llButtons);
        this.cardValidated = false;
        continueBtn = (Button) findViewById(R.id.continueBtn);

        Bundle extras = null;
        if (getIntent() != null) {
            success = getIntent().getBooleanExtra("SUCCESS", false);
            getIntent().getStringExtra("transactionId");
            action = getIntent().getStringExtra("action");
            productType = getIntent().getStringExtra("productType");
            accountOrMobileNumber = getIntent().getStringExtra("accountOrMobileNumber");
            getIntent().getBooleanExtra("shouldSaveContact", false);
            getIntent().getStringExtra("productId");
            extras = getIntent().getExtras();
            // trialEnabled is assigned only when the extras hold true, so it ends up true or keeps
            // its false default. It later decides whether the add-card button is shown.
            if (extras.getBoolean("trialEnabled", false))
                trialEnabled = getIntent().getBooleanExtra("trialEnabled", false);

            if (getIntent().getStringExtra(PaymasterConstants.IS_FROM) != null) {
                isfrom = getIntent().getStringExtra(PaymasterConstants.IS_FROM);
            }
        }

        resultText = (TextView) findViewById(R.id.resultText);
        resultIcon = (LottieAnimationView) findViewById(R.id.resultIcon);

        resultIcon.playAnimation();

        // Opening from the profile or from this screen's add-card flow counts as card validation.
        // The text reports either validation or an error, and the continue button gets the same
        // label in both cases.
        if (isfrom.equalsIgnoreCase(PaymasterConstants.PROFILE_FRAGMENT) || isfrom.equalsIgnoreCase(PaymasterConstants.PAYMENT_RESULT_ACTIVITY)) {
            cardValidated = true;
            resultText.setText(getString(success ? R.string.your_card_is_validated : R.string.result_error_processing_your_payment));
            continueBtn.setText(getString(success ? R.string.ok_pay : R.string.ok_pay));

        } else {

            // Starts from the prepaid key and is replaced according to product type. For example,
            // productType "11" selects REMEMBER_SLT_BILL_NUMBERS and "4" selects
            // REMEMBER_POSTPAID_NUMBERS.
            String str = PaymasterConstants.REMEMBER_PREPAID_NUMBERS;

            if (productType.equals("6")) {
                str = PaymasterConstants.REMEMBER_LECO_NUMBERS;
            } else if (productType.equals("7")) {
                str = PaymasterConstants.REMEMBER_CEB_NUMBERS;
            } else if (productType.equals("4")) {
                str = PaymasterConstants.REMEMBER_POSTPAID_NUMBERS;
            } else if (productType.equals("5")) {
                str = PaymasterConstants.REMEMBER_WATER_BILL_NUMBERS;
            } else if (productType.equals("11")) {
                str = PaymasterConstants.REMEMBER_SLT_BILL_NUMBERS;
            } else if (productType.equals("12")) {
                str = PaymasterConstants.REMEMBER_CDMA_BILL_NUMBERS;
            } else if (productType.equals("13")) {
                str = PaymasterConstants.REMEMBER_LANKA_BELL_BILL_NUMBERS;
            } else if (productType.equals(String.valueOf(AppConstants.PRODUCT_TYPE_DTV))) {
                str = PaymasterConstants.REMEMBER_DTV_BILL_NUMBERS;
            } else if (productType.equals(String.valueOf(AppConstants.PRODUCT_TYPE_DISH_TV))) {
                str = PaymasterConstants.REMEMBER_DISHTV_NUMBERS;
            } else if (productType.equals(String.valueOf(AppConstants.PRODUCT_TYPE_DIALOG_4G))) {
                str = PaymasterConstants.REMEMBER_DIALOG_4G_NUMBERS;
            } else if (productType.equals(String.valueOf(AppConstants.PRODUCT_TYPE_DIALOG_BROADBAND))) {
                str = PaymasterConstants.REMEMBER_DIALOG_BROADBAND_NUMBERS;
            } else if (productType.equals(String.valueOf(AppConstants.PRODUCT_TYPE_DIALOG_CDMA))) {
                str = PaymasterConstants.REMEMBER_DIALOG_CDMA_NUMBERS;
            }

            // Actions "-6" to "-9" skip the service-name lookup and use fixed texts instead. "-6"
            // keeps the share button and sets only the transfer text, leaving the continue label
            // untouched.
            if (action.equalsIgnoreCase("-9") || action.equalsIgnoreCase("-8") || action.equalsIgnoreCase("-7") || action.equalsIgnoreCase("-6")) {

                if (action.equalsIgnoreCase("-6")) {
                    resultText.setText(getResources().getString(R.string.transfer_money));
                } else {
                    shareButton.setVisibility(View.GONE);
                    // The language preference defaults to 15 when unset. "-8" and "-7" use string
                    // resources, while "-9" reads a stored message for that language.
                    int lang = this.prefs.getInt("SELECTED_LANGUAGE", 15);
                    String message;

                    if (action.equalsIgnoreCase("-8")) {
                        message = getResources().getString(R.string.insurance_payment_success);
                    } else {
                        if (action.equalsIgnoreCase("-7")) {
                            message = getResources().getString(R.string.in_app_loan_application_success);
                        } else {
                            // Language codes: 15 English, 16 Sinhala, 17 Tamil; anything else falls back to English.
                            if (lang == 15) {
                                // Stored loan messages default to an empty string, so on success a
                                // missing preference leaves the result text blank.
                                message = this.prefs.getString(PaymasterConstants.LOAN_SUCCESS_MESSAGE_EN, "");
                            } else if (lang == 16) {
                                message = this.prefs.getString(PaymasterConstants.LOAN_SUCCESS_MESSAGE_SI, "");
                            } else if (lang == 17) {
                                message = this.prefs.getString(PaymasterConstants.LOAN_SUCCESS_MESSAGE_TA, "");
                            } else {
                                message = this.prefs.getString(PaymasterConstants.LOAN_SUCCESS_MESSAGE_EN, "");
                            }
                        }
                    }

                    resultText.setText(success ? message : getString(R.string.result_error_processing_your_payment));
                    // The continue label is ok_pay on success and ok on failure.
                    continueBtn.setText(getString(success ? R.string.ok_pay : R.string.ok));
                }

            } else {
                // Any other action must parse as an integer, or parseInt throws during onCreate.
                // The parsed value is only logged, and the product type picks the name inserted
                // into payment_processed; for example, productType "5" gives the water string.
                String message = String.format(getString(R.string.payment_processed), PaymentResultActivity.getServiceName(this, Integer.parseInt(action), productType));

                resultText.setText(success ? message : getString(R.string.result_error_processing_your_payment));
            }
        }

        continueBtn.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                onContinue();
            }
        });

        // Each tap resets the reward flag and starts a fresh rewarded ad load.
        findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                loadRewardedAd();
            }
        });
        findViewById(R.id.btnAddCard).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Starts the card flow with PAYMENT_RESULT_ACTIVITY as its origin and request code
                // 66, which onActivityResult skips.
                Intent i = new Intent(PaymentResultActivity.this, PayActivity.class);
                i.putExtra(PaymasterConstants.IS_FROM, PaymasterConstants.PAYMENT_RESULT_ACTIVITY);
                startActivityForResult(i, 66);
            }
        });

        if (trialEnabled)
            addCardButton.setVisibility(View.VISIBLE);
        else
            addCardButton.setVisibility(View.GONE);

        String msg = getString(R.string.success_screen_get_free_points);
        shareButton.setText(msg);

        // Both the result and button layouts get the same animation and become visible when it
        // ends.
        slideInView(successLayout);

        slideInView(buttonsLayout);

        // Paired with the unregister call in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter(PaymasterConstants.NOTIFICATED_RECIEVED));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        super.onDestroy();
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        // Shows the ad as soon as loading finishes, so a tap on share leads straight to playback.
        rewardedAd.show();
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {

    }

    @Override
    public void onRewardedVideoCompleted() {
        // The flag is cleared before requestAdBonus, so a later onRewardedVideoAdClosed() does not
        // ask for the bonus again.
        this.rewardEarned = false;
        // The ad instance is destroyed and the share button hidden, so after one completed video
        // this visit offers no way to load another.
        this.rewardedAd.destroy(this);
        shareButton.setVisibility(View.GONE);

        requestAdBonus(1);
    }

    @Override
    public void onRewardedVideoAdClosed() {
        if (rewardEarned) {
            this.requestAdBonus(1);
        }
    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {

    }

    /**
     * Registered without a thread mode, so EventBus delivers it on the posting thread.
     * runOnUiThread moves the progress dismissal and dialogs onto the main thread.
     */
    @Subscribe
    public void onPostAdMobPaymentResultBonusWebJobCompletedEvent(final SerializableNameHolderWithSeed holder) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                dismissProgress();

                // Success continues through onContinue, and the daily-limit status shows a fixed
                // English message. Anything else, including a null name, shows the default error.
                // Both dialog listeners do nothing, so closing the dialog leaves the screen as it
                // is.
                if (holder.getName() != null && holder.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {

                    onContinue();

                } else if (holder.getName() != null && holder.getName().equalsIgnoreCase(PaymasterConstants.DAILY_GIFT_BONUS_NOT_AVAILABLE)) {

                    showErrorDialog(PaymentResultActivity.this, "Error", "Gift bonus not available. Try again tomorrow", getResources().getString(R.string.ok), null, new SecondaryActionListener() {

                        @Override
                        public void onPrimary() {

                        }

                        @Override
                        public void onSecondary() {

                        }
                    }, false);

                } else {

                    showErrorDialog(PaymentResultActivity.this, "Error", getString(R.string.default_error_message), getResources().getString(R.string.ok), null, new SecondaryActionListener() {

                        @Override
                        public void onPrimary() {

                        }

                        @Override
                        public void onSecondary() {

                        }
                    }, false);
                }
            }
        });
    }

    /**
     * On success with a null JSON body the method returns and the screen stays open with progress
     * dismissed. Every other path ends on the dashboard with CLEAR_TOP and finishes this activity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRetrieveProfileDataWebJobCompletedEvent(JsonNamedRef jsonRef) {
        dismissProgress();

        if (jsonRef.getName() != null && jsonRef.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            if (jsonRef.getJson() == null) {
                return;
            }

            // Card validation returns result code 8; otherwise RESULT_OK carries the account or
            // mobile number back to the caller.
            if (cardValidated)
                setResult(8);
            else
                setResult(RESULT_OK, new Intent().putExtra("accountOrMobileNumber", accountOrMobileNumber));
            dismissProgress();
            hideKeyboardFor(this);
            // All three branches start the same dashboard intent, so the action value changes
            // which branch runs but not where the user lands.
            if (cardValidated || action == null || action.equalsIgnoreCase("-9") || action.equalsIgnoreCase("-7")) {
                if (action != null && action.equalsIgnoreCase("-7")) {

                    Intent intent = new Intent(this, DashboardActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();

                } else {

                    Intent intent = new Intent(this, DashboardActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            } else {

                Intent intent = new Intent(this, DashboardActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();

            }
        } else if (jsonRef.getName() != null && jsonRef.getName().equalsIgnoreCase(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
            // Temporary unavailability, like the fallback branch below, still reports RESULT_OK
            // without data and goes to the dashboard.
            dismissProgress();
            setResult(RESULT_OK);
            hideKeyboardFor(this);

            Intent intent = new Intent(this, DashboardActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();

        } else {

            dismissProgress();
            setResult(RESULT_OK);
            hideKeyboardFor(this);

            Intent intent = new Intent(this, DashboardActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSavePrepaidNumberWebJobCompletedEvent(EmptyMarker marker) {
        // Dismisses progress and then calls savePrepaidNumber again, which shows progress and,
        // when online, queues another ProfileFetcher job.
        dismissProgress();
        savePrepaidNumber();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Any Throwable from registration is caught and ignored, so onStart never fails because of
        // it.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable th) {
        }
    }

    @Override
    protected void onStop() {
        // Unregistering here means events posted while the activity is stopped are not delivered
        // to these handlers.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
