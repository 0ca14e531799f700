/*
 * Shows a list of PersonalInfo entries under the same right-edge drawer as the booking screen.
 * Tapping an entry opens EChannellingBookNowListActivity with that entry as its "DATA" extra. Here
 * the adapter is only given an empty list, and initEmptyList, closeDrawer and the date picker
 * callback do nothing. The activity registers with EventBus between onStart and onStop and
 * rebuilds the drawer's notification item when notified.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.adapter.ChannelAgainAdapter;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.model.PersonalInfo;
import com.zenvinix.mobile.podibusiness.util.AppConstants;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class EChannellingChannelAgainActivity extends BaseActivity implements DrawerMenuFragment.DrawerMenuListener, BaseActivity.DrawerListener, DatePickerDialog.OnDateSetListener {

    private DrawerLayout drawerLayout;
    private PlaceHolderView placeHolderView;
    private DrawerMenuFragment drawerMenuFragment;
    private RecyclerView recyclerView;


    /**
     * Bound with an empty list in onCreate; its listener opens the booking screen for the tapped
     * row.
     */
    private ChannelAgainAdapter channelAdapter;

    private void initEmptyList() {

    }

    @Override
    public void closeDrawer(boolean animate) {

    }

    @Override
    public void onMenuClicked() {
        // The drawer is anchored to the right edge, and closeNavigationDrawer closes the same
        // edge.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    public void closeNavigationDrawer() {
        DrawerLayout layout = drawerLayout;
        if (layout != null) {
            layout.closeDrawer(Gravity.RIGHT);
        }
    }


    /**
     * Same as in the booking screen: both branches push onto the back stack, and commit failures
     * are printed and swallowed.
     */
    private void replaceFragment(Fragment fragment, int containerView, boolean addToBackStack, String tag) {
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(containerView, fragment);
            if (addToBackStack)
                fragmentTransaction.addToBackStack(tag);
            else
                fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @Override
    public void onBackClicked() {
        // Both back paths finish the activity without popping the drawer fragment entry.
        finish();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After returning from another activity, the drawer is closed and the keyboard hidden.
        closeNavigationDrawer();
        hideKeyboardFor(this);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_echannelling_channel_again);

        placeHolderView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        recyclerView = findViewById(R.id.rvChannelAgain);

        // The drawer listener is set before the drawer menu fragment is attached to
        // container_view.
        setDrawerListener(this);

        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false);
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");


        channelAdapter = new ChannelAgainAdapter(this);
        channelAdapter.setListener(new ChannelAgainAdapter.ChannelClickListener() {
            @Override
            public void onItemClick(PersonalInfo result) {
                // Only "DATA" is passed, with no "HOSPITAL" extra, so on the booking screen the
                // hospital name view is not filled and hospitalId stays "".
                Intent doctorsIntent = new Intent(EChannellingChannelAgainActivity.this, EChannellingBookNowListActivity.class);
                doctorsIntent.putExtra("DATA", result);
                startActivity(doctorsIntent);
            }
        });
        recyclerView.setAdapter(channelAdapter);

        // The list starts empty; nothing else in this class replaces it.
        List<PersonalInfo> emptyList = new ArrayList<>();
        LinearLayoutManager lm = new LinearLayoutManager(EChannellingChannelAgainActivity.this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(lm);

        channelAdapter.setDataToAdapter(emptyList);

        // Redraws the list after the empty data is bound.
        channelAdapter.notifyDataSetChanged();

        Bundle extras = getIntent().getExtras();
        initEmptyList();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final @NonNull String[] permissions,
                                           final @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // A failed registration is caught and ignored, so the screen still opens.
            EventBus.getDefault().register(this);
        } catch (Throwable e) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {

    }

    @Override
    public void onNotificationReceived() {
        // Same format as the booking screen: entries separated by "\n \n", and an empty string
        // counts as 0.
        String notifications = prefs.getString("in_app_notifications", "");
        int size = 0;
        if (notifications.length() > 0)
            size = notifications.split("\n \n").length;

        if (placeHolderView != null) {
            // The preference defaults to false, so when SHOW_LOANS has never been saved the
            // earlier drawer slot is replaced.
            if (prefs.getBoolean(PaymasterConstants.SHOW_LOANS, false)) {
                placeHolderView.removeView(PaymasterConstants.NOTIFICATION_DRAWER_POSITION);
                placeHolderView.addView(PaymasterConstants.NOTIFICATION_DRAWER_POSITION, new DrawerNotificationItem(this, 8, this, size));
            } else {
                // Without the loans entry the notification item sits one position earlier
                placeHolderView.removeView(PaymasterConstants.NOTIFICATION_DRAWER_POSITION - 1);
                placeHolderView.addView(PaymasterConstants.NOTIFICATION_DRAWER_POSITION - 1, new DrawerNotificationItem(this, 8, this, size));
            }
        }
    }
}
