/*
 * Plain carrier for a loan's principal, rate, dates, identifiers, term, status, verified flag and
 * note, set through one constructor and read through getters. verified has package access, so
 * classes in this package can change it; every other field is set only by the constructor.
 */
package com.zenvinix.mobile.podibusiness.model;

import java.io.Serializable;

public class LoanRecord implements Serializable {
    private double principal;
    private double interestRate;
    /**
     * Dates are longs here, unlike the double date fields in Loan.
     */
    private long appliedDate;
    private long approvedDate;
    private long maturityDate;
    private String loanId;
    private String accountNumber;
    private String accountName;
    private int status;
    private int term;
    boolean verified=false;
    private String note;

    /**
     * The parameters put term before status, while the fields list status first. Both are ints, so
     * swapped arguments compile without any error.
     */
    public LoanRecord(double principal, double interestRate, long appliedDate, long approvedDate, long maturityDate, String loanId, String accountNumber, String accountName, int term, int status, boolean verified, String note) {
		this.principal = principal;
		this.interestRate = interestRate;
		this.appliedDate = appliedDate;
		this.approvedDate = approvedDate;
		this.maturityDate = maturityDate;
		this.loanId = loanId;
		this.accountNumber = accountNumber;
		this.accountName = accountName;
		this.term = term;
		this.status = status;
		this.verified = verified;
		this.note = note;
	}

	public int getTerm() {
        return term;
    }

    public double getPrincipal() {
        return principal;
    }

    public double getInterestRate() {
        return interestRate;
    }

    public long getApprovedDate() {
        return approvedDate;
    }

    public String getLoanId() {
        return loanId;
    }

    public String getNote() {
        return note;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public long getAppliedDate() {
        return appliedDate;
    }

    public long getMaturityDate() {
        return maturityDate;
    }

    public int getStatus() {
        return status;
    }

    public String getAccountName() {
        return accountName;
    }

    public boolean isVerified() {
        return verified;
    }
}
