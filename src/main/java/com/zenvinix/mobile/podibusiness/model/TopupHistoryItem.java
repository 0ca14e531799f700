/*
 * Read-only record of one top-up: type, mobile number, telco, amount, description, reference and a
 * long timestamp. All of them come from the constructor and are exposed through getters with no
 * conversion, so the amount stays as the text it was given.
 */
package com.zenvinix.mobile.podibusiness.model;

/**
 * Unlike the other models here it is not Serializable, so serializing an object that holds one
 * fails. Fields are set only by the constructor.
 */
public class TopupHistoryItem {
    private String amount;
    private String description;
    private long timestamp;
    private int type;
    private String mobileNumber;
    private String telco;
    private String reference;

    /**
     * Arguments come in a different order from the fields: type first, then status, mobile number,
     * amount, telco, timestamp, points and description, with reference last. Callers must pass
     * them in that order.
     */
    public TopupHistoryItem(int type, String status, String mobileNumber, String amount, String telco, long timestamp, String points, String description, String reference) {
        this.mobileNumber = mobileNumber;
        this.amount = amount;
        this.telco = telco;
        this.timestamp = timestamp;
        this.description = description;
        this.reference = reference;
        this.type = type;
    }

    public String getAmount() {
        return amount;
    }

    public String getDescription() {
        return description;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getType() {
        return type;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getTelco() {
        return telco;
    }

    public String getReference() {

        return reference;
    }


}
