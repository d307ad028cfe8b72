/*
 * A CMap of a composite font (PDF 1.7, section 9.7.5): how the bytes of a string split into
 * character codes (the codespace ranges) and which CID each code selects (cidrange, cidchar),
 * with the writing mode and the character collection. Identity-H and Identity-V are built in;
 * other CMaps are parsed from a file (GlobalParams) or from an embedded CMap stream, and a
 * usecmap operator copies the mappings of the CMap it names first. Codes that match no
 * codespace range, or that no mapping covers, select CID 0.
 */
package com.qo.android.am.pdflib.pdf;

import java.util.Vector;

public class CMap
{
    /**
     * The CID of a code and the number of string bytes the code took.
     */
    public static class CIDMapping
    {
        public int cid;
        public int codeLength;
    }

    private static int[] identityMap;

    private String collection;
    private int wMode;
    // codespace ranges: {number of bytes, low, high}
    private Vector<int[]> codespace = new Vector<int[]>();
    // CIDs of one- and two-byte codes; null until a mapping uses them
    private int[] map1;
    private int[] map2;
    // mappings of three- and four-byte codes: {number of bytes, low, high, first CID}; later
    // entries win
    private Vector<int[]> ranges = new Vector<int[]>();

    private CMap()
    {
    }

    /**
     * Identity-H (wMode 0) or Identity-V (wMode 1): two-byte codes, CID = code.
     */
    static synchronized CMap makeIdentity(int wMode)
    {
        if (identityMap == null) {
            identityMap = new int[0x10000];
            for (int i = 0; i < identityMap.length; ++i) {
                identityMap[i] = i;
            }
        }
        CMap cMap = new CMap();
        cMap.collection = "Adobe-Identity";
        cMap.wMode = wMode;
        cMap.codespace.addElement(new int[] {2, 0, 0xffff});
        cMap.map2 = identityMap;
        return cMap;
    }

    /**
     * Parses a CMap from str; collection is the font's, used when the CMap names none.
     */
    static CMap parse(PDFStream str, String collection)
    {
        CMap cMap = new CMap();
        cMap.collection = collection;
        String registry = null;
        str.reset();
        Lexer lexer = new Lexer(str);
        Object prev2 = null;
        Object prev = null;
        Object tok;
        while ((tok = lexer.getObj()) != Lexer.EOF) {
            if (tok == "usecmap") {
                if (prev instanceof String && ((String)prev).startsWith("/")) {
                    CMap used = GlobalParams.obj.getCMap(collection, ((String)prev).substring(1));
                    if (used != null) {
                        cMap.copyFrom(used);
                    } else {
                        PDFError.error(-1, "Unknown CMap '" + prev + "' in usecmap");
                    }
                }
            } else if (tok == "begincodespacerange") {
                Object lo;
                while ((lo = lexer.getObj()) instanceof PDFString) {
                    Object hi = lexer.getObj();
                    int n = ((PDFString)lo).getString().length();
                    if (hi instanceof PDFString && n >= 1 && n <= 4) {
                        cMap.codespace.addElement(new int[] {n, CharCodeToUnicode.toCode((PDFString)lo),
                                                             CharCodeToUnicode.toCode((PDFString)hi)});
                    }
                }
            } else if (tok == "begincidrange" || tok == "begincidchar") {
                boolean range = tok == "begincidrange";
                Object lo;
                while ((lo = lexer.getObj()) instanceof PDFString) {
                    Object hi = range ? lexer.getObj() : lo;
                    Object cid = lexer.getObj();
                    if (hi instanceof PDFString && cid instanceof Integer) {
                        cMap.addRange(((PDFString)lo).getString().length(),
                                      CharCodeToUnicode.toCode((PDFString)lo),
                                      CharCodeToUnicode.toCode((PDFString)hi), ((Integer)cid).intValue());
                    }
                }
            } else if (tok == "def" && prev2 == "/WMode" && prev instanceof Integer) {
                cMap.wMode = ((Integer)prev).intValue();
            } else if (prev == "/Registry" && tok instanceof PDFString) {
                registry = ((PDFString)tok).getString();
            } else if (prev == "/Ordering" && tok instanceof PDFString && registry != null) {
                cMap.collection = registry + "-" + ((PDFString)tok).getString();
            }
            prev2 = prev;
            prev = tok;
        }
        str.close();
        if (cMap.collection != null) {
            cMap.collection = cMap.collection.intern();
        }
        return cMap;
    }

    private void copyFrom(CMap used)
    {
        codespace.addAll(used.codespace);
        map1 = used.map1 != null ? used.map1.clone() : null;
        map2 = used.map2 != null ? used.map2.clone() : null;
        ranges.addAll(used.ranges);
        wMode = used.wMode;
    }

    private void addRange(int nBytes, int lo, int hi, int cid)
    {
        if (nBytes == 1 || nBytes == 2) {
            int[] map = nBytes == 1 ? map1 : map2;
            if (map == null) {
                map = new int[nBytes == 1 ? 0x100 : 0x10000];
                if (nBytes == 1) {
                    map1 = map;
                } else {
                    map2 = map;
                }
            }
            for (int code = lo; code <= hi && code < map.length; ++code) {
                map[code] = cid + code - lo;
            }
        } else if (nBytes <= 4 && lo <= hi) {
            ranges.addElement(new int[] {nBytes, lo, hi, cid});
        }
    }

    /**
     * The code that starts at s[i] and its CID. A code that matches no codespace range takes as
     * many bytes as the shortest range (at most the bytes left) and gives CID 0.
     */
    public CIDMapping getCID(String s, int i)
    {
        CIDMapping m = new CIDMapping();
        int left = s.length() - i;
        int code = 0;
        for (int n = 1; n <= 4 && n <= left; ++n) {
            code = (code << 8) | (s.charAt(i + n - 1) & 0xff);
            if (inCodespace(n, code)) {
                m.codeLength = n;
                m.cid = lookup(n, code);
                return m;
            }
        }
        int n = 4;
        for (int k = 0; k < codespace.size(); ++k) {
            n = Math.min(n, codespace.elementAt(k)[0]);
        }
        m.codeLength = Math.max(1, Math.min(n, left));
        return m;
    }

    private boolean inCodespace(int n, int code)
    {
        for (int k = 0; k < codespace.size(); ++k) {
            int[] r = codespace.elementAt(k);
            if (r[0] != n) {
                continue;
            }
            // each byte lies within the bytes of low and high at its place
            int b;
            for (b = 0; b < n; ++b) {
                int shift = 8 * (n - 1 - b);
                int c = (code >> shift) & 0xff;
                if (c < ((r[1] >> shift) & 0xff) || c > ((r[2] >> shift) & 0xff)) {
                    break;
                }
            }
            if (b == n) {
                return true;
            }
        }
        return false;
    }

    private int lookup(int n, int code)
    {
        if (n == 1) {
            return map1 != null ? map1[code] : 0;
        }
        if (n == 2) {
            return map2 != null ? map2[code] : 0;
        }
        for (int k = ranges.size() - 1; k >= 0; --k) {
            int[] r = ranges.elementAt(k);
            if (r[0] == n && code >= r[1] && code <= r[2]) {
                return r[3] + code - r[1];
            }
        }
        return 0;
    }

    /**
     * 0 for horizontal, 1 for vertical writing.
     */
    public int getWMode()
    {
        return wMode;
    }

    /**
     * The character collection, "Registry-Ordering".
     */
    public String getCollection()
    {
        return collection;
    }
}
