/*
 * Keeps only the phone number and score. The constructor's id, name and mobileNumber arguments are
 * accepted and dropped.
 */
package com.zenvinix.mobile.podibusiness.model;

import java.io.Serializable;

/**
 * A friend's phone number and score. The score is in hundredths, as text.
 */
public class Friend implements Serializable {

    private String phoneNumber;
    private String score;

    public Friend(int id, String name, String phoneNumber, String score, String mobileNumber) {
        this.phoneNumber = phoneNumber;
        this.score = score;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getScore() {
        return score;
    }
}
