/*
 * Carries one displayable entry made of an id, an untyped payload and optional text fields such as
 * title, subtitle, image URL, description and link. The two-argument constructor sets only id and
 * payload, which leaves every String field null and isActive false, while the longer constructor
 * fills them all. Callers must cast the result of getPayload back to the type they stored.
 */
package com.zenvinix.mobile.podibusiness.data;

public class DetailedItem {

    private String id,  text, title, subtitle, imageUrl, description, link;
    private boolean active;
    /**
     * Declared as Object, so any type may be stored here and nothing checks it.
     */
    private  Object payload;


    public DetailedItem(String id, Object payload) {
        this.id = id;
        this.payload = payload;
    }

    public DetailedItem(String id, Object payload, String text, String title, String subtitle, String imageUrl, String description, String link, boolean read, Boolean active) {
        this.id = id;
        this.payload = payload;
        this.text = text;
        this.subtitle = subtitle;
        this.title = title;
        this.imageUrl = imageUrl;
        this.description = description;
        this.link = link;
        this.active = read;

        // Unboxed but not stored; a null value throws here.
        active.booleanValue();

    }

    public String getDescription() {
        return description;
    }


    public String getText() {
        return text;
    }

    public String getImageUrl() {
        return imageUrl;
    }



    public Object getPayload() {
        return payload;
    }



    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }
    public String getLink() {
        return link;
    }


    public String getId() {
        return id;
    }

    public boolean isActive() {
        return active;
    }
}
