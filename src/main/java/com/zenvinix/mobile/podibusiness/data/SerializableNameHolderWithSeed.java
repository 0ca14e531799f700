/*
 * Serializable holder for a name given at construction and returned by getName, with no setter.
 */
package com.zenvinix.mobile.podibusiness.data;

import java.io.Serializable;

public class SerializableNameHolderWithSeed implements Serializable {
    private String name;

    public SerializableNameHolderWithSeed(String name, String seed) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
