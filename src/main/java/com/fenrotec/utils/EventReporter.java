/*
 * Sends analytics events as JSON POSTs to a fixed endpoint through one shared OkHttp client. Both
 * public report methods read init and user data from DataManager and drop some events by name or
 * by a server-side enable flag. They then build a body holding platform, device ID, channel,
 * session, uid, product, event name and parameters, and enqueue it asynchronously. A device ID
 * override kept in a static field, set directly or through reportEventWithCpID, replaces the
 * looked-up device ID for every later event. The session ID is fixed once per class load, so all
 * events from one process share it.
 */
package com.fenrotec.utils;

import android.content.Context;
import android.util.Log;

import com.fenrotec.constant.Constant;
import com.fenrotec.entity.InitData;
import com.fenrotec.entity.QGUserInfo;
import com.fenrotec.manager.DataManager;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class EventReporter {

    private static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");

    private static final String URL = "https://event.eventapi.example/put";

    /**
     * Volatile so that the double-checked creation in getHttpClient publishes a fully built client
     * to other threads.
     */
    private static volatile OkHttpClient httpClient;

    /**
     * Computed once when the class is initialised, from the current time in milliseconds, so it
     * stays the same for every event sent until the process restarts.
     */
    private static final String sessionId = QGSdkUtils.getMD5Str("" + System.currentTimeMillis());

    /**
     * Lazily builds one client shared by all reports. The second null check inside the lock stops
     * two threads that both saw null from each building a client. Connect, read and write each
     * time out after 15 seconds.
     */
    private static OkHttpClient getHttpClient() {
        if (httpClient == null) {
            synchronized (EventReporter.class) {
                if (httpClient == null) {
                    httpClient = new OkHttpClient.Builder()
                            .connectTimeout(15, TimeUnit.SECONDS)
                            .readTimeout(15, TimeUnit.SECONDS)
                            .writeTimeout(15, TimeUnit.SECONDS)
                            .build();
                }
            }
        }
        return httpClient;
    }

    /**
     * Empty means no override, and the report methods then ask QGSdkUtils.getDeviceID for the
     * device ID. Any non-empty value is sent instead for all later events from either method.
     */
    private static String extra_deviceid = "";

    public static void setExtraDvid(String deviceid) {
        extra_deviceid = deviceid;
    }

    /**
     * Returns at once, because the network call runs on OkHttp's threads. Its outcome only reaches
     * debug logs, so callers get no signal of success or failure.
     */
    public static void reportEvent(final Context context, final String eventName, JSONObject eventParams) {
        InitData initData = (InitData) DataManager.getInstance().getData("initData");
        // Before init data is available, some events are skipped
        if (initData == null) {
            if (eventName.equals("初始化SDK")) {
                // With the current URL, which contains "eventapi", this condition is false, so
                // "初始化SDK" is still sent before init data exists. Only "应用进入前台" is dropped here,
                // and any other name goes on.
                if (!URL.contains("eventapi") && !URL.contains("eventsdk")) {
                    if (QGSdkUtils.isDebug(context)) {
                        Log.e("quickgame.r", "not report init  ");
                    }
                    return;
                }
            } else if (eventName.equals("应用进入前台")) {
                if (QGSdkUtils.isDebug(context)) {
                    Log.e("quickgame.r", "not report onResume  ");
                }
                return;
            }
        }
        // An enable flag of 0 turns reporting off, and any other value lets events through.
        // Without init data the flag can't be read, so events that passed the name check are sent.
        if (initData != null && initData.getProductconfig().getHideMyFunc().getEnableEvt() == 0) {
            if (QGSdkUtils.isDebug(context)) {
                Log.e("quickgame.r", "reportEvent closed ");
            }
            return;
        }
        String uid = "";
        // uid stays an empty string when no user info is stored, so the field is always present in
        // the body.
        if (DataManager.getInstance().getData("userInfo") != null) {
            uid = ((QGUserInfo) DataManager.getInstance().getData("userInfo")).getUserdata().getUid();
        }
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("platform", "qg_android");
            if (extra_deviceid.isEmpty()) {
                jsonBody.put("deviceId", QGSdkUtils.getDeviceID(context));
            } else {
                jsonBody.put("deviceId", extra_deviceid);
            }
            jsonBody.put("channelCode", Constant.CHANNEL_ID);
            jsonBody.put("sessionId", sessionId);
            jsonBody.put("uid", uid);
            jsonBody.put("productCode", Constant.PRODUCT_ID);
            jsonBody.put("eventName", eventName);
            // A null parameter object becomes an empty string, so eventParams is always a key in
            // the body, holding either a string or a nested object.
            jsonBody.put("eventParams", eventParams == null ? "" : eventParams);
            if (QGSdkUtils.isDebug(context)) {
                Log.e("quickgame.r", "code: " + Constant.PRODUCT_ID + "   eventName:" + eventName + "   params" + (eventParams != null ? eventParams.toString() : ""));
            }
        } catch (Exception ex) {
            if (QGSdkUtils.isDebug(context)) {
                ex.printStackTrace();
                Log.e("quickgame.r", "reportEvent ex ");
            }
            return;
        }
        RequestBody body = RequestBody.create(jsonBody.toString(), JSON);
        Request request = new Request.Builder()
                .url(URL)
                .post(body)
                .header("Content-Type", "application/json")
                .build();
        getHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (QGSdkUtils.isDebug(context)) {
                    e.printStackTrace();
                    Log.e("quickgame.r", "reportEvent onFailure:");
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Try-with-resources closes the body on every path, which frees the connection. On
                // success the body is read in full and discarded, so the response content is never
                // used.
                try (ResponseBody responseBody = response.body()) {
                    if (QGSdkUtils.isDebug(context)) {
                        Log.e("quickgame.r", eventName + "onResponse code:" + response.code());
                    }
                    if (response.isSuccessful() && responseBody != null) {
                        responseBody.string();
                    }
                }
            }
        });
    }

    /**
     * 上报事件
     *
     * @param context
     * @param eventName   事件名称
     * @param eventParams 事件参数
     * @param cpDeviceID  设备id
     */
    public static void reportEventWithCpID(final Context context, final String eventName, JSONObject eventParams, String cpDeviceID) {
        // Runs the same filtering, body building and sending as reportEvent. The only difference
        // is that a non-empty cpDeviceID is stored as the static override before the body is
        // built.
        InitData initData = (InitData) DataManager.getInstance().getData("initData");
        // Before init data is available, some events are skipped
        if (initData == null) {
            if (eventName.equals("初始化SDK")) {
                if (!URL.contains("eventapi") && !URL.contains("eventsdk")) {
                    if (QGSdkUtils.isDebug(context)) {
                        Log.e("quickgame.r", "not report init  ");
                    }
                    return;
                }
            } else if (eventName.equals("应用进入前台")) {
                if (QGSdkUtils.isDebug(context)) {
                    Log.e("quickgame.r", "not report onResume  ");
                }
                return;
            }
        }
        if (initData != null && initData.getProductconfig().getHideMyFunc().getEnableEvt() == 0) {
            if (QGSdkUtils.isDebug(context)) {
                Log.e("quickgame.r", "reportEvent closed ");
            }
            return;
        }
        String uid = "";
        if (DataManager.getInstance().getData("userInfo") != null) {
            uid = ((QGUserInfo) DataManager.getInstance().getData("userInfo")).getUserdata().getUid();
        }
        // The stored ID persists, so later reportEvent calls also send it. A null or empty
        // cpDeviceID leaves any earlier override in place.
        if (cpDeviceID != null && !cpDeviceID.isEmpty()) setExtraDvid(cpDeviceID);
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("platform", "qg_android");
            if (extra_deviceid.isEmpty()) {
                jsonBody.put("deviceId", QGSdkUtils.getDeviceID(context));
            } else {
                jsonBody.put("deviceId", extra_deviceid);
            }
            jsonBody.put("channelCode", Constant.CHANNEL_ID);
            jsonBody.put("sessionId", sessionId);
            jsonBody.put("uid", uid);
            jsonBody.put("productCode", Constant.PRODUCT_ID);
            jsonBody.put("eventName", eventName);
            jsonBody.put("eventParams", eventParams == null ? "" : eventParams);
            if (QGSdkUtils.isDebug(context)) {
                Log.e("quickgame.r", "code: " + Constant.PRODUCT_ID + "   eventName:" + eventName + "   params" + (eventParams != null ? eventParams.toString() : ""));
            }
        } catch (Exception ex) {
            if (QGSdkUtils.isDebug(context)) {
                ex.printStackTrace();
                Log.e("quickgame.r", "reportEvent ex ");
            }
            return;
        }
        RequestBody body = RequestBody.create(jsonBody.toString(), JSON);
        Request request = new Request.Builder()
                .url(URL)
                .post(body)
                .header("Content-Type", "application/json")
                .build();
        getHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (QGSdkUtils.isDebug(context)) {
                    e.printStackTrace();
                    Log.e("quickgame.r", "reportEvent onFailure:");
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (ResponseBody responseBody = response.body()) {
                    if (QGSdkUtils.isDebug(context)) {
                        Log.e("quickgame.r", eventName + "onResponse code:" + response.code());
                    }
                    if (response.isSuccessful() && responseBody != null) {
                        responseBody.string();
                    }
                }
            }
        });
    }

}
