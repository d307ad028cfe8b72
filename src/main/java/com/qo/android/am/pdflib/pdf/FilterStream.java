/*
 * A stream that decodes the bytes of another stream. It shares the dictionary of the stream it
 * wraps; reset and close pass down the chain.
 */
package com.qo.android.am.pdflib.pdf;

abstract class FilterStream extends PDFStream
{
    protected final PDFStream str;

    FilterStream(PDFStream str)
    {
        super(str.getDict());
        this.str = str;
    }

    @Override
    public void close()
    {
        str.close();
    }
}
