/*
 * Mutable holder for a street, city and zip code as plain strings; every field reads null until
 * its setter runs, and nothing here checks or formats the values.
 */
package com.zenvinix.mobile.podibusiness.model;

import java.io.Serializable;

public class Address implements Serializable {
    private String street;
    private String city;
    private String zipCode;

    public String getCity() {
        return city;
    }

    public String getStreet() {
        return street;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }
}
