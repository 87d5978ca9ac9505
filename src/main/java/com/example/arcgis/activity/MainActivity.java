package com.example.arcgis.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.RotateDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.Layer;
import com.esri.android.map.LocationDisplayManager;
import com.esri.android.map.MapView;
import com.esri.android.map.ags.ArcGISDynamicMapServiceLayer;
import com.esri.android.map.ags.ArcGISLocalTiledLayer;
import com.esri.android.map.ags.ArcGISTiledMapServiceLayer;
import com.esri.android.map.event.OnPanListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnZoomListener;
import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.example.arcgis.AppController;
import com.example.arcgis.R;
import com.example.arcgis.adapter.OffLineLayerBaseAdapter;
import com.example.arcgis.adapter.OnLineLayerBaseAdapter;
import com.example.arcgis.bean.OffLineConfigNode;
import com.example.arcgis.bean.OffLineUserData;
import com.example.arcgis.bean.OnLineConfigNode;
import com.example.arcgis.config.Constant;
import com.example.arcgis.config.ServicesURL;
import com.example.arcgis.listener.MapTouchListener;
import com.example.arcgis.newBean.SpecialDDData;
import com.example.arcgis.util.Cal7Parameter;
import com.example.arcgis.util.FileUtil;
import com.example.arcgis.util.MyHttp2;
import com.example.arcgis.util.NetWorkUtil;
import com.example.arcgis.util.PreferencesUtil;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.pgyersdk.javabean.AppBean;
import com.pgyersdk.update.PgyUpdateManager;
import com.pgyersdk.update.UpdateManagerListener;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {
    /**
     * Scale limits applied through setMinScale and setMaxScale; MAPMINSCALE is the most zoomed-out
     * scale. Through getMapLevel, 18489334 / 564.25 is just under 32768 = 2^15, so ceil gives 15
     * and the level is 19 - 15 - 1 = 3 (shown as 6); 565 / 564.25 is just over 1, so ceil gives 1
     * and the level is 17 (shown as 20, scale text 1:500).
     */
    public static final double MAPMINSCALE = 18489334;
    public static final double MAPMAXSCALE = 565;
    /**
     * Scale set when the map initializes and by the full-view and first-imagery actions. 577791 /
     * 564.25 is a hair under 1024, so getMapLevel returns 19 - 10 - 1 = 8, which the zoom label
     * shows as level 11 with scale 500 * 2^(20 - 11) = 1:256000.
     */
    public static final int ELEVENTH_LEVEL = 577791;
    /**
     * Centre used the first time the imagery base map is chosen; it is already in map coordinates
     * and goes to centerAt without passing through Cal7Parameter.
     */
    public static final Point YXCENTER_POINT = new Point(503320.92, 3079906.4);
    public MapView mMapView;
    static final String TAG = "GisMap";
    private static final String[] BASE_LAYER_LIST = {"影像2015", "地形图", "地形图", "三维图"};
    /**
     * Static so the two-press exit flag lives on the class; exitBy2Click sets it and a Timer
     * clears it 2 seconds later.
     */
    private static Boolean isExit = false;
    private Context mContext;
    private ArcGISTiledMapServiceLayer mThreeDLayer;
    private ArcGISTiledMapServiceLayer mTerrainLayer;
    private ArcGISTiledMapServiceLayer mLifeLayer;
    private ArcGISTiledMapServiceLayer mYxLayer;
    private ArcGISTiledMapServiceLayer mBaseLayer;
    private ResourceBundle getResource;
    private PopupWindow mOnLinePopupWindow = null;
    private PopupWindow mOffLinePopupWindow = null;
    private GraphicsLayer gpsLayer;
    private LocationManager mLocationManager;
    private LocationListener myLocationListener;
    /**
     * Last location fix in degrees; both still being 0 is read as "no fix yet" by the location
     * button and layerLineMapLocation, which then substitute initLongitude and initLatitude.
     */
    private double latitude = 0;
    private double longitude = 0;
    /**
     * 1 while online, 0 while offline; decides which layer popup opens and whether onResume and
     * the download receiver reload local packages.
     */
    private int mapState = 1;
    private int basMap = 0;//生活图为0，影像图为1
    private Sensor accelerometer;//加速度传感器
    private Sensor magnetic;//地磁场传感器
    /**
     * Receives both accelerometer and magnetic events registered in sensorManager2 and
     * unregistered in onDestroy.
     */
    private SensorEventListener mySensorEventListener = new MySensorEventListener();
    /**
     * Overlay nodes shown in the online popup; the adapter holds this same list object, so it is
     * cleared and refilled in place rather than replaced.
     */
    private List<OnLineConfigNode> mOnLineLayerList;
    private OnLineLayerBaseAdapter mOnLineLayerBaseAdapter;
    /**
     * Packages found on disk, rebuilt in place by getOfflineNodeData; loadLocalMapByAuthority adds
     * a map layer for each tiled entry.
     */
    private List<OffLineConfigNode> mOffLineLayerList;
    private OffLineLayerBaseAdapter mOffLineLayerBaseAdapter;
    private List<OnLineConfigNode> mBaseLayerList;
    private FrameLayout fl_main;
    private ImageButton btn_location, btn_base_map, btn_layer, btn_map_state, btn_zoom_in, btn_zoom_out;
    private ImageButton btn_profile, btn_measure, btn_area, btn_linkage, btn_mine;
    private LinearLayout ll_user_info, ll_base_map, ll_location, ll_layer, ll_zoom_in, ll_zoom_out;
    private TextView tv_userName, tv_map_state, tv_scale, tv_tag;
    private LinearLayout ll_profile, ll_measure, ll_area, ll_linkage, ll_mine, ll_bottom_toolBar;
    private ImageButton btn_back;
    private TextView tv_function_info, tv_clear;
    private RelativeLayout rl_function_info;
    /**
     * Values stored in curShowType; 0 means no tool panel is open.
     */
    private final int SHOW_PROFILE_INFO = 1;
    private final int SHOW_DISTANCE_INFO = 2;
    private final int SHOW_AREA_INFO = 3;
    /**
     * Both animations move relative to the view's own size over 500 ms: mShowAction slides from 0
     * to -1 widths on X, mHiddenAction slides from 0 to +1 heights on Y.
     */
    private TranslateAnimation mShowAction;
    private TranslateAnimation mHiddenAction;
    private int curShowType = 0;
    private MapTouchListener mapTouchListener;
    /**
     * Measurement layer at level 2001 and profile layer at 2002; a non-null value means that
     * tool's layer is in the map and must be torn down by hideBottomPopInfoWindow.
     */
    private GraphicsLayer mDrawLayer = null;
    private GraphicsLayer mProfileLayer = null;
    /**
     * Level each layer was inserted at, keyed by the layer's getUrl(); written only by
     * addLayerToMap.
     */
    private Map<String, Integer> mLayerLevelMap = new HashMap<String, Integer>();
    private ProgressDialog progressDialog;
    /**
     * Latest raw sensor readings, stored by MySensorEventListener; both arrays hold zeros until
     * the first event arrives.
     */
    private float[] accelerometerValues = new float[3];
    private float[] magneticFieldValues = new float[3];
    /**
     * Local file paths of packages currently matched on disk; used to hide those local layers when
     * switching back online.
     */
    private List<String> offlineMapLayerURLs;
    /**
     * Registered in initData for download-complete and notification-click broadcasts and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                //下载完成后等待6秒刷新界面，不阻塞主线程
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // After the 6-second delay, looks the download up by its id (0 if the
                        // extra is missing) and toasts its title only when the manager reports a
                        // local file path.
                        DownloadManager.Query query = new DownloadManager.Query();
                        long downId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                        query.setFilterById(downId);
                        Cursor c = null;
                        try {
                            c = dm.query(query);
                            if (c != null && c.moveToFirst()) {
                                String filePath = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                                String title = c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE));
                                if (null != filePath) {
                                    Toast.makeText(mContext, title + "下载完成", Toast.LENGTH_LONG).show();
                                }
                            }
                            // Rescans the download folder whichever file finished, so a newly
                            // completed package joins the offline list; the map itself is reloaded
                            // only while offline.
                            getOfflineNodeData();
                            if (mapState == 0) {
                                loadLocalMapByAuthority();
                            }
                        } catch (Exception e) {

                        } finally {
                            // Any failure in the query or reload is swallowed by the empty catch;
                            // the cursor is still closed here.
                            if (c != null) {
                                c.close();
                            }
                        }
                    }
                }, 6000);
            } else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
                // Runs when the user taps the download notification: each clicked id is queried
                // and, if its status is STATUS_FAILED, removed from the download manager.
                long[] download_ids = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
                // One Query is reused; setFilterById replaces its filter on each pass of the loop.
                DownloadManager.Query query = new DownloadManager.Query();
                for (int i = 0; i < download_ids.length; i++) {
                    long download_id = download_ids[i];
                    //移除下载失败的任务
                    query.setFilterById(download_id);
                    Cursor cur = null;
                    try {
                        cur = dm.query(query);
                        if (cur != null && cur.moveToFirst()) {
                            int status = cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_STATUS));
                            if (status == DownloadManager.STATUS_FAILED) {
                                dm.remove(download_id);
                            }
                        }
                    } catch (Exception e) {

                    } finally {
                        if (cur != null) {
                            cur.close();
                        }
                    }
                }
            }
        }
    };
    private SensorManager mSensorManager;
    private ImageView imageView;
    /**
     * Compass heading in degrees that the sensor code turns into a RotateDrawable level.
     */
    private float currentDegree = 0f;

    private AlertDialog.Builder checkVisionBuilder;
    private GoogleApiClient client;
    private GoogleApiClient client2;
    /**
     * 1 until the imagery base map is first chosen; baseMapClickListener then locates and
     * recentres once and sets it to 0.
     */
    private int yxLineMapLocation = 1;
    /**
     * Marker symbol for the position; rotateDrawable is taken from this symbol's drawable, and the
     * sensor code sets its level before rebuilding the marker Graphic.
     */
    PictureMarkerSymbol mLocationSymbol = null;
    RotateDrawable rotateDrawable;//罗盘指向
    /**
     * Current marker graphic and its map point; the sensor callbacks rebuild the graphic at
     * mMapPoint on every reading.
     */
    Graphic graphic = null;
    Point mMapPoint = null;
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;
    private boolean bCheckVersion = false;
    /**
     * Fallback coordinates (longitude, latitude in degrees) used when there is no fix yet and as
     * the full-view centre.
     */
    private double initLongitude=113.122696;
    private double initLatitude=27.836355;
    /**
     * Only the first fix recentres the map; later fixes just move the marker.
     */
    private boolean isFirstLoction=true;

    /**
     * The init calls run in a required order: initGps creates gpsLayer and the location listener;
     * initView binds the views that initData writes to; initData builds the offline popup adapter
     * before getOfflineNodeData notifies it; initDrawer then attaches MapTouchListener, whose draw
     * layer is still null at that point.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mContext = this;
        AppController.setCurrentActivity(this);
        // mUser must be set before initData, since getOfflineNodeData and the online requests read
        // it.
        mUser = AppController.getLoginUser();
        AppController.setMainActivity(this);
        mMapView = (MapView) findViewById(R.id.main_map);
        mMapView.setMapBackground(0xFFFFFF,0xFFFFFF,0,0);
        initGps();
        initOnlineLayer();
        initView();
        initData();
        initDrawer();
        initPopBottomInfoWindow();
        sensorManager2();
        checkVersion();
        client2 = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    /**
     * While offline, rescans downloaded packages and reloads them each time the screen returns, so
     * files finished in the meantime show up; on a first launch without network this repeats work
     * initData has just done.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mapState == 0) {
            //获取用户下载权限，加载地图包
            getOfflineNodeData();
            loadLocalMapByAuthority();
        }
    }

    /**
     * Prepares the marker layer and a listener that converts each fix to map coordinates; the
     * listener is only attached to the map's LocationDisplayManager later, in getLocation or
     * layerLineMapLocation.
     */
    private void initGps() {
        gpsLayer = new GraphicsLayer();
        mLocationSymbol = new PictureMarkerSymbol(mContext.getResources().getDrawable(R.drawable.rotate_nav_drawable));
        rotateDrawable = (RotateDrawable) mLocationSymbol.getDrawable();
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        myLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (location != null) {
                    // Clears the previous marker so the layer holds a single graphic, which the
                    // sensor code updates through the first graphic id it finds.
                    gpsLayer.removeAll();
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    double[] lngLat = new double[]{longitude, latitude};
                    // Cal7Parameter takes a [longitude, latitude] array and returns x and y that
                    // are used directly as map coordinates.
                    double[] Cal = Cal7Parameter.Cal7Parameter(lngLat);
                    Point mapPoint = new Point(Cal[0], Cal[1]);
                    mMapPoint = mapPoint;
                    graphic = new Graphic(mapPoint, mLocationSymbol);
                    gpsLayer.addGraphic(graphic);
                    if (isFirstLoction) {
                        mMapView.centerAt(mapPoint, true);
                        isFirstLoction = false;
                    }
                }
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {
            }

            @Override
            public void onProviderEnabled(String s) {
            }

            @Override
            public void onProviderDisabled(String s) {
            }
        };
    }

    private void initOnlineLayer() {
        Map<String,String> paraNodeMap = new HashMap<>();
    }

    /**
     * 向地图上添加图层(按图层级别做顺序调整)
     *
     * @param addLayer     添加图层
     * @param displayLevel 图层显示级别
     */
    private void addLayerToMap(Layer addLayer, int displayLevel) {
        // Finds the first existing layer with a larger level and inserts before it, so layers stay
        // sorted by level from bottom to top and equal levels keep insertion order. Example:
        // levels [10, 11, 3001] plus a new 2001 stops at index 2, giving [10, 11, 2001, 3001].
        // parseInt throws on any non-numeric layer name, so every layer must enter the map through
        // this method.
        Layer[] layers = mMapView.getLayers();
        int insertIndex = layers.length;
        for (int i = 0; i < layers.length; i++) {
            Layer layer = layers[i];
            int level = Integer.parseInt(layer.getName());
            if (displayLevel < level) {
                insertIndex = i;
                break;
            }
        }
        // The level is stored as the layer's name; the removal passes in
        // initOnLineLayerPopupWindow and loadLocalMapByAuthority read it back to find their bands.
        addLayer.setName(String.valueOf(displayLevel));
        mMapView.addLayer(addLayer, insertIndex);
        mLayerLevelMap.put(addLayer.getUrl(), displayLevel);
    }

    /**
     * Removes rmLayer when some map layer's URL is the same String object as rmLayer's, since the
     * comparison uses == rather than equals.
     */
    private void removeLayerFromMap(Layer rmLayer) {
        Layer[] layers = mMapView.getLayers();
        for (int i = 0; i < layers.length; i++) {
            Layer layer = layers[i];
            if (layer.getUrl() == rmLayer.getUrl()) {
                mMapView.removeLayer(rmLayer);
            }
        }
    }

    /**
     * Binds every toolbar view and wires both each LinearLayout wrapper and its inner ImageButton
     * to the same listener, so a tap on either runs the action. The listener fields are set by
     * field initializers during construction, so they are already non-null here.
     */
    private void initView() {
        mMapView.setMapBackground(0xFFFFFF,0xFFFFFF,0xFFFFFF,0xFFFFFF);
        fl_main = (FrameLayout) findViewById(R.id.mainLayout);
        ll_user_info = (LinearLayout) findViewById(R.id.ll_user_info);
        tv_userName = (TextView) findViewById(R.id.tv_userName);
        tv_scale = (TextView) findViewById(R.id.scale_value);
        tv_tag=(TextView) findViewById(R.id.tv_tag);
        ll_location = (LinearLayout) findViewById(R.id.ll_location);
        btn_location = (ImageButton) findViewById(R.id.btn_location);
        ll_base_map = (LinearLayout) findViewById(R.id.ll_base_map);
        btn_base_map = (ImageButton) findViewById(R.id.btn_base_map);
        tv_basemap_state=(TextView) findViewById(R.id.base_map_state);
        ll_layer = (LinearLayout) findViewById(R.id.ll_layer);
        btn_layer = (ImageButton) findViewById(R.id.btn_layer);
        btn_map_state = (ImageButton) findViewById(R.id.btn_map_state);
        tv_map_state = (TextView) findViewById(R.id.tv_map_state);
        tv_total_view = (TextView) findViewById(R.id.tv_total_view);
        ll_zoom_in = (LinearLayout) findViewById(R.id.ll_zoom_in);
        btn_zoom_in = (ImageButton) findViewById(R.id.btn_zoom_in);
        ll_zoom_out = (LinearLayout) findViewById(R.id.ll_zoom_out);
        btn_zoom_out = (ImageButton) findViewById(R.id.btn_zoom_out);
        ll_profile = (LinearLayout) findViewById(R.id.ll_profile);
        btn_profile = (ImageButton) findViewById(R.id.btn_profile);
        ll_measure = (LinearLayout) findViewById(R.id.ll_measure);
        btn_measure = (ImageButton) findViewById(R.id.btn_measure);
        ll_area = (LinearLayout) findViewById(R.id.ll_area);
        btn_area = (ImageButton) findViewById(R.id.btn_area);
        ll_linkage = (LinearLayout) findViewById(R.id.ll_linkage);
        btn_linkage = (ImageButton) findViewById(R.id.btn_linkage);
        ll_mine = (LinearLayout) findViewById(R.id.ll_mine);
        btn_mine = (ImageButton) findViewById(R.id.btn_mine);
        ll_bottom_toolBar = (LinearLayout) findViewById(R.id.ll_bottom_toolbar);
        rl_function_info=(RelativeLayout) findViewById(R.id.rl_function_info);

        //避免旋转形变
        mMapView.setAllowRotationByPinch(false);
        // Uses the map's scale at this moment; the label shows a fixed string until the first zoom
        // event formats real values.
        nCurLevel = getMapLevel(mMapView.getScale());
        tv_scale.setText(R.string.map_scale_level);

        ll_base_map.setOnClickListener(baseMapClickListener);
        ll_layer.setOnClickListener(layerClickListener);
        btn_base_map.setOnClickListener(baseMapClickListener);
        btn_layer.setOnClickListener(layerClickListener);
        btn_map_state.setOnClickListener(mapStateClickListener);
        tv_total_view.setOnClickListener(totalMapClickListener);
        ll_zoom_in.setOnClickListener(zoomInClickListener);
        btn_zoom_in.setOnClickListener(zoomInClickListener);
        ll_zoom_out.setOnClickListener(zoomOutClickListener);
        btn_zoom_out.setOnClickListener(zoomOutClickListener);
        ll_location.setOnClickListener(locationClickListener);
        ll_profile.setOnClickListener(profileClickListener);
        ll_measure.setOnClickListener(measureClickListener);
        ll_area.setOnClickListener(areaClickListener);
        ll_linkage.setOnClickListener(linkageClickListener);
        ll_mine.setOnClickListener(mineClickListener);

        btn_location.setOnClickListener(locationClickListener);
        btn_profile.setOnClickListener(profileClickListener);
        btn_measure.setOnClickListener(measureClickListener);
        btn_area.setOnClickListener(areaClickListener);
        btn_linkage.setOnClickListener(linkageClickListener);
        btn_mine.setOnClickListener(mineClickListener);
    }

    /**
     * Creates the single spinner dialog lazily and reuses it, updating only title and message;
     * every caller must dismiss it on each path, including network-failure callbacks.
     */
    private void showProgressDialog(String title, String msg) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIcon(android.R.drawable.btn_star);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
        }
        progressDialog.setTitle(title);
        progressDialog.setMessage(msg);
        progressDialog.show();
    }

    /**
     * Chooses the starting mode from connectivity: offline goes straight to local packages, while
     * online builds the online popup before myGetOnlineData so its adapter exists when the
     * response arrives. Map listeners and the download receiver are registered here, once per
     * onCreate.
     */
    private void initData() {
        showProgressDialog("提示", "地图加载中，请稍候...");
        mUser = AppController.getLoginUser();
        mOnLineLayerList = new ArrayList<>();
        mOffLineLayerList = new ArrayList<>();
        offlineMapLayerURLs = new ArrayList<>();
        mVisibleDataList = new ArrayList<>();
        mBaseLayerList=new ArrayList<>();
        if (mUser != null) {
            tv_userName.setText("用户名："+mUser.getUserName());
        }
        // Must come before getOfflineNodeData, which calls notifyDataSetChanged on the adapter
        // built here.
        initOffLineLayerPopupWindow();
        getOfflineNodeData();
        if (!NetWorkUtil.isNetworkAvailable(this)) {
            mapState = 0;
            tv_map_state.setText(getResources().getString(R.string.off_line));
            btn_map_state.setBackgroundResource(R.drawable.icon_local);
            ll_base_map.setVisibility(View.INVISIBLE);
            ll_profile.setVisibility(View.GONE);
            ll_linkage.setVisibility(View.GONE);
        } else {
            initOnLineLayerPopupWindow();
            myGetOnlineData();
        }
        // In online mode the progress dialog stays up until myGetOnlineData finishes or fails.
        if (mapState == 0) {
            loadLocalMapByAuthority();
            mMapView.setMinScale(MAPMINSCALE);
            mMapView.setMaxScale(MAPMAXSCALE);
            progressDialog.dismiss();
        } else {
            mMapView.setMinScale(MAPMINSCALE);
            mMapView.setMaxScale(MAPMAXSCALE);
        }

        //地图初始化完成后设置比例尺并开始定位
        mMapView.setOnStatusChangedListener(new OnStatusChangedListener() {
            @Override
            public void onStatusChanged(Object source, OnStatusChangedListener.STATUS status) {
                // Deferred until the MapView reports INITIALIZED, so the first scale and the
                // location start happen once, against a ready map.
                if (source == mMapView && status == OnStatusChangedListener.STATUS.INITIALIZED) {
                    mMapView.setScale(ELEVENTH_LEVEL);
                    getLocation();
                }
            }
        });

        //地图拖动
        mMapView.setOnPanListener(new OnPanListener() {
            @Override
            public void prePointerUp(float v, float v1, float v2, float v3) {

            }

            @Override
            public void prePointerMove(float v, float v1, float v2, float v3) {

            }

            @Override
            public void postPointerUp(float v, float v1, float v2, float v3) {

            }

            @Override
            public void postPointerMove(float v, float v1, float v2, float v3) {

            }
        });

        //地图缩放
        mMapView.setOnZoomListener(new OnZoomListener() {

            @Override
            public void preAction(float v, float v1, double v2) {
            }

            @Override
            public void postAction(float v, float v1, double v2) {
                // Recomputes the level and shows it offset by 3. Example: at scale 577791
                // nCurLevel is 8, so the label reads 1:256000 (500 * 2^(20 - 11)) and level 11; at
                // scale 565 it reads 1:500 and level 20.
                nCurLevel = getMapLevel(mMapView.getScale());
                tv_scale.setText(String.format("比例尺:1:%1$.0f",
                        500 *( Math.pow(2,(20-( nCurLevel  + 3))))
                        )+"  级别:"+( nCurLevel  + 3)
                );
            }
        });

        //注册下载广播
        IntentFilter intentFilter = new IntentFilter();
        // Both actions are handled in downloadReceiver; the receiver is unregistered in onDestroy.
        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        intentFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        MainActivity.this.registerReceiver(downloadReceiver, intentFilter);
    }

    /**
     * Builds the slide animations and wires the info panel: back closes the panel and tears down
     * tool layers, while clear only wipes drawn data and keeps the panel open.
     */
    private void initPopBottomInfoWindow() {
        mShowAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        mShowAction.setDuration(500);
        mHiddenAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
        mHiddenAction.setDuration(500);
        btn_back = (ImageButton) findViewById(R.id.btn_back);
        tv_function_info = (TextView) findViewById(R.id.tv_function_info);
        tv_clear = (TextView) findViewById(R.id.tv_clear);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideBottomPopInfoWindow();
            }
        });

        tv_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks MapTouchListener to drop its data for whichever tool layer exists, without
                // removing the layers themselves.
                if (mapTouchListener != null) {
                    mapTouchListener.setCalloutState(false);
                    if (mDrawLayer != null) {
                        mapTouchListener.clearMeasureData();
                    }
                    if (mProfileLayer != null) {
                        mapTouchListener.clearProfileData();
                    }
                }
            }
        });
    }

    /**
     * Posts the username (URL-encoded as UTF-8) and op=online to ServicesURL.server_SpecialDD on a
     * background thread and handles the reply in onPostExecute on the main thread. A null or empty
     * reply, which includes any exception during the post, switches the screen to offline mode and
     * loads local packages.
     */
    private void myGetOnlineData() {
        AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... agrs) {
                String result = null;
                Map<String, String> params = new HashMap<>();
                String name = null;
                try {
                    name = URLEncoder.encode(mUser.getUserName(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                params.put("username", name);
                params.put("op","online");
                try {
                    result = new MyHttp2().doPost(ServicesURL.server_SpecialDD, params);
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                // Same offline switch as initData's no-network branch, plus a toast and dismissing
                // the dialog that initData left open.
                if (result == null || result.isEmpty()) {
                    mapState = 0;
                    tv_map_state.setText(getResources().getString(R.string.off_line));
                    btn_map_state.setBackgroundResource(R.drawable.icon_local);
                    ll_base_map.setVisibility(View.INVISIBLE);
                    ll_profile.setVisibility(View.GONE);
                    ll_linkage.setVisibility(View.GONE);
                    Toast.makeText(MainActivity.this, "网络故障，已切换至离线状态！", Toast.LENGTH_LONG).show();
                    loadLocalMapByAuthority();
                    mMapView.setMinScale(MAPMINSCALE);
                    mMapView.setMaxScale(MAPMAXSCALE);
                    progressDialog.dismiss();
                } else {
                    mOnLineLayerList.clear();
                    try {
                        Gson gson = new Gson();
                        // The reply is a SpecialDDData whose Data list holds every node; only
                        // entries with node type NODE in any letter case that are not tpk packages
                        // are considered.
                        SpecialDDData specialDDData=gson.fromJson(result, SpecialDDData.class);
                        List<OnLineConfigNode> layers=specialDDData.Data;
                        List<OnLineConfigNode> layerList = new ArrayList<>();
                        for (OnLineConfigNode layer : layers) {
                            if (layer.getNodeType().toUpperCase().equals("NODE")&&!layer.istpk()) {
                                // Tiled nodes with isshowlayer explicitly false are base maps,
                                // picked by exact node name into the four base-layer fields; nodes
                                // with isshowlayer true become unchecked overlay entries. A node
                                // whose isshowlayer is null falls into neither group.
                                if (layer.getLayertype().equals("T")&&layer.getIsshowlayer()!=null&&!layer.getIsshowlayer()) {
                                    if(layer.getNodeName().equals("影像2015")){
                                        mYxLayer = new ArcGISTiledMapServiceLayer(layer.getUrl());
                                    }else if(layer.getNodeName().equals("生活图")){
                                        mLifeLayer = new ArcGISTiledMapServiceLayer(layer.getUrl());
                                    }else if(layer.getNodeName().equals("地形图")){
                                        mTerrainLayer = new ArcGISTiledMapServiceLayer(layer.getUrl());
                                    }else if(layer.getNodeName().equals("三维图")){
                                        mThreeDLayer = new ArcGISTiledMapServiceLayer(layer.getUrl());
                                    }
                                }
                                if (layer.getIsshowlayer()!=null&&layer.getIsshowlayer()) {
                                    layer.setbChecked(false);
                                    layerList.add(layer);
                                }

                            }
                        }
                        Log.i("GisMap", "返回数据;"+result);
                        //将图层放置于地图中

                        if (mLifeLayer != null && !isTileLayerInMap(mLifeLayer.getUrl())) {
                            // The life map goes in at level 11 and terrain at 12, above the
                            // imagery level 10 used by showOnLineLifeLayer; the isTileLayerInMap
                            // checks keep a repeated fetch from adding a second copy.
                            addLayerToMap(mLifeLayer, 11);
                        }

                        if (mTerrainLayer != null && !isTileLayerInMap(mTerrainLayer.getUrl())) {
                            addLayerToMap(mTerrainLayer, 12);
                        }

                        // Base URLs are saved before overlays are published; any exception in
                        // parsing or layer setup ends in the catch below with only the dialog
                        // dismissed.
                        saveBaseLayersToPref();
                        mOnLineLayerList.addAll(layerList);
                        mOnLineLayerBaseAdapter.notifyDataSetChanged();
                        progressDialog.dismiss();
                        } catch (Exception e) {
                            progressDialog.dismiss();
                    }

                }
            }
        };
        task.execute();
    }
    /**
     * Hands all map touches to MapTouchListener; tool layers created later reach it through
     * setDrawLayer and setProfileLayer.
     */
    private void initDrawer() {
        mapTouchListener = new MapTouchListener(this, mMapView, mDrawLayer);
        mMapView.setOnTouchListener(mapTouchListener);
    }

    /**
     * Builds a fresh online popup sized by getPopSuitWidthHeight, binds a new adapter to
     * mOnLineLayerList and resets overlay state: the list is emptied and every map layer whose
     * level is strictly between 1000 and 2000 is removed. Called when entering online mode and
     * from hideAllOnlineBaseLayer.
     */
    private void initOnLineLayerPopupWindow() {
        int[] size = getPopSuitWidthHeight();
        View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.online_pop, null);
        mOnLinePopupWindow = new PopupWindow(findViewById(R.id.mainLayout), size[0], size[1]);
        mOnLinePopupWindow.setContentView(view);
        mOnLinePopupWindow.setOutsideTouchable(true);
        mOnLinePopupWindow.setBackgroundDrawable(new BitmapDrawable());
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        ListView online_listView = (ListView) view.findViewById(R.id.online_listView);
        tvTitle.setText("在线图层");
        mOnLineLayerBaseAdapter = new OnLineLayerBaseAdapter(this, mOnLineLayerList);
        online_listView.setAdapter(mOnLineLayerBaseAdapter);
        // Adding an empty list after clear leaves mOnLineLayerList empty until a config request
        // refills it.
        List<OnLineConfigNode> layerList = new ArrayList<>();
        mOnLineLayerList.clear();
        mOnLineLayerList.addAll(layerList);
        Layer[] layers = mMapView.getLayers();
        for (int i = 0; i < layers.length; i++) {
            Layer layer = layers[i];
            if (Integer.parseInt(layer.getName()) > 1000 && Integer.parseInt(layer.getName()) < 2000) {
                mMapView.removeLayer(layer);
            }
        }
        mOnLineLayerBaseAdapter.notifyDataSetChanged();
    }

    /**
     * Anchored on fl_main, so it must run after initView; its adapter shares mOffLineLayerList
     * with getOfflineNodeData.
     */
    public void initOffLineLayerPopupWindow() {
        int[] size = getPopSuitWidthHeight();
        View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.online_pop, null);
        mOffLinePopupWindow = new PopupWindow(fl_main, size[0], size[1]);
        mOffLinePopupWindow.setContentView(view);
        mOffLinePopupWindow.setOutsideTouchable(true);
        mOffLinePopupWindow.setBackgroundDrawable(new BitmapDrawable());
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        ListView online_listView = (ListView) view.findViewById(R.id.online_listView);
        tvTitle.setText("离线图层");
        mOffLineLayerBaseAdapter = new OffLineLayerBaseAdapter(this, mOffLineLayerList);
        online_listView.setAdapter(mOffLineLayerBaseAdapter);
    }

    /**
     * Shows a centred warning toast with a leading image only when the network check fails; the
     * image is inserted at index 0 of the toast's own view, which is cast to LinearLayout.
     */
    private void onLineFalse() {
        if (!NetWorkUtil.isNetworkAvailable(mContext)) {
            Toast toast = Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            LinearLayout toastView = (LinearLayout) toast.getView();
            ImageView imageCodeProject = new ImageView(getApplicationContext());
            imageCodeProject.setImageResource(R.drawable.warning);
            toastView.addView(imageCodeProject, 0);
            toast.show();
        }
    }

    /**
     * Toggles the popup that matches mapState and drops it below tv_tag; a popup that was never
     * built (null) is ignored.
     */
    private View.OnClickListener layerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mapState == 0) {
                if (mOffLinePopupWindow != null) {
                    if (mOffLinePopupWindow.isShowing()) {
                        mOffLinePopupWindow.dismiss();
                    } else {
                        mOffLinePopupWindow.showAsDropDown(findViewById(R.id.tv_tag));
                    }
                }
            } else {
                if (mOnLinePopupWindow != null) {
                    if (mOnLinePopupWindow.isShowing()) {
                        mOnLinePopupWindow.dismiss();
                    } else {
                        mOnLinePopupWindow.showAsDropDown(findViewById(R.id.tv_tag));
                    }
                }
            }
        }
    };

    private int offLineMapLocation=1;//首次切换到离线状态时定位，1表示尚未定位
    private TextView tv_total_view,tv_basemap_state;
    /**
     * Returns to the full view: converts the fallback coordinates to map space, centres there and
     * animates the scale back to ELEVENTH_LEVEL.
     */
    private View.OnClickListener totalMapClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            double[] lngLat = new double[]{initLongitude, initLatitude};
            double[] Cal = Cal7Parameter.Cal7Parameter(lngLat);
            Point mapPoint = new Point(Cal[0], Cal[1]);
            mMapView.centerAt(mapPoint, true);
            mMapView.setScale(ELEVENTH_LEVEL, true);
            nCurLevel = getMapLevel(mMapView.getScale());
            tv_scale.setText(R.string.map_scale_level);
        }
    };

    /**
     * The zoom buttons step the map one level; the zoom listener set in initData updates the label
     * afterwards.
     */
    private View.OnClickListener zoomInClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mMapView.zoomin();
        }
    };

    private View.OnClickListener zoomOutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mMapView.zoomout();
        }
    };

    //工具栏按钮设置
    private View.OnClickListener profileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Profile mode needs at least one checked overlay with searchable attributes;
            // refreshQueryLayer checks this and passes the list to MapTouchListener. On success a
            // new profile layer goes in at 2002 and single taps are enabled; on failure
            // curShowType goes back to 0.
            curShowType = SHOW_PROFILE_INFO;
            boolean bOk = refreshQueryLayer();
            if (bOk) {
                mProfileLayer = new GraphicsLayer();
                addLayerToMap(mProfileLayer, 2002);
                mapTouchListener.setProfileLayer(mProfileLayer);
                mapTouchListener.setSingleTapState(true);
                showBottomPopInfoWindow(SHOW_PROFILE_INFO);
            } else {
                curShowType = 0;
            }
        }
    };
    /**
     * Distance and area share setMeasureData, which adds a draw layer at 2001 with type 1;
     * showBottomPopInfoWindow then sets the final type, 1 for distance or 2 for area.
     */
    private View.OnClickListener measureClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            curShowType = SHOW_DISTANCE_INFO;
            setMeasureData();
            showBottomPopInfoWindow(SHOW_DISTANCE_INFO);
        }
    };

    private View.OnClickListener areaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            curShowType = SHOW_AREA_INFO;
            setMeasureData();
            showBottomPopInfoWindow(SHOW_AREA_INFO);
        }
    };
    /**
     * The linkage and mine buttons open other activities without passing data.
     */
    private View.OnClickListener linkageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            startActivity(new Intent(MainActivity.this, Linkage23DActivity.class));
        }
    };
    private View.OnClickListener mineClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            startActivity(new Intent(MainActivity.this, MineActivity.class));
        }
    };

    /**
     * Clears drawn measurement data only; the draw layer stays in the map.
     */
    private View.OnClickListener clearDrawClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mapTouchListener.clearMeasureData();
        }
    };

    /**
     * Level from getMapLevel; the label shows nCurLevel + 3.
     */
    private int nCurLevel = 1;

    /**
     * Flips basMap and the matching base layers: going from imagery back to the life map shows
     * life and terrain and hides imagery, otherwise the reverse. Only the first switch to imagery
     * also starts location and recentres on YXCENTER_POINT at ELEVENTH_LEVEL.
     */
    public View.OnClickListener baseMapClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (basMap == 1) {
                basMap = 0;
                tv_basemap_state.setText("生活图");
                showOnLineLifeLayer(true);
            } else {
                basMap = 1;
                tv_basemap_state.setText("影像图");
                showOnLineLifeLayer(false);
                if(yxLineMapLocation==1){
                    yxLineMapLocation=0;
                    layerLineMapLocation();
                    mMapView.centerAt(YXCENTER_POINT,true);
                    mMapView.setScale(ELEVENTH_LEVEL, true);
                    nCurLevel = getMapLevel(mMapView.getScale());
                    tv_scale.setText(R.string.map_scale_level);
                }
            }

        }
    };

    /**
     * Going offline hides the online base maps, clears overlays through hideAllOnlineBaseLayer and
     * loads local packages; the first such switch also places the position marker. Going online
     * needs a network: it rebuilds the online popup, requests the config asynchronously, restores
     * base maps by basMap and hides local layers rather than removing them.
     */
    private View.OnClickListener mapStateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showProgressDialog("提示", "地图加载中，请稍候...");
            if (mapState == 1) {
                mapState = 0;
                tv_map_state.setText(getResources().getString(R.string.off_line));
                btn_map_state.setBackgroundResource(R.drawable.icon_local);
                ll_profile.setVisibility(View.GONE);
                ll_linkage.setVisibility(View.GONE);
                ll_base_map.setVisibility(View.INVISIBLE);
                hideAllOnlineBaseLayer();
                getOfflineNodeData();
                loadLocalMapByAuthority();
                progressDialog.dismiss();
                if(offLineMapLocation==1){
                    offLineMapLocation=0;
                    layerLineMapLocation();
                }
            } else {
                if (!NetWorkUtil.isNetworkAvailable(mContext)) {
                    progressDialog.dismiss();
                    Toast.makeText(mContext, "当前为未联网状态，请联网后再切换到在线状态!", Toast.LENGTH_LONG).show();
                } else {
                    initOnLineLayerPopupWindow();
                    // The response arrives later; a failure there dismisses the dialog opened
                    // above and sets mapState back to 0 after the assignment below has set it to
                    // 1.
                    getOnlineConfigNode2Data();
                    onLineFalse();
                    mapState = 1;
                    tv_map_state.setText(getResources().getString(R.string.online));
                    btn_map_state.setBackgroundResource(R.drawable.icon_cloud);
                    ll_profile.setVisibility(View.VISIBLE);
                    ll_linkage.setVisibility(View.VISIBLE);
                    ll_base_map.setVisibility(View.VISIBLE);
                    if (basMap == 0) {
                        showOnLineLifeLayer(true);
                    } else {
                        showOnLineLifeLayer(false);
                    }
                    //离线地图隐藏
                    for (int i = 0; i < offlineMapLayerURLs.size(); i++) {
                        // Each recorded path is also the URL of its local layer; hiding keeps the
                        // layer in the map until loadLocalMapByAuthority clears the 100–999 band
                        // on the next offline switch.
                        String mapUrl = offlineMapLayerURLs.get(i);
                        if (isLocalLayerExistInMap(mapUrl)) {
                            ArcGISLocalTiledLayer layer = (ArcGISLocalTiledLayer) (mMapView.getLayerByURL(mapUrl));
                            layer.setVisible(false);
                        }
                    }
                }
            }
        }
    };

    /**
     * With no fix yet (both 0), substitutes the fallback coordinates, tells the user satellites
     * are being searched and drops a marker there without moving the map; the stored coordinates
     * are then non-zero, so the next tap centres on that point. With a fix, it only centres on it.
     */
    private View.OnClickListener locationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (longitude == 0 && latitude == 0) {
                longitude=initLongitude;
                latitude=initLatitude;
                Toast.makeText(mContext, "GPS搜星中", Toast.LENGTH_LONG).show();
                double[] lngLat = new double[]{longitude, latitude};
                double[] Cal = Cal7Parameter.Cal7Parameter(lngLat);
                Point mapPoint = new Point(Cal[0], Cal[1]);
                mMapPoint = mapPoint;
                graphic = new Graphic(mapPoint, mLocationSymbol);
                gpsLayer.addGraphic(graphic);
            } else {
                double[] lngLat = new double[]{longitude, latitude};
                double[] Cal = Cal7Parameter.Cal7Parameter(lngLat);
                Point mapPoint = new Point(Cal[0], Cal[1]);
                mMapView.centerAt(mapPoint, true);
            }
        }
    };

    //方向传感器
    private void sensorManager() {
        // Registers the orientation-sensor listener at UI rate; that listener turns the marker's
        // RotateDrawable.
        imageView = (ImageView) findViewById(R.id.iv_compass);
        SensorManager sensormanager = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensormanager.registerListener(sensorEventListener, sensormanager.getDefaultSensor(Sensor.TYPE_ORIENTATION), sensormanager.SENSOR_DELAY_UI);
    }

    private SensorEventListener sensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            // The orientation azimuth is negated for the heading. In level = (int) currentDegree *
            // 27 the cast truncates the degrees before scaling, so an azimuth of 90.7 gives -90
            // and level -2430.
            if (sensorEvent.sensor.getType() == Sensor.TYPE_ORIENTATION) {
                float degree = sensorEvent.values[0];
                currentDegree = -degree;
                if (rotateDrawable != null) {
                    int level = (int) currentDegree * 27;
                    rotateDrawable.setLevel(level);
                    // Rebuilds the marker from the shared symbol and swaps it into the first
                    // graphic id, so gpsLayer keeps a single marker; with no graphic yet nothing
                    // is updated.
                    graphic = new Graphic(mMapPoint, mLocationSymbol);
                    int[] unids = gpsLayer.getGraphicIDs();
                    if (unids != null && unids.length > 0)
                        gpsLayer.updateGraphic(unids[0], graphic);
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    //获取定位回调
    private void getLocation() {
        // Adds the marker layer at 3001, above drawings and all map bands, and starts the map's
        // location display with its own symbol and accuracy circle off, so only gpsLayer's marker
        // shows. Fixes, network ones included, reach myLocationListener. Called once the map
        // reports INITIALIZED.
        addLayerToMap(gpsLayer, 3001);
        LocationDisplayManager ls = mMapView.getLocationDisplayManager();
        ls.setAutoPanMode(LocationDisplayManager.AutoPanMode.LOCATION);
        ls.setShowLocation(false);
        ls.setAccuracyCircleOn(false);
        ls.setLocationListener(myLocationListener);
        ls.setAllowNetworkLocation(true);
        ls.start();
    }

    /**
     * Starts the location display like getLocation (without the network-location setting), then at
     * once draws the marker at the last fix or the fallback coordinates and centres on it, without
     * waiting for a new fix.
     */
    private void layerLineMapLocation(){
        addLayerToMap(gpsLayer, 3001);
        LocationDisplayManager ls = mMapView.getLocationDisplayManager();
        ls.setAutoPanMode(LocationDisplayManager.AutoPanMode.LOCATION);
        ls.setShowLocation(false);
        ls.setAccuracyCircleOn(false);
        ls.setLocationListener(myLocationListener);
        ls.start();
        if (longitude == 0 && latitude == 0) {
            longitude=initLongitude;
            latitude=initLatitude;
        }
        double[] lngLat = new double[]{longitude, latitude};
        double[] Cal = Cal7Parameter.Cal7Parameter(lngLat);
        gpsLayer.removeAll();
        Point mapPoint = new Point(Cal[0], Cal[1]);
        mMapPoint = mapPoint;
        // Takes the RotateDrawable from the symbol again so the sensor code turns the drawable
        // this marker uses.
        rotateDrawable=(RotateDrawable) mLocationSymbol.getDrawable();
        Graphic graphic = new Graphic(mapPoint, mLocationSymbol);
        gpsLayer.addGraphic(graphic);
        mMapView.centerAt(mapPoint, true);
    }
    /**
     * Routes a popup toggle by the node's layer type: D to dynamic layers, T to tiled layers; any
     * other type is ignored.
     */
    public void setControlLayerState(OnLineConfigNode node, boolean bVisible) {
        String layerType = node.getLayertype();
        if (layerType.equals("D"))//动态图层
        {
            setDynamicLayerState(node, bVisible);
        } else if (layerType.equals("T"))//切片图层
        {
            setTiledLayerState(node, bVisible);
        }

    }

    /**
     * opacity is passed straight to setOpacity; a node whose layer is not in the map yet is
     * skipped by the helpers.
     */
    public void setControlLayerTransparent(OnLineConfigNode node, float opacity) {
        String layerType = node.getLayertype();
        if (layerType.equals("D"))//动态图层
        {
            setDynamicLayerTransparent(node.getUrl(), opacity);
        } else if (layerType.equals("T"))//切片图层
        {
            setTiledLayerTransparent(node.getUrl(), opacity);
        }
    }

    /**
     * 判断地图中是否已存在指定URL的本地图层
     */
    private boolean isLocalLayerExistInMap(String url) {
        // The cast assumes the layer under this URL is a local tiled layer and throws
        // ClassCastException otherwise.
        ArcGISLocalTiledLayer layer = (ArcGISLocalTiledLayer) (mMapView.getLayerByURL(url));
        return (layer != null);
    }

    /**
     * Creates the dynamic layer on first show at level order + 1000 (order 5 becomes 1005, inside
     * the band initOnLineLayerPopupWindow clears); hiding a layer that was never added does
     * nothing, and later toggles only flip visibility.
     */
    public void setDynamicLayerState(OnLineConfigNode node, boolean bVisible) {
        ArcGISDynamicMapServiceLayer layer = (ArcGISDynamicMapServiceLayer) (mMapView.getLayerByURL(node.getUrl()));
        if (layer == null) {
            if (bVisible) {
                ArcGISDynamicMapServiceLayer dLayer = new ArcGISDynamicMapServiceLayer(node.getUrl());
                addLayerToMap(dLayer, node.getOrder() + 1000);
            }
        } else {
            layer.setVisible(bVisible);
        }
    }

    public void setDynamicLayerTransparent(String url, float opacity) {
        ArcGISDynamicMapServiceLayer layer = (ArcGISDynamicMapServiceLayer) (mMapView.getLayerByURL(url));
        if (layer != null) {
            layer.setOpacity(opacity);
        }
    }

    /**
     * Same lifecycle as setDynamicLayerState for tiled services, with the same order + 1000 level.
     */
    public void setTiledLayerState(OnLineConfigNode node, boolean bVisible) {
        ArcGISTiledMapServiceLayer layer = (ArcGISTiledMapServiceLayer) (mMapView.getLayerByURL(node.getUrl()));
        if (layer == null) {
            if (bVisible) {
                ArcGISTiledMapServiceLayer tLayer = new ArcGISTiledMapServiceLayer(node.getUrl());
                addLayerToMap(tLayer, node.getOrder() + 1000);
            }
        } else {
            layer.setVisible(bVisible);
        }
    }

    public void setTiledLayerTransparent(String url, float opacity) {
        ArcGISTiledMapServiceLayer layer = (ArcGISTiledMapServiceLayer) (mMapView.getLayerByURL(url));
        if (layer != null) {
            layer.setOpacity(opacity);
        }
    }

    /**
     * Opacity for a local package layer looked up by its file path; a missing layer is skipped.
     */
    public void setLocalLayerTransparent(String url, float opacity) {
        ArcGISLocalTiledLayer layer = (ArcGISLocalTiledLayer) (mMapView.getLayerByURL(url));
        if (layer != null) {
            layer.setOpacity(opacity);
        }
    }

    /**
     * Local packages sit at order + 100, inside the 100–999 band that loadLocalMapByAuthority
     * clears; an absent layer with bVisible false is not created.
     */
    public void setLocalLayerState(OffLineConfigNode node, boolean bVisible) {
        ArcGISLocalTiledLayer layer = (ArcGISLocalTiledLayer) (mMapView.getLayerByURL(node.getLocalUrl()));
        if (layer == null) {
            if (bVisible) {
                ArcGISLocalTiledLayer tLayer = new ArcGISLocalTiledLayer(node.getLocalUrl());
                addLayerToMap(tLayer, node.getOrder() + 100);
            }
        } else {
            layer.setVisible(bVisible);
        }
    }

    /**
     * True when some layer is registered under url; the cast throws if that layer is not a tiled
     * service layer.
     */
    private boolean isTileLayerInMap(String url) {
        ArcGISTiledMapServiceLayer layer = (ArcGISTiledMapServiceLayer) (mMapView.getLayerByURL(url));
        return (layer != null);
    }

    /**
     * Reports whether a tiled layer with this URL is in the map; the layer itself is not modified.
     */
    private boolean setOnlineTileLayerState(String url, boolean bShow) {
        boolean bRet = false;
        ArcGISTiledMapServiceLayer layer = (ArcGISTiledMapServiceLayer) (mMapView.getLayerByURL(url));
        if (layer != null) {
            bRet = true;
        }
        return bRet;
    }

    /**
     * 根据权限加载本地TPK
     */
    private void loadLocalMapByAuthority() {
        // With no package on disk, only a toast lists the descriptions of required packages.
        // Otherwise it removes every layer in the 100–999 band (non-numeric names are skipped by
        // the catch) and re-adds packages from mOffLineLayerList. Tiled (T) nodes are created
        // visible; other nodes pass false, which only hides an already present layer, and the band
        // was just cleared.
        if (mOffLineLayerList.size() == 0) {
            String msg = "当前设备未检测到地图离线包，\r\n请联网下载，可优先下载:\r\n";
            for (int i = 0; i < mNeedDownLoadDataList.size(); i++) {
                msg += mNeedDownLoadDataList.get(i).explain;
                msg += "\n";
            }
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        } else {
            Layer[] layers = mMapView.getLayers();
            for (int i = 0; i < layers.length; i++) {
                Layer layer = layers[i];
                try {
                    int level = Integer.parseInt(layer.getName());
                    if (level >= 100 && level <= 999) {
                        mMapView.removeLayer(layer);
                    }
                } catch (Exception e) {

                }
            }
            for (int i = 0; i < mOffLineLayerList.size(); i++) {
                OffLineConfigNode node = mOffLineLayerList.get(i);
                if (node.getLayerType().equals("T")) {
                    setLocalLayerState(node, true);
                }else{
                    setLocalLayerState(node, false);
                }
            }
            // mNeedDownLoadDataList now holds only required packages that getOfflineNodeData did
            // not find on disk, so this toast lists what is still missing.
            if (mNeedDownLoadDataList.size() > 0) {
                String msg = "请优先下载生活图离线包:\r\n";
                for (int i = 0; i < mNeedDownLoadDataList.size(); i++) {
                    msg += mNeedDownLoadDataList.get(i).explain;
                    msg += "\r\n";
                }
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Hides the user bar and bottom toolbar and slides the tool panel in with text for the chosen
     * tool. Distance sets MapTouchListener type 1 and area type 2; profile leaves the type
     * unchanged.
     */
    private void showBottomPopInfoWindow(int type) {
        ll_user_info.setVisibility(View.GONE);
        switch (type) {
            case SHOW_PROFILE_INFO:
                tv_function_info.setText(getResources().getString(R.string.profile_info));
                break;
            case SHOW_DISTANCE_INFO:
                tv_function_info.setText(getResources().getString(R.string.distance_info));
                mapTouchListener.setType(1);
                break;
            case SHOW_AREA_INFO:
                tv_function_info.setText(getResources().getString(R.string.area_info));
                mapTouchListener.setType(2);
                break;
            default:
                break;
        }
        ll_bottom_toolBar.setAnimation(mHiddenAction);
        ll_bottom_toolBar.setVisibility(View.GONE);
        rl_function_info.setAnimation(mShowAction);
        rl_function_info.setVisibility(View.VISIBLE);
    }

    /**
     * Reverses showBottomPopInfoWindow and turns off taps and callouts; each tool layer that
     * exists is removed and released, so the next tool use creates a new one.
     */
    private void hideBottomPopInfoWindow() {
        curShowType = 0;
        ll_user_info.setVisibility(View.VISIBLE);
        rl_function_info.setAnimation(mHiddenAction);
        rl_function_info.setVisibility(View.GONE);
        ll_bottom_toolBar.setAnimation(mShowAction);
        ll_bottom_toolBar.setVisibility(View.VISIBLE);
        mapTouchListener.setSingleTapState(false);
        mapTouchListener.setCalloutState(false);
        if (mDrawLayer != null) {
            clearMeasureData();
        }
        if (mProfileLayer != null) {
            clearProfileData();
        }
    }

    /**
     * Each call makes a new draw layer at 2001 and points MapTouchListener at it; type 1 is a
     * default that showBottomPopInfoWindow may change to 2.
     */
    private void setMeasureData() {
        mDrawLayer = new GraphicsLayer();
        addLayerToMap(mDrawLayer, 2001);
        mapTouchListener.setType(1);
        mapTouchListener.setDrawLayer(mDrawLayer);
    }

    /**
     * Requires mDrawLayer to be non-null. Data is cleared in the listener before the layer is
     * removed and recycled; type -1 leaves MapTouchListener with no measuring mode.
     */
    private void clearMeasureData() {
        mapTouchListener.clearMeasureData();
        mDrawLayer.setVisible(false);
        mMapView.removeLayer(mDrawLayer);
        mDrawLayer.recycle();
        mDrawLayer = null;
        mapTouchListener.setType(-1);
    }

    /**
     * Requires mProfileLayer to be non-null; unlike clearMeasureData it makes no call into
     * MapTouchListener.
     */
    private void clearProfileData() {
        mProfileLayer.setVisible(false);
        mMapView.removeLayer(mProfileLayer);
        mProfileLayer.recycle();
        mProfileLayer = null;
    }

    //根据比例尺计算地图级别
    private int getMapLevel(double scale) {
        // Counts doublings of scale over 564.25, rounded up, and subtracts them from 18. Example:
        // 1128.5 / 564.25 = 2, log2 = 1, ceil 1, level 17; 577791 gives just under 1024, so 10 and
        // level 8. Larger scales (zoomed out) give smaller levels.
        return (int) (19.0 - Math.ceil(Math.log(scale / 564.25) / Math.log(2)) - 1);
    }

    /**
     * 获取在线图层
     */
    private void getOnlineConfigNodeData() {
        // Ion GET that reads a JSON array of OnLineConfigNode directly. It applies the same split
        // into base maps and overlays as myGetOnlineData, reads the node type through getType, and
        // sorts the overlay list before publishing. A null result leaves everything unchanged, and
        // any exception in the callback is swallowed.
        String name = null;
        try {
            name = URLEncoder.encode(mUser.getUserName(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Ion.with(this)
                .load("http://203.0.113.10:8381/api/ConfigNode/GetConfigNode/" + name)
                .setHeader("Accept", "application/json")
                .setHeader("Content-Type","application/x-www-form-urlencoded; charset=utf-8")
                .setHeader("User-Agent", "android")
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if (result != null) {
                            mOnLineLayerList.clear();
                            try {
                                Gson gson = new Gson();
                                Type type = new TypeToken<List<OnLineConfigNode>>() {
                                }.getType();
                                List<OnLineConfigNode> layers = gson.fromJson(result, type);
                                List<OnLineConfigNode> layerList = new ArrayList<OnLineConfigNode>();
                                for (OnLineConfigNode layer : layers) {
                                    if (layer.getType().toUpperCase().equals("NODE")&&!layer.istpk()) {
                                        if (layer.getLayertype().equals("T")&&!layer.getIsshowlayer()) {
                                            if(layer.getNodeName().equals("影像2015")){
                                                mYxLayer = new ArcGISTiledMapServiceLayer(layer.getUrl());
                                            }else if(layer.getNodeName().equals("生活图")){
                                                mLifeLayer = new ArcGISTiledMapServiceLayer(layer.getUrl());
                                            }else if(layer.getNodeName().equals("地形图")){
                                                mTerrainLayer = new ArcGISTiledMapServiceLayer(layer.getUrl());
                                            }else if(layer.getNodeName().equals("三维图")){
                                                mThreeDLayer = new ArcGISTiledMapServiceLayer(layer.getUrl());
                                            }
                                        }
                                        if (layer.getIsshowlayer()) {
                                            layer.setbChecked(false);
                                            layerList.add(layer);
                                        }

                                    }
                                }
                                Log.i("GisMap", "返回数据;"+result);
                                //将图层放置于地图中

                                if (!isTileLayerInMap(mLifeLayer.getUrl())) {
                                    addLayerToMap(mLifeLayer, 11);
                                }

                                if (!isTileLayerInMap(mTerrainLayer.getUrl())) {
                                    addLayerToMap(mTerrainLayer, 12);
                                }

                                saveBaseLayersToPref();
                                Collections.sort(layerList);
                                mOnLineLayerList.addAll(layerList);
                                mOnLineLayerBaseAdapter.notifyDataSetChanged();
                            } catch (Exception ex) {
                            }
                        }
                    }
                });
    }

    /**
     * 获取在线图层2
     */
    private void getOnlineConfigNode2Data() {
        // Ion form POST with the same username and op parameters as myGetOnlineData, used when
        // switching back online. A null result (any request failure) dismisses the dialog and
        // reverts to offline mode; otherwise the reply is parsed as in myGetOnlineData, and
        // overlays are sorted by OnLineConfigNode's natural order before the adapter is notified.
        String name = null;
        try {
            name = URLEncoder.encode(mUser.getUserName(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Ion.with(this)
                .load(ServicesURL.server_SpecialDD)
                .setBodyParameter("username", name)
                .setBodyParameter("op","online")
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if (result == null) {
                            progressDialog.dismiss();
                            mapState = 0;
                            tv_map_state.setText(getResources().getString(R.string.off_line));
                            btn_map_state.setBackgroundResource(R.drawable.icon_local);
                            ll_base_map.setVisibility(View.INVISIBLE);
                            ll_profile.setVisibility(View.GONE);
                            ll_linkage.setVisibility(View.GONE);
                            loadLocalMapByAuthority();
                            mMapView.setMinScale(MAPMINSCALE);
                            mMapView.setMaxScale(MAPMAXSCALE);
                            Toast.makeText(MainActivity.this, "网络故障，已切换至离线状态！", Toast.LENGTH_LONG).show();
                        } else {
                            mOnLineLayerList.clear();
                            try {
                                Gson gson = new Gson();
                                SpecialDDData specialDDData=gson.fromJson(result, SpecialDDData.class);
                                List<OnLineConfigNode> layers=specialDDData.Data;
                                List<OnLineConfigNode> layerList = new ArrayList<>();
                                for (OnLineConfigNode layer : layers) {
                                    if (layer.getNodeType().toUpperCase().equals("NODE")&&!layer.istpk()) {
                                        if (layer.getLayertype().equals("T")&&layer.getIsshowlayer()!=null&&!layer.getIsshowlayer()) {
                                            if(layer.getNodeName().equals("影像2015")){
                                                mYxLayer = new ArcGISTiledMapServiceLayer(layer.getUrl());
                                            }else if(layer.getNodeName().equals("生活图")){
                                                mLifeLayer = new ArcGISTiledMapServiceLayer(layer.getUrl());
                                            }else if(layer.getNodeName().equals("地形图")){
                                                mTerrainLayer = new ArcGISTiledMapServiceLayer(layer.getUrl());
                                            }else if(layer.getNodeName().equals("三维图")){
                                                mThreeDLayer = new ArcGISTiledMapServiceLayer(layer.getUrl());
                                            }
                                        }
                                        if (layer.getIsshowlayer()!=null&&layer.getIsshowlayer()) {
                                            layer.setbChecked(false);
                                            layerList.add(layer);
                                        }

                                    }
                                }
                                Log.i("GisMap", "返回数据;"+result);
                                //将图层放置于地图中
                                if (mLifeLayer != null && !isTileLayerInMap(mLifeLayer.getUrl())) {
                                    addLayerToMap(mLifeLayer, 11);
                                }
                                if (mTerrainLayer != null && !isTileLayerInMap(mTerrainLayer.getUrl())) {
                                    addLayerToMap(mTerrainLayer, 12);
                                }

                                saveBaseLayersToPref();
                                Collections.sort(layerList);
                                mOnLineLayerList.addAll(layerList);
                                mOnLineLayerBaseAdapter.notifyDataSetChanged();
                                progressDialog.dismiss();
                            } catch (Exception ex) {
                                progressDialog.dismiss();
                            }
                        }
                    }
                });
    }
    /**
     * 保存底图信息
     */
    private void saveBaseLayersToPref() {
        // Joins the available base URLs in the fixed order imagery, life, terrain, 3D, each but
        // the 3D one followed by ';'. Example: only imagery and life present gives "A;B;", all
        // four give "A;B;C;D".
        String layerUrls = "";
        if (mYxLayer != null) {
            layerUrls += mYxLayer.getUrl();
            layerUrls += ";";
        }
        if (mLifeLayer != null) {
            layerUrls += mLifeLayer.getUrl();
            layerUrls += ";";
        }
        if (mTerrainLayer != null) {
            layerUrls += mTerrainLayer.getUrl();
            layerUrls += ";";
        }
        if (mThreeDLayer != null) {
            layerUrls += mThreeDLayer.getUrl();
        }
        PreferencesUtil.setBaseLayerUrls(layerUrls);
    }

    /**
     * Visible nodes flagged isneed that have no matching file yet; built and pruned by
     * getOfflineNodeData and listed by loadLocalMapByAuthority.
     */
    private List<OffLineUserData.Node> mNeedDownLoadDataList;
    /**
     * Every visible node found in the saved offline data, sorted.
     */
    private List<OffLineUserData.Node> mVisibleDataList;
    /**
     * Logged-in user from AppController; its visible node ids drive the offline lists and its name
     * goes into the online requests.
     */
    private OffLineUserData.User mUser;

    /**
     * 获取离线图层
     */
    private void getOfflineNodeData() {
        // Rebuilds offline state from scratch: the four lists are cleared in place (or created if
        // null) so adapters holding them see the change. Visible node ids are resolved through
        // saved offline data; unknown ids are dropped and a null isneed counts as false.
        if (offlineMapLayerURLs != null) {
            offlineMapLayerURLs.clear();
        } else {
            offlineMapLayerURLs = new ArrayList<String>();
        }
        if (mOffLineLayerList != null) {
            mOffLineLayerList.clear();
        } else {
            mOffLineLayerList = new ArrayList<OffLineConfigNode>();
        }
        if (mVisibleDataList != null) {
            mVisibleDataList.clear();
        } else {
            mVisibleDataList = new ArrayList<OffLineUserData.Node>();
        }
        if (mNeedDownLoadDataList != null) {
            mNeedDownLoadDataList.clear();
        } else {
            mNeedDownLoadDataList = new ArrayList<OffLineUserData.Node>();
        }
        List<OffLineConfigNode> nodeList = new ArrayList<>();
        List<String> visibleNode = mUser.getVisibleNodes();
        if (visibleNode != null) {
            for (int i = 0; i < visibleNode.size(); i++) {
                OffLineUserData.Node node = getNodeById(visibleNode.get(i));
                if (node != null) {
                    node.setIsneed(node.getIsneed() == null ? false : node.getIsneed());
                    mVisibleDataList.add(node);
                    if (node.getIsneed()) {
                        mNeedDownLoadDataList.add(node);
                    }
                }
            }
            Collections.sort(mVisibleDataList);
            // Matches each node to a downloaded file by the last path segment of its
            // OfflineMapsUrl. Example: ".../pkg/road.tpk" matches a file named road.tpk, and a URL
            // with no '/' is compared whole. The first match wins; it removes the node from the
            // need list and records the path.
            List<File> fileList = FileUtil.getAllFileByPath(Constant.DOWNLOAD_PATH);
            for (int i = 0; i < mVisibleDataList.size(); i++) {
                OffLineUserData.Node node = mVisibleDataList.get(i);
                String downloadUrl = node.OfflineMapsUrl;
                int index = downloadUrl.lastIndexOf("/");
                String tpkName = downloadUrl.substring(index + 1, downloadUrl.length());
                for (int j = 0; j < fileList.size(); j++) {
                    File file = fileList.get(j);
                    String fileName = file.getName();
                    if (tpkName.equals(fileName)) {
                        OffLineConfigNode newNode = new OffLineConfigNode();
                        newNode.setNODEID(node.getNODEID());
                        newNode.setExplain(node.getExplain());
                        newNode.setLocalUrl(file.getPath());
                        newNode.setType(node.getType());
                        newNode.setFileSize(node.getFileSize());
                        newNode.setVersion(node.getVersion());
                        newNode.setIstpk(node.getIstpk());
                        newNode.setOrder(node.getOrder());
                        newNode.setLayerType(node.getLayerType());
                        // Tiled packages start checked in the popup, in line with
                        // loadLocalMapByAuthority showing only T nodes.
                        if(node.getLayerType().equals("T")){
                            newNode.setbChecked(true);
                        }else{
                            newNode.setbChecked(false);
                        }
                        newNode.setAlphas(1);
                        newNode.setIsneed(node.getIsneed());
                        nodeList.add(newNode);
                        if (node.getIsneed()) {
                            mNeedDownLoadDataList.remove(node);
                        }
                        offlineMapLayerURLs.add(file.getPath());
                        break;
                    }
                }
            }
            // The adapter is notified only when at least one package was found.
            if (nodeList.size() > 0) {
                mOffLineLayerList.addAll(nodeList);
                mOffLineLayerBaseAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * 根据ID获取已保存的离线图层节点
     *
     * @param id 节点ID
     * @return 未找到时返回null
     */
    private OffLineUserData.Node getNodeById(String id) {
        // Linear search over offline data reloaded from preferences on every call; returns the
        // first node whose NODEID equals id, or null. id must be non-null.
        OffLineUserData.Node selectedNode = null;
        OffLineUserData offlineData = PreferencesUtil.getOffLineData();
        for (int i = 0; i < offlineData.nodes.size(); i++) {
            if (id.equals(offlineData.nodes.get(i).getNODEID())) {
                selectedNode = offlineData.nodes.get(i);
                break;
            }
        }
        return selectedNode;
    }

    /**
     * 显示在线生活图图层或影像图
     *
     * @param bShow true显示生活图，false显示影像图
     */
    private void showOnLineLifeLayer(boolean bShow) {
        // Adds any missing base layer at its fixed level (imagery 10, life 11, terrain 12), then
        // sets visibility: true shows life and terrain and hides imagery, false the reverse.
        // Fields still null are skipped.
        if (mLifeLayer != null) {
            if (!isTileLayerInMap(mLifeLayer.getUrl())) {
                addLayerToMap(mLifeLayer, 11);
            }
            ArcGISTiledMapServiceLayer lifeLayer = (ArcGISTiledMapServiceLayer) (mMapView.getLayerByURL(mLifeLayer.getUrl()));
            lifeLayer.setVisible(bShow);
        }
        if (mTerrainLayer != null) {
            if (!isTileLayerInMap(mTerrainLayer.getUrl())) {
                addLayerToMap(mTerrainLayer, 12);
            }
            ArcGISTiledMapServiceLayer dxlineLayer = (ArcGISTiledMapServiceLayer) (mMapView.getLayerByURL(mTerrainLayer.getUrl()));
            dxlineLayer.setVisible(bShow);
        }
        if (mYxLayer != null) {
            if (!isTileLayerInMap(mYxLayer.getUrl())) {
                addLayerToMap(mYxLayer, 10);
            }
            ArcGISTiledMapServiceLayer yxBaseMapLayer = (ArcGISTiledMapServiceLayer) (mMapView.getLayerByURL(mYxLayer.getUrl()));
            yxBaseMapLayer.setVisible(!bShow);
        }

    }

    /**
     * 隐藏所有底图
     */
    private void hideAllOnlineBaseLayer() {
        // Hides present base layers without removing them, so switching online only toggles
        // visibility; then resets overlays through initOnLineLayerPopupWindow, which empties the
        // online list and removes layers between levels 1000 and 2000.
        if (mLifeLayer != null) {
            if (isTileLayerInMap(mLifeLayer.getUrl())) {
                ArcGISTiledMapServiceLayer lifeLayer = (ArcGISTiledMapServiceLayer) (mMapView.getLayerByURL(mLifeLayer.getUrl()));
                lifeLayer.setVisible(false);
            }
        }
        if (mTerrainLayer != null) {
            if (isTileLayerInMap(mTerrainLayer.getUrl())) {
                ArcGISTiledMapServiceLayer dxlineLayer = (ArcGISTiledMapServiceLayer) (mMapView.getLayerByURL(mTerrainLayer.getUrl()));
                dxlineLayer.setVisible(false);
            }
        }
        if (mYxLayer != null) {
            if (isTileLayerInMap(mYxLayer.getUrl())) {
                ArcGISTiledMapServiceLayer yxBaseMapLayer = (ArcGISTiledMapServiceLayer) (mMapView.getLayerByURL(mYxLayer.getUrl()));
                yxBaseMapLayer.setVisible(false);
            }
        }
        initOnLineLayerPopupWindow();
    }

    /**
     * Releases what onCreate set up: the download receiver from initData, the sensor listener from
     * sensorManager2 and the location display started by getLocation or layerLineMapLocation.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(downloadReceiver);
        mSensorManager.unregisterListener(mySensorEventListener);
        mMapView.getLocationDisplayManager().stop();
    }
    /**
     * Back presses go to exitBy2Click; the method returns false for every key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitBy2Click();
        }
        return false;
    }

    // 点击返回键，退出程序
    /**
     * 双击退出函数
     */
    private void exitBy2Click() {
        // The first press arms isExit and schedules a Timer to disarm it after 2000 ms; a second
        // press inside that window calls AppController's exit. The Timer task runs on the Timer's
        // own thread and only writes the static flag.
        if (isExit == false) {
            isExit = true;
            // 准备退出
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            Timer tExit = new Timer();
            tExit.schedule(new TimerTask() {
                @Override
                public void run() {
                    isExit = false; // 取消退出
                }
            }, 2000); // 2秒内没有再次按下返回键则取消退出
        } else {
            AppController.getAppContext().exit();
        }
    }

    /**
     * Runs only with a network. The no-update path and the cancel button both continue to
     * checkGPSSettings, so the GPS prompt and the package-update toast follow the version check;
     * accepting the update starts the download and skips them.
     */
    private void checkVersion() {
        if (NetWorkUtil.isNetworkAvailable(mContext)) {
            PgyUpdateManager.register(this, new UpdateManagerListener() {
                @Override
                public void onNoUpdateAvailable() {
                    checkGPSSettings();

                }

                @Override
                public void onUpdateAvailable(final String result) {
                    // 将新版本信息封装到AppBean中
                    Log.i("GisMap", result);
                    final AppBean appBean = getAppBeanFromString(result);
                    checkVisionBuilder = new AlertDialog.Builder(MainActivity.this);
                    checkVisionBuilder.setTitle("发现新版本，是否更新？");
                    checkVisionBuilder.setMessage(appBean.getReleaseNote());
                    checkVisionBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startDownloadTask(MainActivity.this, appBean.getDownloadURL());
                        }
                    });
                    checkVisionBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            checkGPSSettings();
                        }
                    });
                    checkVisionBuilder.show();
                }
            });
        }
    }

    /**
     * Collects checked overlays that allow attribute search and hands them to MapTouchListener.
     * With none, it returns false and, only in profile mode, explains why: three checked layers
     * with none searchable gives the no-query-attribute toast, while zero checked asks the user to
     * pick a layer first.
     */
    public boolean refreshQueryLayer() {
        boolean bOk = true;
        List<OnLineConfigNode> selectedNodeList = new ArrayList<OnLineConfigNode>();
        int checkedLayerNum=0;
        for (int i = 0; i < mOnLineLayerList.size(); i++) {
            OnLineConfigNode node = mOnLineLayerList.get(i);

            if (node.getbChecked()) {
                checkedLayerNum++;
                if (node.getIssearchproperty()) {
                    selectedNodeList.add(node);
                }
            }
        }
        if (selectedNodeList.size() == 0) {
            if(curShowType==SHOW_PROFILE_INFO){
                if(checkedLayerNum>0){
                    Toast.makeText(mContext,"当前选中图层无查询属性！",Toast.LENGTH_LONG).show();
                }else{
                    Toast.makeText(mContext,"请先选择要查询的图层！",Toast.LENGTH_LONG).show();
                }
            }
            bOk = false;
        } else {
            mapTouchListener.setQueryLayerNodeList(selectedNodeList);
        }
        return bOk;
    }

    /**
     * 根据屏幕分辨率获取弹窗宽高
     *
     * @return 宽、高
     */
    private int[] getPopSuitWidthHeight() {
        // Picks a popup size by pixel area: 1280 x 720 = 921600 or more gets 650 x 500, while
        // smaller screens such as 960 x 540 = 518400 get 400 x 350.
        int[] size = new int[2];
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        if (width * height < 1280 * 720) {
            size[0] = 400;
            size[1] = 350;
        } else {
            size[0] = 650;
            size[1] = 500;
        }
        return size;
    }

    /**
     * 检测GPS是否打开
     */
    private void checkGPSSettings() {
        // With GPS on, goes straight to the package-update tip. Otherwise a non-cancelable dialog
        // offers the location settings screen and falls back to general settings if that activity
        // is missing; only the cancel button continues to showNewTpkTip.
        LocationManager locationManager = ((LocationManager) getSystemService(Context.LOCATION_SERVICE));
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (gps) {
            showNewTpkTip();
        } else {
            AlertDialog.Builder checkGpsBuilder = new AlertDialog.Builder(mContext);
            checkGpsBuilder.setTitle("GPS未打开");
            checkGpsBuilder.setMessage("请开启GPS提高定位精准度");
            checkGpsBuilder.setCancelable(false);
            checkGpsBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        mContext.startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        intent.setAction(Settings.ACTION_SETTINGS);
                        try {
                            mContext.startActivity(intent);
                        } catch (Exception e) {
                        }
                    }
                }
            });
            checkGpsBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showNewTpkTip();
                }
            });
            checkGpsBuilder.show();
        }
    }

    /**
     * Registers one listener for the accelerometer at game rate and the magnetic field at UI rate;
     * each event recomputes the heading. The first calculateOrientation runs before any reading
     * arrives, on arrays that still hold zeros.
     */
    private void sensorManager2() {
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometer = mSensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetic = mSensorManager
                .getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        mSensorManager.registerListener(mySensorEventListener,
                accelerometer, SensorManager.SENSOR_DELAY_GAME);
        mSensorManager.registerListener(mySensorEventListener, magnetic,
                SensorManager.SENSOR_DELAY_UI);
        calculateOrientation();
    }

    /**
     * Builds a rotation matrix from the latest gravity and magnetic readings, takes the azimuth
     * (values[0], radians from -π to π), converts it to degrees and adds 90. Example: azimuth -90°
     * gives 0 and level 0; azimuth 45° gives 135 and level 3645. The marker is then rebuilt as in
     * the orientation-sensor path.
     */
    private void calculateOrientation() {
        float[] values = new float[3];
        float[] R = new float[9];
        SensorManager.getRotationMatrix(R, null, accelerometerValues,
                magneticFieldValues);
        SensorManager.getOrientation(R, values);
        // 要经过一次数据格式的转换，转换为度
        values[0] = (float) Math.toDegrees(values[0]);
        currentDegree = values[0] + 90;
        if (rotateDrawable != null) {
            int level = (int) currentDegree * 27;
            rotateDrawable.setLevel(level);
            graphic = new Graphic(mMapPoint, mLocationSymbol);
            int[] unids = gpsLayer.getGraphicIDs();
            if (unids != null && unids.length > 0)
                gpsLayer.updateGraphic(unids[0], graphic);
        }

    }


    /**
     * Stores each reading by sensor type and recomputes orientation on every event from either
     * sensor, so the heading always uses the newest pair held.
     */
    class MySensorEventListener implements SensorEventListener {

        @Override
        public void onSensorChanged(SensorEvent event) {

            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                accelerometerValues = event.values;
            }
            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                magneticFieldValues = event.values;
            }
            calculateOrientation();
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

    }

    /**
     * Repeats getOfflineNodeData's visible-node and file-name matching without touching shared
     * lists, then compares each downloaded node's version with the int stored under its NODEID in
     * the download_version preferences (default 1). Example: no stored entry and version 2 gives 2
     * > 1, so true; it stops at the first newer node.
     */
    public boolean checkHasNewVersionTpk() {
        List<OffLineUserData.Node> mDataList = new ArrayList<>();
        boolean hasNew = false;
        SharedPreferences mDownloadVersionPrefs = AppController.getAppContext().getSharedPreferences("download_version", Context.MODE_PRIVATE);
        List<String> visibleNode = mUser.getVisibleNodes();
        if (visibleNode == null) {
            visibleNode = new ArrayList<>();
        }
        mDataList.clear();
        for (int i = 0; i < visibleNode.size(); i++) {
            OffLineUserData.Node node = getNodeById(visibleNode.get(i));
            if (node != null) {
                mDataList.add(node);
            }
        }
        Collections.sort(mDataList);
        List<OffLineUserData.Node> downloadedIdList = new ArrayList<OffLineUserData.Node>();
        List<File> fileList = FileUtil.getAllFileByPath(Constant.DOWNLOAD_PATH);
        for (int i = 0; i < mDataList.size(); i++) {
            OffLineUserData.Node node = mDataList.get(i);
            String downloadUrl = node.OfflineMapsUrl;
            int index = downloadUrl.lastIndexOf("/");
            String tpkName = downloadUrl.substring(index + 1, downloadUrl.length());
            for (int j = 0; j < fileList.size(); j++) {
                File file = fileList.get(j);
                String fileName = file.getName();
                if (tpkName.equals(fileName)) {
                    downloadedIdList.add(node);
                    break;
                }
            }
        }
        for (int i = 0; i < downloadedIdList.size(); i++) {
            OffLineUserData.Node node = downloadedIdList.get(i);
            int curVersion = mDownloadVersionPrefs.getInt(node.getNODEID(), 1);
            if (node.getVersion() > curVersion) {
                hasNew = true;
                break;
            }

        }
        return hasNew;
    }

    /**
     * Toasts when any downloaded package has a newer version; reached after the GPS check.
     */
    private void showNewTpkTip() {
        if (checkHasNewVersionTpk()) {
            Toast.makeText(mContext, "离线包有更新，请更新下载！", Toast.LENGTH_LONG).show();
        }
    }

}
