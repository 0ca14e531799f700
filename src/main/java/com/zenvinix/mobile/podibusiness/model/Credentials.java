/*
 * Mutable username and password pair. Both start as empty strings rather than null, so callers can
 * read them before any setter runs.
 */
package com.zenvinix.mobile.podibusiness.model;

import java.io.Serializable;

public class Credentials implements Serializable {
    private String username="";
    private String password="";
    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
