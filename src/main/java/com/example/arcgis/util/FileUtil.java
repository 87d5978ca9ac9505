/*
 * File helpers. One builds the app's external download directory path with a trailing slash; the
 * other collects every regular file under a directory tree.
 */
package com.example.arcgis.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileUtil {

    /**
     * 离线地图下载目录（DownloadManager 的 setDestinationInExternalFilesDir(context, DIRECTORY_DOWNLOADS, name) 写入的目录），以'/'结尾
     */
    public static String getOfflineMapADownloadPath(Context context) {
        return context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath() + "/";
    }

    /**
     * 获取目录下的所有文件（含子目录），目录不存在时返回空列表
     */
    public static List<File> getAllFileByPath(String path) {
        List<File> fileList = new ArrayList<>();
        // listFiles returns null when the path is not a directory or cannot be read, which yields
        // an empty list.
        File[] files = new File(path).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Recurses depth-first. Directories themselves are never added, only the files
                    // inside them.
                    fileList.addAll(getAllFileByPath(file.getPath()));
                } else {
                    fileList.add(file);
                }
            }
        }
        return fileList;
    }
}
