/*
 * Pairs two strings given as first then second; with private fields and no setters, the pair never
 * changes.
 */
package com.zenvinix.mobile.podibusiness.data;

public class ValuePairAlt {
    private String second;

    private String first;

    public ValuePairAlt(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public String getSecond() {
        return second;
    }

    public String getFirst() {
        return first;
    }
}
