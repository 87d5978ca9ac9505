// Stand-in for the ArcGIS Runtime SDK for Android (not served by any registry), written for this app.
// Base of the planar geometries; only the type and the bounding box are offered.
package com.esri.core.geometry;

public abstract class Geometry {

    public enum Type {
        UNKNOWN, POINT, LINE, ENVELOPE, MULTIPOINT, POLYLINE, POLYGON
    }

    public abstract Type getType();

    /** Fills env with this geometry's bounding box (left empty when there are no coordinates). */
    public abstract void queryEnvelope(Envelope env);
}
