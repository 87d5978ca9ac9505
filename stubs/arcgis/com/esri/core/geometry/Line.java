// Stand-in for the ArcGIS Runtime SDK for Android (not served by any registry), written for this app.
// A straight segment; its length is the planar distance between its end points.
package com.esri.core.geometry;

public class Line extends Segment {

    public Line() {
    }

    @Override
    public Type getType() {
        return Type.LINE;
    }
}
