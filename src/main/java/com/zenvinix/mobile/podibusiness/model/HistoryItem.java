/*
 * Immutable holder for one history row, with every field a string exactly as given to the
 * constructor. Every field has a getter except roundedAmount, which is stored but never returned.
 */
package com.zenvinix.mobile.podibusiness.model;

/**
 * One earnings history entry, as HistoryRequest builds it. The amount is in hundredths; the
 * reference is the telco reference, with the utility reference as the alternate.
 */
public class HistoryItem {

    private String amount;
    private String roundedAmount;
    private String date;
    private String txnType;
    private String referenceDetail;
    private String connectionDetail;
    private String reference;
    private String altReference;
    /**
     * Service fee and commission stay as text, and nothing here parses them.
     */
    private String serviceFee;
    private String commission;
    private String accountReference;

    /**
     * Takes eleven positional strings of the same type, so the compiler cannot catch swapped
     * arguments. For example, reference and altReference in the wrong order compile silently.
     */
    public HistoryItem(String amount, String roundedAmount, String date, String txnType, String referenceDetail, String connectionDetail, String reference, String altReference, String serviceFee, String commission, String accountReference) {
        this.amount = amount;
        this.roundedAmount = roundedAmount;
        this.date = date;
        this.txnType = txnType;
        this.referenceDetail = referenceDetail;
        this.connectionDetail = connectionDetail;
        this.reference = reference;
        this.altReference = altReference;
        this.serviceFee = serviceFee;
        this.commission = commission;
        this.accountReference = accountReference;
    }

    public String getAmount() {
        return amount;
    }

    public String getDate() {
        return date;
    }

    public String getTxnType() {
        return txnType;
    }

    public String getReferenceDetail() {
        return referenceDetail;
    }

    public String getConnectionDetail() {
        return connectionDetail;
    }

    public String getReference() {
        return reference;
    }

    public String getAltReference() {
        return altReference;
    }

    public String getServiceFee() {
        return serviceFee;
    }

    public String getCommission() {
        return commission;
    }

    public String getAccountReference() {
        return accountReference;
    }
}
