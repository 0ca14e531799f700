/*
 * Renders ranked entries as leaderboard rows showing a 1-based rank, a name, a number, an amount
 * in LKR and an optional profile picture. Each entry is an InAppNotification whose fields are
 * reused: id holds the name, title the number, message the amount and url the image key. The
 * constructor opens the private preferences once so every bind can read the stored access token,
 * which Glide sends as the Authorization header when fetching an avatar. The first three rows get
 * a highlight background.
 */
package com.zenvinix.mobile.podibusiness.adapter;

import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.ACCESS_TOKEN;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.AUTHORIZATION;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.BASE_URL;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.GET_PROFILE_IMAGE;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.PAYMASTER_SHARED_PREF;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.notifications.InAppNotification;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class LeaderboardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private static final String TAG = LeaderboardAdapter.class.getSimpleName();
    private Context context;
    private List<InAppNotification> entries;
    /**
     * Opened in the constructor and read on each bind for the access token.
     */
    private SharedPreferences preferences;

    public class LeaderboardViewHolder extends RecyclerView.ViewHolder {
        private TextView indexView;
        private TextView nameView;
        private TextView numberView;
        private TextView pointsView;
        private CircleImageView avatarView;
        private LinearLayout itemBackground;

        public LeaderboardViewHolder(View view) {
            super(view);
            indexView = (TextView) view.findViewById(R.id.indexTv);
            nameView = (TextView) view.findViewById(R.id.nameTv);
            numberView = (TextView) view.findViewById(R.id.numberTv);
            avatarView = (CircleImageView) view.findViewById(R.id.list_item_icon);
            pointsView = (TextView) view.findViewById(R.id.pointsTv);
            itemBackground = (LinearLayout) view.findViewById(R.id.item_bg);
        }
    }

    public LeaderboardAdapter(Context context, List<InAppNotification> entries) {
        this.context = context;
        this.entries = entries;
        preferences = context.getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        LeaderboardViewHolder viewHolder = (LeaderboardViewHolder) holder;

        InAppNotification item = entries.get(position);

        String url = item.getUrl();
        // message must hold a decimal number; any other text makes parseDouble throw
        // NumberFormatException and the bind fails.
        double points = Double.parseDouble(item.getMessage());

        // url must be non-null; the text "null", in any letter case, marks an entry with no
        // picture.
        if(!url.equalsIgnoreCase("null")) {
            // profile image is fetched with the stored access token as auth header
            url = BASE_URL + GET_PROFILE_IMAGE + url;
            LazyHeaders.Builder headerBuilder = new LazyHeaders.Builder();
            // If no token is stored the header is sent with an empty value.
            headerBuilder.addHeader(AUTHORIZATION, preferences.getString(ACCESS_TOKEN, ""));
            LazyHeaders headers = headerBuilder.build();
            GlideUrl glideUrl = new GlideUrl(url, headers);
            // Spinner shown in the avatar until Glide delivers the image.
            CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(context);
            circularProgressDrawable.setStrokeWidth(8f);
            circularProgressDrawable.setCenterRadius(10f);
            circularProgressDrawable.start();
            Glide.with(context).load(glideUrl).apply(new RequestOptions().placeholder(circularProgressDrawable)).into(viewHolder.avatarView);
        }
        else {
            // Clearing cancels any pending load and empties the view, so a recycled row does not
            // keep the previous entry's avatar.
            Glide.with(context).clear(viewHolder.avatarView);
        }

        // Falls back to a position-based name when id is null, empty or "null"; the row at
        // position 2 would read "User 3".
        if(item.getId() != null && item.getId().length() > 0 && !item.getId().equalsIgnoreCase("null")) {
            viewHolder.nameView.setText(item.getId());
        }
        else {
            viewHolder.nameView.setText("User " + (position + 1));
        }
        
        viewHolder.indexView.setText((position + 1)+ "");
        viewHolder.numberView.setText(item.getTitle());
        // Uses Java's default double text, so a message of "1500" shows as "LKR 1500.0".
        viewHolder.pointsView.setText("LKR " + points);
        // Positions 0, 1 and 2 get the highlight; setting null on all others removes a highlight
        // left on a recycled row.
        viewHolder.itemBackground.setBackground(position < 3 ? context.getResources().getDrawable(R.drawable.leaderboard_top_item_background) : null);
    }

    @Override
    public LeaderboardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_leaderboard_item, parent, false);

        return new LeaderboardViewHolder(view);
    }
}
