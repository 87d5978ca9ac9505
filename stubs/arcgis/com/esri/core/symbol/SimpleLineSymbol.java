// Stand-in for the ArcGIS Runtime SDK for Android (not served by any registry), written for this app.
// Line colour and width, kept only.
package com.esri.core.symbol;

public class SimpleLineSymbol implements Symbol {
    private final int color;
    private final float width;

    public SimpleLineSymbol(int color, float width) {
        this.color = color;
        this.width = width;
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }
}
