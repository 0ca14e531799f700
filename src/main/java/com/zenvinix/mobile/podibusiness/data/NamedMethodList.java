/*
 * Serializable pairing of a name with an ArrayList of LookupEntry values, fixed at construction;
 * serializing an instance succeeds only if every list entry is serializable too.
 */
package com.zenvinix.mobile.podibusiness.data;

import com.zenvinix.mobile.podibusiness.model.LookupEntry;

import java.io.Serializable;
import java.util.ArrayList;

public class NamedMethodList implements Serializable {
    private ArrayList<LookupEntry> items;

    private String name;

    public NamedMethodList(String name, ArrayList<LookupEntry> items) {
        this.name = name;
        this.items = items;
    }

    public String getName() {
        return name;
    }

    public ArrayList<LookupEntry> getItems() {
        return items;
    }
}
