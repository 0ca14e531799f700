/*
 * Serializable wrapper naming an ArrayList of UserProfile entries; both values are set once, and
 * serializing it needs every UserProfile in the list to be serializable.
 */
package com.zenvinix.mobile.podibusiness.data;

import com.zenvinix.mobile.podibusiness.model.UserProfile;

import java.io.Serializable;
import java.util.ArrayList;

public class SerializableRecordList implements Serializable {
    private ArrayList<UserProfile> items;

    private String name;

    public SerializableRecordList(String name, ArrayList<UserProfile> items) {
        this.name = name;
        this.items = items;
    }

    public ArrayList<UserProfile> getItems() {
        return items;
    }

    public String getName() {
        return name;
    }
}
