/*
 * RunLengthDecode filter: a length byte 0-127 is followed by that many + 1 bytes to copy, 129-255
 * by one byte to repeat 257 - length times, and 128 ends the data.
 */
package com.qo.android.am.pdflib.pdf;

class RunLengthStream extends FilterStream
{
    private final byte[] buf = new byte[128];
    private int pos;
    private int len;
    private boolean eof;

    RunLengthStream(PDFStream str)
    {
        super(str);
    }

    @Override
    public void reset()
    {
        str.reset();
        pos = len = 0;
        eof = false;
    }

    @Override
    public int getChar()
    {
        if (pos >= len && !fill()) {
            return -1;
        }
        return buf[pos++] & 0xff;
    }

    private boolean fill()
    {
        pos = len = 0;
        int c = eof ? -1 : str.getChar();
        if (c == -1 || c == 128) {
            eof = true;
            return false;
        }
        if (c < 128) {
            len = str.getBlock(buf, 0, c + 1);
        } else {
            int b = str.getChar();
            if (b != -1) {
                len = 257 - c;
                for (int i = 0; i < len; ++i) {
                    buf[i] = (byte)b;
                }
            }
        }
        if (len == 0) {
            eof = true;
        }
        return len > 0;
    }
}
