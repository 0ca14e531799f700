package com.zenvinix.mobile.podibusiness.data;

/**
 * Every call to fetch ends in an exception, so callers never receive a String.
 */
public class SignoutCompletedEvent {

    /**
     * Callers must handle the exception, because this method has no normal return path.
     */
    public String fetch() {
        // No body; always throws a NullPointerException.
        throw null;
    }
}
