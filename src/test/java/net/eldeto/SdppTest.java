/*
 * Exercises the Sdpp API end to end: generating ML-DSA keys, exporting and reloading them, naming
 * the DNS and HTTPS publication points, writing detached sidecars, and verifying them offline and
 * online. The two keys made once in keys() are shared by every test, one under the default
 * algorithm and one under mldsa65. Online verification does no real lookups: dns() returns fixed
 * TXT values with a DNSSEC state, and lambdas stand in for the HTTPS fetch. The assertions pin
 * exact strings, sizes and verdicts, so a change to the format or to the status rules shows up
 * here first.
 */
package net.eldeto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The jobs of the Sdpp API for keys, names, detached signing and verification. */
class SdppTest {

    /**
     * Fixed ASCII content signed by the tests that sign; tests flip one bit of a copy to get
     * content that no signature covers.
     */
    static final byte[] DATA = "hello, world\n".getBytes(StandardCharsets.US_ASCII);
    static SigningKey key;
    static SigningKey other;

    @BeforeAll
    static void keys() {
        // The no-argument form gives an mldsa87 key, as generatesKeys asserts.
        key = Sdpp.generateKey();
        other = Sdpp.generateKey("mldsa65");
    }

    /** A lookup that answers every name with the given TXT values and DNSSEC state. */
    static Function<String, Answer> dns(String state, String... txt) {
        // The queried name is ignored, so every domain and selector gets the same answer; the
        // state string, such as "secure" or "indeterminate", decides whether DNS alone can vouch
        // for a key.
        return name -> new Answer(List.of(txt), state);
    }

    /** Generated keys carry their algorithm, raw public key and SHA-512 fingerprint. */
    @Test
    void generatesKeys() throws Exception {
        assertEquals("mldsa87", Sdpp.keyAlgorithm(key));
        // These are the ML-DSA-87 and ML-DSA-65 public key sizes in bytes from FIPS 204.
        assertEquals(2592, Sdpp.publicKey(key).length);
        // keyAlgorithm also accepts raw public key bytes, not only a SigningKey.
        assertEquals("mldsa65", Sdpp.keyAlgorithm(Sdpp.publicKey(other)));
        assertEquals(1952, Sdpp.publicKey(other).length);
        byte[] hash = MessageDigest.getInstance("SHA-512").digest(Sdpp.publicKey(key));
        // The fingerprint is the padded standard Base64 of the 64-byte SHA-512 digest, so it is
        // always 88 characters long.
        assertEquals(Base64.getEncoder().encodeToString(hash), Sdpp.keyFingerprint(Sdpp.publicKey(key)));
        assertEquals("Unknown algorithm 'rsa'; expected one of mldsa87, mldsa65",
                assertThrows(IllegalArgumentException.class, () -> Sdpp.generateKey("rsa")).getMessage());
        // A null name is reported as None, unquoted, unlike a named algorithm.
        assertEquals("Unknown algorithm None; expected one of mldsa87, mldsa65",
                assertThrows(IllegalArgumentException.class, () -> Sdpp.generateKey(null)).getMessage());
    }

    /** Exported keys load back, plain and encrypted; bad passphrases and PEM are refused. */
    @Test
    void exportsAndLoadsKeys() {
        byte[] pub = Sdpp.publicKey(other);
        String plain = Sdpp.exportPrivateKey(other);
        // The plain export loads back through the byte overload, and the public key survives the
        // round trip.
        assertArrayEquals(pub, Sdpp.publicKey(Sdpp.loadPrivateKey(plain.getBytes(StandardCharsets.US_ASCII))));
        String locked = Sdpp.exportPrivateKey(other, "secret");
        assertArrayEquals(pub, Sdpp.publicKey(Sdpp.loadPrivateKey(locked, "secret")));
        // The byte overload takes the passphrase as UTF-8 bytes.
        assertArrayEquals(pub, Sdpp.publicKey(Sdpp.loadPrivateKey(locked.getBytes(StandardCharsets.US_ASCII),
                "secret".getBytes(StandardCharsets.UTF_8))));
        assertThrows(IllegalArgumentException.class, () -> Sdpp.loadPrivateKey(locked, "wrong"));
        assertThrows(IllegalArgumentException.class, () -> Sdpp.loadPrivateKey(locked, (String) null));
        // Characters 40 to 43, and any repeat of them, become '!', which is outside the Base64
        // alphabet, so the key body cannot be read.
        String corrupt = plain.replace(plain.substring(40, 44), "!!!!");
        assertThrows(IllegalArgumentException.class, () -> Sdpp.loadPrivateKey(corrupt, null));
    }

    /** The DNS and HTTPS publication helpers give the agreed names and bodies. */
    @Test
    void namesWhatToPublish() {
        byte[] pub = Sdpp.publicKey(key);
        // TXT layout: version, algorithm and ph=fingerprint, separated by "; ".
        String line = "v=SDPP1; a=mldsa87; ph=" + Sdpp.keyFingerprint(pub);
        // The selector comes first, then the _sdpp label, then the domain.
        assertEquals("sel._sdpp.example.com", Sdpp.dnsName("example.com", "sel"));
        assertEquals(line, Sdpp.dnsTxtRecord(pub));
        // A revocation record has the same layout with an empty ph; the no-argument form uses
        // mldsa87.
        assertEquals("v=SDPP1; a=mldsa87; ph=", Sdpp.revocationTxtRecord());
        assertEquals("v=SDPP1; a=mldsa65; ph=", Sdpp.revocationTxtRecord("mldsa65"));
        assertEquals("https://example.com/.well-known/sdpp/sel.txt", Sdpp.httpsKeyUrl("example.com", "sel"));
        // The HTTPS key file is the TXT line plus a newline; the .pub file is the Base64 raw key
        // plus a newline.
        assertEquals(line + "\n", Sdpp.httpsKeyFile(pub));
        assertEquals("https://example.com/.well-known/sdpp/sel.pub", Sdpp.publicKeyUrl("example.com", "sel"));
        assertEquals(Base64.getEncoder().encodeToString(pub) + "\n", Sdpp.publicKeyFile(pub));
        // A single-label domain and a selector containing a dot are both refused.
        assertThrows(IllegalArgumentException.class, () -> Sdpp.dnsName("localhost", "sel"));
        assertThrows(IllegalArgumentException.class, () -> Sdpp.httpsKeyUrl("example.com", "a.b"));
    }

    /** A detached sidecar holds one line per signer and reads back as records. */
    @Test
    void signsDetached() {
        byte[] first = Sdpp.signDetached(DATA, "example.com", "sel", key);
        assertEquals(1, Sdpp.parseSidecar(first).size());
        // With existingSidecar the new signer's line goes after the lines already there; the
        // source and time given here are stored in the record.
        byte[] both = Sdpp.signDetached(DATA, "example.org", "two", other,
                SignOptions.builder().existingSidecar(first).source("https://example.org/a").time(1700000000L).build());
        List<String> lines = Sdpp.parseSidecar(both);
        assertEquals(2, lines.size());
        Record second = Sdpp.parseRecord(lines.get(1));
        assertEquals("example.org", second.domain());
        assertEquals("two", second.selector());
        assertEquals("mldsa65", second.algorithm());
        assertEquals(1700000000L, second.time());
        assertEquals("https://example.org/a", second.source());
        // The record carries the whole public key, which is what lets verifyOffline work without
        // lookups.
        assertArrayEquals(Sdpp.publicKey(other), second.publicKey());
        // A one-line sidecar parses as a record, and its signature is unchanged after a second
        // signer is added.
        assertArrayEquals(Sdpp.parseRecord(first).signature(), Sdpp.parseRecord(lines.get(0)).signature());
        assertThrows(SdppFormatException.class, () -> Sdpp.parseSidecar("not a record\n\n".getBytes()));
    }

    /** Offline verification checks each signer against the content. */
    @Test
    void verifiesOffline() {
        byte[] sidecar = Sdpp.signDetached(DATA, "example.org", "two", other,
                SignOptions.builder().existingSidecar(Sdpp.signDetached(DATA, "example.com", "sel", key)).build());
        // verifyOffline gives one result per sidecar line, in sidecar order.
        List<OfflineResult> ok = Sdpp.verifyOffline(DATA, VerifyOptions.builder().sidecar(sidecar).build());
        assertEquals(2, ok.size());
        assertTrue(ok.stream().allMatch(OfflineResult::valid));
        assertEquals("example.com", ok.get(0).domain());
        assertEquals(Sdpp.keyFingerprint(Sdpp.publicKey(other)), ok.get(1).keyFingerprint());
        byte[] changed = DATA.clone();
        // Flipping the low bit turns 'h' into 'i', and then no signer's signature holds.
        changed[0] ^= 1;
        assertTrue(Sdpp.verifyOffline(changed, VerifyOptions.builder().sidecar(sidecar).build())
                .stream().noneMatch(OfflineResult::valid));
    }

    /** Online verification gives each verdict from the DNS and HTTPS answers. */
    @Test
    void verifiesOnline() {
        byte[] sidecar = Sdpp.signDetached(DATA, "example.com", "sel", key);
        String line = Sdpp.dnsTxtRecord(Sdpp.publicKey(key));
        byte[] keyFile = Sdpp.httpsKeyFile(Sdpp.publicKey(key)).getBytes(StandardCharsets.US_ASCII);
        // Each case reuses the same sidecar and changes only the lookups.
        Function<VerifyOptions.Builder, Report> run = b -> Sdpp.verify(DATA, b.sidecar(sidecar).build());
        // The matching line is found among unrelated TXT values, and a "secure" answer is enough
        // for VERIFIED_DNSSEC without any HTTPS fetch.
        Report secure = run.apply(VerifyOptions.builder().lookupTxt(dns("secure", "other", line)));
        assertEquals(Sdpp.VERIFIED_DNSSEC, secure.records().get(0).status());
        assertEquals("example.com", secure.records().get(0).domain());
        assertTrue(Sdpp.isVerified(secure));
        // With an "indeterminate" DNS answer, verification needs an HTTPS key file that matches,
        // and then reports VERIFIED_DNS_HTTPS.
        assertEquals(Sdpp.VERIFIED_DNS_HTTPS, run.apply(VerifyOptions.builder()
                .lookupTxt(dns("indeterminate", line)).fetchHttpsKey((d, s) -> keyFile)).records().get(0).status());
        // This body is the TXT line without the trailing newline that httpsKeyFile adds, and with
        // it the verdict is UNABLE_TO_VERIFY.
        Report wrongFile = run.apply(VerifyOptions.builder()
                .lookupTxt(dns("indeterminate", line)).fetchHttpsKey((d, s) -> line.getBytes()));
        assertEquals(Sdpp.UNABLE_TO_VERIFY, wrongFile.records().get(0).status());
        assertFalse(Sdpp.isVerified(wrongFile));
        // A revocation record next to the valid key line makes the verdict REVOKED.
        assertEquals(Sdpp.REVOKED, run.apply(VerifyOptions.builder()
                .lookupTxt(dns("secure", line, Sdpp.revocationTxtRecord()))).records().get(0).status());
        // A published key that is not the signer's gives INVALID rather than UNABLE_TO_VERIFY.
        assertEquals(Sdpp.INVALID, run.apply(VerifyOptions.builder()
                .lookupTxt(dns("secure", Sdpp.dnsTxtRecord(Sdpp.publicKey(other))))).records().get(0).status());
        // A lookup that throws SdppDiscoveryException becomes an UNABLE_TO_VERIFY verdict instead
        // of an exception out of verify.
        assertEquals(Sdpp.UNABLE_TO_VERIFY, run.apply(VerifyOptions.builder().lookupTxt(name -> {
            throw new SdppDiscoveryException("no answer");
        })).records().get(0).status());
        assertEquals(Sdpp.UNABLE_TO_VERIFY, run.apply(VerifyOptions.builder()
                .lookupTxt(dns("secure", "unrelated"))).records().get(0).status());
        byte[] changed = DATA.clone();
        changed[0] ^= 1;
        assertEquals(Sdpp.INVALID, Sdpp.verify(changed, VerifyOptions.builder().sidecar(sidecar)
                .lookupTxt(dns("secure", line)).build()).records().get(0).status());
        // Without a sidecar, the report still holds one record, marked UNSIGNED.
        Report unsigned = Sdpp.verify(DATA, VerifyOptions.builder().lookupTxt(dns("secure", line)).build());
        assertEquals(Sdpp.UNSIGNED, unsigned.records().get(0).status());
        assertFalse(Sdpp.isVerified(unsigned));
    }

    /** The resolver and algorithm policy are checked, and the policy applies to each signer. */
    @Test
    void appliesVerifyPolicy() {
        byte[] sidecar = Sdpp.signDetached(DATA, "example.com", "sel", key);
        // The same builder is changed and rebuilt below, so each call sees every setting made
        // before it.
        VerifyOptions.Builder b = VerifyOptions.builder().sidecar(sidecar)
                .lookupTxt(dns("secure", Sdpp.dnsTxtRecord(Sdpp.publicKey(key))));
        // "opendns" is refused, while "quad9" on the next line is accepted.
        assertThrows(IllegalArgumentException.class, () -> Sdpp.verify(DATA, b.resolver("opendns").build()));
        b.resolver("quad9");
        assertThrows(IllegalArgumentException.class, () -> Sdpp.verify(DATA, b.algorithms(List.of("rsa")).build()));
        // Allowing only mldsa65 turns the mldsa87 signer's verdict into INVALID.
        assertEquals(Sdpp.INVALID, Sdpp.verify(DATA, b.algorithms(List.of("mldsa65")).build())
                .records().get(0).status());
        assertEquals(Sdpp.VERIFIED_DNSSEC, Sdpp.verify(DATA, b.algorithms(List.of("mldsa87")).build())
                .records().get(0).status());
    }
}
