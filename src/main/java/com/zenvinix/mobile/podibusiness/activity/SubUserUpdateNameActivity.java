/*
 * Lets the user change a display name and returns the new name to the caller. The field is filled
 * from the stored USER_NAME, or from USERNAME, NAME and LOGGEDINUSER extras when they are present.
 * The update button queues UpdateUserNameJob, and the JsonNamed event that comes back refreshes
 * the drawer header, returns the name as "VALUE" with RESULT_OK, and finishes. The drawer menu
 * fragment calls back into onBackClicked and onMenuClicked, and nameUpdated decides whether
 * leaving reports RESULT_OK.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.IdRes;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.api.UpdateUserNameJob;
import com.zenvinix.mobile.podibusiness.data.JsonNamed;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.drawer.DrawerHeader;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SubUserUpdateNameActivity extends BaseActivity implements DrawerMenuFragment.DrawerMenuListener{

    private DrawerMenuFragment drawerMenuFragment;
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private EditText nameEditText;


    /**
     * Replaces whatever the container holds. Both branches add the transaction to the back stack,
     * but only the first gives it the tag. Any failure, such as committing after the state was
     * saved, is printed and swallowed so the screen still opens.
     */
    private void showFragment(Fragment fragment, @IdRes int containerViewId, boolean addToBackStack, String fragmentTag) {
        try {

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(containerViewId, fragment);
            if (addToBackStack) {
                transaction.addToBackStack(fragmentTag);
            } else {
                transaction.addToBackStack(null);
            }
            transaction.commit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * The drawer's back button and the system back share this logic, and RESULT_OK is set only
     * after a successful update.
     */
    @Override
    public void onBackClicked() {
        hideKeyboardFor(this);
        if(nameUpdated) {
            setResult(RESULT_OK);
        }
        finish();

    }

    @Override
    public void onMenuClicked() {
        hideKeyboardFor(this);
        // Clearing focus before opening the right-hand drawer keeps the keyboard from coming back
        // over it.
        nameEditText.clearFocus();
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onBackPressed() {
        hideKeyboardFor(this);
        if(nameUpdated) {
            setResult(RESULT_OK);
        }
        finish();

    }

    /**
     * loggedInUser and username default to false and "" when the extras are absent, and they go to
     * the job unchanged.
     */
    private boolean loggedInUser;

    private String username = "";
    private String displayName = "";

    /**
     * Set to true only in the success handler.
     */
    private boolean nameUpdated;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_name);

        drawerView = (PlaceHolderView) findViewById(R.id.drawerView);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);

        nameUpdated = false;

        nameEditText = (EditText) findViewById(R.id.nameEt);

        String name = prefs.getString(PaymasterConstants.USER_NAME, "");

        // A stored value of the literal text "null" is treated as no name.
        if(name.length() > 0 && !name.equalsIgnoreCase("null")) {
            nameEditText.setText(name);
            nameEditText.setSelection(nameEditText.getText().length());
        }

        // A USERNAME extra makes the NAME extra replace the stored name in the field.
        if(!(getIntent().getExtras() == null) && !(getIntent().getStringExtra("USERNAME") == null))
        {
           username = getIntent().getStringExtra("USERNAME");
           displayName = getIntent().getStringExtra("NAME");
           loggedInUser = getIntent().getBooleanExtra("LOGGEDINUSER", false);
           nameEditText.setText(displayName);
        }



        findViewById(R.id.updateBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboardFor(SubUserUpdateNameActivity.this);

                // Any non-empty text is accepted, and whitespace alone passes because nothing is
                // trimmed.
                if((!(nameEditText.getText() == null)) & nameEditText.getText().toString().length() > 0){
                    if(isNetworkConnected()) {

                        requestManager.addJobInBackground(new UpdateUserNameJob(nameEditText.getText().toString(), username, loggedInUser));
                    }
                    else{
                        dismissProgress();
                        showSnackbar(nameEditText, getString(R.string.no_internet_connetion));
                    }
                }else {
                    nameEditText.setError(getString(R.string.enter_valid_name));
                }
            }
        });



        drawerMenuFragment =
            DrawerMenuFragment.newInstance(
                    false,
                    false);
        showFragment(
                drawerMenuFragment,
                R.id.container_view,
                false,
                "drawer_menu_fragment");

        setupDrawer(drawerView, drawerLayout);

    }

    @Override
    public void onStart() {
        super.onStart();

        // The catch ignores any error from registering, such as an "already registered" exception,
        // so the screen still starts. The matching unregister is in onStop.
        try {
            EventBus.getDefault().register(this);

        }
        catch (Throwable e)
        {

        }

    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);

    }

    /**
     * On SUCCESS, drawer item 0 is replaced by a header built from the typed name and the stored
     * image URL ("null" becomes empty), the name is returned as "VALUE", and the activity
     * finishes. Any other result, or a null name, shows the generic error and keeps the screen
     * open.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateProfileNameCompletedEvent(JsonNamed event) {
        dismissProgress();
        if(!(event.getName() == null) && event.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            showSnackbar(nameEditText, "Profile name updated successfully");
            nameUpdated = true;

            // update the drawer header
            String imageUrl = prefs.getString(PaymasterConstants.USER_IMAGE_URL, "");
            drawerView.removeView(0);
            drawerView.addView(0,
                    new DrawerHeader(this, nameEditText.getText().toString(), !imageUrl.equalsIgnoreCase("null") ? imageUrl : "", this));


            Intent intent = new Intent();
            intent.putExtra("VALUE", nameEditText.getText().toString());
            setResult(RESULT_OK, intent);

            finish();
        }
        else
        {
            showSnackbar(nameEditText, getString(R.string.default_error_message));
        }
    }

    @Override
    public void onNotificationReceived(){
        // Notifications are counted by splitting the stored text on "\n \n", e.g. "a\n \nb" gives
        // 2. The length check keeps an empty string at 0, since splitting "" would give one
        // element.
        String inAppNotifications = prefs.getString("in_app_notifications", "");
        int notificationCount =0;
        if(inAppNotifications.length() >0){
            notificationCount = inAppNotifications.split("\n \n").length;
        }
        if(!(drawerView == null)) {
            drawerView.removeView(PaymasterConstants.NOTIFICATION_ITEM_POSITION);
            drawerView.addView(PaymasterConstants.NOTIFICATION_ITEM_POSITION,
                    new DrawerNotificationItem(this, 8, this, notificationCount));
        }
    }

}
