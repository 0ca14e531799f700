/*
 * Shows a list of AccountSettings as payment rows in a RecyclerView. Each row has a masked number,
 * a check mark for an enabled entry and a logo chosen from the subtitle's first character. User
 * actions are not applied here: tapping a row that is not enabled, or choosing remove from its
 * context menu, builds an OnItemClickEvent and hands it to the CardItemListener. getItemCount
 * reports zero until setItems supplies a list.
 */
package com.zenvinix.mobile.podibusiness.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.listener.CardItemListener;
import com.zenvinix.mobile.podibusiness.model.AccountSettings;
import com.zenvinix.mobile.podibusiness.model.OnItemClickEvent;

import java.util.List;

public class PaymentMethodAdapter extends RecyclerView.Adapter<PaymentMethodAdapter.PaymentMethodViewHolder> {

    private static String TAG = PaymentMethodAdapter.class.getSimpleName();
    private List<AccountSettings> items;
    private CardItemListener listener;

    /**
     * Package-visible so PaymentMethodContextMenuListener can read the remove label.
     */
    Context context;

    public PaymentMethodAdapter(Context context) {
        this.context = context;
    }

    @Override
    public PaymentMethodViewHolder onCreateViewHolder(ViewGroup parent, int p2) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_profile_payment_method, parent, false);
        v.setLongClickable(true);
        return new PaymentMethodViewHolder(v);
    }

    /**
     * Reached through PaymentMethodContextMenuListener and then PaymentMethodRemoveClickListener.
     * The event carries R.id.paymentCardTv as its view id, unlike a row tap, which uses
     * R.id.isDefaultLl. A position outside the list throws IndexOutOfBoundsException.
     */
    public void removeCard(int position) {
        OnItemClickEvent itemClickEvent = new OnItemClickEvent();
        itemClickEvent.setAdapter(this);
        itemClickEvent.setViewId(R.id.paymentCardTv);
        itemClickEvent.setItem(this.items.get(position));
        itemClickEvent.setPosition(position);

        listener.onItemClick(itemClickEvent);
    }

    /**
     * Takes an Object and casts it to List<AccountSettings>, so anything that is not a List throws
     * ClassCastException. On success every row is redrawn.
     */
    public void setItems(Object items) {
        this.items = (List<AccountSettings>) items;
        this.notifyDataSetChanged();
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public void setListener(CardItemListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return this.items != null ? this.items.size() : 0;
    }

    @Override
    public void onBindViewHolder(final PaymentMethodViewHolder viewHolder, final int pos) {
        final AccountSettings account = this.items.get(pos);

        // Requires a subtitle of at least 16 characters and keeps the characters at indices 12 to
        // 15. A 16-character subtitle ending in 1234 shows as ....1234, and a shorter one throws
        // StringIndexOutOfBoundsException.
        String num4 = account.getSubtitle().substring(12, 16);

        viewHolder.cardNumberView.setText("...." + num4);
        if (account.isEnabled()) {
            viewHolder.defaultSelectedIcon.setBackground(ContextCompat.getDrawable(this.context, R.drawable.ic_check_mark));
        } else {
            viewHolder.defaultSelectedIcon.setBackground(null);
        }

        viewHolder.foregroundLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Only a row that is not already enabled raises the event, tagged
                // R.id.isDefaultLl, so tapping the enabled row does nothing. pos is the position
                // captured at bind time.
                if (!account.isEnabled()) {
                    OnItemClickEvent itemClickEvent = new OnItemClickEvent();
                    itemClickEvent.setAdapter(PaymentMethodAdapter.this);
                    itemClickEvent.setViewId(R.id.isDefaultLl);
                    itemClickEvent.setItem(PaymentMethodAdapter.this.items.get(pos));
                    itemClickEvent.setPosition(pos);

                    listener.onItemClick(itemClickEvent);
                }
            }
        });

        viewHolder.foregroundLayout.setOnCreateContextMenuListener(new PaymentMethodContextMenuListener(this, pos));

        // When isRequired is false the logo is shown: a subtitle starting with 5 gets the
        // mastercard drawable, and one starting with 4 or anything else gets visa. Otherwise the
        // logo is cleared and hidden.
        if (!account.isRequired()) {
            viewHolder.cardLogoView.setVisibility(View.VISIBLE);
            if (account.getSubtitle().startsWith("4")) {
                viewHolder.cardLogoView.setBackground(ContextCompat
                        .getDrawable(this.context.getApplicationContext(), R.drawable.visa));
            } else if (account.getSubtitle().startsWith("5")) {
                viewHolder.cardLogoView.setBackground(ContextCompat
                        .getDrawable(this.context.getApplicationContext(), R.drawable.mastercard));
            } else {
                viewHolder.cardLogoView.setBackground(ContextCompat
                        .getDrawable(this.context.getApplicationContext(), R.drawable.visa));
            }
        } else {
            viewHolder.cardLogoView.setBackground(null);
            viewHolder.cardLogoView.setVisibility(View.GONE);
        }
    }


    public class PaymentMethodViewHolder extends RecyclerView.ViewHolder {
        CustomFontTextView cardNumberView;
        CustomFontTextView statusView;
        AppCompatImageView defaultSelectedIcon;
        AppCompatImageView cardLogoView;
        public RelativeLayout foregroundLayout;

        public PaymentMethodViewHolder(View itemView) {
            super(itemView);
            this.cardNumberView = (CustomFontTextView) itemView.findViewById(R.id.paymentCardTv);
            this.foregroundLayout = (RelativeLayout) itemView.findViewById(R.id.viewForeground);
            this.statusView = (CustomFontTextView) itemView.findViewById(R.id.cardStatusTv);
            this.defaultSelectedIcon = (AppCompatImageView) itemView.findViewById(R.id.defaultCardSelectedIv);
            this.cardLogoView = (AppCompatImageView) itemView.findViewById(R.id.card_logo);
        }
    }
}
