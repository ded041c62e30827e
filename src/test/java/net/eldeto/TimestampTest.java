package net.eldeto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import tsa.TsaStub;

/** The RFC 3161 jobs against the local TSA stand-in. */
class TimestampTest {

    /** The stand-in's TSA subject (CN=SDPP Test TSA,O=SDPP Stub,C=US) as the library labels it. */
    private static final String STUB_TSA = "Common Name: SDPP Test TSA, Organization: SDPP Stub, Country: US";
    private static final byte[] DATA = "content to be signed and timestamped".getBytes(StandardCharsets.US_ASCII);
    private static final SigningKey KEY = Sdpp.generateKey();
    private static final TimestampOptions RENEW = TimestampOptions.builder().renew(true).build();

    private static TsaStub tsa;
    private static List<X509Certificate> roots;

    @BeforeAll
    static void startTsa() throws Exception {
        tsa = TsaStub.start(0);
        roots = Sdpp.loadTsaRoots(tsa.rootPem());
    }

    @AfterAll
    static void stopTsa() {
        tsa.close();
    }

    /** A stamped and renewed sidecar and PNG carry chained tokens from the stand-in and verify with them. */
    @Test
    void stampVerifyAndRenew() throws Exception {
        endToEnd(sidecar("sel"), s -> s, s -> Sdpp.verify(DATA, verifying().sidecar(s).build()));
        endToEnd(Sdpp.signEmbedded(png(), "example.com", "sel", KEY), p -> Sdpp.extractEmbedded(p).payload(),
                p -> Sdpp.verify(p, verifying().build()));
    }

    private static void endToEnd(byte[] signed, UnaryOperator<byte[]> payload, Function<byte[], Report> verify) {
        byte[] once = stamp(signed, TimestampOptions.defaults());
        assertTrue(new String(payload.apply(once), StandardCharsets.US_ASCII).contains("; tst="));
        Record record = firstRecord(payload.apply(once));
        assertEquals(1, record.timestampTokens().size());
        byte[] first = Base64.getDecoder().decode(record.timestampTokens().get(0));
        TimestampProof proof = Sdpp.verifyTimestamp(first, record.signature(), roots);
        assertTrue(Math.abs(proof.genTime() - Instant.now().getEpochSecond()) <= 60, "genTime is now");
        assertEquals(STUB_TSA, proof.tsa());
        Report report = verify.apply(once);
        assertEquals(Sdpp.VERIFIED_DNSSEC, report.records().get(0).status());
        assertEquals(List.of(proof), report.records().get(0).timestamps());
        assertEquals(1, report.timestamps());

        byte[] twice = stamp(once, RENEW);
        List<String> tokens = firstRecord(payload.apply(twice)).timestampTokens();
        assertEquals(2, tokens.size());
        assertEquals(record.timestampTokens().get(0), tokens.get(0));
        Sdpp.verifyTimestamp(Base64.getDecoder().decode(tokens.get(1)), first, roots); // chained on the first
        report = verify.apply(twice);
        assertEquals(Sdpp.VERIFIED_DNSSEC, report.records().get(0).status());
        assertEquals(2, report.records().get(0).timestamps().size());
        assertEquals(2, report.timestamps());
    }

    /** "last" and "2" stamp the second line of a two-line sidecar and leave the first alone; "0" is refused. */
    @Test
    void recordSelection() {
        byte[] two = Sdpp.signDetached(DATA, "example.com", "two", KEY,
                SignOptions.builder().existingSidecar(sidecar("one")).build());
        String line1 = Sdpp.parseSidecar(two).get(0);
        for (String spec : List.of("last", "2")) {
            List<String> lines = Sdpp.parseSidecar(stamp(two, TimestampOptions.builder().record(spec).build()));
            assertEquals(line1, lines.get(0), spec);
            assertEquals(1, Sdpp.parseRecord(lines.get(1)).timestampTokens().size(), spec);
        }
        assertThrows(IllegalArgumentException.class,
                () -> Sdpp.timestampRequest(two, TimestampOptions.builder().record("0").build()));
    }

    /** Attaching is refused with roots that do not anchor the TSA, or with another request's response. */
    @Test
    void attachRefusesForeignEvidence() throws Exception {
        byte[] signed = sidecar("sel");
        TimestampOptions options = TimestampOptions.defaults();
        byte[] request = Sdpp.timestampRequest(signed, options);
        byte[] response = Sdpp.fetchTimestamp(url(), request);
        try (TsaStub other = TsaStub.start(0)) {
            assertThrows(SdppEvidenceException.class,
                    () -> Sdpp.timestampAttach(signed, request, response, other.rootPem(), options));
        }
        assertThrows(SdppEvidenceException.class,
                () -> Sdpp.timestampAttach(signed, request, response, Sdpp.PUBLIC_TSA_ROOTS_PEM, options));
        byte[] another = Sdpp.timestampRequest(signed, options);
        assertThrows(SdppEvidenceException.class,
                () -> Sdpp.timestampAttach(signed, another, response, tsa.rootPem(), options));
        // The same response is accepted with its own request and roots.
        byte[] stamped = Sdpp.timestampAttach(signed, request, response, tsa.rootPem(), options);
        assertEquals(1, firstRecord(stamped).timestampTokens().size());
    }

    /** verify reports a record Invalid when a token fails the roots or is not chained on the one before. */
    @Test
    void verifyRefusesUnusableTimestamps() throws Exception {
        byte[] once = stamp(sidecar("sel"), TimestampOptions.defaults());
        try (TsaStub other = TsaStub.start(0)) {
            Report foreign = Sdpp.verify(DATA, verifying().sidecar(once)
                    .tsaRoots(Sdpp.loadTsaRoots(other.rootPem())).build());
            assertEquals(Sdpp.INVALID, foreign.records().get(0).status());
            assertEquals(0, foreign.timestamps());
        }
        // A second plain stamp covers the signature again instead of the first token.
        byte[] unchained = stamp(once, TimestampOptions.defaults());
        assertEquals(Sdpp.INVALID, Sdpp.verify(DATA, verifying().sidecar(unchained).build())
                .records().get(0).status());
    }

    /** A record holds at most four tokens: a fifth can be neither requested nor attached. */
    @Test
    void fifthTokenRefused() {
        byte[] three = stamp(stamp(stamp(sidecar("sel"), TimestampOptions.defaults()), RENEW), RENEW);
        byte[] four = stamp(three, RENEW);
        assertEquals(4, firstRecord(four).timestampTokens().size());
        assertThrows(IllegalArgumentException.class, () -> Sdpp.timestampRequest(four, RENEW));
        // A valid response over the signature, obtained while the record had three tokens.
        TimestampOptions options = TimestampOptions.defaults();
        byte[] request = Sdpp.timestampRequest(three, options);
        byte[] response = Sdpp.fetchTimestamp(url(), request);
        assertThrows(IllegalArgumentException.class,
                () -> Sdpp.timestampAttach(four, request, response, tsa.rootPem(), options));
    }

    /** loadTsaRoots refuses text without a certificate and loads the three bundled public roots. */
    @Test
    void loadTsaRoots() {
        assertThrows(IllegalArgumentException.class,
                () -> Sdpp.loadTsaRoots("-----BEGIN PUBLIC KEY-----\nAAAA\n-----END PUBLIC KEY-----\n"));
        assertEquals(3, Sdpp.loadTsaRoots(Sdpp.PUBLIC_TSA_ROOTS_PEM).size());
    }

    // --- helpers -------------------------------------------------------------------------

    private static String url() {
        return "http://127.0.0.1:" + tsa.port();
    }

    /** request, fetch from the stand-in, attach with its root. */
    private static byte[] stamp(byte[] target, TimestampOptions options) {
        byte[] request = Sdpp.timestampRequest(target, options);
        byte[] response = Sdpp.fetchTimestamp(url(), request);
        return Sdpp.timestampAttach(target, request, response, tsa.rootPem(), options);
    }

    private static byte[] sidecar(String selector) {
        return Sdpp.signDetached(DATA, "example.com", selector, KEY);
    }

    private static Record firstRecord(byte[] payload) {
        return Sdpp.parseRecord(Sdpp.parseSidecar(payload).get(0));
    }

    /** Verification against the stand-in's root, with the key published in DNSSEC-signed DNS. */
    private static VerifyOptions.Builder verifying() {
        String txt = Sdpp.dnsTxtRecord(Sdpp.publicKey(KEY));
        return VerifyOptions.builder().tsaRoots(roots).lookupTxt(name -> new Answer(List.of(txt), "secure"));
    }

    /** A 1x1 greyscale PNG. */
    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_GRAY), "png", out);
        return out.toByteArray();
    }
}
