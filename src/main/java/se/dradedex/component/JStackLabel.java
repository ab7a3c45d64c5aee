package se.dradedex.component;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;

/**
 * A status label for texts that last while something runs. pushText shows a text; popText takes it
 * away again and brings back the text shown before it.
 */
public class JStackLabel extends JLabel {

    private final List<String> pushed = new ArrayList<String>();
    private String base;

    public JStackLabel() {
    }

    public synchronized void pushText(String text) {
        if (pushed.isEmpty()) {
            base = getText();
        }
        pushed.add(text);
        setText(text);
    }

    /**
     * Removes the text from the stack. If it is still shown, the text pushed before it shows
     * again, or the text from before the first push. A text set since then stays.
     */
    public synchronized void popText(String text) {
        boolean shown = text.equals(getText());
        if (!pushed.remove(text)) {
            return;
        }
        if (shown) {
            setText(pushed.isEmpty() ? base : pushed.get(pushed.size() - 1));
        }
    }
}
