/*
 * Tests opening documents with PDFDoc and the page, information, outline, destination and link
 * queries built on it. makeDoc describes one two-page document; TestPdf's build flags write it
 * with an xref table or an xref stream and an intact or broken startxref, and
 * readsTheDocumentInEveryForm checks all four forms with checkDoc, opening from a file or from
 * memory. Other tests check the exception each unopenable input raises, decrypt fixtures with no,
 * the user or the owner password, and build a hybrid update by hand to see which free entries win.
 */
package com.qo.android.am.pdflib.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Opening documents: the same two-page document written with an xref table or with object streams
 * and an xref stream, with a good or a broken startxref, from a file or from memory; and the
 * files that cannot be opened.
 */
@RunWith(RobolectricTestRunner.class)
public class PDFDocTest
{
    private static TestPdf makeDoc()
    {
        TestPdf pdf = new TestPdf();
        // Objects are numbered in the order added: 1 catalog, 2 info, 3 page tree, 4 to 6 outline,
        // 7 name tree root, 8 and 9 pages, 10 contents, 11 and 14 links, 12 name tree leaf, 13 the
        // /Dests dictionary.
        pdf.add("<< /Type /Catalog /Pages 3 0 R /Outlines 4 0 R /Names << /Dests 7 0 R >> /Dests 13 0 R >>");
        // The info strings use escaped parentheses, a hex string and an octal escape; checkDoc
        // asserts the text each decodes to.
        pdf.add("<< /Title (A \\(test\\) title) /Author (An author)"
                + " /Subject <FEFF005300750062006A00650074002000E9>"
                + " /Keywords (pdf\\204test) /ModDate <FEFF0044003A00320030003000390031003200330031"
                + "003200330035003900350039002B003000310027003000300027> >>");
        // Page 8 has no media box or resources of its own, so both come from here.
        pdf.add("<< /Type /Pages /Kids [8 0 R 9 0 R] /Count 2 /MediaBox [0 0 612 792]"
                + " /Resources << /Font << /F1 << /Type /Font >> >> >> >>");
        pdf.add("<< /Type /Outlines /First 5 0 R /Last 6 0 R /Count 2 >>");
        pdf.add("<< /Title (Chapter 1) /Parent 4 0 R /Next 6 0 R /Dest /intro >>");
        pdf.add("<< /Title (Chapter 2) /Parent 4 0 R /Prev 5 0 R /A << /S /GoTo /D (chap2) >> >>");
        pdf.add("<< /Kids [12 0 R] >>");
        pdf.add("<< /Type /Page /Parent 3 0 R /Contents 10 0 R /Annots [11 0 R 14 0 R] >>");
        // Page 2's crop box is 200 x 300 inside a 300 x 400 media box and is rotated by 90
        // degrees.
        pdf.add("<< /Type /Page /Parent 3 0 R /MediaBox [0 0 300 400] /CropBox [10 20 210 320] /Rotate 90 >>");
        pdf.addStream("", TestPdf.bytes("BT (Hello) Tj ET"), true);
        // The rectangle's corners are given high then low; checkDoc expects them reordered to [100
        // 700 200 720].
        pdf.add("<< /Type /Annot /Subtype /Link /Rect [200 720 100 700]"
                + " /A << /S /URI /URI (http://example.com/) >> >>");
        // The leaf maps "b" to page 8 and "chap2" to page 9.
        pdf.add("<< /Limits [(a) (d)] /Names [(b) [8 0 R /Fit] (chap2) [9 0 R /FitH 400]] >>");
        // The first outline item's /Dest names this entry; the second outline item and link 14 use
        // the string "chap2" from the name tree.
        pdf.add("<< /intro [8 0 R /XYZ 72 720 null] >>");
        pdf.add("<< /Type /Annot /Subtype /Link /Rect [10 10 50 30] /Dest (chap2) >>");
        pdf.setTrailer("/Root 1 0 R /Info 2 0 R");
        return pdf;
    }

    private static File writeTemp(byte[] data) throws Exception
    {
        File f = File.createTempFile("test", ".pdf");
        f.deleteOnExit();
        Files.write(f.toPath(), data);
        return f;
    }

    /**
     * The second and third constructor arguments carry the owner and user passwords, as the
     * encryption tests use them.
     */
    private static PDFDoc open(byte[] data, boolean fromFile) throws Exception
    {
        if (fromFile) {
            return new PDFDoc(writeTemp(data).getPath(), null, null, null);
        }
        return new PDFDoc(new MemStream(data, 0, data.length, null), null, null, null);
    }

    @Test
    public void readsTheDocumentInEveryForm() throws Exception
    {
        TestPdf pdf = makeDoc();
        // Bit 0 of form picks an xref stream and bit 1 a broken startxref, so four passes cover
        // every combination.
        for (int form = 0; form < 4; ++form) {
            boolean xrefStream = (form & 1) != 0;
            boolean broken = (form & 2) != 0;
            byte[] data = pdf.build(xrefStream, broken);
            // file and memory in turn, each form once
            PDFDoc doc = open(data, form == 0 || form == 3);
            try {
                checkDoc(doc, data.length);
            } catch (AssertionError e) {
                // The failing form is added to the message, since all four forms run in one test.
                throw new AssertionError("xref stream " + xrefStream + ", broken " + broken + ": " + e.getMessage(), e);
            } finally {
                // Closing in finally releases the document or its temporary file even when a check
                // fails.
                doc.close();
            }
        }
    }

    private static void checkDoc(PDFDoc doc, long size) throws Exception
    {
        CpdfInfo info = new CpdfInfo(doc, null);
        // The file size equals the built length whether the bytes come from a file or from memory.
        assertEquals(size, doc.getFileSize());
        assertEquals(2, doc.getNumPages());
        // Fourteen objects plus entry 0 give at least 15; forms with object streams can add more
        // entries, hence the lower bound.
        assertTrue(doc.getXRef().getNumObjects() >= 15);

        // sizes and rotation, inherited media box and resources
        assertEquals(61200, info.getPageWidth(1));
        assertEquals(79200, info.getPageHeight(1));
        assertEquals(0, info.getPageRotation(1));
        // Page 2 reports its crop box, 210 - 10 = 200 by 320 - 20 = 300, unswapped by the
        // rotation, while the media box below stays 300 x 400.
        assertEquals(20000, info.getPageWidth(2));
        assertEquals(30000, info.getPageHeight(2));
        assertEquals(90, info.getPageRotation(2));
        assertArrayEquals(new double[] {0, 0, 300, 400}, doc.getPage(2).getMediaBox(), 0);
        PDFDict fonts = (PDFDict)doc.getPage(1).getResources().lookup("/Font");
        assertEquals("/Font", ((PDFDict)fonts.lookup("/F1")).lookup("/Type"));
        // Pages are numbered from 1, so 0 and 3 lie outside the two pages.
        for (int bad : new int[] {0, 3}) {
            try {
                info.getPageWidth(bad);
                fail("page " + bad);
            } catch (BadPageNumException e) {
                // expected
            }
        }
        PDFStream contents = (PDFStream)doc.getPage(1).getContents();
        // ISO-8859-1 maps each byte to one char, so the comparison is byte for byte.
        assertEquals("BT (Hello) Tj ET", new String(contents.readAll(), "ISO-8859-1"));
        contents.close();

        // document information
        assertEquals("A (test) title", info.getTitle());
        assertEquals("An author", info.getAuthor());
        assertEquals("Subjet \u00e9", info.getSubject());
        assertEquals("pdf\u2014test", info.getKeywords());
        // clear() drops the current time, so only the fields set below count; months there start
        // at 0.
        GregorianCalendar expected = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        expected.clear();
        expected.set(2009, 11, 31, 22, 59, 59);
        assertEquals(expected.getTimeInMillis(), info.getModDate().getTimeInMillis());
        assertTrue(info.okToExtractText());

        // outline and named destinations (the /Dests dictionary and the name tree)
        Vector<OutlineItem> items = doc.getOutline().getItems();
        assertEquals(2, items.size());
        assertEquals("Chapter 1", items.elementAt(0).getTitle());
        LinkDest dest = items.elementAt(0).getDest();
        // findPage turns a page reference into a 1-based page number.
        assertEquals(1, doc.findPage(dest.getPageRef()));
        assertEquals("Chapter 2", items.elementAt(1).getTitle());
        assertEquals(2, doc.findPage(items.elementAt(1).getDest().getPageRef()));
        // Chapter 2 has no /First entry, so it has no kids.
        assertEquals(0, items.elementAt(1).getKids().size());
        // "b" exists only in the name tree and "zzz" nowhere.
        assertEquals(1, doc.findPage(doc.findDest("b").getPageRef()));
        assertNull(doc.findDest("zzz"));

        // links of page 1: a URI and a named destination
        Vector<LinkAnnot> links = doc.getLinks(1);
        // Links come in /Annots order: the URI link, then the named one.
        assertEquals(2, links.size());
        assertArrayEquals(new double[] {100, 700, 200, 720}, links.elementAt(0).getRect(), 0);
        assertEquals("http://example.com/", links.elementAt(0).getURI());
        assertNull(links.elementAt(0).getDest());
        assertEquals(2, doc.findPage(links.elementAt(1).getDest().getPageRef()));
        // A page without /Annots gives an empty vector, not null.
        assertEquals(0, doc.getLinks(2).size());
    }

    @Test
    public void reportsFilesThatCannotBeOpened() throws Exception
    {
        try {
            new PDFDoc(new File("/nonexistent/missing.pdf").getPath(), null, null, null);
            fail("missing file");
        } catch (OpenFileException e) {
            // expected
        }
        try {
            // Text with no PDF structure at all raises DamagedException.
            open(TestPdf.bytes("this is not a PDF file\nat all\n"), true);
            fail("garbage");
        } catch (DamagedException e) {
            // expected
        }
        // A trailer without /Root raises BadCatalogException, as does a catalog without /Pages
        // below.
        TestPdf noCatalog = new TestPdf();
        noCatalog.add("<< /Title (no catalog) >>");
        noCatalog.setTrailer("/Info 1 0 R");
        try {
            open(noCatalog.build(false, false), false);
            fail("no catalog");
        } catch (BadCatalogException e) {
            // expected
        }
        TestPdf noPages = new TestPdf();
        noPages.add("<< /Type /Catalog >>");
        noPages.setTrailer("/Root 1 0 R");
        try {
            open(noPages.build(true, false), false);
            fail("no page tree");
        } catch (BadCatalogException e) {
            // expected
        }
    }

    private static String fixture(String name)
    {
        return PDFDocTest.class.getResource("/pdf/" + name).getPath();
    }

    @Test
    public void decryptsWithTheEmptyOrTheGivenUserPassword() throws Exception
    {
        // These fixtures open with no password given.
        for (String name : new String[] {"rc4-128.pdf", "aesv2.pdf", "aes256.pdf"}) {
            PDFDoc doc = new PDFDoc(fixture(name), null, null, null);
            CpdfInfo info = new CpdfInfo(doc, null);
            assertEquals(name, "Secret Title", info.getTitle());
            assertEquals(name, "Ann Author", info.getAuthor());
            PDFStream contents = (PDFStream)doc.getPage(1).getContents();
            assertTrue(name, new String(contents.readAll(), "ISO-8859-1").contains("(Hello) Tj"));
            doc.close();
        }
        try {
            new PDFDoc(fixture("user-pwd.pdf"), null, null, null);
            fail("user-pwd.pdf");
        } catch (EncryptedException e) {
            // expected
        }
        // The third argument supplies the user password that the previous attempt lacked.
        PDFDoc doc = new PDFDoc(fixture("user-pwd.pdf"), null, "user", null);
        assertEquals("Secret Title", new CpdfInfo(doc, null).getTitle());
        doc.close();
    }

    @Test
    public void readsEncryptedObjectStreamsAes256AndHybridSectionsAfterUpdates() throws Exception
    {
        // an update moving the catalog and info into an RC4 object stream; AESV2 object streams
        // behind a broken startxref; AES-256 R5 with a user password, opened with the owner's
        for (String name : new String[] {"rc4-objstm.pdf", "aesv2-objstm.pdf", "aes256-r5.pdf"}) {
            // All three open with the owner password; the update in rc4-objstm.pdf changes the
            // title to "Moved Title".
            PDFDoc doc = new PDFDoc(fixture(name), "owner", null, null);
            assertEquals(name, 1, doc.getNumPages());
            assertEquals(name, name.startsWith("rc4") ? "Moved Title" : "Secret Title",
                         new CpdfInfo(doc, null).getTitle());
            PDFStream contents = (PDFStream)doc.getPage(1).getContents();
            assertTrue(name, new String(contents.readAll(), "ISO-8859-1").contains("(Hello) Tj"));
            doc.close();
        }
        try {
            // Without a password this R5 file raises EncryptedException.
            new PDFDoc(fixture("aes256-r5.pdf"), null, null, null);
            fail("aes256-r5.pdf");
        } catch (EncryptedException e) {
            // expected
        }

        // the /XRefStm of a hybrid section fills the catalog its table frees, not the info that a
        // newer update frees
        byte[] base = makeDoc().build(true, false);
        // ISO-8859-1 keeps one char per byte, so string lengths and indices below are byte
        // offsets.
        String s = new String(base, "ISO-8859-1");
        // The new table frees objects 0 and 1, and /XRefStm points at the base's xref stream,
        // whose offset is the line after the last "startxref" (9 letters plus a newline).
        String hybrid = "xref\n0 2\n0000000000 65535 f\r\n0000000000 00000 f\r\ntrailer\n<< /Size 17 /Root 1 0 R"
                + " /XRefStm " + s.substring(s.lastIndexOf("startxref") + 10).split("\n")[0] + " >>\n";
        // The update frees object 2 with generation 1, points /Prev at the hybrid section that
        // starts at base.length, and puts its own offset after startxref.
        String update = "xref\n2 1\n0000000000 00001 f\r\ntrailer\n<< /Size 17 /Root 1 0 R /Info 2 0 R /Prev "
                + base.length + " >>\nstartxref\n" + (base.length + hybrid.length()) + "\n%%EOF\n";
        PDFDoc doc = open(TestPdf.bytes(s + hybrid + update), false);
        // The catalog still comes through /XRefStm, so both pages are found, while the info object
        // freed by the newer update yields no title.
        assertEquals(2, doc.getNumPages());
        assertNull(new CpdfInfo(doc, null).getTitle());
    }
}
