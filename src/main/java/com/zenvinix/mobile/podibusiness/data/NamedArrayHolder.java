/*
 * Couples a name with a JSONArray; no setters exist, though the array itself stays mutable through
 * the returned reference.
 */
package com.zenvinix.mobile.podibusiness.data;

import org.json.JSONArray;

public class NamedArrayHolder
{
    private JSONArray array;

    private String name;

    public NamedArrayHolder(String name, JSONArray array) {
        this.array = array;
        this.name = name;
    }

    public JSONArray getArray() {
        return this.array;
    }

    public String getName() {
        return this.name;
    }
}
