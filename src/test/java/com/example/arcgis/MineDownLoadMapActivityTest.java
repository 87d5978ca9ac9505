/*
 * Tests MineDownLoadMapActivity, with the test playing the system's download service through the
 * Downloads shadow. A tap on 下载 makes the activity queue a request in the background and record
 * its task id in the "download_status" preferences. started() waits for that id. The test then
 * sets the request's status and sizes on the shadow, calls queryDownloadStatus, and reads the
 * row's visible texts. start() clears the shadow's static state and writes any given package files
 * before it builds the activity. Dialogs are answered through answer(), which first checks the
 * dialog's title.
 */
package com.example.arcgis;

import static android.app.DownloadManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.example.arcgis.activity.MineDownLoadMapActivity;
import com.example.arcgis.config.Constant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import standin.Backend;

/** Offline map download; the test plays the system's download service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MineDownLoadMapActivityTest.Downloads.class)
public class MineDownLoadMapActivityTest {

    /** Robolectric's cursor answers getInt with 0 for the sizes and the reason; this one holds the real columns. */
    @Implements(DownloadManager.class)
    public static class Downloads extends ShadowDownloadManager {
        /**
         * Download id mapped to the failure reason that query reports; ids with no entry report 0.
         * It is static, so start() clears it before each test.
         */
        static final Map<Long, Integer> REASONS = new HashMap<>();
        /**
         * The OR-assignment keeps the flag set once any enqueue has run on the main thread, so a
         * later call from a background thread cannot clear it.
         */
        static boolean enqueuedOnMainThread;

        @Implementation
        protected long enqueue(DownloadManager.Request request) {
            enqueuedOnMainThread |= Looper.myLooper() == Looper.getMainLooper();
            return super.enqueue(request);
        }

        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            MatrixCursor c = new MatrixCursor(new String[]{COLUMN_ID, COLUMN_STATUS, COLUMN_TITLE,
                    COLUMN_TOTAL_SIZE_BYTES, COLUMN_BYTES_DOWNLOADED_SO_FAR, COLUMN_REASON});
            // Only the ids in the query are reported, and ids whose request has been removed are
            // skipped, so a removed download gives an empty cursor.
            for (long id : ((ShadowQuery) Shadow.extract(query)).getIds()) {
                if (getRequest(id) != null) {
                    ShadowRequest r = Shadow.extract(getRequest(id));
                    c.addRow(new Object[]{id, r.getStatus(), r.getTitle(), r.getTotalSize(), r.getBytesSoFar(),
                            REASONS.getOrDefault(id, 0)});
                }
            }
            return c;
        }
    }

    @Test
    public void downloadLandsUnderTempNameIsRenamedOnSuccessAndDeleted() throws Exception {
        File done = new File(Constant.DOWNLOAD_PATH + "zz_base.tpk");
        File temp = new File(done.getPath() + ".temp");
        ActivityController<MineDownLoadMapActivity> controller = start();
        try {
            MineDownLoadMapActivity a = controller.get();
            ListView list = a.findViewById(R.id.down_listView);
            assertEquals("株洲基础底图 40.0KB 未下载 下载", row(list, 0));
            assertEquals("道路网 20.0KB 未下载 下载", row(list, 1));
            assertEquals("影像2015 30.0KB 未下载 下载", row(list, 2));

            click(list, 0, R.id.tv_download);
            long id = started("101");
            // Queuing happens after a redirect check on a background thread, so no enqueue may
            // come from the main looper's thread.
            assertFalse("the redirect check ran on the main thread", Downloads.enqueuedOnMainThread);
            ShadowDownloadManager.ShadowRequest request = request(id);
            assertEquals(TestSupport.backend().address() + "/offline/zz_base.tpk", request.getUri().toString());
            // The request writes to a .temp file; only a successful status makes the activity move
            // the file to its final name.
            assertEquals("zz_base.tpk.temp", request.getDestination().getLastPathSegment());
            // The test does the service's job itself: it fetches the package from the backend and
            // writes the bytes to the temp path.
            try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                Files.write(temp.toPath(), in.readAllBytes());
            }
            request.setTotalSize(temp.length());
            request.setBytesSoFar(temp.length());
            request.setStatus(STATUS_SUCCESSFUL);
            // On success the activity renames the temp file, records version 1 for node 101 and
            // switches the row to its downloaded state.
            a.queryDownloadStatus();
            assertFalse(temp.exists());
            // The package is 40960 bytes, which is 40960 / 1024 = 40.0 KB, the size shown in the
            // row.
            assertEquals(40960, done.length());
            assertEquals("株洲基础底图 40.0KB 已下载 删除", row(list, 0));
            assertEquals(1, a.getSharedPreferences("download_version", 0).getInt("101", 0));

            // Deleting must remove the file, the request and the row's downloaded state together.
            click(list, 0, R.id.tv_delete);
            confirm("删除下载");
            assertFalse("the deleted package is still on disk", done.exists());
            assertNull(downloads().getRequest(id));
            assertEquals("株洲基础底图 40.0KB 未下载 下载", row(list, 0));
        } finally {
            // The finally block tears the activity down before removing the files, so no later
            // status query runs against deleted files.
            controller.pause().stop().destroy();
            done.delete();
            temp.delete();
        }
    }

    @Test
    public void updateConfirmsRunningShowsPercentStopFailureAndNoNetwork() throws Exception {
        File old = new File(Constant.DOWNLOAD_PATH + "zz_yx2015.tpk");
        // Writes a 64-byte image package, so row 2 starts in the downloaded state and offers
        // update and delete.
        ActivityController<MineDownLoadMapActivity> controller = start(old);
        try {
            MineDownLoadMapActivity a = controller.get();
            ListView list = a.findViewById(R.id.down_listView);
            assertEquals("影像2015 30.0KB 已下载 更新 删除", row(list, 2));
            click(list, 2, R.id.tv_download);
            // A tap on update records no task until the dialog is confirmed.
            assertEquals(-1, task("103"));
            confirm("更新离线地图");
            long id = started("103");
            // Confirming an update deletes the old package before the new download completes.
            assertFalse(old.exists());
            ShadowDownloadManager.ShadowRequest request = request(id);
            request.setStatus(STATUS_RUNNING);
            // An unknown total size (-1) with 5000000 bytes received must show 0.00 % and not a
            // negative or undefined percentage.
            request.setTotalSize(-1);
            request.setBytesSoFar(5000000);
            a.queryDownloadStatus();
            assertEquals("影像2015 30.0KB 下载中 0.00 % 停止", row(list, 2));
            click(list, 2, R.id.tv_stop);
            confirm("取消下载");
            assertNull(downloads().getRequest(id));
            assertEquals("影像2015 30.0KB 未下载 下载", row(list, 2));

            // With the server down, the redirect check cannot resolve, and the request must still
            // use this direct package address.
            String url = TestSupport.backend().address() + "/offline/zz_base.tpk";
            Backend.stop(); // the redirect check finds the server unreachable
            click(list, 0, R.id.tv_download);
            id = started("101");
            assertEquals(url, request(id).getUri().toString());
            request(id).setStatus(STATUS_FAILED);
            // A failed status with ERROR_INSUFFICIENT_SPACE must show its disk-space reason, offer
            // retry and delete, and remove the request.
            Downloads.REASONS.put(id, ERROR_INSUFFICIENT_SPACE);
            a.queryDownloadStatus();
            assertEquals("株洲基础底图 40.0KB 下载失败 磁盘空间不足 重新下载 删除", row(list, 0));
            assertNull(downloads().getRequest(id));
        } finally {
            // Calls backend() again so the server stopped above is running for later tests.
            TestSupport.backend();
            controller.pause().stop().destroy();
            old.delete();
        }
    }

    @Test
    public void noNetworkIsToldAndTheRowStaysTappable() throws Exception {
        ActivityController<MineDownLoadMapActivity> controller = start();
        try {
            ListView list = controller.get().findViewById(R.id.down_listView);
            // Clears the active network, so the activity's connectivity check fails before
            // anything is queued.
            TestSupport.setNetwork(false);
            click(list, 1, R.id.tv_download);
            assertEquals("网络未连接，请联网后重试！", ShadowToast.getTextOfLatestToast());
            assertEquals(-1, task("102"));
            // The button must stay enabled after the refusal so the user can try again once the
            // network is back.
            assertTrue(view(list, 1, R.id.tv_download).isEnabled());
        } finally {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void cancelledDeleteLeavesTheRowDeletable() throws Exception {
        cancelOnTheDownloadedRow(R.id.tv_delete, "删除下载");
    }

    @Test
    public void cancelledUpdateLeavesTheRowUpdatable() throws Exception {
        cancelOnTheDownloadedRow(R.id.tv_download, "更新离线地图");
    }

    /** With an older image package present, taps the row's button, answers 取消, and expects the package kept and the button live. */
    private static void cancelOnTheDownloadedRow(int button, String title) throws Exception {
        File old = new File(Constant.DOWNLOAD_PATH + "zz_yx2015.tpk");
        ActivityController<MineDownLoadMapActivity> controller = start(old);
        try {
            ListView list = controller.get().findViewById(R.id.down_listView);
            click(list, 2, button);
            // Choosing the negative button must leave the package on disk and keep the button
            // usable.
            answer(title, DialogInterface.BUTTON_NEGATIVE);
            assertTrue(old.exists());
            assertTrue(view(list, 2, button).isEnabled());
        } finally {
            controller.pause().stop().destroy();
            old.delete();
        }
    }

    /**
     * Resets the shadow's static fields, which would otherwise carry over from an earlier test. It
     * then logs in and writes the given 64-byte files before building the activity, so the first
     * rows already reflect them.
     */
    private static ActivityController<MineDownLoadMapActivity> start(File... present) throws Exception {
        Downloads.REASONS.clear();
        Downloads.enqueuedOnMainThread = false;
        TestSupport.logIn("zhangsan");
        TestSupport.grantPermissions();
        new File(Constant.DOWNLOAD_PATH).mkdirs();
        for (File f : present) {
            Files.write(f.toPath(), new byte[64]);
        }
        return Robolectric.buildActivity(MineDownLoadMapActivity.class).setup();
    }

    /** The download task id the activity recorded for a node, -1 if none. */
    private static long task(String node) {
        return RuntimeEnvironment.getApplication().getSharedPreferences("download_status", 0).getLong(node, -1);
    }

    /** Waits for the download task that a tap on 下载 queues in the background. */
    private static long started(String node) {
        // Gives up through TestSupport's time limit if the activity never records a task for the
        // node.
        TestSupport.idleUntil(() -> task(node) != -1);
        return task(node);
    }

    private static Downloads downloads() {
        // The cast to Downloads holds because the class's @Config installs that shadow for
        // DownloadManager.
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private static ShadowDownloadManager.ShadowRequest request(long id) {
        // requireNonNull makes a missing request fail right here, instead of passing null to
        // Shadow.extract.
        return Shadow.extract(Objects.requireNonNull(downloads().getRequest(id)));
    }

    /** The row's shown texts, blank ones left out. */
    private static String row(ListView list, int position) {
        // populateItems makes the ListView create its child rows, so getChildAt finds them without
        // a layout pass.
        shadowOf(list).populateItems();
        StringBuilder text = new StringBuilder();
        TestSupport.collect(list.getChildAt(position), text);
        // Collapses the newline after each text into one space; for example "道路网\n20.0KB\n"
        // becomes "道路网 20.0KB". Hidden views are already left out by collect.
        return text.toString().replaceAll("\n+", " ").trim();
    }

    private static View view(ListView list, int position, int id) {
        shadowOf(list).populateItems();
        return list.getChildAt(position).findViewById(id);
    }

    private static void click(ListView list, int position, int id) {
        view(list, position, id).performClick();
    }

    private static void confirm(String title) {
        answer(title, DialogInterface.BUTTON_POSITIVE);
    }

    private static void answer(String title, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checking the title first makes the test fail if a different dialog is the latest one,
        // instead of pressing its button.
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
