/*
 * A stream that reads a range [start, start + length) of a byte source with random access. The
 * positions are absolute offsets in the source, so a sub-stream shares them with its parent.
 */
package com.qo.android.am.pdflib.pdf;

abstract class BaseStream extends PDFStream
{
    protected final long start;
    protected final long length;

    BaseStream(long start, long length, PDFDict dict)
    {
        super(dict);
        this.start = start;
        this.length = length;
    }

    long getStart()
    {
        return start;
    }

    long getLength()
    {
        return length;
    }

    /**
     * Offset of the byte that the next getChar returns.
     */
    abstract long getPos();

    /**
     * A new stream over [start, start + length) of the same source, with dictionary dict.
     */
    abstract BaseStream makeSubStream(long start, long length, PDFDict dict);
}
