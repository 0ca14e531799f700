/*
 * Shows a full-screen dialog that parses the caller's card list from JSON, works out the amount to
 * put on the pay button, and reports the chosen card and promo code back to the host. newInstance
 * packs the inputs into the arguments bundle, and onCreate reads them into fields. onViewCreated
 * then computes payAmount (flat fraction discount plus fee) and totalWithFee (fee, no discount),
 * builds the adapter, loads the cards and wires the pay button. A tap on a card comes back through
 * onItemClick, which refreshes the button text through updatePayButtonText. That method chooses
 * between payAmount, totalWithFee and the per-card result of computeDiscountedAmount.
 */
package com.zenvinix.mobile.podibusiness.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.zenvinix.mobile.podibusiness.PayMasterApplication;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.adapter.PaymentSheetCardAdapter;
import com.zenvinix.mobile.podibusiness.data.SerializableNameOnlyHolder;
import com.zenvinix.mobile.podibusiness.listener.CardItemListener;
import com.zenvinix.mobile.podibusiness.model.AccountSettings;
import com.zenvinix.mobile.podibusiness.model.BinDiscount;
import com.zenvinix.mobile.podibusiness.model.BrandDiscount;
import com.zenvinix.mobile.podibusiness.model.OnItemClickEvent;
import com.zenvinix.mobile.podibusiness.model.PaymentOptions;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;

/**
 * Full-screen dialog listing the user's saved cards. Pay hands the selected card and promo code to
 * the host's PaymentConfirmListener, then closes.
 */
public class LoanPaymentMethodsFragment extends DialogFragment implements CardItemListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static String TAG = LoanPaymentMethodsFragment.class.getSimpleName();

    /**
     * Set in onAttach and cleared in onDetach, so it holds the host only while the fragment is
     * attached.
     */
    private PaymentConfirmListener confirmListener;
    /**
     * Amount after the flat fraction discount, with the convenience fee added, computed once in
     * onViewCreated and shown on the button on the non-card-specific path.
     */
    private double payAmount;
    /**
     * Code handed to the listener on Pay. onViewCreated sets it from the product,
     * computeDiscountedAmount overwrites it when a card discount matches, and the promo text field
     * overwrites it on click.
     */
    private String promoCode;
    private LinearLayout promoCodeView;
    /**
     * Raw amount as text from the arguments. Every calculation parses it again with
     * Double.parseDouble, so it must hold a number.
     */
    private String amount;
    /**
     * Card list as a JSON array string. It is parsed by loadCards or loadFilteredCards, depending
     * on showOnlyCreditCards.
     */
    private String jsonResult;
    private String productId;
    private String paymentType;
    private String accountOrMobileNumber;
    /**
     * True selects loadCards and false selects loadFilteredCards in onViewCreated.
     */
    private boolean showOnlyCreditCards;
    protected SharedPreferences prefs;
    private PaymentSheetCardAdapter paymentMethodsAdapter;
    private RecyclerView paymentMethodsRv;
    private Button payButton;
    /**
     * Card reported on Pay. It starts as the first enabled card found by the loader and changes in
     * onItemClick. If no card is enabled and none is tapped, it stays null and null is passed to
     * the listener.
     */
    private AccountSettings selectedCard;
    /**
     * Fraction of the amount read from the arguments, so 0.05 means five percent. A missing key
     * reads back as 0.
     */
    private double discount;
    private double totalWithFee;

    /**
     * Optional source of the promo code, the discount type and the BIN and brand card
     * restrictions. It is null when newInstance was given null.
     */
    private PaymentOptions product;
    private ProgressDialog progressDialog;

    private AdView adView;

    /**
     * Returns the amount after at most one discount. BIN discounts take priority over brand
     * discounts, and promoCode is overwritten with the code of whichever discount matched. Needs a
     * non-null selectedCard and a numeric amount string.
     */
    private Double computeDiscountedAmount() {
        // A non-numeric amount makes parseDouble throw before any discount is looked at.
        Double amount = Double.parseDouble(this.amount);

        // With no product or no card restrictions, the raw amount comes back unchanged and
        // promoCode keeps its earlier value.
        if(product != null && product.getCardRestrictions() != null) {
            // see if we have a discount on BIN
            if (product.getCardRestrictions().getBins().size() > 0) {
                // The first BIN that prefixes the card number wins and returns at once, so a brand
                // discount is never applied on top of it.
                for (BinDiscount binDiscount : product.getCardRestrictions().getBins()) {
                    // The subtitle is compared as a card-number prefix: a subtitle starting 4567
                    // matches BIN 4567 or 45, but not 4568.
                    if (selectedCard.getSubtitle().startsWith(binDiscount.getBin())) {
                        promoCode = binDiscount.getPromoCode();
                        if (binDiscount.isDiscountPct()) {
                            // Percentage values are fractions, so 100 with value 0.1 gives 90. A
                            // fixed value of 5 gives 95.
                            amount = (amount - amount * binDiscount.getDiscount());
                        } else {
                            amount = amount - binDiscount.getDiscount();
                        }
                        return amount;
                    }
                }
            }

            // see if we have a discount based on card brand
            if (product.getCardRestrictions().getCardBrands().size() > 0) {
                String brand = "";
                // Only the first digit is checked: 4 or 2 gives "visa" and 5 gives "master". Any
                // other card keeps an empty brand and can only match an "all" entry.
                if (selectedCard.getSubtitle().startsWith("4") || selectedCard.getSubtitle().startsWith("2")) {
                    brand = "visa";
                } else if (selectedCard.getSubtitle().startsWith("5")) {
                    brand = "master";
                }

                // List order decides. The first entry that is "all" or equals the brand is applied
                // and the loop stops.
                for (BrandDiscount brandDiscount : product.getCardRestrictions().getCardBrands()) {
                    // have a discount for all cards? //
                    if (brandDiscount.getBrand().equalsIgnoreCase("all")) {
                        promoCode = brandDiscount.getPromoCode();
                        if (brandDiscount.isDiscountPct()) {
                            amount = (amount - amount * brandDiscount.getDiscount());
                        } else {
                            amount = amount - brandDiscount.getDiscount();
                        }
                        // Breaking here keeps a later entry in the list from discounting the same
                        // amount a second time.
                        break;
                    } else if (brandDiscount.getBrand().equalsIgnoreCase(brand)) {
                        promoCode = brandDiscount.getPromoCode();
                        if (brandDiscount.isDiscountPct()) {
                            amount = (amount - amount * brandDiscount.getDiscount());
                        } else {
                            amount = amount - brandDiscount.getDiscount();
                        }
                        break;
                    }

                }
            }
        }

        return amount;
    }

    /**
     * These keys must match the ones read back in onCreate. The product is stored only when non-null, so
     * the reading side tests for its presence.
     */
    public static LoanPaymentMethodsFragment newInstance(String amount, String jsonResult, String productId, String paymentType, String accountOrMobileNumber
            , boolean showOnlyCreditCards, double discount, PaymentOptions product) {
        LoanPaymentMethodsFragment fragment = new LoanPaymentMethodsFragment();
        Bundle args = new Bundle();
        args.putString("amount", amount);
        args.putString("jsonResult", jsonResult);
        args.putString(PaymasterConstants.PRODUCT_ID, productId);
        args.putString(PaymasterConstants.PAYMENT_TYPE, paymentType);
        args.putString(PaymasterConstants.ACCOUNT_OR_MOBILE_NUMBER, accountOrMobileNumber);
        args.putBoolean(PaymasterConstants.SHOW_ONLY_CREDIT_CARDS, showOnlyCreditCards);
        // Read back in onCreate with getDouble, which gives 0 when the key is absent.
        args.putDouble("DISCOUNT", discount);

        if (product != null)
            args.putSerializable("PRODUCT", product);
        fragment.setArguments(args);
        return fragment;
    }


    public LoanPaymentMethodsFragment() {
        // Required empty public constructor
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement PaymentConfirmListener. Any other context fails at once with a
        // RuntimeException.
        if (context instanceof PaymentConfirmListener) {
            confirmListener = (PaymentConfirmListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnEnterPasswordFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run in onCreate, before the dialog is created, for the full-screen style to take
        // effect.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialogStyle);

        if (getArguments() != null) {
            amount = getArguments().getString("amount");
            productId = getArguments().getString(PaymasterConstants.PRODUCT_ID);
            paymentType = getArguments().getString(PaymasterConstants.PAYMENT_TYPE);
            accountOrMobileNumber = getArguments().getString(PaymasterConstants.ACCOUNT_OR_MOBILE_NUMBER);
            jsonResult = getArguments().getString("jsonResult");
            showOnlyCreditCards = getArguments().getBoolean(PaymasterConstants.SHOW_ONLY_CREDIT_CARDS);
            discount = getArguments().getDouble("DISCOUNT");
            // The product stays null when absent, and later code checks for null before using it.
            if (getArguments().getSerializable("PRODUCT") != null)
                product = (PaymentOptions) getArguments().getSerializable("PRODUCT");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.fragment_loan_payment_methods, container, false);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onStart. Registration therefore lasts from the first
        // start until destruction.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a later click does not reach a detached host. The pay button checks for null.
        confirmListener = null;
    }


    @Subscribe
    public void onPostEZCashWebJobCompletedEvent(SerializableNameOnlyHolder serializableNameOnlyHolder) {


    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // The dialog window exists only once the dialog is built, so the size is set in
            // onStart rather than in onCreateView.
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }

        // onStart can run again for the same instance while it is still registered. Any Throwable
        // from register is caught and ignored, and the previous registration stays in place.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable t) {

        }
        ;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        prefs = getActivity().getSharedPreferences(
                PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();


        adView = (AdView) view.findViewById(R.id.adView);
        // The banner loads only when the stored flag is true. The default is false, so without the
        // preference the ad view is hidden.
        if (prefs.getBoolean(PaymasterConstants.ADMOB_SHOW_BANNER, false)) {
            final AdRequest adRequest = new AdRequest.Builder()
                    .build();
            adView.loadAd(adRequest);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                }

                @Override
                public void onAdFailedToLoad(int i) {
                }

                @Override
                public void onAdOpened() {
                }

                @Override
                public void onAdClicked() {
                }

                @Override
                public void onAdLeftApplication() {
                }

                @Override
                public void onAdClosed() {
                }
            });
        } else {
            adView.setVisibility(View.GONE);
        }

        PayMasterApplication.getInstance().getJobQueue();
        paymentMethodsRv = (RecyclerView) view.findViewById(R.id.showPaymentMethodRv);
        promoCodeView = (LinearLayout) view.findViewById(R.id.promo_code_view);
        payButton = (Button) view.findViewById(R.id.payBtn);
        // Reset each time the view is built. The product's code replaces it only when it is
        // non-empty and not the literal text "null".
        promoCode = "";

        if (product != null && product.getPromoCode() != null && product.getPromoCode().length() > 0 && !product.getPromoCode().equals("null"))
            promoCode = product.getPromoCode();

        // && binds tighter than ||, so payment type "-9" alone takes the discounted path, even
        // when discount is 0 or there is no promo code.
        if (discount > 0 && promoCode != null && promoCode.length() > 0 || paymentType.equalsIgnoreCase("-9")) {
            // The discount is a fraction of the amount: "200" with 0.05 gives 190.
            payAmount = (Double.valueOf(amount) - discount * Double.valueOf(amount));
            // The promo entry is hidden on the discounted path and shown on the full-price path,
            // so a typed code is only offered when no flat discount applies.
            promoCodeView.setVisibility(View.GONE);
        } else {
            payAmount = (Double.valueOf(amount));
            promoCodeView.setVisibility(View.VISIBLE);
        }


        // A grid with one vertical column, which lays rows out as a plain vertical list.
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getActivity(), 1, LinearLayoutManager.VERTICAL, false);
        paymentMethodsRv.setLayoutManager(layoutManager);

        // Only the fourth argument differs, and it is true just for payment type "-9".
        if (paymentType.equalsIgnoreCase("-9")) {
            paymentMethodsAdapter = new PaymentSheetCardAdapter(getActivity(), discount, product, true, true);
        } else
            paymentMethodsAdapter = new PaymentSheetCardAdapter(getActivity(), discount, product, false, true);
        paymentMethodsRv.setAdapter(paymentMethodsAdapter);
        paymentMethodsAdapter.setCardSelectionListener(LoanPaymentMethodsFragment.this);
        progressDialog = new ProgressDialog(getActivity(), R.style.ProgreesTheme);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setProgress(0);


        double merchantOrBillerFee;

        // Type "1" uses id 1, so productId is not parsed there. Every other type needs a numeric
        // productId, or parseInt throws.
        if (!paymentType.equalsIgnoreCase("1")) {
            // The fee is computed from the raw amount, so it does not change with any discount.
            // For example, 200 with discount 0.05 still gets the fee for 200.
            merchantOrBillerFee = ValidationUtils.calculateConvenienceFee(Double.parseDouble(amount), Integer.parseInt(productId), prefs);

        } else {

            // Payment type "1" always passes product id 1 to the fee calculation, whatever
            // productId holds.
            merchantOrBillerFee = ValidationUtils.calculateConvenienceFee(Double.parseDouble(amount), Integer.parseInt("1"), prefs);
        }

        // Payment type "-9" gets the installment fee text. Otherwise a positive fee is named in
        // the text, and with no fee only the amount, type name and account are shown.
        // Locale.ENGLISH keeps the decimal separator a dot.
        TextView confirmationTv = (TextView) view.findViewById(R.id.confirmationTv);
        // see if we need to show a confirmation to pay installment fee //
        confirmationTv.setText(paymentType.equalsIgnoreCase("-9") ? String.format(getString(R.string.pay_loan_installment_fee),
                String.format(Locale.ENGLISH, "%.2f", Double.parseDouble(amount))) :
                !paymentType.equalsIgnoreCase("-9") && merchantOrBillerFee > 0 ? String.format(getString(R.string.pay_amount_and_convenience_fee_for),
                        String.format(Locale.ENGLISH, "%.2f", Double.parseDouble(amount)), ValidationUtils.getPaymentTypeName(getActivity(),
                                Integer.parseInt(paymentType)), accountOrMobileNumber,
                        String.format(Locale.ENGLISH, "%.2f", merchantOrBillerFee)) :
                        String.format(getString(R.string.pay_amount_for), String.format(Locale.ENGLISH, "%.2f", Double.parseDouble(amount)),
                                ValidationUtils.getPaymentTypeName(getActivity(), Integer.parseInt(paymentType)), accountOrMobileNumber));


        // The fee is added after the discount, so it is never discounted: 190 plus a fee of 10
        // gives 200.
        payAmount += merchantOrBillerFee;

        // Ignores every discount. Shown when the selected card is excluded from discounts.
        totalWithFee = Double.parseDouble(amount) + merchantOrBillerFee;

        double walletBalance = Double.parseDouble(prefs.getString("wallet_balance", "0"));


        // load payment methods //
        final TextView promoTextView = (TextView) view.findViewById(R.id.promoTv);
        // Only the filtered path drops cards of type 0 and 2.
        if (showOnlyCreditCards) {
            loadCards();
        } else {
            loadFilteredCards();
        }

        // The click runs even when no card was ever selected. In that case the listener receives a
        // null card.
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text in the promo field overrides any code from the product or a discount. An
                // empty field leaves promoCode unchanged.
                if (promoTextView.getText() != null && promoTextView.getText().length() > 0)
                    promoCode = promoTextView.getText().toString();

                if (confirmListener != null)
                    confirmListener.onPaymentConfirmed(selectedCard, promoCode);
                // Dismisses whether or not a listener is attached, so Pay always closes the
                // dialog.
                dismiss();
            }
        });

        // update button text //
        updatePayButtonText();


    }

    /**
     * Parses jsonResult one object at a time, drops cards of type 2 and 0, and preselects the
     * first default card. A parse error keeps the cards read before it.
     */
    private void loadFilteredCards() {
        // Each element is turned into a single AccountSettings object with its own Gson call.
        // loadCards instead parses the whole array as one list.
        final Type androidCardType = new com.google.gson.reflect.TypeToken<AccountSettings>() {
        }.getType();
        List<AccountSettings> cardList = new ArrayList<>();
        try {
            // A jsonResult that is not a JSON array lands in the catch, and the list stays empty
            // with no card preselected.
            JSONArray cardArray = new JSONArray(jsonResult);

            //parse items into list
            for (int i = 0; i < cardArray.length(); i++) {
                AccountSettings paymentCard = new com.google.gson.Gson().fromJson(cardArray.getJSONObject(i).toString(), androidCardType);
                cardList.add(paymentCard);
            }
        } catch (Exception e) {

        }

        //go through one more time to remove cards of type 2 and 0
        for (int i = 0; i < cardList.size(); i++) {
            if (cardList.get(i).getCount() == 2 || cardList.get(i).getCount() == 0) {
                cardList.remove(i);
                // Steps back after a removal so the element shifted into index i is checked as
                // well.
                i--;
            }
        }

        //go through one more time for default value
        for (int i = 0; i < cardList.size(); i++) {
            // With no default card, selectedCard keeps its earlier value, which may be null.
            if (cardList.get(i).isEnabled() == true) {
                //this is the default value
                selectedCard = cardList.get(i);
                break;
            }
        }

        // The adapter receives only the filtered list. selectedCard is taken from that same list,
        // so a dropped type can never be preselected.
        paymentMethodsAdapter.setItems(cardList);
        paymentMethodsAdapter.notifyDataSetChanged();
    }

    /**
     * Parses jsonResult as one list and keeps every card type.
     */
    private void loadCards() {
        final Type androidCardType = new com.google.gson.reflect.TypeToken<List<AccountSettings>>() {
        }.getType();
        // Parse errors are not caught here, so a malformed jsonResult fails onViewCreated instead
        // of giving an empty list.
        List<AccountSettings> cardList = new com.google.gson.Gson().fromJson(jsonResult, androidCardType);
        for (int i = 0; i < cardList.size(); i++) {
            // Same preselection rule as the filtered loader: the first enabled card wins.
            if (cardList.get(i).isEnabled() == true) {
                //this is the default value
                selectedCard = cardList.get(i);
                break;
            }
        }
        paymentMethodsAdapter.setItems(cardList);
        paymentMethodsAdapter.notifyDataSetChanged();
    }


    /**
     * Implemented by the host activity and checked in onAttach. It receives the card, which may be
     * null, and the promo code, which may be empty.
     */
    public interface PaymentConfirmListener {
        void onPaymentConfirmed(AccountSettings selectedCard, String promoCode);
    }


    @Override
    public void onItemLongClick(OnItemClickEvent event) {

    }

    @Override
    public void onItemClick(OnItemClickEvent event) {
        // if select default card //

        if (event.getViewId() == R.id.defaultCardSelectedIv) {
            // Only a tap on the default-card icon changes the selection. Taps on other views in
            // the row are ignored.
            selectedCard = (AccountSettings) event.getItem();
            // The adapter's highlight and selectedCard are set from the same event, so the row
            // shown as chosen is the card that Pay sends.
            paymentMethodsAdapter.setSelectedPosition(event.getPosition());
            paymentMethodsAdapter.notifyDataSetChanged();
            // The new card may match a different BIN or brand discount, or be excluded from
            // discounts, so the amount is recomputed.
            updatePayButtonText();
        }

    }


    /**
     * The button shows totalWithFee when the selected item is missing or excluded from discounts.
     * It shows the card-specific amount when the product's discount flag is non-zero, and
     * payAmount otherwise.
     */
    private void updatePayButtonText() {
        // The check uses the adapter's item at getClickedPosition, not selectedCard. Before any
        // tap it depends on where the adapter starts. With amount 100 and fee 10, an excluded card
        // shows 110, and a non-zero discount type with a matching 0.1 percentage BIN shows 90.
        // Otherwise payAmount is shown, for example 105 when the flat discount of 0.05 applies.
        if (paymentMethodsAdapter.getItem(paymentMethodsAdapter.getClickedPosition()) != null && !paymentMethodsAdapter.getItem(paymentMethodsAdapter.getClickedPosition()).isRequired()) {
            if (product != null && product.getDiscountType() != 0) {
                // This starts from the raw amount with no fee added, and it also sets promoCode as
                // a side effect.
                payButton.setText(String.format(getString(R.string.payment_methods_pay_text), String.format(Locale.ENGLISH, "%.2f", computeDiscountedAmount())));
            } else
                payButton.setText(String.format(getString(R.string.payment_methods_pay_text), String.format(Locale.ENGLISH, "%.2f", payAmount)));
        } else {
            payButton.setText(String.format(getString(R.string.payment_methods_pay_text), String.format(Locale.ENGLISH, "%.2f", totalWithFee)));
        }
    }

}
