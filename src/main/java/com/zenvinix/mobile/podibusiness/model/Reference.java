/*
 * Holds a single display string that the constructor sets once and the getter returns unchanged.
 */
package com.zenvinix.mobile.podibusiness.model;

/**
 * One line of text shown in a scope or terms list.
 */
public class Reference {

    private String reference;

    public Reference(String reference) {
        this.reference = reference;
    }

    public String getReference() {
        return reference;
    }
}
