/*
 * A PDF dictionary object. Keys are names with their leading "/", interned by the lexer, e.g.
 * lookup("/Type"). lookup resolves indirect references through the XRef the dictionary was read
 * from; lookupNF returns the value as stored. Dictionaries are small, so the entries are kept in
 * two parallel arrays and searched in order.
 */
package com.qo.android.am.pdflib.pdf;

public class PDFDict
{
    private final XRef xref;
    private String[] keys;
    private Object[] vals;
    private int length;

    PDFDict(XRef xref)
    {
        this.xref = xref;
        keys = new String[8];
        vals = new Object[8];
    }

    /**
     * Adds an entry; a key that is already present gets the new value.
     */
    void add(String key, Object val)
    {
        for (int i = 0; i < length; ++i) {
            if (keys[i].equals(key)) {
                vals[i] = val;
                return;
            }
        }
        if (length == keys.length) {
            String[] newKeys = new String[length * 2];
            Object[] newVals = new Object[length * 2];
            System.arraycopy(keys, 0, newKeys, 0, length);
            System.arraycopy(vals, 0, newVals, 0, length);
            keys = newKeys;
            vals = newVals;
        }
        keys[length] = key;
        vals[length++] = val;
    }

    /**
     * The value of key with a reference resolved; null when the key is absent or refers to a
     * missing object.
     */
    public Object lookup(String key)
    {
        Object obj = lookupNF(key);
        if (obj instanceof PDFRef) {
            return xref != null ? xref.fetch((PDFRef)obj) : null;
        }
        return obj;
    }

    /**
     * The value of key as stored, without resolving a reference.
     */
    public Object lookupNF(String key)
    {
        for (int i = 0; i < length; ++i) {
            if (keys[i].equals(key)) {
                return vals[i];
            }
        }
        return null;
    }
}
