/*
 * Serializable holder of a name and an ArrayList of Banner entries, both assigned by the
 * constructor and returned as stored, without copying.
 */
package com.zenvinix.mobile.podibusiness.data;

import com.zenvinix.mobile.podibusiness.model.Banner;

import java.io.Serializable;
import java.util.ArrayList;

public class SerializableNamedOptionList implements Serializable {
    private ArrayList<Banner> items;

    private String name;

    public SerializableNamedOptionList(String name, ArrayList<Banner> items) {
        this.name = name;
        this.items = items;
    }

    public String getName() {
        return name;
    }

    public ArrayList<Banner> getItems() {
        return items;
    }
}
