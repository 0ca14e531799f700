/*
 * Builds a loan from a JSON object: account and bank details, status, amount, dates and interest
 * rate, plus nested installments, documents, an offer and a credit summary. The nested lists are
 * filled by calling Installment.parseJson and LoanDocument.fromJson for each element. The single
 * nested objects come from LoanOffer.parseJson and CreditSummary.fromJson. There are no setters,
 * so calling fromJson on a fresh instance is how values get in, and the getters return what it
 * stored.
 */
package com.zenvinix.mobile.podibusiness.model;

import java.io.Serializable;
import java.util.ArrayList;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class Loan implements Serializable {
    private static final String TAG = Loan.class.getSimpleName();
    private int recordId = 0;

    private String accountName = "";
    private String accountNumber = "";
    private String bankName = "";
    private String branch = "";
    private int loanStatus = 0;
    private String loanId = "";
    private double amount = 0.0;
    private double appliedDate = 0.0;
    private double maturityDate = 0.0;
    private double interestRate = 0.0;

    /**
     * Both lists start empty and are only appended to, so a second fromJson on the same instance
     * adds duplicates instead of replacing them.
     */
    private ArrayList<Installment> installments = new ArrayList<>();
    private ArrayList<LoanDocument> userLoanDocuments = new ArrayList<>();
    /**
     * These stay null unless the JSON carries a non-null userLoanOffer or details object, so
     * callers must null-check them.
     */
    private LoanOffer userLoanOffer = null;
    private CreditSummary details = null;

    public String getAccountName() {
        return accountName;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public double getAmount() {
        return amount;
    }

    public double getAppliedDate() {
        return appliedDate;
    }

    public String getBankName() {
        return bankName;
    }

    public String getBranch() {
        return branch;
    }

    public int getRecordId() {
        return recordId;
    }

    public CreditSummary getDetails() {
        return details;
    }

    public ArrayList<Installment> getInstallments() {
        return installments;
    }

    public double getInterestRate() {
        return interestRate;
    }

    public ArrayList<LoanDocument> getUserLoanDocuments() {
        return userLoanDocuments;
    }

    public String getLoanId() {
        return loanId;
    }

    public int getLoanStatus() {
        return loanStatus;
    }

    public double getMaturityDate() {
        return maturityDate;
    }

    public LoanOffer getUserLoanOffer() {
        return userLoanOffer;
    }

    /**
     * All reads share one try. The first key that fails, such as a non-numeric loanStatus, logs
     * the error and leaves that key and every later one at its default, while earlier fields keep
     * their parsed values.
     */
    public Loan fromJson(JSONObject jsonObject) {

        try {

            if (jsonObject.has("id"))
                recordId = jsonObject.getInt("id");

            // The keys from here through userDataVerified are read without being stored. A typed
            // read still throws on a wrong type, which can end parsing before the account fields.
            if (jsonObject.has("fullName") && jsonObject.getString("fullName") != null)
                jsonObject.getString("fullName");

            if (jsonObject.has("nic") && jsonObject.getString("nic") != null)
                jsonObject.getString("nic");

            if (jsonObject.has("nicFrontImage") && jsonObject.getString("nicFrontImage") != null)
                jsonObject.getString("nicFrontImage");

            if (jsonObject.has("nicBackImage") && jsonObject.getString("nicBackImage") != null)
                jsonObject.getString("nicBackImage");

            if (jsonObject.has("billImage") && jsonObject.getString("billImage") != null)
                jsonObject.getString("billImage");

            if (jsonObject.has("address") && jsonObject.getString("address") != null)
                jsonObject.getString("address");

            if (jsonObject.has("profileImage") && jsonObject.getString("profileImage") != null)
                jsonObject.getString("profileImage");

            if (jsonObject.has("userDataVerified") && jsonObject.isNull("userDataVerified") == false)
                jsonObject.getBoolean("userDataVerified");

            if (jsonObject.has("accountName") && jsonObject.getString("accountName") != null)
                accountName = jsonObject.getString("accountName");

            if (jsonObject.has("accountNumber") && jsonObject.getString("accountNumber") != null)
                accountNumber = jsonObject.getString("accountNumber");

            if (jsonObject.has("bankName") && jsonObject.getString("bankName") != null)
                bankName = jsonObject.getString("bankName");

            if (jsonObject.has("branch") && jsonObject.getString("branch") != null)
                branch = jsonObject.getString("branch");

            // repaymentMethod and terms are read but not kept. A value that does not convert to an
            // int still throws, just as a stored key would.
            if (jsonObject.has("repaymentMethod"))
                jsonObject.getInt("repaymentMethod");

            if (jsonObject.has("loanStatus"))
                loanStatus = jsonObject.getInt("loanStatus");

            if (jsonObject.has("amount"))
                amount = jsonObject.getDouble("amount");

            if (jsonObject.has("terms"))
                jsonObject.getInt("terms");

            if (jsonObject.has("appliedDate"))
                appliedDate = jsonObject.getDouble("appliedDate");

            // isNull is also true for a missing key, so the first test alone already requires the
            // key to be present. approvedDate is read as a long and not kept.
            if (jsonObject.isNull("approvedDate") == false && jsonObject.has("approvedDate"))
                jsonObject.getLong("approvedDate");

            if (jsonObject.isNull("maturityDate") == false && jsonObject.has("maturityDate"))
                maturityDate = jsonObject.getDouble("maturityDate");

            // Each array element goes to a new Installment through parseJson and is appended in
            // array order, so list index i matches JSON index i.
            if (jsonObject.isNull("installments") == false && jsonObject.has("installments")) {
                if (jsonObject.getJSONArray("installments") != null) {
                    JSONArray jsonArray = jsonObject.getJSONArray("installments");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Installment installment = new Installment();
                        installment.parseJson(jsonArray.getJSONObject(i));
                        installments.add(installment);
                    }
                }
            }

            if (jsonObject.has("loanId"))
                loanId = jsonObject.getString("loanId");

            if (jsonObject.isNull("userLoanDocuments") == false && jsonObject.has("userLoanDocuments")) {
                // Each element is parsed by LoanDocument.fromJson, which can itself build a Loan
                // from a nested userLoan, so parsing depth follows the JSON nesting.
                JSONArray jsonArray = jsonObject.getJSONArray("userLoanDocuments");
                for (int i = 0; i < jsonArray.length(); i++) {
                    LoanDocument document = new LoanDocument();
                    document.fromJson(jsonArray.getJSONObject(i));
                    userLoanDocuments.add(document);
                }
            }

            if (jsonObject.isNull("userLoanOffer") == false && jsonObject.has("userLoanOffer")) {
                LoanOffer offer = new LoanOffer();
                offer.parseJson(jsonObject.getJSONObject("userLoanOffer"));
                userLoanOffer = offer;
            }

            if (jsonObject.has("interestRate"))
                interestRate = jsonObject.getDouble("interestRate");

            // A fresh CreditSummary is parsed and assigned, replacing any earlier details object.
            if (jsonObject.has("details") && jsonObject.isNull("details") == false) {
                CreditSummary summary = new CreditSummary();
                summary.fromJson(jsonObject.getJSONObject(("details")));
                details = summary;
            }

        } catch (Exception e) {
            // Exceptions are logged rather than rethrown, so callers get this back and cannot tell
            // a partial parse from a full one.
            Log.e(TAG, "Failed to parse loan JSON", e);
        }

        return this;
    }
}
