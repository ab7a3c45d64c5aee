package se.dradedex.component;

import java.awt.Component;

import javax.swing.JFileChooser;

import se.dradedex.util.Platform;

/**
 * Makes the file and folder choosers for the platform the program runs on.
 */
public class ChooserFactory {

    private ChooserFactory() {
    }

    public static FileChooser createFileChooser(Component parent) {
        return Platform.isWindows() ? new JXFileChooser() : new JSwingFileChooser();
    }

    public static DirectoryChooser createDirectoryChooser(Component parent) {
        return new SwingDirectoryChooser();
    }

    /**
     * A Swing file chooser that selects folders only.
     */
    private static class SwingDirectoryChooser extends JFileChooser implements DirectoryChooser {

        SwingDirectoryChooser() {
            setFileSelectionMode(DIRECTORIES_ONLY);
        }
    }
}
