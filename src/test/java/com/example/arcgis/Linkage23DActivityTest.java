/*
 * Drives the screen that links a 2D map and a 2.5D map. Layer URLs are saved in preferences before
 * launch. The tests drag and pinch one map and check that the other follows with the same x, the
 * same scale and half the y. They also check that only the first GPS fix centres both maps, and
 * that the 2D map shows the fix as a single graphic. The pinch and touch helpers synthesize
 * multi-pointer MotionEvents directly.
 */
package com.example.arcgis;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.Layer;
import com.esri.android.map.MapView;
import com.esri.core.geometry.Point;
import com.example.arcgis.activity.Linkage23DActivity;
import com.example.arcgis.util.PreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The linked 2D and 2.5D maps. */
@RunWith(RobolectricTestRunner.class)
public class Linkage23DActivityTest {

    static String services() {
        // Base of the service URLs on the test backend; each layer URL below appends a service
        // name and /MapServer.
        return TestSupport.backend().address() + "/arcgis/rest/services/zzkjfwpt/";
    }

    /** Saves the base layer URLs as MainActivity does and opens the linkage screen. */
    static Linkage23DActivity open() throws Exception {
        TestSupport.logIn("zhangsan");
        TestSupport.grantPermissions();
        String services = services();
        // Four URLs joined by ';'. The assertions below expect the 2D map to show the second and
        // third and the 2.5D map only the fourth; the first appears in neither.
        PreferencesUtil.setBaseLayerUrls(services + "DMYXZTT_NEW/MapServer;" + services + "SHT7_16NEW118/MapServer;"
                + services + "dxt17_20/MapServer;" + services + "25D/MapServer");
        Linkage23DActivity a = Robolectric.buildActivity(Linkage23DActivity.class).setup().get();
        // Runs work posted during setup so it has finished before the test inspects the maps.
        shadowOf(getMainLooper()).idle();
        return a;
    }

    @Test
    public void mapsFollowEachOtherAndTheGpsFixAndBackCloses() throws Exception {
        Linkage23DActivity a = open();
        String life = services() + "SHT7_16NEW118/MapServer";
        String terrain = services() + "dxt17_20/MapServer";
        String threeD = services() + "25D/MapServer";
        MapView map2 = a.findViewById(R.id.two_dimension);
        MapView map3 = a.findViewById(R.id.three_dimension);
        assertEquals(life, map2.getLayers()[0].getUrl());
        assertEquals(terrain, map2.getLayers()[1].getUrl());
        assertEquals(1, map3.getLayers().length);
        assertEquals(threeD, map3.getLayers()[0].getUrl());

        MainActivityMapTest.drag(map2, 100, 100, 160, 140);
        Point c2 = map2.getCenter();
        assertEquals(c2.getX(), map3.getCenter().getX(), 1e-6);
        assertEquals(c2.getY() / 2, map3.getCenter().getY(), 1e-6);
        MainActivityMapTest.drag(map3, 100, 100, 60, 160);
        Point c3 = map3.getCenter();
        assertEquals(c3.getX(), map2.getCenter().getX(), 1e-6);
        // Going from the 2.5D map back doubles y, so this check uses a looser 1e-3 tolerance than
        // the x check.
        assertEquals(c3.getY() * 2, map2.getCenter().getY(), 1e-3);

        double scale = map2.getScale();
        pinch(map2, 30, 40);
        // Doubling the finger span halves the scale and the other map takes the same value. A
        // starting scale of 4000 gives 2000 on the 2.5D map here and 1000 on the 2D map after the
        // next pinch.
        assertEquals(scale / 2, map3.getScale(), 1e-6);
        assertEquals(map2.getCenter().getY() / 2, map3.getCenter().getY(), 1e-6);
        pinch(map3, 70, 20);
        assertEquals(scale / 4, map2.getScale(), 1e-6);
        assertEquals(map3.getCenter().getX(), map2.getCenter().getX(), 1e-6);
        assertEquals(map3.getCenter().getY() * 2, map2.getCenter().getY(), 1e-3);

        double[] xy = MainActivityMapTest.fix(113.13, 27.84);
        GraphicsLayer gps = null;
        // Keeps the last GraphicsLayer found in the 2D map; that layer must hold exactly one
        // graphic, placed at the fix.
        for (Layer layer : map2.getLayers()) {
            if (layer instanceof GraphicsLayer) {
                gps = (GraphicsLayer) layer;
            }
        }
        assertNotNull("no gps layer in the 2D map", gps);
        assertEquals(1, gps.getNumberOfGraphics());
        MainActivityMapTest.assertAt(xy, gps.getGraphic(gps.getGraphicIDs()[0]).getGeometry());

        a.findViewById(R.id.btn_back).performClick();
        assertTrue(a.isFinishing());
    }

    /** Two fingers spreading apart around (x, y), their span doubling once the pinch has begun: a zoom-in there. */
    static void pinch(MapView map, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Shifting 1 by ACTION_POINTER_INDEX_SHIFT encodes pointer index 1 into the action,
        // marking the second finger for POINTER_DOWN and POINTER_UP.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(map, t, MotionEvent.ACTION_DOWN, x, y, 0);
        // The second finger lands at half-span 100 (span 200). The moves go to half-span 120 and
        // then 240, so the span grows from 240 to 480 and doubles after the pinch has started.
        touch(map, t, MotionEvent.ACTION_POINTER_DOWN | second, x, y, 100);
        touch(map, t, MotionEvent.ACTION_MOVE, x, y, 120);
        touch(map, t, MotionEvent.ACTION_MOVE, x, y, 240);
        touch(map, t, MotionEvent.ACTION_POINTER_UP | second, x, y, 240);
        touch(map, t, MotionEvent.ACTION_UP, x, y, 0);
        // Lets queued map updates run before the caller checks the result.
        shadowOf(getMainLooper()).idle();
    }

    /** One finger at (x, y), or two at half a span either side of it. */
    private static void touch(MapView map, long t, int action, float x, float y, float half) {
        // A half of 0 means a single pointer. The pointer-id array always has two entries, of
        // which only the first n are used.
        int n = half > 0 ? 2 : 1;
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = x + (i == 0 ? -half : half);
            at[i].y = y;
        }
        // Every event of a gesture uses the same time t as both down time and event time.
        MotionEvent e = MotionEvent.obtain(t, t, action, n, new int[]{0, 1}, at, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
        map.dispatchTouchEvent(e);
        // Recycled once dispatched, since the event was obtained from the pool.
        e.recycle();
    }

    @Test
    public void onlyTheFirstFixCentresBothMapsThe25DOneOnItsTransform() throws Exception {
        Linkage23DActivity a = open();
        MapView map2 = a.findViewById(R.id.two_dimension);
        MapView map3 = a.findViewById(R.id.three_dimension);
        double[] xy = MainActivityMapTest.fix(113.13, 27.84);
        MainActivityMapTest.assertAt(xy, map2.getCenter());
        MainActivityMapTest.assertAt(new double[]{xy[0], xy[1] / 2}, map3.getCenter());

        MainActivityMapTest.drag(map2, 100, 100, 160, 140);
        double[] c2 = {map2.getCenter().getX(), map2.getCenter().getY()};
        double[] c3 = {map3.getCenter().getX(), map3.getCenter().getY()};
        // A second fix after the maps have been dragged must leave both centres where the drag put
        // them.
        MainActivityMapTest.fix(113.14, 27.85);
        MainActivityMapTest.assertAt(c2, map2.getCenter());
        MainActivityMapTest.assertAt(c3, map3.getCenter());
    }
}
