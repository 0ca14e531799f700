/*
 * Keeps a bill payment screen in step with background results and account-blocking pushes.
 * onCreate registers a local broadcast receiver for received notifications and onDestroy removes
 * it, so the receiver lives exactly as long as the activity. A push of type 10 carrying action 3
 * replaces this screen with UserBlockedActivity. publishEvent queues a saved-numbers job on the
 * inherited requestManager. Results come back as bus events handled on the main thread and are
 * passed to billView, which subclasses assign.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.api.GetSavedNumbersJob;
import com.zenvinix.mobile.podibusiness.data.JsonNamedRef;
import com.zenvinix.mobile.podibusiness.data.NamedStepList;
import com.zenvinix.mobile.podibusiness.data.TextSourceStub;
import com.zenvinix.mobile.podibusiness.model.ListItem;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Base class for bill payment activities.
 * Passes the results of the quick payment and profile web jobs to its {@link BillPaymentView}.
 * @see BaseActivity
 */
public class BillPaymentActivity extends BaseActivity {
    public static final String TAG = BillPaymentActivity.class.getSimpleName();

    /**
     * Null until a subclass assigns it; every handler checks it first, so results that arrive
     * before then are dropped without error.
     */
    protected BillPaymentView billView;

    /**
     * Interface for handling the results of the web jobs
     */
    public interface BillPaymentView {

        /**
         * Update views if saved numbers have been returned
         * @param items list of {@code ListItem} containing information on saved items
         */
        void showQuickPayments(List<ListItem> items);

        /**
         * Update views if saved numbers could not be retrieved
         */
        void showNoQuickPayments();

        /**
         * Update views if user profile has successfully been found
         */
        void showProfile();

        /**
         * Update views if error in communication/data
         * @param message error message
         */
        void showError(String message);
    }

    private BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getIntExtra falls back to 0 when the extra is missing, so a broadcast without a push
            // type never matches 10 and is ignored.
            if (intent.getIntExtra(PaymasterConstants.PUSH_TYPE, 0) == 10) {
                handleBlockedAction(intent);
            }
        }
    };

    private void handleBlockedAction(Intent intent) {
        // Stays 0 when the intent has no "action" extra, so only an explicit action of 3 triggers
        // the redirect below.
        int action = 0;
        if (intent.hasExtra("action")) {
            action = intent.getIntExtra("action", 0);
        }
        if (action == 3) {
            Intent blockedIntent = new Intent(this, UserBlockedActivity.class);
            startActivity(blockedIntent);
            // Finishing after starting the blocked screen removes this activity from the back
            // stack, so Back cannot return to it.
            finish();
        }
    }

    public void publishEvent(String TYPE) {
        GetSavedNumbersJob getSavedNumbersJob = new GetSavedNumbersJob(TYPE);
        requestManager.addJobInBackground(getSavedNumbersJob);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_bill_payment);
        // Must stay paired with the unregister call in onDestroy. Without it the receiver would
        // still hold this activity after it is destroyed.
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new IntentFilter(PaymasterConstants.NOTIFICATED_RECIEVED));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRetrieveQuickPaymentsWebJobCompletedEvent(NamedStepList stepList) {
        // The null check comes first because equalsIgnoreCase is called on the name. Any other
        // result, including a null name, takes the no-quick-payments branch.
        if (stepList.getName() != null && stepList.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            if (billView != null)
                billView.showQuickPayments(stepList.getItems());
        } else {
            if (billView != null)
                billView.showNoQuickPayments();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRetrieveProfileDataWebJobCompletedEvent(JsonNamedRef jsonNamedRef) {
        // Three outcomes: success with JSON shows the profile, TEMPORARILY_UNAVAILABLE passes that
        // constant on as the message, and anything else, including a null name, reports ERROR. A
        // success whose JSON is null calls no view method at all.
        if (jsonNamedRef.getName() != null && jsonNamedRef.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            if (jsonNamedRef.getJson() != null) {
                if (billView != null)
                    billView.showProfile();
            }
        } else if (jsonNamedRef.getName() != null && jsonNamedRef.getName().equalsIgnoreCase(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
            if (billView != null)
                billView.showError(PaymasterConstants.TEMPORARILY_UNAVAILABLE);
        } else {
            if (billView != null)
                billView.showError(PaymasterConstants.ERROR);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemoveQuickPaymentWebJobCompletedEvent(TextSourceStub sourceStub) {
        sourceStub.getText();
        throw null;
    }
}
