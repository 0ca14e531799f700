/*
 * Describes one record by id, type and an untyped payload, with an optional name, code, status and
 * url and an enabled flag. The three-argument constructor leaves the optional Strings null and
 * enabled false, and the eight-argument constructor sets them all.
 */
package com.zenvinix.mobile.podibusiness.data;

public class ItemRecord {

    private String id, type, name, status, code, url;
    private Object  payload;
    private boolean enabled;


    public ItemRecord(String id, Object payload, String type) {
        this.id = id;
        this.payload = payload;
        this.type = type;
    }

    /**
     * The argument order differs from the field declarations: code comes before status here, so
     * swapping the two at a call site still compiles and silently stores each in the other field.
     */
    public ItemRecord(String id, Object payload, String type, String name, String code, String status, String url, boolean enabled) {
        this.id = id;
        this.payload = payload;
        this.type = type;
        this.name = name;
        this.code = code;
        this.status = status;
        this.url = url;
        this.enabled = enabled;

    }

    public String getStatus() {
        return status;
    }

    public String getName() {
        return name;
    }

    public Object getPayload() {
        return payload;
    }

    public String getType() {
        return type;
    }

    public String getCode() {
        return code;
    }
    public String getUrl() {
        return url;
    }

    public String getId() {
        return id;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
