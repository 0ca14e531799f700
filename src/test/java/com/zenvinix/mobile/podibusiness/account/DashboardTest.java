/*
 * Logs a new merchant in on a tall screen and checks the dashboard against the balance the server
 * reports. Sections within the balance open a payment screen, while a section above it is locked
 * and its info row leads to the top-ups.
 */
package com.zenvinix.mobile.podibusiness.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.zenvinix.mobile.podibusiness.AppTestBase;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.activity.DashboardActivity;
import com.zenvinix.mobile.podibusiness.activity.PaymentsActivity;
import com.zenvinix.mobile.podibusiness.activity.TopupOptionsActivity;
import com.zenvinix.mobile.podibusiness.model.DashboardItem;
import com.zenvinix.mobile.podibusiness.model.LoanDetails;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import server.PaymentsApi;
import server.StandInServer;

/** The dashboard's home after a log-in (on a tall screen, so every section is laid out). */
@Config(qualifiers = AppTestBase.TALL_SCREEN)
public class DashboardTest extends AccountTestBase {

    @Test
    public void homeShowsTheSectionsAndTheBalanceAndATileOpensItsPayment() {
        StandInServer.Account merchant = newMerchant();
        // The balance is set before the dashboard opens, so its first load already sees LKR 1250.
        PaymentsApi.setBalance(merchant, 1250);
        DashboardActivity dashboard = openDashboard(merchant);
        // The balance arrives after the screen is up, so it is waited for; the section checks that
        // follow rely on that first load.
        waitFor("the balance", () -> shows(dashboard, "1250"));
        assertTrue(shows(dashboard, "Mobile reload"));
        assertTrue(shows(dashboard, "Telecom"));

        tapText(dashboard, "Mobile Reload");
        Intent payment = waitForStart("the payment screen");
        assertEquals(PaymentsActivity.class.getName(), payment.getComponent().getClassName());
        // The payment screen carries the tapped tile's loan details and dashboard item as
        // serializable extras; the ids 5 and 4 are the ones the server gives this tile.
        assertEquals(5, ((LoanDetails) payment.getSerializableExtra("DATA1")).getId());
        assertEquals(4, ((DashboardItem) payment.getSerializableExtra("DATA2")).getId());
    }

    @Test
    public void aSectionAboveTheBalanceIsLockedAndOffersTheTopUps() {
        StandInServer.Account merchant = newMerchant();
        // LKR 100 is below the LKR 500 the locked section asks for.
        PaymentsApi.setBalance(merchant, 100);
        DashboardActivity dashboard = openDashboard(merchant);
        waitFor("the locked section", () -> shows(dashboard, "available with LKR 500"));

        tapText(dashboard, "Landline");
        // getNextStartedActivity consumes what it returns, so null here means the tap on the
        // locked tile queued no screen at all.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The info button sits in the same row as the Telecom heading, so the row is reached
        // through the heading text view's parent.
        View row = (View) findText(dashboard.getWindow().getDecorView(), "Telecom").getParent();
        row.findViewById(R.id.rlInfo).performClick();
        assertEquals(TopupOptionsActivity.class.getName(), waitForStart("top-ups").getComponent().getClassName());
    }
}
