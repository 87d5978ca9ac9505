/*
 * Covers the login screen end to end against the test backend: the device check choosing between
 * the form and the forbidden screen, online and offline login, and rejection of empty or wrong
 * input. Device status is changed in the backend's device map for this device's UUID and always
 * restored. Because device checks and logins run on worker threads, steps wait with
 * TestSupport.idleUntil before asserting.
 */
package com.example.arcgis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.example.arcgis.activity.ForbiddenActivity;
import com.example.arcgis.activity.LoginActivity;
import com.example.arcgis.activity.MainActivity;
import com.example.arcgis.util.PreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Map;

import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private Map<String, Integer> devices;
    private String uuid;

    @Before
    public void setUp() {
        TestSupport.grantPermissions();
        AppController.setLoginUser(null);
        devices = TestSupport.backend().data.devices;
        // Computed after permissions are granted, since the UUID reads telephony data.
        uuid = AppController.getDeviceUUID();
    }

    /** Runs the body with the backend's status for this device set to status (null: unregistered), then restores it. */
    private void withDevice(Integer status, Runnable body) {
        // before is null when the device was not registered. The finally block restores that
        // state, removing the entry again, even when the body fails.
        Integer before = devices.get(uuid);
        if (status == null) devices.remove(uuid); else devices.put(uuid, status);
        try {
            body.run();
        } finally {
            if (before == null) devices.remove(uuid); else devices.put(uuid, before);
        }
    }

    private static LoginActivity launch() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Waits until the device check has either enabled the button or finished the screen, since
        // the check completes on a background thread.
        TestSupport.idleUntil(() -> login.isFinishing() || login.findViewById(R.id.btn_login).isEnabled());
        return login;
    }

    private static void submit(LoginActivity login, String user, String pass) {
        ((EditText) login.findViewById(R.id.et_username)).setText(user);
        ((EditText) login.findViewById(R.id.et_password)).setText(pass);
        login.findViewById(R.id.btn_login).performClick();
    }

    private static void assertForbidden(LoginActivity login, int status) {
        assertTrue(login.isFinishing());
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(ForbiddenActivity.class.getName(), next.getComponent().getClassName());
        // A default of -1 makes a missing extra fail the comparison.
        assertEquals(status, next.getIntExtra("device_status", -1));
    }

    @Test
    public void deviceCheckDecidesBetweenLoginFormAndForbiddenScreen() {
        withDevice(1, () -> assertTrue(launch().findViewById(R.id.btn_login).isEnabled()));
        withDevice(null, () -> {
            assertForbidden(launch(), 0);
            // The server's status 0 must also be saved for later offline launches.
            assertEquals(0, PreferencesUtil.getDeviceStatusData());
        });
    }

    @Test
    public void withoutNetworkTheStoredDeviceStatusDecides() {
        TestSupport.setNetwork(false);
        PreferencesUtil.setDeviceStatusData(1);
        assertTrue(launch().findViewById(R.id.btn_login).isEnabled());
        PreferencesUtil.setDeviceStatusData(2);
        // With the network off, the saved status alone decides: 1 opens the form and 2 is
        // forwarded unchanged.
        assertForbidden(launch(), 2);
    }

    @Test
    public void onlineLoginStoresOfflineUsersAndOpensMap() {
        withDevice(1, () -> {
            LoginActivity login = launch();
            submit(login, "zhangsan", "123456");
            TestSupport.idleUntil(login::isFinishing);
            // The offline list saved from the server and the login user's visible nodes show that
            // the data was stored and then used by offlineLogin.
            assertEquals(2, PreferencesUtil.getOffLineData().getUsers().size());
            assertEquals("zhangsan", AppController.getLoginUser().getUserName());
            assertEquals(Arrays.asList("101", "102", "103"), AppController.getLoginUser().getVisibleNodes());
            Intent next = shadowOf(login).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            TestSupport.setNetwork(false); // the map opens offline: no background work outlives the test
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            assertTrue(TestSupport.screenText(main).contains("用户名：zhangsan\n"));
        });
    }

    @Test
    public void passwordWithAmpersandAndEqualsLogsIn() {
        Backend.User user = TestSupport.backend().data.users.get(0);
        String before = user.userPass;
        // A password containing & and = must survive form encoding; the backend's copy is changed
        // to match and put back in finally.
        user.userPass = "12&pass=34";
        try {
            withDevice(1, () -> {
                LoginActivity login = launch();
                submit(login, user.userName, "12&pass=34");
                // The screen finishing shows the login got through.
                TestSupport.idleUntil(login::isFinishing);
            });
        } finally {
            user.userPass = before;
        }
    }

    @Test
    public void wrongPasswordOrEmptyFieldIsRejected() {
        withDevice(1, () -> {
            LoginActivity login = launch();
            submit(login, "zhangsan", "");
            // The empty-field toast appears at once, with no background work, so no waiting is
            // needed.
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.please_input_password),
                    ShadowToast.getTextOfLatestToast());
            submit(login, "zhangsan", "wrong");
            // The wrong password needs the worker thread's reply before the toast shows.
            TestSupport.idleUntil(() -> "用户名或密码错误！".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(login.isFinishing());
            assertNull(shadowOf(login).getNextStartedActivity());
            assertNull(AppController.getLoginUser());
        });
    }

    @Test
    public void withoutNetworkLoginUsesStoredOfflineUsers() throws Exception {
        // After TestSupport.logIn, the current user is cleared and the network is cut, so only
        // data saved beforehand can match.
        TestSupport.logIn("zhangsan");
        AppController.setLoginUser(null);
        TestSupport.setNetwork(false);
        PreferencesUtil.setDeviceStatusData(1);
        LoginActivity login = launch();
        submit(login, "lisi", "123456");
        // With no network, offlineLogin runs on the UI thread, so the toast and the finish are
        // checked without waiting.
        assertEquals("用户名或密码错误！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        submit(login, "lisi", "654321");
        assertTrue(login.isFinishing());
        assertEquals("李四", AppController.getLoginUser().getRealName());
        // The password must not be left in the login_info preferences.
        assertNull(RuntimeEnvironment.getApplication().getSharedPreferences("login_info", 0).getString("userPass", null));
        assertEquals(MainActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
