/*
 * Carries one friend's ranking data on top of Friend: rank, points, level, reward count,
 * verification and activity flags, and the level table, all passed in one constructor call.
 * claimed starts false and selected defaults to false, and callers toggle both.
 */
package com.zenvinix.mobile.podibusiness.model;

import java.io.Serializable;
import java.util.List;

/**
 * Extends Friend with rank, points and level data. Only rank, claimed and selected can change after
 * construction. The levels list is kept by reference.
 */
public class FriendInfo extends Friend implements Serializable {
    private boolean active;
    private boolean claimed;
    private boolean verified;
    /**
     * points is a double and totalPoints an int. They arrive as separate constructor arguments,
     * and nothing here links them.
     */
    private double points;
    private int level;
    private LevelInfo levelInfo;
    private List<LevelInfo> levels;
    private int rank;
    private int rewardCount;
    private int totalPoints;
    /**
     * id, name and imageId are this class's own copies of constructor arguments. name holds the
     * first name only and imageId holds the mobile number, and getName and getImageId return these
     * values.
     */
    private int id;
    private String name;
    private String imageId;
    private boolean selected;

    public FriendInfo(int id, String firstName, String lastName, String accountNumber, String mobileNumber, int rank, double points, boolean active, int level, int rewardCount, LevelInfo levelInfo, List<LevelInfo> levelInfos, int totalPoints, boolean hideName, boolean verified) {
        super(id, firstName, lastName, accountNumber, mobileNumber);
        this.id = id;
        this.name = firstName;
        this.imageId = mobileNumber;
        this.rank = rank;
        this.points = points;
        this.active = active;
        this.level = level;
        this.rewardCount = rewardCount;
        this.levelInfo = levelInfo;
        this.levels = levelInfos;
        // Set explicitly, so every new instance starts unclaimed whatever data it was built from.
        this.claimed = false;
        this.totalPoints = totalPoints;

        this.verified = verified;
    }

    public LevelInfo getLevelInfo() {
        return levelInfo;
    }

    public int getRewardCount() {
        return rewardCount;
    }

    public int getRank() {
        return rank;
    }

    public int getTotalPoints() {
        return totalPoints;
    }

    public int getLevel() {
        return level;
    }

    public double getPoints() {
        return points;
    }

    public List<LevelInfo> getLevels() {
        return levels;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public boolean isClaimed() {
        return claimed;
    }

    public void setClaimed(boolean claimed) {
        this.claimed = claimed;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImageId() {
        return imageId;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    // level holds the friend's reload count.
    public boolean hasReloaded() {
        // True for any level of 1 or more. A level of 0 or below gives false.
        return level > 0;
    }

}
