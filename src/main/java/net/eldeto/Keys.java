/*
 * Reads and writes ML-DSA signing keys as PEM text: load finds exactly one private-key PEM block,
 * Base64-decodes it, optionally runs it through PBES2 decryption, and then parses the PKCS#8
 * structure into a SigningKey rebuilt from its 32-octet seed. Export goes the other way, always
 * writing the seed form and, when given a passphrase, wrapping it in PBKDF2-HMAC-SHA256 and
 * AES-256-CBC. A small DER reader (read, one, children) and writer (tlv, oid) underlie both
 * directions. Every parse failure is raised internally as KeyError and surfaces from load as a
 * single IllegalArgumentException. One SecureRandom is shared for seeds, salts and IVs.
 */
package net.eldeto;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Generates, loads and exports ML-DSA-65 and ML-DSA-87 signing keys as
 * PEM-encoded PKCS#8, optionally encrypted with PBES2.
 */
final class Keys {

    /** A private-key failure carried as a single catchable type. */
    private static final class KeyError extends Exception {
        private static final long serialVersionUID = 1L;
        KeyError(String message) { super(message); }
    }

    /** The PBKDF2 iteration count written when exporting an encrypted key. */
    static final int PBKDF2_ITERATIONS = 600_000;
    /**
     * Upper bound on the iteration count accepted when loading; it stops a file from demanding
     * arbitrarily long derivation, and it keeps the count inside int range for intValueExact in
     * decrypt.
     */
    private static final int MAX_PBKDF2_ITERATIONS = 10_000_000;

    /**
     * Only the final arc after this prefix distinguishes variants: privateKeyInfo maps 18 to
     * MLDSA65 and 19 to MLDSA87 and rejects anything else.
     */
    private static final String OID_MLDSA_PREFIX = "2.16.840.1.101.3.4.3.";
    private static final String PBES2 = "1.2.840.113549.1.5.13";
    private static final String PBKDF2 = "1.2.840.113549.1.5.12";
    private static final String HMAC_SHA1 = "1.2.840.113549.2.7";
    private static final String HMAC_SHA256 = "1.2.840.113549.2.9";
    private static final String AES256_CBC = "2.16.840.1.101.3.4.1.42";
    /**
     * Maps each accepted AES-CBC OID to its key size in octets; decrypt uses the size both to size
     * the PBKDF2 output and to check any keyLength field.
     */
    private static final Map<String, Integer> AES_CBC = Map.of(
            "2.16.840.1.101.3.4.1.2", 16,
            "2.16.840.1.101.3.4.1.22", 24,
            AES256_CBC, 32);

    /**
     * The END label must repeat the BEGIN label through the backreference, and the lazy body stops
     * at the first matching END. The body may hold only Base64 characters and line breaks, so a
     * block carrying header lines never matches.
     */
    private static final Pattern PEM = Pattern.compile(
            "-----BEGIN ([A-Z0-9 ]+)-----\\r?\\n([A-Za-z0-9+/=\\r\\n]+?)"
            + "\\r?\\n?-----END \\1-----");

    /**
     * Shared by generate and export for seeds, salts and IVs.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private Keys() {
    }

    /** Resolve an algorithm name ({@code null} means the default, MLDSA87). */
    static MlDsa.Alg algorithm(String name) {
        // A null name selects the default instead of failing, so callers can pass an unset option
        // straight through.
        if (name == null) {
            return MlDsa.MLDSA87;
        }
        MlDsa.Alg a = MlDsa.byName(name);
        if (a == null) {
            throw new IllegalArgumentException(
                    "Unknown algorithm '" + name
                            + "'; expected one of mldsa87, mldsa65");
        }
        return a;
    }

    /** Mint a fresh seed-form key ({@code null} selects the default algorithm). */
    static SigningKey generate(String algorithm) {
        // The local seed array is wiped in the finally block whether or not SigningKey
        // construction succeeds.
        MlDsa.Alg alg = algorithm(algorithm);
        byte[] seed = new byte[32];
        RANDOM.nextBytes(seed);
        try {
            return new SigningKey(alg, seed);
        } finally {
            Arrays.fill(seed, (byte) 0);
        }
    }

    // --- private-key loading ---------------------------------------------

    /** Parse a PEM PrivateKeyInfo (seed or both-format) or an EncryptedPrivateKeyInfo. */
    static SigningKey load(byte[] data, byte[] passphrase) {
        List<String[]> blocks = new ArrayList<>();
        // ISO-8859-1 maps every byte to one char, so arbitrary input decodes without errors;
        // non-ASCII bytes simply fail to match the pattern.
        Matcher m = PEM.matcher(new String(data, StandardCharsets.ISO_8859_1));
        while (m.find()) {
            // Blocks with other labels are ignored, so a file may also carry certificates or
            // public keys.
            if (m.group(1).equals("PRIVATE KEY")
                    || m.group(1).equals("ENCRYPTED PRIVATE KEY")) {
                blocks.add(new String[] {m.group(1), m.group(2)});
            }
        }
        // Zero blocks or several blocks are both rejected, so the method never has to choose which
        // key was meant.
        if (blocks.size() != 1) {
            throw new IllegalArgumentException(
                    "Expected one PEM PRIVATE KEY or "
                            + "ENCRYPTED PRIVATE KEY block");
        }
        boolean encrypted = blocks.get(0)[0].equals("ENCRYPTED PRIVATE KEY");
        // The passphrase checks run before any decoding, so a missing or empty passphrase is
        // reported even when the body is also malformed. For an unencrypted block, the passphrase
        // is ignored.
        if (encrypted && passphrase == null) {
            throw new IllegalArgumentException(
                    "This private key is encrypted; a passphrase is required");
        }
        if (encrypted && passphrase.length == 0) {
            throw new IllegalArgumentException("Passphrase must be nonempty");
        }
        try {
            String body = blocks.get(0)[1].replace("\r", "").replace("\n", "");
            // The JDK basic decoder accepts unpadded input, so this length check is what insists
            // on padded Base64; line breaks are stripped first so they do not count.
            if (body.length() % 4 != 0) {
                throw new KeyError("Malformed PEM Base64");
            }
            byte[] der;
            try {
                der = Base64.getDecoder().decode(body);
            } catch (IllegalArgumentException e) {
                throw new KeyError("Malformed PEM Base64");
            }
            if (encrypted) {
                der = decrypt(der, passphrase);
            }
            return privateKeyInfo(der);
        } catch (KeyError e) {
            // Every KeyError is rethrown here with a common prefix, so callers only ever handle
            // IllegalArgumentException.
            throw new IllegalArgumentException(
                    "Cannot load private key: " + e.getMessage());
        }
    }

    /**
     * Walks PrivateKeyInfo in field order: version, AlgorithmIdentifier, the private key OCTET
     * STRING, an optional attributes [0], then an optional public key [1]. It rebuilds the key
     * from its seed and checks any expanded key or declared public key against that seed.
     */
    private static SigningKey privateKeyInfo(byte[] der) throws KeyError {
        List<Tlv> parts = children(one(der, 0x30));
        if (parts.size() < 3 || parts.get(0).tag() != 0x02
                || parts.get(1).tag() != 0x30 || parts.get(2).tag() != 0x04) {
            throw new KeyError("Malformed PKCS#8 PrivateKeyInfo");
        }
        // The version is parsed strictly here but validated only at the end, because an allowed
        // value depends on whether a public key field is present.
        BigInteger version = integer(parts.get(0).value());
        List<Tlv> algId = children(parts.get(1).value());
        // algorithmOid runs before the size check, so a malformed identifier is reported as such;
        // a size of exactly 1 means the parameters are absent.
        String oid = algorithmOid(algId);
        if (algId.size() != 1) {
            throw new KeyError(
                    "ML-DSA AlgorithmIdentifier parameters must be absent");
        }
        MlDsa.Alg alg = null;
        if (oid.startsWith(OID_MLDSA_PREFIX)) {
            String last = oid.substring(OID_MLDSA_PREFIX.length());
            alg = last.equals("18") ? MlDsa.MLDSA65
                    : last.equals("19") ? MlDsa.MLDSA87 : null;
        }
        if (alg == null) {
            throw new KeyError("Unsupported private key algorithm " + oid
                    + "; expected ML-DSA-65 or ML-DSA-87");
        }
        // An attributes [0] field is skipped.
        List<Tlv> rest = new ArrayList<>(parts.subList(3, parts.size()));
        if (!rest.isEmpty() && rest.get(0).tag() == 0xA0) {
            rest.remove(0);
        }
        byte[] declaredPublic = null;
        // Tag 0x81 carries the BIT STRING contents directly, while 0xA1 wraps a full BIT STRING
        // that one() unwraps. Either way, the first octet is the unused-bit count and must be
        // zero.
        if (!rest.isEmpty()
                && (rest.get(0).tag() == 0x81 || rest.get(0).tag() == 0xA1)) {
            // A public key field is allowed only with the version value 1.
            if (!version.equals(BigInteger.ONE)) {
                throw new KeyError("A PKCS#8 public key requires version 2");
            }
            byte[] value = rest.get(0).value();
            if (rest.get(0).tag() == 0xA1) {
                value = one(value, 0x03);
            }
            if (value.length == 0 || value[0] != 0) {
                throw new KeyError("Malformed PKCS#8 public key");
            }
            declaredPublic = Arrays.copyOfRange(value, 1, value.length);
            rest.remove(0);
        }
        // Any field left over, or a version other than 0 or 1, makes the structure invalid.
        if (!rest.isEmpty() || !(version.equals(BigInteger.ZERO)
                || version.equals(BigInteger.ONE))) {
            throw new KeyError("Malformed PKCS#8 PrivateKeyInfo");
        }
        byte[] choice = parts.get(2).value();
        // The octet string wraps exactly one more element; trailing bytes after it are rejected.
        Tlv inner = read(choice, 0);
        if (inner.end() != choice.length) {
            throw new KeyError("Malformed ML-DSA private key");
        }
        byte[] seed;
        byte[] expanded = null;
        // 0x80 is the seed-only form and 0x30 is the form holding seed and expanded key. The
        // expanded-only form 0x04 is refused because SigningKey is only ever built from a seed.
        switch (inner.tag()) {
            case 0x80 -> seed = inner.value();
            case 0x30 -> {
                List<Tlv> both = children(inner.value());
                if (both.size() != 2 || both.get(0).tag() != 0x04
                        || both.get(1).tag() != 0x04) {
                    throw new KeyError("Malformed ML-DSA private key (both form)");
                }
                seed = both.get(0).value();
                expanded = both.get(1).value();
            }
            case 0x04 -> throw new KeyError("ML-DSA expanded-only private "
                    + "keys are refused; export the key with its seed");
            default -> throw new KeyError("Malformed ML-DSA private key");
        }
        if (seed.length != 32) {
            throw new KeyError("An ML-DSA seed is 32 octets");
        }
        // The seed alone determines the key; any stored expanded key or public key is only checked
        // against it, never used.
        SigningKey key = new SigningKey(alg, seed);
        byte[] derived = key.publicKey();
        if (expanded != null) {
            // The expanded key must pass three checks: it must have the algorithm's exact length,
            // its first 128 octets must equal MlDsa.expandedPrefix for this seed and public key,
            // and it must pass the fuller comparison in expandedKeyMatches.
            if (expanded.length != alg.expandedLength()
                    || !MessageDigest.isEqual(
                            Arrays.copyOf(expanded, 128),
                            MlDsa.expandedPrefix(alg, seed, derived))
                    || !expandedKeyMatches(key, choice, expanded)) {
                throw new KeyError("The expanded ML-DSA private key does "
                        + "not match its seed");
            }
        }
        if (declaredPublic != null
                && !MessageDigest.isEqual(declaredPublic, derived)) {
            throw new KeyError("The PKCS#8 public key does not match "
                    + "the private key");
        }
        return key;
    }

    /*
     * Compares the stored expanded key with the expanded key in the JDK's own
     * encoding of the key; when that encoding has none, the key matches if
     * the JDK accepts the both-format private key.
     */
    private static boolean expandedKeyMatches(SigningKey key, byte[] choice,
            byte[] expanded) {
        // encodedExpandedKey returns null both when jdkEncoding is null and when that encoding
        // holds only a seed; either way the check falls back to the JDK accepting the original
        // bytes.
        byte[] own = encodedExpandedKey(key.jdkEncoding());
        if (own != null) {
            return MessageDigest.isEqual(own, expanded);
        }
        return jdkAcceptsBoth(key.alg(), choice);
    }

    /** The expanded-key octets of an expanded-only or both-format PKCS#8 encoding, or null. */
    private static byte[] encodedExpandedKey(byte[] der) {
        // Any structure this method cannot interpret yields null rather than an exception, which
        // is what lets expandedKeyMatches fall back.
        if (der == null) {
            return null;
        }
        try {
            List<Tlv> parts = children(one(der, 0x30));
            if (parts.size() < 3 || parts.get(2).tag() != 0x04) {
                return null;
            }
            byte[] choice = parts.get(2).value();
            Tlv inner = read(choice, 0);
            if (inner.end() != choice.length) {
                return null;
            }
            if (inner.tag() == 0x04) {
                return inner.value();
            }
            if (inner.tag() != 0x30) {
                return null;
            }
            List<Tlv> both = children(inner.value());
            return both.size() == 2 && both.get(1).tag() == 0x04
                    ? both.get(1).value() : null;
        } catch (KeyError e) {
            return null;
        }
    }

    private static boolean jdkAcceptsBoth(MlDsa.Alg alg, byte[] choice) {
        // Wraps the original choice bytes in a fresh PrivateKeyInfo for the same algorithm. The
        // key factory's acceptance is the test, and any checked or runtime exception counts as a
        // mismatch.
        byte[] der = tlv(0x30, Bytes.concat(Bytes.hex("020100"),
                algorithmIdentifier(alg), tlv(0x04, choice)));
        try {
            MlDsa.keyFactory("ML-DSA").generatePrivate(new PKCS8EncodedKeySpec(der));
            return true;
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }

    /** The PBES2 PRF recorded in an encrypted key (key export writes PBKDF2-HMAC-SHA256). */
    private static Digest prf(String oid) {
        // decrypt has already limited the OID to HMAC_SHA1 or HMAC_SHA256, so the SHA-1 branch
        // covers exactly the HMAC_SHA1 case.
        return oid.equals(HMAC_SHA256) ? new SHA256Digest() : new SHA1Digest();
    }

    /**
     * Unwraps the nested parameters in order: EncryptedPrivateKeyInfo, then PBES2, then the PBKDF2
     * fields (salt, iterations, optional keyLength, optional PRF), then the AES-CBC OID and IV. It
     * derives the key and returns the decrypted PrivateKeyInfo DER.
     */
    private static byte[] decrypt(byte[] der, byte[] passphrase) throws KeyError {
        List<Tlv> parts = children(one(der, 0x30));
        if (parts.size() != 2 || parts.get(0).tag() != 0x30
                || parts.get(1).tag() != 0x04) {
            throw new KeyError("Malformed EncryptedPrivateKeyInfo");
        }
        List<Tlv> alg = children(parts.get(0).value());
        if (!algorithmOid(alg).equals(PBES2) || alg.size() != 2
                || alg.get(1).tag() != 0x30) {
            throw new KeyError("Unsupported key encryption; expected PKCS#5 PBES2");
        }
        List<Tlv> scheme = children(alg.get(1).value());
        if (scheme.size() != 2 || scheme.get(0).tag() != 0x30
                || scheme.get(1).tag() != 0x30) {
            throw new KeyError("Malformed PBES2 parameters");
        }
        List<Tlv> kdf = children(scheme.get(0).value());
        if (!algorithmOid(kdf).equals(PBKDF2) || kdf.size() != 2
                || kdf.get(1).tag() != 0x30) {
            throw new KeyError("Unsupported key derivation; expected PBKDF2");
        }
        List<Tlv> fields = children(kdf.get(1).value());
        // Only an OCTET STRING salt is accepted; any other salt form fails this tag check.
        if (fields.size() < 2 || fields.get(0).tag() != 0x04
                || fields.get(1).tag() != 0x02) {
            throw new KeyError("Malformed PBKDF2 parameters");
        }
        byte[] salt = fields.get(0).value();
        BigInteger iterations = integer(fields.get(1).value());
        List<Tlv> rest = new ArrayList<>(fields.subList(2, fields.size()));
        BigInteger keyLength = null;
        // keyLength, when present, comes before the PRF, so the two optional fields are consumed
        // in that order; without a PRF field, HMAC-SHA1 is assumed.
        if (!rest.isEmpty() && rest.get(0).tag() == 0x02) {
            keyLength = integer(rest.remove(0).value());
        }
        String prf = HMAC_SHA1;
        if (!rest.isEmpty() && rest.get(0).tag() == 0x30) {
            List<Tlv> prfId = children(rest.remove(0).value());
            prf = algorithmOid(prfId);
            // The PRF parameters must be either absent or an empty NULL.
            boolean nullParams = prfId.size() == 1
                    || (prfId.size() == 2 && prfId.get(1).tag() == 0x05
                    && prfId.get(1).value().length == 0);
            if (!(prf.equals(HMAC_SHA1) || prf.equals(HMAC_SHA256)) || !nullParams) {
                throw new KeyError("Unsupported PBKDF2 PRF; expected HMAC-SHA256 or HMAC-SHA1");
            }
        }
        // Bounding the count to between 1 and MAX_PBKDF2_ITERATIONS also guarantees that
        // intValueExact below cannot throw.
        if (!rest.isEmpty() || iterations.compareTo(BigInteger.ONE) < 0
                || iterations.compareTo(BigInteger.valueOf(MAX_PBKDF2_ITERATIONS)) > 0) {
            throw new KeyError("Malformed or unsupported PBKDF2 parameters");
        }
        List<Tlv> cipher = children(scheme.get(1).value());
        String cipherOid = algorithmOid(cipher);
        if (!AES_CBC.containsKey(cipherOid) || cipher.size() != 2
                || cipher.get(1).tag() != 0x04) {
            throw new KeyError("Unsupported key encryption cipher; expected AES-CBC");
        }
        int size = AES_CBC.get(cipherOid);
        byte[] iv = cipher.get(1).value();
        // The IV must be one 16-octet AES block, and keyLength, if given, must equal the cipher's
        // size: with AES256_CBC the size is 32, so keyLength 32 passes and 16 fails.
        if (iv.length != 16 || (keyLength != null
                && !keyLength.equals(BigInteger.valueOf(size)))) {
            throw new KeyError("Malformed AES-CBC parameters");
        }
        byte[] ciphertext = parts.get(1).value();
        // CBC with padding always produces at least one full block, so an empty or ragged
        // ciphertext is rejected before the costly derivation.
        if (ciphertext.length == 0 || ciphertext.length % 16 != 0) {
            throw new KeyError("Malformed encrypted private key");
        }
        byte[] key = pbkdf2(prf(prf), passphrase, salt, iterations.intValueExact(), size);
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new IvParameterSpec(iv));
            return c.doFinal(ciphertext);
        } catch (GeneralSecurityException e) {
            // With a wrong key, the failure usually shows up as bad padding, so all cipher errors
            // share one message; the derived key is wiped in every case.
            throw new KeyError("Wrong passphrase or corrupt encrypted private key");
        } finally {
            Arrays.fill(key, (byte) 0);
        }
    }

    private static byte[] pbkdf2(Digest digest, byte[] passphrase, byte[] salt,
            int iterations, int size) {
        PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator(digest);
        gen.init(passphrase, salt, iterations);
        // The generator takes its size in bits: a 32-octet AES-256 key asks for 256.
        return ((KeyParameter) gen.generateDerivedParameters(size * 8)).getKey();
    }

    // --- private-key export ----------------------------------------------

    private static byte[] algorithmIdentifier(MlDsa.Alg alg) {
        // Fixed header octets are followed by one octet taken from oidLast(); seedPkcs8 and
        // jdkAcceptsBoth embed the result as it is.
        return Bytes.concat(Bytes.hex("300b06096086480165030403"),
                new byte[] {(byte) alg.oidLast()});
    }

    /** A seed-form PKCS#8 PrivateKeyInfo, version 0, holding the 32-octet seed. */
    static byte[] seedPkcs8(SigningKey key) {
        // The header octets are fixed, so key.seed() must be exactly 32 octets; load enforces that
        // length on every key it builds.
        return Bytes.concat(Bytes.hex("3034020100"), algorithmIdentifier(key.alg()),
                Bytes.hex("04228020"), key.seed());
    }

    /** A PEM PRIVATE KEY block, or an AES-256-CBC + PBKDF2-HMAC-SHA256 encrypted one. */
    static String export(SigningKey key, byte[] passphrase) {
        byte[] der = seedPkcs8(key);
        if (passphrase == null) {
            return pem("PRIVATE KEY", der);
        }
        if (passphrase.length == 0) {
            throw new IllegalArgumentException("Passphrase must be nonempty");
        }
        // A fresh salt and IV for each export mean the same key and passphrase never give the same
        // file twice.
        byte[] salt = new byte[16];
        byte[] iv = new byte[16];
        RANDOM.nextBytes(salt);
        RANDOM.nextBytes(iv);
        byte[] secret = pbkdf2(new SHA256Digest(), passphrase, salt,
                PBKDF2_ITERATIONS, 32);
        byte[] ciphertext;
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secret, "AES"),
                    new IvParameterSpec(iv));
            ciphertext = c.doFinal(der);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        } finally {
            Arrays.fill(secret, (byte) 0);
            // The plaintext DER is wiped once it has been encrypted.
            Arrays.fill(der, (byte) 0);
        }
        // No keyLength field is written, which decrypt treats as optional. toByteArray gives the
        // minimal two's-complement count, so 600000 becomes the three octets 09 27 C0. The PRF
        // carries NULL parameters, which decrypt's nullParams check accepts.
        byte[] kdf = tlv(0x30, Bytes.concat(oid(PBKDF2), tlv(0x30, Bytes.concat(
                tlv(0x04, salt),
                tlv(0x02, BigInteger.valueOf(PBKDF2_ITERATIONS).toByteArray()),
                tlv(0x30, Bytes.concat(oid(HMAC_SHA256), Bytes.hex("0500")))))));
        byte[] aes = tlv(0x30, Bytes.concat(oid(AES256_CBC), tlv(0x04, iv)));
        byte[] pbes2 = tlv(0x30, Bytes.concat(oid(PBES2),
                tlv(0x30, Bytes.concat(kdf, aes))));
        // This nesting is exactly what decrypt unwraps: the PBES2 identifier first, then the
        // ciphertext OCTET STRING.
        return pem("ENCRYPTED PRIVATE KEY", tlv(0x30, Bytes.concat(
                pbes2, tlv(0x04, ciphertext))));
    }

    private static String pem(String label, byte[] der) {
        // Lines are cut at 64 characters and each ends in a newline, a layout the PEM pattern
        // reads back.
        String body = Base64.getEncoder().encodeToString(der);
        StringBuilder sb = new StringBuilder(
                "-----BEGIN " + label + "-----\n");
        for (int i = 0; i < body.length(); i += 64) {
            sb.append(body, i, Math.min(body.length(), i + 64)).append('\n');
        }
        return sb.append("-----END " + label + "-----\n").toString();
    }

    // --- minimal DER ------------------------------------------------------

    private record Tlv(int tag, byte[] value, int end) {
    }

    /**
     * Accepts only single-octet tags and lengths of up to three octets, which keeps a length below
     * 2^24 with no int overflow. The long form must be minimal: 81 05 fails because 5 fits the
     * short form, and 82 00 FF fails because of its leading zero. 82 01 00 gives 256.
     */
    private static Tlv read(byte[] data, int pos) throws KeyError {
        if (pos + 2 > data.length) {
            throw new KeyError("Truncated DER");
        }
        int tag = data[pos] & 0xff;
        int first = data[pos + 1] & 0xff;
        if ((tag & 0x1f) == 0x1f) {
            throw new KeyError("Unsupported DER tag");
        }
        pos += 2;
        int length;
        if (first < 0x80) {
            length = first;
        } else {
            int width = first & 0x7f;
            if (width == 0 || width > 3 || pos + width > data.length) {
                throw new KeyError("Unsupported DER length");
            }
            length = 0;
            for (int i = 0; i < width; i++) {
                length = (length << 8) | (data[pos + i] & 0xff);
            }
            if (length < 0x80 || data[pos] == 0) {
                throw new KeyError("Non-minimal DER length");
            }
            pos += width;
        }
        // Comparing against the remaining bytes rather than computing pos + length keeps this
        // check free of overflow.
        if (length > data.length - pos) {
            throw new KeyError("Truncated DER");
        }
        return new Tlv(tag, Arrays.copyOfRange(data, pos, pos + length), pos + length);
    }

    /**
     * Demands a single element with the given tag that spans the whole buffer, and returns its
     * contents.
     */
    private static byte[] one(byte[] data, int tag) throws KeyError {
        Tlv t = read(data, 0);
        if (t.tag() != tag || t.end() != data.length) {
            throw new KeyError("Unexpected DER structure");
        }
        return t.value();
    }

    /**
     * Splits concatenated elements one level deep without descending; an empty value gives an
     * empty list, and any truncated element throws.
     */
    private static List<Tlv> children(byte[] value) throws KeyError {
        List<Tlv> out = new ArrayList<>();
        for (int pos = 0; pos < value.length; ) {
            Tlv t = read(value, pos);
            out.add(t);
            pos = t.end();
        }
        return out;
    }

    private static String algorithmOid(List<Tlv> algId) throws KeyError {
        // Up to two elements are allowed: the OID and optional parameters; callers check whether
        // parameters may be present.
        if (algId.isEmpty() || algId.get(0).tag() != 0x06 || algId.size() > 2) {
            throw new KeyError("Malformed AlgorithmIdentifier");
        }
        byte[] value = algId.get(0).value();
        // The last octet must end an arc, and an arc may not start with 0x80, because that leading
        // zero group would be non-minimal.
        if (value.length == 0 || (value[value.length - 1] & 0x80) != 0) {
            throw new KeyError("Malformed OID");
        }
        List<BigInteger> arcs = new ArrayList<>();
        BigInteger n = BigInteger.ZERO;
        boolean fresh = true;
        for (byte b : value) {
            if (fresh && (b & 0xff) == 0x80) {
                throw new KeyError("Non-minimal OID");
            }
            n = n.shiftLeft(7).or(BigInteger.valueOf(b & 0x7f));
            fresh = (b & 0x80) == 0;
            if (fresh) {
                arcs.add(n);
                n = BigInteger.ZERO;
            }
        }
        BigInteger forty = BigInteger.valueOf(40);
        // The first encoded value packs two arcs: 96 gives 2.16 (96 / 40 = 2, 96 - 80 = 16), and
        // 42 gives 1.2. The first arc is capped at 2, so 2.x absorbs every value of 80 and above.
        BigInteger first = arcs.get(0).divide(forty).min(BigInteger.TWO);
        StringBuilder sb = new StringBuilder().append(first).append('.')
                .append(arcs.get(0).subtract(first.multiply(forty)));
        for (int i = 1; i < arcs.size(); i++) {
            sb.append('.').append(arcs.get(i));
        }
        return sb.toString();
    }

    /**
     * Rejects empty contents and redundant sign octets: 00 7F and FF 80 fail, while 00 80 is
     * accepted as 128.
     */
    private static BigInteger integer(byte[] value) throws KeyError {
        if (value.length == 0 || (value.length > 1
                && ((value[0] == 0 && (value[1] & 0x80) == 0)
                || (value[0] == -1 && (value[1] & 0x80) != 0)))) {
            throw new KeyError("Malformed DER INTEGER");
        }
        return new BigInteger(value);
    }

    /**
     * In the long form, the sign octet that BigInteger adds is dropped: 200 encodes as 81 C8 and
     * 300 as 82 01 2C, while lengths under 128 take one octet.
     */
    private static byte[] tlv(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(value.length + 6);
        out.write(tag);
        int n = value.length;
        if (n < 0x80) {
            out.write(n);
        } else {
            byte[] raw = BigInteger.valueOf(n).toByteArray();
            int skip = raw[0] == 0 ? 1 : 0;
            out.write(0x80 | (raw.length - skip));
            out.write(raw, skip, raw.length - skip);
        }
        out.writeBytes(value);
        return out.toByteArray();
    }

    /** The DER OID content (with its TLV) for a dotted identifier. */
    private static byte[] oid(String dotted) {
        String[] parts = dotted.split("\\.");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long[] arcs = new long[parts.length - 1];
        arcs[0] = 40 * Long.parseLong(parts[0]) + Long.parseLong(parts[1]);
        for (int i = 2; i < parts.length; i++) {
            arcs[i - 1] = Long.parseLong(parts[i]);
        }
        for (long arc : arcs) {
            byte[] chunk = new byte[10];
            int k = chunk.length;
            chunk[--k] = (byte) (arc & 0x7f);
            arc >>>= 7;
            while (arc != 0) {
                chunk[--k] = (byte) (0x80 | (arc & 0x7f));
                arc >>>= 7;
            }
            out.write(chunk, k, chunk.length - k);
        }
        return tlv(0x06, out.toByteArray());
    }
}
