/*
 * Holds a named zone as a list of vertices and tests whether a coordinate lies inside it by ray
 * casting.
 */
package com.torvaro.satelital355.driver;

import java.util.ArrayList;
import java.util.List;

public class Polygon {
    public int idZona = 0;
    public String nombre = "";

    List<PolygonPoint> points = new ArrayList<PolygonPoint>();

    // Ray casting point-in-polygon test
    public boolean FindPoint(float PointLen, float PointLat) {
        try {
            int i, j, nvert = this.points.size();
            boolean c = false;
            // j trails i by one vertex, starting at the last, so the closing edge is tested too;
            // an empty list returns false.
            for (i = 0, j = nvert - 1; i < nvert; j = i++) {
                // Square (lat,lng) (0,0),(0,2),(2,2),(2,0), point lat 1, lng 1: only the edges at
                // lng 2 and 0 straddle lat 1, and only 0 < 1 toggles, giving true.
                if (((points.get(i).lat < PointLat && points.get(j).lat >= PointLat)
                        || (points.get(j).lat < PointLat && points.get(i).lat >= PointLat)) &&
                        (points.get(i).lng + (PointLat - points.get(i).lat) / (points.get(j).lat - points.get(i).lat) * (points.get(j).lng - points.get(i).lng) < PointLen)) {
                    c = !c;
                }
            }
            return c;
        } catch (Exception e) {
            return false;
        }
    }

}
