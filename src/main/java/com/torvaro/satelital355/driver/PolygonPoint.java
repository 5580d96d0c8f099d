/*
 * Polygon vertex: x is stored as lat and y as lng, and both are passed to mapsforge Point.
 */
package com.torvaro.satelital355.driver;

import org.mapsforge.core.model.Point;

public class PolygonPoint extends Point {

    public float lat = 0;
    public float lng = 0;

    public PolygonPoint(float x, float y) {
        super(x, y);
        this.lat = x;
        this.lng = y;
    }

}
