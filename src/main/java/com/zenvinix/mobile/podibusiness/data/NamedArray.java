/*
 * Pairs a name with a JSON array; both are set once by the constructor, and the array is returned
 * without copying.
 */
package com.zenvinix.mobile.podibusiness.data;

import org.json.JSONArray;

public class NamedArray
{
    private String name;

    private JSONArray array;

    public NamedArray(String name, JSONArray array) {
        this.name = name;
        this.array = array;
    }

    public JSONArray getArray() {
        return this.array;
    }

    public String getName() {
        return this.name;
    }
}
