/*
 * The find bar over the top of the page: a query box that offers the earlier queries, and
 * previous, next and close buttons. RenderView wires the controls; the bar keeps the flags its
 * listeners share (a long click in the box, Shift held).
 */
package com.qo.android.am.pdflib.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.qo.android.base.ResourceHelper;

public class Findbar extends LinearLayout {
    public AutoCompleteTextView findControl;
    public Button prevControl;
    public Button nextControl;
    public Button closeControl;
    private ArrayAdapter<String> recent;
    private boolean longClicked;
    private boolean shiftPressed;

    public Findbar(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        setOrientation(HORIZONTAL);
        LayoutInflater.from(ctx).inflate(ResourceHelper.getLayoutId("cer_findbar"), this, true);
        findControl = (AutoCompleteTextView) findViewById(ResourceHelper.getViewId("cer_find_edit"));
        prevControl = (Button) findViewById(ResourceHelper.getViewId("cer_find_prev"));
        nextControl = (Button) findViewById(ResourceHelper.getViewId("cer_find_next"));
        closeControl = (Button) findViewById(ResourceHelper.getViewId("cer_find_close"));
        recent = new ArrayAdapter<String>(ctx, android.R.layout.simple_dropdown_item_1line);
        findControl.setAdapter(recent);
    }

    /** Puts query first among the offered queries. */
    public void addRecent(String query) {
        if (query == null || query.length() == 0) {
            return;
        }
        recent.remove(query);
        recent.insert(query, 0);
    }

    public boolean isLongClicked() {
        return longClicked;
    }

    public void updateLongClicked(boolean longClicked) {
        this.longClicked = longClicked;
    }

    public boolean isShiftPressed() {
        return shiftPressed;
    }

    public void updateShiftPressed(boolean shiftPressed) {
        this.shiftPressed = shiftPressed;
    }

    /** Shows the bar with the keyboard on the query box, or hides both. */
    public void show(boolean show) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (show) {
            setVisibility(View.VISIBLE);
            findControl.requestFocus();
            imm.showSoftInput(findControl, 0);
        } else {
            imm.hideSoftInputFromWindow(findControl.getWindowToken(), 0);
            setVisibility(View.GONE);
            ((View) getParent()).findViewById(ResourceHelper.getViewId("cer_render_view")).requestFocus();
        }
    }
}
