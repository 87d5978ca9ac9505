/*
 * App-wide constants: the offline map download directory, broadcast action names for device status
 * and download events, a message code and service action strings.
 */
package com.example.arcgis.config;

import com.example.arcgis.AppController;
import com.example.arcgis.util.FileUtil;

/**
 * 常量类
 */
public class Constant {

    /**
     * Computed once when this class is first loaded, so AppController must already supply a
     * context at that point; the path does not change afterwards.
     */
    public static final String DOWNLOAD_PATH = FileUtil.getOfflineMapADownloadPath(AppController.getAppContext());

    public static final String DEVICE_ENABLE = "DEVICE_ENABLE";
    public static final String ACTION_DEVICE_STATUS = "ACTION_DEVICE_STATUS";

    //下载状态改变
    public static final String ACTION_DOWNLOAD_SUCCESS = "download_success";
    // 下载进度更新, 通知ListView刷新界面
    public static final String ACTION_DOWNLOAD_PROGRESS = "download_progress";
    //下载失败
    public static final String ACTION_DOWNLOAD_FAIL = "download_fail";

    public static final int MSG_INIT = 0;

    /**
     * 下载广播过滤器
     */
    public static final String ACTION_START = "ACTION_START";

    public static final String ACTION_STOP = "ACTION_STOP";

    public static final String ACTION_FINISH = "ACTION_FINISH";

    //版本更新
    public static final String ACTION_UPDATE = "ACTION_UPDATE";


}
