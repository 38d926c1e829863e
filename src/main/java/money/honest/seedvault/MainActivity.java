/*
 * Starts the Capacitor web bridge with the app's three native plugins registered.
 */
package money.honest.seedvault;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Registration happens before super.onCreate, which builds the bridge from the registered
    // plugins.
    registerPlugin(VaultDocumentsPlugin.class);
    registerPlugin(VaultRadioCheckPlugin.class);
    registerPlugin(VaultBiometricKeyPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
