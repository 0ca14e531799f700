/*
 * Hosts the home fragment as the main screen and routes the callbacks of its dialogs and fragments
 * either to that fragment or to other activities. Creation clears the stored affiliation code,
 * shows the home fragment, registers a local receiver for push broadcasts and queues background
 * jobs for fees and the push token. Push broadcasts of type 10 are dispatched by their action code
 * to dialogs, home refreshes or the blocked-user screen. Activity results go first to the payment
 * gateway's 3-D Secure handler, then to the home fragment, whose loading state most result paths
 * clear. The event bus is registered in onStart and unregistered in onDestroy, and the push
 * receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.mastercard.gateway.android.sdk.Gateway;
import com.mastercard.gateway.android.sdk.Gateway3DSecureCallback;
import com.mastercard.gateway.android.sdk.GatewayMap;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.api.PushTokenTask;
import com.zenvinix.mobile.podibusiness.api.UtilFeesFetcher;
import com.zenvinix.mobile.podibusiness.data.NamedJson;
import com.zenvinix.mobile.podibusiness.dialogs.CampaignDialogFragment;
import com.zenvinix.mobile.podibusiness.dialogs.CustomValueReloadDialog;
import com.zenvinix.mobile.podibusiness.dialogs.EnterPasswordDialogFragment;
import com.zenvinix.mobile.podibusiness.dialogs.FriendsJoinedDialog;
import com.zenvinix.mobile.podibusiness.dialogs.HomeFragment;
import com.zenvinix.mobile.podibusiness.dialogs.ImageSourceBottomSheet;
import com.zenvinix.mobile.podibusiness.dialogs.InAppNotificationDialog;
import com.zenvinix.mobile.podibusiness.dialogs.IncomeFromFriendsDialog;
import com.zenvinix.mobile.podibusiness.dialogs.PaymentMethodsFragment;
import com.zenvinix.mobile.podibusiness.dialogs.PrepaidReloadFragment;
import com.zenvinix.mobile.podibusiness.dialogs.TabbedHistoryFragment;
import com.zenvinix.mobile.podibusiness.model.AccountSettings;
import com.zenvinix.mobile.podibusiness.model.Address;
import com.zenvinix.mobile.podibusiness.model.Caption;
import com.zenvinix.mobile.podibusiness.model.CatalogItem;
import com.zenvinix.mobile.podibusiness.model.PostalAddress;
import com.zenvinix.mobile.podibusiness.model.ValueHolder;
import com.zenvinix.mobile.podibusiness.util.Constants;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements many listener interfaces so that dialogs, sheets and fragments can call back into it;
 * most callbacks forward to homeFragment or start another activity.
 */
public class DashboardActivity extends BaseActivity implements View.OnClickListener, HomeFragment.Listener,
        CampaignDialogFragment.CampaignActionListener, FriendsJoinedDialog.FriendsJoinedListener,
        IncomeFromFriendsDialog.InviteDialogListener, TabbedHistoryFragment.OnEnterPasswordFragmentInteractionListener,
        ImageSourceBottomSheet.OnImageSourceSelectedListener, PaymentMethodsFragment.EnterPasswordListener,
        CustomValueReloadDialog.ReloadDialogListener, EnterPasswordDialogFragment.PasswordDialogListener,
        Gateway3DSecureCallback, PrepaidReloadFragment.ReloadActionListener {

    /**
     * Also sent as the IS_FROM extra to the card payment screen, so its value there is
     * "DashboardActivity".
     */
    private static final String TAG = DashboardActivity.class.getSimpleName();

    /**
     * Comes from the "is_fresh_user" extra and is false when the extra is absent; it is only used
     * to build the home fragment.
     */
    private boolean isFreshUser;

    /**
     * Set once in onCreate, before the push receiver is registered, so push actions 6 and 11 find
     * it.
     */
    private HomeFragment homeFragment;

    @Override
    public void onClick(View view) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (getIntent() != null) {

            if (getIntent().getBooleanExtra("is_fresh_user", false)) {
                isFreshUser = true;
            } else {
                isFreshUser = false;
            }

            if (getIntent().getStringExtra(PaymasterConstants.IS_FROM) != null) {
                String isFrom = getIntent().getStringExtra(PaymasterConstants.IS_FROM);
            }
        }

        // Runs on every creation of this screen; commit writes the removal synchronously before
        // the home fragment is built.
        prefsEditor.remove(PaymasterConstants.AFFILIATION_CODE);
        prefsEditor.commit();

        homeFragment = HomeFragment.newInstance(isFreshUser);
        // Even with false, replaceFragment records this transaction on the back stack, only
        // without a name.
        replaceFragment(homeFragment, R.id.container_view, false, "home_fragment");

        processIntentExtras();
        // Stays registered until onDestroy, so push broadcasts are handled while the screen is
        // stopped as well as while it is visible.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new IntentFilter(PaymasterConstants.NOTIFICATED_RECIEVED));
        postInitialEvent();
        // An empty string is sent when no token has been stored.
        postPushTokenEvent(prefs.getString(PaymasterConstants.PUSH_TOKEN_ID, ""));
    }

    /**
     * Back is consumed without calling super, so it never closes this screen.
     * It only leaves the history tabs that home tile 32 opened.
     */
    @Override
    public void onBackPressed() {
        // With POP_BACK_STACK_INCLUSIVE the history entry and everything above it are popped; if
        // no entry has that name, nothing changes.
        getSupportFragmentManager().popBackStack(HomeFragment.HISTORY_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Any exception, such as committing after the state is saved, is printed and swallowed, so the
     * caller cannot tell whether the fragment was shown.
     */
    private void replaceFragment(Fragment fragment, int containerId, boolean addToBackStack, String tag) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(containerId, fragment);

            if (addToBackStack) {
                fragmentTransaction.addToBackStack(tag);
            } else {
                fragmentTransaction.addToBackStack(null);
            }
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The fees job is queued only when a network is available; nothing here retries it later.
     */
    private void postInitialEvent() {
        if (isNetworkConnected()) {
            requestManager.addJobInBackground(new UtilFeesFetcher());
        }
    }

    private void postPushTokenEvent(String pushToken) {
        if (isNetworkConnected()) {
            requestManager.addJobInBackground(new PushTokenTask(pushToken));
        }
    }

    private BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing type reads as 0, so only broadcasts with type exactly 10 reach
            // handlePushIntent.
            int type = intent.getIntExtra(PaymasterConstants.PUSH_TYPE, 0);
            if (type == 10) handlePushIntent(intent);
        }
    };

    private void readIntentExtraName() {
        String extraName = getIntent().getStringExtra(Constants.INTENT_EXTRA_NAME);
    }

    private void processIntentExtras() {
        readIntentExtraName();
    }

    /**
     * Action codes other than 1, 2, 3, 6, 7, 8 and 11, including the default 0, are ignored.
     */
    private void handlePushIntent(Intent intent) {
        FragmentManager fragmentManager = getSupportFragmentManager();

        // Push action code; 0 when the intent carries none
        int action;
        if (intent.hasExtra("action")) {
            action = intent.getIntExtra("action", 0);
        } else {
            action = 0;
        }

        switch (action) {
            case 1:
                // The payload must be a Caption; a missing payload gives null and
                // caption.getText() throws.
                Caption caption = (Caption) intent.getSerializableExtra("push_intent_data");
                String promotion = caption.getText();
                break;
            case 2:
                PostalAddress offers = (PostalAddress) intent.getSerializableExtra("push_intent_data");
                // Shows the campaign dialog built from the pushed payload under the tag
                // "fragment_marketing_material".
                CampaignDialogFragment.newInstance(offers).show(fragmentManager, "fragment_marketing_material");
                break;
            case 7:
                ValueHolder value = (ValueHolder) intent.getSerializableExtra("push_intent_data");
                break;
            case 6:
                // Actions 6 and 11 both refresh home and differ only in the second flag passed.
                homeFragment.refreshHome(true, false);
                break;
            case 11:
                homeFragment.refreshHome(true, true);
                break;
            case 3:
                Intent mobileBlocked = new Intent(this, UserBlockedActivity.class);
                startActivity(mobileBlocked);
                // Finishing removes the dashboard from the task, so Back on the blocked screen
                // does not return here.
                finish();
                break;
            case 8:
                try {
                    // show() can throw IllegalStateException once the activity state is saved; the
                    // push is then dropped rather than crashing the screen.
                    InAppNotificationDialog.withData((Address) intent.getSerializableExtra("push_intent_data")).show(fragmentManager, "fragment_in_app_media");
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onFriendsJoinedInviteMore() {
        startActivity(new Intent(this, InviteAndEarnActivity.class));
    }

    @Override
    public void onInviteMore() {
        startActivity(new Intent(this, InviteAndEarnActivity.class));
    }

    @Override
    public void onTopUp() {
        startActivity(new Intent(this, TopupOptionsActivity.class));
    }

    @Override
    public void onPasswordSubmitted(String password, Boolean fromForgotPassword) {
        if (homeFragment != null) {
            homeFragment.submitPassword(password);
        }
    }

    @Override
    public void onSessionExpired() {

    }

    @Override
    public void onPasswordEntered(AccountSettings selectedPaymentMethod, String promoCode, String password) {
        // Passes the payment method and promo code with the flag false.
        homeFragment.requestPassword(selectedPaymentMethod, promoCode, false);
    }

    /**
     * The reload fragment must be attached under PREPAID_RELOAD_TAG; findFragmentByTag returns
     * null otherwise and the call throws.
     */
    @Override
    public void onAmountEntered(String amount) {
        ((PrepaidReloadFragment) getSupportFragmentManager().findFragmentByTag(HomeFragment.PREPAID_RELOAD_TAG)).submitReload(amount);
    }

    /**
     * The picked reload is paid with a new card, as a reload of the number's operator (Dialog has its own type).
     */
    @Override
    public void onProceed(CatalogItem item, int position, boolean isEdit) {
        boolean dialog = ValidationUtils.getOperatorName(item.getName()).equals("Dialog");
        // item.getCode() is sent as both amounts and getCount() as productId, e.g. a count of 12
        // becomes "12"; promoCode is empty when the item has no option.
        startActivity(new Intent(this, PayByCardActivity.class).putExtra("AMOUNT", item.getCode())
                .putExtra("amountWithoutConvenienceFees", item.getCode()).putExtra("productId", item.getCount() + "")
                .putExtra("accountOrMobileNumber", item.getName()).putExtra("cardId", "").putExtra("userEnteredPassword", "")
                .putExtra("promoCode", item.getOption() != null ? item.getOption().getPromoCode() : "")
                .putExtra("paymentType", (dialog ? PaymasterConstants.PAYMENT_TYPE_DIALOG : PaymasterConstants.PAYMENT_TYPE_RELOAD) + "")
                .putExtra("productType", "4").putExtra(PaymasterConstants.IS_FROM, TAG));
    }

    @Override
    public void onReloadCancelled() {
    }


    @Override
    public void onOk() {
        // Closing either friends dialog clears the home loading state.
        homeFragment.setLoading(false);
    }

    @Override
    public void onFriendsJoinedOk() {
        homeFragment.setLoading(false);
    }


    @Override
    public void onCancel() {
        if (homeFragment != null) {
            // Dismisses through the fragment only when it exists.
            homeFragment.dismissDialog();
        }
    }

    @Override
    public void onSheetClosed() {

    }

    @Override
    public void onGallerySelected() {

    }

    @Override
    public void onCameraSelected() {

    }

    @Override
    public void onCancel(Boolean fromForgotPassword) {

    }

    @Override
    protected void onDestroy() {
        // Unregisters both listeners before super so no broadcast or event reaches a destroyed
        // screen.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Runs on the main thread for every NamedJson event posted while this screen is registered, so
     * dismissProgress is safe to call from here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPushTokenUpdateWebJobCompletedEvent(NamedJson namedJson) {
        // The progress is dismissed whatever the outcome.
        if (namedJson.getName().equals(PaymasterConstants.SUCCESS)) {
            String pushTokenID = namedJson.getName();
        }
        dismissProgress();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Calls super first so fragments started for a result still get their own callback.
        super.onActivityResult(requestCode, resultCode, data);
        // When Gateway.handle3DSecureResult returns true, the result counts as consumed and nothing below runs, not
        // even the home fragment's onResultReceived.
        if (Gateway.handle3DSecureResult(requestCode, resultCode, data, this)) {
            return;
        }

        if (homeFragment != null) {
            // Every non-3-D Secure result is reported to the home fragment, before any request
            // code is checked.
            homeFragment.onResultReceived();
        }

        // For request 2, RESULT_OK, RESULT_CANCELED and RESULT_CLOSED fall through to clear
        // loading; for example RESULT_OPEN_SETTINGS opens settings and returns without clearing
        // it.
        if (requestCode == 2) {
            if (resultCode != RESULT_OK && resultCode != RESULT_CANCELED && resultCode != Constants.RESULT_CLOSED) {
                // Only this result code leads to the system settings; any other ends here
                if (resultCode == Constants.RESULT_OPEN_SETTINGS) {
                    Intent launchSetting = new Intent(Settings.ACTION_SETTINGS);
                    // The settings screen returns under request 19, which the next branch ends
                    // early.
                    startActivityForResult(launchSetting, 19);
                }
                return;
            }
        } else if (requestCode == 3 || requestCode == 19
                || requestCode != 65 && (requestCode != 651 || resultCode != RESULT_OK)
                && requestCode == Constants.INT_CONST_LOCATION && resultCode == 8) {
            // As && binds tighter than ||, this returns for request 3, for 19, or for
            // INT_CONST_LOCATION with result 8 when that constant is not 65.
            return;
        }

        // Any result not ended above clears loading, for example request 2 with RESULT_OK or
        // request 65.
        homeFragment.setLoading(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each flag is reset and committed before its screen starts, so it opens once per setting;
        // if both flags are set, both screens are started in this order.
        if (prefs.getBoolean(Constants.OPEN_LOANS_LIST, false)) {
            prefsEditor.putBoolean(Constants.OPEN_LOANS_LIST, false);
            prefsEditor.commit();
            Intent loanList = new Intent(this, AllLoansActivity.class);
            startActivity(loanList);
        }

        if (prefs.getBoolean(PaymasterConstants.OPEN_MONEY_TRANSFER_LIST, false)) {
            prefsEditor.putBoolean(PaymasterConstants.OPEN_MONEY_TRANSFER_LIST, false);
            prefsEditor.commit();
            Intent transferList = new Intent(this, AllMoneyTransfersActivity.class);
            startActivity(transferList);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // onStart runs again after every stop, and the event bus throws when an object
            // registers twice; the catch absorbs that.
            EventBus.getDefault().register(this);
        } catch (Throwable tx) { }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
    }

    @Override
    public void on3DSecureComplete(GatewayMap response) {
        // Only a non-null response that has a "3DSecureId" key is read.
        if (response != null && response.containsKey("3DSecureId")) {
            response.get("3DSecureId");
        }
    }
}
