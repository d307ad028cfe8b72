/*
 * File chores of the viewer: temp files for copies of content URIs, and sending a document.
 */
package com.qo.android.am.pdflib.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.qo.android.base.ResourceHelper;
import com.qo.android.filesystem.StorageHelper;

import java.io.File;
import java.io.IOException;

public class FileOperation {

    /** A file in the app's temp folder, named name where given, for the caller to write. */
    public static File createTempFile(Context ctx, String name) throws IOException {
        File dir = StorageHelper.getTempDir();
        if (name == null || name.length() == 0) {
            return File.createTempFile("doc", ".pdf", dir);
        }
        return new File(dir, name);
    }

    /** Offers the document to the apps that take ACTION_SEND with a stream. */
    public static void send(Activity activity, String title, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/pdf");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        activity.startActivity(Intent.createChooser(intent,
                activity.getString(ResourceHelper.getStringId("cer_send_title"))));
    }
}
