// Stand-in for the navigation SDK's traffic facility info: distance (m) and speed limit (km/h).
package com.amap.api.navi.model;

public class AMapNaviTrafficFacilityInfo {
    private final int distance, limitSpeed;

    public AMapNaviTrafficFacilityInfo(int distance, int limitSpeed) {
        this.distance = distance;
        this.limitSpeed = limitSpeed;
    }

    public int getDistance() {
        return distance;
    }

    public int getLimitSpeed() {
        return limitSpeed;
    }
}
