// Stand-in for the ArcGIS Runtime SDK for Android (not served by any registry), written for this app.
// Label text, size, colour and font name, kept only.
package com.esri.core.symbol;

public class TextSymbol implements Symbol {
    private final int size;
    private final String text;
    private final int color;
    private String fontFamily;

    public TextSymbol(int size, String text, int color) {
        this.size = size;
        this.text = text;
        this.color = color;
    }

    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public String getText() {
        return text;
    }

    public int getSize() {
        return size;
    }

    public int getColor() {
        return color;
    }
}
