// Stand-in for the map SDK's LatLng: a position (nothing reads one here).
package com.amap.api.maps.model;

public class LatLng {
}
