// Stand-in for com.thoughtbot.expandablerecyclerview.models.ExpandableGroup (thoughtbot expandable-recycler-view, not
// served here): a titled group of items.
package com.thoughtbot.expandablerecyclerview.models;

import android.os.Parcelable;

import java.util.List;

public class ExpandableGroup<T extends Parcelable> {

    private final String title;
    private final List<T> items;

    public ExpandableGroup(String title, List<T> items) {
        this.title = title;
        this.items = items;
    }

    public List<T> getItems() {
        return items;
    }
}
