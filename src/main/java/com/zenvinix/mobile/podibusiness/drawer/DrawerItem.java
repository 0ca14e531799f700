/*
 * Draws one drawer menu row and routes its tap, both driven by the integer itemType: onResolved
 * picks the label and icon, and onMenuItemClick picks which DrawerCallBack method runs. The two
 * switches must be kept in step when a type is added or renumbered, since only the shared number
 * ties a label to its callback. For type 5 the label also depends on highlighted, which must be
 * set before the row is bound.
 */
package com.zenvinix.mobile.podibusiness.drawer;

import android.content.Context;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.mindorks.placeholderview.annotations.Click;
import com.mindorks.placeholderview.annotations.Layout;
import com.mindorks.placeholderview.annotations.NonReusable;
import com.mindorks.placeholderview.annotations.Resolve;
import com.mindorks.placeholderview.annotations.View;
import com.zenvinix.mobile.podibusiness.R;

@Layout(R.layout.drawer_item)
@NonReusable
public class DrawerItem {

    public Context context;
    /**
     * Types handled for display are 1 to 9 and 11 to 18; any other value, such as 10, leaves the
     * text and icon as the layout sets them and ignores taps.
     */
    public int itemType;
    /**
     * Read only for type 5 and not set by the constructor, so callers assign it before the row is
     * bound.
     */
    public boolean highlighted=false;

    @View(R.id.itemNameTxt)
    public TextView nameText;

    @View(R.id.itemIcon)
    public AppCompatImageView icon;

    /**
     * May be null; each tap case checks it before calling.
     */
    public DrawerCallBack callback;

    /**
     * Keeps context for resource lookups in onResolved; the row holds no data beyond its type,
     * highlighted flag and callback.
     */
    public DrawerItem(Context context, int itemType, DrawerCallBack callback) {
        this.context = context;
        this.itemType = itemType;
        this.callback = callback;
    }

    /**
     * One method per clickable item type; the implementer decides what each tap opens.
     */
    public interface DrawerCallBack{
        public void onUtilityPaymentsClick();
        public void onDailyRewardsClick();
        public void onGetFreePointsClick();
        public void onEarningsClick();
        public void onFriendsClick();
        public void onLoanClick();
        public void onHistoryClick();
        public void onLeaderboardClick();
        public void onContactUsClick();
        public void onFaqClick();
        public void onInviteClick();
        public void onManageCardsClick();
        public void onMerchantUserManagementClick();
        public void onTopupClick();
        public void onSalesHistoryClick();
    }

    /**
     * Bound by the library to taps on button_layout in the drawer_item layout.
     */
    @Click(R.id.button_layout)
    public void onMenuItemClick(){
        // Each listed type maps to exactly one callback, so case order does not matter. Types not
        // listed here ignore the click, including 6 and 8, which onResolved still labels. A
        // null callback turns every tap into a no-op.
        switch (itemType){
            case 1:
                if (callback != null)
                    callback.onUtilityPaymentsClick();
                break;
            case 2:
                if (callback != null)
                    callback.onDailyRewardsClick();
                break;
            case 3:
                if (callback != null)
                    callback.onGetFreePointsClick();
                break;
            // Type 5 always calls onFriendsClick, even when onResolved labelled the row with the
            // invite text because highlighted is false.
            case 5:
                if (callback != null)
                    callback.onFriendsClick();
                break;
            case 11:
                if (callback != null)
                    callback.onHistoryClick();
                break;
            case 7:
                if (callback != null)
                    callback.onLeaderboardClick();
                break;
            case 9:
                if (callback != null)
                    callback.onContactUsClick();
                break;
            case 12:
                if (callback != null)
                    callback.onEarningsClick();
                break;
            case 13:
                if(callback != null)
                    callback.onLoanClick();
                break;
            case 14:
                if(callback != null)
                    callback.onFaqClick();
                break;
            // Type 15 shows the same invite text as an unhighlighted type 5 but reaches
            // onInviteClick instead.
            case 15:
                if(callback != null)
                    callback.onInviteClick();
                break;
            case 4:
                if(callback != null)
                    callback.onManageCardsClick();
                break;
            case 16:
                if(callback != null)
                    callback.onMerchantUserManagementClick();
                break;
            case 18:
                if(callback != null)
                    callback.onTopupClick();
                break;
            case 17:
                if(callback != null)
                    callback.onSalesHistoryClick();
                break;
        }
    }

    @Resolve
    public void onResolved(){
        // Text and drawables are looked up through the stored context each time the row is bound;
        // some types share an icon, for example 5, 12 and 16 all use ic_friends, and 7 and 17 both
        // use ic_leaderboard.
        switch (itemType){
            case 1:
                nameText.setText(R.string.utility_payments);
                icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_utility_payments));
                break;
            case 2:
                nameText.setText(R.string.daily_rewards);
                icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_daily_rewards));
                break;
            case 3:
                nameText.setText(R.string.get_free_points);
                icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_get_free_points));
                break;
            case 5:
                // Both branches set the same icon; only the text changes, friends when highlighted
                // is true and the invite text when it is false.
                if (highlighted){
                    nameText.setText(R.string.friends);
                    icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_friends));
                }else {
                    nameText.setText(R.string.invite_menu);
                    icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_friends));
                }
                break;
            case 12:
                nameText.setText(R.string.earnings);
                icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_friends));
                break;
            case 11:
                nameText.setText(R.string.history);
                icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_transaction_history));
                break;
            case 7:
                nameText.setText(R.string.leaderboard);
                icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_leaderboard));
                break;
            case 6:
                nameText.setText(R.string.buy_credit);
                icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_credits));
                break;
            // Type 8 here gets a plain label and icon with no badge; DrawerNotificationItem
            // handles type 8 with a badge count and a callback.
            case 8:
                nameText.setText(R.string.notifications);
                icon.setImageDrawable(context.getResources().getDrawable(R.drawable.notifications_png));
                break;
            case 9:
                nameText.setText(R.string.contact_us);
                icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_contact_us));
                break;
            case 13:
                nameText.setText(R.string.loan);
                icon.setImageDrawable(context.getResources().getDrawable(R.drawable.loan_icon));
                break;
            case 14:
                nameText.setText(R.string.FAQ);
                icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_faq));
                break;
            case 15:
                nameText.setText(R.string.invite_menu);
                icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_daily_rewards));
                break;
            case 4:
                nameText.setText(R.string.manage_cards);
                icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_manage_cards));
                break;
            case 16:
                nameText.setText(R.string.merchant_user_management);
                icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_friends));
                break;
            // Type 18 pairs the top-up text with the coin stack icon and, on tap, onTopupClick.
            case 18:
                nameText.setText(R.string.topup_options);
                icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_coin_stack));
                break;
            case 17:
                nameText.setText(R.string.sales_history);
                icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_leaderboard));
                break;
        }
    }
}
