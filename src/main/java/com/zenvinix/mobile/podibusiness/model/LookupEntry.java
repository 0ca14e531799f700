/*
 * Reads an id and description pair from JSON. Keys that are absent or JSON null are skipped, so id
 * stays 0 and description stays null.
 */
package com.zenvinix.mobile.podibusiness.model;

import java.io.Serializable;

import org.json.JSONObject;

public class LookupEntry implements Serializable {

    private String description;

    private int id;


    public String getDescription() {
        return description;
    }

    public int getId() {
        return id;
    }


    /**
     * One try block covers all reads: if id can't be read as an int, the exception is caught
     * before description is read. Returns this for chaining.
     */
    public LookupEntry parseJson(JSONObject obj) {
        try {
            if (obj.has("id") && !obj.isNull("id")) {
                id = obj.getInt("id");
            }


            if (obj.has("description") && !obj.isNull("description")) {
                description = obj.getString("description");
            }


            if (obj.has("recordStatus") && !obj.isNull("recordStatus")) {
                int recordStatus = obj.getInt("recordStatus");
            }


        } catch (Exception ex) {
            //skip
        }

        return this;
    }

}
