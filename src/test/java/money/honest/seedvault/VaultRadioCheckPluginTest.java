/*
 * Sets device state on the Robolectric host, starts the activity, then checks the fields of the
 * radio check plugin's status answer. Global settings, SIM slots, the sticky battery broadcast and
 * NFC are each set through Robolectric.
 */
package money.honest.seedvault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.BatteryManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class VaultRadioCheckPluginTest extends BridgeTest {

  /**
   * Writes each value as a Settings.Global int; mobile data is written under its raw key name.
   */
  private static void settings(int airplane, int wifi, int mobileData, int bluetooth, int adb) {
    ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
    Settings.Global.putInt(cr, Settings.Global.AIRPLANE_MODE_ON, airplane);
    Settings.Global.putInt(cr, Settings.Global.WIFI_ON, wifi);
    Settings.Global.putInt(cr, "mobile_data", mobileData);
    Settings.Global.putInt(cr, Settings.Global.BLUETOOTH_ON, bluetooth);
    Settings.Global.putInt(cr, Settings.Global.ADB_ENABLED, adb);
  }

  /**
   * Sets the modem count to the number of states given, one SIM slot per state.
   */
  private static void sims(int... states) {
    TelephonyManager tm = RuntimeEnvironment.getApplication().getSystemService(
        TelephonyManager.class);
    shadowOf(tm).setActiveModemCount(states.length);
    for (int slot = 0; slot < states.length; slot++) shadowOf(tm).setSimState(slot, states[slot]);
  }

  /**
   * Sent sticky, as the system's battery broadcast is, so the latest battery state can be read
   * later without a receiver.
   */
  private static void plugged(int plugged) {
    RuntimeEnvironment.getApplication().sendStickyBroadcast(
        new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
  }

  private JSONObject status() throws Exception {
    return call("VaultRadioCheck", "status", new JSONObject()).getJSONObject("data");
  }

  @Test
  public void statusReportsRadiosSimAndUsb() throws Exception {
    settings(1, 0, 1, 0, 1);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setSystemFeature(PackageManager.FEATURE_NFC, true);
    sims(TelephonyManager.SIM_STATE_ABSENT, TelephonyManager.SIM_STATE_READY);
    plugged(BatteryManager.BATTERY_PLUGGED_USB);
    start();
    // The adapter is fetched from the activity, so NFC is enabled only after start; the feature
    // flag set above lets an adapter exist.
    shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true);
    JSONObject status = status();
    assertTrue(status.getBoolean("airplane"));
    assertFalse(status.getBoolean("wifi"));
    assertTrue(status.getBoolean("mobileData"));
    assertFalse(status.getBoolean("bluetooth"));
    assertTrue(status.getBoolean("adb"));
    assertTrue(status.getBoolean("nfc"));
    // One READY slot is enough for sim to be true, even though the other slot is absent.
    assertTrue(status.getBoolean("sim"));
    assertTrue(status.getBoolean("usbHost"));
  }

  @Test
  public void missingSettingIsNullAndNoNfcNoSimOrAcPowerAreFalse() throws Exception {
    // A wifi value of 2 still reads as on, as the assert below expects.
    settings(0, 2, 0, 1, 0);
    // Storing null leaves airplane mode with no value, so the answer reports JSON null rather than
    // false.
    Settings.Global.putString(RuntimeEnvironment.getApplication().getContentResolver(),
        Settings.Global.AIRPLANE_MODE_ON, null);
    sims(TelephonyManager.SIM_STATE_ABSENT, TelephonyManager.SIM_STATE_UNKNOWN);
    plugged(BatteryManager.BATTERY_PLUGGED_AC);
    start();
    JSONObject status = status();
    assertTrue(status.isNull("airplane"));
    assertTrue(status.getBoolean("wifi"));
    assertFalse(status.getBoolean("nfc"));
    assertFalse(status.getBoolean("sim"));
    assertFalse(status.getBoolean("usbHost"));
    // The answer still has all eight fields when one of them is null.
    assertEquals(8, status.length());
  }
}
