/*
 * Holds one code fixed at construction; getCode and fetch both return it unchanged.
 */
package com.zenvinix.mobile.podibusiness.data;

/**
 * Carries the code read from a received SMS.
 */
public class SmsReceivedEvent {

    private String code;

    public SmsReceivedEvent(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public String fetch() {
        return code;
    }
}
