/*
 * Undoes the predictor of FlateDecode and LZWDecode data (DecodeParms /Predictor, PDF 1.7 section
 * 7.4.4.4): TIFF predictor 2 (horizontal differencing) and the PNG predictors 10-15, where each
 * row starts with its own PNG filter type (None, Sub, Up, Average, Paeth).
 */
package com.qo.android.am.pdflib.pdf;

class PredictorStream extends FilterStream
{
    private final int predictor;
    private final int colors;
    private final int bpc;
    private final int rowBytes;
    // bytes per pixel, at least 1: the distance to the "left" byte of the PNG filters
    private final int pixBytes;

    private byte[] row;
    private byte[] prevRow;
    private int rowPos;
    private int rowLen;

    PredictorStream(PDFStream str, int predictor, int colors, int bpc, int columns)
    {
        super(str);
        this.predictor = predictor;
        this.colors = colors;
        this.bpc = bpc;
        rowBytes = (columns * colors * bpc + 7) / 8;
        pixBytes = Math.max(1, (colors * bpc + 7) / 8);
    }

    @Override
    public void reset()
    {
        str.reset();
        row = new byte[rowBytes];
        prevRow = new byte[rowBytes];
        rowPos = rowLen = 0;
    }

    @Override
    public int getChar()
    {
        if (rowPos >= rowLen && !readRow()) {
            return -1;
        }
        return row[rowPos++] & 0xff;
    }

    /*
     * Reads and decodes the next row; false at the end of the data.
     */
    private boolean readRow()
    {
        if (row == null) {
            return false;
        }
        // the row just returned becomes the row above
        byte[] t = prevRow;
        prevRow = row;
        row = t;
        int type = 0;
        if (predictor >= 10 && (type = str.getChar()) == -1) {
            return false;
        }
        int n = str.getBlock(row, 0, rowBytes);
        if (n <= 0) {
            return false;
        }
        for (int i = n; i < rowBytes; ++i) {
            row[i] = 0;
        }
        if (predictor == 2) {
            undoTiff();
        } else {
            undoPng(type);
        }
        rowPos = 0;
        rowLen = n;
        return true;
    }

    private void undoPng(int type)
    {
        for (int i = 0; i < rowBytes; ++i) {
            int left = i >= pixBytes ? row[i - pixBytes] & 0xff : 0;
            int up = prevRow[i] & 0xff;
            int upLeft = i >= pixBytes ? prevRow[i - pixBytes] & 0xff : 0;
            int pred;
            switch (type) {
            case 0:
                pred = 0;
                break;
            case 1:
                pred = left;
                break;
            case 2:
                pred = up;
                break;
            case 3:
                pred = (left + up) / 2;
                break;
            case 4:
                int p = left + up - upLeft;
                int pa = Math.abs(p - left);
                int pb = Math.abs(p - up);
                int pc = Math.abs(p - upLeft);
                pred = pa <= pb && pa <= pc ? left : pb <= pc ? up : upLeft;
                break;
            default:
                PDFError.error(-1, "Unknown PNG predictor filter type " + type);
                return;
            }
            row[i] = (byte)(row[i] + pred);
        }
    }

    /*
     * Each sample adds the same component of the pixel to its left, modulo 2^bpc.
     */
    private void undoTiff()
    {
        if (bpc == 8) {
            for (int i = colors; i < rowBytes; ++i) {
                row[i] = (byte)(row[i] + row[i - colors]);
            }
            return;
        }
        int nSamples = rowBytes * 8 / bpc;
        int mask = (1 << bpc) - 1;
        for (int i = colors; i < nSamples; ++i) {
            setBits(i * bpc, (getBits(i * bpc) + getBits((i - colors) * bpc)) & mask);
        }
    }

    private int getBits(int bit)
    {
        int v = 0;
        for (int k = bit; k < bit + bpc; ++k) {
            v = (v << 1) | ((row[k >> 3] >> (7 - (k & 7))) & 1);
        }
        return v;
    }

    private void setBits(int bit, int v)
    {
        for (int k = bit + bpc - 1; k >= bit; --k, v >>= 1) {
            int m = 1 << (7 - (k & 7));
            row[k >> 3] = (byte)((v & 1) != 0 ? row[k >> 3] | m : row[k >> 3] & ~m);
        }
    }

    @Override
    public void close()
    {
        row = prevRow = null;
        rowPos = rowLen = 0;
        super.close();
    }
}
