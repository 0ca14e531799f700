/*
 * Holds one private string, taken from the constructor's value argument and returned by getValue;
 * no setter exists.
 */
package com.zenvinix.mobile.podibusiness.data;

public class ValueHolderWithOptions
{
    private String value;

    public ValueHolderWithOptions(String value, String second, String third, String fourth, Integer number, String sixth) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
