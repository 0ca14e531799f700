/*
 * Holds a first and second string, both fixed in the constructor and returned unchanged by the
 * getters, with no setters.
 */
package com.zenvinix.mobile.podibusiness.data;

public class StringPairHolder
{
    private String second;

    private String first;

    public StringPairHolder(String first, String second) {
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
