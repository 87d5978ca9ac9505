// Stand-in for the ArcGIS Runtime SDK for Android (not served by any registry), written for this app.
// Open paths; the length is the planar sum over all paths.
package com.esri.core.geometry;

import java.util.List;

public class Polyline extends MultiPath {

    public Polyline() {
    }

    public double calculateLength2D() {
        double length = 0;
        for (List<Point> path : paths) {
            for (int i = 1; i < path.size(); i++) {
                Point a = path.get(i - 1);
                Point b = path.get(i);
                length += Math.hypot(b.getX() - a.getX(), b.getY() - a.getY());
            }
        }
        return length;
    }

    @Override
    public Type getType() {
        return Type.POLYLINE;
    }
}
