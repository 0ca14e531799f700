/*
 * Carries one page of catalog data built from JSON: an id, raw data and meta objects, an item
 * array, two flags, paging counts and currency formatting strings. Values are set only through a
 * constructor and read back through getters, since the class has no setters.
 */
package com.zenvinix.mobile.podibusiness.data;

import org.json.JSONArray;
import org.json.JSONObject;

public class CatalogPage {
    private JSONObject data;

    private JSONObject meta;

    private JSONArray items;

    private boolean enabled;

    private boolean active;

    private int pageCount;

    private int total;

    private String symbol;

    private String locale;

    private String currency;

    public JSONObject getMeta() {
        return this.meta;
    }

    private String id;

    /**
     * In this id-only form every other field keeps its Java default, so object getters return
     * null, the flags return false and the counts return 0.
     */
    public CatalogPage(String id) {
        this.id = id;
    }

    public int getTotal() {
        return this.total;
    }

    public int getPageCount() {
        return this.pageCount;
    }

    public String getSymbol() {
        return this.symbol;
    }

    public String getLocale() {
        return this.locale;
    }

    public JSONArray getItems() {
        return this.items;
    }

    public String getCurrency() {
        return this.currency;
    }

    public JSONObject getData() {
        return this.data;
    }

    public String getId() {
        return this.id;
    }

    public boolean isActive() {
        return this.active;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Arguments arrive in the order pageCount then total, followed by currency, locale, symbol;
     * the JSON objects and array are stored as given, not copied.
     */
    public CatalogPage(String id, JSONObject data, JSONObject meta, JSONArray items, boolean enabled, boolean active, int pageCount, int total, String currency, String locale, String symbol) {
        this.id = id;
        this.data = data;
        this.meta = meta;
        this.items = items;
        this.enabled = enabled;
        this.active = active;
        this.total = total;
        this.pageCount = pageCount;
        this.currency = currency;
        this.locale = locale;
        this.symbol = symbol;
    }
}
