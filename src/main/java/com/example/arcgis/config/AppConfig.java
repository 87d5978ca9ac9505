/*
 * Shared string constants used as storage keys, server response keys, login intent extras and
 * download and device keys, so that writers and readers use one spelling.
 */
package com.example.arcgis.config;

/**
 * sp key值
 */
public class AppConfig
{
    public static final String CONFIG = "config";

    /**
     * Saved data is keyed by this exact string, so changing its spelling would lose values stored
     * earlier.
     */
    public static final String ISFRIST = "isFristOpenApp";//是否第一次打开软件
    /**
     * A different key from DEVICE_STATUS below, so the two are not interchangeable.
     */
    public static final String DEVICESTATUS = "deviceStatus";//设备禁用状态
    public static final String LOGIN_INFO_DATA = "login_info_data";

    public static final String LOGIN_INFO = "login_info";

    /**
     * 服务器返回数据key值
     */
    public static final String DATA = "data";
    /**
     * login key
     */
    public static final String INTENT_USERNAME = "userName";
    /**
     * Same string as the userPass field name in OffLineUserData.User.
     */
    public static final String INTENT_PASSWORD = "userPass";
    public static final String INTENT_REALNAME = "realName";

    /**
     * download_status
     */
    public static final String DOWNLOAD_VERSION = "download_version";
    public static final String DOWNLOAD_STATUS = "download_status";
    public static final String DEVICE_STATUS = "device_status";
    public static final String DEVICE_UUID = "device_uuid";

    public static final String BASELAYERS = "baseLayers";
    public static final String VISIBLE_NODES = "VisibleNodes";
    public static final String OFFLINE_DATA = "offline_data";

}
