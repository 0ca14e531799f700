/*
 * Carries an email and password update result to subscribers as two Strings, read back unchanged.
 */
package com.zenvinix.mobile.podibusiness.data;

/**
 * Posted by SetPasswordAndEmailWebJob: the server's "data" text as the result, then the status.
 */
public class EmailUpdateEvent {

    private String result;
    private String status;

    /**
     * Both parameters are Strings, so swapped arguments compile without complaint.
     */
    public EmailUpdateEvent(String result, String status) {
        this.result = result;
        this.status = status;
    }

    public String getResult() {
        return result;
    }

    public String getStatus() {
        return status;
    }
}
