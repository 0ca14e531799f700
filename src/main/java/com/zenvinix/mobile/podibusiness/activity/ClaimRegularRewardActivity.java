/*
 * Shows a daily gift reveal screen. It hides every gift view at once, then after 400 ms fades the
 * gift icon in and asks for the gift's value with a DailyGiftsTask. A successful ValuePair event
 * animates the returned amount into view. When the ADMOB_SHOW_VIDEO preference is set, a double
 * button appears; finishing its rewarded video sends a GiftBonusTask for the same gift id, whose
 * SerializableNameHolder event closes the screen with RESULT_OK on success. Both results come back
 * over EventBus, which only reaches the activity between onStart and onStop. The claim button and
 * the failure dialogs leave through the animated onBackPressed.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.MobileAds;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.api.DailyGiftsTask;
import com.zenvinix.mobile.podibusiness.api.GiftBonusTask;
import com.zenvinix.mobile.podibusiness.custom.CustomFontButton;
import com.zenvinix.mobile.podibusiness.data.SerializableNameHolder;
import com.zenvinix.mobile.podibusiness.data.ValuePair;
import com.zenvinix.mobile.podibusiness.interfaces.SecondaryActionListener;
import com.zenvinix.mobile.podibusiness.util.AppConstants;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The activity is its own RewardedVideoAdListener. Only the loaded, completed and closed callbacks
 * have bodies; the others are left empty.
 */
public class ClaimRegularRewardActivity extends BaseActivity implements com.google.android.gms.ads.reward.RewardedVideoAdListener {

    /**
     * Hidden in onCreate. updateDoubleButtonVisibility shows or hides it after a successful gift
     * lookup, and it is hidden again once a video completes.
     */
    private CustomFontButton doubleButton;
    private TextView claimButton;
    private RelativeLayout giftIconView;
    private LinearLayout backgroundView;
    private RelativeLayout giftBackground;
    private RelativeLayout giftRevealedBackground;
    private TextView amountText;
    /**
     * Shapes the short size pulse on the amount in animateAmountReveal.
     */
    private AnticipateOvershootInterpolator overshootInterpolator;
    /**
     * Set to 200 ms in onCreate and shared by every fade. The size pulse in animateAmountReveal
     * uses its own fixed 200 ms instead.
     */
    private int animationDuration;
    /**
     * Reset to false on every ad load request and set to true only in onRewardedVideoCompleted. onRewardedVideoAdClosed re-sends the bonus
     * claim only while it is true.
     */
    private boolean doubleRequested;
    private com.google.android.gms.ads.reward.RewardedVideoAd rewardedAd;
    /**
     * Copied from the "id" extra in onCreate, which gives 0 when the extra is absent. The ad
     * callbacks use this field because they receive no id of their own.
     */
    private int giftId;

    /**
     * The default thread mode delivers on the thread that posted the event, so the body moves to
     * the UI thread before it dismisses progress, shows dialogs or finishes.
     */
    @Subscribe
    public void onPostAdMobGiftBonusWebJobCompletedEvent(final SerializableNameHolder nameHolder) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                dismissProgress();
                // SUCCESS.equalsIgnoreCase(null) is false, so a null name skips this branch. The
                // null guard below then sends it to the generic error dialog.
                if (PaymasterConstants.SUCCESS.equalsIgnoreCase(nameHolder.getName())) {

                    // Returns RESULT_OK and closes at once, without the fade-out that
                    // onBackPressed plays.
                    setResult(RESULT_OK);
                    finish();
                } else if (nameHolder.getName() != null &&
                        nameHolder.getName().equalsIgnoreCase(PaymasterConstants.DAILY_GIFT_BONUS_NOT_AVAILABLE)) {

                    // Both listener bodies are empty, so dismissing the dialog leaves the screen
                    // open with the double button already hidden by onRewardedVideoCompleted.
                    showErrorDialog(ClaimRegularRewardActivity.this,
                            "Error", "Gift bonus not available. Try again tomorrow", getResources().getString(R.string.ok),
                            null, new SecondaryActionListener() {

                                @Override
                                public void onPrimary() {

                                }

                                @Override
                                public void onSecondary() {

                                }
                            },
                            false);
                } else {

                    showErrorDialog(ClaimRegularRewardActivity.this,
                            "Error",
                            getString(R.string.default_error_message), getResources().getString(R.string.ok),
                            null, new SecondaryActionListener() {

                                @Override
                                public void onPrimary() {

                                }

                                @Override
                                public void onSecondary() {

                                }
                            },
                            false);
                }
            }
        });
    }

    /**
     * Shows progress before queuing the bonus job; the SerializableNameHolder handler dismisses
     * it. When offline, nothing is queued, a snackbar anchored on amountText is shown, and no
     * event follows.
     */
    private void claimReward(final int id) {
        if (isNetworkConnected()) {
            showProgress();
            requestManager.addJobInBackground(new GiftBonusTask(id));
        } else {
            showSnackbar(amountText, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Clears doubleRequested before each load so a leftover true cannot make
     * onRewardedVideoAdClosed claim. The loaded callback then plays the video straight away.
     */
    private void loadRewardedAd() {

        doubleRequested = false;
        rewardedAd.loadAd("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                new com.google.android.gms.ads.AdRequest.Builder().build());
    }

    /**
     * Reads ADMOB_SHOW_VIDEO with false as the default, so a missing preference keeps the button
     * GONE.
     */
    private void updateDoubleButtonVisibility() {

        boolean shouldShow =
                prefs.getBoolean(PaymasterConstants.ADMOB_SHOW_VIDEO, false);
        if (shouldShow) {
            doubleButton.setVisibility(View.VISIBLE);
        } else {
            doubleButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoAdLoaded() {

        // Passes straight to rewardedAd.show() with no other state change.
        rewardedAd.show();
    }

    /**
     * The reward item is ignored; the bonus is claimed from onRewardedVideoCompleted instead.
     */
    @Override
    public void onRewarded(com.google.android.gms.ads.reward.RewardItem error) {

    }

    /**
     * Hides the button so it cannot start a second load, then claims immediately. The flag is cleared after the claim,
     * so onRewardedVideoAdClosed does not send a second GiftBonusTask for the same giftId.
     */
    @Override
    public void onRewardedVideoCompleted() {

        doubleRequested = true;
        // Destroys the ad instance as soon as the video completes, before the claim is queued.
        rewardedAd.destroy(this);
        doubleButton.setVisibility(View.GONE);
        claimReward(giftId);
        doubleRequested = false;
    }

    /**
     * Builds the task that onCreate posts 400 ms after start. It fades the icon from 0 to 1 over
     * animationDuration and queues the DailyGiftsTask in the same step, without waiting for the
     * fade to end.
     */
    Runnable createUiRunnable(final int claimId) {

        return new Runnable() {
            public void run() {
                giftIconView.animate().alpha(1.0f).setDuration(animationDuration).setListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationEnd(Animator animation) {

                        super.onAnimationEnd(animation);
                    }
                });
                requestGiftBonus(claimId);
            }
        };
    }

    /**
     * Queues the gift lookup without a progress dialog; the answer comes back as a ValuePair
     * event. When offline, only the snackbar appears and no event follows, so the amount, claim
     * button and revealed background stay at alpha 0.
     */
    public void requestGiftBonus(int claimId) {

        if (isNetworkConnected()) {
            DailyGiftsTask task = new DailyGiftsTask(claimId);
            requestManager.addJobInBackground(task);
        } else {
            showSnackbar(amountText, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * The only caller passes amountText as view. The icon, amount, revealed background and claim
     * button all fade to full alpha together over animationDuration. The returned text replaces
     * the intent amount when the amount fade starts, while the view is still near alpha 0.
     */
    public void animateAmountReveal(final View view, final String text) {

        // A ViewPropertyAnimator keeps its listener for later animations. Setting null drops the
        // listener left on the icon by createUiRunnable.
        giftIconView.animate().alpha(1.0f).setDuration(animationDuration)
                .setListener(null);
        amountText.animate().alpha(1.0f).setDuration(animationDuration).setListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {

                super.onAnimationStart(animation);
                amountText.setText(text);
                // Grows from 100% to 105% on both axes. The pivot values are absolute pixels, 50
                // px from the view's left and top edges, not the view's centre.
                ScaleAnimation scaleAnimation = new ScaleAnimation(
                        1f, 1.05f,
                        1.0f, 1.05f,
                        50f, 50f);
                scaleAnimation.setDuration(200);
                scaleAnimation.setRepeatCount(2);
                // A repeat count of 1 gives two passes, 400 ms in total. Under the default restart
                // mode each pass begins again at 100%. Without fillAfter the view returns to
                // normal size at the end.
                scaleAnimation.setRepeatCount(1);
                // The anticipate-overshoot curve first dips below the start size, then overshoots
                // past 105% before settling.
                scaleAnimation.setInterpolator(overshootInterpolator);
                scaleAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                // Starts on the passed view as the amount fade begins, so the 400 ms pulse
                // overlaps the 200 ms fade.
                view.startAnimation(scaleAnimation);
            }
        });

        giftRevealedBackground.animate().alpha(1.0f).setDuration(animationDuration)
                .setListener(null);

        claimButton.animate().alpha(1.0f).setDuration(animationDuration)
                .setListener(null);
    }

    @Override
    public void onRewardedVideoAdClosed() {

        if (doubleRequested) {
            claimReward(giftId);
        }
    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    /**
     * A failed load changes nothing on screen: the button stays visible, and another tap calls
     * loadRewardedAd again.
     */
    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {

    }

    /**
     * Handles the DailyGiftsTask result. getFirst is the status; getSecond is the amount text on
     * success and is otherwise compared with GIFT_NOT_AVAILABLE. Delivery is on the main thread,
     * so runOnUiThread runs the body immediately.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostDailyGiftClaimWebJobCompletedEvent(final ValuePair valuePair) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                // A null status fails equalsIgnoreCase, and a null second value fails the guard
                // below. Either case lands in the generic error dialog.
                if (PaymasterConstants.SUCCESS.equalsIgnoreCase(valuePair.getFirst())) {
                    animateAmountReveal(amountText, valuePair.getSecond());
                    // The double button can appear only after a successful lookup; until then it
                    // stays GONE from onCreate.
                    updateDoubleButtonVisibility();
                } else if (valuePair.getSecond() != null &&
                        valuePair.getSecond().equalsIgnoreCase(PaymasterConstants.GIFT_NOT_AVAILABLE)) {

                    showErrorDialog(ClaimRegularRewardActivity.this,
                            "Error", "Gift not available. Try again tomorrow", getResources().getString(R.string.ok),
                            null, new SecondaryActionListener() {

                                @Override
                                public void onPrimary() {

                                    // OK leaves through the animated exit. The secondary action
                                    // has a null label and an empty body.
                                    onBackPressed();
                                }

                                @Override
                                public void onSecondary() {

                                }
                            },
                            false);

                } else {
                    showErrorDialog(ClaimRegularRewardActivity.this,
                            "Error",
                            getString(R.string.default_error_message), getResources().getString(R.string.ok),
                            null, new SecondaryActionListener() {

                                @Override
                                public void onPrimary() {

                                    // Either action of the generic error dialog runs the same
                                    // fade-out exit as the claim button.
                                    onBackPressed();
                                }

                                @Override
                                public void onSecondary() {

                                    onBackPressed();
                                }
                            },
                            false);
                }
            }
        });
    }

    /**
     * Fades the claim button first. When that ends, it starts the gift fades and calls supportFinishAfterTransition right
     * away without waiting for them. The default back handling is never invoked, and every exit
     * path sets RESULT_OK.
     */
    @Override
    public void onBackPressed() {

        claimButton.animate().alpha(0.0f).setDuration(animationDuration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {

                // Setting GONE after the fade stops the invisible button from taking taps while
                // the remaining fades run.
                claimButton.setVisibility(View.GONE);
                giftBackground.animate().alpha(0.0f).setDuration(animationDuration).setListener(null);
                giftIconView.animate().alpha(0.0f).setDuration(animationDuration).setListener(null);
                setResult(RESULT_OK);
                // Uses the return transition when one is set; otherwise it simply finishes the
                // activity.
                supportFinishAfterTransition();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // The try block lets onStart go on if EventBus throws, for example when this subscriber is
        // already registered.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable throwable) {
            // Ignored
        }
    }

    @Override
    protected void onStop() {
        // Neither handler is sticky, so results posted while the screen is stopped do not reach
        // them later.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regular_reward);
        doubleButton = findViewById(R.id.btnDoublePoints);
        doubleButton.setVisibility(View.GONE);
        // The SDK's rewarded-video instance, with this activity as its listener. Its load,
        // completion and close callbacks drive the double-points flow.
        rewardedAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedAd.setRewardedVideoAdListener(this);
        doubleButton.setOnClickListener(view -> loadRewardedAd());
        // These defaults hold only when getIntent() is null. With an intent but no extras,
        // getStringExtra returns null and getIntExtra returns 0. For example, a missing "id" gives
        // giftId 0 and a DailyGiftsTask(0) lookup.
        String amount = "0";
        int claimId = 0;
        animationDuration = 200;

        if (getIntent() != null) {
            amount = getIntent().getStringExtra(PaymasterConstants.AMOUNT);
            claimId = getIntent().getIntExtra("id", 0);
            giftId = claimId;
            getIntent().getIntExtra("position", 0);
        }
        overshootInterpolator = new AnticipateOvershootInterpolator();
        backgroundView = findViewById(R.id.bg_view);
        giftBackground = findViewById(R.id.gift_background_iv);
        giftRevealedBackground = findViewById(R.id.gift_revealed_background_iv);
        claimButton = findViewById(R.id.claimBtn);
        giftIconView = findViewById(R.id.gift_icon_view);

        amountText = findViewById(R.id.amountTv);
        amountText.setText(amount);
        claimButton.setVisibility(View.VISIBLE);
        giftIconView.setVisibility(View.VISIBLE);

        // setting initial forms
        amountText.animate()
                .alpha(0.0f)
                .setDuration(0)
                .setListener(null);

        // A duration of 0 hides each view at once, so the fade-ins that follow all start from
        // alpha 0.
        claimButton.animate()
                .alpha(0.0f)
                .setDuration(0)
                .setListener(null);

        giftIconView.animate()
                .alpha(0.0f)
                .setDuration(0)
                .setListener(null);
        giftBackground.animate()
                .alpha(0.0f)
                .setDuration(0)
                .setListener(null);
        giftRevealedBackground.animate()
                .alpha(0.0f)
                .setDuration(0)
                .setListener(null);

        // setStatusBarColor exists only from Lollipop on. The recolour waits 700 ms, after the 400
        // ms content fade-in has begun.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {

                    Window window = getWindow();
                    // clear FLAG_TRANSLUCENT_STATUS flag:
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    // finally change the color
                    window.setStatusBarColor(ContextCompat.getColor(ClaimRegularRewardActivity.this, R.color.color_blue));
                }
            }, 700);
        }
        int finalClaimId = claimId;
        // Example timeline: views are hidden at 0 ms, the icon fades in from 400 to 600 ms and the
        // lookup is queued at 400 ms, the status bar recolours at 700 ms, and the amount reveal
        // waits for the lookup event.
        new Handler(Looper.getMainLooper()).postDelayed(createUiRunnable(finalClaimId), 400);

        // The claim button sends no request of its own; it runs the same animated exit as back.
        claimButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
