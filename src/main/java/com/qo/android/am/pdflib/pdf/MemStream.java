/*
 * A stream over a byte array: a whole file loaded into memory, a decoded object stream or the
 * data of a stream object inside them.
 */
package com.qo.android.am.pdflib.pdf;

public class MemStream extends BaseStream
{
    private final byte[] buf;
    private int pos;

    /**
     * Reads buf[start .. start + length); dict is the stream dictionary (a PDFDict) or null.
     */
    public MemStream(byte[] buf, int start, int length, Object dict)
    {
        super(start, length, dict instanceof PDFDict ? (PDFDict)dict : null);
        this.buf = buf;
        pos = start;
    }

    @Override
    public void reset()
    {
        pos = (int)start;
    }

    @Override
    public int getChar()
    {
        return pos < start + length ? buf[pos++] & 0xff : -1;
    }

    @Override
    int getBlock(byte[] b, int off, int len)
    {
        int n = (int)Math.max(0, Math.min(len, start + length - pos));
        System.arraycopy(buf, pos, b, off, n);
        pos += n;
        return n;
    }

    @Override
    long getPos()
    {
        return pos;
    }

    @Override
    BaseStream makeSubStream(long subStart, long subLength, PDFDict subDict)
    {
        // clipped to the array, as a stream /Length may run past the end of the data
        int s = (int)Math.max(0, Math.min(subStart, buf.length));
        int n = (int)Math.max(0, Math.min(subLength, buf.length - s));
        return new MemStream(buf, s, n, subDict);
    }
}
