/*
 * Keeps only the String argument as its name, which getName reads back.
 */
package com.zenvinix.mobile.podibusiness.data;

import org.json.JSONObject;

public class JsonNamed {
    String name;
    public JsonNamed(JSONObject category2, String openCode) {
        this.name = openCode;
    }

    public String getName() {
        return name;
    }
}
