/*
 * Shows a full-screen payment confirmation dialog that displays the amount, convenience fee and
 * total, lists payment methods, and collects an optional promo code and a four-character password.
 * newInstance packs the inputs into a Bundle, onCreate unpacks them into fields, and onViewCreated
 * binds the views, computes discountedAmount and payableTotal, builds the adapter and fills it
 * from jsonResult or from a built one-entry list. Taps on a method come back through onItemClick,
 * which updates selectedPaymentMethod and the pay button text, and every promo-field edit rebuilds
 * the adapter. Pressing pay either opens a fee confirmation dialog or validates the password,
 * hands the result to the host's EnterPasswordListener and dismisses. The host must implement that
 * listener, and EventBus registration runs from onStart to onDestroy.
 */
package com.zenvinix.mobile.podibusiness.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenvinix.mobile.podibusiness.PayMasterApplication;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.adapter.PaymentSheetCardAdapter;
import com.zenvinix.mobile.podibusiness.interfaces.SecondaryActionListener;
import com.zenvinix.mobile.podibusiness.custom.CustomFontButton;
import com.zenvinix.mobile.podibusiness.custom.CustomFontEditText;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.listener.CardItemListener;
import com.zenvinix.mobile.podibusiness.model.AccountSettings;
import com.zenvinix.mobile.podibusiness.model.BinDiscount;
import com.zenvinix.mobile.podibusiness.model.BrandDiscount;
import com.zenvinix.mobile.podibusiness.model.OnItemClickEvent;
import com.zenvinix.mobile.podibusiness.model.PaymentOptions;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;
import com.rengwuxian.materialedittext.MaterialEditText;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements CardItemListener so that the adapter can report clicks and long clicks on list rows
 * back to onItemClick and onItemLongClick.
 */
public class PaymentMethodsFragment extends DialogFragment implements CardItemListener {


    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static String TAG = PaymentMethodsFragment.class.getSimpleName();
    /**
     * A fraction, not a percentage: onViewCreated computes amount - discount * amount, so 0.1 on
     * 1000 gives 900.
     */
    private double discount;
    /**
     * Set in onViewCreated, with the fee added afterwards, and shown on the pay button for a
     * non-required method when product is null or its discount type is 0.
     */
    private double discountedAmount;
    /**
     * Stays null unless a PRODUCT argument was supplied; its card restrictions and discount type
     * decide the per-card pricing.
     */
    private PaymentOptions product;
    private RecyclerView paymentMethodsRecycler;
    /**
     * amount is parsed with Double.parseDouble in several methods, so a non-numeric value throws
     * NumberFormatException there; jsonResult must hold a JSON array of AccountSettings when
     * showOnlyCreditCards is set.
     */
    private String amount, productId, paymentType, accountOrMobileNumber, jsonResult = "", title, subtitle, receiptMobileNumber;
    private Button payButton;
    private LinearLayout promoCodeView, backButton, feesView;
    /**
     * Handed to the listener on submit; set by the load methods and replaced whenever the
     * selection icon of a row is clicked.
     */
    private AccountSettings selectedPaymentMethod;
    private CustomFontEditText promoEditText;
    private InputMethodManager inputMethodManager;
    private Dialog errorDialog;
    private ProgressDialog progressDialog;
    private boolean showOnlyCreditCards;
    private EnterPasswordListener passwordListener;
    private CustomFontTextView accountNumberText, amountText, totalAmountText, feeText, titleText, subTitleText, receiptToNumberText;
    private PaymentSheetCardAdapter paymentMethodAdapter;
    private MaterialEditText passwordEditText;
    /**
     * amount plus convenience fee, set in onViewCreated before the first loadPaymentMethods call,
     * which reads it for the wallet check.
     */
    private double payableTotal;

    /**
     * Starts from the product's promo code, is overwritten when computeDiscountedAmount matches a
     * BIN or brand entry, and is replaced by the typed promo text on submit.
     */
    private String promoCode;

    private RelativeLayout receiptToNumberView;

    /**
     * Assigned in onViewCreated, so onItemLongClick can only read it after the view has been
     * created.
     */
    protected SharedPreferences preferences;

    public PaymentMethodsFragment() {
    }

    // BIN discounts are checked first, then brand discounts, where an "all" entry applies to any brand
    private Double computeDiscountedAmount() {
        // The local amount shadows the field, and the field's string is parsed here on every call.
        Double amount = Double.parseDouble(PaymentMethodsFragment.this.amount);
        // With no product or no card restrictions the full amount comes back unchanged.
        if(product!=null && product.getCardRestrictions()!=null){
            if(product.getCardRestrictions().getBins().size()>0){
                // The first BIN that is a prefix of the selected method's subtitle wins, so the
                // subtitle is expected to begin with the card number digits.
                for(BinDiscount binDiscount : product.getCardRestrictions().getBins()){
                    if(selectedPaymentMethod.getSubtitle().startsWith(binDiscount.getBin())) {
                        promoCode = binDiscount.getPromoCode();
                        if (binDiscount.isDiscountPct()) {
                            // Percentage case: amount 1000 and discount 0.05 give 1000 - 50 = 950.
                            return amount - binDiscount.getDiscount() * amount;
                        } else {
                            // Flat case: the discount is subtracted as is, so 1000 and 50 also
                            // give 950.
                            return amount - binDiscount.getDiscount();
                        }
                    }
                }
            }
            // Reached only when no BIN entry matched.
            if(product.getCardRestrictions().getCardBrands().size()>0){
                String brand = "";
                // A card number starting with 4 or 2 counts as visa and one starting with 5 as
                // master; anything else leaves brand empty, so only an "all" entry can match.
                if(selectedPaymentMethod.getSubtitle().startsWith("4") || selectedPaymentMethod.getSubtitle().startsWith("2")){
                    brand = "visa";
                }else if(selectedPaymentMethod.getSubtitle().startsWith("5")){
                    brand = "master";
                }
                // Entries are checked in list order, so with [all 10%, visa 20%] a visa card
                // receives the 10% from the "all" entry.
                for(BrandDiscount brandDiscount:product.getCardRestrictions().getCardBrands()){
                    if(brandDiscount.getBrand().equalsIgnoreCase(brand)){
                        promoCode = brandDiscount.getPromoCode();
                        if(brandDiscount.isDiscountPct()){
                            return amount-brandDiscount.getDiscount()*amount;
                        }else{
                            return amount-brandDiscount.getDiscount();
                        }
                    }else if(brandDiscount.getBrand().equalsIgnoreCase("all")){
                        promoCode = brandDiscount.getPromoCode();
                        if(brandDiscount.isDiscountPct()){
                            return amount-brandDiscount.getDiscount()*amount;
                        }else{
                            return amount-brandDiscount.getDiscount();
                        }
                    }
                }
            }
        }
        // No match: the full amount is returned and promoCode is left as it was.
        return amount;
    }

    private boolean hasWalletBalanceFor(String amount) {
        SharedPreferences preferences = getActivity().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context
                .MODE_PRIVATE);
        // A missing key defaults to "0", so no balance counts as zero.
        Double balance = Double.parseDouble(preferences.getString("wallet_balance", "0"));
        // The amount is scaled by 100 before the comparison, so an amount of 12.50 needs a stored
        // balance of at least 1250.
        if (balance < Double.parseDouble(amount) * 100) {
            return false;
        }
        return true;
    }

    /**
     * Arguments go into a Bundle so they survive recreation of the fragment. The keys must match
     * the ones read back in onCreate. PRODUCT is stored only when non-null, so product stays null
     * otherwise.
     */
    public static PaymentMethodsFragment newInstance(String amount, String jsonResult, String productId, String
            paymentType, String accountOrMobileNumber, boolean showOnlyCreditCards, double discount, PaymentOptions
                                                             product, String title, String subtitle, String
            receiptMobileNumber) {
        PaymentMethodsFragment fragment;
        fragment = new PaymentMethodsFragment();
        Bundle args = new Bundle();
        args.putString("amount", amount);
        args.putString("jsonResult", jsonResult);
        args.putString(PaymasterConstants.PRODUCT_ID, productId);
        args.putString(PaymasterConstants.PAYMENT_TYPE, paymentType);
        args.putString(PaymasterConstants.ACCOUNT_OR_MOBILE_NUMBER, accountOrMobileNumber);
        args.putBoolean(PaymasterConstants.SHOW_ONLY_CREDIT_CARDS, showOnlyCreditCards);
        // Read back in onCreate with getDouble under the same key; a missing value reads as 0,
        // which turns off the argument discount in onViewCreated.
        args.putDouble("DISCOUNT", discount);
        args.putString("TITLE", title);
        args.putString("SUBTITLE", subtitle);
        args.putString("receiptMobileNumber", receiptMobileNumber);
        if (product != null) {
            args.putSerializable("PRODUCT", product);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds a one-entry list holding only the loyalty-points option; useSavedCustomer also marks
     * position 0 as selected in the adapter.
     */
    private void loadPaymentMethods(boolean useSavedCustomer) {
        Log.d(TAG, "paymentmethodsfragment: 1");
        List<AccountSettings> payMethodsList = new ArrayList<>();
        AccountSettings loyaltyAccountSettings = new AccountSettings();
        loyaltyAccountSettings.setTitle("");
        loyaltyAccountSettings.setSubtitle(getString(R.string.pay_by_loyalty_points));
        loyaltyAccountSettings.setEnabled(false);
        // The entry is visible only when the wallet cannot cover payableTotal; "" + payableTotal
        // gives text such as "1050.0", which hasWalletBalanceFor parses back.
        loyaltyAccountSettings.setVisible(!PaymentMethodsFragment.this.hasWalletBalanceFor("" + payableTotal));
        // Required entries make updatePayButtonText show the undiscounted payableTotal.
        loyaltyAccountSettings.setRequired(true);
        loyaltyAccountSettings.setSelected(false);
        payMethodsList.add(loyaltyAccountSettings);


        Log.d(TAG, "paymentmethodsfragment: 2");
        // The last required entry becomes the selection, which with this single entry is always
        // the loyalty option.
        for(AccountSettings accountSettings:payMethodsList){
            if(accountSettings.isRequired()){
                selectedPaymentMethod = accountSettings;
            }
        }

        Log.d(TAG, "paymentmethodsfragment: 3");
        // True only on the first load from onViewCreated; the promo watcher passes false, so the
        // fresh adapter gets no selected position, although selectedPaymentMethod is still set by
        // the loop above.
        if(useSavedCustomer && payMethodsList.size()>0) {
            selectedPaymentMethod = payMethodsList.get(0);
            paymentMethodAdapter.setSelectedPosition(0);
        }

        Log.d(TAG, "paymentmethodsfragment: 4");

        paymentMethodAdapter.setItems(payMethodsList);

        paymentMethodAdapter.notifyDataSetChanged();
        Log.d(TAG, "paymentmethodsfragment: 5");


    }

    /**
     * Used when showOnlyCreditCards is set; the list comes from the jsonResult argument instead of
     * being built.
     */
    private void loadPaymentMethodsFromJson() {
        Type customConfigObjectType = new TypeToken<List<AccountSettings>>() {
        }.getType();
        List<AccountSettings> payMethodsList = new Gson().fromJson(jsonResult, customConfigObjectType);
        // The first enabled entry becomes the selection; if none is enabled, selectedPaymentMethod
        // keeps its previous value, and the adapter's selected position is not set here.
        for (int i = 0; i < payMethodsList.size(); i++) {
            if (payMethodsList.get(i).isEnabled()) {
                selectedPaymentMethod = payMethodsList.get(i);
                break;
            }
        }

        paymentMethodAdapter.setItems(payMethodsList);
        paymentMethodAdapter.notifyDataSetChanged();
    }

    /**
     * Picks the pay button total: typed promo text or a null or required clicked item shows
     * payableTotal, otherwise the argument discount or the per-card discount decides the figure.
     */
    private void updatePayButtonText(){
        if(promoEditText.getText().length()==0){
            if(paymentMethodAdapter.getItem(paymentMethodAdapter.getClickedPosition())==null
                    || paymentMethodAdapter.getItem(paymentMethodAdapter.getClickedPosition()).isRequired()){
                // No per-card discount applies to a required entry such as the loyalty option.
                payButton.setText(String.format(getString(R.string
                        .payment_methods_pay_text), String.format(Locale.ENGLISH,"%.2f",payableTotal)));
            }else{
                // Without a product, or with discount type 0, the argument-based discountedAmount,
                // which already includes the fee, is used.
                if(product == null || product.getDiscountType() == 0) {
                    payButton.setText(String.format(getString(R.string
                            .payment_methods_pay_text), String.format(Locale.ENGLISH,"%.2f",discountedAmount)));
                }else{
                    // Adds the fee back to the per-card price: amount 1000, fee 20 and a 5% BIN
                    // give 950 + 1020 - 1000 = 970.
                    payButton.setText(String.format(getString(R.string
                            .payment_methods_pay_text), String.format(Locale.ENGLISH,"%.2f",computeDiscountedAmount() + payableTotal - Double.parseDouble(amount))));
                }
            }
        }else{
            // A typed promo code overrides card pricing, so the button shows the full amount plus
            // fee.
            payButton.setText(String.format(getString(R.string
                    .payment_methods_pay_text), String.format(Locale.ENGLISH,"%.2f",payableTotal)));
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void onPayCancelled(){}

    /**
     * Runs the same steps as the no-fee branch of the pay button, without checking the fee.
     */
    public void submitPassword(){
        // Typed promo text takes priority over any code set by the product or by card matching.
        if (PaymentMethodsFragment.this.promoEditText.getText() != null && PaymentMethodsFragment.this.promoEditText.getText().length() > 0) {
            promoCode = PaymentMethodsFragment.this.promoEditText.getText().toString();
        }
        // Exactly four characters are required; otherwise the error is shown on the field and the
        // dialog stays open.
        if (PaymentMethodsFragment.this.passwordEditText.getText().length() != 4) {
            PaymentMethodsFragment.this.passwordEditText.setError(getResources().getString(R.string.invalid_account_password));
        } else {
            if (PaymentMethodsFragment.this.passwordListener != null) {
                // The listener is null after onDetach, in which case the dialog simply closes.
                PaymentMethodsFragment.this.passwordListener.onPasswordEntered(selectedPaymentMethod, promoCode, PaymentMethodsFragment.this.passwordEditText.getText().toString());
            }
            PaymentMethodsFragment.this.dismiss();
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement EnterPasswordListener, or attaching throws. onDetach clears the
        // reference again.
        if (context instanceof EnterPasswordListener) {
            passwordListener = (EnterPasswordListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnEnterPasswordFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set in onCreate, before the dialog is created, for the full-screen
        // theme to apply.
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle);
        if (getArguments() != null) {
            Log.d(TAG, "showPaymentMethodsFragment4: " +getArguments().getString("TITLE"));
            Log.d(TAG, "showPaymentMethodsFragment4: " +getArguments().getString("SUBTITLE"));
            title = getArguments().getString("TITLE");
            subtitle = getArguments().getString("SUBTITLE");
            amount = getArguments().getString("amount");
            productId = getArguments().getString(PaymasterConstants.PRODUCT_ID);
            paymentType = getArguments().getString(PaymasterConstants.PAYMENT_TYPE);
            accountOrMobileNumber = getArguments().getString(PaymasterConstants.ACCOUNT_OR_MOBILE_NUMBER);
            jsonResult = getArguments().getString("jsonResult");
            showOnlyCreditCards = getArguments().getBoolean(PaymasterConstants.SHOW_ONLY_CREDIT_CARDS);
            discount = getArguments().getDouble("DISCOUNT");
            if (getArguments().getSerializable("PRODUCT") != null) {
                product = (PaymentOptions) getArguments().getSerializable("PRODUCT");
            }
            receiptMobileNumber = getArguments().getString("receiptMobileNumber");
        }
    }

    @Override
    public void onItemLongClick(OnItemClickEvent event){

        // 16 selects Sinhala, 17 Tamil, anything else English
        int selectedLanguage = preferences.getInt("SELECTED_LANGUAGE", 15);
        String inAppDisabledMsg = selectedLanguage == 16 ?
                preferences.getString(PaymasterConstants.IN_APP_DISABLED_MESSAGE_SI,"") :
                selectedLanguage == 17 ?
                        preferences.getString(PaymasterConstants.IN_APP_DISABLED_MESSAGE_TA, "") :
                        preferences.getString(PaymasterConstants.IN_APP_DISABLED_MESSAGE_EN, "");
        // An empty title hides the title row, an empty secondary label hides the second button, a
        // null listener makes both buttons only dismiss, and an empty url hides the link.
        showErrorDialog(getActivity(), "", inAppDisabledMsg, getResources().getString(R.string
                        .ok),
                "", null, false,"");
    }

    /**
     * Builds a separate full-screen Dialog on the host activity rather than a child of this
     * fragment; it is kept in errorDialog so the button handlers can dismiss it.
     */
    protected void showErrorDialog(Context context, String title, String message, String
            primaryButtonLabel, String secondaryButtonLabel, final SecondaryActionListener
                                           actionListener, Boolean showContact, final String url) {
        errorDialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.custom_error_layout, null, false);
        final TextView msgTv = (CustomFontTextView) view.findViewById(R.id.msg_tv);
        TextView titleTv = (CustomFontTextView) view.findViewById(R.id.title_tv);
        TextView url_tv = (CustomFontTextView) view.findViewById(R.id.tv_url);

        msgTv.setText(message);
        RelativeLayout rl_contact = (RelativeLayout) view.findViewById(R.id.rl_contact);


        // The link row appears only for a non-empty url that is not the literal text "null".
        if (url != null && !url.equalsIgnoreCase("") && !url.equalsIgnoreCase("null")) {
            url_tv.setVisibility(View.VISIBLE);
            url_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String http_url = url;
                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        http_url = "http://" + url;
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(http_url));
                    startActivity(intent);
                }
            });
        } else {
            url_tv.setVisibility(View.GONE);
        }


        if (showContact) {
            rl_contact.setVisibility(View.VISIBLE);

        } else {
            rl_contact.setVisibility(View.GONE);
        }

        LinearLayout contentLl = (LinearLayout) view.findViewById(R.id.title_view);

        if (title==null || title.length()==0) {
            contentLl.setVisibility(View.GONE);
        }else{
            contentLl.setVisibility(View.VISIBLE);
            titleTv.setText(title);
        }

        Button btn1 = (CustomFontButton) view.findViewById(R.id.option1Btn);
        Button btn2 = (CustomFontButton) view.findViewById(R.id.option2Btn);

        btn1.setText(primaryButtonLabel);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the callback runs, so a callback that opens another
                // dialog does not stack on top of this one.
                errorDialog.dismiss();
                if (actionListener != null) {
                    actionListener.onPrimary();
                }
            }
        });
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorDialog.dismiss();
                if (actionListener != null) {
                    actionListener.onSecondary();
                }
            }
        });
        // The second button keeps its click handler even while hidden.
        if (secondaryButtonLabel == null || secondaryButtonLabel.length() == 0) {
            // hide
            btn2.setVisibility(View.GONE);
        } else {
            // set
            btn2.setVisibility(View.VISIBLE);
            btn2.setText(secondaryButtonLabel);
        }
        // This sets the soft input mode on the host activity's window, not on the error dialog,
        // and the mode stays after the dialog closes.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        errorDialog.setContentView(view);
        errorDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
                .MATCH_PARENT);
        // With cancel disabled, back presses and outside taps are ignored and only the buttons
        // close the dialog.
        errorDialog.setCancelable(false);
        if (!errorDialog.isShowing())
            errorDialog.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature must be requested before the content view is attached to the dialog
        // window.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.fragment_show_payment_method, container, false);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onStart.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the host reference means submit paths after detach skip the callback and only
        // dismiss.
        passwordListener = null;
    }

    @Override
    public void onItemClick(OnItemClickEvent event) {
        // Only taps on the selection icon change the method; clicks on other views in the row are
        // ignored.
        if (event.getViewId() == R.id.defaultCardSelectedIv) {
            selectedPaymentMethod = (AccountSettings) event.getItem();
            paymentMethodAdapter.setSelectedPosition(event.getPosition());
            paymentMethodAdapter.notifyDataSetChanged();
            // The button total depends on the newly clicked item, so it is refreshed after the
            // adapter update.
            updatePayButtonText();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            // The dialog window exists by onStart, so sizing it to match the parent here makes the
            // dialog fill the screen.
            dialog.getWindow().setLayout(width, height);
        }
        // Any exception from registration is swallowed, so the dialog still opens.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        preferences = getActivity().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        // The editor that is returned is discarded, so nothing is written here.
        preferences.edit();
        promoEditText = (CustomFontEditText) view.findViewById(R.id.promoTv);
        // Input type and the AllCaps filter together keep the promo code upper case whether it is
        // typed or pasted.
        promoEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        promoEditText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        PayMasterApplication.getInstance().getJobQueue();
        paymentMethodsRecycler = (RecyclerView) view.findViewById(R.id.showPaymentMethodRv);
        promoCodeView = (LinearLayout) view.findViewById(R.id.promo_code_view);
        payButton = (Button) view.findViewById(R.id.payBtn);
        accountNumberText = (CustomFontTextView) view.findViewById(R.id.tvAccountNumber);
        amountText = (CustomFontTextView) view.findViewById(R.id.tvAmount);
        feeText = (CustomFontTextView) view.findViewById(R.id.tvFee);
        totalAmountText = (CustomFontTextView) view.findViewById(R.id.tvTotalAmount);
        titleText = (CustomFontTextView) view.findViewById(R.id.tvTitle);
        subTitleText = (CustomFontTextView) view.findViewById(R.id.tvSubTitle);
        feesView = (LinearLayout) view.findViewById(R.id.llFeesView);
        receiptToNumberText = (CustomFontTextView) view.findViewById(R.id.etReceiptToNumber);
        receiptToNumberView = (RelativeLayout) view.findViewById(R.id.llReceiptToNumber);

        backButton = (LinearLayout) view.findViewById(R.id.backBtn);
        passwordEditText = (MaterialEditText) view.findViewById(R.id.etPassword);
        // The password field takes focus first, ahead of the keyboard being shown below.
        passwordEditText.requestFocus();
        passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d(TAG,"etPassword1: "+passwordEditText.getText().length());
                // On the fourth character, focus is cleared and the keyboard is toggled away.
                if(passwordEditText.getText().length()==4) {
                    Log.d(TAG, "etPassword2: " + passwordEditText.getText().length());

                    passwordEditText.clearFocus();
                    inputMethodManager.toggleSoftInput(0, InputMethodManager.SHOW_IMPLICIT);//hide keyboard
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Assigned after the password watcher is attached; that watcher only runs on later edits,
        // by which time this field is set.
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);//show keyboard

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputMethodManager.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);//hide keyboard
                dismiss();
            }
        });
        titleText.setText(title);
        subTitleText.setText(subtitle);

        // Reset on each view creation; the product's code is used only when it is non-empty and
        // not the literal text "null".
        promoCode = "";
        if(product!=null
                && product.getPromoCode()!=null
                && product.getPromoCode().length()>0
                && !product.getPromoCode().equals("null")){
            promoCode = product.getPromoCode();
        }
        discountedAmount = 0;
        // The argument discount applies when it is positive and a promo code exists, or for
        // payment types "-9", "-8" and "-7" regardless of the code; amount 1000 with discount 0.1
        // gives 900.
        if(((discount > 0 && promoCode != null && promoCode.length()>0))
                || paymentType.equalsIgnoreCase("-9")
                || paymentType.equalsIgnoreCase("-8")
                || paymentType.equalsIgnoreCase("-7")){
            discountedAmount = Double.valueOf(amount) - discount * Double.valueOf(amount);
        }else{
            discountedAmount = Double.valueOf(amount);
        }
        promoCodeView.setVisibility(View.VISIBLE);

        // Each edit rebuilds the adapter (last flag false while text is present, true when the
        // field is empty), reloads the list without an adapter selection and refreshes the button.
        promoEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text watchers fire on the UI thread, and runOnUiThread then runs the runnable
                // straight away.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (promoEditText.getText().length() > 0) {
                            paymentMethodAdapter = new PaymentSheetCardAdapter(getActivity(), PaymentMethodsFragment.this.discount, product, false,false);
                        } else {
                            paymentMethodAdapter = new PaymentSheetCardAdapter(getActivity(), PaymentMethodsFragment.this.discount, product, false,true);
                        }
                        paymentMethodsRecycler.setAdapter(paymentMethodAdapter);
                        paymentMethodAdapter.setCardSelectionListener(PaymentMethodsFragment.this);
                        loadPaymentMethods(false);
                        paymentMethodAdapter.notifyDataSetChanged();
                        updatePayButtonText();
                    }
                });
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        // A one-column vertical grid, so methods are laid out as a single list.
        paymentMethodsRecycler.setLayoutManager(new GridLayoutManager(getActivity(), 1, GridLayoutManager
                .VERTICAL, false));
        // The fourth adapter flag is true for payment types "-9", "-8", "-7" and "-6"; note that
        // "-6" is in this set but not in the discount condition above.
        paymentMethodAdapter = (paymentType.equalsIgnoreCase("-9") || paymentType.equalsIgnoreCase("-8") || paymentType.equalsIgnoreCase("-7") || paymentType.equalsIgnoreCase("-6")) ? new PaymentSheetCardAdapter(getActivity(), PaymentMethodsFragment.this.discount, product, true,true) : new PaymentSheetCardAdapter(getActivity(), PaymentMethodsFragment.this.discount, product, false, true);
        paymentMethodsRecycler.setAdapter(paymentMethodAdapter);
        paymentMethodAdapter.setCardSelectionListener(PaymentMethodsFragment.this);
        progressDialog = new ProgressDialog(getActivity(), R.style.ProgreesTheme);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setProgress(0);

        Log.d(TAG, "CustomersNumberCheck: " + paymentType);

        // The receipt number row is shown only for the three listed product ids.
        if (productId.equalsIgnoreCase(PaymasterConstants.LECO) ||
                productId.equalsIgnoreCase(PaymasterConstants.CEB) ||
                productId.equalsIgnoreCase(""+PaymasterConstants.RECEIPT_PRODUCT_ID)) {
            receiptToNumberView.setVisibility(View.VISIBLE);
            receiptToNumberText.setText(receiptMobileNumber);
        }else{
            receiptToNumberView.setVisibility(View.GONE);
        }

        double fees = 00.0;

        // Payment type "1" hides the fee row and looks up the fee with key 1; every other type
        // parses productId as an int, so it must be numeric here.
        if (paymentType.equalsIgnoreCase("1")) {
            feesView.setVisibility(View.GONE);
            fees = ValidationUtils.getConvenienceFee(Double.parseDouble(amount), Integer.parseInt("1"), preferences);
        } else {
            fees = ValidationUtils.getConvenienceFee(Double.parseDouble(amount), Integer.parseInt(productId), preferences);
        }

        accountNumberText.setText(accountOrMobileNumber);
        double amt = Double.parseDouble(amount);
        amountText.setText(String.format(Locale.ENGLISH,"%.2f",amt));
        feeText.setText(String.format(Locale.ENGLISH,"%.2f",fees));
        // The shown total is amount plus fee, e.g. 1000 + 20 = 1020.
        totalAmountText.setText(String.format(Locale.ENGLISH,"%.2f",amt+fees));
        // The fee must be added after discountedAmount is first set above. Both pay-button totals
        // then include the fee, and the fee is added to the per-card value from
        // computeDiscountedAmount where it is shown.
        discountedAmount = discountedAmount+fees;
        payableTotal = Double.parseDouble(amount)+fees;

        Double.parseDouble(preferences.getString("wallet_balance", "0"));

        // The JSON list path does not mark an adapter position, while the built list marks
        // position 0.
        if (showOnlyCreditCards) {
            loadPaymentMethodsFromJson();
        } else {
            loadPaymentMethods(true);
        }


        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The fee is recomputed on every click from the same inputs as in onViewCreated.
                double fees;

                if (paymentType.equalsIgnoreCase("1")) {
                    feesView.setVisibility(View.GONE);
                    fees = ValidationUtils.getConvenienceFee(Double.parseDouble(amount), Integer.parseInt("1"), preferences);
                } else {
                    fees = ValidationUtils.getConvenienceFee(Double.parseDouble(amount), Integer.parseInt(productId), preferences);
                }
                // A positive fee opens the confirmation dialog and leaves this dialog open without
                // sending the password.
                if(fees>0) {
                    String formattedFeesAmount = String.format(Locale.ENGLISH, "%.2f", fees);
                    String confirmMessage = String.format(getResources().getString(R.string.collect_convenience_fee), formattedFeesAmount);
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    ConfirmFeeDialogFragment confirmFeeDialogFragment = ConfirmFeeDialogFragment.newInstance(confirmMessage);
                    confirmFeeDialogFragment.setCancelable(false);
                    confirmFeeDialogFragment.show(fm, "enter_acount_password_dialog_fragment");
                }else {
                    // Same steps as submitPassword: typed promo text wins, the password must be
                    // four characters, then the listener is called and the dialog closes.
                    if (promoEditText.getText() != null && promoEditText.getText().length() > 0) {
                        promoCode = promoEditText.getText().toString();
                    }
                    if (passwordEditText.getText().length() != 4) {
                        passwordEditText.setError(getResources().getString(R.string.invalid_account_password));
                    } else {
                        if (passwordListener != null) {
                            passwordListener.onPasswordEntered(selectedPaymentMethod, promoCode, passwordEditText.getText().toString());
                        }
                        dismiss();
                    }
                }
            }
        });
        // Called after the list is loaded so the first button text reflects the initial selection.
        updatePayButtonText();

    }


    /**
     * The host activity implements this to receive the chosen method, the resolved promo code and
     * the four-character password.
     */
    public interface EnterPasswordListener {
        void onPasswordEntered(AccountSettings selectedPaymentMethod, String promoCode, String password);
    }


}
