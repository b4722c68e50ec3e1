/*
 * Robolectric tests that drive the app end to end. They cover startup checks, update dialogs,
 * activation, saved settings, NFC writing, the WebSocket number flow, volume capture, dialer and
 * overlay, and the reminder and watchdog broadcasts. A MockWebServer plays the backend: serve
 * points the saved server URL and room at it and queues answers it returns strictly in request
 * order, so each test queues one answer per request the app makes. install sets the package
 * signature and ANDROID_ID that the security and activation checks read.
 */
package com.quadevia.caller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.quadevia.caller.services.OverlayEffectService;
import com.quadevia.caller.services.WebSocketForegroundService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import unnamed.ActivationFragment;
import unnamed.SetupFragment;

@RunWith(RobolectricTestRunner.class)
public class CallerTest {
    static final String NUMBER = "13800138000";
    final CallerApp app = (CallerApp) RuntimeEnvironment.getApplication();
    final MockWebServer server = new MockWebServer();

    /** The server answers in the order given. */
    void serve(MockResponse... responses) {
        for (MockResponse response : responses) server.enqueue(response);
        // The trailing slash is stripped because the app appends paths such as /version itself,
        // which avoids a double slash.
        app.getSharedPreferences("app_config", 0).edit()
            .putString("server_url", server.url("/").toString().replaceAll("/$", "")).putString("room", "r1").commit();
    }

    /** Signs the package as an install does. */
    void install(boolean activated) throws Exception {
        // The certificate bytes come from the release.der test resource; the startup check
        // compares their SHA-256 with the value the app expects.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
            new Signature[]{new Signature(getClass().getResourceAsStream("/release.der").readAllBytes())};
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        if (activated) {
            // No expires_at is written, so this activation never expires.
            app.getSharedPreferences("activation", 0).edit().putString("code", "c").putString("device_id", "device-1").commit();
        }
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 100 times, 50 ms apart, about five seconds in all. Each round idles the main
     * looper so work posted from background threads runs. Fails if the condition never holds.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    MainActivity activity;

    Fragment page() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    Fragment start() {
        activity = Robolectric.setupActivity(MainActivity.class);
        return page();
    }

    /**
     * Clicks the first view, in layout order, whose text contains the given string.
     */
    static void click(Fragment page, String text) {
        ArrayList<View> found = new ArrayList<>();
        page.getView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    static void assertStarted(Class<?> component, Intent intent) {
        assertEquals(component.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void startChecksTheSignatureAndTheStoredActivation() throws Exception {
        serve(new MockResponse().setResponseCode(404), new MockResponse().setResponseCode(404));
        start();
        // Without install no signature matches, so startup closes the activity within 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(activity.isFinishing());

        install(false);
        assertTrue(start() instanceof ActivationFragment);
        // Both queued 404 answers must be requested. The sleep lets the background request finish
        // before checking that a 404 opens no dialog.
        server.takeRequest();
        server.takeRequest();
        Thread.sleep(300);
        idle();
        assertNull(ShadowDialog.getLatestDialog());

        install(true);
        assertTrue(start() instanceof SetupFragment);
        // A different ANDROID_ID no longer matches the stored device id, so activation is shown
        // again.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "other-device");
        assertTrue(start() instanceof ActivationFragment);
    }

    /**
     * versionCode 2 has to exceed the installed code. A forced update hides the negative button
     * and cannot be dismissed. Either way the positive button opens downloadUrl, and only a forced
     * update also finishes the activity.
     */
    void update(boolean force) throws Exception {
        serve(new MockResponse().setBody("{\"versionCode\":2,\"notes\":\"修复问题\",\"force\":" + force
            + ",\"downloadUrl\":\"http://d/a.apk\"}"));
        install(false);
        start();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("修复问题"));
        assertEquals(force ? View.GONE : View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertEquals(!force, shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("http://d/a.apk", shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals(force, activity.isFinishing());
    }

    @Test
    public void newerVersionOffersTheDownload() throws Exception {
        update(false);
    }

    @Test
    public void forcedUpdateHasNoWayOutButUpdating() throws Exception {
        update(true);
    }

    @Test
    public void activationShowsTheRefusalAndStoresNothing() throws Exception {
        // The 404 answers the startup request taken below; the JSON answers the activation.
        serve(new MockResponse().setResponseCode(404), new MockResponse().setBody("{\"success\":false,\"message\":\"激活码无效\"}"));
        install(false);
        ActivationFragment page = (ActivationFragment) start();
        server.takeRequest();
        click(page, "激活");
        assertEquals("请输入激活码", page.statusText.getText().toString());
        // An empty code sends nothing, so only the startup request was counted.
        assertEquals(1, server.getRequestCount());
        page.codeInput.setText("ABCD-1234");
        click(page, "激活");
        waitFor(() -> page.statusText.getText().toString().equals("激活码无效"));
        // Nothing was stored after the refusal, so a restart still shows activation.
        assertTrue(start() instanceof ActivationFragment);
        // Calling the listener directly swaps in the setup page.
        activity.onActivationSuccess();
        idle();
        assertTrue(page() instanceof SetupFragment);
    }

    @Test
    public void settingsSurviveARestartAndTheNfcButtonWritesTheTag() throws Exception {
        // No answers queued; this only points the config at the server, and Save replaces it
        // anyway.
        serve();
        install(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        SetupFragment page = (SetupFragment) start();
        page.serverInput.setText("http://stage:9000");
        page.roomInput.setText("room7");
        click(page, "保存");
        click(page, "写入NFC");
        Tag tag = Tag.createMockTag(new byte[]{1}, new int[]{6}, new Bundle[]{new Bundle()}, 0);
        // A mock tag delivered through onNewIntent reaches the callback registered by Write NFC.
        activity.onNewIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        // Robolectric has no NFC service: connecting fails.
        waitFor(() -> page.statusText.getText().toString().equals("NFC 写入失败"));

        // A fresh activity reads the saved values back from preferences.
        SetupFragment reloaded = (SetupFragment) start();
        assertEquals("http://stage:9000", reloaded.serverInput.getText().toString());
        assertEquals("room7", reloaded.roomInput.getText().toString());
    }

    @Test
    public void startButtonConnectsAndANumberOpensTheVolumePage() throws Exception {
        boolean[] closed = {false};
        // The server side sends the number wrapped in spaces to check trimming. It answers the
        // client's close so destroy completes the handshake, and closed records that.
        serve(new MockResponse().setResponseCode(404), new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                ws.send(" " + NUMBER + " ");
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                ws.close(1000, null);
                closed[0] = true;
            }
        }));
        install(true);
        click(start(), "开始表演");
        server.takeRequest();
        // Clicking Start only records the service intent and the PerformanceActivity start, so the
        // service is then built and started by hand with that intent.
        Intent service = shadowOf(app).getNextStartedService();
        assertStarted(PerformanceActivity.class, shadowOf(app).getNextStartedActivity());
        var socket = Robolectric.buildService(WebSocketForegroundService.class, service).create().startCommand(0, 1);
        // The number arrives on the OkHttp thread; once an activity start is queued, onNumber has
        // run.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(NUMBER, app.getPendingAudienceNumber());
        // The second request is the WebSocket upgrade: /ws/ plus the room r1 set by serve.
        assertEquals("/ws/r1", server.takeRequest().getPath());
        assertStarted(VolumeKeyCaptureActivity.class, shadowOf(app).getNextStartedActivity());
        // Running the stored callback brings PerformanceActivity forward.
        VolumeKeyCaptureActivity.activeCallback.invoke();
        assertStarted(PerformanceActivity.class, shadowOf(app).getNextStartedActivity());
        // Destroying closes the socket with code 1000, which the server listener sees.
        socket.destroy();
        waitFor(() -> closed[0]);
    }

    @Test
    public void twoVolumePressesRunTheCallback() {
        int[] runs = {0};
        VolumeKeyCaptureActivity.activeCallback = () -> runs[0]++;
        VolumeKeyCaptureActivity page = Robolectric.setupActivity(VolumeKeyCaptureActivity.class);
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        // One press does nothing; the second runs the callback exactly once and finishes the page.
        page.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, down);
        idle();
        assertEquals(0, runs[0]);
        page.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, down);
        idle();
        assertEquals(1, runs[0]);
        assertTrue(page.isFinishing());
    }

    @Test
    public void pendingNumberOpensTheDialerAndTheOverlay() {
        app.setPendingAudienceNumber(NUMBER);
        // Without overlay permission the page waits and opens the overlay-permission settings.
        PerformanceActivity waiting = Robolectric.setupActivity(PerformanceActivity.class);
        assertTrue(waiting.waitingText.getText().toString().contains("悬浮窗权限"));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());

        // With permission the page opens the dialer, finishes and starts OverlayEffectService,
        // which is then run by hand.
        ShadowSettings.setCanDrawOverlays(true);
        app.setPendingAudienceNumber(NUMBER);
        assertTrue(Robolectric.setupActivity(PerformanceActivity.class).isFinishing());
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).getNextStartedActivity().getAction());
        OverlayEffectService overlay = Robolectric.buildService(OverlayEffectService.class,
            shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        ShadowWindowManagerImpl windows = Shadow.extract(overlay.getSystemService(WindowManager.class));
        // The overlay is the last view added to the window manager, and tapping it stops the
        // service.
        TextView shown = (TextView) windows.getViews().get(windows.getViews().size() - 1);
        assertEquals(NUMBER, shown.getText().toString());
        shown.performClick();
        assertTrue(shadowOf(overlay).isStoppedBySelf());
    }

    void receive(String action) {
        // Calls the receiver directly with the same action prefix CallerApp uses, skipping the
        // alarm.
        new PerformanceReminderReceiver().onReceive(app, new Intent("com.quadevia.caller.ACTION_" + action));
    }

    @Test
    public void reminderActionsAndWatchdog() {
        var notifications = shadowOf(app.getSystemService(NotificationManager.class));
        // No pending number, so the timeout posts nothing.
        receive("DIALER_TIMEOUT");
        assertEquals(0, notifications.size());
        app.setPendingAudienceNumber(NUMBER);
        app.scheduleDialerReminder();
        receive("DIALER_TIMEOUT");
        // The reminder carries the retry and dismiss actions.
        assertEquals(2, notifications.getAllNotifications().get(0).actions.length);
        receive("DISMISS_REMINDER");
        assertEquals(0, notifications.size());

        // Retry clears the number and leaves no scheduled alarm, so the dialer reminder armed
        // above is gone. It also stops the socket service and returns to MainActivity.
        receive("RETRY_PERFORMANCE");
        assertNull(app.getPendingAudienceNumber());
        assertEquals(0, shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
        assertStarted(WebSocketForegroundService.class, shadowOf(app).getNextStoppedService());
        assertStarted(MainActivity.class, shadowOf(app).getNextStartedActivity());

        // The socket is not connected here, so the watchdog starts the service and re-arms itself
        // as the one scheduled alarm.
        receive("WATCHDOG_CHECK");
        assertStarted(WebSocketForegroundService.class, shadowOf(app).getNextStartedService());
        assertEquals(1, shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
    }
}
