/*
 * Checks fonts made from font dictionaries. `makeFont` builds a one-page document with `TestPdf`,
 * placing the font at object 3 and its descendant fonts, descriptors or CMap streams after it. It
 * opens the document with `PDFDoc` and passes object 3 to `GfxFont.makeFont`. `chars` walks a byte
 * string through `getNextChar`, moving on by the bytes each character consumed, so each case
 * compares one string of codes, Unicode values and widths or vertical metrics. The last test also
 * draws a page through `RenderOutputDev` to check glyph positions under word spacing.
 */
package com.qo.android.am.pdflib.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qo.android.am.pdflib.render.TextObj;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Fonts made from font dictionaries: codes, Unicode values and advances from getNextChar.
 */
@RunWith(RobolectricTestRunner.class)
public class FontTest
{
    /*
     * Builds a one-page document whose objects 3, 4, ... are the given bodies (a body starting
     * with "stream:" is a stream with that data) and makes the font of object 3.
     */
    private static GfxFont makeFont(String... bodies) throws Exception
    {
        TestPdf pdf = new TestPdf();
        pdf.add("<< /Type /Catalog /Pages 2 0 R >>");
        // The page object follows the bodies, so its number is the body count plus 3.
        pdf.add("<< /Type /Pages /Kids [" + (bodies.length + 3) + " 0 R] /Count 1 >>");
        for (String body : bodies) {
            if (body.startsWith("stream:")) {
                // Drops the "stream:" prefix, so only the data is stored.
                pdf.addStream("", TestPdf.bytes(body.substring(7)), true);
            } else {
                pdf.add(body);
            }
        }
        pdf.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 100 100] >>");
        pdf.setTrailer("/Root 1 0 R");
        byte[] data = pdf.build(false, false);
        XRef xref = new PDFDoc(new MemStream(data, 0, data.length, null), null, null, null).getXRef();
        PDFRef ref = new PDFRef(3, 0);
        // Object 3 is always the font under test, registered under the name "F1".
        return GfxFont.makeFont(xref, "F1", ref, (PDFDict)xref.fetch(ref));
    }

    /*
     * The characters of s, each as "code:unicode:dx", or for vertical fonts "code:dy:ox:oy".
     */
    private static String chars(GfxFont font, String s, boolean vertical)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); ) {
            // Reads one character from the bytes left at i. Its `n` gives the bytes consumed, so
            // one- and two-byte codes advance i correctly.
            GfxFontChar c = font.getNextChar(s, i, s.length() - i);
            sb.append(sb.length() > 0 ? " " : "").append(c.code).append(':');
            if (vertical) {
                sb.append(c.dy).append(':').append(c.originX).append(':').append(c.originY);
            } else {
                sb.append(new String(c.u, 0, c.uLen)).append(':').append(c.dx);
            }
            i += c.n;
        }
        return sb.toString();
    }

    @Test
    public void cidFontTakesWidthsFromWAndW2AndUnicodeFromToUnicode() throws Exception
    {
        // `/W` gives CIDs 20 and 21 widths 700 and 710, CIDs 1 to 5 width 400 and CID 10 width
        // 600, while others take `/DW` 900. `/W2` gives CID 7 its own vertical advance and origin,
        // and the ranges 1 to 3 and 10 to 20 shared values.
        String cidFont = "<< /Type /Font /Subtype /CIDFontType2 /BaseFont /Test"
                         + " /CIDSystemInfo << /Registry (Adobe) /Ordering (Identity) /Supplement 0 >>"
                         + " /DW 900 /W [20 [700 710] 1 5 400 10 10 600]"
                         + " /W2 [7 [-800 250 870] 1 3 -1000 500 880 10 20 -900 400 800] >>";
        GfxFont font = makeFont("<< /Type /Font /Subtype /Type0 /BaseFont /Test /Encoding /Identity-H"
                                + " /DescendantFonts [4 0 R] /ToUnicode 5 0 R >>", cidFont,
                                "stream:/CIDInit /ProcSet findresource begin 12 dict begin begincmap\n"
                                + "1 begincodespacerange <0000> <FFFF> endcodespacerange\n"
                                + "2 beginbfchar <0001> <0041> <000A> <00660069> endbfchar\n"
                                + "2 beginbfrange <0014> <0015> <0061> <0003> <0004> [<0058> <D83DDE00>]"
                                + " endbfrange\nendcmap CMapName currentdict /CMap defineresource pop end end");
        assertTrue(font.isCIDFont());
        // Identity-H makes each two-byte code its CID. 0003 and 0004 map to X and to the surrogate
        // pair U+D83D U+DE00, 000A maps to "fi", and 0014 and 0015 map to a and b. Codes with no
        // ToUnicode entry give empty text with the `/DW` width.
        assertEquals("1:A:400 3:X:400 4:\ud83d\ude00:400 6::900 10:fi:600 11::900 20:a:700 21:b:710 22::900",
                     chars(font, "\0\1\0\3\0\4\0\6\0\12\0\13\0\24\0\25\0\26", false));

        font = makeFont("<< /Type /Font /Subtype /Type0 /BaseFont /Test /Encoding /Identity-V"
                        + " /DescendantFonts [4 0 R] >>", cidFont);
        assertEquals(1, font.getWMode());
        // CIDs 2 and 15 take their `/W2` ranges and CID 7 its own entry. CID 4, outside `/W2`,
        // comes out as -1000:450:880.
        assertEquals("2:-1000:500:880 4:-1000:450:880 7:-800:250:870 15:-900:400:800",
                     chars(font, "\0\2\0\4\0\7\0\17", true));
    }

    @Test
    public void embeddedCMapUsesACMapFileAndSplitsCodesOfOneAndTwoBytes() throws Exception
    {
        // the folder holds the CMap that the embedded one uses, and CID 34 -> "A" of the collection
        File dir = Files.createTempDirectory("cmaps").toFile();
        dir.deleteOnExit();
        new File(dir, "TestBase-H").deleteOnExit();
        new File(dir, "Adobe-Test1.cidToUnicode").deleteOnExit();
        // A one-byte code space from 00 to 80, with codes 20 to 7e mapped from CID 1. So "A"
        // (0x41) becomes CID 0x41 - 0x20 + 1 = 34.
        Files.write(new File(dir, "TestBase-H").toPath(), TestPdf.bytes("begincmap 1 begincodespacerange"
                    + " <00> <80> endcodespacerange 1 begincidrange <20> <7e> 1 endcidrange endcmap"));
        Files.write(new File(dir, "Adobe-Test1.cidToUnicode").toPath(),
                    TestPdf.bytes("0\n".repeat(34) + "0041\n"));
        // Read while `makeFont` runs and cleared in `finally`, so the folder setting cannot reach
        // other tests.
        System.setProperty("pdflib.cmap.dir", dir.getPath());
        GfxFont font;
        try {
            font = makeFont("<< /Type /Font /Subtype /Type0 /BaseFont /Test /Encoding 5 0 R"
                            + " /DescendantFonts [4 0 R] >>",
                            "<< /Type /Font /Subtype /CIDFontType0 /BaseFont /Test /DW 1000"
                            + " /CIDSystemInfo << /Registry (Adobe) /Ordering (Test1) /Supplement 2 >> >>",
                            "stream:/CIDInit /ProcSet findresource begin 12 dict begin /TestBase-H usecmap"
                            + " begincmap /CIDSystemInfo << /Registry (Adobe) /Ordering (Test1) >> def\n"
                            + "/WMode 0 def 1 begincodespacerange <8140> <9FFC> endcodespacerange\n"
                            + "1 begincidrange <8140> <817e> 633 endcidrange\n"
                            + "1 begincidchar <8150> 999 endcidchar endcmap end end");
        } finally {
            System.clearProperty("pdflib.cmap.dir");
        }
        // The first field is the CID. 81 40 starts the range at 633, 81 4f is 15 further on at
        // 648, and `begincidchar` gives 81 50 CID 999 in place of the range. ff lies in neither
        // code space and gives CID 0.
        assertEquals("34:A:1000 633::1000 648::1000 999::1000 0::1000",
                     chars(font, "A\u0081\u0040\u0081\u004f\u0081\u0050\u00ff", false));
        // The name joins the `/Registry` and `/Ordering` of `/CIDSystemInfo`.
        assertEquals("Adobe-Test1", ((GfxCIDFont)font).getCollection());
    }

    @Test
    public void simpleFontMapsDifferencesAndWidths() throws Exception
    {
        // `/Widths` covers codes 65 to 68, and the descriptor's `/MissingWidth` 250 covers the
        // rest. `/Differences` renames 65 to 67, 128 and 233, while other codes keep their WinAnsi
        // meanings.
        GfxFont font = makeFont("<< /Type /Font /Subtype /TrueType /BaseFont /ABCDEF+Foo /FirstChar 65"
                                + " /Widths [500 600 700 800] /FontDescriptor 4 0 R /Encoding"
                                + " << /BaseEncoding /WinAnsiEncoding /Differences [65 /Euro /uni0416 /quoteright"
                                + " 128 /bullet 233 /g7] >> >>",
                                "<< /Type /FontDescriptor /Flags 32 /MissingWidth 250 /Ascent 800 /Descent 200 >>");
        // 146 and 232 come from WinAnsi as a right quote and e-grave. The name g7 gives empty
        // text.
        assertEquals("65:\u20ac:500 66:\u0416:600 67:\u2019:700 68:D:800 128:\u2022:250 146:\u2019:250 232:\u00e8:250"
                     + " 233::250", chars(font, "ABCD\u0080\u0092\u00e8\u00e9", false));
        assertEquals(0.8, font.ascent, 1e-9);
        // The descriptor's positive `/Descent` of 200 comes out as -0.2.
        assertEquals(-0.2, font.descent, 1e-9);

        font = makeFont("<< /Type /Font /Subtype /Type1 /BaseFont /Symbol >>");
        // Symbol's built-in encoding maps "a" to alpha (U+03B1).
        assertEquals(0x3b1, font.getNextChar("a", 0, 1).u[0]);
    }

    @Test
    public void glyphNamesAndWordSpacingOfOneByteCodes() throws Exception
    {
        GfxFont font = makeFont("<< /Type /Font /Subtype /Type1 /BaseFont /Foo /Encoding << /Differences"
                                + " [65 /ff /ffi /a.sc /uni00660069 /alpha /Gamma /dotlessj /foo] >> >>");
        StringBuilder text = new StringBuilder();
        for (char c = 'A'; c <= 'H'; ++c) {
            GfxFontChar ch = font.getNextChar(String.valueOf(c), 0, 1);
            text.append(new String(ch.u, 0, ch.uLen)).append(' ');
        }
        // Names of ligatures, a suffixed name, a uni name and Greek letters all yield Unicode. The
        // unknown name foo on H gives empty text, which leaves two spaces at the end.
        assertEquals("\ufb00 \ufb03 a f \u03b1 \u0393 \u0237  ", text.toString());

        // a Type0 font whose one-byte CMap maps code 32 to CID 132: Tw widens it all the same
        TestPdf pdf = new TestPdf();
        pdf.add("<< /Type /Catalog /Pages 2 0 R >>");
        pdf.add("<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
        // The same content stream is listed twice, so the text is drawn twice.
        pdf.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 100 100] /Contents [4 0 R 4 0 R]"
                + " /Resources << /Font << /F1 5 0 R >> >> >>");
        pdf.addStream("", TestPdf.bytes("BT /F1 10 Tf 7 Tw 0 50 Td (A A) Tj ET"), false);
        pdf.add("<< /Type /Font /Subtype /Type0 /BaseFont /Test /Encoding 6 0 R /DescendantFonts [7 0 R] >>");
        // Maps byte 00 to FF onto CIDs 100 to 355, so the space, code 32, becomes CID 132.
        pdf.addStream("", TestPdf.bytes("begincmap 1 begincodespacerange <00> <FF> endcodespacerange"
                                        + " 1 begincidrange <00> <FF> 100 endcidrange endcmap"), false);
        // Every CID takes `/DW` 500, which is 5 units at 10 pt.
        pdf.add("<< /Type /Font /Subtype /CIDFontType2 /BaseFont /Test /DW 500"
                + " /CIDSystemInfo << /Registry (Adobe) /Ordering (Identity) /Supplement 0 >> >>");
        pdf.setTrailer("/Root 1 0 R");
        byte[] data = pdf.build(false, false);
        RenderOutputDev out = new RenderOutputDev(null);
        // Drawn at 72 DPI, so one point is one pixel.
        new PDFDoc(new MemStream(data, 0, data.length, null), null, null, null).displayPage(out, 1, 72, 72, 0, false, false, false);
        StringBuilder xs = new StringBuilder();
        for (Object obj : out.getObjs()) {
            if (obj instanceof TextObj) {
                for (int i = 0; i < ((TextObj)obj).numChars; ++i) {
                    xs.append(Math.round(((TextObj)obj).xs[i])).append(' ');
                }
            }
        }
        // the content twice (an array of two streams): glyphs 5 + 7 apart after the space
        assertEquals("0 5 17 0 5 17 ", xs.toString());
    }
}
