/*
 * Builds a small valid sample of each of the 16 supported formats in a static initializer, then
 * drives the samples through Sdpp's embedded signing, extraction, stripping and verification.
 * roundTrip is the shared path. It signs with K1 as selector one and checks that the file is still
 * well formed. It then extracts the block, appends a second signature with K2, verifies both,
 * strips them, and finally flips one content byte and expects every record to fail. The other
 * tests cover format detection, the detached fallback of signFile and signFolder, and the refusal
 * of doubled or moved blocks, malformed text and PDFs outside the profile.
 */
package net.eldeto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Issue 3: embedded signing of the 16 formats, tried through {@link Sdpp} on samples built here. */
class EmbedTest {

    private static final String DOMAIN = "example.com";
    /**
     * K2 comes from the no-argument generateKey, so re-signing is tried with a second,
     * independently generated key.
     */
    private static final SigningKey K1 = Sdpp.generateKey("mldsa65");
    private static final SigningKey K2 = Sdpp.generateKey();

    /** A minimal valid file; {@code tamper} is where one content byte may change (negative: from the end). */
    private record Sample(String format, String name, byte[] data, int tamper) {}

    /**
     * Insertion order is compared with SUPPORTED_FORMATS in formatsAreListedAndDetected, so
     * samples must be added in that order.
     */
    private static final Map<String, Sample> SAMPLES = new LinkedHashMap<>();

    /**
     * Object 1 is the catalog and object 2 an empty page tree, which is what the Root 1 0 R
     * trailer written by pdf() needs.
     */
    private static final String CATALOG = "<< /Type /Catalog /Pages 2 0 R >>";
    private static final String PAGES = "<< /Type /Pages /Kids [] /Count 0 >>";
    /**
     * The Encrypt trailer key pointing at object 3 marks this PDF as encrypted. signFile and
     * signFolder must sign it detached instead of embedding.
     */
    private static final byte[] ENCRYPTED = pdf(" /Encrypt 3 0 R", CATALOG, PAGES, "<< /Filter /Standard /V 1 /R 2 >>");

    static {
        // An 8 by 8 RGB image with one diagonal of pixels set, written as PNG, JPEG and GIF by
        // ImageIO.
        BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 8; i++) img.setRGB(i, 7 - i, 0xff0000 + 0x20 * i);
        // Offset 19 lies inside the PNG IHDR data. tamper() recomputes the CRC over that data so
        // that the file stays decodable.
        add("png", "a.png", image(img, "png"), 19);
        // -3 is the last byte before the two-byte JPEG end-of-image marker.
        add("jpeg", "a.jpg", image(img, "jpg"), -3);
        add("webp", "a.webp", Base64.getDecoder().decode("UklGRhoAAABXRUJQVlA4TA0AAAAvAAAAEAcQERGIiP4HAA=="), 21);
        // Offset 6 is the first byte after the six-byte GIF signature and version.
        add("gif", "a.gif", image(img, "gif"), 6);
        // This and the later samples contain Hello, which tamper() prefers over the stored offset,
        // so their offset of 0 is not used.
        add("pdf", "a.pdf", pdf("", CATALOG, PAGES), 0);
        // A QuickTime file made of three top-level boxes: ftyp, a moov holding an empty free box,
        // and a free box carrying Hello.
        add("mov", "a.mov", cat(box("ftyp", ascii("qt  \0\0\0\0qt  ")), box("moov", box("free", new byte[0])),
                box("free", ascii("Hello"))), 0);
        // ftyp, an empty moov and an mdat carrying Hello.
        add("mp4", "a.mp4", cat(box("ftyp", ascii("isom\0\0\2\0isommp41")), box("moov", new byte[0]),
                box("mdat", ascii("Hello"))), 0);
        add("webm", "a.webm", cat(hex("1a45dfa3 87 4282 84"), ascii("webm"),
                hex("18538067 8d 1549a966 88 7ba9 85"), ascii("Hello")), 0);
        // The ID3v2 tag holds Hello. After it come the bytes that assertValid checks for the
        // 0xfffb frame sync, then 413 zero bytes.
        add("mp3", "a.mp3", cat(hex("494433 0400 00 00000010 54495432 00000006 0000 03"), ascii("Hello"),
                hex("fffb9000"), new byte[413]), 0);
        // Deflated entries do not show Hello as plain bytes, so the Office samples flip offset 10,
        // inside the first ZIP local file header.
        add("docx", "a.docx", zip("word/document.xml"), 10);
        add("xlsx", "a.xlsx", zip("xl/workbook.xml"), 10);
        add("pptx", "a.pptx", zip("ppt/presentation.xml"), 10);
        // Markup-like text sits inside the title, a script string and an attribute value. A round
        // trip passes only if embedding and stripping leave it intact.
        add("html", "a.html", ascii("<!DOCTYPE html>\n<html><head><title>a < b</title>"
                + "<script>if (1 < 2) document.write(\"</div>\");</script></head>\n"
                + "<body><p class=\"x>y\">Hello</p><!-- note --></body></html>\n"), 0);
        // The sample has quotes inside a regex literal, a template holding an object literal,
        // division that must not be read as a regex, and // inside a string.
        add("js", "a.js", ascii("const re = /[\"'`\\/]/g; // quotes in a regex\n"
                + "const t = `Hello ${ {a: 1}.a } world`;\nlet x = 4 / 2 / 1, s = \"a // b\";\n"), 0);
        // A } inside a string and a comment must not be taken as the end of the rule or of the
        // file.
        add("css", "a.css", ascii("a::after { content: \"}\"; } /* Hello */\n.b { color: rgb(1, 2, 3); }\n"), 0);
        add("json", "a.json", ascii("{\"msg\": \"Hello \\u00e9\", \"n\": [1, -0.5e3, {\"k\": null}]}\n"), 0);
    }

    private static void add(String format, String name, byte[] data, int tamper) {
        SAMPLES.put(format, new Sample(format, name, data, tamper));
    }

    // ---- builders ---------------------------------------------------------------------------

    private static byte[] ascii(String s) {
        // ISO-8859-1 maps each char to one byte, so string offsets equal byte offsets. pdf()
        // relies on this for its xref offsets.
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static byte[] hex(String s) {
        // Spaces only group the hex for reading and are removed before parsing.
        return HexFormat.of().parseHex(s.replace(" ", ""));
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.writeBytes(p);
        return out.toByteArray();
    }

    private static byte[] be32(long v) {
        // Keeps the low 32 bits in big-endian order. It is used for box sizes and for the PNG CRC.
        return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    private static byte[] box(String type, byte[] body) {
        // A base media box: a 32-bit size that counts its own 8-byte header, then the four-letter
        // type and the body; box("moov", new byte[0]) is 8 bytes long.
        return cat(be32(8 + body.length), ascii(type), body);
    }

    private static byte[] image(BufferedImage img, String kind) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // ImageIO.write returns false when no writer handles the kind. Without this assert the
            // sample would silently be empty.
            assertTrue(ImageIO.write(img, kind, out));
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A classic-xref PDF of the given objects (1 is the catalog); {@code trailer} adds trailer keys. */
    private static byte[] pdf(String trailer, String... objs) {
        // Objects are numbered from 1 in argument order. Each offset is recorded before its object
        // is appended, which is the position the xref table must give.
        StringBuilder b = new StringBuilder("%PDF-1.4\n%Hello\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objs.length; i++) {
            offsets.add(b.length());
            b.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int xref = b.length();
        // Entry 0 heads the free list. Every entry is exactly 20 bytes: a ten-digit offset, a
        // space, a five-digit generation, then space, n, space and LF.
        b.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
        for (int o : offsets) b.append("%010d 00000 n \n".formatted(o));
        // The trailer's Size counts object 0 as well. startxref gives the offset of the xref
        // keyword, which assertValid checks again after signing.
        b.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R").append(trailer)
                .append(" >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return ascii(b.toString());
    }

    private static byte[] zip(String part) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream z = new ZipOutputStream(out)) {
                // The content-types part plus one main part give the two entries that assertValid
                // expects.
                z.putNextEntry(new ZipEntry("[Content_Types].xml"));
                z.write(ascii("<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\"/>"));
                z.putNextEntry(new ZipEntry(part));
                z.write(ascii("<root>Hello</root>"));
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---- helpers ----------------------------------------------------------------------------

    private static SignOptions opts(String name) {
        // A fixed time and deterministic ML-DSA make the signed bytes independent of the clock and
        // of randomness. The file name lets detection use the extension.
        return SignOptions.builder().filename(name).deterministic(true).time(1700000000L).build();
    }

    private static VerifyOptions vopts(String name) {
        // No sidecar is set, so verification looks for the signature inside the file.
        return VerifyOptions.builder().filename(name).build();
    }

    private static byte[] sign(Sample s, SigningKey key) {
        // Signs the sample as selector one of DOMAIN; roundTrip adds selector two on top of this.
        return Sdpp.signEmbedded(s.data(), DOMAIN, "one", key, opts(s.name()));
    }

    private static int indexOf(byte[] d, String part) {
        // Latin-1 decoding keeps one char per byte, so the string index is a byte index, or -1
        // when the text is absent.
        return Bytes.latin1(d).indexOf(part);
    }

    /** Changes one content byte (fixing the PNG header CRC so that only the content differs). */
    private static byte[] tamper(Sample s, byte[] signed) {
        byte[] d = signed.clone();
        // The first Hello is the preferred target. Otherwise the sample's offset is used, counted
        // from the end when negative; for example, -3 on a 600-byte file flips byte 597.
        int at = indexOf(d, "Hello");
        if (at < 0) at = s.tamper() < 0 ? d.length + s.tamper() : s.tamper();
        // Flipping the lowest bit changes one byte without changing the length or moving the
        // block.
        d[at] ^= 1;
        if (s.format().equals("png")) {
            CRC32 c = new CRC32();
            // Bytes 12 to 28 are the IHDR type and its 13 data bytes, and the CRC at byte 29
            // covers them. Without the update a decoder could reject the file as corrupt rather
            // than as changed content.
            c.update(d, 12, 17);
            System.arraycopy(be32(c.getValue()), 0, d, 29, 4);
        }
        return d;
    }

    /** An independent check that {@code d} is still a well-formed file of its format. */
    private static void assertValid(String f, byte[] d) throws Exception {
        switch (f) {
            case "png", "jpeg", "gif" -> assertNotNull(ImageIO.read(new ByteArrayInputStream(d)), f);
            // The RIFF size at offset 4, little-endian, must equal the file length minus the
            // 8-byte RIFF header.
            case "webp" -> assertEquals(d.length - 8, Bytes.u32le(d, 4));
            case "pdf" -> {
                String s = Bytes.latin1(d);
                // The file must end with startxref, an offset and %%EOF, and that offset must
                // point at the xref keyword. This proves embedding rewrote the offset correctly.
                Matcher m = Pattern.compile("\nstartxref\n(\\d+)\n%%EOF\n$").matcher(s);
                assertTrue(m.find() && s.startsWith("xref\n", Integer.parseInt(m.group(1))));
            }
            case "mov", "mp4" -> {
                // Adding up the top-level box sizes from 0 must land exactly on the end of the
                // file.
                long p = 0;
                while (p < d.length) p += Bytes.u32be(d, p);
                assertEquals(d.length, p);
            }
            case "webm" -> {
                long p = 0;
                while (p < d.length) {
                    // The leading zeros of a byte held in an int, minus 23, give the width of an
                    // EBML variable-length number: 0x80 gives 24 - 23 = 1 and 0x42 gives 25 - 23 =
                    // 2. This first step skips the element ID.
                    p += Integer.numberOfLeadingZeros(d[(int) p] & 0xff) - 23;
                    int w = Integer.numberOfLeadingZeros(d[(int) p] & 0xff) - 23;
                    // The width marker bit of the size is masked off with 0xff >> w, so 0x88 with
                    // w = 1 gives 8. The remaining w - 1 bytes then follow in big-endian order.
                    long v = d[(int) p] & (0xff >> w);
                    for (int i = 1; i < w; i++) v = v << 8 | (d[(int) p + i] & 0xff);
                    // Skips the size field and the element body, so only top-level elements are
                    // visited.
                    p += w + v;
                }
                assertEquals(d.length, p);
            }
            case "mp3" -> {
                int p = 0;
                // Skips each ID3v2 tag: 10 header bytes plus the size in bytes 6 to 9, which uses
                // seven bits per byte, so 00 00 01 00 gives 128.
                while (indexOf(Bytes.slice(d, p, p + 3), "ID3") == 0) {
                    p += 10 + (d[p + 6] << 21 | d[p + 7] << 14 | d[p + 8] << 7 | d[p + 9]);
                }
                // The 0xfffb frame sync must follow the tags directly, so nothing but further ID3
                // tags may sit between them and the frame.
                assertEquals(0xfffb, Bytes.u32be(d, p) >> 16);
            }
            case "docx", "xlsx", "pptx" -> {
                // ZipFile needs a real file, so the bytes go to a temporary file that the finally
                // block deletes. Reading every entry checks that the data decompresses, and the
                // size check shows that no entry was added.
                Path t = Files.createTempFile("sdpp", ".zip");
                try (ZipFile z = new ZipFile(Files.write(t, d).toFile())) {
                    for (ZipEntry e : Collections.list(z.entries())) z.getInputStream(e).readAllBytes();
                    assertEquals(2, z.size());
                } finally {
                    Files.delete(t);
                }
            }
            // The text formats use the library's own checkers; json falls to the default case.
            case "html" -> TextFormats.checkHtml(d);
            case "js" -> TextFormats.checkJs(d);
            case "css" -> TextFormats.checkCss(d);
            default -> TextFormats.parseJsonObject(d);
        }
    }

    /** Signs, re-signs, verifies, strips and tampers with each named sample. */
    private static void roundTrip(String... formats) throws Exception {
        for (String f : formats) {
            Sample s = SAMPLES.get(f);
            // Detection with the file name must agree with the sample's format before signing.
            assertEquals(f, Sdpp.detectFormat(s.data(), s.name()));
            byte[] one = sign(s, K1);
            assertValid(f, one);
            Extracted x = Sdpp.extractEmbedded(one, s.name());
            assertEquals(f, x.format());
            // Extraction must give back the exact original bytes, so the block can be removed
            // completely.
            assertArrayEquals(s.data(), x.content(), f);
            // The payload is a sidecar whose single line names DOMAIN.
            assertEquals(List.of(DOMAIN), Sdpp.parseSidecar(x.payload()).stream()
                    .map(l -> Sdpp.parseRecord(l).domain()).toList());
            // Signing a file that is already signed appends a second record to the existing
            // payload.
            byte[] two = Sdpp.signEmbedded(one, DOMAIN, "two", K2, opts(s.name()));
            assertValid(f, two);
            byte[] payload = Sdpp.extractEmbedded(two, s.name()).payload();
            assertEquals(2, Sdpp.parseSidecar(payload).size(), f);
            // The first record is kept byte for byte as the prefix of the new payload.
            assertArrayEquals(x.payload(), Bytes.slice(payload, 0, x.payload().length), f);
            List<OfflineResult> results = Sdpp.verifyOffline(two, vopts(s.name()));
            // Offline verification reports the records in payload order: one, then two.
            assertEquals(List.of("one", "two"), results.stream().map(OfflineResult::selector).toList());
            assertTrue(results.stream().allMatch(OfflineResult::valid), f);
            // Stripping removes both records and restores the unsigned original.
            assertArrayEquals(s.data(), Sdpp.stripEmbedded(two, s.name()), f);
            // One flipped content byte must make both records fail, since each record's digest
            // covers the content.
            assertTrue(Sdpp.verifyOffline(tamper(s, two), vopts(s.name())).stream().noneMatch(OfflineResult::valid), f);
        }
    }

    // ---- one round trip per family ------------------------------------------------------------

    /** Image family: PNG, JPEG, WebP and GIF embed, re-sign, verify, strip and detect tampering. */
    @Test
    void imagesRoundTrip() throws Exception {
        roundTrip("png", "jpeg", "webp", "gif");
    }

    /** PDF family: a classic-xref PDF embeds before startxref and round-trips. */
    @Test
    void pdfRoundTrips() throws Exception {
        roundTrip("pdf");
    }

    /** Video family: MOV, MP4 and WebM round-trip. */
    @Test
    void videoRoundTrips() throws Exception {
        roundTrip("mov", "mp4", "webm");
    }

    /** Audio family: an MP3 with an ID3v2 tag and a frame round-trips. */
    @Test
    void audioRoundTrips() throws Exception {
        roundTrip("mp3");
    }

    /** Office family: DOCX, XLSX and PPTX round-trip through the ZIP comment. */
    @Test
    void officeRoundTrips() throws Exception {
        roundTrip("docx", "xlsx", "pptx");
    }

    /** Text family: HTML, JavaScript, CSS and JSON round-trip, with quotes, regexes and comments inside. */
    @Test
    void textRoundTrips() throws Exception {
        roundTrip("html", "js", "css", "json");
    }

    // ---- detection, verification, signFile, signFolder ----------------------------------------

    /**
     * SUPPORTED_FORMATS names the 16 formats; without a file name (the round trips give one) each is
     * named by content, except unsigned JavaScript and CSS; plain text is none of them.
     */
    @Test
    void formatsAreListedAndDetected() {
        // SAMPLES is filled in the same order as SUPPORTED_FORMATS, so comparing the keys checks
        // both the names and their order.
        assertEquals(List.copyOf(SAMPLES.keySet()), Sdpp.SUPPORTED_FORMATS);
        for (Sample s : SAMPLES.values()) {
            // Without a name, unsigned JavaScript and CSS are expected to give null. Once signed,
            // each format, these two included, must be detected from its bytes alone.
            boolean byName = s.format().equals("js") || s.format().equals("css");
            assertEquals(byName ? null : s.format(), Sdpp.detectFormat(s.data()), s.format());
            assertEquals(s.format(), Sdpp.detectFormat(sign(s, K1)), s.format());
        }
        // Plain text is none of the formats, even with a .txt name.
        assertNull(Sdpp.detectFormat(ascii("just some words\n")));
        assertNull(Sdpp.detectFormat(ascii("just some words\n"), "notes.txt"));
    }

    /** verify with a supplied DNSSEC answer reports each embedded record as verified. */
    @Test
    void verifyReportsDnssec() {
        Sample s = SAMPLES.get("docx");
        // One DOCX signed twice, with different keys and selectors.
        byte[] two = Sdpp.signEmbedded(sign(s, K1), DOMAIN, "two", K2, opts(s.name()));
        List<String> txt = List.of(Sdpp.dnsTxtRecord(Sdpp.publicKey(K1)), Sdpp.dnsTxtRecord(Sdpp.publicKey(K2)));
        // lookupTxt replaces DNS and answers every owner name with both key lines in a secure
        // state. Both records are expected to be verified under DNSSEC.
        Report r = Sdpp.verify(two, VerifyOptions.builder().lookupTxt(n -> new Answer(txt, "secure")).build());
        assertEquals("docx", r.binding());
        assertEquals(List.of(Sdpp.VERIFIED_DNSSEC, Sdpp.VERIFIED_DNSSEC),
                r.records().stream().map(Result::status).toList());
    }

    /** verify reports a moved or duplicated block as Invalid, and content outside the PDF profile as unverifiable. */
    @Test
    void verifyReportsBlockAndProfileFaults() {
        Sample png = SAMPLES.get("png");
        byte[] signed = sign(png, K1);
        // The size of the block equals how much the file grew when signed.
        int len = signed.length - png.data().length;
        // The PNG chunk starts 4 bytes before its sdPP type, at its length field. It is moved to
        // offset 33, just after the 8-byte signature and the 25-byte IHDR chunk, where it is still
        // a complete chunk but not where signing put it.
        byte[] moved = move(signed, indexOf(signed, "sdPP") - 4, len, 33);
        Result r = verifyOne(moved);
        assertEquals(Sdpp.INVALID, r.status());
        assertTrue(r.message().contains("canonical position"), r.message());
        // A doubled block is also reported as Invalid.
        assertEquals(Sdpp.INVALID, verifyOne(dup(png, signed)).status());
        byte[] pdf = sign(SAMPLES.get("pdf"), K1);
        // Overwriting the % of the %Hello comment line turns that line into bare text. The test
        // expects UNABLE_TO_VERIFY here rather than INVALID.
        pdf[indexOf(pdf, "%Hello")] = 'x';
        assertEquals(Sdpp.UNABLE_TO_VERIFY, verifyOne(pdf).status());
    }

    private static Result verifyOne(byte[] data) {
        // The lookup returns no key lines, in a secure state. Only the single record's status and
        // message are examined.
        Report r = Sdpp.verify(data, VerifyOptions.builder().lookupTxt(n -> new Answer(List.of(), "secure")).build());
        assertEquals(1, r.records().size());
        return r.records().get(0);
    }

    /** signFile embeds where it can and falls back to a detached sidecar for plain text and an encrypted PDF. */
    @Test
    void signFileFallsBackToSidecar() {
        // No file name is given, so the format must be recognised from the bytes.
        SignOptions embed = SignOptions.builder().embed(true).time(1700000000L).build();
        SignResult png = Sdpp.signFile(SAMPLES.get("png").data(), DOMAIN, "one", K1, embed);
        assertEquals(List.of("embedded", "png"), List.of(png.mode(), png.format()));
        assertNull(png.sidecar());
        // Plain text and the encrypted PDF both fall back. The data comes back unchanged, and the
        // sidecar must verify it offline.
        for (byte[] data : List.of(ascii("just some words\n"), ENCRYPTED)) {
            SignResult r = Sdpp.signFile(data, DOMAIN, "one", K1, embed);
            assertEquals("detached", r.mode());
            assertArrayEquals(data, r.data());
            List<OfflineResult> check = Sdpp.verifyOffline(data, VerifyOptions.builder().sidecar(r.sidecar()).build());
            assertTrue(check.size() == 1 && check.get(0).valid());
        }
    }

    /** signFolder embeds, writes sidecars, skips dotfiles, recurses, is idempotent, warns and refuses linked sidecars. */
    @Test
    void signFolderSignsEachFileOnce(@TempDir Path dir) throws Exception {
        // The tree holds an embeddable PNG, plain text, a dotfile, an encrypted PDF and text in a
        // subfolder.
        Path folder = Files.createDirectories(dir.resolve("f"));
        Files.write(folder.resolve("a.png"), SAMPLES.get("png").data());
        Files.write(folder.resolve("a.txt"), ascii("just some words\n"));
        Files.write(folder.resolve(".env"), ascii("SECRET=1\n"));
        Files.write(folder.resolve("e.pdf"), ENCRYPTED);
        Files.write(Files.createDirectories(folder.resolve("sub")).resolve("b.txt"), ascii("more words\n"));
        List<String> warnings = new ArrayList<>();
        SignOptions o = SignOptions.builder().embed(true).warn(warnings::add).build();

        // The returned paths are the files written: the PNG in place, and a sidecar named file
        // plus .sdpp for each other file. Backslashes are turned into slashes so the comparison
        // also holds on Windows.
        List<Path> written = Sdpp.signFolder(folder, DOMAIN, "one", K1, o);
        assertEquals(List.of("a.png", "a.txt.sdpp", "e.pdf.sdpp", "sub/b.txt.sdpp"),
                written.stream().map(p -> folder.relativize(p).toString().replace('\\', '/')).toList());
        byte[] png = Files.readAllBytes(folder.resolve("a.png"));
        assertTrue(Sdpp.verifyOffline(png).get(0).valid());
        // Dotfiles are skipped, so no sidecar appears for .env.
        assertFalse(Files.exists(folder.resolve(".env.sdpp")));
        // Only the encrypted PDF produces a warning; plain text goes detached without one.
        assertEquals(1, warnings.size());
        assertTrue(warnings.get(0).contains("e.pdf: Encrypted PDFs are not supported"), warnings.get(0));

        // A second run writes nothing and leaves the PNG byte for byte unchanged.
        assertEquals(List.of(), Sdpp.signFolder(folder, DOMAIN, "one", K1, o));
        assertArrayEquals(png, Files.readAllBytes(folder.resolve("a.png")));

        Files.write(folder.resolve("c.txt"), ascii("x\n"));
        // A sidecar path that is a symbolic link to a file outside the folder makes signFolder
        // throw, and the link target must not be created.
        Files.createSymbolicLink(folder.resolve("c.txt.sdpp"), dir.resolve("outside"));
        assertThrows(IllegalArgumentException.class, () -> Sdpp.signFolder(folder, DOMAIN, "two", K2, o));
        assertFalse(Files.exists(dir.resolve("outside")));
    }

    // ---- the rules the formats rest on --------------------------------------------------------

    /** {@code d} with {@code len} bytes at {@code at} moved to the earlier position {@code to}. */
    private static byte[] move(byte[] d, int at, int len, int to) {
        // Requires to <= at. For example, d = abcdef, at = 3, len = 2 and to = 1 give a + de + bc
        // + f = adebcf.
        return cat(Bytes.slice(d, 0, to), Bytes.slice(d, at, at + len), Bytes.slice(d, to, at), Bytes.slice(d, at + len));
    }

    /** The signed sample with its block inserted twice (container sizes kept consistent). */
    private static byte[] dup(Sample s, byte[] signed) {
        // The first differing byte marks where the block went in. The span from there to the end
        // of the block is written twice, so the two copies sit back to back.
        int at = Arrays.mismatch(s.data(), signed);
        int len = signed.length - s.data().length;
        byte[] d = cat(Bytes.slice(signed, 0, at + len), Bytes.slice(signed, at));
        // WebP: the RIFF size is set again to the new length minus 8.
        if (s.format().equals("webp")) System.arraycopy(Bytes.le(d.length - 8, 4), 0, d, 4, 4);
        // DOCX: the ZIP comment length, the last two bytes of the unsigned archive, is set to
        // twice the block size so that it covers both copies.
        if (s.format().equals("docx")) System.arraycopy(Bytes.le(2L * len, 2), 0, d, s.data().length - 2, 2);
        return d;
    }

    private static void assertEmbedError(byte[] data, String name, String expected) {
        // Only an SdppEmbedException whose message holds the expected fragment passes, which keeps
        // misplacement apart from other embedding errors.
        Exception e = assertThrows(SdppEmbedException.class, () -> Sdpp.extractEmbedded(data, name));
        assertTrue(e.getMessage().contains(expected), e.getMessage());
    }

    /** Each format refuses a second SDPP block. */
    @Test
    void duplicateBlocksAreRefused() {
        for (String f : List.of("png", "jpeg", "webp", "gif", "pdf", "mov", "webm", "mp3", "docx", "html", "js", "json")) {
            Sample s = SAMPLES.get(f);
            Exception e = assertThrows(SdppEmbedException.class,
                    () -> Sdpp.extractEmbedded(dup(s, sign(s, K1)), s.name()), f);
            // Three wordings are accepted because formats word the duplicate error differently.
            assertTrue(e.getMessage().matches("(?s).*(Multiple|Duplicate|count mismatch).*"), f + ": " + e.getMessage());
        }
    }

    /** A block must stay where signing puts it: each format's own position rule. */
    @Test
    void blocksMustStayInCanonicalPosition() {
        Sample jpeg = SAMPLES.get("jpeg");
        byte[] j = sign(jpeg, K1);
        // The JPEG segment starts 4 bytes before its SDPP\0 identifier, counting the marker and
        // the length. It is moved to offset 2, right after the start-of-image marker.
        assertEmbedError(move(j, indexOf(j, "SDPP\0") - 4, j.length - jpeg.data().length, 2), null,
                "not at the end of the leading APPn");
        Sample pdf = SAMPLES.get("pdf");
        byte[] p = sign(pdf, K1);
        // The block is moved to offset 9, just after the %PDF-1.4 line, far from the final
        // startxref.
        assertEmbedError(move(p, indexOf(p, "%SDPP-BEGIN"), p.length - pdf.data().length, 9), null,
                "not directly before the final startxref");
        Sample json = SAMPLES.get("json");
        byte[] k = sign(json, K1);
        // The $sdpp property, with its leading comma, is moved in front of the n property, so it
        // is no longer last.
        assertEmbedError(move(k, indexOf(k, ",\"$sdpp\""), k.length - json.data().length, indexOf(k, ", \"n\"")),
                null, "must be the final top-level property");
        Sample docx = SAMPLES.get("docx");
        // One byte is appended after the block, and the comment length is raised to the block size
        // plus 1. The comment is then consistent, but the block is no longer at its end.
        byte[] z = cat(sign(docx, K1), ascii("x"));
        System.arraycopy(Bytes.le(z.length - docx.data().length, 2), 0, z, docx.data().length - 2, 2);
        assertEmbedError(z, null, "not at the end of the DOCX ZIP comment");
        // A rule appended after the signed CSS leaves the block short of the end of the file.
        assertEmbedError(cat(sign(SAMPLES.get("css"), K1), ascii("b {}\n")), "a.css", "not at the end of the CSS file");
    }

    /** The text validators refuse malformed HTML, JavaScript, CSS and JSON, so nothing is embedded into them. */
    @Test
    void textValidatorsRefuseMalformedText() {
        // Each value holds the malformed input and the expected message fragment, split at the |
        // character; no input contains | itself.
        Map<String, String> bad = Map.of(
                "a.html", "<!DOCTYPE html>\n<html><body></body></html>\n<p>after</p>\n|end with </html>",
                "b.html", "<html><!-- open </html>\n|Unclosed HTML comment",
                "a.js", "let s = 'abc;\nf();\n|Unterminated string literal",
                "b.js", "let r = /a\n/;\n|Unterminated regular expression",
                "a.css", "a { content: \"}\"; \n|Unclosed block",
                "a.json", "{\"a\": 1, \"a\": 2}|Duplicate JSON object key");
        bad.forEach((name, v) -> {
            String[] parts = v.split("\\|");
            Exception e = assertThrows(SdppContainerException.class,
                    () -> Sdpp.signEmbedded(ascii(parts[0]), DOMAIN, "one", K1, opts(name)), name);
            assertTrue(e.getMessage().contains(parts[1]), name + ": " + e.getMessage());
        });
    }

    /** The PDF profile refuses hybrid, linearized, already signed and badly chained PDFs. */
    @Test
    void pdfProfileRefusals() {
        // Each PDF carries one feature outside the profile: an XRefStm trailer key, a Linearized
        // dictionary, a Type Sig object or a Prev trailer key. Each is paired with the message
        // fragment expected for it.
        Map<byte[], String> bad = Map.of(
                pdf(" /XRefStm 0", CATALOG, PAGES), "Hybrid-reference",
                pdf("", CATALOG, PAGES, "<< /Linearized 1 >>"), "Linearized",
                pdf("", CATALOG, PAGES, "<< /Type /Sig >>"), "existing digital signatures",
                pdf(" /Prev 0", CATALOG, PAGES), "/Prev");
        bad.forEach((data, expected) -> {
            Exception e = assertThrows(SdppContainerException.class,
                    () -> Sdpp.signEmbedded(data, DOMAIN, "one", K1, opts("a.pdf")));
            assertTrue(e.getMessage().contains(expected), e.getMessage());
        });
    }
}
