/*
 * Binds an activation code to this device. activate posts the code and the device's ANDROID_ID to
 * the server's /activate endpoint and, on success, stores the code, device id and expiry.
 * isActivatedSecure later checks those stored values against the current device and clock. init
 * must run before either call.
 */
package com.quadevia.caller.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.quadevia.caller.models.AppConfig;

import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** 激活：授权服务器与本设备绑定 */
public final class ActivationManager {

    public static final ActivationManager INSTANCE = new ActivationManager();

    private final OkHttpClient client = new OkHttpClient();
    private SharedPreferences prefs;

    public void init(Context context) {
        prefs = context.getSharedPreferences("activation", Context.MODE_PRIVATE);
    }

    private static String deviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public boolean isActivatedSecure(Context context) {
        String device = prefs.getString("device_id", null);
        long expiresAt = prefs.getLong("expires_at", 0);
        // All three must hold: a stored code, a stored device id equal to the current ANDROID_ID,
        // and an expiry that is either 0, meaning none, or later than now.
        return prefs.getString("code", null) != null && device != null
            && device.equals(deviceId(context))
            && (expiresAt == 0 || expiresAt > System.currentTimeMillis());
    }

    /** 后台线程调用：成功时保存激活并返回 null，否则返回提示 */
    public String activate(Context context, String code) {
        try {
            JSONObject body = new JSONObject().put("code", code).put("deviceId", deviceId(context));
            Request request = new Request.Builder()
                .url(AppConfig.INSTANCE.getServerUrl() + "/activate")
                .post(RequestBody.create(body.toString(), MediaType.get("application/json")))
                .build();
            try (Response response = client.newCall(request).execute()) {
                JSONObject answer = new JSONObject(response.body().string());
                // A refusal returns the server's message, or a fixed text when it sends none, and
                // stores nothing.
                if (!answer.optBoolean("success")) {
                    return answer.optString("message", "激活失败");
                }
                prefs.edit()
                    .putString("code", code)
                    .putString("device_id", deviceId(context))
                    .putLong("expires_at", answer.optLong("expiresAt", 0))
                    .apply();
                return null;
            }
        } catch (Exception e) {
            // Network errors, a non-JSON body and a null body all end here with the same message.
            return "无法连接服务器";
        }
    }
}
