/*
 * The paths of one drawing block, in page order.
 */
package com.qo.android.am.pdflib.blocker;

import java.util.Vector;

public class PathColl
{
    public Vector pathObjs = new Vector();
}
