/*
 * Pairs a name, code, count and PaymentOptions value, all set by the constructor with no setters
 * afterwards. The constructor overwrites the field defaults, so null arguments stay null.
 */
package com.zenvinix.mobile.podibusiness.model;

import java.io.Serializable;

public class CatalogItem implements Serializable {
    private String name="";
    private String code="";
    private int count=0;
    private PaymentOptions option;

    public CatalogItem(String name, String code, int count, PaymentOptions option) {
        this.name = name;
        this.code = code;
        this.count = count;
        this.option = option;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public PaymentOptions getOption() {
        return option;
    }

    public int getCount() {
        return count;
    }
}
