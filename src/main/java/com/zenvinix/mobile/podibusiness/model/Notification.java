/*
 * Holds an id and message filled from JSON by fromJson. Missing or JSON-null keys leave id at 0
 * and message null, and parse errors are swallowed, so the method still returns this.
 */
package com.zenvinix.mobile.podibusiness.model;

import java.io.Serializable;

import org.json.JSONObject;

public class Notification implements Serializable {
    private static final String TAG = Notification.class.getSimpleName();
    private int id;
    private String message;

    public int getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public Notification fromJson(JSONObject jsonObject) {
        try {

            if (jsonObject.has("id") && jsonObject.isNull("id") == false)
                id = jsonObject.getInt("id");

            if (jsonObject.has("message") && jsonObject.isNull("message") == false)
                message = jsonObject.getString("message");
        } catch (Exception e) {
        }

        return this;
    }
}
