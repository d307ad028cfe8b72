/*
 * Decrypts the data of a stream object of an encrypted file. The security handler works on the
 * whole encoded data, so reset reads it all and the filters of the stream then decode the result.
 */
package com.qo.android.am.pdflib.pdf;

class DecryptStream extends FilterStream
{
    private final SecurityHandler security;
    private final int objNum;
    private final int objGen;
    private byte[] data;
    private int pos;

    DecryptStream(PDFStream str, SecurityHandler security, int objNum, int objGen)
    {
        super(str);
        this.security = security;
        this.objNum = objNum;
        this.objGen = objGen;
    }

    @Override
    public void reset()
    {
        data = security.decryptStream(str.readAll(), objNum, objGen);
        str.close();
        pos = 0;
    }

    @Override
    public int getChar()
    {
        return data != null && pos < data.length ? data[pos++] & 0xff : -1;
    }

    @Override
    int getBlock(byte[] b, int off, int len)
    {
        if (data == null) {
            return 0;
        }
        int n = Math.min(len, data.length - pos);
        System.arraycopy(data, pos, b, off, n);
        pos += n;
        return n;
    }

    @Override
    public void close()
    {
        data = null;
        super.close();
    }
}
