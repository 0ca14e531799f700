/*
 * Describes one item by id, title, description and a JSON array of entries; fields are set only by
 * a constructor.
 */
package com.zenvinix.mobile.podibusiness.data;

import org.json.JSONArray;

public class ItemDescriptor {
    private String id;
    private String title;
    private JSONArray items;
    private String description;

    /**
     * In this id-only form, title, description and items stay null, since the class has no
     * setters.
     */
    public ItemDescriptor(String id) {
        this.id = id;
    }

    public ItemDescriptor(String id, String title, String description, JSONArray items) {
        this.id = id;
        this.title = title;
        this.items = items;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public JSONArray getItems() {
        return items;
    }

    public String getTitle() {
        return title;
    }

    public String getId() {
        return id;
    }
}
