/*
 * Drives the biometric key plugin through the bridge with Robolectric's biometric shadows. Tests
 * seed preferences and keystore entries, start the activity, then post calls. A call that opens a
 * prompt answers null until the test settles the prompt, and answer() then reads the result. The
 * base class installs a new in-memory keystore provider before each test, so aliases never carry
 * over between tests.
 */
package money.honest.seedvault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyStore;
import java.util.Collections;

import javax.crypto.KeyGenerator;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

public class VaultBiometricKeyPluginTest extends BridgeTest {
  private static final String ID = "VaultBiometricKey";
  /**
   * Preference files the plugin must empty at start; the cleanup test fills each one before
   * starting.
   */
  private static final String[] LEGACY_PREFS =
      {"WSSecureStorageSharedPreferences", "CapacitorStorage.secure", "NativeStorage"};

  /**
   * Shadow of the app's BiometricManager, so a test can switch the sensor's availability even
   * after the activity has started.
   */
  private static ShadowBiometricManager sensor() {
    return Shadow.extract(
        RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
  }

  /**
   * Every test begins with a usable strong biometric, until a test turns it off with
   * setCanAuthenticate(false).
   */
  @Before
  public void strongFingerprint() {
    sensor().setCanAuthenticate(true);
    sensor().setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
  }

  private static SharedPreferences prefs(String name) {
    return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
  }

  /**
   * Makes a 256-bit AES key through the AndroidKeyStore provider, which keeps it under the given
   * alias.
   */
  private static void generateKey(String alias) throws Exception {
    KeyGenerator kg = KeyGenerator.getInstance("AES", "AndroidKeyStore");
    kg.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT)
        .setKeySize(256).build());
    kg.generateKey();
  }

  /**
   * KeyStore rejects every other call until load has run; with a null stream it opens the device
   * store.
   */
  private static KeyStore keyStore() throws Exception {
    KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
    ks.load(null);
    return ks;
  }

  private JSONObject status() throws Exception {
    return call(ID, "status", new JSONObject()).getJSONObject("data");
  }

  /**
   * The first call must answer null because the prompt is still open; the successful touch then
   * lets answer() read enroll's result.
   */
  private JSONObject enroll(String secret) throws Exception {
    assertEquals(null, call(ID, "enroll", new JSONObject().put("secret", secret)));
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    return answer();
  }

  @Test
  public void legacySecureStorageIsRemovedAtStart() throws Exception {
    // Fills every legacy store and also writes current data, so the assertions can tell what start
    // removes from what it keeps.
    for (String name : LEGACY_PREFS) prefs(name).edit().putString("token", "old").commit();
    prefs("hmv.bio.v2").edit().putString("ct", "kept").commit();
    for (String alias : new String[] {"WSSecureStorageKey", "WSSecureStorageKeyAlias", "stray",
        "hmv.bio.key.v2"}) {
      generateKey(alias);
    }
    start();
    for (String name : LEGACY_PREFS) assertTrue(name, prefs(name).getAll().isEmpty());
    // Only the plugin's own alias survives: both legacy aliases and the unrelated stray one are
    // gone.
    assertEquals(Collections.singletonList("hmv.bio.key.v2"),
        Collections.list(keyStore().aliases()));
    assertEquals("kept", prefs("hmv.bio.v2").getString("ct", null));
  }

  @Test
  public void statusReportsAvailabilityAndEnrolment() throws Exception {
    start();
    JSONObject status = status();
    assertTrue(status.getBoolean("available"));
    assertFalse(status.getBoolean("enrolled"));
    // The installed keystore refuses StrongBox-backed keys, so strongBox is expected false.
    assertFalse(status.getBoolean("strongBox"));
    sensor().setCanAuthenticate(false);
    assertFalse(status().getBoolean("available"));
  }

  @Test
  public void enrollSealsTheSecretUnlockGivesItBackAndRemoveWipesIt() throws Exception {
    start();
    // Accented, symbol and CJK characters check that the secret comes back unchanged after sealing
    // and unsealing.
    assertFalse(enroll("seed wörds ✓ 秘密").getJSONObject("data").getBoolean("strongBox"));
    assertTrue(status().getBoolean("enrolled"));
    assertEquals(null, call(ID, "unlock", new JSONObject()));
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    assertEquals("seed wörds ✓ 秘密", answer().getJSONObject("data").getString("secret"));
    assertTrue(call(ID, "remove", new JSONObject()).getBoolean("success"));
    assertFalse(status().getBoolean("enrolled"));
    assertTrue(prefs("hmv.bio.v2").getAll().isEmpty());
    assertFalse(keyStore().containsAlias("hmv.bio.key.v2"));
  }

  @Test
  public void enrollRejectsAMissingSecretAndWipesOnAPromptError() throws Exception {
    start();
    // An absent secret and an empty one get the same error, answered at once without a prompt.
    for (JSONObject options : new JSONObject[] {new JSONObject(),
        new JSONObject().put("secret", "")}) {
      assertEquals("Missing secret.",
          call(ID, "enroll", options).getJSONObject("error").getString("message"));
    }
    call(ID, "enroll", new JSONObject().put("secret", "secret"));
    // Cancelling the enroll prompt gives code CANCELLED and leaves no key behind.
    ShadowBiometricPrompt.authenticateCurrentSessionWithError(
        BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
    assertEquals("CANCELLED", answer().getJSONObject("error").getString("code"));
    assertFalse(keyStore().containsAlias("hmv.bio.key.v2"));
  }

  @Test
  public void unlockRejectsPartialStateAndKeepsTheEnrolmentOnAPromptError() throws Exception {
    start();
    assertEquals("NOT_ENROLLED",
        call(ID, "unlock", new JSONObject()).getJSONObject("error").getString("code"));
    enroll("secret");
    call(ID, "unlock", new JSONObject());
    ShadowBiometricPrompt.authenticateCurrentSessionWithError(
        BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
    assertEquals("CANCELLED", answer().getJSONObject("error").getString("code"));
    assertTrue(status().getBoolean("enrolled"));
    // Deleting only the key leaves half an enrolment; status reports it as not enrolled, unlock
    // still answers NOT_ENROLLED, and the preferences are empty once it has answered.
    keyStore().deleteEntry("hmv.bio.key.v2");
    assertFalse(status().getBoolean("enrolled"));
    assertEquals("NOT_ENROLLED",
        call(ID, "unlock", new JSONObject()).getJSONObject("error").getString("code"));
    assertTrue(prefs("hmv.bio.v2").getAll().isEmpty());
  }
}
