// Stand-in for the ArcGIS Runtime SDK for Android (not served by any registry), written for this app.
// Base of all layers: name, url, visibility and opacity are kept; nothing is fetched or drawn.
package com.esri.android.map;

public abstract class Layer {
    private final String url;
    private String name;
    private boolean visible = true;
    private float opacity = 1f;

    protected Layer(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public float getOpacity() {
        return opacity;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    /** Frees the layer's resources; the stand-in holds none beyond what subclasses clear. */
    public void recycle() {
    }
}
