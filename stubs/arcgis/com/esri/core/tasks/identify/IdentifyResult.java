// Stand-in for the ArcGIS Runtime SDK for Android (not served by any registry), written for this app.
// One feature found by IdentifyTask: its layer, attributes (in the order the service sent them)
// and geometry (Point, Polyline, Polygon or null).
package com.esri.core.tasks.identify;

import com.esri.core.geometry.Geometry;

import java.util.Map;

public class IdentifyResult {
    private final int layerId;
    private final String layerName;
    private final String displayFieldName;
    private final Map<String, Object> attributes;
    private final Geometry geometry;

    IdentifyResult(int layerId, String layerName, String displayFieldName, Map<String, Object> attributes, Geometry geometry) {
        this.layerId = layerId;
        this.layerName = layerName;
        this.displayFieldName = displayFieldName;
        this.attributes = attributes;
        this.geometry = geometry;
    }

    public int getLayerId() {
        return layerId;
    }

    public String getLayerName() {
        return layerName;
    }

    public String getDisplayFieldName() {
        return displayFieldName;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public Geometry getGeometry() {
        return geometry;
    }
}
