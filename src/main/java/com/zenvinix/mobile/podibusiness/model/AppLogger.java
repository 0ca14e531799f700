/*
 * Serializable wrapper around one name, set by the constructor and read back through getName.
 */
package com.zenvinix.mobile.podibusiness.model;

import java.io.Serializable;

public class AppLogger implements Serializable {
    private static final String TAG = AppLogger.class.getSimpleName();
    private String name;

    public AppLogger(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
