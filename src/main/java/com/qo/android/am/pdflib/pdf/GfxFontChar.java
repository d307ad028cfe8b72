/*
 * One character decoded from a text string by GfxFont.getNextChar: its code (the CID for
 * composite fonts), the number of string bytes it took, its Unicode values, its advance and its
 * origin, both in 1/1000 of the em (text space units times 1000).
 */
package com.qo.android.am.pdflib.pdf;

public class GfxFontChar
{
    /** Character code (the CID for composite fonts). */
    public int code;
    /** Number of string bytes the code took. */
    public int n;
    /** Unicode values of the character; the first uLen are valid. */
    public int[] u = new int[8];
    public int uLen;
    /** Advance in 1/1000 em. */
    public int dx, dy;
    /** Origin shift (vertical writing) in 1/1000 em. */
    public int originX, originY;
}
