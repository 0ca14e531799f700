/*
 * Serializable title with a list of Notification groups. The constructor replaces the empty-list
 * initializer with its argument, so callers share that list, and a null argument stays null.
 */
package com.zenvinix.mobile.podibusiness.data;

import com.zenvinix.mobile.podibusiness.model.Notification;

import java.io.Serializable;
import java.util.ArrayList;

public class TitleGroups implements Serializable {

    private String title;
    private ArrayList<Notification> groups = new ArrayList<Notification>();

    public TitleGroups(String title, ArrayList<Notification> groups) {
        this.title = title;
        this.groups = groups;
    }

    public String getTitle() {
        return title;
    }

    public ArrayList<Notification> getGroups() {
        return groups;
    }



}
