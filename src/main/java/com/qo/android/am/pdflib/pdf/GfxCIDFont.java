/*
 * Builds a composite (Type 0) PDF font from its font dictionary and decodes text strings into CIDs
 * with their Unicode values and metrics. The constructor reads the descendant font, character
 * collection, ToUnicode data, CMap, optional CID-to-GID table and the W/W2 width arrays, and
 * stores them in fields. getNextChar then uses the CMap to split a string into codes and looks up
 * widths in sorted exception tables by binary search. The constructor must sort those tables
 * before getNextChar runs, because the search relies on their order. clone shares the CMap,
 * Unicode map and width tables, but copies the CID-to-GID array.
 */
package com.qo.android.am.pdflib.pdf;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Font whose glyphs are addressed by CID rather than by single-byte codes; isCIDFont always
 * reports true.
 */
class GfxCIDFont extends GfxFont
{

    /*
     * widths
     */
    private CIDWidths widths;

    /*
     * CID to GID mapping table (for embedded TrueType fonts)
     */
    private int[] cidToGID;
    /**
     * Count of valid entries in cidToGID; the array may be longer because it grows by doubling, so
     * readers must use this length and not cidToGID.length.
     */
    private int cidToGIDLen;

    /*
     * CMap used to decode character codes into CIDs
     */
    private CMap cMap;

    /**
     * Leaves every field at its Java default; clone uses it and then fills the fields itself.
     */
    GfxCIDFont()
    {

    }

    /**
     * Throws SyntaxException when a required entry (DescendantFonts, Subtype, CIDSystemInfo or
     * Encoding) is missing or malformed. Problems in CIDToGIDMap, W and W2 are only reported
     * through PDFError, and parsing goes on.
     */
    GfxCIDFont(XRef xref, PDFRef fontRef, String tagA, PDFDict fontDict) throws SyntaxException
    {
        super(fontRef, tagA);

        int[] uBuf = new int[8];
        String collection;
        String cMapName;
        CharCodeToUnicode utu;
        PDFArray wArray;
        Object obj1;
        Object obj2;
        Object obj3;
        WidthExcep[] newExceps;
        int excepsSize;
        int n;
        int cid;
        int i;
        Object obj4;
        PDFStream cidToGIDStream;
        int c;
        int[] newCidToGID;
        int cidToGIDSize;
        PDFDict desFontDict;
        Object obj0;

        // Defaults that apply when the font descriptor gives no values; readFontDescriptor runs
        // later and may overwrite them.
        ascent = 950;
        descent = -350;
        fontBBox[3] = fontBBox[2] = fontBBox[1] = fontBBox[0] = 0;
        cMap = null;
        widths = new CIDWidths();
        cidToGID = null;
        cidToGIDLen = 0;

        // get the descendant font
        obj0 = fontDict.lookup("/DescendantFonts");
        // Only the first element of the DescendantFonts array is used; any further elements are
        // ignored.
        if (obj0 instanceof PDFArray) {
            obj1 = ((PDFArray)obj0).get(0);
            if (obj1 instanceof PDFDict) {
                desFontDict = (PDFDict)obj1;
            } else {
                throw new SyntaxException("Bad descendant font in Type 0 font");
            }
        } else {
            throw new SyntaxException("Missing DescendantFonts entry in Type 0 font");
        }

        // get the descendant font type
        obj1 = desFontDict.lookup("/Subtype");
        if (obj1 == null) {
            throw new SyntaxException("Missing Subtype entry in Type 0 descendant font");
        }
        // Compares names with ==, which in Java matches only the identical String instance, so
        // this test holds only if lookup returns the same interned name as the literal.
        if (obj1 == "/CIDFontType0") {
            // CIDFontType0
            type = 8;
        } else if (obj1 == "/CIDFontType2") {
            // CIDFontType2
            type = 11;
        } else {
            throw new SyntaxException("Unknown Type 0 descendant font type '" +
                                      (obj1 instanceof String ? (String)obj1 : "???") + "'");
        }

        // get info from font descriptor
        readFontDescriptor(xref, desFontDict);

        // look for an external font file
        findExtFontFile();

        // get the character collection
        obj1 = desFontDict.lookup("/CIDSystemInfo");
        if (!(obj1 instanceof PDFDict)) {
            throw new SyntaxException("Missing CIDSystemInfo dictionary in Type 0 descendant font");
        }
        obj2 = ((PDFDict)obj1).lookup("/Registry");
        obj3 = ((PDFDict)obj1).lookup("/Ordering");
        if (!(obj2 instanceof PDFString) || !(obj3 instanceof PDFString)) {
            throw new SyntaxException("Invalid CIDSystemInfo dictionary in Type 0 descendant font");
        }
        // The collection is built as "Registry-Ordering". intern() makes it the same instance as
        // equal literals, which the reference comparisons on the next lines and the name checks
        // rely on.
        collection = (((PDFString)obj2).getString() + "-" +
                      ((PDFString)obj3).getString()).intern();

        // look for a ToUnicode CMap, falling back to the collection's mapping
        ctu = readToUnicodeCMap(fontDict, 16, null);
        // Identity and UCS collections get no collection-wide Unicode table, so they keep a null
        // ctu unless a ToUnicode CMap was found.
        if (ctu == null && collection != "Adobe-Identity" && collection != "Adobe-UCS") {
            ctu = GlobalParams.obj.getCIDToUnicode(collection);
        }

        // remap the Unicode values through a per-font Unicode-to-Unicode table
        if (name != null) {
            utu = GlobalParams.obj.getUnicodeToUnicode(name);
            if (utu != null) {
                if (ctu != null) {
                    // For each code that maps to at least one Unicode value, only the first value
                    // is passed through utu. When utu returns at least one value, the whole
                    // mapping for that code is replaced with those values.
                    for (c = 0; c < ctu.getLength(); ++c) {
                        if (ctu.mapToUnicode(c, uBuf) >= 1) {
                            n = utu.mapToUnicode(uBuf[0], uBuf);
                            if (n >= 1)
                                ctu.setMapping(c, uBuf, n);
                        }
                    }
                } else {
                    // With no other Unicode source, the per-font table itself serves as the
                    // code-to-Unicode map.
                    ctu = utu;
                }
            }
        }

        // get the CMap name
        obj1 = fontDict.lookup("/Encoding");
        // Encoding must be a name such as "/Identity-H"; the leading slash is removed before the
        // CMap is loaded, giving "Identity-H".
        if (!(obj1 instanceof String) || !((String)obj1).startsWith("/")) {
            throw new SyntaxException("Missing or invalid Encoding entry in Type 0 font");
        }
        cMapName = ((String)obj1).substring(1);

        // load the CMap
        cMap = GlobalParams.obj.getCMap(collection, cMapName);

        // CID to GID mapping (for embedded TrueType fonts)
        if (type == 11) {
            // Only CIDFontType2 fonts (type 11) read a CID-to-GID table.
            obj2 = desFontDict.lookup("/CIDToGIDMap");
            if (obj2 instanceof PDFStream) {
                cidToGIDStream = (PDFStream)obj2;
                cidToGIDLen = 0;
                // Initial capacity of 64 entries; it doubles whenever full, to 128, 256 and so on.
                cidToGIDSize = 64;
                cidToGID = new int[cidToGIDSize];
                cidToGIDStream.reset();
                for (;;) {
                    // Each entry takes two bytes, so a stream with an odd byte count drops its
                    // last byte.
                    if ((c = cidToGIDStream.getChar()) == -1)
                        break;

                    int c2;
                    if ((c2 = cidToGIDStream.getChar()) == -1)
                        break;
                    if (cidToGIDLen == cidToGIDSize) {
                        cidToGIDSize *= 2;
                        newCidToGID = new int[cidToGIDSize];
                        System.arraycopy(cidToGID, 0,
                                         newCidToGID, 0, cidToGIDLen);

                        cidToGID = newCidToGID;
                    }
                    // Big-endian 16-bit GID indexed by CID: for example, bytes 0x01 and 0x2C give
                    // (1 << 8) + 44 = 300.
                    cidToGID[cidToGIDLen++] = (c << 8) + c2;
                }
                cidToGIDStream.close();
            } else if (obj2 != "/Identity" && obj2 != null) {
                // An Identity or missing map leaves cidToGID null with length 0; any other value
                // is reported and otherwise ignored.
                PDFError.error(-1, "Invalid CIDToGIDMap entry in CID font");
            }
        }

        // get default width
        obj1 = desFontDict.lookup("/DW");
        // DW is honoured only when it is an integer; otherwise defWidth stays at 1000.
        if (obj1 instanceof Integer) {
            widths.defWidth = ((Integer)obj1).intValue();
        }

        // get the descendant font widths
        obj1 = desFontDict.lookup("/W");
        if (obj1 instanceof PDFArray) {
            excepsSize = 0;
            wArray = (PDFArray)obj1;
            // W mixes two forms: "first last width" ranges and "first [w1 w2 ...]" lists. The loop
            // index steps over the elements each form consumes.
            for (i = 0; i+1 < wArray.getLength(); ++i) {
                obj2 = wArray.get(i);
                obj3 = wArray.get(i+1);
                // Range form: it needs an integer pair followed by a third element, so a trailing
                // pair with nothing after it falls through to the error branch.
                if (obj2 instanceof Integer &&
                        obj3 instanceof Integer && i+2 < wArray.getLength()) {
                    obj4 = wArray.get(i+2);
                    if (obj4 instanceof Number) {
                        if (widths.nExceps == excepsSize) {
                            excepsSize += 16;
                            newExceps = new WidthExcep[excepsSize];
                            if (widths.nExceps > 0)
                                System.arraycopy(widths.exceps, 0,
                                                 newExceps, 0, widths.nExceps);

                            widths.exceps = newExceps;
                        }
                        widths.exceps[widths.nExceps++] =
                            new WidthExcep(((Integer)obj2).intValue(),
                                           ((Integer)obj3).intValue(),
                                           ((Number)obj4).intValue());
                    } else {
                        PDFError.error(-1, "Bad widths array in Type 0 font");
                    }
                    // Together with the loop's ++i, this moves past all three elements of the
                    // range, even when the width was bad.
                    i += 2;
                } else if (obj2 instanceof Integer &&
                           obj3 instanceof PDFArray) {
                    // List form, which adds one exception per width. Capacity is rounded up to a
                    // multiple of 16 so the whole list fits: with 3 stored and 20 new, (3 + 20 +
                    // 15) & ~15 = 32.
                    if (widths.nExceps + ((PDFArray)obj3).getLength() > excepsSize) {
                        excepsSize = (widths.nExceps + ((PDFArray)obj3).getLength() + 15) &
                                     ~15;
                        newExceps = new WidthExcep[excepsSize];
                        if (widths.nExceps > 0)
                            System.arraycopy(widths.exceps, 0,
                                             newExceps, 0, widths.nExceps);
                        widths.exceps = newExceps;
                    }
                    // The listed widths apply to consecutive single CIDs starting here, so [10
                    // [500 600]] gives 10 -> 500 and 11 -> 600.
                    cid = ((Integer)obj2).intValue();
                    for (n = 0; n < ((PDFArray)obj3).getLength(); ++n) {
                        obj4 = ((PDFArray)obj3).get(n);
                        if (obj4 instanceof Number) {
                            widths.exceps[widths.nExceps++] =
                                new WidthExcep(cid, cid,
                                               ((Number)obj4).intValue());
                            ++cid;
                        } else {
                            PDFError.error(-1, "Bad widths array in Type 0 font");
                        }
                    }
                    // With the loop's ++i, this skips the start CID and its list.
                    ++i;
                } else {
                    // For any other shape, one element is reported and skipped, and parsing
                    // resumes at the next element.
                    PDFError.error(-1, "Bad widths array in Type 0 font");
                }
            }
            if (widths.nExceps > 0) {
                // Sorting by first CID is required by the binary search in getNextChar. Both forms
                // may add entries in any order.
                Arrays.sort(widths.exceps, 0, widths.nExceps, new CmpWidthExcep());
            }
        }

        // get the descendant font vertical metrics
        obj1 = desFontDict.lookup("/DW2");
        // DW2 is used only when it has exactly two elements; each one is taken only if numeric, so
        // a bad value leaves its default of 880 or -1000.
        if (obj1 instanceof PDFArray && ((PDFArray)obj1).getLength() == 2) {
            obj2 = ((PDFArray)obj1).get(0);
            if (obj2 instanceof Number)
                widths.defVY = ((Number)obj2).intValue();

            obj2 = ((PDFArray)obj1).get(1);
            if (obj2 instanceof Number)
                widths.defHeight = ((Number)obj2).intValue();
        }
        obj1 = desFontDict.lookup("/W2");
        if (obj1 instanceof PDFArray) {
            excepsSize = 0;
            wArray = (PDFArray)obj1;
            // W2 follows W, but each entry carries three numbers: height, vx and vy. The range
            // form therefore needs five elements, and the list form groups its numbers in threes.
            for (i = 0; i+1 < wArray.getLength(); ++i) {
                obj2 = wArray.get(i);
                obj3 = wArray.get(i+1);
                if (obj2 instanceof Integer &&
                        obj3 instanceof Integer && i+4 < wArray.getLength()) {
                    Object obj5;
                    Object obj6;

                    obj4 = wArray.get(i+2);
                    if (obj4 instanceof Number &&
                            (obj5 = wArray.get(i+3)) instanceof Number &&
                            (obj6 = wArray.get(i+4)) instanceof Number) {
                        if (widths.nExcepsV == excepsSize) {
                            excepsSize += 16;
                            WidthExcepV[] newExcepsV = new WidthExcepV[excepsSize];
                            if (widths.nExcepsV > 0)
                                System.arraycopy(widths.excepsV, 0,
                                                 newExcepsV, 0,
                                                 widths.nExcepsV);

                            widths.excepsV = newExcepsV;
                        }
                        widths.excepsV[widths.nExcepsV++] =
                            new WidthExcepV(((Integer)obj2).intValue(),
                                            ((Integer)obj3).intValue(),
                                            ((Number)obj4).intValue(),
                                            ((Number)obj5).intValue(),
                                            ((Number)obj6).intValue());
                    } else {
                        PDFError.error(-1, "Bad widths (W2) array in Type 0 font");
                    }
                    // With the loop's ++i, this consumes the five elements of a range entry.
                    i += 4;
                } else if (obj2 instanceof Integer &&
                           obj3 instanceof PDFArray) {

                    // A list holds one entry per three numbers, so a list of 7 numbers adds 2
                    // entries. Capacity uses the same round-up to a multiple of 16.
                    if (widths.nExcepsV + ((PDFArray)obj3).getLength() / 3 >
                            excepsSize) {
                        excepsSize = (widths.nExcepsV + ((PDFArray)obj3).getLength() / 3 +
                                      15) & ~15;
                        WidthExcepV[] newExcepsV = new WidthExcepV[excepsSize];
                        if (widths.nExcepsV > 0)
                            System.arraycopy(widths.excepsV, 0,
                                             newExcepsV, 0, widths.nExcepsV);
                        widths.excepsV = newExcepsV;
                    }

                    cid = ((Integer)obj2).intValue();
                    // Steps through the list in triples; each good triple applies to the next
                    // consecutive CID.
                    for (n = 0; n < ((PDFArray)obj3).getLength(); n += 3) {
                        Object obj5;
                        Object obj6;

                        obj4 = ((PDFArray)obj3).get(n);
                        if (obj4 instanceof Number &&
                                (obj5 = ((PDFArray)obj3).get(n+1)) instanceof Number &&
                                (obj6 = ((PDFArray)obj3).get(n+2)) instanceof Number) {
                            widths.excepsV[widths.nExcepsV++] =
                                new WidthExcepV(cid, cid,
                                                ((Number)obj4).intValue(),
                                                ((Number)obj5).intValue(),
                                                ((Number)obj6).intValue());
                            ++cid;
                        } else {
                            PDFError.error(-1, "Bad widths (W2) array in Type 0 font");
                        }
                    }
                    ++i;
                } else {
                    PDFError.error(-1, "Bad widths (W2) array in Type 0 font");
                }
            }
            if (widths.nExcepsV > 0) {
                // Sorted by first so that getNextChar can search the table.
                Arrays.sort(widths.excepsV, 0, widths.nExcepsV, new CmpWidthExcepV());
            }
        }
    }

    /**
     * Returns the internal array itself, not a copy; only the first getCIDToGIDLen() entries are
     * meaningful, and the value is null when no stream map was read.
     */
    int[] getCIDToGID()
    {
        return cidToGID;
    }

    int getCIDToGIDLen()
    {
        return cidToGIDLen;
    }

    String getCollection()
    {
        // Null when no CMap was loaded.
        return cMap != null ? cMap.getCollection() : null;
    }

    @Override
    GfxFontChar getNextChar(String s, int i, int n)
    {
        GfxFontChar gfc;
        CMap.CIDMapping cidMapping;
        int nExceps;
        int nExcepsV;
        int excepsLower;
        int excepsMiddle;
        int w;
        int dy;
        int ox;
        int oy;

        // Builds a new result for each call, holding the code, the bytes consumed, Unicode values,
        // advance and origin.
        gfc = new GfxFontChar();

        if (cMap == null) {

            // no CMap: treat the code as a 2-byte value
            if (n >= 2) {
                // Without a CMap, two bytes form a big-endian code: characters 0x12 and 0x34 give
                // 0x1234 = 4660.
                gfc.n = 2;
                gfc.code = ((s.charAt(i) & 0xff) << 8) + (s.charAt(i + 1) & 0xff);
            } else {
                // Fewer than two bytes left: the remaining bytes are consumed and the code is 0.
                gfc.n = n;
                gfc.code = 0;
            }
            // With no CMap, the code itself is also used as its single Unicode value.
            gfc.u[0] = gfc.code;
            gfc.uLen = 1;
            gfc.dx = widths.defWidth;
            gfc.originY = gfc.originX = 0;
            gfc.dy = 0;
        } else {
            // The CMap decides how many bytes form the next code and which CID it maps to.
            cidMapping = cMap.getCID(s, i);
            gfc.code = cidMapping.cid;
            gfc.n = cidMapping.codeLength;
            if (ctu != null) {
                // Unicode is looked up by CID, not by the raw byte code.
                gfc.uLen = ctu.mapToUnicode(cidMapping.cid, gfc.u);
            } else {
                gfc.uLen = 0;
            }
            // Horizontal writing mode: the advance is the width, with no vertical movement or
            // origin shift.
            if (cMap.getWMode() == 0) {
                w = widths.defWidth;
                dy = ox = oy = 0;
                // CIDs below the smallest first value cannot fall in any exception, so the search
                // is skipped.
                if (widths.nExceps > 0 && cidMapping.cid >= widths.exceps[0].first) {
                    excepsLower = 0;
                    nExceps = widths.nExceps;
                    // Binary search for the last exception whose first value is at or below the
                    // CID. With first values 0, 10 and 20 and CID 15, excepsLower ends at 1, the
                    // entry starting at 10.
                    while (nExceps - excepsLower > 1) {
                        excepsMiddle = (excepsLower + nExceps)/2;
                        if (widths.exceps[excepsMiddle].first <= cidMapping.cid) {
                            excepsLower = excepsMiddle;
                        } else {
                            nExceps = excepsMiddle;
                        }
                    }
                    // The found entry applies only if its range reaches the CID; otherwise the
                    // default width stays.
                    if (cidMapping.cid <= widths.exceps[excepsLower].last) {
                        w = widths.exceps[excepsLower].width;
                    }
                }
            } else {
                // Vertical mode: there is no horizontal advance. The origin defaults to half the
                // default width (1000 / 2 = 500) and to defVY.
                w = 0;
                dy = widths.defHeight;
                ox = widths.defWidth / 2;
                oy = widths.defVY;
                if (widths.nExcepsV > 0 && cidMapping.cid >= widths.excepsV[0].first) {
                    excepsLower = 0;
                    nExcepsV = widths.nExcepsV;
                    // Same halving search over the vertical table.
                    while (nExcepsV - excepsLower > 1) {
                        excepsMiddle = (excepsLower + nExcepsV)/2;
                        if (widths.excepsV[excepsMiddle].first <= cidMapping.cid) {
                            excepsLower = excepsMiddle;
                        } else {
                            nExcepsV = excepsMiddle;
                        }
                    }
                    // When the CID is within the selected entry's last value, that entry's height
                    // and origin replace the defaults.
                    if (cidMapping.cid <= widths.excepsV[excepsLower].last) {
                        dy = widths.excepsV[excepsLower].height;
                        ox = widths.excepsV[excepsLower].vx;
                        oy = widths.excepsV[excepsLower].vy;
                    }
                }
            }
            gfc.dx = w;
            gfc.dy = dy;
            gfc.originX = ox;
            gfc.originY = oy;
        }
        return gfc;
    }

    @Override
    int getWMode()
    {
        // Without a CMap, text is treated as horizontal (mode 0).
        return cMap != null ? cMap.getWMode() : 0;
    }

    @Override
    public Object clone()
    {
        // The copy shares cMap, ctu and the width tables with this font, so changes to those
        // objects show up in both fonts.
        GfxCIDFont font = new GfxCIDFont();
        super.clone(font);
        font.cMap = cMap;
        font.ctu = ctu;
        font.widths = widths;
        // Only the CID-to-GID array is duplicated, so it can be changed in the copy without
        // affecting this font.
        font.cidToGID = cidToGID != null ? cidToGID.clone() : null;
        font.cidToGIDLen = cidToGIDLen;
        return font;
    }

    @Override
    public boolean isCIDFont()
    {
        return true;
    }

    /*
     * character widths and vertical metrics of a CID font
     */
    private static class CIDWidths
    {
        /**
         * Horizontal advance used when no exception covers a CID; defaults to 1000 and is replaced
         * by DW.
         */
        int defWidth;

        // default height (in text space units)
        int defHeight;

        // default vertical origin (in text space units)
        int defVY;

        // exceptions
        WidthExcep[] exceps;

        // number of valid entries in exceps
        int nExceps;

        /**
         * Vertical metric exceptions, sorted by first once the constructor finishes; only the
         * first nExcepsV slots are valid.
         */
        WidthExcepV[] excepsV;

        int nExcepsV;

        /**
         * Defaults used when DW, DW2, W and W2 are absent; the exception arrays stay null until
         * the first entry is added.
         */
        CIDWidths()
        {
            defWidth = 1000;
            defHeight = -1000;
            defVY = 880;
            exceps = null;
            nExceps = 0;
            excepsV = null;
            nExcepsV = 0;
        }
    }

    /*
     * vertical metrics exceptions, e.g.,
     * { <CID> <CID> <height> <vx> <vy> }
     */
    private static class WidthExcepV
    {
        /**
         * Inclusive CID range covered by this entry.
         */
        int first, last;

        // character height
        int height;

        // x-coord of character origin in text space
        int vx;

        // y-coord of character origin in text space
        int vy;

        WidthExcepV(int firstA, int lastA, int heightA,
                    int vxA, int vyA)
        {
            first = firstA;
            last = lastA;
            height = heightA;
            vx = vxA;
            vy = vyA;
        }
    }

    /*
     * horizontal metrics exceptions, e.g.,
     * { <CID> <CID> <width> }
     */
    private static class WidthExcep
    {
        /**
         * Inclusive CID range that shares the width below.
         */
        int first, last;

        // character width
        int width;

        WidthExcep(int firstA, int lastA, int widthA)
        {
            first = firstA;
            last = lastA;
            width = widthA;
        }
    }

    /*
     * This comparator class is used to sort the WidthExcep array
     */
    private static class CmpWidthExcep implements Comparator
    {
        @Override
        public int compare(Object o1, Object o2)
        {
            // Orders ranges by ascending first CID. Arrays.sort on objects is stable, so ranges
            // with equal first values keep the order in which they were added.
            return ((WidthExcep)o1).first - ((WidthExcep)o2).first;
        }
    }

    /*
     * This comparator class is used to sort the WidthExcepV array
     */
    private static class CmpWidthExcepV implements Comparator
    {
        @Override
        public int compare(Object o1, Object o2)
        {
            // Orders vertical entries by ascending first CID, as the horizontal comparator does.
            return ((WidthExcepV)o1).first - ((WidthExcepV)o2).first;
        }
    }
}
