package com.qo.android.am.pdflib.app;

import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: `mvn -q test -Pstart -Dpdf=FILE` opens FILE in RenderScreen in a 480x800 window,
 * accepts the licence, waits for page 1, writes target/screen.png and prints title and pages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class Start {
    @Test
    public void start() throws Exception {
        String pdf = System.getProperty("pdf");
        assertNotNull("give the PDF with -Dpdf=FILE", pdf);
        RenderScreen a = Viewer.open(Uri.fromFile(new File(pdf).getAbsoluteFile()));
        Bitmap bm = Viewer.screen(a);
        File out = new File("target/screen.png");
        out.getParentFile().mkdirs();
        FileOutputStream os = new FileOutputStream(out);
        bm.compress(Bitmap.CompressFormat.PNG, 100, os);
        os.close();
        System.out.println("Title: " + a.getTitle());
        System.out.println("Pages: " + Viewer.view(a).getNumPages());
    }
}
