/*
 * Serializable wrapper around a name string, set in the constructor and read through getName.
 */
package com.zenvinix.mobile.podibusiness.data;

import java.io.Serializable;

public class NameOnlyHolder implements Serializable {
    private String name;

    public NameOnlyHolder(String name, String extra) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
