/*
 * Mutable set of payment fields: code, name, type, count, reference number, amount, status, note,
 * currency, rank and description. Each has a plain getter and setter with no validation.
 */
package com.zenvinix.mobile.podibusiness.model;

import java.io.Serializable;

public class Payment implements Serializable {
    /**
     * No field has an initializer, so unset strings read null and count, amount and rank read 0
     * until their setters run.
     */
    private String code;
    private String name;
    private String type;
    private int count;
    private String referenceNo;
    /**
     * amount is a double, so sums such as 0.1 + 0.2 carry binary rounding error. currency is a
     * separate string and is never applied to amount here.
     */
    private double amount;
    private String status;
    private String note;
    private String currency;
    private int rank;
    private String description;

    public int getCount() {
        return count;
    }

    public String getType() {
        return type;
    }

    public String getStatus() {
        return status;
    }

    public String getNote() {
        return note;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public int getRank()
    {
        return rank;
    }

    public String getDescription() {
        return description;
    }

    public String getCurrency() {
        return currency;
    }

    public String getReferenceNo() {
        return referenceNo;
    }

    public double getAmount() {
        return amount;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setReferenceNo(String referencecNo) {
        this.referenceNo = referencecNo;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }
}
