/*
 * Shows a single-column list of payment slip image strings passed in the launching intent, beside
 * a right-hand side drawer. onCreate puts the drawer menu fragment in its container, hooks the
 * drawer up through BaseActivity, reads the list from the extras and only then builds the
 * recycler, so the adapter gets the final list. onNotificationReceived rebuilds the drawer's
 * notification item from a count kept in shared preferences. EventBus registration lasts from
 * onStart to onStop.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.adapter.PaymentSlipAdapter;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class PaymentSlipsActivity extends BaseActivity implements DrawerMenuFragment.DrawerMenuListener, PaymentSlipAdapter.PaymentSlipListener {

    private static String TAG = PaymentSlipsActivity.class.getSimpleName();
    private DrawerLayout drawerLayout;
    private PlaceHolderView drawerView;
    private DrawerMenuFragment drawerFragment;
    private RecyclerView recyclerView;
    private PaymentSlipAdapter slipsAdapter;
    private List<String> imagesList;

    /**
     * Both branches put the transaction on the back stack; the flag only decides whether the entry
     * gets fragmentTag as its name or no name. Any exception from the transaction is printed and
     * not rethrown.
     */
    private void replaceFragment(Fragment fragment, int containerViewId, boolean addToBackStack, String fragmentTag) {
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(containerViewId, fragment);
            if (addToBackStack) {
                fragmentTransaction.addToBackStack(fragmentTag);
            } else {
                fragmentTransaction.addToBackStack(null);
            }
            fragmentTransaction.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNotificationReceived() {
        // Stored notifications are one string with entries joined by "\n \n", so the count is the
        // number of pieces, e.g. "a\n \nb" gives 2.
        String notifications = prefs.getString("in_app_notifications", "");
        int size = 0;
        // The length check is needed because splitting an empty string yields one element, which
        // would count as one notification.
        if (notifications.length() > 0) {
            String splitter = "\n \n";
            String[] array = notifications.split(splitter);
            size = array.length;
        }
        if (drawerView != null) {
            // The item at the fixed drawer position is removed and a new one with the fresh count
            // is inserted at the same place, so the drawer holds one notification item.
            drawerView.removeView(PaymasterConstants.NOTIFICATION_ITEM_POSITION);
            drawerView.addView(PaymasterConstants.NOTIFICATION_ITEM_POSITION, new DrawerNotificationItem(this, 8, this, size));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Any error thrown while registering is ignored, so the activity still starts.
            EventBus.getDefault().register(this);
        } catch (Throwable throwable) {
            //ignore
        }
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    private void setupRecycler() {
        recyclerView = findViewById(R.id.paymentSlipsRV);
        // A span count of 1 makes the grid behave as a single vertical column.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 1);
        recyclerView.setLayoutManager(layoutManager);

        SpacingDecoration itemDecoration = new SpacingDecoration(this, R.dimen.dp5);
        recyclerView.addItemDecoration(itemDecoration);
        slipsAdapter = new PaymentSlipAdapter(this, imagesList, new PaymentSlipAdapter.PaymentSlipListener() {
        });
        recyclerView.setAdapter(slipsAdapter);
        slipsAdapter.setItems(imagesList);
        slipsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onMenuClicked() {
        // Opens the same RIGHT-gravity drawer that the listener set up in onCreate closes.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_slips);

        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        // Starts empty so the recycler has a list even when the intent carries no extras; it is
        // replaced below when extras exist.
        imagesList = new ArrayList<>();
         drawerFragment = DrawerMenuFragment.newInstance(false, false);
        replaceFragment(drawerFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupDrawer(drawerView, drawerLayout);
        setDrawerListener(new BaseActivity.DrawerListener() {
            @Override
            public void closeDrawer(boolean animate) {
                drawerLayout.closeDrawer(Gravity.RIGHT, animate);
            }
        });

        if (getIntent().getExtras() != null) {
            imagesList = getIntent().getExtras().getStringArrayList("IMAGES_LIST");
        }

        // Must run after the extras are read, because the adapter takes whatever list imagesList
        // holds at this point.
        setupRecycler();
    }

    /**
     * Pads every side of each item by the same pixel amount, so two neighbouring items end up 2 ×
     * spacing apart and the outer items are spacing from the edges.
     */
    public class SpacingDecoration extends RecyclerView.ItemDecoration {
        private int spacing;

        public SpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        /**
         * Converts a dimension resource to whole pixels, e.g. R.dimen.dp5, before delegating to
         * the pixel constructor.
         */
        public SpacingDecoration(Context context, int spacingDimen) {
            this(context.getResources().getDimensionPixelSize(spacingDimen));
        }

        @Override
        public void getItemOffsets(Rect rect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(rect, view, parent, state);
            rect.set(spacing, spacing, spacing, spacing);
        }
    }
}
