/*
 * Hosts the pay button and drives a payment from its start to its result screen. The host activity
 * must implement EnterPasswordFragmentListener. Button taps for actions 1, 2 and 4 go to that
 * listener. startPayment stores the amount, product, account and card in fields, then does one of
 * three things: opens the payment methods sheet, queues a money transfer job, or queues an LPG pay
 * job. payWithPassword and onActivityResult reuse those stored fields later. Job results come back
 * as EventBus events while the fragment is started: a success opens a result activity, and a
 * failure is mapped by its id to an error or countdown dialog.
 */
package com.zenvinix.mobile.podibusiness.dialogs;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.activity.MoneyTransferPaymentResultActivity;
import com.zenvinix.mobile.podibusiness.activity.PaymentResultActivity;
import com.zenvinix.mobile.podibusiness.data.ItemRecord;
import com.zenvinix.mobile.podibusiness.data.CodedText;
import com.zenvinix.mobile.podibusiness.model.AccountSettings;
import com.zenvinix.mobile.podibusiness.model.KeyValuePair;
import com.zenvinix.mobile.podibusiness.model.PaymentOptions;
import com.zenvinix.mobile.podibusiness.api.PostLpgPayWebJob;
import com.zenvinix.mobile.podibusiness.api.PostMoneyTransferWebJob;
import com.zenvinix.mobile.podibusiness.interfaces.SecondaryActionListener;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ViewUtils;

import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A fragment that takes its button title and action only through newInstance arguments; the public
 * no-argument constructor lets the framework recreate it.
 */
public class PayButtonFragment extends BaseFragment {
    private static final String TAG = PayButtonFragment.class.getSimpleName();
    /**
     * The host activity, set in onAttach and cleared in onDetach, so the button click and the
     * auth-result notice reach the host only while attached.
     */
    private EnterPasswordFragmentListener listener;
    private Button proceedButton;
    private String buttonTitle;
    /**
     * The action read from the arguments: clicks react only to 1, 2 and 4, and startPayment goes
     * past storing its fields only for 1.
     */
    private int action;
    /**
     * Replaced by a new PaymentMethodsFragment each time showPaymentMethods runs.
     */
    public PaymentMethodsFragment paymentMethodsFragment;
    private ProgressDialog progressDialog;
    /**
     * Promo and voucher codes start empty, are changed through setPromoCode and setVoucherCode,
     * and are only forwarded to the payment methods sheet.
     */
    private String promoCode = "";
    private String voucherCode = "";
    /**
     * Together with the fields below, this is payment state written by startPayment (amount also
     * by loadSessionData); payWithPassword and onActivityResult read it back, so startPayment must
     * run first.
     */
    private String amount;
    private String productId;
    private String productType;
    private String accountNumber;
    /**
     * The account the money is taken from: bankCode when trials are off, otherwise the source
     * account from PaymentOptions.
     */
    private String sourceAccount;
    /**
     * Holds the loyaltyPoints argument of startPayment and is passed to PostLpgPayWebJob as its
     * extra info.
     */
    private String extraInfo;
    private AccountSettings selectedCard;
    /**
     * Starts empty and is set by setPassword or payWithPassword; the non-transfer path of
     * startPayment submits whatever value it holds at that moment.
     */
    private String password = "";
    /**
     * Only assigned at its declaration in this class, so startPayment takes sourceAccount from
     * bankCode, and PaymentResultActivity receives false.
     */
    private boolean trialEnabled = false;
    /**
     * Set by startPayment and reused by every later submitPayment call made from this fragment.
     */
    String transactionRef;

    /**
     * Callbacks the host activity must provide; onAttach throws if it does not.
     */
    public interface EnterPasswordFragmentListener {
        /**
         * Called from the button click with a null card, an empty password and saveCard true.
         */
        void proceedWithCard(AccountSettings accountSettings, String password, boolean saveCard);

        /**
         * Called when the user confirms the invalid-password dialog, with the card and source
         * account stored by startPayment.
         */
        void retryWithCard(AccountSettings accountSettings, String sourceAccount);

        /**
         * Called after every onActivityResult, whatever the request code.
         */
        void onAuthResultHandled();
    }


    public PayButtonFragment() {
    }

    /**
     * The title and action are stored in the arguments bundle under BTN_TITLE and "action", and onCreate
     * reads them back.
     */
    public static PayButtonFragment newInstance(String title, int action) {
        PayButtonFragment fragment = new PayButtonFragment();
        Bundle args = new Bundle();
        args.putString(PaymasterConstants.BTN_TITLE, title);
        args.putInt("action", action);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_pay_btn, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The spinner dialog only exists from here on, which is why showProgress and hideProgress
        // check it for null.
        progressDialog = new ProgressDialog(getActivity(), R.style.ProgreesTheme);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setProgress(0);
        proceedButton = view.findViewById(R.id.proceedBtn);
        // buttonTitle comes from onCreate and is null when no arguments were set.
        proceedButton.setText(buttonTitle);
        updateButtonText();
        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Other action values make the click do nothing; the host gets no card and no
                    // password from here.
                    if (action == 1 || action == 2 || action == 4) {
                        listener.proceedWithCard(null, "", true);
                    }
                }
            }
        });
        // Styled after the listener is set, so the styling does not depend on click handling.
        ViewUtils.styleButton(proceedButton);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast with a RuntimeException when the host does not implement the listener.
        if (context instanceof EnterPasswordFragmentListener) {
            listener = (EnterPasswordFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnEnterPasswordFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so callbacks after detach do not reach a destroyed activity; the click and
        // onActivityResult check for null.
        listener = null;
    }

    /**
     * Requires onViewCreated to have run, since proceedButton is only found there.
     */
    public void updateButtonText() {
        proceedButton.setText(buttonTitle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, buttonTitle stays null and action stays 0, so the button click does
        // nothing.
        if (getArguments() != null) {
            buttonTitle = getArguments().getString(PaymasterConstants.BTN_TITLE);
            action = getArguments().getInt("action");
        }
    }


    /**
     * Guarded because the dialog only exists once onViewCreated has run.
     */
    private void hideProgress() {
        if (progressDialog != null) progressDialog.dismiss();
    }

    private void showPaymentMethods(String amount, String description, String productId, String productType, String account, double discount, PaymentOptions options, String promoCode, String voucherCode, String reference) {
        // The false flag and the discount (startPayment's requiredPoints) are passed through
        // unchanged; the description slot carries the stored card list JSON.
        paymentMethodsFragment = PaymentMethodsFragment.newInstance(amount, description, productId, productType, account, false, discount, options, promoCode, voucherCode, reference);
        // Throws NullPointerException if getFragmentManager() returns null.
        paymentMethodsFragment.show(Objects.requireNonNull(getFragmentManager()), "show_payment_methods_fragment");
    }

    /**
     * Queues a money transfer with the stored password, accountNumber and amount plus the category
     * (2 or 3). The outcome arrives in onPostMoneyTransferWebJobCompletedEvent. This path uses
     * BaseFragment's showProgressDialog and dismissProgressDialog rather than this fragment's own
     * spinner.
     */
    public void confirmPasswordPayment(int productCategory) {
        if (isNetworkAvailable()) {
            showProgressDialog();
            Log.d(TAG, "onEnterAccountPasswordConfirmClicked2: ");

            Log.d(TAG, "onEnterAccountPasswordConfirmClicked2: ");

            // Most fields are sent empty, and the final 0 is passed as given.
            appComponent.addJobInBackground(new PostMoneyTransferWebJob(password, "", "", "",
                    "", "",
                    accountNumber, amount, productCategory, "", "", "", "", "", "", 0));
        } else {
            dismissProgressDialog();
            showSnackbar(proceedButton, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Shows the spinner and replaces the amount field with the AMOUNT preference (empty when
     * absent); the other preference reads and the parameters do not change any state.
     */
    public void loadSessionData(String orderId, String orderNumber, String transactionId) {
        showProgress();
        preferences.getString(PaymasterConstants.SESSION_ID, "");
        preferences.getString(PaymasterConstants.ORDER_ID, "");
        preferences.getString(PaymasterConstants.TRANSACTION_ID, "");
        String transAmount = preferences.getString(PaymasterConstants.AMOUNT, "");
        amount = transAmount;
        preferences.getString(PaymasterConstants.CURRENCY, "");
    }

    /**
     * Stores every argument needed by later retries, then routes by action and saveToFavourite.
     * With action 1: saveToFavourite opens the payment methods sheet; otherwise transfer
     * categories go to confirmPasswordPayment and everything else goes to submitPayment. Offline,
     * it only shows a snackbar, but the fields are still stored.
     */
    public void startPayment(String totalAmount, String productId, String productType, String account, AccountSettings selectedCard, String bankCode, boolean saveToFavourite, String loyaltyPoints, double requiredPoints, PaymentOptions paymentOptions, String bankName, String transactionRef) {
        this.transactionRef = transactionRef;
        amount = totalAmount;
        this.productId = productId;
        this.productType = productType;
        accountNumber = account;
        // isTrialEnabled is false here, so bankCode is used; the other branch needs paymentOptions
        // to be non-null.
        if (!isTrialEnabled()) {

            sourceAccount = bankCode;
        } else {

            sourceAccount = paymentOptions.getSourceAccount();
        }
        extraInfo = loyaltyPoints;
        this.selectedCard = selectedCard;
        if (isNetworkAvailable()) {
            // The saved card list, empty when none is stored, goes to the sheet as its
            // description.
            String cardList = preferences.getString(PaymasterConstants.USER_CARD_DETAILS, "");
            // For any action other than 1, the fields are stored and nothing is sent.
            if (action == 1) {
                if (saveToFavourite) {
                    showPaymentMethods(totalAmount, cardList, productId, productType, account, requiredPoints, paymentOptions, promoCode, voucherCode, transactionRef);
                } else {
                    // Transfer product types go through the password-confirmed money transfer job
                    if ((productType.equalsIgnoreCase("" + PaymasterConstants.TRANSFER_TYPE_CATEGORY_3)) || (productType.equalsIgnoreCase("" + PaymasterConstants.TRANSFER_TYPE_CATEGORY_2))) {
                        int productCategory = -1;
                        if (productType.equalsIgnoreCase("" + PaymasterConstants.TRANSFER_TYPE_CATEGORY_2)) {
                            productCategory = 2;

                        } else if (productType.equalsIgnoreCase("" + PaymasterConstants.TRANSFER_TYPE_CATEGORY_3)) {
                            productCategory = 3;

                        }
                        confirmPasswordPayment(productCategory);
                    } else {
                        // Uses the extraInfo field, which was just set to loyaltyPoints, and the
                        // current password field.
                        submitPayment(totalAmount, productId, productType, account, bankCode, extraInfo, password, transactionRef);
                    }
                }
            }
        } else {
            showSnackbar(proceedButton, getString(R.string.no_internet_connetion));
        }
    }

    public boolean isTrialEnabled() {
        return trialEnabled;
    }

    /**
     * Assumes startPayment already stored productType; rememberPassword does not affect what is
     * sent. The password is stored first so both branches and later retries send it.
     */
    public void payWithPassword(String password, Boolean rememberPassword) {
        Log.d(TAG, "payWithPassword1: " + productType);
        this.password = password;

        if ((productType.equalsIgnoreCase("" + PaymasterConstants.TRANSFER_TYPE_CATEGORY_3)) || (productType.equalsIgnoreCase("" + PaymasterConstants.TRANSFER_TYPE_CATEGORY_2))) {
            int productCategory = -1;
            if (productType.equalsIgnoreCase("" + PaymasterConstants.TRANSFER_TYPE_CATEGORY_2)) {
                productCategory = 2;

            } else if (productType.equalsIgnoreCase("" + PaymasterConstants.TRANSFER_TYPE_CATEGORY_3)) {
                productCategory = 3;
            }
            confirmPasswordPayment(productCategory);
        } else {
            // Resubmits with the fields kept by startPayment, so the same amount, account and
            // reference go out with the new password.
            submitPayment(amount, productId, productType, accountNumber, sourceAccount, extraInfo, password, transactionRef);
        }
    }

    /**
     * Queues the LPG pay job and shows the spinner; its result arrives in
     * onPostLPGPayWebJobCompletedEvent. Offline, it hides the spinner and shows a snackbar
     * instead.
     */
    public void submitPayment(String amount, String productId, String productType, String account, String sourceAccount, String extraInfo, String password, String transactionRef) {
        if (isNetworkAvailable()) {
            // Slashes are removed from the account, so "077/1234567" is sent as "0771234567";
            // account must be non-null.
            String phoneNumber = account.replace("/", "");
            appComponent.addJobInBackground(new PostLpgPayWebJob(amount, productId, productType, phoneNumber, sourceAccount, extraInfo, password, transactionRef));
            showProgress();
        } else {
            hideProgress();
            showSnackbar(proceedButton, getString(R.string.no_internet_connetion));
        }
    }


    /**
     * Any exception from showing the dialog, such as one thrown when the window is gone, is
     * printed and swallowed.
     */
    private void showProgress() {
        try {
            if (progressDialog != null) {
                progressDialog.show();
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Opens PaymentResultActivity with request code 65. msg becomes accountOrMobileNumber, and the
     * transactionId argument becomes the productType extra. From the LPG handler this means status
     * becomes the account and url becomes productType, while the transactionId extra is always
     * empty.
     */
    private void startPaymentResult(boolean didSucceed, String type, String msg,
                                    String transactionId, boolean addToContacts) {
        Intent intent = new Intent(getActivity(),
                PaymentResultActivity.class);
        intent.putExtra("SUCCESS", didSucceed);
        intent.putExtra("action", type);
        intent.putExtra("transactionId", "");
        intent.putExtra("accountOrMobileNumber", msg);
        intent.putExtra("productType", transactionId);
        intent.putExtra("shouldSaveContact", addToContacts);
        intent.putExtra("productId", productId);
        intent.putExtra("trialEnabled", trialEnabled);

        // On Lollipop and later, a shared-element transition from the button, named by the
        // blue_btn_bg string, is used, and the result is routed to this fragment. On older
        // versions the activity starts it, so the result goes to the activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActivityOptions options =
                    ActivityOptions.makeSceneTransitionAnimation(getActivity(),
                            proceedButton,
                            getString(R.string.blue_btn_bg));
            getActivity().startActivityFromFragment(this, intent, 65,
                    options.toBundle());
        } else {
            getActivity().startActivityForResult(intent, 65);
        }
    }

    /**
     * Opens MoneyTransferPaymentResultActivity with fixed extras ("-6" action, empty ids, trial
     * off) plus msg, the transactionId argument as productType, and the stored amount; the type
     * argument is not sent.
     */
    private void startMoneyTransferResult(boolean success, String type, String msg,
                                          String transactionId, boolean addToContacts) {
        Intent intent = new Intent(getActivity(),
                MoneyTransferPaymentResultActivity.class);
        intent.putExtra("SUCCESS", success);
        intent.putExtra("action", "-6");
        intent.putExtra("transactionId", "");
        intent.putExtra("accountOrMobileNumber", msg);
        intent.putExtra("productType", transactionId);
        intent.putExtra("shouldSaveContact", addToContacts);
        intent.putExtra("productId", "");
        intent.putExtra("trialEnabled", false);
        intent.putExtra("amount", amount);


        // Started from the fragment, so the result returns to this fragment's onActivityResult
        // with request code 65.
        startActivityForResult(intent, 65);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PaymasterConstants.RC_AUTHENTICATE_CARD) {
            if (resultCode == Activity.RESULT_OK) {
                preferencesEditor.putBoolean(PaymasterConstants.SHOULD_AUTHENTICATE_USER, false);
                // Relies on startPayment having stored a non-null selectedCard.
                if (selectedCard.isRequired()) {
                    submitPayment(amount, productId, productType, accountNumber, sourceAccount, extraInfo, password, transactionRef);
                }
            }
            preferencesEditor.remove(PaymasterConstants.SELECTED_CARD_ID);
            preferencesEditor.remove(PaymasterConstants.IS_LOYALTY);
            // A single synchronous commit writes the flag change and both removals together.
            preferencesEditor.commit();
        }
        if (listener != null) {
            listener.onAuthResultHandled();
        }

    }

    public void setVoucherCode(String voucherCode) {
        this.voucherCode = voucherCode;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    /**
     * Runs on the main thread, so dialogs and activities can be started directly; the success
     * check is made twice, once to clean up and once to route.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostLPGPayWebJobCompletedEvent(final ItemRecord gPin) {
        hideProgress();

        if (gPin.getId() != null && gPin.getId().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
        } else {
            // Any result that is not a success drops the custom-value reload marker before a
            // dialog is chosen.
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit();
        }

        if (gPin.getId() != null && gPin.getId().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            // The returned item supplies the result screen's extras: type, status as the message,
            // url as the transaction argument, and isEnabled as the save-contact flag.
            startPaymentResult(true, gPin.getType(), gPin.getStatus(), gPin.getUrl(), gPin.isEnabled());
        } else {
            FragmentActivity mActivity = getActivity();
            String title;
            String message;
            String primaryOption;
            // Stays null except in the invalid-password branch; the promo branches use their own
            // callbacks and return early.
            SecondaryActionListener callback = null;
            Boolean shouldDenyOnTap = false;
            // Never changed, so the common error dialog always receives an empty url.
            String url = "";

            // Only this branch gives the OK button an action: it asks the host to retry with the
            // stored card and source account.
            if (gPin.getId() != null && gPin.getId().equalsIgnoreCase(PaymasterConstants.INVALID_PASSWORD)) {
                title = getString(R.string.invalid_account_password);
                message = getString(R.string.check_account_password_and_try_again);
                primaryOption = getResources().getString(R.string.ok);

                callback = new SecondaryActionListener() {


                    @Override
                    public void onPrimary() {

                        listener.retryWithCard(selectedCard, sourceAccount);

                    }

                    @Override
                    public void onSecondary() {

                    }
                };
                shouldDenyOnTap = false;

            } else if (gPin.getId() != null && gPin.getId().equalsIgnoreCase(PaymasterConstants.INVALID_UTIL_ACC_NUMBER)) {
                title = "";
                message = getString(R.string.invalid_account_number);
                primaryOption = getResources().getString(R.string.ok);
                shouldDenyOnTap = false;
            }

            else if (gPin.getId() != null && gPin.getId().equalsIgnoreCase("postpaid_mobile_number")) {
                title = (getString(R.string.post_paid_number));
                message = getString(R.string.postpaid_on_prepaid_message);
                primaryOption = getResources().getString(R.string.ok);
                shouldDenyOnTap = true;
            }

            else if (gPin.getId() != null && gPin.getId().equalsIgnoreCase("invalid_account_number")) {

                title = (getString(R.string.invalid_account_number));
                message = getString(R.string.postpaid_on_prepaid_message);
                primaryOption = getResources().getString(R.string.ok);
                shouldDenyOnTap = true;
            }

            else if (gPin.getId() != null && gPin.getId().equalsIgnoreCase(PaymasterConstants.LIMIT_EXCEEDED)) {
                title = "";
                message = getString(R.string.sorry_limit_exceeded);
                primaryOption = getResources().getString(R.string.ok);
                shouldDenyOnTap = true;
            } else if (gPin.getId() != null && gPin.getId().equalsIgnoreCase(PaymasterConstants.CUSTOMER_DOES_NOT_HAVE_ENOUGH_CREDITS)) {
                title = null;
                message = getString(R.string.not_enough_points);
                primaryOption = getResources().getString(R.string.ok);
                shouldDenyOnTap = false;
            } else if (gPin.getId() != null && gPin.getId().equalsIgnoreCase(PaymasterConstants.CARD_GOT_BILLED_PAYMENT_DID_NOT_GO_THROUGH)) {
                title = null;
                message = getString(R.string.default_error_message);
                primaryOption = getResources().getString(R.string.ok);
                shouldDenyOnTap = false;
            } else if (gPin.getId().equalsIgnoreCase("mcash_account_validation_timeout")) {
                hideProgress();
                title = null;
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();
                message = getString(R.string.time_out_error_message);
                primaryOption = getResources().getString(R.string.ok);
                shouldDenyOnTap = false;
            } else if (gPin.getId() != null && gPin.getId().equalsIgnoreCase(PaymasterConstants.M_CASH_DISABLED)) {
                title = null;
                message = getString(R.string.m_cash_disabled_message);
                primaryOption = getResources().getString(R.string.ok);
                shouldDenyOnTap = false;
            } else if (gPin.getId().equalsIgnoreCase("duplicate_reload")) {
                hideProgress();
                title = null;
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();
                message = getString(R.string.duplicate_reload_message);
                primaryOption = getResources().getString(R.string.ok);
                shouldDenyOnTap = false;
            } else if (gPin.getId().equalsIgnoreCase(PaymasterConstants.ONGOING_RELOAD_REQUEST_FOUND)) {
                hideProgress();
                title = null;
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();
                message = getString(R.string.ongoing_reload_request_found);
                primaryOption = getResources().getString(R.string.ok);
                shouldDenyOnTap = false;
            } else if (gPin.getId().equalsIgnoreCase(PaymasterConstants.OUT_OF_SERVICE)) {
                hideProgress();
                title = null;
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();
                message = getString(R.string.out_of_service_message);
                primaryOption = getResources().getString(R.string.ok);
                shouldDenyOnTap = false;
            } else if (gPin.getId().equalsIgnoreCase("too_busy")) {
                hideProgress();
                title = null;
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();
                message = getString(R.string.rmq_busy_message);
                primaryOption = getResources().getString(R.string.ok);
                shouldDenyOnTap = false;
            } else if (gPin.getId() != null && gPin.getId().equalsIgnoreCase(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                redirectToMaintenance();
                return;
            } else if (gPin.getId() != null && gPin.getId().equalsIgnoreCase(PaymasterConstants.INVALID_UTIL_ACC_NUMBER)) {
                title = null;
                message = "Invalid utility account number.";
                primaryOption = getResources().getString(R.string.ok);
                shouldDenyOnTap = false;
            } else if (gPin.getId() != null && gPin.getId().equalsIgnoreCase(PaymasterConstants.FAILURE)) {
                title = null;
                message = getString(R.string.default_error_message);
                primaryOption = getResources().getString(R.string.ok);
                shouldDenyOnTap = false;
            } else if (gPin.getId() != null && gPin.getId().equalsIgnoreCase(PaymasterConstants.ERROR)) {
                if (gPin.getPayload() != null) {
                    KeyValuePair map = (KeyValuePair) gPin.getPayload();
                    if (map.getKey().equalsIgnoreCase(getString(R.string.duplicate_request_another_mCash_transaction_is_in_progress)) || map.getKey().equalsIgnoreCase(getString(R.string.customer_exceeds_maximum_transaction_limit_per_day))) {
                        showErrorDialog(getActivity(), null, map.getValue(), getResources().getString(R.string.ok), null, null, false, "");
                    } else if (map.getKey().equalsIgnoreCase(getString(R.string.less_than_minimum_transaction_limit))) {
                        // This key shows a fixed English text instead of the payload value.
                        showErrorDialog(getActivity(), null, "Less than minimum transaction limit", getResources().getString(R.string.ok), null, null, false, "");
                    } else if (map.getKey().equalsIgnoreCase(getString(R.string.mCash_customer_is_not_registered_or_his_wallet_is_inactive)) || map.getKey().equalsIgnoreCase(getString(R.string.customer_wallet_not_found)) || map.getKey().equalsIgnoreCase(getString(R.string.utility_wallet_not_active))) {
                        showErrorDialog(getActivity(), null, map.getValue(), getResources().getString(R.string.ok), null, null, false, "");
                    } else if (map.getKey().equalsIgnoreCase(getString(R.string.invalid_utility_account_number))) {
                        // The invalid-account key shows the local invalid_account_number text, not
                        // the server's value.
                        showErrorDialog(getActivity(), null, getResources().getString(R.string.invalid_account_number), getResources().getString(R.string.ok), null, null, false, "");
                    } else if (map.getKey().equalsIgnoreCase(getString(R.string.maximum_account_limit_exceeds))) {
                        showErrorDialog(getActivity(), null, map.getValue(), getString(R.string.ok), null, null, false, "");
                    } else if (map.getKey().equalsIgnoreCase(getString(R.string.customer_does_not_have_enough_balance))
                            || map.getKey().equalsIgnoreCase(getString(R.string.customer_wallet_is_locked))
                            || map.getKey().equalsIgnoreCase(getString(R.string.request_parameter_validation_failed))
                            || map.getKey().equalsIgnoreCase(getString(R.string.platform_failure_an_error_has_occurred_while_processing_the_request))
                            || map.getKey().equalsIgnoreCase(getString(R.string.customers_maximum_per_day_transaction_limit_exceeds))
                            || map.getKey().equalsIgnoreCase(getString(R.string.invalid_account_number_error))) {
                        showErrorDialog(mActivity, null, map.getValue(), getResources().getString(R.string.ok), null, null, false,"");
                    }
                    // A null or empty value falls back to the default error message.
                    if (map.getValue() != null && !map.getValue().equalsIgnoreCase("")) {
                        title = null;
                        message = map.getValue();
                        primaryOption = getResources().getString(R.string.ok);
                        shouldDenyOnTap = false;
                    } else {
                        title = null;
                        message = getString(R.string.default_error_message);
                        primaryOption = getResources().getString(R.string.ok);
                        shouldDenyOnTap = false;
                    }
                } else {
                    title = null;
                    message = getString(R.string.default_error_message);
                    primaryOption = getResources().getString(R.string.ok);
                    shouldDenyOnTap = false;
                }
            } else if (gPin.getId() != null && gPin.getId().equalsIgnoreCase(PaymasterConstants.INVALID_PROMO_CODE)) {
                hideProgress();
                mActivity = getActivity();
                title = getString(R.string.invalid);
                message = getString(R.string.promo_code_invalid);
                primaryOption = getString(R.string.pay_without_promo);
                callback = new SecondaryActionListener() {

                    @Override
                    public void onPrimary() {
                        // Resubmits only when the stored card is required, matching the check used
                        // after card authentication.
                        if (selectedCard.isRequired()) {
                            submitPayment(gPin.getName(), gPin.getCode(), gPin.getType(), gPin.getStatus(), "", gPin.getUrl(), password, transactionRef);
                        }
                    }

                    @Override
                    public void onSecondary() {

                    }
                };

                // The true flag and 10000 are passed through to showCountdownWarningDialog as
                // given.
                showCountdownWarningDialog(mActivity, title, message, primaryOption, true, 10000, callback);
                return;
            } else if (gPin.getId() != null && gPin.getId().equalsIgnoreCase(PaymasterConstants.PROMOTION_EXPIRED)) {
                hideProgress();
                mActivity = getActivity();
                title = getString(R.string.expired);
                message = getString(R.string.promo_code_expired);
                primaryOption = getString(R.string.pay_without_promo);
                callback = new SecondaryActionListener() {

                    @Override
                    public void onPrimary() {

                        if (selectedCard.isRequired()) {
                            submitPayment(gPin.getName(), gPin.getCode(), gPin.getType(), gPin.getStatus(), "", gPin.getUrl(), password, transactionRef);
                        }

                    }

                    @Override
                    public void onSecondary() {

                    }
                };
                showCountdownWarningDialog(mActivity, title, message, primaryOption, true, 10000, callback);
                return;
            } else if (gPin.getId() != null && gPin.getId().equalsIgnoreCase(PaymasterConstants.PROMOTION_UPCOMING)) {
                hideProgress();
                mActivity = getActivity();
                title = getString(R.string.upcoming);
                message = getString(R.string.promo_upcoming);
                primaryOption = getString(R.string.pay_without_promo);
                callback = new SecondaryActionListener() {

                    @Override
                    public void onPrimary() {

                        if (selectedCard.isRequired()) {
                            submitPayment(gPin.getName(), gPin.getCode(), gPin.getType(), gPin.getStatus(), "", gPin.getUrl(), password, transactionRef);
                        }
                    }

                    @Override
                    public void onSecondary() {

                    }
                };
                showCountdownWarningDialog(mActivity, title, message, primaryOption, true, 10000, callback);
                return;
            } else if (gPin.getId() != null && gPin.getId().equalsIgnoreCase(PaymasterConstants.PROMO_CODE_ALREADY_APPLIED)) {
                hideProgress();
                mActivity = getActivity();
                title = getString(R.string.already_applied);
                message = getString(R.string.already_applied);
                primaryOption = getString(R.string.pay_without_promo);
                callback = new SecondaryActionListener() {


                    @Override
                    public void onPrimary() {

                        if (selectedCard.isRequired()) {
                            submitPayment(gPin.getName(), gPin.getCode(), gPin.getType(), gPin.getStatus(), "", gPin.getUrl(), password, transactionRef);
                        }
                    }

                    @Override
                    public void onSecondary() {

                    }
                };
                showCountdownWarningDialog(mActivity, title, message, primaryOption, true, 10000, callback);
                return;
            } else if (gPin.getId() != null && gPin.getId().equalsIgnoreCase(PaymasterConstants.INSUFFICIENT_FUNDS)) {
                title = null;
                message = getString(R.string.not_enough_points);
                primaryOption = getResources().getString(R.string.ok);
                shouldDenyOnTap = false;
            } else {
                title = null;
                message = getString(R.string.default_error_message);
                primaryOption = getResources().getString(R.string.ok);
                shouldDenyOnTap = false;
            }

            // The single dialog for every branch that did not return early, carrying the title,
            // message, option, callback and deny flag chosen above.
            showErrorDialog(mActivity, title, message, primaryOption, null, callback, shouldDenyOnTap, url);

        }
    }

    /**
     * Uses EventBus's default posting-thread mode, so the UI work is moved onto the main thread
     * through the activity; getActivity is null once the fragment is detached.
     */
    @Subscribe()
    public void onPostMoneyTransferWebJobCompletedEvent(CodedText gPin) {
        getActivity().runOnUiThread(() -> {
            dismissProgressDialog();

            // A SUCCESS label, compared ignoring case, opens the money transfer result with the
            // stored accountNumber as the message and "-6" as the productType extra.
            if (gPin.getLabel().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                startMoneyTransferResult(true, "", accountNumber, "-6", false);
            } else {
                // A non-empty value (the server's message) is shown as the error text; a null or
                // empty value falls back to the default message.
                if (gPin.getValue() != null && !gPin.getValue().equalsIgnoreCase("")) {
                    // The empty strings passed for the title and secondary option differ from the
                    // null values used in the LPG handler.
                    showErrorDialog(getActivity(), "", gPin.getValue(), getResources().getString(R.string.ok), "", null, false, "");

                } else {
                    showErrorDialog(getActivity(), "", getResources().getString(R.string.default_error_message), getResources().getString(R.string.ok), "", null, false, "");
                }
            }
        });

    }

    /**
     * Registered only while started, so job results reach this fragment only between onStart and
     * onStop. Any Throwable from register, such as EventBus refusing a second registration, is
     * swallowed.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable e) {
        }
    }

    @Override
    public void onStop() {
        // Unregistered before super.onStop, so an event posted while stopped is not delivered
        // here, and its result dialog or screen is not shown.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
