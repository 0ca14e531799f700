/*
 * Shows a daily gift screen that fades in in stages, asks the server for the gift named by the
 * "id" intent extra, and on success lifts the gift lid away to reveal the amount. onCreate
 * schedules the entrance with main-looper Handler delays and sends a DailyGiftsTask after one
 * second. Results arrive as EventBus events, which are only received between onStart and onStop.
 * When a stored preference allows, a button loads a rewarded video ad that plays as soon as it
 * loads, and completing it sends a GiftBonusTask whose success closes the screen with RESULT_OK.
 * Leaving through the claim button or back press fades the views, sets RESULT_OK and finishes with
 * the shared transition.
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
import android.view.animation.AnimationSet;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.api.DailyGiftsTask;
import com.zenvinix.mobile.podibusiness.api.GiftBonusTask;
import com.zenvinix.mobile.podibusiness.custom.CustomFontButton;
import com.zenvinix.mobile.podibusiness.data.SerializableNameHolder;
import com.zenvinix.mobile.podibusiness.data.ValuePair;
import com.zenvinix.mobile.podibusiness.interfaces.SecondaryActionListener;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ClaimGiftRewardActivity extends BaseActivity implements RewardedVideoAdListener  {
    private TextView amountTextView;
    private LinearLayout rewardBackgroundView;
    private TextView claimButton;
    private AppCompatImageView giftTopImage;
    private RelativeLayout giftBackgroundView, giftRevealedBackgroundView, giftIconView;
    /**
     * animationDuration is the fade length in milliseconds, set to 200 in onCreate; claimId is the
     * "id" extra, 0 when absent, and is sent with both the gift request and the bonus claim.
     */
    private int animationDuration, claimId;
    private RewardedVideoAd rewardedAd;
    private AnticipateOvershootInterpolator overshootInterpolator;
    /**
     * Read by onRewardedVideoAdClosed to decide whether closing the ad claims the bonus.
     */
    private boolean rewardEarned;
    private CustomFontButton doublePointsButton;

    /**
     * Sends the bonus claim for the given id as a background job behind a progress indicator,
     * which the SerializableNameHolder handler dismisses; offline it only shows a snackbar and
     * sends nothing.
     */
    private void claimDailyGift(int id) {
        if (isNetworkConnected()) {
            showProgress();
            requestManager.addJobInBackground(new GiftBonusTask(id));
        } else {
            showSnackbar(amountTextView, getString(R.string.no_internet_connetion));
        }
    }

    private void loadRewardedAd(){
        // Clears the flag from an earlier ad so that only this load can enable a claim through
        // onRewardedVideoAdClosed().
        rewardEarned = false;
        // Loading does not show the ad; onRewardedVideoAdLoaded shows it as soon as loading
        // finishes, so one tap both loads and plays it.
        rewardedAd.loadAd("ca-app-pub-0000000000000000/0000000000",
                new AdRequest.Builder().build());
    }

    /**
     * Called only after a successful reveal; the button stays hidden unless the ADMOB_SHOW_VIDEO
     * preference is true, with false as the default when it is unset.
     */
    private void updateDoubleButtonVisibility(){
        if (prefs.getBoolean(PaymasterConstants.ADMOB_SHOW_VIDEO, false)) {
            doublePointsButton.setVisibility(View.VISIBLE);
        } else {
            doublePointsButton.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike claimDailyGift this shows no progress indicator; offline it only shows a snackbar and
     * sends nothing.
     */
    public void requestGiftBonus(int id) {
        if (isNetworkConnected()) {
            requestManager.addJobInBackground(new DailyGiftsTask(id));
        } else {
            showSnackbar(amountTextView, getString(R.string.no_internet_connetion));
        }
    }

    public void giftOpen(View v) {
        // Moves and tilts the passed view together: both child animations last 300 ms and start at
        // once, and fillAfter on each and on the set keeps the view at its final pose instead of
        // snapping back.
        AnimationSet set = new AnimationSet(true);
        // Deltas are in pixels, so the view ends 10 px left of and 110 px above where it was laid
        // out.
        Animation upAnimation = new TranslateAnimation(0, -10, 0, -110);
        upAnimation.setDuration(300);
        upAnimation.setFillAfter(true);
        upAnimation.setFillEnabled(true);
        upAnimation.setInterpolator(overshootInterpolator);

        upAnimation.setAnimationListener(new Animation.AnimationListener() {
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
        // Pivot (0, 0) is absolute, so the view turns 25 degrees counterclockwise about its own
        // top-left corner.
        Animation rotateAnimation = new RotateAnimation(0, -25,
                0, 0);
        rotateAnimation.setDuration(300);
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setFillEnabled(true);
        rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            // The reveal waits for the 300 ms tilt to end, then cross-fades over animationDuration
            // (200 ms): the amount, revealed background and claim button go to full opacity while
            // the closed gift background fades out, all done about 500 ms after giftOpen starts.
            @Override
            public void onAnimationEnd(Animation animation) {

                amountTextView.animate()
                        .alpha(1.0f)
                        .setDuration(animationDuration)
                        .setListener(null);
                giftBackgroundView.animate()
                        .alpha(0.0f)
                        .setDuration(animationDuration)
                        .setListener(null);
                giftRevealedBackgroundView.animate()
                        .alpha(1.0f)
                        .setDuration(animationDuration)
                        .setListener(null);
                claimButton.animate()
                        .alpha(1.0f)
                        .setDuration(animationDuration)
                        .setListener(null);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        set.addAnimation(upAnimation);
        set.addAnimation(rotateAnimation);
        set.setFillAfter(true);
        set.setFillEnabled(true);
        v.startAnimation(set);
    }

    /**
     * Replaces the default back handling, which super would run, with a staged exit; the claim
     * button and the failed-gift dialogs route here too.
     */
    @Override
    public void onBackPressed() {

        claimButton.animate()
                .alpha(0.0f)
                .setDuration(animationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Finishing starts when the 200 ms button fade ends, without waiting for
                        // the gift background and icon fades started just before it; RESULT_OK is
                        // set on this path whether or not a gift was claimed.
                        claimButton.setVisibility(View.GONE);
                        giftBackgroundView.animate()
                                .alpha(0.0f)
                                .setDuration(animationDuration)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animator) {

                                    }
                                });
                        giftIconView.animate()
                                .alpha(0.0f)
                                .setDuration(animationDuration)
                                .setListener(null);
                        // Swaps back to the claim_view drawable, undoing the claim_view_full swap
                        // made 500 ms after onCreate.
                        rewardBackgroundView.setBackground(getResources().getDrawable(R.drawable.claim_view));
                        setResult(RESULT_OK);
                        supportFinishAfterTransition();
                    }
                });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_claim_reward);

        doublePointsButton = findViewById(R.id.btnDoublePoints);
        // Stays hidden until a successful reveal lets updateDoubleButtonVisibility decide.
        doublePointsButton.setVisibility(View.GONE);

        // The activity itself is passed as the listener; the RewardedVideoAdListener methods below are implemented
        // here.
        rewardedAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedAd.setRewardedVideoAdListener(this);

        doublePointsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadRewardedAd();
            }
        });

        // Must be set before any fade runs, since the delayed runnables and giftOpen read it.
        animationDuration = 200;
        if (getIntent() != null) {
            // A missing extra yields 0, and that 0 is still sent with the gift request.
            claimId = getIntent().getIntExtra("id", 0);
        }
        overshootInterpolator = new AnticipateOvershootInterpolator();
        amountTextView = findViewById(R.id.amountTv);
        rewardBackgroundView = findViewById(R.id.bg_view);
        claimButton = findViewById(R.id.claimBtn);
        giftIconView = findViewById(R.id.gift_icon_view);
        giftBackgroundView = findViewById(R.id.gift_background_iv);
        giftRevealedBackgroundView = findViewById(R.id.gift_revealed_background_iv);
        // Duration 0 makes these views transparent at once so the delayed runnables and giftOpen
        // can fade them in; they stay laid out while invisible.
        giftBackgroundView.animate()
                .alpha(0.0f)
                .setDuration(0)
                .setListener(null);
        giftRevealedBackgroundView.animate()
                .alpha(0.0f)
                .setDuration(0)
                .setListener(null);
        amountTextView.animate()
                .alpha(0.0f)
                .setDuration(0)
                .setListener(null);

        giftTopImage = findViewById(R.id.gift_top_iv);

        // Made VISIBLE but then set to alpha 0 just below, so both occupy their space and stay
        // unseen until faded in.
        claimButton.setVisibility(View.VISIBLE);
        giftIconView.setVisibility(View.VISIBLE);
        claimButton.animate()
                .alpha(0.0f)
                .setDuration(0)
                .setListener(null);
        giftIconView.animate()
                .alpha(0.0f)
                .setDuration(0)
                .setListener(null);


        // Status bar calls need API 21; after 700 ms the translucent flag is dropped and the bar
        // is painted color_blue.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    Window window = getWindow();
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(ContextCompat.getColor(ClaimGiftRewardActivity.this, R.color.color_blue));
                }
            }, 700);
        }

        // Entrance timeline on the main looper, by delay from onCreate: at 400 ms the gift icon
        // and background fade in over 200 ms, finishing near 600 ms; at 500 ms the full background
        // drawable; at 700 ms the status bar; at 1000 ms the gift request, so the icon is already
        // visible when the request goes out.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                rewardBackgroundView.setBackground(getResources().getDrawable(R.drawable.claim_view_full));

            }
        }, 500);

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                giftIconView.animate()
                        .alpha(1.0f)
                        .setDuration(animationDuration)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animator) {
                            }
                        });
                giftBackgroundView.animate()
                        .alpha(1.0f)
                        .setDuration(animationDuration)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animator) {

                            }
                        });
            }
        }, 400);

        // Copies claimId into a final local for the anonymous runnable, so the request sends the
        // value held at this point.
        final int id = claimId;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                requestGiftBonus(id);
            }
        }, 1000);

        claimButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * The default POSTING thread mode runs this on whichever thread posted the event, so the UI
     * work is moved onto the main thread with runOnUiThread.
     */
    @Subscribe
    public void onPostAdMobGiftBonusWebJobCompletedEvent(final SerializableNameHolder holder) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                // SUCCESS.equalsIgnoreCase(null) is false, so a null name passes the explicit null
                // check into the generic error dialog. On success the screen finishes at once with
                // RESULT_OK; on either failure the dialog buttons do nothing and the screen stays
                // open.
                if (PaymasterConstants.SUCCESS.equalsIgnoreCase(holder.getName())) {
                    setResult(RESULT_OK);
                    finish();
                } else if (holder.getName() != null && holder.getName().equalsIgnoreCase(PaymasterConstants.DAILY_GIFT_BONUS_NOT_AVAILABLE)) {
                    showErrorDialog(ClaimGiftRewardActivity.this, "Error", "Gift bonus not available. Try again tomorrow",
                            getResources().getString(R.string.ok), null, new SecondaryActionListener() {
                                @Override
                                public void onPrimary() {
                                }

                                @Override
                                public void onSecondary() {
                                }
                            }, Boolean.FALSE);
                } else {
                    showErrorDialog(ClaimGiftRewardActivity.this, "Error", getString(R.string.default_error_message),
                            getResources().getString(R.string.ok), null, new SecondaryActionListener() {
                                @Override
                                public void onPrimary() {

                                }

                                @Override
                                public void onSecondary() {

                                }
                            }, Boolean.FALSE);
                }
            }
        });
    }

    /**
     * MAIN mode already delivers on the main thread, so runOnUiThread here runs the body
     * immediately.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostDailyGiftClaimWebJobCompletedEvent(final ValuePair valuePair) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                // First holds the status, and second holds the display amount on success or the
                // error code otherwise; a null first is simply not a success. Both failure dialogs
                // leave the screen through onBackPressed when their primary button is pressed.
                if (PaymasterConstants.SUCCESS.equalsIgnoreCase(valuePair.getFirst())) {
                    amountTextView.setText(valuePair.getSecond());
                    // The amount text is set first so it is in place before the rotation's end
                    // fades it in; giftTopImage is the view that lifts and tilts.
                    giftOpen(giftTopImage);
                    updateDoubleButtonVisibility();
                } else if (valuePair.getSecond() != null && valuePair.getSecond().equalsIgnoreCase(PaymasterConstants.GIFT_NOT_AVAILABLE)) {
                    showErrorDialog(ClaimGiftRewardActivity.this, "Error", "Gift not available. Try again tomorrow",
                            getResources().getString(R.string.ok), null, new SecondaryActionListener() {
                                @Override
                                public void onPrimary() {
                                    onBackPressed();
                                }

                                @Override
                                public void onSecondary() {

                                }
                            }, Boolean.FALSE);
                } else {
                    showErrorDialog(ClaimGiftRewardActivity.this, "Error", getString(R.string.default_error_message),
                            getResources().getString(R.string.ok), null, new SecondaryActionListener() {
                                @Override
                                public void onPrimary() {
                                    onBackPressed();
                                }

                                @Override
                                public void onSecondary() {
                                    onBackPressed();
                                }
                            }, Boolean.FALSE);
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws when the same subscriber is registered twice; the catch swallows that
        // and any other Throwable so onStart carries on.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable e) {

        }
    }

    @Override
    protected void onStop() {

        // Events posted while the activity is stopped are not delivered to it, so a reply arriving
        // then is not handled here.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onRewardedVideoAdClosed() {
        // Claim the bonus only if the ad granted a reward
        if (rewardEarned) {
            claimDailyGift(claimId);
        }
    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoAdLoaded() {
        // Showing in the loaded callback plays the ad without a second tap; a failed load does
        // nothing here, leaving the button visible for another try.
        rewardedAd.show();
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {

    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoCompleted() {
        // Clears the flag that onRewardedVideoAdClosed() checks so closing does not claim again, hides the button so the
        // ad cannot be started again from this screen, then claims with the id this screen was opened with.
        rewardEarned = false;
        rewardedAd.destroy(this);
        doublePointsButton.setVisibility(View.GONE);
        claimDailyGift(claimId);
    }
}
