/*
 * Lists merchant users with name, mobile number and an optional status tag, and passes the tapped
 * user to one MerchantClickListener. onBindViewHolder attaches listeners on every row, fills the
 * text, then picks the tag from last-login time and active status. The list is held by reference:
 * setItems replaces it, addItems appends to it in place, and both redraw all rows.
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
import com.zenvinix.mobile.podibusiness.model.UserProfile;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter for merchant user details data.
 */
public class MerchantUserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = MerchantUserAdapter.class.getSimpleName();

    /**
     * The same list object the caller passed in, so addItems changes the caller's list too.
     */
    private List<UserProfile> merchants;
    /**
     * Read only when a tap happens, so it needs to be set before a bound row is tapped.
     */
    private MerchantClickListener listener;
    private Context context;

    public MerchantUserAdapter(Context context,
                               List<UserProfile> items,
                               boolean isApprover) {
        this.context = context;
        this.merchants = items;
    }

    public void setItems(List<UserProfile> items) {

        merchants = items;
        notifyDataSetChanged();
    }

    public void setOnMerchantClickListener(MerchantClickListener l) {
        listener = l;
    }

    public interface MerchantClickListener {

        void onMerchantClick(UserProfile loan);
    }

    @Override
    public MerchantUserViewHolder onCreateViewHolder(ViewGroup parent, int type) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_merchant_user, parent, false);

        return new MerchantUserViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return merchants.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The cast holds because onCreateViewHolder only returns MerchantUserViewHolder.
        final MerchantUserViewHolder vh = (MerchantUserViewHolder) holder;
        final UserProfile merchant = merchants.get(position);

        // Every row responds to taps; setOnClickListener replaces what a recycled row had, so no
        // clearing step is needed.
        bindClickListeners(vh, merchant);

        //Name
        vh.name.setText(merchant.getName());

        //Mobile number
        vh.number.setText(merchant.getMobileNumber());

        //User status
        if (merchant.getLastLoggedIn() == 0) {
            // Checked first, so a user with lastLoggedIn 0 shows pending even when activeStatus is
            // 2.
            vh.status.setVisibility(View.VISIBLE);
            vh.status.setText(context.getResources().getString(R.string.pending));
        } else if (merchant.getActiveStatus() == 2) {
            vh.status.setVisibility(View.VISIBLE);
            vh.status.setText(context.getResources().getString(R.string.disabled));
        } else {
            // Any other case, for example a logged-in user with activeStatus 1, hides the tag;
            // setting GONE here also resets a recycled row that showed one.
            vh.status.setVisibility(View.GONE);
        }
    }

    private void bindClickListeners(MerchantUserViewHolder vh, final UserProfile user) {

        // Header, number, name and the next arrow all report the same user; the status tag gets no
        // listener of its own.
        vh.headerBackground.setOnClickListener(v -> listener.onMerchantClick(user));
        vh.number.setOnClickListener(v -> listener.onMerchantClick(user));
        vh.name.setOnClickListener(v -> listener.onMerchantClick(user));
        vh.next.setOnClickListener(v -> listener.onMerchantClick(user));
    }

    public void addItems(List<UserProfile> items) {

        // Appends in place and redraws every row rather than notifying only the inserted range.
        merchants.addAll(items);
        notifyDataSetChanged();
    }

    public void clearItems() {
        // Sends no change notification; an addItems after this appends to the new empty list and
        // notifies.
        merchants = new ArrayList<>();
    }

    public class MerchantUserViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout headerBackground;
        private CustomFontTextView number, name, status;
        private LinearLayout next;

        public MerchantUserViewHolder(View v) {

            super(v);

            headerBackground = v.findViewById(R.id.llHeaderBackground);
            number = v.findViewById(R.id.tvNumber);
            name = v.findViewById(R.id.tvName);
            next = v.findViewById(R.id.llNext);
            status = v.findViewById(R.id.tvStatus);
        }
    }
}
