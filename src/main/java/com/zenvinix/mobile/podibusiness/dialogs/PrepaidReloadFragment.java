/*
 * Shows a dialog where the user enters a ten-digit mobile number, picks a data or voice reload
 * package and passes the choice to the hosting activity through ReloadActionListener. The packages
 * come from a JSON array cached in shared preferences under "ALL_PRODUCTS". populatePackages
 * filters them by the carrier read from the number's first three digits and stores a data list and
 * a voice list, each with a default index, in a ProductsBundle. Saved numbers are fetched one page
 * at a time by a background job whose result arrives as an EventBus event, so the fragment must
 * stay registered between onStart and onStop. Tapping a saved number fills the field and selects
 * that number's last reloaded package through selectPackageById, either at once or after a rebuild
 * driven by pendingFirstSelect.
 */
package com.zenvinix.mobile.podibusiness.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.podibusiness.PayMasterApplication;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.adapter.FavReloadAdapter;
import com.zenvinix.mobile.podibusiness.adapter.ReloadOptionAdapter;
import com.zenvinix.mobile.podibusiness.api.RetrieveSavedNumbersJob;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.custom.NoCopyPaseEditText;
import com.zenvinix.mobile.podibusiness.data.NamedArrayItem;
import com.zenvinix.mobile.podibusiness.listener.CardItemListener;
import com.zenvinix.mobile.podibusiness.model.CatalogItem;
import com.zenvinix.mobile.podibusiness.model.OnItemClickEvent;
import com.zenvinix.mobile.podibusiness.model.PaymentOptions;
import com.zenvinix.mobile.podibusiness.model.ProductsBundle;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements CardItemListener so taps on package cards in ReloadOptionAdapter come back to
 * onItemClick. The host activity must implement ReloadActionListener, or onAttach throws.
 */
public class PrepaidReloadFragment extends DialogFragment implements CardItemListener {

    private static final String TAG = PrepaidReloadFragment.class.getSimpleName();
    /**
     * Horizontal layout manager for the package list; every package scroll passes it, whether the
     * data or the voice list is showing.
     */
    private LinearLayoutManager dataLayoutManager;
    private ReloadOptionAdapter packageAdapter;
    private NoCopyPaseEditText phoneNumberInput;


    /**
     * Package reported by the proceed button; while it is null, proceed sends product id 0 and a
     * null package.
     */
    private PaymentOptions selectedPackage;
    /**
     * Amount in display units, taken as the package's stored amount divided by 100, so "5000"
     * becomes "5000"/100 = "50.0"; onItemClick instead takes it straight from the tap event.
     */
    private String selectedAmount;
    private ReloadActionListener actionListener;

    /**
     * Preferences and editor are created in onViewCreated, and every later commit reuses this one
     * editor.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Holds the data list in products and the voice list in bundles, with the default data index
     * in count and the default voice index in total; each successful populatePackages replaces it.
     */
    private ProductsBundle reloadPackages;
    private LinearLayout dataDeselectedView;

    private LinearLayout dataButton;
    private LinearLayout voiceButton;

    /**
     * 1 means the data list is active and 2 the voice list; populatePackages and selectPackageById
     * use it to pick the list and the default index.
     */
    private int reloadType = 1;

    private CustomFontTextView voiceTv;
    private CustomFontTextView dataTv;

    private LinearLayout voiceDeselectedView;

    private RelativeLayout dataUnderline;

    private RelativeLayout voiceUnderline;

    private List<PaymentOptions> currentPackages;

    private RelativeLayout editNumberButton;
    private LinearLayoutManager favLayoutManager;
    private FavReloadAdapter favoritesAdapter;
    /**
     * Page counter for saved numbers; the scroll listener raises it before each request after the
     * first.
     */
    private int favoritesPage;
    /**
     * Set once a page returns fewer than ten entries, which stops further paging.
     */
    private boolean endOfFavorites;
    /**
     * True while a request is in flight, so the end-of-list scroll cannot queue the same page
     * twice.
     */
    private boolean favoritesLoading;
    private RecyclerView favRecycler;

    private int selectedPosition;
    private RecyclerView packageRecycler;

    private String initialNumber;

    /**
     * Puts the number, list position and edit flag into the arguments bundle so they survive
     * recreation; onViewCreated reads them back, and a position of -1 also forces the keyboard
     * open.
     */
    public static PrepaidReloadFragment newInstance(String data, int position,boolean isEdit) {
        PrepaidReloadFragment fragment = new PrepaidReloadFragment();
        Bundle args = new Bundle();
        args.putString("data", data);
        args.putInt("position", position);
        args.putBoolean("isEdit", isEdit);
        fragment.setArguments(args);
        return fragment;
    }

    private boolean editingNumber;

    private RelativeLayout noProductsLayout;
    private RelativeLayout packagesContainer;

    /**
     * Background job queue taken from the application instance in onViewCreated.
     */
    private com.birbit.android.jobqueue.JobManager webJobRunner;

    private LinearLayout favoritesLayout;


    /**
     * Fragments need a public no-argument constructor so the framework can recreate them;
     * newInstance supplies the arguments.
     */
    public PrepaidReloadFragment() {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Compares the package amount with the wallet balance stored as a string under
     * "wallet_balance" (default "0"); equal values count as affordable. Example: balance "100" and
     * amount "150" give false, balance "150" gives true. A non-numeric string in either throws
     * NumberFormatException.
     */
    private boolean isAffordable(PaymentOptions option) {
        double amountRequired = Double.parseDouble(option.getAmount());
        double currentBalance = Double.parseDouble(prefs.getString("wallet_balance", "0"));
        return !(currentBalance < amountRequired);
    }


    private void refreshPackages() {
        // Requires at least three characters in the field; the callers run it right after putting
        // a full saved number into the field.
        String enteredPrefix = phoneNumberInput.getText().toString().substring(0, 3);

        String dataReloadJson = getLatestDataReloadAmount();
        // Looks up a per-prefix amount in the cached JSON and falls back to -1 when nothing is
        // cached or the prefix is absent.
        int dataReloadAmount = (dataReloadJson != null && !dataReloadJson.isEmpty()) ? findAmountForPrefix(enteredPrefix, dataReloadJson) : -1;

        String voiceReloadJson = getLatestVoiceReloadAmount();
        int voiceReloadAmount = (voiceReloadJson != null && !voiceReloadJson.isEmpty()) ? findAmountForPrefix(enteredPrefix, voiceReloadJson) : -1;

        populatePackages(dataReloadAmount, voiceReloadAmount);
    }

    /**
     * Package id of the tapped saved number; selectPackageById reads it and then resets it to 0.
     */
    private int lastReloadedPackageId = 0;
    /**
     * Tells populatePackages to select lastReloadedPackageId instead of its own default.
     */
    private boolean pendingFirstSelect = false;

    /**
     * Does nothing when offline, which leaves favoritesLoading unchanged. Page 0 first clears the
     * adapter on the UI thread, so a fresh first page is not appended to old entries; the rows
     * arrive later in onRetrieveSavedPrepaidNumbersWebJobCompletedEvent.
     */
    private void reqestFavorites(int page) {
        if (isNetworkAvailable()) {
            if (page == 0) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        favoritesAdapter.clearItems();
                        favoritesAdapter.notifyDataSetChanged();
                    }
                });
            }
            // Set before queueing so the scroll listener cannot start a second request while this
            // one runs.
            favoritesLoading = true;
            webJobRunner.addJobInBackground(new RetrieveSavedNumbersJob(page));
        }
    }

    private int position = -1;
    private boolean isEdit = false;

    /**
     * Rebuilds the package adapter from the cached product JSON each time it is called. It splits
     * products into data and voice lists for the detected carrier, picks a default affordable
     * index for each, shows the list for reloadType and then selects either the saved-number
     * package or the current one.
     */
    private void populatePackages(int dataReloadAmount, int voiceReloadAmount) {
        // A new adapter is created on every call, starting with -1 as its selected position; taps
        // come back through this fragment.
        packageAdapter = new ReloadOptionAdapter(getActivity(), -1);

        packageAdapter.setListener(this);
        packageRecycler.setAdapter(packageAdapter);


        String phoneNumber = phoneNumberInput.getText().toString();

        // An unknown or short prefix yields "", so only products without a company pass the
        // carrier filter below.
        String selectedCarrier = detectCarrier(phoneNumber);

        try {
            // With nothing cached the empty string makes JSONArray throw; the outer catch then
            // leaves the new, empty adapter in place and does not change visibility.
            String response = prefs.getString("ALL_PRODUCTS", "");
            JSONArray array = new JSONArray(response);

            List<PaymentOptions> options = new ArrayList<>();
            List<PaymentOptions> voiceOptions = new ArrayList<>();

            // Each list starts with a "Custom" entry with id -1 at index 0. onItemClick opens
            // CustomValueReloadDialog for id -1, and the default indices start at 1 so this entry
            // is skipped.
            PaymentOptions customValueOption = new PaymentOptions();
            customValueOption.setId(-1); // Custom marker
            customValueOption.setTitle("Custom");
            customValueOption.setTitle("Custom");
            customValueOption.setDescription("Custom");
            customValueOption.setAmount("0");
            customValueOption.setType("1"); // 1 = Data
            customValueOption.setCashBackAvailable(false);
            customValueOption.setPromotionValue(0.0);
            customValueOption.setCashBackOption("0");
            customValueOption.setDiscount(0.0);
            customValueOption.setDiscountPct(false);
            customValueOption.setPromoCode("");
            options.add(customValueOption);

            PaymentOptions customVoiceOption = new PaymentOptions();
            customVoiceOption.setId(-1);
            customVoiceOption.setTitle("Custom");
            customVoiceOption.setTitle("Custom");
            customVoiceOption.setDescription("Custom");
            customVoiceOption.setAmount("0");
            customVoiceOption.setType("2"); // 2 = Voice
            customValueOption.setCashBackAvailable(false);
            customValueOption.setPromotionValue(0.0);
            customValueOption.setCashBackOption("0");
            customValueOption.setDiscount(0.0);
            customValueOption.setDiscountPct(false);
            customValueOption.setPromoCode("");
            voiceOptions.add(customVoiceOption);


            ProductsBundle reloadPackages = new ProductsBundle();


            // Each getX call throws JSONException when a required field is missing, and that ends
            // the whole rebuild in the outer catch.
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);

                int id = object.getInt("id");
                String productName = object.getString("productName");

                String title = object.getString("productName");
                String subtitle = object.getString("productName");

                double discount = object.getDouble("discount");
                boolean isPercentage = object.getBoolean("discountPct");
                String promoCode = object.getString("promoCode");

                String value = object.getString("amountInPoints");

                String productType = object.getString("productType");
                String backgroundImage = "";
                // Keeps the image only when the key exists, its string is not empty and it is not
                // the literal text "null".
                if (object.has("backgroundImage") && object.getString("backgroundImage").length() > 0 && !object.getString("backgroundImage").equals("null")) {
                    backgroundImage = object.getString("backgroundImage");
                }

                String userReloadPromotionValue = object.getString("userReloadPromotionValue");
                String cashBackOption = object.getString("cashBackOption");
                boolean cashBackAvailable = object.getBoolean("cashBackAvailable");
                boolean trialAvailable = object.getBoolean("trialEnabled");
                double cashBackRewardAmount = object.getDouble("cashBackRewardAmount");


                double promotionalValue = 0;

                // Parses the promotion value only when the string is non-empty; otherwise 0 is
                // used.
                if (userReloadPromotionValue != null && userReloadPromotionValue.length() > 0) {
                    promotionalValue = Double.parseDouble(userReloadPromotionValue);
                }
                // Type "3" products are dropped before any item is built.
                if (productType.equals("3")) {
                    continue;
                }

                JSONObject company;

                // isNull is true both for a missing key and for an explicit JSON null, so
                // getJSONObject is reached only for a present, non-null value.
                if (object.isNull("company")) {
                    company = null;
                } else if (object.has("company")) {
                    company = object.getJSONObject("company");
                } else {
                    company = null;
                }

                PaymentOptions item = new PaymentOptions();
                item.setId(id);
                item.setTitle(productName);
                item.setTitle(title);
                item.setDescription(subtitle);
                item.setAmount(value);
                item.setType(productType);
                item.setImageUrl(backgroundImage);
                item.setPromotionValue(promotionalValue);


                item.setCashBackOption(cashBackOption);
                item.setCashBackAvailable(cashBackAvailable);
                item.setDiscount(discount);
                item.setDiscountPct(isPercentage);
                item.setPromoCode(promoCode);
                item.setTrialEnabled(trialAvailable);
                item.setCashBackRewardAmount(cashBackRewardAmount);

                JSONObject cardDiscounts;

                if (object.isNull("cardDiscount")) {
                    cardDiscounts = null;
                } else if (object.has("cardDiscount")) {
                    cardDiscounts = object.getJSONObject("cardDiscount");
                } else {
                    cardDiscounts = null;
                }

                if (cardDiscounts != null) {
                    item.setCardRestrictions(cardDiscounts);
                }

                if (company != null) {
                    item.setCompanyName(company.getString("companyName"));
                    item.setCompanyName(company.getString("companyName"));
                }

                // Type "1" goes to the data list and every other kept type to the voice list.
                // Products with no company appear for any carrier, and the company match ignores
                // case.
                if (item.getType().equalsIgnoreCase("1"))
                {
                    if (item.getCompanyName() == null || item.getCompanyName().equalsIgnoreCase(selectedCarrier)) {
                        options.add(item);
                    }
                } else {
                    if (item.getCompanyName() == null || item.getCompanyName().equalsIgnoreCase(selectedCarrier)) {
                        voiceOptions.add(item);
                    }
                }
            }


            // The default is the first real package at index 1; if that one is unaffordable, the
            // first affordable package after it is used. Example: [Custom, 500, 1000, 200] with
            // balance 300 gives subList [500, 1000, 200], whose first affordable index is 2, so
            // dataIndex = 1 + 2 = 3. If none is affordable the fallback 0 gives index 1, and a
            // list holding only Custom gives 0.
            int dataIndex = options.size() > 1 ? 1 : 0;
            if (options.size() > 1 && !isAffordable(options.get(1))) {
                dataIndex = 1 + findFirstAffordableIndex(options.subList(1, options.size()));
            }

            int voiceIndex = voiceOptions.size() > 1 ? 1 : 0;
            if (voiceOptions.size() > 1 && !isAffordable(voiceOptions.get(1))) {
                voiceIndex = 1 + findFirstAffordableIndex(voiceOptions.subList(1, voiceOptions.size()));
            }

            // The bundle's count and total fields carry the default data index and default voice
            // index, which the tab buttons and selectPackageById read later.
            reloadPackages.setProducts(options);
            reloadPackages.setBundles(voiceOptions);
            reloadPackages.setCount(dataIndex);
            reloadPackages.setTotal(voiceIndex);

            try {
                this.reloadPackages = reloadPackages;


                int selectIndex;
                List<PaymentOptions> packages;

                if (reloadPackages.getProducts().size() > 0) {
                    // Picks the default index and list that match the active tab.
                    selectIndex = (reloadType != 1) ? this.reloadPackages.getTotal() : this.reloadPackages.getCount();
                    this.reloadPackages.getProducts();
                    packages = (reloadType != 1) ? this.reloadPackages.getBundles() : this.reloadPackages.getProducts();

                } else {
                    selectIndex = this.reloadPackages.getTotal();
                    this.reloadPackages.getBundles();
                    packages = (reloadType != 1) ? this.reloadPackages.getBundles() : this.reloadPackages.getProducts();
                }

                if (packages != null) {
                    packageAdapter.setItems(packages);
                    packageAdapter.setSelectedPosition(selectIndex);
                    packageAdapter.notifyDataSetChanged();

                }

                // The selection changes only when a real package exists beyond the Custom entry.
                if (packages.size() > 1) {
                    selectedPackage = packages.get(selectIndex);
                }

                // A pending saved-number selection wins; otherwise the current package id is
                // selected again, which also resets the tab, highlight and amount through
                // selectPackageById.
                selectPackageById(pendingFirstSelect ? lastReloadedPackageId : selectedPackage.getId());


                showPackages();

            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the space each layout takes, so the dialog's size does not
     * jump when the two are swapped.
     */
    private void showPackages() {
        packagesContainer.setVisibility(View.VISIBLE);
        noProductsLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Returns the dx and dy that would centre the target view. Both layout managers here are
     * horizontal, so only offsets[0] is filled and offsets[1] stays 0.
     */
    private int[] calculateScrollOffsets(RecyclerView.LayoutManager layoutManager, View targetView) {
        int[] offsets = new int[2];

        if (layoutManager.canScrollHorizontally()) {
            offsets[0] = distanceToCenter(layoutManager, targetView,
                    OrientationHelper.createHorizontalHelper(layoutManager));
        }

        if (layoutManager.canScrollVertically()) {
            offsets[1] = distanceToCenter(layoutManager, targetView,
                    OrientationHelper.createHorizontalHelper(layoutManager));
        }

        return offsets;
    }

    /**
     * Returns null when the layout manager cannot give scroll vectors; LinearLayoutManager can, so
     * scrollToPackage goes ahead. The returned scroller centres the target instead of aligning it
     * to an edge.
     */
    private LinearSmoothScroller createSnapScroller(RecyclerView recyclerView, RecyclerView.LayoutManager layoutManager) {
        if (!(layoutManager instanceof RecyclerView.SmoothScroller.ScrollVectorProvider)) {
            return null;
        }

        return new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected void onTargetFound(View targetView, RecyclerView.State state, RecyclerView.SmoothScroller.Action action) {
                int[] snapDistances = calculateScrollOffsets(layoutManager, targetView);
                int dx = snapDistances[0];
                int dy = snapDistances[1];

                // The duration comes from the larger of the two distances; a view that is already
                // centred gives time 0 and leaves the action unchanged.
                int time = calculateTimeForDeceleration(Math.max(Math.abs(dx), Math.abs(dy)));
                if (time > 0) {
                    action.update(dx, dy, time, mDecelerateInterpolator);
                }
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // Gives milliseconds per pixel: at 480 dpi, 120 / 480 = 0.25 ms, so a 400 px move
                // takes about 100 ms before the deceleration scaling is applied.
                return 120f / displayMetrics.densityDpi;
            }
        };
    }

    /**
     * A positive result means the child's centre lies past the container's centre. Example:
     * decorated start 300 and width 200 give a child centre of 400; with no padding and total
     * space 600 the container centre is 300, so the result is 100.
     */
    private int distanceToCenter(RecyclerView.LayoutManager layoutManager, View targetView,
                                 OrientationHelper helper) {
        final int childCenter = helper.getDecoratedStart(targetView)
                + helper.getDecoratedMeasurement(targetView) / 2;
        final int containerCenter;

        if (layoutManager.getClipToPadding()) {
            containerCenter = helper.getStartAfterPadding() + helper.getTotalSpace() / 2;
        } else {
            // Without clip-to-padding the centre is taken as half of the end coordinate, which
            // includes the padding.
            containerCenter = helper.getEnd() / 2;
        }

        return childCenter - containerCenter;
    }

    /**
     * Returns an index into the given sublist, not the full list. When no entry is affordable, or
     * the list is empty, it returns 0, so the caller lands on index 1.
     */
    private int findFirstAffordableIndex(List<PaymentOptions> list) {
        for (int i = 0; i < list.size(); i++) {
            if (isAffordable(list.get(i))) {
                return i;
            }
        }
        return 0; // fallback
    }

    private String getLatestDataReloadAmount() {
        String data = prefs.getString(PaymasterConstants.LATEST_DATA_RELOAD_AMOUNT, "");
        return data;
    }

    /**
     * Reads a JSON object keyed by the three-digit prefix. A missing key, malformed JSON or a
     * non-integer value all give -1, since getInt's JSONException is caught here.
     */
    private int findAmountForPrefix(String prefix, String amountJson) {
        try {
            JSONObject json = new JSONObject(amountJson);
            if (json.has(prefix)) {
                return json.getInt(prefix);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

    private String getLatestVoiceReloadAmount() {
        String data = prefs.getString(PaymasterConstants.LATEST_VOICE_RELOAD_AMOUNT, "");
        return data;
    }

    private void showNoProducts() {
        packagesContainer.setVisibility(View.INVISIBLE);
        noProductsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Smoothly centres the item at pos; when no snap scroller can be made, nothing happens.
     */
    public void scrollToPackage(LinearLayoutManager layoutManager, RecyclerView recyclerView, int pos) {
        LinearSmoothScroller snapScroller = createSnapScroller(recyclerView, layoutManager);
        if (snapScroller != null) {
            snapScroller.setTargetPosition(pos);
            layoutManager.startSmoothScroll(snapScroller);
        }
    }

    /**
     * CurrentAmount must be a whole-number string, for example "50", which makes the package
     * amount "5000". That overwrites the amount on the shared package object itself. With no
     * selected package, product id 0 and a null package are sent. The listener is told before the
     * dialog is dismissed.
     */
    public void submitReload(String CurrentAmount) {
        int productId = 0;
        if (selectedPackage != null) {
            productId = selectedPackage.getId();
            selectedPackage.setAmount("" + (Integer.parseInt(CurrentAmount) * 100));
        }
        actionListener.onProceed(new CatalogItem(phoneNumberInput.getText().toString().replace(" ", ""), CurrentAmount, productId, selectedPackage), position, isEdit);
        dismiss();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Make sure the container Activity has implemented the callback interface
        if (context instanceof ReloadActionListener) {
            // The listener comes from the context the fragment is attached to, so the activity
            // must implement ReloadActionListener.
            actionListener = (ReloadActionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnBtnClick");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns the inflated layout; onViewCreated looks up all views from it.
        return inflater.inflate(R.layout.fragment_add_more_account_and_value, container, false);

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach; the cancel button checks for null before using it.
        actionListener = null;
    }

    @Override
    public void onItemLongClick(OnItemClickEvent event) {

    }

    /**
     * Ignores taps until the field holds at least three characters, and handles only taps on a
     * card's background. A real package is highlighted, its amount taken from the event and the
     * list centred on it. The Custom entry (id -1) opens CustomValueReloadDialog with the number
     * and current bundle and leaves the highlight as it was. Both branches first drop the
     * custom-value flag with a synchronous commit.
     */
    @Override
    public void onItemClick(OnItemClickEvent event) {
        if (phoneNumberInput.getText().toString().length() < 3) return;
        if (event.getViewId() == R.id.item_background) {
            if (event.getItem() != null) {

                selectedPackage = (PaymentOptions) event.getItem();
                if (selectedPackage.getId() != -1) {
                    prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                    prefsEditor.commit();

                    packageAdapter.setSelectedPosition(event.getPosition());
                    packageAdapter.notifyDataSetChanged();
                    selectedAmount = event.getAmount();
                    scrollToPackage(dataLayoutManager, packageRecycler, event.getPosition());

                } else {
                    prefsEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                    prefsEditor.commit();

                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    CustomValueReloadDialog editNameDialog = CustomValueReloadDialog.newInstance(phoneNumberInput.getText().toString(), reloadPackages);
                    editNameDialog.show(fragmentManager, "fragment_custom_value_reload");
                }
            }
        }

    }

    @Override
    public int getTheme() {
        return super.getTheme();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }


    /**
     * EventBus already delivers this on the main thread, so runOnUiThread runs the block straight
     * away. A page of exactly ten entries means more may follow; fewer ends paging. Example: 10
     * entries keep endOfFavorites false, 4 or 0 set it true. A failed or empty response hides the
     * favourites row without clearing entries already loaded.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRetrieveSavedPrepaidNumbersWebJobCompletedEvent(final NamedArrayItem event) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                favoritesLoading = false;
                if (!event.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS) || event.getArray() == null) {
                    favoritesLayout.setVisibility(View.GONE);
                } else {
                    if (event.getArray().length() == 10) {
                        endOfFavorites = false;

                        favoritesAdapter.addItems(event.getArray());
                        favoritesAdapter.notifyDataSetChanged();
                    } else if (event.getArray().length() > 0) {
                        endOfFavorites = true;
                        favoritesAdapter.addItems(event.getArray());
                        favoritesAdapter.notifyDataSetChanged();
                    } else {
                        endOfFavorites = true;
                    }
                    // The row is shown only while the adapter holds at least one saved number,
                    // counting earlier pages.
                    if (favoritesAdapter.getItemCount() > 0) {
                        favoritesLayout.setVisibility(View.VISIBLE);
                    } else {
                        favoritesLayout.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        return dialog;
    }


    @Override
    public void onStart() {
        super.onStart();
        try {
            // EventBus throws if this object is already registered; the catch tolerates a repeated
            // registration. This registration pairs with the unregister in onStop.
            EventBus.getDefault().register(this);

        } catch (Throwable t) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // While the fragment is stopped, no saved-number results are delivered to it.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Makes the window background transparent and stretches the dialog to full width with
        // height wrapping its content.
        getDialog().getWindow().getDecorView().getBackground().setAlpha(0);
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        webJobRunner = PayMasterApplication.getInstance().getJobQueue();

        noProductsLayout = (RelativeLayout) view.findViewById(R.id.no_products_rl);
        packagesContainer = (RelativeLayout) view.findViewById(R.id.packages_container_rl);

        favoritesLayout = (LinearLayout) view.findViewById(R.id.favView);

        dataLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
        favLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
        prefs = getActivity().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        dataButton = (LinearLayout) view.findViewById(R.id.data_btn);
        voiceButton = (LinearLayout) view.findViewById(R.id.voice_btn);

        dataDeselectedView = (LinearLayout) view.findViewById(R.id.data_deselected_view);
        voiceDeselectedView = (LinearLayout) view.findViewById(R.id.voice_deselected_view);


        voiceTv = (CustomFontTextView) view.findViewById(R.id.voice_tv);
        dataTv = (CustomFontTextView) view.findViewById(R.id.data_tv);

        dataUnderline = (RelativeLayout) view.findViewById(R.id.dataUnderline);
        voiceUnderline = (RelativeLayout) view.findViewById(R.id.voice_Rl);


        packageRecycler = view.findViewById(R.id.reloadPackageRv);
        packageRecycler.setLayoutManager(dataLayoutManager);


        favRecycler = view.findViewById(R.id.favRv);
        favRecycler.setLayoutManager(favLayoutManager);


        // Starts as loading so scrolling cannot page before the first response arrives; if the
        // first request is skipped while offline, it stays true and paging never starts.
        favoritesPage = 0;
        endOfFavorites = false;
        favoritesLoading = true;
        favRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollHorizontally(1) is false once the list cannot move further right, which
                // triggers the next page.
                if (!favRecycler.canScrollHorizontally(1) && !endOfFavorites && !favoritesLoading) {
                    reqestFavorites(++favoritesPage);
                }

            }
        });

        favoritesAdapter = new FavReloadAdapter(getActivity());
        favoritesAdapter.setListener(new CardItemListener() {
            @Override
            public void onItemLongClick(OnItemClickEvent event) {

            }

            @Override
            public void onItemClick(OnItemClickEvent event) {

                // Tag 1 marks a saved-number card whose item is a JSONObject carrying
                // lastReloadedPackageId and mobileNumber; a missing field throws and the tap is
                // ignored.
                if (event.getItem() != null) {
                    try {
                        if (event.getTag() == 1) {
                            JSONObject object = (JSONObject) event.getItem();

                            lastReloadedPackageId = object.getInt("lastReloadedPackageId");

                            String mobileNumber = object.getString("mobileNumber");
                            object.getString("name");

                            // A short or empty field is filled with the saved number and the lists
                            // are rebuilt; pendingFirstSelect makes that rebuild select the saved
                            // package.
                            if (phoneNumberInput.getText() == null || phoneNumberInput.getText().length() <= 3) {
                                pendingFirstSelect = true;
                                phoneNumberInput.setText(mobileNumber);
                                refreshPackages();

                            } else {


                                // Compares both numbers in normalised form. If they are the same,
                                // the existing lists are kept and the package is reselected; a
                                // different number rebuilds the lists for its carrier.
                                boolean slenumber = ValidationUtils.normalizePhoneNumber(phoneNumberInput.getText().toString())
                                        .equalsIgnoreCase(
                                                ValidationUtils.normalizePhoneNumber(mobileNumber));

                                if (slenumber) {
                                    phoneNumberInput.setText(mobileNumber);


                                    selectPackageById(lastReloadedPackageId);

                                } else {
                                    pendingFirstSelect = true;
                                    phoneNumberInput.setText(mobileNumber);
                                    refreshPackages();
                                }
                            }
                            // Centres the tapped saved-number card in its own list.
                            scrollToPackage(favLayoutManager, favRecycler, event.getPosition());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        favRecycler.setAdapter(favoritesAdapter);
        favoritesAdapter.clearItems();
        favoritesAdapter.notifyDataSetChanged();

        phoneNumberInput = (NoCopyPaseEditText) view.findViewById(R.id.phoneNumberEt);
        editNumberButton = (RelativeLayout) view.findViewById(R.id.editNumberIv);
        editNumberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editingNumber = true;

                // Posting defers the keyboard toggle and focus request until the current click has
                // been handled.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    public void run() {
                        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

                        phoneNumberInput.setFocusable(true);
                        phoneNumberInput.requestFocus();
                    }
                });
            }
        });

        // The data tab starts as active, which matches the initial reloadType of 1.
        dataUnderline.setVisibility(View.VISIBLE);
        voiceUnderline.setVisibility(View.GONE);

        final Button proceedButton = view.findViewById(R.id.proceedBtn);
        Button cancelButton = view.findViewById(R.id.cancelBtn);

        Typeface normalFont = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.arial_regular));

        phoneNumberInput.setTypeface(normalFont);

        // Restores the number, list position and edit flag passed to newInstance.
        if (getArguments() != null) {
            initialNumber = getArguments().getString("data");
            position = getArguments().getInt("position");
            isEdit = getArguments().getBoolean("isEdit");

            phoneNumberInput.setText(initialNumber);

            // Only a position of -1 forces the keyboard open at this point.
            if (position == -1) {
                final InputMethodManager inputMethodManager =
                        (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        }

        phoneNumberInput.setFocusable(true);

        // Clears any error shown on the field as soon as its text changes.
        phoneNumberInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (phoneNumberInput.getError() != null && phoneNumberInput.getError().length() > 0) {
                    phoneNumberInput.setError(null);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(android.text.Editable s) {

            }
        });

        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Proceeds only with exactly ten digits (the field shows them with separating
                // spaces). productId stays 0 when no package is selected.
                if (phoneNumberInput.getText().toString().replace(" ", "").length() != 10) return;
                int productId = 0;
                if (selectedPackage != null) {
                    productId = selectedPackage.getId();
                }
                // selectedAmount is still null if no package tap, tab switch or selection has set
                // it.
                actionListener.onProceed(new CatalogItem(phoneNumberInput.getText().toString().replace(" ", ""),
                        selectedAmount, productId, selectedPackage), position, isEdit);
                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first, then informs the listener, which onDetach may already have
                // cleared.
                dismiss();
                if (actionListener != null)
                    actionListener.onCancel();
            }
        });

        dataButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The first three characters decide the carrier, so tab switches are ignored until
                // they exist.
                if (phoneNumberInput.getText().toString().length() < 3) return;

                // reloadPackages stays null until populatePackages has parsed the cached products
                // successfully.
                if (reloadPackages != null) {
                    prefsEditor.putBoolean("IS_CUSTOM_VALUE_RELOAD", false);
                    prefsEditor.commit();

                    reloadType = 1;
                    dataDeselectedView.setVisibility(View.GONE);
                    dataUnderline.setVisibility(View.VISIBLE);
                    voiceUnderline.setVisibility(View.GONE);
                    voiceDeselectedView.setVisibility(View.VISIBLE);

                    dataTv.setTextColor(getResources().getColor(R.color.colorTextBlue100));
                    voiceTv.setTextColor(getResources().getColor(R.color.colorTextBlue70));

                    // Switches to the data list at its default index. If only the Custom entry
                    // exists, index 0 is used and its amount "0" gives "0.0".
                    selectedPosition = reloadPackages.getCount();
                    currentPackages = reloadPackages.getProducts();
                    packageAdapter.setItems(currentPackages);
                    packageAdapter.setSelectedPosition(selectedPosition);
                    packageAdapter.notifyDataSetChanged();

                    selectedPackage = reloadPackages.getProducts().get(selectedPosition);
                    selectedAmount = "" + (Double.parseDouble(reloadPackages.getProducts().get(selectedPosition).getAmount()) / 100.0);
                    scrollToPackage(dataLayoutManager, packageRecycler, selectedPosition);
                }

            }
        });
        // Same as the data tab but uses the voice list in bundles and its default index in total.
        voiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (phoneNumberInput.getText().toString().length() < 3) return;
                if (reloadPackages != null) {

                    reloadType = 2;
                    prefsEditor.putBoolean("IS_CUSTOM_VALUE_RELOAD", false);
                    prefsEditor.commit();

                    dataUnderline.setVisibility(View.GONE);
                    dataDeselectedView.setVisibility(View.VISIBLE);
                    voiceDeselectedView.setVisibility(View.GONE);
                    voiceUnderline.setVisibility(View.VISIBLE);

                    dataTv.setTextColor(getResources().getColor(R.color.colorTextBlue70));
                    voiceTv.setTextColor(getResources().getColor(R.color.colorTextBlue100));


                    selectedPosition = reloadPackages.getTotal();
                    currentPackages = reloadPackages.getBundles();
                    packageAdapter.setItems(currentPackages);
                    packageAdapter.setSelectedPosition(selectedPosition);
                    packageAdapter.notifyDataSetChanged();

                    selectedPackage = reloadPackages.getBundles().get(selectedPosition);
                    selectedAmount = "" + (Double.parseDouble(reloadPackages.getBundles().get(selectedPosition).getAmount()) / 100.0);
                    scrollToPackage(dataLayoutManager, packageRecycler, selectedPosition);
                }
            }
        });

        // Adds a formatter configured with a space separator and positions 3 and 6; the other
        // watchers strip spaces before counting digits.
        phoneNumberInput.addTextChangedListener(new formatter.text.watcher.SeparatorTextWatcher(phoneNumberInput, " ", 3, 6));

        phoneNumberInput.setError(null);

        // Validates the number as it is typed. Ten digits (ignoring spaces) that match the pattern
        // clear the error, drop focus and hide the keyboard; ten that do not match show an error
        // and hide the packages. Exactly three characters rebuild the lists for that prefix, four
        // to nine characters change nothing, and fewer than three hide the packages.
        phoneNumberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (s.toString().isEmpty()) {


                } else {
                    if (phoneNumberInput.getText() != null) {
                        if (phoneNumberInput.getText().toString().replace(" ", "").length() == 10) {

                            // One 0, then one 7, then eight digits: "0712345678" matches,
                            // "0612345678" does not.
                            String digitsPattern = "^[0]{1}+[7]{1}+[0-9]{8}$";


                            if (phoneNumberInput.getText().toString().replace(" ", "").matches(digitsPattern)) {
                                phoneNumberInput.setError(null);
                                phoneNumberInput.clearFocus();
                                hideKeyboard(getActivity());
                            } else {

                                if (phoneNumberInput.getText() != null && phoneNumberInput.getText().toString().length() == 0) {
                                    phoneNumberInput.setError(getString(R.string.number_cannot_be_empty));
                                } else {
                                    phoneNumberInput.setError(getString(R.string.invalid_mobile_number));
                                }
                                showNoProducts();
                            }


                        } else if (phoneNumberInput.getText().toString().length() == 3) {
                            // Same prefix lookup as refreshPackages, run when the third character
                            // is typed.
                            String enteredPrefix = phoneNumberInput.getText().toString().substring(0, 3);

                            String dataReloadJson = getLatestDataReloadAmount();
                            int dataReloadAmount = (dataReloadJson != null && !dataReloadJson.isEmpty()) ? findAmountForPrefix(enteredPrefix, dataReloadJson) : -1;

                            String voiceReloadJson = getLatestVoiceReloadAmount();
                            int voiceReloadAmount = (voiceReloadJson != null && !voiceReloadJson.isEmpty()) ? findAmountForPrefix(enteredPrefix, voiceReloadJson) : -1;

                            populatePackages(dataReloadAmount, voiceReloadAmount);

                        } else if(phoneNumberInput.getText().toString().length() >= 3) {
                        } else {
                            showNoProducts();
                        }
                    } else {
                        showNoProducts();
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(android.text.Editable s) {

            }
        });

        // First build of the lists, using any number the arguments put in the field; the
        // favourites row stays hidden until the first page of saved numbers arrives.
        populatePackages(-1, -1);
        favoritesLayout.setVisibility(View.GONE);
        reqestFavorites(favoritesPage);


        // Opens the keyboard and focuses the number field so the user can type at once.
        final InputMethodManager inputMethodManager =
                (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        phoneNumberInput.setFocusable(true);
        phoneNumberInput.requestFocus();

    }

    /**
     * Maps known three-digit prefixes to the company names compared case-insensitively in
     * populatePackages. Numbers shorter than three characters or with an unknown prefix return "".
     */
    public String detectCarrier(String phoneNumber) {
        if (phoneNumber.length() >= 3) {
            // Dialog
            if (phoneNumber.startsWith("077") || phoneNumber.startsWith("076")) {
                return "Dialog";

                // Mobitel
            } else if (phoneNumber.startsWith("071") || phoneNumber.startsWith("070")) {
                return "Mobitel";

                // Etisalat
            } else if (phoneNumber.startsWith("072")) {
                return "Etisalat";

                // Hutch
            } else if (phoneNumber.startsWith("078")) {
                return "Hutch";

                // Airtel
            } else if (phoneNumber.startsWith("075")) {
                return "Airtel";
            }
        }
        return "";
    }

    /**
     * Does nothing when the activity has no focused view, since there is then no window token to
     * hide the keyboard from.
     */
    protected void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Clears the pending saved-number state first, so that selection is used only once. For a
     * non-zero id, the data list is searched before the voice list; the first match switches tab,
     * highlights and centres it and sets the amount to stored amount / 100. An id in neither list
     * changes nothing beyond the reset, and -1 matches the data list's Custom entry first.
     */
    public void selectPackageById(int id) {
        pendingFirstSelect = false;
        lastReloadedPackageId = 0;
        if (id != 0) {

            // Searching products before bundles means an id present in both resolves to the data
            // tab.
            List<PaymentOptions> targetDataList = reloadPackages.getProducts();
            int fi;

            for (fi = 0; fi < targetDataList.size(); fi++) {
                if (targetDataList.get(fi).getId() == id) {
                    selectedPosition = fi;
                    packageAdapter.setItems(targetDataList);
                    packageAdapter.setSelectedPosition(selectedPosition);
                    packageAdapter.notifyDataSetChanged();

                    prefsEditor.putBoolean("IS_CUSTOM_VALUE_RELOAD", false);
                    prefsEditor.commit();

                    reloadType = 1;
                    dataDeselectedView.setVisibility(View.GONE);
                    dataUnderline.setVisibility(View.VISIBLE);
                    voiceUnderline.setVisibility(View.GONE);
                    voiceDeselectedView.setVisibility(View.VISIBLE);

                    dataTv.setTextColor(getResources().getColor(R.color.colorTextBlue100));
                    voiceTv.setTextColor(getResources().getColor(R.color.colorTextBlue70));

                    currentPackages = targetDataList;

                    selectedPackage = reloadPackages.getProducts().get(selectedPosition);
                    selectedAmount = "" + (Double.parseDouble(reloadPackages.getProducts().get(selectedPosition).getAmount()) / 100.0);
                    scrollToPackage(dataLayoutManager, packageRecycler, selectedPosition);

                    return;
                }
            }

            // Reached only when the data list holds no match.
            List<PaymentOptions> targetVoiceList = reloadPackages.getBundles();

            for (fi = 0; fi < targetVoiceList.size(); fi++) {
                if (targetVoiceList.get(fi).getId() == id) {
                    selectedPosition = fi;
                    packageAdapter.setItems(targetVoiceList);
                    packageAdapter.setSelectedPosition(selectedPosition);
                    packageAdapter.notifyDataSetChanged();

                    reloadType = 2;
                    prefsEditor.putBoolean("IS_CUSTOM_VALUE_RELOAD", false);
                    prefsEditor.commit();

                    dataUnderline.setVisibility(View.GONE);
                    dataDeselectedView.setVisibility(View.VISIBLE);
                    voiceDeselectedView.setVisibility(View.GONE);
                    voiceUnderline.setVisibility(View.VISIBLE);

                    dataTv.setTextColor(getResources().getColor(R.color.colorTextBlue70));
                    voiceTv.setTextColor(getResources().getColor(R.color.colorTextBlue100));


                    currentPackages = targetVoiceList;

                    selectedPackage = reloadPackages.getBundles().get(selectedPosition);
                    selectedAmount = "" + (Double.parseDouble(reloadPackages.getBundles().get(selectedPosition).getAmount()) / 100.0);
                    scrollToPackage(dataLayoutManager, packageRecycler, selectedPosition);

                    return;
                }
            }
        } else {
            // Id 0 keeps the list already in the adapter and selects the default index for the
            // active tab.
            prefsEditor.putBoolean("IS_CUSTOM_VALUE_RELOAD", false);
            prefsEditor.commit();

            int selectedIndex = (reloadType == 1)
                    ? reloadPackages.getCount()
                    : reloadPackages.getTotal();

            selectedPosition = selectedIndex;
            packageAdapter.setSelectedPosition(selectedPosition);
            packageAdapter.notifyDataSetChanged();

            selectedPackage = (reloadType == 1)
                    ? reloadPackages.getProducts().get(selectedPosition)
                    : reloadPackages.getBundles().get(selectedPosition);

            // Example: stored amount "2500" gives selectedAmount "25.0".
            selectedAmount = "" + (Double.parseDouble(selectedPackage.getAmount()) / 100.0);
            scrollToPackage(dataLayoutManager, packageRecycler, selectedPosition);
        }
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    protected boolean isNetworkAvailable() {

        ConnectivityManager connectivityManager =
                (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Implemented by the host activity: onProceed receives the CatalogItem with the position and
     * edit flag from the arguments, and onCancel follows a dismiss from the cancel button.
     */
    public interface ReloadActionListener {
        void onProceed(CatalogItem catalogItems, int position,boolean isEdit);

        void onCancel();
    }
}
