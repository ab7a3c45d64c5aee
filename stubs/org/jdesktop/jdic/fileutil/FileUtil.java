// Stand-in for org.jdesktop.jdic.fileutil.FileUtil, a desktop file helper.
package org.jdesktop.jdic.fileutil;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

/**
 * Moves files to the desktop's trash through java.awt.Desktop.
 */
public class FileUtil {

    public FileUtil() {
    }

    /**
     * Moves file (or folder) to the trash.
     * @throws IOException if this desktop has no trash Java can use, or the move fails
     */
    public void recycle(File file) throws IOException {
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.MOVE_TO_TRASH)) {
            throw new IOException("Moving to the trash is not supported here");
        }
        if (!Desktop.getDesktop().moveToTrash(file)) {
            throw new IOException("Unable to move " + file + " to the trash");
        }
    }
}
