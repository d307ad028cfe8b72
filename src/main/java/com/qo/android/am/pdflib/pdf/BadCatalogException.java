/*
 * Thrown when a PDF file has no catalog or no page tree.
 */
package com.qo.android.am.pdflib.pdf;

/**
 * The trailer has no usable /Root dictionary, or the catalog has no pages.
 */
public class BadCatalogException extends Exception
{
    public BadCatalogException(String msg)
    {
        super(msg);
    }
}
