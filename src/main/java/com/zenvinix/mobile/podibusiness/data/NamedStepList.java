/*
 * Holds a name and a list of ListItem entries, both set once in the constructor and returned by
 * reference from the two getters.
 */
package com.zenvinix.mobile.podibusiness.data;

import com.zenvinix.mobile.podibusiness.model.ListItem;

import java.util.List;

public class NamedStepList {
    private List<ListItem> items;

    private String name;

    public NamedStepList(String name, List<ListItem> items) {
        this.name = name;
        this.items = items;
    }

    public List<ListItem> getItems() {
        return items;
    }

    public String getName() {
        return name;
    }
}
