/*
 * Groups a named list of SimpleOption entries with an enabled flag, all fixed by the constructor
 * and exposed through getters.
 */
package com.zenvinix.mobile.podibusiness.data;

import com.zenvinix.mobile.podibusiness.model.SimpleOption;

import java.util.List;

public class FlaggedItemList {
    private List<SimpleOption> items;

    private String name;

    private boolean enabled;

    /**
     * The list reference is stored as passed, so later changes to that list show through getItems.
     */
    public FlaggedItemList(String name, List<SimpleOption> items, boolean enabled, boolean extra) {
        this.name = name;
        this.items = items;
        this.enabled = enabled;
    }

    public List<SimpleOption> getItems() {
        return items;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getName() {
        return name;
    }
}
