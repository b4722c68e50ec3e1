/*
 * Builds a single 100-millisecond vibration at the device's default amplitude.
 */
package unnamed;

import android.os.VibrationEffect;

public final class CompatHelper {
    public static VibrationEffect createVibrationEffect() {
        return VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE);
    }
}
