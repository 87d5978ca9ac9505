// Stand-in for the ArcGIS Runtime SDK for Android (not served by any registry), written for this app.
// Marker for the symbol classes; symbols only hold their settings, nothing is drawn.
package com.esri.core.symbol;

public interface Symbol {
}
