/*
 * Holds six string fields, each with a setter and none with a getter in this class, so nothing
 * here reads the values back.
 */
package com.zenvinix.mobile.podibusiness.model;

/**
 * A saved number offered for quick payment.
 */
public class ListItem {

    private String id;
    private String category;
    /**
     * Both flags are plain strings rather than booleans, and no allowed values are checked on set.
     */
    private String selectedFlag;
    private String number;
    private String name;
    private String savedFlag;

    public void setId(String id) {
        this.id = id;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setSelectedFlag(String selectedFlag) {
        this.selectedFlag = selectedFlag;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSavedFlag(String savedFlag) {
        this.savedFlag = savedFlag;
    }
}
