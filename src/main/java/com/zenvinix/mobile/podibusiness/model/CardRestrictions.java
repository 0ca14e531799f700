/*
 * Builds two lists from a JSON object: brand entries from applicableCardBrands and bin entries
 * from applicableBins. Each array element is turned into a BrandDiscount or BinDiscount through
 * its own fromJson. Callers create an instance, call parseJson, then read the lists.
 */
package com.zenvinix.mobile.podibusiness.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardRestrictions implements Serializable {

    private static final String TAG = CardRestrictions.class.getSimpleName();

    /**
     * Filled only by parseJson; the getters return these live lists, not copies.
     */
    private ArrayList<BrandDiscount> cardBrands = new ArrayList<>();
    private ArrayList<BinDiscount> bins = new ArrayList<>();

    public ArrayList<BinDiscount> getBins() {
        return bins;
    }

    public ArrayList<BrandDiscount> getCardBrands() {
        return cardBrands;
    }

    /**
     * Appends to the existing lists, so a second call on the same instance adds the entries again.
     * Any Throwable, such as an array element that is not an object failing the cast, ends parsing
     * at that point and keeps whatever was already added. It returns this in every case.
     */
    public CardRestrictions parseJson(JSONObject obj){

        try {


            if (obj.has("applicableCardBrands")) {
                JSONArray arr = obj.getJSONArray("applicableCardBrands");

                for (int i = 0; i < arr.length(); i++) {
                    BrandDiscount brand = new BrandDiscount();
                    brand.fromJson((JSONObject) arr.get(i));
                    cardBrands.add(brand);
                }
            }

            if (obj.has("applicableBins")) {
                JSONArray arr1 = obj.getJSONArray("applicableBins");

                for (int i = 0; i< arr1.length(); i++){
                    BinDiscount bin = new BinDiscount();
                    bin.fromJson((JSONObject) arr1.get(i));
                    bins.add(bin);
                }
            }
        }catch ( Throwable ignored) {
            //skip
        }
        return this;
    }

}
