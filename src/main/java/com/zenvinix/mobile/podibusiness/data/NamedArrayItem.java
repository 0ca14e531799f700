/*
 * Stores a name alongside a JSONArray, both given to the constructor and exposed unchanged through
 * getName and getArray.
 */
package com.zenvinix.mobile.podibusiness.data;

import org.json.JSONArray;

public class NamedArrayItem {
    private JSONArray array;

    private String name;

    public NamedArrayItem(String name, JSONArray array) {
        this.name = name;
        this.array = array;
    }

    public JSONArray getArray() {
        return array;
    }

    public String getName() {
        return name;
    }
}
