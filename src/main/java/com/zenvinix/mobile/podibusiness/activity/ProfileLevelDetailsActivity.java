/*
 * Shows a friend's progress toward their next level, read from a FriendInfo passed as the
 * serializable "data" extra: name, level name, reward, stars, a progress ring with percentage, a
 * checklist and a list of levels. For a level above 0 the progress comes from reload and invite
 * counts against the level's targets. For level 0 it is a fixed 33, 66 or 100 from the friend's
 * state. A pending reward swaps the percentage for a shaking gift icon that opens
 * ClaimFriendRewardActivity with request code 67. onActivityResult hides the gift again when that
 * screen returns.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.adapter.LevelAdapter;
import com.zenvinix.mobile.podibusiness.model.LevelInfo;
import com.zenvinix.mobile.podibusiness.model.FriendInfo;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;
import com.timqi.sectorprogressview.ColorfulRingProgressView;

import java.util.ArrayList;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

public class ProfileLevelDetailsActivity extends BaseActivity {

    private static final String TAG = ProfileLevelDetailsActivity.class.getSimpleName();
    private RecyclerView recyclerView;
    private LevelAdapter rewardsAdapter;
    private ColorfulRingProgressView progressView;
    private LinearLayout initialLevelView;
    private LinearLayout phase2LevelView;
    private RelativeLayout maxLevelView;
    private TextView reloadsCountTv;
    private TextView inviteCountTv;
    private TextView userNameTv;
    private TextView levelTv;
    private TextView rewardTv;
    private TextView progressTv;
    private MaterialRatingBar levelRatingBar;
    private AppCompatImageView cardConfirmIcon;
    private AppCompatImageView reloadConfirmIcon;
    private AppCompatImageView reload2ConfirmIcon;
    private AppCompatImageView inviteConfirmIcon;
    private LinearLayout inviteDataView;
    private Animation shakeAnimation;
    private AppCompatImageView giftIcon;
    private String friendUserId;
    private String amount;

    /**
     * The system back reports RESULT_CANCELED while the on-screen back view reports RESULT_OK, so
     * the caller can tell the two exits apart.
     */
    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 67 matches the request code used by the gift click; the result code is not checked, so
        // any return from the claim screen hides the gift and shows the percentage.
        if (requestCode == 67) {
            giftIcon.clearAnimation();
            giftIcon.setVisibility(View.GONE);
            progressTv.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_level_details);

        new AnimationUtils();
        // Loaded once and reused each time the gift icon is shown.
        shakeAnimation = android.view.animation.AnimationUtils.loadAnimation(this, R.anim.skake);

        progressView = findViewById(R.id.progressView);
        initialLevelView = findViewById(R.id.initialLevelView);
        phase2LevelView = findViewById(R.id.phase2LevelView);
        initialLevelView = findViewById(R.id.initialLevelView);
        phase2LevelView = findViewById(R.id.phase2LevelView);
        inviteDataView = findViewById(R.id.invite_data_view);
        maxLevelView = findViewById(R.id.max_level_reached_view);
        userNameTv = findViewById(R.id.userNameTv);
        giftIcon = findViewById(R.id.gift_iv);
        levelRatingBar = findViewById(R.id.levelRating);
        progressTv = findViewById(R.id.progressTv);
        reloadsCountTv = findViewById(R.id.reloadsCountTv);
        reload2ConfirmIcon = findViewById(R.id.reload2ConfirmIv);
        inviteCountTv = findViewById(R.id.inviteCountTv);
        inviteConfirmIcon = findViewById(R.id.inviteConfirmIv);
        cardConfirmIcon = findViewById(R.id.cardConfirmIv);
        reloadConfirmIcon = findViewById(R.id.reloadConfirmIv);
        levelTv = findViewById(R.id.lvlTv);
        rewardTv = findViewById(R.id.rewardTv);

        findViewById(R.id.backRl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
        recyclerView = findViewById(R.id.recycler_view);

        // bindLevelDetails calls methods on this object straight away, so launching without the
        // extra makes the first call throw.
        final FriendInfo friendInfo = (FriendInfo) getIntent().getSerializableExtra("data");
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        bindLevelDetails(friendInfo);
    }

    private void bindLevelDetails(final FriendInfo friendInfo) {
        // Kept as strings because they are passed on as string extras to the claim screen.
        friendUserId = friendInfo.getId() + "";
        amount = friendInfo.getPoints() + "";

        giftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ProfileLevelDetailsActivity.this, ClaimFriendRewardActivity.class);
                intent.putExtra("friendUserId", friendUserId);
                intent.putExtra("amount", amount);
                startActivityForResult(intent, 67);
                // Clears the pending flag on the local object and switches the views at once,
                // without waiting for the claim result.
                friendInfo.setRank(0);
                giftIcon.clearAnimation();
                giftIcon.setVisibility(View.GONE);
                progressTv.setVisibility(View.VISIBLE);
            }
        });

        // The name is used only when it is non-empty and not the literal text "null"; otherwise
        // the phone number is shown.
        if (friendInfo.getName() != null && friendInfo.getName().length() > 0 && !friendInfo.getName().equalsIgnoreCase("null")) {
            userNameTv.setText(friendInfo.getName());
        } else {
            userNameTv.setText(friendInfo.getPhoneNumber());
        }
        double rewardedEarned = 0;
        double progressPercentage = 0;
        LevelInfo levelInfo = friendInfo.getLevelInfo();
        // With no LevelInfo only the name and the gift click are set; the progress views, the
        // rating and the list keep their layout defaults.
        if (levelInfo != null) {
            rewardedEarned = levelInfo.getBonus();
            // The bonus is divided by 100 before formatting, e.g. a bonus of 2500 shows as the
            // formatted form of "25.0" followed by " LKR".
            rewardedEarned = rewardedEarned / 100;
            String earnAmount = rewardedEarned + "";
            earnAmount = ValidationUtils.formatDecimal(earnAmount);
            levelTv.setText(levelInfo.getName());
            rewardTv.setText(earnAmount + " LKR");
            if (levelInfo.getDescription() != null && !levelInfo.getDescription().equals("null")) {
                levelRatingBar.setVisibility(View.VISIBLE);
                // The description must hold an integer star count: "3" shows three stars, while
                // "0" or a negative number hides the bar.
                int numOfStars = Integer.parseInt(levelInfo.getDescription());
                if (numOfStars > 0) {
                    levelRatingBar.setNumStars(numOfStars);
                } else {
                    levelRatingBar.setVisibility(View.GONE);
                }
            } else {
                levelRatingBar.setVisibility(View.GONE);
            }

            if (levelInfo.getLevel() > 0) {
                initialLevelView.setVisibility(View.GONE);
                phase2LevelView.setVisibility(View.VISIBLE);

                // In this branch the level's min and max points act as the reload and invite
                // targets, and the friend's level and reward count act as the reached counts.
                int levelReloads = levelInfo.getMinPoints();
                int levelInviteCount = levelInfo.getMaxPoints();

                int userReloads = friendInfo.getLevel();
                int userInvitesCount = friendInfo.getRewardCount();

                // A target of 0 shows "0/0" with no tick; otherwise the tick appears once the
                // count reaches the target, e.g. 5/5.
                if (levelReloads > 0) {
                    reloadsCountTv.setText(userReloads + "/" + levelReloads);
                    if (userReloads >= levelReloads) {
                        reload2ConfirmIcon.setVisibility(View.VISIBLE);
                    } else {
                        reload2ConfirmIcon.setVisibility(View.GONE);
                    }
                } else {
                    reload2ConfirmIcon.setVisibility(View.GONE);
                    reloadsCountTv.setText("0/0");
                }
                if (levelInviteCount > 0) {
                    // Only this branch makes the invite row visible; with no invite target its
                    // visibility is left unchanged.
                    inviteDataView.setVisibility(View.VISIBLE);
                    inviteCountTv.setText(userInvitesCount + "/" + levelInviteCount);
                    if (userInvitesCount >= levelInviteCount) {
                        inviteConfirmIcon.setVisibility(View.VISIBLE);
                    } else {
                        inviteConfirmIcon.setVisibility(View.GONE);
                    }
                } else {
                    inviteConfirmIcon.setVisibility(View.GONE);
                    inviteCountTv.setText("0/0");
                }
                // Both counts are summed against both targets, e.g. 3 of 5 reloads and 1 of 2
                // invites give floor(4 / 7 × 100) = 57.
                progressPercentage = Math.floor(((float) (userReloads + userInvitesCount) / (float) (levelReloads + levelInviteCount)) * 100);
            } else {
                phase2LevelView.setVisibility(View.GONE);
                initialLevelView.setVisibility(View.VISIBLE);

                // Level 0 steps: 33 by default, 66 when the friend is active, and 100 when the
                // friend's level is above 0, which overrides either, e.g. an active friend with
                // level 1 shows 100.
                if (friendInfo.isActive()) {
                    progressPercentage = 66;
                    cardConfirmIcon.setVisibility(View.VISIBLE);
                } else {
                    cardConfirmIcon.setVisibility(View.GONE);
                    progressPercentage = 33;
                }
                if (friendInfo.getLevel() > 0) {
                    progressPercentage = 100;
                    reloadConfirmIcon.setVisibility(View.VISIBLE);
                } else {
                    reloadConfirmIcon.setVisibility(View.GONE);
                }
            }
            // The double is turned into a float through its text form, e.g. 57.0 becomes "57.0"
            // and then 57.0f.
            progressView.setPercent(Float.valueOf(progressPercentage + ""));
            String fPerrgsss = progressPercentage + "";
            fPerrgsss = ValidationUtils.formatDecimal(fPerrgsss);
            progressTv.setText(fPerrgsss + "%");

            int levelPending = friendInfo.getRank();
            // A rank above 0 means a reward is waiting: the percentage text is replaced by the
            // shaking gift, and a rank of 0 or less restores the text.
            if (levelPending > 0) {
                progressTv.setVisibility(View.GONE);
                giftIcon.setVisibility(View.VISIBLE);
                giftIcon.startAnimation(shakeAnimation);
            } else {
                progressTv.setVisibility(View.VISIBLE);
                giftIcon.clearAnimation();
                giftIcon.setVisibility(View.GONE);
            }
            // A null or empty levels list shows the max-level view and gives the recycler an empty
            // adapter, so it always has one set.
            if (friendInfo.getLevels() != null && friendInfo.getLevels().size() > 0) {
                rewardsAdapter = new LevelAdapter(this, friendInfo.getLevels());
                maxLevelView.setVisibility(View.GONE);
            } else {
                maxLevelView.setVisibility(View.VISIBLE);
                rewardsAdapter = new LevelAdapter(this, new ArrayList<>());
            }

            recyclerView.setAdapter(rewardsAdapter);
            rewardsAdapter.notifyDataSetChanged();
        }
    }
}
