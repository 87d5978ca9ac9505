// Stand-in for the ArcGIS Runtime SDK for Android (not served by any registry), written for this app.
// Drag callbacks, in screen pixels: pre/postPointerMove around each pan step, pre/postPointerUp
// (drag start to finger-up position) when a drag ends. Programmatic moves send nothing.
package com.esri.android.map.event;

public interface OnPanListener {

    void prePointerMove(float fromx, float fromy, float tox, float toy);

    void postPointerMove(float fromx, float fromy, float tox, float toy);

    void prePointerUp(float fromx, float fromy, float tox, float toy);

    void postPointerUp(float fromx, float fromy, float tox, float toy);
}
