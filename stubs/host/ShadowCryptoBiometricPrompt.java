/*
 * Stand-in, on the test host's side, for the fingerprint sensor's answer: Robolectric's
 * ShadowBiometricPrompt drops the CryptoObject that authenticate was given, so its success carries
 * none. This one hands the same CryptoObject back on success, as the device does after a strong
 * biometric. It checks no fingerprint: the test says whether the touch succeeds.
 */
package host;

import android.hardware.biometrics.BiometricPrompt;
import android.hardware.biometrics.BiometricPrompt.AuthenticationCallback;
import android.hardware.biometrics.BiometricPrompt.AuthenticationResult;
import android.hardware.biometrics.BiometricPrompt.CryptoObject;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBiometricPrompt;

@Implements(BiometricPrompt.class)
public class ShadowCryptoBiometricPrompt extends ShadowBiometricPrompt {

  @Implementation
  @Override
  protected void authenticate(CryptoObject crypto, CancellationSignal cancel, Executor executor,
                              AuthenticationCallback callback) {
    super.authenticate(crypto, cancel, executor, new AuthenticationCallback() {
      @Override
      public void onAuthenticationSucceeded(AuthenticationResult result) {
        callback.onAuthenticationSucceeded(
            new AuthenticationResult(crypto, result.getAuthenticationType()));
      }

      @Override
      public void onAuthenticationError(int code, CharSequence message) {
        callback.onAuthenticationError(code, message);
      }
    });
  }
}
