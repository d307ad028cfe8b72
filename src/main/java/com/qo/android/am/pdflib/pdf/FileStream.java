/*
 * A stream over a range of a file. Each stream has its own position and buffer, and all of them
 * share one RandomAccessFile; a read seeks and fills the buffer while holding the file's lock, so
 * the loader thread and the UI thread can read different objects at the same time.
 */
package com.qo.android.am.pdflib.pdf;

import java.io.IOException;
import java.io.RandomAccessFile;

class FileStream extends BaseStream
{
    private static final int BUF_SIZE = 4096;

    private final RandomAccessFile file;
    private byte[] buf;
    private long bufStart;
    private int bufLen;
    private long pos;

    FileStream(RandomAccessFile file, long start, long length, PDFDict dict)
    {
        super(start, length, dict);
        this.file = file;
        pos = start;
    }

    @Override
    public void reset()
    {
        pos = start;
    }

    @Override
    public int getChar()
    {
        if (pos < bufStart || pos >= bufStart + bufLen) {
            if (!fill()) {
                return -1;
            }
        }
        return buf[(int)(pos++ - bufStart)] & 0xff;
    }

    @Override
    int getBlock(byte[] b, int off, int len)
    {
        int n = 0;
        while (n < len) {
            if (pos < bufStart || pos >= bufStart + bufLen) {
                if (!fill()) {
                    break;
                }
            }
            int k = (int)Math.min(len - n, bufStart + bufLen - pos);
            System.arraycopy(buf, (int)(pos - bufStart), b, off + n, k);
            pos += k;
            n += k;
        }
        return n;
    }

    /*
     * Loads the buffer at pos; false at the end of the range or of the file.
     */
    private boolean fill()
    {
        long n = Math.min(BUF_SIZE, start + length - pos);
        bufLen = 0;
        if (n <= 0) {
            return false;
        }
        if (buf == null) {
            buf = new byte[BUF_SIZE];
        }
        try {
            synchronized (file) {
                file.seek(pos);
                bufLen = Math.max(0, file.read(buf, 0, (int)n));
            }
        } catch (IOException e) {
            PDFError.error((int)pos, "Read error: " + e.getMessage());
        }
        bufStart = pos;
        return bufLen > 0;
    }

    @Override
    public void close()
    {
        buf = null;
        bufLen = 0;
    }

    @Override
    long getPos()
    {
        return pos;
    }

    @Override
    BaseStream makeSubStream(long subStart, long subLength, PDFDict subDict)
    {
        return new FileStream(file, subStart, subLength, subDict);
    }
}
