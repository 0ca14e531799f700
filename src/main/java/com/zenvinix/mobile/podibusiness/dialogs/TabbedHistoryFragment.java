/*
 * Shows three tabbed lists (earnings, transaction history and friends), each in its own
 * RecyclerView, filled by background jobs whose results arrive as EventBus events on the main
 * thread. A fresh load chains through the handlers: the NamedList handler requests history page 0,
 * the NamedItems handler requests friends, and the AmountList handler stops the refresh indicator
 * and progress dialog and decides whether the empty message shows. Earnings and history load
 * further pages when the user scrolls to the bottom, guarded by a shared isLoadingMore flag and
 * per-list end flags. A local broadcast receiver shows push banners and can trigger a celebration
 * fetch whose result opens a friends dialog. The host activity must implement the empty listener
 * interface declared at the end.
 */
package com.zenvinix.mobile.podibusiness.dialogs;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.activity.UserBlockedActivity;
import com.zenvinix.mobile.podibusiness.adapter.EarningsAdapter;
import com.zenvinix.mobile.podibusiness.adapter.FriendAdapter;
import com.zenvinix.mobile.podibusiness.adapter.MyHistoryAdapter;
import com.zenvinix.mobile.podibusiness.data.CelebrationEvent;
import com.zenvinix.mobile.podibusiness.data.AmountList;
import com.zenvinix.mobile.podibusiness.data.NamedItems;
import com.zenvinix.mobile.podibusiness.data.NamedList;
import com.zenvinix.mobile.podibusiness.model.Address;
import com.zenvinix.mobile.podibusiness.model.Caption;
import com.zenvinix.mobile.podibusiness.model.PostalAddress;
import com.zenvinix.mobile.podibusiness.model.ValueHolder;
import com.zenvinix.mobile.podibusiness.api.CelebrationFetcher;
import com.zenvinix.mobile.podibusiness.api.FriendsListTask;
import com.zenvinix.mobile.podibusiness.api.HistoryRequest;
import com.zenvinix.mobile.podibusiness.api.TransactionHistoryRequest;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import java.util.ArrayList;

import inapp.notification.banner.NotificationHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Uses preferences, appComponent and the network, progress-dialog, snackbar and maintenance
 * helpers inherited from BaseFragment.
 */
public class TabbedHistoryFragment extends BaseFragment {
    public static final String TAG = TabbedHistoryFragment.class.getSimpleName();
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Set when a history result is short, empty or failed; it stops history paging until a tab
     * click clears it through resetLoadingFlags.
     */
    private boolean isHistoryEnd;
    /**
     * Last history page requested. It only advances when a bottom scroll happens with the network
     * available, and it is reset to 0 by tab clicks and pull-to-refresh.
     */
    private int historyPage;
    /**
     * 1 is earnings, 2 is history and 3 is friends. The result handlers check it so that only the
     * visible tab's empty message is revealed.
     */
    private int selectedTab;
    private RecyclerView historyRv;
    private RelativeLayout historyTab;
    private RecyclerView earningsRv;
    private RecyclerView friendsRv;
    private EarningsAdapter earningsAdapter;
    private FriendAdapter friendsAdapter;
    private MyHistoryAdapter historyAdapter;
    private RelativeLayout earningsTab;
    private RelativeLayout friendsTab;
    /**
     * Indicator views toggled by showTab, one per tab row, in the order earnings, history,
     * friends.
     */
    private RelativeLayout tabOne;
    private RelativeLayout tabTwo;
    private RelativeLayout tabThree;
    private SwipeRefreshLayout swipeRefresh;
    private AppCompatImageView historyIcon;
    private LinearLayout emptyLayout;
    private TextView emptyMessage;
    /**
     * Shared by both paging lists: true while a next-page request is in flight. It makes the
     * result handlers append rather than replace and skip the chained load. Every result handler
     * clears it as its final step.
     */
    private boolean isLoadingMore;
    private boolean isEarningsEnd;
    private int earningsPage;
    private int friendsPage;
    private LinearLayout notificationLayout;
    private TextView notificationMessage;

    /**
     * Handles the local broadcasts registered in onViewCreated. It shows a banner for a recognised
     * payload and then runs in-app actions for push type 10.
     */
    private BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra yields 0, so action handling runs only when a push explicitly
            // carries type 10.
            int pushType = intent.getIntExtra(
                    PaymasterConstants.PUSH_TYPE,
                    0);
            // The payload decides the banner text: a ValueHolder contributes its value and an
            // Address its street. Any other type shows no banner but can still reach the action
            // handling below.
            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {
                if (intent.getSerializableExtra("push_intent_data") instanceof ValueHolder) {
                    ValueHolder reloadMessage = (ValueHolder) intent.getSerializableExtra("push_intent_data");
                    // Show a notification
                    NotificationHelper.getInstance();
                    // The banner is built against emptyLayout and the host activity, then its view
                    // is tinted blue before show is called.
                    NotificationHelper.showNotification(emptyLayout, getActivity(), NotificationHelper.DEFAULT_TYPE, reloadMessage.getValue(), NotificationHelper.DEFAULT_DURATION);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.color_blue));
                    NotificationHelper.getInstance().show();
                } else if (intent.getSerializableExtra("push_intent_data") instanceof com.zenvinix.mobile.podibusiness.model.Address) {
                    com.zenvinix.mobile.podibusiness.model.Address broadcast = (com.zenvinix.mobile.podibusiness.model.Address) intent.getSerializableExtra("push_intent_data");
                    // Show a notification
                    NotificationHelper.getInstance();
                    NotificationHelper.showNotification(emptyLayout, getActivity(), NotificationHelper.DEFAULT_TYPE, broadcast.getStreet(), NotificationHelper.DEFAULT_DURATION);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.color_blue));
                    NotificationHelper.getInstance().show();
                }
            }

            // Handle in-app action
            if (pushType == 10) {
                handleNotificationAction(intent);
            }
        }
    };

    /**
     * Only a non-empty stored message makes the banner visible. Otherwise it stays hidden as set
     * in onViewCreated.
     */
    private void showInAppNotification() {
        String inAppMessage = preferences.getString("in_app_notifications", "");

        if (inAppMessage.length() > 0) {
            notificationMessage.setText(inAppMessage);
            notificationLayout.setVisibility(View.VISIBLE);
        }
    }

    private void handleNotificationAction(Intent intent) {
        // An intent without an "action" extra resolves to 0, which matches no case and does
        // nothing.
        int action = intent.hasExtra("action") ? intent.getIntExtra("action", 0) : 0;

        switch (action) {
            case 1: {
                Caption content = (Caption) intent.getSerializableExtra("push_intent_data");
                content.getText().equalsIgnoreCase("add_points_view");
                break;
            }
            case 2: {
                PostalAddress campaign = (PostalAddress) intent.getSerializableExtra("app_campaign");
                break;
            }
            case 6: {
                // Marks the celebration request as coming from a push; its result arrives in
                // onRetrieveCelebrationWebJobCompletedEvent.
                requestCelebration(true);
                break;
            }
            case 3: {
                // Opens the blocked-user screen and finishes the host activity, so this fragment's
                // screen is closed as well.
                startActivity(new Intent(getActivity(), UserBlockedActivity.class));
                getActivity().finish();
                break;
            }
        }
    }

    public TabbedHistoryFragment() {
        // Required empty public constructor
    }

    /**
     * Offline, the request is silently skipped, with no snackbar.
     */
    private void requestCelebration(boolean fromPush) {
        if (isNetworkAvailable()) {
            appComponent.addJobInBackground(new CelebrationFetcher(fromPush));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Returning with request code 36 reloads earnings from page 0 with the progress
            // dialog, which also restarts the history and friends chain.
            case 36: {
                loadEarnings(false, 0);
                break;
            }
        }
    }

    /**
     * Callers pass skipProgress=true for pull-to-refresh and paging, where another indicator is
     * already visible. Offline it clears both the dialog and the pull indicator, because no result
     * event will arrive to do it.
     */
    private void loadEarnings(boolean skipProgress, int page) {
        if (isNetworkAvailable()) {
            appComponent.addJobInBackground(new HistoryRequest(page));
            if (!skipProgress) showProgressDialog();
        } else {
            dismissProgressDialog();
            swipeRefresh.setRefreshing(false);
            showSnackbar(earningsTab, getString(R.string.no_internet_connetion));
        }

    }


    /**
     * The dialog is shown only if neither the pull indicator nor an existing dialog is visible, so
     * a load chained from another handler doesn't stack a second spinner.
     */
    private void loadFriends(int page) {
        if (isNetworkAvailable()) {
            appComponent.addJobInBackground(new FriendsListTask("",
                    "",
                    "0"));
            if (!swipeRefresh.isRefreshing() &&
                    !isProgressDialogShowing())
                showProgressDialog();
        } else {
            dismissProgressDialog();
            showSnackbar(friendsTab, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Same guard as loadFriends: during a pull-to-refresh chain the history request runs without a
     * dialog.
     */
    private void loadHistory(int page) {
        if (isNetworkAvailable()) {
            appComponent.addJobInBackground(new TransactionHistoryRequest(page));
            if (!swipeRefresh.isRefreshing() &&
                    !isProgressDialogShowing()) showProgressDialog();
        } else {
            dismissProgressDialog();
            showSnackbar(historyTab, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Shows a view with a circular reveal from its centre on Lollipop and later. Older versions
     * simply make it visible.
     */
    private void revealView(final View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Posted so that the view has been laid out before its size is read. Before layout the
            // width and height would both be 0, giving a zero radius.
            view.post(new Runnable() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void run() {
                    // get the center for the clipping circle
                    int cx = view.getWidth() / 2;
                    // For a 400×600 view the centre is (200, 300) and the final radius is
                    // hypot(200, 300) ≈ 360.6. That is the distance to a corner, so the circle
                    // ends up covering the whole view.
                    int cy = view.getHeight() / 2;

                    // get the final radius for the clipping circle
                    float finalRadius = (float) Math.hypot(cx, cy);

                    // create the animator for this view (the start radius is zero)
                    Animator anim =
                            ViewAnimationUtils.createCircularReveal(view, cx, cy, 0f, finalRadius);

                    // make the view visible and start the animation
                    anim.setDuration(300);
                    // The view must be visible when the animation starts; otherwise the clipped
                    // reveal would not be drawn.
                    view.setVisibility(View.VISIBLE);
                    anim.start();
                }
            });

        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called on every tab switch so the newly shown list can page again even if an earlier list
     * hit its end.
     */
    private void resetLoadingFlags() {
        isLoadingMore = false;
        isHistoryEnd = false;
        isEarningsEnd = false;
    }

    /**
     * The first argument becomes visible and the other two are removed from layout; callers order
     * the arguments accordingly.
     */
    private void showTab(RelativeLayout tab1, RelativeLayout tab2, RelativeLayout tab3) {
        tab1.setVisibility(View.VISIBLE);
        tab2.setVisibility(View.GONE);
        tab3.setVisibility(View.GONE);

    }

    private void setupListeners() {
        earningsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tab click records the selected tab, hides the empty message, resets that
                // tab's page and loads page 0 with the progress dialog.
                selectedTab = 1;
                resetLoadingFlags();
                emptyLayout.setVisibility(View.GONE);
                earningsPage = 0;
                showTab(tabOne, tabTwo, tabThree);
                showRecyclerView(earningsRv, historyRv, friendsRv);
                loadEarnings(false, 0);
            }
        });

        historyTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTab = 2;
                resetLoadingFlags();
                emptyLayout.setVisibility(View.GONE);
                historyPage = 0;
                isLoadingMore = false;
                showTab(tabTwo, tabOne, tabThree);
                showRecyclerView(historyRv, earningsRv, friendsRv);
                loadHistory(0);
            }
        });

        friendsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTab = 3;
                resetLoadingFlags();
                emptyLayout.setVisibility(View.GONE);
                friendsPage = 0;

                showTab(tabThree, tabOne, tabTwo);
                showRecyclerView(friendsRv, earningsRv, historyRv);
                loadFriends(0);
            }
        });

        // Resets every page counter and restarts the chain from earnings without a dialog. The
        // pull indicator is stopped by the friends handler at the end of the chain, or straight
        // away when offline.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                isLoadingMore = false;
                earningsPage = 0;
                historyPage = 0;
                friendsPage = 0;
                loadEarnings(true, 0);
            }
        });

        earningsRv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollVertically(1) is false once the list can't scroll further down, i.e.
                // the user has reached the bottom.
                if (!earningsRv.canScrollVertically(1) && !isEarningsEnd && !isLoadingMore) {
                    // Offline, isLoadingMore stays false and the page is not advanced.
                    // loadEarnings then shows the offline snackbar, and the next scroll event
                    // retries. Example: with page 0 loaded, reaching the bottom requests page 1.
                    isLoadingMore = isNetworkAvailable();
                    if (isLoadingMore) earningsPage++;
                    loadEarnings(true, earningsPage);
                }
            }
        });

        historyRv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Same paging rule for history, using historyPage and isHistoryEnd.
                if (!historyRv.canScrollVertically(1) && !isHistoryEnd && !isLoadingMore) {
                    isLoadingMore = isNetworkAvailable();
                    if (isLoadingMore) historyPage++;
                    loadHistory(historyPage);
                }
            }
        });


    }


    /**
     * Reveals the chosen list with the animation and hides the other two at once.
     */
    private void showRecyclerView(RecyclerView recyclerView,
                                  RecyclerView first,
                                  RecyclerView last) {
        revealView(recyclerView);
        first.setVisibility(View.GONE);
        last.setVisibility(View.GONE);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast when the host does not implement the marker interface.
        if (!(context instanceof OnEnterPasswordFragmentInteractionListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnEnterPasswordFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String mParam1 = getArguments().getString(ARG_PARAM1);
            String mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_history, container, false);
        return view;
    }

    @Override
    public void onDestroy() {
        // Matches the registration made in onViewCreated. Removing it here stops broadcasts for
        // the rest of the fragment's life.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(pushReceiver);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Passed unchanged to the earnings adapter; 15 is used when nothing is stored.
        int preferredLanguage = preferences.getInt("SELECTED_LANGUAGE", 15);

        historyTab = view.findViewById(R.id.historyTabRl);
        earningsTab = view.findViewById(R.id.earningsTabRl);
        friendsTab = view.findViewById(R.id.friendsTabRl);
        tabOne = view.findViewById(R.id.tab1);
        tabTwo = view.findViewById(R.id.tab2);
        tabThree = view.findViewById(R.id.tab3);
        earningsRv = view.findViewById(R.id.earningsRv);
        historyRv = view.findViewById(R.id.historyRv);
        friendsRv = view.findViewById(R.id.friendsRv);
        historyIcon = view.findViewById(R.id.historyIv);
        notificationLayout = view.findViewById(R.id.notification_layout);

        earningsRv.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        friendsRv.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        historyRv.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));

        // Adapters start empty and are filled by the result handlers. The friends adapter is later
        // replaced rather than updated.
        earningsAdapter = new EarningsAdapter(getContext(), new ArrayList<>(), preferredLanguage);
        friendsAdapter = new FriendAdapter(getContext(), new ArrayList<>());
        historyAdapter = new MyHistoryAdapter(getContext(), new ArrayList<>());

        earningsPage =0;
        historyPage = 0;
        emptyLayout = view.findViewById(R.id.emptyLl);
        emptyMessage = view.findViewById(R.id.emptyMsgTv);
        swipeRefresh = view.findViewById(R.id.swipe_refresh_layout);
        notificationMessage = view.findViewById(R.id.notification_message_tv);
        // Hidden here so that only showInAppNotification can reveal it.
        notificationLayout.setVisibility(View.GONE);


        earningsRv.setAdapter(earningsAdapter);
        friendsRv.setAdapter(friendsAdapter);
        historyRv.setAdapter(historyAdapter);

        // Listens only for NOTIFICATED_RECIEVED broadcasts sent through LocalBroadcastManager.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(pushReceiver, new IntentFilter(PaymasterConstants.NOTIFICATED_RECIEVED));

        // Listeners are attached before the first load, so a scroll or refresh during that load is
        // already handled.
        setupListeners();
        showInAppNotification();

        // Opens on the earnings tab, and this first load starts the earnings, history, friends
        // chain.
        selectedTab = 1;
        showTab(tabOne, tabTwo, tabThree);
        showRecyclerView(earningsRv, historyRv, friendsRv);
        loadEarnings(false, 0);


    }

    /**
     * Shown through the activity's support fragment manager under the tag
     * "fragment_income_from_friends".
     */
    public void showIncomeFromFriendsDialog(double friendsPoints) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        IncomeFromFriendsDialog incomeFromFriendsDialog =
                IncomeFromFriendsDialog.withPointsEarned(friendsPoints);
        incomeFromFriendsDialog.show(fm, "fragment_income_from_friends");
    }

    /**
     * Outside paging this handler chains the history load; the dialog is then dismissed later, by
     * the friends handler at the end of the chain. The SUCCESS comparison ignores case. A page
     * with fewer than 10 items marks the earnings end: 7 items stops paging, while exactly 10
     * allows another page.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMyEarningsWebJobCompletedEvent(NamedList result) {
        if (isLoadingMore) { dismissProgressDialog();
        } else loadHistory(0);

        if (result.getName() != null &&
                result.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            if (result.getList() != null &&
                    result.getList().size() > 0) {
                if (result.getList().size() < 10) {
                    isEarningsEnd = true;
                }

                // When paging, new items are appended after those already shown; otherwise the
                // list is replaced by page 0.
                if (isLoadingMore) {
                    earningsAdapter.addItems(result.getList());
                } else {
                    earningsAdapter.setItems(result.getList());
                }

                earningsAdapter.notifyDataSetChanged();

            } else {
                isEarningsEnd = true;
            }
        } else if (result.getName() != null
                && result.getName().equalsIgnoreCase(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
            // The TEMPORARILY_UNAVAILABLE status skips list handling and goes to the maintenance
            // redirect.
            redirectToMaintenance();
        } else {
            isHistoryEnd = true;
            if (selectedTab == 1) {
                emptyMessage.setText("No Earnings :(");
                revealView(emptyLayout);
            }
        }

        // Cleared only after the append-or-replace decision above has used it.
        isLoadingMore = false;
    }

    /**
     * Last link of the chain, so it always stops the pull indicator and dismisses the dialog,
     * whatever the result.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMyFriendsWebJobCompletedEvent(AmountList result) {
        swipeRefresh.setRefreshing(false);
        dismissProgressDialog();

        if (result.getName() != null &&
                result.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {

            if (result.getList() != null && result.getList().size() > 0) {
                // A fresh adapter over a copy of the list replaces the old one. An empty
                // successful list leaves the previous adapter and its items in place.
                friendsAdapter = new FriendAdapter(getContext(), new ArrayList<>(result.getList()));
                friendsRv.setAdapter(friendsAdapter);
                friendsAdapter.notifyDataSetChanged();
            }
        } else if (result.getName() != null && result.getName().equalsIgnoreCase(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
            dismissProgressDialog();
            redirectToMaintenance();
        } else {
            if (selectedTab == 3) {
                emptyMessage.setText("No Friends :(");
                showSnackbar(friendsTab, "Could not retrieve friends");
                revealView(emptyLayout);
            }
        }

        // Outside paging, the selected tab's adapter count decides the empty message. This covers
        // earnings and history lists that loaded successfully but empty, which their own handlers
        // don't reveal. Example: tab 2 selected with 0 history items shows "No History :(".
        if (!isLoadingMore) {
            if (selectedTab == 1) {
                if (earningsAdapter == null || earningsAdapter.getItemCount() == 0) {
                    emptyLayout.setVisibility(View.VISIBLE);
                    emptyMessage.setText("No Earnings :(");
                } else {
                    emptyLayout.setVisibility(View.GONE);
                }
            }

            if (selectedTab == 2) {
                if (historyAdapter == null || historyAdapter.getItemCount() == 0) {
                    emptyMessage.setText("No History :(");
                    emptyLayout.setVisibility(View.VISIBLE);
                } else {
                    emptyLayout.setVisibility(View.GONE);
                }
            }

            if (selectedTab == 3) {
                if (friendsAdapter == null ||
                        friendsAdapter.getItemCount() == 0) {
                    emptyMessage.setText("No Friends :(");
                    emptyLayout.setVisibility(View.VISIBLE);
                } else {
                    emptyLayout.setVisibility(View.GONE);
                }
            }
        }

        isLoadingMore = false;
    }


    /**
     * History result. Outside paging it chains the friends load, which then ends the spinner. As
     * with earnings, fewer than 10 items marks the history end.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMyReloadsWebJobCompletedEvent(NamedItems result) {
        if (isLoadingMore) {
            dismissProgressDialog();
        } else {
            loadFriends(0);
        }

        if (result.getName() != null &&
                result.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            if (result.getList() != null && result.getList().size() > 0) {
                if (result.getList().size() < 10) {
                    isHistoryEnd = true;
                }

                // Appends during paging and replaces on a page-0 load, the same as the earnings
                // handler.
                if (isLoadingMore) {
                    historyAdapter.addItems(result.getList());
                } else {
                    historyAdapter.setItems(result.getList());
                }

                historyAdapter.notifyDataSetChanged();

            } else {
                isHistoryEnd = true;
            }
        } else if (result.getName() != null
                && result.getName().equalsIgnoreCase(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
            dismissProgressDialog();
            redirectToMaintenance();
        } else {
            isHistoryEnd = true;
            if (selectedTab == 2) {
                emptyMessage.setText("No History :(");
                revealView(emptyLayout);
            }
        }

        isLoadingMore = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is wrapped because registering an already registered subscriber throws.
        // Together with onStop this means the handlers run only while the fragment is started.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
            // registering an already registered subscriber throws
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRetrieveCelebrationWebJobCompletedEvent(CelebrationEvent event) {
        // Only a SUCCESS status (case ignored) opens a dialog; any other status does nothing.
        if (PaymasterConstants.SUCCESS.equalsIgnoreCase(event.getStatus())) {
            int friendsJoined = event.getFriendsJoined();
            double friendsPoints = event.getPointsEarned();

            // True when any points were earned. It is forwarded to FriendsJoinedDialog and chooses
            // the fallback dialog.
            boolean canEarn = friendsPoints > 0.00 ? true : false;

            // Joined friends take priority. Example: 2 joined with 5.0 points opens
            // FriendsJoinedDialog(2, true, 5.0), whereas 0 joined with 5.0 points opens the income
            // dialog instead.
            if (friendsJoined > 0) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                FriendsJoinedDialog friendsJoinedDialog = FriendsJoinedDialog
                        .newInstance(friendsJoined, canEarn, friendsPoints);
                friendsJoinedDialog.show(fm, "fragment_friends_joined");
            } else {
                if (canEarn) {
                    showIncomeFromFriendsDialog(friendsPoints);
                }
            }
        }
    }

    /**
     * Has no methods: it only marks which hosts onAttach accepts.
     */
    public interface OnEnterPasswordFragmentInteractionListener {
    }
}
