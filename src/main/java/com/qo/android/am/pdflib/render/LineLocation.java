/*
 * Where a piece of the reflowed page lies: its vertical extent, whether it is a text line (type 0)
 * or a chunk of a drawing block (type 1), and the block and line it belongs to.
 */
package com.qo.android.am.pdflib.render;

public class LineLocation
{
    public int yBegin;
    public int yEnd;
    public int type;
    public int blockNumber;
    public int lineNumber;

    public LineLocation(int yBegin, int yEnd, int type, int blockNumber, int lineNumber)
    {
        this.yBegin = yBegin;
        this.yEnd = yEnd;
        this.type = type;
        this.blockNumber = blockNumber;
        this.lineNumber = lineNumber;
    }
}
