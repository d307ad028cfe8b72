/*
 * Splits PDF data into tokens (PDF 1.7, section 7.2 and 7.3): numbers (Integer, or Double when
 * they have a fraction or do not fit an int), literal and hex strings (PDFString), names (interned
 * Strings with their "/"), booleans, and keywords. Keywords and the delimiters "[", "]", "<<",
 * ">>", "{", "}" are returned as interned Strings without "/", which tells them from names; "null"
 * is the keyword "null". The end of the data is EOF. Comments are skipped.
 */
package com.qo.android.am.pdflib.pdf;

/**
 * Tokens are read one at a time through getObj, which keeps at most one character of look-ahead in
 * peek; every read of the stream goes through getChar or lookChar, so getPos can allow for a
 * character held back.
 */
class Lexer
{
    /**
     * A unique sentinel compared by identity, so no token that is read can ever equal it.
     */
    static final Object EOF = new Object();

    /*
     * character classes: 0 regular, 1 white space, 2 delimiter
     */
    private static final byte[] CHAR_CLASS = new byte[256];

    static {
        // NUL, tab, line feed, form feed, carriage return and space are white space; every
        // character not listed here or among the delimiters stays 0 (regular), '#' included.
        CHAR_CLASS[0] = CHAR_CLASS['\t'] = CHAR_CLASS['\n'] = CHAR_CLASS['\f'] = 1;
        CHAR_CLASS['\r'] = CHAR_CLASS[' '] = 1;
        String delims = "()<>[]{}/%";
        for (int i = 0; i < delims.length(); ++i) {
            CHAR_CLASS[delims.charAt(i)] = 2;
        }
    }

    private final PDFStream str;
    // one character of look-ahead; -2 when there is none
    private int peek = -2;

    /**
     * The stream must be reset by the caller.
     */
    Lexer(PDFStream str)
    {
        this.str = str;
    }

    static boolean isSpace(int c)
    {
        // The range check makes -1 (end of data) neither white space nor regular, so the token
        // loops stop there.
        return c >= 0 && c < 256 && CHAR_CLASS[c] == 1;
    }

    private static boolean isRegular(int c)
    {
        return c >= 0 && c < 256 && CHAR_CLASS[c] == 0;
    }

    PDFStream getStream()
    {
        return str;
    }

    int getChar()
    {
        // -2 marks an empty look-ahead because -1 is a real result, the end of the data, and has
        // to be remembered like any other character.
        int c = peek != -2 ? peek : str.getChar();
        peek = -2;
        return c;
    }

    int lookChar()
    {
        if (peek == -2) {
            peek = str.getChar();
        }
        return peek;
    }

    /**
     * Offset of the next character; the stream must be a BaseStream.
     */
    long getPos()
    {
        // A character held in peek has already been taken from the stream, so the position is one
        // too far; a held -1 took nothing, so nothing is subtracted.
        return ((BaseStream)str).getPos() - (peek >= 0 ? 1 : 0);
    }

    Object getObj()
    {
        int c;
        for (;;) {
            // The loop skips white space and % comments; a comment stops before its line end,
            // which the next pass then skips as white space.
            if ((c = getChar()) == -1) {
                return EOF;
            }
            if (c == '%') {
                while ((c = lookChar()) != -1 && c != '\r' && c != '\n') {
                    getChar();
                }
            } else if (!isSpace(c)) {
                break;
            }
        }
        switch (c) {
        case '0': case '1': case '2': case '3': case '4': case '5': case '6': case '7': case '8':
        case '9': case '+': case '-': case '.':
            // A lone sign or dot has no digits and yields 0, e.g. "-" gives Integer 0.
            return getNumber(c);
        case '(':
            return getLiteralString();
        case '/':
            return getName();
        case '[':
            return "[";
        case ']':
            return "]";
        case '{':
            return "{";
        case '}':
            return "}";
        case '<':
            // One character of look-ahead decides between a dictionary start "<<" and a hex
            // string.
            if (lookChar() == '<') {
                getChar();
                return "<<";
            }
            return getHexString();
        case '>':
            if (lookChar() == '>') {
                getChar();
                return ">>";
            }
            // A stray '>' or ')' is reported and dropped, and the next token is returned in its
            // place.
            PDFError.error(-1, "Illegal character '>'");
            return getObj();
        case ')':
            PDFError.error(-1, "Illegal character ')'");
            return getObj();
        default:
            // Any other run of regular characters is a keyword; interning lets callers compare
            // keywords with ==.
            StringBuilder sb = new StringBuilder();
            sb.append((char)c);
            while (isRegular(lookChar())) {
                sb.append((char)getChar());
            }
            String s = sb.toString();
            if (s.equals("true")) {
                return Boolean.TRUE;
            } else if (s.equals("false")) {
                return Boolean.FALSE;
            }
            return s.intern();
        }
    }

    private Object getNumber(int c)
    {
        boolean neg = c == '-';
        boolean real = c == '.';
        // The integer part accumulates in a long and the digits after the dot in frac and scale:
        // "12.05" gives ip 12, frac 5 and scale 100, so 12.05; a second dot ends the number.
        long ip = c >= '0' && c <= '9' ? c - '0' : 0;
        double frac = 0;
        double scale = 1;
        for (;;) {
            c = lookChar();
            if (c >= '0' && c <= '9') {
                getChar();
                if (real) {
                    frac = frac * 10 + (c - '0');
                    scale *= 10;
                } else {
                    ip = ip * 10 + (c - '0');
                }
            } else if (c == '.' && !real) {
                getChar();
                real = true;
            } else {
                break;
            }
        }
        // Whole numbers above Integer.MAX_VALUE become Double, e.g. 3000000000 gives 3.0E9;
        // "-2147483648" also becomes a Double, since its magnitude is checked before the sign is
        // applied.
        if (!real && ip <= Integer.MAX_VALUE) {
            return Integer.valueOf((int)(neg ? -ip : ip));
        }
        double d = ip + frac / scale;
        return Double.valueOf(neg ? -d : d);
    }

    private PDFString getLiteralString()
    {
        StringBuilder sb = new StringBuilder();
        // depth counts the unescaped parentheses, so (a(b)c) keeps its inner pair, and only the
        // ')' that brings depth back to 0 ends the string.
        int depth = 1;
        int c;
        for (;;) {
            if ((c = getChar()) == -1) {
                PDFError.error(-1, "Unterminated string");
                break;
            }
            if (c == '(') {
                ++depth;
            } else if (c == ')') {
                if (--depth == 0) {
                    break;
                }
            } else if (c == '\r') {
                // an end of line in a string reads as a line feed
                if (lookChar() == '\n') {
                    getChar();
                }
                c = '\n';
            } else if (c == '\\') {
                c = getChar();
                switch (c) {
                case 'n':
                    c = '\n';
                    break;
                case 'r':
                    c = '\r';
                    break;
                case 't':
                    c = '\t';
                    break;
                case 'b':
                    c = '\b';
                    break;
                case 'f':
                    c = '\f';
                    break;
                // A backslash before an end of line is a line continuation, so nothing is
                // appended.
                case '\r':
                    if (lookChar() == '\n') {
                        getChar();
                    }
                    continue;
                case '\n':
                    continue;
                // A backslash at the end of the data appends nothing; the next getChar returns -1
                // and the string is reported as unterminated.
                case -1:
                    continue;
                default:
                    if (c >= '0' && c <= '7') {
                        c -= '0';
                        // Up to three octal digits are read, and the & 0xff keeps the low byte,
                        // e.g. \777 (511) gives 255.
                        for (int i = 0; i < 2 && lookChar() >= '0' && lookChar() <= '7'; ++i) {
                            c = (c << 3) + (getChar() - '0');
                        }
                        c &= 0xff;
                    }
                    // any other escaped character stands for itself
                    break;
                }
            }
            sb.append((char)c);
        }
        return new PDFString(sb.toString());
    }

    private PDFString getHexString()
    {
        StringBuilder sb = new StringBuilder();
        int hi = -1;
        int c;
        while ((c = getChar()) != '>') {
            if (c == -1) {
                PDFError.error(-1, "Unterminated hex string");
                break;
            }
            int d = Character.digit(c, 16);
            if (d < 0) {
                // White space between the digits is skipped silently; any other non-hex character
                // is reported and dropped.
                if (!isSpace(c)) {
                    PDFError.error(-1, "Illegal character in hex string");
                }
            } else if (hi < 0) {
                hi = d;
            } else {
                sb.append((char)((hi << 4) | d));
                hi = -1;
            }
        }
        if (hi >= 0) {
            // An odd number of digits pads the last one with 0, e.g. <ABC> gives 0xAB, 0xC0.
            sb.append((char)(hi << 4));
        }
        return new PDFString(sb.toString());
    }

    private String getName()
    {
        StringBuilder sb = new StringBuilder("/");
        while (isRegular(lookChar())) {
            int c = getChar();
            // #xx puts in the byte xx, so "/A#20B" gives "/A B"; with one hex digit c becomes that
            // digit's value, and with none the '#' is kept as it is.
            if (c == '#') {
                int hi = Character.digit(lookChar(), 16);
                if (hi >= 0) {
                    getChar();
                    int lo = Character.digit(lookChar(), 16);
                    if (lo >= 0) {
                        getChar();
                        c = (hi << 4) | lo;
                    } else {
                        c = hi;
                    }
                }
            }
            sb.append((char)c);
        }
        // Interning lets callers compare names with ==, as LinkDest does with "/XYZ".
        return sb.toString().intern();
    }
}
