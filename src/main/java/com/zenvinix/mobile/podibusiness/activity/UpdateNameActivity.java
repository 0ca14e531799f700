/*
 * Lets the user edit their profile name, prefilled from the stored USER_NAME, and send it to the
 * server as a background UpdateProfileTask. The result comes back as a JsonNamed event through
 * EventBus on the main thread, received only between onStart and onStop. On success the drawer
 * header is rebuilt with the new name and resultOk is set, so leaving by back or the menu back
 * button returns RESULT_OK to the caller. The drawer menu fragment and drawer are set up in
 * onCreate, and the drawer's notification count is refreshed when notifications arrive.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.data.JsonNamed;
import com.zenvinix.mobile.podibusiness.drawer.DrawerHeader;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.api.UpdateProfileTask;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UpdateNameActivity extends BaseActivity implements DrawerMenuFragment.DrawerMenuListener {
    private DrawerMenuFragment drawerFragment;
    private DrawerLayout drawerLayout;
    private PlaceHolderView drawerView;
    private EditText nameEditText;
    private boolean resultOk;

    public class UpdateClickListener implements View.OnClickListener {
        public UpdateClickListener() {
        }

        @Override
        public void onClick(View view) {
            hideKeyboardFor(UpdateNameActivity.this);
            // The name must be non-empty as typed; the length is checked untrimmed, so a single
            // space passes.
            if (UpdateNameActivity.this.nameEditText.getText() != null & (UpdateNameActivity.this.nameEditText.getText().toString().length() > 0)) {
                if (UpdateNameActivity.this.isNetworkConnected()) {
                    // A queued job returns here; the outcome arrives later in
                    // onUpdateProfileNameCompletedEvent.
                    UpdateNameActivity.this.requestManager.addJobInBackground(new UpdateProfileTask(UpdateNameActivity.this.nameEditText.getText().toString(), ""));
                    return;
                }
                // When offline, nothing is queued and a no-internet snackbar is anchored on the
                // name field.
                UpdateNameActivity.this.dismissProgress();
                UpdateNameActivity.this.showSnackbar(UpdateNameActivity.this.nameEditText, UpdateNameActivity.this.getString(R.string.no_internet_connetion));
                return;
            }
            // An empty name sets an error on the field and sends nothing.
            UpdateNameActivity.this.nameEditText.setError(UpdateNameActivity.this.getString(R.string.enter_valid_name));
        }
    }

    /**
     * Puts the given fragment into the container. Any exception is printed and swallowed, so
     * onCreate carries on without the drawer menu.
     */
    private void replaceFragment(Fragment fragment, int containerId, boolean addToBackStack, String tag) {
        try {
            FragmentTransaction showTransaction = getSupportFragmentManager().beginTransaction();
            showTransaction.replace(containerId, fragment);
            if (addToBackStack) {
                showTransaction.addToBackStack(tag);
            } else {
                showTransaction.addToBackStack(null);
            }
            showTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackClicked() {
        hideKeyboardFor(this);
        // resultOk only becomes true after a successful update.
        if (this.resultOk) {
            setResult(RESULT_OK);
        }
        finish();
    }

    @Override
    public void onMenuClicked() {
        hideKeyboardFor(this);
        // Focus is cleared so the name field does not keep its cursor while the drawer is open.
        this.nameEditText.clearFocus();
        this.drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onBackPressed() {
        hideKeyboardFor(this);
        if (this.resultOk) {
            setResult(RESULT_OK);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_name);
        this.drawerView = (PlaceHolderView) findViewById(R.id.drawerView);
        this.drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        this.resultOk = false;
        this.nameEditText = (EditText) findViewById(R.id.nameEt);
        String userName = this.prefs.getString(PaymasterConstants.USER_NAME, "");
        // The stored name is skipped if empty or equal to "null" in any case, so a stored "NULL"
        // leaves the field blank.
        if ((userName.length() > 0) && (true ^ userName.equalsIgnoreCase("null"))) {
            this.nameEditText.setText(userName);
            // Puts the cursor after the prefilled text.
            this.nameEditText.setSelection(this.nameEditText.getText().length());
        }
        findViewById(R.id.updateBtn).setOnClickListener(new UpdateClickListener());
        this.drawerFragment = DrawerMenuFragment.newInstance(false, false);
        replaceFragment(this.drawerFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupDrawer(this.drawerView, this.drawerLayout);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateProfileNameCompletedEvent(JsonNamed jsonNamed) {
        dismissProgress();
        // Success is signalled by the name value equal to SUCCESS, ignoring case; a null name
        // falls through to the error snackbar.
        if (jsonNamed.getName() != null && jsonNamed.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            showSnackbar(this.nameEditText, "Profile name updated successfully");
            this.resultOk = true;
            String imageUrl = this.prefs.getString(PaymasterConstants.USER_IMAGE_URL, "");
            // Rebuild the drawer header with the new name
            this.drawerView.removeView(0);
            // The header uses the text now in the field rather than the stored USER_NAME, and a
            // stored image URL of "null" becomes an empty string.
            this.drawerView.addView(0, new DrawerHeader(this, this.nameEditText.getText().toString(), imageUrl.equalsIgnoreCase("null") ? "" : imageUrl, this));
            return;
        }
        showSnackbar(this.nameEditText, getString(R.string.default_error_message));
    }

    @Override
    public void onNotificationReceived() {
        String notifications = this.prefs.getString("in_app_notifications", "");
        // Counted the same way as the language screen: pieces split on "\n \n", with an empty
        // string counting 0.
        int notificationCount = notifications.length() > 0 ? notifications.split("\n \n").length : 0;
        if (this.drawerView != null) {
            // Here the notification item always goes at slot DRAWER_NOTIFICATION_POSITION; the leaderboard setting
            // is not consulted.
            this.drawerView.removeView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION);
            this.drawerView.addView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, notificationCount));
        }
    }
}
