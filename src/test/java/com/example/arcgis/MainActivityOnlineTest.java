/*
 * Tests MainActivity against a local backend that serves the layer configuration, ArcGIS REST map
 * services and attribute queries. start() logs in and waits until the terrain service's layer is
 * on the map, which marks the online configuration as loaded. Layers are then found by the service
 * URL that url() builds. The layer list is reached through layerPopup(), rows are found by visible
 * name with row(), and toggle() clicks a row's switch and idles the looper. Tests that change the
 * backend's data or state restore it in a finally block, so later tests see the usual reply.
 */
package com.example.arcgis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.hardware.Sensor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.Layer;
import com.esri.android.map.ags.ArcGISDynamicMapServiceLayer;
import com.esri.android.map.ags.ArcGISLocalTiledLayer;
import com.esri.android.map.ags.ArcGISTiledMapServiceLayer;
import com.esri.core.geometry.Point;
import com.example.arcgis.activity.MainActivity;
import com.example.arcgis.config.Constant;
import com.example.arcgis.util.Cal7Parameter;
import com.example.arcgis.util.PreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import standin.Backend;

/** MainActivity online: layer configuration, layer list, base map, online/offline switch and attribute query. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityOnlineTest {
    /**
     * Service paths of the image, life and terrain maps, which url() appends to the backend
     * address.
     */
    static final String YX = "zzkjfwpt/DMYXZTT_NEW", LIFE = "zzkjfwpt/SHT7_16NEW118", TERRAIN = "zzkjfwpt/dxt17_20";

    static String url(String service) {
        // Builds the MapServer REST URL under the backend's address. Layers are looked up by
        // exactly this string, so it must match the configuration the backend serves.
        return TestSupport.backend().address() + "/arcgis/rest/services/" + service + "/MapServer";
    }

    static MainActivity open() throws Exception {
        return start().get();
    }

    /** Logs in as zhangsan and starts the map; waits for the online layer configuration. */
    static ActivityController<MainActivity> start() throws Exception {
        TestSupport.logIn("zhangsan");
        TestSupport.grantPermissions();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits until the terrain service's layer exists. The tests then assume the online
        // configuration is in place.
        TestSupport.idleUntil(() -> main.get().mMapView.getLayerByURL(url(TERRAIN)) != null);
        return main;
    }

    /** Whether the map's loading dialog is up. */
    static boolean loading() {
        // Scans every dialog shown so far and counts only a ProgressDialog that is still showing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Layer layer(MainActivity main, String url) {
        return main.mMapView.getLayerByURL(url);
    }

    /** Visibility of the services' layers, e.g. "true false". */
    static String shown(MainActivity main, String... services) {
        String shown = "";
        for (String service : services) {
            // Joins the isVisible values with single spaces, in argument order, giving for example
            // "true false false".
            shown += (shown.isEmpty() ? "" : " ") + layer(main, url(service)).isVisible();
        }
        return shown;
    }

    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Clicks the layer button and gives the content of the popup it shows. */
    static View layerPopup(MainActivity main) {
        main.findViewById(R.id.ll_layer).performClick();
        idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The popup must be showing. Its content view holds the title and the list.
        assertTrue(popup.isShowing());
        return popup.getContentView();
    }

    static View row(View popup, String name) {
        ListView list = popup.findViewById(R.id.online_listView);
        // Searches only the rows the list has laid out as children and matches the layer_name text
        // exactly. It fails with AssertionError when no row matches.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.layer_name)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    static void toggle(View popup, String name) {
        row(popup, name).findViewById(R.id.layer_url_button).performClick();
        idle();
    }

    @Test
    public void loadsOnlineLayerConfigurationOrGoesOfflineWhenBackendUnreachable() throws Exception {
        MainActivity main = open();
        // Layer names come from the configuration: "11" for the life map and "12" for terrain.
        assertEquals("11", layer(main, url(LIFE)).getName());
        assertEquals("12", layer(main, url(TERRAIN)).getName());
        assertTrue(layer(main, url(LIFE)) instanceof ArcGISTiledMapServiceLayer);
        // The base layer URLs are stored in preferences in this order, including a 25D service
        // that is not checked on the map here.
        assertArrayEquals(new String[]{url(YX), url(LIFE), url(TERRAIN), url("zzkjfwpt/25D")},
                PreferencesUtil.getBaseLayerUrls());
        ListView list = layerPopup(main).findViewById(R.id.online_listView);
        // Three overlay rows are expected in the online list.
        assertEquals(3, list.getAdapter().getCount());

        try {
            Backend.stop(); // unreachable until started again on the same port
            // A fresh activity started with the backend down must show the network-failure toast
            // and the offline label.
            MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
            TestSupport.idleUntil(() -> ShadowToast.showedToast("网络故障，已切换至离线状态！"));
            assertEquals(offline.getString(R.string.off_line), text(offline, R.id.tv_map_state));
        } finally {
            TestSupport.backend();
        }
    }

    @Test
    public void replyWithoutTheLifeLayerStillEndsLoadingAndFillsTheListOnBothLoads() throws Exception {
        List<Backend.Layer> layers = TestSupport.backend().data.layers;
        // The removed entry goes back to the same index in finally, so later tests get the full
        // configuration.
        Backend.Layer life = layers.remove(1); // 生活图
        try {
            MainActivity main = open();
            assertFalse(loading());
            ListView list = layerPopup(main).findViewById(R.id.online_listView);
            assertEquals(3, list.getAdapter().getCount());
            View state = main.findViewById(R.id.btn_map_state);
            // Two clicks switch offline and back online. This loads the configuration a second
            // time and must show the loading dialog until it is done.
            state.performClick();
            state.performClick();
            assertTrue(loading());
            TestSupport.idleUntil(() -> !loading());
            // The list still holds three rows after the reload, even without the life layer in the
            // reply.
            assertEquals(3, list.getAdapter().getCount());
        } finally {
            layers.add(1, life);
        }
    }

    @Test
    public void layerListAddsHidesAndFadesOverlays() throws Exception {
        MainActivity main = open();
        View popup = layerPopup(main);
        assertEquals("在线图层", ((TextView) popup.findViewById(R.id.tv_title)).getText().toString());
        // Switching the two rows on adds their layers: the population layer as a dynamic layer and
        // the district layer as a tiled layer.
        toggle(popup, "人口信息");
        toggle(popup, "行政区划");
        Layer people = layer(main, url("zzkjfwpt/rkxx"));
        Layer districts = layer(main, url("zzkjfwpt/xzqh"));
        assertTrue(people instanceof ArcGISDynamicMapServiceLayer);
        assertTrue(districts instanceof ArcGISTiledMapServiceLayer);
        assertEquals("1005 1007", people.getName() + " " + districts.getName());
        // Layers are expected in name order, so 1007 sits at index 3 after 11, 12 and 1005.
        assertEquals(districts, main.mMapView.getLayers()[3]); // ordered by level: 11 12 1005 1007 ...

        SeekBar seekBar = row(popup, "人口信息").findViewById(R.id.trans_seekBar);
        // Track length without padding. A drag from 10 % to 40 % of it sets progress 40 and
        // opacity 0.4.
        int track = seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight();
        float x = seekBar.getPaddingLeft(), y = seekBar.getHeight() / 2f; // a user's drag to 40 %
        MainActivityMapTest.drag(seekBar, x + 0.1f * track, y, x + 0.4f * track, y);
        assertEquals(40, seekBar.getProgress());
        assertEquals(0.4f, people.getOpacity(), 0.001f);

        // Toggling again hides the population layer but leaves the district layer visible.
        toggle(popup, "人口信息");
        assertFalse(people.isVisible());
        assertTrue(districts.isVisible());
    }

    @Test
    public void oneTapOnTheOpacityBarSetsTheLayersOpacity() throws Exception {
        MainActivity main = open();
        View popup = layerPopup(main);
        toggle(popup, "人口信息");
        SeekBar seekBar = row(popup, "人口信息").findViewById(R.id.trans_seekBar);
        int track = seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight();
        // A single tap at 60 % of the track, with no drag, must still set progress 60 and opacity
        // 0.6.
        MainActivityMapTest.tap(seekBar, seekBar.getPaddingLeft() + 0.6f * track, seekBar.getHeight() / 2f);
        assertEquals(60, seekBar.getProgress());
        assertEquals(0.6f, layer(main, url("zzkjfwpt/rkxx")).getOpacity(), 0.001f);
    }

    @Test
    public void baseMapButtonSwitchesImageAndLifeMaps() throws Exception {
        MainActivity main = open();
        // The first click shows only the image map. The second shows the life and terrain maps
        // again and hides the image map.
        main.findViewById(R.id.ll_base_map).performClick();
        assertEquals("影像图", text(main, R.id.base_map_state));
        assertEquals("true false false", shown(main, YX, LIFE, TERRAIN));
        main.findViewById(R.id.ll_base_map).performClick();
        assertEquals("生活图", text(main, R.id.base_map_state));
        assertEquals("false true true", shown(main, YX, LIFE, TERRAIN));
    }

    @Test
    public void mapStateButtonSwitchesOfflineAndBackOnline() throws Exception {
        new File(Constant.DOWNLOAD_PATH).mkdirs();
        File road = new File(Constant.DOWNLOAD_PATH, "zz_road.tpk");
        File image = new File(Constant.DOWNLOAD_PATH, "zz_yx2015.tpk");
        try {
            // Empty files are enough to make the package names exist. Both are deleted in finally.
            road.createNewFile();
            image.createNewFile();
            MainActivity main = open();
            View state = main.findViewById(R.id.btn_map_state);
            state.performClick();
            assertEquals(main.getString(R.string.off_line), text(main, R.id.tv_map_state));
            // Going offline hides the online life and terrain layers and loads the local image
            // package as layer "103".
            assertEquals("false false", shown(main, LIFE, TERRAIN));
            Layer local = layer(main, image.getPath());
            assertTrue(local instanceof ArcGISLocalTiledLayer);
            assertEquals("103", local.getName());
            assertNull(layer(main, road.getPath())); // a D package is listed, not shown
            // Without the base package, a toast names the package to download first.
            assertTrue(ShadowToast.showedToast("请优先下载生活图离线包:\r\n株洲基础底图\r\n"));

            state.performClick();
            assertEquals(main.getString(R.string.online), text(main, R.id.tv_map_state));
            ListView list = layerPopup(main).findViewById(R.id.online_listView);
            // After going back online the list is refilled asynchronously, so the test waits for
            // its three rows. The local image layer is then hidden.
            TestSupport.idleUntil(() -> list.getAdapter().getCount() == 3);
            assertEquals("true true", shown(main, LIFE, TERRAIN));
            assertFalse(local.isVisible());

            state.performClick();
            // With the network off, the next click from offline to online is refused with a toast,
            // and the label stays offline.
            TestSupport.setNetwork(false);
            state.performClick();
            assertEquals("当前为未联网状态，请联网后再切换到在线状态!", ShadowToast.getTextOfLatestToast());
            assertEquals(main.getString(R.string.off_line), text(main, R.id.tv_map_state));
        } finally {
            road.delete();
            image.delete();
        }
    }

    @Test
    public void offlineSwitchBeforeAnyFixKeepsTheMarkerOnTheStartPointAsTheCompassTurns() throws Exception {
        Sensor[] compass = MainActivityMapTest.compass();
        MainActivity main = open();
        // Switches offline before any location fix arrives. The center and marker must stay on
        // START, and turning the compass must not move the marker.
        main.findViewById(R.id.btn_map_state).performClick();
        MainActivityMapTest.assertAt(MainActivityMapTest.START, main.mMapView.getCenter());
        GraphicsLayer gps = (GraphicsLayer) MainActivityMapTest.layer(main, "3001");
        MainActivityMapTest.assertAt(MainActivityMapTest.START, MainActivityMapTest.marker(gps).getGeometry());
        MainActivityMapTest.turn(compass);
        MainActivityMapTest.assertAt(MainActivityMapTest.START, MainActivityMapTest.marker(gps).getGeometry());
    }

    @Test
    public void attributeQueryShowsCheckedLayersAttributes() throws Exception {
        MainActivity main = open();
        View profile = main.findViewById(R.id.ll_profile);
        profile.performClick();
        // With no layer checked, querying asks for a layer first. With only the road layer
        // checked, it reports that there are no queryable attributes.
        assertEquals("请先选择要查询的图层！", ShadowToast.getTextOfLatestToast());
        View popup = layerPopup(main);
        toggle(popup, "道路网");
        profile.performClick();
        assertEquals("当前选中图层无查询属性！", ShadowToast.getTextOfLatestToast());

        toggle(popup, "人口信息");
        main.findViewById(R.id.ll_layer).performClick(); // closes the popup
        profile.performClick();
        double[] start = Cal7Parameter.Cal7Parameter(new double[]{113.122696, 27.836355});
        // Centers the map on the start point without animation, then taps the map's middle, where
        // the query is expected to return a population record.
        main.mMapView.centerAt(new Point(start[0], start[1]), false);
        MainActivityMapTest.tap(main.mMapView, main.mMapView.getWidth() / 2f, main.mMapView.getHeight() / 2f);
        TestSupport.idleUntil(() -> TestSupport.screenText(main).contains("人口信息属性查询结果"));
        String text = TestSupport.screenText(main);
        // If the expected attributes are missing, the failure message shows all the text on
        // screen.
        assertTrue(text, text.contains("XingMing : 王小明") && text.contains("MinZu : 汉族"));

        // A tap near the top-left corner finds nothing, and the previous record must be gone from
        // the screen.
        MainActivityMapTest.tap(main.mMapView, 5, 5);
        TestSupport.idleUntil(() -> TestSupport.screenText(main).contains("无查询结果"));
        assertFalse(TestSupport.screenText(main).contains("王小明"));
    }
}
