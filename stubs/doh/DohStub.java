/*
 * A stand-in DNS-over-HTTPS resolver for local runs and tests: it answers RFC 8484 GET queries for
 * cloudflare-dns.com, dns.google and dns.quad9.net from a zone given to it. It is not a real
 * resolver: no recursion, no DNSSEC signing, and AD is set only when the zone is flagged so.
 */
package doh;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.xbill.DNS.DClass;
import org.xbill.DNS.ExtendedFlags;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.OPTRecord;
import org.xbill.DNS.Opcode;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

/** RFC 8484 GET stand-in on 127.0.0.1 serving TXT records from a mutable in-memory zone. */
public final class DohStub implements AutoCloseable {
    /** Host names the certificate is valid for: the resolvers the library queries. */
    static final String[] HOSTS = {"cloudflare-dns.com", "dns.google", "dns.quad9.net"};

    /** Password of the in-memory key store and of the written trust store. */
    private static final char[] PASSWORD = "changeit".toCharArray();

    /** TXT values by owner; dnsjava Name equality and hash ignore case. */
    private final Map<Name, List<String>> zone = new ConcurrentHashMap<>();
    /** Whether responses carry AD. */
    private volatile boolean authenticated;
    /** PKCS12 store holding only the server certificate, as a trusted entry. */
    private final KeyStore trust;
    /** The running server. */
    private final HttpsServer server;

    /** Generates a key and certificate and starts serving on 127.0.0.1:port (0 picks one). */
    private DohStub(int port) throws IOException, GeneralSecurityException {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
        gen.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair key = gen.generateKeyPair();
        X509Certificate certificate = selfSigned(key);
        trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("doh-stand-in", certificate);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("doh", key.getPrivate(), PASSWORD, new X509Certificate[] {certificate});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ctx));
        server.createContext("/dns-query", this::handle);
        // One thread per exchange, so a slow client cannot hold up the others.
        server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        server.start();
    }

    /** Starts a stand-in on 127.0.0.1:port with an empty, unauthenticated zone. */
    public static DohStub start(int port) throws IOException, GeneralSecurityException {
        return new DohStub(port);
    }

    /** Self-signed end-entity certificate for HOSTS: SHA256withECDSA, serverAuth. */
    private static X509Certificate selfSigned(KeyPair key) throws GeneralSecurityException {
        try {
            X500Name subject = new X500Name("CN=DoH stand-in");
            GeneralName[] names = Arrays.stream(HOSTS)
                    .map(h -> new GeneralName(GeneralName.dNSName, h)).toArray(GeneralName[]::new);
            // Valid from an hour ago, so a client clock slightly behind still accepts it.
            long now = System.currentTimeMillis();
            JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(subject,
                    new BigInteger(63, new SecureRandom()), new Date(now - 3_600_000L),
                    new Date(now + 30 * 86_400_000L), subject, key.getPublic());
            b.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
            b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature));
            b.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
            b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(names));
            return new JcaX509CertificateConverter().getCertificate(
                    b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(key.getPrivate())));
        } catch (Exception e) {
            throw new GeneralSecurityException("cannot create certificate", e);
        }
    }

    /** Replaces the TXT values at name (made absolute); no values removes the name. */
    public void put(String name, String... txtValues) {
        Name owner;
        try {
            owner = Name.fromString(name, Name.root);
        } catch (IOException e) {
            throw new IllegalArgumentException("bad name: " + name, e);
        }
        if (txtValues.length == 0) {
            zone.remove(owner);
        } else {
            zone.put(owner, List.of(txtValues));
        }
    }

    /** Sets whether responses carry the AD flag. */
    public void authenticated(boolean flag) {
        authenticated = flag;
    }

    /** The port actually bound. */
    public int port() {
        return server.getAddress().getPort();
    }

    /** Client context trusting only this stand-in, e.g. for SSLContext.setDefault. */
    public SSLContext clientContext() throws GeneralSecurityException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        return ctx;
    }

    /** Writes the trust store (PKCS12, password "changeit") to file, for -Djavax.net.ssl.trustStore. */
    public void writeTrustStore(Path file) throws GeneralSecurityException, IOException {
        try (OutputStream out = Files.newOutputStream(file)) {
            trust.store(out, PASSWORD);
        }
    }

    /** Stops the server at once. */
    @Override
    public void close() {
        server.stop(0);
    }

    /** Answers GET /dns-query?dns=...; anything malformed gets 400. */
    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            byte[] wire;
            try {
                if (!ex.getRequestMethod().equals("GET")) {
                    throw new IOException("not GET");
                }
                // A missing query or dns parameter throws too, and base64url is decoded without padding.
                String dns = Arrays.stream(ex.getRequestURI().getRawQuery().split("&"))
                        .filter(p -> p.startsWith("dns=")).findFirst().orElseThrow().substring(4);
                wire = answer(new Message(Base64.getUrlDecoder().decode(dns)));
            } catch (IOException | RuntimeException e) {
                ex.sendResponseHeaders(400, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Type", "application/dns-message");
            ex.sendResponseHeaders(200, wire.length);
            ex.getResponseBody().write(wire);
        }
    }

    /** Builds the wire response to query from the zone. */
    private byte[] answer(Message query) throws IOException {
        Record question = query.getQuestion();
        if (question == null) {
            throw new IOException("no question");
        }
        Message response = new Message(query.getHeader().getID());
        var h = response.getHeader();
        h.setFlag(Flags.QR);
        h.setOpcode(Opcode.QUERY);
        h.setFlag(Flags.RA);
        if (query.getHeader().getFlag(Flags.RD)) {
            h.setFlag(Flags.RD);
        }
        if (authenticated) {
            h.setFlag(Flags.AD);
        }
        h.setRcode(Rcode.NOERROR);
        response.addRecord(question, Section.QUESTION);
        List<String> values = zone.get(question.getName());
        if (values != null && question.getType() == Type.TXT && question.getDClass() == DClass.IN) {
            for (String value : values) {
                response.addRecord(txt(question.getName(), value), Section.ANSWER);
            }
        }
        OPTRecord opt = query.getOPT();
        if (opt != null) {
            response.addRecord(new OPTRecord(1232, 0, 0, opt.getFlags() & ExtendedFlags.DO), Section.ADDITIONAL);
        }
        return response.toWire();
    }

    /** One TXT record (TTL 300) for a UTF-8 value, split into character-strings of at most 255 bytes. */
    private static Record txt(Name owner, String value) {
        // Built as rdata wire so values are taken literally: the String constructors of
        // TXTRecord parse backslash escapes and refuse strings over 255 bytes.
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream rdata = new ByteArrayOutputStream();
        int off = 0;
        do {
            int n = Math.min(255, bytes.length - off);
            rdata.write(n);
            rdata.write(bytes, off, n);
            off += n;
        } while (off < bytes.length);
        return Record.newRecord(owner, Type.TXT, DClass.IN, 300, rdata.toByteArray());
    }

    /** Command line: serves the zone file until killed. */
    public static void main(String[] args) throws Exception {
        if (args.length < 3 || args.length > 4 || (args.length == 4 && !args[3].equals("--authenticated"))
                || !args[0].matches("\\d{1,5}")) {
            exit("usage: DohStub <port> <truststore-out.p12> <zone-file> [--authenticated]");
        }
        // Values are gathered first because put replaces, while a name may span several lines;
        // keying by Name merges spellings that differ only in case or a trailing dot.
        Map<Name, List<String>> records = new LinkedHashMap<>();
        try {
            for (String line : Files.readAllLines(Path.of(args[2]), StandardCharsets.UTF_8)) {
                int space = line.indexOf(' ');
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                } else if (space <= 0) {
                    exit("zone line needs '<name> <txt value>': " + line);
                }
                records.computeIfAbsent(Name.fromString(line.substring(0, space), Name.root),
                        k -> new ArrayList<>()).add(line.substring(space + 1));
            }
        } catch (IOException e) {
            exit("bad zone file: " + e);
        }
        DohStub stub = start(Integer.parseInt(args[0]));
        // Any failure now must exit explicitly: the running server would keep the JVM alive.
        try {
            records.forEach((name, values) -> stub.put(name.toString(), values.toArray(String[]::new)));
            stub.authenticated(args.length == 4);
            stub.writeTrustStore(Path.of(args[1]));
        } catch (Exception e) {
            exit("DohStub: " + e);
        }
        System.out.println("DoH stand-in listening on https://127.0.0.1:" + stub.port() + "/dns-query for "
                + String.join(", ", HOSTS) + "; trust store written to " + Path.of(args[1]).toAbsolutePath());
    }

    /** Prints message and exits with status 2. */
    private static void exit(String message) {
        System.err.println(message);
        System.exit(2);
    }
}
