/*
 * Lists the document outline (bookmarks), nested entries indented under their parents. A pick
 * returns RESULT_OK with the page of its destination ("page_num", 0 when it has none) and a
 * cookie that, handed back in the next intent, reopens the list where it was.
 */
package com.qo.android.am.pdflib.app;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.qo.android.am.pdflib.pdf.CpdfRender;
import com.qo.android.am.pdflib.pdf.LinkDest;
import com.qo.android.am.pdflib.pdf.OutlineItem;
import com.qo.android.base.ResourceHelper;

import java.util.Vector;

/**
 * Shows one row per outline item, flattened depth first, and returns the picked item's page to the
 * caller through setResult.
 */
public class BookmarksScreen extends ListActivity {
    /** The open document, set by RenderScreen before it starts this screen. */
    public static CpdfRender pdfRender;

    /**
     * Left padding in pixels per nesting level: a row at depth d gets INDENT / 2 + INDENT * d, so
     * depth 2 gives 12 + 48 = 60.
     */
    private static final int INDENT = 24;

    /**
     * Keeps an outline item with its nesting depth; ArrayAdapter shows toString, which is the
     * item's title.
     */
    private static class Entry {
        final OutlineItem item;
        final int depth;

        Entry(OutlineItem item, int depth) {
            this.item = item;
            this.depth = depth;
        }

        @Override
        public String toString() {
            return item.getTitle();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceHelper.getLayoutId("cer_bookmarks"));
        Vector<Entry> entries = new Vector<Entry>();
        // Without a document the list stays empty.
        if (pdfRender != null) {
            addEntries(entries, pdfRender.getOutline(), 0);
        }
        setListAdapter(new ArrayAdapter<Entry>(this, ResourceHelper.getLayoutId("cer_bookmark_item"), entries) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                // Only the left padding depends on depth; the top and bottom padding are set to 0.
                v.setPadding(INDENT / 2 + INDENT * getItem(position).depth, 0, v.getPaddingRight(), 0);
                return v;
            }
        });
        // cookie: "position,top" of the first row shown
        String cookie = getIntent().getStringExtra("cookie");
        // The cookie must be two integers joined by a comma, as written in onListItemClick.
        if (cookie != null) {
            String[] f = cookie.split(",");
            getListView().setSelectionFromTop(Integer.parseInt(f[0]), Integer.parseInt(f[1]));
        }
    }

    /**
     * Adds each item followed directly by its kids at depth + 1, so children come right after
     * their parent; a null kids vector ends the recursion.
     */
    private static void addEntries(Vector<Entry> entries, Vector items, int depth) {
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            OutlineItem item = (OutlineItem) items.elementAt(i);
            entries.addElement(new Entry(item, depth));
            addEntries(entries, item.getKids(), depth + 1);
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        LinkDest dest = ((Entry) l.getItemAtPosition(position)).item.getDest();
        int pageNum = 0;
        if (dest != null) {
            // A page reference is resolved through the document; otherwise the destination carries
            // the page number itself.
            pageNum = dest.isPageRef() ? pdfRender.findPage(dest.getPageRef()) : dest.getPageNum();
        }
        // Child 0 is the first visible row; its top gives the scroll offset, or 0 when no row is
        // shown.
        View first = l.getChildAt(0);
        Intent result = new Intent();
        result.putExtra("page_num", pageNum);
        result.putExtra("cookie", l.getFirstVisiblePosition() + "," + (first == null ? 0 : first.getTop()));
        setResult(RESULT_OK, result);
        finish();
    }
}
