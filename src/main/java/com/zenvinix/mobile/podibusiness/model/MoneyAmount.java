/*
 * Currency code and numeric value, both set once by the constructor and read through getters;
 * there are no setters.
 */
package com.zenvinix.mobile.podibusiness.model;

import java.io.Serializable;

public class MoneyAmount implements Serializable{
    private String currency;
    private double value;

    public MoneyAmount(long id, String currency, double value, int context_id){
        this.currency = currency;
        this.value = value;

    }
    public String getCurrency(){return this.currency;}
    public double getValue(){return this.value;}

}
