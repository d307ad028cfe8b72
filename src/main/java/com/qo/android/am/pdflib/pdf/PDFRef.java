/*
 * Indirect reference "num gen R" to an object of the cross-reference. PDFDict.lookup and
 * PDFArray.get resolve it through XRef.fetch; the NF variants return it as is.
 */
package com.qo.android.am.pdflib.pdf;

public class PDFRef
{
    private final int num;
    private final int gen;

    PDFRef(int num, int gen)
    {
        this.num = num;
        this.gen = gen;
    }

    public int getNum()
    {
        return num;
    }

    public int getGen()
    {
        return gen;
    }

    /**
     * Two references are equal when object number and generation match, so a PDFRef can key the
     * page table of PDFDoc.
     */
    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof PDFRef && ((PDFRef)obj).num == num && ((PDFRef)obj).gen == gen;
    }

    @Override
    public int hashCode()
    {
        return num * 31 + gen;
    }
}
