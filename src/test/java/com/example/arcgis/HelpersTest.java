/*
 * Exercises three helpers: JSON-to-object mapping by field type in
 * CommonRequestUtil.fromJsonToJava, the round trip of a user's visible nodes through
 * PreferencesUtil, and reading the connected access point's BSSID through WiFiInfoManager.
 */
package com.example.arcgis;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.example.arcgis.bean.OffLineUserData;
import com.example.arcgis.bean.WiFiInfoManager;
import com.example.arcgis.util.CommonRequestUtil;
import com.example.arcgis.util.PreferencesUtil;

import java.util.Arrays;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    /**
     * Each field probes one conversion case; the three fields preset to "keep" show which inputs
     * must leave an existing value alone.
     */
    public static class Pojo {
        public String name;
        public int count;
        public Integer boxed;
        public long big;
        public double ratio;
        public String missing = "keep";
        public String empty = "keep";
        public String nothing = "keep";
        public Date day;
    }

    @Test
    public void fromJsonToJavaFillsFieldsByType() throws Exception {
        // count and ratio arrive as strings, big exceeds the int maximum of 2147483647, empty is
        // an empty string and nothing is JSON null.
        JSONObject json = new JSONObject(
                "{\"name\":\"张三\",\"count\":\"7\",\"boxed\":8,\"big\":12345678901,\"ratio\":\"2.5\",\"empty\":\"\",\"nothing\":null,\"day\":\"Sat, 12 Aug 1995 13:30:00 GMT\"}");
        Pojo pojo = (Pojo) CommonRequestUtil.fromJsonToJava(json, Pojo.class);
        assertEquals("张三", pojo.name);
        assertEquals(7, pojo.count);
        assertEquals(Integer.valueOf(8), pojo.boxed);
        assertEquals(12345678901L, pojo.big);
        assertEquals(2.5, pojo.ratio, 0);
        // A key absent from the JSON, an empty string and a JSON null all leave the field's
        // default untouched.
        assertEquals("keep", pojo.missing);
        assertEquals("keep", pojo.empty);
        assertEquals("keep", pojo.nothing);
        // 808234200000 ms is 9354 days after the epoch, which is 12 Aug 1995, plus 13.5 hours
        // (48600 s) in GMT.
        assertEquals(808234200000L, pojo.day.getTime());
    }

    @Test
    public void savedUserInfoKeepsVisibleNodes() {
        OffLineUserData.User user = new OffLineUserData.User();
        user.setVisibleNodes(Arrays.asList("101", "102"));
        PreferencesUtil.setUserInfo(user);
        assertEquals(Arrays.asList("101", "102"), PreferencesUtil.getUserInfo().getVisibleNodes());
    }

    @Test
    public void wifiInfoGivesBssid() {
        Context app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The BSSID set on the shadow WifiInfo is what getWifiInfo must report in its mac field.
        shadowOf(info).setBSSID("0a:1b:2c:3d:4e:5f");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        assertEquals("0a:1b:2c:3d:4e:5f", new WiFiInfoManager(app).getWifiInfo().mac);
    }
}
