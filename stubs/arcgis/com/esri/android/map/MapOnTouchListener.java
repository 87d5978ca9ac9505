// Stand-in for the ArcGIS Runtime SDK for Android (not served by any registry), written for this app.
// Turns touches on a MapView into map gestures with Android's GestureDetector (handler on the main
// looper) and ScaleGestureDetector: a confirmed single tap calls onSingleTap, a double tap calls
// onDoubleTap (both do nothing here and return false), a one-finger drag pans the map and a pinch
// zooms it, with the map's pan and zoom listeners told. No long-press, fling or rotation handling.
package com.esri.android.map;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class MapOnTouchListener implements View.OnTouchListener {
    private final MapView map;
    private final GestureDetector gestures;
    private final ScaleGestureDetector pinch;
    private boolean dragging;
    private float downX;
    private float downY;

    public MapOnTouchListener(Context context, MapView view) {
        map = view;
        Handler handler = new Handler(Looper.getMainLooper());
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return onSingleTap(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return MapOnTouchListener.this.onDoubleTap(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (e2.getPointerCount() > 1 || pinch.isInProgress()) {
                    return false;
                }
                dragging = true;
                map.pan(e2.getX() + distanceX, e2.getY() + distanceY, e2.getX(), e2.getY());
                return true;
            }
        }, handler);
        pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                map.zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        }, handler);
        pinch.setQuickScaleEnabled(false);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            dragging = false;
            downX = event.getX();
            downY = event.getY();
        }
        pinch.onTouchEvent(event);
        gestures.onTouchEvent(event);
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && dragging) {
            dragging = false;
            map.panEnded(downX, downY, event.getX(), event.getY());
        }
        return true;
    }

    public boolean onSingleTap(MotionEvent point) {
        return false;
    }

    public boolean onDoubleTap(MotionEvent point) {
        return false;
    }
}
