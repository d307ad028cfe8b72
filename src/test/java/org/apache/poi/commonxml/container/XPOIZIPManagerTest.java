package org.apache.poi.commonxml.container;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.poi.util.exceptions.InvalidFormatException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XPOIZIPManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(bytes);
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            zos.putNextEntry(new ZipEntry(e.getKey()));
            zos.write(e.getValue());
            zos.closeEntry();
        }
        zos.close();
        return bytes.toByteArray();
    }

    private static Map<String, byte[]> unzip(byte[] data) throws IOException {
        Map<String, byte[]> entries = new TreeMap<String, byte[]>();
        ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(data));
        for (ZipEntry e; (e = zis.getNextEntry()) != null;) {
            entries.put(e.getName(), zis.readAllBytes());
        }
        return entries;
    }

    @Test
    public void opensIntoTmpFolderAndSavesTheSameEntriesBack() throws Exception {
        Map<String, byte[]> entries = new TreeMap<String, byte[]>();
        entries.put("[Content_Types].xml", "<Types/>".getBytes("UTF-8"));
        entries.put("word/document.xml", "<document>text</document>".getBytes("UTF-8"));
        entries.put("word/media/deep/image1.bin", new byte[] { 0, 1, 2, (byte) 255 });
        String base = tmp.getRoot().getPath();
        XPOIZIPManager manager = new XPOIZIPManager(base);

        String path = manager.open(new ByteArrayInputStream(zip(entries)));

        assertEquals(base + "/tmpooxml/", path);
        assertArrayEquals(entries.get("word/media/deep/image1.bin"),
                java.nio.file.Files.readAllBytes(new File(path + "word/media/deep/image1.bin").toPath()));
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        manager.saveToStream(saved);
        Map<String, byte[]> back = unzip(saved.toByteArray());
        assertEquals(entries.keySet(), back.keySet());
        for (String name : entries.keySet()) {
            assertArrayEquals(name, entries.get(name), back.get(name));
        }
        File zipFile = manager.save(tmp.getRoot() + "/out.zip");
        assertEquals(entries.keySet(), unzip(java.nio.file.Files.readAllBytes(zipFile.toPath())).keySet());

        // a base path given with a trailing separator saves the same names
        ByteArrayOutputStream again = new ByteArrayOutputStream();
        new XPOIZIPManager(base + "/").saveToStream(again);
        assertEquals(entries.keySet(), unzip(again.toByteArray()).keySet());
    }

    @Test
    public void rejectsStreamsThatAreNoZipAndEntriesLeavingTheFolder() throws Exception {
        XPOIZIPManager manager = new XPOIZIPManager(tmp.getRoot().getPath());
        try {
            manager.open(new ByteArrayInputStream("plain text, no archive".getBytes("UTF-8")));
            fail("no ZIP");
        } catch (InvalidFormatException expected) {
        }
        Map<String, byte[]> escaping = new TreeMap<String, byte[]>();
        escaping.put("../x", new byte[] { 1 });
        try {
            manager.open(new ByteArrayInputStream(zip(escaping)));
            fail("entry outside the folder");
        } catch (InvalidFormatException expected) {
        }
        assertEquals(false, new File(tmp.getRoot(), "x").exists());
    }
}
