package se.dradedex.io;

import java.io.OutputStream;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * An output stream that appends what is written to a text area, on the event thread, and keeps
 * the end in view. Bytes are read in the platform's default encoding.
 */
public class ConsoleStream extends OutputStream {

    private final JTextArea area;

    public ConsoleStream(JTextArea area) {
        this.area = area;
    }

    public void write(int b) {
        write(new byte[] {(byte) b}, 0, 1);
    }

    public void write(byte[] buf, int off, int len) {
        final String text = new String(buf, off, len);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                area.append(text);
                area.setCaretPosition(area.getDocument().getLength());
            }
        });
    }
}
