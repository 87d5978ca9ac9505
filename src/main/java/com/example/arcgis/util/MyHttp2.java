/*
 * Sends a map of string fields as a form POST by turning each entry into a Param and delegating to
 * OkHttpClientManager.postAsString. Its exceptions, including the one for non-2xx replies, pass
 * through to the caller.
 */
package com.example.arcgis.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 表单 POST 请求
 */
public class MyHttp2 {

    public String doPost(String url, Map<String, String> params) throws Exception {
        List<OkHttpClientManager.Param> form = new ArrayList<>();
        for (Map.Entry<String, String> item : params.entrySet()) {
            form.add(new OkHttpClientManager.Param(item.getKey(), item.getValue()));
        }
        return OkHttpClientManager.postAsString(url, form.toArray(new OkHttpClientManager.Param[0]));
    }
}
