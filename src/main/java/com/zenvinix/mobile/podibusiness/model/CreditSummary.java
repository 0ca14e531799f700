/*
 * Parses a credit amount, due date, utilized amount and remaining amount from JSON into doubles
 * that default to 0.0.
 */
package com.zenvinix.mobile.podibusiness.model;

import java.io.Serializable;

import org.json.JSONObject;

public class CreditSummary implements Serializable {
    private static final String TAG = CreditSummary.class.getSimpleName();

    private double creditAmount = 0.0;
    private double dueDate = 0.0;
    private double totalUtilizedAmount = 0.0;
    private double remainingAmount = 0.0;

    public CreditSummary() {
    }

    public double getCreditAmount() {
        return creditAmount;
    }

    public double getDueDate() {
        return dueDate;
    }

    public double getRemainingAmount() {
        return remainingAmount;
    }

    public double getTotalUtilizedAmount() {
        return totalUtilizedAmount;
    }

    /**
     * Fills in place and returns this. Each key is read only when present and non-null, so
     * {"creditAmount":1000,"remainingAmount":250} gives 1000.0 and 250.0 and leaves dueDate and
     * totalUtilizedAmount at 0.0.
     */
    public CreditSummary fromJson(JSONObject jsonObject) {

        try {

            if (jsonObject.has("creditAmount") && jsonObject.isNull("creditAmount") == false)
                creditAmount = jsonObject.getDouble("creditAmount");

            // read but not kept
            if (jsonObject.has("totalAmount") && jsonObject.isNull("totalAmount") == false) {
                jsonObject.getDouble("totalAmount");
            }

            // dueDate is kept as a double whatever numeric form the JSON sends. A value that
            // cannot convert throws, and the empty catch skips the remaining keys.
            if (jsonObject.has("dueDate") && jsonObject.isNull("dueDate") == false)
                dueDate = jsonObject.getDouble("dueDate");

            if (jsonObject.has("totalUtilizedAmount") && jsonObject.isNull("totalUtilizedAmount") == false)
                totalUtilizedAmount = jsonObject.getDouble("totalUtilizedAmount");

            if (jsonObject.has("remainingAmount") && jsonObject.isNull("remainingAmount") == false)
                remainingAmount = jsonObject.getDouble("remainingAmount");


        } catch (Exception e) {
        }
        return this;
    }
}
