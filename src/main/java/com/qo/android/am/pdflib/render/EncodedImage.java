/*
 * The decoded pixels of an image: an ARGB bitmap (not premultiplied colours set through
 * setPixels), ready to be drawn by ImageObj.
 */
package com.qo.android.am.pdflib.render;

import android.graphics.Bitmap;

public class EncodedImage
{
    public Bitmap bitmap;

    public EncodedImage(Bitmap bitmap)
    {
        this.bitmap = bitmap;
    }

    /**
     * Size of the decoded pixels in bytes.
     */
    public int getLength()
    {
        return bitmap.getByteCount();
    }
}
