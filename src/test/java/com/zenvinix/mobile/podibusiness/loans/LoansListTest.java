/*
 * Checks the two ways into the loans list and that each tab lists its own kind of loan. The first
 * test seeds a cashout loan and an in-app credit and finds the Loans tile by scrolling the home's
 * sections. It then follows the in-app tab's Settle button to the settle screen and compares the
 * loan that screen was handed. The second test opens the drawer on another screen and climbs from
 * the loan row's text up to its clickable ancestor.
 */
package com.zenvinix.mobile.podibusiness.loans;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.activity.AllLoansActivity;
import com.zenvinix.mobile.podibusiness.activity.ApplyForNewLoanActivity;
import com.zenvinix.mobile.podibusiness.activity.DashboardActivity;
import com.zenvinix.mobile.podibusiness.activity.InAppLoanSettleActivity;
import com.zenvinix.mobile.podibusiness.model.Loan;

import org.junit.Test;

import server.StandInServer;

/** The home's loans tile (and the drawer's loan row) opens the list of the merchant's loans, with its cashout and in-app tabs. */
public class LoansListTest extends LoansTestBase {

    @Test
    public void homeOpensLoansAndTabsListEachKind() {
        StandInServer.Account a = newMerchant();
        addLoan(a, false, "{'loanStatus':3,'amount':3000.0,'terms':4,'interestRate':0.1}");
        int credit = addLoan(a, true, CREDIT);

        DashboardActivity home = dashboard();
        RecyclerView sections = home.findViewById(R.id.rvHome);
        // The home list binds its rows lazily, so each poll scrolls to the last section and lets
        // layout run before searching the shown views for the Loans text.
        waitFor("loans section", () -> {
            sections.scrollToPosition(sections.getAdapter().getItemCount() - 1);
            idle();
            return find(sections, "Loans") != null;
        });
        tap(home, "Loans");
        AllLoansActivity loans = opens(AllLoansActivity.class);

        waitFor("cashout loan", () -> shows(loans, loans.getString(R.string.loan_pending_approval)));
        clickOn(loans, R.id.llInApp);
        waitFor("in-app credit", () -> shows(loans, loans.getString(R.string.settle)));
        tap(loans, loans.getString(R.string.settle));
        Loan opened = (Loan) started(InAppLoanSettleActivity.class).getSerializableExtra("DATA");
        // The settle screen must be handed the credit's record id, not the cashout loan's.
        assertEquals(credit, opened.getRecordId());
    }

    @Test
    public void drawerLoanRowOpensTheLoans() {
        newMerchant();
        ApplyForNewLoanActivity screen = openHeld(ApplyForNewLoanActivity.class, new Intent(app(), ApplyForNewLoanActivity.class));
        ((DrawerLayout) screen.findViewById(R.id.drawerLayout)).openDrawer(Gravity.RIGHT);
        tick();
        // row is used instead of find because find skips views that are not shown, and the
        // drawer's views may not count as shown here.
        View row = row(screen.findViewById(R.id.drawerView), screen.getString(R.string.loan));
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        started(AllLoansActivity.class);
    }

    /** The drawer's row showing the text (laid out, shown or not). */
    static View row(View view, String text) {
        // Searches depth-first and returns the first exact match in child order, or null when no
        // TextView has exactly this text.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = row(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
