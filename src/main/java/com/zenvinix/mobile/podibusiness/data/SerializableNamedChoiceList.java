/*
 * Serializable pairing of a name with an ArrayList of LookupItem entries; both are set once, and
 * serializing an instance requires each LookupItem to be serializable as well.
 */
package com.zenvinix.mobile.podibusiness.data;

import com.zenvinix.mobile.podibusiness.model.LookupItem;

import java.io.Serializable;
import java.util.ArrayList;

public class SerializableNamedChoiceList implements Serializable {
    private String name;

    private ArrayList<LookupItem> items;

    public SerializableNamedChoiceList(String name, ArrayList<LookupItem> items) {
        this.name = name;
        this.items = items;
    }

    public String getName() {
        return name;
    }

    public ArrayList<LookupItem> getItems() {
        return items;
    }
}
