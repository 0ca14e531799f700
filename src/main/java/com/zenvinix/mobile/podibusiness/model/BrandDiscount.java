/*
 * Same shape as BinDiscount but keyed by a brand string: an amount, a discountPct flag and a promo
 * code, which default to 0, false and "".
 */
package com.zenvinix.mobile.podibusiness.model;

import java.io.Serializable;

import org.json.JSONObject;

public class BrandDiscount implements Serializable {
    private static final String TAG = BrandDiscount.class.getSimpleName();
    private String brand = "";
    private double discount = 0;
    private String promoCode = "";
    private boolean discountPct = false;

    public String getBrand() {
        return brand;
    }

    public double getDiscount() {
        return discount;
    }

    public String getPromoCode() {
        return promoCode;
    }

    /**
     * Reads brand, discount, discountPct and promoCode in that order inside one Throwable catch. A
     * failure on one key leaves it and every later key at its default, and the method still
     * returns this.
     */
    public BrandDiscount fromJson(JSONObject jsonObject) {

        try {

            if (jsonObject.has("brand"))
                brand = jsonObject.getString("brand");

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
