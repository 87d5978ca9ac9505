// Stand-in for the ArcGIS Runtime SDK for Android (not served by any registry), written for this app.
// Sent around zoomin()/zoomout() and pinch zooms (pivot in screen pixels, factor = old scale / new
// scale); programmatic scale changes send nothing.
package com.esri.android.map.event;

public interface OnZoomListener {

    void preAction(float pivotX, float pivotY, double factor);

    void postAction(float pivotX, float pivotY, double factor);
}
