/*
 * Renders LevelInfo rows with a name, a star rating, a scaled value and a summary of reload and
 * invite counts. Binding reads description as the star count, bonus as a value divided by 100, and
 * minPoints and maxPoints as the reload and invite counts.
 */
package com.zenvinix.mobile.podibusiness.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.model.LevelInfo;

import java.util.List;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

public class LevelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private static final String TAG = LevelAdapter.class.getSimpleName();
    private List<LevelInfo> items;

    public class LevelViewHolder extends RecyclerView.ViewHolder {
        private TextView progressView;
        private TextView levelView;
        private TextView pointsView;
        private MaterialRatingBar ratingBar;
        private LinearLayout itemBackground;

        public LevelViewHolder(View view) {
            super(view);
            progressView = (TextView) view.findViewById(R.id.progressTv);
            levelView = (TextView) view.findViewById(R.id.lvlTv);
            pointsView = (TextView) view.findViewById(R.id.pointsTv);
            ratingBar = (MaterialRatingBar) view.findViewById(R.id.levelRating);
            itemBackground = (LinearLayout) view.findViewById(R.id.item_bg);
        }
    }

    public LevelAdapter(Context context, List<LevelInfo> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        LevelViewHolder viewHolder = (LevelViewHolder) holder;

        LevelInfo item = items.get(position);

        // null or the text "null" hides the stars; any other description must parse as an integer
        // or parseInt throws NumberFormatException.
        if(item.getDescription() != null && !item.getDescription().equals("null")) {
            viewHolder.ratingBar.setVisibility(View.VISIBLE);
            int rating = Integer.parseInt(item.getDescription());
            // A count of 4 shows four stars; zero or a negative count hides the bar, so a recycled
            // row never keeps stale stars.
            if(rating > 0) {
                viewHolder.ratingBar.setNumStars(rating);
            }
            else {
                viewHolder.ratingBar.setVisibility(View.GONE);
            }
        }
        else {
            viewHolder.ratingBar.setVisibility(View.GONE);
        }

        // Dividing by 100.0 gives a double: a bonus of 250 becomes 2.5 and one of 2000 becomes
        // 20.0.
        double progress = item.getBonus() / 100.0;
        String progressStr = progress + "";
        // strip trailing zeros and a dangling decimal point
        if(progressStr.contains(".")) {
            progressStr = progressStr.replaceAll("0*$", "");
            progressStr = progressStr.replaceAll("\\.$", "");
        }

        viewHolder.levelView.setText(item.getName());
        viewHolder.pointsView.setText(progressStr);
        String progressInfo = "";
        // A part is added only when its count is above zero and the separator only when both are,
        // so 1 and 3 give "1 Reload | 3 invites", and 0 and 0 give an empty line.
        if(item.getMinPoints() > 0) {
            progressInfo += item.getMinPoints() + (item.getMinPoints() == 1 ? " Reload" : " Reloads");
        }
        if(item.getMaxPoints() > 0) {
            if(item.getMinPoints() > 0) {
                progressInfo += " | ";
            }
            progressInfo += item.getMaxPoints() + (item.getMaxPoints() == 1 ? " invite" : " invites");
        }
        viewHolder.progressView.setText(progressInfo);
    }

    @Override
    public LevelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_upcoming_lvl_item, parent, false);

        return new LevelViewHolder(view);
    }

}
