/*
 * Checks the screen shown for a blocked device. With status 0 it must show the unregistered text
 * and the device number from AppController.getDeviceUUID. Both the exit button and the back key
 * must finish the screen and kill the process.
 */
package com.example.arcgis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.app.Activity;
import android.os.Process;
import android.view.KeyEvent;
import android.widget.TextView;

import com.example.arcgis.activity.ForbiddenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class ForbiddenActivityTest {

    @Test
    public void unregisteredDeviceShowsStatusAndNumberAndExits() {
        // Phone-state permission is granted before the activity is built, because the device
        // number comes from TelephonyManager.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForbiddenActivity.class)
                .putExtra("device_status", 0);
        ForbiddenActivity activity = Robolectric.buildActivity(ForbiddenActivity.class, intent).setup().get();
        assertEquals("设备未注册", ((TextView) activity.findViewById(R.id.tv_status)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.tv_message)).getText().toString()
                .startsWith("设备编号：" + AppController.getDeviceUUID()));
        activity.findViewById(R.id.exit_button).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void backEndsTheApp() {
        TestSupport.grantPermissions();
        // Started before the forbidden screen so another activity is open; back must finish it as
        // well.
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForbiddenActivity.class)
                .putExtra("device_status", 2);
        ForbiddenActivity activity = Robolectric.buildActivity(ForbiddenActivity.class, intent).setup().get();
        // Only the back key's down event is sent; the asserts below require that alone to end the
        // app.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        assertTrue(other.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
