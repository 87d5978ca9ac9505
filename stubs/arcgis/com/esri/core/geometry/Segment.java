// Stand-in for the ArcGIS Runtime SDK for Android (not served by any registry), written for this app.
// A two-point piece of a path. The end points are copied in and out, so later changes to the
// Point objects given do not move the segment.
package com.esri.core.geometry;

public abstract class Segment extends Geometry {
    double startX = Double.NaN, startY = Double.NaN, endX = Double.NaN, endY = Double.NaN;

    public void setStart(Point p) {
        startX = p.getX();
        startY = p.getY();
    }

    public void setEnd(Point p) {
        endX = p.getX();
        endY = p.getY();
    }

    public Point getStart() {
        return new Point(startX, startY);
    }

    public Point getEnd() {
        return new Point(endX, endY);
    }

    public double calculateLength2D() {
        return Math.hypot(endX - startX, endY - startY);
    }

    @Override
    public void queryEnvelope(Envelope env) {
        env.setCoords(startX, startY, endX, endY);
    }
}
