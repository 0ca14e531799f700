/*
 * Seeds two earlier reloads with paidEarlier and opens the favourites from the dashboard tile. It
 * removes the first entry through its long-press menu and the confirm dialog, then checks both the
 * on-screen list and the favourites SERVER holds for the merchant.
 */
package com.zenvinix.mobile.podibusiness.payments;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.podibusiness.AppTestBase;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.activity.ManageFavaouritesActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import server.StandInServer;

/** The numbers the merchant reloaded are kept as favourites; one is removed from the home tile's list. */
@Config(qualifiers = AppTestBase.TALL_SCREEN)
public class FavouritesTest extends PaymentsTestBase {

    @Test
    public void aReloadedNumberIsListedAndRemoved() {
        StandInServer.Account merchant = newMerchant(5000);
        paidEarlier("5", "14", "0711230001", "100");
        paidEarlier("6", "18", "0771230002", "200");
        tap(dashboard(), "Favourite numbers");
        ManageFavaouritesActivity favourites = follow(ManageFavaouritesActivity.class);
        waitFor("both numbers", () -> shows(favourites, "0711230001") && shows(favourites, "0771230002"));

        RecyclerView list = favourites.findViewById(R.id.earningsRv);
        // A long press on the row's background opens the options menu as an AlertDialog list.
        list.getChildAt(0).findViewById(R.id.llBackground).performLongClick();
        ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // performItemClick needs a view, so one is built from the adapter for position 0.
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        idle();
        // The first menu item leads to a confirm dialog. ManageCardsTest.confirm accepts it with
        // the positive button and lets the removal request run.
        ManageCardsTest.confirm();
        waitFor("one number left", () -> list.getChildCount() == 1);
        // The server list is read under SERVER's lock, and it must match the single row left on
        // screen.
        synchronized (SERVER) {
            assertEquals(1, ((java.util.List<?>) merchant.data.get("favourites")).size());
        }
    }
}
