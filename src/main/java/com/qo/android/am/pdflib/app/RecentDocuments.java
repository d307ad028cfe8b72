/*
 * Remembers per document path how it was last viewed (page, mode, zoom, scroll, rotation), in
 * SharedPreferences, so that reopening it restores the view.
 */
package com.qo.android.am.pdflib.app;

import android.content.Context;
import android.content.SharedPreferences;

public class RecentDocuments {
    private static final String FILE = "cer_recent";

    public static class RecentDocumentInfo {
        public String pathName;
        public int pageNum;
        public boolean readMode;
        /** Zoom or reading level; 1 marks fit width. */
        public int viewLevel;
        public int startLineLoc;
        /** Scroll from the page's device origin. */
        public int xScroll;
        public int yScroll;
        public int rotation;
    }

    public static boolean isSupported(Context ctx) {
        return true;
    }

    /** The entry saved for pathName, or null. */
    public static RecentDocumentInfo find(Context ctx, String pathName) {
        String s = (pathName == null) ? null : prefs(ctx).getString(pathName, null);
        if (s == null) {
            return null;
        }
        String[] f = s.split(",");
        RecentDocumentInfo info = new RecentDocumentInfo();
        info.pathName = pathName;
        info.pageNum = Integer.parseInt(f[0]);
        info.readMode = Boolean.parseBoolean(f[1]);
        info.viewLevel = Integer.parseInt(f[2]);
        info.startLineLoc = Integer.parseInt(f[3]);
        info.xScroll = Integer.parseInt(f[4]);
        info.yScroll = Integer.parseInt(f[5]);
        info.rotation = Integer.parseInt(f[6]);
        return info;
    }

    public static void add(Context ctx, RecentDocumentInfo info) {
        if (info.pathName == null) {
            return;
        }
        String s = info.pageNum + "," + info.readMode + "," + info.viewLevel + "," + info.startLineLoc
                + "," + info.xScroll + "," + info.yScroll + "," + info.rotation;
        prefs(ctx).edit().putString(info.pathName, s).commit();
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }
}
