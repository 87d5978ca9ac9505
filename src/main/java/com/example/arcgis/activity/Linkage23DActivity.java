/*
 * Keeps a flat 2D map and a 2.5D oblique map on the same place. When either view is panned or
 * zoomed, its centre is converted into the other view's coordinates, and the other view is moved
 * there at the same scale. Page2_25D_To25 converts forward and Page2_25D_To2D converts back, both
 * using matrices from Page2_25D_GetMat. GPS fixes start once the 2D map initialises; each is
 * converted by Cal7Parameter and drawn as one marker. onCreate must run initGps before initView,
 * because initView adds gpsLayer to the 2D map.
 */
package com.example.arcgis.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.RotateDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.LocationDisplayManager;
import com.esri.android.map.MapView;
import com.esri.android.map.ags.ArcGISTiledMapServiceLayer;
import com.esri.android.map.event.OnPanListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnZoomListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.example.arcgis.AppController;
import com.example.arcgis.R;
import com.example.arcgis.util.Cal7Parameter;
import com.example.arcgis.util.PreferencesUtil;

public class Linkage23DActivity extends Activity {
	private MapView m2DMapView, m3DMapView;
	private ImageButton btn_back;

	private Context mContext;
	private ArcGISTiledMapServiceLayer threeDLayer, lifeLayer, terrainLayer;
	/**
	 * Centre the 3D view zooms to, at SCALE, once it reports INITIALIZED.
	 */
	public static final Point CENTER_POINT = new Point(12594478.46,
			3225105.847);
	public final static int SCALE = 1505513;
	private LocationListener myLocationListener;
	private double initLongitude = 113.122696;
	private double initLatitude = 27.836355;
	RotateDrawable rotateDrawable;
	PictureMarkerSymbol mLocationSymbol = null;
	Graphic graphic = null;
	private GraphicsLayer gpsLayer;
	private GraphicsLayer locateMarker_GraphicsLayer;
	/**
	 * Cleared on the first fix, so only that fix re-centres the maps; later fixes only move the
	 * marker.
	 */
	private boolean bFirstLocation = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_2_3d_linkage);
		mContext = this;
		AppController.setCurrentActivity(Linkage23DActivity.this);
		initGps();
		initView();
		initData();
	}

	private void initGps() {
		gpsLayer = new GraphicsLayer();
		mLocationSymbol = new PictureMarkerSymbol(mContext.getResources()
				.getDrawable(R.drawable.rotate_nav_drawable));
		// The cast throws ClassCastException if the drawable resource is not a RotateDrawable.
		rotateDrawable = (RotateDrawable) mLocationSymbol.getDrawable();
		myLocationListener = new LocationListener() {

			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {

			}

			@Override
			public void onProviderEnabled(String provider) {

			}

			@Override
			public void onProviderDisabled(String provider) {

			}

			@Override
			public void onLocationChanged(Location location) {
				if (location != null) {
					// Clearing the layer before adding the new graphic keeps exactly one position
					// marker on the map.
					Linkage23DActivity.this.gpsLayer.removeAll();

					double my_wgs84_lat = location.getLatitude();
					double my_wgs84_lon = location.getLongitude();

					// Input is ordered longitude then latitude, and the result is read the same
					// way: index 0 becomes the point's x and index 1 its y.
					double[] lanlon = { my_wgs84_lon, my_wgs84_lat };

					double[] Cal = Cal7Parameter.Cal7Parameter(lanlon);// 七参数解算
					double my_xian80_lat = Cal[1];
					double my_xian80_lon = Cal[0];

					Point mapPoint = new Point(my_xian80_lon, my_xian80_lat);
					graphic = new Graphic(mapPoint, mLocationSymbol);
					gpsLayer.addGraphic(graphic);

					if (bFirstLocation) {
						bFirstLocation = false;
						m2DMapView.centerAt(mapPoint, true);
						// The 3D view is centred on the converted point using heading 0 and pitch
						// 30, the same arguments every sync path passes.
						double[] mapPoint_25D = Page2_25D_To25(my_xian80_lon, my_xian80_lat, 0, 0, 30, 0, 0);
						m3DMapView.centerAt(new Point(mapPoint_25D[0], mapPoint_25D[1]), true);
					}
				}
			}
		};
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the location display started by the 2D status listener, so fixes stop arriving
		// with the screen gone.
		m2DMapView.getLocationDisplayManager().stop();
	}

	private void initView() {
		m2DMapView = (MapView) findViewById(R.id.two_dimension);
		m3DMapView = (MapView) findViewById(R.id.three_dimension);
		btn_back = (ImageButton) findViewById(R.id.btn_back);
		m2DMapView.setAllowMagnifierToPanMap(true);// 设置是否支持移动地图过程中出现放大镜
		m2DMapView.setAllowOneFingerZoom(true);
		m3DMapView.setAllowMagnifierToPanMap(true);// 设置是否支持移动地图过程中出现放大镜
		m3DMapView.setAllowOneFingerZoom(true);
		
		String[] baseLayers = PreferencesUtil.getBaseLayerUrls();
		// Only a four-entry list from preferences is used; its entries 3, 1 and 2 feed
		// threeDLayer, lifeLayer and terrainLayer. Any other length falls back to fixed service
		// addresses.
		if (baseLayers.length == 4) {
			threeDLayer = new ArcGISTiledMapServiceLayer(
					baseLayers[3]);
			lifeLayer = new ArcGISTiledMapServiceLayer(
					baseLayers[1]);
			terrainLayer = new ArcGISTiledMapServiceLayer(
					baseLayers[2]);
		} else {
			threeDLayer = new ArcGISTiledMapServiceLayer(
					"http://203.0.113.10:6080/arcgis/rest/services/zzkjfwpt/25D/MapServer");
			lifeLayer = new ArcGISTiledMapServiceLayer(
					"http://203.0.113.10:6080/arcgis/rest/services/zzkjfwpt/SHT7_16NEW118/MapServer");
			terrainLayer = new ArcGISTiledMapServiceLayer(
					"http://203.0.113.10:6080/arcgis/rest/services/zzkjfwpt/dxt17_20/MapServer");
		}

		// Later layers draw on top, so terrainLayer covers lifeLayer and the GPS marker sits above
		// both.
		m2DMapView.addLayer(lifeLayer);
		m2DMapView.addLayer(terrainLayer);
		m2DMapView.addLayer(gpsLayer);
		m3DMapView.addLayer(threeDLayer);

		m2DMapView.setMapBackground(0xffffff, 0xffffff, 0xffffff,
				0xffffff);
		m3DMapView.setMapBackground(0xffffff, 0xffffff, 0xffffff,
				0xffffff);

	}

	private void initData() {
		// Min scale is the most zoomed-out limit and max scale the most zoomed-in. Both views get
		// the same range, so a scale copied from one view stays valid in the other.
		m2DMapView.setMinScale(577791.71);
		m2DMapView.setMaxScale(564.25);
		m3DMapView.setMinScale(577791.71);
		m3DMapView.setMaxScale(564.25);

		m2DMapView
				.setOnStatusChangedListener(new OnStatusChangedListener() {

					@Override
					public void onStatusChanged(Object source,
							STATUS status) {
						if (source == m2DMapView
								&& status == OnStatusChangedListener.STATUS.INITIALIZED) {
							// Location display can start only after the 2D map has initialised.
							// The built-in location symbol and accuracy circle are hidden because
							// the marker comes from gpsLayer instead.
							LocationDisplayManager ls = m2DMapView.getLocationDisplayManager();
							ls.setAutoPanMode(LocationDisplayManager.AutoPanMode.LOCATION);
							ls.setShowLocation(false);
							ls.setAccuracyCircleOn(false);
							ls.setLocationListener(myLocationListener);
							ls.setAllowNetworkLocation(true);
							ls.start();
						}
					}
				});

		m2DMapView.setOnPanListener(new OnPanListener() {

			@Override
			public void prePointerUp(float fromx, float fromy, float tox,
					float toy) {

			}

			@Override
			public void prePointerMove(float fromx, float fromy, float tox,
					float toy) {

			}

			@Override
			public void postPointerUp(float fromx, float fromy, float tox,
					float toy) {

				// With heading 0, z 0 and no offsets, the forward conversion keeps x and halves y,
				// e.g. centre (100, 200) becomes (100, 100).
				Point point = m2DMapView.getCenter();
				double[] mapPoint_25D = Page2_25D_To25(point.getX(),
						point.getY(), 0, 0, 30, 0, 0);

				Point mapPoint = new Point(mapPoint_25D[0], mapPoint_25D[1]);
				// A zero-size envelope at the target recentres the 3D view, then zoomToScale
				// applies the 2D view's current scale at that point.
				Envelope envelope = new Envelope(mapPoint.getX(),
						mapPoint.getY(), mapPoint.getX(), mapPoint.getY());
				m3DMapView.setExtent(envelope);
				m3DMapView.zoomToScale(mapPoint, m2DMapView.getScale());

			}

			@Override
			public void postPointerMove(float fromx, float fromy, float tox,
					float toy) {

				// Same sync as on pointer up, repeated on every move so the 3D view follows the
				// drag as it happens.
				Point point = m2DMapView.getCenter();
				double[] mapPoint_25D = Page2_25D_To25(point.getX(),
						point.getY(), 0, 0, 30, 0, 0);

				Point mapPoint = new Point(mapPoint_25D[0], mapPoint_25D[1]);
				Envelope envelope = new Envelope(mapPoint.getX(),
						mapPoint.getY(), mapPoint.getX(), mapPoint.getY());
				m3DMapView.setExtent(envelope);
				m3DMapView.zoomToScale(mapPoint, m2DMapView.getScale());
			}
		});

		m3DMapView
				.setOnStatusChangedListener(new OnStatusChangedListener() {

					@Override
					public void onStatusChanged(Object source, STATUS status) {
						if (source == m3DMapView
								&& status == OnStatusChangedListener.STATUS.INITIALIZED) {
							// Sets the 3D map's starting view once its layer has initialised.
							m3DMapView.zoomToScale(CENTER_POINT, SCALE);
						}
					}
				});

		m3DMapView.setOnPanListener(new OnPanListener() {

			@Override
			public void prePointerUp(float fromx, float fromy, float tox,
					float toy) {

			}

			@Override
			public void prePointerMove(float fromx, float fromy, float tox,
					float toy) {

			}

			@Override
			public void postPointerUp(float fromx, float fromy, float tox,
					float toy) {

				Point point = m3DMapView.getCenter();
				// Reverse conversion with Plane 0 and the same heading and pitch. For heading 0 it
				// doubles y, so (100, 100) maps back to (100, 200), undoing the forward step.
				double[] mapPoint_2D = Page2_25D_To2D(point.getX(),
						point.getY(), 0, 0, 30, 0, 0, 0);

				Point mapPoint = new Point(mapPoint_2D[0], mapPoint_2D[1]);
				Envelope envelope = new Envelope(mapPoint.getX(),
						mapPoint.getY(), mapPoint.getX(), mapPoint.getY());
				m2DMapView.setExtent(envelope);
				m2DMapView.zoomToScale(mapPoint, m3DMapView.getScale());
			}

			@Override
			public void postPointerMove(float fromx, float fromy, float tox,
					float toy) {

				// Same reverse sync as on pointer up, repeated on every move so the 2D view
				// follows the drag.
				Point point = m3DMapView.getCenter();
				double[] mapPoint_2D = Page2_25D_To2D(point.getX(),
						point.getY(), 0, 0, 30, 0, 0, 0);

				Point mapPoint = new Point(mapPoint_2D[0], mapPoint_2D[1]);
				Envelope envelope = new Envelope(mapPoint.getX(),
						mapPoint.getY(), mapPoint.getX(), mapPoint.getY());
				m2DMapView.setExtent(envelope);
				m2DMapView.zoomToScale(mapPoint, m3DMapView.getScale());

			}
		});

		m2DMapView.setOnZoomListener(new OnZoomListener() {

			@Override
			public void preAction(float arg0, float arg1, double arg2) {

			}

			@Override
			public void postAction(float arg0, float arg1, double arg2) {
				// Keeps scales matched after a zoom: the 3D view zooms to the converted centre at
				// the 2D view's new scale.
				Point point = m2DMapView.getCenter();
				double[] mapPoint_25D = Page2_25D_To25(point.getX(), point.getY(), 0, 0, 30, 0, 0);
				m3DMapView.zoomToScale(new Point(mapPoint_25D[0], mapPoint_25D[1]), m2DMapView.getScale());
			}
		});

		m3DMapView.setOnZoomListener(new OnZoomListener() {

			@Override
			public void preAction(float arg0, float arg1, double arg2) {

			}

			@Override
			public void postAction(float arg0, float arg1, double arg2) {
				// Mirror of the 2D zoom handler: the 2D view zooms to the back-converted centre at
				// the 3D view's scale.
				Point point = m3DMapView.getCenter();
				double[] mapPoint_2D = Page2_25D_To2D(point.getX(), point.getY(), 0, 0, 30, 0, 0, 0);
				m2DMapView.zoomToScale(new Point(mapPoint_2D[0], mapPoint_2D[1]), m3DMapView.getScale());
			}
		});

		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	/**
	 * Returns a 4x4 matrix for heading dir, applied to a row vector (x, y, z, 1) on the left, so
	 * row 3 holds translation. ToScene true gives the forward matrix; false gives its transpose,
	 * which undoes that rotation. Only headings 0, 45, 135, 225 and 315 are handled. Any other dir
	 * returns null, which makes both converters throw NullPointerException.
	 */
	public double[][] Page2_25D_GetMat(int dir, long pitch, boolean ToScene) {
		double[][] mat;
		switch (dir) {
		case 0: {
			if (ToScene) {
				mat = new double[][] {
						{
								1,
								0,
								-0,
								0, },
						{
								-0,
								0.5,
								0.866025403784438,
								0 },
						{
								0,
								-0.866025403784438,
								0.5,
								0 },
						{
								0,
								-0,
								0,
								1 } };
			} else {
				mat = new double[][] {
						{
								1,
								0,
								0,
								0, },
						{
								0,
								0.5,
								-0.866025403784438,
								0 },
						{
								0,
								0.866025403784438,
								0.5,
								0 },
						{
								0,
								-0,
								0,
								1 } };
			}
		}
			break;
		case 45: {
			if (ToScene) {
				mat = new double[][] {
						{
								0.707106781186547,
								0.353553390593274,
								-0.612372435695795,
								0, },
						{
								-0.707106781186548,
								0.353553390593274,
								-0.612372435695794,
								0, },
						{
								0,
								0.866025403784439,
								0.5,
								0 },
						{
								0,
								-0,
								0,
								1 }, };
			} else {
				mat = new double[][] {
						{
								0.707106781186548,
								-0.707106781186548,
								0,
								0, },
						{
								0.353553390593274,
								0.353553390593274,
								0.866025403784439,
								0 },
						{
								-0.612372435695795,
								-0.612372435695795,
								0.5,
								0 },
						{
								-0,
								0,
								-0,
								1 } };
			}
		}
			break;
		case 135: {
			if (ToScene) {
				mat = new double[][] { { -0.707106781186547, 0.353553390593274, -0.612372435695795, 0 },
						{ -0.707106781186548, -0.353553390593274, 0.612372435695794, 0 },
						{ 0, 0.866025403784439, 0.5, 0 }, { 0, 0, 0, 1 }, };
			} else {
				mat = new double[][] { { -0.707106781186547, -0.707106781186548, 0, 0 },
						{ 0.353553390593274, -0.353553390593274, 0.866025403784439, 0 },
						{ -0.612372435695795, 0.612372435695794, 0.5, 0 }, { -0, -0, -0, 1 } };
			}
		}
			break;
		case 225: {
			if (ToScene) {
				mat = new double[][] { { -0.707106781186548, -0.353553390593274, 0.612372435695795, 0 },
						{ 0.707106781186548, -0.353553390593274, 0.612372435695795, 0 },
						{ 0, 0.866025403784439, 0.5, 0 }, { -0, 0, -0, 1 } };
			} else {
				mat = new double[][] { { -0.707106781186548, 0.707106781186548, 0, 0 },
						{ -0.353553390593274, -0.353553390593274, 0.866025403784439, 0 },
						{ 0.612372435695795, 0.612372435695795, 0.5, 0 }, { -0, 0, -0, 1 } };
			}
		}
			break;
		case 315: {
			if (ToScene) {
				mat = new double[][] { { 0.707106781186547, -0.353553390593274, 0.612372435695795, 0 },
						{ 0.707106781186548, 0.353553390593274, -0.612372435695794, 0 },
						{ 0, 0.866025403784439, 0.5, 0 }, { 0, 0, 0, 1 } };
			} else {
				mat = new double[][] { { 0.707106781186547, 0.707106781186548, 0, 0 },
						{ -0.353553390593274, 0.353553390593274, 0.866025403784439, 0 },
						{ 0.612372435695795, -0.612372435695794, 0.5, 0 }, { -0, -0, -0, 1 } };
			}
		}
			break;
		default:
			mat = null;
			break;
		}
		return mat;
	}

	private double[] Page2_25D_To25(double x, double y, double z, int dir,
			long pitch, double offsetX, double offsetY) {
		// The point is rotated by the forward matrix and shifted by offsetX and offsetY. Only x
		// and y are kept, and z is forced to 0.
		double[][] mat = Page2_25D_GetMat(dir, pitch, true);
		double[] _25v = { 0, 0, 0 };
		_25v[0] = mat[0][0] * x + mat[1][0] * y + mat[2][0] * z + mat[3][0]
				+ offsetX;
		_25v[1] = mat[0][1] * x + mat[1][1] * y + mat[2][1] * z + mat[3][1]
				+ offsetY;
		_25v[2] = 0;
		return _25v;
	}

	private double[] Page2_25D_To2D(double x, double y, double z, int dir,
			long pitch, double Plane, double offsetX, double offsetY) {
		// Offsets are removed first, undoing the final shift of Page2_25D_To25 before the reverse
		// matrix is applied.
		x -= offsetX;
		y -= offsetY;

		double[][] mat = Page2_25D_GetMat(dir, pitch, false);
		double[] _3v = { 0, 0, 0 };
		// The z argument is ignored here: the 2.5D point is treated as lying at height 0 before
		// the reverse rotation.
		_3v[0] = mat[0][0] * x + mat[1][0] * y + mat[2][0] * 0 + mat[3][0];
		_3v[1] = mat[0][1] * x + mat[1][1] * y + mat[2][1] * 0 + mat[3][1];
		_3v[2] = mat[0][2] * x + mat[1][2] * y + mat[2][2] * 0 + mat[3][2];

		// project along the viewing direction onto the given plane
		double[] _dir = { 0, 0, 0 };
		// The ray has horizontal part (sin dir, cos dir) and vertical part tan(pitch). For dir 0
		// and pitch 30 that is (0, 1, 0.577), normalised below to (0, 0.866, 0.5).
		_dir[0] = Math.sin(dir * Math.PI / 180d);
		_dir[1] = Math.cos(dir * Math.PI / 180d);
		_dir[2] = Math.tan(pitch * Math.PI / 180d);
		double temp = Math.sqrt(_dir[0] * _dir[0] + _dir[1] * _dir[1]
				+ _dir[2] * _dir[2]);

		double[] new_dir = { _dir[0] / temp, _dir[1] / temp, _dir[2] / temp };
		// t is the distance along the ray to height Plane. With heading 0, pitch 30 and y 100, the
		// rotated point is (x, 50, -86.6), so t is 173.2 and y ends at 50 + 0.866*173.2 = 200. A
		// pitch of 0 makes new_dir[2] zero, and the division gives infinity or NaN.
		double t = (Plane - _3v[2]) / new_dir[2];
		_3v[0] += new_dir[0] * t;
		_3v[1] += new_dir[1] * t;
		_3v[2] = Plane;

		return _3v;
	}
}
