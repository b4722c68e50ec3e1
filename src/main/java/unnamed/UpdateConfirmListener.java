/*
 * Dialog click listener that forwards the click, together with the version info and activity it
 * was built with, to MainActivity.onUpdateConfirmed.
 */
package unnamed;

import android.content.DialogInterface;

import com.quadevia.caller.MainActivity;
import com.quadevia.caller.services.VersionChecker;

public final class UpdateConfirmListener implements DialogInterface.OnClickListener {
    private final MainActivity activity;
    private final VersionChecker.VersionInfo info;

    public UpdateConfirmListener(MainActivity activity, VersionChecker.VersionInfo info) {
        this.activity = activity;
        this.info = info;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MainActivity.onUpdateConfirmed(info, activity, dialog, which);
    }
}
