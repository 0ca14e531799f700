/*
 * Shows the details of one money transfer, passed in as the serializable DATA extra, by filling
 * each label once in onCreate, and sets up the shared side drawer. Nothing is reloaded afterwards;
 * the only later update is the drawer's notification count. The system back button is swallowed,
 * so the screen closes only through the drawer menu's back action.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.dialogs.DrawerMenuFragment;
import com.zenvinix.mobile.podibusiness.drawer.DrawerNotificationItem;
import com.zenvinix.mobile.podibusiness.model.MoneyTransfer;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.Locale;

public class MoneyTransferDetailsActivity extends BaseActivity implements DrawerMenuFragment.DrawerMenuListener, BaseActivity.DrawerListener {
    /**
     * Each label shows a localized prefix followed by the transfer's value.
     */
    private CustomFontTextView toText,fromText,dateText,amountText,referenceText,statusText,toNameText,fromNameText;
    private MoneyTransfer transfer;
    private boolean useBasicDrawer = true;

    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerFragment;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_money_transfer_details);
        toText=findViewById(R.id.tvTo);
        fromText=findViewById(R.id.tvFrom);
        amountText=findViewById(R.id.tvAmount);
        statusText=findViewById(R.id.tvStatus);
        dateText=findViewById(R.id.tvTransferDate);
        referenceText=findViewById(R.id.tvReference);
        toNameText=findViewById(R.id.tvToName);
        fromNameText=findViewById(R.id.tvFromName);

        // Labels are filled only when the launch intent carries extras; the DATA extra is cast to
        // MoneyTransfer.
        if(getIntent().getExtras()!=null)
        {
            transfer = (MoneyTransfer) getIntent().getExtras().getSerializable("DATA");
            toText.setText(getResources().getString(R.string.money_transfer_details_to)+" "+transfer.getToAccountNumber());
            fromText.setText(getResources().getString(R.string.money_transfer_details_from)+" "+transfer.getFromAccountNumber());
            // Formatted with Locale.ENGLISH to two decimals, so the separator is a dot on every
            // device; for example, 1500.5 becomes "1500.50" after the currency label.
            amountText.setText(getResources().getString(R.string.money_transfer_amount)+" "+getResources().getString(R.string.lkr)+" "+String.format(Locale.ENGLISH, "%.2f", transfer.getAmount()));
            // Status codes map to text as follows: -1 is failed, 1 is pending and 2 is completed.
            // Any other value shows "-".
            if(transfer.getRecordStatus()==-1)
            {
                statusText.setText(getResources().getString(R.string.status)+" "+getResources().getString(R.string.failed));
            }
            else if(transfer.getRecordStatus()==1)
            {
                statusText.setText(getResources().getString(R.string.status)+" "+getResources().getString(R.string.pending));
            }
            else if(transfer.getRecordStatus()==2)
            {
                statusText.setText(getResources().getString(R.string.status)+" "+getResources().getString(R.string.money_transfer_completed));
            }
            else
            {
                statusText.setText(getResources().getString(R.string.status)+" "+"-");
            }

            // The created date is rendered day first, in the dd/MM/yyyy pattern handed to
            // ValidationUtils.
            dateText.setText(getResources().getString(R.string.transferred_date)+" "+ ValidationUtils.formatDate(transfer.getCreatedDate(),
                    "dd/MM/yyyy"));
            // The reference is shown with a "#" in front of it.
            referenceText.setText(getResources().getString(R.string.reference)+" #"+transfer.getReference());
            toNameText.setText(getResources().getString(R.string.name)+": "+transfer.getToFirstName()+" "+transfer.getToLastName());
            fromNameText.setText(getResources().getString(R.string.name)+": "+transfer.getFromFirstName()+" "+transfer.getFromLastName());

        }
        drawerView = (PlaceHolderView) findViewById(R.id.drawerView);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);

        // With useBasicDrawer at its initial true, the menu is built with newInstance(false,
        // false).
        if (useBasicDrawer) {
            drawerFragment = DrawerMenuFragment.newInstance(false, false);
        } else {
            drawerFragment = DrawerMenuFragment.newInstance(true, true);
        }
        replaceFragment(drawerFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupDrawer(drawerView, drawerLayout);
        // Hides the soft keyboard when the screen opens.
        hideKeyboardFor(MoneyTransferDetailsActivity.this);

    }

    /**
     * Both branches add the transaction to the back stack, named only when shouldBackStack is
     * true. Exceptions are printed and swallowed.
     */
    private void replaceFragment(Fragment fragment, int containerRes, boolean shouldBackStack,
                                 String backStackName) {
        try {
            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(containerRes, fragment);
            if (shouldBackStack) {
                ft.addToBackStack(backStackName);
            } else {
                ft.addToBackStack(null);
            }
            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void closeDrawer(boolean animate) {
    }

    @Override
    public void onMenuClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Any error from registering is ignored.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable ignored) {

        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void onNotificationReceived() {
        // The stored string is split on newline, space, newline, one entry per piece. An empty
        // string counts as 0 rather than the single element that split would return.
        int notify_count = 0;
        String notiStringFrmPrefs = prefs.getString("in_app_notifications", "");
        if (notiStringFrmPrefs.length() > 0) {
            String[] splitArray = notiStringFrmPrefs.split("\n \n");
            notify_count = splitArray.length;
        }
        if (drawerView != null) {
            // Replacing the item at its fixed position refreshes the count shown in the drawer.
            drawerView.removeView(PaymasterConstants.NOTIFICATION_ITEM_POSITION);
            drawerView.addView(PaymasterConstants.NOTIFICATION_ITEM_POSITION, new DrawerNotificationItem(this, 8, this, notify_count));
        }

    }
}
