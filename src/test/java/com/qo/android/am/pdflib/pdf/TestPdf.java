/*
 * Serializes PDF objects given as text into the bytes of a complete file. add and addStream append
 * each body to two parallel vectors, and the object's number is its position plus one. build
 * writes the header and then every body through writeObj, which returns the byte offset that the
 * cross-reference needs. It then finishes either with an xref table and trailer, or by packing the
 * non-stream bodies into one compressed object stream and indexing everything in a
 * predictor-encoded cross-reference stream. setTrailer must be called before build, because build
 * copies the trailer text into its output.
 */
package com.qo.android.am.pdflib.pdf;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;
import java.util.zip.Deflater;

/**
 * Builds PDF files from text for the tests: objects are numbered 1, 2, ... in the order they are
 * added. build writes a classic xref table, or an object stream holding every non-stream object
 * plus a cross-reference stream (Flate with the PNG Up predictor); brokenStartXRef makes startxref
 * point nowhere.
 */
public class TestPdf
{
    /**
     * Index i holds object i + 1; the matching flag in streams tells build which objects must be
     * written directly, since a stream object cannot sit inside an object stream.
     */
    private final Vector<byte[]> bodies = new Vector<byte[]>();
    private final Vector<Boolean> streams = new Vector<Boolean>();
    /**
     * Left empty, the trailer carries only /Size and no /Root.
     */
    private String trailer = "";

    public static byte[] bytes(String s)
    {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    static byte[] deflate(byte[] data)
    {
        // A single deflate call into a buffer of the input size plus 64 bytes; n is how many
        // compressed bytes it wrote.
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        byte[] buf = new byte[data.length + 64];
        int n = deflater.deflate(buf);
        deflater.end();
        // Only the n written bytes are kept, so the returned length is the real compressed length.
        byte[] out = new byte[n];
        System.arraycopy(buf, 0, out, 0, n);
        return out;
    }

    public int add(String body)
    {
        bodies.addElement(bytes(body));
        streams.addElement(Boolean.FALSE);
        // The size after appending is the new object's number, e.g. the third add returns 3, which
        // callers can use in "3 0 R".
        return bodies.size();
    }

    /**
     * A stream object; dict holds the entries other than /Length and /Filter.
     */
    public int addStream(String dict, byte[] data, boolean flate)
    {
        bodies.addElement(streamBody(dict, data, flate));
        streams.addElement(Boolean.TRUE);
        return bodies.size();
    }

    private static byte[] streamBody(String dict, byte[] data, boolean flate)
    {
        // /Filter is added only when the data is compressed, and /Length is computed afterwards,
        // so it counts the stored bytes and not the original ones.
        if (flate) {
            data = deflate(data);
            dict += " /Filter /FlateDecode";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream keyword is followed by CRLF, and the EOL written before endstream is not
        // counted in /Length.
        out.writeBytes(bytes("<< " + dict + " /Length " + data.length + " >>\nstream\r\n"));
        out.writeBytes(data);
        out.writeBytes(bytes("\nendstream"));
        return out.toByteArray();
    }

    /**
     * Entries of the trailer besides /Size, e.g. "/Root 1 0 R /Info 2 0 R".
     */
    public void setTrailer(String entries)
    {
        // This replaces any earlier entries instead of adding to them.
        trailer = entries;
    }

    public byte[] build(boolean xrefStream, boolean brokenStartXRef)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The second header line holds four bytes above 127, which marks the file as binary.
        out.writeBytes(bytes("%PDF-1.5\n%\u00e2\u00e3\u00cf\u00d3\n"));
        int n = bodies.size();
        long xrefPos;
        if (!xrefStream) {
            long[] offsets = new long[n];
            for (int i = 0; i < n; ++i) {
                offsets[i] = writeObj(out, i + 1, bodies.elementAt(i));
            }
            // startxref must give the offset of the "xref" keyword itself.
            xrefPos = out.size();
            // One subsection from object 0 with n + 1 entries; entry 0 is the free head with
            // generation 65535, and each entry ends in CRLF, so it is exactly 20 bytes long.
            StringBuilder sb = new StringBuilder("xref\n0 " + (n + 1) + "\n0000000000 65535 f\r\n");
            for (int i = 0; i < n; ++i) {
                // The offset is zero-padded to ten digits, e.g. 15 becomes 0000000015.
                sb.append(String.format("%010d 00000 n\r\n", offsets[i]));
            }
            sb.append("trailer\n<< /Size " + (n + 1) + " " + trailer + " >>\n");
            out.writeBytes(bytes(sb.toString()));
        } else {
            // entries: type, field 2, field 3 for objects 0 .. n + 2
            int objStmNum = n + 1;
            // The object stream and the xref stream take the next two numbers, so the table has n
            // + 3 rows, for objects 0 through n + 2.
            int xrefNum = n + 2;
            long[][] entries = new long[n + 3][];
            entries[0] = new long[] {0, 0, 65535};
            StringBuilder header = new StringBuilder();
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            // k is the index of the next object inside the object stream, and at the end it is the
            // stream's /N.
            int k = 0;
            for (int i = 0; i < n; ++i) {
                if (streams.elementAt(i).booleanValue()) {
                    // Type 1 rows carry the byte offset in the file and generation 0.
                    entries[i + 1] = new long[] {1, writeObj(out, i + 1, bodies.elementAt(i)), 0};
                } else {
                    // Each header pair is the object number and its offset counted from /First;
                    // content.size() is read before the body is written.
                    header.append((i + 1) + " " + content.size() + " ");
                    content.writeBytes(bodies.elementAt(i));
                    content.write('\n');
                    // Type 2 rows carry the containing stream's number and the index within it.
                    entries[i + 1] = new long[] {2, objStmNum, k++};
                }
            }
            byte[] stm = bytes(header.toString());
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            all.writeBytes(stm);
            all.writeBytes(content.toByteArray());
            // /First is the header length, e.g. a header "1 0 2 30 " of 9 bytes gives /First 9,
            // where object 1's bytes begin.
            entries[objStmNum] = new long[] {1, writeObj(out, objStmNum, streamBody(
                "/Type /ObjStm /N " + k + " /First " + stm.length, all.toByteArray(), true)), 0};
            // The xref stream's own offset is also its entry in the table it holds.
            xrefPos = out.size();
            entries[xrefNum] = new long[] {1, xrefPos, 0};
            // rows of 7 bytes (W [1 4 2]), each with PNG filter Up
            byte[] prev = new byte[7];
            ByteArrayOutputStream rows = new ByteArrayOutputStream();
            for (long[] e : entries) {
                // Seven bytes in the layout of W [1 4 2]: type, a 4-byte big-endian offset or
                // stream number, then a 2-byte generation or index. Bits above 32 of the offset
                // are dropped.
                byte[] row = {(byte)e[0], (byte)(e[1] >> 24), (byte)(e[1] >> 16), (byte)(e[1] >> 8),
                              (byte)e[1], (byte)(e[2] >> 8), (byte)e[2]};
                // PNG filter type 2 (Up) goes before each row.
                rows.write(2);
                for (int j = 0; j < 7; ++j) {
                    // write keeps the low 8 bits, so a negative difference wraps modulo 256, and
                    // the decoder's addition restores the byte.
                    rows.write(row[j] - prev[j]);
                }
                prev = row;
            }
            // Predictor 12 selects PNG Up and /Columns 7 matches the row width; the trailer
            // entries go into this dictionary because a cross-reference stream has no trailer
            // keyword.
            writeObj(out, xrefNum, streamBody("/Type /XRef /Size " + (n + 3) + " /W [1 4 2] " + trailer +
                " /DecodeParms << /Predictor 12 /Columns 7 >>", rows.toByteArray(), true));
        }
        // 999999 lies past the end of these small files, so a reader following startxref finds
        // nothing there.
        out.writeBytes(bytes("startxref\n" + (brokenStartXRef ? 999999 : xrefPos) + "\n%%EOF\n"));
        return out.toByteArray();
    }

    private static long writeObj(ByteArrayOutputStream out, int num, byte[] body)
    {
        // The offset is taken before "num 0 obj", which is where the cross-reference must point.
        long pos = out.size();
        out.writeBytes(bytes(num + " 0 obj\n"));
        out.writeBytes(body);
        out.writeBytes(bytes("\nendobj\n"));
        return pos;
    }
}
