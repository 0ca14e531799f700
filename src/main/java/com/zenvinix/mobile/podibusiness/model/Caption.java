/*
 * Holds a text string set in the constructor and read through getText.
 */
package com.zenvinix.mobile.podibusiness.model;

import java.io.Serializable;

public class Caption implements Serializable {
    private String text;
    public Caption(String prefix, String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
