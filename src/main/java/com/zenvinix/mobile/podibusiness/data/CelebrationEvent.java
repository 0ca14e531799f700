/*
 * A read-only carrier for referral results: the three constructor values are kept as given and
 * read back through getters.
 */
package com.zenvinix.mobile.podibusiness.data;

/**
 * Posted by CelebrationFetcher: the status, how many friends joined and the points earned because
 * of them.
 */
public class CelebrationEvent {

    private String status;
    private int friendsJoined;
    /**
     * Kept as a double, so fractional points survive; the friend count stays an int.
     */
    private double pointsEarned;

    public CelebrationEvent(String status, int friendsJoined, double pointsEarned) {
        this.status = status;
        this.friendsJoined = friendsJoined;
        this.pointsEarned = pointsEarned;
    }

    public String getStatus() {
        return status;
    }

    public int getFriendsJoined() {
        return friendsJoined;
    }

    public double getPointsEarned() {
        return pointsEarned;
    }
}
