/*
 * Draws a drawer row holding two buttons and forwards a tap on each to the matching DrawerCallBack
 * method. The listeners are attached in onResolved, after the library has bound button1 and
 * button2.
 */
package com.zenvinix.mobile.podibusiness.drawer;

import android.content.Context;
import android.widget.LinearLayout;

import com.mindorks.placeholderview.annotations.Click;
import com.mindorks.placeholderview.annotations.Layout;
import com.mindorks.placeholderview.annotations.NonReusable;
import com.mindorks.placeholderview.annotations.Resolve;
import com.mindorks.placeholderview.annotations.View;
import com.zenvinix.mobile.podibusiness.R;

@Layout(R.layout.drawer_logout_item)
@NonReusable
public class DrawerLogoutItem {
    public static final String TAG = DrawerNotificationItem.class.getSimpleName();

    @View(R.id.btn1)
    public LinearLayout button1;

    @View(R.id.btn2)
    public LinearLayout button2;

    @Click(R.id.button_layout)
    public void onMenuItemClick(){

    }

    /**
     * May be null; each listener checks it at tap time, so a callback assigned after binding is
     * still used.
     */
    public DrawerCallBack callback;

    public DrawerLogoutItem(Context context, int itemType, DrawerCallBack callback) {
        this.callback = callback;
    }

    /**
     * Two callbacks, one per button, with no arguments; what each stands for is left to the
     * implementer.
     */
    public interface DrawerCallBack{
        public void onButtonOneClick();
        public void onButtonTwoClick();
    }

    @Resolve
    public void onResolved(){
        // btn1 maps to onButtonOneClick and btn2 below to onButtonTwoClick.
        button1.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                if (callback != null)
                    callback.onButtonOneClick();
            }
        });
        button2.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                if (callback !=null)
                    callback.onButtonTwoClick();
            }
        });
    }
}
