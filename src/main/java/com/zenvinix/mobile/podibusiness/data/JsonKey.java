/*
 * Pairs a String key with an org.json JSONObject; both are stored as given and returned unchanged
 * by the getters.
 */
package com.zenvinix.mobile.podibusiness.data;

import org.json.JSONObject;

public class JsonKey {
    private String key;
    private JSONObject json;

    public JsonKey(String key, JSONObject json) {
        this.key = key;
        this.json = json;
    }

    public JSONObject getJson() {
        return json;
    }

    public String getKey() {
        return key;
    }



}
