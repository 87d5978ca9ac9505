// Stand-in for the ArcGIS Runtime SDK for Android (not served by any registry), written for this app.
// A dynamic map service layer: only remembers its url (returned by getUrl()); no tiles or images are fetched or drawn.
package com.esri.android.map.ags;

import com.esri.android.map.Layer;

public class ArcGISDynamicMapServiceLayer extends Layer {

    public ArcGISDynamicMapServiceLayer(String url) {
        super(url);
    }
}
