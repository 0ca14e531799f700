/*
 * Serializable wrapper around an ArrayList of ApiResponse entries; getItems returns the same list
 * instance that was passed to the constructor.
 */
package com.zenvinix.mobile.podibusiness.data;

import com.zenvinix.mobile.podibusiness.model.ApiResponse;

import java.io.Serializable;
import java.util.ArrayList;

public class SerializableItemList implements Serializable {
    private ArrayList<ApiResponse> items;

    public SerializableItemList(String name, ArrayList<ApiResponse> items) {
        this.items = items;
    }

    public ArrayList<ApiResponse> getItems() {
        return items;
    }
}
