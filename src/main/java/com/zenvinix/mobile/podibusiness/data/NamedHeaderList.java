/*
 * Groups Payment entries under a name, both fixed at construction; getItems returns the original
 * list reference, not a copy.
 */
package com.zenvinix.mobile.podibusiness.data;

import com.zenvinix.mobile.podibusiness.model.Payment;

import java.util.List;

public class NamedHeaderList {
    private List<Payment> items;

    private String name;

    public NamedHeaderList(String name, List<Payment> items) {
        this.name = name;
        this.items = items;
    }

    public List<Payment> getItems() {
        return items;
    }

    public String getName() {
        return name;
    }
}
