/*
 * Checks the rules for record lines, sidecars, Base64 and DNS names through Sdpp's parsers and the
 * package-private Core helpers. One mldsa65 key and one detached record line over the single byte
 * x are made once before all tests. Each test derives altered copies of that line by string
 * replacement and expects a format error, an unsupported error or a specific verdict.
 */
package net.eldeto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules that record lines, sidecars and names rest on. */
class CoreTest {

    static SigningKey key;
    static String line;

    @BeforeAll
    static void sign() {
        key = Sdpp.generateKey("mldsa65");
        // The sidecar bytes are ASCII, so decoding them gives the record line that every test
        // edits.
        line = new String(Sdpp.signDetached("x".getBytes(), "example.com", "sel", key), StandardCharsets.US_ASCII);
    }

    /** Malformed lines are format errors; unknown versions and algorithms are unsupported. */
    @Test
    void refusesMalformedRecords() {
        // The signature is the last field, so sig runs from its separator to the end of the line;
        // cutting its last four characters drops one Base64 group.
        String sig = line.substring(line.indexOf("; sig="));
        // The refused lines include a missing selector, a two-label selector, a time with a
        // leading zero, an unknown field, an empty timestamp, a three-character timestamp, a
        // doubled space, five timestamps and a non-ASCII character at the end.
        for (String bad : List.of("", "v=SDPP1", line.replace("; s=sel", ""), line.replace("; s=sel", "; s=a.b"),
                line.replace("; t=", "; t=0"), line + "; extra=1", line + "; tst=", line + "; tst=AAA",
                line.replace(sig, sig.substring(0, sig.length() - 4)), line.replace("; d=", ";  d="),
                line + "; tst=AAAA; tst=AAAA; tst=AAAA; tst=AAAA; tst=AAAA", line + "\u00e9")) {
            assertThrows(SdppFormatException.class, () -> Sdpp.parseRecord(bad), bad);
        }
        assertThrows(SdppUnsupportedException.class, () -> Sdpp.parseRecord(line.replace("v=SDPP1", "v=SDPP2")));
        assertThrows(SdppUnsupportedException.class, () -> Sdpp.parseRecord(line.replace("a=mldsa65", "a=rsa")));
        // Four timestamps are accepted, one fewer than the five refused above.
        assertEquals(4, Sdpp.parseRecord(line + "; tst=AAAA; tst=AAAA; tst=AAAA; tst=AAAA").timestampTokens().size());
    }

    /** The signature covers the binding and every field before it, but not the timestamps. */
    @Test
    void signatureCoversBindingAndFields() {
        Record r = Sdpp.parseRecord(line);
        // The same line checked under the png binding fails, so the binding is part of the signed
        // text.
        assertFalse(Core.signatureValid(r, "png"));
        // Putting a 1 in front of the time changes a signed field, so the signature no longer
        // holds.
        assertFalse(Core.signatureValid(Sdpp.parseRecord(line.replace("; t=", "; t=1")), "detached"));
        // An appended timestamp leaves the signature valid, so tst fields lie outside the signed
        // part.
        assertEquals(true, Core.signatureValid(Sdpp.parseRecord(line + "; tst=AAAA"), "detached"));
    }

    /** Sidecars are LF-separated printable lines, one final LF, within the size limits. */
    @Test
    void enforcesSidecarRules() {
        assertEquals(2, Sdpp.parseSidecar((line + "\n" + line + "\n").getBytes()).size());
        for (String bad : List.of("", "\n", line + "\n\n", line + "\r\n", "\n" + line, line + "\n\n" + line,
                line + "\t")) {
            assertThrows(SdppFormatException.class, () -> Core.splitSidecar(bad.getBytes()), bad);
        }
        // A line of 131072 bytes is the longest accepted; one more byte is refused.
        byte[] longLine = "a".repeat(131073).getBytes();
        assertThrows(SdppFormatException.class, () -> Core.splitSidecar(longLine));
        assertEquals(1, Core.splitSidecar("a".repeat(131072).getBytes()).size());
        // Eight lines of 131071 bytes plus LF make 1048576 bytes and are accepted; one byte more,
        // which also starts a ninth line, is refused.
        byte[] big = ("a".repeat(131071) + "\n").repeat(8).getBytes();
        assertEquals(8, Core.splitSidecar(big).size());
        assertThrows(SdppFormatException.class, () -> Core.splitSidecar((new String(big) + "a").getBytes()));
    }

    /** Only canonical, padded standard Base64 decodes. */
    @Test
    void decodesCanonicalBase64Only() {
        // +/8= decodes to fb ff. The refusals are missing padding, nonzero unused bits in the 9,
        // URL-safe characters, a trailing LF, and padding on its own.
        assertArrayEquals(new byte[] {(byte) 0xfb, (byte) 0xff}, Core.decode64("+/8="));
        for (String bad : List.of("+/8", "+/9=", "-_8=", "+/8=\n", "====")) {
            assertThrows(SdppFormatException.class, () -> Core.decode64(bad), bad);
        }
    }

    /** Domains need two or more LDH labels and selectors are one label. */
    @Test
    void validatesOwnerNames() {
        // The owner name puts the selector and _sdpp in front of the domain.
        assertEquals("k-1._sdpp.sub.example-1.com", Core.owner("sub.example-1.com", "k-1"));
        // The refused pairs are a single label, a trailing dot, a leading hyphen, an underscore, a
        // 64-character label, an empty selector, a selector ending in a hyphen, nulls, and a
        // 255-character domain.
        for (String[] bad : new String[][] {{"com", "s"}, {"example.com.", "s"}, {"-a.com", "s"},
                {"a_b.com", "s"}, {"a." + "b".repeat(64), "s"}, {"example.com", ""}, {"example.com", "s-"},
                {null, "s"}, {"example.com", null}, {"a.b".repeat(85), "s"}}) {
            assertThrows(IllegalArgumentException.class, () -> Core.owner(bad[0], bad[1]), bad[0] + " " + bad[1]);
        }
    }
}
