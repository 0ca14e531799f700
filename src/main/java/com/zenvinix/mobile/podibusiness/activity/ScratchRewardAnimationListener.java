package com.zenvinix.mobile.podibusiness.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Animation listener for Scratch Reward page
 * Hides the scratch view when the animation ends and fades in the claim button
 */
class ScratchRewardAnimationListener extends AnimatorListenerAdapter {

    /**
     * The activity's scratchView, claimButton and animationDuration are read directly, so they
     * must be set before the animation ends.
     */
    final ClaimScratchRewardActivity activity;

    ScratchRewardAnimationListener(ClaimScratchRewardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // Scratch view is no longer needed
        activity.scratchView.setVisibility(View.GONE);

        // Fade in the claim button to make it visible
        activity.claimButton.animate().alpha(1f).setDuration(activity.animationDuration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // Allow interaction with claim button
                activity.claimButton.setEnabled(true);
            }
        });
    }
}
