/*
 * Renders loan installments as rows showing the amount, a due or paid date, a status icon and
 * optional pay or view-slips actions. onBindViewHolder first sets visibility from isActive and the
 * delayed interest, then switches on getRecordStatus to choose the icon drawable and the date
 * text. Status 6 also fills in partial-payment figures and shows a slips button. Taps on pay or
 * view-slips go to the InstallmentActionListener given to setListener. The list is held by
 * reference; setItems swaps it and rebinds all rows. The stored Context supplies drawables and
 * strings during binding.
 */
package com.zenvinix.mobile.podibusiness.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.custom.CustomFontButton;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.custom.NoCopyPaseEditText;
import com.zenvinix.mobile.podibusiness.model.Installment;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import java.util.List;

public class InstallmentDetailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = InstallmentDetailsAdapter.class.getSimpleName();
    private Context context;
    /**
     * Read at tap time by both button handlers, so it must be set before the user can press pay or
     * view slips.
     */
    private InstallmentActionListener listener;
    private List<Installment> items;

    public InstallmentDetailsAdapter(Context context, List<Installment> items) {
        this.context = context;
        this.items = items;
    }

    public void setListener(InstallmentActionListener listener) {
        this.listener = listener;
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
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int holderPosition) {
        InstallmentViewHolder viewHolder = (InstallmentViewHolder) holder;
        final Installment installment = items.get(holderPosition);

        // The amount is the monthly amount plus delayed interest, formatted with two decimals in
        // the default locale, for example 1000.0 + 25.5 gives "1025.50".
        viewHolder.installmentText.setText("Instalment " + installment.getMonth());
        viewHolder.amountText.setText(String.format("%.2f", installment.getMonthlyAmount() + installment.getDelayedInterest()));

        // Hidden on every bind so a recycled holder does not keep the slips section from an
        // earlier partially paid row; only case 6 makes it visible again.
        viewHolder.viewSlipsContainer.setVisibility(View.GONE);

        int recordStatus = installment.getRecordStatus();
        // The pay section appears only for active installments, and its click handler is attached
        // only in this branch.
        if(installment.isActive()){
            viewHolder.payInstallmentContainer.setVisibility(View.VISIBLE);
            viewHolder.payInstallmentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onPayInstallment(installment);
                }
            });
        } else{
            viewHolder.payInstallmentContainer.setVisibility(View.GONE);
        }

        // The interest row shows only when delayed interest is above zero; zero or a negative
        // value hides it.
        if(installment.getDelayedInterest() > 0) {
            viewHolder.interestLayout.setVisibility(View.VISIBLE);
            viewHolder.interestText.setText(String.format("%.2f | Interest", installment.getDelayedInterest()));
        } else {
            viewHolder.interestLayout.setVisibility(View.GONE);
        }

        // Record status values outside 1 to 6 match no case, so the icon and date text are not set
        // during this bind.
        switch (recordStatus){
            // Overdue takes priority and gives the red circle, then an inactive installment gets
            // the gray circle, and otherwise the pending image is shown.
            case 3:
                if(installment.isOverdue()) {
                    viewHolder.statusIcon.setBackground(context.getResources().getDrawable(R.drawable.red_circle));
                } else if(! installment.isActive()) {
                    viewHolder.statusIcon.setBackground(context.getResources().getDrawable(R.drawable.gray_circle));
                } else {
                    viewHolder.statusIcon.setBackground(context.getResources().getDrawable(R.drawable.loan_status_pending_image));
                }
                viewHolder.dateText.setText("Due on: " + ValidationUtils.formatDate((long) installment.getDueDate()));
                break;
            // Like case 3 but with no inactive check: overdue gives red and anything else gives
            // the pending image.
            case 5:
                if(installment.isOverdue()) {
                    viewHolder.statusIcon.setBackground(context.getResources().getDrawable(R.drawable.red_circle));
                } else {
                    viewHolder.statusIcon.setBackground(context.getResources().getDrawable(R.drawable.loan_status_pending_image));
                }
                viewHolder.dateText.setText("Due on: " + ValidationUtils.formatDate((long) installment.getDueDate()));
                break;
            // Overdue still gives red, but unlike case 3 the gray circle goes to active
            // installments and the pending image to inactive ones; the date line is replaced by a
            // fixed "Waiting Approval" text.
            case 2: // waiting approval
                if(installment.isOverdue()) {
                    viewHolder.statusIcon.setBackground(context.getResources().getDrawable(R.drawable.red_circle));
                } else if(installment.isActive()) {
                    viewHolder.statusIcon.setBackground(context.getResources().getDrawable(R.drawable.gray_circle));
                } else {
                    viewHolder.statusIcon.setBackground(context.getResources().getDrawable(R.drawable.loan_status_pending_image));
                }
                viewHolder.dateText.setText("Waiting Approval");
                break;
            // Red circle whatever the overdue or active flags say, with the due date shown.
            case 4:
                viewHolder.statusIcon.setBackground(context.getResources().getDrawable(R.drawable.red_circle));
                viewHolder.dateText.setText("Due on: " + ValidationUtils.formatDate((long) installment.getDueDate()));
                break;
            // Shows the payment date instead of the due date and hides the pay section again,
            // overriding the isActive branch above, so paid rows do not offer a pay button.
            case 1: // paid
                viewHolder.statusIcon.setBackground(context.getResources().getDrawable(R.drawable.number_confirmation));
                viewHolder.dateText.setText("Paid on: " + ValidationUtils.formatDate(installment.getPaymentDate()));
                viewHolder.payInstallmentContainer.setVisibility(View.GONE);
                break;
            // Overdue gives red, otherwise the partially paid icon; the slips section is made
            // visible and wired to onViewSlips.
            case 6: // partially paid
                if(installment.isOverdue()) {
                    viewHolder.statusIcon.setBackground(context.getResources().getDrawable(R.drawable.red_circle));
                } else {
                    viewHolder.statusIcon.setBackground(context.getResources().getDrawable(R.drawable.partially_paid));
                }
                // Remaining amount is the monthly amount minus the paid amount and leaves out
                // delayed interest: monthly 1000.0 with 400.0 paid shows "600.00 | Pending".
                viewHolder.amountLeftToPay.setText(String.format("%.2f", (installment.getMonthlyAmount() - installment.getPaidAmount())) + " | " + "Pending");
                viewHolder.dateText.setText("Due on: " + ValidationUtils.formatDate((long) installment.getDueDate()));
                viewHolder.viewSlipsContainer.setVisibility(View.VISIBLE);
                viewHolder.partiallyPaidAmount.setText(String.format("%.2f", installment.getPaidAmount()) + " | " + context.getResources().getString(R.string.loan_installment_partially_paid));

                viewHolder.viewSlipsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onViewSlips(installment);
                    }
                });
                break;
        }
    }

    @Override
    public InstallmentViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_loan_installement_details, viewGroup, false);
        InstallmentViewHolder viewHolder = new InstallmentViewHolder(v);
        return viewHolder;
    }

    /**
     * Replaces the backing list by reference and rebinds every row.
     */
    public void setItems(List<Installment> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Caches every view of the installment row by id; each cast must match the view type declared
     * in item_loan_installement_details or construction throws ClassCastException.
     */
    public class InstallmentViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout layoutBackground;
        private CustomFontTextView installmentText;
        private NoCopyPaseEditText amountText;
        private CustomFontTextView dateText;
        private AppCompatImageView statusIcon;
        private LinearLayout payInstallmentContainer;
        private CustomFontButton payInstallmentButton;
        private LinearLayout viewSlipsContainer;
        private LinearLayout viewSlipsButton;
        private NoCopyPaseEditText partiallyPaidAmount;
        private NoCopyPaseEditText amountLeftToPay;
        private LinearLayout interestLayout;
        private NoCopyPaseEditText interestText;


        public InstallmentViewHolder(View v) {
            super(v);
            layoutBackground = (LinearLayout) v.findViewById(R.id.llBackground);
            installmentText = (CustomFontTextView) v.findViewById(R.id.tvInstallment);
            amountText = (NoCopyPaseEditText) v.findViewById(R.id.etAmount);
            dateText = (CustomFontTextView) v.findViewById(R.id.tvDate);
            statusIcon = (AppCompatImageView) v.findViewById(R.id.ivStatus);
            payInstallmentContainer = (LinearLayout) v.findViewById(R.id.llPayInstallment);
            payInstallmentButton = (CustomFontButton) v.findViewById(R.id.payInstallment);
            viewSlipsContainer = (LinearLayout) v.findViewById(R.id.llViewSlipsContainer);
            viewSlipsButton = (LinearLayout) v.findViewById(R.id.llViewSlips);
            partiallyPaidAmount = (NoCopyPaseEditText) v.findViewById(R.id.etPartiallyPaidAmount);
            amountLeftToPay = (NoCopyPaseEditText) v.findViewById(R.id.etAmountLeftToPay);
            interestLayout = (LinearLayout) v.findViewById(R.id.llInterest);
            interestText = (NoCopyPaseEditText) v.findViewById(R.id.etInterest);
        }
    }

    /**
     * Both callbacks receive the Installment captured when the row was bound.
     */
    public interface InstallmentActionListener{
        void onViewSlips(Installment installment);
        void onPayInstallment(Installment installment);
    }
}
