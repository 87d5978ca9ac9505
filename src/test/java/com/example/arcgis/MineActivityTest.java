/*
 * Robolectric tests of MineActivity: the user's name, the version line, the new-package flag,
 * copying the device number, logging out and the version check. Every test logs in zhangsan
 * through TestSupport first, so each activity it builds finds a logged-in user. The helper mine()
 * builds a fresh activity each time it is called, and press() clicks a dialog button and then
 * drains the main looper. The version check reads and briefly changes the Backend's update build,
 * which the server answers from.
 */
package com.example.arcgis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.example.arcgis.activity.LoginActivity;
import com.example.arcgis.activity.MineActivity;
import com.example.arcgis.config.Constant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class MineActivityTest {

    /**
     * Runs before each test, so every activity a test builds sees the permissions granted and
     * zhangsan stored as the logged-in user.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.grantPermissions();
        TestSupport.logIn("zhangsan");
    }

    /**
     * The flag test calls this again after changing files or preferences, because an activity
     * built earlier does not show the new state.
     */
    private static MineActivity mine() {
        return Robolectric.buildActivity(MineActivity.class).setup().get();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Work that the button's handler posts to the main looper runs before the caller makes its
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsUserVersionAndNewPackageFlag() throws Exception {
        MineActivity mine = mine();
        assertEquals("张三", text(mine, R.id.tv_realName));
        assertEquals("当前版本为V1.0", text(mine, R.id.tv_curVersion));
        assertEquals(View.GONE, mine.findViewById(R.id.tv_hasNewVersion).getVisibility());
        // 影像2015 (node 103) is at version 2 on the server; a download with no stored version counts as 1
        File tpk = new File(Constant.DOWNLOAD_PATH, "zz_yx2015.tpk");
        // Creates the download folder if it is missing, so createNewFile below does not fail for
        // lack of a parent directory.
        new File(Constant.DOWNLOAD_PATH).mkdirs();
        try {
            // createNewFile returns false if the file already exists, so this also catches a
            // package left over from another run.
            assertTrue(tpk.createNewFile());
            assertEquals(View.VISIBLE, mine().findViewById(R.id.tv_hasNewVersion).getVisibility());
            // Storing version 2 under node key "103" makes the local package match the server's
            // version, so the rebuilt activity hides the flag.
            RuntimeEnvironment.getApplication().getSharedPreferences("download_version", Context.MODE_PRIVATE)
                    .edit().putInt("103", 2).commit();
            assertEquals(View.GONE, mine().findViewById(R.id.tv_hasNewVersion).getVisibility());
        } finally {
            // Deleting the package in finally keeps it from showing as downloaded in other tests.
            tpk.delete();
        }
    }

    @Test
    public void deviceNumberCopiesAndLogoutClosesMap() {
        // A plain activity registered as the main activity lets the test check that logging out
        // finishes it as well.
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        AppController.setMainActivity(main);
        MineActivity mine = mine();
        mine.findViewById(R.id.tv_device_number).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains(AppController.getDeviceUUID()));
        // The positive button copies the device UUID, which the clipboard check below reads back.
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        ClipboardManager clip = (ClipboardManager) mine.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(AppController.getDeviceUUID(), clip.getPrimaryClip().getItemAt(0).getText().toString());

        mine.findViewById(R.id.logout).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(mine.isFinishing());
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(mine).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void checkVersionOffersNewerBuildOrSaysLatest() {
        // The test changes this object in place, and the server's answer follows it, so no restart
        // is needed.
        Backend.Build update = TestSupport.backend().data.update;
        MineActivity mine = mine();
        mine.findViewById(R.id.rl_check_version).performClick();
        // With versionCode unchanged the app reports that it is up to date, which means the
        // installed build and the server's build compare equal.
        TestSupport.idleUntil(() -> "当前已是最新版本！".equals(ShadowToast.getTextOfLatestToast()));
        int installed = update.versionCode;
        update.versionCode = installed + 1;
        try {
            mine.findViewById(R.id.rl_check_version).performClick();
            TestSupport.idleUntil(() -> "发现新版本，是否更新？".equals(
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        } finally {
            // Restored in finally so that other tests see the original build even if the wait
            // fails.
            update.versionCode = installed;
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(update.releaseNote, shadowOf(dialog).getMessage().toString());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent view = shadowOf(mine).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Accepting the update opens the APK's address on the backend with an ACTION_VIEW intent
        // rather than downloading it in the app.
        assertEquals(TestSupport.backend().address() + "/download/app.apk", view.getDataString());
    }
}
