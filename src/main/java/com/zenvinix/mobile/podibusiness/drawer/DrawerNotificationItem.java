/*
 * Draws the drawer's notifications row with a bell icon and a count badge, and forwards its tap to
 * DrawerCallBack. Only itemType 8 is handled; any other value leaves the layout's defaults and
 * ignores taps.
 */
package com.zenvinix.mobile.podibusiness.drawer;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.mindorks.placeholderview.annotations.Click;
import com.mindorks.placeholderview.annotations.Layout;
import com.mindorks.placeholderview.annotations.NonReusable;
import com.mindorks.placeholderview.annotations.Resolve;
import com.mindorks.placeholderview.annotations.View;
import com.zenvinix.mobile.podibusiness.R;

@Layout(R.layout.drawer_notification_item)
@NonReusable
public class DrawerNotificationItem {


    public Context context;
    public int itemType;
    /**
     * Fixed at construction and read only in onResolved, so a changed count shows only once the
     * row is bound again.
     */
    public int badgeCount;

    public DrawerNotificationItem(Context context, int itemType, DrawerCallBack callback, int badgeCount) {
        this.context = context;
        this.itemType = itemType;
        this.callback = callback;
        this.badgeCount = badgeCount;
    }

    public interface DrawerCallBack{
        public void onNotificationsClick();
    }

    @View(R.id.itemNameTxt)
    public TextView nameText;

    @View(R.id.itemIcon)
    public AppCompatImageView icon;

    @View(R.id.badge_count_tv)
    public TextView badgeCountText;

    @View(R.id.badge_count_view)
    public RelativeLayout badgeView;

    /**
     * May be null; a tap then does nothing.
     */
    public DrawerCallBack callback;

    @Click(R.id.button_layout)
    public void onMenuItemClick(){
        switch (itemType){
            case 8:
                if (callback != null)
                    callback.onNotificationsClick();
                break;
        }
    }

    @Resolve
    public void onResolved(){
        switch (itemType){
            case 8:
                nameText.setText(R.string.notifications);
                icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_notification_bell));
                // A positive count shows the badge, for example 3 shows "3"; zero or a negative
                // count writes "0" and sets the badge GONE so it takes no space.
                if (badgeCount > 0){
                    badgeCountText.setText(""+badgeCount);
                    badgeView.setVisibility(android.view.View.VISIBLE);
                }else {
                    badgeCountText.setText("0");
                    badgeView.setVisibility(android.view.View.GONE);
                }
                break;
        }
    }
}
