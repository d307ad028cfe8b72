/*
 * One character of a page as the blocker sees it: the text object that draws it, its index in
 * that object and the next character of its word. The blocker also keeps the character's box in
 * the frame of its baseline direction, its box in user space and, after a reflow, its box in the
 * reflowed layout.
 */
package com.qo.android.am.pdflib.blocker;

import com.qo.android.am.pdflib.render.TextObj;

public class CharObj
{
    public TextObj textObj;
    public int index;
    public CharObj nextChar;

    /** Unicode text of the character; "" when unknown. */
    String text;
    /** Baseline direction: 0 right, 1 down, 2 left, 3 up (Blocker.DIRX/DIRY). */
    int dir;
    /** Along the baseline: start and end; across it: baseline, ascent and descent. */
    float u0, u1, v, asc, desc;
    /** Box in user space. */
    float x0, y0, x1, y1;
    /** Box in the reflowed layout; valid when bReflowed. */
    float rx0, ry0, rx1, ry1;
    boolean bReflowed;
    /** Serial number of its reflowed text line; -1 in a drawing block. */
    int rline = -1;
    /** A blank glyph came before it in its text object. */
    boolean bSpaceBefore;
    boolean bUnderlined;
    WordObj word;
    TextLineObj line;

    float height()
    {
        return asc + desc;
    }
}
