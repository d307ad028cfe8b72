/*
 * The content-stream interpreter (ISO 32000-1, sections 8 and 9): it runs the operators of a
 * page's content and of the form XObjects it draws, and hands drawing objects in user space to a
 * RenderOutputDev: PathObj for painted paths, TextObj for runs of glyphs and ImageObj for images,
 * each with the ClipObj chain of the clipping paths in force.
 * Axial and radial shadings paint gradients, through sh and as shading pattern fill colours; other
 * shadings and pattern colours paint a plain fill with a middle colour of the shading, the
 * tiling pattern's first colour or an uncoloured pattern's colour. Text clipping modes, Type 3
 * glyph procedures, marked content and compatibility sections are skipped; operand errors and
 * unsupported features are reported through PDFError and the operator is skipped. A page whose
 * content cannot be read at all raises a RuntimeException.
 */
package com.qo.android.am.pdflib.pdf;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.Build;

import com.qo.android.am.pdflib.render.ClipObj;
import com.qo.android.am.pdflib.render.ImageObj;
import com.qo.android.am.pdflib.render.PathObj;
import com.qo.android.am.pdflib.render.TextObj;
import com.qo.android.am.pdflib.render.XYRect;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * displayPage maps the chosen page box to pixels, builds one Gfx and passes the decoded content to
 * run. run collects operands in args until an operator arrives, then dispatches it through execOp;
 * doForm re-enters run recursively on the same object. Path points are mapped by the CTM as they
 * are added, and their bounds are tracked; paintPath then emits the path or turns it into a clip.
 * Glyphs are appended to the pending run, and flushText hands that run out before each path,
 * shading or image, so the output keeps content order. GfxState objects form a chain through
 * saved: q pushes, Q pops, and floor keeps a form's Q from popping its caller's states.
 */
public class Gfx
{
    /**
     * When more operands than this arrive before an operator, run drops the oldest one, so the
     * last 33 are kept.
     */
    private static final int MAX_ARGS = 33;
    /**
     * Limits how deeply doForm may nest; without it, a form that draws itself would recurse until
     * the stack runs out.
     */
    private static final int MAX_FORM_DEPTH = 16;
    /**
     * Shared array: every use that may be changed later takes a clone, as for textMat and lineMat.
     */
    private static final double[] IDENTITY = {1, 0, 0, 1, 0, 0};

    /*
     * Full names of the abbreviations of inline image dictionaries (keys and name values).
     */
    private static final Hashtable<String, String> INLINE_KEYS = new Hashtable<String, String>();
    /**
     * The two tables are kept apart because "/I" means Interpolate as a key but Indexed as a name
     * value.
     */
    private static final Hashtable<String, String> INLINE_NAMES = new Hashtable<String, String>();

    static {
        // Pairs of abbreviation and full name; the loop below steps by two to split them.
        String[] keys = {"/BPC", "/BitsPerComponent", "/CS", "/ColorSpace", "/D", "/Decode", "/DP", "/DecodeParms",
                         "/F", "/Filter", "/H", "/Height", "/IM", "/ImageMask", "/I", "/Interpolate", "/W", "/Width",
                         "/L", "/Length"};
        for (int i = 0; i < keys.length; i += 2) {
            INLINE_KEYS.put(keys[i], keys[i + 1]);
        }
        String[] names = {"/G", "/DeviceGray", "/RGB", "/DeviceRGB", "/CMYK", "/DeviceCMYK", "/I", "/Indexed",
                          "/AHx", "/ASCIIHexDecode", "/A85", "/ASCII85Decode", "/LZW", "/LZWDecode", "/Fl", "/FlateDecode",
                          "/RL", "/RunLengthDecode", "/CCF", "/CCITTFaxDecode", "/DCT", "/DCTDecode"};
        for (int i = 0; i < names.length; i += 2) {
            INLINE_NAMES.put(names[i], names[i + 1]);
        }
    }

    private final XRef xref;
    private final RenderOutputDev out;
    /**
     * The top of the saved-state chain; q and doForm push onto it and Q pops from it.
     */
    private GfxState state;
    // the state of the running form, below which its Q may not restore
    private GfxState floor;
    // the CTM at the start of the page or of the running form: patterns are placed from it
    private double[] baseCtm;
    /**
     * Swapped for a form's own /Resources while that form runs, then restored.
     */
    private PDFDict resources;
    private int formDepth;
    /**
     * Once cancellation is seen this stays set, so the loop of every nested run ends, not only the
     * current one.
     */
    private boolean stopped;
    /**
     * Counts operators across nested runs, so the cancellation poll in run keeps a steady rhythm
     * inside forms too.
     */
    private int opCount;
    // nesting of BX / EX, inside which unknown operators are not errors
    private int compatDepth;
    /**
     * Fonts written as direct dictionaries have no object number for the XRef cache, so they are
     * kept here for the life of this Gfx.
     */
    private final Hashtable<PDFDict, GfxFont> directFonts = new Hashtable<PDFDict, GfxFont>();

    // operands of the operator being read
    private final Object[] args = new Object[MAX_ARGS];
    /**
     * Number of operands collected since the last operator; run clears it after each operator,
     * even one that failed.
     */
    private int numArgs;

    // the path under construction, in user space, with its bounds and current point
    private Path path;
    /**
     * Counts mapped points; paintPath paints or clips only when it is above zero.
     */
    private int pathPoints;
    /**
     * Start at MAX_VALUE and -MAX_VALUE so that the first point sets all four bounds.
     */
    private double pathX1, pathY1, pathX2, pathY2;
    private boolean hasCurPt;
    /**
     * startX and startY keep the start of the current subpath, where closePath puts the current
     * point back.
     */
    private double curX, curY, startX, startY;
    // 0 no clip pending, 1 W (nonzero), 2 W* (even-odd)
    private int clipMode;

    /**
     * Tm sets both matrices; Td, TD, T* and ' move lineMat and copy it into textMat; glyph
     * advances and TJ numbers move only textMat.
     */
    private double[] textMat = IDENTITY.clone();
    private double[] lineMat = IDENTITY.clone();
    // the run of glyphs being collected (arrays longer than its numChars until flushText)
    private TextObj run;

    /*
     * An operand error: the operator is reported and skipped.
     */
    private static class OpError extends RuntimeException
    {
        OpError(String msg)
        {
            super(msg);
        }
    }

    /**
     * baseMatrix is the starting CTM and also the base from which patterns are placed; clipBox is
     * the starting clip in user-space pixels.
     */
    private Gfx(XRef xref, RenderOutputDev out, PDFDict resources, double[] baseMatrix, double[] clipBox)
    {
        this.xref = xref;
        this.out = out;
        this.resources = resources;
        this.state = new GfxState(baseMatrix, clipBox);
        this.baseCtm = baseMatrix;
        // Sets the path bounds to their empty state before the first operator runs.
        newPath();
    }

    /**
     * The matrix [a b c d e f] from PDF default space of page to user space: pixels at hDPI x
     * vDPI, origin at the top left of the crop box, y down, the page's /Rotate applied.
     */
    public static double[] getPageMatrix(Page page, double hDPI, double vDPI)
    {
        return getPageMatrix(page.getCropBox(), page.getRotate(), hDPI, vDPI);
    }

    /**
     * Example for rotate 0 at 144 dpi with box [0 0 612 792]: h = v = 2 gives {2,0,0,-2,0,1584},
     * so (0,792) maps to (0,0) and (612,0) maps to (1224,1584). For 90 the box corner (box[0],
     * box[1]) also lands on (0,0), with x and y exchanged.
     */
    private static double[] getPageMatrix(double[] box, int rotate, double hDPI, double vDPI)
    {
        double h = hDPI / 72, v = vDPI / 72;
        switch (rotate) {
        case 90:
            return new double[] {0, v, h, 0, -box[1] * h, -box[0] * v};
        case 180:
            return new double[] {-h, 0, 0, v, box[2] * h, -box[1] * v};
        case 270:
            return new double[] {0, -v, -h, 0, box[3] * h, box[2] * v};
        default:
            // Any rotate other than 90, 180 or 270 takes the unrotated matrix; displayPage only
            // passes multiples of 90.
            return new double[] {h, 0, 0, -v, -box[0] * h, box[3] * v};
        }
    }

    /**
     * Interprets the content of page into out (see PDFDoc.displayPage). rotate is added to the
     * page's own rotation; useMediaBox shows the media box instead of the crop box.
     */
    static void displayPage(XRef xref, RenderOutputDev out, Page page, int hDPI, int vDPI, int rotate, boolean useMediaBox)
    {
        byte[] content = readContents(page.getContents());
        double[] box = useMediaBox ? page.getMediaBox() : page.getCropBox();
        // Normalised to 0, 90, 180 or 270: 270 + 180 gives 90, -90 gives 270, and 45 falls to 0 by
        // the integer division.
        int rot = ((page.getRotate() + rotate) % 360 + 360) % 360 / 90 * 90;
        // Sizes are in hundredths of a point; for example, a 612 pt wide box gives 61200, which at
        // 72 dpi becomes 612 pixels below.
        int w = (int)Math.round((box[2] - box[0]) * 100);
        int h = (int)Math.round((box[3] - box[1]) * 100);
        // At 90 and 270 the page turns on its side, so width and height trade places in both the
        // page size and the pixel clip.
        boolean swap = rot == 90 || rot == 270;
        out.startPage(swap ? h : w, swap ? w : h, hDPI, vDPI);
        double wPx = (swap ? h : w) * hDPI / 7200.0, hPx = (swap ? w : h) * vDPI / 7200.0;
        // The starting clip box is the whole page in pixels.
        Gfx gfx = new Gfx(xref, out, page.getResources(), getPageMatrix(box, rot, hDPI, vDPI), new double[] {0, 0, wPx, hPx});
        gfx.run(new MemStream(content, 0, content.length, null), true);
        // The last run of glyphs is still pending after the content ends, so it is handed out
        // here.
        gfx.flushText();
    }

    /*
     * The decoded bytes of a page's /Contents: a stream or an array of streams, joined by line
     * ends. Anything else makes the page unreadable.
     */
    private static byte[] readContents(Object contents)
    {
        // A page without /Contents draws nothing.
        if (contents == null) {
            return new byte[0];
        }
        if (contents instanceof PDFStream) {
            return readStream((PDFStream)contents);
        }
        if (!(contents instanceof PDFArray)) {
            throw new RuntimeException("Page content is not a stream");
        }
        PDFArray a = (PDFArray)contents;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Parts that are not streams are reported and skipped. Each part is followed by a newline,
        // so a token at the end of one part cannot merge with the first token of the next.
        for (int i = 0; i < a.getLength(); ++i) {
            Object obj = a.get(i);
            if (obj instanceof PDFStream) {
                byte[] b = readStream((PDFStream)obj);
                buf.write(b, 0, b.length);
                buf.write('\n');
            } else {
                PDFError.error(-1, "Page content part " + i + " is not a stream");
            }
        }
        return buf.toByteArray();
    }

    private static byte[] readStream(PDFStream str)
    {
        byte[] b = str.readAll();
        // The stream is closed once its whole decoded content is in memory.
        str.close();
        return b;
    }

    //------------------------------------------------------------------------
    // the operator loop
    //------------------------------------------------------------------------

    /*
     * Runs the operators of str; the top level reports progress by the position in str.
     */
    private void run(MemStream str, boolean topLevel)
    {
        str.reset();
        Lexer lexer = new Lexer(str);
        // At least 1, so the progress division cannot divide by zero on empty content.
        long len = Math.max(1, str.getLength());
        numArgs = 0;
        // Runs until the end of the stream or until cancellation sets stopped.
        while (!stopped) {
            Object obj = readObj(lexer);
            if (obj == Lexer.EOF) {
                break;
            }
            if (obj instanceof String && Parser.isCommand(obj)) {
                String op = (String)obj;
                try {
                    // BI takes over the lexer itself, reading the dictionary and raw data up to
                    // EI, so it cannot go through execOp.
                    if (op == "BI") {
                        doInlineImage(lexer);
                    } else {
                        execOp(op);
                    }
                } catch (OpError e) {
                    PDFError.error(-1, "Operator " + op + ": " + e.getMessage());
                }
                numArgs = 0;
                // Polls every 64 operators. Progress is the byte position as a percentage, for
                // example 5000 of 20000 bytes gives 25, and only the top-level run reports it.
                if ((++opCount & 63) == 0) {
                    if (out.cancelled()) {
                        stopped = true;
                    } else if (topLevel) {
                        out.progress((int)(lexer.getPos() * 100 / len));
                    }
                }
            } else if (numArgs < MAX_ARGS) {
                args[numArgs++] = obj;
            } else {
                PDFError.error(-1, "Too many operands");
                // Drops the oldest operand so that the most recent MAX_ARGS stay in order.
                System.arraycopy(args, 1, args, 0, MAX_ARGS - 1);
                args[MAX_ARGS - 1] = obj;
            }
        }
        // A cancelled page reports no final 100.
        if (topLevel && !stopped) {
            out.progress(100);
        }
    }

    /*
     * The next operand or operator; arrays and dictionaries are read whole. Content streams hold
     * no indirect references.
     */
    private Object readObj(Lexer lexer)
    {
        // Recursive, so nested arrays and dictionaries are built whole; an EOF inside them ends
        // them early.
        Object obj = lexer.getObj();
        if (obj == "[") {
            PDFArray a = new PDFArray(xref);
            for (Object e; (e = readObj(lexer)) != "]" && e != Lexer.EOF; ) {
                a.add(e);
            }
            return a;
        } else if (obj == "<<") {
            PDFDict d = new PDFDict(xref);
            for (;;) {
                Object k = readObj(lexer);
                // A missing value (">>" or EOF right after a key) stops the dictionary and drops
                // that key; keys that are operators rather than names are skipped.
                Object v = k == ">>" || k == Lexer.EOF ? Lexer.EOF : readObj(lexer);
                if (v == ">>" || v == Lexer.EOF) {
                    break;
                }
                if (k instanceof String && !Parser.isCommand(k)) {
                    d.add((String)k, v);
                }
            }
            return d;
        }
        // The keyword null becomes Java null, so it is neither a number nor a name to num and
        // name.
        return obj == "null" ? null : obj;
    }

    private double num(int i)
    {
        // A missing or mistyped operand throws OpError; run reports it and skips the whole
        // operator.
        if (i >= numArgs || !(args[i] instanceof Number)) {
            throw new OpError("number expected");
        }
        return ((Number)args[i]).doubleValue();
    }

    private String name(int i)
    {
        if (i >= numArgs || !(args[i] instanceof String)) {
            throw new OpError("name expected");
        }
        return (String)args[i];
    }

    private void execOp(String op)
    {
        switch (op) {
        // graphics state
        case "q": state = state.save(); break;
        case "Q": restoreState(false); break;
        case "cm":
            // The six operands are concatenated with the current CTM; later path points use the
            // result, while points already added keep their mapping.
            state.ctm = GfxState.concat(new double[] {num(0), num(1), num(2), num(3), num(4), num(5)}, state.ctm);
            break;
        case "w": state.lineWidth = num(0); break;
        case "J": state.lineCap = (int)num(0); break;
        case "j": state.lineJoin = (int)num(0); break;
        case "M": state.miterLimit = num(0); break;
        case "d":
            if (!(numArgs > 0 && args[0] instanceof PDFArray)) {
                throw new OpError("array expected");
            }
            setDash((PDFArray)args[0], num(1));
            break;
        // Rendering intent and flatness are accepted and ignored.
        case "ri": case "i": break;
        case "gs": doExtGState(name(0)); break;
        // path construction
        case "m": moveTo(num(0), num(1)); break;
        case "l": lineTo(num(0), num(1)); break;
        case "c": curveTo(num(0), num(1), num(2), num(3), num(4), num(5), false); break;
        // v takes its first control point from the current point, so its first two arguments are
        // unused.
        case "v": curveTo(0, 0, num(0), num(1), num(2), num(3), true); break;
        // y repeats its end point as the second control point.
        case "y": curveTo(num(0), num(1), num(2), num(3), num(2), num(3), false); break;
        case "h": closePath(); break;
        // Builds the rectangle as a closed subpath of four lines, so a later moveTo or lineTo
        // behaves as after h.
        case "re": {
            double x = num(0), y = num(1), w = num(2), h = num(3);
            moveTo(x, y);
            lineTo(x + w, y);
            lineTo(x + w, y + h);
            lineTo(x, y + h);
            closePath();
            break;
        }
        // path painting
        case "S": paintPath(false, true, false); break;
        case "s": closePath(); paintPath(false, true, false); break;
        case "f": case "F": paintPath(true, false, false); break;
        case "f*": paintPath(true, false, true); break;
        case "B": paintPath(true, true, false); break;
        case "B*": paintPath(true, true, true); break;
        case "b": closePath(); paintPath(true, true, false); break;
        case "b*": closePath(); paintPath(true, true, true); break;
        case "n": paintPath(false, false, false); break;
        // W and W* only record the clip mode; paintPath applies it after the next painting
        // operator.
        case "W": clipMode = 1; break;
        case "W*": clipMode = 2; break;
        // colour
        case "CS": case "cs": setColorSpace(op == "cs", GfxColorSpace.parse(name(0), resources)); break;
        case "SC": case "SCN": setColor(false); break;
        case "sc": case "scn": setColor(true); break;
        case "G": setDeviceColor(false, new GfxColorSpace.DeviceGray()); break;
        case "g": setDeviceColor(true, new GfxColorSpace.DeviceGray()); break;
        case "RG": setDeviceColor(false, new GfxColorSpace.DeviceRGB()); break;
        case "rg": setDeviceColor(true, new GfxColorSpace.DeviceRGB()); break;
        case "K": setDeviceColor(false, new GfxColorSpace.DeviceCMYK()); break;
        case "k": setDeviceColor(true, new GfxColorSpace.DeviceCMYK()); break;
        case "sh": doShading(name(0)); break;
        // text
        case "BT": flushText(); textMat = IDENTITY.clone(); lineMat = IDENTITY.clone(); break;
        case "ET": break;
        case "Tc": state.charSpace = num(0); break;
        case "Tw": state.wordSpace = num(0); break;
        // Tz is given in percent, so 100 is stored as 1.
        case "Tz": state.horizScaling = num(0) / 100; break;
        case "TL": state.leading = num(0); break;
        case "Tf": setFont(name(0), num(1)); break;
        // The mask keeps modes 0 to 7; showText then uses only the low two bits, so the clipping
        // modes 4 to 7 draw like modes 0 to 3 with no clip.
        case "Tr": state.render = (int)num(0) & 7; break;
        case "Ts": state.rise = num(0); break;
        case "Td": moveText(num(0), num(1)); break;
        // TD also sets the leading to minus its y operand, which later T*, ' and " use.
        case "TD": state.leading = -num(1); moveText(num(0), num(1)); break;
        case "Tm":
            // Tm replaces both matrices outright rather than concatenating them.
            lineMat = new double[] {num(0), num(1), num(2), num(3), num(4), num(5)};
            textMat = lineMat.clone();
            break;
        case "T*": moveText(0, -state.leading); break;
        case "Tj": showText(string(0)); break;
        case "'": moveText(0, -state.leading); showText(string(0)); break;
        case "\"":
            state.wordSpace = num(0);
            state.charSpace = num(1);
            moveText(0, -state.leading);
            showText(string(2));
            break;
        case "TJ": showTextArray(); break;
        // XObjects
        case "Do": doXObject(name(0)); break;
        // skipped: Type 3 glyph metrics, marked content, compatibility sections
        case "d0": case "d1": case "BMC": case "BDC": case "EMC": case "MP": case "DP": break;
        case "BX": ++compatDepth; break;
        case "EX": if (compatDepth > 0) --compatDepth; break;
        default:
            // Inside BX ... EX, unknown operators are skipped without a report.
            if (compatDepth == 0) {
                PDFError.error(-1, "Unknown operator " + op);
            }
            break;
        }
    }

    //------------------------------------------------------------------------
    // graphics state
    //------------------------------------------------------------------------

    private void restoreState(boolean force)
    {
        // Outside a form, floor is null and only an empty chain stops Q. Inside a form, Q cannot
        // pop below the form's own state, except when doForm forces it while unwinding.
        if (state.saved == null || state == floor && !force) {
            PDFError.error(-1, "Q without q");
            return;
        }
        state = state.saved;
    }

    /**
     * Entries that are not numbers count as 0. An array that is empty or all zeros gives a solid
     * line (null). Any negative entry clears the whole dash.
     */
    private void setDash(PDFArray a, double phase)
    {
        double[] d = new double[a.getLength()];
        boolean allZero = true;
        for (int i = 0; i < d.length; ++i) {
            Object o = a.get(i);
            d[i] = o instanceof Number ? ((Number)o).doubleValue() : 0;
            if (d[i] < 0) {
                PDFError.error(-1, "Negative dash length");
                state.dash = null;
                return;
            }
            allZero &= d[i] == 0;
        }
        state.dash = allZero ? null : d;
        state.dashPhase = phase;
    }

    /**
     * Only line width, cap, join, miter limit, dash and the two alphas are applied; any other keys
     * are ignored.
     */
    private void doExtGState(String gsName)
    {
        Object gs = lookupResource("/ExtGState", gsName);
        if (!(gs instanceof PDFDict)) {
            PDFError.error(-1, "Unknown ExtGState " + gsName);
            return;
        }
        PDFDict d = (PDFDict)gs;
        Object o;
        if ((o = d.lookup("/LW")) instanceof Number) {
            state.lineWidth = ((Number)o).doubleValue();
        }
        if ((o = d.lookup("/LC")) instanceof Number) {
            state.lineCap = ((Number)o).intValue();
        }
        if ((o = d.lookup("/LJ")) instanceof Number) {
            state.lineJoin = ((Number)o).intValue();
        }
        if ((o = d.lookup("/ML")) instanceof Number) {
            state.miterLimit = ((Number)o).doubleValue();
        }
        // /D holds [dashArray phase]; a phase that is not a number is taken as 0.
        if ((o = d.lookup("/D")) instanceof PDFArray && ((PDFArray)o).get(0) instanceof PDFArray) {
            Object phase = ((PDFArray)o).get(1);
            setDash((PDFArray)((PDFArray)o).get(0), phase instanceof Number ? ((Number)phase).doubleValue() : 0);
        }
        if ((o = d.lookup("/CA")) instanceof Number) {
            // Alpha is clamped to 0..1; for example, 1.5 becomes 1.
            state.strokeAlpha = Math.max(0, Math.min(1, ((Number)o).floatValue()));
        }
        if ((o = d.lookup("/ca")) instanceof Number) {
            state.fillAlpha = Math.max(0, Math.min(1, ((Number)o).floatValue()));
        }
    }

    private Object lookupResource(String category, String resName)
    {
        // Returns null when there are no resources or the category is missing, so callers report
        // an unknown name.
        Object dict = resources != null ? resources.lookup(category) : null;
        return dict instanceof PDFDict ? ((PDFDict)dict).lookup(resName) : null;
    }

    private static int argb(float alpha, int rgb)
    {
        // Example: alpha 0.5 rounds 127.5 to 128, giving 0x80 in the top byte over the low 24 bits
        // of rgb.
        return (Math.round(alpha * 255) << 24) | (rgb & 0xffffff);
    }

    //------------------------------------------------------------------------
    // colour
    //------------------------------------------------------------------------

    private void setColorSpace(boolean fill, GfxColorSpace cs)
    {
        if (cs == null) {
            return;
        }
        float[] comps = cs.getDefaultColor();
        int rgb = cs instanceof GfxColorSpace.PatternSpace ? 0 : cs.getRGB(comps);
        if (fill) {
            state.fillCS = cs;
            state.fillComps = comps;
            state.fillRGB = rgb;
            state.fillShader = null;
        } else {
            state.strokeCS = cs;
            state.strokeComps = comps;
            state.strokeRGB = rgb;
        }
    }

    /**
     * Used by g, rg, k and their stroke forms: the space is set first, then the operands are read
     * as its components, so "1 0 0 rg" gives red.
     */
    private void setDeviceColor(boolean fill, GfxColorSpace cs)
    {
        setColorSpace(fill, cs);
        setColor(fill);
    }

    /*
     * sc / scn / SC / SCN and the device colour operators: components of the current space, or
     * a pattern name (with components for an uncoloured pattern).
     */
    private void setColor(boolean fill)
    {
        GfxColorSpace cs = fill ? state.fillCS : state.strokeCS;
        int n = numArgs;
        String patName = null;
        // A trailing name is a pattern; any numbers before it are the components of an uncoloured
        // pattern.
        if (n > 0 && args[n - 1] instanceof String) {
            patName = (String)args[--n];
        }
        // The array is at least as long as the space needs, with missing entries left at 0.
        float[] comps = new float[Math.max(n, cs.getNComps())];
        for (int i = 0; i < n; ++i) {
            comps[i] = (float)num(i);
        }
        if (n < cs.getNComps() && patName == null) {
            throw new OpError("too few colour components");
        }
        int rgb;
        Shader shader = null;
        if (patName != null) {
            if (!(cs instanceof GfxColorSpace.PatternSpace)) {
                throw new OpError("pattern outside a Pattern colour space");
            }
            rgb = patternColor(patName, (GfxColorSpace.PatternSpace)cs, comps, n);
            shader = fill ? patternShader(patName) : null;
        } else {
            rgb = cs.getRGB(comps);
        }
        if (fill) {
            state.fillComps = comps;
            state.fillRGB = rgb;
            state.fillShader = shader;
        } else {
            state.strokeComps = comps;
            state.strokeRGB = rgb;
        }
    }

    /*
     * The plain colour that stands for a pattern: an uncoloured tiling pattern's own colour, a
     * coloured tiling pattern's first colour, a shading pattern's middle colour.
     */
    private int patternColor(String patName, GfxColorSpace.PatternSpace cs, float[] comps, int n)
    {
        Object pat = lookupResource("/Pattern", patName);
        PDFDict d = pat instanceof PDFStream ? ((PDFStream)pat).getDict() : pat instanceof PDFDict ? (PDFDict)pat : null;
        if (d == null) {
            PDFError.error(-1, "Unknown pattern " + patName);
            // 0x808080, mid grey, is the colour used throughout when no pattern colour can be
            // found.
            return 0x808080;
        }
        Object type = d.lookup("/PatternType");
        if (type instanceof Number && ((Number)type).intValue() == 2) {
            // A shading pattern is represented by the shading's colour at the middle of its
            // domain.
            int[] rgb = shadingColors(d.lookup("/Shading"), null);
            return rgb != null ? rgb[0] : 0x808080;
        }
        Object paintType = d.lookup("/PaintType");
        if (paintType instanceof Number && ((Number)paintType).intValue() == 2) {
            // An uncoloured pattern takes its colour from the operands in the underlying space,
            // when enough components were given.
            return cs.under != null && n >= cs.under.getNComps() ? cs.under.getRGB(comps) : 0x808080;
        }
        return pat instanceof PDFStream ? firstColor((PDFStream)pat) : 0x808080;
    }

    /*
     * The gradient of a shading pattern, placed by its /Matrix from the base CTM; null for other
     * patterns and shadings.
     */
    private Shader patternShader(String patName)
    {
        Object pat = lookupResource("/Pattern", patName);
        PDFDict d = pat instanceof PDFDict ? (PDFDict)pat : null;
        // Only shading patterns, which are dictionaries, can give a gradient; tiling patterns,
        // which are streams, give null here.
        if (d == null || !Integer.valueOf(2).equals(d.lookup("/PatternType"))) {
            return null;
        }
        double[] pm = Function.readNumbers(d.lookup("/Matrix"));
        // Pattern space is placed from baseCtm, the CTM at the start of the page or form, not from
        // the current CTM.
        return makeShader(d.lookup("/Shading"), GfxState.concat(pm != null && pm.length == 6 ? pm : IDENTITY, baseCtm));
    }

    /*
     * The first colour set by a device colour operator in a pattern cell; grey when none.
     */
    private int firstColor(PDFStream str)
    {
        str.reset();
        Lexer lexer = new Lexer(str);
        float[] nums = new float[4];
        int n = 0;
        int rgb = 0x808080;
        // Keeps a sliding window of the last four numbers; any token other than a number or a
        // matching colour operator clears the count. Example: "0 0 1 rg" gives n = 3 and reads the
        // last three numbers as blue.
        for (Object obj; (obj = lexer.getObj()) != Lexer.EOF; ) {
            if (obj instanceof Number) {
                System.arraycopy(nums, 1, nums, 0, 3);
                nums[3] = ((Number)obj).floatValue();
                n = Math.min(4, n + 1);
                continue;
            }
            GfxColorSpace cs = null;
            if ((obj == "g" || obj == "G") && n >= 1) {
                cs = new GfxColorSpace.DeviceGray();
            } else if ((obj == "rg" || obj == "RG") && n >= 3) {
                cs = new GfxColorSpace.DeviceRGB();
            } else if ((obj == "k" || obj == "K") && n >= 4) {
                cs = new GfxColorSpace.DeviceCMYK();
            }
            if (cs != null) {
                int k = cs.getNComps();
                // The last k numbers of the window are the operands of the operator just read.
                rgb = cs.getRGB(Arrays.copyOfRange(nums, 4 - k, 4));
                break;
            }
            n = 0;
        }
        str.close();
        return rgb;
    }

    /*
     * The colours of a shading at the inputs ins of its function, or at the middle of its domain
     * when ins is null; null, reported, when it has none.
     */
    private int[] shadingColors(Object shObj, double[][] ins)
    {
        PDFDict d = shObj instanceof PDFStream ? ((PDFStream)shObj).getDict() : shObj instanceof PDFDict ? (PDFDict)shObj : null;
        GfxColorSpace cs = d != null ? GfxColorSpace.parse(d.lookup("/ColorSpace"), resources) : null;
        if (cs == null) {
            PDFError.error(-1, "Bad shading");
            return null;
        }
        Object fObj = d.lookup("/Function");
        if (fObj == null) {
            PDFError.error(-1, "Shading without a function is not supported");
            return null;
        }
        if (ins == null) {
            double[] dom = Function.readNumbers(d.lookup("/Domain"));
            // With no /Domain, 0.5 is used. A four-number domain, as for a two-input function
            // shading, also gives the middle of its second range.
            ins = new double[][] {{dom != null && dom.length >= 2 ? (dom[0] + dom[1]) / 2 : 0.5,
                                   dom != null && dom.length >= 4 ? (dom[2] + dom[3]) / 2 : 0.5}};
        }
        PDFArray fa = fObj instanceof PDFArray ? (PDFArray)fObj : null;
        // With an array of functions, one function gives each component and their number is capped
        // at the space's component count; otherwise a single function gives them all.
        Function[] fs = new Function[fa != null ? Math.min(fa.getLength(), cs.getNComps()) : 1];
        for (int i = 0; i < fs.length; ++i) {
            fs[i] = Function.parse(fa != null ? fa.get(i) : fObj);
        }
        // A single function that fails to parse gives no colours, and no report is made here. In
        // an array, a function that fails to parse leaves its component at 0.
        if (fa == null && fs[0] == null) {
            return null;
        }
        int[] rgb = new int[ins.length];
        for (int k = 0; k < ins.length; ++k) {
            float[] comps = new float[cs.getNComps()];
            if (fa != null) {
                for (int i = 0; i < fs.length; ++i) {
                    if (fs[i] != null) {
                        // Each function in the array gives one component: its first output.
                        comps[i] = (float)fs[i].transform(ins[k])[0];
                    }
                }
            } else {
                double[] r = fs[0].transform(ins[k]);
                for (int i = 0; i < comps.length && i < r.length; ++i) {
                    comps[i] = (float)r[i];
                }
            }
            rgb[k] = cs.getRGB(comps);
        }
        return rgb;
    }

    /*
     * The gradient of an axial or radial shading, with 64 colours of its function over its
     * domain, its space mapped to user space by m; null for other shadings.
     */
    private Shader makeShader(Object shObj, double[] m)
    {
        PDFDict d = shObj instanceof PDFDict ? (PDFDict)shObj : null;
        Object type = d != null ? d.lookup("/ShadingType") : null;
        int t = type instanceof Number ? ((Number)type).intValue() : 0;
        double[] c = t == 2 || t == 3 ? Function.readNumbers(d.lookup("/Coords")) : null;
        // Only axial (2) and radial (3) shadings qualify, with four and six coordinates
        // respectively.
        if (c == null || c.length != (t == 2 ? 4 : 6)) {
            return null;
        }
        double[] dom = Function.readNumbers(d.lookup("/Domain"));
        if (dom == null || dom.length < 2) {
            dom = new double[] {0, 1};
        }
        int n = 64;
        double[][] ins = new double[n][];
        for (int i = 0; i < n; ++i) {
            // Even samples from start to end of the domain; with [0 1], sample 1 is 1/63 and
            // sample 63 is 1.
            ins[i] = new double[] {dom[0] + (dom[1] - dom[0]) * i / (n - 1)};
        }
        int[] rgb = shadingColors(shObj, ins);
        if (rgb == null) {
            return null;
        }
        // hard stops at both ends: beyond them the end colours when /Extend says so, else nothing
        Object ext = d.lookup("/Extend");
        int[] col = new int[n + 2];
        float[] pos = new float[n + 2];
        for (int i = 0; i < n + 2; ++i) {
            // 66 stops: indexes 0 and 65 repeat the end colours at positions 0 and 1, so the stops
            // read 0, 0, 1/63, ..., 1, 1. The repeated ends are the colours CLAMP shows beyond the
            // axis.
            int j = Math.max(0, Math.min(n - 1, i - 1));
            col[i] = 0xff000000 | rgb[j];
            pos[i] = (float)j / (n - 1);
        }
        for (int e = 0; e < 2; ++e) {
            if (!(ext instanceof PDFArray) || ((PDFArray)ext).get(e) != Boolean.TRUE) {
                // Without /Extend true for an end, that outer stop is made fully transparent, so
                // nothing is painted beyond that end.
                col[e * (n + 1)] = 0;
            }
        }
        float[] f = new float[6];
        for (int i = 0; i < c.length; ++i) {
            f[i] = (float)c[i];
        }
        Shader shader;
        if (t == 2) {
            shader = new LinearGradient(f[0], f[1], f[2], f[3], col, pos, Shader.TileMode.CLAMP);
        } else if (Build.VERSION.SDK_INT >= 31) {
            long[] lc = new long[col.length];
            for (int i = 0; i < lc.length; ++i) {
                lc[i] = Color.pack(col[i]);
            }
            shader = new RadialGradient(f[0], f[1], f[2], f[3], f[4], f[5], lc, pos, Shader.TileMode.CLAMP);
        } else if (f[0] == f[3] && f[1] == f[4] && f[5] > f[2]) {
            // one centre: the stops go along the radius from the start circle to the end circle
            for (int i = 0; i < pos.length; ++i) {
                // Example: radii 10 and 50 map stop 0 to 0.2 and stop 1 to 1, so inside radius 10
                // the clamped first stop colour shows.
                pos[i] = (f[2] + pos[i] * (f[5] - f[2])) / f[5];
            }
            shader = new RadialGradient(f[3], f[4], f[5], col, pos, Shader.TileMode.CLAMP);
        } else {
            // Other radial shadings get no gradient; callers then use the plain middle colour.
            return null;
        }
        Matrix mat = new Matrix();
        // Android's row-major 3x3 from the PDF [a b c d e f] is [a c e; b d f; 0 0 1].
        mat.setValues(new float[] {(float)m[0], (float)m[2], (float)m[4],
                                   (float)m[1], (float)m[3], (float)m[5], 0, 0, 1});
        shader.setLocalMatrix(mat);
        return shader;
    }

    /*
     * sh: fills the current clip (or the shading's /BBox within it) with the shading's gradient
     * or colour.
     */
    private void doShading(String shName)
    {
        Object sh = lookupResource("/Shading", shName);
        int[] rgb = shadingColors(sh, null);
        if (rgb == null) {
            return;
        }
        // Starts from the current clip box and narrows it by the shading's /BBox mapped to user
        // space; an empty result draws nothing.
        double[] box = state.clipBox.clone();
        // shadingColors returned colours, so sh here is a stream or a dictionary.
        PDFDict d = sh instanceof PDFStream ? ((PDFStream)sh).getDict() : (PDFDict)sh;
        double[] bb = Function.readNumbers(d.lookup("/BBox"));
        if (bb != null && bb.length == 4) {
            intersect(box, transformBox(bb));
        }
        if (box[2] <= box[0] || box[3] <= box[1]) {
            return;
        }
        Path p = new Path();
        p.addRect((float)box[0], (float)box[1], (float)box[2], (float)box[3], Path.Direction.CW);
        PathObj obj = new PathObj(p, toRect(box, 0), true, false, false);
        // The middle colour is the fill for when makeShader gives null, for example a mesh
        // shading.
        obj.fillColor = argb(state.fillAlpha, rgb[0]);
        obj.shader = makeShader(sh, state.ctm);
        obj.clip = state.clip;
        flushText();
        out.addObj(obj, 96);
    }

    //------------------------------------------------------------------------
    // paths
    //------------------------------------------------------------------------

    private void newPath()
    {
        path = new Path();
        pathPoints = 0;
        hasCurPt = false;
        pathX1 = pathY1 = Double.MAX_VALUE;
        pathX2 = pathY2 = -Double.MAX_VALUE;
    }

    /*
     * Maps (x, y) by the CTM into curX, curY and widens the path bounds.
     */
    private void addPoint(double x, double y)
    {
        // Points are stored already in user space, so a later cm does not move them.
        curX = state.transformX(x, y);
        curY = state.transformY(x, y);
        pathX1 = Math.min(pathX1, curX);
        pathY1 = Math.min(pathY1, curY);
        pathX2 = Math.max(pathX2, curX);
        pathY2 = Math.max(pathY2, curY);
        ++pathPoints;
    }

    private void moveTo(double x, double y)
    {
        addPoint(x, y);
        path.moveTo((float)curX, (float)curY);
        startX = curX;
        startY = curY;
        hasCurPt = true;
    }

    private void lineTo(double x, double y)
    {
        // Without a current point the operator fails and is skipped; the path built so far stays.
        if (!hasCurPt) {
            throw new OpError("no current point");
        }
        addPoint(x, y);
        path.lineTo((float)curX, (float)curY);
    }

    /*
     * c, v (the first control point is the current point, fromCur) and y.
     */
    private void curveTo(double x1, double y1, double x2, double y2, double x3, double y3, boolean fromCur)
    {
        if (!hasCurPt) {
            throw new OpError("no current point");
        }
        // For v, the current point already mapped serves as the first control point, without
        // adding a point.
        float cx1 = (float)curX, cy1 = (float)curY;
        if (!fromCur) {
            addPoint(x1, y1);
            cx1 = (float)curX;
            cy1 = (float)curY;
        }
        addPoint(x2, y2);
        float cx2 = (float)curX, cy2 = (float)curY;
        addPoint(x3, y3);
        path.cubicTo(cx1, cy1, cx2, cy2, (float)curX, (float)curY);
    }

    private void closePath()
    {
        // h with no current point does nothing; otherwise the current point returns to the start
        // of the subpath.
        if (hasCurPt) {
            path.close();
            curX = startX;
            curY = startY;
        }
    }

    /**
     * The result can be empty (x2 < x1 or y2 < y1); callers that need it check for that.
     */
    private static void intersect(double[] box, double[] r)
    {
        box[0] = Math.max(box[0], r[0]);
        box[1] = Math.max(box[1], r[1]);
        box[2] = Math.min(box[2], r[2]);
        box[3] = Math.min(box[3], r[3]);
    }

    private static XYRect toRect(double[] box, double margin)
    {
        // Rounds outward after adding the margin. Example: {10.2, 5.7, 20.1, 8} with margin 1.5
        // gives x 8, y 4, width 14, height 6.
        int x1 = (int)Math.floor(box[0] - margin), y1 = (int)Math.floor(box[1] - margin);
        return new XYRect(x1, y1, (int)Math.ceil(box[2] + margin) - x1, (int)Math.ceil(box[3] + margin) - y1);
    }

    /*
     * The user-space bounds of the rectangle r {x1, y1, x2, y2} of the current PDF space.
     */
    private double[] transformBox(double[] r)
    {
        double[] b = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (int i = 0; i < 4; ++i) {
            // Corners in order (x1,y1), (x2,y1), (x1,y2), (x2,y2); bounding all four keeps the box
            // right under rotation and skew.
            double x = r[(i & 1) * 2], y = r[1 + (i >> 1) * 2];
            double ux = state.transformX(x, y), uy = state.transformY(x, y);
            b[0] = Math.min(b[0], ux);
            b[1] = Math.min(b[1], uy);
            b[2] = Math.max(b[2], ux);
            b[3] = Math.max(b[3], uy);
        }
        return b;
    }

    /*
     * Paints the current path, then applies a pending W / W* and starts a new path.
     */
    private void paintPath(boolean fill, boolean stroke, boolean evenOdd)
    {
        // n, or a path with no points, paints nothing but still passes on to the clip step below.
        if (pathPoints > 0 && (fill || stroke)) {
            double scale = state.getScale();
            float lw = (float)(state.lineWidth * scale);
            // A stroke can reach half the line width past the path, plus a pixel for rounding; for
            // example, width 2 at scale 1.5 gives a margin of 2.5.
            PathObj obj = new PathObj(path, toRect(new double[] {pathX1, pathY1, pathX2, pathY2}, stroke ? lw / 2 + 1 : 0),
                                      fill, stroke, evenOdd);
            obj.fillColor = argb(state.fillAlpha, state.fillRGB);
            obj.strokeColor = argb(state.strokeAlpha, state.strokeRGB);
            obj.shader = state.fillShader;
            obj.lineWidth = lw;
            obj.lineCap = state.lineCap;
            obj.lineJoin = state.lineJoin;
            obj.miterLimit = (float)Math.max(1, state.miterLimit);
            obj.clip = state.clip;
            if (state.dash != null) {
                double[] d = state.dash;
                // An odd dash array is repeated once, so [2 1 3] becomes [2 1 3 2 1 3], giving
                // Android's even on/off pairs; lengths are scaled to pixels.
                float[] dash = new float[d.length % 2 == 0 ? d.length : d.length * 2];
                for (int i = 0; i < dash.length; ++i) {
                    dash[i] = (float)(d[i % d.length] * scale);
                }
                obj.dash = dash;
                obj.dashPhase = (float)(state.dashPhase * scale);
            }
            // The pending text goes out first, so the output keeps the content's drawing order.
            flushText();
            out.addObj(obj, 64 + 16 * pathPoints);
        }
        if (clipMode != 0 && pathPoints > 0) {
            // The clip joins the chain only after painting, and the clip box shrinks to the path
            // bounds.
            state.clip = new ClipObj(new Path(path), clipMode == 2, state.clip);
            intersect(state.clipBox, new double[] {pathX1, pathY1, pathX2, pathY2});
        }
        clipMode = 0;
        // Each painting operator ends the path, whether or not it painted.
        newPath();
    }

    //------------------------------------------------------------------------
    // text
    //------------------------------------------------------------------------

    private PDFString string(int i)
    {
        if (i >= numArgs || !(args[i] instanceof PDFString)) {
            throw new OpError("string expected");
        }
        return (PDFString)args[i];
    }

    private void moveText(double tx, double ty)
    {
        double[] m = lineMat;
        // Translates in the line matrix's own space. Example: Td 10 20 on a matrix scaled by 2
        // adds 20 to e and 40 to f.
        lineMat = new double[] {m[0], m[1], m[2], m[3], tx * m[0] + ty * m[2] + m[4], tx * m[1] + ty * m[3] + m[5]};
        textMat = lineMat.clone();
    }

    /*
     * Tf: fonts are made once per object and kept in the XRef object cache under the font's
     * object number.
     */
    private void setFont(String fontName, double size)
    {
        // The size is kept even when the font lookup fails.
        state.fontSize = size;
        Object fontsObj = resources != null ? resources.lookup("/Font") : null;
        PDFDict fonts = fontsObj instanceof PDFDict ? (PDFDict)fontsObj : null;
        Object ref = fonts != null ? fonts.lookupNF(fontName) : null;
        GfxFont font = null;
        if (ref instanceof PDFRef) {
            // The cache key is the object number alone, so every page and form that uses the same
            // font object shares one GfxFont.
            Integer key = Integer.valueOf(((PDFRef)ref).getNum());
            Object cached = xref.objCache.get(key);
            if (cached instanceof GfxFont) {
                font = (GfxFont)cached;
            } else {
                Object dict = xref.fetch((PDFRef)ref);
                if (dict instanceof PDFDict) {
                    font = GfxFont.makeFont(xref, fontName, (PDFRef)ref, (PDFDict)dict);
                    if (font != null) {
                        xref.objCache.put(key, font);
                    }
                }
            }
        } else if (ref instanceof PDFDict) {
            font = directFonts.get(ref);
            if (font == null) {
                font = GfxFont.makeFont(xref, fontName, null, (PDFDict)ref);
                if (font != null) {
                    directFonts.put((PDFDict)ref, font);
                }
            }
        }
        // With no font, later Tj, ' and " fail with "no font", and TJ numbers are ignored.
        if (font == null) {
            PDFError.error(-1, "Unknown font " + fontName);
            state.font = null;
            state.fontObj = null;
            return;
        }
        state.font = font;
        state.fontObj = out.getFontObj(font);
    }

    private void showTextArray()
    {
        if (numArgs < 1 || !(args[0] instanceof PDFArray)) {
            throw new OpError("array expected");
        }
        PDFArray a = (PDFArray)args[0];
        for (int i = 0; i < a.getLength(); ++i) {
            Object o = a.get(i);
            if (o instanceof PDFString) {
                // An OpError from a string, such as "no font", ends the rest of the array.
                showText((PDFString)o);
            } else if (o instanceof Number && state.font != null) {
                // TJ numbers are thousandths of the font size, and positive values move back.
                // Example: 120 at size 10 moves -1.2, times Th when horizontal.
                double d = -((Number)o).doubleValue() / 1000 * state.fontSize;
                if (state.font.getWMode() == 1) {
                    translateText(0, d);
                } else {
                    translateText(d * state.horizScaling, 0);
                }
            }
        }
    }

    private void translateText(double tx, double ty)
    {
        // Moves textMat in its own space, leaving lineMat where it was.
        textMat[4] += tx * textMat[0] + ty * textMat[2];
        textMat[5] += tx * textMat[1] + ty * textMat[3];
    }

    /*
     * Tj: each glyph's origin and advance in user space from the text matrix, the text state and
     * the CTM; the glyphs join the current run.
     */
    private void showText(PDFString str)
    {
        GfxFont font = state.font;
        if (font == null) {
            throw new OpError("no font");
        }
        String s = str.getString();
        double fs = state.fontSize, th = state.horizScaling;
        boolean vert = font.getWMode() == 1;
        int mode = state.render & 3;
        for (int i = 0; i < s.length(); ) {
            // getNextChar consumes one or more bytes per code; a null or empty result ends the
            // string early.
            GfxFontChar ch = font.getNextChar(s, i, s.length() - i);
            if (ch == null || ch.n <= 0) {
                break;
            }
            i += ch.n;
            // Recomputed for each glyph because translateText moves textMat after every glyph.
            double[] m = GfxState.concat(textMat, state.ctm);
            // the text rendering matrix: glyph space (em units, y up) to user space
            double[] trm = GfxState.concat(new double[] {fs * th, 0, 0, fs, 0, state.rise}, m);
            // Word spacing applies only to a single-byte code 32.
            double spacing = state.charSpace + (ch.n == 1 && s.charAt(i - 1) == 32 ? state.wordSpace : 0);
            double tx, ty, ox = 0, oy = 0;
            if (vert) {
                tx = 0;
                ty = ch.dy / 1000.0 * fs + spacing;
                // In vertical mode the glyph origin is shifted by the position vector in glyph
                // space; trm already carries the font size, so only the /1000 is applied.
                ox = -ch.originX / 1000.0;
                oy = -ch.originY / 1000.0;
            } else {
                tx = (ch.dx / 1000.0 * fs + spacing) * th;
                ty = 0;
            }
            float x = (float)(ox * trm[0] + oy * trm[2] + trm[4]);
            float y = (float)(ox * trm[1] + oy * trm[3] + trm[5]);
            // fsu is the pixel length of the glyph's y axis. gm is trm scaled to unit length with
            // its y axis negated, because glyph space points up and user space points down.
            double fsu = Math.hypot(trm[2], trm[3]);
            if (fsu == 0) {
                fsu = 1e-6;
            }
            float[] gm = {(float)(trm[0] / fsu), (float)(trm[1] / fsu), (float)(-trm[2] / fsu), (float)(-trm[3] / fsu)};
            double xlen = Math.hypot(trm[0], trm[1]);
            double adv;
            if (vert) {
                adv = xlen;
            } else {
                double dx = tx * m[0], dy = tx * m[1];
                // The advance is the pen movement projected onto the glyph's x axis. Example: size
                // 12, CTM scale 2, width 500 gives tx 6, m[0] 2, xlen 24, so adv is 12 pixels.
                adv = xlen > 0 ? (dx * trm[0] + dy * trm[1]) / xlen : 0;
                if (adv <= 0) {
                    // A negative or zero projection, for example from a large negative Tc, falls
                    // back to the glyph's own width in pixels.
                    adv = Math.abs(ch.dx / 1000.0) * xlen;
                }
            }
            addGlyph(ch, x, y, (float)adv, (float)fsu, gm, mode);
            translateText(tx, ty);
        }
    }

    private void addGlyph(GfxFontChar ch, float x, float y, float adv, float fsu, float[] gm, int mode)
    {
        int color = argb(state.fillAlpha, state.fillRGB);
        int strokeColor = argb(state.strokeAlpha, state.strokeRGB);
        float lw = (float)(state.lineWidth * state.getScale());
        TextObj r = run;
        // a glyph off the run's line (across the writing direction) starts a new run
        int v = state.font.getWMode() == 1 ? 0 : 2;
        if (r == null || r.fontObj != state.fontObj || Math.abs(r.fontSize - fsu) > 0.01f || r.color != color ||
            r.renderMode != mode || r.strokeColor != strokeColor || r.lineWidth != lw || !sameMatrix(r.matrix, gm) ||
            r.clip != state.clip || Math.abs((x - r.xs[r.numChars - 1]) * gm[v] + (y - r.ys[r.numChars - 1]) * gm[v + 1]) > fsu / 2) {
            flushText();
            r = run = new TextObj();
            r.clip = state.clip;
            r.fontObj = state.fontObj;
            r.fontSize = fsu;
            r.matrix = gm;
            r.color = color;
            r.strokeColor = strokeColor;
            r.lineWidth = lw;
            r.renderMode = mode;
            GfxFont font = state.font;
            // Ascent and descent outside plausible ranges fall back to 0.8 and 0.2 of the font
            // size.
            r.ascent = (float)((font.ascent > 0 && font.ascent < 2 ? font.ascent : 0.8) * fsu);
            r.descent = (float)((font.descent < 0 && font.descent > -1 ? -font.descent : 0.2) * fsu);
            int cap = 16;
            r.codes = new int[cap];
            r.unicodes = new String[cap];
            r.xs = new float[cap];
            r.ys = new float[cap];
            r.advances = new float[cap];
        }
        int n = r.numChars;
        // The arrays start at 16 and double when full; flushText trims them to numChars.
        if (n == r.codes.length) {
            r.codes = Arrays.copyOf(r.codes, n * 2);
            r.unicodes = Arrays.copyOf(r.unicodes, n * 2);
            r.xs = Arrays.copyOf(r.xs, n * 2);
            r.ys = Arrays.copyOf(r.ys, n * 2);
            r.advances = Arrays.copyOf(r.advances, n * 2);
        }
        r.codes[n] = ch.code;
        StringBuilder sb = new StringBuilder();
        // Code points outside Unicode are dropped from the glyph's text.
        for (int k = 0; k < ch.uLen && k < ch.u.length; ++k) {
            if (Character.isValidCodePoint(ch.u[k])) {
                sb.appendCodePoint(ch.u[k]);
            }
        }
        r.unicodes[n] = sb.toString();
        r.xs[n] = x;
        r.ys[n] = y;
        r.advances[n] = adv;
        r.numChars = n + 1;
    }

    private static boolean sameMatrix(float[] a, float[] b)
    {
        for (int i = 0; i < 4; ++i) {
            // Compares only the four linear entries, within 1e-4, since positions are kept per
            // glyph.
            if (Math.abs(a[i] - b[i]) > 1e-4f) {
                return false;
            }
        }
        return true;
    }

    /*
     * Hands the current run of glyphs to the output device.
     */
    private void flushText()
    {
        TextObj r = run;
        if (r == null) {
            return;
        }
        run = null;
        int n = r.numChars;
        // Trimmed so that each array is exactly numChars long before the bounds are computed and
        // the run goes out.
        r.codes = Arrays.copyOf(r.codes, n);
        r.unicodes = Arrays.copyOf(r.unicodes, n);
        r.xs = Arrays.copyOf(r.xs, n);
        r.ys = Arrays.copyOf(r.ys, n);
        r.advances = Arrays.copyOf(r.advances, n);
        r.computeBBox();
        out.addObj(r, 96 + 40 * n);
    }

    //------------------------------------------------------------------------
    // XObjects and inline images
    //------------------------------------------------------------------------

    private void doXObject(String xName)
    {
        Object obj = lookupResource("/XObject", xName);
        if (!(obj instanceof PDFStream) || ((PDFStream)obj).getDict() == null) {
            PDFError.error(-1, "Unknown XObject " + xName);
            return;
        }
        PDFStream str = (PDFStream)obj;
        Object subtype = str.getDict().lookup("/Subtype");
        // Subtypes are matched as name literals; /PS forms are skipped without a report, and any
        // other subtype is reported.
        if (subtype == "/Image") {
            doImage(str);
        } else if (subtype == "/Form") {
            doForm(str);
        } else if (subtype != "/PS") {
            PDFError.error(-1, "Unsupported XObject type " + subtype);
        }
    }

    private void doImage(PDFStream str)
    {
        double[] c = state.ctm;
        // The CTM as floats; it maps the image's unit square to user space.
        float[] m = {(float)c[0], (float)c[1], (float)c[2], (float)c[3], (float)c[4], (float)c[5]};
        ImageObj img = EncImageObj.makeImage(str, m, argb(state.fillAlpha, state.fillRGB), state.fillAlpha, resources);
        // When makeImage gives null, nothing is drawn and pending text stays in its run.
        if (img != null) {
            img.clip = state.clip;
            flushText();
            out.addImage(img);
        }
    }

    /*
     * Do of a form: its content runs in a saved state with its /Matrix, clipped to its /BBox,
     * with its own resources (or the current ones).
     */
    private void doForm(PDFStream str)
    {
        if (formDepth >= MAX_FORM_DEPTH) {
            PDFError.error(-1, "Form XObjects nested too deeply");
            return;
        }
        PDFDict dict = str.getDict();
        double[] bbox = Function.readNumbers(dict.lookup("/BBox"));
        if (bbox == null || bbox.length != 4) {
            PDFError.error(-1, "Form XObject without /BBox");
            return;
        }
        double[] fm = Function.readNumbers(dict.lookup("/Matrix"));
        Object res = dict.lookup("/Resources");
        // The content is read before any state changes, so a read failure leaves the caller's
        // state intact.
        byte[] content = readStream(str);

        PDFDict savedRes = resources;
        double[] savedText = textMat, savedLine = lineMat;
        GfxState base = state;
        GfxState savedFloor = floor;
        double[] savedBase = baseCtm;
        // The new state is both current and floor, so Q inside the form cannot pop the caller's
        // states.
        state = floor = state.save();
        if (fm != null && fm.length == 6) {
            state.ctm = GfxState.concat(fm, state.ctm);
        }
        // Patterns used inside the form are placed from the form's space.
        baseCtm = state.ctm;
        // clip to the bounding box unless it already covers the clip
        double[] r = {Math.min(bbox[0], bbox[2]), Math.min(bbox[1], bbox[3]), Math.max(bbox[0], bbox[2]), Math.max(bbox[1], bbox[3])};
        double[] ub = transformBox(r);
        double[] cb = state.clipBox;
        double[] ctm = state.ctm;
        // The clip is skipped only when the CTM has no rotation or skew and the mapped /BBox
        // covers the whole clip box, since the clip would then change nothing.
        boolean axisAligned = ctm[1] == 0 && ctm[2] == 0 || ctm[0] == 0 && ctm[3] == 0;
        if (!axisAligned || ub[0] > cb[0] || ub[1] > cb[1] || ub[2] < cb[2] || ub[3] < cb[3]) {
            Path p = new Path();
            for (int i = 0; i < 4; ++i) {
                // Corners in order (x1,y1), (x2,y1), (x2,y2), (x1,y2), giving the box outline even
                // when it is rotated.
                double x = r[i == 1 || i == 2 ? 2 : 0], y = r[i >= 2 ? 3 : 1];
                float ux = (float)state.transformX(x, y), uy = (float)state.transformY(x, y);
                if (i == 0) {
                    p.moveTo(ux, uy);
                } else {
                    p.lineTo(ux, uy);
                }
            }
            p.close();
            state.clip = new ClipObj(p, false, state.clip);
            intersect(state.clipBox, ub);
        }
        // Without its own /Resources, the form uses the caller's.
        if (res instanceof PDFDict) {
            resources = (PDFDict)res;
        }
        // The caller's unfinished path is not carried into the form; the finally block also starts
        // a fresh one after.
        newPath();
        ++formDepth;
        try {
            run(new MemStream(content, 0, content.length, null), false);
        } finally {
            --formDepth;
            // Pops with force through the floor back to the caller's state, even after an
            // exception or a form that left q unbalanced.
            while (state != base) {
                restoreState(true);
            }
            floor = savedFloor;
            baseCtm = savedBase;
            resources = savedRes;
            textMat = savedText;
            lineMat = savedLine;
            newPath();
        }
    }

    /*
     * BI ... ID data EI: the dictionary with its abbreviations expanded, the data up to EI.
     */
    private void doInlineImage(Lexer lexer)
    {
        PDFDict dict = new PDFDict(xref);
        for (;;) {
            Object key = readObj(lexer);
            if (key == "ID") {
                break;
            }
            // Anything other than a name key before ID, including EOF, abandons the image.
            if (key == Lexer.EOF || !(key instanceof String) || Parser.isCommand(key)) {
                throw new OpError("bad inline image dictionary");
            }
            String k = INLINE_KEYS.get(key);
            dict.add(k != null ? k : (String)key, expandNames(readObj(lexer)));
        }
        // Skips the single white-space byte that follows ID.
        lexer.getChar();
        int known = -1;
        // The data length is known only for unfiltered images; filtered data is read up to EI
        // instead.
        if (dict.lookup("/Filter") == null) {
            Object im = dict.lookup("/ImageMask");
            boolean mask = im instanceof Boolean && ((Boolean)im).booleanValue();
            GfxColorSpace cs = mask ? null : GfxColorSpace.parse(dict.lookup("/ColorSpace"), resources);
            Object w = dict.lookup("/Width"), h = dict.lookup("/Height"), bpc = dict.lookup("/BitsPerComponent");
            if (w instanceof Number && h instanceof Number && (mask || cs != null && bpc instanceof Number)) {
                int bits = mask ? 1 : ((Number)bpc).intValue() * cs.getNComps();
                // Rows are padded to whole bytes. Example: a 10-pixel-wide mask is (10 + 7) / 8 =
                // 2 bytes per row, so 4 rows give 8 bytes; 8-bit RGB 3 wide is 9 bytes per row.
                known = (((Number)w).intValue() * bits + 7) / 8 * ((Number)h).intValue();
            }
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // When the length is known, exactly that many bytes are taken, even if they contain "EI".
        for (int i = 0; i < known; ++i) {
            int c = lexer.getChar();
            if (c < 0) {
                break;
            }
            data.write(c);
        }
        // EI between white space ends the data
        int prev = ' ';
        // EI counts only with white space before it and white space or the end after it. When the
        // length is known, bytes before that EI are dropped; otherwise they all become data.
        for (int c; (c = lexer.getChar()) >= 0; prev = c) {
            if (c == 'E' && Lexer.isSpace(prev) && lexer.lookChar() == 'I') {
                lexer.getChar();
                int next = lexer.lookChar();
                if (next < 0 || Lexer.isSpace(next)) {
                    break;
                }
                if (known < 0) {
                    data.write('E');
                }
                c = 'I';
            }
            if (known < 0) {
                data.write(c);
            }
        }
        byte[] b = data.toByteArray();
        // The filters named in the expanded dictionary are set up over the raw bytes before the
        // image is made.
        PDFStream str = Parser.makeFilters(new MemStream(b, 0, b.length, dict), dict);
        doImage(str);
    }

    /**
     * Abbreviated name values are expanded wherever they appear, so [/I /RGB 255 ...] becomes
     * Indexed over DeviceRGB. Arrays are rebuilt recursively with getNF, so their entries are not
     * resolved; other values pass through unchanged.
     */
    private Object expandNames(Object obj)
    {
        if (obj instanceof String) {
            String full = INLINE_NAMES.get(obj);
            return full != null ? full : obj;
        }
        if (obj instanceof PDFArray) {
            PDFArray a = (PDFArray)obj;
            PDFArray e = new PDFArray(xref);
            for (int i = 0; i < a.getLength(); ++i) {
                e.add(expandNames(a.getNF(i)));
            }
            return e;
        }
        return obj;
    }
}
