/*
 * Attaches a name to a list of Friend entries; neither can be replaced after construction, though
 * the list contents can still change.
 */
package com.zenvinix.mobile.podibusiness.data;

import com.zenvinix.mobile.podibusiness.model.Friend;

import java.util.List;

public class NamedValueList {
    private List<Friend> items;

    private String name;

    public NamedValueList(String name, List<Friend> items) {
        this.name = name;
        this.items = items;
    }

    public List<Friend> getItems() {
        return items;
    }

    public String getName() {
        return name;
    }
}
