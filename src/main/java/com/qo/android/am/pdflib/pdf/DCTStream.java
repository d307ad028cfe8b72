/*
 * DCTDecode filter. The JPEG data is not decoded here: the image decoder takes the raw JPEG bytes
 * from getBytes (or getChar) and hands them to the platform decoder. readInfo reads the frame
 * header for the kind of the image.
 */
package com.qo.android.am.pdflib.pdf;

public class DCTStream extends FilterStream
{
    /*
     * kinds returned by readInfo
     */
    public static final int BASELINE = 1;
    public static final int PROGRESSIVE = 2;
    public static final int OTHER = 3;

    private byte[] bytes;

    DCTStream(PDFStream str)
    {
        super(str);
    }

    /**
     * getChar then returns the JPEG bytes, still encoded.
     */
    @Override
    public void reset()
    {
        str.reset();
    }

    @Override
    public int getChar()
    {
        return str.getChar();
    }

    /**
     * The whole JPEG data; read on the first call and kept until close.
     */
    public byte[] getBytes()
    {
        if (bytes == null) {
            bytes = str.readAll();
            str.close();
        }
        return bytes;
    }

    /**
     * Reads the JPEG frame header. Returns BASELINE (SOF0, SOF1), PROGRESSIVE (SOF2) or OTHER (the
     * other frame types), or 0 when the data is not JPEG or has no frame header.
     */
    public int readInfo()
    {
        byte[] b = getBytes();
        int n = b.length;
        if (n < 4 || (b[0] & 0xff) != 0xff || (b[1] & 0xff) != 0xd8) {
            return 0;
        }
        int i = 2;
        while (i < n) {
            // a marker is 0xff (possibly repeated) and a code
            while (i < n && (b[i] & 0xff) != 0xff) {
                ++i;
            }
            while (i < n && (b[i] & 0xff) == 0xff) {
                ++i;
            }
            if (i >= n) {
                break;
            }
            int marker = b[i++] & 0xff;
            if (marker == 0xd8 || marker == 0x01 || (marker >= 0xd0 && marker <= 0xd7)) {
                continue;
            }
            if (marker == 0xd9 || marker == 0xda || i + 1 >= n) {
                break;
            }
            int segLen = ((b[i] & 0xff) << 8) | (b[i + 1] & 0xff);
            if (marker >= 0xc0 && marker <= 0xcf && marker != 0xc4 && marker != 0xc8 &&
                    marker != 0xcc) {
                if (i + 7 >= n) {
                    break;
                }
                return marker <= 0xc1 ? BASELINE : marker == 0xc2 ? PROGRESSIVE : OTHER;
            }
            i += segLen;
        }
        PDFError.error(-1, "No JPEG frame header in DCT stream");
        return 0;
    }

    @Override
    public void close()
    {
        bytes = null;
        super.close();
    }
}
