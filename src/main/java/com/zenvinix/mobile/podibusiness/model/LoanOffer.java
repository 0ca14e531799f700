/*
 * Reads a loan offer from JSON and keeps three values, the offered amount, interest rate and
 * number of terms, exposed through getters. parseJson walks the object's keys in a fixed order,
 * and the three it stores come from amountOffer, interestRateOffer and termsOffer.
 */
package com.zenvinix.mobile.podibusiness.model;

import java.io.Serializable;

import org.json.JSONObject;

public class LoanOffer implements Serializable {

    private static final String TAG = LoanOffer.class.getSimpleName();

    /**
     * Zero until a non-null termsOffer is parsed; the other two fields likewise stay 0 until their
     * keys are read.
     */
    private int termsOffer;

    private double interestRateOffer;

    private double amountOffer;


    public double getAmountOffer() {
        return amountOffer;
    }

    public double getInterestRateOffer() {
        return interestRateOffer;
    }

    public int getTermsOffer() {
        return termsOffer;
    }


    /**
     * Each key is read only when present and not JSON null, so a missing offer value leaves 0. The
     * reads share one try block, so an exception, such as a string value getDouble can't parse,
     * stops the rest. For example, a bad initialAmount, read between amountOffer and termsOffer,
     * leaves termsOffer and interestRateOffer at 0 while amountOffer is already set. Returns this.
     */
    public LoanOffer parseJson(JSONObject obj) {

        try {

            if (obj.has("id")&& !obj.isNull("id")) {
                int id = obj.getInt("id");
            }

            if (obj.has("createdDate") && !obj.isNull("createdDate")) {
                double createdDate = obj.getDouble("createdDate");
            }
            if (obj.has("updatedDate") && !obj.isNull("updatedDate")) {
                double updatedDate = obj.getDouble("updatedDate");
            }
            if (obj.has("amountOffer") && !obj.isNull("amountOffer")) {
                this.amountOffer = obj.getDouble("amountOffer");
            }

            if (obj.has("initialAmount") && !obj.isNull("initialAmount")) {
                double initialAmount = obj.getDouble("initialAmount");
            }
            if (obj.has("termsOffer") && !obj.isNull("termsOffer")) {
                this.termsOffer = obj.getInt("termsOffer");
            }
            if (obj.has("initialTerms") && !obj.isNull("initialTerms")) {
                int initialTerms = obj.getInt("initialTerms");
            }
            if (obj.has("initialInterestRate") && !obj.isNull("initialInterestRate")) {
                double initialInterestRate = obj.getDouble("initialInterestRate");
            }
            if (obj.has("interestRateOffer") && !obj.isNull("interestRateOffer")) {
                this.interestRateOffer = obj.getDouble("interestRateOffer");
            }
            if (obj.has("recordStatus") && !obj.isNull("recordStatus")) {
                int recordStatus = obj.getInt("recordStatus");
            }


        } catch (Exception ex) {
            //skip
        }

        return this;
    }

}
