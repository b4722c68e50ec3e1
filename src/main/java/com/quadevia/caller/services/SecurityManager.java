/*
 * Runs three independent device checks and returns them together. The first asks whether any
 * package signature's SHA-256 matches the signature_sha256 string resource. The second asks
 * whether a su binary exists at either of two system paths, and the third whether class
 * de.robv.android.xposed.XposedBridge can be loaded. isHighRisk combines only the last two.
 */
package com.quadevia.caller.services;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.quadevia.caller.R;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;

/** 签名、Root 与 Hook 检测 */
public final class SecurityManager {

    public static final SecurityManager INSTANCE = new SecurityManager();

    public static final class SecurityCheckResult {
        private final boolean signatureValid;
        private final boolean rooted;
        private final boolean hookDetected;

        SecurityCheckResult(boolean signatureValid, boolean rooted, boolean hookDetected) {
            this.signatureValid = signatureValid;
            this.rooted = rooted;
            this.hookDetected = hookDetected;
        }

        public boolean getSignatureValid() {
            return signatureValid;
        }

        public boolean isRooted() {
            return rooted;
        }

        public boolean isHookDetected() {
            return hookDetected;
        }

        public boolean isHighRisk() {
            return rooted || hookDetected;
        }
    }

    public SecurityCheckResult performSecurityCheck(Context context) {
        return new SecurityCheckResult(isSignatureValid(context), isRooted(), isHookDetected());
    }

    private boolean isSignatureValid(Context context) {
        try {
            Signature[] signatures = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            String expected = context.getString(R.string.signature_sha256);
            for (Signature signature : signatures) {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
                // %064X pads to 64 uppercase hex digits, so a digest starting with a zero byte
                // still compares at full length. Signum 1 keeps a digest whose first byte is 0x80
                // or more positive. The resource must therefore be uppercase hex with no
                // separators.
                if (String.format("%064X", new BigInteger(1, digest)).equals(expected)) return true;
            }
        } catch (Exception e) {
            // no signatures
        }
        // Any failure, including an unknown package or a null signature array, counts as invalid.
        return false;
    }

    private boolean isRooted() {
        return new File("/system/bin/su").exists() || new File("/system/xbin/su").exists();
    }

    private boolean isHookDetected() {
        try {
            Class.forName("de.robv.android.xposed.XposedBridge");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
