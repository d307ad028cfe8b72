/*
 * Groups the objects of one page into blocks for selection, search, links and the reading view.
 * makeBlocks turns the glyphs of the text objects into characters, words (characters without a
 * gap), lines (words on one baseline) and text blocks (lines close together), marks thin rules
 * under text as underlines, clusters the other paths and images into drawing blocks (taking in
 * the text that labels them), and puts the blocks in reading order. Coordinates are user space
 * (pixels at the DPI of displayPage, top-left origin, y down) unless said otherwise.
 */
package com.qo.android.am.pdflib.blocker;

import android.graphics.RectF;

import com.qo.android.am.pdflib.pdf.BadPageNumException;
import com.qo.android.am.pdflib.pdf.CpdfRender;
import com.qo.android.am.pdflib.pdf.LinkAnnot;
import com.qo.android.am.pdflib.pdf.PDFError;
import com.qo.android.am.pdflib.pdf.RenderOutputDev;
import com.qo.android.am.pdflib.render.ImageObj;
import com.qo.android.am.pdflib.render.PathObj;
import com.qo.android.am.pdflib.render.RenderComps;
import com.qo.android.am.pdflib.render.TextObj;
import com.qo.android.am.pdflib.render.XYRect;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class Blocker
{
    /** Unit vectors of the baseline directions right, down, left and up (y down). */
    static final int[] DIRX = {1, 0, -1, 0};
    static final int[] DIRY = {0, 1, 0, -1};

    /** Word and column gaps and the baseline tolerance, in line heights. */
    private static final float WORDGAP = 0.15f;
    private static final float COLUMNGAP = 1.5f;
    private static final float BASELINE = 0.3f;

    /**
     * A block of the page: text lines (type 1), or a drawing (type 2 paths, 3 with images) with
     * the text lines that lie on it.
     */
    static class Block
    {
        int type;
        int dir;
        Vector lines = new Vector();
        PathColl pathColl;
        ImageColl imageColl;
        float x0, y0, x1, y1;
        /** Text blocks: extent along the baseline. */
        float u0, u1;
        int backgroundColor = -1;
        /** The box {u0, v0, u1, v1} in the frame of the page's text direction, for orderBlocks. */
        float[] frame;

        void addLine(TextLineObj line)
        {
            if (lines.isEmpty() && type == 1) {
                dir = line.dir;
                u0 = line.u0;
                u1 = line.u1;
                x0 = line.x0;
                y0 = line.y0;
                x1 = line.x1;
                y1 = line.y1;
            }
            lines.addElement(line);
            u0 = Math.min(u0, line.u0);
            u1 = Math.max(u1, line.u1);
            union(line.x0, line.y0, line.x1, line.y1);
        }

        void union(float ax0, float ay0, float ax1, float ay1)
        {
            x0 = Math.min(x0, ax0);
            y0 = Math.min(y0, ay0);
            x1 = Math.max(x1, ax1);
            y1 = Math.max(y1, ay1);
        }

        TextLineObj lastLine()
        {
            return (TextLineObj)lines.lastElement();
        }
    }

    /** Page size in points. */
    private int width, height;
    /** User space pixels per point. */
    private float scale = 300f / 72f;
    private Vector textObjs = new Vector();
    private Vector pathObjs = new Vector();
    private Vector imageObjs = new Vector();
    /** Blocks in reading order. */
    Vector blocks = new Vector();
    /** The page's URI links, LinkAnnots with their rectangles in user space. */
    private Vector links = new Vector();
    private Vector reflowBlocks;
    private int numReflowLines;

    /**
     * width and height: the page size in points; pdfRender serves the links in makeBlocks.
     */
    public Blocker(CpdfRender pdfRender, int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    public void addTextObj(TextObj textObj)
    {
        textObjs.addElement(textObj);
    }

    public void addPath(PathObj pathObj)
    {
        if (pathObj.bbox != null) {
            pathObjs.addElement(pathObj);
        }
    }

    public void addImage(ImageObj imageObj)
    {
        if (imageObj.userBBox != null) {
            imageObjs.addElement(imageObj);
        }
    }

    /**
     * Builds the blocks from the objects added, and reads the URI links of the page the loader
     * of pdfRender is loading.
     */
    public void makeBlocks(CpdfRender pdfRender)
    {
        RenderOutputDev out = pdfRender != null ? pdfRender.getRenderOutputDev() : null;
        if (out != null && out.getHDPI() > 0) {
            scale = out.getHDPI() / 72f;
        }
        Vector lines = makeLines(makeChars());
        Vector textBlocks = makeTextBlocks(lines);
        Vector drawBlocks = makeDrawingBlocks(lines);
        joinTextToDrawings(textBlocks, drawBlocks);
        textBlocks.addAll(drawBlocks);
        // the page's text direction: that of most characters
        int[] count = new int[4];
        for (Enumeration e = lines.elements(); e.hasMoreElements(); ) {
            TextLineObj line = (TextLineObj)e.nextElement();
            count[line.dir] += line.chars.size();
        }
        int dir = 0;
        for (int d = 1; d < 4; ++d) {
            dir = count[d] > count[dir] ? d : dir;
        }
        blocks = orderBlocks(textBlocks, dir);
        if (out != null) {
            int pageNum = pdfRender.getLoadingPageNum();
            try {
                for (LinkAnnot link : pdfRender.getPageLinks(pageNum, out.getHDPI(), out.getVDPI())) {
                    if (link.getURI() != null) {
                        links.addElement(link);
                    }
                }
            } catch (BadPageNumException e) {
                PDFError.error(-1, "No links: bad page number " + pageNum);
            }
        }
    }

    /**
     * Drops every object and block; the blocker is not used afterwards.
     */
    public void recycleObjs()
    {
        textObjs.removeAllElements();
        pathObjs.removeAllElements();
        imageObjs.removeAllElements();
        blocks.removeAllElements();
        links.removeAllElements();
        reflowBlocks = null;
    }

    /**
     * The ReflowBlockObjs of the last makeReflowBlocks, in reading order; null before it ran.
     */
    public Vector getReflowBlocks()
    {
        return reflowBlocks;
    }

    /**
     * One PageRect per URI link of the page: str is the URI, rects its rectangle in user space or,
     * with bVisible (reading view), the rectangles of its text and drawings in the reflowed
     * layout (a link with nothing reflowed is left out).
     */
    public Vector getLinkRects(boolean bVisible)
    {
        Vector linkRects = new Vector();
        for (Enumeration e = links.elements(); e.hasMoreElements(); ) {
            LinkAnnot link = (LinkAnnot)e.nextElement();
            double[] r = link.getRect();
            PageRect pageRect = new PageRect();
            pageRect.str = link.getURI();
            if (bVisible) {
                addReflowRects(pageRect, (float)r[0], (float)r[1], (float)r[2], (float)r[3]);
            } else {
                pageRect.add((float)r[0], (float)r[1], (float)r[2], (float)r[3]);
            }
            if (!pageRect.rects.isEmpty()) {
                linkRects.addElement(pageRect);
            }
        }
        return linkRects;
    }

    /**
     * The characters whose centres lie in dragRect, in reading order: rects has a rectangle per
     * selected run of a line, str their text with "\n" between lines. With bCharNearCursor a
     * point-sized dragRect takes the character nearest to it. bSelectWord (reading view) widens
     * the selection to whole words and, once the page is reflowed, works in the reflowed
     * layout's pixels. Null when nothing is selected.
     */
    public PageRect getSelectedText(RectF dragRect, boolean bCharNearCursor, boolean bSelectWord)
    {
        boolean bReflow = bSelectWord && reflowBlocks != null;
        Vector chars = makeCharObjArray();
        int n = chars.size(), nearest = -1;
        boolean[] sel = new boolean[n];
        float[] box = new float[4];
        float px = dragRect.centerX(), py = dragRect.centerY(), nearestDist = Float.MAX_VALUE;
        for (int i = 0; i < n; ++i) {
            if (getBox((CharObj)chars.elementAt(i), bReflow, box)) {
                float cx = (box[0] + box[2]) / 2, cy = (box[1] + box[3]) / 2;
                sel[i] = cx >= dragRect.left && cx <= dragRect.right && cy >= dragRect.top && cy <= dragRect.bottom;
                float dx = Math.max(0, Math.max(box[0] - px, px - box[2]));
                float dy = Math.max(0, Math.max(box[1] - py, py - box[3]));
                if (dx * dx + dy * dy < nearestDist) {
                    nearestDist = dx * dx + dy * dy;
                    nearest = i;
                }
            }
        }
        if (bCharNearCursor && nearest >= 0 && dragRect.width() <= 1 && dragRect.height() <= 1) {
            sel[nearest] = true;
        }
        if (bSelectWord) {
            HashSet words = new HashSet();
            for (int i = 0; i < n; ++i) {
                if (sel[i]) {
                    words.add(((CharObj)chars.elementAt(i)).word);
                }
            }
            for (int i = 0; i < n; ++i) {
                sel[i] |= words.contains(((CharObj)chars.elementAt(i)).word);
            }
        }
        PageRect pageRect = new PageRect();
        StringBuilder text = new StringBuilder();
        Object prevKey = null;
        WordObj prevWord = null;
        boolean bGap = false;
        float[] run = null;
        for (int i = 0; i < n; ++i) {
            CharObj c = (CharObj)chars.elementAt(i);
            if (!sel[i] || !getBox(c, bReflow, box)) {
                bGap = true;
                continue;
            }
            Object key = bReflow && c.rline >= 0 ? (Object)Integer.valueOf(c.rline) : c.line;
            if (run != null && (bGap || !key.equals(prevKey))) {
                pageRect.add(run[0], run[1], run[2], run[3]);
                run = null;
            }
            if (prevKey != null) {
                text.append(!key.equals(prevKey) ? "\n" : (c.word != prevWord || bGap) ? " " : "");
            }
            text.append(c.text);
            run = grow(run, box[0], box[1], box[2], box[3]);
            prevKey = key;
            prevWord = c.word;
            bGap = false;
        }
        if (run != null) {
            pageRect.add(run[0], run[1], run[2], run[3]);
        }
        pageRect.str = text.toString();
        return pageRect.rects.isEmpty() ? null : pageRect;
    }

    /**
     * One PageRect per hit of text in the page's text in reading order (words joined by a blank,
     * lines of a block by a blank, blocks by "\n"): rects has a rectangle per line the hit
     * spans, in user space, str the text matched. bFullMatch takes whole words only,
     * bRegExpSearch takes text as a java.util.regex pattern.
     */
    public Vector makeSearchRects(String text, boolean bCaseSensitive, boolean bFullMatch, boolean bRegExpSearch)
    {
        Vector hits = new Vector();
        StringBuilder pageText = new StringBuilder();
        Vector owners = new Vector();
        for (Enumeration e = blocks.elements(); e.hasMoreElements(); ) {
            String sep = "\n";
            for (Enumeration f = ((Block)e.nextElement()).lines.elements(); f.hasMoreElements(); sep = " ") {
                WordObj prevWord = null;
                for (Enumeration g = ((TextLineObj)f.nextElement()).chars.elements(); g.hasMoreElements(); ) {
                    CharObj c = (CharObj)g.nextElement();
                    String s = pageText.length() == 0 ? "" : prevWord == null ? sep : c.word != prevWord ? " " : "";
                    pageText.append(s);
                    owners.setSize(pageText.length());
                    pageText.append(c.text);
                    for (int i = 0; i < c.text.length(); ++i) {
                        owners.addElement(c);
                    }
                    prevWord = c.word;
                }
            }
        }
        Pattern pattern;
        try {
            String regex = bRegExpSearch ? text : Pattern.quote(text);
            if (bFullMatch) {
                regex = "(?<![\\p{L}\\p{N}_])(?:" + regex + ")(?![\\p{L}\\p{N}_])";
            }
            pattern = Pattern.compile(regex, bCaseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        } catch (PatternSyntaxException e) {
            PDFError.error(-1, "Bad search pattern: " + e.getDescription());
            return hits;
        }
        Matcher matcher = pattern.matcher(pageText);
        while (matcher.find()) {
            PageRect hit = new PageRect();
            hit.str = matcher.group();
            float[] run = null;
            CharObj prev = null;
            for (int i = matcher.start(); i < matcher.end(); ++i) {
                CharObj c = (CharObj)owners.elementAt(i);
                if (c == null || c == prev) {
                    continue;
                }
                if (run != null && c.line != prev.line) {
                    hit.add(run[0], run[1], run[2], run[3]);
                    run = null;
                }
                run = grow(run, c.x0, c.y0, c.x1, c.y1);
                prev = c;
            }
            if (run != null) {
                hit.add(run[0], run[1], run[2], run[3]);
                hits.addElement(hit);
            }
        }
        return hits;
    }

    /**
     * The page's characters in reading order: blocks, lines, words.
     */
    public Vector makeCharObjArray()
    {
        Vector chars = new Vector();
        for (Enumeration e = blocks.elements(); e.hasMoreElements(); ) {
            for (Enumeration f = ((Block)e.nextElement()).lines.elements(); f.hasMoreElements(); ) {
                chars.addAll(((TextLineObj)f.nextElement()).chars);
            }
        }
        return chars;
    }

    /**
     * Lays the blocks out for the reading view, one under the other in reading order, in a
     * width of reflowWidth device pixels at devDPI (user space is at userDPI), with a margin of a
     * tenth of an inch at screenRes. Text blocks set their words again line by line into the
     * width at their size scaled to devDPI; drawing blocks are scaled the same way, or down to
     * fit the width. Returns the height of the layout; getReflowBlocks then returns it.
     */
    public int makeReflowBlocks(int reflowWidth, int devDPI, int userDPI, int screenRes, RenderComps glyphComps)
    {
        float s = (float)devDPI / userDPI;
        int margin = Math.max(2, screenRes / 10);
        int avail = reflowWidth - 2 * margin;
        int y = margin;
        numReflowLines = 0;
        Vector result = new Vector();
        for (Enumeration e = blocks.elements(); e.hasMoreElements(); ) {
            Block block = (Block)e.nextElement();
            if (!result.isEmpty()) {
                y += Math.max(1, devDPI / 12);
            }
            ReflowBlockObj rb = new ReflowBlockObj();
            rb.source = block;
            rb.type = block.type;
            rb.backgroundColor = block.backgroundColor;
            rb.yBegin = y;
            if (block.type == 1) {
                y = reflowText(block, rb, s, margin, avail, y);
            } else {
                float bw = block.x1 - block.x0;
                if (bw * s <= avail) {
                    rb.scaleNumerator = devDPI;
                    rb.scaleDenominator = userDPI;
                } else {
                    rb.scaleNumerator = avail;
                    rb.scaleDenominator = (int)Math.ceil(bw);
                }
                float k = (float)rb.scaleNumerator / rb.scaleDenominator;
                rb.translateX = Math.round(margin + (avail - bw * k) / 2 - block.x0 * k);
                rb.translateY = Math.round(y - block.y0 * k);
                if (block.imageColl != null) {
                    rb.objs.addElement(block.imageColl);
                }
                if (block.pathColl != null) {
                    rb.objs.addElement(block.pathColl);
                }
                for (Enumeration f = block.lines.elements(); f.hasMoreElements(); ) {
                    TextLineObj line = (TextLineObj)f.nextElement();
                    rb.objs.addElement(line);
                    for (Enumeration g = line.chars.elements(); g.hasMoreElements(); ) {
                        CharObj c = (CharObj)g.nextElement();
                        c.rx0 = c.x0 * k + rb.translateX;
                        c.ry0 = c.y0 * k + rb.translateY;
                        c.rx1 = c.x1 * k + rb.translateX;
                        c.ry1 = c.y1 * k + rb.translateY;
                        c.rline = -1;
                        c.bReflowed = true;
                    }
                }
                y += (int)Math.ceil((block.y1 - block.y0) * k);
            }
            rb.yEnd = y;
            result.addElement(rb);
        }
        reflowBlocks = result;
        return y + margin;
    }

    /**
     * Sets the words of a text block into lines of the width avail from x = margin down from y;
     * a word wider than the width is broken between characters. Returns the new y.
     */
    private int reflowText(Block block, ReflowBlockObj rb, float s, int margin, int avail, int y)
    {
        Vector lineChars = new Vector();
        float x = 0;
        for (Enumeration e = block.lines.elements(); e.hasMoreElements(); ) {
            for (WordObj word = ((TextLineObj)e.nextElement()).firstWord; word != null; word = word.nextWord) {
                float base = word.firstChar.u0, ww = (word.lastChar.u1 - base) * s;
                float wordX = lineChars.isEmpty() ? 0 : x + 0.25f * word.firstChar.height() * s;
                if (!lineChars.isEmpty() && wordX + ww > avail) {
                    y = flushLine(rb, lineChars, s, y);
                    wordX = 0;
                }
                for (CharObj c = word.firstChar; c != null; c = c.nextChar) {
                    float cx = wordX + (c.u0 - base) * s, cw = (c.u1 - c.u0) * s;
                    if (cx + cw > avail && ww > avail && !lineChars.isEmpty()) {
                        y = flushLine(rb, lineChars, s, y);
                        wordX = cx = 0;
                        base = c.u0;
                    }
                    c.rx0 = margin + cx;
                    c.rx1 = c.rx0 + cw;
                    lineChars.addElement(c);
                    x = cx + cw;
                }
            }
        }
        return lineChars.isEmpty() ? y : flushLine(rb, lineChars, s, y);
    }

    /**
     * Ends a reflowed line at y: its baseline goes under the highest ascent, each run of glyphs
     * of one text object becomes a TextObj copy placed there, and runs of underlined characters
     * become underlines. Returns the y below the line and its leading.
     */
    private int flushLine(ReflowBlockObj rb, Vector lineChars, float s, int y)
    {
        float asc = 0, desc = 0;
        for (Enumeration e = lineChars.elements(); e.hasMoreElements(); ) {
            CharObj c = (CharObj)e.nextElement();
            asc = Math.max(asc, c.asc * s);
            desc = Math.max(desc, c.desc * s);
        }
        float baseline = y + asc;
        ReflowTextLineObj rl = new ReflowTextLineObj();
        rl.yBegin = y;
        rl.yEnd = (int)Math.ceil(baseline + desc + 0.2f * (asc + desc));
        int n = lineChars.size();
        for (int i = 0, j; i < n; i = j) {
            CharObj c = (CharObj)lineChars.elementAt(i);
            for (j = i + 1; j < n; ++j) {
                CharObj d = (CharObj)lineChars.elementAt(j);
                if (d.textObj != c.textObj || d.index != ((CharObj)lineChars.elementAt(j - 1)).index + 1) {
                    break;
                }
            }
            TextObj src = c.textObj;
            TextObj t = new TextObj(src, c.index, j - i);
            t.xs = new float[j - i];
            t.ys = new float[j - i];
            t.advances = new float[j - i];
            for (int k = i; k < j; ++k) {
                CharObj d = (CharObj)lineChars.elementAt(k);
                t.xs[k - i] = d.rx0;
                t.ys[k - i] = baseline;
                t.advances[k - i] = d.rx1 - d.rx0;
            }
            t.fontSize = src.fontSize * s;
            t.ascent = src.ascent * s;
            t.descent = src.descent * s;
            float[] m = src.matrix;
            if (m != null && c.dir != 0) {
                t.matrix = new float[] {(float)Math.hypot(m[0], m[1]), 0, 0, (float)Math.hypot(m[2], m[3])};
            }
            t.computeBBox();
            rl.textObjs.addElement(t);
        }
        for (int i = 0; i < n; ++i) {
            CharObj c = (CharObj)lineChars.elementAt(i);
            c.ry0 = baseline - c.asc * s;
            c.ry1 = baseline + c.desc * s;
            c.rline = numReflowLines;
            c.bReflowed = true;
        }
        for (int i = 0, j; i < n; i = j + 1) {
            CharObj c = (CharObj)lineChars.elementAt(i);
            for (j = i; c.bUnderlined && j + 1 < n && ((CharObj)lineChars.elementAt(j + 1)).bUnderlined; ++j) {
            }
            if (c.bUnderlined) {
                float size = c.textObj.fontSize * s;
                if (rl.underlines == null) {
                    rl.underlines = new Vector();
                }
                rl.underlines.addElement(new XYRect(Math.round(c.rx0), Math.round(baseline + Math.max(1, 0.1f * size)),
                    Math.round(((CharObj)lineChars.elementAt(j)).rx1 - c.rx0), Math.round(Math.max(1, 0.05f * size))));
            }
        }
        ++numReflowLines;
        rb.objs.addElement(rl);
        lineChars.removeAllElements();
        return rl.yEnd;
    }

    /**
     * Reading view rectangles of a link at (x0, y0)-(x1, y1) in user space: mapped with the
     * drawing block its centre lies in, or else the reflowed boxes of the characters inside it,
     * one rectangle per reflowed line.
     */
    private void addReflowRects(PageRect pageRect, float x0, float y0, float x1, float y1)
    {
        if (reflowBlocks == null) {
            return;
        }
        float cx = (x0 + x1) / 2, cy = (y0 + y1) / 2;
        for (Enumeration e = reflowBlocks.elements(); e.hasMoreElements(); ) {
            ReflowBlockObj rb = (ReflowBlockObj)e.nextElement();
            Block b = rb.source;
            if (rb.type != 1 && cx >= b.x0 && cx <= b.x1 && cy >= b.y0 && cy <= b.y1) {
                float k = (float)rb.scaleNumerator / rb.scaleDenominator;
                pageRect.add(x0 * k + rb.translateX, y0 * k + rb.translateY, x1 * k + rb.translateX, y1 * k + rb.translateY);
                return;
            }
        }
        float[] run = null;
        int runLine = -1;
        for (Enumeration e = makeCharObjArray().elements(); e.hasMoreElements(); ) {
            CharObj c = (CharObj)e.nextElement();
            float ccx = (c.x0 + c.x1) / 2, ccy = (c.y0 + c.y1) / 2;
            if (c.rline < 0 || !c.bReflowed || ccx < x0 || ccx > x1 || ccy < y0 || ccy > y1) {
                continue;
            }
            if (run != null && c.rline != runLine) {
                pageRect.add(run[0], run[1], run[2], run[3]);
                run = null;
            }
            run = grow(run, c.rx0, c.ry0, c.rx1, c.ry1);
            runLine = c.rline;
        }
        if (run != null) {
            pageRect.add(run[0], run[1], run[2], run[3]);
        }
    }

    /**
     * The box of c in user space or, with bReflow, in the reflowed layout (false when c was not
     * reflowed).
     */
    private static boolean getBox(CharObj c, boolean bReflow, float[] box)
    {
        if (bReflow && !c.bReflowed) {
            return false;
        }
        box[0] = bReflow ? c.rx0 : c.x0;
        box[1] = bReflow ? c.ry0 : c.y0;
        box[2] = bReflow ? c.rx1 : c.x1;
        box[3] = bReflow ? c.ry1 : c.y1;
        return true;
    }

    /**
     * run widened by the box (x0, y0)-(x1, y1); a new run when run is null.
     */
    private static float[] grow(float[] run, float x0, float y0, float x1, float y1)
    {
        if (run == null) {
            return new float[] {x0, y0, x1, y1};
        }
        run[0] = Math.min(run[0], x0);
        run[1] = Math.min(run[1], y0);
        run[2] = Math.max(run[2], x1);
        run[3] = Math.max(run[3], y1);
        return run;
    }

    /**
     * A CharObj for every glyph that is not blank, with its boxes. Blank glyphs only mark a word
     * break.
     */
    private Vector makeChars()
    {
        Vector chars = new Vector();
        for (Enumeration e = textObjs.elements(); e.hasMoreElements(); ) {
            TextObj t = (TextObj)e.nextElement();
            float a = t.matrix != null ? t.matrix[0] : 1, b = t.matrix != null ? t.matrix[1] : 0;
            int dir = Math.abs(a) >= Math.abs(b) ? (a >= 0 ? 0 : 2) : (b > 0 ? 1 : 3);
            int ux = DIRX[dir], uy = DIRY[dir];
            float asc = t.ascent, desc = t.descent;
            if (asc + desc <= 0) {
                asc = 0.8f * t.fontSize;
                desc = 0.2f * t.fontSize;
            }
            boolean bSpace = false;
            for (int i = 0; i < t.numChars; ++i) {
                String u = t.unicodes != null && t.unicodes[i] != null ? t.unicodes[i] : "";
                if (isBlank(u)) {
                    bSpace = true;
                    continue;
                }
                CharObj c = new CharObj();
                c.textObj = t;
                c.index = i;
                c.text = u;
                c.dir = dir;
                c.bSpaceBefore = bSpace;
                bSpace = false;
                c.u0 = t.xs[i] * ux + t.ys[i] * uy;
                c.u1 = c.u0 + Math.max(0, t.advances[i]);
                c.v = -t.xs[i] * uy + t.ys[i] * ux;
                c.asc = asc;
                c.desc = desc;
                // back from the baseline frame: x = u*ux - v*uy, y = u*uy + v*ux
                float xa = c.u0 * ux - (c.v - asc) * uy, ya = c.u0 * uy + (c.v - asc) * ux;
                float xb = c.u1 * ux - (c.v + desc) * uy, yb = c.u1 * uy + (c.v + desc) * ux;
                c.x0 = Math.min(xa, xb);
                c.y0 = Math.min(ya, yb);
                c.x1 = Math.max(xa, xb);
                c.y1 = Math.max(ya, yb);
                chars.addElement(c);
            }
        }
        return chars;
    }

    private static boolean isBlank(String s)
    {
        for (int i = 0; i < s.length(); ++i) {
            char ch = s.charAt(i);
            if (!Character.isWhitespace(ch) && !Character.isSpaceChar(ch)) {
                return false;
            }
        }
        return s.length() > 0;
    }

    /**
     * Lines of each baseline direction: characters sorted by baseline are cut where the baseline
     * moves, each cut sorted along the baseline and split into lines at column gaps and into
     * words at smaller gaps and blanks.
     */
    private Vector makeLines(Vector chars)
    {
        Collections.sort(chars, new Comparator()
        {
            public int compare(Object o1, Object o2)
            {
                CharObj c1 = (CharObj)o1, c2 = (CharObj)o2;
                int d = c1.dir != c2.dir ? c1.dir - c2.dir : Float.compare(c1.v, c2.v);
                return d != 0 ? d : Float.compare(c1.u0, c2.u0);
            }
        });
        Vector lines = new Vector();
        int start = 0, n = chars.size();
        for (int k = 1; k <= n; ++k) {
            CharObj first = (CharObj)chars.elementAt(start);
            if (k < n) {
                CharObj c = (CharObj)chars.elementAt(k);
                if (c.dir == first.dir && c.v - first.v <= BASELINE * Math.min(c.height(), first.height())) {
                    continue;
                }
            }
            Vector row = new Vector(chars.subList(start, k));
            Collections.sort(row, new Comparator()
            {
                public int compare(Object o1, Object o2)
                {
                    return Float.compare(((CharObj)o1).u0, ((CharObj)o2).u0);
                }
            });
            TextLineObj line = null;
            CharObj prev = null;
            for (Enumeration e = row.elements(); e.hasMoreElements(); ) {
                CharObj c = (CharObj)e.nextElement();
                float h = prev != null ? Math.max(c.height(), prev.height()) : 0;
                float gap = prev != null ? c.u0 - prev.u1 : 0;
                if (line == null || gap > COLUMNGAP * h) {
                    line = new TextLineObj(c.dir);
                    lines.addElement(line);
                    line.add(c, true);
                } else {
                    line.add(c, gap > WORDGAP * h || c.bSpaceBefore);
                }
                prev = c;
            }
            start = k;
        }
        return lines;
    }

    /**
     * Text blocks: each line, taken top down, joins the block of its direction whose last line
     * is just above it, overlaps it along the baseline and is about as high.
     */
    private Vector makeTextBlocks(Vector lines)
    {
        Vector sorted = new Vector(lines);
        Collections.sort(sorted, new Comparator()
        {
            public int compare(Object o1, Object o2)
            {
                TextLineObj l1 = (TextLineObj)o1, l2 = (TextLineObj)o2;
                int d = l1.dir != l2.dir ? l1.dir - l2.dir : Float.compare(l1.top, l2.top);
                return d != 0 ? d : Float.compare(l1.u0, l2.u0);
            }
        });
        Vector textBlocks = new Vector();
        for (Enumeration e = sorted.elements(); e.hasMoreElements(); ) {
            TextLineObj line = (TextLineObj)e.nextElement();
            Block best = null;
            float bestGap = 0;
            for (Enumeration f = textBlocks.elements(); f.hasMoreElements(); ) {
                Block block = (Block)f.nextElement();
                TextLineObj last = block.lastLine();
                float h = Math.min(line.height(), last.height());
                float gap = line.top - last.bottom;
                if (block.dir == line.dir && Math.max(line.height(), last.height()) <= 1.4f * h
                    && gap >= -BASELINE * h && gap <= h && line.u0 < block.u1 && line.u1 > block.u0
                    && (best == null || gap < bestGap)) {
                    best = block;
                    bestGap = gap;
                }
            }
            if (best == null) {
                best = new Block();
                best.type = 1;
                textBlocks.addElement(best);
            }
            best.addLine(line);
        }
        return textBlocks;
    }

    /**
     * Marks thin paths just under horizontal text as underlines of the characters above them,
     * and clusters the other paths and the images into drawing blocks: objects whose boxes come
     * within a small margin of each other share a block, except that an object larger than half
     * the page (a page background) stays alone.
     */
    private Vector makeDrawingBlocks(Vector lines)
    {
        Vector items = new Vector();
        for (Enumeration e = pathObjs.elements(); e.hasMoreElements(); ) {
            PathObj path = (PathObj)e.nextElement();
            if (!markUnderline(path.bbox, lines)) {
                items.addElement(path);
            }
        }
        items.addAll(imageObjs);
        int n = items.size();
        float[][] boxes = new float[n][];
        int[] cluster = new int[n];
        for (int i = 0; i < n; ++i) {
            Object item = items.elementAt(i);
            XYRect r = item instanceof PathObj ? ((PathObj)item).bbox : ((ImageObj)item).userBBox;
            boxes[i] = new float[] {r.x, r.y, r.x + r.width, r.y + r.height};
            cluster[i] = i;
        }
        float margin = 2 * scale, halfPage = width * height * scale * scale / 2;
        boolean[] big = new boolean[n];
        for (int i = 0; i < n; ++i) {
            big[i] = (boxes[i][2] - boxes[i][0]) * (boxes[i][3] - boxes[i][1]) > halfPage;
        }
        for (int i = 0; i < n; ++i) {
            for (int j = i + 1; j < n; ++j) {
                if (!big[i] && !big[j] && boxes[i][0] <= boxes[j][2] + margin && boxes[j][0] <= boxes[i][2] + margin
                    && boxes[i][1] <= boxes[j][3] + margin && boxes[j][1] <= boxes[i][3] + margin) {
                    int ci = root(cluster, i), cj = root(cluster, j);
                    cluster[Math.max(ci, cj)] = Math.min(ci, cj);
                }
            }
        }
        Vector drawBlocks = new Vector();
        Block[] byRoot = new Block[n];
        for (int i = 0; i < n; ++i) {
            int c = root(cluster, i);
            Block block = byRoot[c];
            if (block == null) {
                block = byRoot[c] = new Block();
                block.type = 2;
                block.x0 = boxes[i][0];
                block.y0 = boxes[i][1];
                block.x1 = boxes[i][2];
                block.y1 = boxes[i][3];
                drawBlocks.addElement(block);
            }
            block.union(boxes[i][0], boxes[i][1], boxes[i][2], boxes[i][3]);
            Object item = items.elementAt(i);
            if (item instanceof PathObj) {
                if (block.pathColl == null) {
                    block.pathColl = new PathColl();
                }
                block.pathColl.pathObjs.addElement(item);
            } else {
                if (block.imageColl == null) {
                    block.imageColl = new ImageColl();
                }
                block.imageColl.imageObjs.addElement(item);
                block.type = 3;
            }
        }
        return drawBlocks;
    }

    private static int root(int[] cluster, int i)
    {
        while (cluster[i] != i) {
            i = cluster[i];
        }
        return i;
    }

    /**
     * Whether box is a rule under a horizontal line of text; if so its characters above it are
     * marked as underlined.
     */
    private boolean markUnderline(XYRect box, Vector lines)
    {
        boolean bUnderline = false;
        for (Enumeration e = lines.elements(); e.hasMoreElements(); ) {
            TextLineObj line = (TextLineObj)e.nextElement();
            float h = line.height(), mid = box.y + box.height / 2f;
            if (line.dir == 0 && box.height <= 0.15f * h && mid >= line.v - 0.05f * h
                && mid <= line.bottom + 0.1f * h && box.x < line.x1 && box.x + box.width > line.x0) {
                for (Enumeration f = line.chars.elements(); f.hasMoreElements(); ) {
                    CharObj c = (CharObj)f.nextElement();
                    float cx = (c.x0 + c.x1) / 2;
                    if (cx >= box.x && cx <= box.x + box.width) {
                        c.bUnderlined = bUnderline = true;
                    }
                }
            }
        }
        return bUnderline;
    }

    /**
     * A text block lying within a figure (a drawing block with an image or with three paths or
     * more, smaller than half the page) becomes part of it. A drawing of one or two paths around
     * a text block is its frame or background: the drawing is dropped and a fill colour becomes
     * the block's background colour.
     */
    private void joinTextToDrawings(Vector textBlocks, Vector drawBlocks)
    {
        float pageArea = width * height * scale * scale;
        float margin = 2 * scale;
        for (int i = textBlocks.size() - 1; i >= 0; --i) {
            Block text = (Block)textBlocks.elementAt(i);
            for (int j = drawBlocks.size() - 1; j >= 0; --j) {
                Block draw = (Block)drawBlocks.elementAt(j);
                if (text.x0 < draw.x0 - margin || text.y0 < draw.y0 - margin
                    || text.x1 > draw.x1 + margin || text.y1 > draw.y1 + margin) {
                    continue;
                }
                int numPaths = draw.pathColl != null ? draw.pathColl.pathObjs.size() : 0;
                if (draw.imageColl == null && numPaths <= 2) {
                    for (Enumeration e = draw.pathColl.pathObjs.elements(); e.hasMoreElements(); ) {
                        PathObj path = (PathObj)e.nextElement();
                        if (path.bFill) {
                            text.backgroundColor = path.fillColor & 0xFFFFFF;
                        }
                    }
                    drawBlocks.removeElementAt(j);
                } else if ((draw.x1 - draw.x0) * (draw.y1 - draw.y0) < pageArea / 2) {
                    for (Enumeration e = text.lines.elements(); e.hasMoreElements(); ) {
                        draw.lines.addElement(e.nextElement());
                    }
                    textBlocks.removeElementAt(i);
                    break;
                }
            }
        }
    }

    /**
     * Reading order in the frame of the text direction dir (u along the baseline, v across it, as
     * for the characters): of two blocks that overlap along u the one with the smaller v comes
     * first, otherwise the one with the smaller u. Among the blocks with no predecessor left, the
     * one with the smallest v is taken next.
     */
    private static Vector orderBlocks(Vector all, int dir)
    {
        Vector ordered = new Vector();
        Vector left = new Vector(all);
        int ux = DIRX[dir], uy = DIRY[dir];
        for (Enumeration e = all.elements(); e.hasMoreElements(); ) {
            Block b = (Block)e.nextElement();
            float ua = b.x0 * ux + b.y0 * uy, ub = b.x1 * ux + b.y1 * uy;
            float va = b.y0 * ux - b.x0 * uy, vb = b.y1 * ux - b.x1 * uy;
            b.frame = new float[] {Math.min(ua, ub), Math.min(va, vb), Math.max(ua, ub), Math.max(va, vb)};
        }
        while (!left.isEmpty()) {
            Block next = null;
            Block top = null;
            for (Enumeration e = left.elements(); e.hasMoreElements(); ) {
                Block b = (Block)e.nextElement();
                float[] r = b.frame;
                if (top == null || r[1] < top.frame[1]) {
                    top = b;
                }
                boolean bFree = true;
                for (Enumeration f = left.elements(); f.hasMoreElements() && bFree; ) {
                    float[] q = ((Block)f.nextElement()).frame;
                    bFree = q == r || !(q[0] < r[2] && r[0] < q[2] ? q[1] < r[1] : q[2] <= r[0]);
                }
                if (bFree && (next == null || r[1] < next.frame[1])) {
                    next = b;
                }
            }
            next = next != null ? next : top;
            ordered.addElement(next);
            left.removeElement(next);
        }
        return ordered;
    }
}
