// Stand-in for the navigation SDK's camera info: type, distance (m) and speed limit (km/h).
package com.amap.api.navi.model;

public class AMapNaviCameraInfo {
    private final int cameraType, cameraDistance, cameraSpeed;

    public AMapNaviCameraInfo(int cameraType, int cameraDistance, int cameraSpeed) {
        this.cameraType = cameraType;
        this.cameraDistance = cameraDistance;
        this.cameraSpeed = cameraSpeed;
    }

    public int getCameraType() {
        return cameraType;
    }

    public int getCameraDistance() {
        return cameraDistance;
    }

    public int getCameraSpeed() {
        return cameraSpeed;
    }
}
