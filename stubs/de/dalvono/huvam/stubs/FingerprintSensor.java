// Stand-in for the fingerprint sensor: a Robolectric shadow of BiometricPrompt that keeps what
// authenticate was given and answers a touch with that same CryptoObject, or with an error.
package de.dalvono.huvam.stubs;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = BiometricPrompt.class, minSdk = 28)
public class FingerprintSensor {
    private static BiometricPrompt.CryptoObject crypto;
    private static Executor executor;
    private static BiometricPrompt.AuthenticationCallback callback;
    public static CancellationSignal signal;

    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject c, CancellationSignal s, Executor e,
            BiometricPrompt.AuthenticationCallback cb) {
        crypto = c;
        executor = e;
        callback = cb;
        signal = s;
        // As on a device, a cancelled prompt ends with ERROR_CANCELED.
        if (s != null) s.setOnCancelListener(() -> error(BiometricPrompt.BIOMETRIC_ERROR_CANCELED));
    }

    @Implementation
    protected void authenticate(CancellationSignal s, Executor e, BiometricPrompt.AuthenticationCallback cb) {
        authenticate(null, s, e, cb);
    }

    // A recognised finger on the sensor.
    public static void touch() {
        BiometricPrompt.AuthenticationCallback cb = callback;
        BiometricPrompt.CryptoObject c = crypto;
        callback = null;
        if (cb != null) executor.execute(() -> cb.onAuthenticationSucceeded(new BiometricPrompt.AuthenticationResult(
                c, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)));
    }

    public static void error(int code) {
        BiometricPrompt.AuthenticationCallback cb = callback;
        callback = null;
        if (cb != null) executor.execute(() -> cb.onAuthenticationError(code, "error " + code));
    }
}
