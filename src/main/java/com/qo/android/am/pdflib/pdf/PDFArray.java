/*
 * A PDF array object. get resolves indirect references through the XRef the array was read
 * from; getNF returns the element as stored.
 */
package com.qo.android.am.pdflib.pdf;

public class PDFArray
{
    private final XRef xref;
    private Object[] elems;
    private int length;

    PDFArray(XRef xref)
    {
        this.xref = xref;
        elems = new Object[8];
    }

    void add(Object obj)
    {
        if (length == elems.length) {
            Object[] newElems = new Object[length * 2];
            System.arraycopy(elems, 0, newElems, 0, length);
            elems = newElems;
        }
        elems[length++] = obj;
    }

    public int getLength()
    {
        return length;
    }

    /**
     * The element at i with references resolved; null when i is out of range or the element is
     * null or refers to a missing object.
     */
    public Object get(int i)
    {
        Object obj = getNF(i);
        if (obj instanceof PDFRef) {
            return xref != null ? xref.fetch((PDFRef)obj) : null;
        }
        return obj;
    }

    /**
     * The element at i without resolving a reference; null when i is out of range.
     */
    public Object getNF(int i)
    {
        return i >= 0 && i < length ? elems[i] : null;
    }
}
