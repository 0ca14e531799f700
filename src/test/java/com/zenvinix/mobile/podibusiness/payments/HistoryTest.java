/*
 * Seeds paid items with paidEarlier, then opens History and Sales history from the drawer. Amounts
 * are matched as they are shown, with two decimals. The search test sets the text, sends
 * IME_ACTION_SEARCH as the keyboard would, and calls letRequestsStart so the new query is sent
 * before waiting on the list.
 */
package com.zenvinix.mobile.podibusiness.payments;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.zenvinix.mobile.podibusiness.AppTestBase;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.activity.MerchantHistoryMainActivity;
import com.zenvinix.mobile.podibusiness.activity.MerchantHistoryDetailedActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** The history of payments and the merchant's sales summary, opened from the drawer. */
@Config(qualifiers = AppTestBase.TALL_SCREEN)
public class HistoryTest extends PaymentsTestBase {

    @Test
    public void historyListsTheMerchantsPaymentsAndFindsOneByItsAccountOrNone() {
        newMerchant(5000);
        paidEarlier("1", "-1", "0771230001", "300");
        paidEarlier("2", "7", "9988776655", "1200");
        fromDrawer("History");
        MerchantHistoryMainActivity history = follow(MerchantHistoryMainActivity.class);
        waitFor("both payments", () -> shows(history, "300.00") && shows(history, "1200.00"));
        EditText search = history.findViewById(R.id.search);
        search.setText("9988776655");
        // setText alone does not search; the editor action does.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        letRequestsStart();
        waitFor("only the electricity bill", () -> shows(history, "1200.00") && !shows(history, "300.00"));
        search.setText("0000000000");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        letRequestsStart();
        // A number that matches nothing empties the list and shows emptyLl.
        waitFor("no payment", () -> !shows(history, "1200.00") && history.findViewById(R.id.emptyLl).isShown());
    }

    @Test
    public void salesSummaryTotalsTheSalesByType() {
        newMerchant(5000);
        paidEarlier("1", "-1", "0771230001", "300");
        paidEarlier("1", "-1", "0771230002", "200");
        paidEarlier("2", "7", "9988776655", "1000");
        fromDrawer("Sales history");
        MerchantHistoryDetailedActivity sales = follow(MerchantHistoryDetailedActivity.class);
        // 1500.00 is the sum of 300 + 200 + 1000.
        waitFor("today's sales", () -> shows(sales, "1500.00") && shows(sales, "15.00"));
        tap(sales, sales.getString(R.string.postpaid));
        // The postpaid filter sums only the two items seeded with "1": 300 + 200 = 500.
        waitFor("bill payments", () -> shows(sales, "Postpaid LKR500.00"));
    }
}
