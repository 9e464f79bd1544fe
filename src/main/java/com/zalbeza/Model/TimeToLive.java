/*
 * Pairs a distance with a TTL value in a mutable record; both start at zero and are set
 * independently.
 */
package com.zalbeza.Model;

public class TimeToLive {
    private double Distance;
    private double TTL;

    public double getDistance() {
        return Distance;
    }

    public void setDistance(double x) {
        Distance = x;
    }

    public double getTTL() {
        return TTL;
    }

    public void setTTL(double x) {
        TTL = x;
    }
}
