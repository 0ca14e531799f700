/*
 * Shows the user's loans in two tabs, cashout and in-app credit, and gates the apply-for-loan
 * button on shared-preference flags and on the statuses of the listed loans. Selecting a tab
 * installs a fresh adapter and queues a background fetch job on requestManager. The job's result
 * comes back through an EventBus subscriber, which fills the adapter and recomputes the apply
 * button. A local broadcast receiver shows push banners and can reload the current tab, and detail
 * screens reload it when they return RESULT_OK. EventBus registration follows onStart/onStop,
 * while the broadcast receiver follows onCreate/onDestroy.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.adapter.LoanDetailsAdapter;
import com.zenvinix.mobile.podibusiness.api.GetAllLoansWebJob;
import com.zenvinix.mobile.podibusiness.api.GetInAppLoansJob;
import com.zenvinix.mobile.podibusiness.custom.CustomFontButton;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.data.InAppLoansCompletedEvent;
import com.zenvinix.mobile.podibusiness.data.SerializableNamedSectionsList;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.model.Address;
import com.zenvinix.mobile.podibusiness.model.Loan;
import com.zenvinix.mobile.podibusiness.model.ValueHolder;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import inapp.notification.banner.NotificationHelper;

public class AllLoansActivity extends BaseActivity implements DrawerMenuFragment.DrawerMenuListener, BaseActivity.DrawerListener {

    /**
     * Used as the "screen" value in the JSON parameter objects built in the click handlers.
     */
    private static final String TAG = AllLoansActivity.class.getSimpleName();

    private RecyclerView loansRecyclerView;
    private LoanDetailsAdapter loansAdapter;
    /**
     * Offset passed to the fetch jobs. Each reload path in this class sets it back to 0 before
     * fetching.
     */
    private int pageOffset;
    private SwipeRefreshLayout swipeRefresh;
    private LinearLayout cashoutTab, inAppTab;
    private CustomFontTextView cashoutTabText, inAppTabText;
    private LinearLayout cashoutDeselectedView, inAppDeselectedView;
    private RelativeLayout inAppUnderline, cashoutUnderline;
    /**
     * Set by selectTab before any list is set up, so the push receiver and onActivityResult reload
     * the tab that is currently shown.
     */
    private boolean cashoutSelected;
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private LinearLayout emptyLayout;
    private CustomFontButton applyButton;
    /**
     * Written only by updateApplyButtonState and read by the apply button's click handler, so both
     * use the same value from the last successful fetch.
     */
    private boolean hasOngoingCashoutLoan;
    private LinearLayout loanTypeSelector;
    private CustomFontTextView titleText;
    private DrawerMenuFragment drawerMenuFragment;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it also receives broadcasts while
     * the activity is stopped.
     */
    private BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing PUSH_TYPE extra reads as 0, which skips the reload at the end.
            int type = intent.getIntExtra(PaymasterConstants.PUSH_TYPE, 0);

            if (null != intent.getExtras()) {
                if (intent.getSerializableExtra("push_intent_data") != null) {
                    // The payload type decides which text the banner shows: a ValueHolder shows
                    // its value and an Address shows its street. Any other type shows no banner.
                    if (intent.getSerializableExtra("push_intent_data") instanceof ValueHolder) {
                        ValueHolder numberNotification = (ValueHolder) intent.getSerializableExtra("push_intent_data");
                        // The banner is anchored to the loans list and turned blue before it is
                        // shown.
                        NotificationHelper.getInstance().showNotification(loansRecyclerView, AllLoansActivity.this,
                                NotificationHelper.DEFAULT_TYPE, numberNotification.getValue(), NotificationHelper.DEFAULT_DURATION);
                        NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.color_blue));
                        NotificationHelper.getInstance().show();
                    } else if (intent.getSerializableExtra("push_intent_data") instanceof Address) {
                        Address addressNotification = (Address) intent.getSerializableExtra("push_intent_data");
                        NotificationHelper.getInstance().showNotification(loansRecyclerView, AllLoansActivity.this,
                                NotificationHelper.DEFAULT_TYPE, addressNotification.getStreet(), NotificationHelper.DEFAULT_DURATION);
                        NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.color_blue));
                        NotificationHelper.getInstance().show();
                    }
                }
            }
            // For push type 9, the visible tab is reloaded from offset 0 without a progress
            // dialog. The adapter is not cleared first; the result handler's setItems supplies the
            // new list.
            if (type == 9) {
                pageOffset = 0;
                if (cashoutSelected) {
                    loadCashoutLoans(false, pageOffset);
                } else {
                    loadInAppLoans(false, pageOffset);
                }
            }
        }
    };

    /**
     * Called after each successful fetch. It decides from the fetched loans and three preference
     * flags whether the apply button is enabled, and it persists in-app loan activity for the
     * click handler.
     */
    private void updateApplyButtonState(ArrayList<Loan> loansList) {
        // Reset on every call. While the in-app tab is shown the loop never sets it, so it stays
        // false there.
        hasOngoingCashoutLoan = false;
        boolean apply = false;
        // Loan statuses 1, 3, 5 and 7 count as ongoing
        for (Loan loan : loansList) {
            // The loop stops at the first ongoing loan. For example, with statuses [4, 3, 2] it
            // stops at 3, so the flag is true.
            if (cashoutSelected) {
                if (loan.getLoanStatus() == 1
                        || loan.getLoanStatus() == 3
                        || loan.getLoanStatus() == 5
                        || loan.getLoanStatus() == 7) {
                    hasOngoingCashoutLoan = true;
                    break;
                } else {
                    hasOngoingCashoutLoan = false;
                }
            } else {
                // Writes the preference for each loan until an ongoing one is found. A true value
                // is kept once written, and a list with no ongoing loan ends with false. An empty
                // list writes nothing, so the stored value from earlier stays.
                if (loan.getLoanStatus() == 1
                        || loan.getLoanStatus() == 3
                        || loan.getLoanStatus() == 5
                        || loan.getLoanStatus() == 7) {
                    prefsEditor.putBoolean(PaymasterConstants.INAPP_CREDIT_LOAN_ACTIVE, true);
                    prefsEditor.commit();
                    break;
                } else {
                    prefsEditor.putBoolean(PaymasterConstants.INAPP_CREDIT_LOAN_ACTIVE, false);
                    prefsEditor.commit();
                }

            }
        }
        // All three flags default to false when missing, which leaves the button disabled.
        boolean showCashoutLoan = prefs.getBoolean(PaymasterConstants.SHOW_LOANS, false);
        boolean showInAppLoan = prefs.getBoolean(PaymasterConstants.SHOW_INAPP_CREDIT_LOAN, false);
        boolean isInappApplicable = prefs.getBoolean(PaymasterConstants.INAPP_CREDIT_LOAN_ACTIVE, false);

        // When both loan types are shown, the button is enabled unless both an ongoing cashout
        // loan and an active in-app loan exist. With only in-app shown, it needs no active in-app
        // loan. With only cashout shown, it needs no ongoing cashout loan. With neither shown, it
        // stays disabled.
        if ((showInAppLoan && showCashoutLoan && ((!hasOngoingCashoutLoan && !isInappApplicable) || (!hasOngoingCashoutLoan && isInappApplicable) || (hasOngoingCashoutLoan && !isInappApplicable)))
                || (showInAppLoan && !showCashoutLoan && !isInappApplicable) || (!showInAppLoan && showCashoutLoan && !hasOngoingCashoutLoan)) {
            apply = true;
        }

        // The drawable is swapped as well as the enabled state, so the disabled look matches.
        if (apply) {
            applyButton.setEnabled(true);
            applyButton.setBackground(ContextCompat.getDrawable(AllLoansActivity.this, R.drawable.round_button_blue));
        } else {
            applyButton.setEnabled(false);
            applyButton.setBackground(ContextCompat.getDrawable(AllLoansActivity.this, R.drawable.inactive_round_button_blue));
        }
    }

    /**
     * Queues a cashout fetch for the given offset. The result arrives later in
     * onGetAllLoansWebJobCompletedEvent. The progress dialog is shown only after queueing and only
     * if requested.
     */
    private void loadCashoutLoans(boolean shouldShowProgressDialog, int offset) {
        if (isNetworkConnected()) {
            requestManager.addJobInBackground(new GetAllLoansWebJob(offset));
            if (shouldShowProgressDialog) {
                showProgress();
            }
        } else {
            // When offline, both the dialog and the swipe spinner are cleared, so a
            // pull-to-refresh never stays spinning.
            dismissProgress();
            swipeRefresh.setRefreshing(false);
            showSnackbar(loansRecyclerView, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Same as loadCashoutLoans, but it queues the in-app credit job.
     */
    private void loadInAppLoans(boolean shouldShowProgressDialog, int offset) {
        if (isNetworkConnected()) {
            requestManager.addJobInBackground(new GetInAppLoansJob(offset));
            if (shouldShowProgressDialog) {
                showProgress();
            }
        } else {
            dismissProgress();
            swipeRefresh.setRefreshing(false);
            showSnackbar(loansRecyclerView, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Both branches add the transaction to the back stack. The flag only decides whether the entry
     * carries the tag name. Any exception during the transaction is printed and swallowed.
     */
    private void replaceFragment(Fragment mFragment, int layout, boolean addToBackStack, String tag) {
        try {
            FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
            mFragmentTransaction.replace(layout, mFragment);
            if (addToBackStack) {
                mFragmentTransaction.addToBackStack(tag);
            } else {
                mFragmentTransaction.addToBackStack(null);
            }
            mFragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates the tab text colours, underlines and deselected overlays, then rebuilds the list for
     * the chosen tab. That rebuild starts a fetch with a progress dialog.
     */
    private void selectTab(boolean cashout) {
        // Must be set before setup so that callbacks triggered by the fetch act on this tab.
        cashoutSelected = cashout;
        if (cashout) {
            cashoutTabText.setTextColor(getResources().getColor(R.color.colorTextBlue100));
            inAppTabText.setTextColor(getResources().getColor(R.color.colorTextBlue70));
            cashoutUnderline.setVisibility(View.VISIBLE);
            inAppUnderline.setVisibility(View.GONE);
            cashoutDeselectedView.setVisibility(View.GONE);
            inAppDeselectedView.setVisibility(View.VISIBLE);
            setupCashoutList();
        } else {
            cashoutTabText.setTextColor(getResources().getColor(R.color.colorTextBlue70));
            inAppTabText.setTextColor(getResources().getColor(R.color.colorTextBlue100));
            cashoutUnderline.setVisibility(View.GONE);
            inAppUnderline.setVisibility(View.VISIBLE);
            cashoutDeselectedView.setVisibility(View.VISIBLE);
            inAppDeselectedView.setVisibility(View.GONE);
            setupInAppList();
        }
    }

    /**
     * Installs a new empty adapter for this tab and resets the offset. This discards rows from the
     * other tab before the fetch fills them again.
     */
    private void setupCashoutList() {
        loansRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        loansAdapter = new LoanDetailsAdapter(this, new ArrayList<Loan>(), false);
        pageOffset = 0;
        loansRecyclerView.setAdapter(loansAdapter);

        loansAdapter.setOnLoanClickListener(new LoanDetailsAdapter.LoanClickListener() {
            @Override
            public void onLoanClick(Loan loan, String loanId) {
                // The clicked loan's status picks the screen: 1 opens LoanDetailsActivity with the
                // loan id (request 103), 7 opens the offer details (101), and 5 opens document
                // resubmission (102). Other statuses do nothing.
                if (loan.getLoanStatus() == 1) {
                    Intent in = new Intent(AllLoansActivity.this, LoanDetailsActivity.class);
                    in.putExtra("DATA", loan);
                    in.putExtra("LOAN_ID", loanId);
                    startActivityForResult(in, 103);
                } else if (loan.getLoanStatus() == 7) {
                    Intent in = new Intent(AllLoansActivity.this, LoanOfferDetailsActivity.class);
                    in.putExtra("DATA", loan);
                    startActivityForResult(in, 101);
                } else if (loan.getLoanStatus() == 5) {
                    Intent in = new Intent(AllLoansActivity.this, LoanResubmitDocumentsActivity.class);
                    in.putExtra("DATA", loan);
                    startActivityForResult(in, 102);
                }
            }
        });

        loadCashoutLoans(true, pageOffset);

        // Replaces any refresh listener from the other tab. A pull clears the rows and refetches
        // from offset 0 without the dialog.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                pageOffset = 0;
                loansAdapter.clearItems();
                loadCashoutLoans(false, pageOffset);
            }
        });
    }

    /**
     * In-app counterpart of setupCashoutList. The adapter is created with true where the cashout
     * list passes false.
     */
    private void setupInAppList() {
        loansRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        loansAdapter = new LoanDetailsAdapter(this, new ArrayList<Loan>(), true);
        pageOffset = 0;
        loansRecyclerView.setAdapter(loansAdapter);

        loansAdapter.setOnLoanClickListener(new LoanDetailsAdapter.LoanClickListener() {
            @Override
            public void onLoanClick(Loan loan, String loanId) {
                // Status 1 opens the settle screen and status 4 opens the details screen. Both
                // pass the loan, its id and a back-button flag, and both use request 103. Other
                // statuses are ignored.
                if (loan.getLoanStatus() == 1) {
                    Intent in = new Intent(AllLoansActivity.this, InAppLoanSettleActivity.class);
                    in.putExtra("DATA", loan);
                    in.putExtra("LOAN_ID", loanId);
                    in.putExtra("SHOW_BACK_BTN", true);
                    startActivityForResult(in, 103);
                    try {
                        JSONObject params = new JSONObject();
                        params.put("screen", TAG);
                    } catch (Exception e) {
                    }
                } else if (loan.getLoanStatus() == 4) {
                    Intent in = new Intent(AllLoansActivity.this, InAppLoanDetailsActivity.class);
                    in.putExtra("DATA", loan);
                    in.putExtra("LOAN_ID", loanId);
                    in.putExtra("SHOW_BACK_BTN", true);
                    startActivityForResult(in, 103);
                    try {
                        JSONObject params = new JSONObject();
                        params.put("screen", TAG);
                    } catch (Exception e) {
                    }
                }
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                pageOffset = 0;
                loansAdapter.clearItems();
                loadInAppLoans(false, pageOffset);
            }
        });

        loadInAppLoans(true, pageOffset);
    }

    @Override
    public void closeDrawer(boolean animate) {

    }

    @Override
    public void onMenuClicked() {
        // Opens the drawer from the right edge, which holds the drawer menu fragment placed in
        // onCreate.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only the three detail request codes trigger a reload, and only on RESULT_OK. The current
        // tab is cleared and refetched from offset 0 with the dialog.
        if (requestCode == 101 || requestCode == 102 || requestCode == 103) {
            if (resultCode == RESULT_OK) {
                boolean showCashout = cashoutSelected;
                pageOffset = 0;
                if (showCashout) {
                    loansAdapter.clearItems();
                    loadCashoutLoans(true, pageOffset);
                } else {
                    loansAdapter.clearItems();
                    loadInAppLoans(true, pageOffset);
                }
            }
        }
    }

    @Override
    public void onBackClicked() {
        // Both back paths report RESULT_OK to whichever activity started this one.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loans_all);

        // Listens only for local broadcasts carrying the NOTIFICATED_RECIEVED action.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new IntentFilter(PaymasterConstants.NOTIFICATED_RECIEVED));

        cashoutTab = findViewById(R.id.llCashout);
        inAppTab = findViewById(R.id.llInApp);
        cashoutTabText = findViewById(R.id.tvCashout);
        inAppTabText = findViewById(R.id.tvInApp);
        cashoutDeselectedView = findViewById(R.id.cashoutDeselectedView);
        inAppDeselectedView = findViewById(R.id.inAppDeselectedView);
        cashoutUnderline = findViewById(R.id.cashoutUnderline);
        inAppUnderline = findViewById(R.id.inAppUnderline);
        emptyLayout = findViewById(R.id.emptyLl);
        loanTypeSelector = findViewById(R.id.llLoanTypeSelector);
        titleText = findViewById(R.id.title_tv);

        // Tapping the tab runs selectTab(true) and then setupCashoutList again, so the cashout
        // list is set up and fetched twice per tap.
        cashoutTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(true);
                setupCashoutList();
            }
        });

        inAppTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(false);
            }
        });

        loansRecyclerView = findViewById(R.id.loansRV);
        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        swipeRefresh = findViewById(R.id.swipeRefreshLayout);

        // Puts the drawer menu into container_view before setupDrawer wires the drawer views.
        drawerMenuFragment = DrawerMenuFragment.newInstance(false, false);
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");

        setupDrawer(drawerView, drawerLayout);

        applyButton = findViewById(R.id.btnApplyForLoan);

        // The button starts disabled. It stays that way until a successful fetch runs
        // updateApplyButtonState.
        applyButton.setEnabled(false);
        applyButton.setBackground(ContextCompat.getDrawable(AllLoansActivity.this, R.drawable.inactive_round_button_blue));
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A missing debit card stops every application path with an error dialog.
                if (!ValidationUtils.hasDebitCard(AllLoansActivity.this)) {
                    showErrorDialog(AllLoansActivity.this, null, getString(R.string.add_a_debit_card_to_apply_for_in_app_credit), getResources().getString(R.string.ok), null, null, false);
                    try {
                        JSONObject params = new JSONObject();
                        params.put("screen", TAG);
                        params.put("action", "no_debit_card");
                    } catch (Exception e) {
                    }
                } else {
                    boolean showCashoutLoan = prefs.getBoolean(PaymasterConstants.SHOW_LOANS, false);
                    boolean showInAppLoan = prefs.getBoolean(PaymasterConstants.SHOW_INAPP_CREDIT_LOAN, false);
                    boolean isInappApplicable = prefs.getBoolean(PaymasterConstants.INAPP_CREDIT_LOAN_ACTIVE, false);

                    // These branches mirror the enabling rule in updateApplyButtonState. With both
                    // types shown and nothing ongoing, the user picks a loan type; otherwise they
                    // go straight to the type that is still open.
                    if (showInAppLoan && showCashoutLoan) {
                        if (!hasOngoingCashoutLoan && !isInappApplicable) {
                            Intent intent = new Intent(new Intent(AllLoansActivity.this, LoanTypeSelectionActivity.class));
                            intent.putExtra("HAS_ONGOING_CASHOUT_LOAN", hasOngoingCashoutLoan);
                            startActivity(intent);
                            try {
                                JSONObject params = new JSONObject();
                                params.put("screen", TAG);
                                params.put("action", "loan_types");
                            } catch (Exception e) {
                            }
                        } else if (!hasOngoingCashoutLoan && isInappApplicable) {
                            // No ongoing cashout loan but an active in-app loan, so only a cashout
                            // application is offered (request 2).
                            startActivityForResult(new Intent(AllLoansActivity.this, ApplyForNewLoanActivity.class), 2);
                            try {
                                JSONObject params = new JSONObject();
                                params.put("screen", TAG);
                                params.put("action", "apply_for_cashout_loans");
                            } catch (Exception e) {
                            }
                        } else if (hasOngoingCashoutLoan && !isInappApplicable) {
                            // An ongoing cashout loan but no active in-app loan, so only an in-app
                            // application is offered (request 2).
                            startActivityForResult(new Intent(AllLoansActivity.this, ApplyForInAppLoanActivity.class), 2);
                            try {
                                JSONObject params = new JSONObject();
                                params.put("screen", TAG);
                                params.put("action", "apply_for_in_app_loans");
                            } catch (Exception e) {
                            }
                        }
                    } else if (showInAppLoan && !showCashoutLoan) {
                        // With only in-app shown, nothing happens while an in-app loan is active.
                        if (!isInappApplicable) {
                            startActivityForResult(new Intent(AllLoansActivity.this, ApplyForInAppLoanActivity.class), 2);
                            try {
                                JSONObject params = new JSONObject();
                                params.put("screen", TAG);
                                params.put("action", "apply_for_in_app_loans");
                            } catch (Exception e) {
                            }
                        }
                    } else if (!showInAppLoan && showCashoutLoan) {
                        // With only cashout shown, nothing happens while a cashout loan is
                        // ongoing.
                        if (!hasOngoingCashoutLoan) {
                            startActivityForResult(new Intent(AllLoansActivity.this, ApplyForNewLoanActivity.class), 2);
                            try {
                                JSONObject params = new JSONObject();
                                params.put("screen", TAG);
                                params.put("action", "apply_for_cashout_loans");
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
        });

        // Picks the first tab from the feature flags. Cashout wins when it is enabled, and the
        // in-app tab is chosen otherwise, even when neither flag is set.
        boolean showCashoutLoan = prefs.getBoolean(PaymasterConstants.SHOW_LOANS, false);
        boolean showInAppLoan = prefs.getBoolean(PaymasterConstants.SHOW_INAPP_CREDIT_LOAN, false);

        // With a single loan type the selector is hidden and its title shown
        if (showCashoutLoan) {
            // When only cashout is enabled, the selector is hidden and the cashout title shown.
            // The early return keeps the title visible.
            selectTab(true);
            if (!showInAppLoan) {
                loanTypeSelector.setVisibility(View.GONE);
                titleText.setText(getResources().getString(R.string.cashout_loan));
                return;
            }
        } else {
            // When neither flag is set, the in-app tab is still loaded, the selector stays visible
            // and the title is hidden below.
            selectTab(false);
            if (showInAppLoan) {
                loanTypeSelector.setVisibility(View.GONE);
                titleText.setText(getResources().getString(R.string.in_app_credit));
                return;
            }
        }

        // Reached when both types or neither are enabled. The tab selector then serves as the
        // heading.
        titleText.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        super.onDestroy();
    }

    @Subscribe
    public void onGetAllLoansWebJobCompletedEvent(final SerializableNamedSectionsList sections) {
        // A plain @Subscribe is delivered on the posting thread, so view updates are moved to the
        // UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                swipeRefresh.setRefreshing(false);
                // On success, the items go into whichever adapter is currently installed and the
                // apply button is recomputed. Any other result name shows the empty layout and
                // leaves the rows and button unchanged.
                if (sections.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                    loansAdapter.setItems(sections.getItems());
                    loansAdapter.notifyDataSetChanged();
                    updateApplyButtonState(sections.getItems());
                    // The empty layout is shown only when the successful list has zero items.
                    emptyLayout.setVisibility(sections.getItems().size() > 0 ? View.GONE : View.VISIBLE);
                } else {
                    emptyLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Subscribe
    public void onGetInAppLoansWebJobCompletedEvent(final InAppLoansCompletedEvent stub) {
        // Handles the in-app job's completion event, first clearing the dialog and the refresh
        // spinner on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                swipeRefresh.setRefreshing(false);
                stub.fetch();
                throw null;
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Any Throwable from register is ignored, for example the EventBus error when this
            // activity is already registered.
            EventBus.getDefault().register(this);
        } catch (Throwable ex) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // After this point, job results are not delivered to the activity until onStart registers
        // it again.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onNotificationReceived(){
        int intInApp = 0;
        String inAppNotification = prefs.getString("in_app_notifications","");
        // The stored notifications are counted by splitting on a blank-line separator. For
        // example, "a\n \nb" gives 2. An empty string is not split, so it counts 0 instead of the
        // 1 that splitting would return.
        if(inAppNotification.length()>0) {
            intInApp = inAppNotification.split("\n \n").length;
        }
        if(drawerView != null) {
            // Replaces the drawer's notification row at its fixed position with a new item
            // carrying the fresh count.
            drawerView.removeView(PaymasterConstants.NOTIFICATION_ITEM_POSITION);
            drawerView.addView(PaymasterConstants.NOTIFICATION_ITEM_POSITION, new DrawerNotificationItem(this, 8, this, intInApp));
        }

    }
}
