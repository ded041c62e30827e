/*
 * Validates UTF-8 text bodies as HTML, JavaScript, CSS or JSON and rejects bad input by throwing
 * TextFormatException with a readable message. The HTML, JavaScript and CSS checks share one path:
 * decodeNoNul turns the bytes into a code-point array, then a single forward scan uses small
 * helpers such as startsWith, find and eqIgnoreCase. The JSON side works directly on the byte
 * array: parseJsonObject validates the whole document through the recursive parseValue,
 * parseObjectInner, parseString and parseNumber. It also records where each top-level member sits,
 * and parseJsonStringArray can later re-read one member's value from those offsets. No state is
 * shared between calls.
 */
package net.eldeto;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Strict per-format text-body validators for SDPP HTML, JavaScript, CSS, and
 * JSON.
 *
 * <p>Each parser is a dependency-free, character-stack pass that tracks just
 * enough lexical state to be correct where it matters (strings, comments,
 * regexes) without building a tree. {@link #checkHtml(byte[])} does not fully
 * implement the HTML parsing algorithm. Parsing stays structural (HTML
 * signature + nesting + strings), not grammatical.</p>
 */
final class TextFormats {

    /**
     * Only static members are used, so this constructor blocks instantiation.
     */
    private TextFormats() {}

    /** Plain parse/validation failure. */
    static class TextFormatException extends Exception {
        private static final long serialVersionUID = 1L;
        TextFormatException(String message) { super(message); }
    }

    /** Duplicate-key JSON failure; carries the offending key. */
    static final class DuplicateKeyException extends TextFormatException {
        private static final long serialVersionUID = 1L;
        /**
         * Holds the decoded key, so callers can read it without parsing the message, which carries
         * a quoted form built by pyRepr. Because this class extends TextFormatException, a catch
         * of the base type also catches duplicate keys.
         */
        final String key;

        DuplicateKeyException(String message, String key) {
            super(message);
            this.key = key;
        }
    }

    /** Member layout of a validated JSON object. Offsets index the input. */
    record JsonMember(String key, int keyStart, int valStart, int valEnd) {}

    /**
     * openBrace and closeBrace are byte offsets of the root object's '{' and '}'. For the input "
     * {}" they are 2 and 3. members are listed in source order.
     */
    record JsonLayout(int openBrace, int closeBrace, List<JsonMember> members) {}

    /** Python {@code chr.isspace} for the char values this package compares. */
    static boolean isSpace(int c) {
        // This is a fixed set of code points that counts as whitespace. It is wider than htmlWs,
        // which is why doctypeAt accepts more separators than the main HTML loop skips.
        return (c >= 0x09 && c <= 0x0D) || (c >= 0x1C && c <= 0x20)
                || c == 0x85 || c == 0xA0 || c == 0x1680
                || (c >= 0x2000 && c <= 0x200A)
                || c == 0x2028 || c == 0x2029 || c == 0x202F
                || c == 0x205F || c == 0x3000;
    }

    /** Python {@code chr.isalpha}: only letter categories, not all letter-like symbols. */
    static boolean isAlpha(int c) {
        return Character.isLetter(c);
    }

    /** Python {@code chr.isdigit}: decimal digits plus compatibility digit-superscripts. */
    static boolean isDigit(int c) {
        // Decimal digits are accepted at once. An OTHER_NUMBER character passes only if its
        // numeric value is 0 through 9, it is not a radix-10 digit for Character.digit, and it
        // appears in the isDigitLike allow-list. All three tests must hold.
        int type = Character.getType(c);
        if (type == Character.DECIMAL_DIGIT_NUMBER) {
            return true;
        }
        if (type == Character.OTHER_NUMBER) {
            int numericValue = Character.getNumericValue(c);
            return numericValue >= 0 && numericValue <= 9
                    && Character.digit(c, 10) < 0
                    && isDigitLike(c);
        }
        return false;
    }

    /**
     * A fixed allow-list of code points and ranges, consulted by isDigit only after the
     * OTHER_NUMBER and numeric-value tests have passed.
     */
    private static boolean isDigitLike(int c) {
        return c == 0xB2 || c == 0xB3 || c == 0xB9
                || (c >= 0x2070 && c <= 0x2079)
                || (c >= 0x2080 && c <= 0x2089)
                || (c >= 0x2460 && c <= 0x2468)
                || (c >= 0x2474 && c <= 0x247C)
                || (c >= 0x2488 && c <= 0x2490)
                || c == 0x24EA
                || (c >= 0x24F5 && c <= 0x24FD)
                || c == 0x24FF
                || (c >= 0x2776 && c <= 0x277E)
                || (c >= 0x2780 && c <= 0x2788)
                || (c >= 0x278A && c <= 0x2792)
                || (c >= 0x1369 && c <= 0x1371)
                || c == 0x19DA
                || (c >= 0x10A40 && c <= 0x10A43)
                || (c >= 0x1F100 && c <= 0x1F10A);
    }

    /** Python {@code chr.isalnum}: alphabetic plus digit/other-number categories. */
    static boolean isAlnum(int c) {
        // Unlike isDigit, this accepts every LETTER_NUMBER and OTHER_NUMBER character without a
        // value test. Identifier and number scanning in checkJs can therefore continue through
        // characters that isDigit would not accept as a start.
        if (Character.isLetter(c)) {
            return true;
        }
        int type = Character.getType(c);
        return type == Character.DECIMAL_DIGIT_NUMBER
                || type == Character.LETTER_NUMBER
                || type == Character.OTHER_NUMBER;
    }

    // =======================================================================
    // Shared helpers: validated UTF-8 + code-point scan ops (scanning works
    // over codePoints() arrays)
    // =======================================================================

    private static int[] decodeNoNul(byte[] data, String label) throws TextFormatException {
        // NUL is rejected at the byte level, before decoding, so the error names NUL bytes rather
        // than UTF-8. A null result from Bytes.utf8 is treated as invalid UTF-8.
        for (byte b : data) {
            if (b == 0) {
                throw new TextFormatException(label + " must not contain NUL bytes");
            }
        }
        String s = Bytes.utf8(data);
        if (s == null) {
            throw new TextFormatException(label + " must be valid UTF-8");
        }
        // Drop a leading byte-order mark.
        int[] cps = s.codePoints().toArray();
        // Only one leading U+FEFF is dropped, and it is dropped after decoding. The format checks
        // then see the first real character at index 0, so "#!" or "<!DOCTYPE" after a BOM is
        // still found at the start.
        if (cps.length > 0 && cps[0] == 0xFEFF) {
            int[] out = new int[cps.length - 1];
            System.arraycopy(cps, 1, out, 0, out.length);
            return out;
        }
        return cps;
    }

    private static boolean startsWith(int[] t, int at, String p) {
        // A negative position or a pattern running past the end gives false instead of an index
        // error. Comparison is code point against char, so patterns must be ASCII or BMP text.
        if (at < 0 || at + p.length() > t.length) {
            return false;
        }
        for (int k = 0; k < p.length(); k++) {
            if (t[at + k] != p.charAt(k)) {
                return false;
            }
        }
        return true;
    }

    private static int find(int[] t, String p, int from) {
        // Naive left-to-right search that returns the first match at or after from. A negative
        // from is clamped to 0.
        for (int i = Math.max(from, 0); i + p.length() <= t.length; i++) {
            if (startsWith(t, i, p)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Single code-point variant of find, with the same clamping and the same -1 result for no
     * match.
     */
    private static int find(int[] t, int ch, int from) {
        for (int i = Math.max(from, 0); i < t.length; i++) {
            if (t[i] == ch) {
                return i;
            }
        }
        return -1;
    }

    private static boolean eqIgnoreCase(int c, int p) {
        // Comparing both the lower-case and upper-case mappings catches characters whose case
        // pairs are not symmetric under a single mapping. Callers pass ASCII letters as p.
        if (c == p) {
            return true;
        }
        return Character.toLowerCase(c) == Character.toLowerCase(p)
                || Character.toUpperCase(c) == Character.toUpperCase(p);
    }

    // =======================================================================
    // HTML strict check
    //
    // This is a strictness checker, not an implementation of the full HTML
    // parsing algorithm.
    // =======================================================================

    private static final String HTML_WS = " \t\r\n\f";

    private static boolean htmlWs(int c) {
        // Only the five ASCII HTML whitespace characters count here. The c < 128 test keeps
        // indexOf from matching on larger code points.
        return c < 128 && HTML_WS.indexOf(c) >= 0;
    }

    private static boolean tagStart(int c) {
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
    }

    private static boolean tagPart(int c) {
        // A tag name starts with an ASCII letter. Later characters may also be digits, ':' or '-',
        // so "h1" and "svg:rect" scan as one name.
        return tagStart(c) || (c >= '0' && c <= '9') || c == ':' || c == '-';
    }

    /** Length of the tag-name token starting at {@code at}, or 0. */
    private static int tagName(int[] t, int at) {
        // Returns 0 both at end of input and when the first character is not a letter. Callers use
        // 0 to mean "not a tag here".
        if (at >= t.length || !tagStart(t[at])) {
            return 0;
        }
        int j = at + 1;
        while (j < t.length && tagPart(t[j])) {
            j++;
        }
        return j - at;
    }

    /**
     * Builds a String from code points in the half-open range [a, b).
     */
    private static String str(int[] t, int a, int b) {
        return new String(t, a, b - a);
    }

    private static boolean doctypeAt(int[] t, int i) {
        // Matches "<!doctype" case-insensitively. At least one isSpace character must follow, then
        // "html" in any case, then whitespace or '>'. "<!DOCTYPE html>" passes. "<!DOCTYPEhtml>"
        // fails the whitespace test, and "<!doctype html5>" fails because '5' follows "html".
        String word = "<!doctype";
        if (i + word.length() > t.length) {
            return false;
        }
        for (int k = 0; k < word.length(); k++) {
            if (!eqIgnoreCase(t[i + k], word.charAt(k))) {
                return false;
            }
        }
        int p = i + word.length();
        int ws = p;
        while (p < t.length && isSpace(t[p])) {
            p++;
        }
        // If p has not moved, no separator was found between the keyword and "html".
        if (p == ws) {
            return false;
        }
        String html = "html";
        if (p + 4 > t.length) {
            return false;
        }
        for (int k = 0; k < 4; k++) {
            if (!eqIgnoreCase(t[p + k], html.charAt(k))) {
                return false;
            }
        }
        p += 4;
        // The character after "html" must exist, so a document ending in "<!doctype html" is not
        // treated as a doctype.
        return p < t.length && (isSpace(t[p]) || t[p] == '>');
    }

    static void checkHtml(byte[] data) throws TextFormatException {
        // firstSig records the first signature seen, either "doctype" or "html". lastSig records
        // the latest meaningful construct: a tag name, "/name", "doctype" or "text". Whitespace
        // and comments update neither, so they may appear before the signature and after </html>.
        int[] text = decodeNoNul(data, "HTML");
        int n = text.length;
        int i = 0;
        String firstSig = null;
        String lastSig = null;

        while (i < n) {
            if (htmlWs(text[i])) {
                i++;
                continue;
            }
            if (text[i] != '<') {
                // Non-whitespace text before any signature is rejected at once. Later, a run of
                // text up to the next '<' is consumed as one step, and it sets lastSig only if it
                // holds something other than HTML whitespace.
                if (firstSig == null) {
                    throw new TextFormatException("HTML must begin with <!DOCTYPE html> or <html>");
                }
                // With no further '<', the rest of the input is one text run.
                int j = find(text, '<', i);
                if (j < 0) {
                    j = n;
                }
                boolean nonWs = false;
                for (int k = i; k < j; k++) {
                    if (!htmlWs(text[k])) {
                        nonWs = true;
                        break;
                    }
                }
                if (nonWs) {
                    lastSig = "text";
                }
                i = j;
                continue;
            }
            if (startsWith(text, i, "<!--")) {
                int bodyStart = i + 4;
                // The forms "<!-->" and "<!--->" close straight away as empty comments. A search
                // for "-->" starting at bodyStart would otherwise read past them.
                if (startsWith(text, bodyStart, ">")) {
                    i = bodyStart + 1;
                    continue;
                }
                if (startsWith(text, bodyStart, "->")) {
                    i = bodyStart + 2;
                    continue;
                }
                // Both "-->" and "--!>" are searched for, and whichever comes first ends the
                // comment. For "<!-- a --!> b -->" the comment ends at the "--!>", so " b -->" is
                // scanned as text.
                int endStd = find(text, "-->", bodyStart);
                int endAlt = find(text, "--!>", bodyStart);
                if (endStd < 0 && endAlt < 0) {
                    throw new TextFormatException("Unclosed HTML comment");
                }
                if (endStd >= 0 && (endAlt < 0 || endStd < endAlt)) {
                    i = endStd + 3;
                } else {
                    i = endAlt + 4;
                }
                continue;
            }
            // The cheap '!' test runs first, so doctypeAt is only called on "<!" sequences. Any
            // other "<!" falls through to the later branches.
            if (i + 1 < n && text[i + 1] == '!' && doctypeAt(text, i)) {
                // doctypeAt guaranteed a '>' or whitespace after "html", so this search finds the
                // end of the declaration, even when more text follows the keyword.
                int gt = find(text, '>', i + 2);
                if (gt < 0) {
                    throw new TextFormatException("Unclosed HTML DOCTYPE declaration");
                }
                if (firstSig == null) {
                    firstSig = "doctype";
                }
                lastSig = "doctype";
                i = gt + 1;
                continue;
            }
            // A closing tag needs a name directly after "</". Its attributes and whitespace are
            // skipped up to the first '>', and nesting is not matched against open tags.
            if (startsWith(text, i, "</")) {
                int len = tagName(text, i + 2);
                if (len == 0) {
                    throw new TextFormatException("Malformed HTML closing tag");
                }
                String tag = str(text, i + 2, i + 2 + len).toLowerCase(Locale.ROOT);
                int gt = find(text, '>', i + 2 + len);
                if (gt < 0) {
                    throw new TextFormatException("Unclosed HTML closing tag");
                }
                // The '>' check comes before the signature check, so an unclosed closing tag at
                // the very start reports the unclosed tag.
                if (firstSig == null) {
                    throw new TextFormatException("HTML must begin with <!DOCTYPE html> or <html>");
                }
                lastSig = "/" + tag;
                i = gt + 1;
                continue;
            }
            // A '<' not followed by a letter, as in "a < b", is ordinary text. It counts as
            // content and the scan moves on by one character.
            int len = tagName(text, i + 1);
            if (len == 0) {
                if (firstSig == null) {
                    throw new TextFormatException("HTML must begin with <!DOCTYPE html> or <html>");
                }
                lastSig = "text";
                i++;
                continue;
            }
            String tag = str(text, i + 1, i + 1 + len).toLowerCase(Locale.ROOT);
            // The attribute scan skips quoted runs, so a '>' inside a quoted attribute value does
            // not end the tag. A quote still open at end of input is reported as an unclosed tag.
            int p = i + 1 + len;
            int quote = -1;
            int gt = -1;
            while (p < n) {
                int ch = text[p];
                if (quote != -1) {
                    if (ch == quote) {
                        quote = -1;
                    }
                    p++;
                    continue;
                }
                if (ch == '\'' || ch == '"') {
                    quote = ch;
                    p++;
                    continue;
                }
                if (ch == '>') {
                    gt = p;
                    break;
                }
                p++;
            }
            if (gt < 0 || quote != -1) {
                throw new TextFormatException("Unclosed HTML tag");
            }
            // The first start tag must be <html> unless a doctype was already seen. After that,
            // start tags are not checked against any list.
            if (firstSig == null) {
                if (!tag.equals("html")) {
                    throw new TextFormatException("HTML must begin with <!DOCTYPE html> or <html>");
                }
                firstSig = "html";
            }
            // gt is at least one past the tag name here, so gt - 1 is always a valid index. A '/'
            // right before '>' marks the tag as self-closing.
            boolean selfClosing = text[gt - 1] == '/';
            lastSig = tag;
            i = gt + 1;
            // These four elements hold raw text, so their content is skipped until the matching
            // closing tag rather than scanned as markup. A '<' inside a script therefore cannot be
            // misread as a tag.
            if (tag.equals("script") || tag.equals("style") || tag.equals("textarea") || tag.equals("title")) {
                if (selfClosing) {
                    continue;
                }
                int nameEnd = -1;
                // The bound keeps index after = s + 2 + tag.length() inside the array. The closing
                // name is matched case-insensitively and must be followed by whitespace, '/' or
                // '>'. For a script, "</SCRIPT>" ends the content, but "</scripts>" does not.
                for (int s = i; s + 2 + tag.length() < n; s++) {
                    if (text[s] == '<' && text[s + 1] == '/') {
                        boolean ok = true;
                        for (int k = 0; k < tag.length(); k++) {
                            if (!eqIgnoreCase(text[s + 2 + k], tag.charAt(k))) {
                                ok = false;
                                break;
                            }
                        }
                        int after = s + 2 + tag.length();
                        if (ok && (isSpace(text[after]) || text[after] == '/' || text[after] == '>')) {
                            nameEnd = after;
                            break;
                        }
                    }
                }
                if (nameEnd < 0) {
                    throw new TextFormatException("Unclosed <" + tag + "> element in HTML");
                }
                // The search for '>' starts at the character after the name, so "</style  >" is
                // accepted.
                int g2 = find(text, '>', nameEnd);
                if (g2 < 0) {
                    throw new TextFormatException("Unclosed </" + tag + "> tag in HTML");
                }
                lastSig = "/" + tag;
                i = g2 + 1;
            }
        }

        // Reached for input made only of whitespace and comments, where no signature was ever set.
        if (!("doctype".equals(firstSig) || "html".equals(firstSig))) {
            throw new TextFormatException("HTML must begin with <!DOCTYPE html> or <html>");
        }
        // The last meaningful construct must be a closing html tag. Text or any other tag after
        // </html> is rejected, but whitespace and comments are not.
        if (!"/html".equals(lastSig)) {
            throw new TextFormatException("HTML must end with </html>");
        }
    }

    // =======================================================================
    // JavaScript strict structural check
    // =======================================================================

    private static final Set<String> JS_REGEX_KEYWORDS = Set.of(
            "return", "case", "throw", "in", "of", "typeof", "void", "delete",
            "new", "yield", "await", "else", "do", "export", "default");
    /**
     * After any of these punctuators, a following '/' starts a regex literal rather than a
     * division. A lone '-' is added separately where regexAllowed is computed.
     */
    private static final String JS_REGEX_PUNCT = "([{,;:=!?&|^~+*%<>";

    private static boolean jsLineTerm(int c) {
        // These four characters end a line comment, a shebang line or a regex literal. String
        // literals check only '\n' and '\r'.
        return c == '\n' || c == '\r' || c == 0x2028 || c == 0x2029;
    }

    /** Mutable scanner state threaded through JS expression scanning. */
    private static final class JsState {
        /**
         * text and n are shared with checkJs, which keeps its own index and hands positions to
         * scanTemplate.
         */
        final int[] text;
        final int n;
        /**
         * Decides what the next '/' means: true means a regex literal, false means division. It
         * starts as true, so a '/' at the start of the file begins a regex.
         */
        boolean regexAllowed = true;
        /**
         * The last identifier or keyword read, or "" after any other token. It is only read when
         * '(' decides whether the matching ')' can be followed by a regex.
         */
        String prevWord = "";
        /**
         * Each "${" pushes the braceDepth in force before it. When a '}' brings braceDepth back to
         * that value, the template literal resumes.
         */
        final Deque<Integer> templateBraces = new ArrayDeque<>();
        /**
         * Counts open braces from both blocks and template substitutions. It is never checked
         * against zero, and only templateBraces is tested at the end.
         */
        int braceDepth = 0;

        JsState(int[] text) {
            this.text = text;
            this.n = text.length;
        }

        /** Scan a template literal body starting just after its backtick. */
        int scanTemplate(int pos) throws TextFormatException {
            // Returns the index just past the closing backtick, or just past "${". In the second
            // case checkJs scans the substitution as code, and the '}' branch calls back here to
            // continue the template.
            while (pos < n) {
                int ch = text[pos];
                if (ch == '\\') {
                    // An escape skips two characters, so "\`" and "\$" do not end the template or
                    // open a substitution. A backslash as the last character leaves pos at n + 1.
                    pos += 2;
                    if (pos > n) {
                        throw new TextFormatException("Unterminated escape in JavaScript template literal");
                    }
                } else if (ch == '`') {
                    regexAllowed = false;
                    prevWord = "";
                    return pos + 1;
                } else if (ch == '$' && pos + 1 < n && text[pos + 1] == '{') {
                    // For `a${ {x:1}.x }b`: "${" pushes 0 and depth becomes 1. The inner "{" makes
                    // it 2, and its "}" brings it back to 1, which does not match. The final "}"
                    // brings it to 0, which matches the pushed 0, so the template resumes at "b".
                    templateBraces.push(braceDepth);
                    braceDepth++;
                    regexAllowed = true;
                    prevWord = "";
                    return pos + 2;
                } else {
                    pos++;
                }
            }
            throw new TextFormatException("Unclosed template literal in JavaScript");
        }
    }

    static void checkJs(byte[] data) throws TextFormatException {
        // An empty file is rejected before decoding.
        if (data.length == 0) {
            throw new TextFormatException("JavaScript file is empty");
        }
        int[] text = decodeNoNul(data, "JavaScript");
        JsState st = new JsState(text);
        int n = text.length;
        int i = 0;
        // A "#!" line is skipped only at index 0 after BOM removal. Its line terminator is then
        // consumed as ordinary whitespace.
        if (startsWith(text, 0, "#!")) {
            while (i < n && !jsLineTerm(text[i])) {
                i++;
            }
        }

        // One entry per open paren: whether a regex may follow its closing paren.
        Deque<Boolean> parenStmt = new ArrayDeque<>();

        while (i < n) {
            int ch = text[i];

            if (isSpace(ch)) {
                i++;
                continue;
            }

            if (ch == '/') {
                // nxt is -1 at end of input, so a trailing '/' reaches the regex or division
                // branch.
                int nxt = (i + 1 < n) ? text[i + 1] : -1;
                if (nxt == '/') {
                    i += 2;
                    while (i < n && !jsLineTerm(text[i])) {
                        i++;
                    }
                } else if (nxt == '*') {
                    int end = find(text, "*/", i + 2);
                    if (end < 0) {
                        throw new TextFormatException("Unclosed block comment in JavaScript");
                    }
                    i = end + 2;
                } else if (st.regexAllowed) {
                    i++;
                    // Inside a character class a '/' does not end the regex, so /[/]/ is one
                    // literal. A line terminator anywhere in the body is rejected.
                    boolean inClass = false;
                    boolean closed = false;
                    while (i < n) {
                        int rc = text[i];
                        if (jsLineTerm(rc)) {
                            throw new TextFormatException("Unterminated regular expression in JavaScript");
                        }
                        if (rc == '\\') {
                            i += 2;
                            if (i > n) {
                                throw new TextFormatException("Unterminated regular expression escape in JavaScript");
                            }
                            continue;
                        }
                        if (rc == '[') {
                            inClass = true;
                        } else if (rc == ']' && inClass) {
                            inClass = false;
                        } else if (rc == '/' && !inClass) {
                            i++;
                            // Flags are any letters that follow, so /a/gi ends after "gi". A regex
                            // is a value, so a '/' after it is a division.
                            while (i < n && isAlpha(text[i])) {
                                i++;  // flags
                            }
                            closed = true;
                            break;
                        }
                        i++;
                    }
                    if (!closed) {
                        throw new TextFormatException("Unclosed regular expression in JavaScript");
                    }
                    st.regexAllowed = false;
                    st.prevWord = "";
                } else {
                    // For "a / b" and "a /= 2", the identifier "a" left regexAllowed false. After
                    // the operator, a following '/' would start a regex, as in "a / /re/.source".
                    i += nxt == '=' ? 2 : 1;  // division or /= operator
                    st.regexAllowed = true;
                    st.prevWord = "";
                }
                continue;
            }

            if (ch == '\'' || ch == '"') {
                int quote = ch;
                i++;
                boolean closed = false;
                while (i < n) {
                    int sc = text[i];
                    if (sc == '\\') {
                        // A backslash skips the next character. If that character is CR and an LF
                        // follows, the LF is consumed too, so an escaped CRLF is one line
                        // continuation. A backslash as the last character gives i > n.
                        i += 2;
                        if (i > n) {
                            throw new TextFormatException("Unterminated string escape in JavaScript");
                        }
                        if (text[i - 1] == '\r' && i < n && text[i] == '\n') {
                            i++;  // escaped CRLF continuation
                        }
                    } else if (sc == '\n' || sc == '\r') {
                        throw new TextFormatException("Unterminated string literal in JavaScript");
                    } else if (sc == quote) {
                        i++;
                        closed = true;
                        break;
                    } else {
                        i++;
                    }
                }
                if (!closed) {
                    throw new TextFormatException("Unclosed string literal in JavaScript");
                }
                st.regexAllowed = false;
                st.prevWord = "";
                continue;
            }

            if (ch == '`') {
                // scanTemplate resets regexAllowed, either to false after a full template or to
                // true at the start of a substitution.
                i = st.scanTemplate(i + 1);
                continue;
            }

            if (ch == '{') {
                st.braceDepth++;
                st.regexAllowed = true;
                st.prevWord = "";
                i++;
                continue;
            }

            if (ch == '}') {
                st.braceDepth--;
                // Template bodies and substitutions are only distinguished here. Any other '}'
                // acts as a block end, after which a '/' starts a regex.
                if (!st.templateBraces.isEmpty() && st.braceDepth == st.templateBraces.peek()) {
                    st.templateBraces.pop();
                    i = st.scanTemplate(i + 1);
                    continue;
                }
                st.regexAllowed = true;
                st.prevWord = "";
                i++;
                continue;
            }

            // After a word, a regex may follow only if the word is in JS_REGEX_KEYWORDS. "return
            // /x/" reads a regex, while "count /x/" reads a division.
            if (isAlpha(ch) || ch == '_' || ch == '$') {
                int start = i;
                i++;
                while (i < n && (isAlnum(text[i]) || text[i] == '_' || text[i] == '$')) {
                    i++;
                }
                String word = str(text, start, i);
                st.regexAllowed = JS_REGEX_KEYWORDS.contains(word);
                st.prevWord = word;
                continue;
            }

            if (isDigit(ch)) {
                i++;
                // The digit run also takes letters, '.' and '_', so 0x1F, 1.5e10 and 1_000 are
                // each read as one token. After a number, '/' is a division.
                while (i < n && (isAlnum(text[i]) || text[i] == '.' || text[i] == '_')) {
                    i++;  // numeric literal; separators are not validated here
                }
                st.regexAllowed = false;
                st.prevWord = "";
                continue;
            }

            if (ch == '(') {
                String w = st.prevWord;
                // Records whether this paren follows if, while, for or with. After a condition
                // such as "if (x) /re/.test(s)", a regex may start a new statement, while after a
                // call's ')' a '/' is a division.
                parenStmt.push(w.equals("if") || w.equals("while") || w.equals("for") || w.equals("with"));
                st.regexAllowed = true;
                st.prevWord = "";
                i++;
                continue;
            }

            if (ch == ')') {
                // An unmatched ')' finds an empty stack and sets regexAllowed to false without
                // throwing.
                st.regexAllowed = !parenStmt.isEmpty() && parenStmt.pop();
                st.prevWord = "";
                i++;
                continue;
            }

            if (ch == ']') {
                st.regexAllowed = false;
                st.prevWord = "";
                i++;
                continue;
            }

            // "++" and "--" are consumed as a pair and leave regexAllowed alone. In "x++ / 2" it
            // stays false from x, so the '/' is a division.
            if ((ch == '+' || ch == '-') && i + 1 < n && text[i + 1] == ch) {
                st.prevWord = "";
                i += 2;
                continue;  // ++/-- keep the current regex context
            }

            // Any other character, such as '.' or a single '+', sets regexAllowed from
            // JS_REGEX_PUNCT or a lone '-'. For example, after '.' a '/' is a division.
            st.regexAllowed = (ch < 128 && JS_REGEX_PUNCT.indexOf(ch) >= 0) || ch == '-';
            st.prevWord = "";
            i++;
        }

        // At the end, the only balance checked is template substitutions still open. An unclosed
        // template body throws inside scanTemplate instead.
        if (!st.templateBraces.isEmpty()) {
            throw new TextFormatException("Unclosed template expression in JavaScript");
        }
    }

    // =======================================================================
    // CSS strict structural check
    // =======================================================================

    static void checkCss(byte[] data) throws TextFormatException {
        // An empty file is rejected before decoding.
        if (data.length == 0) {
            throw new TextFormatException("CSS file is empty");
        }
        int[] text = decodeNoNul(data, "CSS");
        int n = text.length;
        int i = 0;
        int brace = 0;
        int paren = 0;

        while (i < n) {
            int ch = text[i];
            // Comments are skipped whole, so braces and parentheses inside them are not counted.
            if (ch == '/' && i + 1 < n && text[i + 1] == '*') {
                int end = find(text, "*/", i + 2);
                if (end < 0) {
                    throw new TextFormatException("Unclosed comment in CSS");
                }
                i = end + 2;
                continue;
            }
            // Strings are skipped so brackets inside them do not count. An escaped CRLF is
            // consumed as one line continuation, like the JavaScript string scan.
            if (ch == '\'' || ch == '"') {
                int quote = ch;
                i++;
                boolean closed = false;
                while (i < n) {
                    int sc = text[i];
                    if (sc == '\\') {
                        i += 2;
                        if (i > n) {
                            throw new TextFormatException("Unterminated escape in CSS string");
                        }
                        if (text[i - 1] == '\r' && i < n && text[i] == '\n') {
                            i++;  // escaped CRLF line continuation
                        }
                    } else if (sc == '\n' || sc == '\r' || sc == '\f') {
                        throw new TextFormatException("Unterminated string in CSS");
                    } else if (sc == quote) {
                        i++;
                        closed = true;
                        break;
                    } else {
                        i++;
                    }
                }
                if (!closed) {
                    throw new TextFormatException("Unclosed string in CSS");
                }
                continue;
            }
            // An escape outside a string skips the next character, so "\{" or "\)" in an
            // identifier does not change the counts.
            if (ch == '\\') {
                if (i + 1 >= n) {
                    throw new TextFormatException("Dangling escape at end of CSS");
                }
                i += 2;
                continue;
            }
            if (ch == '{') {
                brace++;
            } else if (ch == '}') {
                // A count is checked as soon as it drops below zero. "a } {" therefore fails at
                // the first '}', even though the totals would balance.
                brace--;
                if (brace < 0) {
                    throw new TextFormatException("Unbalanced '}' in CSS");
                }
            } else if (ch == '(') {
                paren++;
            } else if (ch == ')') {
                paren--;
                if (paren < 0) {
                    throw new TextFormatException("Unbalanced ')' in CSS");
                }
            }
            i++;
        }

        // Both counts must return to zero. Square brackets are not tracked.
        if (brace != 0 || paren != 0) {
            throw new TextFormatException("Unclosed block or parentheses in CSS");
        }
    }

    // =======================================================================
    // JSON strict parser (byte-level, records member offsets)
    // =======================================================================

    static final int JSON_MAX_DEPTH = 256;

    /**
     * These are the four JSON whitespace bytes. Any wider whitespace is rejected as an unexpected
     * character.
     */
    private static boolean jsonWs(int b) {
        return b == ' ' || b == '\t' || b == '\n' || b == '\r';
    }

    private static boolean hex(int b) {
        return (b >= '0' && b <= '9') || (b >= 'a' && b <= 'f') || (b >= 'A' && b <= 'F');
    }

    /**
     * Returns the first index at or after pos that is not whitespace, or d.length.
     */
    private static int skipWs(byte[] d, int pos) {
        while (pos < d.length && jsonWs(d[pos] & 0xFF)) {
            pos++;
        }
        return pos;
    }

    /**
     * The decoded value of a JSON string together with the index just past its closing quote.
     */
    private record Parsed(String value, int end) {}

    /**
     * Decodes the raw byte run [a, b) as UTF-8 for parseString.
     */
    private static String seg(byte[] d, int a, int b) {
        return new String(d, a, b - a, StandardCharsets.UTF_8);
    }

    /**
     * Checks that four bytes exist at at and that all of them are ASCII hex digits.
     */
    private static boolean hex4(byte[] d, int at) {
        if (at + 4 > d.length) {
            return false;
        }
        for (int k = 0; k < 4; k++) {
            if (!hex(d[at + k] & 0xFF)) {
                return false;
            }
        }
        return true;
    }

    private static Parsed parseString(byte[] d, int pos) throws TextFormatException {
        int n = d.length;
        // A key, array item or value must start with a quote here. Otherwise the error is
        // "Expected JSON string".
        if (!(pos < n && d[pos] == '"')) {
            throw new TextFormatException("Expected JSON string");
        }
        pos++;
        StringBuilder out = new StringBuilder();
        // segStart marks the start of the current run of plain bytes. Runs are flushed only at a
        // quote or a backslash. Both are ASCII, so a run never splits a multi-byte UTF-8 sequence.
        int segStart = pos;
        while (true) {
            if (pos >= n) {
                throw new TextFormatException("Unterminated JSON string");
            }
            int b = d[pos] & 0xFF;
            if (b == '"') {
                if (pos > segStart) {
                    out.append(seg(d, segStart, pos));
                }
                return new Parsed(out.toString(), pos + 1);
            }
            // Bytes below 0x20 must be escaped. Bytes 0x80 and up pass through as parts of UTF-8
            // sequences.
            if (b < 0x20) {
                throw new TextFormatException("Unescaped control character in JSON string");
            }
            if (b == '\\') {
                if (pos > segStart) {
                    out.append(seg(d, segStart, pos));
                }
                // The position after the backslash must exist. A string ending in a lone backslash
                // is reported as an unterminated escape.
                if (++pos >= n) {
                    throw new TextFormatException("Unterminated JSON string escape");
                }
                int esc = d[pos] & 0xFF;
                switch (esc) {
                    case '"' -> out.append('"');
                    case '\\' -> out.append('\\');
                    case '/' -> out.append('/');
                    case 'b' -> out.append('\b');
                    case 'f' -> out.append('\f');
                    case 'n' -> out.append('\n');
                    case 'r' -> out.append('\r');
                    case 't' -> out.append('\t');
                    case 'u' -> {
                    }
                    default -> throw new TextFormatException("Invalid escape sequence in JSON string");
                }
                if (esc == 'u') {
                    if (!(pos + 5 <= n && hex4(d, pos + 1))) {
                        throw new TextFormatException("Invalid \\u escape in JSON string");
                    }
                    int code = Integer.parseInt(
                            Bytes.latin1(Bytes.slice(d, pos + 1, pos + 5)), 16);
                    pos += 5;
                    if (code >= 0xD800 && code <= 0xDBFF) {
                        if (!(pos + 6 <= n && d[pos] == '\\' && d[pos + 1] == 'u' && hex4(d, pos + 2))) {
                            throw new TextFormatException("Unpaired high surrogate in JSON string");
                        }
                        int low = Integer.parseInt(
                                Bytes.latin1(Bytes.slice(d, pos + 2, pos + 6)), 16);
                        if (!(low >= 0xDC00 && low <= 0xDFFF)) {
                            throw new TextFormatException("Invalid surrogate pair in JSON string");
                        }
                        pos += 6;
                        out.appendCodePoint(0x10000 + ((code - 0xD800) << 10) + (low - 0xDC00));
                    } else if (code >= 0xDC00 && code <= 0xDFFF) {
                        throw new TextFormatException("Unpaired low surrogate in JSON string");
                    } else {
                        out.appendCodePoint(code);
                    }
                } else {
                    pos++;
                }
                segStart = pos;
                continue;
            }
            pos++;
        }
    }

    private static boolean digit(byte[] d, int pos) {
        return pos < d.length && d[pos] >= '0' && d[pos] <= '9';
    }

    /**
     * Follows the JSON number grammar and returns the index just past it without converting the
     * value. "-0.5e+3" passes, while "01", "1." and "1e" throw.
     */
    private static int parseNumber(byte[] d, int pos) throws TextFormatException {
        int n = d.length;
        if (pos < n && d[pos] == '-') {
            pos++;
        }
        if (!digit(d, pos)) {
            throw new TextFormatException("Invalid JSON number");
        }
        // A leading 0 must stand alone in the integer part. "0.5" passes, but "012" throws.
        if (d[pos] == '0') {
            pos++;
            if (digit(d, pos)) {
                throw new TextFormatException("Leading zero in JSON number");
            }
        } else {
            while (digit(d, pos)) {
                pos++;
            }
        }
        if (pos < n && d[pos] == '.') {
            pos++;
            if (!digit(d, pos)) {
                throw new TextFormatException("Invalid fractional part in JSON number");
            }
            while (digit(d, pos)) {
                pos++;
            }
        }
        if (pos < n && (d[pos] == 'e' || d[pos] == 'E')) {
            pos++;
            if (pos < n && (d[pos] == '+' || d[pos] == '-')) {
                pos++;
            }
            if (!digit(d, pos)) {
                throw new TextFormatException("Invalid exponent in JSON number");
            }
            while (digit(d, pos)) {
                pos++;
            }
        }
        return pos;
    }

    private static int parseValue(byte[] d, int pos, int depth) throws TextFormatException {
        // The depth check runs before each value is read. This bounds recursion and rejects deep
        // input with an error rather than exhausting the stack.
        if (depth > JSON_MAX_DEPTH) {
            throw new TextFormatException("JSON nesting exceeds maximum depth");
        }
        int n = d.length;
        if (pos >= n) {
            throw new TextFormatException("Unexpected end of JSON");
        }
        int b = d[pos] & 0xFF;
        if (b == '{') {
            // Objects nested below the root pass members as null, so only top-level members are
            // recorded.
            return parseObjectInner(d, pos, depth + 1, null);
        }
        if (b == '[') {
            // Empty arrays are accepted, and whitespace is allowed around items. "[1,]" fails
            // because the next parseValue finds ']'.
            pos = skipWs(d, pos + 1);
            if (pos < n && d[pos] == ']') {
                return pos + 1;
            }
            while (true) {
                // Each array item is parsed one level deeper than the array.
                pos = parseValue(d, pos, depth + 1);
                pos = skipWs(d, pos);
                if (pos >= n) {
                    throw new TextFormatException("Unterminated JSON array");
                }
                if (d[pos] == ']') {
                    return pos + 1;
                }
                if (d[pos] != ',') {
                    throw new TextFormatException("Expected ',' or ']' in JSON array");
                }
                pos = skipWs(d, pos + 1);
            }
        }
        if (b == '"') {
            // The decoded string is discarded. Only validation and the end index matter here.
            return parseString(d, pos).end();
        }
        // Literals are matched byte for byte, so "True" and "nul" both end at "Invalid JSON
        // value".
        if (b == 't' && Bytes.regionEquals(d, pos, Bytes.ascii("true"))) {
            return pos + 4;
        }
        if (b == 'f' && Bytes.regionEquals(d, pos, Bytes.ascii("false"))) {
            return pos + 5;
        }
        if (b == 'n' && Bytes.regionEquals(d, pos, Bytes.ascii("null"))) {
            return pos + 4;
        }
        // parseNumber returns the index after the number. Any trailing text is rejected by the
        // caller.
        if (b == '-' || (b >= '0' && b <= '9')) {
            return parseNumber(d, pos);
        }
        throw new TextFormatException("Invalid JSON value");
    }

    private static int parseObjectInner(byte[] d, int pos, int depth, List<JsonMember> members)
            throws TextFormatException {
        // Receives the object's own depth. Its member values are parsed at that same depth, and
        // parseValue adds a level only for a nested object or array.
        if (depth > JSON_MAX_DEPTH) {
            throw new TextFormatException("JSON nesting exceeds maximum depth");
        }
        int n = d.length;
        if (!(pos < n && d[pos] == '{')) {
            throw new TextFormatException("JSON root must be an object {...}");
        }
        // "{}" and "{ }" return at once without recording any members.
        pos = skipWs(d, pos + 1);
        // seen is scoped to this one object, so the same key is allowed in sibling or nested
        // objects.
        Set<String> seen = new HashSet<>();
        if (pos < n && d[pos] == '}') {
            return pos + 1;
        }
        while (true) {
            int keyStart = pos;
            Parsed key = parseString(d, pos);
            pos = key.end();
            if (!seen.add(key.value())) {
                throw new DuplicateKeyException("Duplicate JSON object key: " + pyRepr(key.value()),
                        key.value());
            }
            pos = skipWs(d, pos);
            if (!(pos < n && d[pos] == ':')) {
                throw new TextFormatException("Expected ':' after JSON object key");
            }
            // valStart skips whitespace after the colon, so a recorded value range starts at the
            // first byte of the value.
            int valStart = skipWs(d, pos + 1);
            int valEnd = parseValue(d, valStart, depth);
            // keyStart is the key's opening quote, and valEnd is exclusive. For {"k": 1} they are
            // 1, 6 and 7.
            if (members != null) {
                members.add(new JsonMember(key.value(), keyStart, valStart, valEnd));
            }
            // A missing ',' between members shows up here as an unexpected byte. A trailing comma
            // fails in the next parseString.
            pos = skipWs(d, valEnd);
            if (pos >= n) {
                throw new TextFormatException("Unterminated JSON object");
            }
            if (d[pos] == '}') {
                return pos + 1;
            }
            if (d[pos] != ',') {
                throw new TextFormatException("Expected ',' or '}' in JSON object");
            }
            pos = skipWs(d, pos + 1);
        }
    }

    private static String pyRepr(String s) {
        // Double quotes are used only when the text contains a single quote and no double quote.
        // The key it's becomes "it's", while a key with both kinds becomes 'a\'b"'.
        String q = s.contains("'") && !s.contains("\"") ? "\"" : "'";
        StringBuilder b = new StringBuilder(q);
        s.codePoints().forEach(c -> {
            if (c == '\\') {
                b.append("\\\\");
            } else if (c == q.charAt(0)) {
                b.append('\\').append((char) c);
            } else if (c == '\n') {
                b.append("\\n");
            } else if (c == '\r') {
                b.append("\\r");
            } else if (c == '\t') {
                b.append("\\t");
            } else if (c < 0x20 || c == 0x7F) {
                // Remaining control characters and DEL are written as \x followed by two
                // lower-case hex digits. For example, U+0001 becomes \x01.
                b.append(String.format("\\x%02x", c));
            } else {
                b.appendCodePoint(c);
            }
        });
        return b.append(q).toString();
    }

    /** Parse a strict top-level JSON object, recording member offsets. */
    static JsonLayout parseJsonObject(byte[] d) throws TextFormatException {
        // A BOM is rejected here, unlike the text formats, whose decodeNoNul drops it.
        if (Bytes.startsWith(d, new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF})) {
            throw new TextFormatException("JSON must not include a UTF-8 BOM");
        }
        // UTF-8 is validated once for the whole input. This is why parseString can decode raw runs
        // without checking them again.
        if (Bytes.utf8(d) == null) {
            throw new TextFormatException("JSON must be valid UTF-8");
        }
        // Leading JSON whitespace is allowed, and the root must be an object. An array or scalar
        // root is rejected.
        int start = skipWs(d, 0);
        if (!(start < d.length && d[start] == '{')) {
            throw new TextFormatException("JSON root must be an object {...}");
        }
        List<JsonMember> members = new ArrayList<>();
        // The root object is parsed at depth 1.
        int end = parseObjectInner(d, start, 1, members);
        // Only whitespace may follow the root object.
        if (skipWs(d, end) != d.length) {
            throw new TextFormatException("Trailing characters after JSON object");
        }
        // end is just past the closing brace, so end - 1 is the index of '}'. The members list is
        // copied into an unmodifiable list.
        return new JsonLayout(start, end - 1, List.copyOf(members));
    }

    /** Parse a JSON array of strings occupying exactly {@code [start, end)}. */
    static List<String> parseJsonStringArray(byte[] d, int start, int end) throws TextFormatException {
        int pos = start;
        // The value must start exactly at start, with no leading whitespace. The error messages
        // refer to the "$sdpp" member.
        if (!(pos < end && d[pos] == '[')) {
            throw new TextFormatException("\"$sdpp\" value must be a JSON array of strings");
        }
        pos = skipWs(d, pos + 1);
        List<String> items = new ArrayList<>();
        // The closing ']' must be the last byte of the range. A range with anything after it is
        // reported as malformed.
        if (pos < end && d[pos] == ']') {
            if (pos + 1 != end) {
                throw new TextFormatException("Malformed \"$sdpp\" array");
            }
            return items;
        }
        while (true) {
            // Each item must be a string. A number or a nested array fails in parseString with
            // "Expected JSON string".
            Parsed s = parseString(d, pos);
            items.add(s.value());
            pos = skipWs(d, s.end());
            // Reaching end without a ']' means the array is not closed within the range.
            if (pos >= end) {
                throw new TextFormatException("Unterminated \"$sdpp\" array");
            }
            if (d[pos] == ']') {
                if (pos + 1 != end) {
                    throw new TextFormatException("Malformed \"$sdpp\" array");
                }
                return items;
            }
            if (d[pos] != ',') {
                throw new TextFormatException("Expected \",\" or \"]\" in \"$sdpp\" array");
            }
            pos = skipWs(d, pos + 1);
        }
    }
}
