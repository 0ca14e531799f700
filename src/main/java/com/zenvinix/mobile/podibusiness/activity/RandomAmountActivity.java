/*
 * Collects a two-character verification amount, one character in each of two linked input fields,
 * and submits it as a background VerifyRandomRequest job through requestManager. The job's outcome
 * comes back over EventBus as a SerializableFirstSecondPair. Success closes the screen with
 * RESULT_OK, and failures show an error dialog that can end it with RESULT_CANCELED. EventBus
 * registration happens in onStart and is undone only in onDestroy. A local broadcast receiver
 * registered in onCreate shows in-app notification banners, and onNotificationReceived refreshes
 * the drawer's notification counter.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.api.VerifyRandomRequest;
import com.zenvinix.mobile.podibusiness.custom.CustomFontButton;
import com.zenvinix.mobile.podibusiness.data.NameOnlyHolder;
import com.zenvinix.mobile.podibusiness.data.SerializableFirstSecondPair;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.interfaces.SecondaryActionListener;
import com.zenvinix.mobile.podibusiness.model.Address;
import com.zenvinix.mobile.podibusiness.model.ValueHolder;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import inapp.notification.banner.NotificationHelper;

public class RandomAmountActivity extends BaseActivity implements DrawerMenuFragment.DrawerMenuListener {

    /**
     * Used as the "screen" value in every JSON object this activity builds.
     */
    private static String TAG = RandomAmountActivity.class.getSimpleName();

    private PlaceHolderView placeholderView;
    private DrawerLayout drawerLayout;

    private EditText firstCodeField, secondCodeField;
    private LinearLayout firstCodeBackground, secondCodeBackground;
    private RelativeLayout contactLayout;
    private CustomFontButton inviteButton;
    private DrawerMenuFragment drawerMenuFragment;
    /**
     * Counts acknowledged server-message errors, starting at 1. Tracing onPrimary: after the first
     * failure it becomes 2, after the second 3, and on the third acknowledgement it equals 3 and
     * the activity finishes with RESULT_CANCELED.
     */
    private int retryCount = 1;
    private LinearLayout contentLayout;

    /**
     * Drawer-menu back action sets RESULT_CANCELED explicitly, while onBackPressed below only
     * calls finish and leaves whatever result was set before.
     */
    @Override
    public void onBackClicked() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onMenuClicked() {
        // Gravity.RIGHT requires the layout to anchor a drawer on the right edge, otherwise
        // DrawerLayout throws when asked to open it.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Both branches put the transaction on the back stack, using a null name when addToBackStack
     * is false. Any exception from the transaction, such as committing after state is saved, is
     * printed and swallowed so onCreate continues.
     */
    private void replaceFragment(Fragment fragment, int containerId, boolean addToBackStack,
                                 String backStackName) {
        try {
            FragmentTransaction transaction =
                    getSupportFragmentManager().beginTransaction();
            transaction.replace(containerId, fragment);
            if (addToBackStack)
                transaction.addToBackStack(backStackName);
            else
                transaction.addToBackStack(null);
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_random_amount);
        placeholderView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        inviteButton = findViewById(R.id.btnInvite);
        contactLayout = findViewById(R.id.rl_contact);
        firstCodeField = findViewById(R.id.txtCode);
        secondCodeField = findViewById(R.id.txtCode2);
        firstCodeBackground = findViewById(R.id.backgroundCodeEt);
        secondCodeBackground = findViewById(R.id.backgroundCodeEt2);

        // Capping each field at one character means the watchers below only ever see lengths 0 or
        // 1.
        firstCodeField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1) });
        secondCodeField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1) });

        // The submit button starts disabled and is only enabled by the text watchers once both
        // fields hold exactly one character.
        inviteButton.setBackground(ContextCompat.getDrawable(RandomAmountActivity.this, R.drawable.inactive_round_button_blue));
        inviteButton.setEnabled(false);

        firstCodeField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // On each edit, the button is enabled only when both fields have one character. For
            // example, typing "4" with the second field empty gives lengths 1 and 0, so the button
            // stays disabled and focus jumps to the second field. If the second field was already
            // filled, the keyboard is hidden and the button enabled before focus still moves to
            // the second field.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (firstCodeField.getText() != null && secondCodeField.getText() != null) {
                    if ((firstCodeField.getText().length() != 1 || secondCodeField.getText().length() != 1)) {
                        inviteButton.setBackground(ContextCompat.getDrawable(RandomAmountActivity.this, R.drawable.inactive_round_button_blue));
                        inviteButton.setEnabled(false);
                    } else if ((firstCodeField.getText().length() == 1 && secondCodeField.getText().length() == 1)) {
                        firstCodeField.clearFocus();
                        firstCodeField.setCursorVisible(false);
                        hideKeyboardFor(RandomAmountActivity.this);
                        inviteButton.setBackground(ContextCompat.getDrawable(RandomAmountActivity.this, R.drawable.round_button_blue));
                        inviteButton.setEnabled(true);
                    }

                    if (firstCodeField.getText().length() == 1) {
                        secondCodeField.requestFocus();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        secondCodeField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Mirrors the first watcher's enable/disable rule so either field's edit keeps the
                // button state consistent with both fields.
                if (firstCodeField.getText() != null && secondCodeField.getText() != null) {
                    if ((firstCodeField.getText().length() != 1 || secondCodeField.getText().length() != 1)) {
                        inviteButton.setBackground(ContextCompat.getDrawable(RandomAmountActivity.this, R.drawable.inactive_round_button_blue));
                        inviteButton.setEnabled(false);
                    } else if ((firstCodeField.getText().length() == 1 && secondCodeField.getText().length() == 1)) {
                        secondCodeField.clearFocus();
                        secondCodeField.setCursorVisible(false);
                        hideKeyboardFor(RandomAmountActivity.this);
                        inviteButton.setBackground(ContextCompat.getDrawable(RandomAmountActivity.this, R.drawable.round_button_blue));
                        inviteButton.setEnabled(true);
                    }

                    if (secondCodeField.getText().length() == 1) {
                        hideKeyboardFor(RandomAmountActivity.this);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // When the second field becomes empty, for example after deleting its character,
                // the cursor returns to the first field.
                if (secondCodeField.getText().length() < 1) {
                    firstCodeField.requestFocus();
                }
            }
        });

        firstCodeField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // The field gaining focus gets the focused background and refreshes the other
                // field's background by whether it has text. The field losing focus restyles
                // itself as has-text or empty, so exactly one field looks focused.
                if (b) {
                    firstCodeBackground.setBackground(getResources().getDrawable(R.drawable.background_otp_focused));
                    if (secondCodeField.getText().toString().length() != 0) {
                        secondCodeBackground.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        secondCodeBackground.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                } else {
                    if (firstCodeField.getText().length() != 0) {
                        firstCodeBackground.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        firstCodeBackground.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                }
            }
        });

        secondCodeField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Same styling rule as the first field's listener with the roles swapped.
                if (b) {
                    secondCodeBackground.setBackground(getResources().getDrawable(R.drawable.background_otp_focused));
                    if (firstCodeField.getText().toString().length() != 0) {
                        firstCodeBackground.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        firstCodeBackground.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                } else {
                    if (secondCodeField.getText().length() != 0) {
                        secondCodeBackground.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        secondCodeBackground.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                }
            }
        });

        secondCodeField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                // Backspace on an empty second field moves focus back to the first one
                if (i == 67 && secondCodeField.getText().length() < 1) {
                    firstCodeField.requestFocus();
                }
                // Returning false lets the field still process the key itself, including the
                // delete that the text watchers react to.
                return false;
            }

        });

        if (getIntent().getExtras() != null && getIntent().getExtras().getString("sessionId") != null) {
            getIntent().getExtras().getString("sessionId");
            getIntent().getExtras().getString("threeD3sId");
        }

        contactLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty stored number yields a bare "tel:" URI. ACTION_DIAL only opens the
                // dialer with the number filled in and places no call.
                String contactNumber = prefs.getString("ADD_CARD_CONTACT_NUMBER", "");
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + contactNumber));
                startActivity(intent);
            }
        });

        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // First field's character followed by the second's, for example "4" and "7" give
                // "47". Because the button is only enabled when both fields hold one character,
                // the string is two characters long here.
                String randomAmount = firstCodeField.getText().toString() + secondCodeField.getText().toString();
                verifyAmount(randomAmount);
            }
        });

        drawerMenuFragment = DrawerMenuFragment.newInstance(false, false);
        // Puts the drawer menu fragment into container_view. It shares this activity as
        // DrawerMenuListener for onBackClicked and onMenuClicked.
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");

        setupDrawer(placeholderView, drawerLayout);
        // Registered here and unregistered in onDestroy, so banners are shown for the whole life
        // of the activity, including while it is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter(PaymasterConstants.NOTIFICATED_RECIEVED));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        // Undoes the EventBus registration made in onStart. Since onStop does not unregister,
        // results of a queued verify job still reach this activity while it is in the background.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getIntExtra(PaymasterConstants.PUSH_TYPE, 0);
            // The payload under "push_intent_data" decides the banner text: a ValueHolder shows
            // getValue(), an Address shows getStreet(), and any other type or a missing payload
            // shows nothing. Both branches tint the banner blue before showing it.
            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {
                if (intent.getSerializableExtra("push_intent_data") instanceof ValueHolder) {
                    ValueHolder item = (ValueHolder) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    NotificationHelper.showNotification(contentLayout, RandomAmountActivity.this, NotificationHelper.DEFAULT_TYPE, item.getValue(), NotificationHelper.DEFAULT_DURATION);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.color_blue));
                    NotificationHelper.getInstance().show();
                } else if (intent.getSerializableExtra("push_intent_data") instanceof Address) {
                    Address item = (Address) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    NotificationHelper.showNotification(contentLayout, RandomAmountActivity.this, NotificationHelper.DEFAULT_TYPE, item.getStreet(), NotificationHelper.DEFAULT_DURATION);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.color_blue));
                    NotificationHelper.getInstance().show();
                }
            }
        }
    };

    /********* Verify Random Amount ********/

    private void verifyAmount(String affiliationCode) {
        // Receives the concatenated two-character amount. With a network connection it shows
        // progress and queues the job, and the progress is dismissed by
        // onVerifyRandomAmountWebJobCompletedEvent. Without one it only shows a snackbar and sends
        // nothing.
        try {
            JSONObject object = new JSONObject();
            object.put("screen", TAG);
            object.put("amount", affiliationCode);
        } catch (Exception e) {
        }

        if (isNetworkConnected()) {
            showProgress();
            requestManager.addJobInBackground(new VerifyRandomRequest(affiliationCode));
        } else {
            showSnackbar(firstCodeBackground, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Default EventBus delivery runs on the posting thread, so the UI work is wrapped in
     * runOnUiThread. A first value equal to SUCCESS (ignoring case) returns RESULT_OK. Otherwise,
     * a non-empty second value is shown as the error and counted against retryCount. A null or
     * empty second value falls back to the default message and closes the screen on
     * acknowledgement.
     */
    @Subscribe
    public void onVerifyRandomAmountWebJobCompletedEvent(SerializableFirstSecondPair pair) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                if (pair.getFirst().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                    try {
                        JSONObject object = new JSONObject();
                        object.put("screen", TAG);
                        object.put("result", PaymasterConstants.SUCCESS);
                    } catch (Exception e) {
                    }

                    setResult(RESULT_OK);
                    finish();
                } else {
                    String msg = "";

                    if (pair.getSecond() != null && !pair.getSecond().equalsIgnoreCase("")) {
                        msg = pair.getSecond();

                        try {
                            JSONObject object = new JSONObject();
                            object.put("screen", TAG);
                            object.put("result", PaymasterConstants.ERROR);
                            object.put("message", msg);
                        } catch (Exception e) {
                        }

                        showErrorDialog(RandomAmountActivity.this, null, msg, getResources().getString(R.string.ok), null, new SecondaryActionListener() {
                            @Override
                            public void onPrimary() {
                                // Only the third acknowledged server-message failure ends the
                                // screen. Earlier ones just increment retryCount and leave the
                                // entered digits for another attempt.
                                if (retryCount == 3) {
                                    setResult(RESULT_CANCELED);
                                    finish();
                                } else {
                                    retryCount++;
                                }
                            }

                            @Override
                            public void onSecondary() {

                            }
                        }, Boolean.FALSE);
                    } else {
                        try {
                            JSONObject object = new JSONObject();
                            object.put("screen", TAG);
                            object.put("result", PaymasterConstants.ERROR);
                        } catch (Exception e) {
                        }

                        // Without a server message no retry is allowed: pressing OK on the default
                        // error immediately finishes with RESULT_CANCELED.
                        msg = getResources().getString(R.string.default_error_message);
                        showErrorDialog(RandomAmountActivity.this, null, msg, getResources().getString(R.string.ok), null, new SecondaryActionListener() {
                            @Override
                            public void onPrimary() {
                                setResult(RESULT_CANCELED);
                                finish();
                            }

                            @Override
                            public void onSecondary() {

                            }
                        }, Boolean.FALSE);
                    }
                }
            }
        });
    }

    /****** GetAffiliationCode Request Callback *******/

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetAffiliationCodeWebJobCompletedEvent(NameOnlyHolder holder) {
        // Delivered on the main thread, so runOnUiThread executes the body immediately. Success
        // only dismisses progress. Failure shows a generic try-again dialog with no listener, so
        // the activity stays open.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                if (holder.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                    try {
                        JSONObject object = new JSONObject();
                        object.put("screen", TAG);
                        object.put("result", PaymasterConstants.SUCCESS);
                    } catch (Exception e) {
                    }
                } else {
                    try {
                        JSONObject object = new JSONObject();
                        object.put("screen", TAG);
                        object.put("result", PaymasterConstants.ERROR);
                    } catch (Exception e) {
                    }

                    showErrorDialog(RandomAmountActivity.this, null, getString(R.string.sorry_please_try_again),
                            getResources().getString(R.string.ok), null, null, Boolean.FALSE);
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // The isRegistered check prevents a duplicate registration when the activity restarts,
        // because registration persists until onDestroy.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        // Leaves EventBus registered, so job results arriving while the screen is not visible are
        // still handled.
        super.onStop();
    }

    @Override
    public void onNotificationReceived() {
        // Stored notifications are one string whose entries are separated by "\n \n". For example
        // "a\n \nb" counts as 2.
        String notifications = prefs.getString("in_app_notifications", "");

        int notificationCount = 0;

        // The length check keeps an empty string at 0, because splitting "" would return one
        // element and count 1.
        if (notifications.length() > 0) {
            notificationCount = notifications.split("\n \n").length;
        }

        if (placeholderView != null) {
            // The drawer item at the notification position is removed and re-added so it is
            // rebuilt with the new count.
            placeholderView.removeView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION);
            placeholderView.addView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(RandomAmountActivity.this, 8, RandomAmountActivity.this, notificationCount));
        }
    }
}
