/*
 * A PDF string object. It keeps the raw bytes as chars 0-255 (already decrypted when the file is
 * encrypted); getText decodes a text string (PDF 1.7, section 7.9.2.2) for display.
 */
package com.qo.android.am.pdflib.pdf;

public class PDFString
{
    /*
     * Unicode values of PDFDocEncoding codes 0x18-0x1f and 0x80-0xa0, where it differs from
     * Latin-1; 0 marks an undefined code.
     */
    private static final char[] DOC_ENC_18 = {
        '\u02d8', '\u02c7', '\u02c6', '\u02d9', '\u02dd', '\u02db', '\u02da', '\u02dc'
    };
    private static final char[] DOC_ENC_80 = {
        '\u2022', '\u2020', '\u2021', '\u2026', '\u2014', '\u2013', '\u0192', '\u2044',
        '\u2039', '\u203a', '\u2212', '\u2030', '\u201e', '\u201c', '\u201d', '\u2018',
        '\u2019', '\u201a', '\u2122', '\ufb01', '\ufb02', '\u0141', '\u0152', '\u0160',
        '\u0178', '\u017d', '\u0131', '\u0142', '\u0153', '\u0161', '\u017e', 0,
        '\u20ac'
    };

    private final String s;

    PDFString(String s)
    {
        this.s = s;
    }

    PDFString(byte[] b)
    {
        char[] c = new char[b.length];
        for (int i = 0; i < b.length; ++i) {
            c[i] = (char)(b[i] & 0xff);
        }
        s = new String(c);
    }

    /**
     * The raw bytes of the string, one char (0-255) per byte.
     */
    public String getString()
    {
        return s;
    }

    byte[] getBytes()
    {
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; ++i) {
            b[i] = (byte)s.charAt(i);
        }
        return b;
    }

    /**
     * The string decoded as a text string: UTF-16BE when it starts with the byte order mark FE FF,
     * PDFDocEncoding otherwise. Undefined codes are dropped.
     */
    public String getText()
    {
        int n = s.length();
        StringBuilder sb = new StringBuilder(n);
        if (n >= 2 && s.charAt(0) == 0xfe && s.charAt(1) == 0xff) {
            for (int i = 2; i + 1 < n; i += 2) {
                sb.append((char)((s.charAt(i) << 8) | s.charAt(i + 1)));
            }
        } else {
            for (int i = 0; i < n; ++i) {
                char c = s.charAt(i);
                if (c >= 0x18 && c <= 0x1f) {
                    c = DOC_ENC_18[c - 0x18];
                } else if (c >= 0x80 && c <= 0xa0) {
                    c = DOC_ENC_80[c - 0x80];
                }
                if (c != 0) {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }
}
