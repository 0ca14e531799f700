/*
 * Holds a first and a second string, set by the constructor and read through getters, with no
 * setters.
 */
package com.zenvinix.mobile.podibusiness.data;

public class PairedStrings {
public String getSecond() {
return this.second;
}
    private String first;

    private String second;

public String getFirst() {
return this.first;
}
    public PairedStrings(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
