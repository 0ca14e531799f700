/*
 * Shows the explanation screen that InviteAndEarnActivity opens when its "how invites work" row is
 * tapped. Its only behaviour is hosting the drawer menu fragment and the right-hand drawer from
 * BaseActivity. It also refreshes the drawer's notification count when BaseActivity reports a new
 * notification.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.os.Bundle;
import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

public class InviteStepsActivity extends BaseActivity implements DrawerMenuFragment.DrawerMenuListener {
  private static String TAG = InviteStepsActivity.class.getSimpleName();
  private PlaceHolderView placeHolderView;

  private DrawerLayout drawerLayout;
  private DrawerMenuFragment drawerMenuFragment;

  /**
   * Replaces the container's fragment and always adds the transaction to the back stack. The tag
   * is used only when shouldAddToBackStack is true. Exceptions are printed and swallowed.
   */
  private void showFragment(Fragment fragment, int containerId, boolean shouldAddToBackStack, String tag) {
    try {
      FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
      ft.replace(containerId, fragment);
      if (shouldAddToBackStack) {
        ft.addToBackStack(tag);
      } else {
        ft.addToBackStack(null);
      }
      ft.commit();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onMenuClicked() {
    drawerLayout.openDrawer(Gravity.RIGHT);
  }

  @Override
  public void onBackClicked() {
    finish();
  }

  /**
   * Finishes directly rather than popping the drawer-menu transaction off the back stack.
   */
  @Override
  public void onBackPressed() {
    finish();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_invite_steps);
    placeHolderView = findViewById(R.id.drawerView);
    drawerLayout = findViewById(R.id.drawerLayout);

    // The menu fragment reports menu and back taps through the DrawerMenuListener methods above.
    drawerMenuFragment = DrawerMenuFragment.newInstance(true, false);
    showFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");

    setupDrawer(placeHolderView, drawerLayout);

    setDrawerListener(new DrawerListener() {
      @Override
      public void closeDrawer(boolean animate) {
        drawerLayout.closeDrawer(Gravity.RIGHT, animate);
      }
    });
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  /**
   * Counts stored notifications as entries separated by "\n \n", with an empty string kept at 0.
   * It then replaces the drawer item at the notification position with one showing that count.
   */
  @Override
  public void onNotificationReceived() {
    int newNotificationCount = 0;
    String notificationStr = prefs.getString("in_app_notifications", "");
    if (notificationStr.length() > 0) {
      newNotificationCount = notificationStr.split("\n \n").length;
    }
    if (placeHolderView != null) {
      placeHolderView.removeView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION);
      placeHolderView.addView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, newNotificationCount));
    }
  }
}
