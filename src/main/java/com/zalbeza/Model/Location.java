/*
 * Holds a mutable latitude and longitude pair; both start at zero and the setters accept any
 * value.
 */
package com.zalbeza.Model;

public class Location {
    private double Latitude;
    private double Longitude;

    public double getLatitude() {
        return Latitude;
    }

    public void setLatitude(double x) {
        Latitude = x;
    }

    public double getLongitude() {
        return Longitude;
    }

    public void setLongitude(double x) {
        Longitude = x;
    }
}
