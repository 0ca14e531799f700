/*
 * Lists FAQ entries and filters them as the user types. onCreate sets up the drawer and an empty
 * adapter, makes a first request with progress, and then attaches a text watcher that queues a new
 * GetFaqWebJob on every edit. Results come back as a UnitList on the main thread through EventBus.
 * A success fills the adapter, a temporarily-unavailable title opens the maintenance screen, and
 * anything else reveals the empty layout. Tapping a question opens FAQCategoryActivity with the
 * chosen FaqSearchResult.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.adapter.FaqQuestionAdapter;
import com.zenvinix.mobile.podibusiness.api.GetFaqWebJob;
import com.zenvinix.mobile.podibusiness.data.UnitList;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.dialogs.TabbedHistoryFragment;
import com.zenvinix.mobile.podibusiness.model.Address;
import com.zenvinix.mobile.podibusiness.model.FaqSearchResult;
import com.zenvinix.mobile.podibusiness.model.ValueHolder;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import inapp.notification.banner.NotificationHelper;
import com.rengwuxian.materialedittext.MaterialAutoCompleteTextView;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FAQActivity extends BaseActivity implements DrawerMenuFragment.DrawerMenuListener, BaseActivity.DrawerListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    public static final String TAG = TabbedHistoryFragment.class.getSimpleName();

    private TextView emptyMessageView;
    private LinearLayout emptyLayout;
    private RecyclerView recyclerView;
    private MaterialAutoCompleteTextView searchView;
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerMenuFragment;
    /**
     * Created with an empty list and the language preference; onGetFAQWebJobCompletedEvent swaps
     * in the questions.
     */
    private FaqQuestionAdapter faqAdapter;


    /**
     * Same banner handling as the other screens, anchored on the FAQ list: a ValueHolder shows its
     * value, an Address its street, and anything else is ignored.
     */
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int notificationType = intent.getIntExtra(PaymasterConstants.PUSH_TYPE, 0);
            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {
                if (intent.getSerializableExtra("push_intent_data") instanceof ValueHolder) {
                    ValueHolder responce;
                    responce = (ValueHolder) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance().showNotification(recyclerView, FAQActivity.this, NotificationHelper.DEFAULT_TYPE, responce.getValue(), NotificationHelper.DEFAULT_DURATION);
                    NotificationHelper.getInstance().getView().setBackgroundColor(FAQActivity.this.getResources().getColor(R.color.color_blue));
                    NotificationHelper.getInstance().show();
                } else if (intent.getSerializableExtra("push_intent_data") instanceof Address) {
                    Address responce;
                    responce = (Address) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance().showNotification(recyclerView, FAQActivity.this, NotificationHelper.DEFAULT_TYPE, responce.getStreet(), NotificationHelper.DEFAULT_DURATION);
                    NotificationHelper.getInstance().getView().setBackgroundColor(FAQActivity.this.getResources().getColor(R.color.color_blue));
                    NotificationHelper.getInstance().show();

                }else{
                    return;
                }

            }
        }
    };

    /**
     * Hides any earlier empty message before requesting, so a new search does not start with the
     * empty state showing. This is the only path that shows progress.
     */
    private void searchFaqs() {
        emptyLayout.setVisibility(View.GONE);
        requestFaqs(searchView.getText().toString(), true);
    }

    /**
     * Every call with a connection queues its own job, so typing several characters queues several
     * jobs, and each result updates the list when it arrives. Without a connection nothing is
     * queued: progress is dismissed in case it was showing, and a snackbar appears on the empty
     * layout.
     */
    private void requestFaqs(String searchText, boolean showProgress) {
        if (isNetworkConnected()) {
            if (showProgress)
                showProgress();
            requestManager.addJobInBackground(new GetFaqWebJob(searchText));
        } else {
            dismissProgress();
            showSnackbar(emptyLayout, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Replace-and-commit helper: a back-stack entry is always added, with a name only when
     * addToBackstack is true, and failures are printed and dropped.
     */
    private void addFragment(Fragment fragment, int containerId, boolean addToBackstack, String fregnmentTag) {
        try {
            FragmentTransaction fragmentTransaction1 = getSupportFragmentManager().beginTransaction();
            fragmentTransaction1.replace(containerId, fragment);
            if (addToBackstack)
                fragmentTransaction1.addToBackStack(fregnmentTag);
            else
                fragmentTransaction1.addToBackStack(null);
            fragmentTransaction1.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Toolbar back and system back both just finish the activity.
     */
    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onMenuClicked() {
        // The drawer sits at the right edge, so it is opened with Gravity.RIGHT.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Close requests from BaseActivity are ignored on this screen.
     */
    @Override
    public void closeDrawer(boolean animate) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        // Passed to the adapter, which presumably uses it to pick which text to show; the default
        // is 15.
        int language = prefs.getInt("SELECTED_LANGUAGE", 15);
        emptyMessageView = findViewById(R.id.emptyMsgTv);
        emptyLayout = findViewById(R.id.emptyLl);
        recyclerView = findViewById(R.id.earningsRv);
        searchView = findViewById(R.id.search);
        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        drawerMenuFragment = DrawerMenuFragment.newInstance(false, false);
        addFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupDrawer(drawerView, drawerLayout);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        faqAdapter = new FaqQuestionAdapter(this, new ArrayList<>(), language);
        recyclerView.setAdapter(faqAdapter);
        // The first request runs before the text watcher is attached, so it uses the field's
        // initial text and shows progress.
        searchFaqs();

        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence text, int i, int i1, int i2) {
                // Re-queries on every change to the text, without showing the progress indicator.
                requestFaqs(searchView.getText().toString(), false);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        faqAdapter.setListener(new FaqQuestionAdapter.OnQuestionClickListener() {
            @Override
            public void onQuestionClick(FaqSearchResult category) {
                Intent intent = new Intent(FAQActivity.this, FAQCategoryActivity.class);
                // The FaqSearchResult goes in as the DATA extra for FAQCategoryActivity to read.
                intent.putExtra("DATA", category);
                startActivity(intent);
            }
        });
        // Registered at the end of onCreate and removed in onDestroy, so banners arrive even while
        // the activity is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter(PaymasterConstants.NOTIFICATED_RECIEVED));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        super.onDestroy();
    }

    /**
     * From Lollipop on, the circular reveal runs inside view.post so that the width and height are
     * known after layout. The radius is the distance from the centre to a corner: a 200x100 view
     * gives cx 100, cy 50 and a radius of about 111.8. Older versions just make the view visible.
     */
    private void revealView(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.post(new Runnable() {
                @Override
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                public void run() {
                    int cx = view.getWidth() / 2;
                    int cy = view.getHeight() / 2;
                    float finalRadius = (float) Math.hypot(cx, cy);
                    Animator animator =
                            ViewAnimationUtils.createCircularReveal(view, cx, cy, 0, finalRadius);
                    animator.setDuration(300);
                    view.setVisibility(View.VISIBLE);
                    animator.start();
                }
            });
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Delivered on the main thread, so the adapter and views can be changed directly. Progress is
     * dismissed first whatever the outcome.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetFAQWebJobCompletedEvent(final UnitList requestBalanceResponse) {
        dismissProgress();
        // The title is compared ignoring case. A null title skips both named cases and falls
        // through to the empty state.
        if (requestBalanceResponse.getTitle() != null && requestBalanceResponse.getTitle().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            faqAdapter.setQuestions(requestBalanceResponse.getUnits());
            faqAdapter.notifyDataSetChanged();
        } else if (requestBalanceResponse.getTitle() != null && requestBalanceResponse.getTitle().equalsIgnoreCase(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
            openMaintenance();
        } else {
            // Any other result shows the empty message and reveals the layout that searchFaqs
            // hides again on the next search.
            emptyMessageView.setText(R.string.no_earnings);
            revealView(emptyLayout);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // A second registration makes EventBus throw, and that error is ignored.
            EventBus.getDefault().register(this);
        } catch (Throwable e) {

        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // After this, job results are no longer delivered to this activity until onStart registers
        // it again.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onNotificationReceived() {
        int non = 0;
        String nonstopData = prefs.getString("in_app_notifications", "");
        if (nonstopData.length() > 0) {
            String[] data = nonstopData.split("\n \n");
            non = data.length;
        }
        if (drawerView != null) {

            drawerView.removeView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, non));
        }
    }
}
