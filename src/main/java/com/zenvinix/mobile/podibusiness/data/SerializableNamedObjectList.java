/*
 * Associates a name with an ArrayList of Section entries in a serializable form; no setters exist,
 * but the returned list can still be modified in place.
 */
package com.zenvinix.mobile.podibusiness.data;

import com.zenvinix.mobile.podibusiness.model.Section;

import java.io.Serializable;
import java.util.ArrayList;

public class SerializableNamedObjectList
        implements Serializable
{
    private ArrayList<Section> items;

    private String name;

    public SerializableNamedObjectList(String name, ArrayList<Section> items) {
        this.name = name;
        this.items = items;
    }

    public ArrayList<Section> getItems() {
        return this.items;
    }

    public String getName() {
        return this.name;
    }
}
