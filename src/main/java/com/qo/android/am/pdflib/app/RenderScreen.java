/*
 * Hosts a PDF viewer screen: it turns an incoming intent into a document location, hands it to a
 * RenderView, and routes menu choices and key presses to that view. onCreate wires the RenderView
 * to its page-number label, find bar and toolbar, then sends the launching intent through
 * onNewIntent. onNewIntent also handles documents picked later. A content URI is either read as an
 * embedded file path or copied into a temp file before RenderView.initView loads it. The options
 * menu is rebuilt on every open from the view's current state. Both menu selections and keyboard
 * shortcuts go through handleMenu.
 */
package com.qo.android.am.pdflib.app;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.Window;
import android.widget.TextView;

import com.qo.android.base.ResourceHelper;
import com.qo.android.dialogs.menu.ExtMenuItemAction;
import com.qo.android.filesystem.StorageHelper;
import com.qo.android.quickcommon.INavigable;
import com.qo.android.quickcommon.PdfActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Besides being an activity, it exposes page navigation through INavigable, using the page count
 * and page jumps of the RenderView.
 */
public class RenderScreen extends PdfActivity implements INavigable {

    /**
     * Request codes that onActivityResult uses to tell returning activities apart.
     */
    private static final int REQUEST_EXPLORER_PICK = 1;
    private static final int REQUEST_BOOKMARKS_PICK = 2;
    /**
     * Item ids given to menu.add and matched in handleMenu; each id must stay distinct so a
     * selection maps to one action.
     */
    private static final int MENU_OPEN = 1;
    private static final int MENU_SAVE = 2;
    private static final int MENU_SEND = 3;
    private static final int MENU_READING_VIEW = 4;
    private static final int MENU_PAGE_VIEW = 5;
    private static final int MENU_FIT_PAGE = 6;
    private static final int MENU_FIT_WIDTH = 7;
    private static final int MENU_GO_TO_PAGE = 8;
    private static final int MENU_BOOKMARKS = 9;
    private static final int MENU_FIND = 10;
    private static final int MENU_SELECT_TEXT = 11;
    private static final int MENU_ROTATE = 12;
    private static final int MENU_ROTATE_LEFT = 13;
    private static final int MENU_ROTATE_RIGHT = 14;
    private static final int MENU_ROTATE_180 = 15;
    private static final int MENU_PROPERTIES = 16;
    private static final int MENU_REGISTER = 17;
    private static final int MENU_UPDATES = 18;
    private static final int MENU_ABOUT = 19;
    private static final int MENU_FILE = 20;
    private static final int MENU_EDIT = 21;
    private static final int MENU_VIEW = 22;
    private static final int MENU_MORE = 23;
    private static final int MENU_CLOSE = 24;
    private static final int MENU_ZOOM = 25;
    private static final int MENU_HELP = 26;
    /**
     * Assigned in onCreate; almost every method dereferences it, so none of them may run before
     * onCreate has set it.
     */
    private RenderView rv;
    /**
     * Opaque value passed to the bookmarks screen and stored again when it returns; cleared
     * whenever a new document is opened.
     */
    private String bookmarkCookie;
    /** Set to false to disable the rendering spinner. The default is true. */
    private boolean indeterminateProgress = true;
    /** Set to true if this is a special "Donut" version. */
    private boolean specialDonutVersion = true;

    /**
     * Single dispatcher for option-menu selections and keyboard shortcuts; ids with no matching
     * case do nothing.
     */
    private void handleMenu(int item) {
        // Fetched once for all cases; only the bookmarks and properties cases check it for null.
        RenderState rs = rv.getRenderState();

        Uri docUri;
        switch (item) {
        case MENU_OPEN:
            new ExtMenuItemAction(RenderScreen.this).processOpen(this);
            return;

        case MENU_SAVE:
            rv.doSave();
            return;

        case MENU_SEND:

            // A content URI copied locally in onNewIntent leaves tempFile set, so the local copy
            // is sent; otherwise the intent's own URI is sent.
            if (null != rs.tempFile) {
                docUri = Uri.fromFile(rs.tempFile);
            }
            else {
                docUri = getIntent().getData();
            }
            FileOperation.send(this, rs.docTitle, docUri);
            return;

        case MENU_READING_VIEW:
            rv.setReadMode(true);
            break;

        case MENU_PAGE_VIEW:
            rv.setReadMode(false);
            break;

        case MENU_FIT_PAGE:
            // Zoom level 0 is fit page, matching the zoomLevel default in RenderState; 1 is used
            // here for fit width.
            rv.performZoom(0);
            break;

        case MENU_FIT_WIDTH:
            rv.performZoom(1);
            break;

        case MENU_GO_TO_PAGE:
            Utils.showGoToPageDlg(this, rv);
            break;

        case MENU_BOOKMARKS:
            if (rs != null && rs.docLoaded) {
                // The renderer is handed over through a static field, so it must be set before the
                // bookmarks activity starts and reads it.
                BookmarksScreen.pdfRender = rv.getRenderState().pdfRender;
                Intent intent = new Intent(this, BookmarksScreen.class);
                intent.setAction(Intent.ACTION_PICK);
                if (bookmarkCookie != null) {
                    intent.putExtra("cookie", bookmarkCookie);
                }
                startActivityForResult(intent, REQUEST_BOOKMARKS_PICK);
            }
            else {
                Utils.showWaitPageLoad(this);
            }
            break;

        case MENU_FIND:
            rv.getFindbar().show(true);
            break;

        case MENU_SELECT_TEXT:
            // Selection starts only when the page state flag is set and the renderer allows text
            // extraction; otherwise the user sees the security alert or the wait-for-load message.
            if (rs.pageBlocked) {
                if (rs.pdfRender.okToExtractText()) {
                    rv.startSelectText();
                }
                else {
                    Utils.showAlertDlg(this, ResourceHelper.getStringId("cer_security_copy"), false);
                }
            }
            else {
                Utils.showWaitPageLoad(this);
            }
            break;

        case MENU_ROTATE_LEFT:
            // Angles are in degrees: negative turns left, positive turns right.
            rv.rotate(-90);
            break;

        case MENU_ROTATE_RIGHT:
            rv.rotate(90);
            break;

        case MENU_ROTATE_180:
            rv.rotate(180);
            break;

        case MENU_PROPERTIES:
            if (rs != null && rs.docLoaded) {
                // Chooses the document URI the same way as the send case, preferring the temp
                // copy.
                if (null != rs.tempFile) {
                    docUri = Uri.fromFile(rs.tempFile);
                }
                else {
                    docUri = getIntent().getData();
                }
                Utils.showPropertiesDlg(this, rs, docUri);

            }
            else {
                Utils.showWaitPageLoad(this);
            }
            break;

        case MENU_UPDATES:
            Utils.showUpdatesDlg(this);
            break;

        case MENU_ABOUT:
            Utils.showAboutDlg(this);
            break;

        case MENU_HELP:
            new ExtMenuItemAction(RenderScreen.this).processHelp();
            break;
        }
    }

    @Override
    public int getMaxNavigationNumber() {
        // Navigation limit is the page count reported by the view.
        return rv.getNumPages();
    }

    @Override
    public int getNavigationType() {
        return 0;
    }

    @Override
    public void goTo(int numToBeNavigated) {
        // Uses the same extra arguments as the other page jumps in this activity.
        rv.gotoPage(numToBeNavigated, null, true, false);
    }

    /**
     * Whether the progress bar is spinning or determinate
     * 
     * @return true by default
     */
    public boolean isIndeterminateProgressEnabled() {
        return indeterminateProgress;
    }

    /**
     * Always false in this version.
     */
    public boolean isPremierVersion() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, so the current document and cookie stay as they
        // were.
        if (resultCode == RESULT_OK) { 
            switch (requestCode) {
            case REQUEST_BOOKMARKS_PICK:
                // Return from bookmarks screen
                bookmarkCookie = data.getStringExtra("cookie");
                // A missing page number defaults to 0, and only positive numbers cause a jump, so
                // a return without a page keeps the current view.
                int pageNum = data.getIntExtra("page_num",  0);
                if (pageNum > 0) {
                    rv.gotoPage(pageNum, null, true, false);
                }
                break;
                
            case REQUEST_EXPLORER_PICK:
                // Open the picked document in this activity
                onNewIntent(new Intent(Intent.ACTION_VIEW, data.getData(), this, RenderScreen.class));
                break;
            }
        }
        return;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before setContentView, which is why
        // every request comes ahead of the layout.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);

        // Storage is set up before any document is opened and released in onDestroy.
        StorageHelper.init(this, "qpdf");
        StorageHelper.storePid();

        // The "enableSpinner" extra defaults to true and decides whether the indeterminate
        // progress feature is requested below.
        indeterminateProgress = getIntent().getBooleanExtra("enableSpinner", true);

        requestWindowFeature(Window.FEATURE_PROGRESS);
        if (indeterminateProgress) {
            requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        }

        setContentView(ResourceHelper.getLayoutId("cer_render"));

        setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, ResourceHelper
                .getDrawableId("cer_ic_app"));

        // The view gets its page label, find bar and toolbar before the first document loads in
        // onNewIntent.
        rv = (RenderView) findViewById(ResourceHelper.getViewId("cer_render_view"));
        rv.setPageNumControl((TextView) findViewById(ResourceHelper.getViewId("cer_page_num")));
        rv.setFindbar((Findbar) findViewById(ResourceHelper.getViewId("cer_findbar")));
        rv.setToolbar((Toolbar) findViewById(ResourceHelper.getViewId("cer_toolbar")));

        // The launching intent takes the same load path as later intents.
        onNewIntent(getIntent());

        return;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        StorageHelper.cleanup();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Shortcuts apply only in this mode and only while the find bar is hidden; when it is
        // visible, letter keys are not taken as commands.
        if (isPremierVersion() && !rv.isFindbarVisible()) {

            // Any key except the D-pad center ends an active text selection before the shortcut is
            // acted on.
            if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER) {
                rv.cancelSelectText(true);
            }

            if (KeyEvent.KEYCODE_B == keyCode) {
                // Bookmarks
                handleMenu(MENU_BOOKMARKS);
            }
            else if (KeyEvent.KEYCODE_F == keyCode || KeyEvent.KEYCODE_SEARCH == keyCode) {
                // Search
                handleMenu(MENU_FIND);
            }
            else if (KeyEvent.KEYCODE_O == keyCode) {
                // Zoom out
                rv.zoomOut();
            }
            else if (KeyEvent.KEYCODE_I == keyCode) {
                // Zoom in
                rv.zoomIn();
            }
            else if (KeyEvent.KEYCODE_N == keyCode) {
                // forward one page
                int maxPages = rv.getNumPages();
                int currentPage = rv.getPageNum();
                // Pages count from 1; on page 5 of 5 this test fails and N does nothing.
                if (currentPage < maxPages) {
                    rv.gotoPage(currentPage + 1, null, true, false);
                }
            }
            else if (KeyEvent.KEYCODE_P == keyCode) {
                // Back one page
                int currentPage = rv.getPageNum();
                // On page 1, P does nothing.
                if (currentPage > 1) {
                    rv.gotoPage(currentPage - 1, null, true, false);
                }
            }
            else if (KeyEvent.KEYCODE_R == keyCode) {
                boolean mode = !rv.isReadingView();
                rv.setReadMode(mode);
            }
            else if (KeyEvent.KEYCODE_G == keyCode) {
                // Matches the menu, which offers Go To Page only for documents with more than one
                // page.
                if (rv.getNumPages() > 1) {
                    // Go to page
                    handleMenu(MENU_GO_TO_PAGE);
                }
            }
            else if (KeyEvent.KEYCODE_W == keyCode) {
                // W leaves reading view if needed, then fits the page.
                if (rv.isReadingView()) {
                    rv.setReadMode(false);
                }
                rv.performZoom(0);
            }
        }
        // The superclass always sees the key, including the ones handled above.
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The current document is closed and its bookmark cookie dropped before the new one is
        // resolved.
        rv.closeDoc(false);
        bookmarkCookie = null;

        Uri uri = null;
        String pathName = null;
        File tempFile = null;
        String docTitle = null;

        String scheme = intent.getScheme();
        uri = intent.getData();
        // The default title is the last path segment, or null when the intent has no data.
        docTitle = (uri != null) ? uri.getLastPathSegment() : null;
        if ("content".equalsIgnoreCase(scheme)) {

            // Content URI whose last segment is a local file path
            String scratch = docTitle;
            if ((scratch != null) && (scratch.toLowerCase().startsWith("file://"))) {
                pathName = scratch.substring("file://".length());
                docTitle = pathName.substring(pathName.lastIndexOf('/') + 1);
            }

            // Copy the content into a temp file
            else {
                // Otherwise the display name comes from NameHelper and the content stream is
                // copied into a temp file, which the view then opens by path.
                docTitle = NameHelper.getName(this, uri);
                ContentResolver cr = getContentResolver();
                InputStream is = null;
                OutputStream os = null;
                try {
                    is = cr.openInputStream(uri);
                    // Directory parts are stripped from the display name before it is used to
                    // create the temp file.
                    tempFile = FileOperation.createTempFile(this, lastNameComponent(docTitle));
                    os = new FileOutputStream(tempFile);
                    // Copies in 16 KB chunks until read returns -1 at end of stream.
                    byte[] chunk = new byte[16384];
                    int bytesRead;
                    while ((bytesRead = is.read(chunk)) != -1) {
                        os.write(chunk, 0, bytesRead);
                    }
                    os.close();
                    is.close();
                    // pathName is set only after a complete copy; if an IOException occurs,
                    // pathName stays null while tempFile may already be set.
                    pathName = tempFile.getAbsolutePath();
                } catch (IOException ioe) {
                    try {
                        if (os != null) {
                            os.close();
                        }
                        if (is != null) {
                            is.close();
                        }
                    } catch (IOException e) {
                    }
                }
            }
        }
        else if ("file".equalsIgnoreCase(scheme)) {
            // A file URI already names a local path, so no copy is made.
            pathName = uri.getPath();
        }
        else {
            // Other schemes get no title and no path; the URI itself is still passed to initView.
            docTitle = null;
        }

        String productName = getResources().getString(ResourceHelper.getStringId("cer_app_name"));
        // Falls back to the app name from resources when no document title was found.
        setTitle((null != docTitle ? docTitle : productName));

        boolean premierVersion = isPremierVersion();
        // The temp file is passed along so later actions (send, properties, menu Open) can tell a
        // copied document apart.
        rv.initView(uri, docTitle, pathName, null, tempFile, premierVersion);

        return;
    }

    /**
     * Returns the text after the last '/' or '\'; "dir\\sub/x.pdf" gives "x.pdf", a name with no
     * separator is returned whole (-1 + 1 = 0), and null stays null.
     */
    private static String lastNameComponent(String name) {
        if (name == null) {
            return null;
        }
        int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return name.substring(sep + 1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled, whether or not handleMenu has a case for it.
        handleMenu(item.getItemId());
        return true;
    }

    @Override
    protected void onPause() {
        // The view records the document as recent before the activity pauses.
        rv.saveRecent();
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        RenderState rs;

        // Cancel the text selection
        rv.cancelSelectText(true);

        // The menu is cleared and rebuilt on each opening so items follow the current view state,
        // such as page count and reading mode.
        menu.clear();

        // -- F I L E --
        int order = 1;

        if (!specialDonutVersion) {
            rs = rv.getRenderState();
            // Open is offered only outside the special version and only when the document was not
            // copied into a temp file.
            if (rs != null && rs.tempFile == null) {
                menu
                        .add(0, MENU_OPEN, order++, ResourceHelper.getStringId("cer_menu_open"))
                        .setIcon(ResourceHelper.getDrawableId("cer_ic_menu_open"));
            }
        }

        // Leave out the "Save" menu option for the Donut version
        if (!specialDonutVersion && rv.canSave()) {
            // Save is offered only outside the special version and only when the view reports that
            // it can save.
            menu.add(0, MENU_SAVE, order++, ResourceHelper.getStringId("cer_menu_save"))
                    .setIcon(ResourceHelper.getDrawableId("cer_ic_menu_save"));
        }

        // -- V I E W ---
        if (isPremierVersion()) {
            // Shows the toggle for whichever view mode is not active.
            if (rv.isReadingView()) {
                menu.add(0, MENU_PAGE_VIEW, order++,
                        ResourceHelper.getStringId("cer_menu_page_view")).setIcon(
                        ResourceHelper.getDrawableId("cer_ic_menu_page_view"));
            }
            else {
                menu.add(0, MENU_READING_VIEW, order++,
                        ResourceHelper.getStringId("cer_menu_reading_view")).setIcon(
                                ResourceHelper.getDrawableId("cer_ic_menu_reading_view"));
            }
        }
        else {
            // Fit page and fit width are offered whenever this is not the premier version.
            menu.add(0, MENU_FIT_PAGE, order++,
                    ResourceHelper.getStringId("cer_menu_fit_page")).setIcon(
                    ResourceHelper.getDrawableId("cer_ic_menu_fit_page"));
            menu.add(0, MENU_FIT_WIDTH, order++,
                    ResourceHelper.getStringId("cer_menu_fit_width")).setIcon(
                    ResourceHelper.getDrawableId("cer_ic_menu_fit_width"));
        }
        
        // Go To Page is offered only for documents with more than one page.
        if (rv.getNumPages() > 1) {
            menu.add(0, MENU_GO_TO_PAGE, order++,
                    ResourceHelper.getStringId("cer_menu_go_to_page")).setIcon(
                    ResourceHelper.getDrawableId("cer_ic_menu_go_to_page")
            );
        }
        
        if (isPremierVersion()) {
            menu.add(0, MENU_BOOKMARKS, order++,
                    ResourceHelper.getStringId("cer_menu_bookmarks")).setIcon(
                    ResourceHelper.getDrawableId("cer_ic_menu_bookmarks"));
            // Find is added only when a find bar was attached in onCreate.
            if (null != rv.getFindbar()) {
                menu.add(0, MENU_FIND, order++,
                        ResourceHelper.getStringId("cer_menu_find")).setIcon(
                        ResourceHelper.getDrawableId("cer_ic_menu_find"));
            }
        }

        if (isPremierVersion()) {
            SubMenu rotateMenu = menu.addSubMenu(0, MENU_ROTATE, order++,
                    ResourceHelper.getStringId("cer_menu_rotate"));
            rotateMenu.setIcon(ResourceHelper.getDrawableId("cer_ic_menu_rotate"));

            // Rotation choices live in a submenu, and their ids are dispatched by handleMenu like
            // top-level items.
            rotateMenu.add(0, MENU_ROTATE_LEFT, order++, ResourceHelper.getStringId("cer_menu_rotate_left"));
            rotateMenu.add(0, MENU_ROTATE_RIGHT, order++, ResourceHelper.getStringId("cer_menu_rotate_right"));
        }

        // -- M O R E --
        // Leave out updates menu for the Donut version
        if (!specialDonutVersion) {
            menu.add(0, MENU_UPDATES, order++,
                    ResourceHelper.getStringId("cer_menu_updates")).setIcon(
                    ResourceHelper.getDrawableId("cer_ic_menu_updates"));
        }
        // Properties, About and Help are added in every case.
        menu.add(0, MENU_PROPERTIES, order++,
                ResourceHelper.getStringId("cer_menu_properties")).setIcon(
                ResourceHelper.getDrawableId("cer_ic_menu_properties"));
        menu.add(0, MENU_ABOUT, order++,
                ResourceHelper.getStringId("cer_menu_about")).setIcon(
                ResourceHelper.getDrawableId("cer_ic_menu_about"));
        menu.add(0, MENU_HELP, order++,
                ResourceHelper.getStringId("cer_menu_help")).setIcon(
                ResourceHelper.getDrawableId("cer_ic_menu_help"));

        return true;
    }

    @Override
    protected void onStop() {
        // The view's gesture detector is notified before the activity stops.
        rv.multitouchGestureDetector.onStop();
        super.onStop();
    }
}
