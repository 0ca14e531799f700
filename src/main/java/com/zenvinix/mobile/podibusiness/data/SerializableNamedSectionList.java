/*
 * Serializable wrapper naming an ArrayList of MerchantSubscription entries; getItems returns the
 * list given to the constructor.
 */
package com.zenvinix.mobile.podibusiness.data;

import com.zenvinix.mobile.podibusiness.model.MerchantSubscription;

import java.io.Serializable;
import java.util.ArrayList;

public class SerializableNamedSectionList implements Serializable {
    /**
     * The constructor replaces this empty list with its argument, so passing null leaves getItems
     * returning null.
     */
    private ArrayList<MerchantSubscription> items = new ArrayList<MerchantSubscription>();

    private String name;

    public SerializableNamedSectionList(String name, ArrayList<MerchantSubscription> items) {
        this.name = name;
        this.items = items;
    }

    public ArrayList<MerchantSubscription> getItems() {
        return items;
    }

    public String getName() {
        return name;
    }
}
