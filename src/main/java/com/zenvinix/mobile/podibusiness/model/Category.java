/*
 * Holds a category's id, weight and sort order, all fixed at construction, plus a selection flag
 * that callers toggle.
 */
package com.zenvinix.mobile.podibusiness.model;

import java.io.Serializable;

public class Category implements Serializable {
    private static final String TAG = Category.class.getSimpleName();
    private int id;
    private int sortOrder;
    /**
     * Starts false, and only setSelected changes it. It is kept through Java serialization along
     * with the other fields.
     */
    private boolean selected;
    private double weight;

    public Category(int id, double weight, int sortOrder) {
        this.id = id;
        this.weight = weight;
        this.sortOrder = sortOrder;
    }

    public double getWeight() {
        return weight;
    }

    public int getId() {
        return id;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
