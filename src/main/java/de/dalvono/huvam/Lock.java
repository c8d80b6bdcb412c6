/*
 * Gates an action behind a strong biometric check that is backed by an Android keystore key. can
 * reports "1" when the device and API level support that check; start clears the shared result and
 * posts prompt to the UI thread, which shows a BiometricPrompt bound to an AES-GCM encrypt cipher.
 * The shared result stays "" while pending, becomes "1" only after the unlocked cipher finishes an
 * encryption, and becomes "-" on refusal, error or any missing piece. Callers poll result and may
 * stop the prompt with cancel.
 */
package de.dalvono.huvam;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class Lock {
	private static final String KEY = "huvam_bio";

	/**
	 * "" means not started or pending, "1" success, "-" failure; volatile because callbacks write
	 * it on the main thread while result(Context) may read it elsewhere.
	 */
	static volatile String result = "";
	static volatile CancellationSignal sig;

	private static SecretKey key() throws Exception {
		KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
		ks.load(null);
		// An existing key under the alias is reused, so probes from can and later prompts share
		// one key.
		if (ks.getKey(KEY, null) instanceof SecretKey)
			return (SecretKey) ks.getKey(KEY, null);
		KeyGenParameterSpec.Builder b = new KeyGenParameterSpec.Builder(KEY, KeyProperties.PURPOSE_ENCRYPT)
				.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
				.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
				.setUserAuthenticationRequired(true)
				.setInvalidatedByBiometricEnrollment(true);
		// Timeout 0 with strong biometrics means each cipher use needs its own authentication, so
		// the key only works through the prompt's CryptoObject.
		if (Build.VERSION.SDK_INT >= 30)
			b.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG);
		KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
		g.init(b.build());
		return g.generateKey();
	}

	private static void dropKey() {
		try {
			KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
			ks.load(null);
			ks.deleteEntry(KEY);
		} catch (Exception ignored) {
		}
	}

	private static Cipher cipher() {
		try {
			Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, key());
			return c;
		} catch (KeyPermanentlyInvalidatedException e) {
			dropKey();
			try {
				key();
			} catch (Exception ignored) {
			}
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Creating or loading the auth-bound key fails where the keystore cannot hold such keys, which
	 * makes this a probe for API 28 and 29.
	 */
	private static boolean strongReady() {
		try {
			key();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static String can(Context c) {
		// API 30+: strong biometrics only.
		if (Build.VERSION.SDK_INT >= 30) {
			BiometricManager m = c.getSystemService(BiometricManager.class);
			return m != null && m.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
					== BiometricManager.BIOMETRIC_SUCCESS ? "1" : "";
		}
		if (Build.VERSION.SDK_INT == 29) {
			// API 29 has no authenticator flags: demand a fingerprint unit and verify with a
			// probe key that an auth-bound key can be created.
			BiometricManager m = c.getSystemService(BiometricManager.class);
			return m != null && m.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS
					&& c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)
					&& strongReady() ? "1" : "";
		}
		if (Build.VERSION.SDK_INT == 28) {
			// API 28: no BiometricManager yet, rely on the fingerprint feature and the probe key.
			return c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT) && strongReady() ? "1" : "";
		}
		// Below API 28 there is no BiometricPrompt, so support is always denied.
		return "";
	}

	public static void start(Context c, final String title) {
		// Prefer the caller's own activity, fall back to the main one.
		result = "";
		final Activity a = c instanceof Activity ? (Activity) c : Life.main();
		// Without a prompt API or an activity, the result is failed at once instead of left
		// pending.
		if (Build.VERSION.SDK_INT < 28 || a == null) {
			result = "-";
			return;
		}
		a.runOnUiThread(new Runnable() {
					public void run() {
						prompt(a, title);
					}
				});
	}

	private static void prompt(final Activity a, String title) {
		try {
			BiometricPrompt.Builder b = new BiometricPrompt.Builder(a)
					.setTitle(title)
					.setNegativeButton("PIN", a.getMainExecutor(), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface d, int w) {
							result = "-";
						}
					});
			if (Build.VERSION.SDK_INT >= 30)
				b.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG);
			Cipher gated = cipher();
			if (gated == null) { // no usable key — no crypto, no prompt
				result = "-";
				return;
			}
			// Kept so cancel can abort the prompt; cancel also reaches onAuthenticationError,
			// which then sets "-".
			sig = new CancellationSignal();
			b.build().authenticate(new BiometricPrompt.CryptoObject(gated), sig, a.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
						public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
							// The crypto object must actually be unlocked: finalizing with the
							// auth-bound key proves the keystore accepted the authentication.
							try {
								BiometricPrompt.CryptoObject co = r.getCryptoObject();
								if (co == null || co.getCipher() == null)
									throw new IllegalStateException();
								// Only a cipher the keystore has unlocked can finish; 16 zero
								// bytes are enough to prove that.
								co.getCipher().doFinal(new byte[16]);
								result = "1";
							} catch (Exception e) {
								result = "-";
							}
						}

						public void onAuthenticationError(int code, CharSequence msg) {
							result = "-";
						}
					});
		} catch (Exception e) {
			result = "-";
		}
	}

	public static void cancel(Context c) {
		CancellationSignal s = sig;
		// Cleared before cancelling, so a repeated cancel finds null and does nothing.
		sig = null;
		if (s != null)
			try {
				s.cancel();
			} catch (Exception ignored) {
			}
	}

	public static String result(Context c) {
		return result;
	}
}
