/*
 * Shows a list of loans as rows with a loan number, amount, applied date, coloured status label
 * and action button, and hands taps on a row to one LoanClickListener. onBindViewHolder first sets
 * label and button visibility from the approver flag and clears the row's click listeners. It then
 * switches on the loan status code to set colour, text and button, and re-attaches listeners
 * through bindClickListeners only for the codes that should respond to taps. The loan list is held
 * by reference: setItems swaps it and redraws every row, while clearItems swaps in an empty list
 * without notifying.
 */
package com.zenvinix.mobile.podibusiness.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.custom.CustomFontButton;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.model.Installment;
import com.zenvinix.mobile.podibusiness.model.Loan;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * RecyclerView adapter for loan details data.
 */
public class LoanDetailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = LoanDetailsAdapter.class.getSimpleName();

    /**
     * Held by reference, not copied; getItemCount and onBindViewHolder read it directly, so it
     * must be non-null whenever the RecyclerView asks for items.
     */
    private List<Loan> loans;
    /**
     * Read only when a tap happens, inside the lambdas made by bindClickListeners, so it has to be
     * set before a user can tap a bound row.
     */
    private LoanClickListener listener;
    private Context context;
    /**
     * Fixed at construction; decides whether the label or the action button is shown by default
     * and which waiting text codes 3 and 6 use.
     */
    private boolean isApprover;

    public LoanDetailsAdapter(Context context, List<Loan> items, boolean isApprover) {
        this.context = context;
        this.loans = items;
        this.isApprover = isApprover;
    }

    public void setItems(List<Loan> items) {
        loans = items;
        // Redraws every row, since the new list may share nothing with the old one.
        notifyDataSetChanged();
    }

    public void setOnLoanClickListener(LoanClickListener l) {
        listener = l;
    }

    public interface LoanClickListener {

        /**
         * Receives the tapped loan together with the value its getLoanId returns.
         */
        void onLoanClick(Loan loan, String id);
    }

    @Override
    public LoanViewHolder onCreateViewHolder(ViewGroup parent, int type) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_loan_details, parent, false);

        return new LoanViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return loans.size();
    }

    @Override
    public long getItemId(int position) {
        // Defers to the base adapter, which returns RecyclerView.NO_ID.
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The cast holds because onCreateViewHolder only ever returns LoanViewHolder.
        final LoanViewHolder vh = (LoanViewHolder) holder;
        // The amount below uses %.2f under Locale.ENGLISH, so 1500.5 shows as 1500.50 with a dot
        // on any device locale; the applied date is cast to long before formatting, dropping any
        // fraction.
        final Loan loan = loans.get(position);

        // Baseline before the switch: approvers hide the label, others show it and hide the
        // button. Codes 2, 3 and 6 show the label again for approvers, while codes 1, 4, 5, 7 and
        // 8 leave it hidden for them.
        if (isApprover) {
            vh.status.setVisibility(View.GONE);
        } else {
            vh.status.setVisibility(View.VISIBLE);
            vh.actionButton.setVisibility(View.GONE);
        }

        //Loan number
        vh.number.setText("#" + loan.getLoanId());

        //Loan amount
        vh.amount.setText(String.format(Locale.ENGLISH,
                "%.2f", loan.getAmount()));

        //Date
        vh.date.setText(ValidationUtils.formatDate((long) loan.getAppliedDate()));

        // Clears listeners left from an earlier bind of this recycled row.
        vh.headerBackground.setOnClickListener(null);
        vh.number.setOnClickListener(null);
        vh.amount.setOnClickListener(null);
        vh.date.setOnClickListener(null);
        vh.actionButton.setOnClickListener(null);

        // Loan status
        final int status = loan.getLoanStatus();
        //Whether the loan has installments
        final boolean isInstallments;

        // Only codes 1, 3, 4, 5, 6 and 7 call bindClickListeners; for codes 2, 8 and any unknown
        // code the clearing above leaves the row ignoring taps.
        switch (status) {

            case 1: // Ongoing

                vh.status.setTextColor(context.getResources()
                        .getColor(R.color.colorOngoingGreen));

                vh.status.setText(context.getResources()
                        .getString(R.string.loan_ongoing));

                bindClickListeners(vh, loan);

                //Check for an active installment
                isInstallments = loan.getInstallments().size() > 0;
                // Stays false for an empty installment list; the loop stops at the first active
                // installment it finds.
                boolean activeExist = false;
                if (isInstallments) {
                    for (Installment installment : loan.getInstallments()) {
                        if (installment.isActive()) {
                            activeExist = true;
                            break;
                        }
                    }
                }

                //Approvers get the settle option when an active installment exists
                if (isApprover) {
                    // Example: an approver viewing an ongoing loan whose installments are inactive
                    // then active gets a red settle button. With none active, or no installments,
                    // the button is blue and reads view. Non-approvers keep the button hidden from
                    // the baseline step.
                    if (activeExist) {
                        vh.actionButton.setVisibility(View.VISIBLE);
                        vh.actionButton.setBackground(
                                context.getResources().getDrawable(R.drawable.red_button_background));
                        vh.actionButton.setText(context.getResources().getString(R.string.settle));
                    } else {
                        vh.actionButton.setVisibility(View.VISIBLE);
                        vh.actionButton.setBackground(
                                context.getResources().getDrawable(R.drawable.round_button_blue));
                        vh.actionButton.setText(context.getResources().getString(R.string.view));
                    }

                }
                break;

            case 4: // Completed

                vh.status.setTextColor(context.getResources()
                        .getColor(R.color.colorTextBlue70));

                vh.status.setText(context.getResources()
                        .getString(R.string.loan_completed));

                bindClickListeners(vh, loan);

                // Approvers get a blue view button on completed loans; the button's listener is
                // already attached, so it reports the loan like the rest of the row.
                if (isApprover) {
                    vh.actionButton.setVisibility(View.VISIBLE);
                    vh.actionButton.setBackground(
                            context.getResources().getDrawable(R.drawable.round_button_blue));
                    vh.actionButton.setText(context.getResources().getString(R.string.view));

                } else {
                    vh.actionButton.setVisibility(View.GONE);
                }

                break;

            case 2: // Rejected

                vh.status.setTextColor(context.getResources()
                        .getColor(R.color.colorRejectedRedRed));

                vh.status.setText(context.getResources()
                        .getString(R.string.loan_rejected));
                // Shown to everyone, overriding the approver baseline, but no listeners are bound,
                // so a rejected row ignores taps.
                vh.actionButton.setVisibility(View.GONE);
                vh.status.setVisibility(View.VISIBLE);
                break;

            case 3: // Waiting for approval

                vh.status.setTextColor(context.getResources()
                        .getColor(R.color.colorPendingYellow));

                // Approvers and applicants see different wording for the same waiting state; code
                // 6 below repeats this branch exactly.
                if (isApprover) {
                    vh.status.setText(context.getResources()
                            .getString(R.string.waiting_for_approval));
                } else {
                    vh.status.setText(context.getResources()
                            .getString(R.string.loan_pending_approval));
                }

                bindClickListeners(vh, loan);
                vh.status.setVisibility(View.VISIBLE);
                vh.actionButton.setVisibility(View.GONE);
                break;

            case 6: // Waiting for approval

                vh.status.setTextColor(context.getResources()
                        .getColor(R.color.colorPendingYellow));

                if (isApprover) {
                    vh.status.setText(context.getResources()
                            .getString(R.string.waiting_for_approval));
                } else {
                    vh.status.setText(context.getResources()
                            .getString(R.string.loan_pending_approval));
                }

                bindClickListeners(vh, loan);
                vh.status.setVisibility(View.VISIBLE);
                vh.actionButton.setVisibility(View.GONE);
                break;

            case 7: // New offer available

                vh.status.setTextColor(context.getResources()
                        .getColor(R.color.colorOngoingGreen));

                vh.status.setText(context.getResources()
                        .getString(R.string.loan_new_offer));

                bindClickListeners(vh, loan);
                vh.actionButton.setVisibility(View.GONE);
                break;

            // Sets no listeners, and for approvers the label stays hidden by the baseline, so such
            // a row shows only number, amount and date.
            case 8: // User rejected offer
                vh.status.setText(context.getResources()
                        .getString(R.string.loan_user_rejected_offer));
                vh.status.setTextColor(context.getResources()
                        .getColor(R.color.colorTextBlue70));
                vh.actionButton.setVisibility(View.GONE);
                break;

            case 5: // Resubmit documents

                vh.actionButton.setVisibility(View.GONE);
                vh.status.setText(context.getResources()
                        .getString(R.string.loan_resubmit_documents));
                bindClickListeners(vh, loan);
                vh.status.setTextColor(context.getResources()
                        .getColor(R.color.colorRejectedRedRed));
                break;

            default:
                vh.status.setTextColor(context.getResources()
                        .getColor(R.color.colorTextBlue70));

                // An unknown code blanks any text left from a recycled row and hides the button.
                vh.status.setText("");
                vh.actionButton.setVisibility(View.GONE);

                break;
        }
    }

    /**
     * Each lambda captures this loan, so a tap reports the loan bound at that moment;
     * setOnClickListener replaces the earlier listener instead of adding another.
     */
    private void bindClickListeners(LoanViewHolder vh, final Loan loan) {
        vh.headerBackground.setOnClickListener(v -> listener.onLoanClick(loan, loan.getLoanId()));
        vh.number.setOnClickListener(v -> listener.onLoanClick(loan, loan.getLoanId()));
        vh.amount.setOnClickListener(v -> listener.onLoanClick(loan, loan.getLoanId()));
        vh.date.setOnClickListener(v -> listener.onLoanClick(loan, loan.getLoanId()));
        vh.actionButton.setOnClickListener(v -> listener.onLoanClick(loan, loan.getLoanId()));
    }

    public void clearItems() {
        // Sends no change notification; a later setItems is what redraws the list.
        loans = new ArrayList<>();
    }

    /**
     * Looks up the row's views once when the holder is made; the amount view is found through the
     * etAmount id.
     */
    public class LoanViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout headerBackground;
        private CustomFontTextView number, amount, date, status;
        private CustomFontButton actionButton;

        public LoanViewHolder(View v) {

            super(v);

            headerBackground = v.findViewById(R.id.llHeaderBackground);
            number = v.findViewById(R.id.tvNumber);
            amount = v.findViewById(R.id.etAmount);
            date = v.findViewById(R.id.tvDate);
            status = v.findViewById(R.id.tvStatus);
            actionButton = v.findViewById(R.id.btnAction);
        }
    }
}
