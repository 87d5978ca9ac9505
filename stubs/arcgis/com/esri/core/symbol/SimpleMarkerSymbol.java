// Stand-in for the ArcGIS Runtime SDK for Android (not served by any registry), written for this app.
// A marker symbol: it draws nothing, so its colour, size and style are accepted and ignored.
package com.esri.core.symbol;

public class SimpleMarkerSymbol implements Symbol {

    public enum STYLE {
        CIRCLE, CROSS, DIAMOND, SQUARE, X
    }

    public SimpleMarkerSymbol(int color, int size, STYLE style) {
    }
}
