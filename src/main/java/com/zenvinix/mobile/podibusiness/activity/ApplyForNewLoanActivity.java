/*
 * Lets the user pick a loan amount and term with two seek bars, shows the resulting monthly
 * instalment, and passes the choice on to LoanPersonalDetailsActivity. onCreate wires the screen.
 * The amount seek bar and the amount text field update each other, guarded by
 * isUpdatingProgrammatically so a write does not bounce back. Both seek bar listeners store
 * loanAmount or loanTerm and recompute the payment through calculateMonthlyPayment, which also
 * leaves its result in monthlyPayment. The apply button only proceeds when a verified email is
 * stored in preferences, and extras returned from the next screen are merged into this activity's
 * intent so they are forwarded on the next attempt.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.jaygoo.widget.OnRangeChangedListener;
import com.jaygoo.widget.RangeSeekBar;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.custom.CustomFontButton;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.custom.NoCopyPaseEditText;
import com.zenvinix.mobile.podibusiness.dialogs.ApplyForNewLoanGuideDialog;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class ApplyForNewLoanActivity extends BaseActivity implements DrawerMenuFragment.DrawerMenuListener, BaseActivity.DrawerListener {
    private static final String TAG = ApplyForNewLoanActivity.class.getSimpleName();

    private CustomFontTextView monthlyAmountText;
    private RangeSeekBar amountSeekBar, termSeekBar;
    private NoCopyPaseEditText loanAmountEditText, loanTermEditText;
    private CustomFontButton applyButton;
    /**
     * The current selection. loanAmount and loanTerm are written by the seek bar listeners and
     * monthlyPayment by calculateMonthlyPayment. All three are sent with the apply intent.
     */
    private double loanAmount, loanTerm, monthlyPayment;
    private DrawerMenuFragment drawerMenuFragment;
    private PlaceHolderView placeHolderView;
    private DrawerLayout drawerLayout;
    /**
     * Set while code itself writes to the amount seek bar or the text field, so the text watcher
     * and the seek bar listener skip writing back into each other.
     */
    private boolean isUpdatingProgrammatically = false;
    /**
     * Used as is by the amount listener. It is replaced by the LOAN_INTEREST_RATE preference each
     * time the term seek bar changes.
     */
    float interestRate = 0.1F; // Default interest rate as a decimal

    /**
     * Annuity formula that treats interestRate as the per-payment rate and loanTerm as the number
     * of payments. Example: 2500 at 0.1 over 3 gives 1.1^3 = 1.331, then 0.1 × 1.331 / 0.331 ≈
     * 0.4021, times 2500 ≈ 1005.29. A rate of 0 makes both numerator and denominator 0 (result
     * NaN), and a term of 0 divides a non-zero numerator by 0. The result is also stored in the
     * monthlyPayment field, which the apply button sends on.
     */
    private double calculateMonthlyPayment(double loanAmount, double interestRate, double loanTerm) {
        double monthlyInterestRate = interestRate;
        double numberOfPayments = loanTerm;
        monthlyPayment = loanAmount * (monthlyInterestRate * Math.pow(1 + monthlyInterestRate, numberOfPayments) / (Math.pow(1 + monthlyInterestRate, numberOfPayments) - 1));

        return monthlyPayment;
    }

    /**
     * Both branches add the transaction to the back stack; addToBackStack only decides whether it
     * is named with tag. Any exception from building or committing the transaction is printed and
     * swallowed.
     */
    private void replaceFragment(Fragment fragment, int contentFrameID, boolean addToBackStack, String tag) {
        try {
            androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(contentFrameID, fragment);
            if (addToBackStack)
                transaction.addToBackStack(tag);
            else
                transaction.addToBackStack(null);
            transaction.commit();

        } catch (Exception e) {
            e.printStackTrace();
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

        // The drawer slides in from the right edge.
        drawerLayout.openDrawer(Gravity.RIGHT);

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the one the apply button uses to start LoanPersonalDetailsActivity. On
        // RESULT_OK the returned extras are copied into this activity's own intent, which the
        // apply button forwards on its next launch.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                getIntent().putExtras(data.getExtras());
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_loans_apply_for_new_loan);
        applyButton = (CustomFontButton) findViewById(R.id.btnApplyForLoan);
        amountSeekBar = (RangeSeekBar) findViewById(R.id.seekBarAmount);
        termSeekBar = (RangeSeekBar) findViewById(R.id.seekBarTerm);
        loanAmountEditText = (NoCopyPaseEditText) findViewById(R.id.etLoanAmount);
        termSeekBar = (RangeSeekBar) findViewById(R.id.seekBarTerm);
        loanTermEditText = (NoCopyPaseEditText) findViewById(R.id.tvTerm);
        monthlyAmountText = (CustomFontTextView) findViewById(R.id.tvMonthlyLKR);
        placeHolderView = (PlaceHolderView) findViewById(R.id.drawerView);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        drawerMenuFragment = DrawerMenuFragment.newInstance(false, false);

        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupDrawer(placeHolderView, drawerLayout);
        hideKeyboardFor(this);


        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    JSONObject carousel_object = new JSONObject();
                    carousel_object.put("screen", "ApplyForNewLoanActivity");
                    carousel_object.put("amount", loanAmount);
                    carousel_object.put("term", loanTerm);

                } catch (Exception e) {

                }
                // There are three outcomes. A non-empty stored email flagged as verified proceeds.
                // A non-empty email that is not the literal text "null" but is unverified asks for
                // verification. Anything else, an empty email or the text "null", asks the user to
                // add an email.
                if (prefs.getString(PaymasterConstants.USER_EMAIL, "").length() > 0 && prefs.getBoolean(PaymasterConstants.USER_EMAIL_VERIFIED, false)) {

                    // Existing intent extras are copied first, so the loan values put afterwards
                    // override any keys with the same names.
                    Intent intent = new Intent(ApplyForNewLoanActivity.this, LoanPersonalDetailsActivity.class);
                    if (getIntent().getExtras() != null) {
                        intent.putExtras(getIntent().getExtras());
                    }

                    intent.putExtra("LOAN_AMOUNT", loanAmount);
                    intent.putExtra("LOAN_MONTHLY_AMOUNT", monthlyPayment);
                    intent.putExtra("LOAN_TERM", loanTerm);
                    // Request code 1 ties the returned result to onActivityResult.
                    startActivityForResult(intent, 1);

                } else if (prefs.getString(PaymasterConstants.USER_EMAIL, "").length() > 0 && !prefs.getString(PaymasterConstants.USER_EMAIL, "").equalsIgnoreCase("null")) {
                    showWarningDialog(ApplyForNewLoanActivity.this, "Verified Email Required", "Please verify your email address to apply for a loan. (Goto Menu -> Profile -> Email)", getResources().getString(R.string.ok), "", false, null);
                } else {
                    showWarningDialog(ApplyForNewLoanActivity.this, "Verified Email Required", "Please add your email address and verify to apply for a loan. (Goto Menu -> Profile -> Email)", getResources().getString(R.string.ok), "", false, null);
                }


            }
        });


        // Limits are read as ints from preferences. Only non-positive values fall back to the
        // defaults: 2500 to 5000 for the amount and 3 to 12 months for the term.
        float min_value = prefs.getInt(PaymasterConstants.LOAN_MIN, 2500);
        float max_value = prefs.getInt(PaymasterConstants.LOAN_MAX, 5000);

        if (min_value <= 0) {
            min_value = 2500;
        }
        if (max_value <= 0) {
            max_value = 5000;
        }

        float term_min_value = prefs.getInt(PaymasterConstants.TERM_MIN, 3);
        float term_max_value = prefs.getInt(PaymasterConstants.TERM_MAX, 12);

        if (term_min_value <= 0) {
            term_min_value = 3;
        }
        if (term_max_value <= 0) {
            term_max_value = 12;
        }


        // Final copies so the text watcher below can range-check typed amounts.
        final float minAmount = min_value;
        final float maxAmount = max_value;
        amountSeekBar.setSeekBarMode(1);
        amountSeekBar.setRange(min_value, max_value);
        termSeekBar.setRange(term_min_value, term_max_value);

        termSeekBar.setOnRangeChangedListener(new OnRangeChangedListener() {
            @Override
            public void onStartTrackingTouch(RangeSeekBar richSeekBar, boolean isLeft) {
            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar richSeekBar, boolean isLeft) {
            }

            @Override
            public void onRangeChanged(RangeSeekBar richSeekBar, float leftValue, float rightValue, boolean isFromUser) {
                // The rate is re-read on every term change, so the amount listener uses the
                // default 0.1 until this has run once.
                interestRate = prefs.getFloat(PaymasterConstants.LOAN_INTEREST_RATE, 0.1F); // Interest rate as a decimal
                loanTermEditText.setText(String.format(getString(R.string.months), "" + (int) leftValue));
                // Truncates to whole months; for example, 6.8 becomes 6.
                loanTerm = (int) leftValue;
                monthlyAmountText.setText(getString(R.string.monthly_amount) + ": " + String.format("LKR %.2f", calculateMonthlyPayment(loanAmount, interestRate, loanTerm)));

            }

        });

        loanAmountEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // The flag is set when the seek bar listener writes the rounded amount back.
                // Returning here stops the watcher and the listener from looping.
                if (isUpdatingProgrammatically) {
                    // If we're programmatically updating the text, return early
                    return;
                }

                if (loanAmountEditText.getText() != null) {
                    int number = 0;
                    try {
                        // Empty or non-numeric text leaves number at 0. That is below the minimum,
                        // which is always positive after the fallbacks above, so the seek bar is
                        // reset.
                        number = Integer.parseInt(loanAmountEditText.getText().toString());
                    } catch (NumberFormatException n) {
                        System.out.println("Could not parse " + n);
                    }

                    // The accepted typed range is the amount limits read from preferences above.
                    if (number >= minAmount && number <= maxAmount) {
                        amountSeekBar.setProgress(number);
                    } else {
                        // Reset the seek bar without writing back into the text field
                        isUpdatingProgrammatically = true;
                        // Out-of-range input moves the seek bar to the minimum. The flag makes the
                        // seek bar listener skip rewriting the text, so the user's typing stays in
                        // the field.
                        amountSeekBar.setProgress(minAmount);
                        isUpdatingProgrammatically = false;
                    }
                }

            }
        });
        amountSeekBar.setOnRangeChangedListener(new OnRangeChangedListener() {
            @Override
            public void onStartTrackingTouch(RangeSeekBar richSeekBar, boolean isLeft) {
            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar richSeekBar, boolean isLeft) {
            }

            @Override
            public void onRangeChanged(RangeSeekBar richSeekBar, float leftValue, float rightValue, boolean isFromUser) {


                // Amounts snap up to the next 500; for example, 2600 becomes 3000 and 3000 stays
                // 3000.
                loanAmount = roundUpToMultiple((int) leftValue, 500);

                monthlyAmountText.setText(getString(R.string.monthly_amount) + ": " + String.format("LKR %.2f", calculateMonthlyPayment(loanAmount, interestRate, loanTerm)));
                // Only a change not triggered by the watcher's reset writes the rounded amount
                // back. The flag is held during setText so the watcher ignores that write.
                if (isUpdatingProgrammatically) {

                } else {
                    isUpdatingProgrammatically = true;
                    loanAmountEditText.setText(String.format("%.0f", loanAmount));
                    isUpdatingProgrammatically = false;
                }

            }
        });
        // Listeners are attached before the starting positions are set. The label is then computed
        // once more from whatever loanAmount and loanTerm hold afterwards.
        amountSeekBar.setProgress(min_value);
        termSeekBar.setProgress(term_min_value);
        monthlyAmountText.setText(getString(R.string.monthly_amount) + ": " + String.format("LKR %.2f", calculateMonthlyPayment(loanAmount, interestRate, loanTerm)));

        // The guide dialog opens on every creation while the FIRST_TIME_LOAN preference reads
        // true, and it can be cancelled.
        if (prefs.getBoolean(PaymasterConstants.FIRST_TIME_LOAN, false)) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            DialogFragment newFragment = ApplyForNewLoanGuideDialog.newInstance(PaymasterConstants.LOAN_PERSONAL_DATA_NIC_INFO);
            newFragment.setCancelable(true);
            newFragment.show(fragmentManager, "ApplyForNewLoanGuideDialogFragment");
        }

    }

    /**
     * Integer rounding up to the next multiple. Example: value 2600 with multiple 500 gives 2600 %
     * 500 = 100, so the result is (5 + 1) × 500 = 3000. Exact multiples are returned unchanged.
     */
    private int roundUpToMultiple(int value, int multiple) {
        if (value % multiple != 0) {
            // Not an exact multiple: round up to the next multiple
            return (value / multiple + 1) * multiple;
        }
        return value;
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            // Any Throwable from registering is ignored, so onStart does not fail here. onStop
            // does the matching unregister.
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
            // registration may fail; ignore
        }
    }

    @Override
    public void onStop() {
        super.onStop();


        EventBus.getDefault().unregister(this);

    }


    @Override
    public void onNotificationReceived() {
        // Counts stored notifications split on a newline, space, newline separator; for example,
        // "a\n \nb" gives 2. An empty string gives 0.
        int cartItemCount = 0;
        String savedSet = prefs.getString("in_app_notifications", "");

        if (savedSet.length() > 0) {
            String[] keywordArray = savedSet.split("\n \n");
            cartItemCount = keywordArray.length;
        }

        if (placeHolderView != null) {

            // The drawer item at NOTIFICATION_ITEM_POSITION is removed and re-added with the fresh
            // count rather than updated in place.
            placeHolderView.removeView(PaymasterConstants.NOTIFICATION_ITEM_POSITION);
            placeHolderView.addView(PaymasterConstants.NOTIFICATION_ITEM_POSITION, new DrawerNotificationItem(ApplyForNewLoanActivity.this, 8, this, cartItemCount));
        }
    }

}
