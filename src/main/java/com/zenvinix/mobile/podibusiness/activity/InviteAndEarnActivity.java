/*
 * Lets a merchant invite a new user by mobile number and share the returned download link.
 * onCreate wires the views, the drawer menu fragment, a local push receiver and a promotional
 * banner dialog. A valid number goes to sendInviteRequest, which queues a background
 * InviteNewUserTask. The result comes back as a LabelValue EventBus event, and on success a share
 * chooser opens. EventBus registration happens in onStart and is paired with unregistration in
 * onDestroy, as is the push receiver registered in onCreate.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.api.InviteNewUserTask;
import com.zenvinix.mobile.podibusiness.custom.CustomFontButton;
import com.zenvinix.mobile.podibusiness.custom.CustomFontEditText;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.data.LabelValue;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.dialogs.ImageViewerDialogFragment;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.model.Address;
import com.zenvinix.mobile.podibusiness.model.ValueHolder;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import inapp.notification.banner.NotificationHelper;

public class InviteAndEarnActivity extends BaseActivity implements DrawerMenuFragment.DrawerMenuListener {

  /**
   * Log tag used when logging the share link returned by a successful invite.
   */
  private static String TAG = InviteAndEarnActivity.class.getSimpleName();
  private PlaceHolderView placeHolderView;

  private DrawerLayout drawerLayout;
  private AppCompatImageView bannerImageView;
  private CustomFontTextView titleTextView;
  private CustomFontTextView messageTextView;
  private CustomFontButton inviteButton;
  private CustomFontEditText mobileNumberInput;
  private LinearLayout howInvitesWorkLayout;
  /**
   * Holds the download link from the most recent successful invite. It starts empty and is
   * overwritten on each success.
   */
  private String shareLink = "";
  private DrawerMenuFragment drawerMenuFragment;

  /**
   * Enables the invite button once the input has at least 10 characters and hides the keyboard at
   * that point. Shorter input disables it and swaps in the inactive drawable. The check is on
   * length only, so an 11-character entry still enables the button and is then rejected by the
   * pattern in the click handler.
   */
  private void updateInviteButton() {
    if (mobileNumberInput.getText().length() >= 10) {
      inviteButton.setEnabled(true);
      inviteButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
      hideKeyboard(this, mobileNumberInput);
    } else {
      inviteButton.setEnabled(false);
      inviteButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
    }
  }

  /**
   * Replaces whatever is in containerId with the fragment. The transaction is always put on the
   * back stack, and the tag is used only when shouldAddToBackStack is true, otherwise null. Any
   * exception during the commit is printed and swallowed.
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
   * Finishes directly instead of calling super, so back never pops the drawer-menu transaction and
   * leaves the container empty.
   */
  @Override
  public void onBackPressed() {
    finish();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_invite_and_earn);
    placeHolderView = findViewById(R.id.drawerView);
    drawerLayout = findViewById(R.id.drawerLayout);
    titleTextView = findViewById(R.id.title_tv);
    messageTextView = findViewById(R.id.tvMessage);
    bannerImageView = findViewById(R.id.ivBanner);
    inviteButton = findViewById(R.id.btnInvite);
    mobileNumberInput = findViewById(R.id.etName);
    howInvitesWorkLayout = findViewById(R.id.llHowInvitesWork);

    // The in-page banner stays hidden; the promotional image is shown in a dialog at the end of
    // onCreate instead.
    bannerImageView.setVisibility(View.GONE);

    mobileNumberInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        updateInviteButton();
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });

    // Sets the starting button state from whatever text the field already holds, because the
    // watcher only fires on later edits.
    updateInviteButton();

    howInvitesWorkLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startActivity(new Intent(InviteAndEarnActivity.this, InviteStepsActivity.class));
      }
    });

    inviteButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        String mobileNumber = mobileNumberInput.getText().toString();
        // Mobile numbers start with 07 followed by eight digits
        if (mobileNumber.matches("^[0]{1}+[7]{1}+[0-9]{8}$")) {
          sendInviteRequest(mobileNumber);
        } else {
          showErrorDialog(InviteAndEarnActivity.this, "", getResources().getString(R.string.invalid_mobile_number), getResources().getString(R.string.ok), "", null, false);
        }
      }
    });

    // The menu fragment calls back into onMenuClicked and onBackClicked through the
    // DrawerMenuListener this activity implements.
    drawerMenuFragment = DrawerMenuFragment.newInstance(false, false);
    showFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");

    setupDrawer(placeHolderView, drawerLayout);

    // Lets BaseActivity close the right-hand drawer, with or without animation.
    setDrawerListener(new DrawerListener() {
      @Override
      public void closeDrawer(boolean animate) {
        drawerLayout.closeDrawer(Gravity.RIGHT, animate);
      }
    });
    // Receives local push broadcasts while the activity exists. It is unregistered in onDestroy.
    LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new IntentFilter(PaymasterConstants.NOTIFICATED_RECIEVED));

    // Picks the banner file name by stored language code: 15 reads the "_en" key, 16 reads the
    // "_si" key, and any other value reads the "_ta" key. When no language is saved, 16 is the
    // default. A missing key yields an empty file name.
    int language = prefs.getInt("SELECTED_LANGUAGE", 16);
    String merchantBannerImage;
    if (language == 15) {
      merchantBannerImage = prefs.getString("merchant_banner_image_en", "");
    } else if (language == 16) {
      merchantBannerImage = prefs.getString("merchant_banner_image_si", "");
    } else {
      merchantBannerImage = prefs.getString("merchant_banner_image_ta", "");
    }
    final String merchantPromotionalImageURL = PaymasterConstants.BASE_URL + PaymasterConstants.GET_PROFILE_IMAGE + merchantBannerImage;
    // Uses the framework fragment manager, not the support one used for the drawer. The dialog is
    // shown on every onCreate, including after recreation.
    FragmentManager fragmentManager = getFragmentManager();
    ImageViewerDialogFragment imageViewerDialogFragment = ImageViewerDialogFragment.newInstance(merchantPromotionalImageURL);
    imageViewerDialogFragment.show(fragmentManager, "image_viewer_fragment");

  }

  @Override
  protected void onDestroy() {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
    EventBus.getDefault().unregister(this);
    super.onDestroy();
  }

  /**
   * Shows an in-app banner anchored on howInvitesWorkLayout for a "push_intent_data" extra. The
   * banner text comes from a ValueHolder's value or from an Address's street. Any other payload
   * type, or no extras at all, shows nothing.
   */
  private BroadcastReceiver pushReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      int type = intent.getIntExtra(PaymasterConstants.PUSH_TYPE, 0);
      if (intent.getExtras() != null) {
        if (intent.getSerializableExtra("push_intent_data") != null) {
          if (intent.getSerializableExtra("push_intent_data") instanceof ValueHolder) {
            ValueHolder pushMessage = (ValueHolder) intent.getSerializableExtra("push_intent_data");
            NotificationHelper.getInstance();
            NotificationHelper.showNotification(howInvitesWorkLayout, InviteAndEarnActivity.this, NotificationHelper.DEFAULT_TYPE, pushMessage.getValue(), NotificationHelper.DEFAULT_DURATION);
            NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.color_blue));
            NotificationHelper.getInstance().show();

          } else if (intent.getSerializableExtra("push_intent_data") instanceof Address) {
            Address pushMessage = (Address) intent.getSerializableExtra("push_intent_data");
            NotificationHelper.getInstance();
            NotificationHelper.showNotification(howInvitesWorkLayout, InviteAndEarnActivity.this, NotificationHelper.DEFAULT_TYPE, pushMessage.getStreet(), NotificationHelper.DEFAULT_DURATION);
            NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.color_blue));
            NotificationHelper.getInstance().show();
          }
        }
      }
    }
  };


  /**
   * Shows progress before queuing the task. onPostInviteNewUserWebJobCompletedEvent dismisses it
   * in both outcomes. Without a network connection, only a snackbar appears and nothing is queued.
   */
  private void sendInviteRequest(String mobile) {
    boolean isConnected = isNetworkConnected();
    if (isConnected) {
      showProgress();
      requestManager.addJobInBackground(new InviteNewUserTask(mobile));
    } else {
      showSnackbar(howInvitesWorkLayout, getString(R.string.no_internet_connetion));
    }
  }


  /**
   * Handles the invite task's result. On a case-insensitive SUCCESS label, the value must have the
   * form "link|code": for "L|C", index 0 gives the link "L" and index 1 the agent code "C". These
   * are combined with the stored share message and the entered number into plain text for a
   * chooser. On any other label, the value is shown as the error, or a default message if the
   * value is null or empty.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onPostInviteNewUserWebJobCompletedEvent(final LabelValue event) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (event.getLabel().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
          dismissProgress();
          String agentCodeStr = event.getValue().split("\\|")[1];
          String shareLinkStr = event.getValue().split("\\|")[0];
          Log.d(TAG, "shareLinkStr" + shareLinkStr);
          shareLink = shareLinkStr;
          Intent shareIntent = new Intent(Intent.ACTION_SEND);
          shareIntent.setType("text/plain");
          shareIntent.putExtra(Intent.EXTRA_TEXT, prefs.getString(PaymasterConstants.MERCHANT_V2_SHARE_MESSAGE, "") + "\n\nMobile Number- " + mobileNumberInput.getText().toString() +  "\n\nDownload Link- " + shareLink + "\n\nAgent Code- " + agentCodeStr);
          startActivity(Intent.createChooser(shareIntent, "Share invite link using"));
        } else {
          dismissProgress();
          if (event.getValue() != null && !event.getValue().equalsIgnoreCase("")) {
            showErrorDialog(InviteAndEarnActivity.this, "", event.getValue(), getResources().getString(R.string.ok), "", null, false);
          } else {
            showErrorDialog(InviteAndEarnActivity.this, "", getResources().getString(R.string.default_error_message), getResources().getString(R.string.ok), "", null, false);
          }
        }
      }
    });
  }


  @Override
  public void onStart() {
    super.onStart();
    // Registration survives onStop, so this check stops a second register call on each later
    // onStart, which EventBus would reject.
    if (!EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().register(this);
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  /**
   * Counts the stored notifications as entries separated by "\n \n", so "a\n \nb" gives 2. The
   * length check keeps an empty string at 0, where split would return one element. The drawer item
   * at the notification position is then rebuilt with the new count.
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
