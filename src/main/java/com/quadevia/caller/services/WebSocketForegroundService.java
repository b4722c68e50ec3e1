/*
 * Foreground service that keeps a WebSocket open to the room's channel and treats each non-blank
 * text message as an audience number. For each number it stores the number on the application,
 * arms the one-minute dialer reminder and opens VolumeKeyCaptureActivity with a callback that
 * later brings PerformanceActivity forward. The static connected flag is set on open and cleared
 * on closing, failure or destroy. The watchdog reads it to decide whether to restart the service.
 */
package com.quadevia.caller.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.quadevia.caller.CallerApp;
import com.quadevia.caller.PerformanceActivity;
import com.quadevia.caller.VolumeKeyCaptureActivity;
import com.quadevia.caller.models.AppConfig;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import unnamed.ServiceStarter;

/** 接收观众号码的 WebSocket 前台服务 */
public final class WebSocketForegroundService extends Service {

    public static final Companion Companion = new Companion();

    public static final class Companion {
        public void start(Context context) {
            ServiceStarter.startForegroundService(context, new Intent(context, WebSocketForegroundService.class));
        }

        public void stop(Context context) {
            context.stopService(new Intent(context, WebSocketForegroundService.class));
        }
    }

    /**
     * Static and volatile because the OkHttp listener thread writes it and CallerApp reads it
     * without a service instance.
     */
    private static volatile boolean connected;
    private final OkHttpClient client = new OkHttpClient();
    private WebSocket socket;

    public static boolean isConnected() {
        return connected;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground runs on every start because the service is launched with
        // startForegroundService. An existing connection is kept, and START_STICKY lets the system
        // recreate the service after it is killed.
        startForeground(1, CallerApp.notification(this, "performance", "表演进行中")
            .setOngoing(true).build());
        ((CallerApp) getApplication()).scheduleWatchdog();
        if (!connected) connect();
        return START_STICKY;
    }

    private void connect() {
        // Drops any earlier socket before opening a new one, so only one stays in use.
        if (socket != null) socket.cancel();
        String url = AppConfig.INSTANCE.getServerUrl().replaceFirst("^http", "ws") + "/ws/" + AppConfig.INSTANCE.getRoom();
        socket = client.newWebSocket(new Request.Builder().url(url).build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                connected = true;
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                onNumber(text.trim());
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                connected = false;
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                connected = false;
            }
        });
    }

    private void onNumber(String number) {
        if (number.isEmpty()) return;
        CallerApp app = (CallerApp) getApplication();
        app.setPendingAudienceNumber(number);
        app.scheduleDialerReminder();
        // The callback is stored before the capture page starts, so it is already set when that
        // page opens. NEW_TASK is needed to start activities from a service, and REORDER_TO_FRONT
        // brings forward a PerformanceActivity that is already running.
        VolumeKeyCaptureActivity.activeCallback = () -> startActivity(new Intent(this, PerformanceActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        startActivity(new Intent(this, VolumeKeyCaptureActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Cancels the watchdog first so a deliberate stop is not undone by the next check; 1000 is the
     * normal closure code.
     */
    @Override
    public void onDestroy() {
        ((CallerApp) getApplication()).cancelWatchdog();
        if (socket != null) socket.close(1000, null);
        connected = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
