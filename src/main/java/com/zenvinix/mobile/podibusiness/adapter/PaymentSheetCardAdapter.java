/*
 * Binds payment methods into rows and reports taps to a CardItemListener. Each bind first resets
 * shared views, then sets the check mark from selectedPosition and isEnabled. It then picks one of
 * three layouts by checking flags in order: isRequired for points, isSelected for in-app credit,
 * and otherwise a card. Card rows compute a badge from discountOffers or from the flat
 * discountPercent, then mask the number in the title. The host calls setItems to supply rows and
 * setCardSelectionListener before any tap. To move the check mark, it calls setSelectedPosition
 * and then refreshes the rows itself.
 */
package com.zenvinix.mobile.podibusiness.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.listener.CardItemListener;
import com.zenvinix.mobile.podibusiness.model.AccountSettings;
import com.zenvinix.mobile.podibusiness.model.BinDiscount;
import com.zenvinix.mobile.podibusiness.model.BrandDiscount;
import com.zenvinix.mobile.podibusiness.model.OnItemClickEvent;
import com.zenvinix.mobile.podibusiness.model.PaymentOptions;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import java.util.List;
import java.util.Locale;

/**
 * Lists AccountSettings entries as selectable payment rows. Points rows, in-app credit rows and
 * card rows each get their own logo, and card rows may also get a discount badge.
 */
public class PaymentSheetCardAdapter extends RecyclerView.Adapter<PaymentSheetCardAdapter.PaymentMethodViewHolder> {

    /**
     * Receives onItemClick for row taps and onItemLongClick for taps on the info icon.
     */
    private CardItemListener cardSelectionListener;
    /**
     * Stays null until setItems is called. getItemCount and getItem treat null as empty.
     */
    private List<AccountSettings> paymentMethods;
    /**
     * Either -1 or a row index, compared against the position captured at bind time.
     */
    private int selectedPosition;
    Context context;
    private static String TAG = ReloadAdapter.class.getSimpleName();
    /**
     * A fraction such as 0.05. Used only when discountOffers reports discountType 0.
     */
    private double discountPercent;
    /**
     * Written in the row click handler just before the listener is called, so the listener can
     * read it through getClickedPosition.
     */
    private int clickedPosition;
    /**
     * When false, card rows show no badge from either discount source.
     */
    boolean showDiscount;
    /**
     * Must be non-null for card rows, which read getDiscountType from it on every bind.
     */
    private PaymentOptions discountOffers;

    /**
     * Holds the last tapped row, or 0 before any tap, so 0 alone does not prove that a tap
     * happened.
     */
    public int getClickedPosition() {
        return clickedPosition;
    }

    /**
     * selectedPosition starts at -1, which means no row has been picked yet, so each row's check
     * mark follows its own isEnabled flag. clickedPosition starts at 0 until a row is tapped.
     */
    public PaymentSheetCardAdapter(Context context, double discountPercent, PaymentOptions discountOffers, boolean selectable, boolean showDiscount) {
        this.context = context;
        this.selectedPosition = -1;
        this.discountPercent = discountPercent;
        this.showDiscount = showDiscount;
        this.clickedPosition = 0;
        // Only this reference is kept; its offer lists are read again on each bind.
        this.discountOffers = discountOffers;
    }

    @Override
    public void onBindViewHolder(final PaymentMethodViewHolder holder, final int position) {
        // setItems must have supplied a list before binding. While the list is null, getItemCount
        // reports 0, so no row is bound.
        final AccountSettings paymentMethod = paymentMethods.get(position);

        // Rows are recycled, so the info icon is hidden first. It is shown again only for an
        // in-app credit row whose isVisible is true, and only when the credit-loan flag is false.
        holder.infoContainer.setVisibility(View.GONE);

        // Points and in-app credit rows keep this text as their title. Card rows overwrite it with
        // a masked number at the end of bind.
        holder.titleText.setText(paymentMethod.getSubtitle());

        // When isVisible is true, the row is drawn in light gray and the click handler below
        // ignores taps on it.
        if (paymentMethod.isVisible()) {
            holder.titleText.setTextColor(ContextCompat.getColor(context, R.color.colorLightGray));

        } else {
            holder.titleText.setTextColor(ContextCompat.getColor(context, R.color.colorHistoryGreyText));
        }

        // INVISIBLE keeps the container's space, so rows line up whether or not they are enabled.
        if (paymentMethod.isEnabled()) {
            holder.defaultCardContainer.setVisibility(View.VISIBLE);
        } else {
            holder.defaultCardContainer.setVisibility(View.INVISIBLE);
        }
        // With no explicit selection, every enabled row is checked, so several rows can be checked
        // at once. After setSelectedPosition, only that row is checked.
        if (selectedPosition == -1) {
            // Under -1, isEnabled decides both the check mark drawable and the radio button, so
            // the two always agree.
            if (paymentMethod.isEnabled()) {
                holder.defaultCardCheck.setBackground(ContextCompat.getDrawable(context, R.drawable.check_mark));
                holder.radioButton.setChecked(true);
            } else {
                // Setting the background to null removes a check mark left by a recycled row.
                holder.defaultCardCheck.setBackground(null);
                holder.radioButton.setChecked(false);
            }
        } else if (selectedPosition == position) {
            holder.defaultCardCheck.setBackground(ContextCompat.getDrawable(context, R.drawable.check_mark));
            holder.radioButton.setChecked(true);
        } else {
            // Every other row is cleared explicitly, so a recycled holder that was checked does
            // not stay checked.
            holder.defaultCardCheck.setBackground(null);
            holder.radioButton.setChecked(false);
        }

        // The tap is forwarded only when isVisible is false. The position is the one captured at
        // bind time. A listener must be set before rows are tapped.
        holder.mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // isVisible is read from the item when the tap happens, so a change to the item's
                // flag takes effect without a rebind.
                if (!paymentMethod.isVisible()) {
                    clickedPosition = position;
                    OnItemClickEvent itemClickEvent = new OnItemClickEvent();
                    // The row tap and the info tap both send R.id.defaultCardSelectedIv as the
                    // view id. The listener tells them apart by which method is called.
                    itemClickEvent.setViewId(R.id.defaultCardSelectedIv);
                    itemClickEvent.setItem(paymentMethod);
                    itemClickEvent.setPosition(position);
                    cardSelectionListener.onItemClick(itemClickEvent);
                }
            }
        });

        // isRequired rows show only the points logo and never a discount. They are checked before
        // isSelected, so a row with both flags is treated as a points row.
        if (paymentMethod.isRequired()) {

            // Clearing the text and hiding the badge undoes whatever a recycled card row left
            // behind.
            holder.discountedAmountText.setText("");
            holder.discountView.setVisibility(View.GONE);
            holder.masterLogo.setVisibility(View.GONE);
            holder.pointsLogo.setVisibility(View.VISIBLE);
            holder.visaLogo.setVisibility(View.GONE);
            holder.inAppCreditsLogo.setVisibility(View.GONE);

            // Alpha is set in both branches because a recycled holder keeps the alpha of the row
            // it last showed.
            if (paymentMethod.isVisible()) {
                holder.pointsLogo.setAlpha(0.2f);
                holder.radioButton.setAlpha(0.2f);
            } else {
                holder.pointsLogo.setAlpha(1.0f);
                holder.radioButton.setAlpha(1.0f);
            }
        } else if (paymentMethod.isSelected()) {

            holder.discountedAmountText.setText("");
            holder.discountView.setVisibility(View.GONE);
            holder.masterLogo.setVisibility(View.GONE);
            holder.pointsLogo.setVisibility(View.GONE);
            holder.visaLogo.setVisibility(View.GONE);
            // Only the in-app credit logo is visible for this row type, and no discount applies.
            holder.inAppCreditsLogo.setVisibility(View.VISIBLE);
            if (paymentMethod.isVisible()) {
                holder.pointsLogo.setAlpha(0.2f);
                holder.radioButton.setAlpha(0.2f);
                // All three images dim to 0.2, so the greyed title, logo and radio button look
                // disabled together.
                holder.inAppCreditsLogo.setAlpha(0.2f);

                // SHOW_INAPP_CREDIT_LOAN defaults to false when absent, so the info icon appears
                // unless the flag was stored as true.
                SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
                boolean showCreditLoan = prefs.getBoolean(PaymasterConstants.SHOW_INAPP_CREDIT_LOAN, false);

                if (!showCreditLoan) {
                    holder.infoContainer.setVisibility(View.VISIBLE);

                    // The listener is replaced on every bind, so a recycled row never keeps an
                    // older row's item or position.
                    holder.infoContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            OnItemClickEvent itemClickEvent = new OnItemClickEvent();
                            itemClickEvent.setViewId(R.id.defaultCardSelectedIv);
                            itemClickEvent.setItem(paymentMethod);
                            itemClickEvent.setPosition(position);
                            // A plain tap on the info icon is reported as onItemLongClick, not as
                            // a real long press.
                            cardSelectionListener.onItemLongClick(itemClickEvent);

                        }
                    });
                } else {
                    holder.infoContainer.setVisibility(View.GONE);
                }
            } else {
                // When the row is not greyed out, the info icon stays hidden because of the reset
                // at the top of bind.
                holder.pointsLogo.setAlpha(1.0f);
                holder.radioButton.setAlpha(1.0f);
                holder.inAppCreditsLogo.setAlpha(1.0f);
            }


        } else {
            // Card rows. The subtitle is read as a card number: its leading digits are used for
            // discount matching, and its characters 12 to 16 become the masked title.
            holder.inAppCreditsLogo.setVisibility(View.GONE);

            // A non-zero discountType uses the offer lists from discountOffers. Zero falls back to
            // the flat discountPercent passed to the constructor.
            if (discountOffers.getDiscountType() != 0) {
                // With showDiscount false, only visibility changes; any old text stays but cannot
                // be seen.
                if (!showDiscount) {
                    holder.discountView.setVisibility(View.GONE);
                } else {
                    // Cleared first, so a card that matches no offer ends with an empty, hidden
                    // badge.
                    holder.discountedAmountText.setText("");
                    holder.discountView.setVisibility(View.GONE);
                    // The label lets the first matching bin end the bin search. The brand and
                    // points blocks below still run afterwards, and whichever writes last wins the
                    // badge text: points over brand, brand over bin.
                    outerloop: if (discountOffers.getCardRestrictions() != null) {
                        // getBins must not be null. An empty list skips straight to the brand
                        // check.
                        if (discountOffers.getCardRestrictions().getBins().size() > 0) {
                            //bin discounts
                            for (BinDiscount binDiscount : discountOffers.getCardRestrictions().getBins()) {
                                // A bin matches when the card number starts with it, and the first
                                // matching entry in list order is used.
                                if (paymentMethod.getSubtitle().startsWith(binDiscount.getBin())) {
                                    // isDiscountPct chooses between a percentage badge and a fixed
                                    // LKR badge.
                                    if (binDiscount.isDiscountPct()) {
                                        // Percentage discounts are stored as fractions. For
                                        // example, 0.125 becomes floor(12.5) = 12.0, which is
                                        // passed to formatAmount as "12.0".
                                        double discount = ValidationUtils.toWholePercent(binDiscount.getDiscount());
                                        // For example, a stored 0.1 becomes 10.0, and the badge
                                        // reads "-", then the formatAmount result, then "%".
                                        holder.discountedAmountText.setText("-" + ValidationUtils.formatAmount(String.valueOf(discount)) + "%");
                                    } else {
                                        // Fixed discounts are printed as stored, after a "-LKR "
                                        // prefix.
                                        holder.discountedAmountText.setText("-LKR " + binDiscount.getDiscount());
                                    }
                                    // Shown only on a match; otherwise it stays hidden because of
                                    // the reset above.
                                    holder.discountView.setVisibility(View.VISIBLE);
                                    break outerloop;
                                }
                            }

                        }
                    }

                    //brand discounts
                    if (discountOffers.getCardRestrictions() != null) {
                        // getCardBrands must not be null. An empty list leaves any bin badge in
                        // place.
                        if (discountOffers.getCardRestrictions().getCardBrands().size() > 0) {
                            String paymentMethodType;
                            // The brand is taken from the first digit: 4 or 2 gives visa, 5 gives
                            // master. Any other digit gives an empty brand that can only match an
                            // "all" entry.
                            if (paymentMethod.getSubtitle().startsWith("4") || paymentMethod.getSubtitle().startsWith("2")) {
                                // A card starting with 2 is grouped with visa here and also for
                                // the logo below.
                                paymentMethodType = "visa";
                            } else if (paymentMethod.getSubtitle().startsWith("5")) {
                                paymentMethodType = "master";
                            } else {
                                paymentMethodType = "";
                            }
                            // The first entry that matches either this brand or "all", in list
                            // order, sets the badge. An "all" entry listed before the exact brand
                            // therefore takes precedence.
                            for (BrandDiscount brandDiscount : discountOffers.getCardRestrictions().getCardBrands()) {

                                // getBrand must not be null. Matching ignores case, so "VISA" and
                                // "visa" both match a visa card.
                                if (brandDiscount.getBrand().equalsIgnoreCase(paymentMethodType)) {

                                    if (!brandDiscount.isDiscountPct()) {
                                        holder.discountedAmountText.setText("-LKR " + brandDiscount.getDiscount());
                                    } else {
                                        // Converted the same way as percentage bin discounts.
                                        double discount = ValidationUtils.toWholePercent(brandDiscount.getDiscount());
                                        holder.discountedAmountText.setText("-" + ValidationUtils.formatAmount(discount + "") + "%");
                                    }

                                    holder.discountView.setVisibility(View.VISIBLE);
                                    // break ends only this loop, so the points check below still
                                    // runs.
                                    break;

                                } else if (brandDiscount.getBrand().equalsIgnoreCase("all")) {

                                    // An "all" entry is applied exactly like an exact brand match.
                                    if (!brandDiscount.isDiscountPct()) {
                                        holder.discountedAmountText.setText("-LKR " + brandDiscount.getDiscount());
                                    } else {
                                        double discount = ValidationUtils.toWholePercent(brandDiscount.getDiscount());
                                        holder.discountedAmountText.setText("-" + ValidationUtils.formatAmount(discount + "") + "%");
                                    }

                                    holder.discountView.setVisibility(View.VISIBLE);
                                    break;
                                }
                            }
                        }
                    }

                    // Any positive points value replaces the discount text set above. "%.0f"
                    // rounds, so 12.6 points shows as "13".
                    if (discountOffers.getCashBackRewardAmount() > 0) {
                        // This format has no Locale argument, so it uses the default locale,
                        // unlike the R.string.get_pts format on the next line.
                        String points = String.format("%.0f", discountOffers.getCashBackRewardAmount());
                        // get_pts receives the already formatted points string as its argument.
                        holder.discountedAmountText.setText(String.format(Locale.ENGLISH, context.getResources().getString(R.string.get_pts), points));
                        // This shows the badge even when no bin or brand matched.
                        holder.discountView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // With discountType 0, the per-card offer lists are ignored and every card gets
                // the same badge.
                if (!showDiscount) {
                    holder.discountView.setVisibility(View.GONE);
                } else {
                    // The flat discount is also a fraction: 0.05 becomes 5.0 and shows as a
                    // percentage. A value of 0 or less hides the badge.
                    if (discountPercent > 0.0) {
                        double discount = ValidationUtils.toWholePercent(discountPercent);
                        holder.discountedAmountText.setText("-" + ValidationUtils.formatAmount(discount + "") + "%");
                        holder.discountView.setVisibility(View.VISIBLE);
                    } else {
                        holder.discountedAmountText.setText("");
                        holder.discountView.setVisibility(View.GONE);
                    }
                }
            }

            // The subtitle must be at least 16 characters long, or substring throws. For a
            // 16-digit number, this takes the last four digits.
            String last4Digits = paymentMethod.getSubtitle().substring(12, 16);
            // This condition is true for every card not starting with "5", so only "5" cards get
            // the master logo and all others get the visa logo.
            if (paymentMethod.getSubtitle().startsWith("4") || !paymentMethod.getSubtitle().startsWith("5")) {
                holder.masterLogo.setVisibility(View.GONE);
                holder.pointsLogo.setVisibility(View.GONE);
                // pointsLogo is hidden here because a recycled points row may have left it
                // visible.
                holder.visaLogo.setVisibility(View.VISIBLE);
            } else {
                holder.masterLogo.setVisibility(View.VISIBLE);
                holder.pointsLogo.setVisibility(View.GONE);
                holder.visaLogo.setVisibility(View.GONE);
            }

            // Replaces the full number set earlier, for example "....1234".
            holder.titleText.setText("...." + last4Digits);
        }

    }

    @Override
    public PaymentMethodViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_show_payment_method, parent, false);
        return new PaymentMethodViewHolder(itemView);
    }

    /**
     * items must be a List of AccountSettings, or later reads fail with ClassCastException. The
     * reference is kept as passed and all rows are redrawn.
     */
    public void setItems(Object items) {
        this.paymentMethods = (List<AccountSettings>) items;
        notifyDataSetChanged();
    }

    /**
     * Does not notify the adapter, so visible rows keep their old check marks until the caller
     * refreshes them.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public void setCardSelectionListener(CardItemListener cardSelectionListener) {
        // Replaces any earlier listener. Rows that are already bound read this field when tapped,
        // so they also use the new listener.
        this.cardSelectionListener = cardSelectionListener;
    }

    @Override
    public int getItemCount() {
        if (paymentMethods != null) {
            return paymentMethods.size();
        }
        return 0;
    }

    /**
     * Returns null when there is no list or it is empty. Otherwise the position must be within
     * range.
     */
    public AccountSettings getItem(int position) {
        if (paymentMethods != null && paymentMethods.size() > 0) {
            return paymentMethods.get(position);
        }
        return null;
    }

    /**
     * Caches the row's views once, so binding does no lookups.
     */
    public class PaymentMethodViewHolder extends RecyclerView.ViewHolder {

        private CustomFontTextView titleText;
        private AppCompatImageView defaultCardCheck;
        private RelativeLayout defaultCardContainer;
        private AppCompatImageView visaLogo;
        private AppCompatImageView masterLogo;
        private AppCompatImageView pointsLogo;
        private AppCompatImageView inAppCreditsLogo;
        private CustomFontTextView discountedAmountText;
        private LinearLayout mainLayout;
        private RelativeLayout discountView;
        private RadioButton radioButton;
        private RelativeLayout infoContainer;
        private AppCompatImageView infoIcon;

        public PaymentMethodViewHolder(View itemView) {
            super(itemView);
            // Every id must exist in adapter_show_payment_method. A missing id leaves its field
            // null, and bind fails when that field is used.
            titleText = itemView.findViewById(R.id.paymentCardTv);
            defaultCardCheck = itemView.findViewById(R.id.defaultCardSelectedIv);
            defaultCardContainer = itemView.findViewById(R.id.isDefaultRl);
            mainLayout = itemView.findViewById(R.id.main_ll);
            visaLogo = itemView.findViewById(R.id.visa_card_logo);
            masterLogo = itemView.findViewById(R.id.master_card_logo);
            pointsLogo = itemView.findViewById(R.id.points_logo);
            inAppCreditsLogo = itemView.findViewById(R.id.in_app_credits_logo);
            radioButton = itemView.findViewById(R.id.rb);
            discountedAmountText = itemView.findViewById(R.id.discounted_amt);
            discountView = itemView.findViewById(R.id.discount_view);
            infoContainer = itemView.findViewById(R.id.rlInfo);
            infoIcon = itemView.findViewById(R.id.ivInfo);
        }
    }

}
