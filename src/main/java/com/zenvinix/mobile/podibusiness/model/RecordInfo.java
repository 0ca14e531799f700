/*
 * Stateless parser whose fromJson reads id, description and recordStatus from JSON and returns
 * this.
 */
package com.zenvinix.mobile.podibusiness.model;

import java.io.Serializable;

import org.json.JSONObject;

public class RecordInfo implements Serializable {

    // Fields are read but not kept.
    public RecordInfo fromJson(JSONObject jsonObject) {

        // A value that fails to convert, such as a non-numeric id, throws into the empty catch and
        // skips the later reads; no state changes either way.
        try {

            if (jsonObject.has("id") && jsonObject.isNull("id") == false)
                jsonObject.getInt("id");

            if (jsonObject.has("description") && jsonObject.isNull("description") == false)
                jsonObject.getString("description");

            if (jsonObject.has("recordStatus") && jsonObject.isNull("recordStatus") == false)
                jsonObject.getInt("recordStatus");


        } catch (Exception e) {
        }

        return this;
    }

}
