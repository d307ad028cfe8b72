/*
 * Thrown for a page number outside 1..numPages.
 */
package com.qo.android.am.pdflib.pdf;

/**
 * The page number asked for does not exist in the document.
 */
public class BadPageNumException extends Exception
{
    public BadPageNumException(String msg)
    {
        super(msg);
    }
}
