/*
 * Serializable titled list of BankBranches. The constructor replaces the default empty list with
 * the given reference, so a null argument makes getSubItems return null, and serializing an
 * instance needs BankBranches to be serializable.
 */
package com.zenvinix.mobile.podibusiness.data;

import com.zenvinix.mobile.podibusiness.model.BankBranches;

import java.io.Serializable;
import java.util.ArrayList;

public class SubItemList  implements Serializable {

    private String title;
    private ArrayList<BankBranches> subItems  = new ArrayList<BankBranches>();

    public SubItemList(String title, ArrayList<BankBranches> subItems) {
        this.title = title;
        this.subItems = subItems;

    }

    public ArrayList<BankBranches> getSubItems() {
        return subItems;
    }

    public String getTitle() {
        return title;
    }

}
