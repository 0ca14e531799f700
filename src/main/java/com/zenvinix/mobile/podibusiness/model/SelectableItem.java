/*
 * Labelled item with an int id fixed at construction and two mutable flags, selected and enabled,
 * both starting false. Callers toggle the flags through setters.
 */
package com.zenvinix.mobile.podibusiness.model;

import java.io.Serializable;

public class SelectableItem implements Serializable {

    private static final String TAG = SelectableItem.class.getSimpleName();

    private String label;

    private int id;

    private boolean selected;

    private boolean enabled;


    /**
     * The id and label have no setters, so they stay as constructed.
     */
    public SelectableItem(int id, String label) {
        this.id = id;
        this.label = label;
    }


    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
