/*
 * Runnable that acts only when built with 19: it invokes the current VolumeKeyCaptureActivity
 * callback if one is set, then finishes the given activity.
 */
package unnamed;

import com.quadevia.caller.VolumeKeyCaptureActivity;

public final class BuzzingTask implements Runnable {
    private final VolumeKeyCaptureActivity activity;
    private final byte id;

    public BuzzingTask(VolumeKeyCaptureActivity activity, byte id) {
        this.activity = activity;
        this.id = id;
    }

    @Override
    public void run() {
        if (id == 19) {
            VolumeCallback callback = VolumeKeyCaptureActivity.activeCallback;
            if (callback != null) callback.invoke();
            activity.finish();
        }
    }
}
