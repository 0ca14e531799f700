/*
 * Holds a page number, a sort key and a filter string. page and filter have setters, while sortBy
 * is exposed only by its getter and starts null.
 */
package com.zenvinix.mobile.podibusiness.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PageRequest implements Serializable {
    private static final String TAG = PageRequest.class.getSimpleName();
    /**
     * page starts at 0 until setPage is called.
     */
    private int page;
    private String sortBy;
    private String filter;

    public PageRequest() {

        List<String> sortBy = new ArrayList<>();
        List<String> filter = new ArrayList<>();
    }

    public int getPage() {
        return page;
    }

    public String getSortBy() {
        return sortBy;
    }

    public String getFilter() {
        return filter;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }
}
