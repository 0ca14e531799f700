package com.zenvinix.mobile.podibusiness.data;

/**
 * No call to fetch ever returns a value.
 */
public class SmsReceivedMessage {

    /**
     * Callers get an exception every time, never a String.
     */
    public String fetch() {
        // No body; always throws a NullPointerException.
        throw null;
    }
}
