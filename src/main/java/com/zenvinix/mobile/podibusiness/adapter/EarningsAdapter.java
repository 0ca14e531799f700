/*
 * Renders HistoryItem transactions as rows showing a date, a signed amount, an optional commission
 * and service fee, a label chosen from the transaction type, and one or two reference lines. The
 * amount strings are in cents and are divided by 100, while the commission and service fee are
 * shown as parsed, without that division. The list given to the constructor is kept as is.
 * addItems appends to it and setItems swaps in another list, and each then triggers a full
 * refresh. The context supplies the colors and strings used in every bind.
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
import com.zenvinix.mobile.podibusiness.model.HistoryItem;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

public class EarningsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private List<HistoryItem> items;
    private Context context;
    private static final String TAG = EarningsAdapter.class.getSimpleName();

    /**
     * The items list is stored without a copy, so it is the same object the caller holds.
     */
    public EarningsAdapter(Context applicationContext, List<HistoryItem> items, int itemlayout) {
        this.context = applicationContext;
        this.items = items;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        EarningsViewHolder viewHolder = (EarningsViewHolder) holder;
        final HistoryItem historyItem = items.get(position);
        final String amount = historyItem.getAmount();
        String date = historyItem.getDate();
        // The type arrives as a string, and Integer.valueOf turns it into the code that picks the
        // label further down. A non-numeric value throws here, outside any catch.
        final int txnType = Integer.valueOf(historyItem.getTxnType());
        String serviceFeeAmount = historyItem.getServiceFee();
        String commissionAmount = historyItem.getCommission();

        // amountTv is hidden on every row, and amountInRsTv carries the amount instead. The
        // reference row starts visible and is hidden below only when neither reference is usable.
        viewHolder.amountTv.setVisibility(View.GONE);
        viewHolder.referenceView.setVisibility(View.VISIBLE);
        // A reference counts as present only if it is non-null, non-empty and not the text "null"
        // in any letter case. Otherwise the alternate reference is tried under the same test, and
        // when neither passes the row is cleared and hidden.
        if (historyItem.getReference() != null && !historyItem.getReference().equalsIgnoreCase("") && !historyItem.getReference().equalsIgnoreCase("null")) {
            viewHolder.referenceValueTv.setText(historyItem.getReference());
        } else if (historyItem.getAltReference() != null && !historyItem.getAltReference().equalsIgnoreCase("") && !historyItem.getAltReference().equalsIgnoreCase("null")) {
            viewHolder.referenceValueTv.setText(historyItem.getAltReference());
        } else {
            viewHolder.referenceValueTv.setText("");
            viewHolder.referenceView.setVisibility(View.GONE);
        }
        // Amounts are in cents: "-12345" becomes -123.45, is marked negative, is flipped to 123.45
        // and is shown in red after the lkr string. Zero also takes the else branch, so it shows
        // in red and counts as spent for the default label.
        double amnt = Double.valueOf(amount) / 100;
        boolean isNegative = false;
        if (amnt > 0) {
            viewHolder.dateTv.setText(date);
            viewHolder.amountInRsTv.setTextColor(context.getResources().getColor(R.color.colorGreen));
        } else {
            isNegative = true;
            amnt = amnt * -1;
            viewHolder.dateTv.setText(date);
            viewHolder.amountInRsTv.setTextColor(context.getResources().getColor(R.color.colorRed));
        }
        // Commission and service fee are parsed without dividing by 100, so "12.5" shows as 12.50
        // after the lkr string. Zero or negative values hide their row.
        double comm = Double.valueOf(commissionAmount);
        if (comm > 0) {
            viewHolder.commissionAmountTv.setText(context.getResources().getString(R.string.lkr) + " " + String.format(Locale.ENGLISH, "%.2f", comm));
            viewHolder.commissionView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.commissionView.setVisibility(View.GONE);
        }
        double servFee = Double.valueOf(serviceFeeAmount);
        if (servFee > 0) {
            viewHolder.serviceFeeAmountTv.setText(context.getResources().getString(R.string.lkr) + " " + String.format(Locale.ENGLISH, "%.2f", servFee));
            viewHolder.serviceFeeView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.serviceFeeView.setVisibility(View.GONE);
        }
        // Locale.ENGLISH keeps a dot as the decimal separator with two places, whatever the device
        // locale.
        viewHolder.amountInRsTv.setText(context.getResources().getString(R.string.lkr) + " " + String.format(Locale.ENGLISH, "%.2f", amnt));
        viewHolder.descriptionTv.setText("");
        if (txnType == PaymasterConstants.TXN_TYPE_CAMPAIGN)
            viewHolder.earnByTv.setText(context.getResources().getString(R.string.TRANSACTION_TYPE_CAMPAIGN));
        else if (txnType == PaymasterConstants.TXN_TYPE_ELECTRICITY)
            viewHolder.earnByTv.setText(R.string.elec_payment);
        else if (txnType == PaymasterConstants.TXN_TYPE_TELEPHONE)
            viewHolder.earnByTv.setText(R.string.tele_payment);
        else if (txnType == PaymasterConstants.TXN_TYPE_POSTPAID)
            viewHolder.earnByTv.setText(R.string.post_payment);
        else if (txnType == PaymasterConstants.TXN_TYPE_PREPAID) {
            viewHolder.earnByTv.setText(R.string.pre_paid_payment);

            // For "A|500" there are two tokens: the first is skipped and "500" goes through
            // formatAmount into the description in parentheses. With a single token the
            // description stays empty, as cleared above.
            if (historyItem.getConnectionDetail() != null && historyItem.getConnectionDetail().length() > 0) {
                String condetail = historyItem.getConnectionDetail();
                // the second "|"-separated token holds the amount
                StringTokenizer tokens = new StringTokenizer(condetail, "|");
                int conDetailCount = tokens.countTokens();
                if (conDetailCount > 1) {
                    tokens.nextToken();
                    String amntStr = tokens.nextToken();
                    viewHolder.descriptionTv.setText("(" + context.getResources().getString(R.string.lkr) + " " + ValidationUtils.formatAmount(amntStr) + ")");
                }
            }
        } else if (txnType == PaymasterConstants.TXN_TYPE_WATER)
            viewHolder.earnByTv.setText(R.string.water_payment);
        else if (txnType == PaymasterConstants.TXN_TYPE_HELP_FRIEND)
            viewHolder.earnByTv.setText(R.string.help_help_friend);
        else if (txnType == PaymasterConstants.TXN_TYPE_PROMOTION || txnType == PaymasterConstants.TXN_TYPE_PROMOTION_BONUS) {
            viewHolder.earnByTv.setText(R.string.promotion);
        } else if (txnType == PaymasterConstants.TXN_TYPE_DAILY_REWARD || txnType == PaymasterConstants.TXN_TYPE_DAILY_REWARD_BONUS || txnType == PaymasterConstants.TXN_TYPE_DAILY_REWARD_EXTRA) {
            viewHolder.earnByTv.setText(R.string.daily_rewards);
        } else if (txnType == PaymasterConstants.TXN_TYPE_COMMISSION_WITHDRAWAL) {
            viewHolder.earnByTv.setText(R.string.commission_withdrawal);
        } else if (txnType == PaymasterConstants.TXN_TYPE_INVITE_FRIEND) {
            viewHolder.earnByTv.setText("Points earned for inviting friend");
        } else if (txnType == PaymasterConstants.TXN_TYPE_DISH_TV) {
            viewHolder.earnByTv.setText("Dish tv bill payment");
        } else if (txnType == PaymasterConstants.TXN_TYPE_POSTPAID_BILL) {
            viewHolder.earnByTv.setText(R.string.post_payment);
        } else if (txnType == PaymasterConstants.TXN_TYPE_DIALOG_TV) {
            viewHolder.earnByTv.setText("Dialog tv bill payment");
        } else if (txnType == PaymasterConstants.TXN_TYPE_DIALOG_BROADBAND) {
            viewHolder.earnByTv.setText("Dialog broadband bill payment");
        } else if (txnType == 72) {
            viewHolder.earnByTv.setText("Dialog CDMA bill payment");
        } else if (txnType == 70) {
            viewHolder.earnByTv.setText("Dialog broadband bill payment");
        } else if (txnType == 21) {
            viewHolder.earnByTv.setText(R.string.bill_payment_fee);
        } else if (txnType == 75) {
            viewHolder.earnByTv.setText("Points earned for inviting friend");
        } else if (txnType == 113) {
            viewHolder.earnByTv.setText(context.getResources().getString(R.string.insurance_premium_pa));
        } else if (txnType == 115) {
            viewHolder.earnByTv.setText(context.getResources().getString(R.string.insurance_premium_motor));
        } else if (txnType == 129) {
            viewHolder.earnByTv.setText(context.getResources().getString(R.string.e_channelling));
        } else if (txnType == 126) {
            viewHolder.earnByTv.setText(context.getResources().getString(R.string.history_subscription));
        } else if (txnType == 41) {
            viewHolder.earnByTv.setText(context.getResources().getString(R.string.account_topup));
        } else if (txnType == 131) {
            // For this code the reference row is reused. referenceTv takes the account reference
            // and referenceValueTv takes the reference detail, replacing what was set at the top,
            // and the row is forced visible.
            viewHolder.earnByTv.setText(context.getResources().getString(R.string.topup));
            viewHolder.referenceTv.setText(historyItem.getAccountReference());
            viewHolder.referenceValueTv.setText(historyItem.getReferenceDetail());
            viewHolder.referenceView.setVisibility(View.VISIBLE);
        } else if (txnType == 139) {
            viewHolder.earnByTv.setText(context.getResources().getString(R.string.registration_fee));
        } else {
            // Any code not matched above is labelled by sign only, using isNegative from the
            // amount check, so zero and negative amounts read as spent.
            viewHolder.earnByTv.setText(isNegative ? context.getResources().getString(R.string.points_spent) : context.getResources().getString(R.string.points_earned));
        }
        // The second reference line is hidden when the reference detail is empty or the type is
        // any of the three daily-reward codes. Otherwise it shows the connection detail for code
        // 21, keeps the account reference already set for code 131, and shows the reference detail
        // for every other code.
        if (historyItem.getReferenceDetail().equalsIgnoreCase("") || txnType == PaymasterConstants.TXN_TYPE_DAILY_REWARD) {
            viewHolder.referenceTv.setVisibility(View.GONE);
        } else if (txnType == PaymasterConstants.TXN_TYPE_DAILY_REWARD_BONUS || txnType == PaymasterConstants.TXN_TYPE_DAILY_REWARD_EXTRA) {
            viewHolder.referenceTv.setVisibility(View.GONE);
        } else {
            viewHolder.referenceTv.setVisibility(View.VISIBLE);
            if (txnType == 21) {
                viewHolder.referenceTv.setText(historyItem.getConnectionDetail());
            } else if (txnType != 131) {
                viewHolder.referenceTv.setText(historyItem.getReferenceDetail());
            }
        }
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
    public EarningsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.earnings_item, parent, false);
        EarningsViewHolder viewHolder = new EarningsViewHolder(v);
        return viewHolder;
    }

    /**
     * Appends to the same list object that the constructor or setItems supplied, so the caller's
     * list grows too, and then every row is rebound.
     */
    public void addItems(List<HistoryItem> newItems) {
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    /**
     * Holds every view of an earnings_item row so that binding does no lookups.
     */
    public class EarningsViewHolder extends RecyclerView.ViewHolder {
        private TextView amountTv;
        private TextView dateTv;
        private TextView earnByTv;
        private TextView amountInRsTv;
        private TextView referenceTv;
        private TextView referenceValueTv;
        private TextView descriptionTv;
        private LinearLayout referenceView;

        private LinearLayout commissionView, serviceFeeView;
        private TextView commissionTv, serviceFeeTv;
        private TextView commissionAmountTv, serviceFeeAmountTv;

        public EarningsViewHolder(View itemView) {
            super(itemView);
            amountTv = (TextView) itemView.findViewById(R.id.amount_tv);
            dateTv = (TextView) itemView.findViewById(R.id.date_tv);
            earnByTv = (TextView) itemView.findViewById(R.id.earnByTv);
            amountInRsTv = (TextView) itemView.findViewById(R.id.amountInRsTv);
            referenceTv = (TextView) itemView.findViewById(R.id.reference_tv);
            descriptionTv = (TextView) itemView.findViewById(R.id.descriptionTv);
            referenceValueTv = (TextView) itemView.findViewById(R.id.tvReference);
            referenceView = (LinearLayout) itemView.findViewById(R.id.llReference);

            commissionView = (LinearLayout) itemView.findViewById(R.id.commissionView);
            commissionTv = (TextView) itemView.findViewById(R.id.commissionTv);
            commissionAmountTv = (TextView) itemView.findViewById(R.id.commissionAmountTv);
            serviceFeeView = (LinearLayout) itemView.findViewById(R.id.serviceFeeView);
            serviceFeeTv = (TextView) itemView.findViewById(R.id.serviceFeeTv);
            serviceFeeAmountTv = (TextView) itemView.findViewById(R.id.serviceFeeAmountTv);
        }
    }

    /**
     * Replaces the list reference without copying, so later addItems calls add to the caller's
     * freshList.
     */
    public void setItems(List<HistoryItem> freshList) {
        this.items = freshList;
        notifyDataSetChanged();
    }
}
