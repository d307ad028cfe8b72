/*
 * ASCIIHexDecode filter: pairs of hex digits, white space ignored, ">" ends the data and a final
 * odd digit is followed by an implied 0.
 */
package com.qo.android.am.pdflib.pdf;

class ASCIIHexStream extends FilterStream
{
    private boolean eof;

    ASCIIHexStream(PDFStream str)
    {
        super(str);
    }

    @Override
    public void reset()
    {
        str.reset();
        eof = false;
    }

    @Override
    public int getChar()
    {
        int hi = getDigit();
        if (hi == -1) {
            return -1;
        }
        int lo = getDigit();
        return (hi << 4) | (lo == -1 ? 0 : lo);
    }

    /*
     * The value of the next hex digit; -1 at the end of the data.
     */
    private int getDigit()
    {
        while (!eof) {
            int c = str.getChar();
            if (c == -1 || c == '>') {
                eof = true;
            } else if (c >= '0' && c <= '9') {
                return c - '0';
            } else if (c >= 'a' && c <= 'f') {
                return c - 'a' + 10;
            } else if (c >= 'A' && c <= 'F') {
                return c - 'A' + 10;
            } else if (!Lexer.isSpace(c)) {
                PDFError.error(-1, "Illegal character in ASCIIHex stream");
            }
        }
        return -1;
    }
}
