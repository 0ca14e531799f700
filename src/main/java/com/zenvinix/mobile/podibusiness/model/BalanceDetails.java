/*
 * Keeps three lines of text from its constructor. Only the first can be read back, through
 * getBalance, and the other two are stored but never returned.
 */
package com.zenvinix.mobile.podibusiness.model;

/**
 * Three text lines. WalletBalanceFetcher's LoyaltyPointsBalanceEvent puts the wallet balance in the first, so
 * getBalance returns it.
 */
public class BalanceDetails {

    private String line1;
    private String line2;
    private String line3;

    public BalanceDetails(String line1, String line2, String line3) {
        this.line1 = line1;
        this.line2 = line2;
        this.line3 = line3;
    }

    public String getBalance() {
        return line1;
    }
}
