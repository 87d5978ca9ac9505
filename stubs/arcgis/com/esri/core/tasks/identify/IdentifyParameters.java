// Stand-in for the ArcGIS Runtime SDK for Android (not served by any registry), written for this app.
// The settings of an identify request; IdentifyTask turns them into query parameters.
package com.esri.core.tasks.identify;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;

public class IdentifyParameters {
    int tolerance;
    int dpi = 96;
    int layerMode;
    Geometry geometry;
    SpatialReference spatialReference;
    int mapHeight;
    int mapWidth;
    boolean returnGeometry = true;
    Envelope mapExtent;

    public IdentifyParameters() {
    }

    public void setTolerance(int tolerance) {
        this.tolerance = tolerance;
    }

    public void setDPI(int dpi) {
        this.dpi = dpi;
    }

    public void setLayerMode(int layerMode) {
        this.layerMode = layerMode;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    public void setSpatialReference(SpatialReference spatialReference) {
        this.spatialReference = spatialReference;
    }

    public void setMapHeight(int mapHeight) {
        this.mapHeight = mapHeight;
    }

    public void setMapWidth(int mapWidth) {
        this.mapWidth = mapWidth;
    }

    public void setReturnGeometry(boolean returnGeometry) {
        this.returnGeometry = returnGeometry;
    }

    public void setMapExtent(Envelope mapExtent) {
        this.mapExtent = mapExtent;
    }
}
