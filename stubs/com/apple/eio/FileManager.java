// Stand-in for com.apple.eio.FileManager of the macOS Java host.
package com.apple.eio;

import java.awt.Desktop;
import java.io.File;
import java.io.FileNotFoundException;

/**
 * File operations of the macOS host, through java.awt.Desktop.
 */
public class FileManager {

    private FileManager() {
    }

    /**
     * Moves file to the trash. Returns false where that is not supported or fails.
     * @throws FileNotFoundException if file does not exist
     */
    public static boolean moveToTrash(File file) throws FileNotFoundException {
        if (!file.exists()) {
            throw new FileNotFoundException(file.getPath());
        }
        return Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.MOVE_TO_TRASH)
                && Desktop.getDesktop().moveToTrash(file);
    }
}
