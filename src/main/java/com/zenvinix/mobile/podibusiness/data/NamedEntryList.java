/*
 * Labels a list of GeoLocation entries with a name; the list is kept as the same reference passed
 * in, so caller edits remain visible.
 */
package com.zenvinix.mobile.podibusiness.data;

import com.zenvinix.mobile.podibusiness.model.GeoLocation;

import java.util.List;

public class NamedEntryList {
    private List<GeoLocation> items;

    private String name;

    public NamedEntryList(String name, List<GeoLocation> items) {
        this.items = items;
        this.name = name;
    }

    public List<GeoLocation> getItems() {
        return items;
    }

    public String getName() {
        return name;
    }
}
