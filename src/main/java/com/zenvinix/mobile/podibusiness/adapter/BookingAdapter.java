/*
 * Shows booking slots carried in Payment objects whose fields are reused for display. The type
 * fills the date, the status fills both the day and status views, the count fills the
 * active-patient line and the rank fills the next available number. The currency holds a 24-hour
 * time that is converted to 12-hour, and the amount is the charge checked against credit.
 * setDataToAdapter appends incoming Payments to the adapter's own list, and onBindViewHolder reads
 * them by position. Taps call the BookingListener directly, so setListener has to run before any
 * available row is tapped.
 */
package com.zenvinix.mobile.podibusiness.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.podibusiness.PayMasterApplication;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.custom.CustomFontButton;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.model.Payment;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists bookable slots. Only rows with a next number get an enabled button and click
 * handlers. Every tap checks the credit against that slot's charge before calling BookingListener.
 */
public class BookingAdapter extends RecyclerView.Adapter<BookingAdapter.BookingViewHolder> {

    Context context;
    private List<Payment> bookings;
    private BookingListener listener;
    private static String TAG = BookingAdapter.class.getSimpleName();


    public BookingAdapter(Context context) {
        this.context = context;
        PayMasterApplication.getInstance().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        bookings = new ArrayList<>();
    }

    @Override
    public BookingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_book_now_list, parent, false);
        BookingViewHolder holder = new BookingViewHolder(layoutView);
        return holder;
    }

    /**
     * Appends each item instead of replacing the list, so two calls with the same list hold every
     * slot twice. A null list throws inside the try, the error is printed and nothing is added.
     */
    public void setDataToAdapter(List<Payment> data) {

        try {
            Log.d(TAG, "setDataToAdapter1: " + data.size());
            for (int loop = 0; loop < data.size(); loop++) {
                bookings.add(data.get(loop));
                Log.d(TAG, "setDataToAdapter2: " + data.get(loop).getNote());
            }


        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    public void setListener(BookingListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return bookings != null ? bookings.size() : 0;
    }

    @Override
    public void onBindViewHolder(final BookingViewHolder holder, int position) {
        try {
            // Holders are never reused for another position. A row bound without handlers
            // therefore can't inherit the click listeners set on an available row earlier.
            holder.setIsRecyclable(false);
            final Payment payment = bookings.get(position);
            Log.d(TAG, "object1: " + payment.getType());
            String time24hourFormat = payment.getCurrency();
            Log.d(TAG, "time24format: " + time24hourFormat);
            // If convertTo12HourFormat throws ParseException, time12Hour stays empty and the time
            // view is blank.
            String time12Hour = "";
            try {
                time12Hour = ValidationUtils.convertTo12HourFormat(time24hourFormat);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "time12Hour: " + time12Hour);

            holder.dateTv.setText(payment.getType());
            holder.dayTv.setText(payment.getStatus());
            // A count of 3 reads "ACTIVE PATIENTS - 3" and a rank of 4 reads "Available # 4". The
            // same rank decides below whether the slot can be booked.
            holder.referenceTv.setText("ACTIVE PATIENTS - " + payment.getCount());
            holder.availableNumberTv.setText("Available # " + payment.getRank());
            holder.statusTv.setText(payment.getStatus());
            holder.timeTv.setText(time12Hour);
            // A session can be booked while it has a next number (the sessions job keeps the day,
            // not an availability, in the status).
            if (payment.getRank() > 0) {
                holder.bookNowButton.setEnabled(true);
                holder.bookNowButton.setBackground(ContextCompat.getDrawable(context, R.drawable.round_button_blue));
                holder.bookNowButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, "object2: " + payment.getNote());
                        Log.d(TAG, "nullCheck1: " + payment.getAmount());
                        // The payment's amount is the slot charge. Only a passing credit check
                        // reaches onBookNow; otherwise the listener gets the localized
                        // add-more-credit message.
                        if (ValidationUtils.hasSufficientCredit(context, payment.getAmount())) {
                            Log.d(TAG, "nullCheck2: " + payment.getAmount());
                            listener.onBookNow(payment);
                        } else
                            listener.onBookingError(context.getString(R.string.booking_not_completed_add_more_credit));

                    }
                });
                // A tap anywhere on the row background runs the same credit check as the button,
                // so both paths end in the same listener calls.
                holder.itemBgLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (ValidationUtils.hasSufficientCredit(context, payment.getAmount())) {
                            listener.onBookNow(payment);
                        } else
                            listener.onBookingError(context.getString(R.string.booking_not_completed_add_more_credit));
                    }
                });
            } else {
                // With a rank of 0 or less the button is disabled and given the inactive
                // background, so the row stays on screen but its button cannot start a booking.
                holder.bookNowButton.setEnabled(false);
                holder.bookNowButton.setBackground(ContextCompat.getDrawable(context, R.drawable.inactive_round_button_blue));
            }
        } catch (Exception e) {
            // Any failure while binding, such as a position past the end of the list, is only
            // printed, and the row keeps whatever views were set before it.
            e.printStackTrace();
        }
    }

    /**
     * Looks up the row's views once per inflated layout, and onBindViewHolder writes into them
     * through these fields.
     */
    public class BookingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private CustomFontTextView dateTv, timeTv, dayTv, referenceTv, statusTv;
        private CustomFontTextView availableNumberTv,availableTimeTv;
        private CustomFontButton bookNowButton;
        private RelativeLayout itemBgLayout;

        public BookingViewHolder(View itemView) {
            super(itemView);
            dateTv = itemView.findViewById(R.id.tvDate);
            timeTv = itemView.findViewById(R.id.tvTime);
            dayTv = itemView.findViewById(R.id.tvDay);
            referenceTv = itemView.findViewById(R.id.tvReference);
            statusTv = itemView.findViewById(R.id.tvStatus);
            itemBgLayout = itemView.findViewById(R.id.itembg);
            bookNowButton = itemView.findViewById(R.id.bookNow);
            availableNumberTv = itemView.findViewById(R.id.tvAvailableNumber);
            availableTimeTv = itemView.findViewById(R.id.tvAvailableTime);

        }

        @Override
        public void onClick(View view) {

        }
    }

    /**
     * Callbacks for a tap on an available slot: onBookNow receives the tapped Payment, and
     * onBookingError receives the localized message used when credit falls short.
     */
    public interface BookingListener {
        void onBookNow(Payment payment);

        void onBookingError(String msg);
    }
}
