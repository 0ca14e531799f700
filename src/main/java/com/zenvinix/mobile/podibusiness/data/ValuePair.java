/*
 * Holds two strings, first and second, both fixed by the constructor and returned as stored by the
 * getters.
 */
package com.zenvinix.mobile.podibusiness.data;

public class ValuePair {
    private String first;

    private String second;

    public ValuePair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public String getSecond() {
        return this.second;
    }

    public String getFirst() {
        return this.first;
    }
}
