// Stand-in for the ArcGIS Runtime SDK for Android (not served by any registry), written for this app.
// A label: it keeps its text; size, colour and font are accepted and ignored, as nothing is drawn.
package com.esri.core.symbol;

public class TextSymbol implements Symbol {
    private final String text;

    public TextSymbol(int size, String text, int color) {
        this.text = text;
    }

    public void setFontFamily(String fontFamily) {
    }

    public String getText() {
        return text;
    }
}
