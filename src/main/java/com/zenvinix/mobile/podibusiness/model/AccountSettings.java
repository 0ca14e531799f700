/*
 * Mutable settings bean for one account entry, holding display texts (title, subtitle, hint), a
 * count, four flags and a code string. Callers fill it through setters and read it through
 * getters, and Serializable lets Java serialization carry it whole.
 */
package com.zenvinix.mobile.podibusiness.model;

import java.io.Serializable;

public class AccountSettings implements Serializable {

    /**
     * Starts as an empty string, so getHint returns a non-null value until setHint is called with
     * null.
     */
    private String hint ="";
    private String title;
    private String subtitle;
    /**
     * Starts at 0 and is stored as given by setCount, with no range check.
     */
    private int count;
    private boolean enabled;
    private boolean visible;
    private boolean selected = false;
    private boolean required;

    /**
     * Public as well as exposed by getCode and setCode, so callers may also write it directly; it
     * starts as "55" rather than null.
     */
    public String code = "55";


    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getCount() {
        return count;
    }

    public String getHint() {
        return hint;
    }

    public String getCode() {
        return code;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isRequired() {
        return required;
    }


    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
