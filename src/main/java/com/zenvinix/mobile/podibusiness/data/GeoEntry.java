/*
 * Ties a name and a list of ItemGroup entries to a point given as latitude and longitude doubles.
 * All four values are set once by the constructor. The list is the caller's own instance, so
 * changes made through getList reach it.
 */
package com.zenvinix.mobile.podibusiness.data;

import com.zenvinix.mobile.podibusiness.model.ItemGroup;

import java.util.List;

public class GeoEntry {
     private String name;
     private List<ItemGroup> list;
     private double lat;
     private double  lng;

        public GeoEntry(String name, List<ItemGroup> list, double lat, double lng) {

            this.name = name;
            this.list = list;
            this.lat = lat;
            this.lng = lng;
        }

    public List<ItemGroup> getList() {
            return list;
        }

    public double getLng() {
            return lng;
        }


    public double getLat() {
            return lat;
        }


    public String getName() {
            return name;
        }


}
