/*
 * Serializable record for one entry: a name, an optional type, a JSON object and a Payment. It
 * also holds code, status, label and subtitle strings, which start empty and may be set later
 * through their setters.
 */
package com.zenvinix.mobile.podibusiness.data;

import com.zenvinix.mobile.podibusiness.model.Payment;

import java.io.Serializable;

import org.json.JSONObject;

public class OrderDetail implements Serializable {
    private String type;

    private JSONObject json;

    /**
     * Label, subtitle, code and status start as empty strings, so their getters return "" rather
     * than null until a setter runs.
     */
    private String label = "";

    private String subtitle = "";

    private String name;

    private String code = "";

    private String status = "";

    private Payment item;

    public void acceptNote(String note) {}

    public OrderDetail(String name, String type, JSONObject json, Payment item) {
        this.name = name;
        this.item = item;
        this.json = json;
        this.type = type;
    }

    /**
     * This three-argument form leaves type null, unlike the other text fields, which default to
     * empty strings.
     */
    public OrderDetail(String name, JSONObject json, Payment item) {
        this.name = name;
        this.item = item;
        this.json = json;
    }

    public Payment getItem() {
        return this.item;
    }

    public JSONObject getJson() {
        return this.json;
    }

    public String getType() {
        return this.type;
    }

    public String getCode() {
        return this.code;
    }

    public String getStatus() {
        return this.status;
    }

    public String getLabel() {
        return this.label;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public String getName() {
        return this.name;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }
}
