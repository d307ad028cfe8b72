/*
 * Static helpers for a PDF viewer's screens: drawing a centered multiline message on a canvas,
 * building alert, go-to-page, password, properties and license dialogs, and a literal substring
 * replacement. Layouts, views, strings and drawables are looked up by name through ResourceHelper,
 * and the dialogs act on the RenderView or RenderState handed in. Several handlers cast the
 * Context to Activity to finish it, so callers must pass an Activity there. The go-to-page and
 * password dialogs route the Enter key of their edit field to the dialog's positive button, so
 * typing Enter behaves exactly like tapping OK. No state is kept between calls.
 */
package com.qo.android.am.pdflib.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnKeyListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qo.android.base.ResourceHelper;
import com.qo.android.dialogs.menu.ExtMenuItemAction;

import java.text.DateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Pattern;

public class Utils {

    /**
     * Draws multiline message on the rect center
     * @param canvas to draw on
     * @param rect to draw in
     * @param msg to draw
     */
    public static void drawMsg(Canvas canvas, Rect rect, String msg) {
        // Pattern.split drops trailing empty strings, so "a\nb\n" gives two lines, while an empty
        // msg still gives one empty line.
        final String[] lines = Pattern.compile("\n").split(msg);
        
        final Paint paint = new Paint();
        paint.setColor(Color.LTGRAY);
        paint.setAntiAlias(true);
        // With CENTER alignment the x passed to drawText is the horizontal middle of each line, so
        // every line is centered on rect.centerX().
        paint.setTextAlign(Align.CENTER);
        // Font spacing is the recommended distance between consecutive baselines for the paint's
        // default text size; it is the step between lines.
        final float lineSpace = paint.getFontSpacing();
        // The first baseline starts half the block's height above the center. For example, 3
        // lines, spacing 20 and centerY 100 give textY 70, then baselines at 70, 90 and 110.
        float textY = rect.centerY() - lineSpace * lines.length / 2;
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], rect.centerX(), textY + i * lineSpace, paint);
        }
    }
    
    /**
     * Gets app version name
     * @param ctx app context
     * @return version
     */
    public static String getAppVersionName(Context ctx) {
        // "?" is what callers get when the package lookup throws NameNotFoundException.
        String versionName = "?";
        try {
            // Flags 0 request no optional sections of PackageInfo; only versionName is read.
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
          // do nothing
        }
        return versionName;
    }
    
    /**
     * @return Android sdcard path 
     */
    public static String getSDCardPath() {
        // Returns the primary external storage directory's path without checking whether it is
        // mounted.
        return Environment.getExternalStorageDirectory().getPath();
    }
    
    /**
     * Shows about dialog
     * @param ctx
     */
    public static void showAboutDlg(Context ctx) {
        new ExtMenuItemAction(ctx).processAbout();
    }
    
    /**
     * Shows alert dialog
     * @param ctx
     * @param messageID
     * @param finish
     */
    public static void showAlertDlg(final Context ctx, final int messageID, final boolean finish) {
        // Resolves the resource id to its text and delegates to the String overload.
        showAlertDlg(ctx, ctx.getResources().getString(messageID), finish);
    }
    
    public static void showAlertDlg(final Context ctx, final String msg, final boolean finish) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setIcon(ResourceHelper.getDrawableId("cer_ic_app"));
        builder.setTitle(ResourceHelper.getStringId("cer_app_name"));
        builder.setMessage(msg);
        // OK cancels the dialog, then, if finish is set, casts ctx to Activity and ends it. A
        // non-Activity context with finish true would throw ClassCastException here.
        builder.setPositiveButton(ResourceHelper.getStringId("cer_misc_ok"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                if (finish) {
                    ((Activity) ctx).finish();
                }
            }
        });
        // show() returns at once; finishing the activity happens later, only from the button
        // callback.
        builder.show();
    }

    /**
     * Shows Go To Page dialog
     * @param ctx
     * @param renderView
     */
    public static void showGoToPageDlg(final Context ctx, final RenderView renderView) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        LayoutInflater li = LayoutInflater.from(ctx);
        final View view = li.inflate(ResourceHelper.getLayoutId("cer_go_to_page"), null);
        
        final TextView pageLabel = (TextView)view.findViewById(ResourceHelper.getViewId("cer_page_label"));
        final String pageLabelText = pageLabel.getText().toString();
        // Every "%1" in the label's text is replaced with the document's total page count.
        pageLabel.setText(replace(pageLabelText, "%1", Integer.toString(renderView.getNumPages())));
               
        final EditText pageEdit = (EditText)view.findViewById(ResourceHelper.getViewId("cer_page_edit"));
        // Pre-fills the current page number; the range check below shows page numbers are 1-based.
        pageEdit.setText(Integer.toString(renderView.getPageNum()));
                        
        builder.setView(view);
        builder.setPositiveButton(ResourceHelper.getStringId("cer_misc_ok"), 
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    boolean error = false;
                    try {
                        // Empty or non-numeric input throws NumberFormatException and is treated
                        // as an error. With 10 pages, an input of 0 or 11 is an error, while 4 is
                        // accepted.
                        int pageNum = Integer.parseInt(pageEdit.getText().toString());
                        if (pageNum >= 1 && pageNum <= renderView.getNumPages()) {
                            // When the entered page is already the current one the dialog just
                            // closes without calling gotoPage.
                            if (pageNum != renderView.getPageNum()) {
                                renderView.gotoPage(pageNum, null, true, false);
                            }
                            error = false;
                        } else {
                            error = true;
                        }
                    } catch (NumberFormatException e) {
                        error = true;
                    }
                    if (error) {
                        // finish is false so the viewer stays open; the go-to-page dialog has
                        // already closed and is not reopened.
                        showAlertDlg(ctx, ResourceHelper.getStringId("cer_err_invalid_page_num"), false);
                    }
                }
            });
        
        builder.setNegativeButton(ResourceHelper.getStringId("cer_misc_cancel"), null);
        
        // The dialog is created rather than shown through the builder so the key listener below
        // can reach its buttons.
        final AlertDialog dlg = builder.create();
        
        pageEdit.setOnKeyListener(new OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter is acted on at key release, and returning true consumes that release
                // event.
                if ((event.getAction() == KeyEvent.ACTION_UP)) {                
                    switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                        // android.R.id.button1 is the AlertDialog's positive button; performClick
                        // runs the same OK listener as a tap. The null check skips the click when
                        // no such button view is found.
                        Button b = (Button)dlg.findViewById(android.R.id.button1);
                        if(b != null)
                            b.performClick();
                        return true;
                    }
                }
                return false;
            }
        });
        
        dlg.show();
    }
    
    /**
     * Shows password dialog
     * @param ctx
     * @param renderView
     */
    public static void showPasswordDlg(final Context ctx, final RenderView renderView) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        LayoutInflater li = LayoutInflater.from(ctx);
        final View view = li.inflate(ResourceHelper.getLayoutId("cer_password"), null);
                               
        final EditText passwordEdit = (EditText)view.findViewById(ResourceHelper.getViewId("cer_password_edit"));
                        
        builder.setView(view);
        builder.setPositiveButton(ResourceHelper.getStringId("cer_misc_ok"), 
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                        String passwordText = passwordEdit.getText().toString();
                        // Reloads the same document path with the typed password; what happens on
                        // a wrong password is left to loadDoc.
                        renderView.loadDoc(renderView.getRenderState().pathName, passwordText);
                    }
                });
        
        builder.setNegativeButton(ResourceHelper.getStringId("cer_misc_cancel"),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                        // Cancelling closes the document and ends the activity, since the document
                        // cannot be shown without a password.
                        renderView.closeDoc(true);
                        ((Activity)ctx).finish();
                }
            });
        
        final AlertDialog dlg = builder.create();
        
        passwordEdit.setOnKeyListener(new OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                switch (event.getAction()) {
                case KeyEvent.ACTION_UP:              
                    switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                        Button b = (Button)dlg.findViewById(android.R.id.button1);
                        if(b != null)
                            b.performClick();
                        return true;
                    }
                    break;
                // Back is handled on key down while the field has focus and is routed to the
                // negative button (button2). Pressing Back therefore closes the document and the
                // activity instead of only dismissing the dialog.
                case KeyEvent.ACTION_DOWN:
                    switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        Button b = (Button)dlg.findViewById(android.R.id.button2);
                        if(b != null)
                            b.performClick();
                        return true;
                    }
                }
                return false;
            }
        });
        
        dlg.show();
    }

    /**
     * Shows properties dialog
     * @param ctx
     * @param renderState
     * @param pathUri
     */
    public static void showPropertiesDlg(final Context ctx, final RenderState renderState, final Uri pathUri) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        LayoutInflater li = LayoutInflater.from(ctx);
        final View view = li.inflate(ResourceHelper.getLayoutId("cer_properties"), null);
        
        TableLayout table = (TableLayout)view.findViewById(ResourceHelper.getViewId("cer_prop_table"));
        // Column 1 (the value column) may shrink, so long values wrap instead of widening the
        // table past the dialog.
        table.setColumnShrinkable(1, true);
        
        TextView title = (TextView)view.findViewById(ResourceHelper.getViewId("cer_prop_title"));
        String titleStr = renderState.pdfRender.getTitle();
        // Each property is set only when non-null; otherwise the view keeps the text from the
        // layout.
        if(titleStr != null)
            title.setText(titleStr);
        
        TextView author = (TextView)view.findViewById(ResourceHelper.getViewId("cer_prop_author"));
        String authorStr = renderState.pdfRender.getAuthor();
        if(authorStr != null)
            author.setText(authorStr);
               
        TextView subject = (TextView)view.findViewById(ResourceHelper.getViewId("cer_prop_subject"));
        String subjectStr = renderState.pdfRender.getSubject();
        if(subjectStr != null)
            subject.setText(subjectStr);
        
        TextView keywords = (TextView)view.findViewById(ResourceHelper.getViewId("cer_prop_keywords"));
        String keywordsStr = renderState.pdfRender.getKeywords();
        if(keywordsStr != null)
            keywords.setText(keywordsStr);
        
        TextView modified = (TextView)view.findViewById(ResourceHelper.getViewId("cer_prop_modified"));
        GregorianCalendar modDate = renderState.pdfRender.getModDate();
        // The modification time is converted through epoch milliseconds and formatted in the
        // default locale with a short date and a medium time.
        if(modDate != null)
            modified.setText(DateFormat.getDateTimeInstance(
                    DateFormat.SHORT, DateFormat.MEDIUM).format(new Date(modDate.getTimeInMillis())));
                
        builder.setTitle(ResourceHelper.getStringId("cer_menu_properties"));
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setView(view);
        
        builder.show();
    }

    /**
     * Replaces substring in given string.
     * @param str to search in
     * @param strSearch string to search
     * @param strReplace string to replace with
     * @return result string
     */
    public static String replace(String str, String strSearch, String strReplace) {

        // A null str yields an empty string rather than null.
        if (str == null) {
            return "";
        }

        // Matches are replaced left to right without overlap. For example, replace("a%1b%1", "%1",
        // "7") finds j=1 and appends "a" and "7" with ilen becoming 3. It then finds j=4 and
        // appends "b" and "7" with ilen becoming 6. No further match is found, the empty tail is
        // appended, and the result is "a7b7".
        int jlen = strSearch.length();
        int ilen = 0;

        StringBuffer sb = new StringBuffer();

        for (int j = str.indexOf(strSearch, ilen); j != -1; j = str.indexOf(strSearch, ilen)) {
            sb.append(str.substring(ilen, j));
            sb.append(strReplace);
            ilen = j + jlen;
        }
        // Appends the text after the last match, or the whole string when nothing matched.
        sb.append(str.substring(ilen));

        return sb.toString();
    }
    
    /**
     * Resource string aware variant of replace method
     * @param ctx
     * @param strResId name of the string resource to search in
     * @param strSearch string to search
     * @param strReplace string to replace
     * @return result string
     */
    public static String replace(Context ctx, String strResId, String strSearch, String strReplace) {
        // strResId is a resource name, not an id; it is resolved through ResourceHelper before the
        // literal replacement.
        String str = ctx.getResources().getString(ResourceHelper.getStringId(strResId));
        return replace(str, strSearch, strReplace);
    }

    /**
     * Shows updates dialog
     * @param ctx
     */
    public static void showUpdatesDlg(Context ctx) {
        // Delegates to the shared menu action that handles update checks.
        new ExtMenuItemAction(ctx).processUpdate();
    }

    public static void showRegisterDlg(Context ctx) {
    }
    
    /**
     * Shows 'wait for page load' message
     * @param ctx
     */
    public static void showWaitPageLoad(Context ctx) {
        Toast t = Toast.makeText(ctx, ResourceHelper.getStringId("cer_wait_page_load"), Toast.LENGTH_SHORT);
        // Centers the short toast on the screen instead of the default bottom position.
        t.setGravity(Gravity.CENTER, 0, 0);
        t.show();
    }
    
    public static void ensureAppNotExpired(final Context ctx) {
    }

    public static void ensureLicenseAccepted(final Context ctx){
        // The prompt appears only while the accepted-license preference is false.
        if(!Prefs.getAcceptedLicense(ctx)){
        			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        			builder.setTitle(ResourceHelper.getStringId("cer_app_name"));
        			builder.setMessage(ctx.getResources().getString(ResourceHelper.getStringId("cer_misc_license")));
        			builder.setPositiveButton(ResourceHelper.getStringId("cer_misc_accept"),
        			    new DialogInterface.OnClickListener() {
        			        public void onClick(DialogInterface dialog, int which) {
        			        	// Accept stores true, so later calls skip the prompt entirely.
        			        	Prefs.setAcceptedLicense(ctx, true);
        			        }
        			    }
        				);
        			builder.setNegativeButton(ResourceHelper.getStringId("cer_misc_decline"),
        				new DialogInterface.OnClickListener() {
					        // Decline ends the activity without storing anything, so the prompt
					        // appears again on the next call; ctx must be an Activity.
					        public void onClick(DialogInterface dialog, int which) {
					        	((Activity)ctx).finish();
					        }
        				});
        			builder.show();
        	
        }

    }

    public static void checkIfShouldShowReleaseNotes(final Context ctx) {
    }
}
