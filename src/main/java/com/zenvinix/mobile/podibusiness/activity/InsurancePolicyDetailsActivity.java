package com.zenvinix.mobile.podibusiness.activity;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mastercard.gateway.android.sdk.Gateway;
import com.mastercard.gateway.android.sdk.Gateway3DSecureCallback;
import com.mastercard.gateway.android.sdk.GatewayMap;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.adapter.ScopeAdapter;
import com.zenvinix.mobile.podibusiness.api.InsurancePayRequest;
import com.zenvinix.mobile.podibusiness.api.MpgSessionRequest;
import com.zenvinix.mobile.podibusiness.api.PaymentChallengeTask;
import com.zenvinix.mobile.podibusiness.api.SessionUpdateJob;
import com.zenvinix.mobile.podibusiness.api.ThreeDsCheckTask;
import com.zenvinix.mobile.podibusiness.custom.CustomFontButton;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.data.CreatePaymentGatewaySessionEvent;
import com.zenvinix.mobile.podibusiness.data.DetailedItem;
import com.zenvinix.mobile.podibusiness.data.GatewayItemHolder;
import com.zenvinix.mobile.podibusiness.data.TokenName;
import com.zenvinix.mobile.podibusiness.data.VerifyTransactionEvent;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.dialogs.EnterPasswordDialogFragment;
import com.zenvinix.mobile.podibusiness.dialogs.PaymentMethodsFragment;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.interfaces.SecondaryActionListener;
import com.zenvinix.mobile.podibusiness.model.AccountSettings;
import com.zenvinix.mobile.podibusiness.model.KeyValuePair;
import com.zenvinix.mobile.podibusiness.model.PageRequest;
import com.zenvinix.mobile.podibusiness.model.PaymentOptions;
import com.zenvinix.mobile.podibusiness.model.Reference;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Serves as its own listener for the drawer menu, date picker, payment-method sheet, password
 * dialog and 3-D Secure gateway callbacks, so each of those components reports back by calling a
 * method of this activity.
 */
public class InsurancePolicyDetailsActivity extends BaseActivity implements
        DrawerMenuFragment.DrawerMenuListener,
        BaseActivity.DrawerListener, DatePickerDialog.OnDateSetListener,
        PaymentMethodsFragment.EnterPasswordListener,
        Gateway3DSecureCallback,
        EnterPasswordDialogFragment.PasswordDialogListener {

    /**
     * Also written as the "screen" value in every JSON payload that the result handlers build.
     */
    private static final String TAG = InsurancePolicyDetailsActivity.class.getSimpleName();
    private DrawerLayout drawerLayout;
    private PlaceHolderView drawerPlaceHolder;
    private DrawerMenuFragment drawerFragment;
    /**
     * Each layout is a tap target that opens InsuranceUpdateTextActivity, or the date picker for
     * date of birth; the edited value comes back through onActivityResult.
     */
    private LinearLayout nameLayout, addressLayout, occupationLayout, dobLayout,
            nicLayout;
    private ScopeAdapter scopeAdapter;
    private RecyclerView scopeRecycler;
    private PaymentMethodsFragment paymentMethodsFragment;
    private CustomFontTextView nameText, addressText, occupationText, amountText,
            dobText, nicText, policyTitleText, scopeText, termsText, platformFeeText;
    private LinearLayout termsLayout;
    private CustomFontButton submitButton;
    /**
     * Amounts stay as strings and are parsed with Double.parseDouble whenever a total is needed or
     * the button is checked. The "0" defaults let that parsing succeed before prefs are read and
     * keep submit disabled, because the premium must be above zero.
     */
    private String dateOfBirth = "", premiumAmount = "0",
            commissionAmount = "0", totalAmount = "0";
    private AccountSettings selectedAccount;
    private Dialog warningDialog;
    private CountDownTimer countDownTimer;

    /**
     * Holds one entry per term checkbox, matched to its checkbox by index. Submit can be enabled
     * only when every entry is checked; when the list is empty, the all-checked test passes on its
     * own.
     */
    private ArrayList<TermState> termStates = new ArrayList<>();
    /**
     * Starts empty and is replaced three ways: initiatePayment sets a fresh generated id,
     * restoreSession copies in its first argument, and on3DSecureComplete copies in the gateway's
     * 3DSecureId. submitPaymentRequest sends whatever value it holds at that moment.
     */
    private String threeDsId = "";
    /**
     * Set from a successful gateway-session event, passed to the 3-D Secure check, and parked in
     * prefs before the authentication page.
     */
    private String sessionId;
    /**
     * initiatePayment sets this and transactionId to the part of a random UUID before its first
     * hyphen, which is 8 hexadecimal characters.
     */
    private String orderId;
    private String transactionId;
    /**
     * Sent with the 3-D Secure check. restoreSession overwrites it from prefs when the key is stored.
     */
    private String currency = "LKR";

    /**
     * The four address parts come back separately from the address editor, are joined for display,
     * and are sent one by one in the payment request. password stays empty unless the in-app
     * password dialog supplies one.
     */
    private String addressStreet = "", addressArea = "", addressCity = "",
            addressCountry = "", password = "";

    /**
     * Order matters here: the views are looked up first, then the scope list and term checkboxes
     * are built from prefs, then the listeners are attached, the title is applied, the button
     * state is evaluated, and only after that is the drawer set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insurance_policy_details);

        platformFeeText = (CustomFontTextView) findViewById(R.id.tvIncludesPlatformFee);
        termsLayout = (LinearLayout) findViewById(R.id.llTermsAndConditions);
        submitButton = (CustomFontButton) findViewById(R.id.btnSubmit);
        dobLayout = (LinearLayout) findViewById(R.id.llDOB);
        nameLayout = (LinearLayout) findViewById(R.id.llName);
        addressLayout = (LinearLayout) findViewById(R.id.llAddress);
        occupationLayout = (LinearLayout) findViewById(R.id.llOccupation);
        nicLayout = (LinearLayout) findViewById(R.id.llNIC);
        nameText = (CustomFontTextView) findViewById(R.id.etName);
        occupationText = (CustomFontTextView) findViewById(R.id.etOccupation);
        addressText = (CustomFontTextView) findViewById(R.id.etAddress);
        dobText = (CustomFontTextView) findViewById(R.id.etDOB);
        nicText = (CustomFontTextView) findViewById(R.id.etNIC);
        amountText = (CustomFontTextView) findViewById(R.id.tvAmount);
        policyTitleText = (CustomFontTextView) findViewById(R.id.tvPolicyTitle);
        scopeRecycler = findViewById(R.id.rvScope);
        scopeText = (CustomFontTextView) findViewById(R.id.tvScope);
        termsText = (CustomFontTextView) findViewById(R.id.tvTermsAndConditions);

        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, 1,
                GridLayoutManager.VERTICAL, false);
        scopeRecycler.setLayoutManager(layoutManager);
        scopeAdapter = new ScopeAdapter(this, new ArrayList<Reference>());
        scopeRecycler.setAdapter(scopeAdapter);

        scopeAdapter.setListener(new ScopeAdapter.OnScopeClickListener() {
            @Override
            public void onScopeClick(Reference item) {

            }
        });

        // Scope and terms are single strings in prefs. A missing key falls back to the literal
        // "empty", which then shows as one scope item or one term.
        String scope = prefs.getString(PaymasterConstants.INSURANCE_PA_SCOPE, "empty");
        // The Java literal inserts two backslash characters between the age line and the stored
        // terms, while the split below breaks on one backslash. The pair therefore produces an
        // empty piece, which the loop skips. For example, "A" + two backslashes + "B" splits into
        // "A", "", "B".
        String terms = getResources().getString(R.string.between_age) + "\\\\"
                + prefs.getString(PaymasterConstants.INSURANCE_PA_TERMS,
                "empty");
        scopeText.setText("");
        termsText.setText("");

        // The regex "\\\\" matches a single backslash character. String.split also drops trailing
        // empty pieces, so a trailing separator adds no item.
        List<String> scopeNames = Arrays.asList(scope.split("\\\\"));
        ArrayList<Reference> scopes  = new ArrayList<>();
        for (int i = 0; i < scopeNames.size(); i++) {
            // Empty pieces between adjacent separators are skipped, so they never become blank
            // scope rows.
            if (!scopeNames.get(i).equalsIgnoreCase("")) {
                scopes.add(new Reference(scopeNames.get(i)));
            }
        }

        // appendItems only adds to the adapter's list, so the explicit notifyDataSetChanged is
        // what redraws the recycler.
        scopeAdapter.appendItems(scopes);
        scopeAdapter.notifyDataSetChanged();

        // Both values must be numeric strings, because the submit button, initiatePayment and
        // updateSubmitButton pass them to Double.parseDouble. A non-numeric value makes those
        // calls throw NumberFormatException.
        commissionAmount = prefs.getString(PaymasterConstants.INSURANCE_COMMISSION_PA, "0");
        premiumAmount = prefs.getString(PaymasterConstants.INSURANCE_PREMIUIM_PA, "0");

        // The label shows the premium alone; the commission is added only when the payable total
        // is computed at submit time.
        amountText.setText(getResources().getString(R.string.insurance_amount)
                + ": " + getResources().getString(R.string.lkr)
                + " " + premiumAmount);

        String platformFee = prefs.getString(PaymasterConstants.INSURANCE_PA_PLATFORM_FEE, "0");
        String policyFee = prefs.getString(PaymasterConstants.INSURANCE_PA_POLICY_FEE, "0");
        // Locale.ENGLISH keeps the formatted fee text independent of the device locale.
        String plfStr = String.format(Locale.ENGLISH, getResources().getString(R.string.includes_platform_fee), platformFee);
        String pfStr = String.format(Locale.ENGLISH, getResources().getString(R.string.includes_platform_fee_amount), policyFee);
        // The label puts the policy fee first, then the platform fee, joined by " + ".
        platformFeeText.setText(pfStr + " + " + plfStr);


        // These pieces use the same split as the scope list, including the empty piece created
        // after the age line.
        List<String> termNames = Arrays.asList(terms.split("\\\\"));

        for (int i = 0; i < termNames.size(); i++) {
            if (!termNames.get(i).equalsIgnoreCase("")) {
                // The index is the piece's position in the split list, counting skipped empty
                // pieces. With pieces "A", "", "B", the terms get indexes 0 and 2, and those
                // values become the checkbox tags and TermState indexes.
                TermItem termItem = new TermItem(i, false, termNames.get(i));
                termItems.add(termItem);
            }
        }

        // Checkboxes are built only on API 21 and above, where CheckBox.setButtonTintList exists.
        // Below that, termStates stays empty and the terms condition in updateSubmitButton is met
        // without any checkbox.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            buildTermCheckboxes();
        }

        // Each editor launch uses its own request code: 2 for NIC, 1 for name, 3 for address and
        // 18 for occupation. onActivityResult tells the returned values apart by these codes, and
        // the same number is also sent as the "REQUEST_CODE" extra.
        nicLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent successIntent = new Intent(InsurancePolicyDetailsActivity.this, InsuranceUpdateTextActivity.class);
                successIntent.putExtra("VALUE", nicText.getText().toString());
                successIntent.putExtra("REQUEST_CODE", 2);
                startActivityForResult(successIntent, 2);
            }
        });
        nameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent successIntent = new Intent(InsurancePolicyDetailsActivity.this, InsuranceUpdateTextActivity.class);
                successIntent.putExtra("VALUE", nameText.getText().toString());
                successIntent.putExtra("REQUEST_CODE", 1);
                startActivityForResult(successIntent, 1);
            }
        });
        // The address is edited as four parts, sent as VALUE1 to VALUE4, and read back under the
        // same keys. Only the joined text is shown on screen.
        addressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent successIntent = new Intent(InsurancePolicyDetailsActivity.this, InsuranceUpdateTextActivity.class);
                successIntent.putExtra("VALUE1", addressStreet);
                successIntent.putExtra("VALUE2", addressArea);
                successIntent.putExtra("VALUE3", addressCity);
                successIntent.putExtra("VALUE4", addressCountry);
                successIntent.putExtra("REQUEST_CODE", 3);
                startActivityForResult(successIntent, 3);
            }
        });
        occupationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent successIntent = new Intent(InsurancePolicyDetailsActivity.this, InsuranceUpdateTextActivity.class);
                successIntent.putExtra("VALUE", occupationText.getText().toString());
                successIntent.putExtra("REQUEST_CODE", 18);
                startActivityForResult(successIntent, 18);
            }
        });
        // The picker opens at today's date and shows the year list first; the chosen date comes
        // back through onDateSet.
        dobLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar now = Calendar.getInstance();

                DatePickerDialog dpd = DatePickerDialog.newInstance(
                        InsurancePolicyDetailsActivity.this,
                        now.get(Calendar.YEAR),
                        now.get(Calendar.MONTH),
                        now.get(Calendar.DAY_OF_MONTH)
                );

                dpd.setLocale(Locale.ENGLISH);
                dpd.setCancelText("Cancel");
                dpd.setAccentColor(getResources().getColor(R.color.color_blue));
                dpd.showYearPickerFirst(true);
                dpd.show(getSupportFragmentManager(), "Datepickerdialog");
            }
        });

        // The policy title is the filter string of the PageRequest passed as the "DATA" extra.
        // Without that extra, the title view keeps its layout text.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().getSerializable("DATA") != null) {
                PageRequest pageRequest = (PageRequest) getIntent().getExtras().getSerializable("DATA");
                String policyTitle = pageRequest.getFilter();
                policyTitleText.setText(policyTitle);
            }
        }

        // Evaluated once here, after the term checkboxes and the premium from prefs are in place.
        // Later changes re-run it from the checkbox listener, onDateSet and onActivityResult.
        updateSubmitButton();

        drawerPlaceHolder = (PlaceHolderView) findViewById(R.id.drawerView);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        // replaceFragment always adds this transaction to the back stack, but onBackPressed
        // finishes the activity, so the back key never pops it.
        drawerFragment = DrawerMenuFragment.newInstance(false, false);
        replaceFragment(drawerFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupDrawer(drawerPlaceHolder, drawerLayout);
        hideKeyboardFor(this);

        // The total is premium plus commission, turned into a string through double concatenation.
        // For example, "1500" and "50" give 1550.0, sent as "1550.0". The fixed "-8" action and
        // product type, the "0000" number, the zero discount and the empty PaymentOptions are what
        // the sheet receives for this screen.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String cardDetails = prefs.getString(PaymasterConstants.USER_CARD_DETAILS, null);
                double total = Double.parseDouble(premiumAmount) + Double.parseDouble(commissionAmount);
                totalAmount = total + "";
                showPaymentMethods(totalAmount, cardDetails, "-8","-8", "0000", 0.0, new PaymentOptions());
            }
        });
    }

    /**
     * Requires selectedAccount to be set, which onPasswordEntered does just before the call.
     * Security option 1 shows the in-app password dialog, whose onPasswordSubmitted stores the
     * password and calls submitPayment. Otherwise, if SHOULD_AUTHENTICATE_USER (default true) is
     * set and the lock screen is secure, the device credential screen opens and a RESULT_OK in
     * onActivityResult calls submitPayment. In every other case submitPayment runs at once.
     */
    private void startAuthentication() {
        boolean canAuthenticate = false;
        boolean keyguardSecure = false;

        final boolean isUserSecureDefault = prefs.getBoolean(PaymasterConstants.SHOULD_AUTHENTICATE_USER, true);
        int isUserSecure = prefs.getInt(PaymasterConstants.USER_SECURITY_OPTION, 0);

        if (isUserSecure == 1) {
            FragmentManager fm = getSupportFragmentManager();
            EnterPasswordDialogFragment dialogFragment = EnterPasswordDialogFragment.newInstance("", "", false);
            dialogFragment.show(fm, "enter_acount_password_dialog_fragment");
        } else {
            // KeyguardManager.isKeyguardSecure is only consulted on API 21 and above. On older
            // devices canAuthenticate stays false, so the payment goes ahead without a credential
            // prompt.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

                keyguardSecure = keyguardManager.isKeyguardSecure();
                if (keyguardSecure) {
                    canAuthenticate = true;
                }
            }

            if (isUserSecureDefault && canAuthenticate) {
                // The card title and loyalty flag are committed to prefs before this activity is
                // left for the credential screen.
                prefsEditor.putString(PaymasterConstants.SELECTED_CARD_ID, selectedAccount.getTitle());
                prefsEditor.putBoolean(PaymasterConstants.IS_LOYALTY, selectedAccount.isRequired());
                prefsEditor.commit();
                KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                Intent authIntent = keyguardManager.createConfirmDeviceCredentialIntent(getString(R.string.password_confirmation),
                        getString(R.string.password_pin_confirmation));
                // The result returns to onActivityResult under DEVICE_CREDENTIAL_REQUEST_CODE,
                // where only RESULT_OK leads to submitPayment.
                startActivityForResult(authIntent, PaymasterConstants.DEVICE_CREDENTIAL_REQUEST_CODE);
            } else {
                submitPayment();
            }
        }
    }

    /**
     * The timer exists only after showWarningDialog has run once, so the null check covers the
     * button and dismiss paths that can run before that.
     */
    private void cancelCountDown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Queues the payment challenge with the premium and the selected account's title, then shows
     * progress. Progress stays up until one of the event handlers dismisses it. When offline,
     * nothing is queued and a snackbar is shown instead.
     */
    private void submitPayment() {
        if (isNetworkConnected()) {
            requestManager.addJobInBackground(new PaymentChallengeTask(
                    premiumAmount,
                    selectedAccount.getTitle()
            ));
            showProgress();
        } else {
            showSnackbar(amountText, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Starts the card-gateway path by requesting a session for the selected account's code. The
     * session result arrives in onCreatePaymentGatewaySessionWebJobCompletedEvent.
     */
    private void challengePayment() {
        if (isNetworkConnected()) {
            requestManager.addJobInBackground(new MpgSessionRequest(selectedAccount.getCode()));
            showProgress();
        } else {
            showSnackbar(amountText, getString(R.string.no_internet_connetion));
        }
    }


    /**
     * Submit is enabled only when all of these hold: every TermState is checked, the premium
     * parses to more than zero, and name, address, date of birth and occupation are non-empty. NIC
     * is not part of the check. For example, with premium "0" the button stays disabled even when
     * every field is filled.
     */
    private void updateSubmitButton() {
        boolean checkedAll = true;
        for (TermState termState : termStates) {
            if (!termState.isChecked()) {
                checkedAll = false;
                break;
            }
        }

        if (Double.parseDouble(premiumAmount) > 0
                && checkedAll
                && nameText.getText().length() > 0
                && addressText.getText().length() > 0
                && dobText.getText().length() > 0
                && occupationText.getText().length() > 0) {
            submitButton.setEnabled(true);
            // The enabled flag and the background drawable are switched together, so the button's
            // look always matches whether it accepts taps.
            submitButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
        } else {
            submitButton.setEnabled(false);
            submitButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        }
    }

    /**
     * Any exception from the transaction, such as IllegalStateException from committing after
     * state is saved, is printed and swallowed, so the screen continues without that fragment.
     */
    private void replaceFragment(Fragment fragment, int id, boolean addToBackStack, String tag) {
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(id, fragment);
            // Both branches add the transaction to the back stack; only the entry name differs.
            if (addToBackStack) fragmentTransaction.addToBackStack(tag);
            else fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Filled in onCreate from the split terms string and read once by buildTermCheckboxes.
     * Declared as a field initialiser, so it exists before onCreate runs.
     */
    ArrayList<TermItem> termItems = new ArrayList<>();

    /**
     * For each term this adds a checkbox and then a spacer layout to termsLayout, and registers an
     * unchecked TermState under the same index. Calling it twice would add duplicate views and
     * duplicate states.
     */
    private void buildTermCheckboxes() {
            for (int i = 0; i < termItems.size(); i++) {
                final TermItem termItem = termItems.get(i);
                final CheckBox checkBox = new CheckBox(this);
                // The placeholder, including its leading space, is replaced by the premium
                // followed by a space. For example, "of -------------per year" with premium "1500"
                // becomes "of1500 per year".
                checkBox.setText(termItem.getText().replace(" -------------",
                        premiumAmount + " "));
                checkBox.setTextColor(getResources().getColor(R.color.colorTextBlue70));
                checkBox.setTextSize(13);
                // The tag holds the term's index, which is how the checked-change listener finds
                // the matching TermState.
                checkBox.setTag(termItem.getIndex());
                checkBox.setButtonTintList(getResources().getColorStateList(R.color
                        .checkbox_app_color));
                // A term containing "18-65" is centred vertically against its box; every other
                // term is top-aligned.
                if (!termItem.getText().contains("18-65")) {
                    checkBox.setGravity(Gravity.TOP);
                } else {
                    checkBox.setGravity(Gravity.CENTER_VERTICAL);
                }

                // Every state whose index equals this checkbox's tag gets the new checked value,
                // and then the button is re-evaluated. The cast to int unboxes the Integer stored
                // by setTag.
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        for (TermState state : termStates) {
                            if (state.getIndex() == (int) compoundButton.getTag()) {
                                state.setChecked(b);
                            }
                        }
                        updateSubmitButton();
                    }
                });

                termsLayout.addView(checkBox);
                // The state starts unchecked to match the new checkbox, so adding any term
                // disables submit until the user ticks it.
                termStates.add(new TermState(termItem.getIndex(), false));

                LinearLayout linearLayout = new LinearLayout(this);
                // The spacer's minimum height of 20 pixels separates consecutive checkboxes. Its
                // width comes from termsLayout.getWidth(), which is 0 before the first layout
                // pass.
                linearLayout.setMinimumHeight(20);
                linearLayout.setMinimumWidth(termsLayout.getWidth());
                termsLayout.addView(linearLayout);
                // Runs after each term is added, so the button state always reflects the latest
                // unchecked entry.
                updateSubmitButton();
            }
    }


    /**
     * Keeps a term's text and its position in the split list. The constructor stores only the
     * index and the text.
     */
    private class TermItem {
        private int index;
        private String text;

        public TermItem(int index, boolean isChecked, String text) {
            this.index = index;
            this.text = text;
        }

        public int getIndex() {
            return index;
        }

        public String getText() {
            return text;
        }
    }

    /**
     * Mutable checked flag for one term checkbox, looked up by index from the checkbox listener
     * and read by updateSubmitButton.
     */
    private class TermState {
        private int index;
        private boolean isChecked;

        public TermState(int index, boolean isChecked) {
            this.index = index;
            this.isChecked = isChecked;
        }

        public int getIndex() {
            return index;
        }

        public boolean isChecked() {
            return isChecked;
        }

        public void setChecked(boolean checked) {
            isChecked = checked;
        }
    }

    /**
     * Called after a successful session update. It creates new order and transaction ids and a new
     * threeDsId, recomputes the total as premium plus commission, and sends the 3-D Secure check.
     * The account code is passed as the card-number argument. For example, a UUID starting
     * "3f2a9c1e-" yields the id "3f2a9c1e".
     */
    private void initiatePayment() {
        orderId = UUID.randomUUID().toString();
        orderId = orderId.substring(0, orderId.indexOf('-'));

        transactionId = UUID.randomUUID().toString();
        transactionId = transactionId.substring(0, transactionId.indexOf('-'));

        threeDsId = ValidationUtils.generateId();

        totalAmount = ""+(Double.parseDouble(premiumAmount) +
                Double.parseDouble(commissionAmount));

        sendPaymentRequest(sessionId, totalAmount, currency, threeDsId, selectedAccount.getCode());
    }

    /**
     * The picker reports months from 0, so one is added, and month and day are zero-padded. For
     * example, year 1990, month 2 and day 5 give "1990/03/05".
     */
    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        monthOfYear = monthOfYear + 1;
        String month = "" + monthOfYear;
        if (monthOfYear < 10) {
            month = "0" + month;
        }
        String day = "" + dayOfMonth;
        if (dayOfMonth < 10) {
            day = "0" + day;
        }
        dateOfBirth = year + "/" + month + "/" + day;

        dobText.setText(dateOfBirth);
        updateSubmitButton();
    }

    /**
     * Counts stored notifications by splitting on "\n \n"; an empty string counts as 0 rather than
     * 1. The drawer item at the fixed notification position is then removed and rebuilt with that
     * count.
     */
    @Override
    public void onNotificationReceived() {
        int size = 0;
        String notifications = prefs.getString("in_app_notifications", "");
        if (notifications.length() > 0) {
            size = notifications.split("\n \n").length;
        }
        if (drawerPlaceHolder != null) {
            drawerPlaceHolder.removeView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION);
            drawerPlaceHolder.addView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(InsurancePolicyDetailsActivity.this, 8, InsurancePolicyDetailsActivity.this, size));
        }
    }

    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void closeDrawer(boolean animate) {
    }

    /**
     * The drawer opens from the right edge, so the layout's drawer must use the matching gravity.
     */
    @Override
    public void onMenuClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * Finishes at once instead of calling super, so the fragment back stack and any open drawer
     * are not consulted.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Shows the payment-method sheet as a dialog fragment and keeps a reference to it. The sheet
     * reports the chosen account back through onPasswordEntered.
     */
    private void showPaymentMethods(String amount, String cardDetails,
                                    String action, String productType, String accountOrMobileNumber, double promoDiscount,
                                    PaymentOptions paymentOptions) {
        paymentMethodsFragment = PaymentMethodsFragment.newInstance(
                amount,
                cardDetails,
                action,
                productType,
                accountOrMobileNumber,
                false,
                promoDiscount,
                paymentOptions,
                "",""
                ,"");
        paymentMethodsFragment.show(getSupportFragmentManager(), "show_payment_methods_fragment");
    }

    /**
     * Passes the productId argument as "accountOrMobileNumber" and isTrialEnabled as
     * "shouldSaveContact", with fixed action "-8" and empty ids. Request code 65 makes
     * onActivityResult finish this activity when the result screen returns.
     */
    private void openPaymentResult(boolean paymentStatus, String orderId, String productId, String productType, boolean isTrialEnabled) {
        Intent intent = new Intent(InsurancePolicyDetailsActivity.this, PaymentResultActivity.class);
        intent.putExtra("SUCCESS", paymentStatus);
        intent.putExtra("action", "-8");
        intent.putExtra("transactionId", "");
        intent.putExtra("accountOrMobileNumber", productId);
        intent.putExtra("productType", productType);
        intent.putExtra("shouldSaveContact", isTrialEnabled);
        intent.putExtra("productId", "");
        intent.putExtra("trialEnabled", false);
        startActivityForResult(intent, 65);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // When Gateway.handle3DSecureResult returns true, the result is consumed here, and none of the request codes
        // below are examined.
        if (Gateway.handle3DSecureResult(requestCode, resultCode, data, this)) {
            return;
        }

        // This check does not return, so the credential result then falls through the request-code
        // chain below. An unmatched code reaches the final else branch and returns there.
        if (requestCode == PaymasterConstants.DEVICE_CREDENTIAL_REQUEST_CODE && resultCode == RESULT_OK) {
            submitPayment();
        }

        // Name, NIC, premium and occupation updates are applied whenever the returned intent
        // carries "VALUE", whatever the result code. The address is applied only on RESULT_OK.
        if (requestCode == 1){
            if (data != null) {
                if (data.hasExtra("VALUE")) {
                    nameText.setText(data.getStringExtra("VALUE"));
                }
            }
        } else if (requestCode == 2){
            if (data != null) {
                if (data.hasExtra("VALUE")) {
                    nicText.setText(data.getStringExtra("VALUE"));
                }
            }
        }else if (requestCode == 19) {
            if (data != null) {
                if (data.hasExtra("VALUE")) {
                    premiumAmount = data.getStringExtra("VALUE");
                    amountText.setText(getResources().getString(R.string.amount) + ": LKR " + premiumAmount);
                }
            }
        }else if (requestCode == 18){
            if (data != null) {
                if (data.hasExtra("VALUE")) {
                    occupationText.setText(data.getStringExtra("VALUE"));
                }
            }
        }else if (requestCode == 3 && resultCode == RESULT_OK) {
                // Each part is replaced only when its key is present, so a missing key keeps the
                // previous value for that part.
                if (data != null) {
                    if (data.hasExtra("VALUE1")) {
                        addressStreet = data.getStringExtra("VALUE1");
                    }
                }
                if (data != null) {
                    if (data.hasExtra("VALUE2")) {
                        addressArea = data.getStringExtra("VALUE2");
                    }
                }
                if (data != null) {
                    if (data.hasExtra("VALUE3")) {
                        addressCity = data.getStringExtra("VALUE3");
                    }
                }
                if (data != null) {
                    if (data.hasExtra("VALUE4")) {
                        addressCountry = data.getStringExtra("VALUE4");
                    }
                }
                // The area is added only when it is non-empty, while city and country are always
                // appended. For example, "A", "", "C" and "D" give "A, C, D".
                String addressTxt = addressStreet + (addressArea.length() > 0? ", " + addressArea : "") + ", " + addressCity + ", " + addressCountry;
                addressText.setText(addressTxt);
        }else {
            if (requestCode == 65) {
                finish();
            }
            return;
        }
        // Re-evaluated after each field edit, because name, address and occupation are among the
        // submit conditions.
        updateSubmitButton();
    }

    /**
     * Queues the 3-D Secure check, whose outcome arrives in onD3SWebJobCompletedEvent. When
     * offline, it dismisses the progress that challengePayment showed and shows a snackbar.
     */
    private void sendPaymentRequest(String sessionId, String totalAmount, String currency, String threeDSToken, String cardNumber) {
        if (isNetworkConnected()) {
            requestManager.addJobInBackground(new ThreeDsCheckTask(
                    sessionId,
                    totalAmount,
                    currency,
                    threeDSToken,
                    cardNumber, false
            ));
        } else {
            dismissProgress();

            showSnackbar(amountText, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Only the chosen account is kept here; the promo code and the password passed by the sheet
     * are not stored. Every later step that reads selectedAccount depends on this assignment.
     */
    @Override
    public void onPasswordEntered(AccountSettings selectedPaymentMethod, String promoCode, String password) {
        this.selectedAccount = selectedPaymentMethod;
        startAuthentication();
    }

    /**
     * Resumes the payment after 3-D Secure. The first argument replaces threeDsId; the other two
     * are not used. State is read back from the keys saved before the authentication page and then
     * removed, so a later run cannot pick up stale values. Any key that is absent keeps the
     * field's current value.
     */
    public void restoreSession(String sessionId, String params, String id) {
        // Shown again because onD3SWebJobCompletedEvent dismissed progress before it called this
        // method.
        showProgress();
        this.threeDsId = sessionId;

        this.sessionId = prefs.getString(PaymasterConstants.SESSION_ID, this.sessionId);
        this.orderId = prefs.getString(PaymasterConstants.ORDER_ID, this.orderId);
        this.transactionId = prefs.getString(PaymasterConstants.TRANSACTION_ID, this.transactionId);
        this.totalAmount = prefs.getString(PaymasterConstants.AMOUNT, this.totalAmount);
        this.currency = prefs.getString(PaymasterConstants.CURRENCY, this.currency);

        prefsEditor.remove(PaymasterConstants.SESSION_ID);
        prefsEditor.remove(PaymasterConstants.ORDER_ID);
        prefsEditor.remove(PaymasterConstants.TRANSACTION_ID);
        prefsEditor.remove(PaymasterConstants.AMOUNT);
        prefsEditor.remove(PaymasterConstants.CURRENCY);
        prefsEditor.commit();

        // The payment request is sent right away with the restored values and the new threeDsId.
        submitPaymentRequest();
    }

    /**
     * Builds the insurance payment request from the form fields, the address parts, the mobile
     * number and email from prefs, the stored password and threeDsId, and the fixed "2" and "-8"
     * values. The premium, not premium plus commission, is the amount argument. selectedAccount
     * must already be set.
     */
    public void submitPaymentRequest() {
        String mobile = prefs.getString(PaymasterConstants.USER_MOBILE_NUMBER, "");
        String email = prefs.getString(PaymasterConstants.USER_EMAIL, "");

        requestManager.addJobInBackground(new InsurancePayRequest(
                premiumAmount,
                selectedAccount,
                "2",
                threeDsId,
                "",
                "",
                nameText.getText().toString(),
                nicText.getText().toString(),
                addressStreet,
                addressArea,
                addressCity,
                addressCountry,
                mobile,
                email,
                dobText.getText().toString(),
                occupationText.getText().toString(),
                password,
                "-8"
        ));

        try {
            JSONObject payload = new JSONObject();
            payload.put("screen", TAG);

        } catch (Exception ignored) {

        }
    }

    /**
     * Shows a full-screen dialog with a primary button whose label counts down, and a Cancel
     * button. Either button, or the timer running out, cancels the timer, dismisses the dialog and
     * calls the listener: onPrimary for the primary button and for time-out, onSecondary for
     * Cancel. With closeOnTouchOutside false, the dialog cannot be cancelled by back or outside
     * taps.
     */
    protected void showWarningDialog(Context context, String title, String message,
                                     String option1Text, boolean closeOnTouchOutside,
                                     int duration, final SecondaryActionListener listener) {

        // A new dialog is created on every call and replaces the field, so the button handlers and
        // the timer dismiss the most recent dialog.
        warningDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        warningDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context
                .LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.custom_warning_layout, null, false);
        TextView msgTv = (CustomFontTextView) view.findViewById(R.id.msg_tv);
        TextView titleTv = (CustomFontTextView) view.findViewById(R.id.title_tv);
        LinearLayout titleView = (LinearLayout) view.findViewById(R.id.title_view);
        msgTv.setText(message);
        // A null or empty title hides the whole title row.
        if (title != null && title.length() > 0) {
            titleView.setVisibility(View.VISIBLE);
            titleTv.setText(title);
        } else {
            titleView.setVisibility(View.GONE);
        }

        final Button option1Btn = (CustomFontButton) view.findViewById(R.id
                .option1Btn);
        Button option2Btn = (CustomFontButton) view.findViewById(R.id.option2Btn);
        // The initial label is option1Text, but the first timer tick replaces it with the
        // pay-without-promo text plus the seconds left.
        option1Btn.setText(option1Text);
        option1Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelCountDown();
                warningDialog.dismiss();
                if (listener != null) {
                    listener.onPrimary();
                }
            }
        });

        option2Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelCountDown();
                warningDialog.dismiss();
                if (listener != null) {
                    listener.onSecondary();
                }
            }
        });

        option2Btn.setVisibility(View.VISIBLE);
        option2Btn.setEnabled(true);
        option2Btn.setTextColor(getResources().getColor(R.color.colorTextBlue100));
        option2Btn.setText(getString(R.string.cancel));

        // Ticks every 1000 ms for the given duration. The label shows whole seconds left modulo
        // 60, padded to two digits: for example, 9400 ms left gives 9, shown as "09".
        countDownTimer = new CountDownTimer(duration, 1000) {

            public void onTick(long millisUntilFinished) {
                final String secString = String.format("%02d", ((millisUntilFinished / 1000) % 60));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        option1Btn.setText(getString(R.string.pay_without_promo)
                                + " ( "  + secString + " )");
                    }
                });
            }

            // When time runs out, the result is the same as pressing the primary button: the
            // listener's onPrimary is called.
            public void onFinish() {
                cancelCountDown();
                warningDialog.dismiss();
                if (listener != null) {
                    listener.onPrimary();
                }
            }

        };

        warningDialog.setContentView(view);

        if (closeOnTouchOutside) {
            warningDialog.setCancelable(true);
        } else {
            warningDialog.setCancelable(false);
        }

        // The timer starts only together with the show call, so the countdown begins when the
        // dialog appears.
        if (!warningDialog.isShowing()) {
            warningDialog.show();
            countDownTimer.start();
        }

        // Runs on every dismissal, whether from a button, the timer or a cancel. It stops the
        // timer and clears the progress indicator.
        warningDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                cancelCountDown();
                dismissProgress();
            }
        });
    }

    @Override
    public void onCancel(Boolean fromForgotPassword) {

    }

    /**
     * On success, keeps the session id and queues the session update with the account's title and
     * code, leaving progress visible for the next step. A blacklisted status opens the blocked
     * screen and finishes this activity, a temporarily-unavailable status opens maintenance, and
     * any other status, including null, shows a transaction-failed dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreatePaymentGatewaySessionWebJobCompletedEvent(final CreatePaymentGatewaySessionEvent event) {
        if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            sessionId = event.getSessionId();
            requestManager.addJobInBackground(new SessionUpdateJob(sessionId,
                    selectedAccount.getTitle(), selectedAccount.getCode()));
        } else {
            if (event.getStatus() != null && event.getStatus().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
                dismissProgress();
                startActivity(new Intent(InsurancePolicyDetailsActivity.this, UserBlockedActivity.class));
                finish();
            } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(PaymasterConstants.TEMPORARILY_UNAVAILABLE)){
                dismissProgress();
                openMaintenance();
            } else {
                dismissProgress();
                showErrorDialog(this, null, getString(R.string
                        .transaction_failed_error), "Ok", null, new SecondaryActionListener() {
                    @Override
                    public void onPrimary() {

                    }

                    @Override
                    public void onSecondary() {

                    }
                }, true);
            }
        }
    }

    /**
     * Delivered on the main thread, so the progress and snackbar calls reached from here run on
     * the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateMPGSessionWebJobCompletedEvent(TokenName event) {
        if (event.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            initiatePayment();
        } else {
            dismissProgress();
            showErrorDialog(this, null, getString(R.string.default_error_message), "Ok",
                    null, null, false);
        }
    }

    /**
     * The body is posted to the UI thread because it opens dialogs and activities.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onD3SWebJobCompletedEvent(final GatewayItemHolder event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (event.getName() != null && event.getName()
                        .equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                    // Progress is dismissed before branching; restoreSession shows it again on the
                    // paths that continue without the authentication page.
                    dismissProgress();
                    GatewayMap response = event.getGatewayValue();
                    String summaryStatus = null;
                    String htmlDataToLoad = null;
                    String xId = null;

                    // Falls back to the enrolment status when no summary status is returned
                    if (response.containsKey("3DSecure.summaryStatus")) {
                        summaryStatus = (String) response.get("3DSecure.summaryStatus");
                    } else if (response.containsKey("3DSecure.veResEnrolled")) {
                        summaryStatus = (String) response.get("3DSecure.veResEnrolled");
                    }

                    // The HTML body is loaded into the gateway's authentication activity; it stays
                    // null when the key is absent.
                    if (response.containsKey("3DSecure.authenticationRedirect.simple.htmlBodyContent")) {
                        htmlDataToLoad = (String) response.get("3DSecure.authenticationRedirect.simple.htmlBodyContent");
                    }

                    if (response.containsKey("3DSecure.xid")) {
                        xId = (String) response.get("3DSecure.xid");
                    }

                    if (response.containsKey("response.gatewayRecommendation")) {
                        String gatewayRecommendation = (String) response.get("response.gatewayRecommendation");
                    }

                    // Only "Y" or CARD_ENROLLED leads to the authentication page. Session, order, transaction,
                    // amount and currency are written to prefs first so restoreSession can read
                    // them back afterwards. Every other status, including the two named ones, goes
                    // straight to restoreSession and sends the payment request without that page.
                    if ("Y".equalsIgnoreCase(summaryStatus) || "CARD_ENROLLED".equalsIgnoreCase(summaryStatus)) {
                        prefsEditor.putString(PaymasterConstants.SESSION_ID, sessionId);
                        prefsEditor.putString(PaymasterConstants.ORDER_ID, orderId);
                        prefsEditor.putString(PaymasterConstants.TRANSACTION_ID, transactionId);
                        prefsEditor.putString(PaymasterConstants.AMOUNT, totalAmount);
                        prefsEditor.putString(PaymasterConstants.CURRENCY, currency);
                        prefsEditor.commit();

                        Gateway.start3DSecureActivity(InsurancePolicyDetailsActivity.this, htmlDataToLoad, "Card Verification");
                    } else if ("CARD_NOT_ENROLLED".equalsIgnoreCase(summaryStatus)) {
                        restoreSession(threeDsId, "", "");
                    } else if ("AUTHENTICATION_NOT_AVAILABLE".equalsIgnoreCase(summaryStatus)) {
                        restoreSession(threeDsId, "", "");
                    } else {
                        restoreSession(threeDsId, "", "");
                    }
                } else if (event.getName() != null && event.getName()
                        .equalsIgnoreCase(PaymasterConstants.ERROR)) {
                    dismissProgress();
                    showErrorDialog(InsurancePolicyDetailsActivity.this, null, getString(R.string.sorry_please_try_again),
                            "Ok", null, null, true);
                } else {
                    dismissProgress();
                    showErrorDialog(InsurancePolicyDetailsActivity.this, null, getString(R.string
                                    .transaction_failed_error), "Ok", null, new SecondaryActionListener() {
                                @Override
                                public void onPrimary() {

                                }

                                @Override
                                public void onSecondary() {

                                }
                            },
                            true);
                }
            }
        });
    }

    /**
     * Any outcome that is not success first clears IS_CUSTOM_VALUE_RELOAD. On success, subtitle
     * "24" only dismisses progress; any other subtitle opens the result screen with subtitle,
     * description, link and active flag as its arguments. Failures set title, message and close
     * flag by status id, then share one error dialog at the end. The temporarily-unavailable,
     * invalid-token and promo cases return early with their own action instead.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostTransactionDirectAmountPayWebJobCompletedEvent(final DetailedItem event) {
        if (event.getId() == null || !event.getId().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.commit();
        }

        if (event.getId() != null && event.getId().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {

            try {
                JSONObject payload = new JSONObject();
                payload.put("screen", TAG);
                payload.put("result", PaymasterConstants.SUCCESS);

            } catch (Exception ignored) {

            }


            // getSubtitle must be non-null here, because equals is called on it.
            if (event.getSubtitle().equals("24")) {
                dismissProgress();
            } else {
                prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                prefsEditor.commit();
                dismissProgress();
                openPaymentResult(true, event.getSubtitle(), event.getDescription(), event.getLink(), event.isActive());
            }
        } else {
            // Writing the literal first makes a null id fall through to the general branch instead
            // of throwing. Pressing OK on this dialog runs challengePayment, so the payment
            // restarts through the card gateway.
            if ("BLOCKED".equalsIgnoreCase(event.getId())) {
                dismissProgress();
                showErrorDialog(this, "", getString(R.string.please_try_the_payment_again),
                        "Ok", null, new SecondaryActionListener() {
                            @Override
                            public void onPrimary() {
                                challengePayment();
                            }

                            @Override
                            public void onSecondary() {

                            }
                        }, true);
            } else {
                String title = null;
                String message = getString(R.string.default_error_message);
                Boolean shouldClose = false;
                SecondaryActionListener listener = null;

                // The postpaid, invalid-account and limit-exceeded cases set shouldClose to true,
                // which the shared error dialog receives as its last argument.
                if (event.getId() != null && event.getId().equalsIgnoreCase("postpaid_mobile_number")) {
                    try {
                        JSONObject payload = new JSONObject();
                        payload.put("screen", TAG);
                        payload.put("result", "postpaid_mobile_number");

                    } catch (Exception ignored) {

                    }
                    prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                    prefsEditor.remove("reload_amount_in_points");
                    prefsEditor.commit();
                    dismissProgress();
                    title = getString(R.string.post_paid_number);
                    message = getString(R.string.postpaid_on_prepaid_message);
                    shouldClose = true;
                } else if (event.getId() != null && event.getId().equalsIgnoreCase("invalid_account_number")) {
                    prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                    prefsEditor.remove("reload_amount_in_points");
                    prefsEditor.commit();
                    dismissProgress();
                    title = getString(R.string.invalid_account_number);
                    message = getString(R.string.postpaid_on_prepaid_message);
                    shouldClose = true;
                } else if (event.getId() != null && event.getId().equalsIgnoreCase((PaymasterConstants.LIMIT_EXCEEDED))) {
                    prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                    prefsEditor.remove("reload_amount_in_points");
                    prefsEditor.commit();
                    dismissProgress();
                    title = "";
                    message = getString(R.string.sorry_limit_exceeded);
                    shouldClose = true;
                } else if (event.getId() != null && event.getId().equalsIgnoreCase(PaymasterConstants.INVALID_PASSWORD)) {
                    prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                    prefsEditor.remove("reload_amount_in_points");
                    prefsEditor.commit();
                    dismissProgress();
                    title = getString(R.string.invalid_account_password);
                    message = getString(R.string.check_account_password_and_try_again);
                } else if (event.getId() != null && event.getId().equalsIgnoreCase(PaymasterConstants.M_CASH_DISABLED)) {
                    prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                    prefsEditor.commit();
                    dismissProgress();
                    message = getString(R.string.m_cash_disabled_message);
                } else if (event.getId() != null && event.getId().equalsIgnoreCase(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                    dismissProgress();
                    prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                    prefsEditor.remove("reload_amount_in_points");
                    prefsEditor.commit();
                    // Returns so that no error dialog is shown on top of the maintenance screen.
                    openMaintenance();
                    return;
                }  else if (event.getId() != null && event.getId().equalsIgnoreCase(PaymasterConstants.OUT_OF_SERVICE)) {
                    dismissProgress();
                    prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                    prefsEditor.remove("reload_amount_in_points");
                    prefsEditor.commit();
                    message = getString(R.string.out_of_service_message);
                } else if (event.getId() != null && event.getId().equalsIgnoreCase("too_busy")) {
                    dismissProgress();
                    prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                    prefsEditor.remove("reload_amount_in_points");
                    prefsEditor.commit();
                    message = getString(R.string.rmq_busy_message);
                } else if (event.getId() != null && event.getId().equalsIgnoreCase(PaymasterConstants.INVALID_TOKEN)) {
                    dismissProgress();
                    prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                    prefsEditor.remove("reload_amount_in_points");
                    prefsEditor.commit();
                    // Returns after opening the splash screen and finishing, so the shared error
                    // dialog is never built for an activity that is closing.
                    startActivity(new Intent(this, SplashActivity.class));
                    finish();
                    return;
                } else if (event.getId() != null && event.getId().equalsIgnoreCase("mcash_account_validation_timeout")) {
                    dismissProgress();
                    prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                    prefsEditor.remove("reload_amount_in_points");
                    prefsEditor.commit();
                    message = getString(R.string.time_out_error_message);
                } else if (event.getId() != null && event.getId().equalsIgnoreCase("duplicate_reload")) {
                    dismissProgress();
                    try {
                        JSONObject payload = new JSONObject();
                        payload.put("screen", TAG);
                        payload.put("result", "duplicate_reload");

                    } catch (Exception ignored) {

                    }
                    prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                    prefsEditor.remove("reload_amount_in_points");
                    prefsEditor.commit();
                    message = getString(R.string.duplicate_reload_message);
                } else if (event.getId() != null && event.getId().equalsIgnoreCase(PaymasterConstants.INVALID_UTIL_ACC_NUMBER)) {
                    dismissProgress();
                    try {
                        JSONObject payload = new JSONObject();
                        payload.put("screen", TAG);
                        payload.put("result", PaymasterConstants.INVALID_UTIL_ACC_NUMBER);

                    } catch (Exception ignored) {

                    }
                    prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                    prefsEditor.commit();
                    message = "Invalid utility account number.";
                } else if (event.getId() != null && event.getId().equalsIgnoreCase(PaymasterConstants.ONGOING_RELOAD_REQUEST_FOUND)) {
                    dismissProgress();
                    try {
                        JSONObject payload = new JSONObject();
                        payload.put("screen", TAG);
                        payload.put("result", PaymasterConstants.ONGOING_RELOAD_REQUEST_FOUND);

                    } catch (Exception ignored) {

                    }
                    prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                    prefsEditor.remove("reload_amount_in_points");
                    prefsEditor.commit();
                    message = getString(R.string.ongoing_reload_request_found);
                } else if (event.getId() != null && event.getId().equalsIgnoreCase(PaymasterConstants.INSUFFICIENT_FUNDS)) {
                    dismissProgress();
                    try {
                        JSONObject payload = new JSONObject();
                        payload.put("screen", TAG);
                        payload.put("result", PaymasterConstants.INSUFFICIENT_FUNDS);

                    } catch (Exception ignored) {

                    }
                    prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                    prefsEditor.remove("reload_amount_in_points");
                    prefsEditor.commit();
                    message = "Transaction declined due to insufficient funds.";
                } else if (event.getId() != null && event.getId().equalsIgnoreCase(PaymasterConstants.DECLINED)) {
                    dismissProgress();

                    try {
                        JSONObject payload = new JSONObject();
                        payload.put("screen", TAG);
                        payload.put("result", PaymasterConstants.DECLINED);

                    } catch (Exception ignored) {

                    }
                    prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                    prefsEditor.commit();
                    message = "Your payment has been declined. Please check with your bank.";
                } else if (event.getId() != null && event.getId().equalsIgnoreCase(PaymasterConstants.EXPIRED_CARD)) {
                    dismissProgress();

                    try {
                        JSONObject payload = new JSONObject();
                        payload.put("screen", TAG);
                        payload.put("result", PaymasterConstants.EXPIRED_CARD);

                    } catch (Exception ignored) {

                    }
                    message = "Your card is expired. Please use a valid credit/debit card.";
                } else if (event.getId() != null && event.getId().equalsIgnoreCase(PaymasterConstants.TIMED_OUT)) {
                    dismissProgress();

                    try {
                        JSONObject payload = new JSONObject();
                        payload.put("screen", TAG);
                        payload.put("result", PaymasterConstants.TIMED_OUT);

                    } catch (Exception ignored) {

                    }
                    message = "Connection timed out. Please try again.";
                } else if (event.getId() != null && event.getId().equalsIgnoreCase(PaymasterConstants.ACQUIRER_SYSTEM_ERROR)) {
                    dismissProgress();

                    try {
                        JSONObject payload = new JSONObject();
                        payload.put("screen", TAG);
                        payload.put("result", PaymasterConstants.ACQUIRER_SYSTEM_ERROR);

                    } catch (Exception ignored) {

                    }
                    message = "Your card transaction has been declined. Please check with your bank and retry again.";
                } else if (event.getId() != null && event.getId().equalsIgnoreCase(PaymasterConstants.FAILURE)) {
                    dismissProgress();

                    try {
                        JSONObject payload = new JSONObject();
                        payload.put("screen", TAG);
                        payload.put("result", PaymasterConstants.FAILURE);

                    } catch (Exception ignored) {

                    }
                    message = getString(R.string.default_error_message);
                } else if (event.getId() != null && event.getId().equalsIgnoreCase(PaymasterConstants.ERROR)) {
                    dismissProgress();

                    try {
                        JSONObject payload = new JSONObject();
                        payload.put("screen", TAG);
                        payload.put("result", PaymasterConstants.ERROR);

                    } catch (Exception ignored) {

                    }
                    // The payload must be a KeyValuePair. Its key is compared, ignoring case, with
                    // string resources, so these matches depend on the active resource values.
                    // Most matches show the server's value; two replace it with fixed text. An
                    // ERROR key or an empty or null value falls back to the default message, and
                    // any unmatched key shows its value. A null payload also gives the default
                    // message.
                    if (event.getPayload() != null) {
                        KeyValuePair keyValuePair = (KeyValuePair) event.getPayload();
                        if (keyValuePair != null) {
                            if (keyValuePair.getKey() != null) {
                                try {
                                    JSONObject payload = new JSONObject();
                                    payload.put("screen", TAG);
                                    payload.put("result", keyValuePair.getKey());

                                } catch (Exception ignored) {

                                }
                            }
                        }
                        // getKey is called here even when the null check above skipped the payload
                        // block, so a null key throws.
                        if (keyValuePair.getKey().equalsIgnoreCase(getString(R.string
                                .duplicate_request_another_mCash_transaction_is_in_progress))) {
                            message = keyValuePair.getValue();
                        }  else if (keyValuePair.getKey().equalsIgnoreCase(getString(R
                                .string.customer_exceeds_maximum_transaction_limit_per_day))) {
                            message = keyValuePair.getValue();
                        } else if (keyValuePair.getKey().equalsIgnoreCase(getString(R
                                .string.less_than_minimum_transaction_limit))) {
                            message = "Less than minimum transaction limit.";
                        } else if (keyValuePair.getKey().equalsIgnoreCase(getString(R.string
                                .mCash_customer_is_not_registered_or_his_wallet_is_inactive))) {
                            message = keyValuePair.getValue();
                        }else if (keyValuePair.getKey().equalsIgnoreCase(getString(R
                                .string.customer_wallet_not_found))) {
                            message = keyValuePair.getValue();
                        }  else if (keyValuePair.getKey().equalsIgnoreCase(getString(R
                                .string.utility_wallet_not_active))) {
                            message = keyValuePair.getValue();
                        } else if (keyValuePair.getKey().equalsIgnoreCase(getString(R
                                .string.invalid_utility_account_number))) {
                            message = "Invalid utility account number.";
                        } else if (keyValuePair.getKey().equalsIgnoreCase(getString(R
                                .string.maximum_account_limit_exceeds))) {
                            message = keyValuePair.getValue();
                        }  else if (keyValuePair.getKey().equalsIgnoreCase(getString(R
                                .string.customer_does_not_have_enough_balance))) {
                            message = keyValuePair.getValue();
                        } else if (keyValuePair.getKey().equalsIgnoreCase(getString(R
                                .string.customer_wallet_is_locked))) {
                            message = keyValuePair.getValue();
                        }  else if (keyValuePair.getKey().equalsIgnoreCase(getString(R
                                .string.request_parameter_validation_failed))) {
                            message = keyValuePair.getValue();
                        } else if (keyValuePair.getKey().equalsIgnoreCase(getString(R
                                .string.platform_failure_an_error_has_occurred_while_processing_the_request))) {
                            message = keyValuePair.getValue();
                        } else if (keyValuePair.getKey().equalsIgnoreCase(getString(R
                                .string.customers_maximum_per_day_transaction_limit_exceeds))) {
                            message = keyValuePair.getValue();
                        } else if (keyValuePair.getKey().equalsIgnoreCase(getString(R
                                .string.invalid_account_number_error))) {
                            message = keyValuePair.getValue();
                        }  else if (keyValuePair.getKey().equalsIgnoreCase(PaymasterConstants.ERROR)
                                || keyValuePair.getValue() == null || keyValuePair.getValue()
                                .equalsIgnoreCase("")) {
                            message = getString(R.string.default_error_message);
                        } else {
                            message = keyValuePair.getValue();
                        }
                    } else {
                        message = getString(R.string.default_error_message);
                    }
                } else if (event.getId() != null && event.getId().equalsIgnoreCase(PaymasterConstants.INVALID_PROMO_CODE)) {
                    dismissProgress();
                    try {
                        JSONObject payload = new JSONObject();
                        payload.put("screen", TAG);
                        payload.put("result", PaymasterConstants.INVALID_PROMO_CODE);

                    } catch (Exception ignored) {

                    }
                    title = getString(R.string.invalid);
                    message = getString(R.string.promo_code_invalid);
                    // Promo failures show the countdown dialog for 10000 ms. Its primary action,
                    // taken on tap or at time-out, re-sends the payment through restoreSession
                    // with the same threeDsId, while Cancel does nothing further.
                    showWarningDialog(this, title, message, getString(R
                            .string.pay_without_promo), true, 10000, new
                            SecondaryActionListener() {
                                @Override
                                public void onPrimary() {
                                    showProgress();
                                    restoreSession(threeDsId, "", "");
                                }

                                @Override
                                public void onSecondary() {

                                }
                            });

                    return;
                }  else if (event.getId() != null && event.getId().equalsIgnoreCase(PaymasterConstants.PROMOTION_EXPIRED)) {
                    dismissProgress();
                    try {
                        JSONObject payload = new JSONObject();
                        payload.put("screen", TAG);
                        payload.put("result", PaymasterConstants.PROMOTION_EXPIRED);

                    } catch (Exception ignored) {

                    }
                    title = getString(R.string.expired);
                    message = getString(R.string.promo_code_expired);
                    showWarningDialog(this, title, message, getString(R
                            .string.pay_without_promo), true, 10000, new
                            SecondaryActionListener() {
                                @Override
                                public void onPrimary() {
                                    showProgress();
                                    restoreSession(threeDsId, "", "");
                                }

                                @Override
                                public void onSecondary() {

                                }
                            });

                    return;
                } else if (event.getId() != null && event.getId().equalsIgnoreCase(PaymasterConstants.PROMOTION_UPCOMING)) {
                    dismissProgress();
                    try {
                        JSONObject payload = new JSONObject();
                        payload.put("screen", TAG);
                        payload.put("result", PaymasterConstants.PROMOTION_UPCOMING);

                    } catch (Exception ignored) {

                    }
                    title = getString(R.string.upcoming);
                    message = getString(R.string.promo_upcoming);
                    showWarningDialog(this, title, message, getString(R
                            .string.pay_without_promo), true, 10000, new
                            SecondaryActionListener() {
                                @Override
                                public void onPrimary() {
                                    showProgress();
                                    restoreSession(threeDsId, "", "");
                                }

                                @Override
                                public void onSecondary() {

                                }
                            });

                    return;
                } else if (event.getId() != null && event.getId().equalsIgnoreCase(PaymasterConstants.PROMO_CODE_ALREADY_APPLIED)) {
                    dismissProgress();
                    try {
                        JSONObject payload = new JSONObject();
                        payload.put("screen", TAG);
                        payload.put("result", PaymasterConstants.PROMO_CODE_ALREADY_APPLIED);

                    } catch (Exception ignored) {

                    }
                    title = getString(R.string.already_applied);
                    message = getString(R.string.already_applied);
                    showWarningDialog(this, title, message, getString(R
                            .string.pay_without_promo), true, 10000, new
                            SecondaryActionListener() {
                                @Override
                                public void onPrimary() {
                                    showProgress();
                                    restoreSession(threeDsId, "", "");
                                }

                                @Override
                                public void onSecondary() {

                                }
                            });

                    return;
                } else {
                    dismissProgress();
                    try {
                        JSONObject payload = new JSONObject();
                        payload.put("screen", TAG);
                        payload.put("result", PaymasterConstants.ERROR);

                    } catch (Exception ignored) {

                    }

                    prefsEditor.remove("reload_amount_in_points");
                    prefsEditor.commit();
                }


                // Reached by every failure branch that did not return; the listener is always null
                // here.
                showErrorDialog(this, title, message, "Ok", null, listener, shouldClose);
            }
        }
    }

    /**
     * Reached through Gateway.handle3DSecureResult in onActivityResult after the authentication
     * page. The payment resumes only when the result is non-null, contains 3DSecureId with
     * non-null 3DSecureId and summaryStatus values, and the status equals PROCEED ignoring case.
     * Every other case shows the not-internet-enabled dialog and leaves the values parked in prefs
     * in place.
     */
    @Override
    public void on3DSecureComplete(GatewayMap result) {

        String veResEnrolled = "";
        String summaryStatus = "";
        String authenticationToken = "";

        if (result != null) {
            if (result.containsKey("3DSecureId")) {
                if (result.get("3DSecureId") != null && result.get("summaryStatus") != null) {
                    summaryStatus = (String) result.get("summaryStatus");


                    if (summaryStatus.equalsIgnoreCase("PROCEED")) {

                        if (result.containsKey("veResEnrolled")) {
                            veResEnrolled = "" + result.get("veResEnrolled");
                        }

                        if (result.containsKey("authenticationToken")) {
                            authenticationToken = "" + result.get("authenticationToken");
                        }

                        if (result.containsKey("3DSecureId")) {
                            // The gateway's 3DSecureId replaces the locally generated id, and
                            // restoreSession then stores the same value again.
                            threeDsId = "" + result.get("3DSecureId");
                        }

                        // restoreSession uses only its first argument, so the token and enrolment
                        // values collected above are not sent.
                        restoreSession(threeDsId, authenticationToken, veResEnrolled);
                        try {
                            JSONObject payload = new JSONObject();
                            payload.put("screen", TAG);
                            payload.put("summeryStatus", "proceed");

                        } catch (Exception ignored) {

                        }
                    } else {
                        showErrorDialog(this, null, getString(R.string
                                        .your_card_is_not_internet_enabled), "Ok",
                                null, null, false);
                        try {
                            JSONObject payload = new JSONObject();
                            payload.put("screen", TAG);
                            payload.put("summeryStatus", "do_not_proceed");

                        } catch (Exception ignored) {

                        }
                    }
                } else {
                    showErrorDialog(this, null, getString(R.string.your_card_is_not_internet_enabled)
                            , "Ok", null, null, false);
                    try {
                        JSONObject payload = new JSONObject();
                        payload.put("screen", TAG);
                        payload.put("summeryStatus", "missing_params");

                    } catch (Exception ignored) {

                    }
                }
            } else {
                showErrorDialog(this, null, getString(R.string.your_card_is_not_internet_enabled), "Ok", null
                        , null, false);
                try {
                    JSONObject payload = new JSONObject();
                    payload.put("screen", TAG);
                    payload.put("summeryStatus", "missing_params");

                } catch (Exception ignored) {

                }
            }
        } else {
            showErrorDialog(this, null, getString(R.string.your_card_is_not_internet_enabled), "Ok", null, null, false);
            try {
                JSONObject payload = new JSONObject();
                payload.put("screen", TAG);
                payload.put("summeryStatus", "null_result");

            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Subscriber methods receive events only while this activity is between onStart and onStop;
     * results posted while another screen covers it are not delivered here. A Throwable from
     * registering, such as registering twice, is swallowed.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable e) {
            //Do Nothing
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }


    /**
     * Routes the challenge verdict. CHALLENGE_PAYMENT goes through the card gateway; PROCEED sends
     * the payment at once with the current threeDsId, which is still empty unless an earlier
     * gateway run set it. A rejected request opens the payments-blocked screen and keeps this
     * activity open; a blacklisted device opens the blocked screen and finishes. FAILURE and any
     * other type show an error, and the catch-all uses the event's message when it is non-empty.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCheckVerifyTransactionWebJobCompletedEvent(VerifyTransactionEvent event) {
        if (event.getType() != null && event.getType().equalsIgnoreCase(PaymasterConstants.CHALLENGE_PAYMENT)) {
            challengePayment();
        } else if (event.getType() != null && event.getType().equalsIgnoreCase(PaymasterConstants.PROCEED)) {
            submitPaymentRequest();
        } else if (event.getType() != null && event.getType().equalsIgnoreCase(PaymasterConstants.PAYMENT_REQUEST_REJECTED)) {
            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.commit();
            dismissProgress();
            startActivity(new Intent(this, PaymentsBlockedActivity.class));
        }  else if (event.getType() != null && event.getType().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.commit();
            dismissProgress();
            startActivity(new Intent(this, UserBlockedActivity.class));
            finish();
        }  else if (event.getType() != null && event.getType().equalsIgnoreCase(PaymasterConstants.FAILURE)) {
            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.commit();
            dismissProgress();
            showErrorDialog(this, null, getString(R.string.default_error_message), "Ok", null
                    , null, false);
        } else {
            dismissProgress();
            showErrorDialog(this, null, !event.getMessage().equalsIgnoreCase("") ?
                    event.getMessage() : getString(R.string.default_error_message), "Ok", null, null, false);
            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.commit();
        }
    }

    /**
     * Nothing runs on cancel. Progress was already dismissed before the page opened, and the
     * values parked in prefs stay there until a later restoreSession removes them.
     */
    @Override
    public void on3DSecureCancel() {
    }

    /**
     * Keeps the typed password for submitPaymentRequest, then starts the payment challenge. This
     * path skips the device-credential check in startAuthentication.
     */
    @Override
    public void onPasswordSubmitted(String password, Boolean fromForgotPassword) {
        this.password = password;
        submitPayment();
    }
}
