package se.dradedex.component;

import java.awt.Component;
import java.io.File;

/**
 * A chooser of folders. showOpenDialog answers JFileChooser.APPROVE_OPTION when a folder was
 * chosen.
 */
public interface DirectoryChooser {

    void setSelectedFile(File file);

    void setCurrentDirectory(File dir);

    File getSelectedFile();

    int showOpenDialog(Component parent);
}
