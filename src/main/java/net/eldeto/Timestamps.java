/*
 * Builds RFC 3161 timestamp requests over a SHA-512 digest, checks an authority's reply against
 * the query that produced it, and validates stored tokens against caller-chosen trust anchors. The
 * request bytes from request and the same target go into responseToken, which returns the token
 * bytes. The validator closure runs validate, which re-parses the token, verifies its single CMS
 * signer, builds a PKIX path at genTime, and applies the key, algorithm, EKU, name and ESS checks
 * before building the proof. All shared state is static and built at class initialisation, and
 * every parse goes through strict. Failures leave the entry points as SdppEvidenceException.
 */
package net.eldeto;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Null;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.BERTags;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.tsp.TSTInfo;
import org.bouncycastle.asn1.tsp.TimeStampReq;
import org.bouncycastle.asn1.tsp.TimeStampResp;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * RFC 3161 request building, response checking and token validation against
 * caller-supplied TSA trust anchors, used to bind the caller's SDPP signature
 * in time.
 *
 * <p>The Bouncy Castle CMS engine verifies the signer signature.  This class
 * additionally pins SHA-2 digests, TSA key usage and EKU, signing-certificate
 * identifiers, path validity at genTime, chain signature algorithms, minimum
 * key sizes, RSASSA-PSS parameters, and a revocation-disabled PKIX path.</p>
 */
final class Timestamps {

    // Required timestamp-token OIDs.
    static final String OID_SIGNED_DATA = "1.2.840.113549.1.7.2";
    static final String OID_TST_INFO = "1.2.840.113549.1.9.16.1.4";
    static final String OID_SHA256 = "2.16.840.1.101.3.4.2.1";
    static final String OID_SHA384 = "2.16.840.1.101.3.4.2.2";
    static final String OID_SHA512 = "2.16.840.1.101.3.4.2.3";
    static final String OID_SIGNING_CERT = "1.2.840.113549.1.9.16.2.12";
    static final String OID_SIGNING_CERT_V2 = "1.2.840.113549.1.9.16.2.47";
    static final String OID_TIME_STAMPING = "1.3.6.1.5.5.7.3.8";

    /**
     * OID_RSA_ENCRYPTION and OID_EC_PUBLIC_KEY are accepted as signer algorithms whose hash is
     * taken from the SignerInfo digest. OID_RSASSA_PSS and OID_MGF1 trigger the parameter checks
     * in checkRsaPssParams.
     */
    private static final String OID_RSA_ENCRYPTION = "1.2.840.113549.1.1.1";
    private static final String OID_MGF1 = "1.2.840.113549.1.1.8";
    private static final String OID_RSASSA_PSS = "1.2.840.113549.1.1.10";
    private static final String OID_EC_PUBLIC_KEY = "1.2.840.10045.2.1";

    /**
     * Package-visible, and used as the exact message validate throws when the signer's encryption
     * OID is in PQ_SIGNATURES.
     */
    static final String UNSUPPORTED_TOKEN_ALGORITHM = "unsupported token algorithm";
    /**
     * Built once at class initialisation as an unmodifiable set of the thirty OIDs
     * 2.16.840.1.101.3.4.3.17 through 2.16.840.1.101.3.4.3.46, both ends included.
     */
    private static final Set<String> PQ_SIGNATURES = buildPqSignatureOids();

    private static Set<String> buildPqSignatureOids() {
        Set<String> out = new HashSet<>();
        for (int n = 17; n <= 46; n++) out.add("2.16.840.1.101.3.4.3." + n);
        return Set.copyOf(out);
    }

    /**
     * Captures the Base64 body between the BEGIN and END markers. The lazy quantifier stops at the
     * first END marker, so concatenated certificates give separate matches, and the body may span
     * lines because whitespace is in the character class.
     */
    private static final Pattern CERT = Pattern.compile(
            "-----BEGIN CERTIFICATE-----\\r?\\n([A-Za-z0-9+/=\\s]*?)-----END CERTIFICATE-----");
    /**
     * Groups 1 to 6 are year through second, group 7 is an optional fraction of any length, and
     * group 8 is Z or a sign with four offset digits. Times without seconds, or with a two-digit
     * offset, do not match and are rejected.
     */
    private static final Pattern GEN_TIME = Pattern.compile(
            "^(\\d{4})(\\d{2})(\\d{2})(\\d{2})(\\d{2})(\\d{2})(?:\\.(\\d+))?(Z|[+-]\\d{4})$");

    /**
     * One shared generator supplies every request nonce.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Provider used to verify the TSA signer signature. */
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    /** Loaded from the public-tsa-roots.pem resource on the classpath. */
    static final String PUBLIC_PEM = loadResource();

    /**
     * Rejected outright as a signer digest. It is also the RSASSA-PSS default hash that
     * checkRsaPssParams assumes when a field is omitted.
     */
    private static final String SHA1 = "1.3.14.3.2.26";
    /**
     * Serves both as the SHA-2 allowlist and as the map from digest OID to the JCA name that
     * digest and essRefs use.
     */
    private static final Map<String, String> ALLOWED_SHA2 = Map.of(
            OID_SHA256, "SHA-256", OID_SHA384, "SHA-384", OID_SHA512, "SHA-512");
    /**
     * Named-curve OIDs accepted by checkStrongKey. A key whose curve parameters are anything other
     * than one of these OIDs is refused.
     */
    private static final Set<String> ALLOWED_EC_CURVES = Set.of(
            "1.2.840.10045.3.1.7", "1.3.132.0.34", "1.3.132.0.35");
    /**
     * Maps each accepted RSA signature OID to the digest OID it implies. checkSignerAlgorithms
     * accepts the pair only when that digest equals the SignerInfo digest.
     */
    private static final Map<String, String> RSA_SIGNATURES = Map.of(
            "1.2.840.113549.1.1.11", OID_SHA256,
            "1.2.840.113549.1.1.12", OID_SHA384,
            "1.2.840.113549.1.1.13", OID_SHA512);
    /**
     * Same role as RSA_SIGNATURES, for ECDSA signature OIDs.
     */
    private static final Map<String, String> ECDSA_SIGNATURES = Map.of(
            "1.2.840.10045.4.3.2", OID_SHA256,
            "1.2.840.10045.4.3.3", OID_SHA384,
            "1.2.840.10045.4.3.4", OID_SHA512);
    /**
     * Issuer-signature OIDs allowed on path certificates: the keys of RSA_SIGNATURES and
     * ECDSA_SIGNATURES. PSS is handled separately in checkCertSignature.
     */
    private static final Set<String> ALLOWED_CERT_SIGNATURES = Set.of(
            "1.2.840.113549.1.1.11", "1.2.840.113549.1.1.12", "1.2.840.113549.1.1.13",
            "1.2.840.10045.4.3.2", "1.2.840.10045.4.3.3", "1.2.840.10045.4.3.4");

    private Timestamps() {
    }

    /**
     * The name has no leading slash, so it resolves relative to the package of Timestamps.
     * US-ASCII suffices because PEM armour and Base64 text are ASCII.
     */
    private static String loadResource() {
        try (InputStream in = Timestamps.class.getResourceAsStream("public-tsa-roots.pem")) {
            if (in == null) {
                throw new IllegalStateException("public-tsa-roots.pem resource missing");
            }
            return new String(in.readAllBytes(), StandardCharsets.US_ASCII);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Decodes every PEM certificate block in order using the MIME decoder, which skips line
     * breaks. Any parse failure aborts the whole load, and input without a single block is
     * rejected rather than returning an empty list.
     */
    static List<X509Certificate> loadRoots(byte[] pem) {
        List<X509Certificate> roots = new ArrayList<>();
        // ISO-8859-1 maps each byte to one char, so arbitrary bytes outside the blocks never fail
        // decoding; they are simply not matched.
        Matcher m = CERT.matcher(new String(pem, StandardCharsets.ISO_8859_1));
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            while (m.find()) {
                byte[] der = Base64.getMimeDecoder().decode(m.group(1));
                roots.add((X509Certificate) cf.generateCertificate(new ByteArrayInputStream(der)));
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to load PEM certificates: " + e.getMessage(), e);
        }
        if (roots.isEmpty()) {
            throw new IllegalArgumentException("Supply at least one independently trusted TSA CA certificate in PEM format");
        }
        return List.copyOf(roots);
    }

    /**
     * Parses the bundled PEM on every call, so each caller gets a freshly parsed, unmodifiable
     * list.
     */
    static List<X509Certificate> publicRoots() {
        return loadRoots(PUBLIC_PEM.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Encodes a TimeStampReq as a DER SEQUENCE holding version 1, a MessageImprint over target, a
     * nonce and certReq TRUE. It sends no policy and no extensions. responseToken later requires
     * these same properties of the query it is given.
     */
    static byte[] request(byte[] target) {
        if (target == null || target.length == 0) {
            throw new IllegalArgumentException("Nothing to timestamp");
        }
        // A BigInteger built from a bit count and a random source lies in 0 to 2^128-1, so the
        // nonce is never negative.
        BigInteger nonce = new BigInteger(128, RANDOM);
        ASN1EncodableVector imprint = new ASN1EncodableVector();
        // The AlgorithmIdentifier omits parameters: it is a one-element SEQUENCE holding only the
        // SHA-512 OID.
        imprint.add(new DERSequence(new ASN1ObjectIdentifier(OID_SHA512)));
        // validate and responseToken compute the same Core.sha512 value over a one-element array
        // to compare imprints, so these three calls must stay in step.
        imprint.add(new DEROctetString(Core.sha512(new byte[][]{target})));
        ASN1EncodableVector req = new ASN1EncodableVector();
        req.add(new ASN1Integer(1));
        req.add(new DERSequence(imprint));
        req.add(new ASN1Integer(nonce));
        req.add(ASN1Boolean.TRUE);
        try {
            // An IOException here is rethrown as IllegalStateException rather than declared.
            return new DERSequence(req).getEncoded("DER");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the hashed message of a token's TSTInfo after only the structural checks of strict
     * and info. No signature, certificate or time check is made here.
     */
    static byte[] imprint(byte[] token) {
        try {
            return info(ContentInfo.getInstance(strict(token))).info()
                    .getMessageImprint().getHashedMessage();
        } catch (SdppEvidenceException e) {
            // SdppEvidenceException passes through unchanged. Every other exception, and a
            // StackOverflowError raised while parsing, is wrapped so callers see one exception
            // type.
            throw e;
        } catch (Exception | StackOverflowError e) {
            throw new SdppEvidenceException("Unusable RFC 3161 evidence: " + e.getMessage(), e);
        }
    }

    /** Require one complete DER object with no trailing bytes. */
    private static ASN1Primitive strict(byte[] raw) throws IOException {
        try (ASN1InputStream in = new ASN1InputStream(raw)) {
            ASN1Primitive obj = in.readObject();
            // readObject returns null for empty input, and a further read() other than -1 means
            // bytes follow the first object. Both cases fail, so input with anything after the
            // object is refused.
            if (obj == null || in.read() != -1) {
                throw new IOException("Empty or trailing DER data");
            }
            return obj;
        }
    }

    /** GeneralizedTime of the form {@code yyyyMMddHHmmss[.f+]} followed by {@code Z} or a {@code ±hhmm} offset. */
    private static Instant parseGenTime(ASN1GeneralizedTime gt) {
        if (gt == null) throw new SdppEvidenceException("Missing genTime");
        String ts = gt.getTimeString();
        Matcher m = GEN_TIME.matcher(ts);
        if (!m.matches()) {
            throw new SdppEvidenceException("Unsupported GeneralizedTime: " + ts);
        }
        int year = Integer.parseInt(m.group(1));
        int month = Integer.parseInt(m.group(2));
        int day = Integer.parseInt(m.group(3));
        int hour = Integer.parseInt(m.group(4));
        int minute = Integer.parseInt(m.group(5));
        int second = Integer.parseInt(m.group(6));
        int nanos = 0;
        String frac = m.group(7);
        // The fraction is scaled to exactly nine digits: digits past the ninth are dropped and
        // short fractions are padded. For example, ".5" gives 500000000 and ".123" gives
        // 123000000.
        if (frac != null) {
            for (int i = 0; i < 9; i++) {
                nanos *= 10;
                if (i < frac.length()) {
                    nanos += frac.charAt(i) - '0';
                }
            }
        }
        String tz = m.group(8);
        ZoneOffset offset;
        if ("Z".equals(tz)) {
            offset = ZoneOffset.UTC;
        } else {
            // The sign is applied to both hours and minutes, so "-0530" becomes ofHoursMinutes(-5,
            // -30). ZoneOffset requires the two parts to share a sign.
            int sign = tz.charAt(0) == '-' ? -1 : 1;
            int oh = Integer.parseInt(tz.substring(1, 3));
            int om = Integer.parseInt(tz.substring(3, 5));
            offset = ZoneOffset.ofHoursMinutes(sign * oh, sign * om);
        }
        try {
            // OffsetDateTime.of rejects out-of-range fields the regex lets through, such as month
            // 13 or day 31 of a 30-day month. That failure becomes an SdppEvidenceException.
            return OffsetDateTime.of(year, month, day, hour, minute, second, nanos, offset).toInstant();
        } catch (DateTimeException e) {
            throw new SdppEvidenceException("Invalid GeneralizedTime: " + ts, e);
        }
    }

    /** Allow only absent or DER NULL parameters for SHA-2/ECDSA identifiers. */
    private static void checkNullOrAbsentParams(ASN1Encodable params) {
        // A Java null and an ASN1Null both pass; any other parameter object fails.
        if (params != null && !(params instanceof ASN1Null)) {
            throw new SdppEvidenceException("Unexpected algorithm parameters");
        }
    }

    /**
     * Validate RSASSA-PSS parameters as one strict [0]-[3] sequence,
     * SHA-2 plus MGF1(same SHA-2), positive salt, and trailer field 1.
     */
    private static String checkRsaPssParams(ASN1Encodable params) {
        // PSS parameters cannot be omitted, because absence would select the SHA-1 defaults. Null
        // and NULL are therefore refused before parsing.
        if (params == null || params instanceof ASN1Null) {
            throw new SdppEvidenceException("RSASSA-PSS parameters missing (defaults to SHA-1)");
        }
        ASN1Sequence seq;
        try {
            seq = ASN1Sequence.getInstance(params);
        } catch (IllegalArgumentException e) {
            throw new SdppEvidenceException("Malformed RSASSA-PSS parameters", e);
        }
        // Starts from the values an omitted field implies: SHA-1 hash, MGF1 with SHA-1, a 20-byte
        // salt and trailer 1. The checks after the loop then reject any SHA-1 default that was not
        // overridden.
        String hashOid = SHA1, mgfOid = OID_MGF1, mgfHashOid = SHA1;
        BigInteger saltLength = BigInteger.valueOf(20);
        BigInteger trailerField = BigInteger.ONE;
        // lastTag forces strictly increasing tags, each at most 3, so a repeated or reordered
        // field fails. For example, [0],[2] is accepted, but [2],[0] or [1],[1] is not.
        int lastTag = -1;
        for (int i = 0; i < seq.size(); i++) {
            ASN1Encodable elem = seq.getObjectAt(i);
            // Every field must be an explicit context-specific tag; universal or implicitly tagged
            // forms fail.
            if (!(elem instanceof ASN1TaggedObject tag)
                    || tag.getTagClass() != BERTags.CONTEXT_SPECIFIC || !tag.isExplicit()) {
                throw new SdppEvidenceException("Malformed RSASSA-PSS parameters");
            }
            int tagNo = tag.getTagNo();
            if (tagNo <= lastTag || tagNo > 3) {
                throw new SdppEvidenceException("Malformed RSASSA-PSS parameters");
            }
            lastTag = tagNo;
            ASN1Primitive inner = tag.getExplicitBaseObject().toASN1Primitive();
            switch (tagNo) {
                case 0 -> {
                    AlgorithmIdentifier alg = AlgorithmIdentifier.getInstance(inner);
                    hashOid = alg.getAlgorithm().getId();
                    // The hash AlgorithmIdentifier may itself carry only absent or NULL
                    // parameters.
                    checkNullOrAbsentParams(alg.getParameters());
                }
                case 1 -> {
                    AlgorithmIdentifier mgf = AlgorithmIdentifier.getInstance(inner);
                    mgfOid = mgf.getAlgorithm().getId();
                    // MGF1 without parameters would leave its hash unspecified, so it is refused
                    // here rather than falling back to the SHA-1 default.
                    if (!OID_MGF1.equals(mgfOid) || mgf.getParameters() == null) {
                        throw new SdppEvidenceException("Unsupported RSASSA-PSS mask generation function");
                    }
                    AlgorithmIdentifier mgfHash = AlgorithmIdentifier.getInstance(mgf.getParameters());
                    mgfHashOid = mgfHash.getAlgorithm().getId();
                    checkNullOrAbsentParams(mgfHash.getParameters());
                }
                // Salt and trailer stay BigInteger, so a very large encoded integer cannot
                // overflow before the range checks below.
                case 2 -> saltLength = ASN1Integer.getInstance(inner).getValue();
                case 3 -> trailerField = ASN1Integer.getInstance(inner).getValue();
                default -> throw new SdppEvidenceException("Malformed RSASSA-PSS parameters");
            }
        }
        // Worked case: [0]=SHA-384, [1]=MGF1(SHA-384), [2]=48 passes and returns the SHA-384 OID.
        // The same input with MGF1(SHA-256) fails the hash match, and [2]=0 fails the salt check.
        if (!ALLOWED_SHA2.containsKey(hashOid)) {
            throw new SdppEvidenceException("Unsupported RSASSA-PSS hash algorithm");
        }
        if (!OID_MGF1.equals(mgfOid) || !hashOid.equals(mgfHashOid)) {
            throw new SdppEvidenceException("RSASSA-PSS MGF1 hash must match hashAlgorithm");
        }
        if (saltLength.signum() <= 0) {
            throw new SdppEvidenceException("RSASSA-PSS saltLength must be positive");
        }
        if (!BigInteger.ONE.equals(trailerField)) {
            throw new SdppEvidenceException("RSASSA-PSS trailerField must be 1");
        }
        return hashOid;
    }

    /** Minimum asymmetric key strength for the TSA signer and its CA path. */
    private static void checkStrongKey(X509Certificate cert, String context) {
        // RSA keys are judged by modulus bit length, so 2048 bits passes and 2047 fails. EC keys
        // are judged by the curve OID in the encoded SubjectPublicKeyInfo, so explicitly encoded
        // curve parameters are refused even for an allowed curve. Any other key type is refused.
        PublicKey key = cert.getPublicKey();
        if (key instanceof RSAPublicKey rsa) {
            if (rsa.getModulus().bitLength() < 2048) {
                throw new SdppEvidenceException(context + " uses an RSA key under 2048 bits");
            }
            return;
        }
        if (key instanceof ECPublicKey) {
            SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(key.getEncoded());
            ASN1Encodable curveParam = spki.getAlgorithm().getParameters();
            if (curveParam instanceof ASN1ObjectIdentifier oid
                    && ALLOWED_EC_CURVES.contains(oid.getId())) {
                return;
            }
            throw new SdppEvidenceException(context + " uses an unsupported or weak EC curve");
        }
        throw new SdppEvidenceException(context + " uses an unsupported public key algorithm");
    }

    /**
     * Fail-closed SignerInfo digest/signature policy. The CMS engine verifies
     * the signatures; this layer pins SHA-2-family usage and each key type.
     */
    private static void checkSignerAlgorithms(SignerInformation si, X509Certificate leaf) {
        // Checks run in order: SHA-1 first with its own message, then membership in ALLOWED_SHA2,
        // then the signature OID against the key type of leaf.
        String digestOid = si.getDigestAlgOID();
        if (SHA1.equals(digestOid)) {
            throw new SdppEvidenceException("SHA-1 signer digest is not acceptable");
        }
        if (!ALLOWED_SHA2.containsKey(digestOid)) {
            throw new SdppEvidenceException("Unsupported signer digest algorithm");
        }
        AlgorithmIdentifier encAlg =
                si.toASN1Structure().getDigestEncryptionAlgorithm();
        String encOid = encAlg.getAlgorithm().getId();
        PublicKey key = leaf.getPublicKey();
        // For an RSA key three forms pass: PSS whose parameters name the digest hash, the bare
        // OID_RSA_ENCRYPTION, or an RSA signature OID whose implied digest equals digestOid. For
        // example, a SHA-384 digest with the SHA-256 signature OID fails.
        if (key instanceof RSAPublicKey) {
            if (OID_RSASSA_PSS.equals(encOid)) {
                String pssHash = checkRsaPssParams(encAlg.getParameters());
                if (!pssHash.equals(digestOid)) {
                    throw new SdppEvidenceException(
                            "RSASSA-PSS hashAlgorithm does not match SignerInfo digestAlgorithm");
                }
                return;
            }
            if (OID_RSA_ENCRYPTION.equals(encOid)) {
                return;
            }
            String implied = RSA_SIGNATURES.get(encOid);
            if (implied != null && implied.equals(digestOid)) return;
            throw new SdppEvidenceException("Unsupported RSA signer signature algorithm");
        }
        // An EC key accepts OID_EC_PUBLIC_KEY or an ECDSA OID whose implied digest matches. PSS
        // and RSA OIDs never pass with an EC key.
        if (key instanceof ECPublicKey) {
            if (OID_EC_PUBLIC_KEY.equals(encOid)) {
                return;
            }
            String implied = ECDSA_SIGNATURES.get(encOid);
            if (implied != null && implied.equals(digestOid)) return;
            throw new SdppEvidenceException("Unsupported ECDSA signer signature algorithm");
        }
        // Keys that are neither RSA nor EC fail here. In validate, checkStrongKey has already
        // refused them.
        throw new SdppEvidenceException("Unsupported TSA signer key algorithm");
    }

    /**
     * Fail-closed check of a certificate's issuer-signature algorithm matching
     * {@link #checkSignerAlgorithms}: SHA-2-family RSA/PSS and ECDSA only.
     */
    private static void checkCertSignature(X509Certificate cert) throws IOException {
        // A PSS signature passes only if its encoded parameters parse as one strict DER object and
        // satisfy checkRsaPssParams. Missing parameters reach checkRsaPssParams as null and fail
        // there.
        String sigOid = cert.getSigAlgOID();
        if (OID_RSASSA_PSS.equals(sigOid)) {
            byte[] params = cert.getSigAlgParams();
            checkRsaPssParams(params == null ? null : strict(params));
            return;
        }
        if (!ALLOWED_CERT_SIGNATURES.contains(sigOid)) {
            throw new SdppEvidenceException(
                    "TSA certificate path uses an unsupported or weak signature algorithm");
        }
    }

    /**
     * Pairs the parsed SignedData with its TSTInfo so callers need not parse the token twice.
     */
    private record Info(SignedData signedData, TSTInfo info) {
    }

    /**
     * Extracts the SignedData and its TSTInfo, requiring version 1, a SHA-512
     * imprint and no critical TSTInfo extensions.
     */
    private static Info info(ContentInfo token) {
        // The outer content type must be SignedData, and the encapsulated type must be TSTInfo
        // with non-empty octets. A token whose eContent is absent fails here.
        if (token == null || !token.getContentType().getId().equals(OID_SIGNED_DATA)) {
            throw new SdppEvidenceException("Expected a CMS SignedData timestamp token");
        }
        SignedData sd = SignedData.getInstance(token.getContent());
        ContentInfo enc = sd.getEncapContentInfo();
        ASN1Encodable content = enc.getContent();
        if (!enc.getContentType().getId().equals(OID_TST_INFO) || content == null
                || ASN1OctetString.getInstance(content).getOctets().length == 0) {
            throw new SdppEvidenceException("Token does not contain TSTInfo");
        }
        TSTInfo info;
        try {
            // The TSTInfo octets also go through strict, so trailing bytes inside eContent are
            // refused. The IOException becomes an IllegalArgumentException, which the entry points
            // wrap.
            info = TSTInfo.getInstance(strict(ASN1OctetString.getInstance(content).getOctets()));
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        // Only SHA-512 imprints are accepted, matching what request produces. A token imprinted
        // with any other hash fails even if it is otherwise well formed.
        if (!info.getVersion().getValue().equals(BigInteger.ONE)
                || !info.getMessageImprint().getHashAlgorithm().getAlgorithm().getId().equals(OID_SHA512)) {
            throw new SdppEvidenceException("Expected version 1 TSTInfo with a SHA-512 imprint");
        }
        // Non-critical extensions are ignored. Any critical one fails, since no extension is
        // interpreted here.
        Extensions exts = info.getExtensions();
        if (exts != null) {
            for (ASN1ObjectIdentifier oid : exts.getExtensionOIDs()) {
                if (exts.getExtension(oid).isCritical()) {
                    throw new SdppEvidenceException("Unsupported critical TSTInfo extension");
                }
            }
        }
        return new Info(sd, info);
    }

    /**
     * alg is a JCA name from ALLOWED_SHA2 or "SHA-1". A missing algorithm is reported as
     * IllegalArgumentException.
     */
    private static byte[] digest(String alg, byte[] data) {
        try {
            return MessageDigest.getInstance(alg).digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException("Unsupported hash algorithm " + alg, e);
        }
    }

    /** Distinguished-name comparison used for issuer and TSA name matching. */
    private static boolean nameEquals(X500Name a, X500Name b) {
        // Every DN comparison goes through this one method, so changing its rule changes issuer
        // matching and TSA-name matching together.
        return a.equals(b);
    }

    /**
     * True when the certificate hash matches and, if an {@code IssuerSerial}
     * is present, its serial number and a directory-name issuer match too.
     */
    private static boolean checkEssCertId(X509Certificate cert, byte[] hash,
                                          String hashAlg, IssuerSerial issuerSerial) throws Exception {
        // The hash covers the full DER encoding of the certificate and is compared byte for byte.
        // A mismatch ends the check before the optional IssuerSerial is examined.
        if (!Arrays.equals(digest(hashAlg, cert.getEncoded()), hash)) {
            return false;
        }
        if (issuerSerial == null) {
            return true;
        }
        // The serial must match, and then at least one directoryName among the issuer GeneralNames
        // must equal the certificate issuer. Other GeneralName forms are skipped, so an
        // IssuerSerial with no directoryName never matches.
        if (!issuerSerial.getSerial().getValue().equals(cert.getSerialNumber())) {
            return false;
        }
        X500Name issuer = X500Name.getInstance(cert.getIssuerX500Principal().getEncoded());
        for (GeneralName gn : issuerSerial.getIssuer().getNames()) {
            if (gn.getTagNo() == GeneralName.directoryName
                    && nameEquals(X500Name.getInstance(gn.getName()), issuer)) {
                return true;
            }
        }
        return false;
    }

    /**
     * One ESS identifier reduced to its hash bytes, the JCA name of its hash, and its optional
     * IssuerSerial.
     */
    private record CertRef(byte[] hash, String alg, IssuerSerial issuerSerial) {
    }

    /** Extracts the certificate references of an ESS v1 or v2 signing-certificate attribute. */
    private static List<CertRef> essRefs(Attribute attr) {
        List<CertRef> refs = new ArrayList<>();
        // Only the first attribute value is read. validate rejects attributes that do not hold
        // exactly one value before calling this.
        ASN1Encodable value = attr.getAttrValues().getObjectAt(0);
        if (attr.getAttrType().getId().equals(OID_SIGNING_CERT)) {
            for (ESSCertID id : SigningCertificate.getInstance(value).getCerts()) {
                // Version 1 identifiers carry no algorithm field, so their hash is always computed
                // as SHA-1.
                refs.add(new CertRef(id.getCertHash(), "SHA-1", id.getIssuerSerial()));
            }
        } else {
            for (ESSCertIDv2 id : SigningCertificateV2.getInstance(value).getCerts()) {
                AlgorithmIdentifier ha = id.getHashAlgorithm();
                // An absent hashAlgorithm means the SHA-256 default. A present non-SHA-2 algorithm
                // fails here instead of yielding a reference that could never match.
                String oid = ha == null ? OID_SHA256 : ha.getAlgorithm().getId();
                String alg = ALLOWED_SHA2.get(oid);
                if (alg == null) {
                    throw new SdppEvidenceException("Unsupported ESSCertIDv2 hash algorithm " + oid);
                }
                refs.add(new CertRef(
                        id.getCertHash(), alg, id.getIssuerSerial()));
            }
        }
        return refs;
    }

    /**
     * Copies the anchors once, so later changes to the caller's list do not affect the returned
     * validator. The closure turns every failure other than SdppEvidenceException into one.
     */
    static Core.Validator validator(List<X509Certificate> roots) {
        if (roots == null || roots.isEmpty()) {
            throw new IllegalArgumentException("No TSA trust anchor supplied");
        }
        List<X509Certificate> trusted = List.copyOf(roots);
        return (raw, target) -> {
            try {
                return validate(trusted, raw, target);
            } catch (SdppEvidenceException e) {
                throw e;
            } catch (Exception | StackOverflowError e) {
                throw new SdppEvidenceException("Unusable RFC 3161 evidence: " + e.getMessage(), e);
            }
        };
    }

    private static Core.ValidatedTimestamp validate(
            List<X509Certificate> roots, byte[] raw, byte[] target) throws Exception {
        // Sizes are bounded before any parsing: the token must be 1 byte to 128 KiB (131072
        // bytes), and the target must be non-empty.
        if (raw == null || raw.length == 0 || raw.length > 128 * 1024 || target == null || target.length == 0) {
            throw new SdppEvidenceException("Unexpected token or target size");
        }
        ContentInfo ci = ContentInfo.getInstance(strict(raw));
        TSTInfo info = info(ci).info();
        // The imprint is compared with SHA-512 of target before any signature work, so a token
        // over different data fails early.
        if (!Arrays.equals(info.getMessageImprint().getHashedMessage(),
                Core.sha512(new byte[][]{target}))) {
            throw new SdppEvidenceException("Timestamp imprint does not match the SDPP signature");
        }
        CMSSignedData cms = new CMSSignedData(ci);
        Collection<SignerInformation> signers = cms.getSignerInfos().getSigners();
        // Exactly one SignerInfo is allowed, so the choice of signer is never ambiguous.
        if (signers.size() != 1) {
            throw new IllegalArgumentException("signer_infos should contain exactly one entry");
        }
        SignerInformation si = signers.iterator().next();

        // Signer OIDs in PQ_SIGNATURES get the distinct UNSUPPORTED_TOKEN_ALGORITHM message, and
        // this check runs before the other algorithm rules.
        if (PQ_SIGNATURES.contains(si.getEncryptionAlgOID())) {
            throw new SdppEvidenceException(UNSUPPORTED_TOKEN_ALGORITHM);
        }
        if (SHA1.equals(si.getDigestAlgOID())) {
            throw new SdppEvidenceException("SHA-1 signer digest is not acceptable");
        }
        AttributeTable signedAttrs = si.getSignedAttributes();
        List<Attribute> ess = new ArrayList<>();
        Set<String> essTypes = new HashSet<>();
        // Gathers every v1 and v2 signing-certificate attribute. Other signed attributes are not
        // examined here.
        if (signedAttrs != null) {
            for (Attribute attr : signedAttrs.toASN1Structure().getAttributes()) {
                String type = attr.getAttrType().getId();
                if (type.equals(OID_SIGNING_CERT) || type.equals(OID_SIGNING_CERT_V2)) {
                    ess.add(attr);
                    essTypes.add(type);
                }
            }
        }
        // At least one signing-certificate attribute, and no type repeated.
        if (ess.isEmpty() || essTypes.size() != ess.size()) {
            // One v1 plus one v2 attribute passes (two attributes, two types), while two v2
            // attributes fail (two attributes, one type).
            throw new SdppEvidenceException("Missing or repeated signing-certificate attribute");
        }

        // genTime is parsed first because it is the validation date for both the PKIX builder and
        // the per-certificate validity loop.
        Instant moment = parseGenTime(info.getGenTime());

        JcaX509CertificateConverter conv = new JcaX509CertificateConverter();
        List<X509Certificate> certs = new ArrayList<>();
        // getMatches(null) returns every certificate carried in the token. These become signer
        // candidates and the pool for path building.
        for (X509CertificateHolder holder : cms.getCertificates().getMatches(null)) {
            certs.add(conv.getCertificate(holder));
        }
        X509Certificate leaf = null;
        // Token certificates are searched before the trust anchors, and the first one the
        // SignerInfo SID matches becomes the signer. A signer that is itself an anchor therefore
        // need not be embedded in the token.
        List<X509Certificate> candidates = new ArrayList<>(certs);
        candidates.addAll(roots);
        for (X509Certificate c : candidates) {
            if (si.getSID().match(new X509CertificateHolder(c.getEncoded()))) {
                leaf = c;
                break;
            }
        }
        if (leaf == null) {
            throw new SdppEvidenceException("TSA signature or certification path did not validate");
        }
        // Key strength and algorithm policy run before the signature is verified, so a weak or
        // mismatched algorithm fails even when the signature is correct.
        checkStrongKey(leaf, "TSA signer certificate");
        checkSignerAlgorithms(si, leaf);
        boolean ok;
        try {
            // Any exception during verification counts as failure and yields the same message as a
            // wrong signature or an unbuildable path.
            ok = si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(leaf));
        } catch (Exception e) {
            ok = false;
        }
        if (!ok) {
            throw new SdppEvidenceException("TSA signature or certification path did not validate");
        }

        // Path building uses genTime as its date, not the current time, so validity is judged at
        // the moment the token claims.
        List<X509Certificate> path = certPath(leaf, certs, roots, Date.from(moment));
        if (path == null) {
            throw new SdppEvidenceException("TSA signature or certification path did not validate");
        }

        // The signer must carry a critical extended key usage that permits
        // timestamping and nothing else.
        Set<String> critical = leaf.getCriticalExtensionOIDs();
        // The EKU must be critical and contain only the timestamping OID. For example, an EKU
        // listing timestamping plus one other purpose fails.
        List<String> eku = leaf.getExtendedKeyUsage();
        if (critical == null || !critical.contains(Extension.extendedKeyUsage.getId())
                || eku == null || eku.size() != 1 || !eku.get(0).equals(OID_TIME_STAMPING)) {
            throw new SdppEvidenceException(
                    "TSA signer must have critical, exclusive timestamp-signing EKU");
        }
        boolean[] ku = leaf.getKeyUsage();
        // A missing KeyUsage extension passes. When it is present, bit 0 (digitalSignature) or bit
        // 1 (nonRepudiation) must be set, and the length tests guard against short arrays.
        if (ku != null && !(ku.length > 0 && ku[0] || ku.length > 1 && ku[1])) {
            throw new SdppEvidenceException("TSA key usage does not permit signing");
        }
        GeneralName tsa = info.getTsa();
        // An absent tsa field skips this check. When present, it must equal the signer subject as
        // a directoryName, or match one subjectAltName entry byte for byte in DER.
        if (tsa != null) {
            boolean match = false;
            X500Name subject = X500Name.getInstance(
                    leaf.getSubjectX500Principal().getEncoded());
            if (tsa.getTagNo() == GeneralName.directoryName) {
                match = nameEquals(X500Name.getInstance(tsa.getName()), subject);
            }
            if (!match) {
                byte[] want = tsa.getEncoded("DER");
                byte[] sanExt = leaf.getExtensionValue(Extension.subjectAlternativeName.getId());
                if (sanExt != null) {
                    GeneralNames sans = GeneralNames.getInstance(
                            ASN1OctetString.getInstance(sanExt).getOctets());
                    for (GeneralName san : sans.getNames()) {
                        if (Arrays.equals(san.getEncoded("DER"), want)) {
                            match = true;
                            break;
                        }
                    }
                }
            }
            if (!match) {
                throw new SdppEvidenceException("TSA name does not identify signer");
            }
        }
        // Starts from the leaf's expiry and lowers it to the earliest notAfter on the path. For
        // example, a leaf that outlives its issuing CA reports the CA's notAfter.
        Instant notAfter = path.get(0).getNotAfter().toInstant();
        for (int i = 0; i < path.size(); i++) {
            X509Certificate c = path.get(i);
            Instant certNotBefore = c.getNotBefore().toInstant();
            Instant certNotAfter = c.getNotAfter().toInstant();
            // Both bounds are inclusive: a genTime exactly at notBefore or notAfter is accepted.
            if (moment.isBefore(certNotBefore) || moment.isAfter(certNotAfter)) {
                throw new SdppEvidenceException("TSA certificate path not valid at genTime");
            }
            checkStrongKey(c, "TSA certificate path");
            // Every certificate but the trust anchor must use an allowed
            // signature algorithm.
            if (i < path.size() - 1) {
                // The last element is the anchor that certPath appended, and its signature
                // algorithm is not policed. When the signer is itself an anchor, the path has one
                // element and nothing here is checked.
                checkCertSignature(c);
            }
            // Earliest expiry along the path.
            if (certNotAfter.isBefore(notAfter)) {
                notAfter = certNotAfter;
            }
        }

        // Bind the verified path to the signed attributes: the first identifier
        // must name the signer, each further one some certificate in the path.
        for (Attribute attr : ess) {
            // Each attribute must hold exactly one value, because essRefs reads only the first.
            if (attr.getAttrValues().size() != 1) {
                throw new SdppEvidenceException("Invalid signing-certificate attribute");
            }
            List<CertRef> ids = essRefs(attr);
            // An attribute whose identifier list is empty fails. When both v1 and v2 attributes
            // are present, each must pass on its own.
            boolean good = !ids.isEmpty() && checkEssCertId(
                    leaf, ids.get(0).hash(), ids.get(0).alg(), ids.get(0).issuerSerial());
            for (int i = 1; good && i < ids.size(); i++) {
                good = false;
                for (X509Certificate c : path) {
                    if (checkEssCertId(c, ids.get(i).hash(), ids.get(i).alg(),
                            ids.get(i).issuerSerial())) {
                        good = true;
                        break;
                    }
                }
            }
            if (!good) {
                throw new SdppEvidenceException(
                        "Signing-certificate identifier does not match TSA path");
            }
        }
        // genTime is reported in whole seconds, so any parsed fraction is dropped from the proof.
        // The subject label comes from humanFriendly, and the expiry is the earliest on the path.
        TimestampProof proof = new TimestampProof(
                moment.getEpochSecond(),
                humanFriendly(X500Name.getInstance(leaf.getSubjectX500Principal().getEncoded())),
                notAfter.getEpochSecond());
        // The full Instant, fraction included, is returned beside the proof.
        return new Core.ValidatedTimestamp(proof, moment);
    }

    private static List<X509Certificate> certPath(X509Certificate leaf,
                                                  List<X509Certificate> certs,
                                                  List<X509Certificate> roots, Date moment) {
        // A signer equal to a trust anchor becomes a one-element path without calling the builder.
        for (X509Certificate root : roots) {
            if (root.equals(leaf)) return List.of(leaf);
        }
        try {
            Set<TrustAnchor> anchors = new HashSet<>();
            // Anchors are created without name constraints (null).
            for (X509Certificate root : roots) anchors.add(new TrustAnchor(root, null));
            X509CertSelector selector = new X509CertSelector();
            // The selector targets the leaf, so the builder must find the leaf in the cert store.
            // That is why it is added to the pool below.
            selector.setCertificate(leaf);
            PKIXBuilderParameters params = new PKIXBuilderParameters(anchors, selector);
            // Revocation checking is off, and the path is validated at genTime rather than now.
            // Only the token's certificates plus the leaf are available as intermediates.
            params.setRevocationEnabled(false);
            params.setDate(moment);
            List<X509Certificate> pool = new ArrayList<>(certs);
            pool.add(leaf);
            params.addCertStore(CertStore.getInstance(
                    "Collection", new CollectionCertStoreParameters(pool)));
            PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult)
                    CertPathBuilder.getInstance("PKIX").build(params);
            // The built CertPath starts at the leaf and omits the trust anchor. The anchor is
            // appended so callers see the leaf first and the anchor last.
            List<X509Certificate> path = new ArrayList<>();
            for (Certificate c :
                    result.getCertPath().getCertificates()) {
                path.add((X509Certificate) c);
            }
            path.add(result.getTrustAnchor().getTrustedCert());
            return path;
        } catch (Exception e) {
            // Any build failure returns null, which validate reports with its generic path
            // message.
            return null;
        }
    }

    /**
     * Insertion-ordered map from attribute type OID to display label, filled once by the static
     * block. Unknown types are shown by their dotted OID.
     */
    private static final Map<String, String> NAME_TYPES = new LinkedHashMap<>();

    static {
        for (String[] t : new String[][]{
                {"2.5.4.3", "Common Name"}, {"2.5.4.4", "Surname"},
                {"2.5.4.5", "Serial Number"}, {"2.5.4.6", "Country"},
                {"2.5.4.7", "Locality"}, {"2.5.4.8", "State/Province"},
                {"2.5.4.9", "Street Address"}, {"2.5.4.10", "Organization"},
                {"2.5.4.11", "Organizational Unit"}, {"2.5.4.12", "Title"},
                {"2.5.4.15", "Business Category"}, {"2.5.4.17", "Postal Code"},
                {"2.5.4.20", "Telephone Number"}, {"2.5.4.41", "Name"},
                {"2.5.4.42", "Given Name"}, {"2.5.4.43", "Initials"},
                {"2.5.4.44", "Generation Qualifier"}, {"2.5.4.45", "Unique Identifier"},
                {"2.5.4.46", "DN Qualifier"}, {"2.5.4.65", "Pseudonym"},
                {"2.5.4.97", "Organization Identifier"},
                {"1.2.840.113549.1.9.1", "Email Address"},
                {"1.3.6.1.4.1.311.60.2.1.1", "Incorporation Locality"},
                {"1.3.6.1.4.1.311.60.2.1.2", "Incorporation State/Province"},
                {"1.3.6.1.4.1.311.60.2.1.3", "Incorporation Country"},
                {"0.9.2342.19200300.100.1.25", "Domain Component"},
                {"0.2.262.1.10.7.20", "Name Distinguisher"},
                {"2.23.133.2.1", "TPM Manufacturer"}, {"2.23.133.2.2", "TPM Model"},
                {"2.23.133.2.3", "TPM Version"}, {"2.5.4.13", "Description"},
                {"2.5.4.16", "Postal Address"}, {"2.5.4.18", "Post Office Box"}}) {
            NAME_TYPES.put(t[0], t[1]);
        }
    }

    /**
     * String types yield their text, checked both as given and after toASN1Primitive. Anything
     * else falls back to the primitive's toString.
     */
    private static String valueText(ASN1Encodable value) {
        if (value instanceof ASN1String s) {
            return s.getString();
        }
        ASN1Primitive p = value.toASN1Primitive();
        if (p instanceof ASN1String s) {
            return s.getString();
        }
        return p.toString();
    }

    /** Human-readable X.509 subject summary. */
    static String humanFriendly(X500Name name) {
        // Values are grouped per label in the order labels first appear. For example, two
        // Organizational Unit values a and b become one entry, "Organizational Unit: a, b".
        Map<String, Object> data = new LinkedHashMap<>();
        String last = null;
        for (RDN rdn : name.getRDNs()) {
            for (AttributeTypeAndValue tv : rdn.getTypesAndValues()) {
                String oid = tv.getType().getId();
                String field = NAME_TYPES.getOrDefault(oid, oid);
                last = field;
                String text = valueText(tv.getValue());
                Object prior = data.get(field);
                if (prior == null) {
                    data.put(field, text);
                } else if (prior instanceof List<?> list) {
                    List<Object> nested = new ArrayList<>();
                    nested.add(list);
                    nested.add(text);
                    data.put(field, nested);
                } else {
                    List<Object> l = new ArrayList<>();
                    l.add(prior);
                    l.add(text);
                    data.put(field, l);
                }
            }
        }
        List<String> keys = new ArrayList<>(data.keySet());
        // The final order depends only on whether the last attribute read is Country. RDNs read as
        // C, O, CN keep the keys C, O, CN, which the later reversal prints as CN, O, C. RDNs read
        // as CN, O, C are reversed to C, O, CN and again print CN, O, C.
        if ("Country".equals(last)) {
            Collections.reverse(keys);
        }
        List<String> toJoin = new ArrayList<>();
        for (String key : keys) {
            toJoin.add(key + ": " + humanize(data.get(key)));
        }
        // If any entry contains a comma, entries are separated by "; " so that multi-value entries
        // stay distinguishable; otherwise ", " is used.
        boolean comma = toJoin.stream().anyMatch(s -> s.contains(","));
        Collections.reverse(toJoin);
        return String.join(comma ? "; " : ", ", toJoin);
    }

    /** Flattens repeated attribute values, joined with ", ". */
    private static String humanize(Object value) {
        // Recurses through lists, so a value at any depth ends up as one comma-joined string.
        if (value instanceof List<?> list) {
            List<String> parts = new ArrayList<>();
            for (Object o : list) {
                parts.add(humanize(o));
            }
            return String.join(", ", parts);
        }
        return (String) value;
    }

    /** Raw encoding of the second element of a DER sequence, or null if absent or malformed. */
    private static byte[] secondElement(byte[] der) {
        // Returns the token exactly as it was encoded in the response. It reads the outer SEQUENCE
        // header, skips the first element, and copies from the second element's tag through the
        // end of its content.
        int[] outer;
        int pos;
        try {
            outer = header(der, 0);
            pos = outer[0];
            int[] first = header(der, pos);
            pos = first[0] + first[1];
            // If the first element already reaches the end of the outer content, there is no
            // second element.
            if (pos >= outer[0] + outer[1]) {
                return null;
            }
            int[] second = header(der, pos);
            return Arrays.copyOfRange(der, pos, second[0] + second[1]);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** DER header (value offset, length) within bytes already held in memory. */
    private static int[] header(byte[] d, int pos) {
        // Example: bytes 30 82 01 F4 at pos give a length byte of 82, meaning two length bytes
        // follow, and a length of 0x01F4 = 500. The result is {pos + 4, 500}.
        int p = pos + 1;
        // High-tag-number form: skip the following tag bytes while their top bit is set, then step
        // past the final tag byte.
        if ((d[pos] & 0x1F) == 0x1F) {
            while ((d[p] & 0x80) != 0) {
                p++;
            }
            p++;
        }
        int len = d[p++] & 0xFF;
        // Long form: the low seven bits count the length bytes. A count of 0 (indefinite length)
        // or more than 4 fails.
        if (len >= 0x80) {
            int n = len & 0x7F;
            if (n == 0 || n > 4) {
                throw new IllegalArgumentException("unsupported length");
            }
            len = 0;
            for (int i = 0; i < n; i++) {
                len = (len << 8) | (d[p++] & 0xFF);
            }
        }
        // A four-byte length with its top bit set turns negative as an int. That case is caught
        // here, along with any length that runs past the buffer.
        if (len < 0 || p + len > d.length) {
            throw new IllegalArgumentException("truncated");
        }
        return new int[]{p, len};
    }

    /**
     * Checks an authority's reply against the query that produced it and against the target, then
     * returns the token bytes. No signature or certificate is verified here.
     */
    static byte[] responseToken(byte[] response, byte[] query, byte[] target) {
        try {
            TimeStampReq req = TimeStampReq.getInstance(strict(query));
            TimeStampResp reply = TimeStampResp.getInstance(strict(response));
            // Only PKIStatus 0 and 1 continue; every other status value fails.
            int status = reply.getStatus().getStatus().intValue();
            // granted (0) or grantedWithMods (1)
            if (status != 0 && status != 1) {
                throw new SdppEvidenceException("The authority did not grant the timestamp request");
            }
            ContentInfo token = reply.getTimeStampToken();
            if (token == null) {
                throw new IllegalArgumentException("the response has no time_stamp_token");
            }
            // info(token) applies the same structure, version, SHA-512 and critical-extension
            // rules to the reply's TSTInfo as validate does.
            TSTInfo info = info(token).info();
            // Version, certReq, nonce and SHA-512 imprint must match the request;
            // a requested policy must be echoed.
            ASN1Integer nonce = req.getNonce();
            // The query must have the shape request produces, and the nonce must be present in
            // both query and token and be equal. The query's imprint must be SHA-512 of target,
            // and the token's imprint the query's. The policy is compared only when the query
            // named one.
            boolean bad = !req.getVersion().getValue().equals(BigInteger.ONE)
                    || req.getCertReq() == null || !req.getCertReq().isTrue()
                    || nonce == null || info.getNonce() == null
                    || !nonce.getValue().equals(info.getNonce().getValue())
                    || !req.getMessageImprint().getHashAlgorithm().getAlgorithm().getId()
                    .equals(OID_SHA512)
                    || !Arrays.equals(req.getMessageImprint().getHashedMessage(),
                    Core.sha512(new byte[][]{target}))
                    || !Arrays.equals(info.getMessageImprint().getHashedMessage(),
                    req.getMessageImprint().getHashedMessage())
                    || req.getReqPolicy() != null && !req.getReqPolicy().equals(info.getPolicy());
            if (bad) {
                throw new SdppEvidenceException(
                        "Timestamp request, response nonce, policy or selected signature does not match");
            }
            // The response's own bytes for the token are preferred. Re-encoding the parsed token
            // as DER is the fallback when the header walk in secondElement fails.
            byte[] rawToken = secondElement(response);
            return rawToken != null ? rawToken : token.getEncoded("DER");
        } catch (SdppEvidenceException e) {
            throw e;
        } catch (Exception | StackOverflowError e) {
            throw new SdppEvidenceException("Invalid timestamp exchange: " + e.getMessage(), e);
        }
    }
}
