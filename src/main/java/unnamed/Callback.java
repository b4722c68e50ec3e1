/*
 * Receives a discovered NFC tag, as in SetupFragment's write request.
 */
package unnamed;

import android.nfc.Tag;

public interface Callback {
    void invoke(Tag tag);
}
