package net.eldeto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import doh.DohStub;

/**
 * Discovery through the DoH stand-in on 127.0.0.1:443, which the test JVM reaches through the
 * hosts file named by -Djdk.net.hosts.file and trusts as its default SSLContext.
 */
class DohTest {

    static final String OWNER = "sel._sdpp.example.com";
    static final byte[] DATA = "signed text\n".getBytes(StandardCharsets.US_ASCII);
    static DohStub resolver;
    static SigningKey key;
    static String line;

    @BeforeAll
    static void start() throws Exception {
        resolver = DohStub.start(443);
        SSLContext.setDefault(resolver.clientContext());
        key = Sdpp.generateKey("mldsa65");
        line = Sdpp.dnsTxtRecord(Sdpp.publicKey(key));
    }

    @AfterAll
    static void stop() {
        resolver.close();
    }

    /** lookupKey reads the key line and its DNSSEC state from each resolver. */
    @Test
    void looksUpKeys() {
        resolver.put(OWNER, line);
        resolver.authenticated(true);
        Answer secure = Sdpp.lookupKey("example.com", "sel");
        assertEquals(List.of(line), secure.txt());
        assertEquals("secure", secure.state());
        resolver.authenticated(false);
        for (String name : List.of("cloudflare", "google", "quad9")) {
            Answer plain = Sdpp.lookupKey("example.com", "sel", name);
            assertEquals(List.of(line), plain.txt());
            assertEquals("indeterminate", plain.state());
        }
        assertThrows(IllegalArgumentException.class, () -> Sdpp.lookupKey("example.com", "sel", "opendns"));
    }

    /** verify without a lookup function discovers the key itself, and sees its revocation. */
    @Test
    void verifiesThroughDefaultDiscovery() {
        byte[] sidecar = Sdpp.signDetached(DATA, "example.com", "sel", key);
        VerifyOptions options = VerifyOptions.builder().sidecar(sidecar).build();
        resolver.authenticated(true);
        resolver.put(OWNER, line);
        Report report = Sdpp.verify(DATA, options);
        assertEquals(Sdpp.VERIFIED_DNSSEC, report.records().get(0).status());
        assertTrue(Sdpp.isVerified(report));
        resolver.put(OWNER, Sdpp.revocationTxtRecord("mldsa65"));
        assertEquals(Sdpp.REVOKED, Sdpp.verify(DATA, options).records().get(0).status());
    }

    /** The HTTPS key of a host on this machine is refused, also as verify's confirmation. */
    @Test
    void refusesNonPublicKeyHosts() {
        assertThrows(SdppDiscoveryException.class, () -> Sdpp.fetchHttpsKey("example.com", "sel"));
        resolver.authenticated(false);
        resolver.put(OWNER, line);
        Result result = Sdpp.verify(DATA, VerifyOptions.builder()
                .sidecar(Sdpp.signDetached(DATA, "example.com", "sel", key)).build()).records().get(0);
        assertEquals(Sdpp.UNABLE_TO_VERIFY, result.status());
        assertTrue(result.message().contains("not public"), result.message());
    }

    /** Redirects go only to the www pair host, on the exact key path, over https, with a redirect status. */
    @Test
    void allowsOnlyPairRedirects() {
        String path = "/.well-known/sdpp/sel.txt";
        assertTrue(Sdpp.redirectAllowed("example.com", "sel", 301, "https://www.example.com" + path));
        assertTrue(Sdpp.redirectAllowed("www.example.com", "sel", 308, "https://example.com:443" + path));
        assertFalse(Sdpp.redirectAllowed("example.com", "sel", 303, "https://www.example.com" + path));
        assertFalse(Sdpp.redirectAllowed("example.com", "sel", 302, "http://www.example.com" + path));
        assertFalse(Sdpp.redirectAllowed("example.com", "sel", 307, "https://evil.com" + path));
        assertFalse(Sdpp.redirectAllowed("example.com", "sel", 307, "https://www.example.com/other.txt"));
        assertFalse(Sdpp.redirectAllowed("example.com", "sel", 307, "https://www.example.com" + path + "?x"));
        assertFalse(Sdpp.redirectAllowed("www.com", "sel", 301, "https://com" + path));
    }
}
