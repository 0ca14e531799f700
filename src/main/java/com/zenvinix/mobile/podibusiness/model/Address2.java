package com.zenvinix.mobile.podibusiness.model;

/**
 * Three text lines. WalletBalanceFetcher's PlaceRecord puts the wallet balance in the first, so
 * getBalance returns it.
 */
public class Address2 {

    private String line1;
    private String line2;
    private String line3;

    public Address2(String line1, String line2, String line3) {
        this.line1 = line1;
        this.line2 = line2;
        this.line3 = line3;
    }

    public String getBalance() {
        return line1;
    }
}
