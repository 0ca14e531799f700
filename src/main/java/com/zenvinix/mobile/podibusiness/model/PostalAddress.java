/*
 * Mutable address made of two lines, a city and a postcode, set and read through plain accessors.
 * Setters store values as given, with no checks.
 */
package com.zenvinix.mobile.podibusiness.model;

import java.io.Serializable;

public class PostalAddress implements Serializable {

    /**
     * All four fields start null until their setters run.
     */
    private String line1;

    private String line2;

    private String city;

    private String postcode;


    public String getLine2() {
        return line2;
    }

    public String getCity() {
        return city;
    }

    public String getLine1() {
        return line1;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setRegion(String region) {
    }

    public void setLine2(String line2) {
        this.line2 = line2;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setLine1(String line1) {
        this.line1 = line1;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }
}
