/*
 * Runnable that casts its two untyped arguments according to the byte it holds. 8 shows the update
 * dialog for an activity and version info, and 9 passes a tag to an NFC callback. Wrong argument
 * types throw ClassCastException, and other values do nothing.
 */
package unnamed;

import android.nfc.Tag;

import com.quadevia.caller.MainActivity;
import com.quadevia.caller.services.VersionChecker;

public final class DispatchTask implements Runnable {
    private final Object first;
    private final Object second;
    private final byte id;

    public DispatchTask(Object first, Object second, byte id) {
        this.first = first;
        this.second = second;
        this.id = id;
    }

    @Override
    public void run() {
        switch (id) {
            case 8:
                MainActivity.showUpdateDialogFor((MainActivity) first, (VersionChecker.VersionInfo) second);
                break;
            case 9:
                MainActivity.runNfcWriteCallback((Callback) first, (Tag) second);
                break;
        }
    }
}
