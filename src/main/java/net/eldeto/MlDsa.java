/*
 * The two ML-DSA parameter sets SDPP uses and the glue to the JDK's own ML-DSA provider. The JDK
 * rebuilds a key pair from its 32-octet seed when the seed is handed over as the random bytes
 * its key generator draws, and signs deterministically when the signer's random bytes are zeros,
 * so a SecureRandom that replays fixed bytes is all that is needed on top of it.
 */
package net.eldeto;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.NamedParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.crypto.digests.SHAKEDigest;

/** ML-DSA-65 and ML-DSA-87 (FIPS 204) through the JDK provider. */
final class MlDsa {

    /**
     * One parameter set: its SDPP label, the last arc of its OID, the sizes Core and Keys check,
     * and the matrix dimensions k and l that FIPS 204 key generation feeds into its seed hash.
     */
    record Alg(String name, int oidLast, int publicKeyLength, int signatureLength, int expandedLength,
               int k, int l, NamedParameterSpec spec) {
    }

    static final Alg MLDSA65 = new Alg("mldsa65", 18, 1952, 3309, 4032, 6, 5, NamedParameterSpec.ML_DSA_65);
    static final Alg MLDSA87 = new Alg("mldsa87", 19, 2592, 4627, 4896, 8, 7, NamedParameterSpec.ML_DSA_87);

    private MlDsa() {
    }

    /** The parameter set with this label, or null. */
    static Alg byName(String name) {
        return MLDSA65.name().equals(name) ? MLDSA65 : MLDSA87.name().equals(name) ? MLDSA87 : null;
    }

    /** The parameter set whose raw public key has this length, or null. */
    static Alg byPublicKeyLength(int length) {
        return length == MLDSA65.publicKeyLength() ? MLDSA65
                : length == MLDSA87.publicKeyLength() ? MLDSA87 : null;
    }

    /**
     * The first 128 octets of the FIPS 204 expanded private key: rho and K from
     * H(seed || k || l), then tr = H(publicKey), H being SHAKE256.
     */
    static byte[] expandedPrefix(Alg alg, byte[] seed, byte[] publicKey) {
        byte[] rhoKeys = shake256(128, seed, new byte[] {(byte) alg.k(), (byte) alg.l()});
        // rho is the first 32 octets and K the last 32; rho' between them stays private.
        return Bytes.concat(Bytes.slice(rhoKeys, 0, 32), Bytes.slice(rhoKeys, 96, 128),
                shake256(64, publicKey));
    }

    private static byte[] shake256(int length, byte[]... parts) {
        SHAKEDigest d = new SHAKEDigest(256);
        for (byte[] p : parts) {
            d.update(p, 0, p.length);
        }
        byte[] out = new byte[length];
        d.doFinal(out, 0, length);
        return out;
    }

    static KeyFactory keyFactory(String name) throws NoSuchAlgorithmException {
        return KeyFactory.getInstance(name);
    }

    /** Whether {@code signature} is a valid ML-DSA signature of {@code message} by the raw key. */
    static boolean verify(Alg alg, byte[] publicKey, byte[] message, byte[] signature) {
        // The JDK takes the key as X.509 SubjectPublicKeyInfo: SEQUENCE { AlgorithmIdentifier,
        // BIT STRING }, whose 18 header octets depend only on the key length.
        byte[] spki = Bytes.concat(Bytes.hex("3082"), Bytes.be(publicKey.length + 18, 2),
                Bytes.hex("300b06096086480165030403"), new byte[] {(byte) alg.oidLast()},
                Bytes.hex("0382"), Bytes.be(publicKey.length + 1, 2), new byte[1], publicKey);
        try {
            PublicKey key = keyFactory("ML-DSA").generatePublic(new X509EncodedKeySpec(spki));
            Signature v = Signature.getInstance("ML-DSA");
            v.initVerify(key);
            v.update(message);
            return v.verify(signature);
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    /** Hands out fixed bytes (then zeros): a seed to the key generator, zeros to a signer. */
    static final class FixedRandom extends SecureRandom {
        private static final long serialVersionUID = 1L;
        private final byte[] bytes;
        private int used;

        FixedRandom(byte[] bytes) {
            this.bytes = bytes;
        }

        @Override
        public void nextBytes(byte[] out) {
            for (int i = 0; i < out.length; i++) {
                out[i] = used < bytes.length ? bytes[used++] : 0;
            }
        }
    }
}
