/*
 * Holds one in-app notification (id, title, read flag, message and url) and implements Parcelable
 * so it can travel between Android components. Equality and hashing look only at the id and the
 * read flag, so the same id in a different read state counts as a different notification.
 */
package com.zenvinix.mobile.podibusiness.notifications;

import android.os.Parcel;
import android.os.Parcelable;

public class InAppNotification implements Parcelable {

    /**
     * Parcelable requires this CREATOR to rebuild instances and arrays when a parcel is read back.
     */
    public static final Creator<InAppNotification> CREATOR = new Creator<InAppNotification>() {
        @Override
        public InAppNotification createFromParcel(Parcel in) {
            return new InAppNotification(in);
        }

        @Override
        public InAppNotification[] newArray(int size) {
            return new InAppNotification[size];
        }
    };
    private String id;
    private String title;
    private boolean read;
    public String message;
    public String url;


    protected InAppNotification(Parcel in) {
        id = in.readString();
    }

    /**
     * The interactionType argument is stored as the title, and getTitle returns it.
     */
    public InAppNotification(String id, String interactionType, boolean read, String message, String url) {
        this.id = id;
        this.title = interactionType;
        this.read = read;
        this.message = message;
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isRead() {
        return read;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof InAppNotification)) return false;
        InAppNotification that = (InAppNotification) o;
        // For example, ("7", read) and ("7", unread) are not equal, while two notifications with
        // null ids and the same read flag are equal.
        return isRead() == that.isRead() &&
                (getId() != null ? getId().equals(that.getId()) : that.getId() == null);
    }

    @Override
    public int hashCode() {
        // Combines the same two fields as equals, as 31·idHash + (read ? 1 : 0). A null id that is
        // read hashes to 1.
        int result = getId() != null ? getId().hashCode() : 0;
        result = 31 * result + (isRead() ? 1 : 0);
        return result;
    }


    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
    }

}
