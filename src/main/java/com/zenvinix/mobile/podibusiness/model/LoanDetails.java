/*
 * Record for one loan: an id, display texts, a MoneyAmount, a list of DashboardItem entries, an
 * active flag, and string date, status and note. The constructor fixes all of them, and they are
 * read through getters with no setters.
 */
package com.zenvinix.mobile.podibusiness.model;

import java.io.Serializable;
import java.util.ArrayList;

public class LoanDetails implements Serializable{
    private long id;
    private String title;
    private ArrayList<DashboardItem> items;
    private String subtitle;
    private String status;
    private String note;
    private String reference;
    private boolean active;
    private MoneyAmount amount;
    private String date;

    /**
     * The argument order differs from the field order: reference and amount come before items, and
     * date, status and note come last, after active. References are stored as given, so the items
     * list is shared with the caller and getItems returns that same list.
     */
    public LoanDetails(long id, String title, String subTitle, String reference, MoneyAmount amount, ArrayList<DashboardItem> items, boolean active,String date,String status,String note) {
        this.id = id;
        this.title = title;
        this.subtitle = subTitle;
        this.reference = reference;
        this.amount = amount;
        this.items = items;
        this.active = active;
        this.date = date;
        this.status = status;
        this.note = note;
    }

    public MoneyAmount getAmount() {
        return amount;
    }
    public String getDate() {
        return date;
    }
    public String getStatus() {
        return status;
    }
    public String getNote() {
        return note;
    }

    public long getId() {
        return id;
    }
    public ArrayList<DashboardItem> getItems() {
        return items;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getReference() {
        return reference;
    }
    public boolean isActive() { return active; }
}
