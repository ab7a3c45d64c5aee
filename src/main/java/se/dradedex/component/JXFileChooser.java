package se.dradedex.component;

import javax.swing.JFileChooser;

/**
 * The file chooser used on Windows. It is the Swing file chooser, which takes the Windows look
 * there.
 */
public class JXFileChooser extends JFileChooser implements FileChooser {

    public JXFileChooser() {
    }
}
