/*
 * Lists the user's saved favourite numbers page by page and lets each one be removed after a
 * confirmation dialog. onCreate wires up the layout, drawer and adapter, then setupList requests
 * page 0, and a scroll listener asks for the next page whenever the list reaches its bottom. Fetch
 * and remove requests run as background jobs, and their results come back as EventBus events. The
 * two @Subscribe methods handle those events and update the adapter, the paging flags and the
 * empty view. The activity receives those events only between onStart and onStop, while it is
 * registered.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.adapter.FavouriteNumberAdapter;
import com.zenvinix.mobile.podibusiness.api.RemoveFavouriteJob;
import com.zenvinix.mobile.podibusiness.api.RetrieveSavedNumbersJob;
import com.zenvinix.mobile.podibusiness.listener.CardItemListener;
import com.zenvinix.mobile.podibusiness.data.NamedArrayItem;
import com.zenvinix.mobile.podibusiness.data.ValueHolder;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.dialogs.TabbedHistoryFragment;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.interfaces.PrimaryActionListener;
import com.zenvinix.mobile.podibusiness.model.OnItemClickEvent;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class ManageFavaouritesActivity extends BaseActivity implements DrawerMenuFragment.DrawerMenuListener, BaseActivity.DrawerListener {
    public static final String TAG = TabbedHistoryFragment.class.getSimpleName();
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private DrawerMenuFragment drawerMenuFragment;
    private PlaceHolderView placeHolderView;
    private TextView emptyMsgView;
    private LinearLayout emptyLayout;
    private RecyclerView recyclerView;
    private DrawerLayout drawerLayout;
    /**
     * isLoading blocks a second page request while one is pending; the scroll listener sets it and
     * every retrieve result clears it.
     */
    private boolean isLoading;
    /**
     * isLastPage stops further paging once a response brings fewer than 10 numbers, and page holds
     * the zero-based index of the last requested page.
     */
    private boolean isLastPage;
    private int page;
    private FavouriteNumberAdapter adapter;
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog alertDialog;
    @Override
    public void onBackClicked() {
        finish();
    }

    /**
     * Swaps fragment into the container resourceId. Both branches push the transaction onto the
     * back stack; the flag only decides whether tag names the entry. Any exception from the
     * transaction, such as committing after state is saved, is printed and otherwise ignored.
     */
    private void replaceFragment(Fragment fragment, int resourceId, boolean addToBackStack, String tag) {
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(resourceId, fragment);
            if (addToBackStack)
                fragmentTransaction.addToBackStack(tag);
            else fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues removal of the favourite with this id; the result arrives as a ValueHolder event in
     * onRemoveFavouriteReloadWebJobCompletedEvent, which dismisses the progress shown here.
     * Offline, nothing is queued and a snackbar says so.
     */
    private void deleteFavourite(int id) {
        if (isNetworkConnected()) {
            showProgress();
            requestManager.addJobInBackground(new RemoveFavouriteJob(id));
        } else
            showSnackbar(emptyLayout, getString(R.string.no_internet_connetion));
    }

    @Override
    public void closeDrawer(boolean animate) {

    }

    /**
     * Queues a background job for one page of saved numbers, and
     * onRetrieveSavedPrepaidNumbersWebJobCompletedEvent handles the response. Offline, nothing is
     * queued and no message is shown; showProgress only controls the spinner.
     */
    private void fetchSavedPrepaidNumbers(int page, boolean showProgress) {
        if (isNetworkConnected()) {
            if (showProgress)
                showProgress();
            requestManager.addJobInBackground(new RetrieveSavedNumbersJob(page));
        }
    }

    @Override
    public void onMenuClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    private void setupList() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollVertically(1) turns false once the list cannot move further down, that
                // is, once the last row is on screen.
                if (!recyclerView.canScrollVertically(1)) {
                    if (!isLastPage && !isLoading && isNetworkConnected()) {
                        // Set before the request so that further scroll callbacks during the round
                        // trip don't queue the same page again. The pre-increment means the first
                        // paging call asks for page 1 after the initial page 0.
                        isLoading = true;
                        fetchSavedPrepaidNumbers(++page, false);
                    }
                }
            }
        });
        // Resets the paging state and hides the empty view before the first request, which asks
        // for page 0 without a spinner.
        isLastPage = false;
        page = 0;
        emptyLayout.setVisibility(View.GONE);
        fetchSavedPrepaidNumbers(page,false);
    }

    /*show confirmation dialog*/
    protected void showConfirmDialog(Context context,String title,String content,String btnBuy,final PrimaryActionListener listener) {
        // Each call builds a new builder and dialog and stores them in the fields.
        // setCancelable(false) means back or an outside tap cannot close the dialog, so one of the
        // two buttons must be chosen.
        dialogBuilder = new AlertDialog.Builder(context);

        if (title != null) dialogBuilder.setTitle(title);

        dialogBuilder.setMessage(content);
        dialogBuilder.setCancelable(false);

        // The button labelled btnBuy calls onSecondary, which in onItemClick performs the
        // removal. The cancel button calls onPrimary.
        dialogBuilder.setPositiveButton(btnBuy, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onSecondary();
                dialog.cancel();
            }
        });

        //Action for left button.
        dialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                listener.onPrimary();
            }
        });

        alertDialog = dialogBuilder.create();
        alertDialog.show();

    }

    @Override
    public void onBackPressed() {
        // Closes the screen at once instead of first popping the back-stack entry that
        // replaceFragment adds for the drawer fragment.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_favourites);
        prefs.getInt("SELECTED_LANGUAGE", 15);

        emptyMsgView = findViewById(R.id.emptyMsgTv);
        emptyLayout = findViewById(R.id.emptyLl);
        recyclerView = findViewById(R.id.earningsRv);
        placeHolderView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        drawerMenuFragment = DrawerMenuFragment.newInstance(false, false);
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupDrawer(placeHolderView, drawerLayout);

        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        adapter = new FavouriteNumberAdapter(ManageFavaouritesActivity.this);

        page = 0;
        recyclerView.setAdapter(adapter);
        setupList();

        // Tapping a row opens the removal confirmation; long presses do nothing.
        adapter.setListener(new CardItemListener() {
            @Override
            public void onItemLongClick(OnItemClickEvent event) {

            }

            @Override
            public void onItemClick(final OnItemClickEvent onItemClickEvent) {
                showConfirmDialog(ManageFavaouritesActivity.this,getString(R.string.confirm),getString(R.string.are_you_sure_delete),getString(R.string.remove), new PrimaryActionListener() {
                    @Override
                    public void onPrimary() {
                        // Cancel leaves the data unchanged and only redraws the list.
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onSecondary() {
                        try {
                            // The adapter item is expected to be a JSONObject holding an integer
                            // "id"; a wrong type or a missing key throws and ends up in the catch
                            // below.
                            JSONObject jsonObject = (JSONObject) onItemClickEvent.getItem();
                            deleteFavourite(jsonObject.getInt("id"));
                        } catch (Exception e) {
                            // items without a usable id are ignored
                        }
                    }
                });
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Subscribe
    public void onRemoveFavouriteReloadWebJobCompletedEvent(ValueHolder event) {
        // Runs for any ValueHolder posted on the bus while the activity is registered. On success
        // the list is emptied and reloaded from page 0 with the spinner, so the removed number
        // disappears. Any other value keeps the current list and shows a generic error.
        dismissProgress();
        if (event.getValue().equalsIgnoreCase(PaymasterConstants.SUCCESS))
        {
            adapter.clearNumbers();
            page = 0;
            fetchSavedPrepaidNumbers(page,true);
        }else
            showSnackbar(emptyLayout,getString(R.string.default_error_message));
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRetrieveSavedPrepaidNumbersWebJobCompletedEvent(NamedArrayItem event) {
        dismissProgress();
        // A batch of exactly 10 counts as a full page, so more may follow, while a shorter batch
        // marks the last page. Example: 10 rows sets isLastPage false and the next bottom scroll
        // requests page+1; 4 rows are appended and paging stops; 0 rows only stops paging.
        if (event.getName().equalsIgnoreCase(PaymasterConstants.SUCCESS) && event.getArray() != null) {
            if (event.getArray().length() == 10) {
                isLastPage = false;
                adapter.addNumbers(event.getArray());
                adapter.notifyDataSetChanged();
            }
            else {
                if (event.getArray().length() > 0) {
                    isLastPage = true;
                    adapter.addNumbers(event.getArray());
                    adapter.notifyDataSetChanged();
                }
                else
                    isLastPage = true;
            }

            if (adapter.getItemCount() > 0)
                emptyLayout.setVisibility(View.GONE);
            else
                emptyLayout.setVisibility(View.VISIBLE);
            // This second check decides the final visibility: the empty view shows only when this
            // batch is empty and the adapter holds nothing. For example, an empty page 2 after 10
            // loaded rows leaves it hidden.
            if (event.getArray().length() == 0 && adapter.getItemCount() == 0) {
                emptyLayout.setVisibility(View.VISIBLE);
            } else
                emptyLayout.setVisibility(View.GONE);
        } else
            emptyLayout.setVisibility(View.VISIBLE);
        // Cleared on every outcome, failure included, so the next bottom scroll can request again.
        isLoading = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        try{
            // EventBus throws if this object is already registered; the catch swallows that and
            // any other registration error.
            EventBus.getDefault().register(this);
        }catch (Throwable e){}

    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with the registration in onStart, so results posted while the screen is stopped
        // are not delivered here.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onNotificationReceived() {
        int totalNotification = 0;
        // The stored notifications are one string separated by "\n \n", and the count is the
        // number of pieces. For example, "a\n \nb" gives 2, and the count stays 0 when nothing is
        // stored.
        String notifications = prefs.getString("in_app_notifications", "");
        if (notifications.length() > 0) {
            String value = notifications;
            String[] messages = value.split("\n \n");
            totalNotification = messages.length;
        }
        if (placeHolderView != null) {
            // The drawer entry is removed and re-added at the same position so that its badge
            // shows the new count.
            placeHolderView.removeView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION);
            placeHolderView.addView(PaymasterConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, totalNotification));
        }
    }
}
