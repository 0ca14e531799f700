/*
 * Builds the merchant home list, where each row is a package title over a four-column grid of
 * options filled by its own HomeListAdapter. onBindViewHolder chooses the title text from a
 * language preference. It then sets each row to enabled, dimmed, or "available with" depending on
 * a pending-subscription flag, the package's active state, and whether the wallet balance covers
 * the package amount. Option taps and info taps go to MerchantSelectionListener, but option taps
 * are forwarded only for an active, affordable package when nothing is pending.
 */
package com.zenvinix.mobile.podibusiness.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.podibusiness.PayMasterApplication;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.model.DashboardItem;
import com.zenvinix.mobile.podibusiness.model.LoanDetails;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import java.util.ArrayList;
import java.util.Locale;

public class MerchantHomeAdapter extends RecyclerView.Adapter<MerchantHomeAdapter.MerchantViewHolder> {
    private static String TAG = MerchantHomeAdapter.class.getSimpleName();

    Context context;

    private ArrayList<LoanDetails> items;
    private MerchantSelectionListener listener;
    /**
     * Replaced on every bind, so it refers only to the most recently bound row's inner adapter.
     * Each row keeps its own adapter through setAdapter.
     */
    private HomeListAdapter subAdapter;
    /**
     * Read on each bind, so a changed language or pending flag shows up the next time rows are
     * rebound.
     */
    private SharedPreferences prefs;

    public MerchantHomeAdapter(Context context) {
        this.context = context;
        prefs = PayMasterApplication.getInstance().getSharedPreferences(
                PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        items = new ArrayList<>();
    }

    /**
     * Appends rather than replaces and does not notify, so the caller must refresh the adapter. A
     * null list throws inside the try block and is only printed.
     */
    public void addItems(final ArrayList<LoanDetails> itemArray) {
        try {
            Log.d(TAG, "setDataToAdapter1: " + itemArray.size());
            for (int i = 0; i < itemArray.size(); i++) {
                items.add(itemArray.get(i));
                Log.d(TAG, "setDataToAdapter2: " + itemArray.get(i).getTitle());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setListener(MerchantSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public void onBindViewHolder(MerchantViewHolder holder, final int pos) {
        try {
            final LoanDetails loanDetails = items.get(pos);

            // Without a stored value this defaults to 16, so the subtitle is shown. Value 15
            // selects the title and any other value selects the reference.
            int selectedLanguage = prefs.getInt("SELECTED_LANGUAGE", 16);
            String title = "";

            // The title text depends on the selected language
            if (selectedLanguage == 15) {
                title = loanDetails.getTitle();
            } else if (selectedLanguage == 16) {
                title = loanDetails.getSubtitle();
            } else {
                title = loanDetails.getReference();
            }

            holder.nameText.setText(title);

            // Rows with id 999 get only their name text. The grid, click handlers and availability
            // text are not set up for them, and whatever a recycled holder showed there is cleared.
            if (loanDetails.getId() != 999) {
                // A new four-column grid layout manager is created on each bind because a recycled
                // holder may have shown a different row.
                RecyclerView.LayoutManager manager = new GridLayoutManager(context, 4);
                holder.hospitalsList.setLayoutManager(manager);

                Log.d(TAG, "availabilityCheck1: " + ValidationUtils.getWallet(context).getBalance());
                Log.d(TAG, "availabilityCheck2: " + loanDetails.getAmount().getValue());
                // Only reachable when infoLayout is visible, which the branches below allow only
                // for unaffordable rows or while a subscription amount is pending.
                holder.infoLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onItemSelected(loanDetails);
                    }
                });


                // When a subscription amount is pending, the else branch below treats every row as
                // locked, regardless of balance or active state.
                if (!prefs.getBoolean(PaymasterConstants.SUBSCRIPTION_AMOUNT_PENDING, false)) {
                    subAdapter = new HomeListAdapter(context, loanDetails.isActive());
                    holder.hospitalsList.setAdapter(subAdapter);

                    // Affordable means a balance at least equal to the amount. With a balance of
                    // 1000 and an amount of 1000 the row is unlocked, but with a balance of 999
                    // the "available with" text is shown instead.
                    if (ValidationUtils.getWallet(context).getBalance() >= loanDetails.getAmount().getValue()) {

                        holder.availableText.setVisibility(View.GONE);
                        holder.infoLayout.setVisibility(View.GONE);

                        if (loanDetails.isActive()) {
                            holder.nameText.setAlpha((float) 1.0);
                            subAdapter.setListener(new HomeListAdapter.OnHomeItemClickListener() {
                                @Override
                                public void onItemSelected(DashboardItem subItem) {

                                    ArrayList<DashboardItem> array = new ArrayList<>();
                                    array.add(subItem);
                                    listener.onOptionSelected(loanDetails, subItem);
                                }
                            });
                        } else {
                            // An affordable but inactive package is dimmed to half opacity and
                            // gets a do-nothing listener, so option taps are swallowed.
                            holder.nameText.setAlpha((float) 0.5);
                            subAdapter.setListener(new HomeListAdapter.OnHomeItemClickListener() {
                                @Override
                                public void onItemSelected(DashboardItem subItem) {

                                }
                            });
                        }

                    } else {

                        holder.availableText.setVisibility(View.VISIBLE);
                        holder.infoLayout.setVisibility(View.VISIBLE);
                        // The amount uses Locale.ENGLISH so the number stays in ASCII digits on
                        // any device language, and is rounded to whole units, e.g. 999.6 shows as
                        // "1000" inside the available_with text, in parentheses.
                        holder.availableText.setText("(" + String.format(context.getResources().getString(R.string.available_with), String.format(Locale.ENGLISH, "%.0f", loanDetails.getAmount().getValue())) + ")");
                        holder.nameText.setAlpha((float) 0.5);
                        subAdapter.setListener(new HomeListAdapter.OnHomeItemClickListener() {
                            @Override
                            public void onItemSelected(DashboardItem subItem) {

                            }
                        });
                    }
                    // Options are still loaded into the grid when taps are disabled, so locked
                    // packages show their contents dimmed.
                    subAdapter.addItems(loanDetails.getItems());
                    subAdapter.notifyDataSetChanged();
                } else {

                    // The false flag is passed for every row here, regardless of
                    // loanDetails.isActive().
                    subAdapter = new HomeListAdapter(context, false);
                    holder.hospitalsList.setAdapter(subAdapter);
                    holder.availableText.setVisibility(View.VISIBLE);
                    holder.infoLayout.setVisibility(View.VISIBLE);
                    holder.availableText.setText("(" + String.format(context.getResources().getString(R.string.available_with), String.format(Locale.ENGLISH, "%.0f", loanDetails.getAmount().getValue())) + ")");
                    holder.nameText.setAlpha((float) 0.5);
                    subAdapter.setListener(new HomeListAdapter.OnHomeItemClickListener() {
                        @Override
                        public void onItemSelected(DashboardItem subItem) {

                        }
                    });

                    subAdapter.addItems(loanDetails.getItems());
                    subAdapter.notifyDataSetChanged();
                }
            } else {
                // The existing click listener and alpha are also cleared so that a recycled holder
                // does not carry another row's behaviour. infoLayout's visibility is not reset
                // here.
                holder.hospitalsList.setAdapter(null);
                holder.infoLayout.setOnClickListener(null);
                holder.availableText.setVisibility(View.GONE);
                holder.nameText.setAlpha((float) 1.0);
            }
        } catch (Exception e) {
            // Any exception while binding is printed and the row is left partly bound, not
            // removed.
            e.printStackTrace();
        }

    }

    // Inflate Merchant List item layout
    @Override
    public MerchantViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.merchant_home_adapter_item, parent, false);
        return new MerchantViewHolder(view);
    }

    public class MerchantViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {


        private TextView nameText;
        private CustomFontTextView availableText;
        private RelativeLayout infoLayout;
        private RecyclerView hospitalsList;
        private RelativeLayout itemBg;

        public MerchantViewHolder(View v) {
            super(v);
            nameText = (TextView) v.findViewById(R.id.nameTv);
            itemBg = (RelativeLayout) v.findViewById(R.id.itembg);
            hospitalsList = (RecyclerView) v.findViewById(R.id.rvHospitalsList);
            availableText = (CustomFontTextView) v.findViewById(R.id.tvAvailablePackage);
            infoLayout = (RelativeLayout) v.findViewById(R.id.rlInfo);
        }

        @Override
        public void onClick(View v) {

        }
    }


    public interface MerchantSelectionListener {
        void onItemSelected(LoanDetails list);

        void onOptionSelected(LoanDetails list, DashboardItem option);
    }
}
