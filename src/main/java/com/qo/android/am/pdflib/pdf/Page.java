/*
 * One page of the page tree, with the attributes it inherits from its ancestors already applied
 * (PDF 1.7, section 7.7.3.4): resources, media box, crop box (clipped to the media box) and
 * rotation. Boxes are {x1, y1, x2, y2} in default user space with x1 < x2 and y1 < y2.
 */
package com.qo.android.am.pdflib.pdf;

public class Page
{
    private final PDFDict dict;
    private final PDFDict resources;
    private final double[] mediaBox;
    private final double[] cropBox;
    private final int rotate;

    Page(PDFDict dict, PDFDict resources, double[] mediaBox, double[] cropBox, int rotate)
    {
        this.dict = dict;
        this.resources = resources;
        this.mediaBox = mediaBox;
        this.cropBox = cropBox;
        this.rotate = rotate;
    }

    public PDFDict getDict()
    {
        return dict;
    }

    /**
     * The resource dictionary of the page or of its nearest ancestor that has one; may be null.
     */
    public PDFDict getResources()
    {
        return resources;
    }

    public double[] getMediaBox()
    {
        return mediaBox;
    }

    public double[] getCropBox()
    {
        return cropBox;
    }

    /**
     * The rotation: 0, 90, 180 or 270 degrees clockwise.
     */
    public int getRotate()
    {
        return rotate;
    }

    /**
     * The /Contents of the page: a PDFStream, a PDFArray of streams, or null for an empty page.
     */
    public Object getContents()
    {
        return dict.lookup("/Contents");
    }
}
