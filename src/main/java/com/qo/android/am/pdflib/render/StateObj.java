/*
 * A q or Q of a page's content: a save object saves the canvas, its restore object restores the
 * canvas to the count from before that save. A restore whose save was not drawn on this canvas
 * in this pass (e.g. a pass resumed after it) leaves the canvas alone, so the caller's own saves
 * are never popped.
 */
package com.qo.android.am.pdflib.render;

import android.graphics.Canvas;

public class StateObj implements RenderObj
{
    /** The matching save object for a restore; null for a save. */
    public StateObj saveObj;
    private Canvas canvas;
    private int savedCount;

    /**
     * A save object when saveObj is null, otherwise the restore of saveObj.
     */
    public StateObj(StateObj saveObj)
    {
        this.saveObj = saveObj;
    }

    public void render(RenderComps comps, RenderComps glyphComps)
    {
        Canvas c = comps.canvas;
        if (saveObj == null) {
            canvas = c;
            savedCount = c.save();
        } else if (saveObj.canvas == c && saveObj.savedCount >= 1 && saveObj.savedCount < c.getSaveCount()) {
            c.restoreToCount(saveObj.savedCount);
            saveObj.canvas = null;
        }
    }
}
