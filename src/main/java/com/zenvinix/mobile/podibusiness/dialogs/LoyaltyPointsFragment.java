/*
 * Shows the user's loyalty points balance and lets a press on the balance show it as currency.
 * onViewCreated hides the number and calls loadBalance, which queues a WalletBalanceFetcher job on
 * the inherited appComponent. The result arrives as a LoyaltyPointsBalanceEvent on the main thread
 * through EventBus, which the fragment is registered with from onStart to onStop. A successful
 * event fills pointsText, stores the balance in preferences and sets balancePoints, which the
 * touch handler then uses.
 */
package com.zenvinix.mobile.podibusiness.dialogs;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.activity.SplashActivity;
import com.zenvinix.mobile.podibusiness.api.WalletBalanceFetcher;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.data.LoyaltyPointsBalanceEvent;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import java.text.DecimalFormat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoyaltyPointsFragment extends BaseFragment
{
    private AppCompatImageView addPointsButton;
    private LinearLayout pointsAmountLayout;
    private CustomFontTextView pointsText, ptsLkrText;
    private boolean hideAddButton, hideBuyButton;
    /**
     * Stays 0 until a successful balance event, so the touch toggle does nothing before then.
     */
    private double balancePoints;

    /**
     * Ranges are upper-inclusive: 2000 gives the first string and 2000.5 the second. 0, negatives
     * and anything above 10000 all fall to the last branch. The result must be a string
     * Color.parseColor accepts.
     */
    private String percentageBackgroundColor(float availablePoints) {
        String percentageBackground = "";
        if (availablePoints > 0 && availablePoints <= 2000) {
            percentageBackground = "#b62818";
        } else if (availablePoints > 2000 && availablePoints <= 6000) {
            percentageBackground = "#f89101";
        } else if (availablePoints > 6000 && availablePoints <= 10000) {
            percentageBackground = "#2bbabf";
        } else {
            percentageBackground = "#e23eae";
        }
        return percentageBackground;
    }

    /**
     * hide hides the add-points button and hide2 hides the buy button. The keys must match the
     * ones read back in onCreate.
     */
    public static LoyaltyPointsFragment newInstance(boolean hide, boolean hide2) {
        LoyaltyPointsFragment loyaltyPointsFragment = new LoyaltyPointsFragment();
        Bundle args = new Bundle();
        args.putBoolean("hide",hide);
        args.putBoolean("hide_btn_2",hide2);
        loyaltyPointsFragment.setArguments(args);
        return loyaltyPointsFragment;
    }

    /**
     * isRefresh suppresses the progress dialog so a refresh can load quietly. Without a network
     * the job is not queued and a snackbar is shown on the points layout instead.
     */
    public void loadBalance(boolean isRefresh) {
        // An earlier progress dialog is closed first, so repeated calls don't leave one open.
        dismissProgressDialog();
        if (isNetworkAvailable()) {
            WalletBalanceFetcher job = new WalletBalanceFetcher();
            appComponent.addJobInBackground(job);
            if (!isRefresh)
                showProgressDialog();
        } else {
            showSnackbar(pointsAmountLayout, getString(R.string.no_internet_connetion));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            hideAddButton = getArguments().getBoolean("hide");
            hideBuyButton = getArguments().getBoolean("hide_btn_2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_challenges_points, container, false);
    }

    /**
     * Runs on the main thread because it changes views. Every outcome except an unparsable balance
     * closes the progress dialog. On success without balance details the dialog is closed and only
     * the animation is cleared.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoyaltyPointsBalanceWebJobCompletedEvent(LoyaltyPointsBalanceEvent e) {
        if (e.getName() != null) {
            if (e.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                dismissProgressDialog();
                if (e.getBalanceDetails() != null) {
                    try {
                        // The "#" pattern drops the fraction with DecimalFormat's default
                        // half-even rounding, so "1234.7" shows as "1235".
                        DecimalFormat decimalFormat = new DecimalFormat("#");
                        pointsText.setText(decimalFormat.format(Double.parseDouble(e.getBalanceDetails().getBalance())));
                        int color = Color.parseColor(percentageBackgroundColor(Float.parseFloat(e.getBalanceDetails().getBalance())));
                        double currentPoints = Double.parseDouble(preferences.getString("wallet_balance", "0"));
                        double balance = Double.parseDouble(e.getBalanceDetails().getBalance());
                        // The balance is stored as a double's string form, so 1234 becomes
                        // "1234.0" under "wallet_balance".
                        preferencesEditor.putString("wallet_balance", balance + "");
                        preferencesEditor.commit();
                        balancePoints = Double.parseDouble(e.getBalanceDetails().getBalance());
                        double addedPoints = Double.parseDouble(preferences.getString("reload_amount_in_points", "0"));
                        // The pending reload amount is removed once a balance has been read.
                        preferencesEditor.remove("reload_amount_in_points");
                        preferencesEditor.commit();
                        // Made visible last, so a parse failure leaves the text hidden as onViewCreated set
                        // it.
                        pointsText.setVisibility(View.VISIBLE);
                    } catch (NumberFormatException ex) {
                        pointsText.clearAnimation();
                        ex.printStackTrace();
                    }
                } else {
                    pointsText.clearAnimation();
                }
            } else if (e.getName().equalsIgnoreCase(PaymasterConstants.INVALID_TOKEN)) {
                pointsText.clearAnimation();
                dismissProgressDialog();
                // An invalid token sends the user back to SplashActivity and finishes the host
                // activity.
                startActivity(new Intent(getActivity(), SplashActivity.class));
                getActivity().finish();
            } else if (e.getName() != null && e.getName().equalsIgnoreCase(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                pointsText.clearAnimation();
                dismissProgressDialog();
                // A temporarily unavailable service goes to the maintenance screen through the
                // inherited redirectToMaintenance.
                redirectToMaintenance();

            } else {
                // Any other event name only stops the animation and closes the progress dialog.
                pointsText.clearAnimation();
                dismissProgressDialog();
            }
        } else {
            pointsText.clearAnimation();
            dismissProgressDialog();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // This call is paired with the EventBus call in onStop. Any Throwable from it is ignored.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
            // ignored
        }
    }

    @Override
    public void onStop() {
        // Events that arrive while the fragment is stopped are not delivered, so a balance that
        // comes back then is not shown.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        addPointsButton = (AppCompatImageView) v.findViewById(R.id.add_points_btn);
        pointsAmountLayout = (LinearLayout) v.findViewById(R.id.points_amount_ll);
        pointsText = (CustomFontTextView) v.findViewById(R.id.pointsTv);
        ptsLkrText = (CustomFontTextView) v.findViewById(R.id.pts_lkr_tv);
        RelativeLayout buyPoints = (RelativeLayout) v.findViewById(R.id.buyPoints);
        buyPoints.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // no action
            }
        });

        if (hideAddButton) {
            addPointsButton.setVisibility(View.GONE);
        }
        if (hideBuyButton) {
            buyPoints.setVisibility(View.GONE);
        }
        // Kept hidden until a successful event sets the text and makes it visible.
        pointsText.setVisibility(View.GONE);
        // The first load always shows the progress dialog.
        loadBalance(false);

        pointsAmountLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only ACTION_DOWN and ACTION_UP change the text; other actions and a zero balance
                // leave it as is.
                if (balancePoints > 0) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        // Points are shown as currency by dividing by 100 with up to two decimals,
                        // so 12345 points show as "123.45 LKR" and 12300 as "123".
                        double displayCurrency = balancePoints / 100;
                        DecimalFormat decimalFormat = new DecimalFormat("#.##");
                        pointsText.setText(decimalFormat.format(displayCurrency));
                        ptsLkrText.setText(" LKR");
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        DecimalFormat decimalFormat = new DecimalFormat("#");
                        pointsText.setText(decimalFormat.format(balancePoints));
                        ptsLkrText.setText("");
                    }
                }
                // Returning true consumes every touch on the layout, even while the balance is
                // zero.
                return true;
            }
        });
    }
}
