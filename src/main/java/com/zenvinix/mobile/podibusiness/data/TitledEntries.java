/*
 * Serializable title with a list of Doctor entries. getEntries returns the same ArrayList that was
 * passed in, and serialization succeeds only if every Doctor is serializable.
 */
package com.zenvinix.mobile.podibusiness.data;

import com.zenvinix.mobile.podibusiness.model.Doctor;

import java.io.Serializable;
import java.util.ArrayList;

public class TitledEntries  implements Serializable {

    private String title;
    private ArrayList<Doctor> list;

    public TitledEntries(String title, ArrayList<Doctor> list) {
        this.title = title;
        this.list = list;
    }

    public ArrayList<Doctor> getEntries() {
        return list;
    }

    public String getTitle() {
        return title;
    }

}
