/*
 * Stand-in for Android's key store (not Android's code): a java.security.Provider named
 * "AndroidKeyStore" with an in-memory KeyStore and an RSA KeyPairGenerator that takes
 * android.security.KeyPairGeneratorSpec, plus a provider named "AndroidOpenSSL" whose RSA cipher
 * hands the work to the JDK's. Robolectric has neither; Host.prepare registers both.
 */
package stubs;

import android.security.KeyPairGeneratorSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.NoSuchPaddingException;

public class KeyStoreStub extends Provider {

    /** alias -> key pair, for this JVM's life. */
    static final Map<String, KeyPair> KEYS = Collections.synchronizedMap(new LinkedHashMap<String, KeyPair>());

    public KeyStoreStub() {
        super("AndroidKeyStore", "1.0", "in-memory key store stand-in");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.RSA", Generator.class.getName());
    }

    /** Registers both providers, replacing ones that an earlier Robolectric sandbox registered. */
    public static void register() {
        Security.removeProvider("AndroidKeyStore");
        Security.removeProvider("AndroidOpenSSL");
        Security.addProvider(new KeyStoreStub());
        Provider ssl = new Provider("AndroidOpenSSL", "1.0", "RSA cipher stand-in") { };
        ssl.put("Cipher.RSA", RsaCipher.class.getName());
        Security.addProvider(ssl);
    }

    /** A certificate that only carries its public key. */
    static class Cert extends Certificate {
        private final PublicKey key;

        Cert(PublicKey key) {
            super("X.509");
            this.key = key;
        }

        @Override public byte[] getEncoded() { return key.getEncoded(); }
        /**
         * Accepts any key and checks nothing, while the certificate that Android's key store gives
         * for a generated key pair is a self-signed X.509 certificate whose verify checks the
         * signature.
         */
        @Override public void verify(PublicKey k) { }
        @Override public void verify(PublicKey k, String p) { }
        @Override public String toString() { return "Cert[" + key.getAlgorithm() + "]"; }
        @Override public PublicKey getPublicKey() { return key; }
    }

    public static class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            KeyPair p = KEYS.get(alias);
            return p == null ? null : p.getPrivate();
        }
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) {
            KeyPair k = KEYS.get(alias);
            return k == null ? null : new KeyStore.PrivateKeyEntry(k.getPrivate(), new Certificate[] { new Cert(k.getPublic()) });
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Certificate c = engineGetCertificate(alias);
            return c == null ? null : new Certificate[] { c };
        }
        @Override public Certificate engineGetCertificate(String alias) {
            KeyPair p = KEYS.get(alias);
            return p == null ? null : new Cert(p.getPublic());
        }
        /**
         * Gives the time of this call, not when the entry was made, so two calls give different
         * dates; Android's key store returns the entry's stored creation date.
         */
        @Override public Date engineGetCreationDate(String alias) { return KEYS.containsKey(alias) ? new Date() : null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] pw, Certificate[] chain) {
            KEYS.put(alias, new KeyPair(chain[0].getPublicKey(), (PrivateKey) key));
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            // Android's key store can hold trusted certificate entries, but this stub throws here,
            // and engineIsCertificateEntry always answers false.
            throw new UnsupportedOperationException();
        }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() {
            synchronized (KEYS) {
                return Collections.enumeration(new java.util.ArrayList<String>(KEYS.keySet()));
            }
        }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        /**
         * Both do nothing here, while Android's key store throws UnsupportedOperationException on
         * store and refuses a non-null stream on load.
         */
        @Override public void engineStore(OutputStream out, char[] pw) { }
        @Override public void engineLoad(InputStream in, char[] pw) { }
    }

    /** Makes an RSA key pair with the JDK and keeps it under the spec's alias. */
    public static class Generator extends KeyPairGeneratorSpi {
        private String alias;

        @Override public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("needs a KeyPairGeneratorSpec");
        }
        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            alias = ((KeyPairGeneratorSpec) params).getKeystoreAlias();
        }
        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                // Always 2048 bits; the spec's key size, subject, serial number and validity dates
                // are ignored, though Android's generator uses them.
                g.initialize(2048);
                KeyPair p = g.generateKeyPair();
                // The pair lives only in this map for the JVM's life, and its JDK private key can
                // be exported, unlike a key that Android's key store keeps.
                KEYS.put(alias, p);
                return p;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** "RSA/ECB/PKCS1Padding" done by the JDK's own RSA cipher. */
    public static class RsaCipher extends CipherSpi {
        private Cipher c;

        private Cipher c() {
            if (c == null) {
                try {
                    c = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            return c;
        }
        @Override protected void engineSetMode(String mode) { }
        @Override protected void engineSetPadding(String padding) throws NoSuchPaddingException {
            if (!padding.equalsIgnoreCase("PKCS1Padding")) throw new NoSuchPaddingException(padding);
        }
        @Override protected int engineGetBlockSize() { return c().getBlockSize(); }
        @Override protected int engineGetOutputSize(int len) { return c().getOutputSize(len); }
        @Override protected byte[] engineGetIV() { return null; }
        @Override protected AlgorithmParameters engineGetParameters() { return null; }
        @Override protected void engineInit(int mode, Key key, SecureRandom r) throws java.security.InvalidKeyException {
            c().init(mode, key, r);
        }
        @Override protected void engineInit(int mode, Key key, AlgorithmParameterSpec p, SecureRandom r) throws java.security.InvalidKeyException {
            c().init(mode, key, r);
        }
        @Override protected void engineInit(int mode, Key key, AlgorithmParameters p, SecureRandom r) throws java.security.InvalidKeyException {
            c().init(mode, key, r);
        }
        // Cipher hands a null input for "no more input"; the JDK's cipher wants an array.
        private static byte[] in(byte[] in) { return in == null ? new byte[0] : in; }

        @Override protected byte[] engineUpdate(byte[] in, int off, int len) { return c().update(in(in), off, len); }
        @Override protected int engineUpdate(byte[] in, int off, int len, byte[] out, int outOff) throws javax.crypto.ShortBufferException {
            return c().update(in(in), off, len, out, outOff);
        }
        @Override protected byte[] engineDoFinal(byte[] in, int off, int len) throws javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            return c().doFinal(in(in), off, len);
        }
        @Override protected int engineDoFinal(byte[] in, int off, int len, byte[] out, int outOff) throws javax.crypto.ShortBufferException, javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            return c().doFinal(in(in), off, len, out, outOff);
        }
    }
}
