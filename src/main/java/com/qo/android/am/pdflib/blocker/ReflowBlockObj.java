/*
 * A block of the reflowed page (reading view), in the reflowed layout's pixels from yBegin to
 * yEnd. Type 1 holds ReflowTextLineObjs; types 2 (paths) and 3 (with images) hold a PathColl, an
 * ImageColl and TextLineObjs in user space, drawn at device = user * scaleNumerator /
 * scaleDenominator + (translateX, translateY). backgroundColor is 0xRRGGBB or -1 for none.
 */
package com.qo.android.am.pdflib.blocker;

import java.util.Vector;

public class ReflowBlockObj
{
    public int type;
    public Vector objs = new Vector();
    public int yBegin;
    public int yEnd;
    public int scaleNumerator = 1;
    public int scaleDenominator = 1;
    public int translateX;
    public int translateY;
    public int backgroundColor = -1;

    /** The page block it was made from. */
    Blocker.Block source;
}
