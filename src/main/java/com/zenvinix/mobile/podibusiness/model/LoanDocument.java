/*
 * Parses a loan document's type and recordStatus ints from JSON. Other keys are read only for
 * conversion and are not stored.
 */
package com.zenvinix.mobile.podibusiness.model;

import java.io.Serializable;

import org.json.JSONObject;

public class LoanDocument implements Serializable {
    private static final String TAG = LoanDocument.class.getSimpleName();

    private int type;
    private int recordStatus;

    public LoanDocument() {
    }

    public int getRecordStatus() {
        return recordStatus;
    }

    public int getType() {
        return type;
    }

    /**
     * Returns this. Each key is guarded by isNull, which is also true for missing keys, and the
     * empty catch stops at the first key that fails to convert, leaving later fields at 0.
     */
    public LoanDocument fromJson(JSONObject jsonObject) {
        try {

            if (jsonObject.isNull("id") == false && jsonObject.has("id"))
                jsonObject.getInt("id");

            if (jsonObject.isNull("description") == false && jsonObject.has("description"))
                jsonObject.getString("description");

            if (jsonObject.isNull("imageName") == false && jsonObject.has("imageName"))
                jsonObject.getString("imageName");

            if (jsonObject.isNull("type") == false && jsonObject.has("type"))
                type = jsonObject.getInt("type");

            if (jsonObject.isNull("recordStatus") == false && jsonObject.has("recordStatus"))
                recordStatus = jsonObject.getInt("recordStatus");

            if (jsonObject.isNull("createdDate") == false && jsonObject.has("createdDate"))
                jsonObject.getLong("createdDate");

            // A nested userLoan is parsed into a local Loan that is then dropped. Errors inside it
            // are logged by Loan.fromJson and never reach this catch.
            if (jsonObject.isNull("userLoan") == false && jsonObject.has("userLoan")) {
                Loan l = new Loan();
                l.fromJson(jsonObject.getJSONObject("userLoan"));
            }
        } catch (Exception e) {
        }
        return this;
    }
}
