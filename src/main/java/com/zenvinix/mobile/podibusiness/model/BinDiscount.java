/*
 * Describes a discount tied to a bin string, with an amount, a discountPct flag and a promo code,
 * parsed from JSON.
 */
package com.zenvinix.mobile.podibusiness.model;

import java.io.Serializable;

import org.json.JSONObject;

public class BinDiscount implements Serializable {

    private static final String TAG = BinDiscount.class.getSimpleName();
    private String bin = "";
    private double discount = 0;
    private String promoCode = "";
    private boolean discountPct = false;

    public BinDiscount() {
    }

    public String getBin() {
        return bin;
    }

    public double getDiscount() {
        return discount;
    }

    public String getPromoCode() {
        return promoCode;
    }

    /**
     * Keys are checked with has() only, so a JSON null makes the typed getter throw. The Throwable
     * catch then ends parsing: a null discount, for example, leaves discountPct false and
     * promoCode "" at their defaults.
     */
    public BinDiscount fromJson(JSONObject jsonObject) {

        try {

            if (jsonObject.has("bin"))
                bin = jsonObject.getString("bin");

            if (jsonObject.has("discount"))
                discount = jsonObject.getDouble("discount");

            if (jsonObject.has("discountPct"))
                discountPct = jsonObject.getBoolean("discountPct");

            if (jsonObject.has("promoCode"))
                promoCode = jsonObject.getString("promoCode");

        } catch (Throwable t) {

        }

        return this;
    }

    public boolean isDiscountPct() {
        return discountPct;
    }
}
