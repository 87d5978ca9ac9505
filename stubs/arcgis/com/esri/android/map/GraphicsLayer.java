// Stand-in for the ArcGIS Runtime SDK for Android (not served by any registry), written for this app.
// Keeps graphics by id in insertion order. Ids come from one counter shared by all layers, so they
// are never reused. Nothing is drawn.
package com.esri.android.map;

import com.esri.core.map.Graphic;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class GraphicsLayer extends Layer {
    private static final AtomicInteger NEXT_GRAPHIC_ID = new AtomicInteger(1);

    private final Map<Integer, Graphic> graphics = new LinkedHashMap<>();

    public GraphicsLayer() {
        super(null);
    }

    /** Stores the graphic under a new id, which is also set on the graphic. */
    public int addGraphic(Graphic graphic) {
        int id = NEXT_GRAPHIC_ID.getAndIncrement();
        graphic.setId(id);
        graphics.put(id, graphic);
        return id;
    }

    /** Replaces the graphic stored under id, keeping the id and its place; unknown ids are ignored. */
    public void updateGraphic(int id, Graphic graphic) {
        if (graphics.containsKey(id)) {
            graphic.setId(id);
            graphics.put(id, graphic);
        }
    }

    public void removeGraphic(int id) {
        graphics.remove(id);
    }

    public void removeAll() {
        graphics.clear();
    }

    public Graphic getGraphic(int id) {
        return graphics.get(id);
    }

    public int[] getGraphicIDs() {
        int[] ids = new int[graphics.size()];
        int i = 0;
        for (Integer id : graphics.keySet()) {
            ids[i++] = id;
        }
        return ids;
    }

    public int getNumberOfGraphics() {
        return graphics.size();
    }

    @Override
    public void recycle() {
        graphics.clear();
    }
}
