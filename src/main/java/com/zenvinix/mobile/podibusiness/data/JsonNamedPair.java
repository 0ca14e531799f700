/*
 * Couples a JSONObject with a name; the fields are package-private, so classes in this package can
 * read them without the getters.
 */
package com.zenvinix.mobile.podibusiness.data;

import org.json.JSONObject;

public class JsonNamedPair {
    JSONObject json;
    String name;

        public JsonNamedPair(JSONObject json, String name) {
            this.json = json;
            this.name = name;
        }

    public JSONObject getJson() {
            return json;
        }

    public String getName() {
            return name;
        }


}
