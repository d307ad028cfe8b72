/*
 * Thrown when a PDF object lacks a required entry or has the wrong form.
 */
package com.qo.android.am.pdflib.pdf;

/**
 * A required entry of a PDF object is missing or malformed.
 */
public class SyntaxException extends Exception
{
    public SyntaxException(String msg)
    {
        super(msg);
    }
}
