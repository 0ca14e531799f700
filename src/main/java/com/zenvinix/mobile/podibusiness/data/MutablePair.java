/*
 * Holds two strings, first and second; the fields are package-private, so same-package code can
 * change them directly.
 */
package com.zenvinix.mobile.podibusiness.data;

public class MutablePair {
public String getSecond() {
return this.second;
}
    String first;

    String second;

    public String getFirst() {
        return this.first;
    }

    public MutablePair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
