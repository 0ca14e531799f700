/*
 * Shows the steps for paying a loan installment and a list of bank accounts to pay into, then
 * hands the loan id to LoanPayInstallmentActivity. onCreate reads LOAN_ID and LOAN_NUMBER, fills
 * in the first step's text and queues GetLoanPayToBankAccountsJob. The NamedArrayHolder event,
 * delivered through EventBus only between onStart and onStop, fills the RecyclerView adapter. The
 * submit button is enabled from the start and replaces this screen with the slip-upload screen.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.adapter.BankAccountAdapter;
import com.zenvinix.mobile.podibusiness.api.GetLoanPayToBankAccountsJob;
import com.zenvinix.mobile.podibusiness.custom.CustomFontButton;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.data.NamedArrayHolder;
import com.zenvinix.mobile.podibusiness.data.TitleText;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.interfaces.SecondaryActionListener;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;

public class LoanPayInstallmentGuideActivity extends BaseActivity implements DrawerMenuFragment.DrawerMenuListener, BaseActivity.DrawerListener {

  private CustomFontButton submitButton;
  private PlaceHolderView drawerView;
  private DrawerLayout drawerLayout;
  private DrawerMenuFragment drawerMenuFragment;
  /**
   * Package-private. It also anchors the no-internet snackbar in loadBankAccounts.
   */
  CustomFontTextView stepTextView;

  /**
   * Stays 0 without extras. It is passed unchanged to the upload screen.
   */
  private int loanId = 0;
  private BankAccountAdapter bankAccountAdapter;
  private RecyclerView recyclerView;

  private void enableSubmitButton() {
    submitButton.setEnabled(true);
    submitButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
  }

  /**
   * Both branches add the transaction to the back stack; isAddToBackStack only picks whether
   * nextStack names the entry. Exceptions are printed and swallowed.
   */
  private void replaceFragment(Fragment fragment, int contentLayoutId, boolean isAddToBackStack, String nextStack) {
    try {
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      transaction.replace(contentLayoutId, fragment);
      if (isAddToBackStack) {
        transaction.addToBackStack(nextStack);
      } else {
        transaction.addToBackStack(null);
      }
      transaction.commit();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Progress shown here is dismissed by onGetPayToBankAccountsWebJobCompletedEvent. When offline,
   * no job is queued and a snackbar is shown instead.
   */
  private void loadBankAccounts() {
    if (isNetworkConnected()) {
      requestManager.addJobInBackground(new GetLoanPayToBankAccountsJob());
      showProgress();
    } else {
      dismissProgress();
      showSnackbar(stepTextView, getString(R.string.no_internet_connetion));
    }
  }


  @Override
  public void onBackClicked() {
    finish();
  }

  @Override
  public void closeDrawer(boolean animate) {

  }

  @Override
  public void onMenuClicked() {
    drawerLayout.openDrawer(Gravity.RIGHT);
  }

  @Override
  public void onBackPressed() {
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_loan_pay_installment_guide);

    submitButton = (CustomFontButton) findViewById(R.id.btnSubmit);
    stepTextView = (CustomFontTextView) findViewById(R.id.tvStep1);
    recyclerView = (RecyclerView) findViewById(R.id.rv);
    // A vertical list that is not reversed.
    recyclerView.setLayoutManager(new LinearLayoutManager(LoanPayInstallmentGuideActivity.this, RecyclerView.VERTICAL, false));

    if (getIntent().getExtras() != null) {
      loanId = getIntent().getExtras().getInt("LOAN_ID");
      String loanNumber = getIntent().getExtras().getString("LOAN_NUMBER");
      // LOAN_NUMBER is formatted into the first step string. Without extras, the text keeps
      // whatever the layout sets.
      stepTextView.setText(String.format(getResources().getString(R.string.pay_installment_guide_1), loanNumber));
    }

    // This screen needs no input, so the button is enabled immediately.
    enableSubmitButton();

    drawerView = (PlaceHolderView) findViewById(R.id.drawerView);
    drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
    drawerMenuFragment = DrawerMenuFragment.newInstance(true, false);
    replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
    setupDrawer(drawerView, drawerLayout);
    hideKeyboardFor(LoanPayInstallmentGuideActivity.this);

    submitButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent(LoanPayInstallmentGuideActivity.this, LoanPayInstallmentActivity.class);
        intent.putExtra("LOAN_ID", loanId);
        startActivity(intent);
        // Finishing here keeps the guide out of the back stack behind the upload screen.
        finish();
      }
    });

    loadBankAccounts();

  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onGetPayToBankAccountsWebJobCompletedEvent(NamedArrayHolder eventHolder) {
    dismissProgress();
    // On success, a non-empty array fills the list and a null or empty one installs an empty
    // adapter. TEMPORARILY_UNAVAILABLE opens the maintenance screen and leaves the list untouched.
    // Any other label also installs an empty adapter.
    if (eventHolder.getName() != null && eventHolder.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
      if (eventHolder.getArray() != null && eventHolder.getArray().length() > 0) {
        bankAccountAdapter = new BankAccountAdapter(this, eventHolder.getArray());
        recyclerView.setAdapter(bankAccountAdapter);
      } else {
        bankAccountAdapter = new BankAccountAdapter(this, new JSONArray());
        recyclerView.setAdapter(bankAccountAdapter);
      }
    } else if (eventHolder.getName() != null && eventHolder.getName().equalsIgnoreCase(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
      openMaintenance();
    } else {
      bankAccountAdapter = new BankAccountAdapter(this, new JSONArray());
      recyclerView.setAdapter(bankAccountAdapter);
    }

  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onLoanPaymentSlipUploadWebJobCompletedEvent(final TitleText titleText) {

    // The same 2000 ms delayed handling as on the upload screen. On success, the dialog's primary
    // action sets RESULT_OK and finishes.
    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
      @Override
      public void run() {

        dismissProgress();
        if (titleText.getLabel() != null && titleText.getLabel().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
          showWarningDialog(LoanPayInstallmentGuideActivity.this, "",
                  getResources().getString(R.string.loan_installment_slip_uploaded_successfully),
                  getResources().getString(R.string.ok), null,
                  false, new SecondaryActionListener() {
                    @Override
                    public void onPrimary() {
                      setResult(RESULT_OK);
                      finish();
                    }

                    @Override
                    public void onSecondary() {

                    }
                  });
        } else {
          if (titleText.getValue().length() > 0) {
            showErrorDialog(LoanPayInstallmentGuideActivity.this, null, titleText.getValue(), "Ok", null, null, false);
          } else {
            showErrorDialog(LoanPayInstallmentGuideActivity.this, null, getString(R.string.default_error_message), "Ok", null, null, false);
          }
        }

      }
    }, 2000);
  }

  @Override
  public void onStart() {
    super.onStart();
    try {
      // Any Throwable from register, such as a repeated registration, is swallowed.
      EventBus.getDefault().register(this);
    } catch (Throwable t) {
      // registration failures are ignored
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    // Events posted while the screen is stopped are not delivered to it.
    EventBus.getDefault().unregister(this);
  }

  @Override
  public void onNotificationReceived() {
    String notifications = prefs.getString("in_app_notifications", "");
    int notSize = 0;
    if (notifications.length() > 0) {
      // Entries are separated by "\n \n". An empty preference gives 0.
      notSize = notifications.split("\n \n").length;
    }

    if (drawerView != null) {
      // With the leaderboard flag on, the item sits at DRAWER_NOTIFICATION_POSITION, the same slot
      // the upload screen always uses.
      if(prefs.getBoolean(PaymasterConstants.LEADERBOARD_ENABLED, false)) {
        drawerView.removeView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION);
        drawerView.addView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, notSize));
      } else {
        drawerView.removeView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION - 1);
        drawerView.addView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION - 1, new DrawerNotificationItem(this, 8, this, notSize));
      }
    }
  }
}
