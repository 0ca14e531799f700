/*
 * Mutable pair of strings set and read through plain accessors. Both start null, and any value,
 * including null, is accepted.
 */
package com.zenvinix.mobile.podibusiness.model;

import java.io.Serializable;

public class KeyValuePair implements Serializable {

    private String key;

    private String value;


    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
