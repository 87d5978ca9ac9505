// Stand-in for the ArcGIS Runtime SDK for Android (not served by any registry), written for this app.
// One feature found by IdentifyTask: its attributes (in the order the service sent them)
// and geometry (Point, Polyline, Polygon or null).
package com.esri.core.tasks.identify;

import com.esri.core.geometry.Geometry;

import java.util.Map;

public class IdentifyResult {
    private final Map<String, Object> attributes;
    private final Geometry geometry;

    IdentifyResult(Map<String, Object> attributes, Geometry geometry) {
        this.attributes = attributes;
        this.geometry = geometry;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public Geometry getGeometry() {
        return geometry;
    }
}
