/*
 * Holds one token-request result for event subscribers: the token fields as received, the status,
 * and a creation time taken when the object is built.
 */
package com.zenvinix.mobile.podibusiness.data;

/**
 * Posted by OauthLoginTask with the token response and the status (SUCCESS, ERROR or
 * TEMPORARILY_UNAVAILABLE). On failure every token field is null.
 */
public class AuthWebJobCompletedEvent {

    private String accessToken;
    private String tokenType;
    private String refreshToken;
    /**
     * Boxed, so unboxing it into an int on a failed result would throw a NullPointerException.
     */
    private Integer expiresIn;
    private String scope;
    private String status;
    private boolean newUser;
    private boolean consumed;
    /**
     * Set at construction, so it records when the result was wrapped, not when the server
     * answered.
     */
    private final long timestamp = System.currentTimeMillis();

    public AuthWebJobCompletedEvent(String accessToken, String tokenType, String refreshToken, Integer expiresIn, String scope, String status) {
        this.accessToken = accessToken;
        this.tokenType = tokenType;
        this.refreshToken = refreshToken;
        this.expiresIn = expiresIn;
        this.scope = scope;
        this.status = status;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Same value as getAccessToken.
     */
    public String getToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public Integer getExpiresIn() {
        return expiresIn;
    }

    public String getStatus() {
        return status;
    }

    /**
     * The status when no token came back, otherwise null.
     */
    public String getError() {
        // The choice rests on the access token alone. With a null token and status ERROR this
        // returns "ERROR". With any token present it returns null, even if the status is not
        // SUCCESS.
        return accessToken == null ? status : null;
    }

    /**
     * The token response carries no such flag, so this stays false.
     */
    public boolean isNewUser() {
        return newUser;
    }

    /**
     * Time the event was built, in milliseconds.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public void consume() {
        consumed = true;
    }
}
