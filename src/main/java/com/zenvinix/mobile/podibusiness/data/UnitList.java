/*
 * Pairs a title with a list of FaqSearchResult units. Both are set once by the constructor and
 * have no setters. The list is the caller's own instance, and getUnits returns that same object.
 */
package com.zenvinix.mobile.podibusiness.data;

import com.zenvinix.mobile.podibusiness.model.FaqSearchResult;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializing this object also requires every FaqSearchResult element to be serializable.
 */
public class UnitList  implements Serializable {

    private String title;
    private ArrayList<FaqSearchResult> units;

    public UnitList(String title, ArrayList<FaqSearchResult> units) {
        this.title = title;
        this.units = units;
    }

    public ArrayList<FaqSearchResult> getUnits() {
        return units;
    }

    public String getTitle() {
        return title;
    }

}
