/*
 * Stand-in for the pgyer update SDK (not served by any registry), written for this app.
 * register() asks the update service named by the system property "pgyer.update.url" for the
 * newest build ({"versionCode","versionName","releaseNote","downloadURL"}), compares its
 * versionCode with the installed one and calls the listener on the main thread. When the service
 * can't be reached, no callback is made.
 */
package com.pgyersdk.update;

import android.app.Activity;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

public class PgyUpdateManager {

    public static void register(final Activity activity, final UpdateManagerListener listener) {
        final String url = System.getProperty("pgyer.update.url");
        new Thread() {
            @Override
            public void run() {
                try {
                    InputStream in = new URL(url).openStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        body.write(buffer, 0, len);
                    }
                    in.close();
                    final String result = body.toString("UTF-8");
                    int newest = new JSONObject(result).getInt("versionCode");
                    int installed = activity.getPackageManager()
                            .getPackageInfo(activity.getPackageName(), 0).versionCode;
                    final boolean available = newest > installed;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (available) {
                                listener.onUpdateAvailable(result);
                            } else {
                                listener.onNoUpdateAvailable();
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.w("PgyUpdateManager", "update check failed", e);
                }
            }
        }.start();
    }
}
