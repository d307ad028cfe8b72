/*
 * Checks the stream decoders on known inputs. `decode` parses a dictionary from text with `Parser`
 * over a `Lexer` and `MemStream`, and wraps the encoded bytes in a `MemStream` that carries that
 * dictionary. `Parser.makeFilters` then builds the decoder chain, which is read to the end and
 * closed. The tests cover Flate with PNG and TIFF predictors, a two-filter chain, LZW, ASCIIHex,
 * ASCII85 and RunLength, including the short filter names. The LZW input comes from a small local
 * encoder built from `lzwEncode`, `codeWidth` and `writeCode`.
 */
package com.qo.android.am.pdflib.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each filter decodes a known input; the stream dictionary is parsed from text and the filters
 * are chained by Parser.makeFilters as for a stream object of a file.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterTest
{
    private static byte[] decode(String dict, byte[] data)
    {
        byte[] d = TestPdf.bytes(dict);
        // Only the first object is read, and it must be a dictionary.
        PDFDict dictObj = (PDFDict)new Parser(null, new Lexer(new MemStream(d, 0, d.length, null)), false).getObj();
        PDFStream str = Parser.makeFilters(new MemStream(data, 0, data.length, dictObj), dictObj);
        byte[] out = str.readAll();
        str.close();
        return out;
    }

    /**
     * Lets tests write bytes from 128 to 255 as ints; the cast keeps the low 8 bits, so 246 is
     * stored as -10.
     */
    private static byte[] unsigned(int... v)
    {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; ++i) {
            b[i] = (byte)v[i];
        }
        return b;
    }

    @Test
    public void flateWithPredictors()
    {
        // rows of 3 bytes with PNG filters Sub, Up, Average and Paeth
        byte[] png = unsigned(1, 10, 10, 10, 2, 5, 5, 5, 3, 13, 18, 23, 4, 5, 246, 140);
        // Each row is a filter byte followed by 3 data bytes. Traced through the Paeth row: for
        // the middle byte, left is 25, up is 40 and up-left is 20, so the estimate is 45 and up is
        // closest. That gives 40 + 246 = 286, or 30 mod 256.
        assertArrayEquals(unsigned(10, 20, 30, 15, 25, 35, 20, 40, 60, 25, 30, 200),
                          decode("<< /Filter /FlateDecode /DecodeParms << /Predictor 15 /Columns 3 >> >>",
                                 TestPdf.deflate(png)));
        // TIFF predictor, 2 colors of 8 bits and 4 colors of 2 bits
        assertArrayEquals(unsigned(10, 100, 5, 1, 15, 101),
                          decode("<< /F /Fl /DP << /Predictor 2 /Colors 2 /Columns 3 >> >>",
                                 TestPdf.deflate(unsigned(10, 100, 251, 157, 10, 100))));
        // 0x1b splits into the 2-bit components 0, 1, 2 and 3. The second pixel's zero differences
        // repeat them, giving 0x1b again.
        assertArrayEquals(unsigned(0x1b, 0x1b),
                          decode("<< /Filter /FlateDecode /DecodeParms << /Predictor 2 /Colors 4"
                                 + " /BitsPerComponent 2 /Columns 2 >> >>", TestPdf.deflate(unsigned(0x1b, 0))));
        // a chain: ASCIIHex of Flate data
        StringBuilder hex = new StringBuilder();
        for (byte b : TestPdf.deflate(TestPdf.bytes("chained filters"))) {
            // Pairs are separated by spaces, which the decoder skips, and the ">" appended below
            // ends the data.
            hex.append(String.format("%02x ", b & 0xff));
        }
        assertEquals("chained filters", new String(decode("<< /Filter [/ASCIIHexDecode /FlateDecode] >>",
                                                          TestPdf.bytes(hex + ">"))));
    }

    @Test
    public void lzw()
    {
        // the example of the PDF specification
        assertEquals("-----A---B", new String(decode("<< /Filter /LZWDecode >>",
                                                       unsigned(0x80, 0x0b, 0x60, 0x50, 0x22, 0x0c, 0x0c, 0x85, 0x01))));
        // enough data for 12-bit codes and a table reset, with and without early change
        byte[] data = new byte[20000];
        for (int i = 0; i < data.length; ++i) {
            data[i] = (byte)((i * 7) % 251 ^ (i >> 5));
        }
        // Runs once with `/EarlyChange` 0 and once with 1, and the encoder widens its codes to
        // match.
        for (int early = 0; early < 2; ++early) {
            assertArrayEquals(data, decode("<< /Filter /LZWDecode /DecodeParms << /EarlyChange " + early + " >> >>",
                                           lzwEncode(data, early)));
        }
    }

    /*
     * A plain LZW encoder that clears the table when it is full. The decoder adds each entry one
     * code later than the encoder, so the code width follows nextCode - 1.
     */
    private static byte[] lzwEncode(byte[] data, int early)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Hashtable<String, Integer> table = new Hashtable<String, Integer>();
        // Shared with `writeCode`. Slot 0 holds the bits not yet written and slot 1 their count,
        // which stays below 8 between calls.
        int[] bits = {0, 0};  // bit buffer, bit count
        // Codes 256 and 257 are clear and end-of-data, so new table entries start at 258.
        int nextCode = 258;
        int width = 9;
        writeCode(out, bits, 256, width);
        String w = "";
        for (byte b : data) {
            String wc = w + (char)(b & 0xff);
            // A single byte is its own code from 0 to 255, so a one-character string always counts
            // as known.
            if (wc.length() == 1 || table.containsKey(wc)) {
                w = wc;
                continue;
            }
            writeCode(out, bits, w.length() == 1 ? w.charAt(0) : table.get(w), width);
            table.put(wc, nextCode++);
            // With early 0, making entry 511 leaves `nextCode` at 512 and the width at
            // `codeWidth(511)` = 9. The next entry raises it to 10. With early 1, each step comes
            // one code sooner.
            width = codeWidth(nextCode - 1 + early);
            // Before a code would need 13 bits, a clear code goes out at the current width and the
            // table restarts at 9 bits.
            if (nextCode + early >= 4096) {
                writeCode(out, bits, 256, width);
                table.clear();
                nextCode = 258;
                width = 9;
            }
            // The byte that could not extend the string starts the next one.
            w = "" + (char)(b & 0xff);
        }
        writeCode(out, bits, w.length() == 1 ? w.charAt(0) : table.get(w), width);
        writeCode(out, bits, 257, codeWidth(nextCode + early));
        // Seven zero bits push out any leftover bits, since at most seven remain.
        writeCode(out, bits, 0, 7);
        return out.toByteArray();
    }

    private static int codeWidth(int n)
    {
        // For example, 511 gives 9 bits, 512 gives 10 and 2048 gives 12.
        return n >= 2048 ? 12 : n >= 1024 ? 11 : n >= 512 ? 10 : 9;
    }

    private static void writeCode(ByteArrayOutputStream out, int[] bits, int code, int width)
    {
        // Codes are packed high bit first. For example, clear code 256 at width 9 into an empty
        // buffer writes 0x80 and keeps one 0 bit, the first byte of the specification's example.
        bits[0] = (bits[0] << width) | code;
        bits[1] += width;
        while (bits[1] >= 8) {
            bits[1] -= 8;
            out.write((bits[0] >> bits[1]) & 0xff);
        }
        // Keeps only the bits still pending, so the shift on the next call cannot overflow the
        // int.
        bits[0] &= (1 << bits[1]) - 1;
    }

    @Test
    public void asciiAndRunLength()
    {
        // Spaces, a line break and mixed-case digits are ignored.
        assertEquals("Hello", new String(decode("<< /Filter /ASCIIHexDecode >>", TestPdf.bytes("48 65 6C6c\n6F>"))));
        // An odd count of digits pads the last one with 0, so "c" gives 0xc0.
        assertArrayEquals(unsigned(0xab, 0xc0), decode("<< /Filter /AHx >>", TestPdf.bytes("abc>")));
        assertEquals("Hello, World!", new String(decode("<< /Filter /ASCII85Decode >>",
                                                        TestPdf.bytes("87cUR D_*#4\nDfTZ)+T~>"))));
        // "z" stands for four zero bytes, and the final group of four characters gives three
        // bytes.
        assertArrayEquals(unsigned(0, 0, 0, 0, 'a', 'b', 'c'),
                          decode("<< /Filter /A85 >>", TestPdf.bytes("z@:E^~>")));
        // Length 2 copies the next 3 bytes, 254 repeats 'x' 257 - 254 = 3 times, and 128 ends the
        // data, so 'y' is never read.
        assertEquals("abcxxx", new String(decode("<< /Filter /RunLengthDecode >>",
                                                 unsigned(2, 'a', 'b', 'c', 254, 'x', 128, 'y'))));
    }
}
