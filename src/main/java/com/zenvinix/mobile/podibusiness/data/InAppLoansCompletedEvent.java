/*
 * A serializable event type whose fetch method declares a String result yet never completes
 * normally.
 */
package com.zenvinix.mobile.podibusiness.data;

import java.io.Serializable;

/**
 * This class is Serializable yet holds no fields. Calling fetch always ends in an exception.
 */
public class InAppLoansCompletedEvent implements Serializable {

    public String fetch() {
        // No body; always throws a NullPointerException.
        throw null;
    }
}
