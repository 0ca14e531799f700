/*
 * Serializable single-field holder for a name, assigned once by its one-argument constructor.
 */
package com.zenvinix.mobile.podibusiness.data;

import java.io.Serializable;

public class SerializableNameOnlyHolder implements Serializable {
    private String name;

    public SerializableNameOnlyHolder(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
