// Stand-in for the ArcGIS Runtime SDK for Android (not served by any registry), written for this app.
// Sends one blocking HTTP GET to <map service url>/identify in the REST style (call it off the main
// thread) and reads the JSON answer into IdentifyResult objects. No tokens, proxies, retries or
// projection; an HTTP error, an "error" answer or unreadable JSON throws.
package com.esri.core.tasks.identify;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Line;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * execute turns the parameters into an identify query string, sends it, and hands the body to
 * parse, which builds one IdentifyResult per entry of "results" and rebuilds each geometry with
 * geometry(). Any geometry other than a point is sent as its bounding box, and a multipoint answer
 * comes back with a null geometry.
 */
public class IdentifyTask {
    private final String url;

    public IdentifyTask(String mapServiceUrl) {
        url = mapServiceUrl.endsWith("/") ? mapServiceUrl.substring(0, mapServiceUrl.length() - 1) : mapServiceUrl;
    }

    public IdentifyResult[] execute(IdentifyParameters p) throws Exception {
        StringBuilder query = new StringBuilder();
        if (p.geometry instanceof Point) {
            Point pt = (Point) p.geometry;
            add(query, "geometry", num(pt.getX()) + "," + num(pt.getY()));
            add(query, "geometryType", "esriGeometryPoint");
        } else if (p.geometry != null) {
            add(query, "geometry", box(p.geometry));
            add(query, "geometryType", "esriGeometryEnvelope");
        }
        add(query, "tolerance", String.valueOf(p.tolerance));
        if (p.mapExtent != null) {
            add(query, "mapExtent", box(p.mapExtent));
        }
        add(query, "imageDisplay", p.mapWidth + "," + p.mapHeight + "," + p.dpi);
        add(query, "returnGeometry", String.valueOf(p.returnGeometry));
        // The SDK sends the layer mode and layer ids from the parameters here; this stub always
        // asks for all layers.
        add(query, "layers", "all");
        add(query, "f", "json");

        HttpURLConnection conn = (HttpURLConnection) new URL(url + "/identify?" + query).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        try {
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("identify failed: HTTP " + code);
            }
            return parse(read(conn.getInputStream()));
        } finally {
            conn.disconnect();
        }
    }

    private static void add(StringBuilder query, String name, String value) throws IOException {
        if (query.length() > 0) {
            query.append('&');
        }
        query.append(name).append('=').append(URLEncoder.encode(value, "UTF-8"));
    }

    private static String num(double d) {
        return BigDecimal.valueOf(d).toPlainString();
    }

    private static String box(Geometry g) {
        Envelope env = new Envelope();
        g.queryEnvelope(env);
        return num(env.getXMin()) + "," + num(env.getYMin()) + "," + num(env.getXMax()) + "," + num(env.getYMax());
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    static IdentifyResult[] parse(String json) throws Exception {
        JSONObject root = new JSONObject(json);
        JSONObject error = root.optJSONObject("error");
        if (error != null) {
            throw new IOException("identify failed: " + error.optInt("code") + " " + error.optString("message"));
        }
        JSONArray results = root.getJSONArray("results");
        IdentifyResult[] out = new IdentifyResult[results.length()];
        for (int i = 0; i < results.length(); i++) {
            JSONObject r = results.getJSONObject(i);
            Map<String, Object> attributes = new LinkedHashMap<>();
            JSONObject attrs = r.optJSONObject("attributes");
            if (attrs != null) {
                Iterator<String> keys = attrs.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = attrs.get(key);
                    attributes.put(key, value == JSONObject.NULL ? null : value);
                }
            }
            // Only the attributes and geometry are kept. The layerId, layerName and
            // displayFieldName of each entry are dropped, whereas the SDK's IdentifyResult also
            // exposes them.
            out[i] = new IdentifyResult(attributes, geometry(r.optJSONObject("geometry")));
        }
        return out;
    }

    private static Geometry geometry(JSONObject g) throws Exception {
        if (g == null) {
            return null;
        }
        if (g.has("x")) {
            return new Point(g.getDouble("x"), g.getDouble("y"));
        }
        JSONArray parts = g.optJSONArray("paths");
        MultiPath shape = new Polyline();
        if (parts == null) {
            parts = g.optJSONArray("rings");
            shape = new Polygon();
        }
        if (parts == null) {
            return null;
        }
        for (int i = 0; i < parts.length(); i++) {
            JSONArray coords = parts.getJSONArray(i);
            for (int j = 1; j < coords.length(); j++) {
                Line line = new Line();
                line.setStart(new Point(coords.getJSONArray(j - 1).getDouble(0), coords.getJSONArray(j - 1).getDouble(1)));
                line.setEnd(new Point(coords.getJSONArray(j).getDouble(0), coords.getJSONArray(j).getDouble(1)));
                shape.addSegment(line, j == 1);
            }
        }
        return shape;
    }
}
