/*
 * A line of text: a chain of words on one baseline in baseline order, with its extent in the
 * frame of its baseline direction and its box in user space.
 */
package com.qo.android.am.pdflib.blocker;

import java.util.Vector;

public class TextLineObj
{
    public WordObj firstWord;

    WordObj lastWord;
    /** The characters of all words, in order. */
    Vector chars = new Vector();
    int dir;
    /** Baseline of the first character; extent along and across the baseline. */
    float v, u0, u1, top, bottom;
    float x0, y0, x1, y1;

    TextLineObj(int dir)
    {
        this.dir = dir;
    }

    void add(CharObj c, boolean bNewWord)
    {
        if (lastWord == null || bNewWord) {
            WordObj word = new WordObj();
            if (lastWord == null) {
                firstWord = word;
                v = c.v;
                u0 = c.u0;
                top = c.v - c.asc;
                bottom = c.v + c.desc;
                x0 = c.x0;
                y0 = c.y0;
                x1 = c.x1;
                y1 = c.y1;
            } else {
                lastWord.nextWord = word;
            }
            lastWord = word;
        }
        lastWord.add(c);
        c.line = this;
        chars.addElement(c);
        u0 = Math.min(u0, c.u0);
        u1 = Math.max(u1, c.u1);
        top = Math.min(top, c.v - c.asc);
        bottom = Math.max(bottom, c.v + c.desc);
        x0 = Math.min(x0, c.x0);
        y0 = Math.min(y0, c.y0);
        x1 = Math.max(x1, c.x1);
        y1 = Math.max(y1, c.y1);
    }

    float height()
    {
        return bottom - top;
    }
}
