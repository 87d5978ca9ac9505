// Stand-in for the ArcGIS Runtime SDK for Android (not served by any registry), written for this app.
// Marker colour, size and style, kept only.
package com.esri.core.symbol;

public class SimpleMarkerSymbol implements Symbol {

    public enum STYLE {
        CIRCLE, CROSS, DIAMOND, SQUARE, X
    }

    private final int color;
    private final int size;
    private final STYLE style;

    public SimpleMarkerSymbol(int color, int size, STYLE style) {
        this.color = color;
        this.size = size;
        this.style = style;
    }

    public int getColor() {
        return color;
    }

    public int getSize() {
        return size;
    }

    public STYLE getStyle() {
        return style;
    }
}
