/*
 * FlateDecode filter (zlib/deflate, PDF 1.7 section 7.4.4) through java.util.zip.Inflater. Data
 * without a valid zlib header is inflated as raw deflate data. Predictors are applied by a
 * PredictorStream on top of this stream.
 */
package com.qo.android.am.pdflib.pdf;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

class FlateStream extends FilterStream
{
    private static final int BUF_SIZE = 4096;

    private Inflater inflater;
    private byte[] inBuf;
    private byte[] outBuf;
    private int outPos;
    private int outLen;
    private boolean eof;

    FlateStream(PDFStream str)
    {
        super(str);
    }

    @Override
    public void reset()
    {
        str.reset();
        if (inflater != null) {
            inflater.end();
        }
        inBuf = new byte[BUF_SIZE];
        outBuf = new byte[BUF_SIZE];
        outPos = outLen = 0;
        eof = false;
        // zlib header: compression method 8 and a check value that makes CMF * 256 + FLG a
        // multiple of 31
        int n = str.getBlock(inBuf, 0, 2);
        boolean zlib = n == 2 && (inBuf[0] & 0x0f) == 8 &&
                       (((inBuf[0] & 0xff) << 8) | (inBuf[1] & 0xff)) % 31 == 0;
        inflater = new Inflater(!zlib);
        inflater.setInput(inBuf, 0, n);
    }

    @Override
    public int getChar()
    {
        if (outPos >= outLen && !fill()) {
            return -1;
        }
        return outBuf[outPos++] & 0xff;
    }

    @Override
    int getBlock(byte[] b, int off, int len)
    {
        int n = 0;
        while (n < len && (outPos < outLen || fill())) {
            int k = Math.min(len - n, outLen - outPos);
            System.arraycopy(outBuf, outPos, b, off + n, k);
            outPos += k;
            n += k;
        }
        return n;
    }

    /*
     * Inflates the next block into outBuf; false at the end of the data or on an error.
     */
    private boolean fill()
    {
        while (!eof && inflater != null) {
            try {
                outLen = inflater.inflate(outBuf);
            } catch (DataFormatException e) {
                PDFError.error(-1, "Bad FlateDecode data: " + e.getMessage());
                eof = true;
                break;
            }
            outPos = 0;
            if (outLen > 0) {
                return true;
            }
            if (inflater.finished() || inflater.needsDictionary()) {
                eof = true;
            } else if (inflater.needsInput()) {
                int n = str.getBlock(inBuf, 0, BUF_SIZE);
                if (n <= 0) {
                    eof = true;
                } else {
                    inflater.setInput(inBuf, 0, n);
                }
            }
        }
        outLen = 0;
        return false;
    }

    @Override
    public void close()
    {
        if (inflater != null) {
            inflater.end();
            inflater = null;
        }
        inBuf = outBuf = null;
        outPos = outLen = 0;
        super.close();
    }
}
