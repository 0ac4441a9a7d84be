// Stand-in for the navigation SDK's NaviInfo: the current step's turn icon and remaining metres.
package com.amap.api.navi.model;

public class NaviInfo {
    private final int iconType, curStepRetainDistance;

    public NaviInfo(int iconType, int curStepRetainDistance) {
        this.iconType = iconType;
        this.curStepRetainDistance = curStepRetainDistance;
    }

    public int getIconType() {
        return iconType;
    }

    public int getCurStepRetainDistance() {
        return curStepRetainDistance;
    }
}
