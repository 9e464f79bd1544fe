/*
 * Holds a building's name, position, radius, campus and restriction flag as a mutable record with
 * a getter and setter per field. Neither the constructors nor the setters check any value.
 */
package com.zalbeza.Model;

public class Building {

    private String Name;
    private double Latitude;
    private double Longitude;
    private double Radius;
    private String Campus;
    private int IsRestricted;

    public Building(){
        // Out-of-range coordinates and a negative radius mark an unset building
        Name = "";
        Latitude = -200;
        Longitude = -200;
        Radius = -1;
        Campus = "";
        // A default building starts unrestricted because IsRestricted is zero.
        IsRestricted = 0;
    }

    /**
     * Takes latitude before longitude. Values are stored unchanged, so a caller can pass the unset
     * markers too.
     */
    public Building(String name, double lat, double lon, double rad, String cam, int rest){
        Name = name;
        Latitude = lat;
        Longitude = lon;
        Radius = rad;
        Campus = cam;
        IsRestricted = rest;
    }

    public int getIsRestricted() {
        return IsRestricted;
    }

    /**
     * Any int is accepted; nothing here limits the flag to zero or one.
     */
    public void setIsRestricted(int rest) {
        IsRestricted = rest;
    }

    public String getName(){
        return Name;
    }

    public void setName(String name){
        Name = name;
    }

    public double getLongitude() {
        return Longitude;
    }

    public void setLongitude(double lon) {
        Longitude = lon;
    }

    public double getLatitude(){
        return Latitude;
    }

    public void setLatitude(double lat) {
        Latitude = lat;
    }

    public String getCampus() {
        return Campus;
    }

    public void setCampus(String cam) {
        Campus = cam;
    }

    public double getRadius() {
        return Radius;
    }

    public void setRadius(double rad) {
        Radius = rad;
    }
}
