/*
 * The SDPP record line and the verdicts on it. A line is printable ASCII, "; "-separated
 * name=value fields in a fixed order (v, a, d, s, t, optional src, h, k, sig) followed by up to
 * four tst= timestamp tokens; the signature covers the binding name and every field before sig,
 * never the tokens, so timestamps can be added after signing. Sidecars and embedded payloads are
 * LF-separated lines of such records. offline checks digests and signatures only; verify adds the
 * policy, the timestamp chain and DNS/HTTPS key discovery through callbacks, and turns every
 * problem with the payload into a status instead of an exception.
 */
package net.eldeto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.regex.Pattern;

/** Record lines, sidecars, key TXT lines and verification. */
final class Core {

    /** The version every record and key line starts with. */
    static final String VERSION = "SDPP1";

    /** Largest record line and largest sidecar or payload, in octets. */
    static final int MAX_LINE = 131072;
    static final int MAX_SIDECAR = 1048576;

    /** At most this many timestamp tokens per record. */
    static final int MAX_TIMESTAMPS = 4;

    /** One LDH label: letters, digits and inner hyphens, 1 to 63 characters. */
    private static final Pattern LABEL = Pattern.compile("[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?");
    private static final Pattern TIME = Pattern.compile("0|[1-9][0-9]{0,17}");
    /** A source value: printable ASCII without spaces or the field separator. */
    private static final Pattern SOURCE = Pattern.compile("[\\x21-\\x3a\\x3c-\\x7e]+");

    /** Checks a timestamp token over the bytes it must cover. */
    interface Validator {
        ValidatedTimestamp validate(byte[] token, byte[] target);
    }

    /** A validated token: its proof for the report and its exact time for the ordering check. */
    record ValidatedTimestamp(TimestampProof proof, Instant time) {
    }

    private Core() {
    }

    // --- primitives ----------------------------------------------------------------------

    /** SHA-512 of the parts in order. */
    static byte[] sha512(byte[]... parts) {
        try {
            MessageDigest d = MessageDigest.getInstance("SHA-512");
            for (byte[] p : parts) {
                d.update(p);
            }
            return d.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Standard Base64 with padding. */
    static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /** Decodes canonical standard Base64 only: padded, no stray bits, no other characters. */
    static byte[] decode64(String text) {
        byte[] out;
        try {
            out = Base64.getDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw new SdppFormatException("Malformed Base64", e);
        }
        // The JDK decoder accepts missing padding and ignores unused trailing bits; re-encoding
        // shows both.
        if (!b64(out).equals(text)) {
            throw new SdppFormatException("Base64 is not canonical");
        }
        return out;
    }

    // --- names and key lines -------------------------------------------------------------

    private static boolean isDomain(String domain) {
        if (domain == null || domain.length() > 253) {
            return false;
        }
        String[] labels = domain.split("\\.", -1);
        return labels.length >= 2 && Arrays.stream(labels).allMatch(l -> LABEL.matcher(l).matches());
    }

    private static boolean isSelector(String selector) {
        return selector != null && LABEL.matcher(selector).matches();
    }

    /** The DNS owner name {@code <selector>._sdpp.<domain>}, after validating both parts. */
    static String owner(String domain, String selector) {
        if (!isDomain(domain)) {
            throw new IllegalArgumentException("Invalid domain " + domain
                    + "; expected a DNS host name of two or more labels");
        }
        if (!isSelector(selector)) {
            throw new IllegalArgumentException("Invalid selector " + selector + "; expected one DNS label");
        }
        return selector + "._sdpp." + domain;
    }

    /** The parameter set of a raw ML-DSA public key, recognised by its length. */
    static MlDsa.Alg publicKeyAlg(byte[] publicKey) {
        MlDsa.Alg alg = publicKey == null ? null : MlDsa.byPublicKeyLength(publicKey.length);
        if (alg == null) {
            throw new IllegalArgumentException("Expected a raw ML-DSA-65 or ML-DSA-87 public key");
        }
        return alg;
    }

    /** The key TXT line {@code v=SDPP1; a=<label>; ph=<b64(sha512(key))>}. */
    static String keyRecordLine(byte[] publicKey) {
        return "v=" + VERSION + "; a=" + publicKeyAlg(publicKey).name() + "; ph=" + Sdpp.keyFingerprint(publicKey);
    }

    // --- record lines --------------------------------------------------------------------

    /** The fields that the signature covers, in line order, without the trailing separator. */
    private static String signedFields(String alg, String domain, String selector, long time, String source,
                                       byte[] digest, byte[] publicKey) {
        return "v=" + VERSION + "; a=" + alg + "; d=" + domain + "; s=" + selector + "; t=" + time
                + (source != null ? "; src=" + source : "") + "; h=" + b64(digest) + "; k=" + b64(publicKey);
    }

    /** What the signature is computed over: the binding name, LF, then the signed fields. */
    private static byte[] message(String binding, String fields) {
        return (binding + "\n" + fields).getBytes(StandardCharsets.US_ASCII);
    }

    /** A detached record line over {@code digest}. */
    static byte[] sign(byte[] digest, SigningKey key, String domain, String selector, long time, String source,
                       boolean deterministic) {
        return signLine(digest, key, domain, selector, time, source, "detached", deterministic);
    }

    /** A record line over {@code digest} for the given binding, without a line end. */
    static byte[] signLine(byte[] digest, SigningKey key, String domain, String selector, long time, String source,
                           String binding, boolean deterministic) {
        owner(domain, selector);
        if (key == null) {
            throw new IllegalArgumentException("Expected an ML-DSA private key");
        }
        if (time < 0 || !TIME.matcher(Long.toString(time)).matches()) {
            throw new IllegalArgumentException("The signing time must be a non-negative Unix time");
        }
        if (source != null && !SOURCE.matcher(source).matches()) {
            throw new IllegalArgumentException("The source must be printable ASCII without spaces or ';'");
        }
        String fields = signedFields(key.algorithm(), domain, selector, time, source, digest, key.publicKey());
        byte[] signature = key.sign(message(binding, fields), deterministic);
        return (fields + "; sig=" + b64(signature)).getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * The lines of a sidecar or payload: ASCII lines split at LF with one final LF allowed, no
     * empty line, no CR or other control character, each line at most 131072 octets and the whole
     * at most 1048576.
     */
    static List<byte[]> splitSidecar(byte[] data) {
        if (data == null || data.length == 0) {
            throw new SdppFormatException("Empty SDPP signature data");
        }
        if (data.length > MAX_SIDECAR) {
            throw new SdppFormatException("SDPP signature data exceeds " + MAX_SIDECAR + " octets");
        }
        for (byte b : data) {
            if (b != '\n' && (b < 0x20 || b > 0x7E)) {
                throw new SdppFormatException("SDPP signature data must be printable ASCII lines");
            }
        }
        byte[] body = data[data.length - 1] == '\n' ? Bytes.slice(data, 0, data.length - 1) : data;
        List<byte[]> lines = Bytes.split(body, (byte) '\n');
        for (byte[] line : lines) {
            if (line.length == 0) {
                throw new SdppFormatException("Empty line in SDPP signature data");
            }
            if (line.length > MAX_LINE) {
                throw new SdppFormatException("SDPP record line exceeds " + MAX_LINE + " octets");
            }
        }
        return lines;
    }

    /** Parses one record line; an unknown version or algorithm is unsupported, anything else malformed. */
    static Record parse(String line) {
        if (line == null) {
            throw new SdppFormatException("Missing SDPP record");
        }
        if (line.length() > MAX_LINE || !line.chars().allMatch(c -> c >= 0x20 && c <= 0x7E)) {
            throw new SdppFormatException("An SDPP record is one line of printable ASCII");
        }
        String[] parts = line.split("; ", -1);
        int[] at = {0};
        String version = field(parts, at, "v");
        if (!version.equals(VERSION)) {
            throw new SdppUnsupportedException("Unsupported SDPP version " + version);
        }
        String label = field(parts, at, "a");
        MlDsa.Alg alg = MlDsa.byName(label);
        if (alg == null) {
            throw new SdppUnsupportedException("Unsupported SDPP algorithm " + label);
        }
        String domain = field(parts, at, "d");
        String selector = field(parts, at, "s");
        if (!isDomain(domain) || !isSelector(selector)) {
            throw new SdppFormatException("Invalid domain or selector in SDPP record");
        }
        String t = field(parts, at, "t");
        if (!TIME.matcher(t).matches()) {
            throw new SdppFormatException("Invalid signing time in SDPP record");
        }
        String source = null;
        if (at[0] < parts.length && parts[at[0]].startsWith("src=")) {
            source = field(parts, at, "src");
            if (!SOURCE.matcher(source).matches()) {
                throw new SdppFormatException("Invalid source in SDPP record");
            }
        }
        byte[] digest = decode64(field(parts, at, "h"));
        byte[] publicKey = decode64(field(parts, at, "k"));
        byte[] signature = decode64(field(parts, at, "sig"));
        if (digest.length != 64 || publicKey.length != alg.publicKeyLength()
                || signature.length != alg.signatureLength()) {
            throw new SdppFormatException("Wrong digest, key or signature length in SDPP record");
        }
        List<String> tokens = new ArrayList<>();
        while (at[0] < parts.length) {
            String token = field(parts, at, "tst");
            if (token.isEmpty() || tokens.size() == MAX_TIMESTAMPS) {
                throw new SdppFormatException("An SDPP record holds one to four timestamps after its signature");
            }
            decode64(token);
            tokens.add(token);
        }
        return new Record(alg.name(), domain, selector, Long.parseLong(t), source, digest, publicKey, signature,
                List.copyOf(tokens));
    }

    /** The value of the next field, which must carry {@code name}. */
    private static String field(String[] parts, int[] at, String name) {
        if (at[0] >= parts.length || !parts[at[0]].startsWith(name + "=")) {
            throw new SdppFormatException("Malformed SDPP record: expected field " + name + "=");
        }
        return parts[at[0]++].substring(name.length() + 1);
    }

    /** Whether the record's signature is valid for its fields under {@code binding}. */
    static boolean signatureValid(Record r, String binding) {
        MlDsa.Alg alg = MlDsa.byName(r.algorithm());
        String fields = signedFields(r.algorithm(), r.domain(), r.selector(), r.time(), r.source(), r.digest(),
                r.publicKey());
        return MlDsa.verify(alg, r.publicKey(), message(binding, fields), r.signature());
    }

    // --- verification --------------------------------------------------------------------

    /** Digest and signature checks of every line, with no network. */
    static List<OfflineResult> offline(byte[] digest, byte[] payload, String binding) {
        List<OfflineResult> out = new ArrayList<>();
        for (byte[] line : splitSidecar(payload)) {
            Record r;
            try {
                r = parse(new String(line, StandardCharsets.US_ASCII));
            } catch (SdppFormatException | SdppUnsupportedException e) {
                out.add(new OfflineResult(false, e.getMessage(), null, null, null, null, null, null));
                continue;
            }
            String problem = problem(r, digest, binding);
            out.add(new OfflineResult(problem == null, problem == null ? "Signature valid" : problem, r.domain(),
                    r.selector(), r.algorithm(), Sdpp.keyFingerprint(r.publicKey()), r.time(), r.source()));
        }
        return out;
    }

    /** Why the record fails its digest or signature check, or null when it passes both. */
    private static String problem(Record r, byte[] digest, String binding) {
        return !Arrays.equals(r.digest(), digest) ? "Content digest does not match the signature"
                : !signatureValid(r, binding) ? "Signature is not valid" : null;
    }

    /**
     * One result per line of the payload. Bad payloads become statuses; only the callbacks'
     * own unexpected failures propagate.
     */
    static Report verify(byte[] digest, byte[] payload, Function<String, Answer> resolve,
                         BiFunction<String, String, byte[]> confirm, Validator validate, String binding,
                         Set<String> allowed) {
        if (payload == null) {
            return new Report(binding, List.of(new Result(Sdpp.UNSIGNED, "No SDPP signature found",
                    null, null, null, null, null)), 0, 0);
        }
        List<byte[]> lines;
        try {
            lines = splitSidecar(payload);
        } catch (SdppFormatException e) {
            return new Report(binding, List.of(new Result(Sdpp.INVALID, e.getMessage(),
                    null, null, null, null, null)), 0, 0);
        }
        List<Result> results = new ArrayList<>();
        int stamped = 0;
        for (byte[] line : lines) {
            Record r;
            try {
                r = parse(new String(line, StandardCharsets.US_ASCII));
            } catch (SdppFormatException | SdppUnsupportedException e) {
                String status = e instanceof SdppUnsupportedException ? Sdpp.UNABLE_TO_VERIFY : Sdpp.INVALID;
                results.add(new Result(status, e.getMessage(), null, null, null, null, null));
                continue;
            }
            List<TimestampProof> proofs = new ArrayList<>();
            String[] verdict = verdict(r, digest, binding, allowed, validate, proofs, resolve, confirm);
            stamped += proofs.size();
            results.add(new Result(verdict[0], verdict[1], r.domain(), r.selector(), r.algorithm(), r.time(),
                    List.copyOf(proofs)));
        }
        return new Report(binding, List.copyOf(results), lines.size(), stamped);
    }

    /** Status and reason for one parsed record; validated timestamps are added to {@code proofs}. */
    private static String[] verdict(Record r, byte[] digest, String binding, Set<String> allowed, Validator validate,
                                    List<TimestampProof> proofs, Function<String, Answer> resolve,
                                    BiFunction<String, String, byte[]> confirm) {
        String problem = problem(r, digest, binding);
        if (problem != null) {
            return new String[] {Sdpp.INVALID, problem};
        }
        if (allowed != null && !allowed.contains(r.algorithm())) {
            return new String[] {Sdpp.INVALID, "Algorithm " + r.algorithm() + " is not allowed by the policy"};
        }
        if (validate != null) {
            // The first token covers the signature, each later one the previous token, and
            // their times may not go backwards.
            byte[] covered = r.signature();
            Instant last = null;
            for (String token : r.timestampTokens()) {
                try {
                    byte[] raw = decode64(token);
                    ValidatedTimestamp v = validate.validate(raw, covered);
                    if (last != null && v.time().isBefore(last)) {
                        return new String[] {Sdpp.INVALID, "Timestamps go backwards in time"};
                    }
                    proofs.add(v.proof());
                    last = v.time();
                    covered = raw;
                } catch (SdppFormatException | SdppEvidenceException e) {
                    proofs.clear();
                    return new String[] {Sdpp.INVALID, "Timestamp is not valid: " + e.getMessage()};
                }
            }
        }
        Answer answer;
        try {
            answer = resolve.apply(owner(r.domain(), r.selector()));
        } catch (SdppDiscoveryException e) {
            return new String[] {Sdpp.UNABLE_TO_VERIFY, e.getMessage()};
        }
        String fingerprint = Sdpp.keyFingerprint(r.publicKey());
        boolean published = false;
        boolean matches = false;
        for (String txt : answer.txt()) {
            if (!txt.equals("v=" + VERSION) && !txt.startsWith("v=" + VERSION + ";")) {
                continue;
            }
            published = true;
            String alg = keyField(txt, "a");
            String ph = keyField(txt, "ph");
            if (r.algorithm().equals(alg) && "".equals(ph)) {
                return new String[] {Sdpp.REVOKED, "The signer's key has been revoked in DNS"};
            }
            matches |= r.algorithm().equals(alg) && fingerprint.equals(ph);
        }
        if (!published) {
            return new String[] {Sdpp.UNABLE_TO_VERIFY, "No SDPP key record is published for the signer"};
        }
        if (!matches) {
            return new String[] {Sdpp.INVALID, "The published SDPP key does not match the signer's key"};
        }
        if (answer.state().equals("secure")) {
            return new String[] {Sdpp.VERIFIED_DNSSEC, "Key published in DNSSEC-signed DNS"};
        }
        try {
            byte[] body = confirm.apply(r.domain(), r.selector());
            byte[] keyFile = (keyRecordLine(r.publicKey()) + "\n").getBytes(StandardCharsets.US_ASCII);
            if (Arrays.equals(body, keyFile)) {
                return new String[] {Sdpp.VERIFIED_DNS_HTTPS, "Key published in DNS and confirmed over HTTPS"};
            }
            return new String[] {Sdpp.UNABLE_TO_VERIFY, "The HTTPS key file does not confirm the DNS key"};
        } catch (SdppDiscoveryException e) {
            return new String[] {Sdpp.UNABLE_TO_VERIFY, e.getMessage()};
        }
    }

    /** The value of {@code name} in a key TXT line, or null when it has none. */
    private static String keyField(String txt, String name) {
        for (String part : txt.split(";", -1)) {
            String p = part.strip();
            if (p.startsWith(name + "=")) {
                return p.substring(name.length() + 1);
            }
        }
        return null;
    }
}
