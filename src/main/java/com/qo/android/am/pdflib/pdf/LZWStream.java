/*
 * LZWDecode filter (PDF 1.7 section 7.4.4). Codes are 9 to 12 bits wide, 256 clears the table and
 * 257 ends the data. With EarlyChange 1 (the default) the code width grows one code early.
 */
package com.qo.android.am.pdflib.pdf;

class LZWStream extends FilterStream
{
    private final int early;

    // the table: each entry is an earlier entry (prefix) followed by one byte
    private int[] prefix;
    private byte[] suffix;
    private int[] seqLength;
    private int nextCode;
    private int codeBits;
    private int prevCode;

    // bits read from the source but not used yet
    private int inBuf;
    private int inBits;

    // the decoded sequence of the last code
    private byte[] seq;
    private int seqPos;
    private int seqLen;
    private boolean eof;

    LZWStream(PDFStream str, int early)
    {
        super(str);
        this.early = early;
    }

    @Override
    public void reset()
    {
        str.reset();
        prefix = new int[4096];
        suffix = new byte[4096];
        seqLength = new int[4096];
        seq = new byte[4096];
        for (int i = 0; i < 256; ++i) {
            suffix[i] = (byte)i;
            seqLength[i] = 1;
        }
        clearTable();
        inBuf = inBits = 0;
        seqPos = seqLen = 0;
        eof = false;
    }

    private void clearTable()
    {
        nextCode = 258;
        codeBits = 9;
        prevCode = -1;
    }

    @Override
    public int getChar()
    {
        if (seqPos >= seqLen && !processNextCode()) {
            return -1;
        }
        return seq[seqPos++] & 0xff;
    }

    /*
     * Decodes the next code into seq; false at the end of the data.
     */
    private boolean processNextCode()
    {
        while (!eof) {
            int code = getCode();
            if (code == -1 || code == 257) {
                eof = true;
                break;
            }
            if (code == 256) {
                clearTable();
                continue;
            }
            if (code < 256 || (code >= 258 && code < nextCode)) {
                expand(code, 0);
            } else if (code == nextCode && prevCode != -1) {
                // the code being defined: the previous sequence plus its own first byte
                expand(prevCode, 1);
                seq[seqLen - 1] = seq[0];
            } else {
                PDFError.error(-1, "Bad LZW code " + code);
                eof = true;
                break;
            }
            if (prevCode != -1 && nextCode < 4096) {
                prefix[nextCode] = prevCode;
                suffix[nextCode] = seq[0];
                seqLength[nextCode] = seqLength[prevCode] + 1;
                ++nextCode;
            }
            prevCode = code;
            int n = nextCode + early;
            codeBits = n >= 2048 ? 12 : n >= 1024 ? 11 : n >= 512 ? 10 : 9;
            seqPos = 0;
            return true;
        }
        return false;
    }

    /*
     * Writes the sequence of code into seq, followed by extra free bytes.
     */
    private void expand(int code, int extra)
    {
        seqLen = seqLength[code] + extra;
        for (int i = seqLength[code] - 1; i >= 0; --i) {
            seq[i] = suffix[code];
            code = prefix[code];
        }
    }

    private int getCode()
    {
        while (inBits < codeBits) {
            int c = str.getChar();
            if (c == -1) {
                return -1;
            }
            inBuf = ((inBuf << 8) | c) & 0xffffff;
            inBits += 8;
        }
        inBits -= codeBits;
        return (inBuf >> inBits) & ((1 << codeBits) - 1);
    }

    @Override
    public void close()
    {
        prefix = seqLength = null;
        suffix = seq = null;
        seqPos = seqLen = 0;
        super.close();
    }
}
