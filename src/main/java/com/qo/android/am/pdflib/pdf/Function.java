/*
 * PDF functions (ISO 32000-1, section 7.10): type 0 (sampled, multilinear interpolation), type 2
 * (exponential interpolation), type 3 (stitching) and type 4 (PostScript calculator). parse reads
 * a function dictionary or stream; transform maps m inputs to n outputs, clipping inputs to the
 * Domain and outputs to the Range.
 */
package com.qo.android.am.pdflib.pdf;

import java.util.Vector;

/**
 * Turns a PDF function dictionary or stream into one of four evaluators and runs it. parse picks
 * the subclass from /FunctionType and fills domain, range, m and n before calling init, so every
 * init can read them; init may then replace n. transform clips the inputs to the Domain, calls
 * eval, then clips the outputs to the Range. Stitching functions parse their subfunctions through
 * the same path with a depth count. The PostScript evaluator keeps its stack in fields that each
 * eval call replaces.
 */
public abstract class Function
{
    /**
     * m is the number of inputs, half the Domain length; n is the number of outputs, half the
     * Range length unless init sets it.
     */
    protected int m;
    protected int n;
    /**
     * Pairs of [min, max], one per input for domain and one per output for range; range is null
     * when /Range is absent.
     */
    protected double[] domain;
    protected double[] range;

    /**
     * Reads the function obj (a PDFDict or PDFStream); null, reported, when it is unusable.
     */
    public static Function parse(Object obj)
    {
        return parse(obj, 0);
    }

    /**
     * depth counts nesting through stitching functions; above 8 the parse is refused, so objects
     * whose /Functions refer back to themselves cannot recurse without end.
     */
    private static Function parse(Object obj, int depth)
    {
        // The entries come from the stream's dictionary, but obj itself is passed to init so types
        // 0 and 4 can read the stream data.
        PDFDict dict = obj instanceof PDFStream ? ((PDFStream)obj).getDict() : obj instanceof PDFDict ? (PDFDict)obj : null;
        if (dict == null || depth > 8) {
            PDFError.error(-1, "Bad function");
            return null;
        }
        Object type = dict.lookup("/FunctionType");
        int t = type instanceof Number ? ((Number)type).intValue() : -1;
        Function f;
        // Types 0 and 4 need stream data, so a plain dictionary with either type falls through to
        // the unsupported branch.
        if (t == 0 && obj instanceof PDFStream) {
            f = new SampledFunction();
        } else if (t == 2) {
            f = new ExponentialFunction();
        } else if (t == 3) {
            f = new StitchingFunction(depth);
        } else if (t == 4 && obj instanceof PDFStream) {
            f = new PostScriptFunction();
        } else {
            PDFError.error(-1, "Unsupported function type " + type);
            return null;
        }
        f.domain = readNumbers(dict.lookup("/Domain"));
        f.range = readNumbers(dict.lookup("/Range"));
        if (f.domain == null || f.domain.length < 2) {
            PDFError.error(-1, "Function without /Domain");
            return null;
        }
        // An odd trailing number is dropped: a Domain of 3 numbers gives m = 1.
        f.m = f.domain.length / 2;
        // n is 0 without a Range; the exponential and stitching types set it themselves in init.
        f.n = f.range != null ? f.range.length / 2 : 0;
        return f.init(obj, dict) ? f : null;
    }

    /**
     * Non-numeric elements read as 0; anything but an array gives null.
     */
    static double[] readNumbers(Object obj)
    {
        if (!(obj instanceof PDFArray)) {
            return null;
        }
        PDFArray a = (PDFArray)obj;
        double[] v = new double[a.getLength()];
        for (int i = 0; i < v.length; ++i) {
            Object o = a.get(i);
            v[i] = o instanceof Number ? ((Number)o).doubleValue() : 0;
        }
        return v;
    }

    /**
     * Reads the type-specific entries; false, reported, when they are unusable.
     */
    abstract boolean init(Object obj, PDFDict dict);

    /**
     * Receives m inputs already clipped to the Domain and fills an out array of at least max(n, 1)
     * entries.
     */
    abstract void eval(double[] in, double[] out);

    public int getOutputSize()
    {
        return n;
    }

    /**
     * Evaluates the function at in (at least m values); returns n values.
     */
    public double[] transform(double[] in)
    {
        // Missing inputs count as 0 before clipping; with Domain [0 1] an input of 1.5 becomes 1.
        double[] x = new double[m];
        for (int i = 0; i < m; ++i) {
            double v = i < in.length ? in[i] : 0;
            x[i] = Math.max(domain[2 * i], Math.min(domain[2 * i + 1], v));
        }
        // At least one slot, so eval can still write out[0] when n is 0.
        double[] out = new double[Math.max(n, 1)];
        eval(x, out);
        if (range != null) {
            for (int i = 0; i < n; ++i) {
                out[i] = Math.max(range[2 * i], Math.min(range[2 * i + 1], out[i]));
            }
        }
        return out;
    }

    /**
     * Maps x linearly from [x0, x1] to [y0, y1], giving y0 for an empty interval rather than
     * dividing by zero; 0.25 mapped from [0, 1] to [0, 10] gives 2.5.
     */
    private static double interpolate(double x, double x0, double x1, double y0, double y1)
    {
        return x1 == x0 ? y0 : y0 + (x - x0) * (y1 - y0) / (x1 - x0);
    }

    /*
     * Type 0: a table of samples with multilinear interpolation between them.
     */
    private static class SampledFunction extends Function
    {
        /**
         * Sample counts per input; Encode maps inputs to sample coordinates; Decode maps raw
         * samples to outputs; samples are flat with the output index varying fastest, then the
         * first input.
         */
        private int[] size;
        private double[] encode;
        private double[] decode;
        private double[] samples;

        @Override
        boolean init(Object obj, PDFDict dict)
        {
            double[] sz = readNumbers(dict.lookup("/Size"));
            Object bpsObj = dict.lookup("/BitsPerSample");
            int bps = bpsObj instanceof Number ? ((Number)bpsObj).intValue() : 0;
            // Needs a Range, a Size entry per input and 1 to 32 bits per sample.
            if (range == null || n == 0 || sz == null || sz.length < m || bps < 1 || bps > 32) {
                PDFError.error(-1, "Bad sampled function");
                return false;
            }
            size = new int[m];
            int total = n;
            for (int i = 0; i < m; ++i) {
                // Sizes below 1 become 1, so total never reaches 0.
                size[i] = Math.max(1, (int)sz[i]);
                total *= size[i];
            }
            // total is n times the product of the sizes; above 4,194,304 values the function is
            // refused.
            if (total > 1 << 22) {
                PDFError.error(-1, "Sampled function too large");
                return false;
            }
            encode = readNumbers(dict.lookup("/Encode"));
            // Default Encode is [0, size - 1] for each input.
            if (encode == null || encode.length < 2 * m) {
                encode = new double[2 * m];
                for (int i = 0; i < m; ++i) {
                    encode[2 * i + 1] = size[i] - 1;
                }
            }
            decode = readNumbers(dict.lookup("/Decode"));
            if (decode == null || decode.length < 2 * n) {
                decode = range;
            }
            PDFStream str = (PDFStream)obj;
            str.reset();
            samples = new double[total];
            // Raw values are scaled by max: with 8 bits, 255 maps to the upper Decode bound.
            double max = Math.pow(2, bps) - 1;
            long buf = 0;
            int bits = 0;
            for (int i = 0; i < total; ++i) {
                // Bytes are shifted in high bits first until bps bits are waiting; past the end of
                // the stream 0 bytes are used. With 4 bits, byte 0xAB yields 0xA, then 0xB.
                while (bits < bps) {
                    int c = str.getChar();
                    buf = (buf << 8) | (c < 0 ? 0 : c);
                    bits += 8;
                }
                long v = (buf >>> (bits - bps)) & ((1L << bps) - 1);
                bits -= bps;
                // Outputs are interleaved, so i % n selects the Decode pair of this sample's
                // output.
                int j = i % n;
                samples[i] = decode[2 * j] + v * (decode[2 * j + 1] - decode[2 * j]) / max;
            }
            str.close();
            return true;
        }

        @Override
        void eval(double[] in, double[] out)
        {
            int[] idx0 = new int[m];
            double[] frac = new double[m];
            for (int i = 0; i < m; ++i) {
                // Sample coordinate of the input, clamped into [0, size - 1].
                double e = interpolate(in[i], domain[2 * i], domain[2 * i + 1], encode[2 * i], encode[2 * i + 1]);
                e = Math.max(0, Math.min(size[i] - 1, e));
                // idx0 stays at most size - 2 so that idx0 + 1 is still a sample; at the top edge
                // frac becomes 1 instead. With size 5 and e = 4, idx0 = 3 and frac = 1.
                idx0[i] = Math.min((int)e, Math.max(0, size[i] - 2));
                // A dimension with one sample has no neighbour to blend with.
                frac[i] = size[i] > 1 ? e - idx0[i] : 0;
            }
            for (int j = 0; j < n; ++j) {
                out[j] = 0;
            }
            // each corner of the cell weighted by the product of its fractions
            for (int corner = 0; corner < (1 << m); ++corner) {
                // Bit i of corner picks the lower or upper sample along input i, weighted by 1 -
                // frac or frac; two inputs give four corners. stride starts at n because outputs
                // are innermost.
                double w = 1;
                int index = 0;
                int stride = n;
                for (int i = 0; i < m; ++i) {
                    int bit = (corner >> i) & 1;
                    w *= bit != 0 ? frac[i] : 1 - frac[i];
                    // The min keeps the index inside a dimension of size 1, whose corner weight is
                    // 0 anyway.
                    index += Math.min(idx0[i] + bit, size[i] - 1) * stride;
                    stride *= size[i];
                }
                if (w != 0) {
                    for (int j = 0; j < n; ++j) {
                        out[j] += w * samples[index + j];
                    }
                }
            }
        }
    }

    /*
     * Type 2: C0 + x^N * (C1 - C0), one input.
     */
    private static class ExponentialFunction extends Function
    {
        private double[] c0;
        private double[] c1;
        private double e;

        @Override
        boolean init(Object obj, PDFDict dict)
        {
            // Missing C0, C1 or N default to [0], [1] and 1.
            c0 = readNumbers(dict.lookup("/C0"));
            c1 = readNumbers(dict.lookup("/C1"));
            Object nObj = dict.lookup("/N");
            e = nObj instanceof Number ? ((Number)nObj).doubleValue() : 1;
            if (c0 == null) {
                c0 = new double[] {0};
            }
            if (c1 == null) {
                c1 = new double[] {1};
            }
            if (c0.length != c1.length) {
                PDFError.error(-1, "Bad exponential function");
                return false;
            }
            // n comes from the length of C0, replacing any value from the Range.
            n = c0.length;
            return true;
        }

        @Override
        void eval(double[] in, double[] out)
        {
            // With N = 2, input 0.5, C0 [0] and C1 [1], the output is 0.25.
            double t = Math.pow(in[0], e);
            for (int j = 0; j < n; ++j) {
                out[j] = c0[j] + t * (c1[j] - c0[j]);
            }
        }
    }

    /*
     * Type 3: one-input subfunctions on the subdomains given by Bounds.
     */
    private static class StitchingFunction extends Function
    {
        /**
         * Nesting depth of this function; subfunctions are parsed at depth + 1.
         */
        private final int depth;
        private Function[] funcs;
        private double[] bounds;
        private double[] encode;

        StitchingFunction(int depth)
        {
            this.depth = depth;
        }

        @Override
        boolean init(Object obj, PDFDict dict)
        {
            Object fs = dict.lookup("/Functions");
            if (!(fs instanceof PDFArray) || ((PDFArray)fs).getLength() == 0) {
                PDFError.error(-1, "Bad stitching function");
                return false;
            }
            int k = ((PDFArray)fs).getLength();
            funcs = new Function[k];
            for (int i = 0; i < k; ++i) {
                // Any subfunction that fails to parse makes the whole function fail.
                if ((funcs[i] = Function.parse(((PDFArray)fs).get(i), depth + 1)) == null) {
                    return false;
                }
            }
            double[] b = readNumbers(dict.lookup("/Bounds"));
            encode = readNumbers(dict.lookup("/Encode"));
            if (b == null || b.length < k - 1 || encode == null || encode.length < 2 * k) {
                PDFError.error(-1, "Bad stitching function");
                return false;
            }
            // k + 1 edges: Domain min, the k - 1 Bounds, Domain max. Domain [0 1] with Bounds
            // [0.5] gives [0, 0.5, 1].
            bounds = new double[k + 1];
            bounds[0] = domain[0];
            System.arraycopy(b, 0, bounds, 1, k - 1);
            bounds[k] = domain[1];
            // Without a Range the output count is taken from the first subfunction.
            if (n == 0) {
                n = funcs[0].getOutputSize();
            }
            return true;
        }

        @Override
        void eval(double[] in, double[] out)
        {
            double x = in[0];
            int i = 0;
            // An input equal to a bound goes to the upper subfunction; with edges [0, 0.5, 1], x =
            // 0.5 picks i = 1, and the last subfunction also takes the Domain max.
            while (i < funcs.length - 1 && x >= bounds[i + 1]) {
                ++i;
            }
            // The input is mapped from its subdomain onto the Encode pair; the subfunction's
            // transform then clips it to its own Domain.
            double t = interpolate(x, bounds[i], bounds[i + 1], encode[2 * i], encode[2 * i + 1]);
            double[] r = funcs[i].transform(new double[] {t});
            // Only as many outputs as both arrays hold are copied.
            System.arraycopy(r, 0, out, 0, Math.min(r.length, out.length));
        }
    }

    /*
     * Type 4: a PostScript calculator procedure, compiled to nested Object arrays of Double
     * constants, operator names and procedures, and run on a stack of doubles.
     */
    private static class PostScriptFunction extends Function
    {
        /**
         * code is the compiled procedure; stack and sp hold the state of the current eval call.
         */
        private Object[] code;
        private double[] stack;
        private int sp;

        @Override
        boolean init(Object obj, PDFDict dict)
        {
            // The Range is required because it alone gives the output count.
            if (range == null || n == 0) {
                PDFError.error(-1, "PostScript function without /Range");
                return false;
            }
            PDFStream str = (PDFStream)obj;
            str.reset();
            Lexer lexer = new Lexer(str);
            Object tok = lexer.getObj();
            if (tok != "{") {
                PDFError.error(-1, "Bad PostScript function");
                str.close();
                return false;
            }
            code = compile(lexer);
            str.close();
            return code != null;
        }

        /**
         * Reads tokens up to the matching "}", compiling each nested "{" into an Object[];
         * booleans become 1 and 0, names are kept as strings and checked only when run, and any
         * other token aborts.
         */
        private static Object[] compile(Lexer lexer)
        {
            Vector<Object> ops = new Vector<Object>();
            for (;;) {
                Object tok = lexer.getObj();
                if (tok == "}") {
                    break;
                } else if (tok == "{") {
                    Object[] proc = compile(lexer);
                    if (proc == null) {
                        return null;
                    }
                    ops.addElement(proc);
                } else if (tok instanceof Number) {
                    ops.addElement(Double.valueOf(((Number)tok).doubleValue()));
                } else if (tok instanceof Boolean) {
                    ops.addElement(Double.valueOf(((Boolean)tok).booleanValue() ? 1 : 0));
                } else if (tok instanceof String) {
                    ops.addElement(tok);
                } else {
                    PDFError.error(-1, "Bad PostScript function");
                    return null;
                }
            }
            return ops.toArray();
        }

        @Override
        void eval(double[] in, double[] out)
        {
            // A fresh 100-entry stack per call; inputs are pushed in order, so the last input is
            // on top.
            stack = new double[100];
            sp = 0;
            for (int i = 0; i < m; ++i) {
                push(in[i]);
            }
            // After an error the values left on the stack are still read as outputs.
            try {
                exec(code);
            } catch (RuntimeException e) {
                PDFError.error(-1, "PostScript function error: " + e.getMessage());
            }
            // The top of the stack fills the last output, so outputs keep bottom-to-top order;
            // missing ones are 0 and extra deeper values are ignored.
            for (int j = n - 1; j >= 0; --j) {
                out[j] = sp > 0 ? pop() : 0;
            }
        }

        private void push(double v)
        {
            if (sp >= stack.length) {
                throw new RuntimeException("stack overflow");
            }
            stack[sp++] = v;
        }

        private double pop()
        {
            if (sp <= 0) {
                throw new RuntimeException("stack underflow");
            }
            return stack[--sp];
        }

        private static double bool(boolean b)
        {
            return b ? 1 : 0;
        }

        private void exec(Object[] proc)
        {
            for (int pc = 0; pc < proc.length; ++pc) {
                Object op = proc[pc];
                if (op instanceof Double) {
                    push(((Double)op).doubleValue());
                    continue;
                }
                if (op instanceof Object[]) {
                    // a procedure is only the operand of a following if / ifelse
                    if (pc + 1 < proc.length && proc[pc + 1] == "if") {
                        // The condition was pushed before the procedure, and procedures are never
                        // pushed, so pop yields the condition.
                        if (pop() != 0) {
                            exec((Object[])op);
                        }
                        ++pc;
                    } else if (pc + 2 < proc.length && proc[pc + 1] instanceof Object[] && proc[pc + 2] == "ifelse") {
                        exec(pop() != 0 ? (Object[])op : (Object[])proc[pc + 1]);
                        pc += 2;
                    } else {
                        throw new RuntimeException("misplaced procedure");
                    }
                    continue;
                }
                String s = (String)op;
                double a, b;
                int k;
                switch (s) {
                case "abs": push(Math.abs(pop())); break;
                case "add": b = pop(); push(pop() + b); break;
                case "sub": b = pop(); push(pop() - b); break;
                case "mul": b = pop(); push(pop() * b); break;
                // Division by zero pushes 0.
                case "div": b = pop(); a = pop(); push(b == 0 ? 0 : a / b); break;
                // idiv and mod truncate both operands to integers and Java rounds toward zero: -7
                // idiv 2 is -3 and -7 mod 2 is -1.
                case "idiv": b = pop(); a = pop(); push((long)b == 0 ? 0 : (long)a / (long)b); break;
                case "mod": b = pop(); a = pop(); push((long)b == 0 ? 0 : (long)a % (long)b); break;
                case "neg": push(-pop()); break;
                case "atan":
                    b = pop(); a = pop();
                    // Angle in degrees from numerator and denominator, moved into [0, 360);
                    // numerator 1 and denominator -1 give 135.
                    a = Math.toDegrees(Math.atan2(a, b));
                    push(a < 0 ? a + 360 : a);
                    break;
                case "ceiling": push(Math.ceil(pop())); break;
                case "floor": push(Math.floor(pop())); break;
                // Halves round up: -2.5 gives -2.
                case "round": push(Math.floor(pop() + 0.5)); break;
                case "truncate": case "cvi": a = pop(); push(a < 0 ? Math.ceil(a) : Math.floor(a)); break;
                case "cvr": break;
                case "cos": push(Math.cos(Math.toRadians(pop()))); break;
                case "sin": push(Math.sin(Math.toRadians(pop()))); break;
                // Negative operands give 0 instead of NaN.
                case "sqrt": push(Math.sqrt(Math.max(0, pop()))); break;
                case "exp": b = pop(); push(Math.pow(pop(), b)); break;
                case "ln": push(Math.log(pop())); break;
                case "log": push(Math.log10(pop())); break;
                case "eq": push(bool(pop() == pop())); break;
                case "ne": push(bool(pop() != pop())); break;
                case "gt": b = pop(); push(bool(pop() > b)); break;
                case "ge": b = pop(); push(bool(pop() >= b)); break;
                case "lt": b = pop(); push(bool(pop() < b)); break;
                case "le": b = pop(); push(bool(pop() <= b)); break;
                // With booleans stored as 0 and 1, the bitwise operators act as logical ones.
                case "and": push((long)pop() & (long)pop()); break;
                case "or": push((long)pop() | (long)pop()); break;
                case "xor": push((long)pop() ^ (long)pop()); break;
                case "not":
                    // booleans are 0 and 1 here, so logical not is kept for them
                    a = pop();
                    // Other values are complemented bitwise: 5 gives -6.
                    push(a == 0 ? 1 : a == 1 ? 0 : ~(long)a);
                    break;
                case "bitshift":
                    k = (int)pop(); a = pop();
                    // A positive count shifts left, a negative one shifts right keeping the sign:
                    // 8 with -2 gives 2.
                    push(k >= 0 ? (long)a << k : (long)a >> -k);
                    break;
                case "true": push(1); break;
                case "false": push(0); break;
                case "pop": pop(); break;
                case "dup": a = pop(); push(a); push(a); break;
                case "exch": b = pop(); a = pop(); push(b); push(a); break;
                // Duplicates the top k values; stack 1 2 3 with 2 copy gives 1 2 3 2 3. e fixes
                // the end before the pushes grow sp.
                case "copy":
                    k = (int)pop();
                    if (k < 0 || k > sp) {
                        throw new RuntimeException("copy range");
                    }
                    for (int i = sp - k, e = sp; i < e; ++i) {
                        push(stack[i]);
                    }
                    break;
                case "index":
                    k = (int)pop();
                    if (k < 0 || k >= sp) {
                        throw new RuntimeException("index range");
                    }
                    // 0 index acts like dup, 1 index copies the value below the top.
                    push(stack[sp - 1 - k]);
                    break;
                case "roll":
                    int j = (int)pop();
                    k = (int)pop();
                    if (k < 0 || k > sp) {
                        throw new RuntimeException("roll range");
                    }
                    if (k > 0) {
                        // j is brought into [0, k) and each of the top k values moves j places
                        // toward the top: a b c with 3 1 roll gives c a b.
                        j = ((j % k) + k) % k;
                        double[] t = new double[k];
                        for (int i = 0; i < k; ++i) {
                            t[(i + j) % k] = stack[sp - k + i];
                        }
                        System.arraycopy(t, 0, stack, sp - k, k);
                    }
                    break;
                default:
                    // Unknown names raise here, and eval reports the error.
                    throw new RuntimeException("unknown operator " + s);
                }
            }
        }
    }
}
