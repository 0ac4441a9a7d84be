// Stand-in for the navigation SDK's AMapNaviLocation (no data is read from it).
package com.amap.api.navi.model;

public class AMapNaviLocation {
}
