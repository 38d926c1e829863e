package money.honest.seedvault;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import host.AndroidKeyStoreStandIn;

import java.security.Security;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity under Robolectric and calls its plugins as the web layer does. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTest {
  protected MainActivity activity;
  private int callbackId;

  /** What the OS gives every app process: the device keystore and an installed WebView. */
  @Before
  public void device() {
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new AndroidKeyStoreStandIn());
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.6099.230";
    ShadowWebView.setCurrentWebViewPackage(webView);
  }

  protected void start() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /** Posts a call message to the bridge; returns its answer, or null while none has come. */
  protected JSONObject call(String pluginId, String methodName, JSONObject options)
      throws Exception {
    JSONObject message = new JSONObject().put("callbackId", String.valueOf(++callbackId))
        .put("pluginId", pluginId).put("methodName", methodName).put("options", options);
    ((MessageHandler) shadowOf(activity.getBridge().getWebView())
        .getJavascriptInterface("androidBridge")).postMessage(message.toString());
    return answer();
  }

  /** Lets the plugin thread and the main looper run, then reads the last call's answer. */
  protected JSONObject answer() throws Exception {
    for (int round = 0; round < 3; round++) {
      for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
    }
    String js = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    if (js == null) return null;
    JSONObject answer = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    return answer.getString("callbackId").equals(String.valueOf(callbackId)) ? answer : null;
  }
}
