// Stand-in for the ArcGIS Runtime SDK for Android (not served by any registry), written for this app.
// Fill colour, alpha and outline, kept only.
package com.esri.core.symbol;

import android.graphics.Color;

public class SimpleFillSymbol implements Symbol {
    private final int color;
    private int alpha;
    private SimpleLineSymbol outline;

    public SimpleFillSymbol(int color) {
        this.color = color;
        this.alpha = Color.alpha(color);
    }

    public void setOutline(SimpleLineSymbol outline) {
        this.outline = outline;
    }

    public SimpleLineSymbol getOutline() {
        return outline;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public int getAlpha() {
        return alpha;
    }

    public int getColor() {
        return color;
    }
}
