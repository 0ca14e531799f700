/*
 * Holds one installment row parsed from JSON: amounts, dates, status flags, a list of slip strings
 * and who settled it. parseJson fills the fields in a fixed order inside one try block. The
 * getters, isActive and isOverdue expose the results, and the class has no setters.
 */
package com.zenvinix.mobile.podibusiness.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Installment implements Serializable {

    private static final String TAG = Installment.class.getSimpleName();

    private boolean overdue;

    /**
     * parseJson appends to this list and getSlips returns it live, so parsing twice adds the slips
     * again.
     */
    private ArrayList<String> slips = new ArrayList<>();

    private int month;

    private int recordStatus;

    private double monthlyAmount;

    private double paidAmount;

    private long paymentDate;

    /**
     * Stored as a double while paymentDate is a long; both take the raw JSON number, with no unit
     * conversion here.
     */
    private double dueDate;

    private boolean activeInstallment;

    private int installmentId;

    private double delayedInterest;

    /**
     * Null until a non-null settledBy is parsed.
     */
    private String settledBy;

    public double getDelayedInterest() {
        return delayedInterest;
    }

    public double getDueDate() {
        return dueDate;
    }

    public int getInstallmentId() {
        return installmentId;
    }

    public int getMonth() {
        return month;
    }

    public double getMonthlyAmount() {
        return monthlyAmount;
    }

    public double getPaidAmount() {
        return paidAmount;
    }

    public long getPaymentDate() {
        return paymentDate;
    }

    public int getRecordStatus() {
        return recordStatus;
    }

    public String getSettledBy() {
        return settledBy;
    }

    public ArrayList<String> getSlips() {
        return slips;
    }

    /**
     * Most keys are checked only with has, so a key that is present with a JSON null value makes
     * its getter throw. The catch then stops parsing and every later field keeps its default. For
     * example, {"id":7,"month":null,"paidAmount":100} sets installmentId to 7, then getInt on
     * month throws, so paidAmount stays 0.0. Only paymentDate, delayedInterest and settledBy also
     * test isNull. Returns this.
     */
    public Installment parseJson(JSONObject obj) {

        try {
            if (obj.has("id")) {
                installmentId = obj.getInt("id");
            }

            if (obj.has("month")) {
                month = obj.getInt("month");
            }
            if (obj.has("createdDate")) {
                double createdDate = obj.getDouble("createdDate");
            }
            if (obj.has("recordStatus")) {
                this.recordStatus = obj.getInt("recordStatus");
            }

            if (obj.has("monthlyInstallment")) {
                this.monthlyAmount = obj.getDouble("monthlyInstallment");
            }


            if (obj.has("principal")) {
                double principal = obj.getDouble("principal");
            }
            if (obj.has("interestPayment")) {
                double interestPayment = obj.getDouble("interestPayment");
            }
            if (obj.has("principalPayment")) {
                double principalPayment = obj.getDouble("principalPayment");
            }
            if (obj.has("paymentDate") && !obj.isNull("paymentDate")) {
                paymentDate = obj.getLong("paymentDate");
            }
            if (obj.has("dueDate")) {
                dueDate = obj.getDouble("dueDate");
            }
            if (obj.has("endingPrincipal")) {
                double endingPrincipal = obj.getDouble("endingPrincipal");
            }
            if (obj.has("paidAmount")) {
                paidAmount = obj.getDouble("paidAmount");
            }
            if (obj.has("activeInstallment")) {
                activeInstallment = obj.getBoolean("activeInstallment");
            }

            // An error on any element leaves the earlier slips in the list and skips overdue,
            // delayedInterest and settledBy, which are read after it.
            if (obj.has("slips")) {
                JSONArray arr1 = obj.getJSONArray("slips");

                for (int i = 0; i < arr1.length(); i++) {
                    slips.add(arr1.getString(i));
                }
            }
            if (obj.has("overdue")) {
                overdue = obj.getBoolean("overdue");
            }

            // This key is also checked for JSON null, so a null value leaves 0.0 instead of ending
            // parsing.
            if (obj.has("delayedInterest") && !obj.isNull("delayedInterest")) {
                delayedInterest = obj.getDouble("delayedInterest");
            }

            if (obj.has("settledBy") && !obj.isNull("settledBy")) {
                settledBy = obj.getString("settledBy");
            }

        } catch (Exception ex) {
            //skip
        }

        return this;
    }

    public boolean isActive() {
        return activeInstallment;
    }

    public boolean isOverdue() {
        return overdue;
    }

}
