// Stand-in for the ArcGIS Runtime SDK for Android (not served by any registry), written for this app.
// A fill symbol: it draws nothing, so its colour, alpha and outline are accepted and ignored.
package com.esri.core.symbol;

public class SimpleFillSymbol implements Symbol {

    public SimpleFillSymbol(int color) {
    }

    public void setOutline(SimpleLineSymbol outline) {
    }

    public void setAlpha(int alpha) {
    }
}
