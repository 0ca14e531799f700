/*
 * Mutable option record with id, name, description, status and sortOrder, filled and read through
 * plain setters and getters. The ints default to 0 and the strings to null.
 */
package com.zenvinix.mobile.podibusiness.model;

import java.io.Serializable;

public class SimpleOption implements Serializable {

    private String description;

    private String name;

    private int id;

    private int status;

    /**
     * Held as given; nothing here sorts by it or checks its range.
     */
    private int sortOrder;


    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public int getStatus() {
        return status;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }
}
