package money.honest.seedvault;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Reads the radios' enabled switches, SIM presence and the USB plug state
 * through public APIs. A null field means the state could not be read.
 */
@CapacitorPlugin(name = "VaultRadioCheck")
public class VaultRadioCheckPlugin extends Plugin {

  /**
   * Setting value 0 gives false, any other value gives true, and a missing setting (-1 default)
   * gives null.
   */
  private void putSetting(JSObject ret, ContentResolver cr, String key,
                          String setting) {
    try {
      int v = Settings.Global.getInt(cr, setting, -1);
      ret.put(key, v == -1 ? JSObject.NULL : (v != 0));
    } catch (Exception e) {
      ret.put(key, JSObject.NULL);
    }
  }

  @PluginMethod
  public void status(PluginCall call) {
    Context ctx = getContext();
    ContentResolver cr = ctx.getContentResolver();
    JSObject ret = new JSObject();

    // Global switches (no permission needed to READ them).
    putSetting(ret, cr, "airplane", Settings.Global.AIRPLANE_MODE_ON);
    putSetting(ret, cr, "wifi", Settings.Global.WIFI_ON);
    // "mobile_data" has no public Settings.Global constant, so its setting name is written out.
    putSetting(ret, cr, "mobileData", "mobile_data");
    putSetting(ret, cr, "bluetooth", Settings.Global.BLUETOOTH_ON);
    putSetting(ret, cr, "adb", Settings.Global.ADB_ENABLED);

    try {
      NfcAdapter nfc = NfcAdapter.getDefaultAdapter(ctx);
      // A device with no NFC adapter reports false, not null.
      ret.put("nfc", nfc != null && nfc.isEnabled());
    } catch (Exception e) {
      ret.put("nfc", JSObject.NULL);
    }

    // True if any SIM slot reports a state other than absent or unknown.
    try {
      TelephonyManager tm =
          (TelephonyManager) ctx.getSystemService(
              Context.TELEPHONY_SERVICE);
      boolean anySim = false;
      if (tm != null) {
        // From API 30 the active modem count is used; older releases use getPhoneCount.
        int slots = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
            ? tm.getActiveModemCount() : tm.getPhoneCount();
        for (int i = 0; i < slots; i++) {
          int s = tm.getSimState(i);
          if (s != TelephonyManager.SIM_STATE_ABSENT
              && s != TelephonyManager.SIM_STATE_UNKNOWN) {
            anySim = true;
            break;
          }
        }
      }
      ret.put("sim", anySim);
    } catch (Throwable e) {
      ret.put("sim", JSObject.NULL);
    }

    // Plugged into a USB port.
    try {
      // A null receiver returns the sticky battery intent without registering anything.
      Intent battery = ctx.registerReceiver(null,
          new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
      int plugged = battery == null ? 0 : battery.getIntExtra(
          BatteryManager.EXTRA_PLUGGED, 0);
      // Only USB power counts; AC or wireless charging reports false.
      ret.put("usbHost", plugged == BatteryManager.BATTERY_PLUGGED_USB);
    } catch (Exception e) {
      ret.put("usbHost", JSObject.NULL);
    }
    call.resolve(ret);
  }
}
