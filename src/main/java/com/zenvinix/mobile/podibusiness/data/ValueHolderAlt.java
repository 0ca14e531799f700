/*
 * Holds a string value from the constructor's first argument, read through getValue.
 */
package com.zenvinix.mobile.podibusiness.data;

public class ValueHolderAlt {
    String value;

    public ValueHolderAlt(String value, String extra) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
