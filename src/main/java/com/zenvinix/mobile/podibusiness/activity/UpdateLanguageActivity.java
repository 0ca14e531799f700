/*
 * Lets the user choose English, Sinhala or Tamil, sends the choice to the server as a background
 * job, and on success stores it and restarts the app in the new locale. onCreate reads
 * SELECTED_LANGUAGE to check and highlight the matching radio button and to set
 * selectedLanguageCode. The three click listeners recolour the buttons and change that code, and
 * the update button queues an UpdateLanguageTask with it. The result arrives as a JsonArgHolder
 * through EventBus on the main thread, and only between onStart and onStop, when the activity is
 * registered. On success the checked radio decides the stored number before
 * applyLanguageAndRestart(true) relaunches from the splash screen.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.podibusiness.PayMasterApplication;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.data.JsonArgHolder;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.api.UpdateLanguageTask;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UpdateLanguageActivity extends BaseActivity implements DrawerMenuFragment.DrawerMenuListener {
    private DrawerMenuFragment drawerFragment;
    private DrawerLayout drawerLayout;
    private PlaceHolderView drawerView;
    private RadioButton englishRadio;
    private EditText nameEditText;
    /**
     * When true, both back paths return RESULT_OK to the caller; onCreate starts it at false.
     */
    private boolean resultOk;
    private RadioButton sinhalaRadio;
    private RadioButton tamilRadio;
    /**
     * Code sent with the update request. onCreate sets it from the saved language, and the three
     * click listeners change it.
     */
    private String selectedLanguageCode = "EN";

    /**
     * Gives English the strong text colour and dims the other two. Checking the radio itself is
     * left to the widget, and the success handler later reads isChecked, so the colour, the code
     * and the checked state must stay in step.
     */
    public class EnglishClickListener implements View.OnClickListener {
        public EnglishClickListener() {
        }

        @Override
        public void onClick(View view) {
            UpdateLanguageActivity.this.englishRadio.setTextColor(UpdateLanguageActivity.this.getResources().getColor(R.color.colorTextBlue100));
            UpdateLanguageActivity.this.sinhalaRadio.setTextColor(UpdateLanguageActivity.this.getResources().getColor(R.color.colorTextBlue50));
            UpdateLanguageActivity.this.tamilRadio.setTextColor(UpdateLanguageActivity.this.getResources().getColor(R.color.colorTextBlue50));
            // This code goes in the request; the value finally saved comes from the checked radio,
            // not from this field.
            UpdateLanguageActivity.this.selectedLanguageCode = "EN";
        }
    }

    public class SinhalaClickListener implements View.OnClickListener {
        public SinhalaClickListener() {
        }

        @Override
        public void onClick(View view) {
            UpdateLanguageActivity.this.englishRadio.setTextColor(UpdateLanguageActivity.this.getResources().getColor(R.color.colorTextBlue50));
            UpdateLanguageActivity.this.sinhalaRadio.setTextColor(UpdateLanguageActivity.this.getResources().getColor(R.color.colorTextBlue100));
            UpdateLanguageActivity.this.tamilRadio.setTextColor(UpdateLanguageActivity.this.getResources().getColor(R.color.colorTextBlue50));
            UpdateLanguageActivity.this.selectedLanguageCode = "SI";
        }
    }

    public class TamilClickListener implements View.OnClickListener {
        public TamilClickListener() {
        }

        @Override
        public void onClick(View view) {
            UpdateLanguageActivity.this.englishRadio.setTextColor(UpdateLanguageActivity.this.getResources().getColor(R.color.colorTextBlue50));
            UpdateLanguageActivity.this.sinhalaRadio.setTextColor(UpdateLanguageActivity.this.getResources().getColor(R.color.colorTextBlue50));
            UpdateLanguageActivity.this.tamilRadio.setTextColor(UpdateLanguageActivity.this.getResources().getColor(R.color.colorTextBlue100));
            UpdateLanguageActivity.this.selectedLanguageCode = "TI";
        }
    }

    public class UpdateClickListener implements View.OnClickListener {
        public UpdateClickListener() {
        }

        @Override
        public void onClick(View view) {
            // Sends whatever code the last listener or onCreate left in the field.
            requestLanguageUpdate(selectedLanguageCode);
        }
    }

    private void requestLanguageUpdate(String languageCode) {
        // When offline, no job is queued and no progress is shown; the snackbar is anchored on the
        // English radio.
        if (isNetworkConnected()) {
            // Progress is shown before queueing; the completion handler dismisses it on both
            // success and failure.
            showProgress();
            this.requestManager.addJobInBackground(new UpdateLanguageTask(languageCode));
        } else {
            showSnackbar(englishRadio, getString(R.string.default_error_message));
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
            // Both branches add the transaction to the back stack; the tag is kept only when
            // addToBackStack is true, so onCreate's call leaves the entry untagged.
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

    /**
     * Applies whatever SELECTED_LANGUAGE now holds, defaulting to 15 (English). With restart true the
     * process ends inside this method, so the returned value is only seen when restart is false.
     */
    private boolean applyLanguageAndRestart(boolean restart) {
        // The value committed by the completion handler is read back here; with nothing stored,
        // English (15) applies.
        PayMasterApplication.localeHelper.setLocale(this, this.prefs.getInt("SELECTED_LANGUAGE", 15));
        if (restart) {
            // Relaunch from the splash screen and kill the process so the new locale applies everywhere
            Intent intent = new Intent(this, SplashActivity.class);
            // NEW_TASK lets the splash activity start in a fresh task once this process is gone.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            // Ends the process, so the return below is never reached on this path.
            Runtime.getRuntime().exit(0);
        }
        return true;
    }

    @Override
    public void onBackClicked() {
        hideKeyboardFor(this);
        if (this.resultOk) {
            setResult(RESULT_OK);
        }
        finish();
    }

    @Override
    public void onMenuClicked() {
        hideKeyboardFor(this);
        // The name field may be absent from this layout, so it is checked before focus is cleared.
        if (this.nameEditText != null) {
            this.nameEditText.clearFocus();
        }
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
        setContentView(R.layout.activity_update_language);
        this.drawerView = (PlaceHolderView) findViewById(R.id.drawerView);
        this.drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        this.resultOk = false;
        this.nameEditText = (EditText) findViewById(R.id.nameEt);
        this.englishRadio = (RadioButton) findViewById(R.id.englishRb);
        this.sinhalaRadio = (RadioButton) findViewById(R.id.sinhalaRb);
        this.tamilRadio = (RadioButton) findViewById(R.id.tamilRb);
        // 15 = English, 16 = Sinhala, anything else = Tamil
        int selectedLanguage = this.prefs.getInt("SELECTED_LANGUAGE", 15);
        // English leaves selectedLanguageCode at its field default "EN", so only the other two
        // branches assign it.
        if (selectedLanguage == 15) {
            this.englishRadio.setChecked(true);
            this.sinhalaRadio.setChecked(false);
            this.tamilRadio.setChecked(false);
            this.englishRadio.setTextColor(getResources().getColor(R.color.colorTextBlue100));
            this.sinhalaRadio.setTextColor(getResources().getColor(R.color.colorTextBlue50));
            this.tamilRadio.setTextColor(getResources().getColor(R.color.colorTextBlue50));
        } else if (selectedLanguage == 16) {
            this.selectedLanguageCode = "SI";
            this.englishRadio.setChecked(false);
            this.sinhalaRadio.setChecked(true);
            this.tamilRadio.setChecked(false);
            this.englishRadio.setTextColor(getResources().getColor(R.color.colorTextBlue50));
            this.sinhalaRadio.setTextColor(getResources().getColor(R.color.colorTextBlue100));
            this.tamilRadio.setTextColor(getResources().getColor(R.color.colorTextBlue50));
        } else {
            // Any stored value other than 15 or 16, such as the 17 the handler writes, or a stray
            // 0, selects Tamil here.
            this.selectedLanguageCode = "TI";
            this.englishRadio.setChecked(false);
            this.sinhalaRadio.setChecked(false);
            this.tamilRadio.setChecked(true);
            this.englishRadio.setTextColor(getResources().getColor(R.color.colorTextBlue50));
            this.sinhalaRadio.setTextColor(getResources().getColor(R.color.colorTextBlue50));
            this.tamilRadio.setTextColor(getResources().getColor(R.color.colorTextBlue100));
        }
        // Listeners are attached after the initial state is set, so the setup above does not pass
        // through them.
        findViewById(R.id.englishRb).setOnClickListener(new EnglishClickListener());
        findViewById(R.id.sinhalaRb).setOnClickListener(new SinhalaClickListener());
        findViewById(R.id.tamilRb).setOnClickListener(new TamilClickListener());
        findViewById(R.id.updateBtn).setOnClickListener(new UpdateClickListener());
        this.drawerFragment = DrawerMenuFragment.newInstance(false, false);
        // The drawer menu fragment goes in before setupDrawer wires the drawer view and layout.
        replaceFragment(this.drawerFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupDrawer(this.drawerView, this.drawerLayout);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Any Throwable from registering is swallowed, so onStart finishes even if registration
        // fails.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // After this no completion events reach the activity until the next onStart.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateLanguageWebJobCompletedEvent(JsonArgHolder jsonArgHolder) {
        // A null status makes equalsIgnoreCase return false, so it is handled as a failure.
        if (!PaymasterConstants.SUCCESS.equalsIgnoreCase(jsonArgHolder.getStatus())) {
            dismissProgress();
            showSnackbar(englishRadio, getString(R.string.default_error_message));
            return;
        }
        // The stored number follows the checked radio: Sinhala checked gives 16, neither English
        // nor Sinhala checked gives 17.
        if (this.englishRadio.isChecked()) {
            this.prefsEditor.putInt("SELECTED_LANGUAGE", 15);
        } else if (this.sinhalaRadio.isChecked()) {
            this.prefsEditor.putInt("SELECTED_LANGUAGE", 16);
        } else {
            this.prefsEditor.putInt("SELECTED_LANGUAGE", 17);
        }
        // The write is committed here, before applyLanguageAndRestart reads SELECTED_LANGUAGE back
        // and ends the process.
        this.prefsEditor.commit();
        dismissProgress();
        applyLanguageAndRestart(true);
    }

    @Override
    public void onNotificationReceived() {
        String notifications = this.prefs.getString("in_app_notifications", "");
        // Notifications are stored as one string split on "\n \n", so "a\n \nb" counts 2. The
        // length check makes an empty string count 0 instead of the 1 that splitting it would
        // give.
        int notificationCount = notifications.length() > 0 ? notifications.split("\n \n").length : 0;
        if (this.drawerView != null) {
            // The notification item sits one slot earlier when the leaderboard entry is absent
            if (this.prefs.getBoolean(PaymasterConstants.LEADERBOARD_ENABLED, false)) {
                this.drawerView.removeView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION);
                // The old notification item is removed and a new one carrying the fresh count
                // takes its slot.
                this.drawerView.addView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, notificationCount));
            } else {
                this.drawerView.removeView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION - 1);
                this.drawerView.addView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION - 1, new DrawerNotificationItem(this, 8, this, notificationCount));
            }
        }
    }
}
