/*
 * Pairs a name with one LoanRecord, both assigned by the constructor and read through getters; the
 * class offers no way to replace either.
 */
package com.zenvinix.mobile.podibusiness.data;

import com.zenvinix.mobile.podibusiness.model.LoanRecord;

public class NamedItemHolder {
    private LoanRecord item;

    private String name;

    public NamedItemHolder(String name, LoanRecord item) {
        this.name = name;
        this.item = item;
    }

    public LoanRecord getItem() {
        return item;
    }

    public String getName() {
        return name;
    }
}
