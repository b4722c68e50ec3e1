/*
 * Foreground service that shows a phone number in a full-width text window pinned to the top of
 * the screen, above other apps. Only an intent with action start_effect shows it. Tapping the
 * window stops the service, and onDestroy then removes the window.
 */
package com.quadevia.caller.services;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import com.quadevia.caller.CallerApp;

/** 拨号器上方的号码悬浮窗，点击移除 */
public final class OverlayEffectService extends Service {

    private TextView overlay;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "start_effect".equals(intent.getAction())) {
            startForeground(2, CallerApp.notification(this, "performance", "表演进行中").build());
            showOverlay(intent.getStringExtra("phone_number"));
        }
        // Not sticky, so a killed service is not restarted.
        return START_NOT_STICKY;
    }

    private void showOverlay(String number) {
        // Drops any earlier window first, so a second start_effect replaces the number rather than
        // stacking windows.
        removeOverlay();
        overlay = new TextView(this);
        overlay.setText(number);
        overlay.setTextColor(0xFF000000);
        overlay.setBackgroundColor(0xFFFFFFFF);
        overlay.setTextSize(32f);
        overlay.setGravity(Gravity.CENTER);
        overlay.setOnClickListener(v -> stopSelf());
        // Not focusable, so key input and the keyboard stay with the app underneath while the
        // window still receives taps.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP;
        getSystemService(WindowManager.class).addView(overlay, params);
    }

    private void removeOverlay() {
        if (overlay != null) {
            getSystemService(WindowManager.class).removeView(overlay);
            overlay = null;
        }
    }

    @Override
    public void onDestroy() {
        removeOverlay();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
