/*
 * Receives the progress of the PDF engine. The codes of pdfUpdate are listed in PDFHandler: 1
 * error (data: string id), 2 loading, 3 document open, 4 password needed, 5 page error, 6 page
 * progress %, 7 objects ready, 8 image %, 9 images decoded, 10 blocks ready, 12 render finished,
 * 14 out of memory, 15 page finished.
 */
package com.qo.android.am.pdflib.render;

public interface PDFObserver
{
    /**
     * Reports an event; actionData is a page number, a percentage or a string id, depending on
     * the action.
     */
    void pdfUpdate(int action, int actionData);

    /**
     * True when the work in progress should stop as soon as possible.
     */
    boolean pdfCancelled();
}
