/*
 * Holds a string value, the constructor's second argument, in a package-private field read by
 * getValue.
 */
package com.zenvinix.mobile.podibusiness.data;

import org.json.JSONObject;

public class ValueOnlyHolder
{
    String value;

    public ValueOnlyHolder(JSONObject json, String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
