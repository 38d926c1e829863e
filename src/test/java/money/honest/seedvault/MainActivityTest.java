/*
 * Checks that starting MainActivity builds the bridge and that each of the three vault plugins,
 * looked up by plugin id, has an instance.
 */
package money.honest.seedvault;

import static org.junit.Assert.assertNotNull;

import com.getcapacitor.Bridge;

import org.junit.Test;

public class MainActivityTest extends BridgeTest {

  @Test
  public void startBuildsTheBridgeAndLoadsTheThreePlugins() {
    start();
    Bridge bridge = activity.getBridge();
    for (String id : new String[] {"VaultDocuments", "VaultRadioCheck", "VaultBiometricKey"}) {
      assertNotNull(id, bridge.getPlugin(id).getInstance());
    }
  }
}
