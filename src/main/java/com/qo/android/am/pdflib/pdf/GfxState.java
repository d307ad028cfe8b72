/*
 * The graphics state of the content interpreter (ISO 32000-1, section 8.4): the current
 * transformation matrix (PDF space to user space), colours (space, components and the resulting
 * RGB), alphas, line parameters, the text state and the bounding box of the current clip in user
 * space. q pushes a copy (save), Q pops it (restore).
 */
package com.qo.android.am.pdflib.pdf;

import android.graphics.Shader;

import com.qo.android.am.pdflib.render.ClipObj;
import com.qo.android.am.pdflib.render.FontObj;

class GfxState
{
    double[] ctm;
    GfxColorSpace fillCS;
    GfxColorSpace strokeCS;
    float[] fillComps;
    float[] strokeComps;
    /** 0xRRGGBB of the current fill and stroke colours. */
    int fillRGB;
    int strokeRGB;
    /** The gradient of a shading pattern fill colour, in user space; or null. */
    Shader fillShader;
    float fillAlpha = 1;
    float strokeAlpha = 1;
    double lineWidth = 1;
    int lineCap;
    int lineJoin;
    double miterLimit = 10;
    double[] dash;
    double dashPhase;
    GfxFont font;
    FontObj fontObj;
    double fontSize;
    double charSpace;
    double wordSpace;
    /** Tz / 100. */
    double horizScaling = 1;
    double leading;
    double rise;
    int render;
    /** Bounding box of the clip, user space {x1, y1, x2, y2}. */
    double[] clipBox;
    /** The innermost clipping path, or null. */
    ClipObj clip;
    /** The state this one was saved from. */
    GfxState saved;

    GfxState(double[] ctm, double[] clipBox)
    {
        this.ctm = ctm;
        this.clipBox = clipBox;
        fillCS = strokeCS = new GfxColorSpace.DeviceGray();
        fillComps = new float[1];
        strokeComps = new float[1];
    }

    private GfxState()
    {
    }

    GfxState save()
    {
        GfxState s = new GfxState();
        s.ctm = ctm.clone();
        s.fillCS = fillCS;
        s.strokeCS = strokeCS;
        s.fillComps = fillComps;
        s.strokeComps = strokeComps;
        s.fillRGB = fillRGB;
        s.strokeRGB = strokeRGB;
        s.fillShader = fillShader;
        s.fillAlpha = fillAlpha;
        s.strokeAlpha = strokeAlpha;
        s.lineWidth = lineWidth;
        s.lineCap = lineCap;
        s.lineJoin = lineJoin;
        s.miterLimit = miterLimit;
        s.dash = dash;
        s.dashPhase = dashPhase;
        s.font = font;
        s.fontObj = fontObj;
        s.fontSize = fontSize;
        s.charSpace = charSpace;
        s.wordSpace = wordSpace;
        s.horizScaling = horizScaling;
        s.leading = leading;
        s.rise = rise;
        s.render = render;
        s.clipBox = clipBox.clone();
        s.clip = clip;
        s.saved = this;
        return s;
    }

    /**
     * m1 x m2 for 6-value matrices [a b c d e f] (apply m1 first, then m2).
     */
    static double[] concat(double[] m1, double[] m2)
    {
        return new double[] {
            m1[0] * m2[0] + m1[1] * m2[2], m1[0] * m2[1] + m1[1] * m2[3],
            m1[2] * m2[0] + m1[3] * m2[2], m1[2] * m2[1] + m1[3] * m2[3],
            m1[4] * m2[0] + m1[5] * m2[2] + m2[4], m1[4] * m2[1] + m1[5] * m2[3] + m2[5]
        };
    }

    double transformX(double x, double y)
    {
        return ctm[0] * x + ctm[2] * y + ctm[4];
    }

    double transformY(double x, double y)
    {
        return ctm[1] * x + ctm[3] * y + ctm[5];
    }

    /**
     * The factor by which the CTM scales lengths (square root of its determinant).
     */
    double getScale()
    {
        return Math.sqrt(Math.abs(ctm[0] * ctm[3] - ctm[1] * ctm[2]));
    }
}
