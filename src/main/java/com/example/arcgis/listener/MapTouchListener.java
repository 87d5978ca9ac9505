/*
 * Handles taps on an ArcGIS map view in two modes, chosen by setSingleTapState. In measuring mode,
 * single taps collect vertices in points and draw markers, segments and a running length or filled
 * area on the draw layer. A double tap then redraws the final shape with its total label and
 * resets the vertex state. In query mode, a single tap builds identify parameters from the map's
 * current extent and size. It then runs an AsyncTask that tries each configured layer node in
 * order, and the first node with results supplies the highlight geometry on the profile layer and
 * the attribute text shown in the map callout.
 */
package com.example.arcgis.listener;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.esri.android.map.Callout;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapOnTouchListener;
import com.esri.android.map.MapView;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Line;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.esri.core.symbol.TextSymbol;
import com.esri.core.tasks.identify.IdentifyParameters;
import com.esri.core.tasks.identify.IdentifyResult;
import com.esri.core.tasks.identify.IdentifyTask;
import com.example.arcgis.R;
import com.example.arcgis.bean.OnLineConfigNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MapTouchListener extends MapOnTouchListener {
	private TextSymbol allDisSymbol;
     
    private GraphicsLayer mDrawLayer=null;
    private GraphicsLayer mProfileLayer=null;
    /**
     * Static, so it is shared by every instance; onPreExecute assigns it and onPostExecute
     * dismisses it.
     */
    private static ProgressDialog dialog;
    private SimpleMarkerSymbol mMarkerSymbol;
    private SimpleLineSymbol mLineSymbol;
    private SimpleFillSymbol mFillSymbol;
    /**
     * Stays UNKNOWN until setType picks a mode; while UNKNOWN, each measuring tap only clears the
     * draw layer, because ptStart never becomes non-null.
     */
    private Geometry.Type geoType = null;
    private Callout mCallout ;
    /**
     * onDoubleTap reads this flag, not geoType, to decide between building a polyline and building
     * a polygon.
     */
    private boolean bIsMeasureLength=true;
    /**
     * Running total label in length mode; its id removes the previous label before the updated one
     * is added.
     */
    private Graphic allDisGraphic=null;
    private int nGeoType=0;
    /**
     * Non-null while a measurement is in progress; null makes the next single tap clear the draw
     * layer first.
     */
    private Point ptStart=null;
    /**
     * Last accepted vertex, used as the start of the next segment.
     */
    private Point ptPrevious = null;
    /**
     * Ordered vertices of the current measurement; the total length, the final geometry and the
     * label position are all rebuilt from it.
     */
    private ArrayList<Point> points=null;
    /**
     * Grows by one segment per tap in area mode, giving the live fill and the running area.
     */
    private Polygon tempPolygon = null;
    private Context mContext = null;
    private MapView mMapView=null;
    private boolean bProfileTouchOpen=false;
    /**
     * Latest formatted result; onDoubleTap also uses it as the text of the final label.
     */
    private String sMeasureResult="";
    private Point mTouchPoint=null;
    
    private IdentifyParameters params=null;
    private String sQueryUrl=null;
    /**
     * Semicolon-separated alias:field pairs; a successful identify replaces it with the matching
     * node's value.
     */
    private String sQueryAttribute=null;
    private String sQueryTilte="";
    /**
     * Iterated by the background identify task; if it is null, the resulting exception is caught
     * there and the query shows no result.
     */
    private List<OnLineConfigNode> queryNodeList=null;

	/**
	 * Starts in measuring mode with no geometry type, so taps draw nothing until setType is
	 * called; with a null draw layer, measuring taps are ignored.
	 */
	public MapTouchListener(Activity activity, MapView mapView,GraphicsLayer drawLayer) {
		super(activity, mapView);
		mContext = activity;
		mMapView=mapView;
		mDrawLayer=drawLayer;
		geoType=Geometry.Type.UNKNOWN;
		points = new ArrayList<Point>();
		bProfileTouchOpen=false;
		initDrawer();
	}
	/**
	 * Symbols shared by all measuring graphics: blue diamond vertices, red 3-wide segments, and a
	 * translucent cyan fill whose outline is transparent.
	 */
	private void initDrawer() {
		mMarkerSymbol = new SimpleMarkerSymbol(Color.BLUE, 10, SimpleMarkerSymbol.STYLE.DIAMOND);
		mLineSymbol = new SimpleLineSymbol(Color.RED, 3);
		mFillSymbol = new SimpleFillSymbol(Color.argb(100, 0, 225, 255));// alpha r g b
		mFillSymbol.setOutline(new SimpleLineSymbol(Color.TRANSPARENT, 0));
	}
	/**
	 * 0 draws single points, 1 measures length, 2 measures area, and any other value stops
	 * drawing. Point mode leaves the length or area choice unchanged for the double tap. An
	 * unfinished drawing is dropped, so the next tap starts over.
	 */
	public void setType(int iType){
		ptStart = null;
		ptPrevious = null;
		points.clear();
		tempPolygon = null;
		if (iType == 0) {
			geoType = Geometry.Type.POINT;
		} else if (iType == 1) {
			geoType = Geometry.Type.POLYLINE;
			bIsMeasureLength=true;
		} else if (iType == 2) {
			geoType = Geometry.Type.POLYGON;
			bIsMeasureLength=false;
		}else{
			geoType = Geometry.Type.UNKNOWN;
			bIsMeasureLength=false;
		}
	}
	public void setDrawLayer(GraphicsLayer drawlayer){
		mDrawLayer=drawlayer;
	}
	public void setProfileLayer(GraphicsLayer profileLayer){
		mProfileLayer=profileLayer;
	}
	public Geometry.Type getType() {
		return geoType;
	}
	/**
	 * True sends single taps to the identify query instead of the measuring logic; double taps
	 * still finish a measurement in either mode.
	 */
	public void setSingleTapState(boolean bOpen){
		bProfileTouchOpen=bOpen;
	}
	/**
	 * Does nothing until a query result has fetched the callout from the map view.
	 */
	public void setCalloutState(boolean state){
		if(mCallout!=null){
			if(state){
				mCallout.show();
			}else{
				mCallout.hide();
			}
		}
	}
	/**
	 * Always returns true, so every single tap is treated as consumed whatever the mode.
	 */
	public boolean onSingleTap(MotionEvent point) {
		//将点击点的屏幕坐标系，转化为地图坐标系(由于地图可以平移等操作，所以每次的转换都不一定相同)
		Point ptCurrent = mMapView.toMapPoint(new Point(point.getX(),point.getY()));
		if(bProfileTouchOpen){
			mTouchPoint=ptCurrent;
			queryProfile(ptCurrent);
		}
		else{
			if(mDrawLayer!=null){
				// A null start point means the previous measurement was finished by a double tap,
				// a clear or a type change. The old graphics are wiped before the new measurement begins.
				if(ptStart == null){
					mDrawLayer.removeAll();
				}
				if (geoType != Geometry.Type.UNKNOWN) {
					// Point mode clears the layer on every tap and keeps ptStart set, so only the
					// latest point stays visible.
					if (geoType == Geometry.Type.POINT){
						mDrawLayer.removeAll();
						//如果是点，则直接在当前坐标添加点符号
						ptStart = ptCurrent;
						Graphic graphic = new Graphic(ptStart, mMarkerSymbol);
						mDrawLayer.addGraphic(graphic);
					}else{
						// The vertex is stored before drawing so that getAllDistance already
						// includes the current point.
						points.add(ptCurrent);
						if (ptStart == null) {
							ptStart = ptCurrent;
							//添加起始点符号
							Graphic graphic = new Graphic(ptStart, mMarkerSymbol);
							mDrawLayer.addGraphic(graphic);
						} else {
							Graphic graphic = new Graphic(ptCurrent, mMarkerSymbol);
							mDrawLayer.addGraphic(graphic);
							Line line = new Line();
							line.setStart(ptPrevious);
							line.setEnd(ptCurrent);
							Polyline polyline = new Polyline();
							polyline.addSegment(line, true);
							Graphic g = new Graphic(polyline, mLineSymbol);
							mDrawLayer.addGraphic(g);
							
							//计算两点的中点
							double midX=(ptPrevious.getX() + ptCurrent.getX()) / 2;
							double midY=(ptPrevious.getY() + ptCurrent.getY()) / 2;
							Point midPoint=new Point(midX, midY);
							
							//计算每一段的距离
							String curDis = getDistanceString(Math.round(line.calculateLength2D()));
							TextSymbol curDisSymbol = new TextSymbol(18, curDis,Color.RED);
							curDisSymbol.setFontFamily("DroidSansFallback.ttf");
							Graphic curDisGraphic = new Graphic(midPoint, curDisSymbol);
							
							//如果是折线，不断计算总距离
							if(geoType==Geometry.Type.POLYLINE) {
								mDrawLayer.addGraphic(curDisGraphic);
								//如果已经存在总距离，则删除
								if(allDisGraphic!=null) mDrawLayer.removeGraphic((int) allDisGraphic.getId());
								
								//计算总距离
								String allDis = getDistanceString(getAllDistance());
								allDisSymbol = new TextSymbol(18, allDis, Color.RED);
								allDisSymbol.setFontFamily("DroidSansFallback.ttf");
								allDisGraphic = new Graphic(ptCurrent, allDisSymbol);
								mDrawLayer.addGraphic(allDisGraphic);
								sMeasureResult="标记总距离："+allDis;
							}else{
								// Each tap adds one more fill graphic for the same growing polygon
								// on top of the earlier ones.
								if (tempPolygon == null) {
									tempPolygon = new Polygon();
								}
								tempPolygon.addSegment(line, false);
								Graphic polygonG = new Graphic(tempPolygon, mFillSymbol);
								mDrawLayer.addGraphic(polygonG);
								
								//计算面积
								String sArea=getAreaString(tempPolygon.calculateArea2D());
								sMeasureResult="总面积："+sArea;
							}
						}
						// Set after both branches so the next tap's segment starts from this
						// vertex.
						ptPrevious = ptCurrent;
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Finishes the measurement. It redraws only the final geometry and label from the collected
	 * vertices, then resets the state so the next tap starts over. Without vertices it does
	 * nothing. With one vertex, no segment is added and the end point stays null.
	 */
	public boolean onDoubleTap(MotionEvent point){
		if(mDrawLayer!=null && !points.isEmpty()){
			mDrawLayer.removeAll();
			
			//如果进行长度测量
			if(bIsMeasureLength){
				Polyline polyline = new Polyline();
				Point endPoint = null;
				// Consecutive vertex pairs form the segments, so n vertices give n-1 segments.
				for (int i = 1; i < points.size(); i++) {
					Point startPoint = points.get(i-1);
					endPoint = points.get(i);
					Line line = new Line();
					line.setStart(startPoint);
					line.setEnd(endPoint);
					polyline.addSegment(line, false);
				}
				Graphic g = new Graphic(polyline, mLineSymbol);
				mDrawLayer.addGraphic(g);
				
				String length=getDistanceString(Math.round((polyline.calculateLength2D())));
				sMeasureResult="总距离:"+length;
				allDisSymbol = new TextSymbol(20, sMeasureResult, Color.RED);
				allDisSymbol.setFontFamily("DroidSansFallback.ttf");
				
				allDisGraphic = new Graphic(endPoint, allDisSymbol);
				mDrawLayer.addGraphic(allDisGraphic);
			}
			else{
				Polygon polygon = new Polygon();
				for (int i = 1; i < points.size(); i++) {
					Point startPoint = points.get(i - 1);
					Point endPoint = points.get(i);
					Line line = new Line();
					line.setStart(startPoint);
					line.setEnd(endPoint);
					polygon.addSegment(line, false);
				}
				Graphic g = new Graphic(polygon, mFillSymbol);
				mDrawLayer.addGraphic(g);
				
				// getAreaString takes the absolute value, so clockwise and counter-clockwise
				// vertex order give the same text.
				String sArea=getAreaString(polygon.calculateArea2D());
				sMeasureResult="总面积:"+sArea;
				
				// Called before points is cleared below, because it averages those vertices; the
				// outer check guarantees there is at least one vertex.
				Point centerPoint=getPolygonCenterPoint();
				
				TextSymbol curDisSymbol = new TextSymbol(20, sMeasureResult,Color.RED);
				curDisSymbol.setFontFamily("DroidSansFallback.ttf");
				Graphic txtGraphic = new Graphic(centerPoint, curDisSymbol);
				mDrawLayer.addGraphic(txtGraphic);
			}
			ptStart = null;
			ptPrevious = null;
			points.clear();
			tempPolygon = null;
		}
        // Returns false whether or not anything was drawn.
        return false;
    }
	/**
	 * Rebuilds the whole polyline from points on each call, so the work grows with the vertex
	 * count; with fewer than two points, no segment is added.
	 */
	private long getAllDistance(){
		Polyline polyline = new Polyline();
		for (int i = 1; i < points.size(); i++) {
			Point startPoint = points.get(i-1);
			Point endPoint = points.get(i);
			Line line = new Line();
			line.setStart(startPoint);
			line.setEnd(endPoint);
			polyline.addSegment(line, false);
		}
		return Math.round(polyline.calculateLength2D());
	}
	/**
	 * Below 1,000,000 the value is shown as square metres, otherwise as square kilometres,
	 * followed by an indented second line in 亩.
	 */
	private String getAreaString(double dValue){
		String sArea="";
		long area=Math.abs(Math.round(dValue));
		if(area>=1000000){
			double dArea=(double)(area)/(1000*1000);
			sArea=Double.toString(dArea)+" 平方公里";
		}
		else{
			sArea=Double.toString(area)+" 平方米";
		}
		// Divides by 666.666666 and prints two decimals; for example, 1,500,000 gives "1.5 平方公里"
		// and "2250.00亩".
		double dArea=(double)(area)/(666.666666);
		String sArea2=String.format("%1$.2f", dArea);
		sArea2=sArea2+"亩";
		sArea=sArea+"\r\n             "+sArea2;
		return sArea;
	}
	/**
	 * The long is widened to double before toString, so 850 prints as "850.0米" and 1234 prints as
	 * "1.234千米".
	 */
	private String getDistanceString(double dValue){
		String sDistance="";
		long distance=Math.abs(Math.round(dValue));
		if(distance>=1000){
			double dDistance=(double)(distance)/1000;
			sDistance=Double.toString(dDistance)+"千米";
		}
		else{
			sDistance=Double.toString(distance)+"米";
		}
		return sDistance;
	}
	/**
	 * Same reset as the end of onDoubleTap, plus wiping the layer; mDrawLayer must already be set.
	 */
	public void clearMeasureData(){
		mDrawLayer.removeAll();
		points.clear();
		ptStart = null;
		ptPrevious = null;
		tempPolygon = null;
	}
	/**
	 * Removes only the highlight graphics; any callout that is shown stays visible.
	 */
	public void clearProfileData(){
		mProfileLayer.removeAll();
	}
	/**
	 * Plain average of the vertices, not an area centroid; for example, (0,0), (4,0) and (4,2)
	 * give about (2.67, 0.67).
	 */
	private Point getPolygonCenterPoint(){
		Point centerPoint=new Point();
		double xCount=0;
		double yCount=0;
		for(int i=0;i<points.size();i++){
			xCount+=points.get(i).getX();
			yCount+=points.get(i).getY();
		}
		centerPoint.setX(xCount/points.size());
		centerPoint.setY(yCount/points.size());
		return centerPoint;
	}
	/**
	 * Draws msg as black, anti-aliased, centred 20px text on a transparent bitmap 10px wider than
	 * the text and 40px tall, with the baseline at y=20.
	 */
	public static Drawable createMapBitMap(String msg) {
		Paint p = new Paint();
		p.setColor(Color.BLACK);
		p.setTextSize(20f); // 字体大小
		p.setAntiAlias(true);// 抗锯齿
		p.setTextAlign(Paint.Align.CENTER); // 居中对齐
		float textLength = p.measureText(msg);
		int len = (int) textLength + 10;
		// 创建一个指定宽高的bitmap对象
		Bitmap newb = Bitmap.createBitmap(len, 40, Bitmap.Config.ARGB_8888);
		// 创建一个画布
		Canvas cv = new Canvas(newb);
		cv.drawColor(Color.parseColor("#00000000"));
		cv.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		cv.drawText(msg, len / 2, 20, p);
		cv.save(Canvas.ALL_SAVE_FLAG);
		cv.restore();
		return new BitmapDrawable(newb);
	}
	/**
	 * 设置查询图层的URL地址
	 * @param url
	 */
	public void setQueryLayerUrl(String url){
		if(url.isEmpty()){
			sQueryUrl="http://203.0.113.10:6080/arcgis/rest/services/sample/map/MapServer";
		}else{
			sQueryUrl=url;
		}
	}
	/**
	 * 设置查询图层要返回的字段
	 * @param attribute 要返回的字段，键为别名,如MinZu:民族;XingBie:性别
	 */
	public void setQueryLayerAttribute(String attribute){
		sQueryAttribute=attribute;
	}
	/**设置查询图层的列表
	 * @param nodeList
	 */
	public void setQueryLayerNodeList(List<OnLineConfigNode> nodeList){
		queryNodeList=nodeList;
	}
	/**
	 *根据触摸点，进行查询
	 */
	private void queryProfile(Point identifyPoint)
	{
		if(mProfileLayer!=null)
		{
			mProfileLayer.removeAll();
		}
		params = new IdentifyParameters();
		params.setTolerance(20);
		params.setDPI(98);
		params.setLayerMode(0);
		
		params.setGeometry(identifyPoint);
		
		params.setSpatialReference(mMapView.getSpatialReference());
		params.setMapHeight(mMapView.getHeight());
		params.setMapWidth(mMapView.getWidth());
		params.setReturnGeometry(true);
		Envelope env = new Envelope();
		// Copies the current visible extent's bounds into env, which the parameters need.
		mMapView.getExtent().queryEnvelope(env);
		params.setMapExtent(env);
		
		// A new task runs for each tap; the tap point is kept as the callout anchor.
		MyIdentifyTask mTask = new MyIdentifyTask(identifyPoint);
		mTask.execute(params);
	}
	/**
	 * M_Result holds the first non-empty result array found, or stays null.
	 */
	private class MyIdentifyTask extends AsyncTask<IdentifyParameters, Void, IdentifyResult[]>
	{
		IdentifyResult[] M_Result=null;
		Point mAnchor=null;
		MyIdentifyTask(Point anchorpoint){
			mAnchor=anchorpoint;
		}
		@Override
        protected void onPreExecute() {		
			dialog = ProgressDialog.show(mContext, "属性查询","查询中...");
        }

        @Override
        protected IdentifyResult[] doInBackground(IdentifyParameters... params) {
	        // Nodes are tried in list order, and the first with any result also sets the attribute
	        // spec and title that the callout uses. Those fields are written on this background
	        // thread and read later in onPostExecute. Exceptions are printed and leave M_Result
	        // null.
	        if (params != null && params.length > 0) {
				IdentifyParameters mParams = params[0];
				try {
			        for(int i=0;i<queryNodeList.size();i++){
			        	OnLineConfigNode node=queryNodeList.get(i);
			        	IdentifyTask task = new IdentifyTask(node.getUrl());
			        	IdentifyResult[] results = task.execute(mParams);
			        	if(results.length>0){
			        		sQueryAttribute=node.getReturnAttribute();
			        		sQueryTilte=node.getNodeName();
			        		M_Result=results;
			        		break;
			        	}
			        }
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
	        return M_Result;
        }

		@Override
		protected void onPostExecute(IdentifyResult[] pResult) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			IdentifyResult idResult=null;
			if (pResult != null) {				
				if(pResult.length>0){
					idResult=pResult[0];
				}
			}
			// Fetched here, which is what lets setCalloutState show or hide it later.
			mCallout = mMapView.getCallout();
			if(idResult!=null){
				highlightResult(idResult);
			}
			mCallout .show(mAnchor, createIdentifyContent(idResult));
		}
	}
	/**
	 * Polylines get a red 5-wide line; polygons get a transparent fill and outline with alpha set
	 * to 50. Any other type, including points, adds no graphic.
	 */
	private void highlightResult(IdentifyResult pResult){
		Graphic highlightGraphics=null;
		Geometry geometry = pResult.getGeometry();
		if (geometry != null) {
			String geometryType = geometry.getType().name();
			if (geometryType.equalsIgnoreCase("polyline")) {
				int color=Color.RED;
				//多段线的绘制
				SimpleLineSymbol sls = new SimpleLineSymbol(color, 5);
				highlightGraphics = new Graphic(geometry, sls);
			} else if (geometryType.equalsIgnoreCase("polygon")) {
				int color=Color.TRANSPARENT;

				SimpleFillSymbol sfsPolygon = new SimpleFillSymbol(color);
				SimpleLineSymbol outlineSym = new SimpleLineSymbol(color, 1);
				sfsPolygon.setOutline(outlineSym);
				sfsPolygon.setAlpha(50);
				// 添加 显示高亮的面
				highlightGraphics = new Graphic(geometry, sfsPolygon);
			}
			if(highlightGraphics!=null && mProfileLayer!=null && !geometryType.equalsIgnoreCase("point"))
			{
				mProfileLayer.addGraphic(highlightGraphics);
			}
		}
	}
	/**
	 * Builds the attribute text into the inflated scroller layout; it takes a list but reads only
	 * its first element.
	 */
	private ViewGroup createIdentifyContent2(List<IdentifyResult> pIdentifyResultlist){
		String LSP =System.getProperty("line.separator");
		StringBuilder outputVal = new StringBuilder();
		
		View view=LayoutInflater.from(mContext).inflate(R.layout.scroller_textview_layout,null);
		TextView tv_content=(TextView)view.findViewById(R.id.tv_content);
		
		if(pIdentifyResultlist.size()>0&&sQueryAttribute!=null){
			IdentifyResult curResult=pIdentifyResultlist.get(0);
			String[] attributes=sQueryAttribute.split(";");
			List<String> valueList=new ArrayList<String>();
			for(int i=0;i<attributes.length;i++){
				String[] keyValue=attributes[i].split(":");
				// Only the part after the colon is matched against attribute keys; an entry
				// without a colon throws ArrayIndexOutOfBoundsException here.
				valueList.add(keyValue[1]);
				for (Map.Entry<String, Object> entry : curResult.getAttributes().entrySet()) {
					if(keyValue[1].equals(entry.getKey())){
						// Null or empty values produce no line; a value spelled NULL in any letter
						// case prints as an empty value.
						if(entry.getValue()!=null&&entry.getValue().toString().length()>0)
						{
							String value="";
							String upper=entry.getValue().toString().toUpperCase();
							if(!upper.equals("NULL"))
							{
								value=entry.getValue().toString();
							}
							System.out.println("Key = " + entry.getKey() + ", Value = " +value);
							outputVal.append(entry.getKey()+" : "+value);
							outputVal.append(LSP);
						}
						break;
					}
				}
			}
			tv_content.setText(outputVal);
		}else{
			tv_content.setGravity(Gravity.CENTER);
			outputVal.append("无查询结果");
			tv_content.setText(outputVal);
		}
		return (ViewGroup)view;
	}
	/**
	 * Builds a 450x350 vertical panel: a blue title made from the node name, then a scrolling text
	 * of "field : value" lines. For example, with the spec "A:NAME;B:AGE", NAME="X" and AGE null,
	 * the text is just "NAME : X".
	 */
	private ViewGroup createIdentifyContent(IdentifyResult pIdentifyResult){
		LinearLayout layout=new LinearLayout(mContext);
		layout.setLayoutParams(new LinearLayout.LayoutParams(450, 350));
		layout.setOrientation(LinearLayout.VERTICAL);
		
		String LSP =System.getProperty("line.separator");
		StringBuilder outputVal = new StringBuilder();
		
		ScrollView scrollView=new ScrollView(mContext);
		FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(450, 350);
		scrollView.setLayoutParams(params);
		
		TextView titleView=new TextView(mContext);
		titleView.setText(sQueryTilte+"属性查询结果");
		titleView.setTextColor(Color.BLACK);
		AbsListView.LayoutParams disParams=new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
		titleView.setLayoutParams(disParams);
		titleView.setBackgroundColor(mContext.getResources().getColor(R.color.title_blue));
		titleView.setGravity(Gravity.CENTER);
		
		TextView txtView=new TextView(mContext);
		txtView.setTextColor(Color.BLACK);
		AbsListView.LayoutParams disParams2=new AbsListView.LayoutParams(440, 200);
		txtView.setLayoutParams(disParams2);
		txtView.setGravity(Gravity.CENTER_VERTICAL);
		txtView.setSingleLine(false);
		if(pIdentifyResult!=null&&sQueryAttribute!=null&&sQueryAttribute!=""){
			// Removes spaces from the stored spec itself, so the change lasts beyond this call.
			sQueryAttribute=sQueryAttribute.replaceAll(" ", "");
			try{
				String[] attributes=sQueryAttribute.split(";");
				List<String> valueList=new ArrayList<String>();
				for(int i=0;i<attributes.length;i++){
					String[] keyValue=attributes[i].split(":");
					valueList.add(keyValue[1]);
					for (Map.Entry<String, Object> entry : pIdentifyResult.getAttributes().entrySet()) {
						// The break stops at the first matching key, so each spec entry yields at
						// most one line.
						if(keyValue[1].equals(entry.getKey())){
							if(entry.getValue()!=null&&entry.getValue().toString().length()>0)
							{
								String value="";
								String upper=entry.getValue().toString().toUpperCase();
								if(!upper.equals("NULL"))
								{
									value=entry.getValue().toString();
								}
								System.out.println("Key = " + entry.getKey() + ", Value = " +value);
								outputVal.append(entry.getKey()+" : "+value);
								outputVal.append(LSP);
							}
							break;
						}
					}
				}
				txtView.setText(outputVal);
			}catch(Exception ex){
				txtView.setGravity(Gravity.CENTER);
				outputVal.append("无查询结果");
				txtView.setText(outputVal);
			}
		}else{
			txtView.setGravity(Gravity.CENTER);
			outputVal.append("无查询结果");
			txtView.setText(outputVal);
		}
		// The title goes above the scroll view, so only the attribute text scrolls.
		scrollView.addView(txtView);
		layout.addView(titleView);
		layout.addView(scrollView);
		return layout;
	}

}
