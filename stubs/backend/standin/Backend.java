// Stand-in for the app's backend servers (user, device and layer services, offline map packages,
// ArcGIS identify and the update check), used by the tests and the start command.
// It listens on 127.0.0.1 only and keeps changes (passwords, devices) in memory.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * start reads Data once from the JSON file named by the backend.data property and serves it on a
 * loopback port until stop is called. handle routes each request by method and path to one
 * handler, which reads its input from the form body, the nested info_0 field or the query string.
 * The handler returns a map that Gson writes as JSON, and a null answer becomes a plain-text 404.
 * Handlers run on a cached thread pool and share data. A password change and a device's first
 * registration (stored with status 0) change it in memory.
 */
public class Backend {
    public static class User { public String userName, userPass, realName, userId; public List<String> VisibleNodes; }
    public static class Layer {
        public String id, NodeName, service, NodeType, layertype, isshowlayer, istpk, issearchproperty, ReturnAttribute, type, alphas;
        public int order;
    }
    public static class Package {
        public String NODEID, explain, file, type, LayerType;
        public int Version, order, bytes;
        public boolean istpk, isneed;
    }
    public static class Feature {
        public int layerId;
        public String layerName, displayFieldName, geometryType;
        public JsonObject geometry, attributes;
    }
    public static class Build { public int versionCode; public String versionName, releaseNote; }
    public static class Data {
        public List<User> users = new ArrayList<>();
        public ConcurrentHashMap<String, Integer> devices = new ConcurrentHashMap<>(); // number -> 1 enabled, 0 unregistered, 2 disabled
        public List<Layer> layers = new ArrayList<>();
        public List<Package> packages = new ArrayList<>();
        public Map<String, List<Feature>> features = new HashMap<>(); // service -> features
        public Build update;
    }

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static Backend instance;
    public final Data data;
    private final HttpServer server;

    public static synchronized Backend start(int port) {
        if (instance == null) {
            try {
                String file = System.getProperty("backend.data", "stubs/backend/data.json");
                instance = new Backend(GSON.fromJson(Files.readString(Paths.get(file), StandardCharsets.UTF_8), Data.class), port);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return instance;
    }

    /** Stops the server (the app then finds it unreachable); start(port) creates it again. */
    public static synchronized void stop() {
        if (instance != null) {
            instance.server.stop(0);
            instance = null;
        }
    }

    private Backend(Data data, int port) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String address() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), m = ex.getRequestMethod();
            boolean post = m.equals("POST"), get = m.equals("GET");
            Object answer = null;
            if (post && path.equals("/Page_Server/ServerUserExecutive.ashx")) answer = userExecutive(info(ex));
            else if (post && path.equals("/Page_Server/ServerEquipmentExecutive.ashx")) answer = equipment(info(ex));
            else if (post && path.equals("/Page_Server/ServerSpecialZZ.ashx")) answer = onlineLayers(params(body(ex)));
            else if (get && path.equals("/api/UserInfo/GetAllOfflineUserPower")) answer = offlineUserPower();
            else if (get && path.equals("/update")) answer = newestBuild();
            else if (get && path.startsWith("/arcgis/rest/services/") && path.endsWith("/MapServer/identify"))
                answer = identify(path.substring(22, path.length() - 19), params(ex.getRequestURI().getRawQuery()));
            else if (get && path.startsWith("/offline/")) {
                Package p = findPackage(path.substring(9));
                if (p != null) { send(ex, 200, "application/octet-stream", packageBytes(p)); return; }
            }
            if (answer == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            else send(ex, 200, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // client went away (e.g. the app only probed a download URL)
        } finally {
            ex.close();
        }
    }

    // ---- Page_Server ----

    private Object userExecutive(Map<String, String> p) {
        Map<String, Object> r = new LinkedHashMap<>();
        List<Map<String, String>> list = new ArrayList<>();
        if ("login".equals(p.get("op"))) {
            for (User u : data.users)
                if (u.userName.equals(p.get("username")) && u.userPass.equals(p.get("userpass")))
                    list.add(map("userId", u.userId, "userName", u.userName));
            r.put("State", list.isEmpty() ? 0 : 1);
            r.put("Data", list);
            return r;
        }
        if ("updatepass".equals(p.get("op"))) {
            User user = null;
            for (User u : data.users) if (u.userId.equals(p.get("userid"))) user = u;
            boolean ok = user != null && user.userPass.equals(p.get("oldpass")) && p.get("newpass") != null && !p.get("newpass").isEmpty();
            if (ok) user.userPass = p.get("newpass");
            list.add(map("Result", ok ? "修改成功" : "原密码错误"));
            r.put("State", ok ? 1 : 0);
            r.put("Data_Repeat", null);
            r.put("Data", list);
            return r;
        }
        return null;
    }

    private Object equipment(Map<String, String> p) {
        String number = p.get("numbering");
        if (number == null) return null;
        data.devices.putIfAbsent(number, 0);
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("ModelNumber", p.get("modelnumber"));
        d.put("Numbering", number);
        d.put("Status", data.devices.get(number));
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("State", 1);
        r.put("Data", d);
        return r;
    }

    private Object onlineLayers(Map<String, String> p) {
        if (!"online".equals(p.get("op")) || p.get("username") == null) return null;
        String name = URLDecoder.decode(p.get("username"), StandardCharsets.UTF_8); // the app encodes it once itself
        boolean known = false;
        for (User u : data.users) known |= u.userName.equals(name);
        List<Map<String, String>> list = new ArrayList<>();
        if (known) for (Layer l : data.layers) {
            String order = String.valueOf(l.order);
            list.add(map("NodeFID", "0", "id", l.id, "NodeConfigId", l.id, "NodeOnlyId", l.id, "key", l.id,
                    "NodeName", l.NodeName, "explain", l.NodeName, "NodeExplain", l.NodeName,
                    "NodeType", l.NodeType, "NodeList", "", "NodeLevel", "1", "NodeSort", order, "NodeLogicSort", order,
                    "order", order, "layertype", l.layertype, "show", l.isshowlayer, "isshowlayer", l.isshowlayer,
                    "istpk", l.istpk, "alphas", l.alphas, "issearchproperty", l.issearchproperty,
                    "ReturnAttribute", l.ReturnAttribute, "type", l.type, "url", layerUrl(l.service)));
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("State", known ? 1 : 0);
        r.put("Data_Repeat", null);
        r.put("Data", list);
        return r;
    }

    // ---- api / offline packages ----

    private Object offlineUserPower() {
        List<Map<String, Object>> nodes = new ArrayList<>();
        for (Package p : data.packages) {
            Map<String, Object> n = new LinkedHashMap<>();
            n.put("NODEID", p.NODEID);
            n.put("explain", p.explain);
            n.put("OfflineMapsUrl", address() + "/offline/" + p.file);
            n.put("type", p.type);
            n.put("Version", p.Version);
            n.put("FileSize", p.bytes >= 1 << 20 ? String.format("%.1fMB", p.bytes / 1048576.0) : String.format("%.1fKB", p.bytes / 1024.0));
            n.put("LayerType", p.LayerType);
            n.put("order", p.order);
            n.put("istpk", p.istpk);
            n.put("isneed", p.isneed);
            nodes.add(n);
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("users", data.users);
        r.put("nodes", nodes);
        return r;
    }

    private Package findPackage(String file) {
        for (Package p : data.packages) if (p.file.equals(file)) return p;
        return null;
    }

    /** bytes of a package: its id and version, then a filler derived from its file name, `bytes` long */
    private static byte[] packageBytes(Package p) {
        byte[] b = new byte[p.bytes];
        byte[] head = ("TPK " + p.NODEID + " v" + p.Version + "\n").getBytes(StandardCharsets.UTF_8);
        int seed = p.file.hashCode();
        for (int i = 0; i < b.length; i++) b[i] = i < head.length ? head[i] : (byte) (seed + i * 31);
        return b;
    }

    private Object newestBuild() {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("versionCode", data.update.versionCode);
        r.put("versionName", data.update.versionName);
        r.put("releaseNote", data.update.releaseNote);
        r.put("downloadURL", address() + "/download/app.apk");
        return r;
    }

    // ---- ArcGIS identify ----

    private String layerUrl(String service) { return address() + "/arcgis/rest/services/" + service + "/MapServer"; }

    /**
     * Unlike an ArcGIS map service, this handler ignores the layers and sr parameters and searches
     * every feature stored for the service.
     */
    private Object identify(String service, Map<String, String> q) {
        boolean known = false;
        for (Layer l : data.layers) known |= l.service.equals(service);
        if (!known) return null;
        double x, y;
        String g = q.getOrDefault("geometry", "");
        if (g.startsWith("{")) {
            JsonObject o = GSON.fromJson(g, JsonObject.class);
            x = o.get("x").getAsDouble();
            y = o.get("y").getAsDouble();
        } else {
            // An envelope geometry (xmin,ymin,xmax,ymax) is cut down to its lower-left corner
            // here, so only that point is tested, whereas ArcGIS Server identifies against the
            // whole envelope.
            double[] xy = nums(g);
            x = xy[0];
            y = xy[1];
        }
        double[] ext = nums(q.get("mapExtent")), img = nums(q.get("imageDisplay"));
        double tol = Double.parseDouble(q.get("tolerance")) * (ext[2] - ext[0]) / img[0];
        boolean withGeometry = "true".equals(q.get("returnGeometry"));
        List<Map<String, Object>> results = new ArrayList<>();
        for (Feature f : data.features.getOrDefault(service, new ArrayList<>())) {
            if (!hits(f, x, y, tol)) continue;
            // Each result lacks the value field that ArcGIS Server sends alongside layerId,
            // layerName and displayFieldName.
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("layerId", f.layerId);
            r.put("layerName", f.layerName);
            r.put("displayFieldName", f.displayFieldName);
            r.put("attributes", f.attributes);
            r.put("geometryType", f.geometryType);
            if (withGeometry) r.put("geometry", f.geometry);
            results.add(r);
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("results", results);
        return r;
    }

    private static boolean hits(Feature f, double x, double y, double tol) {
        JsonObject g = f.geometry;
        if (g.has("x")) return Math.hypot(g.get("x").getAsDouble() - x, g.get("y").getAsDouble() - y) <= tol;
        boolean polygon = g.has("rings"), inside = false;
        for (var part : g.getAsJsonArray(polygon ? "rings" : "paths")) {
            JsonArray pts = part.getAsJsonArray();
            for (int i = 1; i < pts.size(); i++) {
                double ax = pts.get(i - 1).getAsJsonArray().get(0).getAsDouble(), ay = pts.get(i - 1).getAsJsonArray().get(1).getAsDouble();
                double bx = pts.get(i).getAsJsonArray().get(0).getAsDouble(), by = pts.get(i).getAsJsonArray().get(1).getAsDouble();
                if (segmentDistance(x, y, ax, ay, bx, by) <= tol) return true;
                if (polygon && (ay > y) != (by > y) && x < ax + (y - ay) * (bx - ax) / (by - ay)) inside = !inside;
            }
        }
        return inside;
    }

    private static double segmentDistance(double x, double y, double ax, double ay, double bx, double by) {
        double dx = bx - ax, dy = by - ay, len = dx * dx + dy * dy;
        double t = len == 0 ? 0 : Math.max(0, Math.min(1, ((x - ax) * dx + (y - ay) * dy) / len));
        return Math.hypot(x - (ax + t * dx), y - (ay + t * dy));
    }

    // ---- request parsing / answering ----

    private static double[] nums(String s) {
        String[] parts = s.split(",");
        double[] d = new double[parts.length];
        for (int i = 0; i < parts.length; i++) d[i] = Double.parseDouble(parts[i].trim());
        return d;
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** form-encoded pairs, decoded */
    private static Map<String, String> params(String s) {
        Map<String, String> m = new HashMap<>();
        if (s != null) for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    /** the form field info_0, itself a k=v&k=v string with encoded values (CommonRequestUtil.MyPost) */
    private static Map<String, String> info(HttpExchange ex) throws IOException {
        Map<String, String> m = new HashMap<>();
        for (String kv : params(body(ex)).getOrDefault("info_0", "").split("&")) {
            String[] p = kv.split("=", 2);
            if (p.length == 2) m.put(p[0], URLDecoder.decode(p[1], StandardCharsets.UTF_8));
        }
        return m;
    }

    private static Map<String, String> map(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(body); }
    }
}
