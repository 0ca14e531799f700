/*
 * User profile parsed from JSON: name, mobile number, image URL, a last-login number, an active
 * status and a password-set flag. These are read back through getters, and the class has no
 * setters.
 */
package com.zenvinix.mobile.podibusiness.model;

import java.io.Serializable;

import org.json.JSONObject;

public class UserProfile implements Serializable {

    private String name;

    private String mobileNumber;

    private String imageUrl;

    /**
     * Raw JSON number stored as a long; its unit is not interpreted here.
     */
    private long lastLoggedIn;

    private int activeStatus;

    private boolean passwordSet;


    public int getActiveStatus() {
        return activeStatus;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public long getLastLoggedIn() {
        return lastLoggedIn;
    }

    public String getName() {
        return name;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }


    /**
     * Keys that are absent or JSON null are skipped, leaving null strings, 0 numbers or false. All
     * reads share one try block, so if lastLoggedIn is not a number the exception is swallowed. In
     * that case activeStatus and passwordSet keep their defaults, while name, mobileNumber and
     * imageUrl are already set. Returns this.
     */
    public UserProfile parseJson(JSONObject obj) {
        try {

            if (obj.has("name") && !obj.isNull("name")) {
                name = obj.getString("name");
            }


            if (obj.has("mobileNumber") && !obj.isNull("mobileNumber")) {
                mobileNumber = obj.getString("mobileNumber");
            }

            if (obj.has("imageUrl") && !obj.isNull("imageUrl")) {
                imageUrl = obj.getString("imageUrl");
            }

            if (obj.has("lastLoggedIn") && !obj.isNull("lastLoggedIn")) {
                lastLoggedIn = obj.getLong("lastLoggedIn");
            }

            if (obj.has("activeStatus") && !obj.isNull("activeStatus")) {
                activeStatus = obj.getInt("activeStatus");
            }

            if (obj.has("passwordSet") && !obj.isNull("passwordSet")) {
                passwordSet = obj.getBoolean("passwordSet");
            }


        } catch (Exception ex) {
            //skip
        }

        return this;
    }

    public boolean isPasswordSet() {
        return passwordSet;
    }
}
