/*
 * Fetches /version from the configured server and returns its JSON as a VersionInfo only when its
 * versionCode is strictly greater than the installed versionCode. For example, server 2 over
 * installed 1 yields info, while equal codes yield null.
 */
package com.quadevia.caller.services;

import android.content.Context;

import com.quadevia.caller.models.AppConfig;

import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** 版本检查 */
public final class VersionChecker {

    public static final VersionChecker INSTANCE = new VersionChecker();

    private final OkHttpClient client = new OkHttpClient();

    /**
     * Getters use opt lookups, so a missing key reads as an empty string or false instead of
     * throwing.
     */
    public static final class VersionInfo {
        private final JSONObject json;

        VersionInfo(JSONObject json) {
            this.json = json;
        }

        public String getVersionName() {
            return json.optString("versionName");
        }

        public String getNotes() {
            return json.optString("notes");
        }

        public boolean getForce() {
            return json.optBoolean("force");
        }

        public String getDownloadUrl() {
            return json.optString("downloadUrl");
        }
    }

    /** 后台线程调用：无新版本或无应答时为 null */
    public VersionInfo checkForUpdate(Context context) {
        try (Response response = client.newCall(new Request.Builder()
                .url(AppConfig.INSTANCE.getServerUrl() + "/version").build()).execute()) {
            JSONObject json = new JSONObject(response.body().string());
            long installed = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0).versionCode;
            return json.getLong("versionCode") > installed ? new VersionInfo(json) : null;
        } catch (Exception e) {
            // A missing versionCode, a non-JSON body such as a 404 page, or a network error all
            // return null.
            return null;
        }
    }
}
