/*
 * Lets the user pick a loan amount and a repayment tenure, then hands both to the personal-details
 * screen. onCreate wires the views, the drawer and two list adapters, then queues a background
 * fetch. The GroupedEntries result of that fetch arrives through EventBus; it replaces the amount
 * and tenure lists, pre-selects defaults and may show a first-time guide image. Each tap in either
 * list marks one entry as chosen and calls updateSummary, which computes the total and enables the
 * Next button once both choices exist. A local broadcast receiver, live from onCreate to
 * onDestroy, shows an in-app banner for pushed messages.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.adapter.AmountOptionAdapter;
import com.zenvinix.mobile.podibusiness.adapter.WeekOptionAdapter;
import com.zenvinix.mobile.podibusiness.api.InAppAmountsFetcher;
import com.zenvinix.mobile.podibusiness.custom.CustomFontButton;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.data.GroupedEntries;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.dialogs.ProfileImageDialog;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.model.Address;
import com.zenvinix.mobile.podibusiness.model.Category;
import com.zenvinix.mobile.podibusiness.model.Repayment;
import com.zenvinix.mobile.podibusiness.model.ValueHolder;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import inapp.notification.banner.NotificationHelper;

public class ApplyForInAppLoanActivity extends BaseActivity implements DrawerMenuFragment.DrawerMenuListener, BaseActivity.DrawerListener {
    /**
     * Both lists are replaced wholesale by the fetch result and handed to the adapters, so the
     * selection listeners flag entries on the same objects the adapters display.
     */
    ArrayList<Category> amounts = new ArrayList<>();
    ArrayList<Repayment> tenures = new ArrayList<>();
    private SwipeRefreshLayout swipeRefresh;
    private int lastPushType;
    private RecyclerView amountsRecycler;
    private RecyclerView tenuresRecycler;
    private WeekOptionAdapter tenureAdapter;
    private AmountOptionAdapter amountAdapter;
    private CustomFontTextView totalText, dateText;
    /**
     * Reset to the current time before every date calculation, so earlier additions never pile up.
     */
    private Calendar calendar = Calendar.getInstance();
    private double totalAmount = 0;
    private String paymentDate = "";
    /**
     * Both selections start null and are set either by a tap or by the defaults in the fetch
     * result.
     */
    private Repayment selectedTenure;
    private Category selectedAmount;
    private CustomFontButton nextButton;
    private PlaceHolderView placeHolderView;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerMenuFragment;
    private CustomFontTextView titleText;
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PUSH_TYPE reads as 0 when the extra is absent. The banner text depends on the
            // runtime type of the serialized payload, and a payload of any other type shows no
            // banner.
            int pushType = intent.getIntExtra(PaymasterConstants.PUSH_TYPE, 0);
            Bundle b = intent.getExtras();
            if (b != null && intent.getSerializableExtra("push_intent_data") != null) {
                if (intent.getSerializableExtra("push_intent_data") instanceof ValueHolder) {
                    ValueHolder message = (ValueHolder) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance().showNotification(amountsRecycler, ApplyForInAppLoanActivity.this, NotificationHelper.DEFAULT_TYPE, message.getValue(), NotificationHelper.DEFAULT_DURATION);
                    // The banner is anchored to the amounts list, and its view is recolored after
                    // showNotification builds it but before show displays it.
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.color_blue));
                    NotificationHelper.getInstance().show();
                } else if (intent.getSerializableExtra("push_intent_data") instanceof Address) {
                    Address message = (Address) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance().showNotification(amountsRecycler, ApplyForInAppLoanActivity.this, NotificationHelper.DEFAULT_TYPE, message.getStreet(), NotificationHelper.DEFAULT_DURATION);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.color_blue));
                    NotificationHelper.getInstance().show();
                }
            }
            if (pushType == 9) {
                lastPushType = 0;
            }
        }
    };

    private void updateSummary() {
        // Returns early until both an amount and a tenure are chosen, leaving the total text and
        // the Next button untouched.
        if (selectedAmount == null || selectedTenure == null)
            return;

        // Total repayable: principal plus principal times the tenure's interest rate
        totalAmount = selectedAmount.getWeight() + selectedAmount.getWeight() * (selectedTenure.getAmount());
        // Example: a weight of 10000 and a tenure amount of 0.05 give 10000 + 500 = 10500, shown
        // as the two labels followed by 10500.00. Locale.ENGLISH keeps a dot as the decimal
        // separator whatever the device language.
        String format = getResources().getString(R.string.total_amount) + " " + getResources().getString(R.string.lkr) + " %.2f";
        String amountText = String.format(Locale.ENGLISH, format, totalAmount);
        totalText.setText(amountText);

        if (selectedAmount != null && selectedTenure != null) {
            nextButton.setEnabled(true);
            nextButton.setBackground(getResources().getDrawable(R.drawable.round_button_blue));
        } else {
            nextButton.setEnabled(false);
            nextButton.setBackground(getResources().getDrawable(R.drawable.inactive_round_button_blue));
        }
    }

    /**
     * Progress is shown before the job is queued and is dismissed in the event handler. When
     * offline, the snackbar is the only feedback and nothing is retried here.
     */
    private void loadAmountsAndTenures() {
        if (isNetworkConnected()) {
            showProgress();
            requestManager.addJobInBackground(new InAppAmountsFetcher());
        } else {
            dismissProgress();
            showSnackbar(amountsRecycler, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Both branches push a back-stack entry, and with addToBackStack false that entry is unnamed.
     * A commit that throws, for example after the state has been saved, is only logged.
     */
    private void replaceFragment(Fragment fragment, int container, boolean addToBackStack, String backStackName) {
        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(container, fragment);
            if (addToBackStack) {
                ft.addToBackStack(backStackName);
            } else {
                ft.addToBackStack(null);
            }
            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes a count of weeks from today. Adding to WEEK_OF_MONTH moves the date by whole weeks, so
     * 4 gives the date 28 days ahead, written as year/month/day with slashes. The string is kept
     * in paymentDate for the Next intent as well as being displayed.
     */
    private void setPaymentDate(int weeks) {
        calendar = Calendar.getInstance();
        calendar.add(Calendar.WEEK_OF_MONTH, weeks);
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");

        try {
            Date startDate = calendar.getTime();
            paymentDate = dateFormat.format(startDate);
            String text = getResources().getString(R.string.payment_day) + " " + paymentDate;
            dateText.setText(text);
        } catch (Exception e) { }
    }

    /**
     * Both back paths finish the activity directly, so the drawer fragment's back-stack entry is
     * never popped first.
     */
    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onMenuClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * Only forwards to the base class; this screen handles no request codes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_for_in_app_loan);
        // Paired with the unregister in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver((notificationReceiver),
                new IntentFilter(PaymasterConstants.NOTIFICATED_RECIEVED));

        amountsRecycler = (RecyclerView) findViewById(R.id.rvAmounts);
        tenuresRecycler = (RecyclerView) findViewById(R.id.rvTerms);
        dateText = (CustomFontTextView) findViewById(R.id.tvDate);
        placeHolderView = (PlaceHolderView) findViewById(R.id.drawerView);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        titleText = (CustomFontTextView) findViewById(R.id.title_tv);
        nextButton = (CustomFontButton) findViewById(R.id.btnNext);
        totalText = (CustomFontTextView) findViewById(R.id.tvAmount);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);

        // The drawer menu fragment is placed into container_view before setupDrawer attaches the
        // drawer items to the PlaceHolderView.
        drawerMenuFragment = DrawerMenuFragment.newInstance(false, false);
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupDrawer(placeHolderView, drawerLayout);

        if (selectedAmount != null) {
            nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
            nextButton.setEnabled(true);
        }

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads both selections without null checks. It relies on updateSummary, which
                // enables the button only once both are set. AMOUNT is the amount's weight, TENURE
                // is the tenure's due-days count and INTEREST is the tenure's amount field.
                Intent intent = new Intent(ApplyForInAppLoanActivity.this, InAppLoanPersonalDetailsActivity.class);
                intent.putExtra("AMOUNT", selectedAmount.getWeight());
                intent.putExtra("DAY", paymentDate);
                intent.putExtra("TENURE", selectedTenure.getDueDays());
                intent.putExtra("INTEREST", selectedTenure.getAmount());
                startActivity(intent);
            }
        });

        amountsRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        tenuresRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // The adapters start empty and are filled when the fetch result arrives.
        amountAdapter = new AmountOptionAdapter(this, new ArrayList<Category>());
        tenureAdapter = new WeekOptionAdapter(this, new ArrayList<Repayment>());
        amountsRecycler.setAdapter(amountAdapter);
        tenuresRecycler.setAdapter(tenureAdapter);
        amountAdapter.setAmountSelectListener(new AmountOptionAdapter.AmountSelectListener() {
            @Override
            public void onAmountSelected(Category amount) {
                // Matches by id rather than by reference, so the tapped object does not have to be
                // the list's own. All other entries are cleared. If several entries share the id,
                // all of them are flagged and the last one becomes selectedAmount.
                for (int i = 0; i < amounts.size(); i++) {
                    if (amounts.get(i).getId() == amount.getId()) {
                        amounts.get(i).setSelected(true);
                        selectedAmount = amounts.get(i);
                    } else {
                        amounts.get(i).setSelected(false);
                    }
                }
                amountAdapter.notifyDataSetChanged();
                updateSummary();
            }
        });
        tenureAdapter.setWeekSelectListener(new WeekOptionAdapter.WeekSelectListener() {
            @Override
            public void onWeekSelected(Repayment week) {
                for (int i = 0; i < tenures.size(); i++) {
                    // Tenures are matched by installment number, and the paid flag marks the
                    // chosen row. selectedTenure is read after the loop, so the tapped week must
                    // match an entry in tenures.
                    if (tenures.get(i).getInstallmentNo() == week.getInstallmentNo()) {
                        tenures.get(i).setPaid(true);
                        selectedTenure = tenures.get(i);
                    } else {
                        tenures.get(i).setPaid(false);
                    }
                }
                tenureAdapter.notifyDataSetChanged();
                updateSummary();
                calendar = Calendar.getInstance();
                calendar.add(Calendar.WEEK_OF_MONTH, selectedTenure.getDueDays());
                setPaymentDate(selectedTenure.getDueDays());
            }
        });
        // Both selections are still null here, so this returns at once. The button keeps its
        // layout state until a selection exists.
        updateSummary();
        loadAmountsAndTenures();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        super.onDestroy();
    }

    @Subscribe
    public void onGetAmountAndTenuresWebJobCompletedEvent(final GroupedEntries result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                // The title carries the status. Any value other than SUCCESS, compared ignoring
                // case, leads to the generic error dialog.
                if (result.getTitle().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                    if (result.getGroups() != null) {
                        amounts = result.getGroups();
                        amountAdapter.setAmounts(amounts);
                        amountAdapter.notifyDataSetChanged();
                        // The default amount is the first entry with sort order 1. If no entry has
                        // it, selectedAmount keeps its earlier value.
                        for (int i = 0; i < amounts.size(); i++) {
                            if (amounts.get(i).getSortOrder() == 1) {
                                amounts.get(i).setSelected(true);
                                selectedAmount = amounts.get(i);
                                break;
                            }
                        }
                    }
                    if (result.getEntries() != null) {
                        tenures = result.getEntries();
                        tenureAdapter.setWeeks(tenures);
                        tenureAdapter.notifyDataSetChanged();
                        // The default tenure is the first entry whose status is 1, and it is
                        // flagged through the paid field.
                        for (int i = 0; i < tenures.size(); i++) {
                            if (tenures.get(i).getStatus() == 1) {
                                tenures.get(i).setPaid(true);
                                selectedTenure = tenures.get(i);
                                break;
                            }
                        }
                    }
                    // The payment date is set only when a tenure is selected, either a default
                    // from the response or an earlier pick.
                    if (selectedTenure != null)
                        setPaymentDate(selectedTenure.getDueDays());
                    // Runs after both defaults are chosen, so Next becomes active as soon as the
                    // response supplies both.
                    updateSummary();

                    // 16 = Sinhala, 17 = Tamil, anything else falls back to English
                    int languageCode = prefs.getInt("SELECTED_LANGUAGE", 15);
                    // With no stored language, the default of 15 falls to the English URL.
                    String guideImage = "";
                    if (languageCode == 16) {
                        guideImage = prefs.getString(PaymasterConstants.IN_APP_GUIDE_IMAGE_URL_SI, "");
                    } else if (languageCode == 17) {
                        guideImage = prefs.getString(PaymasterConstants.IN_APP_GUIDE_IMAGE_URL_TA, "");
                    } else {
                        guideImage = prefs.getString(PaymasterConstants.IN_APP_GUIDE_IMAGE_URL_EN, "");
                    }
                    // The guide dialog needs both the first-time flag, which defaults to false,
                    // and a non-empty image URL for the chosen language.
                    if (prefs.getBoolean(PaymasterConstants.FIRST_TIME_INAPP_LOAN, false)
                            && !guideImage.equalsIgnoreCase("")) {
                        FragmentManager fm = getSupportFragmentManager();
                        DialogFragment dialog = ProfileImageDialog.newInstance(guideImage);
                        dialog.setCancelable(true);
                        dialog.show(fm, "ApplyForNewLoanGuideDialogFragment");
                    }
                } else {
                    showErrorDialog(ApplyForInAppLoanActivity.this, "", getResources().getString(R.string.default_error_message), getResources().getString(R.string.ok), "", null, false);
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Paired with the unregister in onStop.
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onNotificationReceived() {
        String content = prefs.getString("in_app_notifications", "");
        int notificationCount = 0;
        // The length check is needed because splitting an empty string still yields one element,
        // which would count as one notification. Two messages joined by the blank-line separator
        // count as 2.
        if (content.length() > 0)
            notificationCount = content.split("\n \n").length;

        if (placeHolderView != null) {
            // The notification item is rebuilt at its fixed drawer position so that the new count
            // shows.
            placeHolderView.removeView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION);
            placeHolderView.addView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, notificationCount));
        }
    }

    @Override
    public void closeDrawer(boolean animate) {
    }
}
