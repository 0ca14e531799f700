/*
 * Shows a loan offer's agreement as HTML in a WebView and lets the user accept or reject the
 * offer, with a drawer menu on the right. onCreate reads the Loan from the "DATA" extra, loads the
 * "AGREEMENT" HTML and queues a job for reject reasons; the submit button queues the accept job
 * directly. The reject button gets its listener only when the reasons arrive: a confirmation
 * dialog then opens RejectReasonsFragment, and its callback queues the reject job. Results come
 * back as EventBus events, which are handled only between onStart and onStop. Each handler moves
 * to the UI thread, dismisses progress and then either opens AllLoansActivity or shows an error.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.api.LoanRejectReasonsRequest;
import com.zenvinix.mobile.podibusiness.api.PostLoanAcceptOfferWebJob;
import com.zenvinix.mobile.podibusiness.api.PostLoanRejectOfferWebJob;
import com.zenvinix.mobile.podibusiness.custom.CustomFontButton;
import com.zenvinix.mobile.podibusiness.data.NameValue;
import com.zenvinix.mobile.podibusiness.data.SerializableItemList;
import com.zenvinix.mobile.podibusiness.data.TextEntry;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.dialogs.RejectReasonsFragment;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.interfaces.SecondaryActionListener;
import com.zenvinix.mobile.podibusiness.model.Loan;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class LoanTermsAndConditionsFullScreenActivity extends BaseActivity implements DrawerMenuFragment.DrawerMenuListener, RejectReasonsFragment.RejectReasonListener {

  private static String TAG = LoanTermsAndConditionsFullScreenActivity.class.getSimpleName();
  private CustomFontButton submitButton, rejectButton;
  private WebView webView;
  private DrawerLayout drawerLayout;
  private PlaceHolderView drawerView;

  /**
   * Set in onCreate only when the "DATA" extra is present; the accept click and the reason
   * callback both read its record id from here.
   */
  private Loan loanOffer;

  private DrawerMenuFragment drawerMenuFragment;

  /**
   * Shows progress and queues the reject-reasons job. Without a connection it only shows a
   * snackbar, so the reject button stays without a listener until a SerializableItemList event
   * arrives.
   */
  private void fetchRejectReasons() {
    if (isNetworkConnected()) {
      showProgress();
      LoanRejectReasonsRequest jobObj = new LoanRejectReasonsRequest();
      requestManager.addJobInBackground(jobObj);
    }
    else {
      showSnackbar(submitButton, getString(R.string.no_internet_connetion));
    }
  }

  /**
   * Both branches add the transaction to the back stack; backstack only decides whether the entry
   * is named fragmentTag or left unnamed. Any exception from the transaction, such as committing
   * after state has been saved, is printed and swallowed, so the fragment can silently fail to
   * appear.
   */
  private void replaceFragment(Fragment fragment, int containerId, boolean backstack, String fragmentTag) {
    try {
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      transaction.replace(containerId, fragment);
      if (backstack) {
        transaction.addToBackStack(fragmentTag);
      }
      else {
        transaction.addToBackStack(null);
      }
      transaction.commit();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Progress is shown only when the job is actually queued, which is why every completion handler
   * starts with dismissProgress; offline, a snackbar anchored on the submit button is shown
   * instead.
   */
  private void postRejectOffer(int recordId, int reasonId) {
    if (isNetworkConnected()) {
      showProgress();
      requestManager.addJobInBackground(new PostLoanRejectOfferWebJob(recordId, reasonId));
    }
    else {
      showSnackbar(submitButton, getString(R.string.no_internet_connetion));
    }
  }

  @Override
  public void onRejectReasonSelected(int reasonId) {
    // Pairs the reason id picked in RejectReasonsFragment with the record id of the offer on
    // screen.
    postRejectOffer(loanOffer.getRecordId(), reasonId);
  }

  private void postAcceptOffer(int recordId) {
    if (isNetworkConnected()) {
      showProgress();
      requestManager.addJobInBackground(new PostLoanAcceptOfferWebJob(recordId));
    }
    else {
      showSnackbar(submitButton, getString(R.string.no_internet_connetion));
    }
  }

  @Override
  public void onBackClicked() {
    finish();
  }

  @Override
  public void onMenuClicked() {
    drawerLayout.openDrawer(Gravity.RIGHT);
  }

  /**
   * Finishes without calling super, so back closes the screen at once instead of popping the
   * drawer-menu transaction that replaceFragment put on the back stack.
   */
  @Override
  public void onBackPressed() {
    finish();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_loan_tc_full);
    drawerView = (PlaceHolderView) findViewById(R.id.drawerView);
    drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
    submitButton = (CustomFontButton) findViewById(R.id.btnSubmit);
    rejectButton = (CustomFontButton) findViewById(R.id.btnReject);
    webView = (WebView) findViewById(R.id.webView);

    drawerMenuFragment = DrawerMenuFragment.newInstance(true, false);
    replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
    setupDrawer(drawerView, drawerLayout);
    setDrawerListener(new DrawerListener() {
      @Override
      public void closeDrawer(boolean animate) {
        drawerLayout.closeDrawer(Gravity.RIGHT, animate);
      }
    });

    // If "DATA" is missing, loanOffer stays null and the WebView stays empty; the agreement is
    // read only when the Loan is present.
    if (getIntent().getExtras() != null && getIntent().getExtras().getSerializable("DATA") != null) {
      loanOffer = (Loan) getIntent().getExtras().getSerializable("DATA");
      // With a null base URL, relative links or resources in the agreement HTML have no base to
      // resolve against.
      webView.loadDataWithBaseURL(null, getIntent().getExtras().getString("AGREEMENT"), "text/html; charset=utf-8", "UTF-8", null);
    }

    submitButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        postAcceptOffer(loanOffer.getRecordId());
      }
    });

    fetchRejectReasons();
  }

  @Subscribe
  public void onGetRejectReasonsWebJobCompletedEvent(final SerializableItemList event) {
    // EventBus calls subscribers on the posting thread by default, so the UI work is moved to the
    // main thread. The event is captured by the click listener and read only when the user
    // confirms.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        dismissProgress();

        rejectButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            showWarningDialog(LoanTermsAndConditionsFullScreenActivity.this, "Confirmation", "Are you sure you want to reject this offer?",
                getResources().getString(R.string.yes), getResources().getString(R.string.cancel), false, new SecondaryActionListener() {
                  @Override
                  public void onPrimary() {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    // Uses the list from the most recent reasons event; because the dialog is not
                    // cancelable, back presses and outside taps do not dismiss it.
                    DialogFragment dialogFragment = RejectReasonsFragment.newInstance("", event.getItems());
                    dialogFragment.setCancelable(false);
                    dialogFragment.show(fragmentManager, "loanRejectReasonsDialogFragment");
                  }

                  @Override
                  public void onSecondary() {
                  }
                });
          }
        });
      }
    });
  }

  @Subscribe
  public void onPostLoanAcceptOfferWebJobCompletedEvent(final NameValue event) {
    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        dismissProgress();
        if (event.getLabel().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
          setResult(RESULT_OK);
          Intent intent = new Intent(LoanTermsAndConditionsFullScreenActivity.this, AllLoansActivity.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          startActivity(intent);
        }
        else if (event.getLabel().equalsIgnoreCase(PaymasterConstants.ERROR)
            && event.getValue() != null && event.getValue().length() > 0)
          showErrorDialog(LoanTermsAndConditionsFullScreenActivity.this, null, event.getValue(),
              getResources().getString(R.string.ok), null, null, true);
        else
          showErrorDialog(LoanTermsAndConditionsFullScreenActivity.this, null, getString(R.string.loan_offer_accept_failed),
              getResources().getString(R.string.ok), null, null, true);
      }
    });
  }

  @Subscribe
  public void onPostLoanRejectOfferWebJobCompletedEvent(final TextEntry event) {
    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        dismissProgress();
        if (event.getLabel().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
          setResult(RESULT_OK);
          Intent intent = new Intent(LoanTermsAndConditionsFullScreenActivity.this, AllLoansActivity.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          startActivity(intent);
        }
        else if (event.getLabel().equalsIgnoreCase(PaymasterConstants.ERROR)
            && event.getValue() != null && event.getValue().length() > 0)
          showErrorDialog(LoanTermsAndConditionsFullScreenActivity.this, null, event.getValue(),
              getResources().getString(R.string.ok), null, null, true);
        else
          showErrorDialog(LoanTermsAndConditionsFullScreenActivity.this, null, getString(R.string.default_error_message),
              getResources().getString(R.string.ok), null, null, false);
      }
    });
  }

  @Override
  public void onStart() {
    super.onStart();
    // Registration lasts from onStart to onStop, so events posted while the screen is stopped are
    // not delivered here. Any throwable from register, such as EventBus refusing a subscriber that
    // is already registered, is ignored.
    try {
      EventBus.getDefault().register(this);
    }
    catch (Throwable ex) {
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    EventBus.getDefault().unregister(this);
  }

  @Override
  public void onNotificationReceived() {
    String inAppNotification = prefs.getString("in_app_notifications", "");
    int notificationNumber = 0;
    // Stored notifications are separated by "\n \n"
    if (inAppNotification.length() > 0) {
      String[] splitData = inAppNotification.split("\n \n");
      notificationNumber = splitData.length;
    }
    if (drawerView != null) {
      drawerView.removeView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION);
      drawerView.addView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(LoanTermsAndConditionsFullScreenActivity.this,
          8, LoanTermsAndConditionsFullScreenActivity.this, notificationNumber));
    }
  }

}
