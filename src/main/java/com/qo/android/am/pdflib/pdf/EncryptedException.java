/*
 * Thrown for an encrypted PDF file that cannot be decrypted.
 */
package com.qo.android.am.pdflib.pdf;

/**
 * The security handler is not supported or the password is wrong.
 */
public class EncryptedException extends Exception
{
    public EncryptedException(String msg)
    {
        super(msg);
    }
}
