/*
 * Holds two Strings in order, first and second; both are fixed at construction and read back
 * through their getters.
 */
package com.zenvinix.mobile.podibusiness.data;

public class FirstSecondText {
    private String first;
    private String second;

    public FirstSecondText(String first, String second){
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
