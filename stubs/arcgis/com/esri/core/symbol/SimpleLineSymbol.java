// Stand-in for the ArcGIS Runtime SDK for Android (not served by any registry), written for this app.
// A line symbol: it draws nothing, so its colour and width are accepted and ignored.
package com.esri.core.symbol;

public class SimpleLineSymbol implements Symbol {

    public SimpleLineSymbol(int color, float width) {
    }
}
