/*
 * Shows the daily rewards screen: a five-column grid of reward items, the user's points balance,
 * an optional banner ad and a right-side drawer menu. onCreate builds the views and queues two
 * background jobs through requestManager, WalletBalanceFetcher and GetDailyGiftsWebJob. Their
 * results come back as EventBus events handled on the main thread, so the activity registers with
 * EventBus in onStart and unregisters in onStop. The balance handler stores the new balance in
 * prefs, animates the coin when the balance grew and picks a locked or unlocked look. The gift
 * handler installs a new adapter. Tapping an item opens one of three claim screens, and an OK
 * result under request code 66 fetches both again.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.adapter.DailyRewardAdapter;
import com.zenvinix.mobile.podibusiness.api.GetDailyGiftsWebJob;
import com.zenvinix.mobile.podibusiness.api.WalletBalanceFetcher;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.data.FlaggedItemList;
import com.zenvinix.mobile.podibusiness.data.LoyaltyPointsBalanceEvent;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.model.AccountSettings;
import com.zenvinix.mobile.podibusiness.model.Address;
import com.zenvinix.mobile.podibusiness.model.SimpleOption;
import com.zenvinix.mobile.podibusiness.model.ValueHolder;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.EventBus;
import inapp.notification.banner.NotificationHelper;

/**
 * Receives onClaim from the reward adapter as well as the drawer menu's back and menu callbacks.
 */
public class DailyRewardsActivity extends BaseActivity implements DrawerMenuFragment.DrawerMenuListener, DailyRewardAdapter.DailyRewardClickListener {

    private static String TAG = DailyRewardsActivity.class.getSimpleName();

    private DailyRewardAdapter rewardsAdapter;
    private RecyclerView recyclerView;

    private ProgressDialog progressDialog;

    private CustomFontTextView pointsTv;
    private LinearLayout pointsAmountLayout;
    private RelativeLayout unlockPointsView;
    private RelativeLayout reloadHintView;
    private AppCompatImageView coinIconView;
    private AppCompatImageView lockIcon;

    private DrawerMenuFragment drawerMenuFragment;
    private DrawerLayout drawerLayout;
    private PlaceHolderView drawerView;

    /**
     * True from the moment the gifts job is queued until the gift event arrives. onClaim does
     * nothing while it is set.
     */
    private boolean isFetching;
    /**
     * The raw points from the last successful balance event. It stays 0 until then, so the touch
     * toggle on points_ll does nothing before the first balance arrives.
     */
    private double pointsBalance;

    private Animation blinkAnimation;
    private Animation coinAnimation;

    private CustomFontTextView ptsLkrTv;

    private com.google.android.gms.ads.AdView adView;

    /**
     * Replaces the content of containerId. Both branches push onto the back stack, and the tag is
     * used only when addToBackstack is true. A failing commit, for example after the state is
     * saved, is printed and swallowed.
     */
    private void showFragment(Fragment fragment, int containerId, boolean addToBackstack, String tag) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(containerId, fragment);
            if (addToBackstack) {
                transaction.addToBackStack(tag);
            } else {
                transaction.addToBackStack(null);
            }
            transaction.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // Five items per row. The decoration adds the same spacing on every side of each cell, so
        // the gap between neighbours is twice the dp5 value.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 5));
        RecyclerView.ItemDecoration itemDecoration = new SpacingItemDecoration(this, R.dimen.dp5);
        recyclerView.addItemDecoration(itemDecoration);

        // While the finger is down, the balance is shown as money, points divided by 100 with two
        // decimals plus " LKR". On release it returns to whole points. For 1250 points: down shows
        // "12.50 LKR", up shows "1250". Returning true consumes ACTION_DOWN, which Android
        // requires before it delivers the later ACTION_UP to this listener.
        findViewById(R.id.points_ll).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                if (pointsBalance > 0) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        double pointsInDouble = pointsBalance / 100d;
                        String moneyString = String.format(Locale.ENGLISH, "%.2f", pointsInDouble);
                        pointsTv.setText(moneyString);
                        ptsLkrTv.setText(" LKR");
                        pointsTv.startAnimation(blinkAnimation);
                        ptsLkrTv.startAnimation(blinkAnimation);
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        // A "#" pattern prints no fraction digits and rounds half-even, so 1250.5
                        // becomes "1250" and 1251.5 becomes "1252".
                        DecimalFormat df = new DecimalFormat("#");
                        String loyaltyPoints = df.format(pointsBalance);
                        pointsTv.setText(loyaltyPoints);
                        ptsLkrTv.setText("");
                        pointsTv.startAnimation(blinkAnimation);
                        ptsLkrTv.startAnimation(blinkAnimation);
                    }
                }
                return true;
            }
        });
    }

    /**
     * Uses request code 66, so a successful payment makes onActivityResult fetch the balance and
     * the gifts again.
     */
    public void openAddMoney() {
        Intent payIntent = new Intent(DailyRewardsActivity.this, PayActivity.class);
        payIntent.putExtra(PaymasterConstants.IS_FROM, PaymasterConstants.PROFILE_FRAGMENT);
        startActivityForResult(payIntent, 66);
    }

    private void setupExtras() {
    }
    /**
     * Does nothing until onCreate has built the dialog. An exception from show, such as a window
     * that is already gone, is printed instead of thrown.
     */
    private void showProgressDialog() {
        try {
            {
                if (progressDialog != null) {
                    progressDialog.show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
    /**
     * When offline, shows a snackbar on recyclerView and leaves isFetching untouched. When online,
     * it sets isFetching and queues the job, whose result returns as a FlaggedItemList event in
     * onRetrieveDailyGiftWebJobCompletedEvent.
     */
    public void fetchDailyGifts(boolean isProgressBarShowed) {
        if (isNetworkConnected()) {
            isFetching = true;
            requestManager.addJobInBackground(new GetDailyGiftsWebJob());
            if (isProgressBarShowed) {
                showProgressDialog();
            }
        } else {
            showSnackbar(recyclerView, getString(R.string.no_internet_connetion));
        }
    }
    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onMenuClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * Only request 66 with RESULT_OK triggers a refresh. A cancelled claim or payment leaves the
     * screen unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 66 && resultCode == RESULT_OK) {

            retrievePointsBalance(false);
            fetchDailyGifts(true);

        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_rewards);

        adView = (com.google.android.gms.ads.AdView) findViewById(R.id.adView);

        // The banner loads only when the ADMOB_SHOW_BANNER pref is true. Otherwise the view is set
        // to GONE so it takes no layout space. Every listener callback is empty.
        if (prefs.getBoolean(PaymasterConstants.ADMOB_SHOW_BANNER, false)) {
            com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
            adView.loadAd(adRequest);
            adView.setAdListener(new com.google.android.gms.ads.AdListener() {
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

        drawerView = (PlaceHolderView) findViewById(R.id.drawerView);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);

        isFetching = false;
        // Starts hidden, and a successful gift event hides it again.
        reloadHintView = (RelativeLayout) findViewById(R.id.ll_do_a_reload_to_collect);
        reloadHintView.setVisibility(View.GONE);
        ptsLkrTv = (CustomFontTextView) findViewById(R.id.pts_lkr_tv);
        pointsTv = (CustomFontTextView) findViewById(R.id.pointsTv);
        pointsAmountLayout = (LinearLayout) findViewById(R.id.points_amount_ll);
        List<AccountSettings> listUserCards = new ArrayList<>();
        AnimationUtils animationUtils = new AnimationUtils();
        blinkAnimation = AnimationUtils.loadAnimation(DailyRewardsActivity.this, R.anim.blink_pts);
        coinAnimation = AnimationUtils.loadAnimation(DailyRewardsActivity.this, R.anim.coin_icon);
        coinIconView = (AppCompatImageView) findViewById(R.id.coin_icon_iv);
        lockIcon = (AppCompatImageView) findViewById(R.id.lock_icon_iv);
        unlockPointsView = (RelativeLayout) findViewById(R.id.unlock_points_view);
        // Starts hidden. The balance handler shows it only when no cards are saved and the balance
        // is non-zero, and tapping it opens the add-money flow.
        unlockPointsView.setVisibility(View.GONE);
        unlockPointsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAddMoney();
            }
        });
        // Not cancelable, so only hideProgress closes it. The gift handler always calls
        // hideProgress, and the balance handler calls it on failure.
        progressDialog = new ProgressDialog(DailyRewardsActivity.this, R.style.ProgreesTheme);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setProgress(0);
        drawerMenuFragment = DrawerMenuFragment.newInstance(false, false);
        showFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupDrawer(drawerView, drawerLayout);
        // Gives the base class a way to close the right drawer, with or without animation.
        setDrawerListener(new DrawerListener() {
            @Override
            public void closeDrawer(boolean animate) {
                drawerLayout.closeDrawer(Gravity.RIGHT, animate);
            }
        });

        // setupViews must run before the two fetches: their offline path passes recyclerView to
        // showSnackbar, and the events they lead to write into the grid.
        setupViews();
        setupExtras();
        retrievePointsBalance(false);
        fetchDailyGifts(true);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(DailyRewardsActivity.this).registerReceiver(pushReceiver,
                new IntentFilter(PaymasterConstants.NOTIFICATED_RECIEVED));

    }

    /**
     * Applies the same pixel spacing to all four sides of every item. The resource constructor
     * turns a dimension into whole pixels with getDimensionPixelSize; for example, 5dp at density
     * 2 gives 10px on each side.
     */
    public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

        private int spacingPx;

        public SpacingItemDecoration(int spacingPx) {
            this.spacingPx = spacingPx;
        }

        public SpacingItemDecoration(Context context, int spacingDimenId) {
            this(context.getResources().getDimensionPixelSize(spacingDimenId));
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            outRect.set(spacingPx, spacingPx, spacingPx, spacingPx);
        }
    }

    /**
     * Needs extras and a serializable "push_intent_data". A ValueHolder shows its value, an
     * Address shows its street, and any other type is ignored. The banner is anchored on
     * recyclerView and turned blue before it is shown.
     */
    private BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int type = intent.getIntExtra(PaymasterConstants.PUSH_TYPE, 0);
            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {
                if (intent.getSerializableExtra("push_intent_data") instanceof ValueHolder) {
                    ValueHolder messageHolder = (ValueHolder) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    NotificationHelper.showNotification(recyclerView, DailyRewardsActivity.this, NotificationHelper.DEFAULT_TYPE, messageHolder.getValue(), NotificationHelper.DEFAULT_DURATION);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.color_blue));
                    NotificationHelper.getInstance().show();
                } else if (intent.getSerializableExtra("push_intent_data") instanceof Address) {
                    Address message = (Address) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    NotificationHelper.showNotification(recyclerView, DailyRewardsActivity.this, NotificationHelper.DEFAULT_TYPE, message.getStreet(), NotificationHelper.DEFAULT_DURATION);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.color_blue));
                    NotificationHelper.getInstance().show();
                }
            }
        }
    };

    /**
     * Runs after each successful gift load. It sets the library's install-day, launch and remind
     * thresholds, records a launch with monitor, and then shows the rate dialog only if the
     * library finds its conditions met.
     */
    private void showRatingPrompt() {
        hotchemi.android.rate.AppRate appRaterBuilder = hotchemi.android.rate.AppRate.with(this);
        appRaterBuilder.setInstallDays(0);
        appRaterBuilder.setLaunchTimes(3);
        appRaterBuilder.setRemindInterval(1);
        appRaterBuilder.setLaunchTimes(1);
        appRaterBuilder.monitor();
        hotchemi.android.rate.AppRate.showRateDialogIfMeetsConditions(this);
    }



    @Override
    protected void onDestroy() {
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(DailyRewardsActivity.this).unregisterReceiver(pushReceiver);
        super.onDestroy();
    }

    /**
     * Only a SUCCESS name with balance details updates the screen. Every other outcome goes to the
     * failure branches at the end of the method.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoyaltyPointsBalanceWebJobCompletedEvent(LoyaltyPointsBalanceEvent event) {

        boolean isSuccessFull = false;
        if (event.getName() != null && event.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            isSuccessFull = true;
            if (event.getBalanceDetails() != null) {
                try {


                    DecimalFormat df = new DecimalFormat("#");
                    // This local String shadows the field. It holds the display text, while
                    // this.pointsBalance gets the raw double; for example, "1250.0" displays as
                    // "1250".
                    String pointsBalance = df.format(Double.parseDouble(event.getBalanceDetails().getBalance()));
                    Float.parseFloat(event.getBalanceDetails().getBalance());


                    // The previous balance is read before it is overwritten so that the comparison
                    // below can detect an increase. A missing pref counts as 0.
                    double oldPointsBalance = Double.parseDouble(prefs.getString("wallet_balance", "0"));

                    // Stored as the text of a Double, for example "1250.0". newPointsBalance below
                    // is read back from this same value.
                    prefsEditor.putString("wallet_balance", "" + Double.parseDouble(event.getBalanceDetails().getBalance()));
                    prefsEditor.commit();
                    this.pointsBalance = Double.parseDouble(event.getBalanceDetails().getBalance());
                    double topupPointsBalance = Double.parseDouble(prefs.getString("reload_amount_in_points", "0"));


                    // The stored reload amount is cleared on every successful balance.
                    prefsEditor.remove("reload_amount_in_points");
                    prefsEditor.commit();

                    final double newPointsBalance = Double.parseDouble(prefs.getString("wallet_balance", "0"));

                    // pointsTv was made INVISIBLE when the fetch started, and it reappears here.
                    // After an increase, that happens only once the coin animation ends. Otherwise
                    // it happens at once.
                    if (newPointsBalance > oldPointsBalance) {
                        coinAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {

                                pointsTv.setText(pointsBalance);
                                pointsTv.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        coinIconView.startAnimation(coinAnimation);
                    } else {

                        pointsTv.setText(pointsBalance);
                        pointsTv.setVisibility(View.VISIBLE);
                    }


                    List<AccountSettings> listUserCards = new ArrayList<>();
                    // Saved cards are parsed from JSON under USER_CARD_DETAILS. A missing or empty
                    // pref leaves the list empty.
                    String userCardListFromPrefs = prefs.getString(PaymasterConstants.USER_CARD_DETAILS, null);
                    if (userCardListFromPrefs != null && userCardListFromPrefs.length() > 0) {
                        Type userCardListType = new com.google.gson.reflect.TypeToken<List<AccountSettings>>() {
                        }.getType();
                        Gson gsonPop;
                        gsonPop = new Gson();
                        listUserCards = (List<AccountSettings>) gsonPop.fromJson(userCardListFromPrefs, userCardListType);

                    }


                    // There are three looks. Any saved card gives the unlocked look. No cards and
                    // a balance of 0 also give the unlocked look. No cards and a non-zero balance
                    // give the locked look, with the unlock view offering add money.
                    if (listUserCards.size() > 0) {

                        unlockPointsView.setVisibility(View.GONE);
                        lockIcon.setVisibility(View.GONE);
                        coinIconView.setVisibility(View.VISIBLE);
                        pointsTv.setTextColor(getResources().getColor(R.color.colorBgBlue));
                        ptsLkrTv.setTextColor(getResources().getColor(R.color.colorBgBlue));

                    } else if (newPointsBalance == 0) {

                        unlockPointsView.setVisibility(View.GONE);
                        lockIcon.setVisibility(View.GONE);
                        coinIconView.setVisibility(View.VISIBLE);
                        pointsTv.setTextColor(getResources().getColor(R.color.colorBgBlue));
                        ptsLkrTv.setTextColor(getResources().getColor(R.color.colorBgBlue));
                    } else {
                        coinIconView.setVisibility(View.GONE);
                        lockIcon.setVisibility(View.VISIBLE);
                        unlockPointsView.setVisibility(View.VISIBLE);
                        pointsTv.setTextColor(getResources().getColor(R.color.colorTextBlue50));
                        ptsLkrTv.setTextColor(getResources().getColor(R.color.colorTextBlue50));
                    }

                } catch (NumberFormatException e) {
                    pointsTv.clearAnimation();
                    e.printStackTrace();
                }

            } else {
                pointsTv.clearAnimation();
            }
        }

        // The failure branches: INVALID_TOKEN sends the user to SplashActivity and closes this
        // screen, TEMPORARILY_UNAVAILABLE opens the maintenance screen, and any other failure only
        // clears the blink and the progress dialog.
        if (!isSuccessFull && event.getName() != null && event.getName().equalsIgnoreCase(PaymasterConstants.INVALID_TOKEN)) {

            pointsTv.clearAnimation();
            hideProgress();
            Intent intent = new Intent(DailyRewardsActivity.this, SplashActivity.class);
            startActivity(intent);
            finish();
        } else if (!isSuccessFull && event.getName() != null && event.getName().equalsIgnoreCase(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
            pointsTv.clearAnimation();
            hideProgress();
            openMaintenance();

        } else if (!isSuccessFull) {

            pointsTv.clearAnimation();
            hideProgress();
        }
    }

    /**
     * Always hides the progress dialog and clears isFetching, so claims work again whatever the
     * outcome. On success, the grid gets the event's items and enabled flag, and the rating prompt
     * runs. Otherwise the grid gets an empty adapter, which clears it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRetrieveDailyGiftWebJobCompletedEvent(FlaggedItemList event) {

        boolean isSuccessFull = false;
        hideProgress();

        if (PaymasterConstants.SUCCESS.equalsIgnoreCase(event.getName())) {
            isSuccessFull = true;
            reloadHintView.setVisibility(View.GONE);
            rewardsAdapter = new DailyRewardAdapter(this, event.getItems(), this, event.isEnabled());
            recyclerView.setAdapter(rewardsAdapter);

            showRatingPrompt();

        }

        if (!isSuccessFull) {
            rewardsAdapter = new DailyRewardAdapter(this, new ArrayList<>(), this, event.isEnabled());
            recyclerView.setAdapter(rewardsAdapter);
        }

        isFetching = false;
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            // EventBus throws if the object is already registered. That exception, or any other
            // from register, is swallowed so onStart always completes.
            EventBus.getDefault().register(this);
        } catch (Throwable th) {

        }
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Hides the points text with INVISIBLE, which keeps its layout space, until the balance event
     * shows it again. When offline, it shows a snackbar and leaves the text as it is.
     */
    @Subscribe
    public void retrievePointsBalance(boolean isProgressDialogHidden) {

        if (isNetworkConnected()) {

            requestManager.addJobInBackground(new WalletBalanceFetcher());
            pointsTv.setVisibility(View.INVISIBLE);
        } else {
            showSnackbar(recyclerView, getString(R.string.no_internet_connetion));
        }
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onClaim(final SimpleOption simpleOption, final int position, LinearLayout layout, AppCompatImageView itemBg) {

        // Taps are ignored while the gift list is being fetched.
        if (!isFetching) {
            Intent intent;
            // The item's sort order picks the claim screen: gift, scratch, or regular for any
            // other value. The screen gets the item's id and grid position.
            if (simpleOption.getSortOrder() == PaymasterConstants.REWARD_TYPE_GIFT) {
                intent = new Intent(DailyRewardsActivity.this, ClaimGiftRewardActivity.class);
            } else if (simpleOption.getSortOrder() == PaymasterConstants.REWARD_TYPE_SCRATCH) {
                intent = new Intent(DailyRewardsActivity.this, ClaimScratchRewardActivity.class);
            } else {
                intent = new Intent(DailyRewardsActivity.this, ClaimRegularRewardActivity.class);
            }
            intent.putExtra("id", simpleOption.getId());
            intent.putExtra("position", position);
            // From Lollipop on, the tapped layout becomes a shared element named by
            // claim_reward_bg. Both paths use request code 66, so a successful claim refreshes the
            // balance and the gifts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(DailyRewardsActivity.this, layout, getString(R.string.claim_reward_bg));
                startActivityForResult(intent, 66, options.toBundle());
            } else {

                startActivityForResult(intent, 66);
            }
        }
    }

    /**
     * Counts unread notifications as the chunks separated by "\n \n", 0 when the stored text is
     * empty. It then rebuilds the drawer item one slot before DRAWER_NOTIFICATION_POSITION.
     */
    @Override
    public void onNotificationReceived() {
        int noOfUnreadNotifications = 0;

        String notificationList = prefs.getString("in_app_notifications", "");
        if (notificationList.length() > 0) {
            String[] notificationArray = notificationList.split("\n \n");
            noOfUnreadNotifications = notificationArray.length;
        }

        if (drawerView != null) {
            drawerView.removeView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION - 1);
            drawerView.addView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION - 1, new DrawerNotificationItem(DailyRewardsActivity.this, 8,
                    DailyRewardsActivity.this, noOfUnreadNotifications));
        }
    }

}
