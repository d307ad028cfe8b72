package org.apache.poi.commonxml.container;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.poi.util.exceptions.InvalidFormatException;
import org.apache.poi.util.exceptions.StorageException;

/**
 * Unpacks an archive into a "tmpooxml" folder under the base path and zips that folder's files
 * back up, with entry names relative to the folder.
 */
public class XPOIZIPManager {

    /* tmp folder below the base path */
    private static final String TMPOOXML = "/tmpooxml/";

    /* write data every CHUNK_SIZE byte */
    public static int CHUNK_SIZE = 8192;

    /* base path */
    private String m_path;

    public XPOIZIPManager(String path) {
        m_path = path;
    }

    /**
     * Unzip data to selected folder
     */
    public String open(InputStream is) throws InvalidFormatException, StorageException {
        /* create tmp path*/
        String path = createPath();
        /* open zip stream */
        try {
            // Closing zis also closes the caller's stream.
            ZipInputStream zis = new ZipInputStream(is);
            ZipEntry entry = zis.getNextEntry();
            // An empty stream, or one that is not a ZIP, has no first entry and is reported as a
            // format error.
            if (entry == null) {
                throw new InvalidFormatException("Can't read stream, corrupted, encrypted or wrong file format");
            }
            // The trailing separator stops a sibling such as "<base>tmpooxml2" from passing the
            // prefix test below.
            String basePath = new File(path).getCanonicalPath() + File.separator;
            do {
                File f = new File(path + entry.getName());
                /* reject entries that would be written outside of the tmp folder */
                String entryPath = f.getCanonicalPath();
                // Entries whose canonical path leaves the tmp folder (for example "../x") are
                // rejected. An entry that resolves to the tmp folder itself is let through.
                if (!entryPath.startsWith(basePath) && !(entryPath + File.separator).equals(basePath)) {
                    zis.close();
                    throw new InvalidFormatException("Can't read stream, corrupted, encrypted or wrong file format");
                }
                // Only the parent folders are created here; f itself is never made a folder by
                // this call.
                createBranch(f, false);
                /* if entry is file save data*/
                if (!entry.isDirectory()) {
                    /* new outputStream resposible for save unzip file*/
                    OutputStream fileOutputStream = new BufferedOutputStream(new FileOutputStream(f), CHUNK_SIZE);
                    try {
                        byte[] buffer = new byte[CHUNK_SIZE];
                        int readed;
                        /* read Chunk(JIC buffer not so big) and save it*/
                        while ((readed = zis.read(buffer)) > 0) {
                            fileOutputStream.write(buffer, 0, readed);
                        }
                    } catch (IOException e) {
                        // A failure while copying an entry is reported as StorageException rather
                        // than as a format error.
                        zis.close();
                        throw new StorageException("Can't save stream, sdcard might be full", e);
                    } finally {
                        fileOutputStream.close();
                    }
                }
                /* go to next zip archive entry */
                entry = zis.getNextEntry();
            } while (entry != null);
            zis.close();
        } catch (IOException e) {
            throw new InvalidFormatException("Can't read stream, corrupted, encrypted or wrong file format", e);
        }

        // The returned path ends with "/tmpooxml/", so entry names can be appended directly.
        return path;
    }

    private String createPath() {
        return m_path + TMPOOXML;
    }

    /**
     * Create the missing folders on the way to a file
     *
     * @param f file or folder to check
     * @param isParent is this file parent file for our current file (to create empty folders)
     */
    private void createBranch(File f, boolean isParent) {
        /* get folder of entry and check is it exist*/
        if (f.getParentFile() != null && !f.exists()) {
            /* if not, create the parent folders first */
            createBranch(f.getParentFile(), true);
        }
        // Only ancestors get mkdir, so the leaf passed in with isParent false stays untouched.
        if ((isParent) && (!f.exists())) {
            f.mkdir();
        }
    }

    /**
     * Save currentFiles in zip archive
     *
     * @param zipFileName save zipfile to selected folder
     * @return archived ZIP file
     */
    public File save(String zipFileName) throws IOException {
        File zipFile = new File(zipFileName);
        // saveToStream closes the file stream through the ZipOutputStream.
        saveToStream(new FileOutputStream(zipFile));
        return zipFile;
    }

    public void saveToStream(OutputStream os) throws IOException {
        /* outputStream resposible for write ZIPfile */
        ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(os, CHUNK_SIZE));
        /*  create buffer for easy file add to zip*/
        byte[] buffer = new byte[CHUNK_SIZE];
        try {
            // Strips "<base>/tmpooxml/", as File writes it, from each file path. For example, base
            // "/data" or "/data/" gives 15, turning "/data/tmpooxml/word/document.xml" into
            // "word/document.xml".
            int offset = new File(m_path + TMPOOXML).getPath().length() + 1;
            /* go through the zip data and save it to archive */
            for (File file : getFile(new File(m_path + TMPOOXML).listFiles())) {
                /* create stream to read from file*/
                InputStream fileInputStream = new BufferedInputStream(new FileInputStream(file), CHUNK_SIZE);
                try {
                    ZipEntry newEntry = new ZipEntry(file.getPath().substring(offset));
                    // Size and time are copied from the file on disk.
                    newEntry.setSize(file.length());
                    newEntry.setTime(file.lastModified());
                    /* start write new entry to archive  */
                    zipOutputStream.putNextEntry(newEntry);

                    int readed;
                    /* read Chunk(JIC buffer not so big) and save it*/
                    while ((readed = fileInputStream.read(buffer)) > 0) {
                        zipOutputStream.write(buffer, 0, readed);
                    }
                    /* finish the entry */
                    zipOutputStream.closeEntry();
                } finally {
                    fileInputStream.close();
                }
            }
        } finally {
            // Closing the ZIP stream also closes the caller's stream os.
            zipOutputStream.close();
        }
    }

    /**
     * Get all files from selected sources
     */
    private ArrayList<File> getFile(File[] fileList) {
        ArrayList<File> result = new ArrayList<File>();
        // Order follows listFiles, which guarantees no order, so entry order in the archive may
        // differ between runs.
        for (File file : fileList) {
            /* descend into folders, collect plain files */
            if (file.isDirectory()) {
                result.addAll(getFile(file.listFiles()));
            } else {
                result.add(file);
            }
        }
        return result;
    }
}
