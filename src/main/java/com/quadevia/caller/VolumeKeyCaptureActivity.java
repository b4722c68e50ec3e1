/*
 * Black full-screen activity that can appear over the lock screen and turns the screen on. It
 * waits for two volume-key presses less than two seconds apart. A trigger vibrates briefly, posts
 * a BuzzingTask to the main-thread handler, and blocks further presses for three seconds. Volume
 * key-down and key-up events are both consumed, so the system volume does not change while it is
 * showing. activeCallback is static and volatile, so writes from any thread are visible to
 * readers.
 */
package com.quadevia.caller;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import unnamed.BuzzingTask;
import unnamed.CompatHelper;
import unnamed.VolumeCallback;

/**
 * 音量键捕获 Activity
 *
 * 按音量键 2 次触发效果。
 *
 * 设计：
 * - 黑色全屏，可在锁屏上显示
 * - 捕获时在主线程通过 Handler 执行触发回调
 */
public final class VolumeKeyCaptureActivity extends Activity {

    // 静态回调引用
    public static volatile VolumeCallback activeCallback;

    /**
     * Wall-clock time in ms of the last counted press; ignored and repeated presses do not update
     * it.
     */
    public long lastPressTime = 0;
    /**
     * Presses in the current two-second window; reset to 0 on each trigger.
     */
    public int pressCount = 0;
    /**
     * Main-looper handler; everything queued on it is dropped in onDestroy.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Start of the three-second lockout after a trigger.
     */
    public long lastTriggerTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 黑色背景
        getWindow().setBackgroundDrawableResource(android.R.color.black);

        // 锁屏下全屏显示
        getWindow().addFlags(
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );

        // 沉浸模式
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );

        // 提示文字
        TextView hint = new TextView(this);
        hint.setText("收到号码，按音量键×2触发");
        hint.setTextColor(0xFF333333);
        hint.setTextSize(12f);
        hint.setGravity(Gravity.CENTER);
        // The hint text is the whole content view.
        setContentView(hint);
    }

    @Override
    public void onResume() {
        super.onResume();
        // 再次沉浸
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
    }

    @Override
    public void onDestroy() {
        // Removes a BuzzingTask that has not run yet, so it cannot run after the activity is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key other than volume up or down gets the default handling.
        if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
            return super.onKeyDown(keyCode, event);
        }
        // 长按重复不计数
        if (event.getRepeatCount() > 0) return true;

        long now = System.currentTimeMillis();

        // 3秒防抖
        if (now - lastTriggerTime < 3000) {
            // Presses during the lockout are consumed but not counted, and they do not move
            // lastPressTime.
            return true;
        }

        // 距上次按键超过 2 秒则重新计数
        if (now - lastPressTime > 2000) {
            // Example: a press at t=0 gives count 1. A press at t=1500 (1500 ≤ 2000) gives count 2
            // and triggers, with lastTriggerTime=1500. A press at t=4000 falls in the lockout
            // (2500 < 3000). A press at t=4600 starts again at count 1.
            pressCount = 1;
        } else {
            pressCount++;
        }
        lastPressTime = now;

        if (pressCount >= 2) {
            lastTriggerTime = now;
            // Reset so the next trigger needs two new presses.
            pressCount = 0;
            // 触发震动
            Vibrator vibrator;
            // API 31 and above gets the default vibrator from VibratorManager; older versions use
            // the vibrator service. Either is null if the service is unavailable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Object vm = getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                vibrator = (vm instanceof VibratorManager) ? ((VibratorManager) vm).getDefaultVibrator() : null;
            } else {
                Object v = getSystemService(Context.VIBRATOR_SERVICE);
                vibrator = (v instanceof Vibrator) ? (Vibrator) v : null;
            }
            if (vibrator != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // API 26 and above uses the VibrationEffect from CompatHelper; older versions
                    // vibrate for 100 ms.
                    vibrator.vibrate(CompatHelper.createVibrationEffect());
                } else {
                    vibrator.vibrate(100);
                }
            }
            // 在主线程执行触发回调
            handler.post(new BuzzingTask(this, (byte) 19));
        }

        // Volume presses are consumed even during repeats and the lockout.
        return true; // 消费事件
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // Volume key-ups are consumed too, matching onKeyDown.
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
