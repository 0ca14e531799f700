package com.zenvinix.mobile.podibusiness.model;

/**
 * Unlike the other models here it is not Serializable, so serializing an object that holds one
 * fails. Fields are set only by the constructor.
 */
public class TopupHistoryItem {
    private String url;
    private String description;
    private long timestamp;
    private int type;
    private String title;
    private String label;
    private String iconName;

    public TopupHistoryItem(int type, String subtitle, String title, String label, String extra, long timestamp, String iconName, String description, String color) {
        this.title = title;
        this.url = label;
        this.label = extra;
        this.timestamp = timestamp;
        this.description = description;
        this.iconName = color;
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public String getDescription() {
        return description;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getLabel() {
        return label;
    }

    public String getIconName() {

        return iconName;
    }


}
