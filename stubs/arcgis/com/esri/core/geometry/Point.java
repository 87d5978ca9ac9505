// Stand-in for the ArcGIS Runtime SDK for Android (not served by any registry), written for this app.
// A planar x/y point; a point made with Point() has NaN coordinates until set. No z, m or projection.
package com.esri.core.geometry;

public class Point extends Geometry {
    private double x = Double.NaN;
    private double y = Double.NaN;

    public Point() {
    }

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public void setX(double x) {
        this.x = x;
    }

    public void setY(double y) {
        this.y = y;
    }

    @Override
    public Type getType() {
        return Type.POINT;
    }

    @Override
    public void queryEnvelope(Envelope env) {
        env.setCoords(x, y, x, y);
    }

    @Override
    public String toString() {
        return "Point[" + x + ", " + y + "]";
    }
}
