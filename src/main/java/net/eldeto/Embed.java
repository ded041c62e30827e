/*
 * Splits files of many formats into their block-free content and an embedded SDPP payload, and
 * inserts a payload back; each format's split and insert functions are bundled into a Binding.
 * detect picks a binding from the bytes first, then from marker text, then from the file name's
 * extension. extract runs the chosen split, re-inserts the payload and requires the result to
 * equal the input byte for byte, which pins every block to one canonical position. signEmbedded
 * and rewrite build on extract: they append a signature line to the payload, insert it and extract
 * again to confirm the round trip. Structure the parsers do not handle raises
 * SdppContainerException, while a damaged block raises SdppEmbedException.
 */
package net.eldeto;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

/**
 * File-format bindings: payload extraction / insertion. Every binding round-trips bit-identically
 * ({@code insert(split(x)) == x}) for every input it accepts, so signing/verification can rewrite
 * the file without touching a single unrelated byte.
 */
final class Embed {
    private Embed() {}

    /**
     * Listed in the message signEmbedded throws when detect finds no binding for a file.
     */
    static final String SUPPORTED_TEXT =
            "PNG, JPEG, WebP, GIF, PDF, MOV, MP4, WebM, MP3, DOCX, XLSX, PPTX, HTML, JavaScript, CSS and JSON";

    /** A file split into its block-free content and the embedded payload (null when absent). */
    record Split(byte[] content, byte[] payload) {}

    /**
     * A split returns a null payload when the file holds no block. It raises
     * SdppContainerException when the file's structure is outside what the parser accepts, and
     * SdppEmbedException when a block is present but malformed or duplicated; extract relies on
     * that division of exception types.
     */
    interface Splitter { Split split(byte[] data); }
    /**
     * An insert receives content that holds no block yet and returns the whole new file; every
     * inserter here raises SdppContainerException when the content already holds a block or cannot
     * carry the payload.
     */
    interface Inserter { byte[] insert(byte[] content, byte[] payload); }

    /**
     * A binding: a name for diagnostics, a content sniffer, the (total, canonicity-checking)
     * split, the (byte-pure, structure-checking) insertion, and a quick-reject hint that must
     * appear when a block is present.
     */
    record Binding(String name, Predicate<byte[]> detect, Splitter split, Inserter insert,
                   byte[] hint) {}

    /** An embedded SDPP block found in a file: binding, block-free content and inline payload. */
    record Found(String binding, byte[] content, byte[] payload) {}

    /**
     * Returns rather than throws, so call sites read "throw unsupported(...)" and the compiler
     * sees the path end; extract treats this exception from a split as "no block here" unless the
     * binding's hint bytes occur in the file.
     */
    private static SdppContainerException unsupported(String message) {
        return new SdppContainerException(message);
    }

    /**
     * Used for defects of the embedded block itself (duplicates, bad framing, wrong position);
     * extract lets these propagate instead of falling back to "no block".
     */
    private static SdppEmbedException embedError(String message) {
        return new SdppEmbedException(message);
    }

    private static byte[] bytesOf(String s) {
        return Bytes.ascii(s);
    }

    /**
     * Feeds every part into one CRC32 in order, giving the checksum of their concatenation without
     * building it; pngInsert passes type and payload as separate parts for that reason.
     */
    private static long crc32(byte[]... parts) {
        CRC32 c = new CRC32();
        for (byte[] p : parts) c.update(p);
        return c.getValue();
    }

    // ---- PNG ----------------------------------------------------------------------------

    static final byte[] PNG_SIGNATURE = {(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A};
    /**
     * Doubles as the PNG binding's hint: extract escalates a PNG parse failure to a block error
     * only when these bytes appear in the file.
     */
    static final byte[] PNG_CHUNK = bytesOf("sdPP");

    /**
     * start is the offset of the chunk's length field and end the exclusive offset just past its
     * CRC, so slicing from start to end removes the whole chunk.
     */
    private record Chunk(byte[] type, int start, int end) {}

    /**
     * PNG chunk types are four ASCII letters (65–90 upper case, 97–122 lower case); anything else
     * means the walk has lost its framing, and the file is rejected.
     */
    private static boolean alpha4(byte[] t) {
        if (t.length != 4) return false;
        for (byte x : t) {
            if (!((x >= 65 && x <= 90) || (x >= 97 && x <= 122))) return false;
        }
        return true;
    }

    /**
     * Walks every chunk from just after the signature through IEND; each chunk spends 12 bytes on
     * its 4-byte length, 4-byte type and 4-byte CRC around the data, so a zero-length chunk at
     * offset 8 ends at 20. The returned list always starts with IHDR and ends with IEND, and IEND
     * must finish exactly at the end of the data.
     */
    private static List<Chunk> pngChunks(byte[] data) {
        if (!Bytes.startsWith(data, PNG_SIGNATURE)) throw unsupported("Not a PNG file");
        long pos = PNG_SIGNATURE.length;
        List<Chunk> chunks = new ArrayList<>();
        byte[] ctype;
        do {
            // Makes sure the 12 framing bytes are present before the length or type is read.
            if (pos + 12 > data.length) throw unsupported("Truncated PNG chunk");
            long length = Bytes.u32be(data, pos);
            long end = pos + 12 + length;
            ctype = Bytes.slice(data, pos + 4, pos + 8);
            // pos and end are longs, so a length near 2^32 cannot wrap; bounding length by
            // Integer.MAX_VALUE and end by data.length keeps the later int casts exact.
            if (length > Integer.MAX_VALUE || end > data.length || !alpha4(ctype)) {
                throw unsupported("Malformed PNG chunk");
            }
            // The CRC covers type and data but not the length field, hence the slice from pos + 4
            // to end - 4; every chunk must check out, not just the SDPP one.
            if (crc32(Bytes.slice(data, pos + 4, end - 4)) != Bytes.u32be(data, end - 4)) {
                throw unsupported("PNG chunk CRC mismatch");
            }
            chunks.add(new Chunk(ctype, (int) pos, (int) end));
            pos = end;
        } while (!Arrays.equals(ctype, bytesOf("IEND")));
        // Reached only after an IEND, so the pos check rejects any bytes that follow IEND.
        if (!Arrays.equals(chunks.get(0).type(), bytesOf("IHDR")) || pos != data.length) {
            throw unsupported("PNG must start with IHDR and end with IEND");
        }
        return chunks;
    }

    /**
     * Cuts the single SDPP chunk out whole; its data lies between the 8 bytes of length and type
     * and the 4-byte CRC, hence start + 8 to end - 4. pngChunks has already verified that chunk's
     * CRC.
     */
    private static Split pngSplit(byte[] data) {
        List<Chunk> found = pngChunks(data).stream()
                .filter(c -> Arrays.equals(c.type(), PNG_CHUNK)).toList();
        if (found.isEmpty()) return new Split(data, null);
        if (found.size() > 1) throw embedError("Multiple SDPP chunks in PNG");
        Chunk c = found.get(0);
        return new Split(
                Bytes.concat(Bytes.slice(data, 0, c.start), Bytes.slice(data, c.end)),
                Bytes.slice(data, c.start + 8, c.end - 4));
    }

    private static byte[] pngInsert(byte[] content, byte[] payload) {
        List<Chunk> chunks = pngChunks(content);
        if (chunks.stream().anyMatch(c -> Arrays.equals(c.type(), PNG_CHUNK))) {
            throw unsupported("PNG already contains an SDPP chunk");
        }
        // The new chunk is a big-endian length, the type, the payload and a CRC over type plus
        // payload; a 3-byte payload yields a 15-byte chunk.
        byte[] chunk = Bytes.concat(Bytes.be(payload.length, 4), PNG_CHUNK, payload,
                Bytes.be(crc32(PNG_CHUNK, payload), 4));
        // The last chunk is always IEND, so the SDPP chunk lands directly before it; extract's
        // canonical check therefore accepts an SDPP chunk only in that spot.
        int at = chunks.get(chunks.size() - 1).start;
        return Bytes.concat(Bytes.slice(content, 0, at), chunk, Bytes.slice(content, at));
    }

    // ---- JPEG ---------------------------------------------------------------------------

    static final byte[] JPEG_ID = {0x53, 0x44, 0x50, 0x50, 0x00};
    /**
     * Largest payload slice per segment: the 16-bit segment length counts its own 2 bytes, the
     * 5-byte JPEG_ID, the sequence and count bytes and the data, and 2 + 5 + 2 + 65526 = 65535,
     * the field's maximum; 65533 - 5 - 2 gives the same 65526.
     */
    static final int JPEG_CHUNK = 65533 - JPEG_ID.length - 2;

    /**
     * start is the offset of the segment's 0xFF marker byte and end the exclusive end of its body,
     * so end - start is the length field's value plus 2.
     */
    private record Seg(int marker, int start, int end) {}

    private static boolean isAppn(int m) {
        return m >= 0xE0 && m <= 0xEF;
    }

    /**
     * Reads the marker segments between the SOI bytes and the first SOS (0xDA) segment, which
     * closes the list; the entropy-coded scan data after it is never parsed. Reaching the end of
     * the data, or a byte other than 0xFF where a marker should start, before SOS fails with
     * "Malformed JPEG header".
     */
    private static List<Seg> jpegSegments(byte[] data) {
        if (!Bytes.startsWith(data, new byte[] {(byte) 0xFF, (byte) 0xD8})) {
            throw unsupported("Not a JPEG file");
        }
        List<Seg> segs = new ArrayList<>();
        int pos = 2;
        while (pos + 4 <= data.length && Bytes.u8(data, pos) == 0xFF) {
            int marker = Bytes.u8(data, pos + 1);
            // These markers carry no length field (RSTn, SOI, EOI, TEM) or are not markers at all
            // (0x00 stuffing, 0xFF fill), so reading a length after them would misframe the rest.
            if (marker == 0x00 || marker == 0x01 || marker == 0xFF
                    || (marker >= 0xD0 && marker <= 0xD9)) {
                throw unsupported("Unexpected JPEG marker before the first scan");
            }
            // The big-endian length includes its own two bytes but not the marker, so the segment
            // spans pos to pos + 2 + length; a value below 2 cannot be valid.
            int length = (Bytes.u8(data, pos + 2) << 8) | Bytes.u8(data, pos + 3);
            int end = pos + 2 + length;
            if (length < 2 || end > data.length) throw unsupported("Truncated JPEG segment");
            segs.add(new Seg(marker, pos, end));
            // The SOS segment is recorded too, so every returned list ends with a non-APPn
            // segment.
            if (marker == 0xDA) return segs;
            pos = end;
        }
        throw unsupported("Malformed JPEG header");
    }

    /**
     * An SDPP segment is an APP15 (0xEF) segment whose body, 4 bytes past the marker, begins with
     * JPEG_ID; the length test keeps the comparison inside the segment.
     */
    private static boolean isJpegBlock(byte[] data, Seg s) {
        return s.marker == 0xEF
                && s.end - s.start - 4 >= JPEG_ID.length
                && Bytes.sliceEquals(data, s.start + 4, s.start + 4 + JPEG_ID.length, JPEG_ID);
    }

    /**
     * A payload may span several APP15 segments. The first and last SDPP segments bound the block;
     * everything between must also be SDPP, numbered 1..n with count byte n, and every segment but
     * the last must carry exactly JPEG_CHUNK data bytes. The block must follow only APPn segments
     * and be followed by a non-APPn one, matching where jpegInsert puts it. The payload is the
     * data parts in order.
     */
    private static Split jpegSplit(byte[] data) {
        List<Seg> segs = jpegSegments(data);
        int first = -1;
        int last = -1;
        for (int i = 0; i < segs.size(); i++) {
            if (isJpegBlock(data, segs.get(i))) {
                if (first < 0) first = i;
                last = i;
            }
        }
        if (first < 0) return new Split(data, null);
        List<Seg> block = segs.subList(first, last + 1);
        Bytes.Builder payload = new Bytes.Builder();
        for (int i = 0; i < block.size(); i++) {
            Seg s = block.get(i);
            if (!isJpegBlock(data, s)) throw embedError("SDPP segments in JPEG are not adjacent");
            int body = s.start + 4;
            // Each body is JPEG_ID, a sequence byte, a count byte, then data; requiring
            // JPEG_ID.length + 3 bytes also demands at least one data byte.
            if (s.end - body < JPEG_ID.length + 3) throw embedError("Truncated SDPP segment in JPEG");
            // The count byte sits right after the sequence byte, and every segment must state the
            // full block size.
            if (Bytes.u8(data, body + JPEG_ID.length + 1) != block.size()) {
                throw embedError("SDPP segment count mismatch in JPEG");
            }
            if (Bytes.u8(data, body + JPEG_ID.length) != i + 1) {
                throw embedError("SDPP segments in JPEG are out of sequence");
            }
            int chunk = body + JPEG_ID.length + 2;
            // A 70000-byte payload must appear as 65526 bytes then 4474 bytes; any other division
            // would re-insert differently, so it is rejected here instead of at extract's
            // comparison.
            if (i < block.size() - 1 && s.end - chunk != JPEG_CHUNK) {
                throw embedError("Short non-final SDPP segment in JPEG");
            }
            payload.add(Bytes.slice(data, chunk, s.end));
        }
        // Segments before the block may only be APPn segments.
        for (Seg s : segs.subList(0, first)) {
            if (!isAppn(s.marker)) throw embedError("SDPP segments in JPEG are not at the end of the leading APPn segments");
        }
        // last + 1 always exists because the SOS segment closes the list and is not an SDPP
        // segment; an APPn segment right after the block means the block is not at the end of the
        // leading APPn run.
        if (isAppn(segs.get(last + 1).marker)) {
            throw embedError("SDPP segments in JPEG are not at the end of the leading APPn segments");
        }
        return new Split(
                Bytes.concat(Bytes.slice(data, 0, block.get(0).start),
                        Bytes.slice(data, block.get(block.size() - 1).end)),
                payload.toByteArray());
    }

    private static byte[] jpegInsert(byte[] content, byte[] payload) {
        List<Seg> segs = jpegSegments(content);
        if (segs.stream().anyMatch(s -> isJpegBlock(content, s))) {
            throw unsupported("JPEG already contains an SDPP segment");
        }
        // Ceiling division: (70000 + 65525) / 65526 = 2 for a 70000-byte payload. An empty payload
        // gives 0, and more than 255 segments cannot be numbered in one byte, so both are
        // rejected.
        int n = (payload.length + JPEG_CHUNK - 1) / JPEG_CHUNK;
        if (n == 0 || n > 255) throw unsupported("JPEG SDPP payload must be 1 to 255 segments");
        // The block goes before the first non-APPn segment; one always exists because jpegSegments
        // ends with SOS.
        int at = segs.stream().filter(s -> !isAppn(s.marker)).findFirst().orElseThrow().start;
        Bytes.Builder block = new Bytes.Builder();
        for (int i = 0; i < n; i++) {
            byte[] chunk = Bytes.slice(payload, (long) i * JPEG_CHUNK,
                    Math.min((long) (i + 1) * JPEG_CHUNK, payload.length));
            // Writes marker 0xFF 0xEF, a big-endian length of 2 + 5 + 2 + slice size, JPEG_ID, the
            // 1-based sequence number, the total n and the slice, the layout jpegSplit reads back.
            block.add(new byte[] {(byte) 0xFF, (byte) 0xEF})
                    .add(Bytes.be(2 + JPEG_ID.length + 2 + chunk.length, 2))
                    .add(JPEG_ID)
                    .add(new byte[] {(byte) (i + 1), (byte) n})
                    .add(chunk);
        }
        return Bytes.concat(Bytes.slice(content, 0, at), block.toByteArray(),
                Bytes.slice(content, at));
    }

    // ---- WebP (RIFF) --------------------------------------------------------------------

    static final byte[] WEBP_CHUNK = bytesOf("SDPP");

    /**
     * start and end span the 8-byte header, the data and any pad byte; length is the declared data
     * size without the pad.
     */
    private record RChunk(byte[] fourcc, int start, int end, int length) {}

    /**
     * Requires the 12-byte RIFF/WEBP header, then walks chunks until the end of the file; the
     * first chunk must be VP8, VP8L or VP8X.
     */
    private static List<RChunk> webpChunks(byte[] data) {
        if (data.length < 12 || !Bytes.sliceEquals(data, 0, 4, bytesOf("RIFF"))
                || !Bytes.sliceEquals(data, 8, 12, bytesOf("WEBP"))) {
            throw unsupported("Not a WebP file");
        }
        // The RIFF size counts everything after its own field, so the file must be exactly 8 +
        // riffSize bytes; a size below 4 could not even hold the WEBP tag.
        long riffSize = Bytes.u32le(data, 4);
        if (riffSize < 4 || 8 + riffSize != data.length) throw unsupported("Malformed WebP RIFF size");
        List<RChunk> chunks = new ArrayList<>();
        long pos = 12;
        while (pos < data.length) {
            if (pos + 8 > data.length) throw unsupported("Truncated WebP chunk");
            byte[] fourcc = Bytes.slice(data, pos, pos + 4);
            for (byte x : fourcc) {
                // FourCC bytes must be printable ASCII (32–126); other bytes mean the walk has
                // lost its framing.
                if ((x & 0xff) < 32 || (x & 0xff) > 126) throw unsupported("Malformed WebP chunk FourCC");
            }
            long length = Bytes.u32le(data, pos + 4);
            // RIFF pads odd-length data to an even size and the pad byte must be zero; a 5-byte
            // chunk occupies 8 + 5 + 1 = 14 bytes.
            long pad = length & 1;
            long end = pos + 8 + length + pad;
            if (end > data.length) throw unsupported("Truncated WebP chunk payload");
            if (pad != 0 && data[(int) (pos + 8 + length)] != 0) {
                throw unsupported("Non-zero padding byte in WebP chunk");
            }
            chunks.add(new RChunk(fourcc, (int) pos, (int) end, (int) length));
            pos = end;
        }
        if (chunks.isEmpty()
                || !(Arrays.equals(chunks.get(0).fourcc(), bytesOf("VP8 "))
                        || Arrays.equals(chunks.get(0).fourcc(), bytesOf("VP8L"))
                        || Arrays.equals(chunks.get(0).fourcc(), bytesOf("VP8X")))) {
            throw unsupported("WebP must start with a VP8, VP8L or VP8X chunk");
        }
        return chunks;
    }

    /**
     * Removes the single SDPP chunk and lowers the RIFF size by its full span, header and pad
     * included, so a 5-byte payload drops it by 14. The payload slice stops at the declared
     * length, leaving the pad out.
     */
    private static Split webpSplit(byte[] data) {
        List<RChunk> found = webpChunks(data).stream()
                .filter(c -> Arrays.equals(c.fourcc(), WEBP_CHUNK)).toList();
        if (found.isEmpty()) return new Split(data, null);
        if (found.size() > 1) throw embedError("Multiple SDPP chunks in WebP");
        RChunk c = found.get(0);
        long newSize = Bytes.u32le(data, 4) - (c.end - c.start);
        byte[] content = Bytes.concat(bytesOf("RIFF"), Bytes.le(newSize, 4), Bytes.slice(data, 8, c.start),
                Bytes.slice(data, c.end));
        return new Split(content, Bytes.slice(data, c.start + 8, c.start + 8 + c.length));
    }

    /**
     * Appends the chunk after every existing chunk, so extract's re-insertion accepts an SDPP
     * chunk only as the last chunk; the RIFF size grows by the chunk's full length.
     */
    private static byte[] webpInsert(byte[] content, byte[] payload) {
        if (webpChunks(content).stream().anyMatch(c -> Arrays.equals(c.fourcc(), WEBP_CHUNK))) {
            throw unsupported("WebP already contains an SDPP chunk");
        }
        // An odd payload gets one zero pad byte, the value webpChunks demands.
        byte[] pad = (payload.length & 1) != 0 ? new byte[1] : new byte[0];
        byte[] chunk = Bytes.concat(WEBP_CHUNK, Bytes.le(payload.length, 4), payload, pad);
        long newSize = Bytes.u32le(content, 4) + chunk.length;
        // The RIFF size field is 32 bits, so totals above 0xFFFFFFFF cannot be written.
        if (newSize > 0xFFFFFFFFL) throw unsupported("WebP file exceeds 4 GiB RIFF limit");
        return Bytes.concat(bytesOf("RIFF"), Bytes.le(newSize, 4), Bytes.slice(content, 8), chunk);
    }

    // ---- GIF ----------------------------------------------------------------------------

    static final byte[] GIF_APP_ID = bytesOf("SDPPSIGN1.0");

    /**
     * kind is "img", "ext" or "sdpp"; start and end bound the whole block; payload is set only for
     * "sdpp" blocks and holds their joined sub-block data.
     */
    private record GBlock(String kind, int start, int end, byte[] payload) {}

    /**
     * trailer is the offset of the 0x3B trailer byte, which gifInsert uses as its insertion point.
     */
    private record GifLayout(int trailer, List<GBlock> blocks) {}

    /**
     * A sub-block chain is a size byte followed by that many bytes, repeated until a zero size
     * byte; returns the offset just past that terminator. Running off the data at any point fails.
     */
    private static int gifSkipSubblocks(byte[] data, int pos) {
        while (true) {
            if (pos >= data.length) throw unsupported("Truncated GIF sub-block");
            int size = Bytes.u8(data, pos);
            pos++;
            if (size == 0) return pos;
            if (pos + size > data.length) throw unsupported("Truncated GIF sub-block data");
            pos += size;
        }
    }

    private static boolean gifMagic(byte[] d) {
        byte[] head = Bytes.slice(d, 0, 6);
        return Arrays.equals(head, bytesOf("GIF87a")) || Arrays.equals(head, bytesOf("GIF89a"));
    }

    /**
     * Walks the block stream after the header and optional global colour table up to the trailer,
     * classifying each block. The trailer must be the last byte and at least one image must
     * precede it. The 14-byte minimum is the 13 bytes of signature and logical screen descriptor
     * plus one block byte.
     */
    private static GifLayout gifBlocks(byte[] data) {
        if (data.length < 14 || !gifMagic(data)) throw unsupported("Not a GIF file");
        int pos = 13;
        // Byte 10 is the screen descriptor's packed field: bit 7 flags a global colour table of 3
        // * 2^(n + 1) bytes, n being the low three bits, so n = 7 gives 768 bytes.
        int packed = Bytes.u8(data, 10);
        if ((packed & 0x80) != 0) {
            pos += 3 * (1 << ((packed & 7) + 1));
            if (pos > data.length) throw unsupported("Truncated GIF global color table");
        }
        List<GBlock> blocks = new ArrayList<>();
        boolean hasImage = false;
        while (pos < data.length) {
            int intro = Bytes.u8(data, pos);
            if (intro == 0x3B) { // trailer
                if (pos + 1 != data.length) throw unsupported("Trailing bytes after GIF trailer");
                if (!hasImage) throw unsupported("GIF contains no image descriptor");
                return new GifLayout(pos, blocks);
            }
            // An image descriptor is 10 bytes with its own colour-table flag and size in byte 9,
            // followed by the LZW minimum code size byte and the image data sub-blocks; p + 1
            // steps over that code size byte.
            if (intro == 0x2C) { // image descriptor
                if (pos + 10 > data.length) throw unsupported("Truncated GIF image descriptor");
                int p = pos + 10;
                int lct = Bytes.u8(data, pos + 9);
                if ((lct & 0x80) != 0) p += 3 * (1 << ((lct & 7) + 1));
                if (p + 1 > data.length) throw unsupported("Truncated GIF image data");
                p = gifSkipSubblocks(data, p + 1);
                hasImage = true;
                blocks.add(new GBlock("img", pos, p, null));
                pos = p;
                continue;
            }
            if (intro != 0x21) {
                throw unsupported("Unexpected GIF block introducer 0x%02x".formatted(intro));
            }
            // extension
            if (pos + 3 > data.length) throw unsupported("Truncated GIF extension");
            int label = Bytes.u8(data, pos + 1);
            int p = pos + 2;
            // An SDPP block is an application extension (label 0xFF) whose block-size byte is 11
            // and whose 11 identifier bytes equal GIF_APP_ID; its sub-blocks are collected rather
            // than skipped, and truncation there is a block error because the block is already
            // recognised.
            if (label == 0xFF && Bytes.u8(data, p) == 11 && p + 12 <= data.length
                    && Bytes.sliceEquals(data, p + 1, p + 12, GIF_APP_ID)) {
                int q = p + 12;
                List<byte[]> parts = new ArrayList<>();
                while (true) {
                    if (q >= data.length) throw embedError("Truncated SDPP application extension in GIF");
                    int sz = Bytes.u8(data, q);
                    q++;
                    if (sz == 0) break;
                    if (q + sz > data.length) {
                        throw embedError("Truncated SDPP application extension in GIF");
                    }
                    parts.add(Bytes.slice(data, q, q + sz));
                    q += sz;
                }
                blocks.add(new GBlock("sdpp", pos, q, Bytes.join(parts)));
                pos = q;
                continue;
            }
            // Any other extension is skipped from right after its label, treating its fixed-size
            // block as the first sub-block of the chain.
            p = gifSkipSubblocks(data, p);
            blocks.add(new GBlock("ext", pos, p, null));
            pos = p;
        }
        throw unsupported("Missing GIF trailer");
    }

    /**
     * Cuts out the single SDPP extension; its payload is the concatenated sub-block data without
     * the size bytes.
     */
    private static Split gifSplit(byte[] data) {
        List<GBlock> found = gifBlocks(data).blocks.stream()
                .filter(x -> x.kind.equals("sdpp")).toList();
        if (found.isEmpty()) return new Split(data, null);
        if (found.size() > 1) throw embedError("Multiple SDPP extensions in GIF");
        GBlock g = found.get(0);
        return new Split(
                Bytes.concat(Bytes.slice(data, 0, g.start), Bytes.slice(data, g.end)), g.payload);
    }

    /**
     * Builds an application extension (0x21 0xFF, block size 11, GIF_APP_ID) and places it
     * directly before the trailer, so extract accepts an SDPP extension only as the last block.
     */
    private static byte[] gifInsert(byte[] content, byte[] payload) {
        GifLayout layout = gifBlocks(content);
        if (layout.blocks.stream().anyMatch(x -> x.kind.equals("sdpp"))) {
            throw unsupported("GIF already contains an SDPP extension");
        }
        ByteArrayOutputStream sub = new ByteArrayOutputStream();
        // Cuts the payload into sub-blocks of at most 255 bytes, the most one size byte can state;
        // a 600-byte payload becomes 255, 255 and 90, followed by the zero terminator written
        // after the loop.
        for (int i = 0; i < payload.length; i += 255) {
            byte[] chunk = Bytes.slice(payload, i, i + 255);
            sub.write(chunk.length);
            sub.writeBytes(chunk);
        }
        sub.write(0);
        byte[] ext = Bytes.concat(new byte[] {0x21, (byte) 0xFF, 0x0B}, GIF_APP_ID, sub.toByteArray());
        int t = layout.trailer;
        return Bytes.concat(Bytes.slice(content, 0, t), ext, Bytes.slice(content, t));
    }

    // ---- MP4 / MOV / WebM ---------------------------------------------------------------

    private record Box(String kind, int start, int end, int header) {}

    /**
     * Walks top-level boxes end to end with no gaps: a 32-bit big-endian size covering the header,
     * then a four-character type. Size 1 announces a 64-bit size after the type (a 16-byte
     * header); size 0, meaning "to end of file", is rejected. Empty input yields an empty list.
     */
    private static List<Box> isoBoxes(byte[] data, String label) {
        List<Box> boxes = new ArrayList<>();
        long pos = 0;
        while (pos < data.length) {
            if (pos + 8 > data.length) throw unsupported("Truncated " + label + " box");
            BigInteger size = BigInteger.valueOf(Bytes.u32be(data, pos));
            String kind = Bytes.latin1(Bytes.slice(data, pos + 4, pos + 8));
            int header = 8;
            // The 64-bit size is read as unsigned into a BigInteger, so values above
            // Long.MAX_VALUE are caught by the bounds check instead of turning negative.
            if (size.equals(BigInteger.ONE)) {
                if (pos + 16 > data.length) throw unsupported("Truncated " + label + " box");
                size = new BigInteger(1, Bytes.slice(data, pos + 8, pos + 16));
                header = 16;
            } else if (size.signum() == 0) {
                throw unsupported(label + " boxes that extend to the end of the file are not supported");
            }
            // The size must at least cover its own header and the box must end within the data;
            // the box then fits in the data, so the int casts below are exact.
            if (size.compareTo(BigInteger.valueOf(header)) < 0
                    || BigInteger.valueOf(pos).add(size).compareTo(BigInteger.valueOf(data.length)) > 0) {
                throw unsupported("Malformed " + label + " box size");
            }
            boxes.add(new Box(kind, (int) pos, (int) (pos + size.longValue()), header));
            pos += size.longValue();
        }
        return boxes;
    }

    /**
     * Top-level atom types accepted as the first atom of a QuickTime file that has no ftyp box.
     */
    private static final Set<String> MOV_LEGACY_ATOMS =
            Set.of("wide", "moov", "mdat", "free", "skip", "pnot");

    /**
     * 16-byte identifiers written right after a uuid box's header to mark the SDPP box; MOV and
     * MP4 each search only for their own value.
     */
    static final byte[] MOV_UUID = Bytes.hex("595d61364dab52878886ddb738ed32ff");
    static final byte[] MP4_UUID = Bytes.hex("7e8f47d681095e1a96c9c67dbb64e218");

    /**
     * Latin-1 maps each byte to exactly one char, so four-byte type codes compare with string
     * literals whatever their byte values.
     */
    private static String kind4(byte[] d, int from, int to) {
        return Bytes.latin1(Bytes.slice(d, from, to));
    }

    /**
     * A MOV is accepted either with an ftyp first box whose major brand (bytes 8–12) is "qt  ", or
     * with one of the legacy atoms first and a moov atom somewhere at the top level.
     */
    private static List<Box> movBoxes(byte[] data) {
        List<Box> boxes = isoBoxes(data, "MOV");
        if (boxes.isEmpty()) throw unsupported("Empty MOV file");
        String first = boxes.get(0).kind;
        if (first.equals("ftyp")) {
            if (data.length < 12 || !kind4(data, 8, 12).equals("qt  ")) {
                throw unsupported("MOV ftyp box must declare major brand 'qt  '");
            }
        } else if (MOV_LEGACY_ATOMS.contains(first)) {
            if (boxes.stream().noneMatch(x -> x.kind.equals("moov"))) {
                throw unsupported("MOV without ftyp must contain a moov atom");
            }
        } else {
            throw unsupported("Not a QuickTime MOV file");
        }
        return boxes;
    }

    /**
     * Takes the ftyp/"qt  " case without parsing. For files opening with a legacy atom it tries
     * the full parse, and if that fails still claims the file when MOV_UUID occurs, so a damaged
     * file carrying a block reaches the MOV binding and extract reports a block error.
     */
    private static boolean movDetect(byte[] data) {
        if (data.length >= 12 && kind4(data, 4, 8).equals("ftyp") && kind4(data, 8, 12).equals("qt  ")) {
            return true;
        }
        if (data.length >= 8 && MOV_LEGACY_ATOMS.contains(kind4(data, 4, 8))) {
            try {
                movBoxes(data);
                return true;
            } catch (SdppContainerException e) {
                return Bytes.contains(data, MOV_UUID);
            }
        }
        return false;
    }

    /**
     * Matches a uuid box whose first 16 body bytes, after either an 8- or 16-byte header, equal
     * the target; the size check keeps the comparison inside the box.
     */
    private static boolean isUuidBlock(byte[] data, Box b, byte[] target) {
        return b.kind.equals("uuid")
                && b.end - b.start >= b.header + 16
                && Bytes.sliceEquals(data, b.start + b.header, b.start + b.header + 16, target);
    }

    /**
     * Shared by MOV and MP4: removes the single matching uuid box whole, and the payload is
     * everything after its 16-byte identifier.
     */
    private static Split uuidSplit(byte[] data, List<Box> boxes, byte[] uuid, String label) {
        List<Box> found = boxes.stream().filter(x -> isUuidBlock(data, x, uuid)).toList();
        if (found.isEmpty()) return new Split(data, null);
        if (found.size() > 1) throw embedError("Multiple SDPP boxes in " + label);
        Box x = found.get(0);
        return new Split(
                Bytes.concat(Bytes.slice(data, 0, x.start), Bytes.slice(data, x.end)),
                Bytes.slice(data, x.start + x.header + 16, x.end));
    }

    /**
     * Appends a uuid box after all existing boxes with an 8-byte header and size 8 + 16 + payload
     * length, so a 100-byte payload gives size 124. Because extract re-inserts through here, an
     * SDPP box is canonical only as the final top-level box with that short header.
     */
    private static byte[] uuidAppend(byte[] content, byte[] uuid, byte[] payload) {
        return Bytes.concat(content, Bytes.be(24L + payload.length, 4), bytesOf("uuid"), uuid, payload);
    }

    private static Split movSplit(byte[] data) {
        return uuidSplit(data, movBoxes(data), MOV_UUID, "MOV");
    }

    private static byte[] movInsert(byte[] content, byte[] payload) {
        if (movBoxes(content).stream().anyMatch(x -> isUuidBlock(content, x, MOV_UUID))) {
            throw unsupported("MOV already contains an SDPP box");
        }
        return uuidAppend(content, MOV_UUID, payload);
    }

    private static boolean mp4Detect(byte[] data) {
        return kind4(data, 4, 8).equals("ftyp") && !kind4(data, 8, 12).equals("qt  ");
    }

    /**
     * Requires ftyp first and refuses the "qt  " brand, so a file the MOV binding takes is never
     * also taken here.
     */
    private static List<Box> mp4Boxes(byte[] data) {
        List<Box> boxes = isoBoxes(data, "MP4");
        if (boxes.isEmpty() || !boxes.get(0).kind.equals("ftyp")) {
            throw unsupported("MP4 must start with an ftyp box");
        }
        if (data.length >= 12 && kind4(data, 8, 12).equals("qt  ")) {
            throw unsupported("QuickTime MOV files use the mov binding, not mp4");
        }
        return boxes;
    }

    private static Split mp4Split(byte[] data) {
        return uuidSplit(data, mp4Boxes(data), MP4_UUID, "MP4");
    }

    private static byte[] mp4Insert(byte[] content, byte[] payload) {
        if (mp4Boxes(content).stream().anyMatch(x -> isUuidBlock(content, x, MP4_UUID))) {
            throw unsupported("MP4 already contains an SDPP box");
        }
        return uuidAppend(content, MP4_UUID, payload);
    }

    /**
     * Element IDs are kept as raw bytes with their length-marker bits, the same form ebmlReadId
     * returns, so Arrays.equals compares them directly.
     */
    static final byte[] EBML_HEADER_ID = {0x1A, 0x45, (byte) 0xDF, (byte) 0xA3};
    static final byte[] EBML_DOCTYPE_ID = {0x42, (byte) 0x82};
    static final byte[] EBML_SEGMENT_ID = {0x18, 0x53, (byte) 0x80, 0x67};
    static final byte[] EBML_VOID_ID = {(byte) 0xEC};
    static final byte[] WEBM_PREFIX = {0x53, 0x44, 0x50, 0x50, 0x00};

    private record Id(byte[] id, int next) {}

    private record Size(Long size, int next) {} // size == null => unknown

    /**
     * An ID's width is one plus the number of leading zero bits in its first byte, at most 4; a
     * first byte of 0x42 has one leading zero and gives a 2-byte ID. A zero first byte has no
     * marker bit at all and is rejected up front.
     */
    private static Id ebmlReadId(byte[] data, int pos) {
        if (pos >= data.length || data[pos] == 0) throw unsupported("Malformed EBML element ID");
        int lead = Bytes.u8(data, pos);
        int width = 1;
        int mask = 0x80;
        while (width <= 4 && (lead & mask) == 0) {
            width++;
            mask >>= 1;
        }
        if (width > 4 || pos + width > data.length) throw unsupported("Malformed EBML element ID");
        return new Id(Bytes.slice(data, pos, pos + width), pos + width);
    }

    /**
     * A size uses the same width rule up to 8 bytes; its value is the first byte with the marker
     * bit cleared (mask - 1 keeps the bits below it) followed by the remaining bytes. 0x81 gives
     * width 1 and size 1; 0x40 0x05 gives width 2 and size 5.
     */
    private static Size ebmlReadSize(byte[] data, int pos) {
        if (pos >= data.length || data[pos] == 0) throw unsupported("Malformed EBML VINT size");
        int lead = Bytes.u8(data, pos);
        int width = 1;
        int mask = 0x80;
        while (width <= 8 && (lead & mask) == 0) {
            width++;
            mask >>= 1;
        }
        if (width > 8 || pos + width > data.length) throw unsupported("Truncated EBML VINT size");
        long val = lead & (mask - 1);
        for (int i = 1; i < width; i++) val = (val << 8) | Bytes.u8(data, pos + i);
        // All value bits set is the reserved unknown-size pattern: 0xFF is width 1 with value 127
        // = 2^7 - 1, reported as a null size.
        if (val == (1L << (7 * width)) - 1) return new Size(null, pos + width); // all-ones = unknown
        return new Size(val, pos + width);
    }

    /**
     * Chooses the narrowest width whose largest value, leaving out the reserved all-ones pattern,
     * holds val, then sets the marker bit 1 << (8 - width) in the first byte: 126 becomes 0xFE and
     * 127 becomes 0x40 0x7F. Since extract re-inserts through here, a Void size written wider than
     * necessary fails the canonical check.
     */
    private static byte[] ebmlEncodeSize(long val) {
        for (int width = 1; width <= 8; width++) {
            if (val <= (1L << (7 * width)) - 2) {
                byte[] raw = Bytes.be(val, width);
                raw[0] |= (byte) (1 << (8 - width));
                return raw;
            }
        }
        throw unsupported("EBML element size overflow");
    }

    private record Header(byte[] doctype, int end) {}

    /**
     * Reads the EBML header element at the start of the data: its size follows the 4-byte ID and
     * must be known, at most 65536 and within the data. Children are walked to the header's end;
     * the DocType value is kept with trailing zero bytes dropped, a later DocType replacing an
     * earlier one, and doctype stays null when none is present. end is the offset just past the
     * header.
     */
    private static Header ebmlHeaderDoctype(byte[] data) {
        if (!Bytes.startsWith(data, EBML_HEADER_ID)) throw unsupported("Not an EBML file");
        Size sz = ebmlReadSize(data, 4);
        if (sz.size == null || sz.size > 65536 || sz.next + sz.size > data.length) {
            throw unsupported("Malformed EBML header size");
        }
        int end = (int) (sz.next + sz.size);
        int pos = sz.next;
        byte[] doctype = null;
        while (pos < end) {
            Id id = ebmlReadId(data, pos);
            Size es = ebmlReadSize(data, id.next);
            if (es.size == null || es.next + es.size > end) {
                throw unsupported("Malformed element in EBML header");
            }
            if (Arrays.equals(id.id, EBML_DOCTYPE_ID)) {
                byte[] raw = Bytes.slice(data, es.next, es.next + es.size);
                int n = raw.length; // strip trailing zero bytes
                while (n > 0 && raw[n - 1] == 0) n--;
                doctype = Arrays.copyOf(raw, n);
            }
            pos = (int) (es.next + es.size);
        }
        return new Header(doctype, end);
    }

    /**
     * Normally decides by DocType. If the header cannot be parsed, it still claims the file when
     * WEBM_PREFIX occurs and "webm" appears among the first 128 bytes, so a damaged file carrying
     * a block reaches this binding and extract reports a block error.
     */
    private static boolean webmDetect(byte[] data) {
        if (!Bytes.startsWith(data, EBML_HEADER_ID)) return false;
        try {
            return Arrays.equals(ebmlHeaderDoctype(data).doctype, bytesOf("webm"));
        } catch (SdppContainerException e) {
            return Bytes.contains(data, WEBM_PREFIX)
                    && Bytes.contains(Bytes.slice(data, 0, 128), bytesOf("webm"));
        }
    }

    private record WBlock(int start, int end, byte[] payload) {}

    /**
     * Walks top-level elements after the first EBML header: Segments, Voids and further EBML
     * headers are allowed, anything else is rejected, and at least one Segment is required. An
     * SDPP block is a Void element whose data starts with WEBM_PREFIX; each becomes a WBlock
     * spanning the whole element.
     */
    private static List<WBlock> webmBlocks(byte[] data) {
        Header h = ebmlHeaderDoctype(data);
        if (!Arrays.equals(h.doctype, bytesOf("webm"))) throw unsupported("Not a WebM file");
        int pos = h.end;
        List<WBlock> blocks = new ArrayList<>();
        boolean hasSegment = false;
        while (pos < data.length) {
            int elemStart = pos;
            Id id = ebmlReadId(data, pos);
            Size sz = ebmlReadSize(data, id.next);
            int bodyStart = sz.next;
            if (Arrays.equals(id.id, EBML_SEGMENT_ID)) {
                hasSegment = true;
                // An unknown-size Segment runs to the end of the file, so its children are walked
                // to the end instead; a Void appended by webmInsert then shows up as one of those
                // children and is collected here.
                if (sz.size == null) {
                    int cpos = bodyStart;
                    while (cpos < data.length) {
                        Id cid = ebmlReadId(data, cpos);
                        Size cs = ebmlReadSize(data, cid.next);
                        if (cs.size == null) {
                            throw unsupported("WebM files with unknown-size elements inside an unknown-size "
                                    + "Segment are not supported");
                        }
                        long cend = cs.next + cs.size;
                        if (cend > data.length) throw unsupported("Truncated WebM Segment child element");
                        if (Arrays.equals(cid.id, EBML_VOID_ID)
                                && Bytes.sliceEquals(data, cs.next, cs.next + WEBM_PREFIX.length, WEBM_PREFIX)) {
                            blocks.add(new WBlock(cpos, (int) cend,
                                    Bytes.slice(data, cs.next + WEBM_PREFIX.length, cend)));
                        }
                        cpos = (int) cend;
                    }
                    pos = cpos;
                    continue;
                }
                long end = bodyStart + sz.size;
                if (end > data.length) throw unsupported("Truncated WebM Segment");
                // Inside a finite Segment, children are scanned only to refuse an SDPP Void there;
                // the scan stops quietly at the first child that cannot be read, has unknown size
                // or overruns the Segment.
                int cpos = bodyStart;
                while (cpos < end) {
                    Id cid;
                    Size cs;
                    try {
                        cid = ebmlReadId(data, cpos);
                        cs = ebmlReadSize(data, cid.next);
                    } catch (SdppContainerException e) {
                        break; // tolerate unparsable bytes inside a finite Segment
                    }
                    if (cs.size == null || cs.next + cs.size > end) break;
                    if (Arrays.equals(cid.id, EBML_VOID_ID)
                            && Bytes.sliceEquals(data, cs.next, cs.next + WEBM_PREFIX.length, WEBM_PREFIX)) {
                        throw embedError("SDPP element must be a top-level trailing Void after a finite WebM Segment");
                    }
                    cpos = (int) (cs.next + cs.size);
                }
                pos = (int) end;
                continue;
            }
            // A top-level Void counts as a block only when its data begins with WEBM_PREFIX; other
            // Voids are stepped over.
            if (Arrays.equals(id.id, EBML_VOID_ID)) {
                if (sz.size == null || bodyStart + sz.size > data.length) {
                    throw unsupported("Malformed WebM Void element");
                }
                int end = (int) (bodyStart + sz.size);
                if (Bytes.sliceEquals(data, bodyStart, bodyStart + WEBM_PREFIX.length, WEBM_PREFIX)) {
                    blocks.add(new WBlock(elemStart, end,
                            Bytes.slice(data, bodyStart + WEBM_PREFIX.length, end)));
                }
                pos = end;
            } else if (Arrays.equals(id.id, EBML_HEADER_ID)) {
                if (sz.size == null || bodyStart + sz.size > data.length) {
                    throw unsupported("Malformed WebM EBML header");
                }
                pos = (int) (bodyStart + sz.size);
            } else {
                throw unsupported("Unexpected top-level EBML element in WebM");
            }
        }
        if (!hasSegment) throw unsupported("WebM file must contain a Segment element");
        return blocks;
    }

    private static Split webmSplit(byte[] data) {
        List<WBlock> found = webmBlocks(data);
        if (found.isEmpty()) return new Split(data, null);
        if (found.size() > 1) throw embedError("Multiple SDPP elements in WebM");
        WBlock w = found.get(0);
        return new Split(
                Bytes.concat(Bytes.slice(data, 0, w.start), Bytes.slice(data, w.end)), w.payload);
    }

    /**
     * Appends a top-level Void after everything else: the Void ID, the narrowest size encoding,
     * then WEBM_PREFIX and the payload. A 10-byte payload makes a 15-byte body with size byte
     * 0x8F.
     */
    private static byte[] webmInsert(byte[] content, byte[] payload) {
        if (!webmBlocks(content).isEmpty()) throw unsupported("WebM already contains an SDPP element");
        byte[] body = Bytes.concat(WEBM_PREFIX, payload);
        return Bytes.concat(content, EBML_VOID_ID, ebmlEncodeSize(body.length), body);
    }

    // ---- MP3 (ID3v2) --------------------------------------------------------------------

    static final byte[] MP3_OWNER = bytesOf("SDPP\0");
    /**
     * The exact first six bytes of every tag mp3Insert writes; mp3Tags treats a tag as SDPP only
     * when it opens with these bytes, so a tag with different version or flag bytes is never read
     * as a block.
     */
    static final byte[] MP3_HEADER = {0x49, 0x44, 0x33, 0x04, 0x00, 0x00};
    /**
     * Caps how many consecutive tags at the start of the file are walked; a 17th is rejected.
     */
    private static final int MP3_MAX_LEADING_TAGS = 16;

    /**
     * Encodes a value below 2^28 as four 7-bit groups, high group first, with every top bit clear:
     * 200 becomes 0x00 0x00 0x01 0x48.
     */
    private static byte[] synchsafe(long value) {
        if (value >= (1 << 28)) throw unsupported("ID3 tag too large");
        return new byte[] {(byte) ((value >> 21) & 0x7F), (byte) ((value >> 14) & 0x7F),
                (byte) ((value >> 7) & 0x7F), (byte) (value & 0x7F)};
    }

    /**
     * Inverse of synchsafe. Rejecting any byte with its top bit set also keeps the signed bytes
     * non-negative, so the shifted ORs combine correctly and the result stays below 2^28.
     */
    private static int unsynchsafe(byte[] raw) {
        for (byte x : raw) if ((x & 0x80) != 0) throw embedError("Malformed ID3 size");
        return (raw[0] << 21) | (raw[1] << 14) | (raw[2] << 7) | raw[3];
    }

    /**
     * Accepts an "ID3" tag header with major version 2 to 4 and revision 0, or a bare MPEG frame
     * sync (0xFF followed by a byte with its three top bits set).
     */
    private static boolean mp3Detect(byte[] data) {
        return (data.length >= 6
                && Bytes.sliceEquals(data, 0, 3, bytesOf("ID3"))
                && data[3] >= 2 && data[3] <= 4 && data[4] == 0)
                || (data.length > 1 && Bytes.u8(data, 0) == 0xFF && (Bytes.u8(data, 1) & 0xE0) == 0xE0);
    }

    private record Tag(int start, int end, byte[] payload) {} // payload null unless SDPP tag

    /**
     * Walks the tags that follow one another from offset 0. A tag spans its 10-byte header, the
     * synchsafe size in bytes 6–10, and 10 more bytes when the footer flag (0x10 in byte 5) is
     * set. An SDPP tag opens with MP3_HEADER and holds one PRIV frame whose owner MP3_OWNER
     * follows the 10-byte frame header; its payload is the rest of that frame.
     */
    private static List<Tag> mp3Tags(byte[] data) {
        if (!mp3Detect(data)) throw unsupported("Not an MP3 file");
        List<Tag> tags = new ArrayList<>();
        int pos = 0;
        while (Bytes.sliceEquals(data, pos, pos + 3, bytesOf("ID3"))) {
            if (tags.size() >= MP3_MAX_LEADING_TAGS || pos + 10 > data.length) {
                throw unsupported("Malformed leading ID3v2 tags");
            }
            int size;
            try {
                size = unsynchsafe(Bytes.slice(data, pos + 6, pos + 10));
            } catch (SdppEmbedException e) {
                throw unsupported("Malformed ID3v2 size");
            }
            // size is below 2^28, so the long sum cannot overflow, and end is checked against the
            // data before the int cast.
            long end = pos + 10L + size + (((data[pos + 5] & 0x10) != 0) ? 10 : 0);
            if (end > data.length) throw unsupported("Truncated ID3v2 tag");
            byte[] payload = null;
            byte[] frame = Bytes.slice(data, pos + 10, end);
            if (Bytes.sliceEquals(data, pos, pos + 6, MP3_HEADER)
                    && Bytes.sliceEquals(frame, 0, 4, bytesOf("PRIV"))
                    && Bytes.sliceEquals(frame, 10, 10 + MP3_OWNER.length, MP3_OWNER)) {
                // The frame's flag bytes must be zero and its synchsafe size must make the frame
                // fill the tag exactly, the shape mp3Insert produces.
                if (!Bytes.sliceEquals(frame, 8, 10, new byte[] {0, 0})
                        || 10 + unsynchsafe(Bytes.slice(frame, 4, 8)) != frame.length) {
                    throw embedError("Malformed SDPP ID3 frame");
                }
                payload = Bytes.slice(frame, 10 + MP3_OWNER.length);
            }
            tags.add(new Tag(pos, (int) end, payload));
            pos = (int) end;
        }
        return tags;
    }

    private static Split mp3Split(byte[] data) {
        List<Tag> found = mp3Tags(data).stream().filter(t -> t.payload != null).toList();
        if (found.isEmpty()) return new Split(data, null);
        if (found.size() > 1) throw embedError("Multiple SDPP tags in MP3");
        Tag t = found.get(0);
        return new Split(
                Bytes.concat(Bytes.slice(data, 0, t.start), Bytes.slice(data, t.end)), t.payload);
    }

    /**
     * Writes a one-frame tag after the last leading tag, or at offset 0 when there is none, so
     * extract accepts an SDPP tag only as the last of the leading tags. With a 100-byte payload
     * the frame body is 5 + 100 = 105 bytes, the frame 4 + 4 + 2 + 105 = 115, and the tag 10 + 115
     * = 125.
     */
    private static byte[] mp3Insert(byte[] content, byte[] payload) {
        List<Tag> tags = mp3Tags(content);
        if (tags.stream().anyMatch(t -> t.payload != null)) {
            throw unsupported("MP3 already contains an SDPP tag");
        }
        byte[] body = Bytes.concat(MP3_OWNER, payload);
        byte[] frame = Bytes.concat(bytesOf("PRIV"), synchsafe(body.length), new byte[] {0, 0}, body);
        int at = tags.isEmpty() ? 0 : tags.get(tags.size() - 1).end;
        return Bytes.concat(Bytes.slice(content, 0, at), MP3_HEADER, synchsafe(frame.length), frame,
                Bytes.slice(content, at));
    }

    // ---- OOXML (DOCX/XLSX/PPTX) ---------------------------------------------------------

    static final byte[] ZIP_LFH = {0x50, 0x4B, 0x03, 0x04};
    static final byte[] ZIP_DD = {0x50, 0x4B, 0x07, 0x08};
    static final byte[] ZIP_CDH = {0x50, 0x4B, 0x01, 0x02};
    static final byte[] ZIP_EOCD = {0x50, 0x4B, 0x05, 0x06};
    static final byte[] ZIP_ZIP64_LOC = {0x50, 0x4B, 0x06, 0x07};
    /**
     * ZIP_BEGIN and ZIP_END frame the payload at the end of the archive comment; both end in LF.
     */
    static final byte[] ZIP_BEGIN = bytesOf("SDPP-BEGIN\n");
    static final byte[] ZIP_END = bytesOf("SDPP-END\n");

    /**
     * Each kind is recognised by its main part; exactly one of these names must be present, so an
     * archive holding two of them is refused.
     */
    private static final String[][] OOXML_PARTS = {
        {"docx", "word/document.xml"}, {"xlsx", "xl/workbook.xml"}, {"pptx", "ppt/presentation.xml"}
    };

    /**
     * Extra fields are records of a 2-byte header ID and a 2-byte data size followed by the data;
     * header ID 0x0001 anywhere marks the entry as ZIP64. Fewer than 4 remaining bytes end the
     * walk.
     */
    private static boolean zipExtraHasZip64(byte[] extra) {
        int pos = 0;
        while (pos + 4 <= extra.length) {
            int hid = Bytes.u16le(extra, pos);
            int size = Bytes.u16le(extra, pos + 2);
            if (hid == 0x0001) return true; // ZIP64 extended information extra field
            pos += 4 + size;
        }
        return false;
    }

    /**
     * Values from a central directory record, kept to check the matching local header and data
     * descriptor.
     */
    private record ZEntry(long lfhOff, int flags, int method, long crc, long comp, long uncomp,
                          byte[] nameBytes) {}

    /**
     * eocdPos is the EOCD record's offset; comment is every byte after its 22 fixed bytes, which
     * the EOCD search makes equal to the declared comment.
     */
    private record Ooxml(String kind, int eocdPos, byte[] comment) {}

    /**
     * Strict parse: find the EOCD, refuse ZIP64, multi-disk, empty or encrypted archives, read
     * every central directory entry with checked, unique names, require the local records to tile
     * the bytes from 0 to the central directory with nothing left over, and finally name the
     * document kind. Only then can the comment be rewritten without touching any other byte.
     */
    private static Ooxml ooxmlParse(byte[] data, String expected) {
        int n = data.length;
        if (n < 22 || !Bytes.startsWith(data, ZIP_LFH)) {
            throw unsupported("Not an OOXML ZIP archive");
        }
        // Find the EOCD whose comment length reaches exactly to EOF. Scan backwards, allowing a
        // ZIP file comment plus ZIP64 sentinel shapes, but reject arbitrary suffix bytes.
        int minEocd = Math.max(0, n - 22 - 0xFFFF);
        // A comment is at most 0xFFFF bytes, so no valid EOCD can start before minEocd; each pass
        // takes the last signature starting between minEocd and pos.
        int eocdPos = -1;
        int pos = n - 22;
        while (pos >= minEocd) {
            int idx = Bytes.rfind(data, ZIP_EOCD, minEocd, pos + 4);
            if (idx < 0) break;
            long cdSize = Bytes.u32le(data, idx + 12);
            long cdOff = Bytes.u32le(data, idx + 16);
            int comLen = Bytes.u16le(data, idx + 20);
            // A match counts only if its comment ends exactly at end of file and the central
            // directory ends where it starts (or its offset is the ZIP64 sentinel, rejected just
            // below). In a 1000-byte file with no comment the EOCD at 978 passes, since 978 + 22 +
            // 0 = 1000. Otherwise the search resumes before the match, skipping signature bytes
            // that sit inside a comment.
            if (idx + 22 + comLen == n && (cdOff + cdSize == idx || cdOff == 0xFFFFFFFFL)) {
                eocdPos = idx;
                break;
            }
            pos = idx - 1;
        }
        if (eocdPos < 0) throw unsupported("Malformed or trailing data around ZIP end-of-central-directory");
        int disk = Bytes.u16le(data, eocdPos + 4);
        int cdDisk = Bytes.u16le(data, eocdPos + 6);
        int nDisk = Bytes.u16le(data, eocdPos + 8);
        int nTot = Bytes.u16le(data, eocdPos + 10);
        long cdSize = Bytes.u32le(data, eocdPos + 12);
        long cdOff = Bytes.u32le(data, eocdPos + 16);
        // A ZIP64 locator would sit 20 bytes before the EOCD, and any field at its all-ones
        // maximum is taken as a ZIP64 sentinel.
        if ((eocdPos >= 20 && Bytes.sliceEquals(data, eocdPos - 20, eocdPos - 16, ZIP_ZIP64_LOC))
                || disk == 0xFFFF || cdDisk == 0xFFFF || nDisk == 0xFFFF || nTot == 0xFFFF
                || cdSize == 0xFFFFFFFFL || cdOff == 0xFFFFFFFFL) {
            throw unsupported("ZIP64 OOXML archives are not supported");
        }
        // Disk numbers must be 0, and the entries on this disk must equal the total.
        if (disk != 0 || cdDisk != 0 || nDisk != nTot || nTot == 0) {
            throw unsupported("Multi-disk or empty OOXML archives are not supported");
        }
        if (cdOff + cdSize != eocdPos) throw unsupported("Malformed OOXML central directory bounds");

        List<ZEntry> entries = new ArrayList<>();
        Set<String> names = new HashSet<>();
        long cpos = cdOff;
        for (int k = 0; k < nTot; k++) {
            // A central directory record has 46 fixed bytes before its name, extra field and
            // comment; field offsets follow the ZIP format.
            if (cpos + 46 > eocdPos || !Bytes.sliceEquals(data, cpos, cpos + 4, ZIP_CDH)) {
                throw unsupported("Malformed OOXML central directory header");
            }
            int c = (int) cpos;
            int flags = Bytes.u16le(data, c + 8);
            int method = Bytes.u16le(data, c + 10);
            long crc = Bytes.u32le(data, c + 16);
            long comp = Bytes.u32le(data, c + 20);
            long uncomp = Bytes.u32le(data, c + 24);
            int nlen = Bytes.u16le(data, c + 28);
            int elen = Bytes.u16le(data, c + 30);
            int clen = Bytes.u16le(data, c + 32);
            long lfhOff = Bytes.u32le(data, c + 42);
            long end = cpos + 46 + nlen + elen + clen;
            if (end > eocdPos) throw unsupported("Truncated OOXML central directory entry");
            // General-purpose flag bits 0 and 6 and method 99 each signal encryption.
            if ((flags & 1) != 0 || (flags & 0x40) != 0 || method == 99) {
                throw unsupported("Encrypted OOXML files are not supported");
            }
            byte[] extra = Bytes.slice(data, c + 46 + nlen, c + 46 + nlen + elen);
            if (comp == 0xFFFFFFFFL || uncomp == 0xFFFFFFFFL || lfhOff == 0xFFFFFFFFL
                    || zipExtraHasZip64(extra)) {
                throw unsupported("ZIP64 OOXML entries are not supported");
            }
            byte[] nameBytes = Bytes.slice(data, c + 46, c + 46 + nlen);
            // Names must be non-empty, free of NUL bytes, valid UTF-8 (a null decode is refused),
            // unique, not absolute and without a ".." segment, with backslashes counted as
            // separators.
            if (nameBytes.length == 0 || Bytes.contains(nameBytes, new byte[] {0})) {
                throw unsupported("Invalid OOXML entry name");
            }
            String name = Bytes.utf8(nameBytes);
            if (name == null) throw unsupported("Non-UTF-8 OOXML entry name");
            boolean dotdot = Arrays.asList(name.replace("\\", "/").split("/", -1)).contains("..");
            if (names.contains(name) || name.startsWith("/") || name.startsWith("\\") || dotdot) {
                throw unsupported("Unsafe or duplicate OOXML entry name");
            }
            String lower = pyLower(name);
            // Compared in lower case, so any capitalisation of the signature folder is refused.
            if (lower.equals("_xmlsignatures") || lower.startsWith("_xmlsignatures/")) {
                throw unsupported("OOXML files with existing digital signatures are not supported");
            }
            names.add(name);
            entries.add(new ZEntry(lfhOff, flags, method, crc, comp, uncomp, nameBytes));
            cpos = end;
        }
        if (cpos != eocdPos) throw unsupported("Unexpected gap between OOXML central directory and EOCD");

        // Every byte up to the CD must belong to an unmodified referenced local record.
        entries.sort((x, y) -> Long.compare(x.lfhOff, y.lfhOff));
        // Sorted by local offset, the records must chain from offset 0 with no gaps or overlaps.
        // An entry with a 20-byte name, no extra field and 100 compressed bytes at offset 0 ends
        // at 30 + 20 + 100 = 150, where the next record must begin.
        long lpos = 0;
        for (ZEntry e : entries) {
            if (e.lfhOff != lpos) throw unsupported("Unreferenced gap or overlap between OOXML entries");
            if (lpos + 30 > cdOff || !Bytes.sliceEquals(data, lpos, lpos + 4, ZIP_LFH)) {
                throw unsupported("Malformed OOXML local file header");
            }
            int l = (int) lpos;
            int lflags = Bytes.u16le(data, l + 6);
            int lmethod = Bytes.u16le(data, l + 8);
            long lcrc = Bytes.u32le(data, l + 14);
            long lcomp = Bytes.u32le(data, l + 18);
            long luncomp = Bytes.u32le(data, l + 22);
            int lnlen = Bytes.u16le(data, l + 26);
            int lelen = Bytes.u16le(data, l + 28);
            long hdrEnd = lpos + 30 + lnlen + lelen;
            if (hdrEnd > cdOff) throw unsupported("Truncated OOXML local file header");
            // The local header's method and name must match the central directory; its extra field
            // may differ and is checked only for ZIP64.
            if (lmethod != e.method || !Bytes.sliceEquals(data, l + 30, l + 30 + lnlen, e.nameBytes)) {
                throw unsupported("OOXML local header does not match central directory");
            }
            byte[] lextra = Bytes.slice(data, l + 30 + lnlen, hdrEnd);
            if (lcomp == 0xFFFFFFFFL || luncomp == 0xFFFFFFFFL || zipExtraHasZip64(lextra)) {
                throw unsupported("ZIP64 OOXML local header is not supported");
            }
            // The data length comes from the central directory's compressed size, because the
            // local sizes may be zero when a descriptor follows.
            lpos = hdrEnd + e.comp;
            if (lpos > cdOff) throw unsupported("OOXML entry data overflows central directory");
            // With bit 3 set in either header, CRC and sizes are checked in the descriptor after
            // the data, either 16 bytes with the ZIP_DD signature or 12 bytes without, the signed
            // form tried first. Without bit 3 the local header's own CRC and sizes must match.
            boolean dataDesc = (e.flags & 8) != 0 || (lflags & 8) != 0;
            if (!dataDesc) {
                if (lcrc != e.crc || lcomp != e.comp || luncomp != e.uncomp) {
                    throw unsupported("OOXML local header size/CRC mismatch");
                }
                continue;
            }
            // Permit either common descriptor signature form, but still validate its content.
            int q = (int) lpos;
            if (lpos + 16 <= cdOff && Bytes.sliceEquals(data, lpos, lpos + 4, ZIP_DD)
                    && Bytes.u32le(data, q + 4) == e.crc && Bytes.u32le(data, q + 8) == e.comp
                    && Bytes.u32le(data, q + 12) == e.uncomp) {
                lpos += 16;
            } else if (lpos + 12 <= cdOff && Bytes.u32le(data, q) == e.crc
                    && Bytes.u32le(data, q + 4) == e.comp && Bytes.u32le(data, q + 8) == e.uncomp) {
                lpos += 12;
            } else {
                throw unsupported("Malformed OOXML data descriptor");
            }
        }
        if (lpos != cdOff) throw unsupported("Unreferenced bytes between OOXML entries and central directory");
        if (!names.contains("[Content_Types].xml")) {
            throw unsupported("ZIP archive is not an OOXML document");
        }
        List<String> matched = new ArrayList<>();
        for (String[] p : OOXML_PARTS) if (names.contains(p[1])) matched.add(p[0]);
        if (matched.size() != 1) {
            throw unsupported("ZIP archive does not uniquely identify DOCX, XLSX or PPTX");
        }
        String kind = matched.get(0);
        // expected is null during detection, so any kind passes; split and insert pass their own
        // binding's kind.
        if (expected != null && !kind.equals(expected)) {
            throw unsupported("Expected " + expected.toUpperCase(Locale.ROOT) + " archive, found "
                    + kind.toUpperCase(Locale.ROOT));
        }
        return new Ooxml(kind, eocdPos, Bytes.slice(data, eocdPos + 22));
    }

    /**
     * Locale.ROOT keeps the result independent of the JVM's default locale, so a name lowers the
     * same way on every machine.
     */
    private static String pyLower(String s) {
        return s.toLowerCase(Locale.ROOT); // no locale sensitivities beyond Unicode's
    }

    /**
     * Tries the strict parse. If that fails but the bytes contain ZIP_BEGIN and the name
     * [Content_Types].xml, the kind is guessed from which main part name occurs in the raw bytes,
     * so a damaged signed document still reaches its binding and extract reports a block error;
     * otherwise null.
     */
    private static String ooxmlDetectKind(byte[] data) {
        if (data.length < 22 || !Bytes.startsWith(data, ZIP_LFH)) return null;
        try {
            return ooxmlParse(data, null).kind();
        } catch (SdppContainerException e) {
            if (Bytes.contains(data, ZIP_BEGIN) && Bytes.contains(data, bytesOf("[Content_Types].xml"))) {
                List<String> matched = new ArrayList<>();
                for (String[] p : OOXML_PARTS) {
                    if (Bytes.contains(data, bytesOf(p[1]))) matched.add(p[0]);
                }
                if (matched.size() == 1) return matched.get(0);
            }
            return null;
        }
    }

    /**
     * The payload sits at the end of the ZIP comment as ZIP_BEGIN, payload, ZIP_END. Splitting
     * keeps the comment text before the block and rewrites the 2-byte comment length at eocdPos +
     * 20: a 5-byte comment holding a 40-byte payload is 5 + 11 + 40 + 9 = 65 bytes and shrinks
     * back to 5.
     */
    private static Splitter ooxmlSplit(String kind) {
        String up = kind.toUpperCase(Locale.ROOT);
        return data -> {
            Ooxml o = ooxmlParse(data, kind);
            byte[] comment = o.comment();
            // A comment not ending in ZIP_END holds no block, unless ZIP_BEGIN appears in it,
            // which means a block followed by other text.
            if (!Bytes.endsWith(comment, ZIP_END)) {
                if (Bytes.contains(comment, ZIP_BEGIN)) {
                    throw embedError("SDPP block is not at the end of the " + up + " ZIP comment");
                }
                return new Split(data, null);
            }
            // The last ZIP_BEGIN opens the block; any marker left in the text before it means a
            // second block.
            int begin = Bytes.rfind(comment, ZIP_BEGIN);
            if (begin < 0) throw embedError("Malformed SDPP block framing in " + up + " ZIP comment");
            byte[] orig = Bytes.slice(comment, 0, begin);
            if (Bytes.contains(orig, ZIP_BEGIN) || Bytes.contains(orig, ZIP_END)) {
                throw embedError("Multiple SDPP blocks in " + up + " ZIP comment");
            }
            byte[] payload = Bytes.slice(comment, begin + ZIP_BEGIN.length, comment.length - ZIP_END.length);
            // Bytes up to eocdPos + 20 stay untouched; only the comment length and comment change,
            // so central directory offsets remain valid.
            byte[] content = Bytes.concat(Bytes.slice(data, 0, o.eocdPos + 20),
                    Bytes.le(orig.length, 2), orig);
            return new Split(content, payload);
        };
    }

    /**
     * Appends the framed payload to any existing comment. The payload must end with LF and contain
     * neither marker, or a split could find a different boundary; the 16-bit comment length caps
     * the whole comment at 65535 bytes.
     */
    private static Inserter ooxmlInsert(String kind) {
        String up = kind.toUpperCase(Locale.ROOT);
        return (content, payload) -> {
            Ooxml o = ooxmlParse(content, kind);
            byte[] comment = o.comment();
            if (Bytes.contains(comment, ZIP_BEGIN) || Bytes.contains(comment, ZIP_END)) {
                throw unsupported(up + " already contains an SDPP block");
            }
            if (!Bytes.endsWith(payload, new byte[] {0x0A})
                    || Bytes.contains(payload, ZIP_BEGIN) || Bytes.contains(payload, ZIP_END)) {
                throw unsupported("Invalid SDPP payload for OOXML ZIP comment");
            }
            byte[] newComment = Bytes.concat(comment, ZIP_BEGIN, payload, ZIP_END);
            if (newComment.length > 0xFFFF) {
                throw unsupported(up + " ZIP comment exceeds 65535 bytes");
            }
            return Bytes.concat(Bytes.slice(content, 0, o.eocdPos + 20),
                    Bytes.le(newComment.length, 2), newComment);
        };
    }

    // ---- PDF ----------------------------------------------------------------------------

    static final byte[] PDF_BEGIN = bytesOf("%SDPP-BEGIN\n");
    static final byte[] PDF_END = bytesOf("%SDPP-END\n");
    static final byte[] PDF_LINE = bytesOf("% ");
    /**
     * Matches only at the very end: a CR or LF, startxref, an end of line, 1 to 20 digits, an end
     * of line, %%EOF and at most one final end of line. Group 1 marks the keyword and group 2 the
     * offset.
     */
    private static final Pattern PDF_TAIL = Pattern.compile(
            "[\\r\\n](startxref)(?:\\r\\n|\\r|\\n)(\\d{1,20})(?:\\r\\n|\\r|\\n)%%EOF(?:\\r\\n|\\r|\\n)?\\z");

    /**
     * at is the byte offset of the startxref keyword; offset is the number written after it.
     */
    private record Anchor(int at, BigInteger offset) {}

    /** Returns the offset of {@code startxref} and the referenced offset from the strict PDF tail. */
    private static Anchor pdfAnchor(byte[] data) {
        // The header must be %PDF- followed by major version 1 or 2, a dot and a digit.
        if (data.length < 8 || !Bytes.startsWith(data, bytesOf("%PDF-"))
                || (data[5] != '1' && data[5] != '2') || data[6] != '.'
                || data[7] < '0' || data[7] > '9') {
            throw unsupported("Not a PDF file");
        }
        // Only the last 1024 bytes are searched; Latin-1 maps each byte to one char, so window +
        // m.start(1) is a byte offset into the file.
        int window = Math.max(0, data.length - 1024);
        String tail = Bytes.latin1(Bytes.slice(data, window));
        Matcher m = PDF_TAIL.matcher(tail);
        if (!m.find()) {
            throw unsupported("PDF must end with startxref, an offset and %%EOF on separate lines");
        }
        // BigInteger parses any of the up to 20 digits without overflow.
        return new Anchor(window + m.start(1), new BigInteger(m.group(2)));
    }

    /**
     * True when the marker opens the data or directly follows a CR or LF, so it stands at a line
     * start.
     */
    private static boolean lineMarker(byte[] data, byte[] marker) {
        if (Bytes.startsWith(data, marker)) return true;
        return Bytes.contains(data, Bytes.concat(new byte[] {'\n'}, marker))
                || Bytes.contains(data, Bytes.concat(new byte[] {'\r'}, marker));
    }

    /**
     * Checks content before insertion and returns the insertion point, the offset of the final
     * startxref. /Encrypt and /ByteRange are found by a plain byte search anywhere in the file;
     * the profile check receives the anchor and the offset it names.
     */
    private static int pdfProfile(byte[] content) {
        Anchor a = pdfAnchor(content);
        if (Bytes.contains(content, bytesOf("/Encrypt"))) {
            throw unsupported("Encrypted PDFs are not supported");
        }
        if (Bytes.contains(content, bytesOf("/ByteRange"))) {
            throw unsupported("PDFs with existing digital signatures are not supported");
        }
        if (lineMarker(content, PDF_BEGIN)) {
            throw unsupported("PDF already contains an SDPP block");
        }
        try {
            PdfProfile.checkProfile(content, a.at, a.offset);
        } catch (PdfProfile.ProfileException e) {
            throw unsupported(e.getMessage());
        }
        return a.at;
    }

    /**
     * Reverses prefixedBlock: the body must be non-empty and end with LF (its split leaves an
     * empty last piece), and every line must start with the prefix, which is stripped before LF is
     * re-added. "% a\n% b\n" with prefix "% " becomes "a\nb\n". Only the payload of the returned
     * Split carries data.
     */
    private static Split prefixedLines(byte[] body, byte[] prefix, String error) {
        List<byte[]> lines = new ArrayList<>(Bytes.split(body, (byte) '\n'));
        boolean ok = body.length != 0 && lines.remove(lines.size() - 1).length == 0;
        if (ok) {
            for (byte[] l : lines) if (!Bytes.startsWith(l, prefix)) ok = false;
        }
        if (!ok) throw embedError(error);
        List<byte[]> out = new ArrayList<>();
        for (byte[] l : lines) {
            out.add(Bytes.slice(l, prefix.length));
            out.add(new byte[] {'\n'});
        }
        return new Split(null, Bytes.join(out));
    }

    /**
     * Drops the payload's final LF, splits on LF and writes each line as prefix, line, LF between
     * the two markers, so "a\nb\n" becomes begin, "% a\n% b\n", end. Callers check that the
     * payload ends with LF first.
     */
    private static byte[] prefixedBlock(byte[] begin, byte[] prefix, byte[] end, byte[] payload) {
        List<byte[]> parts = new ArrayList<>();
        parts.add(begin);
        for (byte[] line : Bytes.split(Bytes.slice(payload, 0, payload.length - 1), (byte) '\n')) {
            parts.add(prefix);
            parts.add(line);
            parts.add(new byte[] {'\n'});
        }
        parts.add(end);
        return Bytes.join(parts);
    }

    /**
     * The block must end directly before the final startxref and open at a line start. When the
     * bytes before the anchor do not end with PDF_END, a line-start PDF_BEGIN anywhere means a
     * block is out of place rather than absent.
     */
    private static Split pdfSplit(byte[] data) {
        int anchor = pdfAnchor(data).at;
        if (!Bytes.endsWith(Bytes.slice(data, 0, anchor), PDF_END)) {
            if (lineMarker(data, PDF_BEGIN)) {
                throw embedError("SDPP block is not directly before the final startxref"
                        + " (was the PDF changed after signing?)");
            }
            return new Split(data, null);
        }
        // The last PDF_BEGIN before the anchor opens the block; it must begin the data or follow a
        // CR or LF.
        int begin = Bytes.rfind(data, PDF_BEGIN, 0, anchor);
        if (begin < 0 || !(begin <= 0 || data[begin - 1] == '\n' || data[begin - 1] == '\r')) {
            throw embedError("Malformed SDPP block framing in PDF");
        }
        byte[] body = Bytes.slice(data, begin + PDF_BEGIN.length, anchor - PDF_END.length);
        byte[] payload = prefixedLines(body, PDF_LINE, "Malformed SDPP block framing in PDF").payload();
        byte[] stripped = Bytes.concat(Bytes.slice(data, 0, begin), Bytes.slice(data, anchor));
        // A line-start PDF_BEGIN still present after the block is cut out means a second block.
        if (lineMarker(stripped, PDF_BEGIN)) throw embedError("Duplicate SDPP block in PDF");
        return new Split(stripped, payload);
    }

    /**
     * Inserts the block directly before startxref, the spot pdfSplit reads it from.
     */
    private static byte[] pdfInsert(byte[] content, byte[] payload) {
        int at = pdfProfile(content);
        if (!Bytes.endsWith(payload, new byte[] {'\n'})) {
            throw unsupported("Payload must end with LF");
        }
        byte[] block = prefixedBlock(PDF_BEGIN, PDF_LINE, PDF_END, payload);
        return Bytes.concat(Bytes.slice(content, 0, at), block, Bytes.slice(content, at));
    }

    // ---- Text formats: HTML / JS / CSS / JSON -------------------------------------------

    static final byte[] HTML_BEGIN = bytesOf("<!-- SDPP-BEGIN\n");
    static final byte[] HTML_HINT = bytesOf("<!-- SDPP-BEGIN");
    static final byte[] HTML_END = bytesOf("SDPP-END -->\n");

    /**
     * JS_BEGIN starts with LF, so the block always opens on its own line and the content before it
     * keeps no extra LF.
     */
    static final byte[] JS_BEGIN = bytesOf("\n// SDPP-BEGIN\n");
    static final byte[] JS_HINT = bytesOf("// SDPP-BEGIN");
    static final byte[] JS_LINE = bytesOf("// ");
    static final byte[] JS_END = bytesOf("// SDPP-END\n");

    static final byte[] CSS_BEGIN = bytesOf("/* SDPP-BEGIN\n");
    static final byte[] CSS_HINT = bytesOf("/* SDPP-BEGIN");
    static final byte[] CSS_END = bytesOf("SDPP-END */\n");

    /**
     * JSON_KEY is the member name; JSON_HINT is that name in quotes, as it appears in the file.
     */
    static final String JSON_KEY = "$sdpp";
    static final byte[] JSON_HINT = bytesOf("\"$sdpp\"");

    /**
     * Used for HTML and CSS, whose block is one comment at the very end: the data must end with
     * the end marker, the last begin marker opens the block, nothing before it may contain the
     * hint, and the payload is the raw bytes between the markers.
     */
    private static Split trailingSplit(byte[] data, byte[] begin, byte[] hint, byte[] end, String label) {
        if (!Bytes.endsWith(data, end)) {
            if (Bytes.contains(data, hint)) {
                throw embedError("SDPP block is not at the end of the " + label + " file");
            }
            return new Split(data, null);
        }
        int at = Bytes.rfind(data, begin);
        if (at < 0) throw embedError("Malformed SDPP block framing in " + label);
        byte[] content = Bytes.slice(data, 0, at);
        if (Bytes.contains(content, hint)) throw embedError("Multiple SDPP blocks in " + label);
        return new Split(content, Bytes.slice(data, at + begin.length, data.length - end.length));
    }

    private static Split htmlSplit(byte[] data) {
        return trailingSplit(data, HTML_BEGIN, HTML_HINT, HTML_END, "HTML");
    }

    /**
     * Refuses a payload without a final LF or containing a sequence that opens or closes an HTML
     * comment, which would end the block's comment early or confuse the split.
     */
    private static byte[] htmlInsert(byte[] content, byte[] payload) {
        if (Bytes.contains(content, HTML_HINT)) throw unsupported("HTML already contains an SDPP block");
        try {
            TextFormats.checkHtml(content);
        } catch (TextFormats.TextFormatException e) {
            throw unsupported(e.getMessage());
        }
        if (Bytes.endsWith(payload, new byte[] {'\n'})
                && !Bytes.contains(payload, bytesOf("-->"))
                && !Bytes.contains(payload, bytesOf("--!>"))
                && !Bytes.contains(payload, bytesOf("<!--"))) {
            return Bytes.concat(content, HTML_BEGIN, payload, HTML_END);
        }
        throw unsupported("Invalid SDPP payload for HTML comment");
    }

    /**
     * A JS marker counts only at a line start, so "// SDPP-BEGIN" in the middle of a line of code
     * does not.
     */
    private static boolean jsBlock(byte[] data) {
        return lineMarker(data, JS_HINT);
    }

    /**
     * Like trailingSplit, but with line comments: JS_BEGIN is found with its leading LF, so the
     * content ends just before that LF, and prefixedLines strips the "// " from every body line.
     */
    private static Split jsSplit(byte[] data) {
        if (!Bytes.endsWith(data, JS_END)) {
            if (jsBlock(data)) throw embedError("SDPP block is not at the end of the JavaScript file");
            return new Split(data, null);
        }
        int begin = Bytes.rfind(data, JS_BEGIN);
        if (begin < 0) throw embedError("Malformed SDPP block framing in JavaScript");
        byte[] content = Bytes.slice(data, 0, begin);
        if (jsBlock(content)) throw embedError("Multiple SDPP blocks in JavaScript");
        byte[] body = Bytes.slice(data, begin + JS_BEGIN.length, data.length - JS_END.length);
        return new Split(content,
                prefixedLines(body, JS_LINE, "Malformed SDPP block framing in JavaScript").payload());
    }

    /**
     * Any payload ending in LF fits, since each of its lines becomes a separate line comment.
     */
    private static byte[] jsInsert(byte[] content, byte[] payload) {
        if (jsBlock(content)) throw unsupported("JavaScript already contains an SDPP block");
        try {
            TextFormats.checkJs(content);
        } catch (TextFormats.TextFormatException e) {
            throw unsupported(e.getMessage());
        }
        if (!Bytes.endsWith(payload, new byte[] {'\n'})) {
            throw unsupported("Payload must end with LF");
        }
        return Bytes.concat(content, prefixedBlock(JS_BEGIN, JS_LINE, JS_END, payload));
    }

    private static Split cssSplit(byte[] data) {
        return trailingSplit(data, CSS_BEGIN, CSS_HINT, CSS_END, "CSS");
    }

    private static byte[] cssInsert(byte[] content, byte[] payload) {
        if (Bytes.contains(content, CSS_HINT)) throw unsupported("CSS already contains an SDPP block");
        try {
            TextFormats.checkCss(content);
        } catch (TextFormats.TextFormatException e) {
            throw unsupported(e.getMessage());
        }
        if (Bytes.endsWith(payload, new byte[] {'\n'})
                && !Bytes.contains(payload, bytesOf("*/"))
                && !Bytes.contains(payload, bytesOf("/*"))) {
            return Bytes.concat(content, CSS_BEGIN, payload, CSS_END);
        }
        throw unsupported("Invalid SDPP payload for CSS comment");
    }

    /**
     * Printable ASCII except double quote and backslash, so a record can sit between quotes
     * unescaped and parse back byte for byte.
     */
    private static boolean jsonRecordByte(int x) {
        return x >= 0x20 && x <= 0x7E && x != 0x22 && x != 0x5C;
    }

    /**
     * The block is a final top-level "$sdpp" member whose value is a non-empty array of strings;
     * each string becomes one payload line ending in LF. For {"a":1,"$sdpp":["x"]} the content is
     * {"a":1} and the payload "x\n".
     */
    private static Split jsonSplit(byte[] data) {
        TextFormats.JsonLayout layout;
        try {
            layout = TextFormats.parseJsonObject(data);
        } catch (TextFormats.DuplicateKeyException e) {
            // A duplicate "$sdpp" key is a block error; any other duplicate key makes the JSON
            // itself unsupported.
            if (e.key.equals(JSON_KEY)) throw embedError("Multiple \"$sdpp\" keys in JSON");
            throw unsupported(e.getMessage());
        } catch (TextFormats.TextFormatException e) {
            throw unsupported(e.getMessage());
        }
        TextFormats.JsonMember member = null;
        int idx = -1;
        for (int i = 0; i < layout.members().size(); i++) {
            if (layout.members().get(i).key().equals(JSON_KEY)) {
                member = layout.members().get(i);
                idx = i;
                break;
            }
        }
        if (member == null) return new Split(data, null);
        if (idx != layout.members().size() - 1) {
            throw embedError("\"$sdpp\" member must be the final top-level property");
        }
        List<String> items;
        try {
            items = TextFormats.parseJsonStringArray(data, member.valStart(), member.valEnd());
        } catch (TextFormats.TextFormatException e) {
            throw embedError(e.getMessage());
        }
        if (items.isEmpty()) throw embedError("\"$sdpp\" array must not be empty");
        List<byte[]> parts = new ArrayList<>();
        for (String item : items) {
            // Records must be ASCII and pass jsonRecordByte, the same byte rule jsonInsert
            // applies.
            if (!item.chars().allMatch(ch -> ch < 128)) {
                throw embedError("\"$sdpp\" records must be ASCII");
            }
            byte[] raw = item.getBytes(StandardCharsets.US_ASCII);
            for (byte x : raw) {
                if (!jsonRecordByte(x & 0xff)) {
                    throw embedError("Malformed character in JSON \"$sdpp\" record");
                }
            }
            parts.add(raw);
            parts.add(new byte[] {'\n'});
        }
        // Cuts from the end of the previous member's value, removing the comma, key and value
        // together, or from the key itself when "$sdpp" is the only member; everything after the
        // array, such as the closing brace, is kept.
        int sliceStart = layout.members().size() > 1
                ? layout.members().get(layout.members().size() - 2).valEnd()
                : member.keyStart();
        byte[] content = Bytes.concat(Bytes.slice(data, 0, sliceStart),
                Bytes.slice(data, member.valEnd()));
        return new Split(content, Bytes.join(parts));
    }

    /**
     * Writes a compact array right after the last member's value with a leading comma, or before
     * the closing brace of an empty object. {"a":1} with payload "x\n" becomes
     * {"a":1,"$sdpp":["x"]}, so whitespace around the member in a file fails extract's canonical
     * check.
     */
    private static byte[] jsonInsert(byte[] content, byte[] payload) {
        TextFormats.JsonLayout layout;
        try {
            layout = TextFormats.parseJsonObject(content);
        } catch (TextFormats.TextFormatException e) {
            throw unsupported(e.getMessage());
        }
        if (layout.members().stream().anyMatch(m -> m.key().equals(JSON_KEY))) {
            throw unsupported("JSON already contains a \"$sdpp\" property");
        }
        if (!Bytes.endsWith(payload, new byte[] {'\n'})) {
            throw unsupported("Payload must end with LF");
        }
        // Every line must be non-empty and use only record bytes, so a payload with an empty line,
        // such as "a\n\nb\n", is refused.
        List<byte[]> lines = Bytes.split(Bytes.slice(payload, 0, payload.length - 1), (byte) '\n');
        for (byte[] line : lines) {
            boolean ok = line.length > 0;
            for (byte x : line) ok &= jsonRecordByte(x & 0xff);
            if (!ok) throw unsupported("Invalid SDPP payload for JSON");
        }
        List<byte[]> arr = new ArrayList<>();
        arr.add(bytesOf("["));
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) arr.add(bytesOf(","));
            arr.add(bytesOf("\""));
            arr.add(lines.get(i));
            arr.add(bytesOf("\""));
        }
        arr.add(bytesOf("]"));
        byte[] array = Bytes.join(arr);
        int at;
        byte[] block;
        if (!layout.members().isEmpty()) {
            at = layout.members().get(layout.members().size() - 1).valEnd();
            block = Bytes.concat(bytesOf(",\"$sdpp\":"), array);
        } else {
            at = layout.closeBrace();
            block = Bytes.concat(bytesOf("\"$sdpp\":"), array);
        }
        return Bytes.concat(Bytes.slice(content, 0, at), block, Bytes.slice(content, at));
    }

    // ---- Sniffing and detection ---------------------------------------------------------

    private static boolean htmlSniff(byte[] data) {
        // A file already holding the HTML marker counts as HTML. Otherwise the bytes must be
        // NUL-free valid UTF-8 whose text, trimmed of spaces, tabs, CR, LF and form feeds and
        // lowered, starts with "<!doctype html" or "<html" and ends with "</html>".
        if (Bytes.contains(data, HTML_HINT)) return true;
        if (data.length == 0 || Bytes.contains(data, new byte[] {0})) return false;
        String text = Bytes.utf8(data);
        if (text == null) return false;
        int start = 0;
        int end = text.length();
        while (start < end && " \t\r\n\f".indexOf(text.charAt(start)) >= 0) start++;
        while (end > start && " \t\r\n\f".indexOf(text.charAt(end - 1)) >= 0) end--;
        String low = pyLower(text.substring(start, end));
        return (low.startsWith("<!doctype html") || low.startsWith("<html")) && low.endsWith("</html>");
    }

    /**
     * The first non-whitespace byte must be "{". With the "$sdpp" key present that suffices;
     * otherwise the file must also end with "}" and parse as a JSON object.
     */
    private static boolean jsonSniff(byte[] data) {
        byte[] stripped = Bytes.lstrip(data, " \t\r\n");
        if (!Bytes.startsWith(stripped, bytesOf("{"))) return false;
        if (Bytes.contains(data, JSON_HINT)) return true;
        if (!Bytes.endsWith(Bytes.rstrip(stripped, " \t\r\n"), bytesOf("}"))) return false;
        try {
            TextFormats.parseJsonObject(data);
            return true;
        } catch (TextFormats.TextFormatException e) {
            return false;
        }
    }

    /** Ordered by detection priority. */
    static final List<Binding> BINARY = List.of(
            new Binding("png", d -> Bytes.startsWith(d, PNG_SIGNATURE), Embed::pngSplit, Embed::pngInsert, PNG_CHUNK),
            new Binding("jpeg", d -> Bytes.startsWith(d, new byte[] {(byte) 0xFF, (byte) 0xD8}),
                    Embed::jpegSplit, Embed::jpegInsert, JPEG_ID),
            new Binding("webp",
                    d -> d.length >= 12 && Bytes.sliceEquals(d, 0, 4, bytesOf("RIFF"))
                            && Bytes.sliceEquals(d, 8, 12, bytesOf("WEBP")),
                    Embed::webpSplit, Embed::webpInsert, WEBP_CHUNK),
            new Binding("gif", Embed::gifMagic, Embed::gifSplit, Embed::gifInsert, GIF_APP_ID),
            new Binding("pdf", d -> Bytes.startsWith(d, bytesOf("%PDF-")),
                    Embed::pdfSplit, Embed::pdfInsert, PDF_BEGIN),
            new Binding("mov", Embed::movDetect, Embed::movSplit, Embed::movInsert, MOV_UUID),
            new Binding("mp4", Embed::mp4Detect, Embed::mp4Split, Embed::mp4Insert, MP4_UUID),
            new Binding("webm", Embed::webmDetect, Embed::webmSplit, Embed::webmInsert, WEBM_PREFIX),
            new Binding("mp3", Embed::mp3Detect, Embed::mp3Split, Embed::mp3Insert, MP3_OWNER),
            new Binding("docx", d -> "docx".equals(ooxmlDetectKind(d)),
                    ooxmlSplit("docx"), ooxmlInsert("docx"), ZIP_BEGIN),
            new Binding("xlsx", d -> "xlsx".equals(ooxmlDetectKind(d)),
                    ooxmlSplit("xlsx"), ooxmlInsert("xlsx"), ZIP_BEGIN),
            new Binding("pptx", d -> "pptx".equals(ooxmlDetectKind(d)),
                    ooxmlSplit("pptx"), ooxmlInsert("pptx"), ZIP_BEGIN));

    static final Binding HTML = new Binding("html", Embed::htmlSniff, Embed::htmlSplit, Embed::htmlInsert,
            HTML_HINT);
    static final Binding JS = new Binding("js", Embed::jsBlock, Embed::jsSplit, Embed::jsInsert, JS_HINT);
    static final Binding CSS = new Binding("css", d -> Bytes.contains(d, CSS_HINT), Embed::cssSplit,
            Embed::cssInsert, CSS_HINT);
    static final Binding JSON = new Binding("json", Embed::jsonSniff, Embed::jsonSplit, Embed::jsonInsert,
            JSON_HINT);

    /**
     * Binary bindings in detection order followed by HTML, JS, CSS and JSON, as an unmodifiable
     * list.
     */
    static final List<Binding> BINDINGS;
    static {
        List<Binding> all = new ArrayList<>(BINARY);
        all.addAll(List.of(HTML, JS, CSS, JSON));
        BINDINGS = List.copyOf(all);
    }

    /**
     * Keys are lower case; detect lowers the suffix before lookup, so ".JSON" also maps to JSON.
     */
    private static final Map<String, Binding> TEXT_BY_EXT = Map.of(
            ".html", HTML, ".htm", HTML,
            ".js", JS, ".mjs", JS, ".cjs", JS,
            ".css", CSS, ".json", JSON);

    /** The extension of the file name, including the dot, or an empty string. */
    static String suffix(String filename) {
        // Drops any directory part at the last / or \, then takes the text from the last dot; a
        // dot in first position (".htaccess") or last position ("name.") yields "".
        // "docs/a.tar.JSON" gives ".JSON".
        String name = filename;
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        if (slash >= 0) name = name.substring(slash + 1);
        int i = name.lastIndexOf('.');
        return (i > 0 && i < name.length() - 1) ? name.substring(i) : "";
    }

    /** Picks the binding for a file from its content and, failing that, its name. */
    static Binding detect(byte[] data, String filename) {
        // Data opening with a ZIP local header is routed only to OOXML; if no OOXML kind is found,
        // the answer is null, never another binding.
        if (data.length >= 22 && Bytes.startsWith(data, ZIP_LFH)) {
            String kind = ooxmlDetectKind(data);
            if (kind == null) return null;
            for (Binding b : BINARY) if (b.name().equals(kind)) return b;
            return null;
        }
        // The other binary formats are tried in BINARY order, skipping the three OOXML entries
        // handled above.
        for (Binding b : BINARY) {
            if (b.name().equals("docx") || b.name().equals("xlsx") || b.name().equals("pptx")) continue;
            if (b.detect().test(data)) return b;
        }
        // A text file ending in a complete block is recognised from its content before the file
        // name is consulted.
        if (Bytes.endsWith(data, HTML_END) && Bytes.contains(data, HTML_BEGIN)) return HTML;
        if (Bytes.endsWith(data, JS_END) && Bytes.contains(data, JS_BEGIN)) return JS;
        if (Bytes.endsWith(data, CSS_END) && Bytes.contains(data, CSS_BEGIN)) return CSS;
        byte[] stripped = Bytes.lstrip(data, " \t\r\n");
        if (Bytes.contains(data, JSON_HINT) && Bytes.startsWith(stripped, bytesOf("{"))
                && Bytes.endsWith(Bytes.rstrip(stripped, " \t\r\n"), bytesOf("}"))) {
            return JSON;
        }
        if (filename != null && !filename.isEmpty()) {
            Binding byExt = TEXT_BY_EXT.get(pyLower(suffix(filename)));
            if (byExt != null) return byExt;
        }
        // Then any marker left in the text, which lets the split report a misplaced or damaged
        // block.
        if (Bytes.contains(data, HTML_HINT)) return HTML;
        if (jsBlock(data)) return JS;
        if (Bytes.contains(data, CSS_HINT)) return CSS;
        if (Bytes.contains(data, JSON_HINT) && Bytes.startsWith(stripped, bytesOf("{"))) return JSON;
        // Shape-based sniffing is used only when there is no file name; a named file that matched
        // nothing above gets null.
        if (filename == null || filename.isEmpty()) {
            if (htmlSniff(data)) return HTML;
            if (jsonSniff(data)) return JSON;
        }
        return null;
    }

    /**
     * Splits off an embedded block if the file holds one, enforcing byte-exact canonicity (the
     * split must re-insert to the input) and the size cap. Returns {@code null} when no binding
     * fits the file; the payload is {@code null} when the file holds no block.
     */
    static Found extract(byte[] data, String filename) {
        Binding binding = detect(data, filename);
        if (binding == null) return null;
        Split split;
        try { split = binding.split().split(data); }
        catch (SdppContainerException e) {
            // A parse failure with the binding's hint present becomes a block error; without the
            // hint the file is treated as carrying no block and returned whole.
            if (Bytes.contains(data, binding.hint())) {
                throw embedError("Malformed " + binding.name().toUpperCase(Locale.ROOT)
                        + " structure around an SDPP block: " + e.getMessage());
            }
            return new Found(binding.name(), data, null);
        }
        if (split.payload() == null) return new Found(binding.name(), data, null);
        // A present but empty payload is refused; null and empty mean different things here.
        if (split.payload().length == 0) throw embedError("Empty embedded SDPP payload");
        // The size difference is every byte the block adds: markers, headers and the payload.
        if (data.length - split.content().length > Core.MAX_SIDECAR) {
            throw embedError("SDPP data exceeds 1048576 octets");
        }
        byte[] canonical;
        // Re-inserting the split result must reproduce the input. Content the inserter refuses
        // becomes SdppProfileException, and any mismatch means the block sits in a non-canonical
        // place or form, such as whitespace around the JSON member or an MP4 SDPP box that is not
        // the last box.
        try {
            canonical = binding.insert().insert(split.content(), split.payload());
        } catch (SdppContainerException e) {
            throw new SdppProfileException("Signed " + binding.name().toUpperCase(Locale.ROOT)
                    + " content is outside the supported profile: " + e.getMessage());
        }
        if (!Arrays.equals(canonical, data)) {
            throw embedError("SDPP block is not in its canonical position");
        }
        return new Found(binding.name(), split.content(), split.payload());
    }

    /** Appends a signature to the embedded block and returns the rewritten file. */
    static byte[] signEmbedded(byte[] data, SigningKey key, String domain, String selector, long timestamp,
                               String source, String filename, boolean deterministic) {
        // Signing starts from extract, so a malformed or non-canonical block fails before anything
        // is signed.
        Found found = extract(data, filename);
        if (found == null) {
            throw unsupported("Embedding supports " + SUPPORTED_TEXT + " files");
        }
        // The signed digest comes from Core.sha512 over the block-free content, so the signed
        // bytes do not change when later lines are added to the payload.
        byte[] line = Core.signLine(Core.sha512(found.content()), key, domain, selector, timestamp, source,
                found.binding(), deterministic);
        // The new line and an LF follow any existing payload, so earlier signature lines are kept
        // in order.
        byte[] payload = Bytes.concat(found.payload() == null ? new byte[0] : found.payload(), line,
                new byte[] {'\n'});
        return rewrite(data, filename, found, payload);
    }

    /**
     * Validates {@code payload}, requires the same file type, inserts it and re-verifies the whole
     * round trip.
     */
    static byte[] rewrite(byte[] data, String filename, Found found, byte[] payload) {
        // Only the validation side effect of splitSidecar is used; its result is discarded.
        Core.splitSidecar(payload); // validates the payload
        // Detection must still choose the binding extract found, so the block is written in the
        // same format it was read from.
        Binding binding = detect(data, filename);
        if (binding == null || !binding.name().equals(found.binding())) {
            throw unsupported("Cannot rewrite the SDPP block of this file");
        }
        // found.content is block-free, so the inserter receives content with no existing block.
        byte[] signed = binding.insert().insert(found.content(), payload);
        // Checked here, so an oversized result fails with a container error before extract would
        // raise a block error on it.
        if (signed.length - found.content().length > Core.MAX_SIDECAR) {
            throw unsupported("The SDPP data would exceed 1048576 octets");
        }
        // Re-extracting the new file must give back the same content and exactly the payload
        // written.
        Found check = extract(signed, filename);
        if (check == null || !Arrays.equals(check.content(), found.content())
                || !Arrays.equals(check.payload(), payload)) {
            throw embedError("Embedded signature did not round-trip");
        }
        return signed;
    }
}
