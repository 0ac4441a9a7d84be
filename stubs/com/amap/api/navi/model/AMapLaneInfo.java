// Stand-in for the navigation SDK's lane info: one code per lane, background and recommended (front).
package com.amap.api.navi.model;

public class AMapLaneInfo {
    private final byte[] backgroundLane, frontLane;

    public AMapLaneInfo(byte[] backgroundLane, byte[] frontLane) {
        this.backgroundLane = backgroundLane;
        this.frontLane = frontLane;
    }

    public byte[] getBackgroundLane() {
        return backgroundLane;
    }

    public byte[] getFrontLane() {
        return frontLane;
    }
}
