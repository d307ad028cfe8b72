/*
 * The cross-reference of a PDF file (PDF 1.7, section 7.5): where each object lives. It reads
 * the section at startxref and follows the /Prev chain; a section is either a table ("xref") or a
 * cross-reference stream, and a table may point to a stream of hidden entries (/XRefStm). Newer
 * sections are read first, so the first entry found for an object wins. When that fails (no
 * startxref, a section that does not parse, or no catalog at /Root), the cross-reference is
 * rebuilt by scanning the lines of the file for "num gen obj" and "trailer"; object streams found
 * in the scan add their objects. fetch parses objects on demand: in the file, or inside a decoded
 * object stream (a few of which are kept). Parsed objects other than streams are kept in
 * objCache by object number; the page engine also keeps its fonts there under the font's number.
 */
package com.qo.android.am.pdflib.pdf;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

public class XRef
{
    /*
     * entry types; UNSET marks an object that no section has listed yet
     */
    private static final byte UNSET = -1;
    private static final byte FREE = 0;
    private static final byte UNCOMPRESSED = 1;
    private static final byte COMPRESSED = 2;

    /**
     * Resolved objects by object number; fetch only returns the PDF objects it finds here, so
     * other objects (fonts) may share the table.
     */
    public Hashtable<Integer, Object> objCache;

    private final BaseStream str;
    private final long start;
    private final long end;

    // entries: type; offset (uncompressed) or object stream number (compressed); generation
    // (uncompressed) or index in the object stream (compressed)
    private int size;
    private byte[] types;
    private long[] offsets;
    private int[] gens;

    private PDFDict trailerDict;
    private SecurityHandler security;
    private int encryptNum = -1;
    private final Hashtable<Integer, ObjectStream> objStms;

    /*
     * A decoded object stream: the numbers and offsets (after first) of its objects.
     */
    private static class ObjectStream
    {
        int[] nums;
        int[] offsets;
        byte[] data;
        int first;
    }

    XRef(BaseStream str) throws DamagedException
    {
        this.str = str;
        start = str.getStart();
        end = start + str.getLength();
        objCache = new Hashtable<Integer, Object>();
        objStms = new Hashtable<Integer, ObjectStream>();
        build();
    }

    /*
     * Reads the cross-reference, or rebuilds it. The catalog of an encrypted file may sit in an
     * encrypted object stream, so it is looked up only once the security handler is set.
     */
    private void build() throws DamagedException
    {
        initEntries();
        trailerDict = null;
        if (!readXRefChain() || ((security != null || trailerDict.lookupNF("/Encrypt") == null) &&
                                 !(trailerDict.lookup("/Root") instanceof PDFDict))) {
            PDFError.error(-1, "Damaged cross-reference, rebuilding it");
            initEntries();
            trailerDict = null;
            objCache.clear();
            objStms.clear();
            if (!rebuild()) {
                throw new DamagedException("No objects found in the file");
            }
        }
    }

    public int getNumObjects()
    {
        return size;
    }

    public PDFDict getTrailerDict()
    {
        return trailerDict;
    }

    SecurityHandler getSecurity()
    {
        return security;
    }

    /**
     * From now on strings and streams are decrypted, except those of the /Encrypt dictionary
     * (object encryptNum, or -1 when it is direct). Objects read so far are dropped and the
     * cross-reference is read again, now with its object streams decrypted.
     */
    void setSecurity(SecurityHandler security, int encryptNum) throws DamagedException
    {
        this.security = security;
        this.encryptNum = encryptNum;
        objCache.clear();
        objStms.clear();
        build();
    }

    public Object fetch(PDFRef ref)
    {
        return fetch(ref.getNum(), ref.getGen());
    }

    /**
     * The object num gen; null when it is free, missing or does not parse.
     */
    public synchronized Object fetch(int num, int gen)
    {
        Integer key = Integer.valueOf(num);
        Object obj = objCache.get(key);
        if (isCacheable(obj)) {
            return obj;
        }
        obj = parseObject(num, gen);
        if (isCacheable(obj) && !objCache.containsKey(key)) {
            objCache.put(key, obj);
        }
        return obj;
    }

    /*
     * Streams are not cached: each fetch gives a stream with its own position and buffers.
     */
    private static boolean isCacheable(Object obj)
    {
        return obj instanceof PDFDict || obj instanceof PDFArray || obj instanceof PDFString ||
               obj instanceof Number || obj instanceof String || obj instanceof Boolean;
    }

    private Object parseObject(int num, int gen)
    {
        if (num < 0 || num >= size) {
            return null;
        }
        Object obj = null;
        if (types[num] == UNCOMPRESSED) {
            if (gens[num] != gen) {
                return null;
            }
            long pos = offsets[num];
            Parser parser = new Parser(this, new Lexer(subStream(pos)), true);
            Object n = parser.getObj();
            Object g = parser.getObj();
            if (!(n instanceof Integer) || ((Integer)n).intValue() != num ||
                    !(g instanceof Integer) || ((Integer)g).intValue() != gen || parser.getObj() != "obj") {
                PDFError.error((int)pos, "Object " + num + " " + gen + " not found at its offset");
                return null;
            }
            if (security != null && num != encryptNum) {
                parser.setDecrypt(security, num, gen);
            }
            obj = parser.getObj();
        } else if (types[num] == COMPRESSED) {
            ObjectStream os = getObjectStream((int)offsets[num]);
            int k = gens[num];
            if (os == null || k < 0 || k >= os.nums.length || os.nums[k] != num) {
                PDFError.error(-1, "Object " + num + " not found in its object stream");
                return null;
            }
            int pos = os.first + os.offsets[k];
            obj = new Parser(this, new Lexer(new MemStream(os.data, pos, os.data.length - pos, null)),
                             false).getObj();
        }
        return obj == Lexer.EOF || Parser.isCommand(obj) ? null : obj;
    }

    private ObjectStream getObjectStream(int stmNum)
    {
        ObjectStream os = objStms.get(Integer.valueOf(stmNum));
        if (os == null) {
            // an object stream is never inside another one
            Object obj = stmNum >= 0 && stmNum < size && types[stmNum] == UNCOMPRESSED ?
                         fetch(stmNum, gens[stmNum]) : null;
            if (!(obj instanceof PDFStream) || (os = readObjectStream((PDFStream)obj)) == null) {
                PDFError.error(-1, "Bad object stream " + stmNum);
                return null;
            }
            if (objStms.size() >= 8) {
                objStms.clear();
            }
            objStms.put(Integer.valueOf(stmNum), os);
        }
        return os;
    }

    /*
     * Decodes an object stream and reads its header of /N pairs "num offset".
     */
    private ObjectStream readObjectStream(PDFStream stm)
    {
        PDFDict dict = stm.getDict();
        Object n = dict.lookup("/N");
        Object first = dict.lookup("/First");
        if (!(n instanceof Integer) || !(first instanceof Integer) || ((Integer)first).intValue() < 0) {
            return null;
        }
        ObjectStream os = new ObjectStream();
        os.data = stm.readAll();
        stm.close();
        os.first = ((Integer)first).intValue();
        int count = ((Integer)n).intValue();
        if (count < 0 || count > os.data.length / 2) {
            return null;
        }
        os.nums = new int[count];
        os.offsets = new int[count];
        Parser parser = new Parser(this, new Lexer(new MemStream(os.data, 0, Math.min(os.first, os.data.length), null)),
                                   false);
        for (int k = 0; k < count; ++k) {
            Object num = parser.getObj();
            Object off = parser.getObj();
            if (!(num instanceof Integer) || !(off instanceof Integer)) {
                return null;
            }
            os.nums[k] = ((Integer)num).intValue();
            os.offsets[k] = ((Integer)off).intValue();
        }
        return os;
    }

    /*
     * A stream from the file offset pos (relative to the start of the file) to its end.
     */
    private BaseStream subStream(long pos)
    {
        long p = start + Math.max(0, Math.min(pos, end - start));
        BaseStream s = str.makeSubStream(p, end - p, null);
        s.reset();
        return s;
    }

    private void initEntries()
    {
        size = 0;
        types = new byte[64];
        Arrays.fill(types, UNSET);
        offsets = new long[64];
        gens = new int[64];
    }

    private void ensureSize(int n)
    {
        if (n > types.length) {
            int newLen = Math.max(n, types.length * 2);
            int oldLen = types.length;
            types = Arrays.copyOf(types, newLen);
            Arrays.fill(types, oldLen, newLen, UNSET);
            offsets = Arrays.copyOf(offsets, newLen);
            gens = Arrays.copyOf(gens, newLen);
        }
        size = Math.max(size, n);
    }

    private void setEntry(int num, byte type, long offset, int gen)
    {
        types[num] = type;
        offsets[num] = offset;
        gens[num] = gen;
    }

    /*
     * Reads the sections from startxref down the /Prev chain; the first trailer read is the
     * document's trailer.
     */
    private boolean readXRefChain()
    {
        long pos = findStartXRef();
        Vector<Long> seen = new Vector<Long>();
        while (pos >= 0 && !seen.contains(Long.valueOf(pos))) {
            seen.addElement(Long.valueOf(pos));
            // its /XRefStm may fill the entries that this table frees, not those that newer sections free
            byte[] unset = types.clone();
            PDFDict trailer = readXRefSection(pos, null);
            if (trailer == null) {
                return false;
            }
            if (trailerDict == null) {
                trailerDict = trailer;
            }
            Object obj = trailer.lookupNF("/XRefStm");
            if (obj instanceof Number && readXRefSection(((Number)obj).longValue(), unset) == null) {
                return false;
            }
            obj = trailer.lookupNF("/Prev");
            pos = obj instanceof Number ? ((Number)obj).longValue() : -1;
        }
        return trailerDict != null;
    }

    /*
     * The offset after the last "startxref" in the last 1024 bytes; -1 when there is none.
     */
    private long findStartXRef()
    {
        long tailStart = Math.max(start, end - 1024);
        byte[] tail = str.makeSubStream(tailStart, end - tailStart, null).readAll();
        String s = new String(tail, StandardCharsets.ISO_8859_1);
        int i = s.lastIndexOf("startxref");
        if (i < 0) {
            return -1;
        }
        for (i += 9; i < s.length() && Lexer.isSpace(s.charAt(i)); ++i) {
        }
        long pos = -1;
        for (; i < s.length() && s.charAt(i) >= '0' && s.charAt(i) <= '9'; ++i) {
            pos = Math.max(pos, 0) * 10 + (s.charAt(i) - '0');
        }
        return pos;
    }

    /*
     * Reads the table or stream section at pos and returns its trailer dictionary; null when it
     * does not parse. The stream of a hybrid section (/XRefStm) may fill the entries that its table
     * marks free: those that were unset before the table.
     */
    private PDFDict readXRefSection(long pos, byte[] unset)
    {
        Parser parser = new Parser(this, new Lexer(subStream(pos)), true);
        Object obj = parser.getObj();
        if (obj == "xref") {
            PDFDict trailer = readXRefTable(parser);
            if (trailer != null) {
                return trailer;
            }
        } else if (obj instanceof Integer && parser.getObj() instanceof Integer && parser.getObj() == "obj") {
            obj = parser.getObj();
            if (obj instanceof PDFStream && readXRefStream((PDFStream)obj, unset)) {
                return ((PDFStream)obj).getDict();
            }
        }
        PDFError.error((int)pos, "Bad cross-reference section");
        return null;
    }

    private PDFDict readXRefTable(Parser parser)
    {
        Object obj;
        while ((obj = parser.getObj()) != "trailer") {
            Object obj2 = parser.getObj();
            if (!(obj instanceof Integer) || !(obj2 instanceof Integer)) {
                return null;
            }
            int first = ((Integer)obj).intValue();
            int n = ((Integer)obj2).intValue();
            // an entry takes 20 bytes, so a count larger than the file is not a table
            if (first < 0 || n < 0 || (long)first + n > end - start) {
                return null;
            }
            ensureSize(first + n);
            for (int i = first; i < first + n; ++i) {
                Object off = parser.getObj();
                Object gen = parser.getObj();
                Object type = parser.getObj();
                if (!(off instanceof Number) || !(gen instanceof Integer) || (type != "n" && type != "f")) {
                    return null;
                }
                if (types[i] == UNSET) {
                    setEntry(i, type == "n" ? UNCOMPRESSED : FREE, ((Number)off).longValue(),
                             ((Integer)gen).intValue());
                }
            }
        }
        obj = parser.getObj();
        return obj instanceof PDFDict ? (PDFDict)obj : null;
    }

    /*
     * Reads the entries of a cross-reference stream: /W gives the byte widths of the three
     * fields, /Index the ranges of object numbers (default 0 to /Size).
     */
    private boolean readXRefStream(PDFStream stm, byte[] unset)
    {
        PDFDict dict = stm.getDict();
        Object obj = dict.lookup("/W");
        Object sizeObj = dict.lookup("/Size");
        if (!(obj instanceof PDFArray) || ((PDFArray)obj).getLength() < 3 || !(sizeObj instanceof Integer)) {
            return false;
        }
        int[] w = new int[3];
        for (int k = 0; k < 3; ++k) {
            Object wk = ((PDFArray)obj).get(k);
            if (!(wk instanceof Integer) || (w[k] = ((Integer)wk).intValue()) < 0 || w[k] > 8) {
                return false;
            }
        }
        obj = dict.lookup("/Index");
        PDFArray index = obj instanceof PDFArray ? (PDFArray)obj : null;
        int nRanges = index != null ? index.getLength() / 2 : 1;
        boolean ok = true;
        stm.reset();
        for (int r = 0; r < nRanges && ok; ++r) {
            Object firstObj = index != null ? index.get(2 * r) : Integer.valueOf(0);
            Object nObj = index != null ? index.get(2 * r + 1) : sizeObj;
            if (!(firstObj instanceof Integer) || !(nObj instanceof Integer)) {
                ok = false;
                break;
            }
            int first = ((Integer)firstObj).intValue();
            int n = ((Integer)nObj).intValue();
            if (first < 0 || n < 0 || (long)first + n > end - start) {
                ok = false;
                break;
            }
            ensureSize(first + n);
            for (int i = first; i < first + n; ++i) {
                long type = w[0] == 0 ? 1 : readField(stm, w[0]);
                long f2 = readField(stm, w[1]);
                long f3 = readField(stm, w[2]);
                if (type < 0 || f2 < 0 || f3 < 0) {
                    ok = false;
                    break;
                }
                if (types[i] == UNSET ||
                        (unset != null && types[i] == FREE && (i >= unset.length || unset[i] == UNSET))) {
                    if (type == 1 || type == 2) {
                        setEntry(i, type == 1 ? UNCOMPRESSED : COMPRESSED, f2, (int)f3);
                    } else {
                        setEntry(i, FREE, 0, 0);
                    }
                }
            }
        }
        stm.close();
        return ok;
    }

    /*
     * A big-endian field of n bytes; -1 at the end of the stream.
     */
    private static long readField(PDFStream stm, int n)
    {
        long v = 0;
        for (int k = 0; k < n; ++k) {
            int c = stm.getChar();
            if (c == -1) {
                return -1;
            }
            v = (v << 8) | c;
        }
        return v;
    }

    /*
     * Rebuilds the entries by scanning the start of each line of the file for "num gen obj" and
     * "trailer"; later objects replace earlier ones, the last trailer with a /Root wins. Object
     * streams then add their objects. Without a trailer, the dictionary of a cross-reference stream
     * or a /Type /Catalog object gives the /Root. False when nothing was found.
     */
    private boolean rebuild()
    {
        BaseStream s = subStream(0);
        byte[] line = new byte[64];
        boolean found = false;
        long pos = 0;
        int c = s.getChar();
        while (c != -1) {
            long lineStart = pos;
            int n = 0;
            while (c != -1 && c != '\r' && c != '\n') {
                if (n < line.length) {
                    line[n++] = (byte)c;
                }
                c = s.getChar();
                ++pos;
            }
            found |= scanLine(line, n, lineStart);
            while (c == '\r' || c == '\n') {
                c = s.getChar();
                ++pos;
            }
        }
        s.close();

        PDFDict xrefStmDict = null;
        for (int num = 0; num < size; ++num) {
            if (types[num] == UNCOMPRESSED) {
                Object obj = parseObject(num, gens[num]);
                if (obj instanceof PDFStream) {
                    PDFStream stm = (PDFStream)obj;
                    Object type = stm.getDict().lookup("/Type");
                    if (type == "/ObjStm") {
                        addObjectStream(num, stm);
                    } else if (type == "/XRef") {
                        xrefStmDict = stm.getDict();
                    }
                }
            }
        }
        if (trailerDict == null || trailerDict.lookupNF("/Root") == null) {
            if (xrefStmDict != null && xrefStmDict.lookupNF("/Root") != null) {
                trailerDict = xrefStmDict;
            } else {
                for (int num = 0; num < size; ++num) {
                    Object obj = types[num] > FREE ? parseObject(num, gens[num]) : null;
                    if (obj instanceof PDFDict && ((PDFDict)obj).lookup("/Type") == "/Catalog") {
                        if (trailerDict == null) {
                            trailerDict = new PDFDict(this);
                        }
                        trailerDict.add("/Root", new PDFRef(num, gens[num]));
                        break;
                    }
                }
            }
        }
        if (found && trailerDict == null) {
            trailerDict = new PDFDict(this);
        }
        return trailerDict != null;
    }

    /*
     * Records "num gen obj" at the start of a line, or reads the dictionary after "trailer".
     * Returns true for an object.
     */
    private boolean scanLine(byte[] line, int n, long lineStart)
    {
        int i = 0;
        while (i < n && Lexer.isSpace(line[i] & 0xff)) {
            ++i;
        }
        if (startsWith(line, i, n, "trailer")) {
            Object obj = new Parser(this, new Lexer(subStream(lineStart + i + 7)), false).getObj();
            if (obj instanceof PDFDict && (trailerDict == null || ((PDFDict)obj).lookupNF("/Root") != null)) {
                trailerDict = (PDFDict)obj;
            }
            return false;
        }
        long num = 0;
        int j = i;
        for (; j < n && j - i < 10 && line[j] >= '0' && line[j] <= '9'; ++j) {
            num = num * 10 + (line[j] - '0');
        }
        int k = j;
        while (k < n && Lexer.isSpace(line[k] & 0xff)) {
            ++k;
        }
        int gen = 0;
        int g = k;
        for (; g < n && g - k < 5 && line[g] >= '0' && line[g] <= '9'; ++g) {
            gen = gen * 10 + (line[g] - '0');
        }
        int m = g;
        while (m < n && Lexer.isSpace(line[m] & 0xff)) {
            ++m;
        }
        // an object number larger than the file cannot be real
        if (j == i || k == j || g == k || m == g || !startsWith(line, m, n, "obj") || num >= end - start) {
            return false;
        }
        ensureSize((int)num + 1);
        setEntry((int)num, UNCOMPRESSED, lineStart + i, gen);
        return true;
    }

    private static boolean startsWith(byte[] line, int i, int n, String s)
    {
        if (n - i < s.length()) {
            return false;
        }
        for (int k = 0; k < s.length(); ++k) {
            if (line[i + k] != s.charAt(k)) {
                return false;
            }
        }
        return true;
    }

    /*
     * Adds the objects of object stream stmNum that no line of the file defines.
     */
    private void addObjectStream(int stmNum, PDFStream stm)
    {
        ObjectStream os = readObjectStream(stm);
        if (os == null) {
            PDFError.error(-1, "Bad object stream " + stmNum);
            return;
        }
        for (int k = 0; k < os.nums.length; ++k) {
            int num = os.nums[k];
            if (num >= 0 && num < end - start) {
                ensureSize(num + 1);
                if (types[num] == UNSET) {
                    setEntry(num, COMPRESSED, stmNum, k);
                }
            }
        }
    }
}
