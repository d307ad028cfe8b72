/*
 * A text line of the reflowed page: copies of the text objects of its glyphs, set again in the
 * reflowed layout's pixels, the span yBegin to yEnd it takes, and its underlines (XYRects) or
 * null.
 */
package com.qo.android.am.pdflib.blocker;

import java.util.Vector;

public class ReflowTextLineObj
{
    public Vector textObjs = new Vector();
    public int yBegin;
    public int yEnd;
    public Vector underlines;
}
