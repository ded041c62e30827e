package net.eldeto;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Checks that a PDF prefix follows a strict profile. Walks the cross-reference chain from the start
 * offset, rejects hybrid-reference, encrypted, linearized and already signed files as well as a
 * malformed reference graph, and requires every byte before the anchor to belong to a referenced
 * structure, whitespace, a comment or a startxref line.
 */
final class PdfProfile {

	private PdfProfile() { }

	static final class ProfileException extends Exception {
		private static final long serialVersionUID = 1L;
		ProfileException(final String msg) { super(msg); }
	}

	// The PDF whitespace set: NUL, HT, LF, FF, CR, SPACE.
	private static final String WS = "\u0000\t\n\f\r ";
	private static boolean ws(final int b) { return b < 128 && WS.indexOf(b) >= 0; }

	// Delimiters from the PDF name / object syntax.
	private static final String DELIM = "()<>[]{}/%";

	// Limits on revisions, cross-reference entries, nesting depth and inflated stream size.
	private static final int MAX_REVISIONS = 64;
	private static final int MAX_ENTRIES = 1_000_000;
	private static final int MAX_DEPTH = 64;
	private static final int MAX_INFLATE = 64 * 1024 * 1024;

	// Value types produced by the object-syntax parser.
	record Name(String bytes) { }
	record Ref(BigInteger num, BigInteger gen) { }
	enum Null { INSTANCE }
	enum Str { INSTANCE }

	private static boolean isNone(final Object o) { return o == null || o == Null.INSTANCE; }
	private static boolean isInt(final Object o) { return o instanceof BigInteger || o instanceof Boolean; }
	private static boolean numEq(final Object o, final long n) {
		if (isInt(o)) {
			return big(o).equals(BigInteger.valueOf(n));
		}
		if (o instanceof Double d) {
			return d.doubleValue() == n;
		}
		return false;
	}
	private static BigInteger big(final Object o) {
		if (o instanceof Boolean b) {
			return b ? BigInteger.ONE : BigInteger.ZERO;
		}
		return (BigInteger) o;
	}
	private static boolean nameIs(final Object o, final String n) { return o instanceof Name nn && nn.bytes().equals(n); }
	@SuppressWarnings("unchecked")
	private static Map<String, Object> dict(final Object o) { return o instanceof Map ? (Map<String, Object>) o : null; }
	private static Object getOr(final Map<String, Object> m, final String k, final Object d) { return m.containsKey(k) ? m.get(k) : d; }

	// Strict object-syntax parser over the bytes before end.
	private static final class Parser {
		final byte[] d;
		final String s;
		final int end;

		Parser(final byte[] data, final String latin1, final int limit) {
			d = data;
			s = latin1;
			end = limit;
		}

		int skip(int p) {
			while (p < end) {
				final int c = d[p] & 0xff;
				if (ws(c)) {
					p++;
					continue;
				}
				if (c == '%') {
					while (p < end && d[p] != '\r' && d[p] != '\n') {
						p++;
					}
					continue;
				}
				return p;
			}
			return p;
		}

		boolean startsWith(final String tok, final int p) { return s.startsWith(tok, p); }

		Parsed value(final int pos, final int depth) throws ProfileException {
			if (depth > MAX_DEPTH) {
				throw new ProfileException("PDF objects nested too deeply");
			}
			int p = skip(pos);
			if (p >= end) {
				throw new ProfileException("Unexpected end of PDF object");
			}
			if (startsWith("<<", p)) {
				final Map<String, Object> out = new LinkedHashMap<>();
				p += 2;
				while (true) {
					p = skip(p);
					if (startsWith(">>", p)) {
						return new Parsed(out, p + 2);
					}
					final Parsed key = value(p, depth + 1);
					if (!(key.val instanceof Name kn)) {
						throw new ProfileException("PDF dictionary key is not a name");
					}
					final Parsed val = value(key.pos, depth + 1);
					if (out.containsKey(kn.bytes())) {
						throw new ProfileException("Duplicate PDF dictionary key");
					}
					out.put(kn.bytes(), val.val == null ? Null.INSTANCE : val.val);
					p = val.pos;
				}
			}
			final int c = d[p] & 0xff;
			if (c == '[') {
				final List<Object> out = new ArrayList<>();
				p++;
				while (true) {
					p = skip(p);
					if (p < end && d[p] == ']') {
						return new Parsed(out, p + 1);
					}
					final Parsed item = value(p, depth + 1);
					out.add(item.val == null ? Null.INSTANCE : item.val);
					p = item.pos;
				}
			}
			if (c == '<') {
				final int close = s.indexOf('>', p + 1);
				final int closeIdx = close < end ? close : -1;
				if (closeIdx >= 0 && HEX_BODY.matcher(s.substring(p + 1, closeIdx)).matches()) {
					return new Parsed(Str.INSTANCE, closeIdx + 1);
				}
				throw new ProfileException("Malformed PDF hex string");
			}
			if (c == '(') {
				int depth2 = 1;
				p++;
				while (p < end && depth2 != 0) {
					final int ch = d[p] & 0xff;
					if (ch == '\\') {
						p += 2;
						continue;
					}
					if (ch == '(') {
						depth2++;
					} else if (ch == ')') {
						depth2--;
					}
					p++;
				}
				if (depth2 != 0) {
					throw new ProfileException("Unterminated PDF string");
				}
				return new Parsed(Str.INSTANCE, p);
			}
			if (c == '/') {
				p++;
				final int start = p;
				while (p < end && !ws(d[p] & 0xff) && DELIM.indexOf(d[p] & 0xff) < 0) {
					p++;
				}
				final String raw = s.substring(start, p);
				final Matcher m = NAME_ESCAPE.matcher(raw);
				final StringBuilder sb = new StringBuilder();
				while (m.find()) {
					m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
				}
				m.appendTail(sb);
				return new Parsed(new Name(sb.toString()), p);
			}
			final Matcher num = NUMBER.matcher(s).region(p, end);
			if (num.lookingAt()) {
				final String tok = num.group();
				p = num.end();
				if (DIGITS.matcher(tok).matches()) {
					final Matcher ref = REF.matcher(s).region(p, end);
					if (ref.lookingAt()) {
						return new Parsed(new Ref(new BigInteger(tok), new BigInteger(ref.group(1))), ref.end());
					}
					return new Parsed(new BigInteger(tok), p);
				}
				return new Parsed(Double.parseDouble(tok), p);
			}
			if (startsWith("true", p)) {
				return new Parsed(Boolean.TRUE, p + 4);
			}
			if (startsWith("false", p)) {
				return new Parsed(Boolean.FALSE, p + 5);
			}
			if (startsWith("null", p)) {
				return new Parsed(Null.INSTANCE, p + 4);
			}
			throw new ProfileException("Unexpected token in PDF object");
		}
	}
	private static final Pattern HEX_BODY = Pattern.compile("[0-9A-Fa-f\\x00\\t\\n\\x0c\\r ]*");
	private static final Pattern NAME_ESCAPE = Pattern.compile("#([0-9A-Fa-f]{2})");

	private record Parsed(Object val, int pos) { }

	/** Inflate with a byte cap and reverse the declared PNG predictor for a cross-reference stream. */
	static byte[] inflate(final byte[] data, final Object parms) throws ProfileException {
		final Inflater z = new Inflater();
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			z.setInput(data);
			final byte[] buf = new byte[64 * 1024];
			long total = 0;
			while (!z.finished()) {
				final int want = (int) Math.min(buf.length, MAX_INFLATE - total);
				if (want == 0) {
					// At the cap: stop only if neither input nor further output remains.
					if (z.getRemaining() > 0 || z.inflate(new byte[1]) > 0) {
						throw new ProfileException("Decompressed PDF stream too large");
					}
					break;
				}
				final int n = z.inflate(buf, 0, want);
				if (n == 0) {
					if (z.needsInput() || z.needsDictionary()) {
						if (z.needsDictionary()) {
							throw new ProfileException("Corrupt FlateDecode stream");
						}
						break;
					}
				}
				out.write(buf, 0, n);
				total += n;
			}
		} catch (final DataFormatException e) {
			throw new ProfileException("Corrupt FlateDecode stream");
		} finally {
			z.end();
		}
		final byte[] raw = out.toByteArray();
		final Map<String, Object> p = dict(parms);
		if (p == null) {
			return raw;
		}
		final Object pred = getOr(p, "Predictor", BigInteger.ONE);
		if (numEq(pred, 1)) {
			return raw;
		}
		if (!isInt(pred) || big(pred).compareTo(BigInteger.TEN) < 0 || big(pred).compareTo(BigInteger.valueOf(15)) > 0) {
			throw new ProfileException("Unsupported cross-reference stream predictor");
		}
		if (!numEq(getOr(p, "Colors", BigInteger.ONE), 1) || !numEq(getOr(p, "BitsPerComponent", BigInteger.valueOf(8)), 8)) {
			throw new ProfileException("Unsupported cross-reference stream predictor parameters");
		}
		final Object columnsObj = getOr(p, "Columns", BigInteger.ONE);
		if (!isInt(columnsObj) || big(columnsObj).signum() < 1
				|| !BigInteger.valueOf(raw.length).mod(big(columnsObj).add(BigInteger.ONE)).equals(BigInteger.ZERO)) {
			throw new ProfileException("Malformed predicted cross-reference stream");
		}
		if (raw.length == 0) {
			return raw;
		}
		final int columns = big(columnsObj).intValueExact();
		final ByteArrayOutputStream rows = new ByteArrayOutputStream();
		int[] prev = new int[columns];
		for (int i = 0; i < raw.length; i += columns + 1) {
			final int kind = raw[i] & 0xff;
			final int[] row = new int[columns];
			for (int x = 0; x < columns; x++) {
				row[x] = raw[i + 1 + x] & 0xff;
			}
			for (int x = 0; x < columns; x++) {
				final int left = x > 0 ? row[x - 1] : 0;
				final int up = prev[x];
				final int upLeft = x > 0 ? prev[x - 1] : 0;
				if (kind == 0) {
					// No filtering for this row.
				} else if (kind == 1) {
					row[x] = (row[x] + left) & 0xff;
				} else if (kind == 2) {
					row[x] = (row[x] + up) & 0xff;
				} else if (kind == 3) {
					row[x] = (row[x] + ((left + up) >> 1)) & 0xff;
				} else if (kind == 4) {
					final int pp = left + up - upLeft;
					final int pa = Math.abs(pp - left);
					final int pb = Math.abs(pp - up);
					final int pc = Math.abs(pp - upLeft);
					row[x] = (row[x] + (pa <= pb && pa <= pc ? left : pb <= pc ? up : upLeft)) & 0xff;
				} else {
					throw new ProfileException("Malformed PNG predictor row");
				}
			}
			for (final int b : row) {
				rows.write(b);
			}
			prev = row;
		}
		return rows.toByteArray();
	}

	// A parsed indirect object: its end offset, value, and raw body range for streams.
	private record Obj(BigInteger num, BigInteger gen, int end, Object val, int[] stream) { }

	record Entry(int kind, BigInteger a, BigInteger b) { } // kind 0 free,1 uncompressed,2 compressed

	private record Section(long at, int end, Map<BigInteger, Entry> entries, Map<String, Object> trailer) { }

	private static final String WSC = "[\\x00\\t\\n\\x0c\\r ]";
	private static final Pattern OBJ_HEADER = Pattern.compile("(\\d{1,10})" + WSC + "+(\\d{1,5})" + WSC + "+obj(?=[\\x00\\t\\n\\x0c\\r ()<>\\[\\]{}/%])");
	private static final Pattern NUMBER = Pattern.compile("[+-]?(?:\\d+(?:\\.\\d*)?|\\.\\d+)");
	private static final Pattern DIGITS = Pattern.compile("\\d+");
	private static final Pattern REF = Pattern.compile(WSC + "+(\\d+)" + WSC + "+R(?=[\\x00\\t\\n\\x0c\\r ()<>\\[\\]{}/%]|$)",
			Pattern.UNIX_LINES);
	private static final Pattern SUBSECTION = Pattern.compile("(\\d{1,10}) +(\\d{1,10})[ \\t]*(?:\\r\\n|\\n|\\r)");
	private static final Pattern ENTRY = Pattern.compile("(\\d{10}) (\\d{5}) ([nf])(?: \\r| \\n|\\r\\n)");
	private static final Pattern EOL = Pattern.compile("\\r\\n|\\n");

	private static final class Walker {
		final byte[] d;
		final String s;
		final int anchor;
		final Parser p;
		final Map<Long, Obj> objects = new LinkedHashMap<>();

		Walker(final byte[] data, final int xrefPos) {
			d = data;
			s = Bytes.latin1(data);
			anchor = xrefPos;
			p = new Parser(data, s, xrefPos);
		}

		// Parse the object that the xref points at, via the same strict object parser the walk uses.
		@SuppressWarnings("unchecked")
		Obj objectAt(final BigInteger offBig, final BigInteger expectNum, final BigInteger expectGen,
				final Map<BigInteger, Entry> view, final boolean deep) throws ProfileException {
			if (offBig.bitLength() < 63 && objects.containsKey(offBig.longValue())) {
				final Obj cached = objects.get(offBig.longValue());
				if ((expectNum != null && !cached.num.equals(expectNum)) || (expectGen != null && !cached.gen.equals(expectGen))) {
					throw new ProfileException("Cross-reference offset points to a different object");
				}
				return cached;
			}
			if (offBig.signum() <= 0 || offBig.compareTo(BigInteger.valueOf(anchor)) >= 0) {
				throw new ProfileException("Cross-reference offset outside the PDF or not at an object boundary");
			}
			final int off = offBig.intValue();
			int i = off;
			while (i < anchor && ws(d[i] & 0xff)) {
				i++;
			}
			if (i >= anchor || !ws(d[i - 1] & 0xff)) {
				throw new ProfileException("Cross-reference offset outside the PDF or not at an object boundary");
			}
			final Matcher m = OBJ_HEADER.matcher(s).region(i, anchor);
			if (!m.lookingAt() || (expectNum != null && !new BigInteger(m.group(1)).equals(expectNum))
					|| (expectGen != null && !new BigInteger(m.group(2)).equals(expectGen))) {
				throw new ProfileException("Cross-reference offset does not point to the expected object");
			}
			final Parsed pv = p.value(m.end(), 0);
			final Object val = pv.val;
			int pos = p.skip(pv.pos);
			int[] stream = null;
			if (s.startsWith("stream", pos)) {
				final Map<String, Object> dv = dict(val);
				if (dv == null) {
					throw new ProfileException("PDF stream without a dictionary");
				}
				final Matcher eol = EOL.matcher(s).region(Math.min(pos + 6, anchor), anchor);
				if (pos + 6 > anchor || !eol.lookingAt()) {
					throw new ProfileException("Malformed PDF stream keyword");
				}
				Object lenVal = dv.get("Length");
				if (lenVal instanceof Ref lenRef && deep) {
					final Entry e = view.get(lenRef.num);
					if (e == null || e.kind != 1) {
						throw new ProfileException("PDF stream /Length refers to a missing object");
					}
					lenVal = objectAt(e.a, lenRef.num, e.b, view, false).val;
				}
				if (!(lenVal instanceof BigInteger) || ((BigInteger) lenVal).signum() < 0) {
					throw new ProfileException("PDF stream /Length must be a non-negative integer");
				}
				final BigInteger bodyEnd = BigInteger.valueOf(eol.end()).add((BigInteger) lenVal);
				if (bodyEnd.compareTo(BigInteger.valueOf(anchor)) > 0) {
					throw new ProfileException("PDF stream extends past the end of the file");
				}
				pos = bodyEnd.intValue();
				stream = new int[]{eol.end(), pos};
				while (pos < anchor && ws(d[pos] & 0xff)) {
					pos++;
				}
				if (!s.startsWith("endstream", pos)) {
					throw new ProfileException("PDF stream /Length does not end at endstream");
				}
				pos = p.skip(pos + 9);
			}
			if (!s.startsWith("endobj", pos)) {
				throw new ProfileException("PDF object does not end with endobj");
			}
			final Obj obj = new Obj(new BigInteger(m.group(1)), new BigInteger(m.group(2)), pos + 6, val, stream);
			objects.put((long) off, obj);
			return obj;
		}

		// ---- cross-reference parsing ----

		Section table(final long offL) throws ProfileException {
			final int off = (int) offL;
			int pos = off + 4;
			final Map<BigInteger, Entry> entries = new LinkedHashMap<>();
			if (pos >= d.length || !ws(d[pos] & 0xff)) {
				throw new ProfileException("Malformed xref keyword");
			}
			while (pos < anchor && ws(d[pos] & 0xff)) {
				pos++;
			}
			while (true) {
				final Matcher sub = SUBSECTION.matcher(s).region(Math.min(pos, anchor), anchor);
				if (pos > anchor || !sub.lookingAt()) {
					break;
				}
				final long start = Long.parseLong(sub.group(1));
				final long count = Long.parseLong(sub.group(2));
				pos = sub.end();
				if (entries.size() + count > MAX_ENTRIES || pos + 20L * count > anchor) {
					throw new ProfileException("Cross-reference table too large");
				}
				for (long i = 0; i < count; i++) {
					final Matcher e = ENTRY.matcher(s).region(pos, pos + 20);
					final BigInteger num = BigInteger.valueOf(start + i);
					if (!e.matches() || entries.containsKey(num)) {
						throw new ProfileException("Malformed cross-reference entry");
					}
					entries.put(num, e.group(3).equals("n")
							? new Entry(1, new BigInteger(e.group(1)), new BigInteger(e.group(2)))
							: new Entry(0, BigInteger.ZERO, BigInteger.ZERO));
					pos += 20;
				}
			}
			while (pos < anchor && ws(d[pos] & 0xff)) {
				pos++;
			}
			if (!s.startsWith("trailer", pos)) {
				throw new ProfileException("Cross-reference table must be followed by a trailer");
			}
			final Parsed t = p.value(pos + 7, 0);
			final Map<String, Object> trailer = dict(t.val);
			if (trailer == null) {
				throw new ProfileException("PDF trailer is not a dictionary");
			}
			return new Section(offL, t.pos, entries, trailer);
		}

		@SuppressWarnings("unchecked")
		Section stream(final long offL) throws ProfileException {
			final int off = (int) offL;
			int pos = off;
			while (pos < anchor && ws(d[pos] & 0xff)) {
				pos++;
			}
			final Matcher m = OBJ_HEADER.matcher(s).region(Math.min(pos, anchor), anchor);
			if (!m.lookingAt()) {
				throw new ProfileException("startxref does not point to a cross-reference section");
			}
			final Obj obj = objectAt(BigInteger.valueOf(off), null, null, Map.of(), false);
			final Map<String, Object> val = dict(obj.val);
			if (obj.stream == null || val == null || !nameIs(val.get("Type"), "XRef")) {
				throw new ProfileException("startxref does not point to a cross-reference stream");
			}
			byte[] data = Arrays.copyOfRange(d, obj.stream[0], obj.stream[1]);
			Object f = val.get("Filter");
			if (f instanceof List<?> fl && fl.size() == 1) {
				f = fl.get(0);
			}
			Object parms = val.get("DecodeParms");
			if (parms instanceof List<?> pl && pl.size() == 1) {
				parms = pl.get(0);
			}
			if (nameIs(f, "FlateDecode")) {
				data = inflate(data, parms);
			} else if (!isNone(f)) {
				throw new ProfileException("Unsupported cross-reference stream filter");
			}
			final Object w = val.get("W");
			final Object size = val.get("Size");
			boolean wOk = w instanceof List<?> wl && wl.size() == 3;
			if (wOk) {
				for (final Object x : (List<?>) w) {
					if (!isInt(x) || big(x).signum() < 0 || big(x).compareTo(BigInteger.valueOf(8)) > 0) {
						wOk = false;
					}
				}
			}
			if (!wOk || !isInt(size)) {
				throw new ProfileException("Malformed cross-reference stream /W or /Size");
			}
			final Object indexObj = getOr(val, "Index", List.of(BigInteger.ZERO, big(size)));
			boolean iOk = indexObj instanceof List<?> il && il.size() % 2 == 0;
			if (iOk) {
				for (final Object x : (List<?>) indexObj) {
					if (!isInt(x) || big(x).signum() < 0) {
						iOk = false;
					}
				}
			}
			if (!iOk) {
				throw new ProfileException("Malformed cross-reference stream /Index");
			}
			final List<?> wl = (List<?>) w;
			final List<?> il = (List<?>) indexObj;
			final int[] wd = new int[3];
			int row = 0;
			for (int i = 0; i < 3; i++) {
				wd[i] = big(wl.get(i)).intValue();
				row += wd[i];
			}
			BigInteger numEntries = BigInteger.ZERO;
			for (int i = 1; i < il.size(); i += 2) {
				numEntries = numEntries.add(big(il.get(i)));
			}
			if (row == 0 || numEntries.compareTo(BigInteger.valueOf(MAX_ENTRIES)) > 0
					|| !BigInteger.valueOf(data.length).equals(BigInteger.valueOf(row).multiply(numEntries))) {
				throw new ProfileException("Cross-reference stream length does not match /W and /Index");
			}
			final Map<BigInteger, Entry> entries = new LinkedHashMap<>();
			int at = 0;
			for (int i = 0; i + 1 < il.size(); i += 2) {
				final BigInteger first = big(il.get(i));
				final long count = big(il.get(i + 1)).longValue();
				for (long k = 0; k < count; k++) {
					final BigInteger num = first.add(BigInteger.valueOf(k));
					final BigInteger[] fld = new BigInteger[3];
					final long[] def = {1, 0, 0};
					for (int j = 0; j < 3; j++) {
						if (wd[j] == 0) {
							fld[j] = BigInteger.valueOf(def[j]);
						} else {
							fld[j] = new BigInteger(1, Arrays.copyOfRange(data, at, at + wd[j]));
							at += wd[j];
						}
					}
					final int kind = fld[0].bitLength() < 8 ? fld[0].intValue() : -1;
					if (entries.containsKey(num) || kind < 0 || kind > 2) {
						throw new ProfileException("Malformed cross-reference stream entry");
					}
					entries.put(num, new Entry(kind, fld[1], fld[2]));
				}
			}
			return new Section(offL, obj.end, entries, val);
		}

		void run(final BigInteger startBig) throws ProfileException {
			final List<Section> sections = new ArrayList<>();
			final Set<BigInteger> seen = new HashSet<>();
			BigInteger at = startBig;
			while (true) {
				if (seen.contains(at) || sections.size() >= MAX_REVISIONS || at.signum() <= 0
						|| at.compareTo(BigInteger.valueOf(anchor)) >= 0) {
					throw new ProfileException("Invalid or looping /Prev cross-reference chain");
				}
				seen.add(at);
				final long a = at.longValue();
				final Section sec = s.startsWith("xref", (int) a) ? table(a) : stream(a);
				final Map<String, Object> trailer = sec.trailer;
				if (trailer.containsKey("XRefStm")) {
					throw new ProfileException("Hybrid-reference PDFs are not supported");
				}
				if (trailer.containsKey("Encrypt")) {
					throw new ProfileException("Encrypted PDFs are not supported");
				}
				final Object size = trailer.get("Size");
				boolean bad = !isInt(size);
				if (!bad) {
					for (final BigInteger num : sec.entries.keySet()) {
						if (num.compareTo(big(size)) >= 0) {
							bad = true;
						}
					}
				}
				if (bad) {
					throw new ProfileException("Cross-reference entries exceed the trailer /Size");
				}
				sections.add(sec);
				final Object prev = trailer.get("Prev");
				if (isNone(prev)) {
					break;
				}
				if (!isInt(prev)) {
					throw new ProfileException("Malformed /Prev");
				}
				at = big(prev);
			}

			// Byte spans of every cross-reference section and uncompressed object, keyed by start offset.
			final Map<Long, Integer> intervals = new LinkedHashMap<>();
			for (final Section sec : sections) {
				intervals.put(sec.at, sec.end);
			}
			Map<BigInteger, Entry> view = new LinkedHashMap<>();
			for (int i = sections.size() - 1; i >= 0; i--) {
				final Map<BigInteger, Entry> entries = sections.get(i).entries;
				final Map<BigInteger, Entry> merged = new LinkedHashMap<>(view);
				merged.putAll(entries);
				view = merged;
				for (final Map.Entry<BigInteger, Entry> me : entries.entrySet()) {
					final Entry e = me.getValue();
					if (e.kind != 1 || me.getKey().signum() == 0) {
						continue; // only in-use uncompressed entries other than object 0 carry a file offset
					}
					final Obj o = objectAt(e.a, me.getKey(), e.b, view, true);
					final Integer existing = intervals.putIfAbsent(e.a.longValue(), o.end);
					if (existing != null && existing != o.end) {
						throw new ProfileException("Overlapping PDF structures");
					}
				}
			}

			// Object streams: every compressed entry must index its own object number in a
			// well-formed object stream.
			final Map<Long, List<BigInteger>> objStms = new LinkedHashMap<>();
			for (final Map.Entry<Long, Obj> me : objects.entrySet()) {
				final Map<String, Object> v = dict(me.getValue().val);
				if (v != null && nameIs(v.get("Type"), "ObjStm")) {
					objStms.put(me.getKey(), inspectObjStm(me.getValue(), v));
				}
			}
			for (final Map.Entry<BigInteger, Entry> me : view.entrySet()) {
				if (me.getValue().kind != 2) {
					continue;
				}
				final Entry holder = view.get(me.getValue().a);
				if (holder == null || holder.kind != 1 || holder.b.signum() != 0) {
					throw new ProfileException("Compressed object refers to a missing object stream");
				}
				final Obj stmObj = holder.a.bitLength() < 63 ? objects.get(holder.a.longValue()) : null;
				if (stmObj == null) {
					throw new ProfileException("Compressed object refers to a missing object stream");
				}
				final List<BigInteger> members = objStms.get(holder.a.longValue());
				if (members == null) {
					throw new ProfileException("Compressed object refers to a non-object-stream");
				}
				final BigInteger idx = me.getValue().b;
				if (idx == null || idx.signum() < 0 || idx.compareTo(BigInteger.valueOf(members.size())) >= 0
						|| !members.get(idx.intValueExact()).equals(me.getKey())) {
					throw new ProfileException("Compressed object index does not match object stream");
				}
			}

			// Reject unsupported features, then confirm that every byte before the anchor is accounted for.
			final Object root = sections.get(0).trailer.get("Root");
			if (!(root instanceof Ref rootRef) || view.getOrDefault(rootRef.num, new Entry(0, null, null)).kind == 0) {
				throw new ProfileException("PDF /Root is missing or not in use");
			}
			for (final Section sec : sections) {
				rejectFeatures(sec.trailer, 0);
			}
			for (final Obj o : objects.values()) {
				rejectFeatures(o.val, 0);
			}
			int pos = 0;
			for (final Map.Entry<Long, Integer> me : new TreeMap<>(intervals).entrySet()) {
				final long st = me.getKey();
				if (st < pos || !gapOk(d, s, pos, (int) st)) {
					throw new ProfileException("PDF contains overlapping or unreferenced data");
				}
				pos = me.getValue();
			}
			if (!gapOk(d, s, pos, anchor)) {
				throw new ProfileException("PDF contains unreferenced data after the last revision");
			}
		}

		@SuppressWarnings("unchecked")
		private List<BigInteger> inspectObjStm(final Obj o, final Map<String, Object> v) throws ProfileException {
			if (o.stream == null) {
				throw new ProfileException("Malformed object stream");
			}
			if (v.containsKey("Extends")) {
				throw new ProfileException("Object stream /Extends is not supported");
			}
			Object f = v.get("Filter");
			if (f instanceof List<?> fl && fl.size() == 1) {
				f = fl.get(0);
			}
			Object parms = v.get("DecodeParms");
			if (parms instanceof List<?> pl && pl.size() == 1) {
				parms = pl.get(0);
			}
			final int rawLen = o.stream[1] - o.stream[0];
			final byte[] data;
			if (nameIs(f, "FlateDecode")) {
				data = inflate(Arrays.copyOfRange(d, o.stream[0], o.stream[1]), parms);
			} else if (isNone(f)) {
				if (rawLen > MAX_INFLATE) {
					throw new ProfileException("Object stream too large");
				}
				data = Arrays.copyOfRange(d, o.stream[0], o.stream[1]);
			} else {
				throw new ProfileException("Unsupported object stream filter");
			}
			final Object nObj = v.get("N");
			final Object firstObj = v.get("First");
			if (!isInt(nObj) || big(nObj).signum() < 0 || big(nObj).compareTo(BigInteger.valueOf(MAX_ENTRIES)) > 0
					|| !isInt(firstObj) || big(firstObj).signum() < 0
					|| big(firstObj).compareTo(BigInteger.valueOf(data.length)) > 0) {
				throw new ProfileException("Malformed object stream /N or /First");
			}
			final int n = big(nObj).intValueExact();
			final int first = big(firstObj).intValueExact();
			final String dataStr = Bytes.latin1(data);
			final Parser hdr = new Parser(data, dataStr, first);
			final List<BigInteger> nums = new ArrayList<>(n);
			final int[] offs = new int[n];
			int hpos = 0;
			int prevOff = 0;
			for (int i = 0; i < n; i++) {
				final Parsed numP = hdr.value(hpos, 0);
				final Parsed offP = hdr.value(numP.pos, 0);
				if (!isInt(numP.val) || big(numP.val).signum() <= 0 || !isInt(offP.val)
						|| big(offP.val).signum() < 0 || big(offP.val).compareTo(BigInteger.valueOf(data.length - first)) > 0) {
					throw new ProfileException("Malformed object stream header");
				}
				final int relOff = big(offP.val).intValueExact();
				if (i > 0 && relOff < prevOff) {
					throw new ProfileException("Object stream offsets are not monotonically non-decreasing");
				}
				prevOff = relOff;
				nums.add(big(numP.val));
				offs[i] = relOff;
				hpos = offP.pos;
			}
			if (hdr.skip(hpos) != first) {
				throw new ProfileException("Malformed object stream header");
			}
			if (n > 0) {
				if (new Parser(data, dataStr, first + offs[0]).skip(first) != first + offs[0]) {
					throw new ProfileException("Unreferenced data before first compressed object");
				}
				for (int i = 0; i < n; i++) {
					final int start = first + offs[i];
					final int stop = i + 1 < n ? first + offs[i + 1] : data.length;
					final Parser item = new Parser(data, dataStr, stop);
					final Parsed pv = item.value(start, 0);
					if (item.skip(pv.pos) != stop) {
						throw new ProfileException("Unreferenced data in object stream");
					}
					final Map<String, Object> objDict = dict(pv.val);
					if (objDict != null && (nameIs(objDict.get("Type"), "ObjStm") || nameIs(objDict.get("Type"), "XRef"))) {
						throw new ProfileException("Nested object or cross-reference stream in object stream");
					}
					rejectFeatures(pv.val, 0);
				}
			} else if (new Parser(data, dataStr, data.length).skip(first) != data.length) {
				throw new ProfileException("Unreferenced data in empty object stream");
			}
			return nums;
		}
	}

	/** Reject encryption, linearization and existing signatures anywhere in the value tree. */
	@SuppressWarnings("unchecked")
	private static void rejectFeatures(final Object val, final int depth) throws ProfileException {
		if (depth > MAX_DEPTH) {
			return;
		}
		final Map<String, Object> m = dict(val);
		if (m != null) {
			if (m.containsKey("Encrypt")) {
				throw new ProfileException("Encrypted PDFs are not supported");
			}
			if (m.containsKey("Linearized")) {
				throw new ProfileException("Linearized PDFs are not supported");
			}
			final Object t = m.get("Type");
			if (m.containsKey("ByteRange") || nameIs(t, "Sig") || nameIs(t, "DocTimeStamp")) {
				throw new ProfileException("PDFs with existing digital signatures are not supported");
			}
			for (final Object v : m.values()) {
				rejectFeatures(v, depth + 1);
			}
		} else if (val instanceof List<?>) {
			for (final Object v : (List<Object>) val) {
				rejectFeatures(v, depth + 1);
			}
		}
	}

	private static final Pattern STARTXREF = Pattern.compile("startxref" + WSC + "+\\d{1,20}");

	/** True if the range holds only whitespace, comments and startxref keywords with their offsets. */
	private static boolean gapOk(final byte[] d, final String s, int pos, final int end) {
		while (pos < end) {
			final int b = d[pos] & 0xff;
			if (ws(b)) {
				pos++;
				continue;
			}
			if (b == '%') {
				while (pos < end && d[pos] != '\r' && d[pos] != '\n') {
					pos++;
				}
				continue;
			}
			if (!s.startsWith("startxref", pos)) {
				return false;
			}
			final Matcher m = STARTXREF.matcher(s).region(pos, end);
			if (!m.lookingAt()) {
				return false;
			}
			pos = m.end();
		}
		return true;
	}

	/** Run the full profile check; throws {@link ProfileException} when the contract is not met. */
	static void checkProfile(final byte[] content, final int anchor, final BigInteger start) throws ProfileException {
		new Walker(content, anchor).run(start);
	}
}
