/*
 * Carries a challenge-job outcome to subscribers: the constructor fixes the status and the payment
 * fields, and the job may later attach a message.
 */
package com.zenvinix.mobile.podibusiness.data;

/**
 * Posted by the challenge jobs. The first value is the outcome (CHALLENGE_PAYMENT, PROCEED,
 * PAYMENT_REQUEST_REJECTED, the blacklisted status, FAILURE, INVALID_TOKEN or ERROR), read as both
 * status and type. Only CHALLENGE_PAYMENT and PROCEED carry the payment details. The message
 * starts as "" and holds the server's text when the job sets it.
 */
public class VerifyTransactionEvent {

    private String status;
    private String amount;
    private String requestId;
    private String cardId;
    private String reference;
    private String code;
    private String accountOrMobileNumber;
    private String token;
    private String challengeReference;
    private String requestTag;
    private String url;
    /**
     * Initialised here, so getMessage returns a non-null value until a setter stores something
     * else.
     */
    private String message = "";

    /**
     * All eleven parameters are Strings, so only their order decides which field each value fills.
     */
    public VerifyTransactionEvent(String status, String amount, String requestId, String cardId, String reference, String code, String accountOrMobileNumber, String token, String challengeReference, String requestTag, String url) {
        this.status = status;
        this.amount = amount;
        this.requestId = requestId;
        this.cardId = cardId;
        this.reference = reference;
        this.code = code;
        this.accountOrMobileNumber = accountOrMobileNumber;
        this.token = token;
        this.challengeReference = challengeReference;
        this.requestTag = requestTag;
        this.url = url;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Same field as getStatus, for code that reads the outcome as a type.
     */
    public String getType() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    /**
     * This and setData both overwrite the same message: calling setErrorMessage("Timeout") and
     * then setData("OK") leaves getMessage returning "OK".
     */
    public void setErrorMessage(String message) {
        this.message = message;
    }

    public void setData(String message) {
        this.message = message;
    }
}
