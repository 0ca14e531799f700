/*
 * Parses a bank name and its list of branch names from JSON into an object that callers read
 * through getters.
 */
package com.zenvinix.mobile.podibusiness.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BankBranches implements Serializable {
    private static final String TAG = BankBranches.class.getSimpleName();

    private String bankName;
    private List<String> branches = new ArrayList<>();

    public BankBranches() {
    }

    public String getBankName() {
        return bankName;
    }

    /**
     * Returns the live list, not a copy, so a caller's changes alter this object.
     */
    public List<String> getBranches() {
        return branches;
    }

    /**
     * Fills in place and returns this. Branch strings are appended to the existing list, so
     * calling it twice on one instance with ["A"] leaves two "A" entries.
     */
    public BankBranches fromJson(JSONObject jsonObject) {
        try {

            if (jsonObject.has("bankName") && jsonObject.getString("bankName") != null)
                bankName = jsonObject.getString("bankName");

            if (jsonObject.has("branches") && jsonObject.getJSONArray("branches") != null) {

                JSONArray jsonArray = jsonObject.getJSONArray("branches");
                for (int i = 0; i < jsonArray.length(); i++) {
                    branches.add(jsonArray.getString(i));
                }
            }
        } catch (Exception e) {
        }

        return this;

    }
}
