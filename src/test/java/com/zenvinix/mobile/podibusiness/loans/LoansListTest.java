package com.zenvinix.mobile.podibusiness.loans;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.activity.AllLoansActivity;
import com.zenvinix.mobile.podibusiness.activity.DashboardActivity;
import com.zenvinix.mobile.podibusiness.activity.InAppLoanSettleActivity;
import com.zenvinix.mobile.podibusiness.model.Loan;

import org.junit.Test;

import server.StandInServer;

/** J1: the home's loans tile opens the list of the merchant's loans, with its cashout and in-app tabs. */
public class LoansListTest extends LoansTestBase {

    @Test
    public void homeOpensLoansAndTabsListEachKind() {
        StandInServer.Account a = newMerchant();
        addLoan(a, false, "{'loanStatus':3,'amount':3000.0,'terms':4,'interestRate':0.1}");
        int credit = addLoan(a, true, CREDIT);

        DashboardActivity home = dashboard();
        RecyclerView sections = home.findViewById(R.id.rvHome);
        waitFor("loans section", () -> {
            sections.scrollToPosition(sections.getAdapter().getItemCount() - 1);
            idle();
            return find(sections, "Loans") != null;
        });
        tap(home, "Loans");
        AllLoansActivity loans = opens(AllLoansActivity.class);

        waitFor("cashout loan", () -> shows(loans, loans.getString(R.string.loan_pending_approval)));
        click(loans, R.id.llInApp);
        waitFor("in-app credit", () -> shows(loans, loans.getString(R.string.settle)));
        tap(loans, loans.getString(R.string.settle));
        Loan opened = (Loan) started(InAppLoanSettleActivity.class).getSerializableExtra("DATA");
        assertEquals(credit, opened.getRecordId());
    }
}
