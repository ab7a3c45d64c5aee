package se.dradedex.component;

import javax.swing.JFileChooser;

/**
 * The Swing file chooser as a FileChooser.
 */
public class JSwingFileChooser extends JFileChooser implements FileChooser {

    public JSwingFileChooser() {
    }
}
