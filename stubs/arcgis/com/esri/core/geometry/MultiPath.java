// Stand-in for the ArcGIS Runtime SDK for Android (not served by any registry), written for this app.
// Base of Polyline and Polygon: a list of paths, each a list of vertices built with addSegment.
// No curves, no simplification, no projection.
package com.esri.core.geometry;

import java.util.ArrayList;
import java.util.List;

public abstract class MultiPath extends Geometry {
    final List<List<Point>> paths = new ArrayList<>();

    /**
     * A new path (or the first one) begins with the segment's start and end. Otherwise the end is
     * appended to the last path, preceded by the start when that differs from the path's last point.
     */
    public void addSegment(Segment segment, boolean startNewPath) {
        Point start = segment.getStart();
        Point end = segment.getEnd();
        if (startNewPath || paths.isEmpty()) {
            List<Point> path = new ArrayList<>();
            path.add(start);
            path.add(end);
            paths.add(path);
        } else {
            List<Point> path = paths.get(paths.size() - 1);
            Point last = path.get(path.size() - 1);
            if (Double.compare(last.getX(), start.getX()) != 0 || Double.compare(last.getY(), start.getY()) != 0) {
                path.add(start);
            }
            path.add(end);
        }
    }

    @Override
    public void queryEnvelope(Envelope env) {
        if (paths.isEmpty()) {
            env.setEmpty();
            return;
        }
        double xmin = Double.POSITIVE_INFINITY, ymin = Double.POSITIVE_INFINITY;
        double xmax = Double.NEGATIVE_INFINITY, ymax = Double.NEGATIVE_INFINITY;
        for (List<Point> path : paths) {
            for (Point p : path) {
                xmin = Math.min(xmin, p.getX());
                ymin = Math.min(ymin, p.getY());
                xmax = Math.max(xmax, p.getX());
                ymax = Math.max(ymax, p.getY());
            }
        }
        env.setCoords(xmin, ymin, xmax, ymax);
    }
}
