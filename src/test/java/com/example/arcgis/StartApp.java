package com.example.arcgis;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.example.arcgis.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): the stand-in backend, then the launcher activity under Robolectric, pointed at
 * the backend; prints what the screen shows once the device check has answered.
 * Run with: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        System.out.println("backend: " + TestSupport.backend().address());
        TestSupport.grantPermissions();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestSupport.idleUntil(() -> login.isFinishing() || login.findViewById(R.id.btn_login).isEnabled());
        Activity shown = login;
        Intent next = shadowOf(login).getNextStartedActivity();
        if (next != null) {
            shown = Robolectric.buildActivity(classOf(next), next).setup().get();
        }
        System.out.println("== " + shown.getClass().getSimpleName() + " ==\n" + TestSupport.screenText(shown));
    }

    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
