/*
 * Resolves a domain's TXT records through a fixed set of DNS-over-HTTPS resolvers, rates the
 * answer as secure, insecure or indeterminate, and fetches a publisher key file over a hand-built
 * HTTPS/1.1 exchange. lookup creates one Client whose deadline is shared by every query, reads the
 * answer with readTxt, and only for an unauthenticated v=SDPP1 answer walks up the zone tree with
 * unsignedDelegation, which may call authenticatedOptOut. fetchHttpsKey resolves the host, rejects
 * any non-global address, tries each address through httpsGet and follows at most one redirect
 * vetted by redirectAllowed. Both paths share checkResponse and readLimited, and every rejection
 * surfaces as SdppDiscoveryException.
 */
package net.eldeto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.xbill.DNS.CNAMERecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.DNSKEYRecord;
import org.xbill.DNS.DNSSEC;
import org.xbill.DNS.EDNSOption;
import org.xbill.DNS.ExtendedErrorCodeOption;
import org.xbill.DNS.ExtendedFlags;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.NSEC3Record;
import org.xbill.DNS.Name;
import org.xbill.DNS.OPTRecord;
import org.xbill.DNS.Opcode;
import org.xbill.DNS.RRSIGRecord;
import org.xbill.DNS.RRset;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;

/**
 * Internal DNS-over-HTTPS discovery backend, RFC 8484 binary GET form, plus the HTTPS
 * publisher-key fetch. Unusable or mismatched responses, oversize/overtime bodies and resolver
 * errors are reported as {@link SdppDiscoveryException}.
 */
final class Doh {
    /** SDPP-supported DoH resolvers. */
    static final Map<String, String> RESOLVERS;
    static {
        // Insertion order is kept, so iterating RESOLVERS yields the names in this order; the map
        // is then wrapped read-only and lookup selects an endpoint URL by key.
        Map<String, String> r = new LinkedHashMap<>();
        r.put("cloudflare", "https://cloudflare-dns.com/dns-query");
        r.put("google", "https://dns.google/dns-query");
        r.put("quad9", "https://dns.quad9.net/dns-query");
        RESOLVERS = Collections.unmodifiableMap(r);
    }

    /** EDE INFO-CODE "Synthesized", the only extended DNS error tolerated in a response. */
    private static final int EDE_SYNTHESIZED = 29;

    /**
     * Sent both on DoH queries and on the raw publisher-key request.
     */
    private static final String USER_AGENT = "sdpp-java/0.2.0";

    /**
     * Static members only; never instantiated.
     */
    private Doh() {}

    /** RFC 8484 DoH GET client sharing one deadline across its queries. */
    private static final class Client {
        final HttpClient http;
        final String url;
        /**
         * Absolute System.nanoTime() value fixed by lookup; every query and every body read
         * compares against it, so all queries of one lookup draw on one budget.
         */
        final long deadline;

        Client(String url, long deadline) {
            this.url = url;
            this.deadline = deadline;
            // Redirects are never followed, so a 3xx from the resolver reaches checkResponse as a
            // non-200 status and is rejected.
            this.http = HttpClient.newBuilder()
                    .version(HttpClient.Version.HTTP_2)
                    .followRedirects(HttpClient.Redirect.NEVER)
                    .connectTimeout(Duration.ofSeconds(5))
                    .build();
        }

        /**
         * Builds a DNSSEC-aware query for qname/qtype, sends it as an RFC 8484 GET and returns the
         * response only after readResponse has matched it to this query.
         */
        Message query(Name qname, int qtype) throws IOException {
            // Checked before each query, so the extra queries of unsignedDelegation fail fast once
            // the shared budget is spent.
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0) {
                throw new SdppDiscoveryException("DNS lookup deadline exceeded");
            }
            Message q = Message.newQuery(Record.newRecord(qname, qtype, DClass.IN));
            // ID 0 is used for GET queries; readResponse still requires the response ID to equal
            // the query's, so the resolver must echo 0.
            q.getHeader().setID(0);
            q.getHeader().setFlag(Flags.AD);
            // OPT with payload size 1232, extended rcode 0, version 0 and the DO bit, which asks
            // for RRSIG and NSEC3 records that authenticatedOptOut later needs.
            q.addRecord(new OPTRecord(1232, 0, 0, ExtendedFlags.DO), Section.ADDITIONAL);
            // Unpadded base64url, the form RFC 8484 uses in the dns parameter.
            String dns = Base64.getUrlEncoder().withoutPadding().encodeToString(q.toWire());

            // The request timeout is the smaller of the remaining budget and 5 s; with 2 s left
            // the request gets 2 s, with 30 s left it gets 5 s.
            HttpRequest req = HttpRequest.newBuilder(URI.create(url + "?dns=" + dns))
                    .timeout(Duration.ofNanos(Math.min(remaining, Duration.ofSeconds(5).toNanos())))
                    .header("Accept", "application/dns-message")
                    .header("Accept-Encoding", "identity")
                    .header("User-Agent", USER_AGENT)
                    .GET()
                    .build();
            HttpResponse<InputStream> res;
            try {
                // The body is taken as a stream so readLimited can cap its size instead of
                // buffering whatever the server sends.
                res = http.send(req, HttpResponse.BodyHandlers.ofInputStream());
            } catch (InterruptedException e) {
                // Restores the interrupt flag before converting to IOException, which lookup then
                // wraps.
                Thread.currentThread().interrupt();
                throw new IOException("interrupted", e);
            }
            // A missing content-type becomes empty and fails checkResponse; a missing
            // content-encoding counts as identity.
            String type = res.headers().firstValue("content-type").orElse("");
            String encoding = res.headers().firstValue("content-encoding").orElse("identity");
            byte[] body;
            // Try-with-resources closes the body stream even when checkResponse throws.
            try (InputStream in = res.body()) {
                checkResponse(res.statusCode(), type, encoding, "application/dns-message");
                // 65535 is the largest possible DNS message.
                body = readLimited(in, 65535, deadline);
            }
            return readResponse(q, body);
        }
    }

    /**
     * Takes the media type before any ';' parameters, trimmed and lowercased in the root locale:
     * "Application/DNS-Message; x=y" becomes "application/dns-message". Any status other than 200,
     * any other media type, or an encoding not exactly equal to "identity" throws.
     */
    static void checkResponse(int status, String contentType, String encoding, String mediaType) {
        String media = contentType.split(";", -1)[0].strip().toLowerCase(Locale.ROOT);
        if (status != 200 || !media.equals(mediaType) || !encoding.equals("identity")) {
            throw new SdppDiscoveryException(
                    "Unexpected response (HTTP " + status + "; expected " + mediaType + ")");
        }
    }

    /**
     * Accumulates the stream in 4 KiB reads and throws once the total would pass limit or the
     * clock has passed deadline; the clock is checked only after a read returns. With limit 256,
     * reads of 200 then 100 bytes throw at the second, since 300 > 256.
     */
    static byte[] readLimited(InputStream in, int limit, long deadline) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            if (out.size() + n > limit || System.nanoTime() > deadline) {
                throw new SdppDiscoveryException("Response exceeds size or time limit");
            }
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Parsing may throw from the Message constructor on malformed wire data. Only a response to
     * this exact query counts: QR set, same ID, QUERY opcode, same question, recursion available,
     * not truncated, checking not disabled, and NOERROR, so NXDOMAIN is rejected here while an
     * empty NOERROR answer passes.
     */
    static Message readResponse(Message query, byte[] wire) throws IOException {
        Message response = new Message(wire);
        boolean usable = response.getHeader().getFlag(Flags.QR)
                && response.getHeader().getID() == query.getHeader().getID()
                && response.getHeader().getOpcode() == Opcode.QUERY
                && sameQuestion(query, response)
                && response.getHeader().getFlag(Flags.RA)
                && !response.getHeader().getFlag(Flags.TC)
                && !response.getHeader().getFlag(Flags.CD)
                && response.getRcode() == Rcode.NOERROR;
        if (usable) {
            // Any extended DNS error other than Synthesized rejects an otherwise usable response;
            // a code-15 option that is not an ExtendedErrorCodeOption counts as -1 and rejects
            // too.
            OPTRecord opt = response.getOPT();
            if (opt != null) {
                for (EDNSOption option : opt.getOptions()) {
                    if (option.getCode() == EDNSOption.Code.EDNS_EXTENDED_ERROR) {
                        int code = option instanceof ExtendedErrorCodeOption e
                                ? e.getErrorCode() : -1;
                        if (code != EDE_SYNTHESIZED) {
                            throw new SdppDiscoveryException("Resolver reported an extended DNS error");
                        }
                    }
                }
            }
            return response;
        }
        // The message names the rcode even when a header check was what failed.
        throw new SdppDiscoveryException("Unusable DNS response (" + Rcode.string(response.getRcode()) + ")");
    }

    /**
     * Compares the question sections position by position on name, type and class; differing
     * counts fail at once.
     */
    private static boolean sameQuestion(Message q, Message r) {
        List<Record> query = q.getSection(Section.QUESTION);
        List<Record> response = r.getSection(Section.QUESTION);
        if (query.size() != response.size()) {
            return false;
        }
        for (int i = 0; i < query.size(); i++) {
            Record x = query.get(i);
            Record y = response.get(i);
            if (!x.getName().equals(y.getName()) || x.getType() != y.getType() || x.getDClass() != y.getDClass()) {
                return false;
            }
        }
        return true;
    }

    /** One rrset (owner, class, type, covered type) within a section. */
    static final class RSet {
        /**
         * Owner name shared by every record in rdatas.
         */
        final Name name;
        final int dclass;
        final int type;
        /**
         * Type covered by the RRSIG records in this set; 0 for every other type.
         */
        final int covers;
        /**
         * Records in the order they appear in the section.
         */
        final List<Record> rdatas = new ArrayList<>();

        RSet(Name name, int dclass, int type, int covers) {
            this.name = name;
            this.dclass = dclass;
            this.type = type;
            this.covers = covers;
        }
    }

    // -- section parsing ----------------------------------------------------------------------

    /** Groups a response section into name+class+type rrsets; RRSIGs group by covered type. */
    static List<RSet> section(Message message, int section) {
        // Groups keep the order of their first record, and each record is matched against all
        // existing groups. RRSIGs over TXT and over CNAME at one owner fall into separate sets
        // because covers differs.
        List<RSet> sets = new ArrayList<>();
        for (Record r : message.getSection(section)) {
            int covers = r instanceof RRSIGRecord sig ? sig.getTypeCovered() : 0;
            RSet found = null;
            for (RSet s : sets) {
                if (s.name.equals(r.getName()) && s.dclass == r.getDClass()
                        && s.type == r.getType() && s.covers == covers) {
                    found = s;
                    break;
                }
            }
            if (found == null) {
                found = new RSet(r.getName(), r.getDClass(), r.getType(), covers);
                sets.add(found);
            }
            found.rdatas.add(r);
        }
        return sets;
    }

    // -- TXT answer ---------------------------------------------------------------------------

    /**
     * Reads a TXT answer from one response: rrsets chain through matching CNAMEs (bounded, no
     * loop), the AD bit is trusted from the resolver, and alias answers are accepted only when
     * authenticated, with exactly one alias and no TXT at that owner.
     * Each TXT record's character-strings are concatenated.
     */
    static Answer readTxt(Name name, Message response) {
        // Names already visited along the chain; a repeat means the aliases form a loop.
        List<Name> seen = new ArrayList<>();
        // AD is read once for the whole response, so one flag rules every hop of the chain.
        boolean ad = response.getHeader().getFlag(Flags.AD);
        List<RSet> answer = section(response, Section.ANSWER);
        // At most 9 names are examined, the queried name plus 8 alias hops: a chain of 8 CNAMEs
        // ending in TXT succeeds, while a 9th CNAME ends in "DNS alias limit reached".
        for (int i = 0; i < 9; i++) {
            if (seen.contains(name)) {
                throw new SdppDiscoveryException("DNS alias loop");
            }
            seen.add(name);
            List<Name> aliases = new ArrayList<>();
            List<String> txt = new ArrayList<>();
            for (RSet rr : answer) {
                // Only IN rrsets at the current name count; RRSIG sets are passed over because
                // their type is neither CNAME nor TXT.
                if (!rr.name.equals(name) || rr.dclass != DClass.IN) {
                    continue;
                }
                if (rr.type == Type.CNAME) {
                    for (Record r : rr.rdatas) {
                        aliases.add(((CNAMERecord) r).getTarget());
                    }
                }
                if (rr.type == Type.TXT) {
                    for (Record r : rr.rdatas) {
                        ByteArrayOutputStream joined = new ByteArrayOutputStream();
                        // Character-strings are joined with no separator, so "v=SDPP1;" and
                        // "k=abc" become "v=SDPP1;k=abc".
                        for (byte[] s : ((TXTRecord) r).getStringsAsByteArrays()) {
                            joined.writeBytes(s);
                        }
                        // ISO-8859-1 maps each byte to exactly one char, so the raw bytes survive
                        // unchanged.
                        txt.add(new String(joined.toByteArray(), StandardCharsets.ISO_8859_1));
                    }
                }
            }
            // Without an alias the TXT list is returned as is, possibly empty, rated only by AD.
            if (aliases.isEmpty()) {
                return new Answer(txt, ad ? "secure" : "indeterminate");
            }
            if (!ad) {
                throw new SdppDiscoveryException("Cannot establish DNSSEC status of the alias chain");
            }
            // Several CNAME targets, or a TXT next to a CNAME at the same owner, are rejected.
            if (aliases.size() != 1 || !txt.isEmpty()) {
                throw new SdppDiscoveryException("Ambiguous DNS alias");
            }
            name = aliases.get(0);
        }
        throw new SdppDiscoveryException("DNS alias limit reached");
    }

    // -- negative answers ---------------------------------------------------------------------

    /** Owner of the single IN SOA rrset in a section, or null when not exactly one. */
    static Name soa(List<RSet> section) {
        // Every IN SOA rrset counts once, however many records it holds, so SOA sets at two owners
        // return null, as does a section with none.
        List<Name> owners = new ArrayList<>();
        for (RSet rr : section) {
            if (rr.type == Type.SOA && rr.dclass == DClass.IN) {
                owners.add(rr.name);
            }
        }
        return owners.size() == 1 ? owners.get(0) : null;
    }

    private static Name parentOf(Name name) {
        // Drops the leftmost label: "a.example.com." becomes "example.com.".
        return new Name(name, 1);
    }

    /**
     * base32hex digits in ascending ASCII order, which lets encoded hashes be compared as strings;
     * also used to check NSEC3 owner labels.
     */
    private static final String B32HEX = "0123456789ABCDEFGHIJKLMNOPQRSTUV";

    /** RFC 4648 base32hex, padded with '=' to a multiple of 8 characters. */
    static String base32hex(byte[] data) {
        // Each byte is shifted into buffer and 5-bit groups are emitted from the top; bits stays
        // below 13, so bits pushed out of the int were already emitted. Leftover bits are
        // left-aligned into one last digit. Example: 0xFF emits 31 'V', then (255 << 2) & 31 = 28
        // 'S', padded to "VS======". A 20-byte SHA-1 digest gives exactly 32 digits and no
        // padding.
        StringBuilder out = new StringBuilder();
        int buffer = 0;
        int bits = 0;
        for (byte b : data) {
            buffer = (buffer << 8) | (b & 0xff);
            bits += 8;
            while (bits >= 5) {
                out.append(B32HEX.charAt((buffer >> (bits - 5)) & 31));
                bits -= 5;
            }
        }
        if (bits > 0) {
            out.append(B32HEX.charAt((buffer << (5 - bits)) & 31));
        }
        while (out.length() % 8 != 0) {
            out.append('=');
        }
        return out.toString();
    }

    /** RFC 5155 §5 hashed owner name. */
    static String nsec3Hash(Name domain, byte[] salt, int iterations) {
        // Hashes the canonical wire form of domain followed by the salt, then rehashes digest plus
        // salt iterations times, so iterations 0 means one SHA-1 pass. A null salt counts as
        // empty. digest() resets the MessageDigest, so each round starts fresh. The result is
        // uppercase, comparable with the uppercased owner labels in authenticatedOptOut.
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] saltOrEmpty = salt == null ? new byte[0] : salt;
            sha1.update(domain.toWireCanonical());
            sha1.update(saltOrEmpty);
            byte[] digest = sha1.digest();
            for (int i = 0; i < iterations; i++) {
                sha1.update(digest);
                sha1.update(saltOrEmpty);
                digest = sha1.digest();
            }
            return base32hex(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * {@code true} when an opt-out NSEC3 record of {@code parent} in the denial's authority
     * section covers the hash of {@code zone} and carries an RRSIG that verifies against the
     * parent's authenticated DNSKEY rrset.
     */
    static boolean authenticatedOptOut(
            Message response, Name zone, Name parent, Message keyResponse) {
        // The DNSKEY response must be authenticated, and zone must sit exactly one label below
        // parent.
        if (!keyResponse.getHeader().getFlag(Flags.AD) || !parentOf(zone).equals(parent)) {
            return false;
        }
        // Collects the IN DNSKEY rrsets owned by parent; anything other than exactly one set gives
        // false.
        List<RSet> keys = new ArrayList<>();
        for (RSet rr : section(keyResponse, Section.ANSWER)) {
            if (rr.name.equals(parent) && rr.dclass == DClass.IN && rr.type == Type.DNSKEY) {
                keys.add(rr);
            }
        }
        if (keys.size() != 1) {
            return false;
        }
        List<RSet> authority = section(response, Section.AUTHORITY);
        for (RSet rr : authority) {
            // Candidates are NSEC3 sets whose owner is one hashed label directly under parent and
            // which hold exactly one record.
            if (rr.type != Type.NSEC3 || rr.dclass != DClass.IN || rr.name.labels() < 2
                    || !parentOf(rr.name).equals(parent) || rr.rdatas.size() != 1) {
                continue;
            }
            // Uppercased so it compares correctly with the uppercase output of nsec3Hash and
            // base32hex.
            String start = rr.name.getLabelString(0).toUpperCase(Locale.ROOT);
            if (start.length() != 32
                    || !start.chars().allMatch(c -> B32HEX.indexOf(c) >= 0)) {
                continue;
            }
            NSEC3Record r = (NSEC3Record) rr.rdatas.get(0);
            // Flags must be exactly 1, the opt-out bit with no other flag set; the hash must be
            // SHA-1 with at most 50 iterations, which bounds hashing cost, and the next hash must
            // be 20 bytes.
            if (r.getFlags() != NSEC3Record.Flags.OPT_OUT || r.getHashAlgorithm() != NSEC3Record.Digest.SHA1
                    || r.getIterations() > 50 || r.getNext().length != 20) {
                continue;
            }
            String target = nsec3Hash(zone, r.getSalt(), r.getIterations());
            String end = base32hex(r.getNext());
            // Both bounds are strict, since a hash equal to an owner is a match, not a cover. When
            // start sorts after end the record wraps around the end of the chain: with start
            // "V0…", end "10…", a target "02…" sorts below end and is covered.
            boolean covered = start.compareTo(end) < 0
                    ? start.compareTo(target) < 0 && target.compareTo(end) < 0
                    : target.compareTo(start) > 0 || target.compareTo(end) < 0;
            if (!covered) {
                continue;
            }
            // Looks for RRSIG sets over NSEC3 at the same owner and class as the candidate.
            for (RSet sigset : authority) {
                if (!sigset.name.equals(rr.name) || sigset.dclass != rr.dclass
                        || sigset.covers != rr.type || sigset.type != Type.RRSIG) {
                    continue;
                }
                for (Record rec : sigset.rdatas) {
                    RRSIGRecord sig = (RRSIGRecord) rec;
                    // The signer must be parent, and the labels field must equal the owner's
                    // labels minus the root label, so a wildcard-expanded signature is skipped.
                    if (!sig.getSigner().equals(parent)
                            || sig.getLabels() != rr.name.labels() - 1) {
                        continue;
                    }
                    // The rrset to verify holds only the single NSEC3 record.
                    RRset set = new RRset(rr.rdatas.get(0));
                    for (Record keyRec : keys.get(0).rdatas) {
                        DNSKEYRecord key = (DNSKEYRecord) keyRec;
                        // Key tag and algorithm narrow the candidate keys; DNSSEC.verify throws on
                        // a bad signature or one outside its validity window at the current time,
                        // and then the next key is tried.
                        if (key.getFootprint() == sig.getFootprint()
                                && key.getAlgorithm() == sig.getAlgorithm()) {
                            try {
                                DNSSEC.verify(set, sig, key, Instant.now());
                                return true;
                            } catch (Exception ignored) {
                                // try the next key
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * {@code true} for a proven insecure delegation: the name's own SOA probe is unauthenticated
     * and answers only SOA/RRSIG, and for the enclosing zone (or an ancestor reached through
     * unproven DS denials) the DS denial is authenticated or covered by a validated opt-out NSEC3
     * of the parent, while the zone's own SOA is unauthenticated and owned by the zone.
     */
    static boolean unsignedDelegation(Name name, Client client) throws IOException {
        // The name's own SOA probe; AD set there means the name is signed, so it is not below an
        // insecure delegation.
        Message childDenial = client.query(name, Type.SOA);
        if (childDenial.getHeader().getFlag(Flags.AD)) {
            return false;
        }
        // Any answer rrset other than SOA or RRSIG, such as a CNAME, gives false.
        for (RSet rr : section(childDenial, Section.ANSWER)) {
            if (rr.type != Type.SOA && rr.type != Type.RRSIG) {
                return false;
            }
        }
        // An answer SOA names the zone directly; otherwise the SOA of a negative answer's
        // authority section names the enclosing zone. subdomain also accepts equality.
        Name zone = soa(section(childDenial, Section.ANSWER));
        if (zone == null) {
            zone = soa(section(childDenial, Section.AUTHORITY));
        }
        if (zone == null || !name.subdomain(zone)) {
            return false;
        }
        // The enclosing zone may sit several labels up; bounded ancestor walk, root excluded.
        for (int hops = 0; hops < 8; hops++) {
            // The root has no parent to deny a DS.
            if (zone.equals(Name.root)) {
                return false;
            }
            // A DS denial must have an empty answer and an authority SOA owned by a proper
            // ancestor of zone, the parent zone.
            Message denial = client.query(zone, Type.DS);
            List<RSet> denialAuthority = section(denial, Section.AUTHORITY);
            Name parent = soa(denialAuthority);
            if (!denial.getSection(Section.ANSWER).isEmpty()
                    || parent == null || parent.equals(zone) || !zone.subdomain(parent)) {
                return false;
            }
            // NSEC3 presence only marks that an opt-out proof may exist; authenticatedOptOut
            // checks it below.
            boolean nsec3 = denialAuthority.stream().anyMatch(rr -> rr.type == Type.NSEC3);
            if (!denial.getHeader().getFlag(Flags.AD) && !nsec3) {
                zone = parent; // no proof of the missing DS at this level; try the next zone up
                continue;
            }
            // the zone's own SOA must be unauthenticated and owned by the zone itself
            Message cut = client.query(zone, Type.SOA);
            if (cut.getHeader().getFlag(Flags.AD) || !Objects.equals(soa(section(cut, Section.ANSWER)), zone)) {
                return false;
            }
            // AD on the denial proves the missing DS outright; only without it is the parent's
            // DNSKEY set queried for the opt-out check, one more query against the shared
            // deadline.
            return denial.getHeader().getFlag(Flags.AD)
                    || authenticatedOptOut(denial, zone, parent, client.query(parent, Type.DNSKEY));
        }
        return false;
    }

    // -- lookup -------------------------------------------------------------------------------

    /**
     * Fetches the TXT records of {@code domain} through {@code resolver} over RFC 8484
     * DNS-over-HTTPS. An authenticated answer is {@code secure}; an unauthenticated answer holding
     * a {@code v=SDPP1} record becomes {@code insecure} when the name sits below a proven insecure
     * delegation, and otherwise stays {@code indeterminate}.
     * Resolution and reachability failures raise {@link SdppDiscoveryException}.
     */
    static Answer lookup(String domain, String resolver) {
        // 10 s covers the TXT query and every query unsignedDelegation makes.
        long deadline = System.nanoTime() + Duration.ofSeconds(10).toNanos();
        try {
            Client client = new Client(RESOLVERS.get(resolver), deadline);
            // Resolving relative to the root makes "example.com" absolute.
            Name qname = Name.fromString(domain, Name.root);
            Answer answer = readTxt(qname, client.query(qname, Type.TXT));
            // Matches exactly "v=SDPP1" or a value starting with "v=SDPP1;"; "v=SDPP1x" does not
            // match, and an empty TXT list is never a candidate.
            boolean candidate = answer.txt().stream()
                    .anyMatch(v -> v.equals("v=SDPP1") || v.startsWith("v=SDPP1;"));
            // Short-circuit order keeps extra queries away from secure or non-candidate answers;
            // only an unauthenticated candidate proven below an insecure delegation becomes
            // insecure.
            if (answer.state().equals("secure") || !candidate || !unsignedDelegation(qname, client)) {
                return answer;
            }
            return new Answer(answer.txt(), "insecure");
        } catch (IOException | RuntimeException e) {
            // SdppDiscoveryException is unchecked, since readTxt throws it without a throws
            // clause, so it arrives through the RuntimeException branch and is rethrown unchanged;
            // other failures get the "DoH lookup failed" wrapper.
            if (e instanceof SdppDiscoveryException d) {
                throw d;
            }
            throw new SdppDiscoveryException("DoH lookup failed: " + e.getMessage(), e);
        }
    }

    /** {@code true} only for globally routable unicast addresses outside IANA special ranges. */
    static boolean isGlobal(InetAddress ip) {
        byte[] a = ip.getAddress();
        // The built-in checks cover the wildcard, loopback, link-local, site-local and multicast
        // forms of both families.
        if (ip.isAnyLocalAddress() || ip.isLoopbackAddress() || ip.isLinkLocalAddress()
                || ip.isSiteLocalAddress() || ip.isMulticastAddress()) {
            return false;
        }
        if (ip instanceof Inet4Address) {
            int a0 = a[0] & 0xff, a1 = a[1] & 0xff, a2 = a[2] & 0xff, a3 = a[3] & 0xff;
            // Rejects 0/8, 10/8, 127/8 and everything from 224 up.
            if (a0 == 0 || a0 == 10 || a0 == 127 || a0 >= 224) return false;
            if (a0 == 100 && (a1 & 0xc0) == 64) return false;
            if (a0 == 169 && a1 == 254) return false;
            if (a0 == 172 && (a1 & 0xf0) == 16) return false;
            return (a0 != 192 || a1 != 0 || a2 != 0 || a3 == 9 || a3 == 10)
                    && (a0 != 192 || a1 != 0 || a2 != 2)
                    && (a0 != 192 || a1 != 168)
                    && (a0 != 198 || (a1 & 0xfe) != 18)
                    && (a0 != 198 || a1 != 51 || a2 != 100)
                    && (a0 != 203 || a1 != 0 || a2 != 113);
        }
        if (ip instanceof Inet6Address) {
            // The sixteen bytes are assembled into eight big-endian 16-bit words.
            int w0 = ((a[0] & 0xff) << 8) | (a[1] & 0xff);
            int w1 = ((a[2] & 0xff) << 8) | (a[3] & 0xff);
            int w2 = ((a[4] & 0xff) << 8) | (a[5] & 0xff);
            int w3 = ((a[6] & 0xff) << 8) | (a[7] & 0xff);
            int w4 = ((a[8] & 0xff) << 8) | (a[9] & 0xff);
            int w5 = ((a[10] & 0xff) << 8) | (a[11] & 0xff);
            int w6 = ((a[12] & 0xff) << 8) | (a[13] & 0xff);
            int w7 = ((a[14] & 0xff) << 8) | (a[15] & 0xff);
            // Only 2000::/3 passes, the top three bits of the first word being 001.
            if ((w0 & 0xe000) != 0x2000) return false;
            // 2001:db8::/32.
            if (w0 == 0x2001 && w1 == 0x0db8) return false;
            // 3fff::/20: the top four bits of the second word are zero.
            if (w0 == 0x3fff && (w1 & 0xf000) == 0) return false;
            // 2002::/16.
            if (w0 == 0x2002) return false;
            // w1 below 0x0200 spans 2001::/23; within it only 2001:1::1 and 2001:1::2,
            // 2001:3::/32, 2001:4:112::/48, 2001:20::/28 and 2001:30::/28 count as global.
            if (w0 == 0x2001 && w1 < 0x0200) {
                boolean pcpOrTurn = w1 == 1 && w2 == 0 && w3 == 0 && w4 == 0
                        && w5 == 0 && w6 == 0 && (w7 == 1 || w7 == 2);
                boolean amt = w1 == 3;
                boolean as112 = w1 == 4 && w2 == 0x112;
                boolean orchidV2OrDrone = (w1 & 0xfff0) == 0x20 || (w1 & 0xfff0) == 0x30;
                return pcpOrTurn || amt || as112 || orchidV2OrDrone;
            }
            return true;
        }
        return false;
    }

    /** Connect or TLS handshake failure: eligible for the next address. */
    private static final class ConnectFailure extends IOException {
        /**
         * publisherGet catches only this type to try the next address; any other IOException ends
         * the attempt.
         */
        ConnectFailure(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Alternate publisher host: toggles exactly one leading {@code www.} label; {@code null} when
     * stripping it would leave a single label.
     */
    static String alternateHost(String domain) {
        if (domain.startsWith("www.")) {
            String rest = domain.substring(4);
            return rest.contains(".") ? rest : null;
        }
        return "www." + domain;
    }

    /**
     * Redirect rule: the target must be exactly the discovered host's pair host
     * ({@code example.com} ↔ {@code www.example.com}, :443 implied) on the exact key path over
     * https, with no query, fragment or userinfo.
     */
    static boolean redirectAllowed(String domain, String selector, int status, String location) {
        // Only 301, 302, 307 and 308 may redirect.
        if (status != 301 && status != 302 && status != 307 && status != 308) {
            return false;
        }
        try {
            // Any RuntimeException from Core.owner means the domain/selector pair is refused a
            // redirect.
            Core.owner(domain, selector);
        } catch (RuntimeException e) {
            return false;
        }
        String alt = alternateHost(domain);
        // Query, fragment and backslash are refused anywhere in the raw Location before it is
        // parsed; an empty or missing Location, or a domain with no alternate, is refused too.
        if (alt == null || location == null || location.isEmpty()
                || location.contains("?") || location.contains("#") || location.contains("\\")) {
            return false;
        }
        // Only printable ASCII is allowed, so spaces, control characters and non-ASCII all reject.
        for (int i = 0; i < location.length(); i++) {
            char c = location.charAt(i);
            if (c < 0x21 || c > 0x7e) {
                return false;
            }
        }
        String path = "/.well-known/sdpp/" + selector + ".txt";
        try {
            URI u = new URI("https://" + domain + path).resolve(new URI(location)).normalize();
            String authority = asciiLower(u.getRawAuthority());
            return "https".equals(asciiLower(u.getScheme()))
                    && (alt.equals(authority) || (alt + ":443").equals(authority))
                    && path.equals(u.getRawPath())
                    && u.getRawQuery() == null
                    && u.getRawFragment() == null;
        } catch (URISyntaxException | RuntimeException e) {
            return false;
        }
    }

    /** Strict ASCII lowercase for redirect policy comparison; never locale-sensitive. */
    private static String asciiLower(String s) {
        if (s == null) {
            return null;
        }
        // Only A to Z shift by 32; any char above 0x7f returns null, failing every comparison.
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c > 0x7f) {
                return null;
            }
            out.append(c >= 'A' && c <= 'Z' ? (char) (c + 32) : c);
        }
        return out.toString();
    }

    /**
     * Retrieves the HTTPS publisher key of a discovered {@code domain}/{@code selector}: strict
     * TLS on 443 with SNI and hostname identity, bounded raw HTTP/1.1
     * ({@code Accept-Encoding: identity}, {@code Connection: close}), at most one redirect to the
     * alternate host, byte limits and a total deadline.
     */
    static byte[] fetchHttpsKey(String domain, String selector) {
        // Rejects a bad domain/selector before any network activity.
        Core.owner(domain, selector);
        // One 8 s deadline covers both the first exchange and the redirected one.
        long deadline = System.nanoTime() + Duration.ofSeconds(8).toNanos();
        String path = "/.well-known/sdpp/" + selector + ".txt";
        Got got = publisherGet(domain, path, deadline);
        if (got.body() != null) {
            return got.body();
        }
        // The Location is only vetted; the second request always goes to alternateHost(domain) on
        // the rebuilt key path, not to the Location URL itself.
        if (!redirectAllowed(domain, selector, got.status(), got.location())) {
            throw new SdppDiscoveryException("Publisher HTTPS redirect (HTTP " + got.status() + ") is not allowed");
        }
        // The second exchange must yield a body; a second redirect throws.
        got = publisherGet(alternateHost(domain), path, deadline);
        if (got.body() == null) {
            throw new SdppDiscoveryException("Publisher HTTPS redirected more than once");
        }
        return got.body();
    }

    /** One HTTPS exchange outcome: a body, or a redirect status plus Location. */
    private record Got(int status, String location, byte[] body) {}

    private static Got publisherGet(String host, String path, long deadline) {
        // Suffixes are compared as given, before any lookup.
        if (host.endsWith(".localhost") || host.endsWith(".local")
                || host.endsWith(".internal") || host.endsWith(".home.arpa")
                || host.equals("home.arpa")) {
            throw new SdppDiscoveryException("Publisher key requires a public DNS hostname");
        }
        try {
            // The trailing dot makes the system resolver treat the host as fully qualified.
            InetAddress[] addrs = InetAddress.getAllByName(host + ".");
            if (addrs.length == 0) {
                throw new SdppDiscoveryException("Publisher HTTPS destination is not public");
            }
            // One non-global address rejects the whole host rather than being skipped.
            for (InetAddress ip : addrs) {
                if (!isGlobal(ip)) {
                    throw new SdppDiscoveryException("Publisher HTTPS destination is not public");
                }
            }
            // One connect per distinct address in resolver order; the first success wins.
            List<InetAddress> order = new ArrayList<>(new LinkedHashSet<>(List.of(addrs)));
            for (int i = 0; i < order.size(); i++) {
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0) {
                    throw new SdppDiscoveryException("Publisher HTTPS deadline exceeded");
                }
                // Remaining milliseconds capped at 3000 and raised to at least 1: 1.2 s left gives
                // 1200 ms, half a millisecond left gives 1.
                int timeoutMs = (int) Math.max(1, Math.min(remaining / 1_000_000, 3000));
                try {
                    return httpsGet(order.get(i), host, path, timeoutMs, deadline);
                } catch (ConnectFailure e) {
                    // The last address's connect or handshake failure propagates and is wrapped
                    // below.
                    if (i == order.size() - 1) {
                        throw e;
                    }
                }
            }
            throw new SdppDiscoveryException("Publisher HTTPS could not connect");
        } catch (IOException e) {
            throw new SdppDiscoveryException(
                    "Publisher HTTPS key unavailable or invalid: " + e.getMessage(), e);
        }
    }

    /** One HTTPS/1.1 exchange. ALPN advertises http/1.1 only. */
    private static Got httpsGet(
            InetAddress ip, String host, String path, int timeoutMs, long deadline) throws IOException {
        // The raw socket is closed in every failure path before the TLS socket exists to own it.
        Socket raw = new Socket();
        SSLSocket s;
        try {
            raw.connect(new InetSocketAddress(ip, 443), timeoutMs);
            // Each later read on the socket may block at most timeoutMs.
            raw.setSoTimeout(timeoutMs);
            SSLContext ctx = SSLContext.getDefault();
            // TLS is layered over the connected socket with autoClose true, so closing s also
            // closes raw.
            SSLSocket tls = (SSLSocket) ctx.getSocketFactory().createSocket(raw, host, 443, true);
            SSLParameters params = tls.getSSLParameters();
            // HTTPS endpoint identification makes the handshake check the certificate against
            // host, not against the IP connected to.
            params.setEndpointIdentificationAlgorithm("HTTPS");
            params.setServerNames(List.of(new SNIHostName(host)));
            params.setApplicationProtocols(new String[] {"http/1.1"});
            tls.setSSLParameters(params);
            // The handshake runs here so TLS failures land in the ConnectFailure branch and the
            // next address is tried.
            tls.startHandshake();
            s = tls;
        } catch (SSLException | ConnectException | SocketTimeoutException
                | NoRouteToHostException e) {
            raw.close();
            throw new ConnectFailure(e.getMessage(), e);
        } catch (NoSuchAlgorithmException e) {
            raw.close();
            throw new IOException(e);
        } catch (IOException e) {
            raw.close();
            throw e;
        }
        try (s) {
            OutputStream out = s.getOutputStream();
            // Connection: close lets a body with no length be read until the server closes.
            String request = "GET " + path + " HTTP/1.1\r\n"
                    + "Host: " + host + "\r\n"
                    + "Accept: text/plain\r\n"
                    + "Accept-Encoding: identity\r\n"
                    + "User-Agent: " + USER_AGENT + "\r\n"
                    + "Connection: close\r\n\r\n";
            out.write(request.getBytes(StandardCharsets.US_ASCII));
            out.flush();
            InputStream in = s.getInputStream();
            String statusLine;
            int status;
            // consume any 1xx informational responses until the final one
            while (true) {
                statusLine = readLine(in);
                String[] parts = statusLine.split(" ", 3);
                // The status line must start with "HTTP/1." and carry at least a code.
                if (parts.length < 2 || !parts[0].startsWith("HTTP/1.")) {
                    throw new IOException("Malformed HTTP response");
                }
                status = Integer.parseInt(parts[1]);
                Map<String, String> headers = new LinkedHashMap<>();
                int count = 0;
                String line;
                // Up to 100 headers per response; names are lowercased and repeated names are
                // joined with ", ".
                while (!(line = readLine(in)).isEmpty()) {
                    if (++count > 100) {
                        throw new IOException("Too many HTTP headers");
                    }
                    int colon = line.indexOf(':');
                    if (colon <= 0) {
                        throw new IOException("Malformed HTTP header");
                    }
                    String k = line.substring(0, colon).strip().toLowerCase(Locale.ROOT);
                    String v = line.substring(colon + 1).strip();
                    headers.merge(k, v, (x, y) -> x + ", " + y);
                }
                // 1xx responses other than 101 are skipped along with their headers; 101 falls
                // through and fails checkResponse as non-200.
                if (status >= 100 && status < 200 && status != 101) {
                    continue;
                }
                // A redirect returns before any content-type check; a missing Location becomes "",
                // which redirectAllowed refuses.
                if (status == 301 || status == 302 || status == 307 || status == 308) {
                    return new Got(status, headers.getOrDefault("location", ""), null);
                }
                checkResponse(
                        status,
                        headers.getOrDefault("content-type", ""),
                        headers.getOrDefault("content-encoding", "identity"),
                        "text/plain");
                InputStream body;
                String te = headers.getOrDefault("transfer-encoding", "").toLowerCase(Locale.ROOT);
                // Chunked coding takes precedence over Content-Length.
                if (te.contains("chunked")) {
                    body = new ChunkedInput(in);
                } else if (headers.containsKey("content-length")) {
                    body = new LimitedInput(in,
                            Long.parseLong(headers.get("content-length").split(",")[0].strip()));
                } else {
                    body = in; // connection: close delimits
                }
                // The key body is capped at 256 bytes and at the shared deadline.
                return new Got(status, null, readLimited(body, 256, deadline));
            }
        }
    }

    /** Reads one CRLF- or LF-terminated header line (bounded), stripped of the terminator. */
    private static String readLine(InputStream in) throws IOException {
        // Reads byte by byte up to LF; the length check precedes each write, so a line may reach
        // 8193 bytes before it throws.
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (line.size() > 8192) {
                throw new IOException("HTTP header line too long");
            }
            line.write(c);
        }
        // EOF with no bytes read throws; EOF mid-line returns the partial line.
        if (c == -1 && line.size() == 0) {
            throw new IOException("Server closed the connection without a response");
        }
        String s = line.toString(StandardCharsets.ISO_8859_1);
        // A trailing CR is dropped, so bare LF endings are accepted too.
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    /** Reads at most the Content-Length bytes of a body. */
    private static final class LimitedInput extends InputStream {
        private final InputStream in;
        /**
         * Bytes of the declared length not yet returned.
         */
        private long left;

        LimitedInput(InputStream in, long length) {
            this.in = in;
            this.left = length;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) <= 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // Once the declared length is used up, -1 is returned even if the stream holds more
            // bytes.
            if (left <= 0) {
                return -1;
            }
            int n = in.read(b, off, (int) Math.min(len, left));
            if (n > 0) {
                left -= n;
            }
            return n;
        }
    }

    /** Minimal chunked transfer-coding decoder over the raw socket stream. */
    private static final class ChunkedInput extends InputStream {
        private final InputStream in;
        /**
         * Bytes left in the current chunk; 0 means a size line is due next.
         */
        private long left;
        /**
         * Set after the zero-size last chunk; every later read returns -1.
         */
        private boolean done;

        ChunkedInput(InputStream in) {
            this.in = in;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) <= 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (done) {
                return -1;
            }
            if (left == 0) {
                // Chunk extensions after ';' are dropped before parsing hex: "1a;x=y" gives 26.
                String size = readLine(in);
                int semi = size.indexOf(';');
                left = Long.parseLong((semi >= 0 ? size.substring(0, semi) : size).strip(), 16);
                if (left == 0) {
                    done = true;
                    return -1; // trailers (header lines) are ignored
                }
            }
            int n = in.read(b, off, (int) Math.min(len, left));
            if (n > 0) {
                left -= n;
                if (left == 0) {
                    // Consumes the CRLF that follows each chunk's data before the next size line.
                    readLine(in); // chunk-terminating CRLF
                }
            }
            return n;
        }
    }

}
