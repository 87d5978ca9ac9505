// Stand-in for the ArcGIS Runtime SDK for Android (not served by any registry), written for this app.
// Map status callback. The stand-in MapView only ever sends INITIALIZED (once, after its first layer).
package com.esri.android.map.event;

public interface OnStatusChangedListener {

    enum STATUS {
        INITIALIZED, INITIALIZATION_FAILED, LAYER_LOADED, LAYER_LOADING_FAILED
    }

    void onStatusChanged(Object source, STATUS status);
}
