/*
 * Reports a problem found while reading a PDF file. Problems are logged and the caller skips the
 * broken part, so a damaged file still shows whatever can be read.
 */
package com.qo.android.am.pdflib.pdf;

import com.qo.logger.Log;

public class PDFError
{
    /**
     * Logs msg as a warning; pos is the file offset where the problem was found, or -1 when it is
     * not known.
     */
    public static void error(int pos, String msg)
    {
        if (pos >= 0) {
            Log.warn("PDF error (" + pos + "): " + msg);
        } else {
            Log.warn("PDF error: " + msg);
        }
    }
}
