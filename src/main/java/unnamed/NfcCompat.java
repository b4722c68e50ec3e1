/*
 * Reads the NFC tag from an intent with the type-checked extra lookup, returning null when absent.
 */
package unnamed;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

public final class NfcCompat {
    public static Tag getTag(Intent intent) {
        return intent.getParcelableExtra(NfcAdapter.EXTRA_TAG, Tag.class);
    }
}
