/*
 * Lists money transfers with recipient, sender, amount with currency label and a coloured status,
 * and forwards taps to one MoneyTransferClickListener. onBindViewHolder builds each line by
 * joining a string resource, a space and the model value, maps the record status to text and
 * colour, then attaches listeners. The list is held by reference: setItems replaces it, addItems
 * appends in place, and clearItems swaps in an empty list without notifying.
 */
package com.zenvinix.mobile.podibusiness.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.model.MoneyTransfer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * RecyclerView adapter for money transfer details data.
 */
public class MoneyTransferAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = MoneyTransferAdapter.class.getSimpleName();

    /**
     * The caller's own list object; addItems adds to it directly.
     */
    private List<MoneyTransfer> transfers;
    /**
     * Read only inside the tap lambdas, so it must be set before a bound row is tapped.
     */
    private MoneyTransferClickListener listener;
    private Context context;

    public MoneyTransferAdapter(Context context,
                                List<MoneyTransfer> items,
                                boolean isApprover) {
        this.context = context;
        this.transfers = items;
    }

    public void setItems(List<MoneyTransfer> items) {

        transfers = items;
        notifyDataSetChanged();
    }

    public void setOnMoneyTransferClickListener(MoneyTransferClickListener l) {
        listener = l;
    }

    public interface MoneyTransferClickListener {

        void onMoneyTransferClick(MoneyTransfer loan);
    }

    @Override
    public MoneyTransferViewHolder onCreateViewHolder(ViewGroup parent, int type) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_money_transfer_details, parent, false);

        return new MoneyTransferViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return transfers.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The cast holds because onCreateViewHolder only returns MoneyTransferViewHolder.
        final MoneyTransferViewHolder vh = (MoneyTransferViewHolder) holder;
        // The amount line ends in the value formatted with %.2f under Locale.ENGLISH, e.g. 2500
        // becomes 2500.00 with a dot on any device locale.
        final MoneyTransfer transfer = transfers.get(position);

        //To
        vh.toName.setText(context.getResources().getString(R.string.money_transfer_to)
                + " " + transfer.getToFirstName());

        //From
        vh.fromName.setText(context.getResources().getString(R.string.money_transfer_from)
                + " " + transfer.getFromFirstName());

        //Amount
        vh.amount.setText(context.getResources().getString(R.string.money_transfer_amount)
                + " " + context.getResources().getString(R.string.lkr)
                + " "
                + String.format(Locale.ENGLISH, "%.2f", transfer.getAmount()));

        //Money transfer status
        if (transfer.getRecordStatus() == -1) {
            // Record status -1 gives failed in red, 1 gives pending in yellow, 2 gives completed
            // in green; any other value blanks the text and resets the colour, which also clears
            // what a recycled row showed.
            vh.status.setText(context.getResources().getString(R.string.failed));
            vh.status.setTextColor(context.getResources().getColor(R.color.colorRejectedRedRed));
        } else if (transfer.getRecordStatus() == 1) {
            vh.status.setText(context.getResources().getString(R.string.pending));
            vh.status.setTextColor(context.getResources().getColor(R.color.colorPendingYellow));
        } else if (transfer.getRecordStatus() == 2) {
            vh.status.setText(context.getResources().getString(R.string.money_transfer_completed));
            vh.status.setTextColor(context.getResources().getColor(R.color.colorOngoingGreen));
        } else {
            vh.status.setText("");
            vh.status.setTextColor(context.getResources().getColor(R.color.colorTextBlue70));
        }

        // Done on every bind whatever the status, so each row responds to taps and recycled rows
        // report the current transfer.
        bindClickListeners(vh, transfer);
    }

    private void bindClickListeners(MoneyTransferViewHolder vh, final MoneyTransfer t) {

        // All six views, the status text included, report the same transfer.
        vh.headerBackground.setOnClickListener(v -> listener.onMoneyTransferClick(t));
        vh.toName.setOnClickListener(v -> listener.onMoneyTransferClick(t));
        vh.amount.setOnClickListener(v -> listener.onMoneyTransferClick(t));
        vh.fromName.setOnClickListener(v -> listener.onMoneyTransferClick(t));
        vh.status.setOnClickListener(v -> listener.onMoneyTransferClick(t));
        vh.next.setOnClickListener(v -> listener.onMoneyTransferClick(t));
    }

    public void addItems(List<MoneyTransfer> items) {

        // Appends in place and redraws all rows instead of notifying only the new range.
        transfers.addAll(items);
        notifyDataSetChanged();
    }

    public void clearItems() {
        // No change notification is sent; an addItems after this appends to the new empty list and
        // notifies.
        transfers = new ArrayList<>();
    }

    public class MoneyTransferViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout headerBackground;
        private CustomFontTextView toName, fromName, amount, status;
        private LinearLayout next;

        public MoneyTransferViewHolder(View v) {

            super(v);

            headerBackground = v.findViewById(R.id.llHeaderBackground);
            // The recipient line is bound to the view with the tvNumber id.
            toName = v.findViewById(R.id.tvNumber);
            fromName = v.findViewById(R.id.tvFrom);
            amount = v.findViewById(R.id.tvAmount);
            status = v.findViewById(R.id.tvStatus);
            next = v.findViewById(R.id.llNext);
        }
    }
}
