/*
 * Pairs a loan number with its Loan so both travel together as one event object. Neither value is
 * checked, and either may be null.
 */
package com.zenvinix.mobile.podibusiness.model;

import java.io.Serializable;

public class LoanDetailsEvent implements Serializable {

    private String loanNumber;
    private Loan loan;

    public LoanDetailsEvent(String loanNumber, Loan loan) {
        this.loanNumber = loanNumber;
        this.loan = loan;
    }

    public Loan getLoan() {
        return this.loan;
    }

    public String getLoanNumber(){
        return this.loanNumber;
    }
}
