/*
 * Holds one money transfer's sender and recipient names and account numbers, amount, date value,
 * reference and record status, filled from JSON by fromJson. The constructor sets every string to
 * "" and every number to 0. fromJson overwrites a field only when its key is present and not JSON
 * null, so the getters return those defaults for anything the JSON leaves out.
 */
package com.zenvinix.mobile.podibusiness.model;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class MoneyTransfer implements Serializable {
    private static final String TAG = MoneyTransfer.class.getSimpleName();

    /**
     * Both are read with getLong, so values beyond the int range are kept intact.
     */
    private long createdDate;
    private long reference;

    private String fromAccountNumber;
    private String fromFirstName;
    private String fromLastName;
    private String toFirstName;
    private String toLastName;
    private String toAccountNumber;
    private double amount;
    private int recordStatus;

    public MoneyTransfer() {
        this.createdDate = 0;
        this.reference = 0;
        this.fromAccountNumber = "";
        this.fromFirstName = "";
        this.fromLastName = "";
        this.toFirstName = "";
        this.toLastName = "";
        this.toAccountNumber = "";
        this.amount = 0;
        this.recordStatus = 0;
    }

    public double getAmount() {
        return amount;
    }

    public long getCreatedDate() {
        return createdDate;
    }

    public String getFromAccountNumber() {
        return fromAccountNumber;
    }

    public String getFromFirstName() {
        return fromFirstName;
    }

    public String getFromLastName() {
        return fromLastName;
    }

    public int getRecordStatus() {
        return recordStatus;
    }

    public long getReference() {
        return reference;
    }

    public String getToAccountNumber() {
        return toAccountNumber;
    }

    public String getToFirstName() {
        return toFirstName;
    }

    public String getToLastName() {
        return toLastName;
    }

    /**
     * Fields are filled in the order below, and the first value that cannot be converted stops the
     * rest. Fields set before it keep their new values, and later ones keep their defaults. For
     * example, if amount is given as "abc", the names, account numbers and createdDate are
     * updated, while amount, recordStatus and reference stay 0. The same instance is returned so
     * the call can follow construction.
     */
    public MoneyTransfer fromJson(JSONObject object) {

        try {

            // id is read first, so an id that getInt cannot read stops every field after it.
            if(object.has("id")&&!object.isNull("id"))
            {
                int id=object.getInt("id");
            }

            if(object.has("toFirstName")&&!object.isNull("toFirstName"))
            {
                String toFirstName=object.getString("toFirstName");
                this.toFirstName=toFirstName;
            }

            if(object.has("toLastName")&&!object.isNull("toLastName"))
            {
                String toLastName=object.getString("toLastName");
                this.toLastName=toLastName;
            }

            if(object.has("toAccountNumber")&&!object.isNull("toAccountNumber"))
            {
                String toAccountNumber=object.getString("toAccountNumber");
                this.toAccountNumber=toAccountNumber;
            }

            if(object.has("fromFirstName")&&!object.isNull("fromFirstName"))
            {
                String fromFirstName=object.getString("fromFirstName");
                this.fromFirstName=fromFirstName;
            }

            if(object.has("fromLastName")&&!object.isNull("fromLastName"))
            {
                String fromLastName=object.getString("fromLastName");
                this.fromLastName=fromLastName;
            }

            if(object.has("fromAccountNumber")&&!object.isNull("fromAccountNumber"))
            {
                String fromAccountNumber=object.getString("fromAccountNumber");
                this.fromAccountNumber=fromAccountNumber;
            }

            if(object.has("createdDate")&&!object.isNull("createdDate"))
            {
                long createdDate= object.getLong("createdDate");
                this.createdDate=createdDate;
            }

            if(object.has("amount")&&!object.isNull("amount"))
            {
                double amount= object.getDouble("amount");
                this.amount=amount;
            }

            if(object.has("recordStatus")&&!object.isNull("recordStatus"))
            {
                int recordStatus=object.getInt("recordStatus");
                this.recordStatus=recordStatus;
            }

            if(object.has("reference")&&!object.isNull("reference"))
            {
                long reference=object.getLong("reference");
                this.reference=reference;
            }


        } catch (Exception e) {
            // The failure is logged with its message and swallowed, so callers cannot tell a
            // partial parse from a full one. A null object also ends up here, and every field
            // keeps its default.
            Log.d(TAG,"MoneyTransferDetails: "+e.getMessage());
        }
        return this;
    }
}
