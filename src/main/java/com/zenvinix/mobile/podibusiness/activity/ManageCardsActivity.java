/*
 * Shows the user's saved payment cards in a list and lets them delete a card, mark one as default,
 * or open PayActivity to add one. Each network action checks connectivity, shows progress and
 * queues a background job on requestManager. Results come back as EventBus events handled on the
 * main thread by the three @Subscribe methods, and a successful delete or default change reloads
 * the list through loadPaymentCards. The profile handler rebuilds the adapter and caches card and
 * account flags in shared preferences, and the card click handler reads those flags back to decide
 * whether a card may be removed.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import inapp.notification.banner.NotificationHelper;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.adapter.PaymentMethodAdapter;
import com.zenvinix.mobile.podibusiness.api.CardDefaultStatusRequest;
import com.zenvinix.mobile.podibusiness.api.DeleteCardTask;
import com.zenvinix.mobile.podibusiness.api.ProfileFetcher;
import com.zenvinix.mobile.podibusiness.interfaces.PrimaryActionListener;
import com.zenvinix.mobile.podibusiness.data.JsonNamedRef;
import com.zenvinix.mobile.podibusiness.data.TagName;
import com.zenvinix.mobile.podibusiness.data.ValueHolderAlt;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.listener.CardItemListener;
import com.zenvinix.mobile.podibusiness.model.AccountSettings;
import com.zenvinix.mobile.podibusiness.model.Address;
import com.zenvinix.mobile.podibusiness.model.OnItemClickEvent;
import com.zenvinix.mobile.podibusiness.model.ValueHolder;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the drawer menu listener, so the fragment's back and menu buttons land in
 * onBackClicked and onMenuClicked.
 */
public class ManageCardsActivity extends BaseActivity implements DrawerMenuFragment.DrawerMenuListener {
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerFragment;
    private RecyclerView paymentMethodList;
    /**
     * Created in onCreate. It receives the parsed card list on every successful profile load and
     * reports row clicks through the CardItemListener set there.
     */
    private PaymentMethodAdapter cardAdapter;
    /**
     * Both dialog fields are replaced on each showConfirmDialog call, so they only ever refer to
     * the most recent confirmation.
     */
    private AlertDialog alertDialog;
    private AlertDialog.Builder alertBuilder;

    /**
     * cardId is the numeric id parsed from the card's title. Progress stays visible until
     * onDeletePaymentCardWebjobCompletedEvent dismisses it. Offline, only a snackbar appears and
     * no progress is shown.
     */
    private void deletePaymentCard(Long cardId) {
        if (isNetworkConnected()) {
            showProgress();
            requestManager.addJobInBackground(new DeleteCardTask(cardId));
        } else {
            showSnackbar(paymentMethodList, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Any exception from the transaction is printed and swallowed, so a failed swap leaves the
     * container unchanged without crashing.
     */
    private void replaceFragment(Fragment fragment, int layout, boolean addToBackStack, String tag) {
        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(layout, fragment);
            // The transaction goes on the back stack in both branches; the flag only decides
            // whether that entry is named by tag or left unnamed.
            if (addToBackStack) {
                ft.addToBackStack(tag);
            } else {
                ft.addToBackStack(null);
            }
            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the full profile, which carries the card array, rather than a card-only list. The
     * reply is handled in onRetrieveProfileDataWebJobCompletedEvent, which also dismisses the
     * progress shown here.
     */
    private void loadPaymentCards() {
        if (isNetworkConnected()) {
            showProgress();
            requestManager.addJobInBackground(new ProfileFetcher());
        } else {
            // dismissProgress is called here, unlike the delete and default paths, because this
            // method is also reached from result and event handlers while a spinner may still be
            // showing.
            dismissProgress();
            showSnackbar(paymentMethodList, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Offline, nothing is queued and the current default is left as displayed. Online,
     * onUpdateIsDefaultWebjobCompletedEvent closes the progress and reloads on success.
     */
    private void setDefaultCard(Long cardId) {
        if (isNetworkConnected()) {
            showProgress();
            requestManager.addJobInBackground(new CardDefaultStatusRequest(cardId));
        } else {
            showSnackbar(paymentMethodList, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside or pressing back, so the user must pick
     * one of the two buttons. A null header leaves the dialog without a title.
     */
    protected void showConfirmDialog(Context mContext, String header, String message, String positiveBtn, final PrimaryActionListener listener) {
        alertBuilder = new AlertDialog.Builder(
                mContext);

        if (header != null) {
            alertBuilder.setTitle(header);
        }
        alertBuilder.setMessage(message);
        alertBuilder.setCancelable(false);
        // The positive button, which carries the caller's action label such as "yes" or "set as
        // default", invokes onSecondary. Callers below therefore put the real action, delete or
        // set default, in onSecondary.
        alertBuilder.setPositiveButton(positiveBtn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                listener.onSecondary();
                dialog.cancel();
            }
        });
        // The "no" button invokes onPrimary, which the callers use only to refresh the adapter so
        // the row returns to its unchanged state.
        alertBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                listener.onPrimary();
            }
        });

        alertDialog = alertBuilder.create();
        alertDialog.show();
    }

    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onMenuClicked() {
        // Opens the drawer from the right edge, so the drawer layout must place its menu on that
        // side.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        loadPaymentCards();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_cards);

        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        paymentMethodList = findViewById(R.id.myPaymentMethodRv);

        // Adding is allowed unless ADD_CARD_ENABLED is stored as false; a missing key counts as
        // enabled.
        findViewById(R.id.add_card_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prefs.getBoolean(PaymasterConstants.ADD_CARD_ENABLED, true)) {

                    Intent intent = new Intent(ManageCardsActivity.this, PayActivity.class);
                    intent.putExtra(PaymasterConstants.IS_FROM, PaymasterConstants.PROFILE_FRAGMENT);
                    // Started for result so that onActivityResult refreshes the list once
                    // PayActivity returns.
                    startActivityForResult(intent, 66);
                    try {
                        JSONObject event = new JSONObject();
                        event.put("screen", "ManageCards");
                    } catch (Exception ignored) {
                    }
                } else {
                    showErrorDialog(ManageCardsActivity.this, "",
                            getResources().getString(R.string.card_adding_disabled), getResources().getString(R.string.ok), "", null, false);
                    try {
                        JSONObject event = new JSONObject();
                        event.put("screen", "ManageCards");
                    } catch (Exception ignored) {

                    }
                }
            }
        });
        // Builds the drawer menu and places it in container_view. setupDrawer then wires the
        // placeholder drawer list into the layout.
        drawerFragment = DrawerMenuFragment.newInstance(false, false);
        replaceFragment(drawerFragment, R.id.container_view, false, "drawer_menu_fragment");

        setupDrawer(drawerView, drawerLayout);

        // A one-column vertical grid, which lays out like a plain vertical list.
        paymentMethodList.setLayoutManager(new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false));

        cardAdapter = new PaymentMethodAdapter(this);
        paymentMethodList.setAdapter(cardAdapter);

        cardAdapter.setListener(new CardItemListener() {
            @Override
            public void onItemLongClick(OnItemClickEvent item) {

            }

            @Override
            public void onItemClick(OnItemClickEvent item) {
                try {
                    JSONObject event = new JSONObject();
                    event.put("screen", "ManageCards");
                } catch (Exception ignored) {

                }
                String header;
                String message;
                String positive;
                // Clicks are told apart by the id of the view tapped inside the row: the card text
                // asks for deletion and isDefaultLl asks for a default change. Any other view id
                // does nothing.
                if (item.getViewId() == R.id.paymentCardTv) {
                    final AccountSettings card = (AccountSettings) item.getItem();
                    boolean error = false;
                    // The card is treated as tied to credit when the cached ongoing-credit details
                    // are neither empty nor the literal text "null". The profile handler writes
                    // this value, or clears it when the server omits it.
                    if (prefs.getString(PaymasterConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS, "") != null && !prefs.getString(PaymasterConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS, "").equalsIgnoreCase("") && !prefs.getString(PaymasterConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS, "").equalsIgnoreCase("null")) {
                        error = true;
                    }
                    // Removal is checked when credit is ongoing or LOAN_ACTIVE is true, and
                    // LOAN_ACTIVE defaults to true when never stored. For example, LOAN_ACTIVE
                    // true with card type 0 is blocked with the loan message. LOAN_ACTIVE false,
                    // no credit details and card type 0 skips the check and goes on to the
                    // confirmation.
                    if (error || prefs.getBoolean(PaymasterConstants.LOAN_ACTIVE, true)) {
                        // getCount holds the server's cardType as set in the profile handler. Type
                        // 0 and LOAN_CARD_TYPE are the kinds this rule protects.
                        if (card.getCount() == PaymasterConstants.LOAN_CARD_TYPE || card.getCount() == 0) {
                            // The credit message takes priority, so a blocked card shows it even
                            // when a loan is also active.
                            if(error){
                                showErrorDialog(ManageCardsActivity.this, "",
                                        getString(R.string.cannot_remove_card_because_of_credit), getString(R.string.ok), "", null, false);
                            }else{
                                showErrorDialog(ManageCardsActivity.this, "",
                                        getString(R.string.cannot_remove_card_because_of_loan), getString(R.string.ok), "", null, false);
                            }
                            return;
                        }
                    }
                    header = getString(R.string.confirm);
                    message = getString(R.string.are_you_sure_delete);
                    positive = getString(R.string.yes);

                    showConfirmDialog(ManageCardsActivity.this, header, message, positive, new PrimaryActionListener() {
                        @Override
                        public void onPrimary() {
                            cardAdapter.refresh();
                            try {
                                JSONObject event = new JSONObject();
                                event.put("screen", "ManageCards");
                            } catch (Exception ignored) {

                            }
                        }

                        @Override
                        public void onSecondary() {
                            // The title holds the id decoded in the profile handler, so
                            // Long.valueOf turns it back into the id the delete job expects.
                            deletePaymentCard(Long.valueOf(card.getTitle()));
                            try {
                                JSONObject event = new JSONObject();
                                event.put("screen", "ManageCards");
                            } catch (Exception ignored) {

                            }
                        }
                    });
                } else {
                    if (item.getViewId() == R.id.isDefaultLl) {

                        final AccountSettings card = (AccountSettings) item.getItem();
                        // isEnabled marks the card that is already default, so tapping it returns
                        // without any dialog.
                        if (card.isEnabled()) {
                            return;
                        }

                        try {
                            JSONObject event = new JSONObject();
                            event.put("screen", "ManageCards");
                        } catch (Exception ignored) {

                        }

                        header = getString(R.string.confirm);
                        message = getString(R.string.switch_card_as_default);
                        positive = getString(R.string.set_as_default_uppercase);

                        showConfirmDialog(ManageCardsActivity.this, header, message, positive, new PrimaryActionListener() {
                            @Override
                            public void onPrimary() {
                                cardAdapter.refresh();
                                try {
                                    JSONObject event = new JSONObject();
                                    event.put("screen", "ManageCards");
                                } catch (Exception ignored) {

                                }
                            }

                            @Override
                            public void onSecondary() {
                                setDefaultCard(Long.valueOf(card.getTitle()));
                                try {
                                    JSONObject event = new JSONObject();
                                    event.put("screen", "ManageCards");
                                } catch (Exception ignored) {

                                }
                            }
                        });
                    }
                }
            }
        });

        // The first load starts here; later loads come from onActivityResult and the success
        // events.
        loadPaymentCards();
        // The receiver is registered in onCreate and unregistered in onDestroy, so push banners
        // are shown even while the activity is stopped and EventBus delivery is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(cardReceiver, new IntentFilter(PaymasterConstants.NOTIFICATED_RECIEVED));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeletePaymentCardWebjobCompletedEvent(ValueHolderAlt holder) {
        dismissProgress();
        // The null check runs first, so a missing value is treated as failure rather than
        // throwing.
        if (holder.getValue() != null && holder.getValue().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            loadPaymentCards();
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cardReceiver);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRetrieveProfileDataWebJobCompletedEvent(JsonNamedRef ref) {
        if (ref.getName() != null && ref.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            // A success reply without a body is reported as an error. Progress is not dismissed on
            // this path.
            if (ref.getJson() == null) {
                showSnackbar(paymentMethodList, getString(R.string.default_error_message));
                return;
            }
            try {
                JSONArray activeCards = ref.getJson().getJSONArray("cardTokenPojo");
                List<AccountSettings> cards = new ArrayList<AccountSettings>();

                // Holds the same objects as cards; this copy is serialized into USER_CARD_DETAILS.
                List<AccountSettings> cardsForJson = new ArrayList<AccountSettings>();

                for (int i = 0; i < activeCards.length(); i++) {
                    JSONObject cardObj = activeCards.getJSONObject(i);
                    // Ids arrive encoded and are decoded before being stored as the title. The
                    // click handlers later parse that title as a long.
                    String id = ValidationUtils.decodeId(cardObj.getString("id"));
                    String cardNo = cardObj.getString("cardNumber");
                    int defaultStatus = cardObj.getInt("defaultStatus");
                    int cardType = cardObj.getInt("cardType");

                    AccountSettings cb = new AccountSettings();
                    cb.setTitle(id);
                    cb.setSubtitle(cardNo);
                    // Count carries the card type, which the delete check compares against
                    // LOAN_CARD_TYPE and 0.
                    cb.setCount(cardType);

                    if (cardObj.has("version")) {
                        cb.setCode(cardObj.getString("version"));
                    }

                    if (cardObj.has("paymentSource")) {
                        cb.setHint(cardObj.getString("paymentSource"));
                    }

                    // Only a defaultStatus of exactly 1 marks the default card. Any other number,
                    // such as 0 or 2, leaves the card non-default.
                    if (defaultStatus == 1) {
                        cb.setEnabled(true);
                    } else {
                        cb.setEnabled(false);
                    }
                    cards.add(cb);
                    cardsForJson.add(cb);
                }

                prefsEditor = prefs.edit();
                // LOAN_ACTIVE falls back to true when the key is absent or JSON null, matching the
                // true default read in the delete check.
                if (ref.getJson().has(PaymasterConstants.LOAN_ACTIVE) && !ref.getJson().isNull(PaymasterConstants.LOAN_ACTIVE)) {
                    prefsEditor.putBoolean(PaymasterConstants.LOAN_ACTIVE, ref.getJson().getBoolean(PaymasterConstants.LOAN_ACTIVE));
                } else {
                    prefsEditor.putBoolean(PaymasterConstants.LOAN_ACTIVE, true);
                }
                String email = "";
                if (ref.getJson().has("email") && ref.getJson().getString("email") != null) {
                    email = ref.getJson().getString("email");
                }
                // These three keys are required. If any is missing, getBoolean or getInt throws
                // JSONException and control jumps to the catch, so the staged edits are not
                // committed and the adapter keeps its old rows.
                Boolean emailVerified = ref.getJson().getBoolean("emailVerifed");
                Boolean userEnteredPassword = ref.getJson().getBoolean("userEnteredPassword");
                int securityOption = ref.getJson().getInt("securityOption");

                prefsEditor.putString(PaymasterConstants.USER_EMAIL, email);
                prefsEditor.putBoolean(PaymasterConstants.USER_EMAIL_VERIFIED, emailVerified);
                prefsEditor.putBoolean(PaymasterConstants.USER_ENTERED_PASSWORD, userEnteredPassword);
                prefsEditor.putInt(PaymasterConstants.USER_SECURITY_OPTION, securityOption);

                if (ref.getJson().has(PaymasterConstants.SHOW_INAPP_CREDIT_LOAN)) {
                    prefsEditor.putBoolean(PaymasterConstants.SHOW_INAPP_CREDIT_LOAN, ref.getJson().getBoolean(PaymasterConstants.SHOW_INAPP_CREDIT_LOAN));
                } else {
                    prefsEditor.putBoolean(PaymasterConstants.SHOW_INAPP_CREDIT_LOAN, false);
                }

                if (ref.getJson().has(PaymasterConstants.INAPP_CREDIT_LOAN_ACTIVE)) {
                    prefsEditor.putBoolean(PaymasterConstants.INAPP_CREDIT_LOAN_ACTIVE, ref.getJson().getBoolean(PaymasterConstants.INAPP_CREDIT_LOAN_ACTIVE));
                } else {
                    prefsEditor.putBoolean(PaymasterConstants.INAPP_CREDIT_LOAN_ACTIVE, false);
                }

                // When the server omits the details, null is stored, which removes the key. The
                // delete check then reads "" and does not block for credit.
                if (ref.getJson().has(PaymasterConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS)) {
                    prefsEditor.putString(PaymasterConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS, ref.getJson().getString(PaymasterConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS));
                } else {
                    prefsEditor.putString(PaymasterConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS, null);
                }

                if (ref.getJson().has(PaymasterConstants.FIRST_TIME_MONEY_TRANSFER)) {
                    prefsEditor.putBoolean(PaymasterConstants.FIRST_TIME_MONEY_TRANSFER, ref.getJson().getBoolean(PaymasterConstants.FIRST_TIME_MONEY_TRANSFER));
                } else {
                    prefsEditor.putBoolean(PaymasterConstants.FIRST_TIME_MONEY_TRANSFER, false);
                }

                // The old card cache is cleared first and rewritten only when at least one card
                // came back, so an empty list leaves no cached card details.
                prefsEditor.remove(PaymasterConstants.USER_CARD_DETAILS);

                if (cards.size() > 0) {
                    String modelVsJson = new Gson().toJson(cardsForJson);
                    prefsEditor.putString(PaymasterConstants.USER_CARD_DETAILS, modelVsJson);
                    // The list is hidden when empty, so nothing is shown in place of an empty
                    // grid.
                    paymentMethodList.setVisibility(View.VISIBLE);
                } else {
                    paymentMethodList.setVisibility(View.GONE);
                }

                cardAdapter.setItems(cards);
                // Items are replaced and redrawn before the preferences are committed, and
                // progress is dismissed only after both.
                cardAdapter.refresh();
                prefsEditor.commit();
                dismissProgress();
            } catch (JSONException e) {
                e.printStackTrace();
                dismissProgress();
                showSnackbar(paymentMethodList, getString(R.string.default_error_message));
            }
        } else {
            if (ref.getName() != null && ref.getName().equalsIgnoreCase(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                dismissProgress();
                openMaintenance();
            } else {
                dismissProgress();
                showSnackbar(paymentMethodList, getString(R.string.default_error_message));
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Any failure during registration is swallowed so the screen still opens.
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Balances the registration in onStart. This call is not wrapped, unlike the registration.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateIsDefaultWebjobCompletedEvent(TagName tagName) {
        dismissProgress();
        if (tagName.getName() != null && tagName.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
            loadPaymentCards();
        }
    }

    @Override
    public void onNotificationReceived() {
        // Stored notifications are one string whose entries are separated by a newline, space,
        // newline sequence. For example, "a\n \nb" splits into two entries and gives a count of 2,
        // and an empty string gives 0.
        String notListJson = prefs.getString("in_app_notifications", "");
        String notifications[];
        int count = 0;
        if (notListJson.length() > 0) {
            notifications = notListJson.split("\n \n");
            count = notifications.length;
        }

        // The drawer item at DRAWER_NOTIFICATION_POSITION is removed and added again with the new
        // count, because the item is built with its count and cannot be updated in place.
        if (drawerView != null) {
            drawerView.removeView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, count));
        }
    }

    /**
     * Handles local push broadcasts by showing a blue in-app banner over the card list. The text
     * comes from a ValueHolder's value or an Address's street, and other payload types are
     * ignored.
     */
    private BroadcastReceiver cardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int type = intent.getIntExtra(PaymasterConstants.PUSH_TYPE, 0);

            // Both the extras bundle and the push_intent_data entry must be present. Without them
            // the broadcast is dropped silently.
            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {
                if (intent.getSerializableExtra("push_intent_data") instanceof ValueHolder) {
                    ValueHolder valueHolder = (ValueHolder) intent.getSerializableExtra("push_intent_data");

                    NotificationHelper.getInstance();
                    NotificationHelper.showNotification(paymentMethodList, ManageCardsActivity.this,
                            NotificationHelper.DEFAULT_TYPE, valueHolder.getValue(),
                            NotificationHelper.DEFAULT_DURATION);
                    // The banner color is set after showNotification has built the shared view and
                    // before show displays it.
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.color_blue));
                    NotificationHelper.getInstance().show();

                } else if (intent.getSerializableExtra("push_intent_data") instanceof Address) {
                    Address address = (Address) intent.getSerializableExtra("push_intent_data");

                    NotificationHelper.getInstance();
                    NotificationHelper.showNotification(paymentMethodList, ManageCardsActivity.this,
                            NotificationHelper.DEFAULT_TYPE, address.getStreet(),
                            NotificationHelper.DEFAULT_DURATION);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.color_blue));
                    NotificationHelper.getInstance().show();

                }
            }

        }
    };
}
