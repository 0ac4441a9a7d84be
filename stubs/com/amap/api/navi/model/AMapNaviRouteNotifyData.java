// Stand-in for the navigation SDK's AMapNaviRouteNotifyData (no data is read from it).
package com.amap.api.navi.model;

public class AMapNaviRouteNotifyData {
}
