/*
 * Finds a display name for a mail attachment URI and falls back to the cer_unknown_name string.
 * For gmail-ls URIs it queries the message URI and matches the attachment id in its
 * joinedAttachmentInfos column. For mail URIs it reads _display_name. A name is taken only if it
 * contains .pdf in any letter case, and any exception leaves the fallback in place.
 */
package com.qo.android.am.pdflib.app;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;

import com.qo.android.base.ResourceHelper;

import java.util.regex.Pattern;

public class NameHelper {
    
    public static String getName(Context context, Uri uri) {
        
        Resources res = context.getResources();
        String name = res.getString(ResourceHelper.getStringId("cer_unknown_name"));
        
        ContentResolver cr = context.getContentResolver();
        
        Cursor cursor = null;
        try {
            String uriStr = uri.toString();
            if (uriStr.startsWith("content://gmail-ls/")) {
                int slash = uriStr.lastIndexOf("/attachments/");
                if (slash > 0) {
                    cursor = cr.query(Uri.parse(uriStr.substring(0, slash)), null, null, null, null);
                    if (cursor != null) {
                        // num is the path segment after /attachments/, which is "3" in that
                        // example.
                        String num = uriStr.substring(slash + "/attachments/".length(), uriStr.indexOf("/", slash + "/attachments/".length()));
                        int index = cursor.getColumnIndex("joinedAttachmentInfos");
                        if (index != -1) {
                            // Only the first row of the result is read.
                            if (cursor.moveToFirst()) {
                                String names = cursor.getString(index);
                                if (names != null) {
                                    // Splits on | or newline, and the token after a matching id is
                                    // taken as its name, so "3|file.pdf" yields file.pdf. The loop
                                    // stops one short of the end because it reads objs[i + 1].
                                    String[] objs = Pattern.compile("[|]|\n").split(names);
                                    for (int i = 0; i < objs.length - 1; i++) {
                                        if (objs[i].equalsIgnoreCase(num)) {
                                            if (objs[i + 1].toLowerCase().contains(".pdf")) {
                                                name = objs[i + 1];
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (uriStr.startsWith("content://mail/")) {
                cursor = cr.query(uri, null, null, null, null);
                if (cursor != null) {
                    int index = cursor.getColumnIndex("_display_name");
                    if (index != -1) {
                        if (cursor.moveToFirst()) {
                            String tmp = cursor.getString(index);
                            if (tmp.toLowerCase().contains(".pdf")) {
                                name = tmp;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Not much we can do.
        }
        
        // Closing happens outside the first try, so the cursor is released even when the lookup
        // threw.
        try {
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            // Not much we can do.
        }
        
        return name;
        
    }
    
}
