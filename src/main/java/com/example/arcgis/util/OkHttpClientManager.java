/*
 * Runs blocking HTTP calls through one shared OkHttpClient and returns the body as a string. Both
 * public methods build a Request and pass it to execute, so callers must stay off the Android main
 * thread.
 */
package com.example.arcgis.util;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 基于 OkHttp 的同步请求
 */
public class OkHttpClientManager {
    private static final OkHttpClient mClient = new OkHttpClient();

    /**
     * 表单 POST，返回响应内容
     */
    public static String postAsString(String url, Param... params) throws IOException {
        FormBody.Builder builder = new FormBody.Builder();
        for (Param param : params) {
            // FormBody URL-encodes each key and value, so characters such as & and = inside a
            // value reach the server intact.
            builder.add(param.key, param.value);
        }
        return execute(new Request.Builder().url(url).post(builder.build()).build());
    }

    /**
     * GET，返回响应内容
     */
    public static String getAsString(String url) throws IOException {
        return execute(new Request.Builder().url(url).build());
    }

    private static String execute(Request request) throws IOException {
        try (Response response = mClient.newCall(request).execute()) {
            // Any status outside 200 to 299 becomes an IOException carrying the code, for example
            // "HTTP 404".
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            // try-with-resources closes the response after the whole body has been read.
            return response.body().string();
        }
    }

    public static class Param {
        String key;
        String value;

        public Param(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }
}
