/*
 * The built-in encodings of simple fonts (PDF 1.7, Annex D) as tables from code to Unicode:
 * StandardEncoding, WinAnsiEncoding, MacRomanEncoding, and the built-in encodings of the Symbol
 * and ZapfDingbats fonts where they map simply to Unicode (other codes of those two are passed
 * through). Also glyph names to Unicode for /Differences: the names that the Standard, WinAnsi,
 * MacRoman and Symbol encodings use, the f-ligatures, and the "uniXXXX[XXXX...]" (its first
 * group) and "uXXXX[XX]" forms; a suffix after a period is dropped ("a.sc" is "a"). There is no
 * full glyph list, so other names map to nothing.
 */
package com.qo.android.am.pdflib.pdf;

import java.util.Hashtable;

class FontEncodings
{
    /*
     * Names of the codes 0x20-0x7e and 0xa1-0xff of Latin-1, in code order; each name stands for
     * the Unicode value equal to its code ("-" for the soft hyphen, which has no name).
     */
    private static final String ASCII_NAMES =
        "space exclam quotedbl numbersign dollar percent ampersand quotesingle parenleft " +
        "parenright asterisk plus comma hyphen period slash zero one two three four five six " +
        "seven eight nine colon semicolon less equal greater question at A B C D E F G H I J K L " +
        "M N O P Q R S T U V W X Y Z bracketleft backslash bracketright asciicircum underscore " +
        "grave a b c d e f g h i j k l m n o p q r s t u v w x y z braceleft bar braceright " +
        "asciitilde";
    private static final String LATIN1_NAMES =
        "exclamdown cent sterling currency yen brokenbar section dieresis copyright ordfeminine " +
        "guillemotleft logicalnot - registered macron degree plusminus twosuperior threesuperior " +
        "acute mu paragraph periodcentered cedilla onesuperior ordmasculine guillemotright " +
        "onequarter onehalf threequarters questiondown Agrave Aacute Acircumflex Atilde " +
        "Adieresis Aring AE Ccedilla Egrave Eacute Ecircumflex Edieresis Igrave Iacute " +
        "Icircumflex Idieresis Eth Ntilde Ograve Oacute Ocircumflex Otilde Odieresis multiply " +
        "Oslash Ugrave Uacute Ucircumflex Udieresis Yacute Thorn germandbls agrave aacute " +
        "acircumflex atilde adieresis aring ae ccedilla egrave eacute ecircumflex edieresis " +
        "igrave iacute icircumflex idieresis eth ntilde ograve oacute ocircumflex otilde " +
        "odieresis divide oslash ugrave uacute ucircumflex udieresis yacute thorn ydieresis";
    /*
     * The other names of the three encodings, each followed by its Unicode value in hex.
     */
    private static final String OTHER_NAMES =
        "quoteright 2019 quoteleft 2018 fraction 2044 florin 0192 quotedblleft 201c " +
        "guilsinglleft 2039 guilsinglright 203a fi fb01 fl fb02 endash 2013 dagger 2020 " +
        "daggerdbl 2021 bullet 2022 quotesinglbase 201a quotedblbase 201e quotedblright 201d " +
        "ellipsis 2026 perthousand 2030 circumflex 02c6 tilde 02dc breve 02d8 dotaccent 02d9 " +
        "ring 02da hungarumlaut 02dd ogonek 02db caron 02c7 emdash 2014 Lslash 0141 lslash 0142 " +
        "OE 0152 oe 0153 dotlessi 0131 Euro 20ac Scaron 0160 scaron 0161 Zcaron 017d " +
        "zcaron 017e Ydieresis 0178 trademark 2122 notequal 2260 infinity 221e lessequal 2264 " +
        "greaterequal 2265 partialdiff 2202 summation 2211 product 220f pi 03c0 integral 222b " +
        "Omega 03a9 radical 221a approxequal 2248 Delta 2206 lozenge 25ca minus 2212 ff fb00 " +
        "ffi fb03 ffl fb04 dotlessj 0237";

    /*
     * Codes 0xa0-0xff of StandardEncoding (0 = undefined).
     */
    private static final String STANDARD_HIGH =
        "\0\u00a1\u00a2\u00a3\u2044\u00a5\u0192\u00a7\u00a4\u0027\u201c\u00ab\u2039\u203a\ufb01\ufb02" +
        "\0\u2013\u2020\u2021\u00b7\0\u00b6\u2022\u201a\u201e\u201d\u00bb\u2026\u2030\0\u00bf" +
        "\0\u0060\u00b4\u02c6\u02dc\u00af\u02d8\u02d9\u00a8\0\u02da\u00b8\0\u02dd\u02db\u02c7" +
        "\u2014\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0" +
        "\0\u00c6\0\u00aa\0\0\0\0\u0141\u00d8\u0152\u00ba\0\0\0\0" +
        "\0\u00e6\0\0\0\u0131\0\0\u0142\u00f8\u0153\u00df\0\0\0\0";
    /*
     * Codes 0x80-0x9f of WinAnsiEncoding (0 = undefined); 0xa0-0xff are Latin-1.
     */
    private static final String WIN_ANSI_80 =
        "\u20ac\0\u201a\u0192\u201e\u2026\u2020\u2021\u02c6\u2030\u0160\u2039\u0152\0\u017d\0" +
        "\0\u2018\u2019\u201c\u201d\u2022\u2013\u2014\u02dc\u2122\u0161\u203a\u0153\0\u017e\u0178";
    /*
     * Codes 0x80-0xff of MacRomanEncoding.
     */
    private static final String MAC_ROMAN_80 =
        "\u00c4\u00c5\u00c7\u00c9\u00d1\u00d6\u00dc\u00e1\u00e0\u00e2\u00e4\u00e3\u00e5\u00e7\u00e9\u00e8" +
        "\u00ea\u00eb\u00ed\u00ec\u00ee\u00ef\u00f1\u00f3\u00f2\u00f4\u00f6\u00f5\u00fa\u00f9\u00fb\u00fc" +
        "\u2020\u00b0\u00a2\u00a3\u00a7\u2022\u00b6\u00df\u00ae\u00a9\u2122\u00b4\u00a8\u2260\u00c6\u00d8" +
        "\u221e\u00b1\u2264\u2265\u00a5\u00b5\u2202\u2211\u220f\u03c0\u222b\u00aa\u00ba\u03a9\u00e6\u00f8" +
        "\u00bf\u00a1\u00ac\u221a\u0192\u2248\u2206\u00ab\u00bb\u2026\u00a0\u00c0\u00c3\u00d5\u0152\u0153" +
        "\u2013\u2014\u201c\u201d\u2018\u2019\u00f7\u25ca\u00ff\u0178\u2044\u00a4\u2039\u203a\ufb01\ufb02" +
        "\u2021\u00b7\u201a\u201e\u2030\u00c2\u00ca\u00c1\u00cb\u00c8\u00cd\u00ce\u00cf\u00cc\u00d3\u00d4" +
        "\0\u00d2\u00da\u00db\u00d9\u0131\u02c6\u02dc\u00af\u02d8\u02d9\u02da\u00b8\u02dd\u02db\u02c7";
    /*
     * Codes 0x20-0x7e of the Symbol font: Greek letters and mathematical signs (0 = passed
     * through).
     */
    private static final String SYMBOL_20 =
        " !\u2200#\u2203%&\u220b()\u2217+,\u2212./0123456789:;<=>?" +
        "\u2245\u0391\u0392\u03a7\u0394\u0395\u03a6\u0393\u0397\u0399\u03d1\u039a\u039b\u039c\u039d\u039f" +
        "\u03a0\u0398\u03a1\u03a3\u03a4\u03a5\u03c2\u03a9\u039e\u03a8\u0396[\u2234]\u22a5_" +
        "\0\u03b1\u03b2\u03c7\u03b4\u03b5\u03c6\u03b3\u03b7\u03b9\u03d5\u03ba\u03bb\u03bc\u03bd\u03bf" +
        "\u03c0\u03b8\u03c1\u03c3\u03c4\u03c5\u03d6\u03c9\u03be\u03c8\u03b6{|}\u223c";
    /*
     * The names of the Symbol font's codes 0x20-0x7e, in code order.
     */
    private static final String SYMBOL_NAMES =
        "space exclam universal numbersign existential percent ampersand suchthat parenleft " +
        "parenright asteriskmath plus comma minus period slash zero one two three four five six " +
        "seven eight nine colon semicolon less equal greater question congruent Alpha Beta Chi " +
        "Delta Epsilon Phi Gamma Eta Iota theta1 Kappa Lambda Mu Nu Omicron Pi Theta Rho Sigma " +
        "Tau Upsilon sigma1 Omega Xi Psi Zeta bracketleft therefore bracketright perpendicular " +
        "underscore radicalex alpha beta chi delta epsilon phi gamma eta iota phi1 kappa lambda " +
        "mu nu omicron pi theta rho sigma tau upsilon omega1 omega xi psi zeta braceleft bar " +
        "braceright similar";

    static final int STANDARD = 0;
    static final int WIN_ANSI = 1;
    static final int MAC_ROMAN = 2;
    static final int SYMBOL = 3;
    static final int ZAPF_DINGBATS = 4;
    /** Codes stand for the Unicode values equal to them. */
    static final int PASS_THROUGH = 5;

    private static Hashtable<String, Integer> glyphNames;

    /**
     * A new code-to-Unicode table (256 entries, 0 = none) for one of the encodings above.
     */
    static int[] getEncoding(int enc)
    {
        int[] u = new int[256];
        for (int c = 0x20; c < 0x7f; ++c) {
            u[c] = c;
        }
        switch (enc) {
        case STANDARD:
            u[0x27] = 0x2019;
            u[0x60] = 0x2018;
            copy(u, 0xa0, STANDARD_HIGH);
            break;
        case WIN_ANSI:
            copy(u, 0x80, WIN_ANSI_80);
            for (int c = 0xa0; c < 0x100; ++c) {
                u[c] = c;
            }
            break;
        case MAC_ROMAN:
            copy(u, 0x80, MAC_ROMAN_80);
            break;
        case SYMBOL:
            for (int c = 0; c < 0x100; ++c) {
                u[c] = c;
            }
            copy(u, 0x20, SYMBOL_20);
            u[0x60] = 0x60;
            break;
        case ZAPF_DINGBATS:
            // the Dingbats block follows this font's codes, except where the glyph was already
            // in Unicode elsewhere
            for (int c = 0; c < 0x100; ++c) {
                u[c] = c > 0x20 && c < 0x7f ? 0x2700 + c - 0x20 : c;
            }
            u[0x25] = 0x260e;
            u[0x2a] = 0x261b;
            u[0x2b] = 0x261e;
            u[0x48] = 0x2605;
            u[0x6c] = 0x25cf;
            u[0x6e] = 0x25a0;
            u[0x73] = 0x25b2;
            u[0x74] = 0x25bc;
            u[0x75] = 0x25c6;
            u[0x77] = 0x25d7;
            break;
        default:
            for (int c = 0; c < 0x100; ++c) {
                u[c] = c;
            }
            break;
        }
        return u;
    }

    private static void copy(int[] u, int start, String table)
    {
        for (int i = 0; i < table.length(); ++i) {
            u[start + i] = table.charAt(i);
        }
    }

    /**
     * The Unicode value of a glyph name without its "/", or 0 when it is not known.
     */
    static int glyphNameToUnicode(String name)
    {
        int dot = name.indexOf('.');
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        Integer u = getGlyphNames().get(name);
        if (u != null) {
            return u.intValue();
        }
        int n = name.length();
        if (n >= 7 && n % 4 == 3 && name.startsWith("uni")) {
            return parseHex(name.substring(0, 7), 3);
        }
        if (n >= 5 && n <= 7 && name.charAt(0) == 'u') {
            return parseHex(name, 1);
        }
        return 0;
    }

    private static int parseHex(String s, int start)
    {
        try {
            int u = Integer.parseInt(s.substring(start), 16);
            return u >= 0 && u <= 0x10ffff ? u : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static synchronized Hashtable<String, Integer> getGlyphNames()
    {
        if (glyphNames == null) {
            glyphNames = new Hashtable<String, Integer>();
            String[] names = ASCII_NAMES.split(" ");
            for (int i = 0; i < names.length; ++i) {
                glyphNames.put(names[i], Integer.valueOf(0x20 + i));
            }
            names = LATIN1_NAMES.split(" ");
            for (int i = 0; i < names.length; ++i) {
                glyphNames.put(names[i], Integer.valueOf(0xa1 + i));
            }
            glyphNames.remove("-");
            names = OTHER_NAMES.split(" ");
            for (int i = 0; i + 1 < names.length; i += 2) {
                glyphNames.put(names[i], Integer.valueOf(Integer.parseInt(names[i + 1], 16)));
            }
            names = SYMBOL_NAMES.split(" ");
            for (int i = 0; i < names.length; ++i) {
                if (SYMBOL_20.charAt(i) != 0 && !glyphNames.containsKey(names[i])) {
                    glyphNames.put(names[i], Integer.valueOf(SYMBOL_20.charAt(i)));
                }
            }
        }
        return glyphNames;
    }
}
