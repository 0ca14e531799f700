/*
 * A plain holder for a hospital's name and address, set through setters. Both stay null until set.
 */
package com.zenvinix.mobile.podibusiness.model;

import java.io.Serializable;

public class Hospital implements Serializable {

    private String name;
    private String address;

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
