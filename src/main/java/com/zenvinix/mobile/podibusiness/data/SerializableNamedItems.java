/*
 * Serializable wrapper naming an ArrayList of ChoiceItem entries.
 */
package com.zenvinix.mobile.podibusiness.data;

import com.zenvinix.mobile.podibusiness.model.ChoiceItem;

import java.io.Serializable;
import java.util.ArrayList;

public class SerializableNamedItems implements Serializable {
    /**
     * The constructor overwrites these empty-string and empty-list initial values, so a null
     * argument still yields null from the getters.
     */
    private String name = "";
    private ArrayList<ChoiceItem> items = new ArrayList<ChoiceItem>();

    public SerializableNamedItems(String name, ArrayList<ChoiceItem> items) {
        this.name = name;
        this.items = items;
    }

    public ArrayList<ChoiceItem> getItems() {
        return items;
    }

    public String getName() {
        return name;
    }
}
