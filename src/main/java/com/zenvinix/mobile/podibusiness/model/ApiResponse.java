/*
 * Holds an id and message filled from JSON by fromJson, and a success flag read through isSuccess.
 */
package com.zenvinix.mobile.podibusiness.model;

import java.io.Serializable;

import org.json.JSONObject;

public class ApiResponse implements Serializable {
    private static final String TAG = ApiResponse.class.getSimpleName();
    private int id;
    private String message;
    private boolean success;


    public int getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Fills fields in place and returns this. A key that is absent or JSON null leaves its field
     * unchanged, so {} keeps id at 0, and parse errors are swallowed.
     */
    public ApiResponse fromJson(JSONObject jsonObject) {

        try {

            if (jsonObject.has("id") && jsonObject.isNull("id") == false)
                id = jsonObject.getInt("id");

            if (jsonObject.has("message") && jsonObject.isNull("message") == false)
                message = jsonObject.getString("message");

        } catch (Exception e) {
        }
        return this;
    }

    public boolean isSuccess() {
        return success;
    }
}
