package se.dradedex.component;

import javax.swing.JTextField;

/**
 * The text field type the program's forms use.
 */
public class JSmartTextField extends JTextField {

    public JSmartTextField(int cols) {
        super(cols);
    }
}
