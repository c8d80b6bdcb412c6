/*
 * Encrypts and decrypts Base64 payloads with a 256-bit AES-GCM key kept under one AndroidKeyStore
 * alias, and can wipe local media, stored preferences, notifications and that key. key() loads the
 * alias or creates it on first use, wrap prepends the cipher-chosen IV to the ciphertext, and
 * unwrap splits the first 12 bytes back off as the IV. wrap and unwrap return an empty string on
 * failure, and after reset the next key() call creates a fresh key, so data wrapped earlier no
 * longer decrypts.
 */
package de.dalvono.huvam;

import android.app.NotificationManager;
import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.File;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

// Ver- und entschlüsselt Base64-Daten mit einem AES-GCM-Schlüssel aus dem
// AndroidKeyStore.
public class Vault {

    static final String ALIAS = "huvam-vault";

    // Vorhandenen Schlüssel laden oder neu erzeugen, ab API 28 zuerst mit StrongBox.
    static synchronized SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (ks.containsAlias(ALIAS)) return (SecretKey) ks.getKey(ALIAS, null);
        KeyGenerator g = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        if (android.os.Build.VERSION.SDK_INT >= 28) {
            try {
                // If StrongBox generation throws, the generator is initialised again without it
                // under the same alias.
                g.init(spec(true));
                return g.generateKey();
            } catch (Exception e) { /* kein StrongBox */ }
        }
        g.init(spec(false));
        return g.generateKey();
    }

    /**
     * Randomized encryption is left at its default, so the keystore chooses the IV at encryption
     * time and wrap reads it back with getIV.
     */
    static KeyGenParameterSpec spec(boolean strongBox) {
        KeyGenParameterSpec.Builder b = new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256);
        if (strongBox && android.os.Build.VERSION.SDK_INT >= 28)
            b.setIsStrongBoxBacked(true);
        return b.build();
    }

    // Ergebnis: Base64 von IV gefolgt vom Chiffrat.
    public static String wrap(Context ctx, String b64) {
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, key());
            // Keystore GCM IVs are 12 bytes long, which is the fixed offset unwrap depends on.
            byte[] iv = c.getIV();
            byte[] ct = c.doFinal(Base64.decode(b64, Base64.NO_WRAP));
            byte[] r = new byte[iv.length + ct.length];
            System.arraycopy(iv, 0, r, 0, iv.length);
            System.arraycopy(ct, 0, r, iv.length, ct.length);
            return Base64.encodeToString(r, Base64.NO_WRAP);
        } catch (Exception e) { return ""; }
    }

    // Löscht lokale Medien, gespeicherte Einstellungen, Benachrichtigungen
    // und den Schlüssel.
    public static synchronized String reset(Context ctx, String hint) {
        new File(ctx.getCacheDir(), "chatcam.jpg").delete();
        ChatCam.file(ctx).delete();
        new File(ctx.getNoBackupFilesDir(), "rec.m4a").delete();
        new File(ctx.getNoBackupFilesDir(), "round.mp4").delete();
        ctx.getSharedPreferences("huvam", 0).edit()
                .remove("link").remove("link_at")
                .remove("cam").remove("round").remove("snd")
                .remove("ring_call").remove("ring_group").remove("ring_done")
                .remove("ring_take").remove("ring_take_at").remove("ring_at")
                .remove("ring_prev").remove("ring_prev_group").remove("ring_prev_at")
                .apply();
        try {
            NotificationManager nm = (NotificationManager)
                    ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancelAll();
        } catch (Exception e) {}
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            if (ks.containsAlias(ALIAS)) ks.deleteEntry(ALIAS);
            // 1 means the keystore step completed, whether or not a key existed.
            return "1";
        } catch (Exception e) { return ""; }
    }

    public static String unwrap(Context ctx, String b64) {
        try {
            byte[] b = Base64.decode(b64, Base64.NO_WRAP);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // A 128-bit tag matches the default used when wrap encrypts; input shorter than 12
            // bytes throws and so yields an empty string.
            c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, b, 0, 12));
            byte[] out = c.doFinal(b, 12, b.length - 12);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) { return ""; }
    }
}
