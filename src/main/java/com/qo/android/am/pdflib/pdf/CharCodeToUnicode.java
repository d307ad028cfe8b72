/*
 * A map from character codes (or CIDs) to Unicode values. A code maps to one value or to a
 * sequence of them (ligatures); Unicode values are code points. It is filled from a font's
 * encoding, from a ToUnicode CMap (PDF 1.7, section 9.10.3: bfchar and bfrange, with the range's
 * destination as a string or as an array of strings), or from a table file (GlobalParams).
 */
package com.qo.android.am.pdflib.pdf;

import java.util.Hashtable;

public class CharCodeToUnicode
{
    /*
     * single values of codes below 0x10000 (0 = none); codes mapped to sequences, and codes from
     * 0x10000 up, go to the table
     */
    private int[] map;
    private Hashtable<Integer, int[]> seqs;
    // one past the highest mapped code
    private int length;

    public CharCodeToUnicode()
    {
        map = new int[256];
    }

    /**
     * A map of the codes 0 .. u.length - 1 to the single values of u (0 = none); it keeps u.
     */
    CharCodeToUnicode(int[] u)
    {
        map = u;
        length = u.length;
    }

    /**
     * An independent copy of this map.
     */
    CharCodeToUnicode copy()
    {
        CharCodeToUnicode ctu = new CharCodeToUnicode(map.clone());
        ctu.length = length;
        if (seqs != null) {
            ctu.seqs = new Hashtable<Integer, int[]>(seqs);
        }
        return ctu;
    }

    /**
     * One past the highest code that may be mapped.
     */
    public int getLength()
    {
        return length;
    }

    /**
     * Writes the Unicode values of code c into u (at most u.length of them) and returns their
     * count; 0 when c is not mapped.
     */
    public int mapToUnicode(int c, int[] u)
    {
        if (seqs != null) {
            int[] seq = seqs.get(Integer.valueOf(c));
            if (seq != null) {
                int n = Math.min(seq.length, u.length);
                System.arraycopy(seq, 0, u, 0, n);
                return n;
            }
        }
        if (c >= 0 && c < map.length && map[c] != 0) {
            u[0] = map[c];
            return 1;
        }
        return 0;
    }

    /**
     * Maps code c to the first len values of u, replacing its old mapping.
     */
    public void setMapping(int c, int[] u, int len)
    {
        if (c < 0 || len < 1) {
            return;
        }
        if (seqs != null) {
            seqs.remove(Integer.valueOf(c));
        }
        if (len == 1 && c < 0x10000) {
            if (c >= map.length) {
                int[] newMap = new int[Math.min(0x10000, Math.max(c + 1, map.length * 2))];
                System.arraycopy(map, 0, newMap, 0, map.length);
                map = newMap;
            }
            map[c] = u[0];
        } else {
            if (c < map.length) {
                map[c] = 0;
            }
            if (seqs == null) {
                seqs = new Hashtable<Integer, int[]>();
            }
            int[] seq = new int[len];
            System.arraycopy(u, 0, seq, 0, len);
            seqs.put(Integer.valueOf(c), seq);
        }
        length = Math.max(length, c + 1);
    }

    /**
     * Adds the bfchar and bfrange mappings of a ToUnicode CMap; codes of more than nBits bits
     * are skipped.
     */
    void parseCMap(PDFStream str, int nBits)
    {
        int maxCode = nBits >= 31 ? Integer.MAX_VALUE : (1 << nBits) - 1;
        str.reset();
        Lexer lexer = new Lexer(str);
        Object tok;
        while ((tok = lexer.getObj()) != Lexer.EOF) {
            if (tok == "beginbfchar") {
                for (;;) {
                    Object src = lexer.getObj();
                    if (!(src instanceof PDFString)) {
                        break;
                    }
                    Object dst = lexer.getObj();
                    int code = toCode((PDFString)src);
                    if (dst instanceof PDFString && code <= maxCode) {
                        setString(code, (PDFString)dst, 0);
                    }
                }
            } else if (tok == "beginbfrange") {
                for (;;) {
                    Object lo = lexer.getObj();
                    if (!(lo instanceof PDFString)) {
                        break;
                    }
                    Object hi = lexer.getObj();
                    if (!(hi instanceof PDFString)) {
                        break;
                    }
                    int first = toCode((PDFString)lo);
                    int last = Math.min(toCode((PDFString)hi), maxCode);
                    Object dst = lexer.getObj();
                    if (dst instanceof PDFString) {
                        for (int code = first; code <= last && code >= 0; ++code) {
                            setString(code, (PDFString)dst, code - first);
                        }
                    } else if (dst == "[") {
                        int code = first;
                        while ((dst = lexer.getObj()) instanceof PDFString) {
                            if (code <= last) {
                                setString(code++, (PDFString)dst, 0);
                            }
                        }
                    } else {
                        PDFError.error(-1, "Bad bfrange in ToUnicode CMap");
                        break;
                    }
                }
            }
        }
        str.close();
    }

    /*
     * The big-endian value of the bytes of s.
     */
    static int toCode(PDFString s)
    {
        String b = s.getString();
        int code = 0;
        for (int i = 0; i < b.length() && i < 4; ++i) {
            code = (code << 8) | (b.charAt(i) & 0xff);
        }
        return code;
    }

    /*
     * Maps code to the UTF-16BE text of dst, its last value raised by offset.
     */
    private void setString(int code, PDFString dst, int offset)
    {
        String b = dst.getString();
        int[] u = new int[Math.max(1, b.length() / 2)];
        int n = 0;
        if (b.length() == 1) {
            u[n++] = b.charAt(0);
        }
        for (int i = 0; i + 1 < b.length(); i += 2) {
            int c = (b.charAt(i) << 8) | b.charAt(i + 1);
            if (c >= 0xdc00 && c < 0xe000 && n > 0 && u[n - 1] >= 0xd800 && u[n - 1] < 0xdc00) {
                u[n - 1] = 0x10000 + ((u[n - 1] - 0xd800) << 10) + (c - 0xdc00);
            } else {
                u[n++] = c;
            }
        }
        if (n > 0) {
            u[n - 1] += offset;
            setMapping(code, u, n);
        }
    }
}
