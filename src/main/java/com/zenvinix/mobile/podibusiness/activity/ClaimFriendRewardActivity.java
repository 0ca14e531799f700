/*
 * Shows a gift-opening screen for a friend reward and claims that reward from the server. onCreate
 * hides the reward views and schedules staged reveals with main-thread Handler delays of 400, 500
 * and 700 ms. It queues the claim after 1000 ms through claimReward, and the job's NameHolder
 * result arrives over EventBus, which is registered in onStart and unregistered in onStop. A
 * successful result plays giftOpen and shows a button that loads and immediately plays a rewarded
 * video; a failure shows an error dialog. The claim button and both error-dialog buttons go
 * through onBackPressed, which fades the screen out and finishes with RESULT_OK.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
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
import com.zenvinix.mobile.podibusiness.api.FriendUserJob;
import com.zenvinix.mobile.podibusiness.custom.CustomFontButton;
import com.zenvinix.mobile.podibusiness.data.NameHolder;
import com.zenvinix.mobile.podibusiness.interfaces.SecondaryActionListener;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ClaimFriendRewardActivity extends BaseActivity implements RewardedVideoAdListener {

    private TextView claimButton;
    private TextView amountText;
    private AppCompatImageView giftTopImage;
    private AnticipateOvershootInterpolator overshootInterpolator;
    private RelativeLayout giftBackgroundView, giftIconView, giftRevealedBackgroundView;
    private CustomFontButton doublePointsButton;
    private LinearLayout backgroundView;
    private int animationDuration;
    /**
     * Obtained in onCreate with this activity as its listener, and destroyed once a video
     * completes.
     */
    private RewardedVideoAd rewardedAd;

    /**
     * Cleared when a load starts and set when the video completes.
     */
    private boolean isRewardedAdLoaded;

    /**
     * With no connection only a snackbar is shown: the progress indicator is not started and no
     * job is queued.
     */
    private void claimReward(String friendUserId) {
        if (isNetworkConnected()) {
            showProgress();
            requestManager.addJobInBackground(new FriendUserJob(friendUserId));
        } else {
            showSnackbar(amountText, getString(R.string.no_internet_connetion));
        }
    }

    private void loadRewardedAd() {
        isRewardedAdLoaded = false;
        String REWARDED_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
        rewardedAd.loadAd(REWARDED_AD_UNIT_ID, new AdRequest.Builder().build());
    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoAdLoaded() {
        // The video plays as soon as loading finishes. Loading is started only from the double
        // points button.
        rewardedAd.show();
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
    }

    @Override
    public void onRewardedVideoCompleted() {
        // Runs after a full viewing. The ad is destroyed and the double points button is hidden.
        isRewardedAdLoaded = true;

        rewardedAd.destroy(this);
        doublePointsButton.setVisibility(View.GONE);
    }

    @Override
    public void onRewardedVideoAdClosed() {
    }

    @Override
    public void onRewardedVideoStarted() {
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    /**
     * Lifts the gift lid. The view moves 10 px left and 110 px up while rotating 25 degrees
     * counter-clockwise about its top-left corner, both over 300 ms. Fill-after keeps the view in
     * its final pose.
     */
    public void giftOpen(View view) {

        AnimationSet set = new AnimationSet(true);

        TranslateAnimation translateAnimation = new TranslateAnimation(0, -10, 0, -110);
        translateAnimation.setDuration(300);
        translateAnimation.setFillAfter(true);
        translateAnimation.setFillEnabled(true);
        translateAnimation.setInterpolator(overshootInterpolator);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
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
        RotateAnimation rotateAnimation = new RotateAnimation(0, -25, 0, 0);
        rotateAnimation.setDuration(300);
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setFillEnabled(true);

        rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // When the rotation ends, the amount and the claim button fade in and the closed
                // gift background cross-fades to the revealed one.
                amountText.animate().alpha(1f).setDuration(animationDuration).setListener(null);
                giftBackgroundView.animate().alpha(0).setDuration(animationDuration).setListener(null);
                giftRevealedBackgroundView.animate().alpha(1).setDuration(animationDuration).setListener(null);
                claimButton.animate().alpha(1f).setDuration(animationDuration).setListener(null);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        set.addAnimation(translateAnimation);
        set.addAnimation(rotateAnimation);
        set.setFillAfter(true);
        set.setFillEnabled(true);
        view.startAnimation(set);
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
    }

    @Override
    public void onBackPressed() {

        // The claim button fades out first. Everything else starts only after that fade ends; then
        // the result is set to RESULT_OK and the activity closes via supportFinishAfterTransition.
        claimButton.animate().alpha(0f).setDuration(animationDuration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                claimButton.setVisibility(View.GONE);
                giftBackgroundView.animate().alpha(0).setDuration(animationDuration).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {

                    }
                });
                giftIconView.animate().alpha(0).setDuration(animationDuration).setListener(null);
                backgroundView.setBackground(getResources().getDrawable(R.drawable.claim_view));
                setResult(Activity.RESULT_OK);

                supportFinishAfterTransition();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_reward);


        animationDuration = 200;
        final String friendUserId = getIntent().getStringExtra("friendUserId");
        // The amount extra is a string in hundredths; for example, "12550" shows as 125.5 before
        // formatting. A missing or non-numeric extra makes parseDouble throw.
        final double amount = Double.parseDouble(getIntent().getStringExtra("amount")) / 100;

        overshootInterpolator = new AnticipateOvershootInterpolator();

        amountText = findViewById(R.id.amountTv);
        amountText.setText("LKR " + ValidationUtils.formatAmount("" + amount));

        backgroundView = findViewById(R.id.bg_view);
        claimButton = findViewById(R.id.claimBtn);
        giftIconView = findViewById(R.id.gift_icon_view);
        giftBackgroundView = findViewById(R.id.gift_background_iv);
        giftRevealedBackgroundView = findViewById(R.id.gift_revealed_background_iv);
        doublePointsButton = (CustomFontButton) findViewById(R.id.btnDoublePoints);
        doublePointsButton.setVisibility(View.GONE);

        rewardedAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedAd.setRewardedVideoAdListener(this);

        doublePointsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadRewardedAd();
            }
        });


        // Zero-duration animations hide these views at once, so the delayed steps below can fade
        // them in.
        giftBackgroundView.animate().alpha(0).setDuration(0).setListener(null);
        giftRevealedBackgroundView.animate().alpha(0).setDuration(0).setListener(null);
        amountText.animate().alpha(0).setDuration(0).setListener(null);


        giftTopImage = (AppCompatImageView) findViewById(R.id.gift_top_iv);

        // These views are made visible but set to alpha 0, so they keep their layout space while
        // hidden until they fade in.
        claimButton.setVisibility(View.VISIBLE);
        giftIconView.setVisibility(View.VISIBLE);

        claimButton.animate().alpha(0).setDuration(0).setListener(null);
        giftIconView.animate().alpha(0).setDuration(0).setListener(null);

        // From Lollipop on, the status bar turns blue after 700 ms, after the 400 and 500 ms
        // background steps have run.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            final Handler handler = new Handler(Looper.getMainLooper());

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Window window = getWindow();
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

                    // finally change the color
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(ContextCompat.getColor(ClaimFriendRewardActivity.this, R.color.color_blue));
                }
            }, 700);


        }

        // After 500 ms the background switches to the full claim drawable; onBackPressed switches
        // it back.
        final Handler handlerDefault = new Handler(Looper.getMainLooper());
        handlerDefault.postDelayed(new Runnable() {

            @Override
            public void run() {
                backgroundView.setBackground(getResources().getDrawable(R.drawable.claim_view_full));
            }

        }, 500);


        // After 400 ms the gift icon and the closed gift background fade in.
        final Handler handlerDefault1 = new Handler(Looper.getMainLooper());
        handlerDefault1.postDelayed(new Runnable() {

            @Override
            public void run() {
                giftIconView.animate().alpha(1).setDuration(animationDuration).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {

                    }
                });
                giftBackgroundView.animate().alpha(1).setDuration(animationDuration).setListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationEnd(Animator animation) {
                    }
                });
            }
        }, 400);


        // The claim request starts after 1000 ms, once the reveal steps have run. Its result
        // arrives in onPostClaimFriendRewardWebJobCompletedEvent.
        final Handler handlerDefault2 = new Handler(Looper.getMainLooper());
        handlerDefault2.postDelayed(new Runnable() {

            @Override
            public void run() {
                claimReward(friendUserId);
            }

        }, 1000);

        claimButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    /**
     * Runs on the main thread with the job's result. Only a name equal to SUCCESS, ignoring case,
     * opens the gift and offers the double points button. Anything else, including a null name,
     * shows an error whose buttons both leave through onBackPressed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostClaimFriendRewardWebJobCompletedEvent(NameHolder result) {
        dismissProgress();
        if (result.getName() != null && result.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            giftOpen(giftTopImage);
            doublePointsButton.setVisibility(View.VISIBLE);

        } else {
            showErrorDialog(ClaimFriendRewardActivity.this, "Error", getString(R.string.default_error_message), getResources().getString(R.string.ok), null, new SecondaryActionListener() {
                @Override
                public void onPrimary() {
                    onBackPressed();
                }

                @Override
                public void onSecondary() {
                    onBackPressed();

                }
            }, false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Failures to register are ignored.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
            // registration may fail; ignore
        }
    }

    @Override
    protected void onStop() {

        // Unregisters before super.onStop, matching the registration in onStart.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
