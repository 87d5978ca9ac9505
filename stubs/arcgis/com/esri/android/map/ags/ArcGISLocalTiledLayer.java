// Stand-in for the ArcGIS Runtime SDK for Android (not served by any registry), written for this app.
// A tile package on the device: only remembers its path (returned by getUrl()); no tiles or images are fetched or drawn.
package com.esri.android.map.ags;

import com.esri.android.map.Layer;

public class ArcGISLocalTiledLayer extends Layer {

    public ArcGISLocalTiledLayer(String path) {
        super(path);
    }
}
