/*
 * Lists notifications held as JSONObjects in an internal JSONArray. Each row shows the message in
 * the chosen language and its creation time, and taps go to the listener set with setListener.
 * Items arrive one at a time through addItem, which does not notify, so callers call refresh after
 * a batch. clearItems swaps in an empty array and notifies at once. The message text and the row
 * background both forward the same item, so a tap on either reaches onItemClick.
 */
package com.zenvinix.mobile.podibusiness.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = NotificationAdapter.class.getSimpleName();
    private JSONArray items;
    private NotificationClickListener listener;
    /**
     * Picks the message key: 16 selects messageSi, 17 selects messageTa, and any other value keeps
     * messageEn.
     */
    private int language;

    public interface NotificationClickListener {
        void onItemClick(JSONObject item);
    }

    public NotificationAdapter(Context context, int language) {
        this.items = new JSONArray();
        this.language = language;
        ((AppCompatActivity) context).getSupportFragmentManager();
    }

    public void setListener(NotificationClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.length();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        NotificationViewHolder viewHolder = (NotificationViewHolder) holder;
        try {
            JSONObject item = items.getJSONObject(position);
            // Called without a null check, so setListener must run before a message can be tapped.
            viewHolder.messageText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item);
                }
            });
            // messageEn is always read first, so an item without it throws even when another
            // language is selected. The catch prints the error and skips the rest of the row
            // setup. Example: with language 17 both messageEn and messageTa are read, and
            // messageTa is shown.
            String message = item.getString("messageEn");
            if (language == 16) {
                message = item.getString("messageSi");
            } else if (language == 17) {
                message = item.getString("messageTa");
            }
            viewHolder.messageText.setText(message);

            // time
            String time;
            // A missing or non-numeric createdDate throws JSONException here and leaves the time
            // and background handler unset.
            Date date = ValidationUtils.toDate(item.getLong("createdDate"));
            // A date earlier than now is shown with formatTime; any other date is shown with
            // formatDate.
            if (date.before(new Date())) {
                time = ValidationUtils.formatTime(item.getLong("createdDate"));
            } else {
                time = ValidationUtils.formatDate(item.getLong("createdDate"));
            }
            viewHolder.timeText.setText(time);

            // The same item is forwarded here as from the message text, so the whole row acts as
            // one tap target.
            viewHolder.itemBackground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @NonNull
    @Override
    public NotificationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates the same row layout for every item; viewType is not used.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_item_leaderboard_item, parent, false);
        return new NotificationViewHolder(itemView);
    }

    public class NotificationViewHolder extends RecyclerView.ViewHolder {
        private TextView titleText, messageText, timeText;
        private LinearLayout itemBackground;

        public NotificationViewHolder(@NonNull View itemView) {
            super(itemView);

            // titleText is looked up but is never given text in onBindViewHolder.
            titleText = itemView.findViewById(R.id.title_tv);
            messageText = itemView.findViewById(R.id.messageTv);
            timeText = itemView.findViewById(R.id.timeTv);
            itemBackground = itemView.findViewById(R.id.item_bg);
        }
    }

    public void addItem(JSONObject item) {
        // Appends to the end without notifying; call refresh once the batch is added.
        items.put(item);
    }

    public void clearItems() {
        // Replaces the array instead of emptying it, then redraws at once.
        items = new JSONArray();
        notifyDataSetChanged();
    }

    public void refresh() {
        // Full redraw, needed after addItem calls.
        notifyDataSetChanged();
    }
}
