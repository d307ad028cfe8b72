/*
 * A PDF stream: its dictionary and its data, read one byte at a time. Streams come in two layers.
 * Base streams (MemStream, FileStream) read a range of the file; filter streams wrap another
 * stream and decode it. A stream object read from the file is the outermost filter of its chain,
 * so reset() on it restarts the whole chain and getChar() returns the decoded bytes.
 */
package com.qo.android.am.pdflib.pdf;

import java.util.Arrays;

public abstract class PDFStream
{
    protected PDFDict dict;

    protected PDFStream(PDFDict dict)
    {
        this.dict = dict;
    }

    /**
     * The stream dictionary; null for a stream that has none, such as a whole file.
     */
    public PDFDict getDict()
    {
        return dict;
    }

    /**
     * Goes back to the first byte of the data; it must be called before the first getChar.
     */
    public abstract void reset();

    /**
     * The next decoded byte (0-255), or -1 at the end of the data.
     */
    public abstract int getChar();

    /**
     * Frees the buffers that reset allocated; reset may be called again afterwards.
     */
    public void close()
    {
    }

    /**
     * Reads up to len bytes into buf; returns the count read, which is less than len only at the
     * end of the data. Streams with a buffer of their own override it.
     */
    int getBlock(byte[] buf, int off, int len)
    {
        int n = 0;
        int c;
        while (n < len && (c = getChar()) != -1) {
            buf[off + n++] = (byte)c;
        }
        return n;
    }

    /**
     * Resets the stream and returns all its decoded bytes.
     */
    byte[] readAll()
    {
        reset();
        byte[] buf = new byte[4096];
        int n = 0;
        int k;
        for (;;) {
            if (n == buf.length) {
                buf = Arrays.copyOf(buf, n * 2);
            }
            if ((k = getBlock(buf, n, buf.length - n)) <= 0) {
                break;
            }
            n += k;
        }
        return n == buf.length ? buf : Arrays.copyOf(buf, n);
    }
}
