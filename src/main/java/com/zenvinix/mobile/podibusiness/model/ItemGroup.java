/*
 * Named group of OrderItem entries with an active flag that starts false, filled through setters.
 * items stays null until setItems is called, and getItems returns the same list it was given.
 */
package com.zenvinix.mobile.podibusiness.model;

import java.io.Serializable;
import java.util.List;

public class ItemGroup implements Serializable {

    private String name;

    private List<OrderItem> items;

    private boolean active = false;

    public String getName() {
        return name;
    }

    public List<OrderItem> getItems() {
        return items;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setItems(List<OrderItem> items) {
        this.items = items;
    }
}
