/*
 * Seeds two saved cards on the merchant's SERVER account and opens Manage cards. It makes the
 * second card the default by tapping it and confirming, then removes that card through its
 * long-press menu. Each step is checked both on screen and in SERVER's card list. card and confirm
 * are static so other tests can reuse them; FavouritesTest calls confirm.
 */
package com.zenvinix.mobile.podibusiness.payments;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.zenvinix.mobile.podibusiness.AppTestBase;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.activity.ManageCardsActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.StandInServer;

/** The saved cards, opened from the drawer: one set as the default, one removed. */
@Config(qualifiers = AppTestBase.TALL_SCREEN)
public class ManageCardsTest extends PaymentsTestBase {

    /**
     * The id is stored in the form StandInServer.enc gives it. defaultStatus 1 marks the default
     * card, as the checks below show.
     */
    static JsonObject card(String id, String number, int defaultStatus, int cardType) {
        JsonObject card = new JsonObject();
        card.addProperty("id", StandInServer.enc(id));
        card.addProperty("cardNumber", number);
        card.addProperty("defaultStatus", defaultStatus);
        card.addProperty("cardType", cardType);
        return card;
    }

    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void aCardIsMadeDefaultAndAnotherRemoved() {
        StandInServer.Account merchant = newMerchant(1000);
        // The cards are added under SERVER's lock before the screen opens, so the first list load
        // sees both.
        synchronized (SERVER) {
            merchant.cards.add(card("901", "411111******1111", 1, 1));
            merchant.cards.add(card("902", "555555******4444", 0, 2));
        }
        fromDrawer("Manage cards");
        ManageCardsActivity cards = follow(ManageCardsActivity.class);
        // The list shows only the last four digits after four dots.
        waitFor("both cards", () -> shows(cards, "....1111") && shows(cards, "....4444"));

        RecyclerView list = cards.findViewById(R.id.myPaymentMethodRv);
        // Row 1 is the second card, 902, which starts as not the default.
        list.getChildAt(1).findViewById(R.id.viewForeground).performClick();
        confirm();
        waitFor("check mark on the new default", () -> list.getChildAt(1).findViewById(R.id.defaultCardSelectedIv).getBackground() != null);
        // SERVER recorded the change as defaultStatus 1 on card 902.
        assertEquals(1, merchant.cards.get(1).get("defaultStatus").getAsInt());

        // The card just made default is the one removed.
        list.getChildAt(1).findViewById(R.id.viewForeground).performLongClick();
        ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        idle();
        confirm();
        waitFor("one card left", () -> list.getChildCount() == 1 && shows(cards, "....1111"));
        assertEquals(1, merchant.cards.size());
        // Removing the default leaves 901 marked as the default again.
        assertEquals(1, merchant.cards.get(0).get("defaultStatus").getAsInt());
    }
}
