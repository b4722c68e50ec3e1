/*
 * No-argument action held in VolumeKeyCaptureActivity.activeCallback until the capture page runs
 * it.
 */
package unnamed;

public interface VolumeCallback {
    void invoke();
}
