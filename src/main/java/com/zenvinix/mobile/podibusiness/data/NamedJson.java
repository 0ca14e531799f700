/*
 * Associates a name with a JSONObject and stores both references as given; the constructor takes
 * the name first, then the JSON.
 */
package com.zenvinix.mobile.podibusiness.data;

import org.json.JSONObject;

public class NamedJson {
    String name;
    JSONObject json;

    public NamedJson(String name, JSONObject json) {
        this.name = name;
        this.json = json;
    }

    public JSONObject getJson() {
        return json;
    }

    public String getName() {
        return name;
    }
}
