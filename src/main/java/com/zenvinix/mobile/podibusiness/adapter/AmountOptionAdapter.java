/*
 * Shows a list of Category entries as radio-button rows, each labelled with its weight formatted
 * as a whole amount after a currency string. Rows come from the list given to the constructor or
 * from setAmounts, which redraws every row. A row whose sort order is zero is dimmed and disabled;
 * otherwise it is checked when its entry is selected. Tapping an enabled row hands its Category to
 * the AmountSelectListener. The adapter never changes the selected flags itself, so new selection
 * state only shows once an updated list is passed to setAmounts.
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
import com.zenvinix.mobile.podibusiness.model.Category;

import java.util.List;

public class AmountOptionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = AmountOptionAdapter.class.getSimpleName();
    private Context context;
    /**
     * Backs both the row count and binding; it holds the caller's list by reference, so changes
     * made to that list elsewhere appear on the next bind.
     */
    private List<Category> amounts;
    /**
     * Must be set before any enabled row is tapped, because the click handler calls it without a
     * null check.
     */
    private AmountSelectListener amountSelectListener;

    public AmountOptionAdapter(Context context, List<Category> amounts) {
        this.context = context;
        this.amounts = amounts;
    }

    public void setAmountSelectListener(AmountSelectListener amountSelectListener) {
        this.amountSelectListener = amountSelectListener;
    }

    @Override
    public int getItemCount() {
        return amounts.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder1, int position) {

        final AmountViewHolder holder = (AmountViewHolder) holder1;

        final Category amount = amounts.get(position);

        // Appends " %.0f" to the currency string and formats the weight with no decimals, rounding
        // half up, so a weight of 2499.5 shows as the currency string followed by 2500.
        holder.amountRadioButton.setText(String.format(context.getResources().getString(R.string.lkr) + " %.0f", amount.getWeight()));

        holder.amountRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                amountSelectListener.onAmountSelected(amount);
            }
        });

        // A sort order of zero marks the option as unavailable, and any other value makes the row
        // selectable.
        if (amount.getSortOrder() != 0) {
            if (amount.isSelected()) {
                // Checking is posted to the button's message queue so it runs after this bind
                // returns, while unchecking happens at once; the state is set on every bind
                // because holders are reused for other rows.
                holder.amountRadioButton.post(new Runnable() {
                    @Override
                    public void run() {
                        holder.amountRadioButton.setChecked(true);

                    }
                });
            } else {
                holder.amountRadioButton.setChecked(false);
            }
            holder.amountRadioButton.setAlpha(1.0f);
            holder.amountRadioButton.setEnabled(true);
            holder.creditScoreText.setVisibility(View.GONE);
        } else {
            holder.amountRadioButton.setChecked(false);
            holder.creditScoreText.setVisibility(View.VISIBLE);
            // Unavailable rows drop to 20% opacity and are disabled, so their click handler never
            // fires.
            holder.amountRadioButton.setAlpha(0.2f);
            holder.amountRadioButton.setEnabled(false);
        }

        holder.creditScoreText.setVisibility(View.GONE);
    }

    @Override
    public AmountViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_update_with_list, viewGroup, false);

        return new AmountViewHolder(view);
    }

    /**
     * Swaps in a new list reference and redraws all rows, which is how updated selected flags
     * reach the buttons.
     */
    public void setAmounts(List<Category> amounts) {
        this.amounts = amounts;
        notifyDataSetChanged();
    }


    public class AmountViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout headerBackground;
        private AppCompatRadioButton amountRadioButton;
        private CustomFontTextView creditScoreText;

        public AmountViewHolder(View view) {
            super(view);
            headerBackground = (LinearLayout) view.findViewById(R.id.llHeaderBackground);
            amountRadioButton = (AppCompatRadioButton) view.findViewById(R.id.title);
            creditScoreText = (CustomFontTextView) view.findViewById(R.id.tvCreditScore);
        }
    }

    /**
     * Receives the tapped Category unchanged; any change to selection flags is left to the
     * receiver.
     */
    public interface AmountSelectListener {
        void onAmountSelected(Category selectedAmount);
    }
}
