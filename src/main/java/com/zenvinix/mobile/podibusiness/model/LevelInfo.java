/*
 * Describes one level: its number, name, description, point range and bonus, all fixed at
 * construction and only read afterward. minPoints and maxPoints are stored as passed, with no
 * check of their order.
 */
package com.zenvinix.mobile.podibusiness.model;

import java.io.Serializable;

public class LevelInfo implements Serializable {
    private String description;
    private int maxPoints;
    private String name;
    private int minPoints;
    private double bonus;
    private int level;

    public LevelInfo(int id, int level, String name, String description, int minPoints, int maxPoints, double bonus) {
        this.level = level;
        this.name = name;
        this.description = description;
        this.minPoints = minPoints;
        this.maxPoints = maxPoints;
        this.bonus = bonus;
    }

    public String getDescription() {
        return description;
    }

    public int getMaxPoints() {
        return maxPoints;
    }

    public int getLevel() {
        return level;
    }

    public String getName() {
        return name;
    }

    public int getMinPoints() {
        return minPoints;
    }

    public double getBonus() {
        return bonus;
    }
}
