/*
 * Mutable line item with a name, an integer quantity and a double price, used as the element type
 * of ItemGroup's list. Values are set and read through plain accessors without checks.
 */
package com.zenvinix.mobile.podibusiness.model;

import java.io.Serializable;

public class OrderItem implements Serializable{

    private int quantity;

    private String name;

    private double price;

    public int getQuantity() {
        return quantity;
    }

    public String getName() {
        return name;
    }

    public double getPrice() {
        return price;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPrice(double price) {
        this.price = price;
    }
}
