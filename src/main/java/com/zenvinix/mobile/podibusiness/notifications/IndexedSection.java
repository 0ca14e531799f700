/*
 * Groups in-app notifications under a title for an expandable RecyclerView. Each section is tagged
 * with an index that alone decides equality and the hash code, so two sections with the same index
 * are equal whatever their titles or items.
 */
package com.zenvinix.mobile.podibusiness.notifications;

import java.util.List;

public class IndexedSection extends com.thoughtbot.expandablerecyclerview.models.ExpandableGroup<InAppNotification> {

    private int index;

    public IndexedSection(String title, List<InAppNotification> list, int index) {
        super(title, list);
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof IndexedSection)) return false;
        IndexedSection that = (IndexedSection) o;
        return getIndex() == that.getIndex();
    }

    @Override
    public int hashCode() {
        return getIndex();
    }
}
