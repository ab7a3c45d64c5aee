/*
 * Every byte goes first to the superclass stream, which wraps the first stream with autoflush on,
 * then to the second stream, and flush flushes both in the same order.
 */
package se.dradedex.io;

import java.io.PrintStream;

/**
 * A print stream that writes everything to two streams.
 */
public class DualPrintStream extends PrintStream {

    private final PrintStream second;

    public DualPrintStream(PrintStream first, PrintStream second) {
        super(first, true);
        this.second = second;
    }

    public void write(int b) {
        super.write(b);
        second.write(b);
    }

    public void write(byte[] buf, int off, int len) {
        super.write(buf, off, len);
        second.write(buf, off, len);
    }

    public void flush() {
        super.flush();
        second.flush();
    }
}
