/*
 * Shows Repayment entries as radio-button rows labelled with a duration in weeks and a percentage,
 * and reports the tapped entry to a WeekSelectListener. Rows come from the constructor's list or
 * from setWeeks, which redraws every row. A status of zero dims and disables a row; otherwise the
 * row is checked when the entry is paid. The adapter never changes the paid flag itself, so new
 * selection state only shows once an updated list is passed to setWeeks.
 */
package com.zenvinix.mobile.podibusiness.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.model.Repayment;

import java.util.List;

public class WeekOptionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = WeekOptionAdapter.class.getSimpleName();
    private Context context;
    /**
     * Holds the caller's list by reference, so changes made to it elsewhere appear on the next
     * bind.
     */
    private List<Repayment> weeks;
    /**
     * Must be set before any enabled row is tapped, because the click handler calls it without a
     * null check.
     */
    private WeekSelectListener weekSelectListener;

    public WeekOptionAdapter(Context context, List<Repayment> weeks) {
        this.context = context;
        this.weeks = weeks;
    }

    public void setWeekSelectListener(WeekSelectListener weekSelectListener) {
        this.weekSelectListener = weekSelectListener;
    }

    @Override
    public int getItemCount() {
        return weeks.size();
    }

    @Override
    public long getItemId(int position) {
        // Returns the base adapter's value, RecyclerView.NO_ID, so rows have no stable ids.
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder1, int position) {

        final WeekViewHolder holder = (WeekViewHolder) holder1;

        final Repayment remainingBalance = weeks.get(position);


        // getAmount is treated as a fraction and shown as a whole percentage with half-up
        // rounding, so 0.25 becomes " (25%)" and 0.125 becomes " (13%)".
        String percentage = " (" + String.format("%.0f", remainingBalance.getAmount() * 100) + "%)";
        // The due-day count is passed to the resource format as a string. Counts of 1 or less,
        // including 0 and negatives, keep the singular resource, and only counts above 1 switch to
        // the plural one.
        String durationText = String.format(context.getResources().getString(R.string.week), remainingBalance.getDueDays() + "");
        if (remainingBalance.getDueDays() > 1) {
            durationText = String.format(context.getResources().getString(R.string.weeks), remainingBalance.getDueDays() + "");
        }
        final String weeksText = durationText;


        // For 3 due days and an amount of 0.5, the label is the plural resource filled with "3"
        // followed by " (50%)".
        holder.titleRadioButton.setText(weeksText + percentage);

        holder.titleRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                weekSelectListener.onWeekSelected(remainingBalance);
            }
        });

        // A status of zero marks the option as unavailable, and any other status makes the row
        // selectable.
        if (remainingBalance.getStatus() != 0) {
            if (remainingBalance.isPaid()) {
                // Checking is posted so it runs after this bind returns, while the unpaid case
                // unchecks at once.
                holder.titleRadioButton.post(new Runnable() {
                    @Override
                    public void run() {
                        holder.titleRadioButton.setChecked(true);

                    }
                });
            } else {
                holder.titleRadioButton.setChecked(false);
            }
            holder.creditScoreText.setVisibility(View.GONE);
            holder.titleRadioButton.setAlpha(1.0f);
            holder.titleRadioButton.setEnabled(true);
        } else {
            holder.creditScoreText.setVisibility(View.VISIBLE);
            // Unavailable rows drop to 20% opacity and are disabled, so their click handler never
            // fires.
            holder.titleRadioButton.setAlpha(0.2f);
            holder.titleRadioButton.setEnabled(false);
        }

        holder.creditScoreText.setVisibility(View.GONE);
    }

    @Override
    public WeekViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_update_with_list, viewGroup, false);

        return new WeekViewHolder(view);
    }

    /**
     * Swaps in a new list reference and redraws all rows, which is how updated paid flags reach
     * the buttons.
     */
    public void setWeeks(List<Repayment> weeks) {
        this.weeks = weeks;
        notifyDataSetChanged();
    }


    public class WeekViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout headerBackground;
        private AppCompatRadioButton titleRadioButton;
        private CustomFontTextView creditScoreText;

        public WeekViewHolder(View view) {
            super(view);
            headerBackground = (LinearLayout) view.findViewById(R.id.llHeaderBackground);
            titleRadioButton = (AppCompatRadioButton) view.findViewById(R.id.title);
            creditScoreText = (CustomFontTextView) view.findViewById(R.id.tvCreditScore);
        }
    }

    /**
     * Receives the tapped Repayment unchanged; any change to paid flags is left to the receiver.
     */
    public interface WeekSelectListener {
        void onWeekSelected(Repayment selectedWeek);
    }
}
