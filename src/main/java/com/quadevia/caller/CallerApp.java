/*
 * Keeps the audience number waiting to be dialed and runs two alarms that broadcast to
 * PerformanceReminderReceiver. One is a one-minute dialer reminder that posts a notification with
 * retry and dismiss actions. The other is a thirty-second watchdog that restarts the socket
 * service if it is disconnected and then re-arms itself. Alarms are keyed by action string alone,
 * so scheduling again replaces a pending alarm.
 */
package com.quadevia.caller;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.quadevia.caller.models.AppConfig;
import com.quadevia.caller.services.WebSocketForegroundService;

/** 待拨号码、拨号提醒与看门狗 */
public final class CallerApp extends Application {

    /**
     * Kept apart from the ids 1 and 2 used by the two foreground services, so the reminder never
     * replaces their notifications.
     */
    private static final int REMINDER_ID = 3;

    /**
     * Volatile because the socket listener thread writes it; null means no number is waiting.
     */
    private volatile String pendingAudienceNumber;

    @Override
    public void onCreate() {
        super.onCreate();
        // The watchdog or a restart may start the socket service first.
        AppConfig.INSTANCE.init(this);
    }

    public String getPendingAudienceNumber() {
        return pendingAudienceNumber;
    }

    public void setPendingAudienceNumber(String number) {
        pendingAudienceNumber = number;
    }

    public static NotificationCompat.Builder notification(Context context, String channel, String title) {
        context.getSystemService(NotificationManager.class).createNotificationChannel(
            new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_HIGH));
        return new NotificationCompat.Builder(context, channel)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title);
    }

    /**
     * Every action shares request code 0, but the PendingIntents still differ by action, and the
     * same action always yields an equal one, which is how cancelAlarm finds the alarm it cancels.
     */
    private PendingIntent broadcast(String action) {
        Intent intent = new Intent(this, PerformanceReminderReceiver.class).setAction("com.quadevia.caller.ACTION_" + action);
        return PendingIntent.getBroadcast(this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void setAlarm(String action, long delay) {
        getSystemService(AlarmManager.class).set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + delay, broadcast(action));
    }

    private void cancelAlarm(String action) {
        getSystemService(AlarmManager.class).cancel(broadcast(action));
    }

    public void scheduleDialerReminder() {
        setAlarm("DIALER_TIMEOUT", 60_000);
    }

    public void cancelDialerReminder() {
        cancelAlarm("DIALER_TIMEOUT");
    }

    public void scheduleWatchdog() {
        setAlarm("WATCHDOG_CHECK", 30_000);
    }

    public void cancelWatchdog() {
        cancelAlarm("WATCHDOG_CHECK");
    }

    /**
     * With no number waiting, nothing is posted.
     */
    public void handleDialerTimeout() {
        String number = pendingAudienceNumber;
        if (number == null) return;
        getSystemService(NotificationManager.class).notify(REMINDER_ID,
            notification(this, "reminder", "观众号码尚未拨出")
                .setContentText(number)
                .setAutoCancel(true)
                .addAction(0, "重新表演", broadcast("RETRY_PERFORMANCE"))
                .addAction(0, "关闭", broadcast("DISMISS_REMINDER"))
                .build());
    }

    public void cancelReminderNotification() {
        getSystemService(NotificationManager.class).cancel(REMINDER_ID);
    }

    /**
     * Re-arming at the end keeps the check repeating every thirty seconds until cancelWatchdog
     * runs.
     */
    public void handleWatchdogCheck() {
        if (!WebSocketForegroundService.isConnected()) {
            WebSocketForegroundService.Companion.start(this);
        }
        scheduleWatchdog();
    }
}
