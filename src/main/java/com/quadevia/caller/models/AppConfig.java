/*
 * Stores the server URL and room code in private preferences; init must run before any getter or
 * save, otherwise prefs is null.
 */
package com.quadevia.caller.models;

import android.content.Context;
import android.content.SharedPreferences;

/** 服务器地址与表演码 */
public final class AppConfig {

    public static final AppConfig INSTANCE = new AppConfig();

    private SharedPreferences prefs;

    public void init(Context context) {
        prefs = context.getSharedPreferences("app_config", Context.MODE_PRIVATE);
    }

    public String getServerUrl() {
        return prefs.getString("server_url", "http://localhost:8080");
    }

    public String getRoom() {
        // A room that was never saved reads as an empty string.
        return prefs.getString("room", "");
    }

    public void save(String serverUrl, String room) {
        prefs.edit().putString("server_url", serverUrl).putString("room", room).apply();
    }
}
