/*
 * Builds URL-encoded form bodies for the login, node-config and password-change requests, and maps
 * a JSONObject onto a plain object by reflection. Each request builder fills a fresh HashMap with
 * an op code and its arguments and hands it to MyPost, which adds the app key and joins the pairs
 * into one string. fromJsonToJava is independent of the builders and works on any class that has a
 * no-argument constructor.
 */
package com.example.arcgis.util;

import android.net.Uri;

import com.example.arcgis.bean.ConfigNodeData;
import com.example.arcgis.bean.OnLineUserData;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CommonRequestUtil {
    public List<ConfigNodeData> node_ConfigList = new ArrayList<ConfigNodeData>();
    public List<ConfigNodeData> node_ConfigReturn = new ArrayList<ConfigNodeData>();

    /**
     * 拼接用户登录的请求参数
     */
    public static String User_Login(String user_Name,String user_Pass){
        Map<String,String> params = new HashMap<String,String>();
        params.put("op","login");
        params.put("username",user_Name);
        params.put("userpass",user_Pass);
        return MyPost("http://203.0.113.10:8094/Page_Server/ServerUserExecutive.ashx",params);
    }

    /**
     * 根据userID拼接获取节点配置的请求参数
     */
    public static String Node_ConfigList(OnLineUserData user_Info){
        Map<String,String> params = new HashMap<String,String>();
        params.put("op","getnodeconfig");
        params.put("userid",user_Info.getUserId());
        return MyPost("http://203.0.113.10:8094/Page_Server/ServerNodeExecutive.ashx",params);
    }

    /**
     * 拼接修改密码的请求参数
     */
    public static String User_UpdatePass(String old_Pass,String new_Pass,String userId){
        Map<String,String> params = new HashMap<String,String>();
        params.put("op","updatepass");
        params.put("userid",userId);
        params.put("oldpass",old_Pass);
        params.put("newpass",new_Pass);
        return MyPost("http://203.0.113.10:8094/Page_Server/ServerUserExecutive.ashx",params);
    }

    /**
     * 递归算法根据FID查NodeID
     */

    private void Get_NodeConfigInfo(String f_Id){
        // Matches are gathered into list_Node first, so node_ConfigList is not changed while it is
        // being iterated, which would throw ConcurrentModificationException. Each match is then
        // appended, and its NodeConfigId is used as the parent FID for the next level.
        List<ConfigNodeData> list_Node = new ArrayList<ConfigNodeData>();
        for(ConfigNodeData node:node_ConfigList){
            if(node.NodeFID == f_Id){
                list_Node.add(node);
            }
        }
        for(ConfigNodeData node:list_Node){
            node_ConfigList.add(node);
            Get_NodeConfigInfo(node.NodeConfigId);
        }
    }


    /**
     * 加入appkey后把参数拼接成 key=value&... 形式的字符串并返回，value经URL编码
     */
    public static String MyPost(String url, Map<String, String> params) {
        // This writes appkey into the caller's own map, so the map passed in is changed and keeps
        // the key if it is reused.
        params.put("appkey","YOUR_APP_KEY");
        String paramStr ="";
        // HashMap iteration order is unspecified, so the pair order can differ from insertion
        // order. Only values are encoded and keys go in raw; for example, op=login with username
        // "a b" yields pairs such as op=login&username=a%20b.
        for(Map.Entry<String, String> item:params.entrySet()){
            paramStr +=item.getKey()+"="+ Uri.encode(item.getValue())+"&";
        }
        // The map always holds at least appkey, so paramStr is non-empty and dropping its last
        // character removes only the trailing &.
        return paramStr.substring(0,paramStr.length()-1);

    }

    /**
     * Creates the object through pojo's no-argument constructor and fills each field that pojo
     * declares itself (not inherited fields) whose name appears as a JSON key. Values are read as
     * strings and parsed by field type, so both 12 and "12" fill an int.
     */
    public static Object fromJsonToJava(JSONObject json, Class pojo)throws Exception {

        Field[] fields = pojo.getDeclaredFields();
        Object obj = pojo.newInstance();

        for (Field field : fields) {
            field.setAccessible(true);
            String name = field.getName();

            try{
                // JSONObject.get throws for an absent key, and that exception is how missing keys
                // are skipped.
                json.get(name);
            }catch(Exception e){
                continue;
            }

            // JSON null and empty strings leave the field at its default value instead of failing
            // to parse.
            if (json.isNull(name) || "".equals(json.getString(name))) {
                continue;
            }

            if(field.getType().equals(Long.class) || field.getType().equals(long.class)){
                field.set(obj, Long.parseLong(json.getString(name)));
            }else if(field.getType().equals(String.class)){
                field.set(obj, json.getString(name));
            }else if(field.getType().equals(Double.class) || field.getType().equals(double.class)){
                field.set(obj, Double.parseDouble(json.getString(name)));
            }else if(field.getType().equals(Integer.class) || field.getType().equals(int.class)){
                field.set(obj, Integer.parseInt(json.getString(name)));
            }else if(field.getType().equals(Date.class)){
                field.set(obj, new Date(Date.parse(json.getString(name))));
            }
        }

        return obj;
    }

}
