/*
 * Serializable title with a list of MoneyTransfer items. The list is held by reference, so edits
 * made through getItems reach the caller's list, and each element must be serializable too.
 */
package com.zenvinix.mobile.podibusiness.data;

import com.zenvinix.mobile.podibusiness.model.MoneyTransfer;

import java.io.Serializable;
import java.util.ArrayList;

public class TitledList  implements Serializable {

    private String title;
    private ArrayList<MoneyTransfer> items;

    public TitledList(String title, ArrayList<MoneyTransfer> items) {
        this.title = title;
        this.items = items;
    }

    public ArrayList<MoneyTransfer> getItems() {
        return items;
    }

    public String getTitle() {
        return title;
    }

}
