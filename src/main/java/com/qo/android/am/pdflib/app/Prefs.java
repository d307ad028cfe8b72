/*
 * The viewer's settings in SharedPreferences: whether the licence was accepted.
 */
package com.qo.android.am.pdflib.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores a flag in a private preferences file named FILE.
 */
public class Prefs {
    private static final String FILE = "cer_prefs";
    private static final String ACCEPTED_LICENSE = "accepted_license";

    private static SharedPreferences get(Context ctx) {
        return ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /**
     * Returns false until setAcceptedLicense has stored a value.
     */
    public static boolean getAcceptedLicense(Context ctx) {
        return get(ctx).getBoolean(ACCEPTED_LICENSE, false);
    }

    /**
     * commit writes the change to disk before returning.
     */
    public static void setAcceptedLicense(Context ctx, boolean accepted) {
        get(ctx).edit().putBoolean(ACCEPTED_LICENSE, accepted).commit();
    }
}
