/*
 * Routes four app-specific broadcast actions to methods on CallerApp. Every branch runs only when
 * the application context is a CallerApp. The retry action undoes a pending performance: it clears
 * the number, cancels the dialer reminder, stops the WebSocket service, removes the notification,
 * then relaunches the app's launcher activity.
 */
package com.quadevia.caller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quadevia.caller.services.WebSocketForegroundService;

/**
 * 接收表演提醒通知的广播
 *
 * - ACTION_RETRY_PERFORMANCE：清除待拨号码并重新打开 App 主界面
 * - ACTION_DISMISS_REMINDER：关闭提醒通知
 * - ACTION_DIALER_TIMEOUT：处理拨号超时
 * - ACTION_WATCHDOG_CHECK：看门狗检查
 */
public final class PerformanceReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stays null when the application context is not a CallerApp; every case then does
        // nothing.
        CallerApp app = null;
        Context appContext = context.getApplicationContext();
        if (appContext instanceof CallerApp) {
            app = (CallerApp) appContext;
        }

        String action = intent.getAction();
        // A null action is ignored, and unknown actions match no case.
        if (action == null) return;

        switch (action) {
            case "com.quadevia.caller.ACTION_DIALER_TIMEOUT":
                // ACTION_DIALER_TIMEOUT：拨号超时
                if (app != null) {
                    app.handleDialerTimeout();
                }
                break;
            case "com.quadevia.caller.ACTION_DISMISS_REMINDER":
                // ACTION_DISMISS_REMINDER：关闭提醒
                if (app != null) {
                    app.cancelReminderNotification();
                }
                break;
            case "com.quadevia.caller.ACTION_WATCHDOG_CHECK":
                // ACTION_WATCHDOG_CHECK：看门狗检查
                if (app != null) {
                    app.handleWatchdogCheck();
                }
                break;
            case "com.quadevia.caller.ACTION_RETRY_PERFORMANCE":
                // ACTION_RETRY_PERFORMANCE：重新表演 → 回到主界面
                if (app != null) {
                    // 清除待拨号码
                    app.setPendingAudienceNumber(null);
                    // 取消拨号提醒
                    app.cancelDialerReminder();
                    // 停止 WebSocket 前台服务
                    WebSocketForegroundService.Companion.stop(context);
                    // 取消通知
                    app.cancelReminderNotification();
                    // 进入主界面
                    Intent launchIntent = context.getPackageManager()
                        .getLaunchIntentForPackage(context.getPackageName());
                    // The package manager returns null when the package has no launcher entry;
                    // flags are added only to a real intent.
                    if (launchIntent != null) {
                        // NEW_TASK is required to start an activity from a receiver context;
                        // CLEAR_TOP removes activities above an existing instance.
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    context.startActivity(launchIntent);
                }
                break;
        }
    }
}
