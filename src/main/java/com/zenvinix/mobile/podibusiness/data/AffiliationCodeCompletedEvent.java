/*
 * Carries a profile-load result to its subscribers; the values are fixed in the constructor and
 * exposed only through getters.
 */
package com.zenvinix.mobile.podibusiness.data;

/**
 * Posted by ProfileLoadTask: the status, the affiliation code (the stored mobile number) and the
 * caller's builder, passed on as received.
 */
public class AffiliationCodeCompletedEvent {

    private String status;
    private String affiliationCode;
    private StringBuilder builder;

    public AffiliationCodeCompletedEvent(String status, String affiliationCode, StringBuilder builder) {
        this.status = status;
        this.affiliationCode = affiliationCode;
        this.builder = builder;
    }

    public String getStatus() {
        return status;
    }

    public String getAffiliationCode() {
        return affiliationCode;
    }

    /**
     * Another name for getAffiliationCode, returning the same field.
     */
    public String getCode() {
        return affiliationCode;
    }
}
