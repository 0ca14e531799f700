/*
 * Declares a class with a single String accessor, getText, and no state.
 */
package com.zenvinix.mobile.podibusiness.data;

public class TextSource {
    public String getText() {
        throw null;
    }
}
