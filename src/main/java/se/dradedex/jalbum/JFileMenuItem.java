package se.dradedex.jalbum;

import java.io.File;

import javax.swing.JMenuItem;

/**
 * A menu item for one file. A project file of the standard name is shown by its folder's name,
 * any other file by its own name; the tooltip holds the full path.
 */
public class JFileMenuItem extends JMenuItem {

    private final File fullPath;

    public JFileMenuItem(File fullPath) {
        this.fullPath = fullPath;
        File parent = fullPath.getAbsoluteFile().getParentFile();
        boolean standard = fullPath.getName().equals(JAlbumFrame.PROJECT_FILE_NAME) && parent != null;
        setText(standard ? parent.getName() : fullPath.getName());
        setToolTipText(fullPath.getAbsolutePath());
    }

    public File getFullPath() {
        return fullPath;
    }
}
