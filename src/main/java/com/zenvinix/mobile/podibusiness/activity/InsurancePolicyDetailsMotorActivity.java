/*
 * Collects a motor insurance applicant's personal and vehicle details, fetches a premium for the
 * chosen vehicle category and usage, then takes payment before submitting the policy. Each detail
 * row opens an editor or list screen under its own request code, and onActivityResult writes the
 * returned value back and recomputes whether the submit button is enabled. Submitting opens a
 * payment method dialog and then runs, in order: user verification (app password, device
 * credential or none), a payment check, a card gateway session, a session update, a 3-D Secure
 * enrolment check with an optional challenge screen, and finally MotorInsuranceTask. Each network
 * step is a background job whose reply comes back as an EventBus event, received only while the
 * activity is registered between onStart and onStop. The steps therefore depend on that order and
 * share the amount, account, session and transaction fields.
 */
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
import com.zenvinix.mobile.podibusiness.api.MotorInsuranceTask;
import com.zenvinix.mobile.podibusiness.api.MotorPremiumTask;
import com.zenvinix.mobile.podibusiness.api.MpgSessionRequest;
import com.zenvinix.mobile.podibusiness.api.PaymentChallengeTask;
import com.zenvinix.mobile.podibusiness.api.SessionUpdateJob;
import com.zenvinix.mobile.podibusiness.api.ThreeDsCheckTask;
import com.zenvinix.mobile.podibusiness.custom.CustomFontButton;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.data.CreatePaymentGatewaySessionEvent;
import com.zenvinix.mobile.podibusiness.data.DetailedItem;
import com.zenvinix.mobile.podibusiness.data.GatewayItemHolder;
import com.zenvinix.mobile.podibusiness.data.SerializableNamedList;
import com.zenvinix.mobile.podibusiness.data.TokenName;
import com.zenvinix.mobile.podibusiness.data.VerifyTransactionEvent;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.dialogs.EnterPasswordDialogFragment;
import com.zenvinix.mobile.podibusiness.dialogs.PaymentMethodsFragment;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.interfaces.SecondaryActionListener;
import com.zenvinix.mobile.podibusiness.model.AccountSettings;
import com.zenvinix.mobile.podibusiness.model.KeyValuePair;
import com.zenvinix.mobile.podibusiness.model.LookupEntry;
import com.zenvinix.mobile.podibusiness.model.LookupItem;
import com.zenvinix.mobile.podibusiness.model.PageRequest;
import com.zenvinix.mobile.podibusiness.model.PaymentOptions;
import com.zenvinix.mobile.podibusiness.model.PremiumItem;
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

public class InsurancePolicyDetailsMotorActivity extends BaseActivity implements DrawerMenuFragment.DrawerMenuListener,
        BaseActivity.DrawerListener, DatePickerDialog.OnDateSetListener, PaymentMethodsFragment.EnterPasswordListener, Gateway3DSecureCallback, EnterPasswordDialogFragment.PasswordDialogListener{

    /**
     * Tappable rows. Each click listener set up in onCreate opens the editor or list screen for
     * one field, except the date of birth row, which opens the date picker.
     */
    private LinearLayout termsLayout;
    private LinearLayout dobLayout;
    private LinearLayout nameLayout;
    private LinearLayout addressLayout;
    private LinearLayout yomLayout;
    private LinearLayout nicLayout;
    private LinearLayout initialsLayout;
    private LinearLayout titleLayout;
    private LinearLayout premiumLayout;
    private LinearLayout registrationLayout;
    private LinearLayout vehicleCategoryLayout;
    private LinearLayout vehicleUsageLayout;

    /**
     * Current form values as shown on screen. updateSubmitButtonState tests their text lengths,
     * and submitInsurancePolicy reads the text straight from these views, so they are the only
     * store for name, NIC, initials, title, date of birth, year and registration number.
     */
    private CustomFontTextView nameText;
    private CustomFontTextView yomText;
    private CustomFontTextView addressText;
    private CustomFontTextView dobText;
    private CustomFontTextView nicText;
    private CustomFontTextView initialsText;
    private CustomFontTextView titleValueText;
    private CustomFontTextView premiumText;
    /**
     * Hidden in onCreate and made visible only by a successful premium reply, which fills it with
     * the premium part and the service fee part of the price.
     */
    private CustomFontTextView platformFeeText;
    private CustomFontTextView registrationNumberText;
    private CustomFontTextView vehicleCategoryText;
    private CustomFontTextView vehicleUsageText;
    private CustomFontTextView policyTitleText;
    /**
     * Lists the scope lines read from preferences. The rows are display-only, because the click
     * listener attached in onCreate has an empty body.
     */
    private RecyclerView scopeRecyclerView;
    private ScopeAdapter scopeAdapter;
    private CustomFontTextView scopeText;
    private CustomFontTextView termsText;

    /**
     * Drawer views. onNotificationReceived replaces one item in drawerPlaceHolder, and
     * onMenuClicked opens drawerLayout from the right edge.
     */
    private PlaceHolderView drawerPlaceHolder;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerMenuFragment;

    private CustomFontButton submitButton;

    /**
     * Holds the last picked date as year/month/day with a zero-padded month and day, as written by
     * onDateSet.
     */
    private String dateOfBirth = "";
    /**
     * Premium as a decimal string. It is "0" until a premium reply sets it from the first item's
     * total premium. It is parsed with Double.parseDouble in several places, so it must always
     * hold a number or those calls throw NumberFormatException. It is also the amount sent to
     * PaymentChallengeTask and MotorInsuranceTask.
     */
    private String basePremium = "0";
    /**
     * Amount charged, formed as basePremium plus feeAmount turned into a string. It is recomputed
     * on submit and in initiatePaymentSession, and restored from preferences after a 3-D Secure
     * challenge. For basePremium "1500.0" and feeAmount "0" it becomes "1500.0".
     */
    private String totalAmount = "0";
    /**
     * Fee added to basePremium wherever totalAmount is computed. onCreate sets it to "0" and hides
     * the fee label.
     */
    private String feeAmount = "0";
    /**
     * Gateway order and transaction ids. Each is the first eight characters of a fresh random
     * UUID, made per attempt in initiatePaymentSession and saved to preferences across a 3-D
     * Secure challenge.
     */
    private String orderId;
    private String transactionId;
    /**
     * Id for the 3-D Secure check. It is generated in initiatePaymentSession and replaced by the
     * gateway's 3DSecureId when a challenge completes with PROCEED. MotorInsuranceTask receives
     * whichever value is current at submission.
     */
    private String threeDsSessionId;
    /**
     * Gateway session id, taken from a successful CreatePaymentGatewaySessionEvent and passed to
     * SessionUpdateJob and ThreeDsCheckTask.
     */
    private String sessionId;
    /**
     * Payment method chosen in the payment methods dialog and set in onPasswordEntered.
     * proceedWithPayment, challengePayment, initiatePaymentSession and the gateway session handler
     * dereference it, so it must be set before any of them runs.
     */
    private AccountSettings selectedAccount;
    /**
     * Currency sent with the 3-D Secure check. resumePaymentAfterVerification may replace it with
     * the value saved before a challenge.
     */
    private String currency = "LKR";
    private PaymentMethodsFragment paymentMethodsDialog;
    /**
     * Countdown dialog and its timer, created by showCountdownWarningDialog. cancelCountDown stops
     * the timer on every way out of the dialog.
     */
    private Dialog warningDialog;
    private CountDownTimer countDownTimer;
    /**
     * Holds one entry per term checkbox, each with an id equal to that checkbox's tag.
     * updateSubmitButtonState needs all of them checked. With no entries, as below Lollipop where
     * no checkboxes are built, the loop finds nothing unchecked and the terms do not block submit.
     */
    private ArrayList<ScopeSelection> scopeSelections = new ArrayList<>();


    /**
     * Term lines parsed in onCreate. Each keeps its position in the split list as its index.
     */
    ArrayList<TermItem> termItems = new ArrayList<>();

    /**
     * The address is kept as four separate lines because the address editor is sent them, and
     * returns them, as VALUE1 to VALUE4, while addressText shows only a joined copy.
     * submitInsurancePolicy sends these lines, not the joined text.
     */
    private String addressLine1 = "";
    private String addressLine2 = "";
    private String addressLine3 = "";
    private String addressLine4 = "";
    /**
     * Set only by onPasswordSubmitted. It stays empty on the device credential and no-verification
     * paths, and is passed to MotorInsuranceTask.
     */
    private String accountPassword = "";

    private static final String TAG = InsurancePolicyDetailsMotorActivity.class.getSimpleName();
    /**
     * Chosen vehicle category and usage. Choosing a new category clears the usage, and the premium
     * is requested only when both are set.
     */
    private LookupItem selectedVehicleCategory;
    private LookupEntry selectedVehicleUsage;
    /**
     * Chooses what onDateSet writes: the year alone to yomText when true, or the full date to
     * dobText when false. The date of birth row sets it to false before opening the picker.
     */
    private boolean isYomPicking = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_insurance_policy_motor_details);

        termsLayout = (LinearLayout) findViewById(R.id.llTermsAndConditions);
        platformFeeText = (CustomFontTextView) findViewById(R.id.tvIncludesPlatformFee);

        submitButton = findViewById(R.id.btnSubmit);

        dobLayout = (LinearLayout) findViewById(R.id.llDOB);
        nameLayout = (LinearLayout) findViewById(R.id.llName);
        addressLayout = (LinearLayout) findViewById(R.id.llAddress);
        yomLayout = (LinearLayout) findViewById(R.id.llYom);
        nicLayout = (LinearLayout) findViewById(R.id.llNIC);
        titleLayout = (LinearLayout) findViewById(R.id.llTitle);
        initialsLayout = (LinearLayout) findViewById(R.id.llInitials);
        premiumLayout = (LinearLayout) findViewById(R.id.llPremium);
        registrationLayout = (LinearLayout) findViewById(R.id.llRegistrationNumber);
        vehicleCategoryLayout = (LinearLayout) findViewById(R.id.llVehicleCategory);
        vehicleUsageLayout = (LinearLayout) findViewById(R.id.llVehicleUsage);

        nameText = (CustomFontTextView) findViewById(R.id.etName);
        yomText = (CustomFontTextView) findViewById(R.id.etYom);
        addressText = (CustomFontTextView) findViewById(R.id.etAddress);
        dobText = (CustomFontTextView) findViewById(R.id.etDOB);
        nicText = (CustomFontTextView) findViewById(R.id.etNIC);
        titleValueText = (CustomFontTextView) findViewById(R.id.etTitle);
        initialsText = (CustomFontTextView) findViewById(R.id.etInitials);
        premiumText = (CustomFontTextView) findViewById(R.id.etPremium);
        registrationNumberText = (CustomFontTextView) findViewById(R.id.etRegistrationNumber);
        vehicleCategoryText = (CustomFontTextView) findViewById(R.id.etVehicleCategory);
        vehicleUsageText = (CustomFontTextView) findViewById(R.id.etVehicleUsage);
        policyTitleText = (CustomFontTextView) findViewById(R.id.tvPolicyTitle);

        scopeRecyclerView = (RecyclerView) findViewById(R.id.rvScope);
        scopeText = (CustomFontTextView) findViewById(R.id.tvScope);
        termsText = (CustomFontTextView) findViewById(R.id.tvTermsAndConditions);


        // A vertical grid with one column, so the scope rows stack as a plain list.
        scopeRecyclerView.setLayoutManager(new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false));
        scopeAdapter = new ScopeAdapter(this, new ArrayList<>());
        scopeRecyclerView.setAdapter(scopeAdapter);

        // Scope rows do nothing when tapped.
        scopeAdapter.setListener(new ScopeAdapter.OnScopeClickListener() {
            @Override
            public void onScopeClick(Reference item) {

            }
        });

        // Scope text comes from preferences as one string. If the key is missing, the default
        // "empty" is not blank, so it is shown as a single row.
        String scope = prefs.getString(PaymasterConstants.INSURANCE_VEHICLE_SCOPE, "empty");

        scopeText.setText("");
        termsText.setText("");

        // The regex matches one backslash character, so each backslash separates two scope lines.
        // String.split also drops trailing empty pieces.
        List<String> splitScope = Arrays.asList(scope.split("\\\\"));

        ArrayList<Reference> scopeFiller = new ArrayList<>();

        // Blank pieces appear where two backslashes are adjacent. They are skipped so that no
        // empty rows are added.
        for (int i = 0; i < splitScope.size(); i++) {

            if(!splitScope.get(i).equalsIgnoreCase("")){

                scopeFiller.add(new Reference(splitScope.get(i)));
            }
        }

        scopeAdapter.appendItems(scopeFiller);
        scopeAdapter.notifyDataSetChanged();

        // No fee is known at start, so the fee is zero and its label stays hidden until a premium
        // reply shows it.
        feeAmount = "0";
        platformFeeText.setText("");
        platformFeeText.setVisibility(View.GONE);

        String terms = prefs.getString(PaymasterConstants.INSURANCE_VEHICLE_TERMS, "empty");

        // The age rule string is put first, joined to the stored terms by two backslash
        // characters. Splitting on one backslash yields an empty piece between them, which the
        // blank check drops. As a result the age line gets index 0 and the first stored term gets
        // index 2: indices are positions in the split list, not a dense count.
        String termsText1 = getResources().getString(R.string.between_age) + "\\\\" + terms;

        List<String> splitTerms = Arrays.asList(termsText1.split("\\\\"));

        for (int i = 0; i < splitTerms.size(); i++) {

            if(!splitTerms.get(i).equalsIgnoreCase("")){

                // The index becomes the checkbox tag and the ScopeSelection id, so it only needs
                // to be unique, and list positions are.
                TermItem termItem = new TermItem(i, false, splitTerms.get(i));

                termItems.add(termItem);
            }

        }

        // setButtonTintList, used in addTermCheckboxes, exists from API 21. On older devices no
        // term checkboxes are shown and scopeSelections stays empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            addTermCheckboxes();
        }

        // Shows a zero price until the premium reply replaces it.
        premiumText.setText(getResources().getString(R.string.lkr) + " " + "0");

        initialsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Request codes tie each row to its branch in onActivityResult: 1 name, 2 NIC, 3
                // address, 20 initials, 21 registration, 22 year of manufacture, 29 title, 30
                // vehicle category, 31 vehicle usage. The text editors also receive the current
                // value and the code as extras.
                Intent intent = new Intent(InsurancePolicyDetailsMotorActivity.this, InsuranceUpdateTextActivity.class);
                intent.putExtra("VALUE", initialsText.getText().toString());
                intent.putExtra("REQUEST_CODE", 20);
                startActivityForResult(intent, 20);

            }
        });

        titleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The title comes from a list screen. Only a RESULT_OK reply that carries VALUE
                // sets it.
                Intent intent = new Intent(InsurancePolicyDetailsMotorActivity.this, UpdateWithListActivity.class);
                intent.putExtra("REQUEST_CODE", 29);
                startActivityForResult(intent, 29);

            }
        });

        vehicleCategoryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The vehicle category comes back as a LookupItem. onActivityResult then clears
                // any usage chosen earlier.
                Intent intent = new Intent(InsurancePolicyDetailsMotorActivity.this, UpdateWithListActivity.class);
                intent.putExtra("REQUEST_CODE", 30);
                startActivityForResult(intent, 30);

            }
        });

        vehicleUsageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

               // Usage options depend on the category, so the list screen receives the category
               // id. Without a category, only an error dialog is shown.
               if(selectedVehicleCategory != null) {
                   Intent intent = new Intent(InsurancePolicyDetailsMotorActivity.this, UpdateWithListActivity.class);
                   intent.putExtra("REQUEST_CODE", 31);
                   intent.putExtra("categoryId", selectedVehicleCategory.getId());
                   startActivityForResult(intent, 31);
               }
               else{

                   showErrorDialog(getApplication(), null, "Please select a vehicle category",  "Ok", null, null, Boolean.FALSE);
               }
            }
        });

        nicLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(InsurancePolicyDetailsMotorActivity.this, InsuranceUpdateTextActivity.class);
                intent.putExtra("VALUE", nicText.getText().toString());
                intent.putExtra("REQUEST_CODE", 2);
                startActivityForResult(intent, 2);

            }
        });

        nameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(InsurancePolicyDetailsMotorActivity.this, InsuranceUpdateTextActivity.class);
                intent.putExtra("VALUE", nameText.getText().toString());
                intent.putExtra("REQUEST_CODE", 1);
                startActivityForResult(intent, 1);
            }
        });

        addressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The address editor gets all four lines, and onActivityResult accepts its reply
                // only with RESULT_OK.
                Intent intent = new Intent(InsurancePolicyDetailsMotorActivity.this, InsuranceUpdateTextActivity.class);
                intent.putExtra("VALUE1", addressLine1);
                intent.putExtra("VALUE2", addressLine2);
                intent.putExtra("VALUE3", addressLine3);
                intent.putExtra("VALUE4", addressLine4);
                intent.putExtra("REQUEST_CODE", 3);
                startActivityForResult(intent, 3);
            }
        });

        dobLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Marks this pick as a date of birth, so onDateSet writes the full date to
                // dobText.
                isYomPicking = false;

                final Calendar calendar = Calendar.getInstance();
                // The picker opens on today's date, and setMinDate with the same calendar makes
                // today the earliest selectable day. The chosen date comes back through onDateSet
                // on this activity.
                DatePickerDialog dpd = DatePickerDialog.newInstance(
                        InsurancePolicyDetailsMotorActivity.this,
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)
                );
                dpd.setLocale(Locale.ENGLISH);
                dpd.setCancelText("Cancel");
                dpd.setAccentColor(getResources().getColor(R.color.color_blue));
                dpd.setMinDate(calendar);
                dpd.show(getSupportFragmentManager(), "Datepickerdialog");

            }
        });

        yomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(InsurancePolicyDetailsMotorActivity.this, InsuranceUpdateTextActivity.class);
                intent.putExtra("VALUE", yomText.getText().toString());
                intent.putExtra("REQUEST_CODE", 22);
                startActivityForResult(intent, 22);

            }
        });

        registrationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(InsurancePolicyDetailsMotorActivity.this, InsuranceUpdateTextActivity.class);
                intent.putExtra("VALUE", registrationNumberText.getText().toString());
                intent.putExtra("REQUEST_CODE", 21);
                startActivityForResult(intent, 21);
            }
        });

        // When the activity is started with a PageRequest under DATA, that request's filter text
        // becomes the policy title.
        if (this.getIntent().getExtras() != null && this.getIntent().getExtras().getSerializable("DATA") != null) {

            PageRequest item = (PageRequest) this.getIntent().getExtras().getSerializable("DATA");

            String title = item.getFilter();
            policyTitleText.setText(title);
        }

        // basePremium is still "0" here, so this call leaves the button disabled.
        updateSubmitButtonState();


        drawerPlaceHolder = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        drawerMenuFragment = DrawerMenuFragment.newInstance(false, false);

        // Loads the drawer menu into its container. Its callbacks arrive through
        // DrawerMenuListener.
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupDrawer(drawerPlaceHolder, drawerLayout);
        hideKeyboardFor(this);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Stored card details, or null when none are saved, are handed to the payment
                // methods dialog.
                String cardDetails = prefs.getString(PaymasterConstants.USER_CARD_DETAILS, null);

                double ptAmount = 0;

                // The total is recomputed at tap time so that it reflects the latest premium. For
                // basePremium "1500.0" and feeAmount "0" it is "1500.0".
                double basePremiumAmount = Double.parseDouble(basePremium);
                double admiFeeAmount = Double.parseDouble(feeAmount);

                totalAmount = basePremiumAmount + admiFeeAmount + "";

                // The payment methods dialog calls back onPasswordEntered with the chosen method,
                // and that callback continues the flow in verifyUserIdentity.
                showPaymentMethods(totalAmount, cardDetails, "-8", "-8", "0000", ptAmount, new PaymentOptions());
            }
        });

    }

    /**
     * Picks how the user confirms the payment. Security option 1 asks for the account password in
     * a dialog, whose onPasswordSubmitted then proceeds. Otherwise the device credential screen is
     * shown when SHOULD_AUTHENTICATE_USER is set (default true), the device runs API 21 or later
     * and it has a secure lock screen. In all other cases payment proceeds directly.
     */
    private void verifyUserIdentity() {

        boolean isAutoTopUpEnabled = prefs.getBoolean(PaymasterConstants.SHOULD_AUTHENTICATE_USER, true);
        int identityValidationOption = prefs.getInt(PaymasterConstants.USER_SECURITY_OPTION, 0);

        if (identityValidationOption == 1) {

            FragmentManager fragmentManager = getSupportFragmentManager();
            EnterPasswordDialogFragment dialog = EnterPasswordDialogFragment.newInstance("", "", false);
            dialog.show(fragmentManager, "enter_acount_password_dialog_fragment");
        } else {

            if (isAutoTopUpEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                if (keyguardManager.isKeyguardSecure()) {

                    // The card id and loyalty flag are committed synchronously before the
                    // credential screen opens, so they are already stored while this activity is
                    // in the background.
                    prefsEditor.putString(PaymasterConstants.SELECTED_CARD_ID, selectedAccount.getTitle());
                    prefsEditor.putBoolean(PaymasterConstants.IS_LOYALTY, selectedAccount.isRequired());
                    prefsEditor.commit();

                    Intent authIntent = keyguardManager.createConfirmDeviceCredentialIntent(this.getString(R.string.password_confirmation), this.getString(R.string.password_pin_confirmation));
                    // onActivityResult calls proceedWithPayment only when this request returns
                    // RESULT_OK. A cancelled confirmation stops the flow without a message.
                    startActivityForResult(authIntent, PaymasterConstants.CONFIRM_CREDENTIAL_REQUEST_CODE);

                } else {

                    proceedWithPayment();
                }
            } else {

                proceedWithPayment();
            }
        }
    }

    /**
     * One line of terms text together with its position in the split list; the position is used as
     * the checkbox tag.
     */
    private class TermItem {

        private int index;
        private String label;

        public TermItem(int index, boolean isChecked, String label) {
            this.index = index;
            this.label = label;
        }

        public int getIndex(){

            return this.index;
        }

        public String getLabel(){

            return this.label;
        }


    }

    /**
     * Checked state of one term checkbox, found by matching its id to the checkbox tag.
     */
    private class ScopeSelection {

        private int id;
        private boolean isChecked;

        public ScopeSelection(int id, boolean isChecked) {
            this.id = id;
            this.isChecked = isChecked;
        }

        public int getId(){

            return this.id;
        }

        public boolean isChecked(){

            return this.isChecked;
        }

        public void setChecked(boolean checked){

            this.isChecked = checked;
        }
    }

    /**
     * Does nothing when no timer has been created yet. Cancelling a timer that has already
     * finished has no effect.
     */
    private void cancelCountDown() {

        if (countDownTimer != null) {

            countDownTimer.cancel();
        }
    }

    /**
     * First network step after verification: asks the server to check a payment of basePremium
     * with the chosen account's title. The result is handled in
     * onCheckVerifyTransactionWebJobCompletedEvent, which either submits at once or continues with
     * challengePayment. Progress stays on screen until a handler dismisses it.
     */
    private void proceedWithPayment() {

        if (isNetworkConnected()) {

            requestManager.addJobInBackground(new PaymentChallengeTask(basePremium, selectedAccount.getTitle()));
            showProgress();
        } else {

            showSnackbar(policyTitleText, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Requests a card gateway session for the account's code, and
     * onCreatePaymentGatewaySessionWebJobCompletedEvent handles the reply. It is also the retry
     * step when a payment comes back BLOCKED.
     */
    private void challengePayment() {

        if (isNetworkConnected()) {

            requestManager.addJobInBackground(new MpgSessionRequest(selectedAccount.getCode()));
            showProgress();
        } else {

            showSnackbar(policyTitleText, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Enables submit only when a positive premium and total are known, every term checkbox is
     * checked and the detail fields all have text; otherwise it disables it. It runs after each
     * change that can affect these checks, and it throws if basePremium or totalAmount is not
     * numeric. Example: with a premium of "1500.0" and every field filled but one term unchecked,
     * the button stays disabled.
     */
    private void updateSubmitButtonState(){

        boolean isAllTermsAccepted = true;

        for(ScopeSelection selection: scopeSelections){

            if(!selection.isChecked()){

                isAllTermsAccepted = false;
                break;
            }
        }

        if(Double.parseDouble(basePremium) > 0 &&
                isAllTermsAccepted &&
                nameText.getText().length() > 0 &&
                addressText.getText().length() > 0 &&
                dobText.getText().length() > 0 &&
                yomText.getText().length() > 0 &&
                dobText.getText().length() > 0 &&
                vehicleCategoryText.getText().length() > 0 &&
                vehicleUsageText.getText().length() > 0 &&
                Double.parseDouble(totalAmount) > 0 &&
                titleValueText.getText().length() > 0 &&
                initialsText.getText().length() > 0 &&
                nicText.getText().length() > 0 &&
                registrationNumberText.getText().length() > 0){

            // The background changes with the enabled state, so the button looks inactive whenever
            // it cannot be tapped.
            submitButton.setEnabled(true);
            submitButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
        }
        else{

            submitButton.setEnabled(false);
            submitButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        }
    }

    /**
     * Requests the premium for the chosen category and usage, and does nothing until both are set.
     * The reply arrives as a SerializableNamedList.
     */
    private void fetchInsuranceFees(){

        if(selectedVehicleCategory != null && selectedVehicleUsage != null){

            if(isNetworkConnected()){

                // Progress is shown before the job is queued, and the fee handler dismisses it on
                // any reply.
                showProgress();
                requestManager.addJobInBackground(new MotorPremiumTask(selectedVehicleCategory.getId(), selectedVehicleUsage.getId()));
            }
            else{

                dismissProgress();
                showSnackbar(scopeRecyclerView, getString(R.string.no_internet_connetion));
            }
        }
    }

    /**
     * Last step of every payment path. It sends the form values, the address lines, the account,
     * the password, the 3-D Secure id, and the stored mobile number and email (empty if absent) as
     * a MotorInsuranceTask. It needs selectedVehicleCategory and selectedVehicleUsage to be set;
     * an enabled submit button implies both, since their texts are filled only with a selection.
     * The outcome is handled in onPostTransactionDirectAmountPayWebJobCompletedEvent.
     */
    private void submitInsurancePolicy(){

        String mobileNumber = prefs.getString(PaymasterConstants.USER_MOBILE_NUMBER, "");

        String userEmail = prefs.getString(PaymasterConstants.USER_EMAIL, "");

        requestManager.addJobInBackground(new MotorInsuranceTask(basePremium, selectedAccount, "1", threeDsSessionId, titleValueText.getText().toString(),
                initialsText.getText().toString(), nameText.getText().toString(), nicText.getText().toString(),
                addressLine1, addressLine2, addressLine3, addressLine4, mobileNumber, userEmail, dobText.getText().toString(),
                yomText.getText().toString(), accountPassword, "-8", selectedVehicleCategory.getId(), selectedVehicleUsage.getId(),
                yomText.getText().toString(), registrationNumberText.getText().toString()));

        try {
            JSONObject vEvent = new JSONObject();
            vEvent.put("screen", TAG);
        } catch (Exception e) {

        }
    }

    /**
     * Replaces the container's fragment. Both branches put the transaction on the back stack,
     * named by tag only when shouldPushToStack is true. Any exception is printed and swallowed,
     * leaving the container unchanged.
     */
    private void replaceFragment(final Fragment fragment, final int containerId, boolean shouldPushToStack, String tag) {

        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(containerId, fragment);

            if (shouldPushToStack) {
                transaction.addToBackStack(tag);
            } else {
                transaction.addToBackStack(null);
            }

            transaction.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one checkbox and one spacer per term line in termsLayout, and registers an unchecked
     * ScopeSelection for each, so submit stays disabled until all the boxes are ticked.
     */
    private void addTermCheckboxes() {

        for (int i = 0; i < termItems.size(); i++) {

            TermItem termItem = termItems.get(i);

            CheckBox theCheckbox = new CheckBox(this);
            // A dashed placeholder in the label is replaced by the premium. This runs once from
            // onCreate while basePremium is "0", so the placeholder becomes "0 ".
            theCheckbox.setText(termItem.getLabel().replace(" -------------", basePremium + " "));

            theCheckbox.setTextColor(getResources().getColor(R.color.colorTextBlue70));
            theCheckbox.setTextSize(13);
            // The tag is an Integer index. The listener casts it back to int to find the matching
            // ScopeSelection.
            theCheckbox.setTag(termItem.getIndex());

            theCheckbox.setButtonTintList(getResources().getColorStateList(R.color.checkbox_app_color));
            // The age line, which contains "18-65", is centred beside its box; other lines align
            // to the top.
            theCheckbox.setGravity(termItem.getLabel().contains("18-65") ? Gravity.CENTER_VERTICAL : Gravity.TOP);

            theCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                   // Updates the selection with the same id, then recomputes the button state.
                   for(ScopeSelection selection: scopeSelections){

                        if(selection.getId() == (int) buttonView.getTag()){

                            selection.setChecked(isChecked);
                        }
                   }

                   updateSubmitButtonState();
                }
            });

            termsLayout.addView(theCheckbox);

            scopeSelections.add(new ScopeSelection(termItem.getIndex(), false));


            // An empty layout with a minimum height of 20 pixels spaces the checkboxes apart.
            LinearLayout gap = new LinearLayout(this);
            gap.setMinimumHeight(20);
            gap.setMinimumWidth(termsLayout.getWidth());

            termsLayout.addView(gap);

            updateSubmitButtonState();
        }
    }

    /**
     * Starts a 3-D Secure attempt once the gateway session is updated. It makes new order and
     * transaction ids, a new threeDsSessionId and a fresh totalAmount, then runs the enrolment
     * check.
     */
    private void initiatePaymentSession() {

        orderId = UUID.randomUUID().toString();
        // Keeps the eight characters before the first hyphen of the UUID's standard 8-4-4-4-12
        // form.
        orderId = orderId.substring(0, orderId.indexOf('-'));

        transactionId = UUID.randomUUID().toString();
        transactionId = transactionId.substring(0, transactionId.indexOf('-'));

        threeDsSessionId = ValidationUtils.generateId();

        totalAmount = Double.parseDouble(basePremium) + Double.parseDouble(feeAmount) + "";

        // sendPaymentRequest queues a ThreeDsCheckTask, and onD3SWebJobCompletedEvent handles its
        // reply.
        sendPaymentRequest(sessionId, totalAmount, currency, threeDsSessionId, selectedAccount.getCode());
    }

    /**
     * Opens the payment methods dialog and keeps it in a field while shown. The user's choice
     * returns through onPasswordEntered.
     */
    private void showPaymentMethods(String paidAmount, String cardDetails, String payActionId, String transactionType,
                                    String accountNumberOrPhone, double basicAmount, PaymentOptions options) {

        paymentMethodsDialog = PaymentMethodsFragment.newInstance(paidAmount, cardDetails, payActionId, transactionType,
                accountNumberOrPhone, false, basicAmount, options, "", "", "");
        paymentMethodsDialog.show(getSupportFragmentManager(), "show_payment_methods_fragment");
    }

    /**
     * Final step before submission. Restores the attempt saved in the enrolled branch of
     * onD3SWebJobCompletedEvent and removes those keys so a later attempt starts without them. Any
     * key that is absent keeps the field's current value.
     */
    public void resumePaymentAfterVerification(String threeDsSessionId, String authenticationToken, String tEnrolled) {

        showProgress();

        // The id argument overrides the field: it is the gateway's 3DSecureId after a challenge,
        // or this activity's own generated id when no challenge was needed.
        this.threeDsSessionId = threeDsSessionId;
        sessionId = prefs.getString(PaymasterConstants.SESSION_ID, sessionId);
        orderId = prefs.getString(PaymasterConstants.ORDER_ID, orderId);
        transactionId = prefs.getString(PaymasterConstants.TRANSACTION_ID, transactionId);
        totalAmount = prefs.getString(PaymasterConstants.AMOUNT, totalAmount);
        currency = prefs.getString(PaymasterConstants.CURRENCY, currency);

        prefsEditor.remove(PaymasterConstants.SESSION_ID);
        prefsEditor.remove(PaymasterConstants.ORDER_ID);
        prefsEditor.remove(PaymasterConstants.TRANSACTION_ID);
        prefsEditor.remove(PaymasterConstants.AMOUNT);
        prefsEditor.remove(PaymasterConstants.CURRENCY);
        prefsEditor.commit();

        submitInsurancePolicy();
    }

    /**
     * Callback from the payment methods dialog. It stores the chosen method before identity
     * verification, which needs the method on the device credential path.
     */
    @Override
    public void onPasswordEntered(AccountSettings selectedPaymentMethod, String promoCode, String password) {

        selectedAccount = selectedPaymentMethod;
        verifyUserIdentity();
    }

    /**
     * Callback from the account password dialog. The password is kept for MotorInsuranceTask, and
     * payment proceeds without a device check.
     */
    @Override
    public void onPasswordSubmitted(String password, Boolean fromForgotPassword) {

        accountPassword = password;
        proceedWithPayment();
    }

    /**
     * Progress was dismissed before the challenge screen opened and no state is reset here, so
     * after a cancel the user can tap submit again.
     */
    @Override
    public void on3DSecureCancel() {

    }

    @Override
    public void onBackClicked() {

        this.finish();
    }

    @Override
    public void onMenuClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * Full-screen dialog with a countdown. message fills the title row (hidden when empty),
     * subTitle fills the body, option1 labels the primary button, and the secondary button reads
     * cancel. Tapping either button, or letting the timer run out, stops the countdown, dismisses
     * the dialog and calls the matching listener method; a timeout counts as primary.
     * countdownTimer is the duration in milliseconds.
     */
    protected void showCountdownWarningDialog(Context context, String message, String subTitle, String option1, boolean isCancellable, int countdownTimer, SecondaryActionListener listener) {

        warningDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        warningDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.custom_warning_layout, null, false);

        TextView msgTxtView = (CustomFontTextView) dialogView.findViewById(R.id.msg_tv);
        TextView titleTxtView = (CustomFontTextView) dialogView.findViewById(R.id.title_tv);
        LinearLayout titleView = (LinearLayout) dialogView.findViewById(R.id.title_view);

        msgTxtView.setText(subTitle);

        if (message != null && message.length() > 0) {
            titleView.setVisibility(View.VISIBLE);
            titleTxtView.setText(message);
        } else {
            titleView.setVisibility(View.GONE);
        }


        CustomFontButton option1Btn = (CustomFontButton) dialogView.findViewById(R.id.option1Btn);
        Button option2Btn = (CustomFontButton) dialogView.findViewById(R.id.option2Btn);

        option1Btn.setText(option1);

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

        // Ticks once a second, and onFinish acts like a primary tap.
        countDownTimer = new CountDownTimer(countdownTimer, 1000) {

            @Override
            public void onFinish() {

                cancelCountDown();
                warningDialog.dismiss();

                if (listener != null) {
                    listener.onPrimary();
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Whole seconds left, modulo 60, padded to two digits: with 9400 ms left it shows
                // "09". The primary label becomes the pay-without-promo text plus this count,
                // replacing the option1 text.
                final String secondsText = String.format("%02d", millisUntilFinished / 1000 % 60);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        option1Btn.setText(getString(R.string.pay_without_promo) + " ( " + secondsText + " )");
                    }
                });
            }
        };

        warningDialog.setContentView(dialogView);
        // isCancellable decides whether back or an outside tap may dismiss the dialog. Even then,
        // the dismiss listener below still stops the timer and hides progress.
        if (isCancellable) {
            warningDialog.setCancelable(true);
        } else {
            warningDialog.setCancelable(false);
        }

        // The timer starts only when this call is the one that shows the dialog.
        if (!warningDialog.isShowing()) {
            warningDialog.show();
            countDownTimer.start();
        }

        // Runs on every dismissal, including those caused by the buttons and the timer, so
        // cancelCountDown may run twice. Cancelling an already cancelled timer does nothing.
        warningDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {

                cancelCountDown();
                dismissProgress();
            }
        });

    }

    @Override
    public void onCancel(Boolean fromForgotPassword) {

    }

    @Override
    public void closeDrawer(boolean animate) {

    }

    /**
     * Routes results from the credential screen, the 3-D Secure screen, the field editors and the
     * payment result screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The gateway SDK consumes its own 3-D Secure result and reports it through
        // on3DSecureComplete or on3DSecureCancel.
        if (Gateway.handle3DSecureResult(requestCode, resultCode, data, this)) {
            // handled by the SDK
            return;
        }

        // A confirmed device credential continues to the payment check; a cancelled confirmation
        // does nothing.
        if(requestCode == PaymasterConstants.CONFIRM_CREDENTIAL_REQUEST_CODE) {

            if (resultCode == RESULT_OK) {
                proceedWithPayment();
            }
        }

        // Text fields (codes 1, 2, 20, 21, 22, and 18 for the year) are updated whenever the reply
        // carries VALUE, whatever the result code. The address and list codes below require
        // RESULT_OK.
        if (requestCode == 1) {

            if (data != null && data.hasExtra("VALUE")) {

                nameText.setText(data.getStringExtra("VALUE"));
            }
        } else if (requestCode == 2) {

            if (data != null && data.hasExtra("VALUE")) {

                nicText.setText(data.getStringExtra("VALUE"));
            }
        } else if (requestCode == 22) {

            if (data != null && data.hasExtra("VALUE")) {

                yomText.setText(data.getStringExtra("VALUE"));
            }
        } else if (requestCode == 21) {

            if (data != null && data.hasExtra("VALUE")) {

                registrationNumberText.setText(data.getStringExtra("VALUE"));
            }
        } else if (requestCode == 20) {

            if (data != null && data.hasExtra("VALUE")) {

                initialsText.setText(data.getStringExtra("VALUE"));
            }
        } else if (requestCode == 18) {

            if (data != null && data.hasExtra("VALUE")) {

                yomText.setText(data.getStringExtra("VALUE"));
            }
        } else if (requestCode == 3 && resultCode == RESULT_OK) {

            if (data != null && data.hasExtra("VALUE1")) {

                addressLine1 = data.getStringExtra("VALUE1");
            }

            if (data != null && data.hasExtra("VALUE2")) {

                addressLine2 = data.getStringExtra("VALUE2");
            }

            if (data != null && data.hasExtra("VALUE3")) {

                addressLine3 = data.getStringExtra("VALUE3");
            }

            if (data != null && data.hasExtra("VALUE4")) {

                addressLine4 = data.getStringExtra("VALUE4");
            }

            String address = addressLine1;

            if(addressLine2.length() > 0){

                address = address + ", " + addressLine2;
            }

            address = address + ", " + addressLine3 + ", " + addressLine4;

            addressText.setText(address);
        }
        else if (requestCode == 29 && resultCode == RESULT_OK) {

            if (data != null && data.hasExtra("VALUE")) {

                titleValueText.setText(data.getStringExtra("VALUE"));
            }
        }
        else if (requestCode == 30 && resultCode == RESULT_OK) {

            if (data != null && data.hasExtra("VALUE")) {

                // The list screen returns a LookupItem. Its description is shown, and its id is
                // later used to pick usages and request the premium.
                selectedVehicleCategory = (LookupItem) data.getSerializableExtra("VALUE");
                vehicleCategoryText.setText(selectedVehicleCategory.getDescription());
            }

            // Any earlier usage belonged to the old category, so it is cleared even when no new
            // category came back.
            selectedVehicleUsage = null;
            vehicleUsageText.setText("");
        }
        else if (requestCode == 31 && resultCode == RESULT_OK) {

            if (data != null && data.hasExtra("VALUE")) {

                selectedVehicleUsage = (LookupEntry) data.getSerializableExtra("VALUE");
                vehicleUsageText.setText(selectedVehicleUsage.getDescription());
            }

            // A usage reply recomputes the button and, when both selections are set, asks for the
            // premium. It returns early, so the shared update below does not run a second time.
            updateSubmitButtonState();

            if(selectedVehicleUsage != null && selectedVehicleCategory != null){

                fetchInsuranceFees();
            }
            return;

        } else {

            // Code 65 is the payment result screen from openPaymentResult: when it closes, this
            // screen closes too. Any other unmatched code returns without touching the button.
            if (requestCode == 65) {

                this.finish();
            }
            return;
        }
        // Shared tail for the field branches above.
        updateSubmitButtonState();

    }

    /**
     * Send payment request.
     *
     * @param sessionId              MasterCard gateway session ID
     */
    private void sendPaymentRequest(String sessionId, String totalAmount, String currency, String threeDsTransactionId, String merchant) {
        // When offline, the progress shown by earlier steps is dismissed and a snackbar is shown,
        // which ends the attempt.
        if (!isNetworkConnected()) {

            dismissProgress();
            showSnackbar(policyTitleText, getString(R.string.no_internet_connetion));
            return;
        }

        requestManager.addJobInBackground(new ThreeDsCheckTask(sessionId, totalAmount, currency, threeDsTransactionId, merchant, false));
    }

    /**
     * Handles the 3-D Secure result returned by the gateway.
     */
    @Override
    public void on3DSecureComplete(GatewayMap response) {

        JSONObject event;
        String summeryStatus;

        // A null gateway response is treated like a failed check.
        if (response != null) {

            // A reply without a 3DSecureId or a summaryStatus counts as a failed check and shows
            // the card error.
            if (!response.containsKey("3DSecureId")
                    || response.get("3DSecureId") == null
                    || response.get("summaryStatus") == null) {

                showErrorDialog(this, null, getString(R.string.your_card_is_not_internet_enabled), "Ok", null, null, Boolean.FALSE);

                try {
                    event = new JSONObject();
                    event.put("screen", TAG);
                    summeryStatus = "missing_params";
                } catch (Exception e) {
                    return;
                }

            } else if (((String) response.get("summaryStatus")).equalsIgnoreCase("PROCEED")) {

                // PROCEED resumes submission with the gateway's 3DSecureId. The "" + concatenation
                // turns a missing token or enrolment value into the string "null".
                resumePaymentAfterVerification("" + response.get("3DSecureId"), "" + response.get("authenticationToken"), "" + response.get("veResEnrolled"));

                try {
                    event = new JSONObject();
                    event.put("screen", TAG);
                    summeryStatus = "proceed";
                } catch (Exception e) {
                    return;
                }

            } else {

                showErrorDialog(this, null, getString(R.string.your_card_is_not_internet_enabled), "Ok", null, null, Boolean.FALSE);
                try {
                    event = new JSONObject();
                    event.put("screen", TAG);
                    summeryStatus = "do_not_proceed";
                } catch (Exception e) {
                    return;
                }
            }
        } else {

            showErrorDialog(this, null, getString(R.string.your_card_is_not_internet_enabled), "Ok", null, null, Boolean.FALSE);

            try {
                event = new JSONObject();
                event.put("screen", TAG);
                summeryStatus = "null_result";
            } catch (Exception e) {
                return;
            }
        }

        try {
            event.put("summeryStatus", summeryStatus);
        } catch (Exception e) {

        }
    }


    /**
     * Finishes the screen, discarding any details entered so far.
     */
    @Override
    public void onBackPressed() {

        this.finish();
    }

    /**
     * Result of the payment check queued by proceedWithPayment. CHALLENGE_PAYMENT goes through the
     * card gateway, and PROCEED submits at once. Rejected, blacklisted and failure statuses clear
     * IS_CUSTOM_VALUE_RELOAD and show a blocked screen or an error. A null status falls to the
     * last branch, which shows the server message, or the default one when that message is empty.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCheckVerifyTransactionWebJobCompletedEvent(final VerifyTransactionEvent response) {

        if (response.getStatus() != null
                && response.getStatus().equalsIgnoreCase(PaymasterConstants.CHALLENGE_PAYMENT)) {

            challengePayment();
        } else if (response.getStatus() != null
                && response.getStatus().equalsIgnoreCase(PaymasterConstants.PROCEED)) {

            submitInsurancePolicy();

        } else if (response.getStatus() != null
                && response.getStatus().equalsIgnoreCase(PaymasterConstants.PAYMENT_REQUEST_REJECTED)) {

            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.commit();
            dismissProgress();
            startActivity(new Intent(InsurancePolicyDetailsMotorActivity.this, PaymentsBlockedActivity.class));
        } else if (response.getStatus() != null
                && response.getStatus().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {

            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.commit();
            dismissProgress();
            startActivity(new Intent(InsurancePolicyDetailsMotorActivity.this, UserBlockedActivity.class));
            // A blacklisted user also loses this screen, while a rejected payment leaves it
            // underneath the blocked screen.
            this.finish();
        } else if (response.getStatus() != null
                && response.getStatus().equalsIgnoreCase(PaymasterConstants.FAILURE)) {

            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.commit();
            dismissProgress();
            showErrorDialog(this, null, getString(R.string.default_error_message), "Ok", null, null, Boolean.FALSE);
        } else {

            dismissProgress();
            showErrorDialog(this, null, !response.getMessage().equalsIgnoreCase("") ? response.getMessage() : getString(R.string.default_error_message), "Ok", null, null, Boolean.FALSE);
            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.commit();
        }


    }

    /**
     * Result of MpgSessionRequest. On success the new session is updated with the account's title
     * and code while progress stays on screen. Other statuses dismiss progress and show the
     * blocked user screen, maintenance, or a failure dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreatePaymentGatewaySessionWebJobCompletedEvent(final CreatePaymentGatewaySessionEvent response) {

        if (response.getStatus() != null
                && response.getStatus().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {

            // Stored here because initiatePaymentSession and the state saved before a challenge
            // both read it.
            sessionId = response.getSessionId();
            requestManager.addJobInBackground(new SessionUpdateJob(sessionId, selectedAccount.getTitle(), selectedAccount.getCode()));
        } else if (response.getStatus() != null
                && response.getStatus().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {

            dismissProgress();
            startActivity(new Intent(InsurancePolicyDetailsMotorActivity.this, UserBlockedActivity.class));
            finish();
        } else if (response.getStatus() != null
                && response.getStatus().equalsIgnoreCase(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {

            dismissProgress();
            openMaintenance();
        } else {

            dismissProgress();
            // The failure dialog's actions do nothing; only the dialog closes.
            showErrorDialog(this, null, getString(R.string.transaction_failed_error), "Ok", null, new SecondaryActionListener() {
                @Override
                public void onPrimary() {

                }

                @Override
                public void onSecondary() {

                }
            }, Boolean.TRUE);
        }
    }

    /**
     * Reply to ThreeDsCheckTask. summaryStatus is read from "3DSecure.summaryStatus", and from
     * "3DSecure.veResEnrolled" only when the first key is absent. "Y" or CARD_ENROLLED saves the
     * attempt and calls Gateway.start3DSecureActivity. CARD_NOT_ENROLLED and AUTHENTICATION_NOT_AVAILABLE go straight
     * to submission with the threeDsSessionId from initiatePaymentSession. Any other value, null
     * included, shows the card error.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onD3SWebJobCompletedEvent(final GatewayItemHolder response) {

        InsurancePolicyDetailsMotorActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (response.getName() != null
                        && response.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {

                    // Progress is dismissed before any branch, so the challenge screen or error
                    // dialog is not covered by it; resumePaymentAfterVerification shows it again.
                    dismissProgress();

                    GatewayMap cResponse = response.getGatewayValue();

                    String summaryStatus = null;
                    String htmlBody = null;
                    String xid = null;
                    String gatewayRecommendation = null;

                    String key1 = "3DSecure.summaryStatus";
                    String key2 = "3DSecure.veResEnrolled";

                    if (!cResponse.containsKey(key1)) {

                        if (cResponse.containsKey(key2)) {

                            summaryStatus = (String) cResponse.get(key2);
                        }
                    } else {

                        summaryStatus = (String) cResponse.get(key1);
                    }

                    // HTML for the challenge page, passed to Gateway.start3DSecureActivity. It
                    // stays null when the key is absent.
                    key1 = "3DSecure.authenticationRedirect.simple.htmlBodyContent";
                    if (cResponse.containsKey(key1)) {

                        htmlBody = (String) cResponse.get(key1);
                    }

                    key1 = "3DSecure.xid";
                    if (cResponse.containsKey(key1)) {

                        xid = (String) cResponse.get(key1);
                    }

                    key1 = "response.gatewayRecommendation";
                    if (cResponse.containsKey(key1)) {

                        gatewayRecommendation = (String) cResponse.get(key1);
                    }

                    if ("Y".equalsIgnoreCase(summaryStatus) || "CARD_ENROLLED".equalsIgnoreCase(summaryStatus)) {

                        // Persisted because resumePaymentAfterVerification reads these values back
                        // from preferences, not from the fields. commit writes synchronously, so
                        // they are stored before Gateway.start3DSecureActivity is called.
                        prefsEditor.putString(PaymasterConstants.SESSION_ID, sessionId);
                        prefsEditor.putString(PaymasterConstants.ORDER_ID, orderId);
                        prefsEditor.putString(PaymasterConstants.TRANSACTION_ID, transactionId);
                        prefsEditor.putString(PaymasterConstants.AMOUNT, totalAmount);
                        prefsEditor.putString(PaymasterConstants.CURRENCY, currency);
                        prefsEditor.commit();

                        Gateway.start3DSecureActivity(InsurancePolicyDetailsMotorActivity.this, htmlBody, "Card Verification");
                    } else if ("CARD_NOT_ENROLLED".equalsIgnoreCase(summaryStatus)) {
                        // No challenge is possible for this card, so submission uses the id
                        // generated for this attempt.
                        resumePaymentAfterVerification(threeDsSessionId, "", "");
                    } else if ("AUTHENTICATION_NOT_AVAILABLE".equalsIgnoreCase(summaryStatus)) {
                        resumePaymentAfterVerification(threeDsSessionId, "", "");
                    } else {
                        showErrorDialog(InsurancePolicyDetailsMotorActivity.this, null, getString(R.string.your_card_is_not_internet_enabled), "Ok", null, null, Boolean.FALSE);
                    }

                } else if (response.getName() != null
                        && response.getName().equalsIgnoreCase(PaymasterConstants.ERROR)) {

                    // A gateway error shows a try-again message with no listener; any other name
                    // shows a failure message whose listener does nothing.
                    InsurancePolicyDetailsMotorActivity.this.dismissProgress();
                    String error = getString(R.string.sorry_please_try_again);
                    SecondaryActionListener listener = null;
                    showErrorDialog(InsurancePolicyDetailsMotorActivity.this, null, error, "Ok", null, listener, Boolean.TRUE);
                } else {

                    InsurancePolicyDetailsMotorActivity.this.dismissProgress();
                    String error = getString(R.string.transaction_failed_error);
                    SecondaryActionListener listener = new SecondaryActionListener() {
                        @Override
                        public void onPrimary() {

                        }

                        @Override
                        public void onSecondary() {

                        }
                    };
                    showErrorDialog(InsurancePolicyDetailsMotorActivity.this, null, error, "Ok", null, listener, Boolean.TRUE);
                }
            }
        });


    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Job replies reach this activity only while it is registered, from here until onStop.
            // EventBus throws on a second register call, and that error is swallowed.
            EventBus.getDefault().register(this);
        } catch (Throwable ignored) {

        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // While the 3-D Secure or credential screen covers this one, the activity is unregistered,
        // so an event posted in that window is not delivered here.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Reply to SessionUpdateJob; success starts the 3-D Secure attempt. It runs on the main
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateMPGSessionWebJobCompletedEvent(final TokenName response) {

        if (response.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {

            initiatePaymentSession();
        } else {

            dismissProgress();
            showErrorDialog(this, null, getString(R.string.default_error_message), "Ok", null, null, Boolean.FALSE);
        }
    }

    @Subscribe
    public void onGetMotorInsuranceFeesWebJobCompletedEvent(final SerializableNamedList response) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                dismissProgress();

                if (response.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {

                    // An empty item list leaves the previous premium and price in place.
                    if (response.getItems().size() > 0) {

                        // Worked example: a total premium of 1500.0 and a service fee of 50.0 give
                        // basePremium "1500.0" and premiumText as the lkr string followed by
                        // "1550.00", the premium plus the fee. The fee label is built from
                        // "1500.00", then " + ", then "50.00". totalAmount is set to the premium
                        // alone.
                        basePremium = "" + ((PremiumItem) response.getItems().get(0)).getTotalPremium();
                        double platformFee = ((PremiumItem) response.getItems().get(0)).getServiceFee();
                        totalAmount = basePremium;

                        premiumText.setText(getResources().getString(R.string.lkr) + " "
                                + String.format("%.2f", Double.parseDouble(basePremium) + platformFee));

                        String premiumLabel = String.format(Locale.ENGLISH,
                                getResources().getString(R.string.includes_platform_fee_amount),
                                String.format("%.2f", ((PremiumItem) response.getItems().get(0)).getTotalPremium()));
                        String feeLabel = " + " + String.format(Locale.ENGLISH,
                                getResources().getString(R.string.includes_platform_fee),
                                String.format("%.2f", ((PremiumItem) response.getItems().get(0)).getServiceFee()));

                        platformFeeText.setText(premiumLabel + feeLabel);
                        platformFeeText.setVisibility(View.VISIBLE);
                    }
                } else {

                    showErrorDialog(InsurancePolicyDetailsMotorActivity.this, "",
                            getResources().getString(R.string.default_error_message),
                            getResources().getString(R.string.ok), "", null, Boolean.FALSE);
                }
            }
        });
    }

    /**
     * Outcome of MotorInsuranceTask, chosen by response id. Success opens the result screen unless
     * the subtitle is "24". Promo code problems offer a 10-second countdown to pay without the
     * promo, INVALID_TOKEN restarts at SplashActivity, and TEMPORARILY_UNAVAILABLE opens
     * maintenance. The other statuses each pick a title, message, listener and cancellable flag,
     * then fall through to the one error dialog at the end.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostTransactionDirectAmountPayWebJobCompletedEvent(final DetailedItem response) {


        // A non-success outcome clears IS_CUSTOM_VALUE_RELOAD first. Several branches below also
        // clear reload_amount_in_points.
        if (response.getId() == null
                || !response.getId().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.commit();
        }
        String message;
        String title = null;
        SecondaryActionListener listener = null;
        Boolean isCancellable = Boolean.FALSE;
        if (response.getId() != null
                && response.getId().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {

            {
                try {
                    JSONObject event = new JSONObject();
                    event.put("screen", "PayButtonFragment");
                    event.put("result", PaymasterConstants.SUCCESS);
                } catch (Exception e) {

                }
            }
            // Subtitle "24" only hides progress and stays on this screen. Any other subtitle opens
            // the result screen, and when that screen closes this activity finishes through
            // request code 65.
            if (response.getSubtitle().equals("24")) {
                dismissProgress();
            } else {
                prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                prefsEditor.commit();
                dismissProgress();
                // Argument order matters here: subtitle goes in as amount, description as the
                // value put under accountOrMobileNumber, link as productType, and isActive as
                // shouldSaveContact.
                openPaymentResult(true, response.getSubtitle(), response.getDescription(), response.getLink(), response.isActive());

            }
            return;
        } else if (response.getId().equalsIgnoreCase("BLOCKED")) {

            dismissProgress();
            title = "";
            message = getString(R.string.please_try_the_payment_again);
            // BLOCKED offers a retry that starts a new gateway session through challengePayment,
            // reusing the chosen account.
            listener = new SecondaryActionListener() {
                @Override
                public void onPrimary() {

                    challengePayment();
                }

                @Override
                public void onSecondary() {

                }
            };
            isCancellable = Boolean.TRUE;
        } else if (response.getId() != null
                && response.getId().equalsIgnoreCase("postpaid_mobile_number")) {
            {
                try {
                    JSONObject event = new JSONObject();
                    event.put("screen", "PayButtonFragment");
                    event.put("result", "postpaid_mobile_number");
                } catch (Exception e) {

                }
            }
            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.remove("reload_amount_in_points");
            prefsEditor.commit();
            dismissProgress();

            title = getString(R.string.post_paid_number);
            message = getString(R.string.postpaid_on_prepaid_message);
            isCancellable = Boolean.TRUE;
        } else if (response.getId() != null
                && response.getId().equalsIgnoreCase("invalid_account_number")) {

            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.remove("reload_amount_in_points");
            prefsEditor.commit();
            dismissProgress();
            title = getString(R.string.invalid_account_number);
            message = getString(R.string.postpaid_on_prepaid_message);

            isCancellable = Boolean.TRUE;
        } else if (response.getId() != null
                && response.getId().equalsIgnoreCase(PaymasterConstants.LIMIT_EXCEEDED)) {
            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.remove("reload_amount_in_points");
            prefsEditor.commit();
            dismissProgress();
            title = "";
            message = getString(R.string.sorry_limit_exceeded);
            isCancellable = Boolean.TRUE;
        } else if (response.getId() != null
                && response.getId().equalsIgnoreCase(PaymasterConstants.INVALID_PASSWORD)) {
            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.remove("reload_amount_in_points");
            prefsEditor.commit();
            dismissProgress();
            title = getString(R.string.invalid_account_password);
            message = getString(R.string.check_account_password_and_try_again);
        } else if (response.getId() != null
                && response.getId().equalsIgnoreCase(PaymasterConstants.M_CASH_DISABLED)) {
            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.commit();
            dismissProgress();
            message = getString(R.string.m_cash_disabled_message);
        } else if (response.getId() != null
                && response.getId().equalsIgnoreCase(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
            dismissProgress();
            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.remove("reload_amount_in_points");
            prefsEditor.commit();
            openMaintenance();
            return;
        } else if (response.getId().equalsIgnoreCase(PaymasterConstants.OUT_OF_SERVICE)) {
            dismissProgress();
            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.remove("reload_amount_in_points");
            prefsEditor.commit();
            message = getString(R.string.out_of_service_message);
        } else if (response.getId().equalsIgnoreCase("too_busy")) {
            dismissProgress();
            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.remove("reload_amount_in_points");
            prefsEditor.commit();
            message = getString(R.string.rmq_busy_message);
        } else if (response.getId().equalsIgnoreCase(PaymasterConstants.INVALID_TOKEN)) {
            dismissProgress();
            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.remove("reload_amount_in_points");
            prefsEditor.commit();
            startActivity(new Intent(this, SplashActivity.class));
            this.finish();
            return;
        } else if (response.getId().equalsIgnoreCase("mcash_account_validation_timeout")) {
            dismissProgress();
            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.remove("reload_amount_in_points");
            prefsEditor.commit();
            message = getString(R.string.time_out_error_message);
        } else if (response.getId().equalsIgnoreCase("duplicate_reload")) {
            {
                try {
                    JSONObject event = new JSONObject();
                    event.put("screen", "PayButtonFragment");
                    event.put("result", "duplicate_reload");
                } catch (Exception e) {

                }
            }
            dismissProgress();
            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.remove("reload_amount_in_points");
            prefsEditor.commit();
            message = getString(R.string.duplicate_reload_message);
        } else if (response.getId() != null
                && response.getId().equalsIgnoreCase(PaymasterConstants.INVALID_UTIL_ACC_NUMBER)) {
            {
                try {
                    JSONObject event = new JSONObject();
                    event.put("screen", "PayButtonFragment");
                    event.put("result", PaymasterConstants.INVALID_UTIL_ACC_NUMBER);
                } catch (Exception e) {

                }
            }

            dismissProgress();
            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.commit();
            message = "Invalid utility account number.";
        } else if (response.getId().equalsIgnoreCase(PaymasterConstants.ONGOING_RELOAD_REQUEST_FOUND)) {
            {
                try {
                    JSONObject event = new JSONObject();
                    event.put("screen", "PayButtonFragment");
                    event.put("result", PaymasterConstants.ONGOING_RELOAD_REQUEST_FOUND);
                } catch (Exception e) {

                }
            }
            dismissProgress();
            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.remove("reload_amount_in_points");
            prefsEditor.commit();
            message = getString(R.string.ongoing_reload_request_found);

        } else if (response.getId().equalsIgnoreCase(PaymasterConstants.INSUFFICIENT_FUNDS)) {
            {
                try {
                    JSONObject event = new JSONObject();
                    event.put("screen", "PayButtonFragment");
                    event.put("result", PaymasterConstants.INSUFFICIENT_FUNDS);
                } catch (Exception e) {

                }
            }
            dismissProgress();
            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.remove("reload_amount_in_points");
            prefsEditor.commit();
            message = "Transaction declined due to insufficient funds.";
        } else if (response.getId() != null
                && response.getId().equalsIgnoreCase(PaymasterConstants.DECLINED)) {
            {
                try {
                    JSONObject event = new JSONObject();
                    event.put("screen", "PayButtonFragment");
                    event.put("result", PaymasterConstants.DECLINED);
                } catch (Exception e) {

                }
            }
            dismissProgress();
            prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            prefsEditor.commit();
            message = "Your payment has been declined. Please check with your bank.";
        } else if (response.getId() != null
                && response.getId().equalsIgnoreCase(PaymasterConstants.EXPIRED_CARD)) {
            {
                try {
                    JSONObject event = new JSONObject();
                    event.put("screen", "PayButtonFragment");
                    event.put("result", PaymasterConstants.EXPIRED_CARD);
                } catch (Exception e) {

                }
            }
            dismissProgress();
            message = "Your card is expired. Please use a valid credit/debit card.";
        } else if (response.getId() != null
                && response.getId().equalsIgnoreCase(PaymasterConstants.TIMED_OUT)) {
            {
                try {
                    JSONObject event = new JSONObject();
                    event.put("screen", "PayButtonFragment");
                    event.put("result", PaymasterConstants.TIMED_OUT);
                } catch (Exception e) {

                }
            }
            dismissProgress();
            message = "Connection timed out. Please try again.";
        } else if (response.getId() != null
                && response.getId().equalsIgnoreCase(PaymasterConstants.ACQUIRER_SYSTEM_ERROR)) {
            {
                try {
                    JSONObject event = new JSONObject();
                    event.put("screen", "PayButtonFragment");
                    event.put("result", PaymasterConstants.ACQUIRER_SYSTEM_ERROR);
                } catch (Exception e) {

                }
            }
            dismissProgress();
            message = "Your card transaction has been declined. Please check with your bank and retry again.";
        } else if (response.getId() != null
                && response.getId().equalsIgnoreCase(PaymasterConstants.FAILURE)) {
            {
                try {
                    JSONObject event = new JSONObject();
                    event.put("screen", "PayButtonFragment");
                    event.put("result", PaymasterConstants.FAILURE);
                } catch (Exception e) {

                }
            }
            dismissProgress();
            message = getString(R.string.default_error_message);
        } else if (response.getId() != null
                && response.getId().equalsIgnoreCase(PaymasterConstants.ERROR)) {
            {
                try {
                    JSONObject event = new JSONObject();
                    event.put("screen", "PayButtonFragment");
                    event.put("result", PaymasterConstants.ERROR);
                } catch (Exception e) {

                }
            }
            dismissProgress();
            if (response.getPayload() != null) {
                // An ERROR may carry a KeyValuePair whose key is matched against known error texts
                // in string resources. Most matches show the server's value; some show a fixed
                // message and make the dialog non-cancellable. An ERROR key, or a null or empty
                // value, falls back to the default message.
                KeyValuePair errorObj = (KeyValuePair) response.getPayload();
                if (errorObj != null
                        && errorObj.getKey() != null) {

                    {
                        try {
                            JSONObject event = new JSONObject();
                            event.put("screen", "PayButtonFragment");
                            event.put("result", errorObj.getKey());
                        } catch (Exception e) {

                        }
                    }
                }
                if (errorObj.getKey().equalsIgnoreCase(getString(R.string.duplicate_request_another_mCash_transaction_is_in_progress))
                        || errorObj.getKey().equalsIgnoreCase(getString(R.string.customer_exceeds_maximum_transaction_limit_per_day))) {


                    message = errorObj.getValue();
                } else if (errorObj.getKey().equalsIgnoreCase(getString(R.string.less_than_minimum_transaction_limit))) {

                    message = "Less than minimum transaction limit.";
                    isCancellable = Boolean.FALSE;
                } else if (errorObj.getKey().equalsIgnoreCase(getString(R.string.mCash_customer_is_not_registered_or_his_wallet_is_inactive))
                        || errorObj.getKey().equalsIgnoreCase(getString(R.string.customer_wallet_not_found))
                        || errorObj.getKey().equalsIgnoreCase(getString(R.string.utility_wallet_not_active))) {

                    message = errorObj.getValue();
                } else if (errorObj.getKey().equalsIgnoreCase(getString(R.string.invalid_utility_account_number))) {

                    message = "Invalid utility account number.";
                    isCancellable = Boolean.FALSE;
                } else if (errorObj.getKey().equalsIgnoreCase(getString(R.string.maximum_account_limit_exceeds))
                        || errorObj.getKey().equalsIgnoreCase(getString(R.string.customer_does_not_have_enough_balance))
                        || errorObj.getKey().equalsIgnoreCase(getString(R.string.customer_wallet_is_locked))) {

                    message = errorObj.getValue();
                    isCancellable = Boolean.FALSE;
                } else if (errorObj.getKey().equalsIgnoreCase(getString(R.string.request_parameter_validation_failed))
                        || errorObj.getKey().equalsIgnoreCase(getString(R.string.platform_failure_an_error_has_occurred_while_processing_the_request))
                        || errorObj.getKey().equalsIgnoreCase(getString(R.string.customers_maximum_per_day_transaction_limit_exceeds))
                        || errorObj.getKey().equalsIgnoreCase(getString(R.string.invalid_account_number_error))) {

                    message = errorObj.getValue();
                } else if (errorObj.getKey().equalsIgnoreCase(PaymasterConstants.ERROR)
                        || errorObj.getValue() == null
                        || errorObj.getValue().equalsIgnoreCase("")) {

                    message = getString(R.string.default_error_message);
                } else {

                    message = errorObj.getValue();
                }
            } else {

                message = getString(R.string.default_error_message);
            }
        } else if (response.getId() != null
                && response.getId().equalsIgnoreCase(PaymasterConstants.INVALID_PROMO_CODE)) {

            {
                try {
                    JSONObject event = new JSONObject();
                    event.put("screen", "PayButtonFragment");
                    event.put("result", PaymasterConstants.INVALID_PROMO_CODE);
                } catch (Exception e) {

                }
            }
            dismissProgress();
            title = getString(R.string.invalid);
            message = getString(R.string.promo_code_invalid);
            // Primary, or letting the 10000 ms countdown run out, submits again through
            // resumePaymentAfterVerification. The keys it reads back were already removed after
            // the first pass, so the current fields are kept.
            listener = new SecondaryActionListener() {
                @Override
                public void onPrimary() {

                    showProgress();
                    resumePaymentAfterVerification(threeDsSessionId, "", "");
                }

                @Override
                public void onSecondary() {

                }
            };
            // Returns here, so the shared error dialog below is not shown as well.
            showCountdownWarningDialog(this, title, message, getString(R.string.pay_without_promo), true, 10000, listener);
            return;

        } else if (response.getId() != null
                && response.getId().equalsIgnoreCase(PaymasterConstants.PROMOTION_EXPIRED)) {

            {
                try {
                    JSONObject event = new JSONObject();
                    event.put("screen", "PayButtonFragment");
                    event.put("result", PaymasterConstants.PROMOTION_EXPIRED);
                } catch (Exception e) {

                }
            }
            dismissProgress();
            title = getString(R.string.expired);
            message = getString(R.string.promo_code_expired);
            listener = new SecondaryActionListener() {
                @Override
                public void onPrimary() {

                    showProgress();
                    resumePaymentAfterVerification(threeDsSessionId, "", "");
                }

                @Override
                public void onSecondary() {

                }
            };
            showCountdownWarningDialog(this, title, message, getString(R.string.pay_without_promo), true, 10000, listener);
            return;

        } else if (response.getId() != null
                && response.getId().equalsIgnoreCase(PaymasterConstants.PROMOTION_UPCOMING)) {

            {
                try {
                    JSONObject event = new JSONObject();
                    event.put("screen", "PayButtonFragment");
                    event.put("result", PaymasterConstants.PROMOTION_UPCOMING);
                } catch (Exception e) {

                }
            }
            dismissProgress();
            title = getString(R.string.upcoming);
            message = getString(R.string.promo_upcoming);
            listener = new SecondaryActionListener() {
                @Override
                public void onPrimary() {

                    showProgress();
                    resumePaymentAfterVerification(threeDsSessionId, "", "");
                }

                @Override
                public void onSecondary() {

                }
            };
            showCountdownWarningDialog(this, title, message, getString(R.string.pay_without_promo), true, 10000, listener);
            return;

        } else if (response.getId() != null
                && response.getId().equalsIgnoreCase(PaymasterConstants.PROMO_CODE_ALREADY_APPLIED)) {
            {
                try {
                    JSONObject event = new JSONObject();
                    event.put("screen", "PayButtonFragment");
                    event.put("result", PaymasterConstants.PROMO_CODE_ALREADY_APPLIED);
                } catch (Exception e) {

                }
            }
            dismissProgress();
            title = getString(R.string.already_applied);
            message = getString(R.string.already_applied);
            listener = new SecondaryActionListener() {
                @Override
                public void onPrimary() {

                    showProgress();
                    resumePaymentAfterVerification(threeDsSessionId, "", "");
                }

                @Override
                public void onSecondary() {

                }
            };
            showCountdownWarningDialog(this, title, message, getString(R.string.pay_without_promo), true, 10000, listener);
            return;

        } else {

            {
                try {
                    JSONObject event = new JSONObject();
                    event.put("screen", "PayButtonFragment");
                    event.put("result", PaymasterConstants.ERROR);
                } catch (Exception e) {

                }
            }
            dismissProgress();
            prefsEditor.remove("reload_amount_in_points");
            prefsEditor.commit();
            message = getString(R.string.default_error_message);
        }

        // Shared dialog for the branches that set a message without returning. title stays null
        // for the branches that never set it.
        showErrorDialog(this, title, message, "Ok", null, listener, isCancellable);

    }


    /**
     * Opens the result screen with the fixed action "-8", empty transaction and product ids, and
     * trial off. The transactionId argument is passed under accountOrMobileNumber. Request code 65
     * makes this screen finish when the result screen returns.
     */
    private void openPaymentResult(boolean isSuccess, String amount, String transactionId, String productType, boolean shouldSaveContact) {
        Intent intent = new Intent(this, PaymentResultActivity.class);
        intent.putExtra("SUCCESS", isSuccess);
        intent.putExtra("action", "-8");
        intent.putExtra("transactionId", "");
        intent.putExtra("accountOrMobileNumber", transactionId);
        intent.putExtra("productType", productType);
        intent.putExtra("shouldSaveContact", shouldSaveContact);
        intent.putExtra("productId", "");
        intent.putExtra("trialEnabled", false);

        startActivityForResult(intent, 65);
    }

    /**
     * Formats the pick as year/month/day with a zero-padded month and day. monthOfYear is
     * zero-based, so month index 2 and day 7 become "03" and "07".
     */
    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {

        String month = "" + (monthOfYear + 1);

        if (monthOfYear + 1 < 10) {
            month = "0" + month;
        }

        String day = "" + dayOfMonth;

        if (dayOfMonth < 10) {
            day = "0" + day;
        }

        String date = year + "/" + month + "/" + day;

        dateOfBirth = date;

        if (isYomPicking) {

            yomText.setText("" + year);
        } else {
            dobText.setText(date);
        }

        // A new date may be the last missing field that enables submit.
        updateSubmitButtonState();
    }

    /**
     * Counts the stored notifications, which are separated by a newline, space, newline sequence:
     * "a\n \nb" gives 2, and an empty string gives 0. It then redraws the drawer's notification
     * item with that count. The item sits at NOTIFICATION_ITEM_POSITION when the leaderboard is
     * enabled and one slot earlier otherwise, and the old view in that slot is removed before the
     * new one is added.
     */
    @Override
    public void onNotificationReceived() {

        String notifications = prefs.getString("in_app_notifications", "");
        int notificationCount = 0;

        if (notifications.length() > 0) {

            String[] separated = notifications.split("\n \n");
            notificationCount = separated.length;
        }

        if (drawerPlaceHolder != null) {

            if (prefs.getBoolean(PaymasterConstants.LEADERBOARD_ENABLED, false)) {
                drawerPlaceHolder.removeView(PaymasterConstants.NOTIFICATION_ITEM_POSITION);
                drawerPlaceHolder.addView(PaymasterConstants.NOTIFICATION_ITEM_POSITION, new DrawerNotificationItem(this, 8, this, notificationCount));
            } else {
                drawerPlaceHolder.removeView(PaymasterConstants.NOTIFICATION_ITEM_POSITION - 1);
                drawerPlaceHolder.addView(PaymasterConstants.NOTIFICATION_ITEM_POSITION - 1, new DrawerNotificationItem(this, 8, this, notificationCount));
            }
        }
    }
}
