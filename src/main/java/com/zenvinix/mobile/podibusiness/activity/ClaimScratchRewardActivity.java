/*
 * Shows a scratch-card gift. The card layers fade out, then after 400 ms the scratch layer and
 * revealed background fade back in while a DailyGiftsTask asks for the amount; a successful
 * ValuePair event writes that amount into amountText. A ScratchoffController tracks scratching,
 * and at 40% cleared its callback marks the card scratched and fades the claim button in. With
 * ADMOB_SHOW_VIDEO set, a double button plays a rewarded video, and completing it sends a
 * GiftBonusTask. A successful bonus result closes the screen with RESULT_OK. Events arrive only
 * while registered between onStart and onStop.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jackpocket.scratchoff.ScratchoffController;

import com.google.android.gms.ads.MobileAds;
import com.jackpocket.scratchoff.views.ScratchableLinearLayout;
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
 * have bodies.
 */
public class ClaimScratchRewardActivity extends BaseActivity implements com.google.android.gms.ads.reward.RewardedVideoAdListener {

    public static final String TAG = ClaimScratchRewardActivity.class.getSimpleName();
    /**
     * Set to 200 ms in onCreate and used by every fade here, including the initial hide, which is
     * animated rather than instant.
     */
    int animationDuration;
    TextView claimButton;
    /**
     * The scratchable top layer. It fades in after 400 ms and is faded out on exit only while the
     * card is unscratched.
     */
    ScratchableLinearLayout scratchView;
    private com.google.android.gms.ads.reward.RewardedVideoAd rewardedAd;
    private CustomFontButton doubleButton;
    private RelativeLayout scratchBehindView;
    private RelativeLayout revealedBackground;
    private TextView amountText;
    /**
     * Set only by the controller's completion callback; onBackPressed reads it to decide whether
     * to fade the scratch layer.
     */
    private boolean scratched;
    /**
     * Assigned at the end of onCreate and receives the activity's pause, resume and destroy calls.
     */
    private ScratchoffController scratchCard;
    /**
     * Read from the "id" extra, 0 when absent. The same id serves the gift lookup and the bonus
     * claim.
     */
    private int giftId;
    /**
     * Reset on every ad load request and set only in onRewardedVideoCompleted. onRewardedVideoAdClosed claims only while it is true.
     */
    private boolean doubleRequested;

    /**
     * Shows progress and queues the bonus job; the SerializableNameHolder handler dismisses the
     * progress. When offline, only a snackbar on amountText appears and no event follows.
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
     * Clears doubleRequested before each load, so only a later completion can set it. The loaded
     * callback plays the video without further input.
     */
    private void loadRewardedAd() {

        doubleRequested = false;
        rewardedAd.loadAd("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                new com.google.android.gms.ads.AdRequest.Builder().build());
    }

    /**
     * Uses false when ADMOB_SHOW_VIDEO is missing, which keeps the button GONE.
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

    /**
     * Plays the video as soon as it loads, so a tap on the double button goes straight into
     * playback.
     */
    @Override
    public void onRewardedVideoAdLoaded() {

        rewardedAd.show();
    }

    /**
     * The reward item is ignored; the claim is made from onRewardedVideoCompleted.
     */
    @Override
    public void onRewarded(com.google.android.gms.ads.reward.RewardItem error) {

    }

    @Override
    public void onRewardedVideoCompleted() {

        doubleRequested = true;
        // Hides the button so it cannot start a second load, then clears the flag and claims immediately, so
        // onRewardedVideoAdClosed does not claim again.
        rewardedAd.destroy(this);
        doubleButton.setVisibility(View.GONE);
        doubleRequested = false;
        // The result returns through onPostAdMobGiftBonusWebJobCompletedEvent, which finishes with
        // RESULT_OK on success.
        claimReward(giftId);
    }

    /**
     * Queues the amount lookup without a progress dialog. When offline, only the snackbar appears
     * and amountText is never filled in.
     */
    public void requestGiftBonus(int id) {

        if (isNetworkConnected()) {
            DailyGiftsTask task = new DailyGiftsTask(id);
            requestManager.addJobInBackground(task);
        } else {
            showSnackbar(amountText, getString(R.string.no_internet_connetion));
        }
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
     * A failed load leaves the button visible, so another tap requests a new load.
     */
    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {

    }

    /**
     * The default thread mode delivers on the posting thread, hence the switch to the UI thread
     * before dialogs or finish.
     */
    @Subscribe
    public void onPostAdMobGiftBonusWebJobCompletedEvent(final SerializableNameHolder nameHolder) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                dismissProgress();
                // A null name fails this comparison and the null guard below, so it reaches the
                // generic error dialog.
                if (PaymasterConstants.SUCCESS.equalsIgnoreCase(nameHolder.getName())) {

                    // Closes at once with RESULT_OK, skipping the fade-out in onBackPressed.
                    setResult(RESULT_OK);
                    finish();
                } else if (nameHolder.getName() != null &&
                        nameHolder.getName().equalsIgnoreCase(PaymasterConstants.DAILY_GIFT_BONUS_NOT_AVAILABLE)) {

                    // Both listener bodies are empty, so the screen stays open after the dialog,
                    // with the double button already hidden.
                    showErrorDialog(ClaimScratchRewardActivity.this,
                            "Error", "Gift bonus not available. Try again tomorrow", getResources().getString(R.string.ok),
                            null,
                            new SecondaryActionListener() {

                                @Override
                                public void onPrimary() {

                                }

                                @Override
                                public void onSecondary() {

                                }
                            },
                            false);
                } else {

                    showErrorDialog(ClaimScratchRewardActivity.this,
                            "Error", getString(R.string.default_error_message), getResources().getString(R.string.ok),
                            null,
                            new SecondaryActionListener() {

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
     * Main-thread delivery lets this touch views directly. getFirst is the status; getSecond is
     * the amount on success and is otherwise compared with GIFT_NOT_AVAILABLE.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostDailyGiftClaimWebJobCompletedEvent(final ValuePair valuePair) {

        dismissProgress();
                if (PaymasterConstants.SUCCESS.equalsIgnoreCase(valuePair.getFirst())) {
                    // The amount is written and the double button may appear whether or not the
                    // card has been scratched yet.
                    amountText.setText(valuePair.getSecond());
                    updateDoubleButtonVisibility();
                } else if (valuePair.getSecond() != null &&
                        valuePair.getSecond().equalsIgnoreCase(PaymasterConstants.GIFT_NOT_AVAILABLE)) {

                    // OK leaves through the animated exit; the secondary action has no label and
                    // does nothing.
                    showErrorDialog(this,
                            "Error", "Gift not available. Try again tomorrow",
                            getResources().getString(R.string.ok),
                            null,
                            new SecondaryActionListener() {

                                @Override
                                public void onPrimary() {

                                    onBackPressed();
                                }

                                @Override
                                public void onSecondary() {

                                }
                            },
                            false);

                } else {
                    // A null status or null second value ends up here, and either action leaves
                    // through onBackPressed.
                    showErrorDialog(this,
                            "Error",
                            getString(R.string.default_error_message), getResources().getString(R.string.ok),
                            null, new SecondaryActionListener() {

                                @Override
                                public void onPrimary() {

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

    /**
     * The fades run in parallel over 200 ms. supportFinishAfterTransition is called only when scratchBehindView's fade ends.
     * RESULT_OK is set on every exit path.
     */
    @Override
    public void onBackPressed() {

        revealedBackground.animate().alpha(0.0f).setDuration(animationDuration).setListener(null);
        claimButton.animate().alpha(0.0f).setDuration(animationDuration).setListener(null);
        // After scratching, the layer is left alone, since the controller was set to clear it with
        // a fade once the threshold was reached.
        if (!scratched) {
            scratchView.animate().alpha(0.0f).setDuration(animationDuration).setListener(null);
        }
        // Only this fade carries the finishing listener. All fades start together at 0 ms, so the
        // activity finishes about 200 ms later, when this one ends.
        scratchBehindView.animate().alpha(0.0f).setDuration(animationDuration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {

                super.onAnimationEnd(animation);
                setResult(RESULT_OK);
                supportFinishAfterTransition();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // The try block lets onStart continue if EventBus throws, for example on a second
            // registration of this subscriber.
            EventBus.getDefault().register(this);
        } catch (Throwable throwable) {
            // Ignored
        }
    }

    @Override
    protected void onStop() {
        // Neither handler is sticky, so results posted while the screen is stopped do not reach
        // them afterwards.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scratch_reward);
        scratched = false;
        animationDuration = 200;

        if (getIntent() != null) {
            // A missing extra gives 0, so both the lookup and any bonus claim use id 0.
            giftId = getIntent().getIntExtra("id", 0);
            getIntent().getIntExtra("position", 0);
        }
        claimButton = findViewById(R.id.claimBtn);
        amountText = findViewById(R.id.amountTv);
        doubleButton = findViewById(R.id.btnDoublePoints);
        doubleButton.setVisibility(View.GONE);
        // The SDK's rewarded-video instance, with this activity as listener for its load,
        // completion and close callbacks.
        rewardedAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedAd.setRewardedVideoAdListener(this);
        doubleButton.setOnClickListener(view -> loadRewardedAd());
        revealedBackground = findViewById(R.id.gift_revealed_background_iv);
        scratchView = findViewById(R.id.scratch_view);
        scratchBehindView = findViewById(R.id.scratch_view_behind);

        // setStatusBarColor exists only from Lollipop on; here the recolour runs after 300 ms.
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
                    window.setStatusBarColor(ContextCompat.getColor(ClaimScratchRewardActivity.this, R.color.color_blue));
                }
            }, 300);
        }


        // Each hide runs over 200 ms, from 0 to 200 ms, so every view reaches alpha 0 before the
        // fade-in posted for 400 ms begins.
        claimButton.animate()
                .alpha(0.0f)
                .setDuration(animationDuration)
                .setListener(null);

        scratchView.animate()
                .alpha(0.0f)
                .setDuration(animationDuration)
                .setListener(null);

        scratchBehindView.animate()
                .alpha(0.0f)
                .setDuration(animationDuration)
                .setListener(null);

        revealedBackground.animate()
                .alpha(0.0f)
                .setDuration(animationDuration)
                .setListener(null);

        // The local instance is configured fully and copied to the field only after attach(...) has
        // been given both views.
        ScratchoffController scratchCard = new ScratchoffController(this);
        // 0.4 makes the completion callback fire once 40% of the scratch layer has been cleared.
        scratchCard.setThresholdPercent(0.4);
        // Each touch clears a circle with a 30 dp radius, measured in density-independent pixels
        // for this context.
        scratchCard.setTouchRadiusDip(this, 30);
        scratchCard.setFadeOnClear(true);
        // On reaching the threshold the rest of the cover is cleared, and setFadeOnClear turns
        // that clearing into a fade.
        scratchCard.setClearOnThresholdReached(true);
        // Runs when the threshold is reached: it marks the card scratched first, then fades the
        // claim button in.
        scratchCard.setCompletionCallback(() -> {
            scratched = true;
            claimButton.animate()
                    .alpha(1.0f)
                    .setDuration(animationDuration)
                    .setListener(new ScratchRewardAnimationListener(this));
        });
        // Looks the ids up again; they are the same views held in scratchView and
        // scratchBehindView.
        scratchCard.attach(findViewById(R.id.scratch_view), findViewById(R.id.scratch_view_behind));
        this.scratchCard = scratchCard;

        // The claim button sends no request; it runs the same animated exit as back.
        claimButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Snapshots giftId as read from the intent for the delayed task.
        int finalClaimId = giftId;
        // Example timeline: at 400 ms the scratch layer and revealed background fade in together
        // and the lookup is queued without waiting. The layer behind fades in only after the
        // scratch layer's fade ends, from 600 to 800 ms.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                scratchView.animate().alpha(1.0f).setDuration(animationDuration).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {

                        super.onAnimationEnd(animation);
                     scratchBehindView.animate().alpha(1.0f).setDuration(animationDuration).setListener(null);
                    }
                });
                revealedBackground.animate().alpha(1.0f).setDuration(animationDuration).setListener(null);
                requestGiftBonus(finalClaimId);
            }
        }, 400);
    }

    @Override
    protected void onDestroy() {
        // Releases the controller before the activity's own teardown.
        this.scratchCard.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Called before super.onPause, mirroring onResume, which calls onResume after super.onResume.
        this.scratchCard.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the controller after the activity itself has resumed, the reverse of the order
        // used in onPause.
        this.scratchCard.onResume();
    }
}
