/*
 * ASCII85Decode filter: groups of five characters '!'..'u' give four bytes, 'z' gives four zero
 * bytes, "~>" ends the data; a final group of n characters gives n - 1 bytes.
 */
package com.qo.android.am.pdflib.pdf;

class ASCII85Stream extends FilterStream
{
    private final int[] c = new int[5];
    private final int[] b = new int[4];
    private int index;
    private int n;
    private boolean eof;

    ASCII85Stream(PDFStream str)
    {
        super(str);
    }

    @Override
    public void reset()
    {
        str.reset();
        index = n = 0;
        eof = false;
    }

    @Override
    public int getChar()
    {
        if (index >= n && !fill()) {
            return -1;
        }
        return b[index++];
    }

    /*
     * Decodes the next group into b; false at the end of the data.
     */
    private boolean fill()
    {
        index = n = 0;
        if (eof) {
            return false;
        }
        int k = 0;
        while (k < 5) {
            int ch = str.getChar();
            if (ch == -1 || ch == '~') {
                eof = true;
                break;
            } else if (ch == 'z' && k == 0) {
                b[0] = b[1] = b[2] = b[3] = 0;
                n = 4;
                return true;
            } else if (ch >= '!' && ch <= 'u') {
                c[k++] = ch - '!';
            } else if (!Lexer.isSpace(ch)) {
                PDFError.error(-1, "Illegal character in ASCII85 stream");
            }
        }
        if (k < 2) {
            return false;
        }
        // a short final group is padded with 'u'
        for (int i = k; i < 5; ++i) {
            c[i] = 'u' - '!';
        }
        long t = 0;
        for (int i = 0; i < 5; ++i) {
            t = t * 85 + c[i];
        }
        for (int i = 3; i >= 0; --i, t >>= 8) {
            b[i] = (int)(t & 0xff);
        }
        n = k - 1;
        return true;
    }
}
