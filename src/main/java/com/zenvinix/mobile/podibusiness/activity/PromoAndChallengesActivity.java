/*
 * Shows one promotion or challenge card with its fields, filled from a NamedItemHolder event
 * delivered on the main thread after a ChallengesRequest job has been queued. The card shows
 * points or percentage text, a milestone progress bar, a profile image fetched with an
 * authorization header, and a countdown. The data is reloaded on pull-to-refresh, when the
 * countdown finishes, or when a countdown paused in onStop has already expired by the next
 * onStart. A local broadcast receiver turns push payloads into banners and, for push type 10,
 * shows a stored in-app message or leaves for the blocked-user screen.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.api.ChallengesRequest;
import com.zenvinix.mobile.podibusiness.data.NamedItemHolder;
import com.zenvinix.mobile.podibusiness.dialogs.LoyaltyPointsFragment;
import com.zenvinix.mobile.podibusiness.model.Address;
import com.zenvinix.mobile.podibusiness.model.LoanRecord;
import com.zenvinix.mobile.podibusiness.model.ValueHolder;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.sasank.roundedhorizontalprogress.RoundedHorizontalProgressBar;

import java.text.DecimalFormat;

import inapp.notification.banner.NotificationHelper;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PromoAndChallengesActivity extends BaseActivity {
    private static final String TAG = PromoAndChallengesActivity.class.getSimpleName();
    private AppCompatImageView imageView;
    private TextView titleView;
    private TextView subtitleView;
    private TextView giftView;
    private TextView timeRemainingView;
    private TextView amountView;
    private TextView milestoneView;
    private RelativeLayout emptyView, challengeLayout, noDataView;
    private CountDownTimer countDownTimer;
    /**
     * Absolute end of the running countdown on the SystemClock.elapsedRealtime clock, which keeps
     * counting while the device sleeps, so onStart can work out how much time is left after the
     * activity was stopped.
     */
    private long countdownEndTime;
    /**
     * Set in onStop only when a timer was actually running; onStart checks it and clears it, so a
     * countdown is resumed at most once per stop.
     */
    private boolean countdownStopped;
    /**
     * Last value drawn on the progress bar, used as the start of the next animation so a refresh
     * animates from the old milestone rather than from zero.
     */
    private int previousProgress;
    private RoundedHorizontalProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout notificationLayout,giftLayout;
    private TextView notificationMessageView;
    private Animation blinkAnimation;
    private LoyaltyPointsFragment pointsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promo_and_challenges);
        FirebaseAnalytics.getInstance(this);
        initViews();
        loadChallenges(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // EventBus.register throws if this subscriber is already registered, which happens on a
        // second onStart because unregistering is done only in onDestroy; the error is swallowed
        // so the activity keeps starting.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
        }
        hideKeyboardFor(this);
        if (countdownStopped) {
            countdownStopped = false;
            // Example: stopped with 5 minutes left and restarted 2 minutes later gives timeLeft of
            // 3 minutes and the timer resumes; restarted after 6 minutes gives a negative value
            // and the challenge is fetched again instead.
            long timeLeft = countdownEndTime - SystemClock.elapsedRealtime();
            if (timeLeft > 0) {
                startCountdown(timeLeft);
            } else {
                loadChallenges(false);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Must be read before cancelCountdown, which nulls the timer and would make every stop
        // look as if no countdown was running.
        countdownStopped = countDownTimer != null;
        cancelCountdown();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        super.onDestroy();
    }

    /**
     * The transaction is always put on the back stack; addToBackstack only decides whether the
     * entry is named with tag or left unnamed. Any exception from building or committing the
     * transaction is printed and dropped, so a failed swap leaves the container as it was.
     */
    private void replaceFragment(Fragment fragment, int layoutId, boolean addToBackstack, String tag) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(layoutId, fragment);
            if (addToBackstack) {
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
     * besideProgressLoading is true when the swipe-refresh spinner is already visible, so the
     * blocking progress dialog is not shown on top of it. The running countdown is cancelled first
     * so its onFinish cannot start a second reload while this request is pending. Without a
     * network the refresh spinner is stopped, because no event will arrive to stop it.
     */
    private void loadChallenges(boolean besideProgressLoading) {
        if (isNetworkConnected()) {
            cancelCountdown();
            requestManager.addJobInBackground(new ChallengesRequest());
            if (!besideProgressLoading)
                showProgress();
        } else {
            swipeRefreshLayout.setRefreshing(false);
            showSnackbar(titleView, getString(R.string.no_internet_connetion));
        }
    }

    private void initViews() {
        // The half-blink animation is started on the arrow icon once here.
        blinkAnimation = new AnimationUtils().loadAnimation(this, R.anim.half_blink_once);
        notificationMessageView = findViewById(R.id.notification_message_tv);
        notificationLayout = findViewById(R.id.notification_layout);
        notificationLayout.setVisibility(View.GONE);
        AppCompatImageView arrowImageView = findViewById(R.id.arrow_iv);
        arrowImageView.startAnimation(blinkAnimation);
        findViewById(R.id.notification_close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the banner also removes the stored message, so a later
                // showInAppNotification finds an empty string and stays hidden.
                notificationLayout.setVisibility(View.GONE);
                prefsEditor.remove("in_app_notifications");
                prefsEditor.commit();
            }
        });
        // Registered here and unregistered in onDestroy, so banners can be shown for the whole
        // lifetime of the activity, including while it is stopped.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(notificationReceiver, new IntentFilter(PaymasterConstants.NOTIFICATED_RECIEVED));

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        // A larger pull distance than the default is needed before a refresh fires.
        swipeRefreshLayout.setDistanceToTriggerSync(350);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadChallenges(true);
            }
        });
        swipeRefreshLayout.setColorSchemeResources(R.color.colorYellow, R.color.colorPrimary, R.color
                .colorRedDark, R.color.colorDarkblue);
        previousProgress=0;
        emptyView = findViewById(R.id.empty_view);
        challengeLayout = findViewById(R.id.challenge_ll);
        noDataView = findViewById(R.id.no_data_view);
        giftLayout = findViewById(R.id.gift_ll);
        progressBar=findViewById(R.id.progress_bar);
        noDataView.setVisibility(View.GONE);
        challengeLayout.setVisibility(View.GONE);
        giftLayout.setVisibility(View.GONE);
        titleView = findViewById(R.id.title_tv);
        subtitleView = findViewById(R.id.subtitle_tv);
        timeRemainingView = findViewById(R.id.time_remaining_tv);
        imageView = findViewById(R.id.iv);
        amountView = findViewById(R.id.amount_tv);
        milestoneView=findViewById(R.id.milestone_tv);
        giftView=findViewById(R.id.gift_tv);
        giftLayout =  findViewById(R.id.gift_ll);
        challengeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // The loyalty points panel is placed in its own container once during setup; it is not
        // replaced when the challenge data is refreshed.
        pointsFragment = LoyaltyPointsFragment.newInstance(false,false);
        replaceFragment(pointsFragment, R.id.pointsMobileContainer, false, "pointsMobileContainer");
        findViewById(R.id.backRl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    /**
     * timeRemaining is in milliseconds. A value of zero or less clears the label and starts no
     * timer, and then no automatic reload happens until the user refreshes. Any previous timer
     * must already be cancelled by the caller, because this method overwrites countDownTimer
     * without stopping it.
     */
    private void startCountdown(long timeRemaining) {
        if (timeRemaining <= 0) {
            timeRemainingView.setText("");
            return;
        }
        countdownEndTime = SystemClock.elapsedRealtime() + timeRemaining;
        // Ticks once per second; each tick rebuilds the label from the milliseconds left rather
        // than counting down a stored value, so skipped ticks never make the display drift.
        countDownTimer = new CountDownTimer(timeRemaining, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The label is white while more than one hour (3600000 ms) remains and turns red
                // for the last hour.
                if (millisUntilFinished > 3600000) {
                    timeRemainingView.setTextColor(getResources().getColor(R.color.colorWhite));
                } else {
                    timeRemainingView.setTextColor(getResources().getColor(R.color.colorRed));
                }

                // Example: 90061000 ms gives days 1, hours 1, minutes 1 and seconds 1, shown as
                // 01D 01H 01M 01S; with 59000 ms only 59S is shown, because the leading units that
                // are zero are dropped.
                final long days = (millisUntilFinished / 86400000) % 60;
                final long hours = (millisUntilFinished / 3600000) % 24;
                final long minutes = (millisUntilFinished / 60000) % 60;
                final long seconds = (millisUntilFinished / 1000) % 60;
                final String countdownText;
                if (days > 0) {
                    countdownText = String.format("%02d", days) + "D " + String.format("%02d", hours) + "H " + String
                            .format("%02d", minutes) + "M " + String.format("%02d", seconds) + "S";
                } else if (hours > 0) {
                    countdownText = String.format("%02d", hours) + "H " + String.format("%02d", minutes) + "M " +
                            String.format("%02d", seconds) + "S";
                } else if (minutes > 0) {
                    countdownText = String.format("%02d", minutes) + "M " + String.format("%02d", seconds) + "S";
                } else {
                    countdownText = String.format("%02d", seconds) + "S";
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        timeRemainingView.setText(countdownText);
                    }
                });
            }

            @Override
            public void onFinish() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        timeRemainingView.setText("");
                    }
                });
                loadChallenges(false);
            }
        }.start();
    }

    private void cancelCountdown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * The finishing activity returns RESULT_OK to its caller whether it is left through the system
     * back action or the back button in the layout.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_OK);
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChallengesWebJobCompletedEvent(final NamedItemHolder event) {
        swipeRefreshLayout.setRefreshing(false);
        if (event.getName() != null && event.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            if (event.getItem() != null) {
                emptyView.setVisibility(View.GONE);
                noDataView.setVisibility(View.GONE);
                challengeLayout.setVisibility(View.VISIBLE);
                final LoanRecord promoAndChallengesInfo = event.getItem();

                titleView.setText(promoAndChallengesInfo.getAccountName());
                subtitleView.setText(promoAndChallengesInfo.getAccountNumber());
                if (promoAndChallengesInfo.isVerified()) {
                    // Verified records show the principal as whole points; the "#" pattern rounds
                    // away any fraction, for example 1250.6 becomes 1251 Points. The gift line
                    // only appears when the interest rate is above zero.
                    amountView.setText(new DecimalFormat("#").format(promoAndChallengesInfo.getPrincipal()) + " Points");
                    if (promoAndChallengesInfo.getInterestRate() > 0) {
                        giftView.setText("You are getting " + new DecimalFormat("#").format(promoAndChallengesInfo.getInterestRate()) + " more points than others");
                        giftLayout.setVisibility(View.VISIBLE);
                    }else{
                        giftLayout.setVisibility(View.GONE);
                    }
                } else {
                    // Unverified records show the applied date as a percentage and use the
                    // approved date as the extra percentage in the gift line, shown only when it
                    // is above zero.
                    amountView.setText(promoAndChallengesInfo.getAppliedDate() + "%");
                    if (promoAndChallengesInfo.getApprovedDate() > 0) {
                        giftView.setText("You are getting " + promoAndChallengesInfo.getApprovedDate() + " %  more than others");
                        giftLayout.setVisibility(View.VISIBLE);
                    }else{
                        giftLayout.setVisibility(View.GONE);
                    }
                }
                promoAndChallengesInfo.getNote();
                challengeLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                // Progress is term over status as a percentage, for example 3 of 4 gives 75. A
                // status of zero makes the float division give Infinity, which Math.round turns
                // into Integer.MAX_VALUE, or NaN when term is also zero, which rounds to 0.
                int progress=Math.round(((float)promoAndChallengesInfo.getTerm()/(float)promoAndChallengesInfo.getStatus())*100);
                progressBar.animateProgress(1000,previousProgress,progress);
                previousProgress =progress;
                milestoneView.setText(promoAndChallengesInfo.getTerm()+"/"+promoAndChallengesInfo.getStatus());
                // The id can arrive as null or as the literal text "null"; both count as having no
                // image.
                boolean hasProfileImage = promoAndChallengesInfo.getLoanId() != null;
                // fall back to the watermark when there is no image id
                if (!hasProfileImage || promoAndChallengesInfo.getLoanId()
                        .equalsIgnoreCase("null")) {
                    imageView.setImageResource(R.drawable.pm_watermark);
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                } else {
                    String url = PaymasterConstants.BASE_URL + PaymasterConstants.GET_PROFILE_IMAGE + promoAndChallengesInfo.getLoanId();
                    LazyHeaders.Builder headerBuilder = new LazyHeaders.Builder();
                    // The image endpoint receives the stored access token as its authorization
                    // header, or an empty header value when no token is stored.
                    headerBuilder.addHeader(PaymasterConstants.AUTHORIZATION, prefs.getString(PaymasterConstants.ACCESS_TOKEN, ""));
                    LazyHeaders headers = headerBuilder.build();
                    GlideUrl glideUrl = new GlideUrl(url, headers);
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    // A small spinning drawable stands in for the image while Glide loads it.
                    CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(this);
                    circularProgressDrawable.setStrokeWidth(8f);
                    circularProgressDrawable.setCenterRadius(10f);
                    circularProgressDrawable.start();
                    Glide.with(this).load(glideUrl).apply(new RequestOptions().placeholder(circularProgressDrawable)).into(imageView);
                }
                // The maturity date is passed as the number of milliseconds left, so a value of
                // zero or less leaves the timer label empty.
                startCountdown(promoAndChallengesInfo.getMaturityDate());
            } else {
                challengeLayout.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                noDataView.setVisibility(View.VISIBLE);
            }
            dismissProgress();
        } else if (event.getName() != null && event.getName().equalsIgnoreCase(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
            dismissProgress();
            openMaintenance();
        } else {
            boolean itemExists = event.getName() != null && event.getName().equalsIgnoreCase(PaymasterConstants.INVALID_TOKEN);
            dismissProgress();
            if (itemExists == true) {
                startActivity(new Intent(PromoAndChallengesActivity.this, SplashActivity.class));
                setResult(RESULT_CANCELED);
                finish();
            } else {
                showSnackbar(titleView, getString(R.string.default_error_message));
            }
        }
    }

    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // pushType falls back to 0 when the extra is missing, so only broadcasts that
            // explicitly carry type 10 reach handleActionIntent.
            int pushType = intent.getIntExtra(PaymasterConstants.PUSH_TYPE, 0);
            if (intent.getExtras() != null) {
                // The payload under "push_intent_data" decides the banner text: the value of a
                // ValueHolder or the street of an Address. Any other type shows no banner, but the
                // push type check below still runs.
                if (intent.getSerializableExtra("push_intent_data") != null) {
                    if (intent
                            .getSerializableExtra("push_intent_data") instanceof ValueHolder) {
                        ValueHolder valueHolder = (ValueHolder) intent
                                .getSerializableExtra("push_intent_data");
                        NotificationHelper.getInstance()
                                          .showNotification(giftLayout, PromoAndChallengesActivity.this,
                                             NotificationHelper.DEFAULT_TYPE,
                                             valueHolder
                                                .getValue(), NotificationHelper.DEFAULT_DURATION);
                        // getView is read after showNotification so the banner just built gets the
                        // blue background before it is shown.
                        NotificationHelper.getInstance().getView().setBackgroundColor(PromoAndChallengesActivity.this.getResources().getColor(R.color.color_blue));
                        NotificationHelper.getInstance().show();
                    }else if (intent.getSerializableExtra("push_intent_data") instanceof Address) {
                        Address promo = (Address) intent
                                .getSerializableExtra("push_intent_data");
                        NotificationHelper.getInstance()
                                          .showNotification(giftLayout, PromoAndChallengesActivity.this,
                                             NotificationHelper.DEFAULT_TYPE,
                                             promo
                                                     .getStreet(), NotificationHelper.DEFAULT_DURATION);
                        NotificationHelper.getInstance().getView().setBackgroundColor(PromoAndChallengesActivity.this.getResources().getColor(R.color.color_blue));
                        NotificationHelper.getInstance().show();
                    }
                }
            if (pushType == 10) {
                handleActionIntent(intent);
            }
        }

        }
    };

    /**
     * A missing action extra counts as 0. Action 7 shows the stored in-app message, action 3 opens
     * the blocked-user screen and closes this one with RESULT_CANCELED, and every other value is
     * ignored.
     */
    private void handleActionIntent(Intent intent) {
        int action = 0;
        if(intent.hasExtra("action")) {
            action = intent.getIntExtra("action", 0);
        }
        switch (action){
            case 7 :
                showInAppNotification();
                break;
            case 3 :
                startActivity(new Intent(this, UserBlockedActivity.class));
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
    }

    /**
     * The message comes from shared preferences under the key that the close button removes; when
     * it is missing or empty the banner keeps its current visibility.
     */
    public void showInAppNotification(){
        String message = prefs.getString("in_app_notifications", "");
        if (message.length() > 0) {
            notificationMessageView.setText(message);
            notificationLayout.setVisibility(View.VISIBLE);
        }
    }
}
