/*
 * Builds the dashboard home from two sources: a child LoyaltyPointsFragment for the balance, and a
 * list of sections parsed from a JSON string in the shared preferences. onViewCreated creates
 * both. refreshHome and onResume ask for a new balance and, when asked, a profile job. EventBus
 * results come back to the subscriber methods, which rebuild or redraw the list. Registration
 * starts in onStart and ends in onStop, so results posted while the fragment is stopped are not
 * delivered here, and tile taps choose between a dialog, a nested fragment and an activity by the
 * tile's id.
 */
package com.zenvinix.mobile.podibusiness.dialogs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.activity.AllLoansActivity;
import com.zenvinix.mobile.podibusiness.activity.EChannellingMainActivity;
import com.zenvinix.mobile.podibusiness.activity.InsurancePoliciesActivity;
import com.zenvinix.mobile.podibusiness.activity.ManageFavaouritesActivity;
import com.zenvinix.mobile.podibusiness.activity.PaymentsActivity;
import com.zenvinix.mobile.podibusiness.activity.SplashActivity;
import com.zenvinix.mobile.podibusiness.activity.TopupOptionsActivity;
import com.zenvinix.mobile.podibusiness.adapter.MerchantHomeAdapter;
import com.zenvinix.mobile.podibusiness.api.ProfileFetcher;
import com.zenvinix.mobile.podibusiness.data.JsonNamedRef;
import com.zenvinix.mobile.podibusiness.data.LoyaltyPointsBalanceEvent;
import com.zenvinix.mobile.podibusiness.model.AccountSettings;
import com.zenvinix.mobile.podibusiness.model.DashboardItem;
import com.zenvinix.mobile.podibusiness.model.LoanDetails;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The dashboard's home: the wallet balance (LoyaltyPointsFragment) above the home sections the
 * server sent with the profile (pref DASHBOARD_CATEGORIES). A tapped tile opens its payment screen;
 * a tapped locked section opens the top-up options.
 */
public class HomeFragment extends BaseFragment implements MerchantHomeAdapter.MerchantSelectionListener {

    /**
     * Implemented by the host activity.
     */
    public interface Listener {
        void onSessionExpired();

        void onSheetClosed();

        void onCancel();
    }

    /**
     * Tag given to the reload dialog in the parent fragment manager.
     */
    public static final String PREPAID_RELOAD_TAG = "prepaid_reload_fragment";
    /**
     * Back-stack name for the history transaction, so popping it returns to the home.
     */
    public static final String HISTORY_TAG = "history_fragment";

    private Listener listener;
    private RecyclerView sectionList;
    private LoyaltyPointsFragment pointsFragment;

    /**
     * The flag goes into the arguments Bundle, which the system restores when the fragment is
     * recreated.
     */
    public static HomeFragment newInstance(boolean isFreshUser) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putBoolean("is_fresh_user", isFreshUser);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host activity does not implement Listener.
        listener = (Listener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        sectionList = view.findViewById(R.id.rvHome);
        sectionList.setLayoutManager(new LinearLayoutManager(getContext()));
        // A new child is created on every view creation, and replace drops any child left in
        // pointsContainer.
        pointsFragment = LoyaltyPointsFragment.newInstance(true, true);
        getChildFragmentManager().beginTransaction().replace(R.id.pointsContainer, pointsFragment).commit();
        showSections();
    }

    private void showSections() {
        // The TypeToken keeps the generic element type that erasure would lose. A missing pref
        // parses as "[]", an empty list, while malformed JSON makes Gson throw.
        ArrayList<LoanDetails> sections = new Gson().fromJson(preferences.getString(PaymasterConstants.DASHBOARD_CATEGORIES, "[]"),
                new TypeToken<ArrayList<LoanDetails>>() {}.getType());
        // A fresh adapter is built on each call and replaces the old one, so the list always
        // mirrors the stored JSON.
        MerchantHomeAdapter adapter = new MerchantHomeAdapter(getContext());
        adapter.setListener(this);
        adapter.addItems(sections);
        sectionList.setAdapter(adapter);
    }

    /**
     * Reloads the balance and, when asked, the sections (through the profile).
     */
    public void refreshHome(boolean reloadBalance, boolean reloadSections) {
        if (reloadBalance) {
            pointsFragment.loadBalance(true);
        }
        // Only the profile job needs the network check; the balance reload is always requested,
        // and new sections arrive later through the JsonNamedRef subscriber.
        if (reloadSections && isNetworkAvailable()) {
            appComponent.addJobInBackground(new ProfileFetcher());
        }
    }

    /**
     * A screen opened from here has returned; the balance may have changed.
     */
    public void onResultReceived() {
        refreshHome(true, false);
    }

    public void setLoading(boolean loading) {
        if (loading) {
            showProgressDialog();
        } else {
            dismissProgressDialog();
        }
    }

    public void dismissDialog() {
        dismissProgressDialog();
    }

    /**
     * The home opens no password dialog of its own, so the password the host forwards needs no
     * further step here.
     */
    public void submitPassword(String password) {
    }

    public void requestPassword(AccountSettings settings, String password, boolean fromForgotPassword) {
    }

    @Override
    public void onItemSelected(LoanDetails section) {
        // Every section opens the same screen, and the tapped section is not passed on.
        startActivity(new Intent(getActivity(), TopupOptionsActivity.class));
    }

    @Override
    public void onOptionSelected(LoanDetails section, DashboardItem item) {
        // Tile 30 picks a reload package over the dashboard, its host; tile 32 shows the earnings,
        // history and friends tabs in the dashboard's container until back is pressed.
        if (item.getId() == 30) {
            PrepaidReloadFragment.newInstance("", -1, false).show(getParentFragmentManager(), PREPAID_RELOAD_TAG);
            // Returning here keeps tile 30 from also falling through to the activity launch below.
            return;
        } else if (item.getId() == 32) {
            // Replacing container_view in the parent manager swaps out the home itself, and the
            // back-stack entry lets back restore it.
            getParentFragmentManager().beginTransaction().replace(R.id.container_view, new TabbedHistoryFragment())
                    .addToBackStack(HISTORY_TAG).commit();
            return;
        }
        // Tiles 27 (insurance), 28 (e-channelling), 29 (loans) and 31 (favourite numbers) open their own screens;
        // the others are payments.
        Intent intent = new Intent(getActivity(), item.getId() == 27 ? InsurancePoliciesActivity.class
                : item.getId() == 28 ? EChannellingMainActivity.class : item.getId() == 29 ? AllLoansActivity.class
                : item.getId() == 31 ? ManageFavaouritesActivity.class : PaymentsActivity.class);
        // Both extras go to whichever screen was chosen, so LoanDetails and DashboardItem must be
        // Serializable or Parcelable. For example, tile 28 starts EChannellingMainActivity and
        // tile 33 starts PaymentsActivity, each with the same two extras.
        intent.putExtra("DATA1", section);
        intent.putExtra("DATA2", item);
        startActivity(intent);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRetrieveProfileDataWebJobCompletedEvent(JsonNamedRef event) {
        // Calling equalsIgnoreCase on the constant means a null name gives false instead of
        // throwing. A name that matches none of the three constants is ignored.
        if (PaymasterConstants.SUCCESS.equalsIgnoreCase(event.getName())) {
            showSections();
        } else if (PaymasterConstants.INVALID_TOKEN.equalsIgnoreCase(event.getName())) {
            // The host is told first, then the splash screen starts, and the current activity
            // finishes so back cannot return to the expired session.
            listener.onSessionExpired();
            startActivity(new Intent(getActivity(), SplashActivity.class));
            getActivity().finish();
        } else if (PaymasterConstants.TEMPORARILY_UNAVAILABLE.equalsIgnoreCase(event.getName())) {
            redirectToMaintenance();
        }
    }

    /**
     * Runs after LoyaltyPointsFragment has stored the new balance (lower priority), so the
     * sections redraw with it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, priority = -1)
    public void onLoyaltyPointsBalanceWebJobCompletedEvent(LoyaltyPointsBalanceEvent event) {
        // Only redraws the rows; the section data and the adapter stay the same.
        sectionList.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws when the same subscriber registers twice, so the check guards a start
        // that follows an earlier registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * The balance is fetched again each time the home comes back to the front (a payment opened
     * from here may have moved it); the points fragment listens by then.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshHome(true, false);
    }

    @Override
    public void onStop() {
        // A balance or profile result posted while unregistered is lost; the balance request in
        // onResume covers that gap.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
