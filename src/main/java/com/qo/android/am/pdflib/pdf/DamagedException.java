/*
 * Thrown when a PDF file has no usable cross-reference, even after rebuilding it.
 */
package com.qo.android.am.pdflib.pdf;

/**
 * No object of the file could be located.
 */
public class DamagedException extends Exception
{
    public DamagedException(String msg)
    {
        super(msg);
    }
}
