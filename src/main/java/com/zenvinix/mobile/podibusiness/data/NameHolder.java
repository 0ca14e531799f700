/*
 * Wraps a single name string set once in the constructor.
 */
package com.zenvinix.mobile.podibusiness.data;

public class NameHolder {
    private String name;

    public NameHolder(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
