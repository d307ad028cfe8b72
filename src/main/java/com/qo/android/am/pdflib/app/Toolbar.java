/*
 * The viewer's floating toolbar: the zoom buttons over the bottom of the page. RenderView wires
 * the buttons and shows or hides the bar.
 */
package com.qo.android.am.pdflib.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ZoomControls;

import com.qo.android.base.ResourceHelper;

public class Toolbar extends FrameLayout {
    public ZoomControls zoomControls;

    public Toolbar(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        LayoutInflater.from(ctx).inflate(ResourceHelper.getLayoutId("cer_toolbar"), this, true);
        zoomControls = (ZoomControls) findViewById(ResourceHelper.getViewId("cer_zoom_controls"));
    }

    public void show(boolean show) {
        zoomControls.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
