/*
 * Wraps one string; code in this package can reassign the package-private field.
 */
package com.zenvinix.mobile.podibusiness.data;

public class ValueHolder
{
    String value;

    public ValueHolder(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
