/*
 * Describes one installment by number, days due, amount and a status int, all fixed by the
 * constructor, plus a paid flag.
 */
package com.zenvinix.mobile.podibusiness.model;

import java.io.Serializable;

public class Repayment implements Serializable {
    private static final String TAG = Repayment.class.getSimpleName();
    private int installmentNo;
    private int dueDays;
    private double amount;
    private int status;
    /**
     * paid is not a constructor argument. It starts false and only setPaid changes it, independent
     * of the status value.
     */
    private boolean paid;
    public Repayment(int installmentNo, int dueDays, double amount, int status) {
        this.installmentNo = installmentNo;
        this.dueDays = dueDays;
        this.amount = amount;
        this.status = status;
    }

    public int getInstallmentNo() {
        return installmentNo;
    }

    public double getAmount() {
        return amount;
    }

    public int getStatus() {
        return status;
    }

    public int getDueDays() {
        return dueDays;
    }

    public boolean isPaid() {
        return paid;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }
}
