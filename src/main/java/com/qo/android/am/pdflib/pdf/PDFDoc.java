/*
 * An open PDF document. The constructor reads the cross-reference (XRef), sets up decryption,
 * checks the catalog and walks the page tree once, so page numbers, page objects and inherited
 * page attributes are known from then on. A file is read on demand through a RandomAccessFile;
 * a MemStream document is read from memory. The destinations, outline and links of the document
 * are read here too; drawing a page belongs to the page engine.
 */
package com.qo.android.am.pdflib.pdf;

import com.qo.android.am.pdflib.render.PDFObserver;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;
import java.util.Vector;

public class PDFDoc
{
    // page tree depth beyond which the tree is taken for a loop
    private static final int MAX_TREE_DEPTH = 64;

    private RandomAccessFile file;
    private final BaseStream str;
    private final long fileSize;
    private XRef xref;
    private PDFDict catalog;
    private Vector<Page> pages;
    // page numbers by page object
    private Hashtable<PDFRef, Integer> pageNums;
    private Outline outline;

    /**
     * Opens the file fileName. The empty user password is tried first, then the passwords given
     * (null means empty). The observer is the one of the caller's page loading; opening reports
     * nothing to it.
     */
    public PDFDoc(String fileName, String ownerPwd, String userPwd, PDFObserver observer)
        throws OpenFileException, DamagedException, EncryptedException, BadCatalogException
    {
        try {
            file = new RandomAccessFile(fileName, "r");
            fileSize = file.length();
        } catch (IOException e) {
            close();
            throw new OpenFileException("Cannot open " + fileName + ": " + e.getMessage());
        }
        str = new FileStream(file, 0, fileSize, null);
        boolean ok = false;
        try {
            open(ownerPwd, userPwd);
            ok = true;
        } finally {
            if (!ok) {
                close();
            }
        }
    }

    /**
     * Opens a document held in memory.
     */
    public PDFDoc(MemStream str, String ownerPwd, String userPwd, PDFObserver observer)
        throws OpenFileException, DamagedException, EncryptedException, BadCatalogException
    {
        this.str = str;
        fileSize = str.getLength();
        open(ownerPwd, userPwd);
    }

    private void open(String ownerPwd, String userPwd)
        throws DamagedException, EncryptedException, BadCatalogException
    {
        xref = new XRef(str);
        setupSecurity(ownerPwd, userPwd);
        Object obj = xref.getTrailerDict().lookup("/Root");
        if (!(obj instanceof PDFDict)) {
            throw new BadCatalogException("No catalog");
        }
        catalog = (PDFDict)obj;
        obj = catalog.lookup("/Pages");
        if (!(obj instanceof PDFDict)) {
            throw new BadCatalogException("No page tree");
        }
        pages = new Vector<Page>();
        pageNums = new Hashtable<PDFRef, Integer>();
        Object ref = catalog.lookupNF("/Pages");
        addPages((PDFDict)obj, ref instanceof PDFRef ? (PDFRef)ref : null, null, null, null, 0, 0);
        if (pages.size() == 0) {
            throw new BadCatalogException("No pages");
        }
    }

    /*
     * Authorizes with the standard security handler when the trailer has an /Encrypt entry.
     */
    private void setupSecurity(String ownerPwd, String userPwd) throws DamagedException, EncryptedException
    {
        PDFDict trailer = xref.getTrailerDict();
        Object ref = trailer.lookupNF("/Encrypt");
        if (ref == null) {
            return;
        }
        Object obj = trailer.lookup("/Encrypt");
        if (!(obj instanceof PDFDict)) {
            PDFError.error(-1, "Bad /Encrypt entry, ignored");
            return;
        }
        byte[] fileId = new byte[0];
        Object ids = trailer.lookup("/ID");
        if (ids instanceof PDFArray && ((PDFArray)ids).get(0) instanceof PDFString) {
            fileId = ((PDFString)((PDFArray)ids).get(0)).getBytes();
        }
        SecurityHandler security = new SecurityHandler((PDFDict)obj, fileId);
        boolean ok = security.authorize(null, null);
        if (!ok && (ownerPwd != null || userPwd != null)) {
            ok = security.authorize(ownerPwd, userPwd);
        }
        if (!ok) {
            throw new EncryptedException("Incorrect password");
        }
        xref.setSecurity(security, ref instanceof PDFRef ? ((PDFRef)ref).getNum() : -1);
    }

    /*
     * Walks the page tree depth first; each node may set the inheritable attributes for its
     * descendants.
     */
    private void addPages(PDFDict node, PDFRef ref, PDFDict resources, double[] mediaBox,
                          double[] cropBox, int rotate, int depth)
    {
        Object obj = node.lookup("/Resources");
        if (obj instanceof PDFDict) {
            resources = (PDFDict)obj;
        }
        double[] box = readBox(node, "/MediaBox");
        if (box != null) {
            mediaBox = box;
        }
        box = readBox(node, "/CropBox");
        if (box != null) {
            cropBox = box;
        }
        obj = node.lookup("/Rotate");
        if (obj instanceof Number) {
            rotate = ((Number)obj).intValue();
        }
        obj = node.lookup("/Kids");
        if (obj instanceof PDFArray && node.lookup("/Type") != "/Page") {
            if (depth > MAX_TREE_DEPTH) {
                PDFError.error(-1, "Page tree too deep");
                return;
            }
            PDFArray kids = (PDFArray)obj;
            for (int i = 0; i < kids.getLength(); ++i) {
                Object kid = kids.get(i);
                Object kidRef = kids.getNF(i);
                if (kid instanceof PDFDict) {
                    addPages((PDFDict)kid, kidRef instanceof PDFRef ? (PDFRef)kidRef : null,
                             resources, mediaBox, cropBox, rotate, depth + 1);
                } else {
                    PDFError.error(-1, "Page tree node is not a dictionary");
                }
            }
            return;
        }
        if (mediaBox == null) {
            // US Letter
            mediaBox = new double[] {0, 0, 612, 792};
        }
        double[] crop = mediaBox;
        if (cropBox != null) {
            crop = new double[] {
                Math.max(cropBox[0], mediaBox[0]), Math.max(cropBox[1], mediaBox[1]),
                Math.min(cropBox[2], mediaBox[2]), Math.min(cropBox[3], mediaBox[3])
            };
            if (crop[0] >= crop[2] || crop[1] >= crop[3]) {
                crop = mediaBox;
            }
        }
        rotate %= 360;
        if (rotate < 0) {
            rotate += 360;
        }
        if (rotate % 90 != 0) {
            PDFError.error(-1, "Page rotation " + rotate + " is not a multiple of 90");
            rotate = 0;
        }
        pages.addElement(new Page(node, resources, mediaBox, crop, rotate));
        if (ref != null) {
            pageNums.put(ref, Integer.valueOf(pages.size()));
        }
    }

    /*
     * A rectangle entry as {x1, y1, x2, y2} with x1 < x2 and y1 < y2; null when it is not an
     * array of four numbers.
     */
    static double[] readBox(PDFDict dict, String key)
    {
        Object obj = dict.lookup(key);
        if (!(obj instanceof PDFArray) || ((PDFArray)obj).getLength() < 4) {
            return null;
        }
        double[] v = new double[4];
        for (int i = 0; i < 4; ++i) {
            Object n = ((PDFArray)obj).get(i);
            if (!(n instanceof Number)) {
                return null;
            }
            v[i] = ((Number)n).doubleValue();
        }
        return new double[] {
            Math.min(v[0], v[2]), Math.min(v[1], v[3]), Math.max(v[0], v[2]), Math.max(v[1], v[3])
        };
    }

    public XRef getXRef()
    {
        return xref;
    }

    public int getNumPages()
    {
        return pages.size();
    }

    public long getFileSize()
    {
        return fileSize;
    }

    /**
     * Page pageNum (1-based), or null when there is no such page.
     */
    public Page getPage(int pageNum)
    {
        return pageNum >= 1 && pageNum <= pages.size() ? pages.elementAt(pageNum - 1) : null;
    }

    /**
     * The number of the page whose object is ref; 0 when ref is not a page.
     */
    public int findPage(PDFRef ref)
    {
        Integer n = ref != null ? pageNums.get(ref) : null;
        return n != null ? n.intValue() : 0;
    }

    /**
     * The named destination name (its bytes, without a leading "/"), looked up in the catalog's
     * /Dests dictionary and then in its /Names /Dests name tree; null when it is not found.
     */
    public LinkDest findDest(String name)
    {
        Object obj = null;
        Object dests = catalog.lookup("/Dests");
        if (dests instanceof PDFDict) {
            obj = ((PDFDict)dests).lookup("/" + name);
        }
        if (obj == null) {
            Object names = catalog.lookup("/Names");
            if (names instanceof PDFDict && (names = ((PDFDict)names).lookup("/Dests")) instanceof PDFDict) {
                obj = findName((PDFDict)names, name, 0);
            }
        }
        if (obj instanceof PDFDict) {
            obj = ((PDFDict)obj).lookup("/D");
        }
        return obj instanceof PDFArray ? LinkDest.make((PDFArray)obj) : null;
    }

    /*
     * Looks name up in a name tree (PDF 1.7, section 7.9.6), skipping kids whose /Limits
     * exclude it.
     */
    private Object findName(PDFDict node, String name, int depth)
    {
        Object obj = node.lookup("/Names");
        if (obj instanceof PDFArray) {
            PDFArray names = (PDFArray)obj;
            for (int i = 0; i + 1 < names.getLength(); i += 2) {
                Object key = names.get(i);
                if (key instanceof PDFString && ((PDFString)key).getString().equals(name)) {
                    return names.get(i + 1);
                }
            }
        }
        obj = node.lookup("/Kids");
        if (obj instanceof PDFArray && depth < MAX_TREE_DEPTH) {
            PDFArray kids = (PDFArray)obj;
            for (int i = 0; i < kids.getLength(); ++i) {
                if (!(kids.get(i) instanceof PDFDict)) {
                    continue;
                }
                PDFDict kid = (PDFDict)kids.get(i);
                Object limits = kid.lookup("/Limits");
                if (limits instanceof PDFArray) {
                    Object lo = ((PDFArray)limits).get(0);
                    Object hi = ((PDFArray)limits).get(1);
                    if ((lo instanceof PDFString && name.compareTo(((PDFString)lo).getString()) < 0) ||
                            (hi instanceof PDFString && name.compareTo(((PDFString)hi).getString()) > 0)) {
                        continue;
                    }
                }
                if ((obj = findName(kid, name, depth + 1)) != null) {
                    return obj;
                }
            }
        }
        return null;
    }

    /*
     * The destination of a /Dest value: an array, or a name or string naming a destination.
     */
    private LinkDest makeDest(Object obj)
    {
        if (obj instanceof PDFArray) {
            return LinkDest.make((PDFArray)obj);
        } else if (obj instanceof String) {
            return findDest(((String)obj).substring(1));
        } else if (obj instanceof PDFString) {
            return findDest(((PDFString)obj).getString());
        }
        return null;
    }

    /**
     * The outline of the document, read on the first call.
     */
    public synchronized Outline getOutline()
    {
        if (outline == null) {
            Vector<OutlineItem> items = new Vector<OutlineItem>();
            Object obj = catalog.lookup("/Outlines");
            if (obj instanceof PDFDict) {
                readOutlineItems((PDFDict)obj, items, new Hashtable<Integer, Boolean>());
            }
            outline = new Outline(items);
        }
        return outline;
    }

    /*
     * Reads the children of an outline node along the /First - /Next chain; seen stops loops.
     */
    private void readOutlineItems(PDFDict parent, Vector<OutlineItem> items, Hashtable<Integer, Boolean> seen)
    {
        Object ref = parent.lookupNF("/First");
        while (ref instanceof PDFRef && seen.put(Integer.valueOf(((PDFRef)ref).getNum()), Boolean.TRUE) == null) {
            Object obj = xref.fetch((PDFRef)ref);
            if (!(obj instanceof PDFDict)) {
                break;
            }
            PDFDict dict = (PDFDict)obj;
            obj = dict.lookup("/Title");
            String title = obj instanceof PDFString ? ((PDFString)obj).getText() : "";
            LinkDest dest = null;
            obj = dict.lookup("/Dest");
            if (obj != null) {
                dest = makeDest(obj);
            } else if ((obj = dict.lookup("/A")) instanceof PDFDict) {
                PDFDict action = (PDFDict)obj;
                if (action.lookup("/S") == "/GoTo") {
                    dest = makeDest(action.lookup("/D"));
                }
            }
            Vector<OutlineItem> kids = new Vector<OutlineItem>();
            readOutlineItems(dict, kids, seen);
            items.addElement(new OutlineItem(title, dest, kids));
            ref = dict.lookupNF("/Next");
        }
    }

    /**
     * The /Link annotations of page pageNum that have a URI or a destination in the document;
     * other actions are reported and skipped. Empty for a page out of range.
     */
    public Vector<LinkAnnot> getLinks(int pageNum)
    {
        Vector<LinkAnnot> links = new Vector<LinkAnnot>();
        Page page = getPage(pageNum);
        Object obj = page != null ? page.getDict().lookup("/Annots") : null;
        if (!(obj instanceof PDFArray)) {
            return links;
        }
        PDFArray annots = (PDFArray)obj;
        for (int i = 0; i < annots.getLength(); ++i) {
            if (!(annots.get(i) instanceof PDFDict)) {
                continue;
            }
            PDFDict annot = (PDFDict)annots.get(i);
            double[] rect = readBox(annot, "/Rect");
            if (annot.lookup("/Subtype") != "/Link" || rect == null) {
                continue;
            }
            String uri = null;
            LinkDest dest = null;
            obj = annot.lookup("/Dest");
            if (obj != null) {
                dest = makeDest(obj);
            } else if ((obj = annot.lookup("/A")) instanceof PDFDict) {
                PDFDict action = (PDFDict)obj;
                Object kind = action.lookup("/S");
                if (kind == "/URI") {
                    obj = action.lookup("/URI");
                    uri = obj instanceof PDFString ? ((PDFString)obj).getString() : null;
                } else if (kind == "/GoTo") {
                    dest = makeDest(action.lookup("/D"));
                } else {
                    PDFError.error(-1, "Unsupported link action " + kind);
                }
            }
            if (uri != null || dest != null) {
                links.addElement(new LinkAnnot(rect, uri, dest));
            }
        }
        return links;
    }

    /**
     * Interprets page pageNum into out: drawing objects in user space, pixels at hDPI x vDPI from
     * the top left of the crop box (the media box with useMediaBox), the page's /Rotate plus
     * rotate applied. The page box always bounds the page, so crop and printing change nothing.
     * Content that cannot be read at all raises a RuntimeException.
     */
    public void displayPage(RenderOutputDev out, int pageNum, int hDPI, int vDPI, int rotate,
                            boolean useMediaBox, boolean crop, boolean printing)
    {
        Page page = getPage(pageNum);
        if (page == null) {
            throw new IllegalArgumentException("Bad page number " + pageNum);
        }
        Gfx.displayPage(xref, out, page, hDPI, vDPI, rotate, useMediaBox);
    }

    /**
     * The document information dictionary (/Info of the trailer), or null.
     */
    PDFDict getDocInfo()
    {
        Object obj = xref.getTrailerDict().lookup("/Info");
        return obj instanceof PDFDict ? (PDFDict)obj : null;
    }

    boolean okToExtractText()
    {
        SecurityHandler security = xref.getSecurity();
        return security == null || security.okToExtractText();
    }

    /**
     * Closes the file; the document cannot be read afterwards.
     */
    public void close()
    {
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
            }
            file = null;
        }
    }
}
