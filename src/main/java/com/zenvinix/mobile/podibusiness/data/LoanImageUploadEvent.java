/*
 * Carries one image-upload result to subscribers; the status, the url and the slot index are fixed
 * at construction.
 */
package com.zenvinix.mobile.podibusiness.data;

/**
 * Posted by ImageUploadRequest: the status, the uploaded image's url (null on failure) and the
 * index of the image slot the upload was for.
 */
public class LoanImageUploadEvent {

    private String status;
    private String imageUrl;
    private int imageIndex;

    public LoanImageUploadEvent(String status, String imageUrl, int imageIndex) {
        this.status = status;
        this.imageUrl = imageUrl;
        this.imageIndex = imageIndex;
    }

    public String getStatus() {
        return status;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * This and getImageUrl return the same field, and getImageIndex, getImageNo, getImageType and
     * getSlot all return the index, so callers may use any of these names.
     */
    public String getImagePath() {
        return imageUrl;
    }

    public int getImageIndex() {
        return imageIndex;
    }

    public int getImageNo() {
        return imageIndex;
    }

    public int getImageType() {
        return imageIndex;
    }

    public int getSlot() {
        return imageIndex;
    }
}
