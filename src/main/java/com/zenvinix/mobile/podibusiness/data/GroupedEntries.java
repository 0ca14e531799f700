/*
 * Serializable bundle of a title, a list of Category groups and a list of Repayment entries. The
 * constructor overwrites the empty-string and empty-list initializers, so a null argument makes
 * the matching getter return null. Serializing an instance also needs Category and Repayment to be
 * serializable.
 */
package com.zenvinix.mobile.podibusiness.data;

import com.zenvinix.mobile.podibusiness.model.Category;
import com.zenvinix.mobile.podibusiness.model.Repayment;

import java.io.Serializable;
import java.util.ArrayList;

public class GroupedEntries implements Serializable {

    private String title = "";
    private ArrayList<Category> groups = new ArrayList<>();
    private ArrayList<Repayment> entries = new ArrayList<>();


    public GroupedEntries(String title, ArrayList<Category> groups, ArrayList<Repayment> entries) {
        this.title = title;
        this.groups = groups;
        this.entries = entries;

    }

    public ArrayList<Category> getGroups() {return groups; }

    public ArrayList<Repayment> getEntries() {
        return entries;
    }

    public String getTitle() {
        return title;
    }

}
