/*
 * Seals a caller-supplied secret under an AES-256 Android Keystore key that only works after a
 * strong biometric check, and unseals it on request. enroll recreates the key, lets
 * BiometricPrompt authorize an encrypting cipher, and stores the ciphertext and IV in a private
 * preferences file; unlock reads them back and has the prompt authorize the matching decrypting
 * cipher. The key alias and that preferences file are shared state kept in step: deleteAll clears
 * both when enrollment fails or is cancelled, when stored data is incomplete, or when the key is
 * invalidated.
 */
package money.honest.seedvault;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.security.keystore.StrongBoxUnavailableException;
import android.util.Base64;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

@CapacitorPlugin(name = "VaultBiometricKey")
public class VaultBiometricKeyPlugin extends Plugin {

  private static final String KS = "AndroidKeyStore";
  /**
   * The one alias this class owns; removeLegacySecureStorage deletes every other alias, so any key
   * this plugin needs must live here.
   */
  private static final String ALIAS = "hmv.bio.key.v2";
  private static final String PREFS = "hmv.bio.v2";
  /**
   * Only strong biometrics count, both for the availability check in status and for the prompt, so
   * a phone with only weaker sensors reports available false.
   */
  private static final int STRONG = BiometricManager.Authenticators.BIOMETRIC_STRONG;

  // --- Legacy secure-storage removal -------------------------------------
  //
  // Best-effort cleanup of secure storage that older builds may have left on
  // the device: the preferences files below, the keystore aliases below, and
  // any other keystore alias that is not our own key (ALIAS). Each
  // preferences file is cleared on its own so one failure does not stop the
  // rest. PREFS, our own store, is never touched here.
  private static final String[] LEGACY_PREFS = {
    "WSSecureStorageSharedPreferences",
    "CapacitorStorage.secure",
    "NativeStorage",
  };
  private static final String[] LEGACY_ALIASES = {
    "WSSecureStorageKey",
    "WSSecureStorageKeyAlias",
  };

  @Override
  public void load() {
    super.load();
    // Runs when Capacitor loads the plugin.
    removeLegacySecureStorage();
  }

  private void removeLegacySecureStorage() {
    Context ctx = getContext();
    for (String name : LEGACY_PREFS) {
      try {
        // commit writes the cleared file synchronously before the file itself is deleted.
        ctx.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
        ctx.deleteSharedPreferences(name);
      } catch (Exception ignored) {}
    }
    try {
      KeyStore ks = KeyStore.getInstance(KS);
      // AndroidKeyStore must be loaded with a null parameter before any lookup.
      ks.load(null);
      for (String a : LEGACY_ALIASES) {
        if (ks.containsAlias(a)) ks.deleteEntry(a);
      }
      // Every other alias that is not our own key is removed as well.
      Enumeration<String> aliases = ks.aliases();
      // Aliases are collected first and deleted after the enumeration ends, so the keystore is not
      // changed while it is being iterated.
      List<String> strays = new ArrayList<>();
      while (aliases.hasMoreElements()) {
        String a = aliases.nextElement();
        if (!ALIAS.equals(a)) strays.add(a);
      }
      for (String a : strays) ks.deleteEntry(a);
    } catch (Exception ignored) {}
  }

  private SharedPreferences prefs() {
    return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  @PluginMethod
  public void status(PluginCall call) {
    int can = BiometricManager.from(getContext()).canAuthenticate(STRONG);
    JSObject out = new JSObject();
    out.put("available", can == BiometricManager.BIOMETRIC_SUCCESS);
    // Both are required: the ciphertext is useless without the key, and the key alone has nothing
    // to decrypt.
    out.put("enrolled", prefs().contains("ct") && hasKey());
    out.put("strongBox", prefs().getBoolean("strongBox", false));
    call.resolve(out);
  }

  @PluginMethod
  public void enroll(PluginCall call) {
    String secret = call.getString("secret");
    // Null and empty are rejected before any existing enrollment is wiped.
    if (secret == null || secret.isEmpty()) {
      call.reject("Missing secret.");
      return;
    }
    try {
      // Any earlier key and sealed secret are removed first, so a failed re-enrollment leaves
      // nothing behind rather than the old state.
      deleteAll();
      boolean strongBox = generateKey();
      final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // No IV is passed, so the cipher picks a fresh one; it is read back with getIV and stored
      // beside the ciphertext.
      cipher.init(Cipher.ENCRYPT_MODE, getKey());
      prompt(call, cipher, "Turn on fingerprint unlock",
          "Touch the sensor to seal your unlock key", result -> {
            try {
              Cipher used = result.getCryptoObject().getCipher();
              byte[] ct = used.doFinal(secret.getBytes(StandardCharsets.UTF_8));
              // apply writes to disk in the background, but later reads of the same preferences
              // see the new values at once.
              prefs().edit()
                  .putString("ct", Base64.encodeToString(ct, Base64.NO_WRAP))
                  .putString("iv", Base64.encodeToString(used.getIV(), Base64.NO_WRAP))
                  .putBoolean("strongBox", strongBox)
                  .apply();
              JSObject out = new JSObject();
              out.put("strongBox", strongBox);
              call.resolve(out);
            } catch (Exception e) {
              deleteAll();
              call.reject("Could not seal the unlock key.", "FAILED", e);
            }
          }, this::deleteAll);
    } catch (Exception e) {
      // Reached when key generation or cipher setup throws before any prompt is shown.
      deleteAll();
      call.reject("Fingerprint unlock could not be set up on this phone.", "FAILED", e);
    }
  }

  @PluginMethod
  public void unlock(PluginCall call) {
    String ct = prefs().getString("ct", null);
    String iv = prefs().getString("iv", null);
    // Partial state is cleared so status and a later enroll start from nothing.
    if (ct == null || iv == null || !hasKey()) {
      deleteAll();
      call.reject("Fingerprint unlock is off.", "NOT_ENROLLED");
      return;
    }
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // The 128-bit tag length matches the keystore's default for GCM encryption; a wrong IV or
      // altered ciphertext makes doFinal fail.
      cipher.init(Cipher.DECRYPT_MODE, getKey(),
          new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
      // No cancel handler is passed, so closing the prompt or choosing Use password keeps the
      // enrollment.
      prompt(call, cipher, "Unlock HME Vault", "Confirm your fingerprint", result -> {
        try {
          Cipher used = result.getCryptoObject().getCipher();
          byte[] pt = used.doFinal(Base64.decode(ct, Base64.NO_WRAP));
          JSObject out = new JSObject();
          out.put("secret", new String(pt, StandardCharsets.UTF_8));
          call.resolve(out);
        } catch (Exception e) {
          call.reject("Fingerprint unlock failed.", "FAILED", e);
        }
      }, null);
    } catch (KeyPermanentlyInvalidatedException kpie) {
      // init throws this once the key is permanently unusable, such as after a new biometric is
      // enrolled, since the key was built with setInvalidatedByBiometricEnrollment.
      deleteAll();
      call.reject("Your phone's fingerprints or screen lock changed, so fingerprint unlock was switched off. Unlock with your password or coin, then turn it on again in Settings.", "INVALIDATED");
    } catch (Exception e) {
      call.reject("Fingerprint unlock failed.", "FAILED", e);
    }
  }

  @PluginMethod
  public void remove(PluginCall call) {
    deleteAll();
    call.resolve();
  }

  /** Shows the biometric sheet for the bound cipher; an error rejects "CANCELLED". */
  private void prompt(PluginCall call, Cipher cipher, String title, String subtitle,
                      Success onSuccess, Runnable onCancel) {
    final FragmentActivity activity = getActivity();
    // BiometricPrompt is built and shown on the main thread, and its callbacks arrive there
    // through the main executor.
    activity.runOnUiThread(() -> {
      BiometricPrompt bp = new BiometricPrompt(activity, ContextCompat.getMainExecutor(activity),
          new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
              onSuccess.run(r);
            }
            @Override
            public void onAuthenticationError(int code, CharSequence msg) {
              // Errors include pressing the negative button, so during enroll this also discards
              // the newly generated key.
              if (onCancel != null) onCancel.run();
              call.reject(msg.toString(), "CANCELLED");
            }
          });
      // Negative button text is required when device credentials are not allowed; with
      // confirmation off, a passive match such as face resolves without an extra tap.
      bp.authenticate(new BiometricPrompt.PromptInfo.Builder()
              .setTitle(title)
              .setSubtitle(subtitle)
              .setNegativeButtonText("Use password")
              .setAllowedAuthenticators(STRONG)
              .setConfirmationRequired(false)
              .build(),
          new BiometricPrompt.CryptoObject(cipher));
    });
  }

  private interface Success { void run(BiometricPrompt.AuthenticationResult r); }

  private boolean generateKey() throws Exception {
    try {
      // StrongBox is tried first; when the device lacks it, generation is retried in the regular
      // keystore and the return value records which was used.
      generate(true);
      return true;
    } catch (StrongBoxUnavailableException e) {
      generate(false);
      return false;
    }
  }

  private void generate(boolean strongBox) throws Exception {
    KeyGenParameterSpec.Builder b = new KeyGenParameterSpec.Builder(ALIAS,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(256)
        .setUserAuthenticationRequired(true)
        .setInvalidatedByBiometricEnrollment(true);
    // On Android 11 and later, timeout 0 with strong biometrics makes every cipher use need its
    // own authentication through the CryptoObject.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      b.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG);
    }
    if (strongBox) b.setIsStrongBoxBacked(true);
    KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KS);
    kg.init(b.build());
    kg.generateKey();
  }

  private SecretKey getKey() throws Exception {
    KeyStore ks = KeyStore.getInstance(KS);
    ks.load(null);
    // Yields null when the alias is missing, which makes cipher.init throw and the caller reject.
    return (SecretKey) ks.getKey(ALIAS, null);
  }

  private boolean hasKey() {
    try {
      KeyStore ks = KeyStore.getInstance(KS);
      ks.load(null);
      return ks.containsAlias(ALIAS);
    } catch (Exception e) {
      // Any keystore failure is reported as no key.
      return false;
    }
  }

  private void deleteAll() {
    try {
      KeyStore ks = KeyStore.getInstance(KS);
      ks.load(null);
      ks.deleteEntry(ALIAS);
    } catch (Exception ignored) {}
    // Preferences are cleared even when the keystore step throws, since that exception is
    // swallowed above.
    prefs().edit().clear().apply();
  }
}
