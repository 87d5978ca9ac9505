// Stand-in for the ArcGIS Runtime SDK for Android (not served by any registry), written for this app.
// An axis-aligned rectangle; Envelope() is empty (NaN bounds). No projection.
package com.esri.core.geometry;

public class Envelope extends Geometry {
    private double xmin = Double.NaN, ymin = Double.NaN, xmax = Double.NaN, ymax = Double.NaN;

    public Envelope() {
    }

    public Envelope(double xmin, double ymin, double xmax, double ymax) {
        setCoords(xmin, ymin, xmax, ymax);
    }

    public void setCoords(double x1, double y1, double x2, double y2) {
        xmin = Math.min(x1, x2);
        ymin = Math.min(y1, y2);
        xmax = Math.max(x1, x2);
        ymax = Math.max(y1, y2);
    }

    void setEmpty() {
        xmin = ymin = xmax = ymax = Double.NaN;
    }

    public boolean isEmpty() {
        return Double.isNaN(xmin);
    }

    public double getXMin() {
        return xmin;
    }

    public double getYMin() {
        return ymin;
    }

    public double getXMax() {
        return xmax;
    }

    public double getYMax() {
        return ymax;
    }

    public double getWidth() {
        return xmax - xmin;
    }

    public double getHeight() {
        return ymax - ymin;
    }

    public Point getCenter() {
        return new Point((xmin + xmax) / 2, (ymin + ymax) / 2);
    }

    @Override
    public Type getType() {
        return Type.ENVELOPE;
    }

    @Override
    public void queryEnvelope(Envelope env) {
        env.xmin = xmin;
        env.ymin = ymin;
        env.xmax = xmax;
        env.ymax = ymax;
    }

    @Override
    public String toString() {
        return "Envelope[" + xmin + ", " + ymin + ", " + xmax + ", " + ymax + "]";
    }
}
