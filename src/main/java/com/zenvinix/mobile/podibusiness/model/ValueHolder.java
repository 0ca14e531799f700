/*
 * Mutable single-string box; getValue returns null until setValue is called.
 */
package com.zenvinix.mobile.podibusiness.model;

import java.io.Serializable;

public class ValueHolder implements Serializable {
    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
