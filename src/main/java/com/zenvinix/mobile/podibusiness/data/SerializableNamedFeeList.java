/*
 * Names an ArrayList of Credentials entries in a serializable wrapper; the list is stored and
 * returned as the same instance, and serialization needs each entry to be serializable.
 */
package com.zenvinix.mobile.podibusiness.data;

import com.zenvinix.mobile.podibusiness.model.Credentials;

import java.io.Serializable;
import java.util.ArrayList;

public class SerializableNamedFeeList implements Serializable {
    private ArrayList<Credentials> items;

    private String name;

    public SerializableNamedFeeList(String name, ArrayList<Credentials> items) {
        this.name = name;
        this.items = items;
    }

    public ArrayList<Credentials> getItems() {
        return items;
    }

    public String getName() {
        return name;
    }
}
