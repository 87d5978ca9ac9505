/*
 * Server and map service addresses as constants; fields in an interface are implicitly public,
 * static and final. Several addresses are built by appending paths to SERVICES_INTERFACE or
 * server_IP, which are read from the system properties services.interface and server.ip with
 * defaults, so those properties must be set before this interface is first initialized. Paths
 * appended to SERVICES_INTERFACE begin without a slash, so an override of that property needs a
 * trailing slash. OFFLINE_MAPDOWNLOAD ends in path=, so callers append the path value directly.
 */
package com.example.arcgis.config;

/**
 * 网络请求接口
 */
public interface ServicesURL {

	//禁用提示
	static final String FORBIDDEN_INTERFACE = "http://203.0.113.10:8381/api/Device";

	//调查网（在线皮肤）
	public static final String DXT_17_20_LAYER = "http://203.0.113.10:6080/arcgis/rest/services/zzkjfwpt/dxt17_20/MapServer";

	//生活网
	public static final String TILED_LIFE_LAYER = "http://203.0.113.10:6080/arcgis/rest/services/zzkjfwpt/SHT7_16NEW118/MapServer";

	//遥感影像
	public static final String YX_LIFE_LAYER = "http://203.0.113.10:6080/arcgis/rest/services/zzkjfwpt/DMYXZTT_NEW/MapServer";

	//基线数据
	public static final String BASE_LAYER = "http://203.0.113.10:6080/arcgis/rest/services/zzkjfwpt/baselayer1/MapServer";

	//3D
	public static final String TILED_3D_LAYER_URL = "http://203.0.113.10:6080/arcgis/rest/services/zzkjfwpt/25D/MapServer";

	//默认皮肤
	public static final String TILED_DEFAULT_URL = "http://203.0.113.10:6080/arcgis/rest/services/zzkjfwpt/fbzzmap/MapServer";

	//更换密码
	public static final String PASSWORD_EDIT = "http://203.0.113.10:8381/api/UserInfo/";
	public static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC7PyjMEuniN6BPn8oqzIZ6AO1NjSTO9R3adCCIwKfKIEoWXXM+tHDpktdPKSaAsWJPTNAGvEvtxOfzXib/EMXKqD0eUy5MatfpRjRdf1hJVimmfrb09Qx2j7CsKLy7nD23m4xubdYBwvkjMwt/L3JxB5D6qryW1wei/j1c+/OCxQIDAQAB";
	//服务器
	// 可由系统属性 services.interface 指定
	public static final String SERVICES_INTERFACE = System.getProperty("services.interface", "http://203.0.113.10:8381/");
	//离线图下载接口
	public static final String OFFLINE_MAPDOWNLOAD = SERVICES_INTERFACE
			+ "GPM/LayersServices/OfflineMapsDownloadService.ashx?path=";

	//离线图用户接口
	public static final String OFFLINE_USER = SERVICES_INTERFACE
			+ "api/UserInfo/GetAllOfflineUserPower";


	//公安图数
	public static final String PUBLIC_SERVICES = "http://203.0.113.10:6080/";

	//获取在线图层
	public static final String ONLINE_LAYER = SERVICES_INTERFACE
			+ "api/ConfigNode/GetConfigNode/";

	//CRG服务接口地址
	// 可由系统属性 server.ip 指定
	public static final String server_IP = System.getProperty("server.ip", "http://203.0.113.10:8094");
	/**
	 * server_IP has no trailing slash, so each path appended to it starts with one; an override of
	 * server.ip should also end without a slash.
	 */
	public static final String server_SpecialDD = server_IP
			+ "/Page_Server/ServerSpecialZZ.ashx";
	public static final String server_Url = server_IP
			+ "/Page_Server/ServerExecutive.ashx";// 嵌套处理交互
	public static final String server_CheckDevice = server_IP
			+ "/Page_Server/ServerEquipmentExecutive.ashx";// 设备验证
	public static final String server_UserManage = server_IP
			+ "/Page_Server/ServerUserExecutive.ashx";// 用户管理;
	public static final String server_LogManage = server_IP
			+ "/Page_Server/ServerLogExecutive.ashx";// 日志管理;
	// 设备管理接口地址
	public static final String server_AppManage = server_IP
			+ "/Page_Server/ServerAppExecutive.ashx";// App注册管理
	public static final String server_NodeManage = server_IP
			+ "/Page_Server/ServerNodeExecutive.ashx";// 节点处理交互

	// 应用KEY
	public static final String app_Key = "YOUR_APP_KEY";

}
