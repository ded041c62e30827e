/*
 * Exposes SDPP signing, verification and timestamping as static methods that check their arguments
 * and delegate to Core, Keys, Embed, Doh and Timestamps. Signing produces either a detached
 * sidecar line or an embedded container, and verification first finds what was signed (a sidecar,
 * an embedded payload or nothing) before passing the SHA-512 of the content to Core along with
 * DNS, HTTPS and timestamp callbacks that the caller may replace. Timestamping runs in three
 * steps: build a request, fetch a TSA reply, then attach it, and the same record selection is
 * repeated at the first and last steps. FolderSigner walks a directory and adds this key's
 * signature to each file. The only state shared between calls is the immutable constants.
 */
package net.eldeto;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * The public SDPP API.
 *
 * <p>Signing (detached, embedded, folder, file dispatch), embedded containers, record parsing,
 * offline and DNS+HTTPS verification, DNS/HTTPS name helpers, and RFC 3161 timestamps.
 *
 * <p>The long option-style methods take a {@code *Options} object; each also has a short
 * convenience overload. Keys and signatures use {@code mldsa65} or {@code mldsa87}
 * (default {@code mldsa87}).
 */
public final class Sdpp {

    /**
     * The class holds only static members, so instances are never created.
     */
    private Sdpp() {}

    /** Package version. */
    public static final String VERSION = "0.2.0";

    /** Supported signing algorithms. */
    public static final List<String> ALGORITHMS = List.of("mldsa87", "mldsa65");

    /** Algorithm used for newly generated keys when none is specified. */
    public static final String DEFAULT_ALGORITHM = "mldsa87";

    /** Recognised embedded signature formats, derived from the binding registry. */
    public static final List<String> SUPPORTED_FORMATS;

    static {
        // Format names are collected in the order of Embed.BINDINGS, so SUPPORTED_FORMATS lists
        // them in registry order and contains the names detectFormat can return.
        List<String> names = new ArrayList<>();
        for (Embed.Binding b : Embed.BINDINGS) {
            names.add(b.name());
        }
        // The list is wrapped once at class initialisation, so callers cannot add or remove
        // formats through this constant.
        SUPPORTED_FORMATS = Collections.unmodifiableList(names);
    }

    /** Mapping of resolver names to DNS-over-HTTPS endpoints. */
    public static final Map<String, String> RESOLVERS = Doh.RESOLVERS;

    /** Built-in RFC 3161 TSA URLs. */
    public static final List<String> DEFAULT_TSA_URLS =
            List.of("http://timestamp.digicert.com", "https://timestamp.sectigo.com");

    /** Built-in public RFC 3161 timestamp roots, PEM. */
    public static final String PUBLIC_TSA_ROOTS_PEM = Timestamps.PUBLIC_PEM;

    /**
     * Per-record verdict strings. isVerified compares report statuses with the two verified values
     * by string equality, so changing either text changes what counts as verified.
     */
    public static final String VERIFIED_DNSSEC = "Verified (DNSSEC)";
    public static final String VERIFIED_DNS_HTTPS = "Verified (DNS + HTTPS)";
    public static final String INVALID = "Invalid";
    public static final String REVOKED = "Revoked";
    public static final String UNABLE_TO_VERIFY = "Unable to verify";
    public static final String UNSIGNED = "Unsigned";

    /** All possible per-record verification statuses. */
    public static final List<String> STATUSES = List.of(VERIFIED_DNSSEC, VERIFIED_DNS_HTTPS,
            INVALID, REVOKED, UNABLE_TO_VERIFY, UNSIGNED);

    /** PBKDF2 iteration count for passphrase-protected keys. */
    public static final int PBKDF2_ITERATIONS = Keys.PBKDF2_ITERATIONS;

    // ---------------------------------------------------------------------------
    // Keys and names
    // ---------------------------------------------------------------------------

    /** Generate an ML-DSA-87 signing key. */
    public static SigningKey generateKey() {
        return generateKey(DEFAULT_ALGORITHM);
    }

    /** Generate a signing key for a supported algorithm. */
    public static SigningKey generateKey(String algorithm) {
        // Only null is rejected here, with the message spelling it as None. Any other label, known
        // or unknown, goes to Keys.generate.
        if (algorithm == null) {
            throw new IllegalArgumentException("Unknown algorithm None; expected one of "
                    + String.join(", ", ALGORITHMS));
        }
        return Keys.generate(algorithm);
    }

    /** Load an unencrypted SDPP private key. */
    public static SigningKey loadPrivateKey(byte[] data) {
        return Keys.load(data, null);
    }

    /** Load an SDPP private key, decrypting with {@code passphrase} if encrypted. */
    public static SigningKey loadPrivateKey(byte[] data, String passphrase) {
        // A String passphrase is encoded as UTF-8 before decryption, and null means the key is
        // treated as unencrypted.
        return Keys.load(data, passphrase == null ? null : passphrase.getBytes(StandardCharsets.UTF_8));
    }

    /** Load an SDPP private key with the passphrase given as bytes; the caller's array is copied. */
    public static SigningKey loadPrivateKey(byte[] data, byte[] passphrase) {
        // Keys.load receives the clone, so nothing done to that array can alter the caller's
        // bytes.
        return Keys.load(data, passphrase == null ? null : passphrase.clone());
    }

    /** Load an SDPP private key from PEM text. */
    public static SigningKey loadPrivateKey(String pem, String passphrase) {
        // ascii throws on any character above 0x7F, so non-ASCII PEM text fails before it is
        // parsed.
        return loadPrivateKey(ascii(pem), passphrase);
    }

    /** Export an unencrypted SDPP private key. */
    public static String exportPrivateKey(SigningKey key) {
        return Keys.export(key, null);
    }

    /** Export an SDPP private key, encrypted when {@code passphrase} is non-null. */
    public static String exportPrivateKey(SigningKey key, String passphrase) {
        // Null exports the key in clear; any other string, including an empty one, is passed on as
        // its UTF-8 bytes.
        return Keys.export(key, passphrase == null ? null : passphrase.getBytes(StandardCharsets.UTF_8));
    }

    /** Export an SDPP private key with the passphrase given as bytes; the caller's array is copied. */
    public static String exportPrivateKey(SigningKey key, byte[] passphrase) {
        return Keys.export(key, passphrase == null ? null : passphrase.clone());
    }

    /** The algorithm label of {@code key}. */
    public static String keyAlgorithm(SigningKey key) {
        return key.algorithm();
    }

    /** The algorithm label of an ML-DSA public key. */
    public static String keyAlgorithm(byte[] publicKey) {
        // The label is taken from what Core.publicKeyAlg recognises in the raw key bytes, so an
        // unrecognised key fails there rather than returning a label.
        return Core.publicKeyAlg(publicKey).name();
    }

    /** The raw public-key bytes of {@code key}. */
    public static byte[] publicKey(SigningKey key) {
        return key.publicKey();
    }

    /** SHA-512 fingerprint (base64) of a public key. */
    public static String keyFingerprint(byte[] publicKey) {
        Core.publicKeyAlg(publicKey); // validate
        // The fingerprint is the SHA-512 of the raw key bytes themselves, not of the TXT record
        // line built from them.
        return Core.b64(Core.sha512(publicKey));
    }

    /** The DNS owner name for {@code domain} and {@code selector}. */
    public static String dnsName(String domain, String selector) {
        // Core.owner both validates the pair and builds the owner name, which is why other helpers
        // call it just for its checks.
        return Core.owner(domain, selector);
    }

    /** The SDPP1 DNS TXT record line for a public key. */
    public static String dnsTxtRecord(byte[] publicKey) {
        return Core.keyRecordLine(publicKey);
    }

    /** A generic revocation TXT line ({@code ph=} empty, DNS form). */
    public static String revocationTxtRecord() {
        return revocationTxtRecord(DEFAULT_ALGORITHM);
    }

    /** A revocation TXT line naming the given algorithm (DNS form). */
    public static String revocationTxtRecord(String algorithm) {
        // The a= value is passed through Keys.algorithm(...).name(), so an unknown label is
        // rejected there and null falls back to the default algorithm; ph= is left empty.
        return "v=SDPP1; a=" + Keys.algorithm(algorithm == null ? DEFAULT_ALGORITHM : algorithm).name() + "; ph=";
    }

    /** The HTTPS counterpart key URL. */
    public static String httpsKeyUrl(String domain, String selector) {
        Core.owner(domain, selector); // validate
        // The URL is built from the raw domain and selector strings, not from the owner name,
        // giving the path /.well-known/sdpp/<selector>.txt on that host.
        return "https://" + domain + "/.well-known/sdpp/" + selector + ".txt";
    }

    /** The text body served at the HTTPS key URL (record line + newline). */
    public static String httpsKeyFile(byte[] publicKey) {
        // The served body is exactly the DNS record line followed by a single LF.
        return dnsTxtRecord(publicKey) + "\n";
    }

    /** The HTTPS raw-key ({@code .pub}) URL. */
    public static String publicKeyUrl(String domain, String selector) {
        Core.owner(domain, selector); // validate
        // This uses the same path layout as httpsKeyUrl, but with a .pub suffix for the raw key
        // file.
        return "https://" + domain + "/.well-known/sdpp/" + selector + ".pub";
    }

    /** The base64-encoded raw key file body with trailing newline. */
    public static String publicKeyFile(byte[] publicKey) {
        Core.publicKeyAlg(publicKey); // validate
        // The body is the base64 of the raw key bytes, not an SDPP record line, and ends with one
        // LF.
        return Core.b64(publicKey) + "\n";
    }

    // ---------------------------------------------------------------------------
    // Signing
    // ---------------------------------------------------------------------------

    /** Create a detached sidecar signature with default options. */
    public static byte[] signDetached(byte[] content, String domain, String selector, SigningKey key) {
        return signDetached(content, domain, selector, key, SignOptions.defaults());
    }

    /** Create a detached sidecar signature; may be appended to an existing sidecar. */
    public static byte[] signDetached(byte[] content, String domain, String selector, SigningKey key, SignOptions options) {
        // An existing sidecar is split first, so a malformed one throws before any signing work is
        // done.
        byte[] existing = options.existingSidecar();
        List<byte[]> lines = existing != null ? Core.splitSidecar(existing) : List.of();
        // The signature covers the SHA-512 of the content rather than the content itself. Time,
        // source and the deterministic flag pass straight through from the options.
        byte[] record = Core.sign(Core.sha512(content), key, domain, selector, options.timeOrNow(),
                options.source(), options.deterministic());
        Bytes.Builder out = new Bytes.Builder();
        // Each earlier line is written back followed by LF, and the new record is appended last
        // with no trailing newline.
        for (byte[] line : lines) {
            out.add(line).add('\n');
        }
        byte[] sidecar = out.add(record).toByteArray();
        // The combined bytes are split again, so if appending a record breaks the sidecar rules,
        // the call throws instead of returning.
        Core.splitSidecar(sidecar); // validate the resulting sidecar
        return sidecar;
    }

    /** Sign with the embedded container appropriate to the file format (default options). */
    public static byte[] signEmbedded(byte[] data, String domain, String selector, SigningKey key) {
        return signEmbedded(data, domain, selector, key, SignOptions.defaults());
    }

    /** Sign with {@code options.filename()} used only for format recognition. */
    public static byte[] signEmbedded(byte[] data, String domain, String selector, SigningKey key, SignOptions options) {
        // The filename only helps pick the container format; it is not part of what gets signed.
        return Embed.signEmbedded(data, key, domain, selector, options.timeOrNow(), options.source(),
                options.filename(), options.deterministic());
    }

    /** Sign a file with default options. */
    public static SignResult signFile(byte[] data, String domain, String selector, SigningKey key) {
        return signFile(data, domain, selector, key, SignOptions.defaults());
    }

    /** Sign a file, embedding when the options ask for it and falling back to a detached sidecar. */
    public static SignResult signFile(byte[] data, String domain, String selector, SigningKey key, SignOptions options) {
        // The time is fixed once, so the embedded attempt and the detached fallback carry the same
        // signing time.
        long when = options.timeOrNow();
        if (options.embed()) {
            // Only container and profile exceptions trigger the fallback; any other failure from
            // Embed propagates to the caller.
            try {
                byte[] signed = Embed.signEmbedded(data, key, domain, selector, when, options.source(),
                        options.filename(), options.deterministic());
                // The format is detected again on the unsigned input, so the result names the
                // container that was used.
                return new SignResult("embedded", detectFormat(data, options.filename()), signed, null);
            } catch (SdppContainerException | SdppProfileException e) {
                // fall through to detached
            }
        }
        // The fallback builds new options that carry only source, time and the deterministic flag.
        // The detached record is therefore signed over the unchanged input bytes.
        byte[] sidecar = signDetached(data, domain, selector, key, SignOptions.builder()
                .source(options.source()).time(when).deterministic(options.deterministic()).build());
        // The data is cloned so the result never shares the caller's array.
        return new SignResult("detached", null, data.clone(), sidecar);
    }

    /** Sign every file in {@code folder} with default options. */
    public static List<Path> signFolder(Path folder, String domain, String selector, SigningKey key) {
        return signFolder(folder, domain, selector, key, SignOptions.defaults());
    }

    /** Sign every file in {@code folder}, optionally preferring embedded signatures. */
    public static List<Path> signFolder(Path folder, String domain, String selector, SigningKey key, boolean embed) {
        return signFolder(folder, domain, selector, key, SignOptions.builder().embed(embed).build());
    }

    /** Sign {@code folder}; see {@link #signFolder(Path, String, String, SigningKey)}. */
    public static List<Path> signFolder(Path folder, String domain, String selector, SigningKey key, SignOptions options) {
        try {
            // Any IOException from walking, reading or writing the folder reaches the caller as
            // UncheckedIOException.
            return FolderSigner.sign(folder, key, domain, selector, options.embed(),
                    options.timeOrNow(), options.deterministic(), options.warn());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---------------------------------------------------------------------------
    // Embedded containers
    // ---------------------------------------------------------------------------

    /** Detect a supported embedded signature format from bytes, or {@code null}. */
    public static String detectFormat(byte[] data) {
        return detectFormat(data, null);
    }

    /** Detect a supported embedded signature format from bytes, or {@code null}. */
    public static String detectFormat(byte[] data, String filename) {
        // Embed.detect returns null when no binding recognises the bytes, and that becomes a null
        // format name.
        Embed.Binding binding = Embed.detect(data, filename);
        return binding == null ? null : binding.name();
    }

    /** Extract an embedded signature payload from a full signed file. */
    public static Extracted extractEmbedded(byte[] data) {
        return extractEmbedded(data, null);
    }

    /** Extract an embedded signature payload from a full signed file. */
    public static Extracted extractEmbedded(byte[] data, String filename) {
        Embed.Found found = Embed.extract(data, filename);
        // A recognised container without a signature still yields an Extracted, whose payload is
        // null. Only an unrecognised format yields null.
        return found == null ? null : new Extracted(found.binding(), found.content(), found.payload());
    }

    /** Remove an embedded signature container. */
    public static byte[] stripEmbedded(byte[] data) {
        return stripEmbedded(data, null);
    }

    /** Remove an embedded signature container. */
    public static byte[] stripEmbedded(byte[] data, String filename) {
        Embed.Found found = Embed.extract(data, filename);
        // An unrecognised format and a recognised container with no payload both raise the same
        // format exception.
        if (found == null || found.payload() == null) {
            throw new SdppFormatException("No embedded SDPP signature found");
        }
        // The returned bytes are the file contents with the container removed, as Embed.extract
        // reports them.
        return found.content();
    }

    // ---------------------------------------------------------------------------
    // Records / sidecars
    // ---------------------------------------------------------------------------

    /** Parse one base64 signature line. */
    public static Record parseRecord(String line) {
        return Core.parse(line);
    }

    /** Parse one base64 signature line. */
    public static Record parseRecord(byte[] line) {
        // asciiText rejects any byte with the high bit set, so non-ASCII input never reaches the
        // parser.
        return parseRecord(asciiText(line));
    }

    /** Split detached sidecar text into separately-accessible physical lines. */
    public static List<String> parseSidecar(byte[] data) {
        List<String> out = new ArrayList<>();
        // Core.splitSidecar enforces the sidecar rules. Each line it returns is decoded as
        // US-ASCII, and the list is then made read-only.
        for (byte[] line : Core.splitSidecar(data)) {
            out.add(new String(line, StandardCharsets.US_ASCII));
        }
        return Collections.unmodifiableList(out);
    }

    // ---------------------------------------------------------------------------
    // Verification
    // ---------------------------------------------------------------------------

    private record Target(String binding, byte[] content, byte[] payload) {
    }

    /**
     * Decides what was signed. An explicit sidecar wins and makes data the signed content;
     * otherwise an embedded container is tried; otherwise the result is a detached target with a
     * null payload, meaning unsigned.
     */
    private static Target signedTarget(byte[] data, byte[] sidecar, String filename) {
        if (sidecar != null) {
            return new Target("detached", data, sidecar);
        }
        // Format exceptions from extraction propagate from here; verify catches them, while
        // verifyOffline lets them reach its caller.
        Embed.Found found = Embed.extract(data, filename);
        if (found != null) {
            return new Target(found.binding(), found.content(), found.payload());
        }
        return new Target("detached", data, null);
    }

    /** Verify signatures offline, without DNS lookups or HTTPS fetches. */
    public static List<OfflineResult> verifyOffline(byte[] data) {
        return verifyOffline(data, VerifyOptions.defaults());
    }

    /** Verify signatures offline, without DNS lookups or HTTPS fetches. */
    public static List<OfflineResult> verifyOffline(byte[] data, VerifyOptions options) {
        Target t = signedTarget(data, options.sidecar(), options.filename());
        // With no payload there are no records, so an unsigned input gives an empty list rather
        // than an error.
        if (t.payload() == null) {
            return List.of();
        }
        // Offline checks use the same content digest as online verification, but pass no resolver,
        // HTTPS fetch or timestamp validator.
        return Collections.unmodifiableList(
                Core.offline(Core.sha512(t.content()), t.payload(), t.binding()));
    }

    /** Verify a signed target (default options). */
    public static Report verify(byte[] data) {
        return verify(data, VerifyOptions.defaults());
    }

    /**
     * Verify a signed target. {@code data} is the signed file (when {@code options.sidecar()} is
     * {@code null}) or the original file (with {@code options.sidecar()} the detached signature).
     * Returns the per-record verdicts.
     */
    public static Report verify(byte[] data, VerifyOptions options) {
        // The resolver name is checked even when a custom lookupTxt is supplied, so an unknown
        // name fails either way.
        String resolver = resolverName(options.resolver());
        // A null result means no algorithm restriction. It comes from a null or empty list, while
        // any unknown entry throws.
        Set<String> allowed = policy(options.algorithms());
        // Without TSA roots the validator is null, and Core receives no way to check timestamp
        // tokens.
        Core.Validator validate = options.tsaRoots() == null
                ? null
                : Timestamps.validator(options.tsaRoots());
        // Injected lookup and fetch functions replace all network access, which lets verification
        // run against fixed answers. The defaults go through Doh.
        Function<String, Answer> resolve = options.lookupTxt() != null
                ? options.lookupTxt()
                : name -> Doh.lookup(name, resolver);
        BiFunction<String, String, byte[]> confirm = options.fetchHttpsKey() != null
                ? options.fetchHttpsKey()
                : (dom, sel) -> Doh.fetchHttpsKey(dom, sel);
        Target t;
        try {
            t = signedTarget(data, options.sidecar(), options.filename());
        } catch (SdppFormatException e) {
            // SdppProfileException is caught here as a kind of SdppFormatException. Profile
            // problems become "Unable to verify", and every other format problem becomes
            // "Invalid".
            String status = (e instanceof SdppProfileException) ? UNABLE_TO_VERIFY : INVALID;
            // Locating failures return a one-record report instead of throwing, so verify only
            // throws for argument errors such as an unknown resolver or algorithm.
            return new Report(failureBinding(data, options),
                    List.of(new Result(status, e.getMessage(), null, null, null, null, null)), 0, 0);
        }
        // Core receives the SHA-512 of the located content and the payload, which may be null for
        // an unsigned target, along with the callbacks and the algorithm policy.
        return Core.verify(Core.sha512(t.content()), t.payload(), resolve, confirm, validate,
                t.binding(), allowed);
    }

    /**
     * Names the binding for a failure report. A supplied sidecar means detached; otherwise
     * detection is retried, and its own format error also falls back to "detached".
     */
    private static String failureBinding(byte[] data, VerifyOptions options) {
        if (options.sidecar() != null) {
            return "detached";
        }
        try {
            String format = detectFormat(data, options.filename());
            return format != null ? format : "detached";
        } catch (SdppFormatException e) {
            return "detached";
        }
    }

    /** Look up the key record for a domain and selector over the {@code cloudflare} DoH resolver. */
    public static Answer lookupKey(String domain, String selector) {
        return lookupKey(domain, selector, "cloudflare");
    }

    /** Look up the key record for a domain and selector over one named DoH resolver. */
    public static Answer lookupKey(String domain, String selector, String resolver) {
        // Core.owner validates the pair and builds the queried name, and the resolver must be a
        // key of RESOLVERS.
        String name = Core.owner(domain, selector);
        return Doh.lookup(name, resolverName(resolver));
    }

    /** Fetch an HTTPS-served key. */
    public static byte[] fetchHttpsKey(String domain, String selector) {
        return Doh.fetchHttpsKey(domain, selector);
    }

    /** Whether an HTTPS redirect may be followed when fetching a key. */
    public static boolean redirectAllowed(String domain, String selector, int status, String location) {
        return Doh.redirectAllowed(domain, selector, status, location);
    }

    /** {@code true} iff a report has at least one record and every record is verified. */
    public static boolean isVerified(Report report) {
        // A null report or one with no records is never verified. For example, one DNSSEC record
        // plus one Revoked record returns false.
        return report != null && !report.records().isEmpty()
                && report.records().stream().allMatch(
                        r -> r.status().equals(VERIFIED_DNSSEC) || r.status().equals(VERIFIED_DNS_HTTPS));
    }

    // ---------------------------------------------------------------------------
    // policy
    // ---------------------------------------------------------------------------

    private static String resolverName(String name) {
        // A null name, or one missing from RESOLVERS, throws with a message that lists every
        // registered resolver name.
        if (name != null && RESOLVERS.containsKey(name)) {
            return name;
        }
        throw new IllegalArgumentException("Unknown resolver " + pyRepr(name)
                + "; expected one of " + String.join(", ", RESOLVERS.keySet()));
    }

    private static Set<String> policy(Collection<String> names) {
        // No list, or an empty list, means every supported algorithm is accepted.
        if (names == null || names.isEmpty()) {
            return null;
        }
        Set<String> allowed = new HashSet<>();
        for (String n : names) {
            // One unknown or null entry rejects the whole policy; duplicate entries collapse into
            // the set.
            if (n == null || !ALGORITHMS.contains(n)) {
                throw new IllegalArgumentException("Unknown algorithm " + pyRepr(n)
                        + "; expected one of " + String.join(", ", ALGORITHMS));
            }
            allowed.add(n);
        }
        return allowed;
    }

    /** Python-repr-like quoting for the resolver/algorithm error messages. */
    private static String pyRepr(String s) {
        if (s == null) {
            return "None";
        }
        // Single quotes are used unless the text contains a single quote and no double quote. For
        // example, it's becomes "it's", while a'b"c stays in single quotes with the ' escaped.
        String quote = s.contains("'") && !s.contains("\"") ? "\"" : "'";
        StringBuilder out = new StringBuilder(quote);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Only backslash and the chosen quote character are escaped. Non-ASCII characters are
            // copied unchanged.
            if (c == '\\' || String.valueOf(c).equals(quote)) {
                out.append('\\').append(c);
            } else if (c == '\n') {
                out.append("\\n");
            } else if (c == '\r') {
                out.append("\\r");
            } else if (c == '\t') {
                out.append("\\t");
            } else if (c < 0x20 || c == 0x7F) {
                out.append(String.format("\\x%02x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append(quote).toString();
    }

    // ---------------------------------------------------------------------------
    // RFC 3161 timestamps
    // ---------------------------------------------------------------------------

    private record StampTarget(List<byte[]> lines, int index, Record record,
                               Embed.Found embedded, Embed.Binding binding, byte[] covered) {
    }

    /**
     * Resolves which record line to timestamp and the exact bytes the token must cover. It also
     * returns the parsed lines and the embedding context, which timestampAttach needs to rebuild
     * the file.
     */
    private static StampTarget timestampTarget(byte[] target, TimestampOptions options) {
        String filename = options.filename();
        Embed.Found embedded = null;
        Embed.Binding binding = null;
        String bindingName = "detached";
        // A filename ending in .sdpp forces sidecar handling, even when the bytes would also match
        // an embedded format.
        boolean sidecarName = filename != null && filename.toLowerCase(Locale.ROOT).endsWith(".sdpp");
        Embed.Binding detected = Embed.detect(target, filename);
        List<byte[]> lines;
        if (!sidecarName && detected != null) {
            Embed.Found found = Embed.extract(target, filename);
            if (found == null || found.payload() == null) {
                throw new IllegalArgumentException("No embedded SDPP signature found");
            }
            // The embedded payload is split with the same sidecar rules used for detached input.
            lines = Core.splitSidecar(found.payload());
            bindingName = found.binding();
            embedded = found;
            binding = detected;
        } else {
            // With no embedded format in play, the whole target must itself be a valid sidecar.
            lines = Core.splitSidecar(target); // a detached sidecar
        }
        int i = selectRecord(options.record(), lines.size());
        Record record = Core.parse(new String(lines.get(i), StandardCharsets.US_ASCII));
        // For embedded targets, the record must describe the current content, so a record for
        // content that has since changed is never stamped.
        if (embedded != null
                && !Arrays.equals(record.digest(), Core.sha512(embedded.content()))) {
            throw new IllegalArgumentException("Selected record digest does not match embedded file content");
        }
        // The signature is checked against the binding name before a request is built, so a TSA is
        // never asked to stamp an invalid record.
        if (!Core.signatureValid(record, bindingName)) {
            throw new IllegalArgumentException("Selected record has an invalid signature");
        }
        int n = record.timestampTokens().size();
        // At most three tokens may already be present, so a record carries no more than four after
        // attaching.
        if (n >= Core.MAX_TIMESTAMPS) {
            throw new IllegalArgumentException("Selected record already has four timestamps");
        }
        byte[] covered;
        // Renewal chains timestamps: the new token covers the decoded bytes of the last existing
        // token. For example, with two tokens the second one's bytes are covered. A plain stamp
        // covers the raw signature bytes instead.
        if (options.renew()) {
            if (n == 0) {
                throw new IllegalArgumentException("Selected record has no timestamp to renew");
            }
            try {
                covered = Core.decode64(record.timestampTokens().get(n - 1));
            } catch (SdppFormatException e) {
                throw new IllegalArgumentException(
                        "Selected record's last timestamp is not canonical Base64", e);
            }
        } else {
            covered = record.signature();
        }
        return new StampTarget(lines, i, record, embedded, binding, covered);
    }

    /**
     * Turns the record spec into a zero-based line index. Null means the first line and "last"
     * means count minus one; for example, "2" with three lines gives index 1, while "0" or "4"
     * throws.
     */
    static int selectRecord(String spec, int count) {
        if (spec == null) {
            spec = "1";
        }
        if (spec.equals("last")) {
            return count - 1;
        }
        // Oversized numbers saturate to the long range instead of throwing.
        Long n = pyInt(spec);
        if (n == null) {
            throw new IllegalArgumentException("--record must be a positive integer or 'last'");
        }
        // A saturated value such as Long.MAX_VALUE always fails this range check, so huge inputs
        // get the range message rather than the format message.
        if (n < 1 || n > count) {
            throw new IllegalArgumentException(
                    "--record must identify a line in the supplied signature (starting at 1)");
        }
        // The cast cannot lose bits because n is at most count, which is an int.
        return (int) (n - 1);
    }

    /** Parses {@code spec} like Python's {@code int()}; null when it is not a valid integer. */
    private static Long pyInt(String spec) {
        // Surrounding whitespace is stripped first, so " 3 " parses as 3. A lone sign, or an empty
        // string, then returns null.
        String s = spec.strip();
        int i = 0;
        boolean negative = false;
        if (!s.isEmpty() && (s.charAt(0) == '+' || s.charAt(0) == '-')) {
            negative = s.charAt(0) == '-';
            i = 1;
        }
        if (i >= s.length()) {
            return null;
        }
        BigInteger value = BigInteger.ZERO;
        // Starting as true makes a leading underscore fail, and the same flag rejects doubled and
        // trailing underscores. So "1_000" gives 1000, while "_1", "1__0" and "1_" give null.
        boolean lastUnderscore = true;
        for (int k = i; k < s.length(); ) {
            int cp = s.codePointAt(k);
            k += Character.charCount(cp);
            if (cp == '_') {
                if (lastUnderscore) {
                    return null;
                }
                lastUnderscore = true;
                continue;
            }
            // Any Unicode decimal digit is accepted, not only ASCII 0-9, and each one contributes
            // its numeric value.
            int d = Character.getType(cp) == Character.DECIMAL_DIGIT_NUMBER
                    ? Character.digit(cp, 10)
                    : -1;
            if (d < 0) {
                return null;
            }
            // Accumulating in BigInteger avoids overflow however long the digit string is, and the
            // result is clamped only at the end.
            value = value.multiply(BigInteger.TEN).add(BigInteger.valueOf(d));
            lastUnderscore = false;
        }
        if (lastUnderscore) {
            return null;
        }
        if (negative) {
            value = value.negate();
        }
        if (value.compareTo(BigInteger.valueOf(Long.MAX_VALUE)) > 0) {
            return Long.MAX_VALUE;
        }
        if (value.compareTo(BigInteger.valueOf(Long.MIN_VALUE)) < 0) {
            return Long.MIN_VALUE;
        }
        return value.longValue();
    }

    /** Build an RFC 3161 request for a selected signature record. */
    public static byte[] timestampRequest(byte[] target) {
        return timestampRequest(target, TimestampOptions.defaults());
    }

    /** Build an RFC 3161 request for a selected signature record. */
    public static byte[] timestampRequest(byte[] target, TimestampOptions options) {
        // The request is built only over the covered bytes chosen by timestampTarget: the
        // signature, or the last token when renewing.
        return Timestamps.request(timestampTarget(target, options).covered());
    }

    /** POST a timestamp request to an HTTP(S) TSA. */
    public static byte[] fetchTimestamp(String url, byte[] request) {
        return fetchTimestamp(url, request, Duration.ofSeconds(30));
    }

    /** POST a timestamp request to an HTTP(S) TSA with a caller-controlled timeout. */
    public static byte[] fetchTimestamp(String url, byte[] request, Duration timeout) {
        if (!url.startsWith("https://") && !url.startsWith("http://")) {
            throw new IllegalArgumentException("Expected an HTTP(S) TSA URL");
        }
        // Redirects are never followed, and the same duration bounds both the connection and the
        // whole request.
        HttpClient client = HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.NEVER)
                .connectTimeout(timeout)
                .build();
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .timeout(timeout)
                .header("Content-Type", "application/timestamp-query")
                .header("Accept", "application/timestamp-reply")
                .POST(HttpRequest.BodyPublishers.ofByteArray(request))
                .build();
        try {
            HttpResponse<InputStream> res = client.send(req,
                    HttpResponse.BodyHandlers.ofInputStream());
            // try-with-resources closes the body stream on every path, including the non-200 and
            // size-limit throws below.
            try (InputStream in = res.body()) {
                if (res.statusCode() != 200) {
                    throw new SdppEvidenceException("TSA returned HTTP " + res.statusCode());
                }
                // Reading one byte past the 131072-byte limit shows an oversized reply without
                // buffering all of it.
                byte[] body = in.readNBytes(131073);
                if (body.length > 131072) {
                    throw new SdppEvidenceException("TSA response exceeds 131072 bytes");
                }
                return body;
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before wrapping, so callers higher up can still see
            // the interruption.
            Thread.currentThread().interrupt();
            throw new UncheckedIOException(new IOException("interrupted", e));
        } finally {
            // The client is created per call and closed in finally, whether the exchange succeeded
            // or not.
            client.close();
        }
    }

    /** Attach a TSA response after the response and token are validated (default options). */
    public static byte[] timestampAttach(byte[] target, byte[] request, byte[] response,
                                         List<X509Certificate> tsaRoots) {
        return timestampAttach(target, request, response, tsaRoots, TimestampOptions.defaults());
    }

    /** Attach a TSA response; {@code tsaRoots} is PEM text or {@code "public"} for the built-in roots. */
    public static byte[] timestampAttach(byte[] target, byte[] request, byte[] response, String tsaRoots,
                                         TimestampOptions options) {
        // roots(String) turns PEM text, or the word "public", into certificates before the
        // list-based overload runs.
        return timestampAttach(target, request, response, roots(tsaRoots), options);
    }

    /** Attach a TSA response after the response and token are validated. */
    public static byte[] timestampAttach(byte[] target, byte[] request, byte[] response,
                                         List<X509Certificate> tsaRoots, TimestampOptions options) {
        // The target is resolved again from the same bytes and options, so the covered bytes match
        // the request only when the caller passes the same record and renew settings as before.
        StampTarget t = timestampTarget(target, options);
        // Timestamps.responseToken takes the raw reply together with the original request and the
        // covered bytes, and returns the token.
        byte[] token = Timestamps.responseToken(response, request, t.covered());
        // The token is validated against the trust roots before anything is edited, and an empty
        // or null root list throws first.
        Timestamps.validator(roots(tsaRoots)).validate(token, t.covered());
        List<byte[]> lines = new ArrayList<>(t.lines());
        // The token is appended to the selected line as "; tst=" followed by its base64 encoding.
        byte[] line = Bytes.concat(lines.get(t.index()), ascii("; tst=" + Core.b64(token)));
        if (line.length > Core.MAX_LINE) {
            throw new SdppFormatException("Timestamp would exceed the 131072-octet record line limit");
        }
        // The edited line is parsed again, so an appended token that breaks record syntax throws
        // instead of being written.
        Core.parse(new String(line, StandardCharsets.US_ASCII)); // re-parse the edited line
        lines.set(t.index(), line);
        Bytes.Builder out = new Bytes.Builder();
        // Unlike signDetached, every line here, including the last one, is terminated with LF.
        for (byte[] l : lines) {
            out.add(l).add('\n');
        }
        byte[] payload = out.toByteArray();
        Core.splitSidecar(payload); // re-validate the whole sidecar
        if (t.embedded() == null) {
            return payload; // detached
        }
        // The binding's inserter places the new payload into the container-free content recorded
        // when the target was resolved.
        byte[] data = t.binding().insert().insert(t.embedded().content(), payload);
        Embed.Found check = Embed.extract(data, options.filename());
        // The result is extracted again and compared on both content and payload, so a container
        // that does not reproduce both is never returned.
        if (check == null || !Arrays.equals(check.content(), t.embedded().content())
                || !Arrays.equals(check.payload(), payload)) {
            throw new IllegalArgumentException("Timestamped embedded signature did not round-trip");
        }
        return data;
    }

    /** Verify an RFC 3161 token over {@code target} against the given roots. */
    public static TimestampProof verifyTimestamp(byte[] token, byte[] target, List<X509Certificate> tsaRoots) {
        // The validator checks the token over the given target bytes and returns its proof; an
        // empty root list throws before validation.
        return Timestamps.validator(roots(tsaRoots)).validate(token, target).proof();
    }

    /** Verify an RFC 3161 token; {@code tsaRoots} is PEM text or {@code "public"} for the built-in roots. */
    public static TimestampProof verifyTimestamp(byte[] token, byte[] target, String tsaRoots) {
        return verifyTimestamp(token, target, roots(tsaRoots));
    }

    /** Load TSA trust roots from PEM. */
    public static List<X509Certificate> loadTsaRoots(byte[] pem) {
        return Timestamps.loadRoots(pem);
    }

    /** Load TSA trust roots from PEM text. */
    public static List<X509Certificate> loadTsaRoots(String pem) {
        return Timestamps.loadRoots(ascii(pem));
    }

    /**
     * The exact word "public" selects the built-in roots. Anything else is parsed as PEM and must
     * be ASCII.
     */
    private static List<X509Certificate> roots(String pemOrPublic) {
        if (pemOrPublic == null) {
            throw new IllegalArgumentException("No TSA trust anchor supplied");
        }
        return pemOrPublic.equals("public") ? Timestamps.publicRoots() : loadTsaRoots(pemOrPublic);
    }

    private static List<X509Certificate> roots(List<X509Certificate> roots) {
        if (roots == null || roots.isEmpty()) {
            throw new IllegalArgumentException("No TSA trust anchor supplied");
        }
        // A copy is validated against, so later changes to the caller's list cannot affect the
        // trust anchors in use.
        return List.copyOf(roots);
    }

    // ---------------------------------------------------------------------------
    // helpers
    // ---------------------------------------------------------------------------

    private static byte[] ascii(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) > 0x7F) {
                throw new IllegalArgumentException("Expected ASCII text");
            }
        }
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static String asciiText(byte[] b) {
        for (byte x : b) {
            // Java bytes are signed, so a negative value means the high bit is set, that is, a
            // byte of 0x80 or above.
            if (x < 0) {
                throw new IllegalArgumentException("Expected ASCII text");
            }
        }
        return new String(b, StandardCharsets.US_ASCII);
    }

    /** Folder signing engine. */
    private static final class FolderSigner {

        /**
         * Keeps the raw line bytes next to their parsed record, so inherited lines are written
         * back byte for byte.
         */
        private record ParsedLine(byte[] line, Record record) {
        }

        /**
         * Processes each file in sorted order, skipping it when this key's record is already
         * present. Otherwise it either rewrites the file with an embedded record or writes a
         * sidecar next to it, falling back from embedding to the sidecar when embedding is not
         * possible.
         */
        static List<Path> sign(Path folder, SigningKey key, String domain, String selector,
                               boolean embed, long now, boolean deterministic, Consumer<String> warn)
                throws IOException {
            if (!Files.isDirectory(folder)) {
                throw new IllegalArgumentException(folder + " is not a folder");
            }
            Core.owner(domain, selector);
            if (key == null) {
                throw new IllegalArgumentException("Expected an ML-DSA private key");
            }
            // Existing records count as this signer's only when domain, selector and these exact
            // public-key bytes all match.
            byte[] myPub = key.publicKey();
            // Without a callback, fallback warnings go to standard error, prefixed with "warning:
            // ".
            Consumer<String> sink = warn != null ? warn
                    : message -> System.err.println("warning: " + message);
            // Files are collected and sorted once, before anything is written. Names ending in
            // .sdpp are skipped by the walk, so sidecars written during the loop are never signed
            // themselves.
            List<Path> targets = files(folder);
            // Every sidecar path is checked for a symbolic link before any write, so a linked
            // sidecar aborts the run before any file is changed.
            for (Path path : targets) {
                Path sidecar = path.resolveSibling(path.getFileName().toString() + ".sdpp");
                if (Files.isSymbolicLink(sidecar)) {
                    throw new IllegalArgumentException("Refusing to follow symlinked sidecar " + sidecar);
                }
            }
            List<Path> written = new ArrayList<>();
            for (Path path : targets) {
                // A target that has become a symbolic link since the walk is skipped silently.
                if (Files.isSymbolicLink(path)) {
                    continue;
                }
                String name = path.getFileName().toString();
                byte[] data = Files.readAllBytes(path);
                Path sidecar = path.resolveSibling(name + ".sdpp");
                if (Files.isSymbolicLink(sidecar)) {
                    throw new IllegalArgumentException("Refusing to follow symlinked sidecar " + sidecar);
                }
                // An absent sidecar reads as null, which currentRecords treats as holding no
                // records.
                byte[] existing = readOptional(sidecar);
                byte[] whole = Core.sha512(data);
                // Existing detached records are kept only if every one still matches the
                // whole-file digest and verifies; otherwise none are kept, and a new sidecar
                // replaces the old contents.
                List<ParsedLine> detached = currentRecords(existing, whole, "detached");
                String fallback = null;
                Embed.Found found;
                try {
                    found = Embed.extract(data, name);
                } catch (SdppFormatException e) {
                    // Invalid-container exceptions turn into detached signing, and their message
                    // is kept as the warning reason.
                    found = null; // invalid embedded container -> detached with the exact reason
                    fallback = e.getMessage();
                }
                // Embedded records cover the container-free content, so their digest differs from
                // the whole-file digest used for sidecars.
                byte[] digest = found == null ? null : Core.sha512(found.content());
                List<ParsedLine> embedded = found == null
                        ? List.of()
                        : currentRecords(found.payload(), digest, found.binding());
                // If the embedded payload already holds this signer's record, the file is left
                // untouched and not reported.
                if (holdsMine(embedded, domain, selector, myPub)) {
                    continue; // already signed by this key
                }
                // Embedding changes the file bytes, which would break any other signer's detached
                // records over the whole file, so their presence forces the sidecar path.
                if (embed && found != null
                        && detached.stream().anyMatch(p -> !isMine(p.record(), domain, selector, myPub))) {
                    found = null;
                    fallback = sidecar.getFileName() +
                            " holds other signers' signatures, which embedding would invalidate by changing the file";
                }
                if (embed && found != null) {
                    // The new embedded line signs the content digest under the container's binding
                    // name, with no source value.
                    byte[] line = Core.signLine(digest, key, domain, selector, now, null, found.binding(), deterministic);
                    byte[] signed = null;
                    try {
                        // The kept embedded lines plus the new line form the payload. A format
                        // error from the rewrite records its reason and drops through to sidecar
                        // signing.
                        signed = Embed.rewrite(data, name, found, lines(embedded, line));
                    } catch (SdppFormatException e) {
                        fallback = e.getMessage();
                    }
                    if (signed != null) {
                        // A target that has become a link since the read is skipped here, before
                        // anything is written.
                        if (Files.isSymbolicLink(path)) {
                            continue; // became a symlink meanwhile: skip like any other non-regular file
                        }
                        Files.write(path, signed);
                        // After embedding, the old sidecar's records cover the previous bytes, so
                        // an existing sidecar is deleted unless it is now a link.
                        if (existing != null && !Files.isSymbolicLink(sidecar)) {
                            Files.deleteIfExists(sidecar);
                        }
                        written.add(path);
                        continue;
                    }
                }
                // Checked only after the embed attempt, so a file whose sidecar already holds this
                // key is skipped without writing.
                if (holdsMine(detached, domain, selector, myPub)) {
                    continue;
                }
                // A warning is issued only when embedding was requested and a reason was recorded;
                // plain detached runs stay quiet.
                if (embed && fallback != null) {
                    sink.accept(path + ": " + fallback + "; signing in " + sidecar.getFileName() + " instead");
                }
                // The new sidecar holds the kept valid lines followed by the new record, each
                // terminated with LF.
                byte[] out = lines(detached, Core.signLine(whole, key, domain, selector, now, null, "detached", deterministic));
                try {
                    Core.splitSidecar(out); // the appended entry may exceed the sidecar limits
                } catch (SdppFormatException e) {
                    // The rethrown message is prefixed with the sidecar path, so the caller can
                    // tell which file went over the limits.
                    throw new SdppFormatException(sidecar + ": " + e.getMessage(), e);
                }
                // A last link check right before writing keeps the write from going through a
                // sidecar that has just become a symbolic link.
                if (Files.isSymbolicLink(sidecar)) {
                    throw new IllegalArgumentException("Refusing to follow symlinked sidecar " + sidecar);
                }
                Files.write(sidecar, out);
                written.add(sidecar);
            }
            // The returned list holds each file rewritten or sidecar written, in processing order;
            // skipped files do not appear.
            return written;
        }

        /** Regular files under {@code folder}, SDPP-owned names skipped, in relative-path order. */
        private static List<Path> files(Path folder) throws IOException {
            // The walk does not follow links, so linked directories and files show up with link
            // attributes and are filtered out below.
            List<Path> found = new ArrayList<>();
            Files.walkFileTree(folder, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    // The starting folder is always entered, even when its own name begins with a
                    // dot; subdirectories that are links, special or dot-named are skipped.
                    if (!dir.equals(folder) && (attrs.isSymbolicLink() || attrs.isOther()
                            || Files.isSymbolicLink(dir) || dir.getFileName().toString().startsWith("."))) {
                        return FileVisitResult.SKIP_SUBTREE; // never cross linked, special, or dotfile areas
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    String name = file.getFileName().toString();
                    // Dotfiles, sidecars, links and special files are skipped.
                    if (!name.startsWith(".") && !name.endsWith(".sdpp") && !attrs.isSymbolicLink()
                            && attrs.isRegularFile() && !Files.isSymbolicLink(file)
                            && Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                        found.add(file);
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
            // Sorting by relative path makes the processing order, and the returned list,
            // independent of the order in which the file system lists entries.
            found.sort((a, b) -> compare(folder.relativize(a), folder.relativize(b)));
            return found;
        }

        /**
         * Symbolic links are refused outright, and the open uses NOFOLLOW_LINKS as well. A missing
         * file returns null rather than throwing.
         */
        private static byte[] readOptional(Path path) throws IOException {
            if (Files.isSymbolicLink(path)) {
                throw new IllegalArgumentException("Refusing to follow symlinked sidecar " + path);
            }
            try (InputStream in = Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS)) {
                // Reading stops at 1048577 bytes, one past 1 MiB, so a larger sidecar is never
                // loaded in full.
                return in.readNBytes(Core.MAX_SIDECAR + 1);
            } catch (NoSuchFileException e) {
                return null;
            }
        }

        private static boolean isMine(Record r, String domain, String selector, byte[] pub) {
            // The same key under a different selector or domain does not count as this signer's
            // record.
            return r.domain().equals(domain) && r.selector().equals(selector)
                    && Arrays.equals(r.publicKey(), pub);
        }

        private static boolean holdsMine(List<ParsedLine> parsed, String domain, String selector, byte[] pub) {
            return parsed.stream().anyMatch(p -> isMine(p.record(), domain, selector, pub));
        }

        private static byte[] lines(List<ParsedLine> parsed, byte[] line) {
            Bytes.Builder out = new Bytes.Builder();
            for (ParsedLine p : parsed) {
                out.add(p.line()).add('\n');
            }
            // Every line, including the new one, ends with LF, unlike the unterminated last line
            // from signDetached.
            return out.add(line).add('\n').toByteArray();
        }

        /**
         * All-or-nothing inheritance: either every line still describes these exact source
         * bytes with a valid signature, or the whole payload is treated as stale and replaced.
         */
        static List<ParsedLine> currentRecords(byte[] payload, byte[] digest, String binding) {
            // A missing payload means there is nothing to inherit.
            if (payload == null) {
                return List.of();
            }
            try {
                List<byte[]> lines = Core.splitSidecar(payload);
                List<ParsedLine> out = new ArrayList<>(lines.size());
                for (byte[] line : lines) {
                    Record r = Core.parse(new String(line, StandardCharsets.US_ASCII));
                    // One line with a different digest or a failing signature discards every line,
                    // not just that one.
                    if (!Arrays.equals(r.digest(), digest) || !Core.signatureValid(r, binding)) {
                        return List.of();
                    }
                    out.add(new ParsedLine(line, r));
                }
                return out;
            } catch (SdppFormatException | SdppUnsupportedException e) {
                return List.of();
            }
        }

        /**
         * The flag is read once from os.name when the class is initialised, and controls only the
         * case folding in compare.
         */
        private static final boolean WINDOWS =
                System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");

        /** Component-wise path order; case-insensitive on Windows. */
        private static int compare(Path a, Path b) {
            // Paths are compared one name component at a time with String.compareTo, so outside
            // Windows an uppercase "B" sorts before a lowercase "a".
            int n = Math.min(a.getNameCount(), b.getNameCount());
            for (int i = 0; i < n; i++) {
                String x = a.getName(i).toString();
                String y = b.getName(i).toString();
                if (WINDOWS) {
                    x = x.toLowerCase(Locale.ROOT);
                    y = y.toLowerCase(Locale.ROOT);
                }
                int c = x.compareTo(y);
                if (c != 0) {
                    return c;
                }
            }
            // When one path is a prefix of the other, the shorter path sorts first; for example,
            // a/b comes before a/b/c.
            return Integer.compare(a.getNameCount(), b.getNameCount());
        }
    }
}
