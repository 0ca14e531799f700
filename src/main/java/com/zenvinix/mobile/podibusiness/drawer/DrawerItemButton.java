/*
 * Shows a drawer row with a single text button whose label and tap callback are chosen by
 * buttonType. With no constructor, callers create it and then assign callback and buttonType
 * directly before it is bound.
 */
package com.zenvinix.mobile.podibusiness.drawer;

import android.widget.TextView;

import com.mindorks.placeholderview.annotations.Click;
import com.mindorks.placeholderview.annotations.Layout;
import com.mindorks.placeholderview.annotations.NonReusable;
import com.mindorks.placeholderview.annotations.Resolve;
import com.mindorks.placeholderview.annotations.View;
import com.zenvinix.mobile.podibusiness.R;

@Layout(R.layout.drawer_item_button)
@NonReusable
public class DrawerItemButton {

    public interface DrawerItemButtonBack{
        public void onSellerAccountClick();
        public void onBuyerAccountClick();
        public void onBecomeSellerClick();
    }

    @View(R.id.itemNameTxt)
    public TextView nameText;

    /**
     * May be null; taps then do nothing.
     */
    public DrawerItemButtonBack callback;
    /**
     * Defaults to 0, which matches no case, so the label stays as the layout sets it and taps do
     * nothing.
     */
    public int buttonType; //1 become a seller, 2 seller account, 3 buyer account


    @Click(R.id.button_layout)
    public void onMenuItemClick(){
        switch (buttonType){
            case 1:
                if (callback != null)
                    callback.onBecomeSellerClick();
                break;
            case 2:
                if (callback != null)
                    callback.onSellerAccountClick();
                break;
            case 3:
                if (callback != null)
                    callback.onBuyerAccountClick();
                break;
        }
    }


    @Resolve
    public void onResolved(){
        // Labels are literal strings rather than string resources.
        switch (buttonType){
            case 1:
                nameText.setText("BECOME A SELLER");
                break;
            case 2:
                nameText.setText("SELLER ACOUNT");
                break;
            case 3:
                nameText.setText("BUYER ACCOUNT");
                break;
        }
    }
}
