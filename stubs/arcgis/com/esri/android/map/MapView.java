// Stand-in for the ArcGIS Runtime SDK for Android (not served by any registry), written for this app.
// A FrameLayout that keeps the map state the app reads and changes: the ordered layer list, centre,
// scale with min/max limits, and the screen <-> map conversion (map units per pixel =
// scale * 0.0254 / 96; screen y grows downward, map y upward). It draws no map and fetches no tiles.
// A default MapOnTouchListener is installed, so drags pan and pinches zoom even without the app's one.
// Listeners: INITIALIZED is posted once to the main looper after the first layer is added; zoomin(),
// zoomout() and pinches send zoom events; drags send pan events; programmatic changes send nothing.
package com.esri.android.map;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.esri.android.map.event.OnPanListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnZoomListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Line;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private static final double DEFAULT_SCALE = 591657527.591555;

    private final List<Layer> layers = new ArrayList<>();
    private final SpatialReference spatialReference = SpatialReference.create(3857);
    private double scale = DEFAULT_SCALE;
    private double minScale;
    private double maxScale;
    private double centerX;
    private double centerY;
    private boolean initializedPosted;
    private OnStatusChangedListener statusListener;
    private OnPanListener panListener;
    private OnZoomListener zoomListener;
    private Callout callout;
    private LocationDisplayManager locationDisplayManager;

    public MapView(Context context) {
        super(context);
        setOnTouchListener(new MapOnTouchListener(context, this));
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(new MapOnTouchListener(context, this));
    }

    // ---- layers

    public void addLayer(Layer layer) {
        addLayer(layer, layers.size());
    }

    /** Inserts at index; a layer already in this map is left where it is. */
    public void addLayer(Layer layer, int index) {
        if (layers.contains(layer)) {
            return;
        }
        layers.add(index, layer);
        if (!initializedPosted) {
            initializedPosted = true;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (statusListener != null) {
                        statusListener.onStatusChanged(MapView.this, OnStatusChangedListener.STATUS.INITIALIZED);
                    }
                }
            });
        }
    }

    public void removeLayer(Layer layer) {
        layers.remove(layer);
    }

    public Layer[] getLayers() {
        return layers.toArray(new Layer[0]);
    }

    public Layer getLayerByURL(String url) {
        for (Layer layer : layers) {
            if (url != null && url.equals(layer.getUrl())) {
                return layer;
            }
        }
        return null;
    }

    // ---- scale and extent

    /** Largest scale denominator allowed (most zoomed out); 0 means no limit. */
    public void setMinScale(double minScale) {
        this.minScale = minScale;
        scale = clamp(scale);
    }

    /** Smallest scale denominator allowed (most zoomed in); 0 means no limit. */
    public void setMaxScale(double maxScale) {
        this.maxScale = maxScale;
        scale = clamp(scale);
    }

    private double clamp(double s) {
        if (minScale > 0 && s > minScale) {
            s = minScale;
        }
        if (maxScale > 0 && s < maxScale) {
            s = maxScale;
        }
        return s;
    }

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale = clamp(scale);
    }

    public void setScale(double scale, boolean animated) {
        setScale(scale);
    }

    public void zoomToScale(Point centre, double scale) {
        centerX = centre.getX();
        centerY = centre.getY();
        setScale(scale);
    }

    public void zoomin() {
        zoomBy(2, getWidth() / 2f, getHeight() / 2f);
    }

    public void zoomout() {
        zoomBy(0.5, getWidth() / 2f, getHeight() / 2f);
    }

    /** Scales by factor (>1 zooms in) around a screen pivot, which stays on the same map point. */
    void zoomBy(double factor, float pivotX, float pivotY) {
        double target = clamp(scale / factor);
        double actual = scale / target;
        if (zoomListener != null) {
            zoomListener.preAction(pivotX, pivotY, actual);
        }
        Point anchor = toMapPoint(new Point(pivotX, pivotY));
        scale = target;
        double res = resolution();
        centerX = anchor.getX() - (pivotX - getWidth() / 2.0) * res;
        centerY = anchor.getY() + (pivotY - getHeight() / 2.0) * res;
        if (zoomListener != null) {
            zoomListener.postAction(pivotX, pivotY, actual);
        }
    }

    /** Moves the map with a finger going from one screen position to another. */
    void pan(float fromx, float fromy, float tox, float toy) {
        if (panListener != null) {
            panListener.prePointerMove(fromx, fromy, tox, toy);
        }
        double res = resolution();
        centerX += (fromx - tox) * res;
        centerY -= (fromy - toy) * res;
        if (panListener != null) {
            panListener.postPointerMove(fromx, fromy, tox, toy);
        }
    }

    void panEnded(float fromx, float fromy, float tox, float toy) {
        if (panListener != null) {
            panListener.prePointerUp(fromx, fromy, tox, toy);
            panListener.postPointerUp(fromx, fromy, tox, toy);
        }
    }

    public void centerAt(Point centre, boolean animated) {
        centerX = centre.getX();
        centerY = centre.getY();
    }

    public Point getCenter() {
        return new Point(centerX, centerY);
    }

    /** Centres on env; a non-empty env also sets the scale so it fits the view. */
    public void setExtent(Envelope env) {
        Point c = env.getCenter();
        centerX = c.getX();
        centerY = c.getY();
        if ((env.getWidth() > 0 || env.getHeight() > 0) && getWidth() > 0 && getHeight() > 0) {
            double res = Math.max(env.getWidth() / getWidth(), env.getHeight() / getHeight());
            setScale(res * 96 / 0.0254);
        }
    }

    /** The visible area as a clockwise rectangle. */
    public Polygon getExtent() {
        double halfW = getWidth() * resolution() / 2;
        double halfH = getHeight() * resolution() / 2;
        Point[] corners = {
                new Point(centerX - halfW, centerY - halfH), new Point(centerX - halfW, centerY + halfH),
                new Point(centerX + halfW, centerY + halfH), new Point(centerX + halfW, centerY - halfH)};
        Polygon extent = new Polygon();
        for (int i = 1; i < corners.length; i++) {
            Line side = new Line();
            side.setStart(corners[i - 1]);
            side.setEnd(corners[i]);
            extent.addSegment(side, i == 1);
        }
        return extent;
    }

    private double resolution() {
        return scale * 0.0254 / 96;
    }

    public Point toMapPoint(Point screenPoint) {
        double res = resolution();
        return new Point(centerX + (screenPoint.getX() - getWidth() / 2.0) * res,
                centerY - (screenPoint.getY() - getHeight() / 2.0) * res);
    }

    Point toScreenPoint(Point mapPoint) {
        double res = resolution();
        return new Point(getWidth() / 2.0 + (mapPoint.getX() - centerX) / res,
                getHeight() / 2.0 - (mapPoint.getY() - centerY) / res);
    }

    public SpatialReference getSpatialReference() {
        return spatialReference;
    }

    // ---- helpers and listeners

    public Callout getCallout() {
        if (callout == null) {
            callout = new Callout(this);
        }
        return callout;
    }

    public LocationDisplayManager getLocationDisplayManager() {
        if (locationDisplayManager == null) {
            locationDisplayManager = new LocationDisplayManager(getContext());
        }
        return locationDisplayManager;
    }

    public void setOnStatusChangedListener(OnStatusChangedListener listener) {
        statusListener = listener;
    }

    public void setOnPanListener(OnPanListener listener) {
        panListener = listener;
    }

    public void setOnZoomListener(OnZoomListener listener) {
        zoomListener = listener;
    }

    // ---- display settings, accepted and ignored

    public void setMapBackground(int backgroundColor, int gridColor, float gridSize, float gridLineSize) {
    }

    public void setAllowRotationByPinch(boolean allow) {
    }

    public void setAllowMagnifierToPanMap(boolean allow) {
    }

    public void setAllowOneFingerZoom(boolean allow) {
    }
}
