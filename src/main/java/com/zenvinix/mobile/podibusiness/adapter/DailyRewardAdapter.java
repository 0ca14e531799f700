/*
 * Renders daily reward cells from SimpleOption items: the name fills all three day labels and the
 * description fills the points text. Each bind first sets every reward view to gone and then shows
 * only the views that match the item's style and state, so a recycled holder never keeps an
 * earlier cell's look. When the adapter is built clickable, the current day's cell calls onClaim
 * on the listener. The call carries the item, its bind position, the claim container and a claim
 * icon. The listener, the clickable flag and the list are all fixed in the constructor.
 */
package com.zenvinix.mobile.podibusiness.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.model.SimpleOption;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ViewUtils;

import java.util.List;

/**
 * Daily reward cells. sortOrder picks the style: REWARD_TYPE_GIFT uses the gift views,
 * REWARD_TYPE_SCRATCH the card views, and REWARD_TYPE_REGULAR or any other value the regular views.
 * Status DAY_STATUS_COMPLETED shows the claimed overlay and DAY_STATUS_CURRENT shows the claim view.
 */
public class DailyRewardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = DailyRewardAdapter.class.getSimpleName();
    /**
     * Used only to load the claimed-overlay background drawables.
     */
    private Context context;
    /**
     * The caller's list, held by reference; the caller notifies RecyclerView after changing it.
     */
    private List<SimpleOption> items;
    private DailyRewardClickListener listener;
    /**
     * When false, no cell gets a click handler, whatever its status.
     */
    private boolean clickable;

    /**
     * Gets the cell's claim container and a claim icon along with the item and its position, so
     * the handler can act on that cell's own views.
     */
    public interface DailyRewardClickListener {
        void onClaim(SimpleOption daily, int position, LinearLayout view, AppCompatImageView icon);
    }

    public DailyRewardAdapter(Context context, List<SimpleOption> items, DailyRewardClickListener listener, boolean clickable) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        this.clickable = clickable;
    }

    @Override
    public int getItemCount() {
        // Throws if the constructor was given a null list.
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Default RecyclerView id; the adapter has no stable ids.
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder always builds a DailyRewardViewHolder.
        DailyRewardViewHolder viewHolder = (DailyRewardViewHolder) holder;
        SimpleOption item = items.get(position);

        // All three day labels get the name, so whichever style view ends up visible shows the
        // day.
        viewHolder.dayText.setText(item.getName());
        viewHolder.giftDayText.setText(item.getName());
        viewHolder.cardDayText.setText(item.getName());
        viewHolder.pointsText.setText(item.getDescription());

        // Only claimable cells (status DAY_STATUS_CURRENT) get a click handler. position is the
        // index at bind time and is passed to onClaim unchanged.
        if (clickable && item.getStatus() == PaymasterConstants.DAY_STATUS_CURRENT) {
            viewHolder.itemBg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The icon handed to onClaim is the same claim icon the bind below makes
                    // visible for that sortOrder: gift, scratch card, or regular for
                    // anything else.
                    if (item.getSortOrder() == PaymasterConstants.REWARD_TYPE_GIFT) {
                        // With a null listener a tap does nothing.
                        if (listener == null) {
                            return;
                        }
                        listener.onClaim(item, position, viewHolder.claimView, viewHolder.claimGiftIv);
                    } else if (item.getSortOrder() == PaymasterConstants.REWARD_TYPE_SCRATCH) {
                        if (listener == null) {
                            return;
                        }
                        listener.onClaim(item, position, viewHolder.claimView, viewHolder.claimScratchCardIv);
                    } else {
                        if (listener == null) {
                            return;
                        }
                        listener.onClaim(item, position, viewHolder.claimView, viewHolder.claimRegularIv);
                    }
                }
            });
            // The click effect is applied only to cells that also get the handler above.
            ViewUtils.applyClickEffect(viewHolder.itemBg);
        } else {
            // Clears a handler left by an earlier claimable cell on a recycled holder.
            viewHolder.itemBg.setOnClickListener(null);
        }

        // Reset block: every state and style view starts gone, and the branches below turn on only
        // the ones this item needs.
        viewHolder.claimedView.setVisibility(View.GONE);
        viewHolder.giftIv.setVisibility(View.GONE);
        viewHolder.cardIv.setVisibility(View.GONE);
        viewHolder.claimView.setVisibility(View.GONE);
        viewHolder.claimGiftIv.setVisibility(View.GONE);
        viewHolder.claimRegularIv.setVisibility(View.GONE);
        viewHolder.cardIv.setVisibility(View.GONE);
        viewHolder.giftRewardView.setVisibility(View.GONE);
        viewHolder.regularRewardView.setVisibility(View.GONE);
        viewHolder.cardRewardView.setVisibility(View.GONE);

        // Regular and unknown styles use the green_90 overlay background, while gift and scratch
        // use green_100. The background is set before any visibility change.
        if (item.getSortOrder() == PaymasterConstants.REWARD_TYPE_REGULAR) {
            viewHolder.claimedView.setBackground(context.getResources().getDrawable(R.drawable.daily_reward_claimed_green_90_bg));
            // Completed regular cells show the claimed overlay on top of the regular reward view.
            if (item.getStatus() == PaymasterConstants.DAY_STATUS_COMPLETED) {
                viewHolder.claimedView.setVisibility(View.VISIBLE);
                viewHolder.giftIv.setVisibility(View.GONE);
                viewHolder.regularRewardView.setVisibility(View.VISIBLE);
            } else if (item.getStatus() == PaymasterConstants.DAY_STATUS_CURRENT) {
                viewHolder.claimView.setVisibility(View.VISIBLE);
                viewHolder.claimRegularIv.setVisibility(View.VISIBLE);
            } else {
                viewHolder.regularRewardView.setVisibility(View.VISIBLE);
            }
        } else if (item.getSortOrder() == PaymasterConstants.REWARD_TYPE_GIFT) {
            viewHolder.claimedView.setBackground(context.getResources().getDrawable(R.drawable.daily_reward_claimed_green_100_bg));
            // Example: a gift item with DAY_STATUS_COMPLETED ends with claimedView on the
            // green_100 background and giftIv visible, while giftRewardView stays gone.
            if (item.getStatus() == PaymasterConstants.DAY_STATUS_COMPLETED) {
                viewHolder.claimedView.setVisibility(View.VISIBLE);
                viewHolder.giftIv.setVisibility(View.VISIBLE);
            } else if (item.getStatus() == PaymasterConstants.DAY_STATUS_CURRENT) {
                viewHolder.claimView.setVisibility(View.VISIBLE);
                viewHolder.claimGiftIv.setVisibility(View.VISIBLE);
            } else {
                viewHolder.giftRewardView.setVisibility(View.VISIBLE);
            }
        } else if (item.getSortOrder() == PaymasterConstants.REWARD_TYPE_SCRATCH) {
            viewHolder.claimedView.setBackground(context.getResources().getDrawable(R.drawable.daily_reward_claimed_green_100_bg));
            // Completed scratch cells show the claimed overlay with the card icon in place of the
            // card reward view.
            if (item.getStatus() == PaymasterConstants.DAY_STATUS_COMPLETED) {
                viewHolder.claimedView.setVisibility(View.VISIBLE);
                viewHolder.cardIv.setVisibility(View.VISIBLE);
            } else if (item.getStatus() == PaymasterConstants.DAY_STATUS_CURRENT) {
                viewHolder.claimView.setVisibility(View.VISIBLE);
                viewHolder.claimScratchCardIv.setVisibility(View.VISIBLE);
            } else {
                viewHolder.cardRewardView.setVisibility(View.VISIBLE);
            }
        } else {
            // For an unknown sortOrder the regular reward view is always shown, and only a
            // completed status adds the claimed overlay. Any other status, including current,
            // shows no claim container.
            viewHolder.claimedView.setBackground(context.getResources().getDrawable(R.drawable.daily_reward_claimed_green_90_bg));
            viewHolder.regularRewardView.setVisibility(View.VISIBLE);
            viewHolder.giftRewardView.setVisibility(View.GONE);
            viewHolder.cardRewardView.setVisibility(View.GONE);

            if (item.getStatus() == PaymasterConstants.DAY_STATUS_COMPLETED) {
                viewHolder.claimedView.setVisibility(View.VISIBLE);
                viewHolder.giftIv.setVisibility(View.GONE);
            } else {
                item.getStatus();
            }
        }

    }

    @NonNull
    @Override
    public DailyRewardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // One layout serves every style; the style comes from visibility alone, so viewType is not
        // used.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.daily_reward_item, parent, false);
        return new DailyRewardViewHolder(itemView);
    }

    public class DailyRewardViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout itemBg;
        private LinearLayout regularRewardView, claimView, claimedView;
        private RelativeLayout giftRewardView, cardRewardView;
        private AppCompatImageView claimScratchCardIv, claimGiftIv, claimRegularIv, giftIv, cardIv;
        private TextView dayText, pointsText, giftDayText, cardDayText;

        /**
         * All views come from daily_reward_item and are looked up once per holder.
         */
        public DailyRewardViewHolder(@NonNull View itemView) {
            super(itemView);
            itemBg = itemView.findViewById(R.id.item_bg);
            regularRewardView = itemView.findViewById(R.id.regular_reward_view);
            giftRewardView = itemView.findViewById(R.id.gift_reward_view);
            cardRewardView = itemView.findViewById(R.id.card_reward_view);
            claimView = itemView.findViewById(R.id.claim_view);
            claimScratchCardIv = itemView.findViewById(R.id.claim_scratch_card_iv);
            claimGiftIv = itemView.findViewById(R.id.claim_gift_iv);
            claimRegularIv = itemView.findViewById(R.id.claim_regular_iv);
            claimedView = itemView.findViewById(R.id.claimed_view);
            giftIv = itemView.findViewById(R.id.gift_iv);
            cardIv = itemView.findViewById(R.id.card_iv);
            dayText = itemView.findViewById(R.id.day_tv);
            pointsText = itemView.findViewById(R.id.points_tv);
            giftDayText = itemView.findViewById(R.id.gift_day_tv);
            cardDayText = itemView.findViewById(R.id.card_day_tv);
        }
    }
}
