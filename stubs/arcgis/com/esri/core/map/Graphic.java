// Stand-in for the ArcGIS Runtime SDK for Android (not served by any registry), written for this app.
// A geometry with a symbol. The id is -1 until a GraphicsLayer adds the graphic and assigns one.
package com.esri.core.map;

import com.esri.core.geometry.Geometry;
import com.esri.core.symbol.Symbol;

public class Graphic {
    private final Geometry geometry;
    private final Symbol symbol;
    private long id = -1;

    public Graphic(Geometry geometry, Symbol symbol) {
        this.geometry = geometry;
        this.symbol = symbol;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public Symbol getSymbol() {
        return symbol;
    }

    public long getId() {
        return id;
    }

    /** Called by GraphicsLayer when it stores this graphic. */
    public void setId(long id) {
        this.id = id;
    }
}
