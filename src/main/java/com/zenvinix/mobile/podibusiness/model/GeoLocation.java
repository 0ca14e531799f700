/*
 * Stores an id, coordinates and a radius in metres, all set once by the constructor. This class
 * has no getters, so nothing here reads them back.
 */
package com.zenvinix.mobile.podibusiness.model;

/**
 * A place with its id, position and radius in metres.
 */
public class GeoLocation {

    private String id;
    private double latitude;
    private double longitude;
    private double radiusInMeters;

    public GeoLocation(String id, double latitude, double longitude, double radiusInMeters) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radiusInMeters = radiusInMeters;
    }
}
