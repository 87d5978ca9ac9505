/*
 * Static helpers shared by the tests. backend() obtains the Backend server on the port named by
 * the "backend.port" system property; tests also call it again to restart the server after
 * stopping it. logIn() loads the offline user list from that server and stores the matching user.
 * idleUntil() alternates draining the main looper with short sleeps until a condition holds or
 * time runs out. screenText() and collect() read the visible texts of a view tree, depth first.
 */
package com.example.arcgis;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.arcgis.bean.OffLineUserData;
import com.example.arcgis.config.ServicesURL;
import com.example.arcgis.util.OkHttpClientManager;
import com.example.arcgis.util.PreferencesUtil;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import standin.Backend;

/** What the tests share: the stand-in backend, the device's part, waiting and reading the screen. */
public final class TestSupport {

    /**
     * A private constructor, so the class holds only static helpers.
     */
    private TestSupport() {
    }

    public static Backend backend() {
        return Backend.start(Integer.getInteger("backend.port"));
    }

    /** The device's part: the permissions a user grants. */
    public static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only false changes anything; passing true leaves the current network state as it is.
        if (!connected) {
            shadowOf(cm).setActiveNetworkInfo(null);
        }
    }

    /** Stores the offline user data and holds the logged-in user, the way LoginActivity does. */
    public static OffLineUserData.User logIn(String userName) throws Exception {
        // Starts the server first, because the offline user list below is fetched from it.
        backend();
        PreferencesUtil.setOfflineData(OkHttpClientManager.getAsString(ServicesURL.OFFLINE_USER));
        // Picks the first user with a matching name and stores it both in preferences and in
        // AppController; if no user matches, it throws an AssertionError.
        for (OffLineUserData.User user : PreferencesUtil.getOffLineData().getUsers()) {
            if (user.getUserName().equals(userName)) {
                PreferencesUtil.setUserInfo(user);
                AppController.setLoginUser(user);
                return user;
            }
        }
        throw new AssertionError("no user " + userName);
    }

    /** Idles the main looper until the condition holds (background work posts its results there). */
    public static void idleUntil(BooleanSupplier condition) {
        // Waits at most 20 seconds; after that the wait ends in fail().
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Draining before each check lets results that background threads have posted to the
            // main looper run first.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // Sleeping 20 ms between rounds gives background threads time to finish work that
                // has not been posted yet.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not reached");
    }

    /** All texts of the activity's window, in view order. */
    public static String screenText(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    static void collect(View view, StringBuilder text) {
        // GONE and INVISIBLE views return here, so their whole subtree is skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Subclasses of TextView, such as buttons and edit fields, also add their text, each
        // followed by a newline.
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text);
            }
        }
    }
}
