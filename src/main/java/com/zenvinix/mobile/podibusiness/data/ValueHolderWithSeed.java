/*
 * Holds a private string value set by the constructor and read through getValue.
 */
package com.zenvinix.mobile.podibusiness.data;

public class ValueHolderWithSeed
{
    private String value;

    public ValueHolderWithSeed(String value, String alt) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
