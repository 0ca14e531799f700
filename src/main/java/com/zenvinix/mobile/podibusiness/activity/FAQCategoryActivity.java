/*
 * Shows the FAQ entries of one category in a vertical RecyclerView; the category arrives in the
 * launching intent under "DATA", and tapping a row opens FAQAnswerActivity with that FaqContent
 * under the same key. onCreate works in a fixed order: it finds the views, sets up the drawer menu
 * fragment and the drawer, creates the adapter, and only then fills it from the intent, since
 * loadCategoryFromIntent writes into that adapter. A local broadcast receiver, registered in
 * onCreate and removed in onDestroy, turns pushed ValueHolder or Address payloads into an in-app
 * banner. onNotificationReceived rebuilds the drawer's notification item from a count kept in
 * preferences.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.adapter.FaqAdapter;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.dialogs.TabbedHistoryFragment;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.model.Address;
import com.zenvinix.mobile.podibusiness.model.FaqSearchResult;
import com.zenvinix.mobile.podibusiness.model.FaqContent;
import com.zenvinix.mobile.podibusiness.model.ValueHolder;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.rengwuxian.materialedittext.MaterialAutoCompleteTextView;

import java.util.ArrayList;

import inapp.notification.banner.NotificationHelper;
import org.greenrobot.eventbus.EventBus;

public class FAQCategoryActivity extends BaseActivity implements DrawerMenuFragment.DrawerMenuListener, BaseActivity.DrawerListener{
    private static final String ARG_PARAM1 = "param1",
            ARG_PARAM2 = "param2";
    public static final String TAG = TabbedHistoryFragment.class.getSimpleName();

    private TextView emptyMessageView;
    private LinearLayout emptyLayout;
    private RecyclerView recyclerView;
    private FaqAdapter adapter;
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;

    private DrawerMenuFragment drawerFragment;
    private MaterialAutoCompleteTextView searchView;

    /**
     * Whenever the intent has extras, "DATA" must hold a FaqSearchResult. A missing key gives null,
     * and getFaqList() then throws. Without extras the list stays empty.
     */
    private void loadCategoryFromIntent() {
        if (getIntent().getExtras() != null) {
            FaqSearchResult category = (FaqSearchResult) getIntent().getExtras().getSerializable("DATA");
            adapter.setItems(category.getFaqList());
            // Makes the RecyclerView rebind its rows from the items just set.
            adapter.notifyDataSetChanged();
        }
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
                // without a name.
                transaction.addToBackStack(null);
            }

            // Any exception while building or committing is printed and swallowed, for example
            // committing after state has been saved. The fragment is then not shown, but onCreate
            // carries on.
            transaction.commit();
        } catch (final Exception e) {
            e.printStackTrace();
        }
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
    public void onBackPressed() {
        // Back finishes the activity at once without calling super. One press therefore leaves the
        // screen, even though showFragment added a back-stack entry.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        // The saved language choice, or 15 when none is stored, is passed as FaqAdapter's third
        // argument below.
        final int language = prefs.getInt("SELECTED_LANGUAGE", 15);
        emptyMessageView = (TextView) findViewById(R.id.emptyMsgTv);
        emptyLayout = (LinearLayout) findViewById(R.id.emptyLl);
        recyclerView = (RecyclerView) findViewById(R.id.earningsRv);
        searchView = (MaterialAutoCompleteTextView) findViewById(R.id.search);

        drawerView = (PlaceHolderView) findViewById(R.id.drawerView);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);

        drawerFragment = DrawerMenuFragment.newInstance(false, false);
        showFragment(drawerFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupDrawer(drawerView, drawerLayout);

        recyclerView.setLayoutManager(new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false));
        // The adapter starts with an empty list, so the RecyclerView has an adapter even when the
        // intent has no extras. loadCategoryFromIntent must come after this line because it fills
        // this adapter.
        adapter = new FaqAdapter(this, new ArrayList<>(), language);
        recyclerView.setAdapter(adapter);
        loadCategoryFromIntent();

        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // A tapped entry is forwarded under "DATA", the same key this activity reads its own
        // category from.
        adapter.setOnItemClickListener(new FaqAdapter.FaqClickListener() {
            @Override
            public void onItemClick(FaqContent content) {
                Intent intent = new Intent(FAQCategoryActivity.this, FAQAnswerActivity.class);
                intent.putExtra("DATA", content);
                startActivity(intent);
            }
        });

        // This registration pairs with the unregister in onDestroy, so the receiver stays active
        // for the whole life of the activity, including while it is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter(PaymasterConstants.NOTIFICATED_RECIEVED));
    }

    /**
     * As a field initializer, the receiver already exists when onCreate registers it.
     */
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            intent.getIntExtra(PaymasterConstants.PUSH_TYPE, 0);

            // The payload under "push_intent_data" chooses the banner text: a ValueHolder shows
            // its value and an Address shows its street. Missing extras, a missing payload or any
            // other type show nothing.
            if (intent.getExtras() != null) {
                if (intent.getSerializableExtra("push_intent_data") != null) {
                    if (intent.getSerializableExtra("push_intent_data") instanceof ValueHolder) {
                        ValueHolder addressInfo = (ValueHolder) intent.getSerializableExtra("push_intent_data");

                        // The banner is anchored on recyclerView. It is coloured through getView()
                        // before show() displays it.
                        NotificationHelper.getInstance().showNotification(recyclerView,
                                FAQCategoryActivity.this,
                                NotificationHelper.DEFAULT_TYPE,
                                addressInfo.getValue(),
                                NotificationHelper.DEFAULT_DURATION);
                        NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.color_blue));
                        NotificationHelper.getInstance().show();

                    } else if (intent.getSerializableExtra("push_intent_data") instanceof Address) {
                        Address addressInfo = (Address) intent.getSerializableExtra("push_intent_data");
                        NotificationHelper.getInstance().showNotification(recyclerView,
                                FAQCategoryActivity.this,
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

    @Override
    protected void onDestroy() {
        // Drops the receiver registered in onCreate, so later broadcasts no longer reach this
        // destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        super.onDestroy();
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
    public void onStop() {
        super.onStop();
        // Paired with onStart, so bus events are delivered only between onStart and onStop.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onNotificationReceived() {
        // Entries are separated by "\n \n", so "a\n \nb" counts 2. An empty string is handled on
        // its own because "".split(...) yields one empty element, which would count as 1.
        final String inAppNotifications = prefs.getString("in_app_notifications", "");
        int numberOfNotifications;
        if (inAppNotifications.length() > 0) {
            numberOfNotifications = inAppNotifications.split("\n" + " \n").length;
        } else {
            numberOfNotifications = 0;
        }
        // drawerView is null until onCreate assigns it. When it is set, the item at
        // DRAWER_NOTIFICATION_POSITION is replaced by a new one that carries the fresh count.
        if (drawerView != null) {
            drawerView.removeView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8,
                    this, numberOfNotifications));
        }
    }
}
