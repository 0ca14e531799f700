/*
 * Holds two strings passed as first then second; the order in which the constructor assigns them
 * does not affect the result.
 */
package com.zenvinix.mobile.podibusiness.data;

public class StringPair {
    private String second;

    private String first;

    public StringPair(String first, String second) {
        this.second = second;
        this.first = first;
    }

    public String getSecond() {
        return this.second;
    }

    public String getFirst() {
        return this.first;
    }
}
