// Stand-in for the device's Android Keystore (secure hardware that isn't here): a JCA provider
// named "AndroidKeyStore", registered by the host stand-in, with only what PaymentKey calls.
// Keys are EC pairs made by the runtime's own EC provider (added first, this one comes after it:
// Conscrypt or the JDK's SunEC under Robolectric) and kept in memory per alias; the
// "certificate" only carries the public key; KeyInfo reports what the KeyGenParameterSpec asked
// for and that the key is inside secure hardware.
package keystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.interfaces.ECKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStoreProvider extends Provider {
    private static final class Entry {
        final KeyPair pair;
        final KeyGenParameterSpec spec;
        final Date created = new Date();

        Entry(KeyPair pair, KeyGenParameterSpec spec) {
            this.pair = pair;
            this.spec = spec;
        }
    }

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    /**
     * Only three services are offered, while Android's provider also generates RSA, AES and HMAC
     * keys.
     */
    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "Android Keystore stand-in");
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
            @Override public Object newInstance(Object p) { return new Store(); }
        });
        putService(new Service(this, "KeyPairGenerator", "EC", Generator.class.getName(), null, null) {
            @Override public Object newInstance(Object p) { return new Generator(); }
        });
        putService(new Service(this, "KeyFactory", "EC", Factory.class.getName(), null, null) {
            @Override public Object newInstance(Object p) { return new Factory(); }
        });
    }

    private static final class PublicKeyCertificate extends Certificate {
        private final PublicKey key;

        PublicKeyCertificate(PublicKey key) {
            super("AndroidKeyStore");
            this.key = key;
        }

        /**
         * Unlike Android's X.509 certificate, this one encodes as the bare public key and cannot
         * be verified.
         */
        @Override public byte[] getEncoded() { return key.getEncoded(); }
        @Override public void verify(PublicKey k) { throw new UnsupportedOperationException(); }
        @Override public void verify(PublicKey k, String p) { throw new UnsupportedOperationException(); }
        @Override public String toString() { return "AndroidKeyStore public key " + key; }
        @Override public PublicKey getPublicKey() { return key; }
    }

    private final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            Entry e = entries.get(alias);
            // The private key is the runtime's software key: it signs with no user authentication
            // and its encoding can be read, whereas Android enforces the spec's authentication
            // rules and hides the key material.
            return e == null ? null : e.pair.getPrivate();
        }

        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Certificate c = engineGetCertificate(alias);
            return c == null ? null : new Certificate[] { c };
        }

        @Override public Certificate engineGetCertificate(String alias) {
            Entry e = entries.get(alias);
            return e == null ? null : new PublicKeyCertificate(e.pair.getPublic());
        }

        @Override public Date engineGetCreationDate(String alias) {
            Entry e = entries.get(alias);
            return e == null ? null : e.created;
        }

        @Override public void engineSetKeyEntry(String alias, Key key, char[] pw, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("keys are made by KeyPairGenerator");
        }

        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("keys are made by KeyPairGenerator");
        }

        @Override public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("keys are made by KeyPairGenerator");
        }

        @Override public void engineDeleteEntry(String alias) { entries.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(entries.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return entries.containsKey(alias); }
        @Override public int engineSize() { return entries.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return entries.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
        @Override public void engineLoad(InputStream stream, char[] password) {}
    }

    private final class Generator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;
        private KeyPairGenerator ec;

        @Override public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("KeyGenParameterSpec required");
        }

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            KeyGenParameterSpec s = (KeyGenParameterSpec) params;
            try {
                ec = KeyPairGenerator.getInstance("EC");
            } catch (Exception e) {
                throw new InvalidAlgorithmParameterException(e);
            }
            // Only the spec's algorithm parameters reach the EC generator, and its key size is not
            // read, whereas Android also picks the curve from a key size alone.
            ec.initialize(s.getAlgorithmParameterSpec(), random);
            spec = s;
        }

        @Override public KeyPair generateKeyPair() {
            if (spec == null) throw new IllegalStateException("not initialised");
            KeyPair pair = ec.generateKeyPair();
            entries.put(spec.getKeystoreAlias(), new Entry(pair, spec));
            return pair;
        }
    }

    private final class Factory extends KeyFactorySpi {
        @Override protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> type) throws InvalidKeySpecException {
            // Only KeyInfo is given here; Android also gives a keystore public key as
            // X509EncodedKeySpec or ECPublicKeySpec.
            if (!type.isAssignableFrom(KeyInfo.class)) throw new InvalidKeySpecException("only KeyInfo");
            for (Entry e : entries.values()) {
                if (e.pair.getPrivate() != key && e.pair.getPublic() != key) continue;
                KeyGenParameterSpec s = e.spec;
                return type.cast(new KeyInfo(s.getKeystoreAlias(), true, KeyProperties.ORIGIN_GENERATED,
                    ((ECKey) key).getParams().getCurve().getField().getFieldSize(),
                    s.getKeyValidityStart(), s.getKeyValidityForOriginationEnd(), s.getKeyValidityForConsumptionEnd(),
                    s.getPurposes(), s.getEncryptionPaddings(), s.getSignaturePaddings(), s.getDigests(), s.getBlockModes(),
                    s.isUserAuthenticationRequired(), s.getUserAuthenticationValidityDurationSeconds(),
                    s.getUserAuthenticationType(), s.isUserAuthenticationRequired(),
                    s.isUserAuthenticationValidWhileOnBody(), s.isUnlockedDeviceRequired(), s.isUserPresenceRequired(),
                    s.isInvalidatedByBiometricEnrollment(), s.isUserConfirmationRequired(),
                    KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT, s.getMaxUsageCount()));
            }
            throw new InvalidKeySpecException("not a key of this keystore");
        }

        @Override protected PublicKey engineGeneratePublic(KeySpec spec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("keys are made by KeyPairGenerator");
        }

        @Override protected java.security.PrivateKey engineGeneratePrivate(KeySpec spec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("keys are made by KeyPairGenerator");
        }

        @Override protected Key engineTranslateKey(Key key) throws InvalidKeyException {
            throw new InvalidKeyException("keys are made by KeyPairGenerator");
        }
    }
}
