package com.zenvinix.mobile.podibusiness.data;

import com.zenvinix.mobile.podibusiness.model.FaqCategory2;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializing this object also requires every FaqCategory2 element to be serializable.
 */
public class UnitList  implements Serializable {

    private String title;
    private ArrayList<FaqCategory2> units;

    /**
     * units is kept by reference, so changes the caller makes to it show through getUnits.
     */
    public UnitList(String title, ArrayList<FaqCategory2> units) {
        this.title = title;
        this.units = units;
    }

    public ArrayList<FaqCategory2> getUnits() {
        return units;
    }

    public String getTitle() {
        return title;
    }

}
