/*
 * Thrown when a PDF file cannot be opened or read.
 */
package com.qo.android.am.pdflib.pdf;

/**
 * The file named to PDFDoc does not exist or cannot be read.
 */
public class OpenFileException extends Exception
{
    public OpenFileException(String msg)
    {
        super(msg);
    }
}
