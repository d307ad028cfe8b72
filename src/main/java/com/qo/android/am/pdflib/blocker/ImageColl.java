/*
 * The images of one drawing block, in page order.
 */
package com.qo.android.am.pdflib.blocker;

import java.util.Vector;

public class ImageColl
{
    public Vector imageObjs = new Vector();
}
