/*
 * A word of a text line: a chain of characters with no gap between them, in baseline order.
 */
package com.qo.android.am.pdflib.blocker;

public class WordObj
{
    public CharObj firstChar;
    public WordObj nextWord;

    CharObj lastChar;

    void add(CharObj c)
    {
        if (lastChar == null) {
            firstChar = c;
        } else {
            lastChar.nextChar = c;
        }
        lastChar = c;
        c.word = this;
    }
}
