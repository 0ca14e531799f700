/*
 * Serializable pair of strings, first then second, set by the constructor; without setters, the
 * pair stays as constructed for its lifetime.
 */
package com.zenvinix.mobile.podibusiness.data;

import java.io.Serializable;

public class SerializableStringPair
        implements Serializable
{
    private String first;

    private String second;

    public SerializableStringPair(String first, String second) {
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
