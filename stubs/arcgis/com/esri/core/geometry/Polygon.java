// Stand-in for the ArcGIS Runtime SDK for Android (not served by any registry), written for this app.
// Rings, each implicitly closed (last vertex back to the first). The area is the planar shoelace
// sum over the rings: clockwise rings count positive, counter-clockwise rings (holes) negative.
// A ring with fewer than 3 vertices adds nothing.
package com.esri.core.geometry;

import java.util.List;

public class Polygon extends MultiPath {

    public Polygon() {
    }

    public double calculateArea2D() {
        double area = 0;
        for (List<Point> ring : paths) {
            int n = ring.size();
            if (n < 3) {
                continue;
            }
            double twice = 0;
            for (int i = 0; i < n; i++) {
                Point a = ring.get(i);
                Point b = ring.get((i + 1) % n);
                twice += a.getX() * b.getY() - b.getX() * a.getY();
            }
            area -= twice / 2;
        }
        return area;
    }

    @Override
    public Type getType() {
        return Type.POLYGON;
    }
}
