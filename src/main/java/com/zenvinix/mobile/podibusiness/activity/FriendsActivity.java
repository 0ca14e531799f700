/*
 * Lists the user's friends page by page in a pull-to-refresh list and lets the user select friends
 * and send them a reminder. Page requests go out as FriendsListTask jobs on requestManager.
 * Results come back on the main thread as AmountList events, which append rows, update the
 * earned-points line and set reachedEnd. The fields loading, reachedEnd and pageNumber gate
 * further requests from the scroll listener. Tapping remindView turns remind mode on and off, row
 * selection fills selectedFriends, and a FriendRemindJob sends them; remind mode ends only when
 * the IdName success event arrives. A stored banner image is loaded with Glide, and the drawer and
 * in-app notifications work as in FAQCategoryActivity.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.adapter.FriendListAdapter;
import com.zenvinix.mobile.podibusiness.data.AmountList;
import com.zenvinix.mobile.podibusiness.data.IdName;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.model.Address;
import com.zenvinix.mobile.podibusiness.model.FriendInfo;
import com.zenvinix.mobile.podibusiness.model.ValueHolder;
import com.zenvinix.mobile.podibusiness.api.FriendRemindJob;
import com.zenvinix.mobile.podibusiness.api.FriendsListTask;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import inapp.notification.banner.NotificationHelper;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class FriendsActivity extends BaseActivity implements DrawerMenuFragment.DrawerMenuListener, BaseActivity.DrawerListener {
    private static String TAG = FriendsActivity.class.getSimpleName();
    private FriendListAdapter friendsAdapter;
    private LinearLayout inviteView, remindView;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private ProgressDialog progressDialog;
    private RelativeLayout emptyView, bottomView;
    private TextView earnedTextView, remindButton;
    private AppCompatImageView bannerImage;
    /**
     * remindMode says whether rows can be selected for a reminder. reachedEnd stops the scroll
     * listener once a short page or a failed load has arrived.
     */
    private boolean remindMode, reachedEnd;
    /**
     * True from the moment a list job is queued until its result event arrives, so scrolling
     * cannot queue a second page in between.
     */
    private boolean loading;
    /**
     * Starts at 0; refreshes reset it to 0, and the scroll listener increments it before asking
     * for the next page.
     */
    private int pageNumber;
    /**
     * Ids of the selected friends as strings, kept in step with the adapter's selection flags by
     * onSelectionChanged.
     */
    private List<String> selectedFriends;

    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;

    private DrawerMenuFragment drawerFragment;

    /**
     * The outcome comes back as an IdName event, and the progress dialog stays up until that
     * handler hides it. When offline, nothing is queued and a snackbar is anchored on
     * recyclerView.
     */
    private void remindSelectedFriends(String numbers) {
        if (isNetworkConnected()) {
            requestManager.addJobInBackground(new FriendRemindJob(numbers));
            showProgressDialog();
        } else
            showSnackbar(recyclerView, getString(R.string.no_internet_connetion));
    }

    /**
     * Shows Specific fragment in the frame.
     *
     * @param fragment       Fragment which has to be shown.
     * @param frameId        Container view id.
     * @param isAddToBackStk Add specific fragment to the Stack.
     * @param tag            back stack entry name, used when isAddToBackStk is true.
     */

    private void showFragment(final Fragment fragment, final int frameId,
                             final boolean isAddToBackStk, final String tag) {
        try {
            final FragmentTransaction transaction = getSupportFragmentManager()
                    .beginTransaction();
            transaction.replace(frameId, fragment);
            if (isAddToBackStk) {
                transaction.addToBackStack(tag);
            } else {
                // With isAddToBackStk false the transaction still goes on the back stack, only
                // without a name; commit failures below are printed and swallowed.
                transaction.addToBackStack(null);
            }

            transaction.commit();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    private void loadFriends(boolean fromSwipeRefresh, String sortBy, String type, int pageNumber) {
        if (isNetworkConnected()) {
            // Callers pass "level" as sortBy and "desc" as type. The page goes to the job as a
            // decimal string, so 2 becomes "2".
            requestManager.addJobInBackground(new FriendsListTask(sortBy, type, pageNumber + ""));
            // Set as soon as the job is queued and cleared only by
            // onRetrieveMyFriendsWebJobCompletedEvent, which also clears whichever indicator is
            // chosen below.
            loading = true;
            if (fromSwipeRefresh) {
                // Swipe and scroll loads use the pull indicator instead of the blocking dialog. It
                // is switched on here when the scroll listener started the load, because a swipe
                // has already turned it on.
                if (!swipeRefresh.isRefreshing())
                    swipeRefresh.setRefreshing(true);
            } else
                showProgressDialog();
        } else {
            // When offline, no job is queued and loading is left as it was, so a later scroll can
            // try again.
            swipeRefresh.setRefreshing(false);
            showSnackbar(recyclerView, getString(R.string.no_internet_connetion));
        }
    }

    private void setupViews() {
        String banner = prefs.getString("FRIENDS_BANNER_IMAGE", "");
        // The stored banner name is used only when it is non-empty and is not the text "null" in
        // any letter case; otherwise the image view is hidden.
        if (banner.length() > 0 && !banner.equalsIgnoreCase("null")) {
            bannerImage.setVisibility(View.VISIBLE);
            // The URL is BASE_URL, then GET_PROFILE_IMAGE, then the stored name. It is fetched
            // with the stored access token as the AUTHORIZATION header.
            String url = PaymasterConstants.BASE_URL + PaymasterConstants.GET_PROFILE_IMAGE + banner;
            LazyHeaders.Builder headersBuilder = new LazyHeaders.Builder();
            headersBuilder.addHeader(PaymasterConstants.AUTHORIZATION, prefs.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            LazyHeaders lazyHeaders = headersBuilder.build();
            GlideUrl glideUrl = new GlideUrl(url, lazyHeaders);
            // A spinning CircularProgressDrawable is the placeholder until Glide delivers the
            // image.
            final CircularProgressDrawable progressDrawable = new CircularProgressDrawable(this);
            progressDrawable.setStrokeWidth(8f);
            progressDrawable.setCenterRadius(10f);
            progressDrawable.start();
            Glide.with(this).load(glideUrl)
                    .apply(new RequestOptions().placeholder(progressDrawable))
                    .into(bannerImage);
        } else
            bannerImage.setVisibility(View.GONE);

        List<FriendInfo> questionList = new ArrayList<>();
        friendsAdapter = new FriendListAdapter(this, questionList);
        friendsAdapter.setListener(new FriendListAdapter.OnFriendActionListener() {
            @Override
            public void onStatusClick() {
                showErrorDialog(FriendsActivity.this, getResources().getString(R.string.existing_card), getResources()
                        .getString(R.string.added_cards_were_already_existing),
                        getResources().getString(R.string.ok), "", null, false);
            }

            @Override
            public void onSelectionChanged(int pos, FriendInfo info) {
                // The adapter's list is copied, the tapped item's flag is flipped and written back
                // at pos, and the adapter is cleared and refilled from the copy so the rows redraw
                // with the new flag.
                List<FriendInfo> friendInfoList = new ArrayList<>(friendsAdapter.getFriends());
                info.setSelected(!info.isSelected());
                friendInfoList.set(pos, info);
                friendsAdapter.clear();
                friendsAdapter.addFriends(friendInfoList);
                friendsAdapter.notifyDataSetChanged();
                // selectedFriends mirrors the flag: selecting adds the id as a string, and
                // deselecting removes one equal string.
                if (info.isSelected())
                    selectedFriends.add(info.getId() + "");
                else
                    selectedFriends.remove(info.getId() + "");
                // The button offers to send once at least one friend is picked, and to cancel
                // remind mode when none is.
                if (!selectedFriends.isEmpty())
                    remindButton.setText(getResources().getString(R.string.send_reminder));
                else
                    remindButton.setText(getResources().getString(R.string.cancel));
            }
        });
        remindView = (LinearLayout) findViewById(R.id.remind_friends_view);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        emptyView = (RelativeLayout) findViewById(R.id.empty_data_view);
        earnedTextView = (TextView) findViewById(R.id.friendsEarnedYouTv);
        bottomView = (RelativeLayout) findViewById(R.id.btm_view);
        inviteView = (LinearLayout) findViewById(R.id.invite_view);
        remindButton = (TextView) findViewById(R.id.remind_tv);
        remindButton.setText(getResources().getString(R.string.remind));
        // The remind button and bottom view start hidden. The button appears once a page with
        // friends has arrived.
        remindButton.setVisibility(View.GONE);
        bottomView.setVisibility(View.GONE);

        inviteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(FriendsActivity.this, InviteAndEarnActivity.class));

                try {
                    JSONObject userObject = new JSONObject();
                    userObject.put("screen", "Friends");
                } catch (Exception e) {

                }
            }
        });

        remindView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In remind mode with selections, the click sends them. In remind mode with none,
                // it leaves the mode. Outside remind mode, it enters the mode with an empty
                // selection.
                if (remindMode) {
                    if (!selectedFriends.isEmpty()) {
                        // The ids are sent in List.toString form, so ids 12 and 7 go out as "[12,
                        // 7]".
                        remindSelectedFriends(selectedFriends.toString());
                        try {
                            JSONObject userObject = new JSONObject();
                            userObject.put("screen", "Friends");
                        } catch (Exception e) {

                        }
                        // Returning here keeps remind mode and row selectability as they are until
                        // the success event resets them.
                        return;
                    } else {
                        selectedFriends.clear();
                        selectedFriends = new ArrayList<>();
                        remindMode = false;
                        remindButton.setText(getResources().getString(R.string.remind));
                    }
                } else {
                    selectedFriends.clear();
                    selectedFriends = new ArrayList<>();
                    remindMode = true;
                    remindButton.setText(getResources().getString(R.string.cancel));
                }
                // Reached only when the mode has changed, so rows become selectable or not to
                // match remindMode.
                friendsAdapter.setSelectable(remindMode);
                friendsAdapter.notifyDataSetChanged();
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh restarts from page 0 and empties the adapter first, so the first
                // page's result does not append to the old rows.
                pageNumber = 0;
                friendsAdapter.clear();
                loadFriends(true, "level", "desc", pageNumber);
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Inside the listener the outer recyclerView field is reached through FriendsActivity.this
        // because the parameter shadows it.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // When offline, pageNumber is not incremented, so the same page is asked for again
                // after loadFriends shows its snackbar. Passing true makes later pages use the
                // pull indicator, not the dialog.
                super.onScrolled(recyclerView, dx, dy);
                // Loads the next page once the list can't scroll further down
                if (!FriendsActivity.this.recyclerView.canScrollVertically(1) && !reachedEnd && !loading)
                    loadFriends(true, "level", "desc", isNetworkConnected() ? ++pageNumber : pageNumber);
            }
        });
        recyclerView.setAdapter(friendsAdapter);

        // Registered once per onCreate through setupViews and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter(PaymasterConstants.NOTIFICATED_RECIEVED));
    }

    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            intent.getIntExtra(PaymasterConstants.PUSH_TYPE, 0);

            // The payload under "push_intent_data" chooses the banner text: a ValueHolder shows
            // its value and an Address shows its street. Other payloads show nothing.
            if (intent.getExtras() != null) {
                if (intent.getSerializableExtra("push_intent_data") != null) {
                    if (intent.getSerializableExtra("push_intent_data") instanceof ValueHolder) {
                        ValueHolder addressInfo = (ValueHolder) intent.getSerializableExtra("push_intent_data");

                        NotificationHelper.getInstance().showNotification(recyclerView,
                                FriendsActivity.this,
                                NotificationHelper.DEFAULT_TYPE,
                                addressInfo.getValue(),
                                NotificationHelper.DEFAULT_DURATION);
                        NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.color_blue));
                        NotificationHelper.getInstance().show();

                    } else if (intent.getSerializableExtra("push_intent_data") instanceof Address) {
                        Address addressInfo = (Address) intent.getSerializableExtra("push_intent_data");
                        NotificationHelper.getInstance().showNotification(recyclerView,
                                FriendsActivity.this,
                                NotificationHelper.DEFAULT_TYPE,
                                addressInfo.getStreet(),
                                NotificationHelper.DEFAULT_DURATION);
                        NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.color_blue));
                        NotificationHelper.getInstance().show();
                    }
                }
            }
        }
    };

    private void showProgressDialog() {
        try {
            // show() can throw once the activity's window is no longer valid. Such failures are
            // printed instead of crashing the screen.
            if (progressDialog != null)
                progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideProgress() {
        if (progressDialog != null)
            progressDialog.dismiss();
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
        // openDrawer throws if no drawer child of the layout has right gravity.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request code 67 the list is reloaded from page 0, the same way as a swipe refresh.
        if (requestCode == 67) {
            pageNumber = 0;
            friendsAdapter.clear();
            loadFriends(true, "level", "desc", pageNumber);
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes directly without calling super, so the drawer fragment's back-stack entry does
        // not take a Back press.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends);

        drawerView = (PlaceHolderView) findViewById(R.id.drawerView);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);

        bannerImage = (AppCompatImageView) findViewById(R.id.banner_iv);
        // State is set before setupViews, so its listeners and the first load start from page 0,
        // with no selection and remind mode off.
        remindMode = false;
        selectedFriends = new ArrayList<>();
        pageNumber = 0;
        reachedEnd = false;
        progressDialog = new ProgressDialog(this, R.style.ProgreesTheme);
        // The dialog cannot be cancelled, so it blocks the screen until a result event hides it.
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setProgress(0);

        drawerFragment = DrawerMenuFragment.newInstance(false, false);
        showFragment(drawerFragment, R.id.container_view, false, "drawer_menu_fragment");
        // setupViews must run before loadFriends. It assigns swipeRefresh and recyclerView, which
        // loadFriends uses for the indicator and the offline snackbar; progressDialog is created
        // above for the same reason.
        setupViews();
        setupDrawer(drawerView, drawerLayout);
        // The first page uses the blocking dialog rather than the pull indicator.
        loadFriends(false, "level", "desc", pageNumber);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        super.onDestroy();
    }

    /**
     * Called on the main thread when the remind-friends web job has completed.
     */

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostRemindFriendToActWebJobCompletedEvent(IdName idName) {
        // On success the selection is cleared, remind mode ends and the "remind" label returns.
        // Any other name, including null, shows the generic error dialog and keeps the selection
        // for another try.
        hideProgress();
        if (idName.getName() != null && idName.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            selectedFriends.clear();
            selectedFriends = new ArrayList<>();
            remindMode = false;
            friendsAdapter.setSelectable(false);
            friendsAdapter.notifyDataSetChanged();
            remindButton.setText(getResources().getString(R.string.remind));
        } else {
            //show error dialog here
            showErrorDialog(this, null, getString(R.string.default_error_message), "Ok", null, null, false);
        }
    }

    /**
     * Called on the main thread when the retrieve-friends web job has completed.
     */

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRetrieveMyFriendsWebJobCompletedEvent(AmountList amountList) {
        // Both indicators are cleared and loading is released, whichever way the load started.
        if (swipeRefresh.isRefreshing())
            swipeRefresh.setRefreshing(false);
        hideProgress();
        loading = false;
        if (amountList.getName() != null && amountList.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            recyclerView.setVisibility(View.VISIBLE);

            // DecimalFormat "#" prints the points with no fraction and rounds half-even, so 12.5
            // gives "12" and 13.6 gives "14".
            DecimalFormat format = new DecimalFormat("#");
            String str = format.format(amountList.getAmount());

            earnedTextView.setText(getString(R.string.friends_earned_you) + " " + str + " " + "Pts");
            if (amountList.getList() != null && amountList.getList().size() > 0) {
                friendsAdapter.addFriends(amountList.getList());
                friendsAdapter.notifyDataSetChanged();
            }
            // A page shorter than 10 items marks the end, for example 7 rows. Exactly 10 rows, or
            // a null list, keeps paging on.
            if (amountList.getList() != null && amountList.getList().size() < 10)
                reachedEnd = true;
            else
                reachedEnd = false;
            // With rows present, the remind button shows, the empty view is hidden and the method
            // returns early. With no rows, success and failure both reach the final line and show
            // the empty view.
            if (friendsAdapter != null && friendsAdapter.getItemCount() > 0) {
                remindButton.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                return;
            } else
                remindButton.setVisibility(View.GONE);
        } else {
            // A failed load stops further paging and hides the list.
            reachedEnd = true;
            recyclerView.setVisibility(View.GONE);
        }
        emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Any Throwable from registering, such as registering twice, is swallowed so the activity
        // still starts.
        try {
            EventBus.getDefault().register(this);

        } catch (Throwable t) {
        }
    }

    @Override
    protected void onStop() {
        // After this, result events are no longer delivered to this activity until onStart
        // registers it again.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onNotificationReceived() {
        final String inAppNotifications = prefs.getString("in_app_notifications", "");
        int numberOfNotifications;
        if (inAppNotifications.length() > 0) {
            // Entries are separated by "\n \n", so "a\n \nb" counts 2. An empty string is handled
            // on its own because "".split(...) yields one empty element, which would count as 1.
            numberOfNotifications = inAppNotifications.split("\n" + " \n").length;
        } else {
            numberOfNotifications = 0;
        }
        // When drawerView is set, the item at DRAWER_NOTIFICATION_POSITION is replaced by a new
        // one that carries the fresh count.
        if (drawerView != null) {
            drawerView.removeView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8,
                    this, numberOfNotifications));
        }
    }
}
