/*
 * Runnable that calls one of three static MainActivity methods chosen by the byte it was built
 * with: 0, 1 or 2. Any other value does nothing.
 */
package unnamed;

import com.quadevia.caller.MainActivity;

public final class ActivityTask implements Runnable {
    private final MainActivity activity;
    private final byte id;

    public ActivityTask(MainActivity activity, byte id) {
        this.activity = activity;
        this.id = id;
    }

    @Override
    public void run() {
        switch (id) {
            case 0:
                MainActivity.closeAfterSecurityCheck(activity);
                break;
            case 1:
                MainActivity.showSetupAfterActivation(activity);
                break;
            case 2:
                MainActivity.runUpdateCheck(activity);
                break;
        }
    }
}
