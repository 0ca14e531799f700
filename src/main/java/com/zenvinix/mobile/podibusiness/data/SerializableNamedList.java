/*
 * Serializable wrapper naming an ArrayList of PremiumItem entries; both are fixed at construction,
 * and getItems hands back the original list rather than a copy.
 */
package com.zenvinix.mobile.podibusiness.data;

import com.zenvinix.mobile.podibusiness.model.PremiumItem;

import java.io.Serializable;
import java.util.ArrayList;

public class SerializableNamedList implements Serializable {
    private ArrayList<PremiumItem> items;

    private String name;

    public SerializableNamedList(String name, ArrayList<PremiumItem> items) {
        this.name = name;
        this.items = items;
    }

    public ArrayList<PremiumItem> getItems() {
        return items;
    }

    public String getName() {
        return name;
    }
}
