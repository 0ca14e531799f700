/*
 * Serializable holder for two strings, first and second; both are fixed at construction, and
 * String fields serialize without extra handling.
 */
package com.zenvinix.mobile.podibusiness.data;

import java.io.Serializable;

public class SerializableFirstSecondPair implements Serializable
{
    private String second;

    private String first;

    public SerializableFirstSecondPair(String first, String second) {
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
