/*
 * Robolectric tests of Vault, which wraps base64 secrets under a key held in the keystore and
 * wipes local data on reset, and of Lock, the biometric unlock. Lock is driven by hand through the
 * fingerprint sensor's touch and error calls. Lock.result reports "" while a prompt is open, "1"
 * on success and "-" on failure, cancel or no window.
 */
package de.dalvono.huvam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.util.Base64;

import de.dalvono.huvam.stubs.FingerprintSensor;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

// Biometric unlock and the vault, on the keystore and fingerprint stand-ins.
@RunWith(RobolectricTestRunner.class)
public class KeysTest {
    Context app;

    @Before
    public void up() {
        App.reset();
        app = App.app();
        // Lock.result is static and App.reset does not clear it, so each test starts it empty.
        Lock.result = "";
    }

    static String b64(String s) {
        // NO_WRAP keeps the encoding on one line, the form Vault takes and gives.
        return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
    }

    @Test
    public void vaultWrapsAndUnwraps() {
        String w = Vault.wrap(app, b64("secret"));
        assertEquals(b64("secret"), Vault.unwrap(app, w));
        // Two wraps of the same secret differ, so wrapping is randomized and only unwrap can
        // compare them.
        assertNotEquals(w, Vault.wrap(app, b64("secret")));
        byte[] b = Base64.decode(w, Base64.NO_WRAP);
        // Flipping one bit of the wrapped bytes makes unwrap fail, and it answers "" rather than
        // throwing.
        b[b.length - 1] ^= 1;
        assertEquals("", Vault.unwrap(app, Base64.encodeToString(b, Base64.NO_WRAP)));
        // Bytes that were never wrapped also give "".
        assertEquals("", Vault.unwrap(app, Base64.encodeToString(new byte[27], Base64.NO_WRAP)));
    }

    @Test
    public void resetWipesDraftsPrefsNotificationsAndTheKey() throws Exception {
        String w = Vault.wrap(app, b64("secret"));
        File[] drafts = {new File(app.getNoBackupFilesDir(), "rec.m4a"),
            new File(app.getNoBackupFilesDir(), "round.mp4"), ChatCam.file(app),
            new File(app.getCacheDir(), "chatcam.jpg")};
        for (File f : drafts) assertTrue(f.createNewFile());
        // The keys link and ring_call must go on reset, while visible must stay.
        app.getSharedPreferences("huvam", 0).edit().putString("link", "huvam:x")
                .putString("ring_call", "c1").putBoolean("visible", true).commit();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        nm.notify(9, new Notification.Builder(app, "x").setSmallIcon(1).build());

        // Reset answers "1". It deletes the four draft files, drops the two keys, clears every
        // notification, and removes the key, so the earlier wrap can no longer be unwrapped.
        assertEquals("1", Vault.reset(app, ""));
        for (File f : drafts) assertFalse(f.exists());
        assertFalse(app.getSharedPreferences("huvam", 0).contains("link"));
        assertFalse(app.getSharedPreferences("huvam", 0).contains("ring_call"));
        assertTrue(app.getSharedPreferences("huvam", 0).contains("visible"));
        assertEquals(0, shadowOf(nm).size());
        assertEquals("", Vault.unwrap(app, w));
    }

    @Test
    public void lockCanFollowsStrongBiometrics() {
        ShadowBiometricManager bm = Shadow.extract(app.getSystemService(BiometricManager.class));
        // Lock.can gives "1" only when strong biometrics can authenticate, and "" when they
        // cannot.
        bm.setCanAuthenticate(false);
        assertEquals("", Lock.can(app));
        bm.setCanAuthenticate(true);
        bm.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        assertEquals("1", Lock.can(app));
    }

    @Test
    public void lockStartTouchErrorAndCancel() throws Exception {
        // With no main window up, start fails at once with "-".
        Lock.start(app, "Unlock");
        assertEquals("-", Lock.result(app));

        // Once the launcher is up, the prompt shows: the result is "" until a touch gives "1", and
        // a lockout error gives "-".
        App.launch();
        Lock.start(app, "Unlock");
        App.idle();
        assertEquals("", Lock.result(app));
        FingerprintSensor.touch();
        App.idle();
        assertEquals("1", Lock.result(app));

        Lock.start(app, "Unlock");
        App.idle();
        FingerprintSensor.error(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT);
        App.idle();
        assertEquals("-", Lock.result(app));

        Lock.start(app, "Unlock");
        App.idle();
        // Cancel signals the prompt's CancellationSignal and the result becomes "-".
        Lock.cancel(app);
        App.idle();
        assertTrue(FingerprintSensor.signal.isCanceled());
        assertEquals("-", Lock.result(app));
    }
}
