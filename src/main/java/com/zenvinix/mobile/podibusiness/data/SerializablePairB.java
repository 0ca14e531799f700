/*
 * Serializable holder for two strings, first and second, assigned in the constructor and returned
 * by getters; no setters exist.
 */
package com.zenvinix.mobile.podibusiness.data;

import java.io.Serializable;

public class SerializablePairB implements Serializable {
public String getSecond() {
return this.second;
}
    private String first;

    private String second;

public String getFirst() {
return this.first;
}
    public SerializablePairB(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
