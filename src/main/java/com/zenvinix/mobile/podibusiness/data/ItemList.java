/*
 * Serializable titled list of Hospital items. The constructor stores the given ArrayList
 * reference, so getItems returns that same list, and serializing the object requires Hospital to
 * be serializable.
 */
package com.zenvinix.mobile.podibusiness.data;

import com.zenvinix.mobile.podibusiness.model.Hospital;

import java.io.Serializable;
import java.util.ArrayList;

public class ItemList  implements Serializable {

    private String title;
    private ArrayList<Hospital> items;

    public ItemList(String title, ArrayList<Hospital> items) {
        this.title = title;
        this.items = items;
    }

    public ArrayList<Hospital> getItems() {
        return items;
    }

    public String getTitle() {
        return title;
    }

}
