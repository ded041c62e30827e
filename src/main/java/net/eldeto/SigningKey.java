/*
 * An ML-DSA private key held as its 32-octet seed, from which the JDK rebuilds the key pair.
 */
package net.eldeto;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;

/** An SDPP signing key: an ML-DSA-65 or ML-DSA-87 key pair and the seed it came from. */
public final class SigningKey {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final MlDsa.Alg alg;
    private final byte[] seed;
    private final KeyPair pair;
    private final byte[] publicKey;

    SigningKey(MlDsa.Alg alg, byte[] seed) {
        this.alg = alg;
        // Keys wipes its own seed array after construction, so the key keeps a copy.
        this.seed = seed.clone();
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("ML-DSA");
            g.initialize(alg.spec(), new MlDsa.FixedRandom(this.seed));
            this.pair = g.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("ML-DSA is not available", e);
        }
        // The JDK encodes the public key as SubjectPublicKeyInfo; the raw key is its tail.
        byte[] spki = pair.getPublic().getEncoded();
        this.publicKey = Bytes.slice(spki, spki.length - alg.publicKeyLength());
    }

    MlDsa.Alg alg() {
        return alg;
    }

    /** The algorithm label, {@code mldsa65} or {@code mldsa87}. */
    public String algorithm() {
        return alg.name();
    }

    byte[] seed() {
        return seed.clone();
    }

    /** The raw public key (not X.509). */
    public byte[] publicKey() {
        return publicKey.clone();
    }

    /** The JDK's PKCS#8 encoding of the private key, or null when it has none. */
    byte[] jdkEncoding() {
        return pair.getPrivate().getEncoded();
    }

    /** An ML-DSA signature of {@code message}: FIPS 204 deterministic or hedged. */
    byte[] sign(byte[] message, boolean deterministic) {
        try {
            Signature s = Signature.getInstance("ML-DSA");
            // Zero random bytes select the deterministic variant.
            s.initSign(pair.getPrivate(), deterministic ? new MlDsa.FixedRandom(new byte[0]) : RANDOM);
            s.update(message);
            return s.sign();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("ML-DSA signing failed", e);
        }
    }
}
