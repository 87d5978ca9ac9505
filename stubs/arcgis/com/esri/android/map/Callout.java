// Stand-in for the ArcGIS Runtime SDK for Android (not served by any registry), written for this app.
// The MapView's pop-up: show() adds the content view to the MapView with its top-left corner at the
// anchor's screen position (taken when shown; it does not follow later pans); hide() removes it
// again. No frame, arrow or styling is drawn.
package com.esri.android.map;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.esri.core.geometry.Point;

public class Callout {
    private final MapView map;
    private View content;
    private Point anchor;

    Callout(MapView map) {
        this.map = map;
    }

    public void show(Point anchor, View content) {
        hide();
        this.anchor = anchor;
        this.content = content;
        show();
    }

    /** Shows the last content again at the last anchor; does nothing before the first show. */
    public void show() {
        if (content == null) {
            return;
        }
        if (content.getParent() != null) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        ViewGroup.LayoutParams lp = content.getLayoutParams();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                lp != null ? lp.width : ViewGroup.LayoutParams.WRAP_CONTENT,
                lp != null ? lp.height : ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.LEFT | Gravity.TOP);
        if (anchor != null) {
            Point screen = map.toScreenPoint(anchor);
            params.leftMargin = (int) Math.round(screen.getX());
            params.topMargin = (int) Math.round(screen.getY());
        }
        map.addView(content, params);
    }

    public void hide() {
        if (content != null && content.getParent() == map) {
            map.removeView(content);
        }
    }

    public boolean isShowing() {
        return content != null && content.getParent() == map;
    }
}
