/*
 * Drives MainActivity under Robolectric with simulated clicks, touches, location fixes and sensor
 * events, then checks the map's layers, scale label, GPS marker and measuring graphics. Each test
 * starts the activity through start(). It logs in, grants permissions and waits until the layer
 * named "3001" exists and the map has a width, because taps are given in pixels. The touch helpers
 * build MotionEvents that share one down time and then advance the main looper, so gesture
 * handling has run before the next assertion. Layers are found by name with layer(). The measuring
 * layer is the one named "2001", which open() returns after its button is clicked.
 */
package com.example.arcgis;

import static android.os.Looper.getMainLooper;
import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.RotateDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.*;

import com.esri.android.map.*;
import com.esri.android.map.ags.ArcGISLocalTiledLayer;
import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.TextSymbol;
import com.example.arcgis.activity.MainActivity;
import com.example.arcgis.adapter.OffLineLayerBaseAdapter;
import com.example.arcgis.bean.OffLineConfigNode;
import com.example.arcgis.config.Constant;
import com.example.arcgis.listener.MapTouchListener;
import com.example.arcgis.util.Cal7Parameter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Offline layer list, zoom and full view, location and compass, measuring and its panel. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityMapTest {
    /**
     * Expected start point: fixed coordinates passed through Cal7Parameter, the same conversion
     * fix() applies, so it compares directly with map points in assertAt.
     */
    static final double[] START = Cal7Parameter.Cal7Parameter(new double[]{113.122696, 27.836355});

    @Test
    public void offlineLayerListTogglesAndFadesLocalLayers() throws Exception {
        // With the network off, the activity starts offline and uses only the packages in
        // DOWNLOAD_PATH. The header must then show the offline string, with no loading dialog.
        TestSupport.setNetwork(false);
        new File(Constant.DOWNLOAD_PATH).mkdirs();
        File base = new File(Constant.DOWNLOAD_PATH, "zz_base.tpk");
        File road = new File(Constant.DOWNLOAD_PATH, "zz_road.tpk");
        try {
            // The content is 64 zero bytes, since only the file names matter here. The finally
            // block deletes both files so they do not linger for later tests.
            Files.write(base.toPath(), new byte[64]);
            Files.write(road.toPath(), new byte[64]);
            MainActivity a = start();
            assertEquals(a.getString(R.string.off_line), ((TextView) a.findViewById(R.id.tv_map_state)).getText().toString());
            assertFalse(MainActivityOnlineTest.loading());
            // At start only the base package is loaded. The road package's layer "102" appears
            // only after its row is switched on.
            Layer baseLayer = layer(a, "101");
            assertTrue(baseLayer instanceof ArcGISLocalTiledLayer);
            assertEquals(base.getPath(), baseLayer.getUrl());
            assertNull(layer(a, "102"));

            click(a, R.id.ll_layer);
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertTrue(popup.isShowing());
            assertEquals("离线图层", ((TextView) popup.getContentView().findViewById(R.id.tv_title)).getText().toString());
            ListView list = popup.getContentView().findViewById(R.id.online_listView);
            // populateItems lays out the rows so getChildAt works. Row 1 is expected to be the
            // road package.
            shadowOf(list).populateItems();
            View roadRow = list.getChildAt(1);
            assertEquals("道路网", ((TextView) roadRow.findViewById(R.id.layer_name)).getText().toString());
            roadRow.findViewById(R.id.layer_url_button).performClick();
            Layer roadLayer = layer(a, "102");
            assertTrue(roadLayer instanceof ArcGISLocalTiledLayer && roadLayer.isVisible());
            assertEquals(road.getPath(), roadLayer.getUrl());
            SeekBar seekBar = roadRow.findViewById(R.id.trans_seekBar);
            // Usable track length in pixels. Drag positions are fractions of it measured from the
            // left padding, so ending at 0.5 of the track gives progress 50 and opacity 0.5.
            int track = seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight();
            float x = seekBar.getPaddingLeft(), y = seekBar.getHeight() / 2f; // a user's drag to 50 %
            drag(seekBar, x + 0.1f * track, y, x + 0.5f * track, y);
            assertEquals(0.5f, roadLayer.getOpacity(), 1e-6);
            // Switching the first row off must hide the already loaded base layer, and the same
            // Layer object is checked.
            list.getChildAt(0).findViewById(R.id.layer_url_button).performClick();
            assertFalse(baseLayer.isVisible());
        } finally {
            base.delete();
            road.delete();
        }
    }

    @Test
    public void recycledOfflineRowLeavesTheOtherLayersOpacity() throws Exception {
        MainActivity a = start();
        List<OffLineConfigNode> nodes = new ArrayList<>();
        for (float alphas : new float[]{0.5f, 0.8f}) {
            OffLineConfigNode node = new OffLineConfigNode();
            node.setbChecked(true);
            node.setAlphas(alphas);
            nodes.add(node);
        }
        OffLineLayerBaseAdapter adapter = new OffLineLayerBaseAdapter(a, nodes);
        ListView parent = new ListView(a);
        // The view built for row 0 is passed back as convertView for row 1, as a ListView does
        // when recycling. Binding node 1 (alpha 0.8) into that view must not write 0.8 into node
        // 0, whose alpha stays 0.5.
        adapter.getView(1, adapter.getView(0, null, parent), parent);
        assertEquals(0.5f, nodes.get(0).getAlphas(), 0);
    }

    @Test
    public void zoomButtonsSetScaleLabelAndFullViewReturnsToStart() throws Exception {
        MainActivity a = start();
        MapView map = a.mMapView;
        TextView label = a.findViewById(R.id.scale_value);
        // The map starts at ELEVENTH_LEVEL. Each zoom-in halves the scale and each zoom-out
        // doubles it, so one in and two outs end at twice the start scale.
        assertEquals(MainActivity.ELEVENTH_LEVEL, map.getScale(), 1e-6);
        click(a, R.id.ll_zoom_in);
        assertEquals(MainActivity.ELEVENTH_LEVEL / 2.0, map.getScale(), 1e-6);
        // At level 12 the label scale is 500·2^(20−12) = 128000.
        assertEquals("比例尺:1:128000  级别:12", label.getText().toString());
        click(a, R.id.ll_zoom_out);
        click(a, R.id.ll_zoom_out);
        assertEquals(MainActivity.ELEVENTH_LEVEL * 2.0, map.getScale(), 1e-6);
        // Recomputes the level the way the label is expected to: 18 minus the ceiling of
        // log2(scale / 564.25), truncated, plus 3. The label scale is then 500·2^(20−level); for
        // example, level 10 gives 1:512000.
        int level = (int) (19.0 - Math.ceil(Math.log(map.getScale() / 564.25) / Math.log(2)) - 1) + 3;
        assertEquals(String.format("比例尺:1:%1$.0f", 500 * Math.pow(2, 20 - level)) + "  级别:" + level,
                label.getText().toString());

        // Panning first gives the full view something to undo: the center must move back to START,
        // and the scale and label must return to their start values.
        drag(map, 100, 100, 180, 160);
        click(a, R.id.tv_total_view);
        assertAt(START, map.getCenter());
        assertEquals(MainActivity.ELEVENTH_LEVEL, map.getScale(), 1e-6);
        assertEquals(a.getString(R.string.map_scale_level), label.getText().toString());
    }

    @Test
    public void locationMarkerFollowsFixesAndTurnsWithSensors() throws Exception {
        Sensor[] compass = compass();
        MainActivity a = start();
        GraphicsLayer gps = (GraphicsLayer) layer(a, "3001");

        // Before any fix, locating shows a searching toast and puts the single marker on START.
        click(a, R.id.ll_location);
        assertEquals("GPS搜星中", ShadowToast.getTextOfLatestToast());
        assertAt(START, marker(gps).getGeometry());
        RotateDrawable drawable = (RotateDrawable) ((PictureMarkerSymbol) marker(gps).getSymbol()).getDrawable();
        // The RotateDrawable level is expected to be 90 * 27 before any sensor event and 180 * 27
        // after turn(). The turn changes only this level, not the marker position.
        assertEquals(90 * 27, drawable.getLevel());
        turn(compass);
        assertEquals(180 * 27, drawable.getLevel());
        assertAt(START, marker(gps).getGeometry());

        // The first fix moves the marker and centers the map on it. The second fix moves only the
        // marker, and the center stays on the first fix until the location button is clicked
        // again.
        double[] first = fix(113.13, 27.84);
        assertAt(first, marker(gps).getGeometry());
        assertAt(first, a.mMapView.getCenter());
        double[] second = fix(113.14, 27.85);
        assertAt(second, marker(gps).getGeometry());
        assertAt(first, a.mMapView.getCenter());
        click(a, R.id.ll_location);
        assertAt(second, a.mMapView.getCenter());
    }

    @Test
    public void measureDistanceLabelsSegmentsAndTotal() throws Exception {
        MainActivity a = start();
        // Four zoom-ins take the scale to a sixteenth of the start scale before measuring.
        for (int i = 0; i < 4; i++) {
            click(a, R.id.ll_zoom_in);
        }
        GraphicsLayer draw = open(a, R.id.ll_measure);
        // Map units per screen pixel at 96 dpi: the scale times 0.0254 m per inch, divided by 96
        // pixels per inch. Pixel distances between taps are multiplied by this value.
        double res = a.mMapView.getScale() * 0.0254 / 96;
        // Taps at x 60 and 140 on one row are 80 px apart. After this first segment, its label and
        // the running total read the same value, hence ab twice.
        tap(a.mMapView, 60, 100, 140, 100);
        String ab = distance(80 * res);
        assertEquals(List.of(ab, ab), texts(draw));
        // The third point is 100 px below the second. The labels are then the first segment, the
        // second segment, and the total of 80 + 100 = 180 px converted to map units.
        tap(a.mMapView, 140, 200);
        String total = distance(180 * res);
        assertEquals(List.of(ab, distance(100 * res), total), texts(draw));
        // A double tap on the last point ends the line and must replace all labels with one total
        // label.
        doubleTap(a.mMapView, 140, 200);
        assertEquals(List.of("总距离:" + total), texts(draw));
    }

    @Test
    public void measureAreaShowsSquareUnitsAndMu() throws Exception {
        MainActivity a = start();
        GraphicsLayer draw = open(a, R.id.ll_area);
        double res = a.mMapView.getScale() * 0.0254 / 96;
        tap(a.mMapView, 60, 100, 140, 100, 140, 200);
        doubleTap(a.mMapView, 140, 200);
        // The triangle's legs are 80 px (x 60→140) and 100 px (y 100→200) at a right angle. That
        // gives 0.5 · 80 · 100 = 4000 px², times res squared, rounded to whole square metres.
        long area = Math.round(0.5 * 80 * 100 * res * res);
        // Areas of 1000000 m² and above are shown in square kilometres, smaller ones in square
        // metres. The mu figure is the area divided by 666.666666 with two decimals, so 4000 m²
        // would read 6.00.
        String size = area >= 1000000 ? (area / 1e6) + " 平方公里" : (double) area + " 平方米";
        assertEquals(List.of("总面积:" + size + "\r\n             " + String.format("%1$.2f", area / 666.666666) + "亩"),
                texts(draw));
    }

    @Test
    public void lengthModeAfterAPlacedPointStartsANewLine() throws Exception {
        MainActivity a = start();
        GraphicsLayer draw = open(a, R.id.ll_measure);
        // A separate listener on the same drawing layer is driven directly through onSingleTap, so
        // setType can change between taps without the activity's buttons.
        MapTouchListener touch = new MapTouchListener(a, a.mMapView, draw);
        touch.setType(0);
        touch.onSingleTap(obtain(0, 0, ACTION_UP, 60, 100, 0));
        touch.setType(1);
        touch.onSingleTap(obtain(0, 0, ACTION_UP, 140, 100, 0));
        // After the type changes from 0 to 1, exactly one graphic remains, so the point placed
        // under type 0 is not kept.
        assertEquals(1, draw.getNumberOfGraphics());
    }

    @Test
    public void clearEmptiesDrawingAndBackClosesPanel() throws Exception {
        MainActivity a = start();
        View panel = a.findViewById(R.id.rl_function_info);
        View toolbar = a.findViewById(R.id.ll_bottom_toolbar);
        GraphicsLayer draw = open(a, R.id.ll_measure);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.GONE, toolbar.getVisibility());
        tap(a.mMapView, 60, 100, 140, 100);
        // Two points yield more than two graphics (the points plus others such as labels), so the
        // clear below has something to remove.
        assertTrue(draw.getNumberOfGraphics() > 2);
        click(a, R.id.tv_clear);
        assertEquals(0, draw.getNumberOfGraphics());
        // After clearing, measuring still runs: one tap gives one graphic.
        tap(a.mMapView, 100, 150);
        assertEquals(1, draw.getNumberOfGraphics());
        click(a, R.id.btn_back);
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        // Back also removes the drawing layer named "2001" from the map.
        assertNull(layer(a, "2001"));
    }

    private static MainActivity start() throws Exception {
        TestSupport.logIn("zhangsan");
        TestSupport.grantPermissions();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until the layer named "3001", which the tests use as the GPS layer, is on the map
        // and the map is laid out, because the touch helpers use pixel positions.
        TestSupport.idleUntil(() -> layer(a, "3001") != null && a.mMapView.getWidth() > 0);
        return a;
    }

    static Layer layer(MainActivity a, String name) {
        // Linear search by name that returns the first match, or null when no layer has that name.
        // Tests rely on the null to assert that a layer is absent.
        for (Layer l : a.mMapView.getLayers()) {
            if (name.equals(l.getName())) {
                return l;
            }
        }
        return null;
    }

    private static void click(MainActivity a, int id) {
        a.findViewById(id).performClick();
    }

    private static GraphicsLayer open(MainActivity a, int button) {
        click(a, button);
        return (GraphicsLayer) layer(a, "2001");
    }

    static Graphic marker(GraphicsLayer gps) {
        // Fails unless the layer holds exactly one graphic, then returns that graphic.
        assertEquals(1, gps.getNumberOfGraphics());
        return gps.getGraphic(gps.getGraphicIDs()[0]);
    }

    /** The accelerometer and the magnetic sensor, added before the map starts. */
    static Sensor[] compass() {
        // Shadow sensors of both types are added to the SensorManager. turn() later sends its
        // events through this same array, accelerometer first.
        Sensor[] compass = {ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD)};
        for (Sensor sensor : compass) {
            shadowOf(sensors()).addSensor(sensor);
        }
        return compass;
    }

    /** Turns the device from its start heading to the opposite one. */
    static void turn(Sensor[] compass) {
        // One accelerometer reading with gravity along z, then one magnetic reading. After these
        // two events the tests expect the drawable level 180 * 27.
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(compass[0], new float[]{0, 0, 9.81f}).build());
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(compass[1], new float[]{-20, 0, -40}).build());
    }

    private static SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    static void assertAt(double[] xy, Object point) {
        // A missing point fails with a message before the cast. Both coordinates are compared to
        // within 1e-6.
        assertNotNull("the point is missing", point);
        assertEquals(xy[0], ((Point) point).getX(), 1e-6);
        assertEquals(xy[1], ((Point) point).getY(), 1e-6);
    }

    static double[] fix(double lng, double lat) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLongitude(lng);
        l.setLatitude(lat);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        // Time and elapsed realtime are both set to now, so the fix is current when delivered.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(l);
        // Idles the main looper so location listeners have run before the caller asserts.
        shadowOf(getMainLooper()).idle();
        // Returns the coordinates after the same Cal7Parameter conversion as START, ready to
        // compare with map points.
        return Cal7Parameter.Cal7Parameter(new double[]{lng, lat});
    }

    private static String distance(double mapUnits) {
        // Rounds to whole metres. Values of 1000 and more are given in kilometres, smaller ones as
        // a double: 1234 gives 1.234千米 and 850 gives 850.0米.
        long d = Math.round(mapUnits);
        return d >= 1000 ? d / 1000.0 + "千米" : (double) d + "米";
    }

    private static List<String> texts(GraphicsLayer layer) {
        List<String> texts = new ArrayList<>();
        for (int id : layer.getGraphicIDs()) {
            // Keeps only text symbols, in getGraphicIDs order, so the lists compared in the tests
            // follow that order.
            if (layer.getGraphic(id).getSymbol() instanceof TextSymbol) {
                texts.add(((TextSymbol) layer.getGraphic(id).getSymbol()).getText());
            }
        }
        return texts;
    }

    private static void touch(View v, long down, long at, int action, float x, float y) {
        // Builds the event with MotionEvent.obtain from the down time, event time, action and
        // position, with no meta state.
        v.dispatchTouchEvent(obtain(down, at, action, x, y, 0));
    }

    /** Single taps at the points (x, y, x, y, ...). */
    static void tap(View map, float... xy) {
        for (int i = 0; i < xy.length; i += 2) {
            long t = SystemClock.uptimeMillis();
            // Down and up are 50 ms apart. Then 350 ms of looper time pass, so anything the tap
            // posted with a delay has run before the next tap.
            touch(map, t, t, ACTION_DOWN, xy[i], xy[i + 1]);
            touch(map, t, t + 50, ACTION_UP, xy[i], xy[i + 1]);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(350));
        }
    }

    private static void doubleTap(View map, float x, float y) {
        long t = SystemClock.uptimeMillis();
        touch(map, t, t, ACTION_DOWN, x, y);
        touch(map, t, t + 50, ACTION_UP, x, y);
        // The second press comes 150 ms after the first, close enough to count as a double tap.
        touch(map, t + 150, t + 150, ACTION_DOWN, x, y);
        touch(map, t + 150, t + 200, ACTION_UP, x, y);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(350));
    }

    static void drag(View map, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        touch(map, t, t, ACTION_DOWN, x0, y0);
        // Every event shares down time t. The gesture moves through the midpoint in 20 ms steps,
        // then lifts at the end point.
        touch(map, t, t + 20, ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
        touch(map, t, t + 40, ACTION_MOVE, x1, y1);
        touch(map, t, t + 60, ACTION_UP, x1, y1);
        shadowOf(getMainLooper()).idle();
    }
}
