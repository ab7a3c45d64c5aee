package se.dradedex.component;

import javax.swing.JTextArea;

/**
 * The text area type the program's forms use.
 */
public class JSmartTextArea extends JTextArea {

    public JSmartTextArea() {
    }

    public JSmartTextArea(int rows, int cols) {
        super(rows, cols);
    }

    public JSmartTextArea(String text) {
        super(text);
    }
}
