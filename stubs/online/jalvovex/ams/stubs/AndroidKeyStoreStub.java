// Stand-in for the device keystore (the "AndroidKeyStore" provider), which Robolectric lacks: makes
// real EC key pairs with the JDK under the KeyGenParameterSpec's alias and keeps them by alias.
package online.jalvovex.ams.stubs;

import android.security.keystore.KeyGenParameterSpec;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Unlike the device keystore, keys here are ordinary JDK EC keys in a static map whose private
 * keys can be read out, and install() empties the map before each test, while device keys last
 * across app runs.
 */
public final class AndroidKeyStoreStub extends Provider {
    private static final Map<String, KeyStore.PrivateKeyEntry> ENTRIES = new ConcurrentHashMap<>();

    public AndroidKeyStoreStub() {
        super("AndroidKeyStore", "1.0", "device keystore stand-in");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.EC", Generator.class.getName());
    }

    /** Puts an empty keystore of this sandbox's classes last in the JVM's provider list. */
    public static void install() {
        ENTRIES.clear();
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreStub());
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        public void initialize(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("a KeyGenParameterSpec is needed");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(spec.getAlgorithmParameterSpec());
                KeyPair pair = generator.generateKeyPair();
                ENTRIES.put(spec.getKeystoreAlias(), new KeyStore.PrivateKeyEntry(
                        pair.getPrivate(), new Certificate[] {new KeyCertificate(pair.getPublic())}));
                return pair;
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The keystore as the app uses it: load, containsAlias and getEntry; the rest is not called. */
    public static final class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream stream, char[] password) {}
        @Override public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) {
            return ENTRIES.get(alias);
        }
        /**
         * getKey, getCertificate, getCertificateChain, getCreationDate, aliases, size and
         * deleteEntry throw here, while the device keystore answers them.
         */
        @Override public Key engineGetKey(String alias, char[] password) { return unsupported(); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return unsupported(); }
        @Override public Certificate engineGetCertificate(String alias) { return unsupported(); }
        @Override public Date engineGetCreationDate(String alias) { return unsupported(); }
        @Override public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) { unsupported(); }
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { unsupported(); }
        @Override public void engineSetCertificateEntry(String a, Certificate c) { unsupported(); }
        @Override public void engineDeleteEntry(String alias) { unsupported(); }
        @Override public Enumeration<String> engineAliases() { return unsupported(); }
        @Override public int engineSize() { return unsupported(); }
        @Override public boolean engineIsKeyEntry(String alias) { return unsupported(); }
        @Override public boolean engineIsCertificateEntry(String alias) { return unsupported(); }
        @Override public String engineGetCertificateAlias(Certificate c) { return unsupported(); }
        @Override public void engineStore(OutputStream stream, char[] password) { unsupported(); }

        private static <T> T unsupported() {
            throw new UnsupportedOperationException("not called by the app");
        }
    }

    /** Carries the public key, as the keystore's self-signed certificate does. */
    private static final class KeyCertificate extends Certificate {
        private final PublicKey key;

        KeyCertificate(PublicKey key) {
            super("X.509");
            this.key = key;
        }

        @Override public PublicKey getPublicKey() { return key; }
        /**
         * getEncoded gives the bare public-key encoding, not a DER certificate like the device
         * keystore's self-signed X.509 one, and verify throws instead of checking.
         */
        @Override public byte[] getEncoded() { return key.getEncoded(); }
        @Override public void verify(PublicKey k) { throw new UnsupportedOperationException(); }
        @Override public void verify(PublicKey k, String provider) { throw new UnsupportedOperationException(); }
        @Override public String toString() { return "KeyCertificate " + key; }
    }
}
