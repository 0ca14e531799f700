/*
 * Groups a list of product options and a list of bundle options with count and total figures, all
 * set through setters. Both lists stay null until set.
 */
package com.zenvinix.mobile.podibusiness.model;

import java.io.Serializable;
import java.util.List;

public class ProductsBundle implements Serializable {

    private List<PaymentOptions> products;

    private int count;

    private int total;

    private List<PaymentOptions> bundles;

    public ProductsBundle() {
    }


    public List<PaymentOptions> getProducts() {
        return products;
    }

    public int getCount() {
        return count;
    }

    public int getTotal() {
        return total;
    }

    public List<PaymentOptions> getBundles() {
        return bundles;
    }

    /**
     * The list is stored by reference, not copied, so later changes the caller makes to it show up
     * through getProducts.
     */
    public void setProducts(List<PaymentOptions> products) {
        this.products = products;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setBundles(List<PaymentOptions> bundles) {
        this.bundles = bundles;
    }
}
