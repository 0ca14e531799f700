// Stand-in for com.google.android.gms.ads.reward.RewardItem (Google Mobile Ads SDK 19.x, not served here). No reward
// is ever earned, so nothing creates one.
package com.google.android.gms.ads.reward;

/**
 * Unlike the SDK's, it has no getType or getAmount.
 */
public interface RewardItem {
}
