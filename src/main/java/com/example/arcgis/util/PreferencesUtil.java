/*
 * Reads and writes the app's persisted state through several SharedPreferences files obtained from
 * the application context. Offline user info goes in login_info, the online user's name and id in
 * login_info_data, and a Gson-serialized OffLineUserData in data; device status, device UUID and a
 * semicolon-separated list of base-layer URLs each have their own file. Each setter writes with
 * apply(), so the disk write is asynchronous while reads in the same process see the new value at
 * once. cleanData clears only data and login_info and leaves the other files in place.
 */
package com.example.arcgis.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.example.arcgis.AppController;
import com.example.arcgis.bean.OffLineUserData;
import com.example.arcgis.bean.OnLineUserData;
import com.google.gson.Gson;

import java.util.Arrays;

public class PreferencesUtil {
    /**
     * Returns false until something writes isFristOpenApp as true to the config file; this class
     * never writes that key.
     */
    public static boolean isFirst() {
        SharedPreferences config = AppController.getAppContext()
                .getSharedPreferences("config", Context.MODE_APPEND);
        return config.getBoolean("isFristOpenApp", false);
    }

    public static final String NOT_LOGIN_USERID="00";//未登录时候存入的userId

    public static void setUserInfo(OffLineUserData.User userInfo) {
        SharedPreferences sp = AppController.getAppContext().getSharedPreferences("login_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("userName", userInfo.getUserName());
        // Any stored password is deleted here, so getUserInfo returns a null password from then
        // on.
        editor.remove("userPass");// 密码不以明文保存
        editor.putString("realName", userInfo.getRealName());
        String nodes = "";
        if (userInfo.getVisibleNodes() != null) {
            int size = userInfo.getVisibleNodes().size();
             for (int i = 0; i < size; i++) {
                 final String node = userInfo.getVisibleNodes().get(i);
                 // Appends a comma after every node except the last, so [a, b, c] becomes a,b,c; a
                 // null or empty list stores an empty string.
                 nodes += (i != (size - 1)) ? (node + ",") : "" + node;
             }
        }

        editor.putString("VisibleNodes", nodes);
        editor.apply();
    }
    public static OffLineUserData.User getUserInfo() {
        SharedPreferences sp = AppController.getAppContext().getSharedPreferences("login_info", Context.MODE_PRIVATE);
        OffLineUserData.User userInfo = new OffLineUserData.User();
        userInfo.setUserName(sp.getString("userName", null));
        userInfo.setUserPass(sp.getString("userPass", null));
        userInfo.setRealName(sp.getString("realName",null));
        final String node_s = sp.getString("VisibleNodes", null);
        // An empty stored string splits into one empty element, so a user saved with no nodes
        // reads back as the one-item list [""] rather than null. Null comes back only when nothing
        // was ever saved.
        final String[] nodes = (node_s != null) ? node_s.split(",") : null;
        // Arrays.asList gives a fixed-size list backed by the array, so calling add or remove on
        // it throws UnsupportedOperationException.
        userInfo.setVisibleNodes((nodes != null) ? Arrays.asList(nodes) : null);

        return userInfo;
    }

    /**
     * Reads login_info_data, which is separate from login_info, so these values survive cleanData;
     * missing keys come back as null fields.
     */
    public static OnLineUserData getUserInfoData() {
        SharedPreferences sp = AppController.getAppContext().getSharedPreferences("login_info_data", Context.MODE_PRIVATE);
        OnLineUserData userInfo = new OnLineUserData();
        userInfo.setUserName(sp.getString("userName", null));
        userInfo.setUserId(sp.getString("userId", null));
        return userInfo;
    }
    public static void setUserInfoData(OnLineUserData userInfo) {
        SharedPreferences sp = AppController.getAppContext().getSharedPreferences("login_info_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("userName", userInfo.getUserName());
        editor.putString("userId", userInfo.getUserId());
        editor.apply();
    }
    public static void setOfflineData(String offlineData){
        SharedPreferences wxf = AppController.getAppContext().getSharedPreferences("data",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = wxf.edit();
        editor.putString("offline_data",offlineData);
        editor.apply();

    }

    public static OffLineUserData getOffLineData(){
        SharedPreferences wxf = AppController.getAppContext().getSharedPreferences("data",Context.MODE_PRIVATE);
        String s = wxf.getString("offline_data",null);

        // Returns null when nothing is stored; malformed JSON makes Gson throw rather than return
        // null.
        return (s != null)?new Gson().fromJson(s,OffLineUserData.class):null;
    }

    public static void setDeviceStatusData(int deviceStatus){
        SharedPreferences wxf = AppController.getAppContext().getSharedPreferences("device_status",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = wxf.edit();
        editor.putInt("device_status",deviceStatus);
        editor.apply();

    }

    public static int getDeviceStatusData(){
        SharedPreferences wxf = AppController.getAppContext().getSharedPreferences("device_status",Context.MODE_PRIVATE);
        // -1 means no status has been stored yet.
        return wxf.getInt("device_status",-1);


    }

    public static void setDeviceUUIDData(String UUID){
        SharedPreferences wxf = AppController.getAppContext().getSharedPreferences("device_uuid",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = wxf.edit();
        editor.putString("device_uuid",UUID);
        editor.apply();

    }

    public static String getDeviceUUIDData(){
        SharedPreferences wxf = AppController.getAppContext().getSharedPreferences("device_uuid",Context.MODE_PRIVATE);
        return wxf.getString("device_uuid",null);


    }

    /**
     * apply() performs each clear in memory immediately and writes it to disk later.
     */
    public static void cleanData(){
        AppController.getAppContext()
                .getSharedPreferences("data",Context.MODE_PRIVATE).edit().clear().apply();

        AppController.getAppContext()
                .getSharedPreferences("login_info",Context.MODE_PRIVATE).edit().clear().apply();
    }

    public static void setBaseLayerUrls(String baseLayerUrls){
        SharedPreferences wxf = AppController.getAppContext().getSharedPreferences("baseLayers",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = wxf.edit();
        editor.putString("baseLayers",baseLayerUrls);
        editor.apply();

    }

    public static String[] getBaseLayerUrls(){
        SharedPreferences wxf = AppController.getAppContext().getSharedPreferences("baseLayers",Context.MODE_PRIVATE);
       final  String s = wxf.getString("baseLayers",null);

       String[] urls = null;

        if(s != null) {
            try{
                // split drops trailing empty entries, so "a;b;" yields two URLs; null comes back
                // only when nothing was stored.
                urls = s.split(";");
            }catch (Exception e){

            }finally {
                return urls;
            }
        }else {
            return null;
        }
    }
}
