/*
 * Full-screen waiting page that keeps the screen on until CallerApp holds a pending audience
 * number. Each onResume takes that number once and clears it. Without overlay permission it shows
 * a warning and opens the permission settings. With permission it stops the WebSocket foreground
 * service, opens the system dialer, starts OverlayEffectService with the number and closes itself.
 */
package com.quadevia.caller;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quadevia.caller.services.OverlayEffectService;
import com.quadevia.caller.services.WebSocketForegroundService;

import unnamed.ServiceStarter;

/**
 * 全屏表演等待页面
 */
public final class PerformanceActivity extends AppCompatActivity {

    public TextView waitingText;
    public FrameLayout container;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake for as long as the page waits.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );

        setContentView(R.layout.activity_performance);

        // The container comes from the layout; the waiting text is created in code and added to
        // it.
        container = findViewById(R.id.performance_container);

        // 代码构建 UI
        waitingText = new TextView(this);
        waitingText.setText("等待接收观众号码...");
        waitingText.setTextColor(0xFF666666);
        waitingText.setTextSize(16f);
        waitingText.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        );
        p.gravity = Gravity.CENTER;
        waitingText.setLayoutParams(p);
        container.addView(waitingText);
    }

    @Override
    public void onResume() {
        super.onResume();

        CallerApp app = null;
        Application application = getApplication();
        if (application instanceof CallerApp) {
            app = (CallerApp) application;
        }
        // If the application is not a CallerApp, onResume does nothing.
        if (app == null) return;

        // 检查是否有待处理的观众号码
        String pendingNumber = app.getPendingAudienceNumber();
        // With no number pending the page stays as it is; the check runs again each time the
        // activity returns to the foreground.
        if (pendingNumber == null) return;

        // 消费待拨号码
        app.setPendingAudienceNumber(null);

        // 权限检查：没有悬浮窗权限则无法继续
        if (!Settings.canDrawOverlays(this)) {
            // The number was already cleared, so coming back from settings finds nothing pending;
            // the message therefore asks the user to retry.
            waitingText.setText("需要悬浮窗权限\n请在设置中允许后重试");
            waitingText.setTextColor(0xFFFF5722);
            // 引导用户去设置
            Intent intent = new Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName())
            );
            startActivity(intent);
            return;
        }

        // 停止 WebSocket 前台服务
        WebSocketForegroundService.Companion.stop(this);

        // 拉起系统拨号器
        Intent dialIntent = new Intent(Intent.ACTION_DIAL);
        // NEW_TASK opens the dialer in its own task, separate from this page.
        dialIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(dialIntent);

        // 启动悬浮窗效果服务
        Intent overlayIntent = new Intent(this, OverlayEffectService.class);
        // The action and the "phone_number" extra carry the consumed number to the overlay
        // service.
        overlayIntent.setAction("start_effect");
        overlayIntent.putExtra("phone_number", pendingNumber);
        // From API 26 the service is started through ServiceStarter.startForegroundService; older
        // versions use a plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ServiceStarter.startForegroundService(this, overlayIntent);
        } else {
            startService(overlayIntent);
        }

        // 关闭等待页面
        finish();
    }
}
