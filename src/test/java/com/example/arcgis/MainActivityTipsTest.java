/*
 * Checks the dialogs and toasts MainActivity shows at start, its reactions to download broadcasts
 * and to resume, and the exit on a double Back press. Activities are started with
 * MainActivityOnlineTest's open() or start(), and dialog() waits for an alert with a given title.
 * Each test sets up backend data, preferences, GPS state or the download folder before starting
 * the activity. File and backend changes are undone in finally.
 */
package com.example.arcgis;

import static com.example.arcgis.MainActivityOnlineTest.idle;
import static com.example.arcgis.MainActivityOnlineTest.open;
import static com.example.arcgis.MainActivityOnlineTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.KeyEvent;

import com.esri.android.map.Layer;
import com.esri.android.map.ags.ArcGISLocalTiledLayer;
import com.example.arcgis.activity.MainActivity;
import com.example.arcgis.config.Constant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

/** MainActivity's start tips (update, GPS and packages), download broadcasts and Back. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTipsTest {

    /** Waits for an alert dialog with the title (other than `not`) and gives it. */
    private static AlertDialog dialog(String title, AlertDialog not) {
        // Polls until the latest alert dialog exists, differs from `not` and has the given title.
        // Passing an earlier dialog as `not` keeps it from being returned again for a new
        // activity.
        TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != not
                && ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int which) {
        // Presses the button, then idles so whatever the click posts has run.
        dialog.getButton(which).performClick();
        idle();
    }

    @Test
    public void newerVersionOffersDownload() throws Exception {
        int installed = TestSupport.backend().data.update.versionCode;
        // One above the backend's usual version code, which the test expects to be reported as a
        // newer version.
        TestSupport.backend().data.update.versionCode = installed + 1;
        try {
            MainActivity main = open();
            AlertDialog update = dialog("发现新版本，是否更新？", null);
            assertEquals(TestSupport.backend().data.update.releaseNote, shadowOf(update).getMessage().toString());
            click(update, DialogInterface.BUTTON_POSITIVE);
            // Accepting opens the APK URL on the backend with ACTION_VIEW.
            Intent download = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, download.getAction());
            assertEquals(Uri.parse(TestSupport.backend().address() + "/download/app.apk"), download.getData());
        } finally {
            TestSupport.backend().data.update.versionCode = installed;
        }
    }

    @Test
    public void gpsOffOpensLocationSettingsThenNewerPackageIsTold() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Turning the GPS provider off makes the start show the GPS dialog.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        new File(Constant.DOWNLOAD_PATH).mkdirs();
        File image = new File(Constant.DOWNLOAD_PATH, "zz_yx2015.tpk"); // node 103, Version 2
        try {
            image.createNewFile();
            // A stored version of 1 for node 103 is below the package's version, so a package
            // update is expected to be reported.
            app.getSharedPreferences("download_version", 0).edit().putInt("103", 1).commit();
            MainActivity main = open();
            AlertDialog gps = dialog("GPS未打开", null);
            click(gps, DialogInterface.BUTTON_POSITIVE);
            // The positive button opens the location source settings.
            assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

            open();
            // A second activity shows a new GPS dialog. Dismissing it with the negative button
            // lets the package-update toast appear.
            click(dialog("GPS未打开", gps), DialogInterface.BUTTON_NEGATIVE);
            assertEquals("离线包有更新，请更新下载！", ShadowToast.getTextOfLatestToast());
        } finally {
            image.delete();
        }
    }

    @Test
    public void downloadBroadcastsReloadPackagesAndRemoveFailedTasks() throws Exception {
        new File(Constant.DOWNLOAD_PATH).mkdirs();
        File base = new File(Constant.DOWNLOAD_PATH, "zz_base.tpk");
        try {
            MainActivity main = open();
            main.findViewById(R.id.btn_map_state).performClick(); // offline, no package yet
            assertNull(main.mMapView.getLayerByURL(base.getPath()));
            // The file exists before the completion broadcast, as a finished download would.
            base.createNewFile();
            Context app = RuntimeEnvironment.getApplication();
            DownloadManager dm = AppController.getDownloadManager();
            String url = TestSupport.backend().address() + "/offline/zz_base.tpk";
            // Enqueued through the app's DownloadManager, so the broadcast's ID refers to a real
            // request with this title, which the toast repeats.
            long done = dm.enqueue(new DownloadManager.Request(Uri.parse(url)).setTitle("株洲基础底图"));
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, done));
            idle(); // the receiver waits 6 s, leaving the screen live meanwhile
            assertFalse(ShadowToast.showedToast("株洲基础底图下载完成"));
            // Advancing six seconds lets the delayed handling run. The toast then appears, and the
            // package is loaded as layer "101".
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            assertTrue(ShadowToast.showedToast("株洲基础底图下载完成"));
            Layer layer = main.mMapView.getLayerByURL(base.getPath());
            assertTrue(layer instanceof ArcGISLocalTiledLayer);
            assertEquals("101", layer.getName());

            DownloadManager.Request failedRequest = new DownloadManager.Request(Uri.parse(url));
            long failed = dm.enqueue(failedRequest);
            // This request is marked failed. Clicking the notification with both IDs must remove
            // only the failed request and keep the completed one.
            shadowOf(failedRequest).setStatus(DownloadManager.STATUS_FAILED);
            app.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED)
                    .putExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS, new long[]{failed, done}));
            idle();
            assertNull(shadowOf(dm).getRequest(failed));
            assertNotNull(shadowOf(dm).getRequest(done));
        } finally {
            base.delete();
        }
    }

    @Test
    public void packageDownloadedWhileAwayIsLoadedOnReturn() throws Exception {
        new File(Constant.DOWNLOAD_PATH).mkdirs();
        File base = new File(Constant.DOWNLOAD_PATH, "zz_base.tpk");
        try {
            ActivityController<MainActivity> controller = start();
            MainActivity main = controller.get();
            main.findViewById(R.id.btn_map_state).performClick(); // offline, no package yet
            controller.pause(); // the download screen is opened
            base.createNewFile(); // and renames the finished download
            // On resume the activity must pick up the new package and add it as a local tiled
            // layer.
            controller.resume();
            assertTrue(main.mMapView.getLayerByURL(base.getPath()) instanceof ArcGISLocalTiledLayer);
        } finally {
            base.delete();
        }
    }

    @Test
    public void secondBackWithinTwoSecondsExits() throws Exception {
        // isExit is static, so it is reset through reflection to make the first Back press count
        // as the first in this test.
        Field isExit = MainActivity.class.getDeclaredField("isExit");
        isExit.setAccessible(true);
        isExit.set(null, false);
        MainActivity main = open();
        back(main);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // A second press right after the first finishes the activity and kills the process.
        back(main);
        assertTrue(main.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    private static void back(MainActivity main) {
        // Both down and up are sent, then the looper idles so the toast or exit has taken effect.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }
}
