/*
 * Holds one immutable dashboard tile. The same id is returned by both getId and getSubTypeId, and
 * the icon name string comes back from getImageId.
 */
package com.zenvinix.mobile.podibusiness.model;

import java.io.Serializable;

/**
 * One tile of a dashboard category, as the profile response lists it: id, name, icon name and
 * record status. The id is the subtype PaymentsActivity switches on.
 */
public class DashboardItem implements Serializable {

    private int id;
    private String name;
    private String iconName;
    /**
     * Returned unchanged by getStatus. No value of it is interpreted in this class.
     */
    private int recordStatus;

    public DashboardItem(int id, String name, String iconName, int recordStatus) {
        this.id = id;
        this.name = name;
        this.iconName = iconName;
        this.recordStatus = recordStatus;
    }

    public int getId() {
        return id;
    }

    public int getSubTypeId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImageId() {
        return iconName;
    }

    public int getStatus() {
        return recordStatus;
    }
}
