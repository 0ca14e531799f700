/*
 * Shows a list of FriendInfo records as list_item_friend_item rows, one row per entry in a list
 * the adapter keeps by reference, so addFriends, clear and getFriends all act on the caller's own
 * list. Each bind fills the name, number and level lines and shows or hides the selection toggle
 * according to the selectable flag. It then loads the profile image through Glide with the stored
 * access token as a header. Row taps open ProfileLevelDetailsActivity, and selection taps go to
 * the optional listener. bindCardStatus runs last and sets the card and reward status icons. None
 * of the mutators notify RecyclerView, so callers must call a notify method themselves.
 */
package com.zenvinix.mobile.podibusiness.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.activity.ProfileLevelDetailsActivity;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.model.FriendInfo;
import com.zenvinix.mobile.podibusiness.model.LevelInfo;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

public class FriendListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = FriendListAdapter.class.getSimpleName();

    private Context context;
    /**
     * Read on every bind to fetch the current access token for image requests.
     */
    private SharedPreferences prefs;
    /**
     * Optional; the selection click handler checks it for null before calling.
     */
    private OnFriendActionListener listener;

    /**
     * The same instance passed to the constructor, not a copy, so changes made by the caller show
     * up here and changes made here reach the caller.
     */
    private List<FriendInfo> friends;
    /**
     * False after construction; when true, every bound row shows selectView with a selected or
     * unselected icon.
     */
    private boolean selectable;

    public FriendListAdapter(Context ctx, List<FriendInfo> friendlist) {

        context = ctx;
        friends = friendlist;
        selectable = false;

        // The context must be non-null here, and it is later cast to Activity when a row is
        // tapped.
        prefs = context.getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF,
                                             Context.MODE_PRIVATE);
    }

    @Override
    public FriendViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View v = LayoutInflater.from(viewGroup.getContext())
                               .inflate(R.layout.list_item_friend_item, viewGroup, false);
        FriendViewHolder vh = new FriendViewHolder(v);
        return vh;
    }

    /**
     * Appends to the shared list, which must be mutable; no notify call is made, so the caller has
     * to trigger a redraw.
     */
    public void addFriends(List<FriendInfo> friendlist) {
        friends.addAll(friendlist);
    }

    public void setListener(OnFriendActionListener listener) {
        this.listener = listener;
    }

    /**
     * Takes effect only for rows bound after the next notify.
     */
    public void setSelectable(boolean selectable) {

        this.selectable = selectable;
    }

    @Override
    public int getItemCount() {

        return friends.size();
    }

    @Override
    public long getItemId(int position) {

        return super.getItemId(position);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        FriendViewHolder holder = (FriendViewHolder) viewHolder;
        FriendInfo friend = friends.get(position);
        // Despite the variable name, this is the image id, and it is appended to the image URL
        // below; it must be non-null, and the text "null" in any case means no image.
        String phoneNumber = friend.getImageId();



        // Both branches set visibility because holders are reused, and a row bound while
        // selectable would otherwise keep the toggle.
        if(selectable) {

            holder.selectView.setVisibility(View.VISIBLE);
            if(friend.isSelected()) {
                holder.selectIcon.setImageResource(R.drawable.remind_selected);
            } else {
                holder.selectIcon.setImageResource(R.drawable.remind_unselected);
            }
        } else {
            holder.selectView.setVisibility(View.GONE);
        }

        // Load the profile image, sending the stored access token as authorization header
        if (!phoneNumber.equalsIgnoreCase("null")) {
            // The image URL is BASE_URL, then GET_PROFILE_IMAGE, then the id.
            String url = PaymasterConstants.BASE_URL +
                         PaymasterConstants.GET_PROFILE_IMAGE + phoneNumber;

            LazyHeaders.Builder requestHeaders = new LazyHeaders.Builder();
            // Falls back to an empty header value when no token is stored.
            requestHeaders.addHeader(PaymasterConstants.AUTHORIZATION,
                                                prefs.getString(PaymasterConstants.ACCESS_TOKEN, ""));

            LazyHeaders authToken = requestHeaders.build();

            GlideUrl completeurl = new GlideUrl(url, authToken);
            // A new spinner is created on each bind and shown as the placeholder until Glide
            // finishes.
            CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(context);
            circularProgressDrawable.setStrokeWidth(8f);
            circularProgressDrawable.setCenterRadius(10f);
            circularProgressDrawable.start();
            Glide.with(context)
               .load(completeurl)
               .apply(new RequestOptions().placeholder(circularProgressDrawable))
               .into(holder.iconView);
        } else {
            // Clearing cancels any pending load and empties the view, so a reused row does not
            // keep the previous friend's picture.
            Glide.with(context).clear(holder.iconView);
        }

        // The name is shown only when it is non-null, non-empty and not the text "null". For
        // example, a name of "NULL" puts the phone number on the name line and leaves the number
        // line blank.
        if((friend.getName() != null) && (friend.getName().length() > 0) && !(friend.getName().equalsIgnoreCase("null"))) {
            holder.nameText.setText(friend.getName());
            holder.numberText.setText(friend.getPhoneNumber());
        } else {
            holder.nameText.setText(friend.getPhoneNumber());
            holder.numberText.setText("");
        }

        // A missing level leaves the level line blank; bindCardStatus makes its own null check.
        LevelInfo level = friend.getLevelInfo();
        // A missing level gives an empty string, not a stale level name from a reused row.
        holder.levelText.setText(level != null ? level.getName() : "");
        // The row click sends the whole friend as the "data" extra with request code 67, so the
        // result comes back to the hosting Activity's onActivityResult.
        holder.itemBackground.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((Activity) context).startActivityForResult(new Intent(context, ProfileLevelDetailsActivity.class).putExtra("data", friend), 67);
            }
        });

        // The handler captures the position and friend from this bind and reports them to the
        // listener.
        holder.selectView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if(listener != null) {
                    listener.onSelectionChanged(position, friend);
                }
            }
        });

        // Runs after the text and image steps; it may return early without touching the icons.
        bindCardStatus(holder, friend);
    }



    /**
     * Empties the shared list without notifying RecyclerView.
     */
    public void clear() {
        friends.clear();
    }

    public List<FriendInfo> getFriends() {
        return friends;
    }

    /**
     * Implemented by the screen hosting the list; it receives selection toggles and taps on the
     * status area.
     */
    public interface OnFriendActionListener {

        void onSelectionChanged(int selectedIdx, FriendInfo friend);
        void onStatusClick();
    }

    // Shows the card confirmation and reward state icons for the friend
    private void bindCardStatus(FriendViewHolder holder, final FriendInfo friend) {

        // With no level, the icons keep whatever state the layout or a previous bind left.
        LevelInfo level = friend.getLevelInfo();
        if(level == null ) {
            return;
        }

        // Level 1 or higher only makes both confirm icons visible and does not change their
        // images.
        if(level.getLevel() > 0) {

            holder.cardConfirmIcon.setVisibility(View.VISIBLE);
            holder.reloadConfirmIcon.setVisibility(View.VISIBLE);
        } else {

            // At level 0 or below, active friends get an icon chosen by points, and inactive ones
            // hide it.
            if(friend.isActive()) {

                holder.cardConfirmIcon.setImageDrawable(null);
                // Zero points shows the alert icon and makes the status area call onStatusClick;
                // any other total shows number_confirmation.
                if(friend.getTotalPoints() == 0) {
                    holder.cardConfirmIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.alert));
                    holder.cardStatusView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {

                            listener.onStatusClick();
                        }
                    });
                } else {
                    holder.cardConfirmIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.number_confirmation));
                }

                holder.cardConfirmIcon.setVisibility(View.VISIBLE);
            } else {
                holder.cardConfirmIcon.setVisibility(View.GONE);
            }

            // The background is reset first so the reloaded and not-reloaded branches both start
            // from no background.
            holder.rewardIcon.setBackground(null);
            // A reloaded friend gets blue reward text and the confirmation icon; otherwise the
            // text is gray with close_gray and the reload icon is hidden.
            if(friend.hasReloaded()) {

                holder.reloadConfirmIcon.setVisibility(View.VISIBLE);
                holder.rewardText.setTextColor(context.getResources().getColor(R.color.color_blue));
                holder.rewardIcon.setBackground(context.getResources().getDrawable(R.drawable.number_confirmation));
            } else {

                holder.reloadConfirmIcon.setVisibility(View.GONE);
                holder.rewardText.setTextColor(context.getResources().getColor(R.color.colorGray));
                holder.rewardIcon.setBackground(context.getResources().getDrawable(R.drawable.close_gray));
            }
        }
    }


    /**
     * Looks up each child view once per inflated row, so binds avoid repeated findViewById calls.
     */
    public class FriendViewHolder extends RecyclerView.ViewHolder {

        private TextView numberText;
        private TextView nameText;
        private TextView levelText;
        private CircleImageView iconView;
        private LinearLayout itemBackground;
        private MaterialRatingBar ratingBar;
        private LinearLayout earnedLayout;
        private CustomFontTextView rewardText;
        private AppCompatImageView rewardIcon;
        private AppCompatImageView selectIcon;
        private RelativeLayout selectView;
        private AppCompatImageView cardConfirmIcon;
        private AppCompatImageView reloadConfirmIcon;
        private RelativeLayout cardStatusView;

        public FriendViewHolder(View v) {
            super(v);

            nameText = (TextView) v.findViewById(R.id.nameTv);
            levelText = (TextView) v.findViewById(R.id.currentLevelTv);
            numberText = (TextView) v.findViewById(R.id.numberTv);
            iconView = (CircleImageView) v.findViewById(R.id.list_item_icon);
            itemBackground = (LinearLayout) v.findViewById(R.id.item_bg);
            ratingBar = (MaterialRatingBar) v.findViewById(R.id.levelRating);
            selectIcon = (AppCompatImageView) v.findViewById(R.id.selectable_iv);
            selectView = (RelativeLayout) v.findViewById(R.id.selectView);
            cardConfirmIcon = (AppCompatImageView) v.findViewById(R.id.cardConfirmIv);
            reloadConfirmIcon = (AppCompatImageView) v.findViewById(R.id.reloadConfirmIv);
            cardStatusView = (RelativeLayout) v.findViewById(R.id.rlCardStatus);
            earnedLayout = (LinearLayout) v.findViewById(R.id.llEarned);
            rewardIcon = (AppCompatImageView) v.findViewById(R.id.ivReward);
            rewardText = (CustomFontTextView) v.findViewById(R.id.tvReward);

        }
    }
}
