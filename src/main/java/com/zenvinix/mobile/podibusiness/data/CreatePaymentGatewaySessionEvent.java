/*
 * Carries a payment-gateway session result to subscribers; the four constructor values are stored
 * as given, and the status, session id and message can be read back.
 */
package com.zenvinix.mobile.podibusiness.data;

/**
 * Posted by MpgSessionRequest: the status, the decoded session id on success, and the server's
 * message on failure ("" when it sent none).
 */
public class CreatePaymentGatewaySessionEvent {

    private String status;
    private String sessionId;
    private String detail;
    private String message;

    /**
     * All four parameters are Strings, so the argument order alone decides which field each value
     * fills.
     */
    public CreatePaymentGatewaySessionEvent(String status, String sessionId, String detail, String message) {
        this.status = status;
        this.sessionId = sessionId;
        this.detail = detail;
        this.message = message;
    }

    public String getStatus() {
        return status;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getMessage() {
        return message;
    }
}
