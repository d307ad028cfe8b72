/*
 * Font data shared by all documents: CMaps and Unicode tables of composite fonts, read once and
 * kept. Identity-H and Identity-V are built in. Everything else comes from files in the folder
 * named by the system property "pdflib.cmap.dir":
 *   <name>                      a CMap, e.g. "UniJIS-UCS2-H" (PostScript CMap syntax);
 *   <collection>.cidToUnicode   e.g. "Adobe-Japan1.cidToUnicode": line k holds the Unicode value
 *                               of CID k in hex (an empty line or 0 for none);
 *   <font name>.unicodeToUnicode  lines "code value..." in hex: the Unicode values that replace
 *                               a font's Unicode value code.
 * Without the property, or without the file, the answer is null.
 */
package com.qo.android.am.pdflib.pdf;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;

public class GlobalParams
{
    public static final GlobalParams obj = new GlobalParams();

    private final Hashtable<String, CMap> cMaps = new Hashtable<String, CMap>();
    // names of the CMap files being parsed
    private final Vector<String> loading = new Vector<String>();
    private final Hashtable<String, CharCodeToUnicode> cidToUnicodes = new Hashtable<String, CharCodeToUnicode>();
    private final Hashtable<String, CharCodeToUnicode> unicodeToUnicodes = new Hashtable<String, CharCodeToUnicode>();

    /**
     * The CMap called name; collection is the font's character collection. Null when it is
     * unknown.
     */
    public synchronized CMap getCMap(String collection, String name)
    {
        CMap cMap = cMaps.get(name);
        if (cMap != null) {
            return cMap;
        }
        if (name.equals("Identity-H") || name.equals("Identity-V")) {
            cMap = CMap.makeIdentity(name.endsWith("V") ? 1 : 0);
        } else {
            // a CMap that uses itself (through usecmap) finds nothing
            byte[] data = loading.contains(name) ? null : readFile(name);
            if (data == null) {
                PDFError.error(-1, "Unknown CMap '" + name + "'");
                return null;
            }
            loading.addElement(name);
            try {
                cMap = CMap.parse(new MemStream(data, 0, data.length, null), collection);
            } finally {
                loading.removeElement(name);
            }
        }
        cMaps.put(name, cMap);
        return cMap;
    }

    /**
     * Makes an embedded CMap findable under name until removeCMap.
     */
    synchronized void putCMap(String name, CMap cMap)
    {
        cMaps.put(name, cMap);
    }

    synchronized void removeCMap(String name)
    {
        cMaps.remove(name);
    }

    /**
     * A new copy of the CID-to-Unicode table of a collection, or null.
     */
    public synchronized CharCodeToUnicode getCIDToUnicode(String collection)
    {
        CharCodeToUnicode ctu = cidToUnicodes.get(collection);
        if (ctu == null) {
            if ((ctu = readTable(collection + ".cidToUnicode", false)) == null) {
                return null;
            }
            cidToUnicodes.put(collection, ctu);
        }
        return ctu.copy();
    }

    /**
     * The Unicode-to-Unicode table of a font (by its name, without a subset tag), or null.
     */
    public synchronized CharCodeToUnicode getUnicodeToUnicode(String name)
    {
        int plus = name.indexOf('+');
        if (plus == 6) {
            name = name.substring(7);
        }
        CharCodeToUnicode utu = unicodeToUnicodes.get(name);
        if (utu == null) {
            if ((utu = readTable(name + ".unicodeToUnicode", true)) == null) {
                return null;
            }
            unicodeToUnicodes.put(name, utu);
        }
        return utu;
    }

    /*
     * Reads a table file: each line a value list for the code of the line number, or (keyed)
     * a code followed by its values.
     */
    private static CharCodeToUnicode readTable(String fileName, boolean keyed)
    {
        byte[] data = readFile(fileName);
        if (data == null) {
            return null;
        }
        CharCodeToUnicode ctu = new CharCodeToUnicode();
        String[] lines = new String(data, StandardCharsets.ISO_8859_1).split("\r?\n|\r");
        int[] u = new int[8];
        for (int line = 0; line < lines.length; ++line) {
            String[] words = lines[line].trim().split("\\s+");
            int first = keyed ? 1 : 0;
            int n = 0;
            try {
                for (int k = first; k < words.length && n < u.length; ++k) {
                    if (words[k].length() > 0 && (u[n] = Integer.parseInt(words[k], 16)) != 0) {
                        ++n;
                    }
                }
                if (n > 0) {
                    ctu.setMapping(keyed ? Integer.parseInt(words[0], 16) : line, u, n);
                }
            } catch (NumberFormatException e) {
                PDFError.error(-1, "Bad line " + (line + 1) + " in " + fileName);
            }
        }
        return ctu;
    }

    private static byte[] readFile(String name)
    {
        String dir = System.getProperty("pdflib.cmap.dir");
        if (dir == null || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0) {
            return null;
        }
        File f = new File(dir, name);
        if (!f.isFile()) {
            return null;
        }
        try {
            return Files.readAllBytes(f.toPath());
        } catch (IOException e) {
            PDFError.error(-1, "Cannot read " + f + ": " + e.getMessage());
            return null;
        }
    }
}
