/*
 * Stand-in for the device keystore, the JCA provider "AndroidKeyStore", which Robolectric lacks and
 * no registry serves. The test host installs it as Android installs the real one in every app
 * process. Keys are kept in memory for as long as it is installed. This stand-in device has no
 * StrongBox, and it checks no fingerprint before a key is used.
 */
package host;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.StrongBoxUnavailableException;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreStandIn extends Provider {
  private final Map<String, SecretKey> keys = new ConcurrentHashMap<>();

  public AndroidKeyStoreStandIn() {
    super("AndroidKeyStore", "1.0", "In-memory stand-in for the device keystore");
    putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
      @Override
      public Object newInstance(Object parameter) {
        return new Store();
      }
    });
    putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null) {
      @Override
      public Object newInstance(Object parameter) {
        return new Generator();
      }
    });
  }

  private final class Store extends KeyStoreSpi {
    @Override public void engineLoad(InputStream stream, char[] password) {}
    @Override public Enumeration<String> engineAliases() {
      return Collections.enumeration(keys.keySet());
    }
    @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
    @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
    @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }

    // Not called by the app.
    @Override public Certificate[] engineGetCertificateChain(String alias) { throw unused(); }
    @Override public Certificate engineGetCertificate(String alias) { throw unused(); }
    @Override public Date engineGetCreationDate(String alias) { throw unused(); }
    @Override public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) {
      throw unused();
    }
    @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { throw unused(); }
    @Override public void engineSetCertificateEntry(String a, Certificate c) { throw unused(); }
    @Override public int engineSize() { throw unused(); }
    @Override public boolean engineIsKeyEntry(String alias) { throw unused(); }
    @Override public boolean engineIsCertificateEntry(String alias) { throw unused(); }
    @Override public String engineGetCertificateAlias(Certificate cert) { throw unused(); }
    @Override public void engineStore(OutputStream stream, char[] password) { throw unused(); }
  }

  /** Generates an AES key as a KeyGenParameterSpec asks and keeps it under the spec's alias. */
  private final class Generator extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
      spec = (KeyGenParameterSpec) params;
    }

    @Override
    protected SecretKey engineGenerateKey() {
      if (spec.isStrongBoxBacked()) throw new StrongBoxUnavailableException("No StrongBox here");
      byte[] bytes = new byte[spec.getKeySize() / 8];
      new SecureRandom().nextBytes(bytes);
      SecretKey key = new SecretKeySpec(bytes, "AES");
      keys.put(spec.getKeystoreAlias(), key);
      return key;
    }

    // The device keystore generates only from a KeyGenParameterSpec.
    @Override protected void engineInit(SecureRandom random) { throw unused(); }
    @Override protected void engineInit(int keySize, SecureRandom random) { throw unused(); }
  }

  private static UnsupportedOperationException unused() {
    return new UnsupportedOperationException();
  }
}
