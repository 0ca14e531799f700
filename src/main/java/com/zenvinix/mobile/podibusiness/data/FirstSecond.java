/*
 * Ordered pair of two Strings, first and second, set once by the constructor and exposed through
 * getters, with no setters.
 */
package com.zenvinix.mobile.podibusiness.data;

public class FirstSecond {
    private String first;
    private String second;

    public FirstSecond(String first, String second){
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
