/*
 * Hosts either the activation page or the setup page in one fragment container, chosen by
 * ActivationManager's secure activation check. onCreate initialises the config and activation
 * singletons, runs a startup signature and risk check, and starts a background update check whose
 * result comes back to the UI thread as a dialog. NFC writing is armed by startNfcWriteMode, which
 * stores a callback, sets write mode and registers foreground dispatch. onPause and onResume
 * remove and restore that registration, and onNewIntent hands the first tag to the callback on a
 * new thread. The public static helpers take the activity as an argument and forward to its
 * private members.
 */
package com.quadevia.caller;

import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.quadevia.caller.models.AppConfig;
import com.quadevia.caller.services.ActivationManager;
import com.quadevia.caller.services.VersionChecker;

import unnamed.ActivationFragment;
import unnamed.ActivationListener;
import unnamed.ActivityTask;
import unnamed.Callback;
import unnamed.DispatchTask;
import unnamed.MainActivityCompanion;
import unnamed.NfcCompat;
import unnamed.SetupFragment;
import unnamed.UpdateConfirmListener;

/**
 * 主 Activity
 * 包含激活码页和配置管理页，通过 Fragment 切换
 * 支持 NFC 触碰写入
 */
public final class MainActivity extends AppCompatActivity implements ActivationListener {

    private static final String TAG = "MainActivity";
    public static final MainActivityCompanion Companion = new MainActivityCompanion();

    /**
     * Null when the device has no NFC hardware; each use checks for null first.
     */
    private NfcAdapter nfcAdapter;
    /**
     * True from startNfcWriteMode until a tag arrives; onResume reads it to restore dispatch after
     * a pause.
     */
    private boolean isNfcWriteMode = false;
    /**
     * Consumed once: it is taken and cleared in onNewIntent, so a second tag cannot reach it.
     */
    private Callback nfcWriteCallback = null;
    /**
     * Makes enable and disable idempotent, and keeps disableForegroundDispatch from being called
     * without an earlier enable.
     */
    private boolean foregroundDispatchEnabled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Both singletons are initialised before showAppropriateFragment, which queries
        // ActivationManager.
        AppConfig.INSTANCE.init(this);
        ActivationManager.INSTANCE.init(this);

        // 启动时安全检测
        performStartupSecurityCheck();

        // 初始化 NFC
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        // On recreation the fragment manager's restored fragment is kept rather than replaced.
        if (savedInstanceState == null) {
            showAppropriateFragment();
        }

        // Runs on every onCreate, including recreation after a configuration change.
        checkForUpdate();
    }


    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Tags that arrive outside write mode are ignored.
        if (isNfcWriteMode) {
            // API 33 and above reads the tag through NfcCompat; older versions use the untyped
            // getParcelableExtra.
            Tag tag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? NfcCompat.getTag(intent)
                : intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (tag != null) {
                // Cleared before the work starts, so onResume will not re-register dispatch for a
                // write that is already running.
                isNfcWriteMode = false;
                // 取出回调并置空（防止重复触发）
                Callback callback = nfcWriteCallback;
                nfcWriteCallback = null;
                // 在后台线程执行 NFC 写入，避免阻塞 UI
                new Thread(new DispatchTask(callback, tag, (byte) 9)).start();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Foreground dispatch must be removed before the activity pauses; this also resets the
        // flag so onResume can register it again.
        disableNfcForegroundDispatch();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores dispatch after a pause, but only while a write is still awaited.
        if (isNfcWriteMode && !foregroundDispatchEnabled) {
            enableNfcForegroundDispatch();
        }
    }

    private void enableNfcForegroundDispatch() {
        // Without an adapter nothing is registered and the flag stays false.
        if (nfcAdapter == null || foregroundDispatchEnabled) return;
        // SINGLE_TOP delivers the tag to onNewIntent of this instance. FLAG_MUTABLE lets the
        // system add the tag extra to the intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            this, 0,
            new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
        );
        // Matches tags reported as tag- or tech-discovered; the tech lists accept tags that
        // support Ndef or NdefFormatable.
        nfcAdapter.enableForegroundDispatch(this, pendingIntent,
            new IntentFilter[]{
                new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED),
                new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED),
            },
            new String[][]{
                new String[]{Ndef.class.getName()},
                new String[]{NdefFormatable.class.getName()},
            }
        );
        foregroundDispatchEnabled = true;
    }

    private void disableNfcForegroundDispatch() {
        if (!foregroundDispatchEnabled) return;
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
        foregroundDispatchEnabled = false;
    }

    /**
     * Replaces any callback still pending, so only the latest caller receives the next tag.
     */
    public final void startNfcWriteMode(Callback callback) {
        nfcWriteCallback = callback;
        isNfcWriteMode = true;
        enableNfcForegroundDispatch();
    }

    /**
     * 在后台线程中执行 NFC 写入回调，异常时忽略
     */
    public static void runNfcWriteCallback(Callback callback, Tag tag) {
        // A null callback does nothing, and exceptions from the callback are swallowed, so a
        // failed write gives no feedback here.
        if (callback != null) {
            try {
                callback.invoke(tag);
            } catch (Exception e) {
                e.getMessage();
            }
        }
    }

    @Override
    public void onActivationSuccess() {
        // Posted with runOnUiThread because the listener may be called off the main thread, and
        // fragment transactions need the UI thread.
        runOnUiThread(new ActivityTask(this, (byte) 1));
    }

    public static void showSetupAfterActivation(MainActivity activity) {
        activity.showSetupFragment();
    }

    /**
     * 启动时检查版本更新
     */
    private void checkForUpdate() {
        // Each call starts a new thread, keeping the version check off the main thread.
        new Thread(new ActivityTask(this, (byte) 2)).start();
    }

    /**
     * 后台线程中检查版本，有新版本时回到 UI 线程弹窗
     */
    public static void runUpdateCheck(MainActivity activity) {
        VersionChecker.VersionInfo info = VersionChecker.INSTANCE.checkForUpdate(activity);
        // A null result means no newer version. The dialog is posted back to the UI thread because
        // dialogs cannot be shown from this worker thread.
        if (info != null) {
            activity.runOnUiThread(new DispatchTask(activity, info, (byte) 8));
        }
    }

    public static void showUpdateDialogFor(MainActivity activity, VersionChecker.VersionInfo info) {
        activity.showUpdateDialog(info);
    }

    private void showUpdateDialog(VersionChecker.VersionInfo info) {
        StringBuilder message = new StringBuilder();

        message.append("发现新版本 v" + info.getVersionName() + "\n");

        // Notes are appended only when non-empty; for example, version "2.1" with empty notes
        // gives just "发现新版本 v2.1\n".
        if (info.getNotes().length() > 0) {
            message.append("\n更新说明：\n" + info.getNotes() + "\n");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setTitle("版本更新")
            .setMessage(message.toString())
            .setPositiveButton("立即更新", new UpdateConfirmListener(this, info));
        // A forced update has no negative button and cannot be cancelled, so its only exit is the
        // confirm button, which also finishes the activity.
        if (!info.getForce()) {
            builder.setNegativeButton("稍后再说", null);
        } else {
            builder.setCancelable(false);
        }
        builder.show();
    }

    /**
     * 点击「立即更新」：打开下载地址，强制更新时关闭页面
     */
    public static void onUpdateConfirmed(VersionChecker.VersionInfo info, MainActivity activity,
            DialogInterface dialog, int which) {
        // Opens the download URL with whatever app handles ACTION_VIEW. The activity is finished
        // only when the update is forced.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.getDownloadUrl())));
        if (info.getForce()) {
            activity.finish();
        }
    }

    private void showActivationFragment() {
        // replace discards whatever fragment is currently in the container.
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.fragment_container, new ActivationFragment())
            .commit();
    }

    private void showSetupFragment() {
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.fragment_container, new SetupFragment())
            .commit();
    }

    private void showAppropriateFragment() {
        if (ActivationManager.INSTANCE.isActivatedSecure(this)) {
            showSetupFragment();
        } else {
            showActivationFragment();
        }
    }

    private void performStartupSecurityCheck() {
        com.quadevia.caller.services.SecurityManager.SecurityCheckResult result =
            com.quadevia.caller.services.SecurityManager.INSTANCE.performSecurityCheck(this);

        // An invalid signature schedules an ActivityTask on the main looper 100 ms later and skips
        // the risk checks; onCreate carries on in the meantime.
        if (!result.getSignatureValid()) {
            new Handler(getMainLooper()).postDelayed(new ActivityTask(this, (byte) 0), 100);
            return;
        }

        if (result.isHighRisk()) {
            result.isRooted();
            result.isHookDetected();
        }
    }

    public static void closeAfterSecurityCheck(MainActivity activity) {
        activity.finish();
    }
}
