/*
 * Builds PDF objects from the tokens of a Lexer (PDF 1.7, section 7.3): arrays, dictionaries,
 * indirect references "num gen R", and stream objects when the data comes from a BaseStream.
 * Keywords are returned as the Lexer gives them (Strings without "/"), except "null", which
 * becomes null; at the end of the data getObj returns Lexer.EOF. It keeps two tokens of
 * look-ahead, enough to see the "R" of a reference and the "stream" after a dictionary.
 */
package com.qo.android.am.pdflib.pdf;

class Parser
{
    private final XRef xref;
    private final Lexer lexer;
    private final boolean allowStreams;
    private Object buf1;
    private Object buf2;

    // strings and streams of object objNum are decrypted when security is set
    private SecurityHandler security;
    private int objNum;
    private int objGen;

    Parser(XRef xref, Lexer lexer, boolean allowStreams)
    {
        this.xref = xref;
        this.lexer = lexer;
        this.allowStreams = allowStreams;
        buf1 = lexer.getObj();
        buf2 = lexer.getObj();
    }

    /**
     * Makes the strings and streams read from now on decrypted as parts of object num gen.
     */
    void setDecrypt(SecurityHandler security, int num, int gen)
    {
        this.security = security;
        objNum = num;
        objGen = gen;
    }

    static boolean isCommand(Object obj)
    {
        return obj instanceof String && ((String)obj).charAt(0) != '/';
    }

    Object getObj()
    {
        Object obj;
        if (buf1 == "[") {
            shift();
            PDFArray array = new PDFArray(xref);
            while (buf1 != "]" && buf1 != Lexer.EOF) {
                obj = getObj();
                if (isCommand(obj)) {
                    PDFError.error(-1, "Unexpected '" + obj + "' in array");
                } else {
                    array.add(obj);
                }
            }
            if (buf1 == Lexer.EOF) {
                PDFError.error(-1, "End of file inside array");
            }
            shift();
            return array;
        }
        if (buf1 == "<<") {
            shift();
            PDFDict dict = new PDFDict(xref);
            while (buf1 != ">>" && buf1 != Lexer.EOF) {
                if (!(buf1 instanceof String) || isCommand(buf1)) {
                    PDFError.error(-1, "Dictionary key must be a name");
                    shift();
                    continue;
                }
                String key = (String)buf1;
                shift();
                if (buf1 == ">>" || buf1 == Lexer.EOF) {
                    break;
                }
                obj = getObj();
                if (obj != null && !isCommand(obj)) {
                    dict.add(key, obj);
                }
            }
            if (buf1 == Lexer.EOF) {
                PDFError.error(-1, "End of file inside dictionary");
            }
            if (allowStreams && buf2 == "stream") {
                return makeStream(dict);
            }
            shift();
            return dict;
        }
        if (buf1 instanceof Integer && buf2 instanceof Integer) {
            int num = ((Integer)buf1).intValue();
            shift();
            if (buf2 == "R") {
                int gen = ((Integer)buf1).intValue();
                shift();
                shift();
                return new PDFRef(num, gen);
            }
            return Integer.valueOf(num);
        }
        obj = buf1;
        if (obj == Lexer.EOF) {
            return obj;
        }
        shift();
        if (obj instanceof PDFString && security != null) {
            return new PDFString(security.decryptString(((PDFString)obj).getBytes(), objNum, objGen));
        }
        return obj == "null" ? null : obj;
    }

    private void shift()
    {
        buf1 = buf2;
        buf2 = buf1 == Lexer.EOF ? Lexer.EOF : lexer.getObj();
    }

    /*
     * Builds the stream object whose dictionary was just read; the lexer stands right after the
     * "stream" keyword. The data is not read: the stream reads it from the file when reset.
     * Parsing ends here.
     */
    private PDFStream makeStream(PDFDict dict)
    {
        long pos = lexer.getPos();
        int c = lexer.getChar();
        if (c == '\r') {
            ++pos;
            if (lexer.lookChar() == '\n') {
                ++pos;
            }
        } else if (c == '\n') {
            ++pos;
        }
        buf1 = buf2 = Lexer.EOF;
        long length = 0;
        Object obj = dict.lookup("/Length");
        if (obj instanceof Number) {
            length = Math.max(0, ((Number)obj).longValue());
        } else {
            PDFError.error((int)pos, "Bad stream /Length");
        }
        PDFStream str = ((BaseStream)lexer.getStream()).makeSubStream(pos, length, dict);
        // cross-reference streams are never encrypted
        if (security != null && dict.lookup("/Type") != "/XRef") {
            str = new DecryptStream(str, security, objNum, objGen);
        }
        return makeFilters(str, dict);
    }

    /**
     * Wraps str in the filters named by /Filter (or /F) of dict, with their /DecodeParms (or /DP).
     * An unsupported filter is reported and gives an empty stream.
     */
    static PDFStream makeFilters(PDFStream str, PDFDict dict)
    {
        Object filter = dict.lookup("/Filter");
        Object parms = dict.lookup("/DecodeParms");
        if (filter == null) {
            // abbreviations of inline images; in a stream dictionary /F is a file specification
            filter = dict.lookup("/F");
            parms = dict.lookup("/DP");
            if (!(filter instanceof String || filter instanceof PDFArray)) {
                return str;
            }
        }
        if (filter instanceof String) {
            return makeFilter(str, filter, parms instanceof PDFDict ? (PDFDict)parms : null);
        }
        if (filter instanceof PDFArray) {
            PDFArray filters = (PDFArray)filter;
            for (int i = 0; i < filters.getLength(); ++i) {
                Object p = parms instanceof PDFArray ? ((PDFArray)parms).get(i) : parms;
                str = makeFilter(str, filters.get(i), p instanceof PDFDict ? (PDFDict)p : null);
            }
        }
        return str;
    }

    private static PDFStream makeFilter(PDFStream str, Object name, PDFDict parms)
    {
        if (name == "/FlateDecode" || name == "/Fl") {
            return addPredictor(new FlateStream(str), parms);
        } else if (name == "/LZWDecode" || name == "/LZW") {
            int early = parms != null ? getInt(parms, "/EarlyChange", 1) : 1;
            return addPredictor(new LZWStream(str, early), parms);
        } else if (name == "/ASCIIHexDecode" || name == "/AHx") {
            return new ASCIIHexStream(str);
        } else if (name == "/ASCII85Decode" || name == "/A85") {
            return new ASCII85Stream(str);
        } else if (name == "/RunLengthDecode" || name == "/RL") {
            return new RunLengthStream(str);
        } else if (name == "/DCTDecode" || name == "/DCT") {
            return new DCTStream(str);
        }
        PDFError.error(-1, "Unsupported filter " + name);
        return new MemStream(new byte[0], 0, 0, str.getDict());
    }

    private static PDFStream addPredictor(PDFStream str, PDFDict parms)
    {
        int predictor = parms != null ? getInt(parms, "/Predictor", 1) : 1;
        if (predictor == 1) {
            return str;
        }
        if (predictor != 2 && (predictor < 10 || predictor > 15)) {
            PDFError.error(-1, "Unknown predictor " + predictor);
            return str;
        }
        int colors = getInt(parms, "/Colors", 1);
        int bpc = getInt(parms, "/BitsPerComponent", 8);
        int columns = getInt(parms, "/Columns", 1);
        if (colors < 1 || colors > 32 || bpc < 1 || bpc > 16 || columns < 1) {
            PDFError.error(-1, "Bad predictor parameters");
            return str;
        }
        return new PredictorStream(str, predictor, colors, bpc, columns);
    }

    private static int getInt(PDFDict dict, String key, int def)
    {
        Object obj = dict.lookup(key);
        return obj instanceof Integer ? ((Integer)obj).intValue() : def;
    }
}
