// Stand-in for edu.stanford.ejalbert.BrowserLauncher, a browser-launching library.
package edu.stanford.ejalbert;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Opens web pages, local files and folders with the desktop's default programs: through
 * java.awt.Desktop where supported, else through <code>xdg-open</code>. Prints what it opens.
 */
public class BrowserLauncher {

    private BrowserLauncher() {
    }

    /**
     * Opens url in the default browser.
     */
    public static void openURL(String url) throws IOException {
        System.out.println("BrowserLauncher: opening " + url);
        if (supports(Desktop.Action.BROWSE)) {
            try {
                Desktop.getDesktop().browse(new URI(url));
            } catch (URISyntaxException ex) {
                throw new IOException("Invalid URL: " + url, ex);
            }
        } else {
            xdgOpen(url);
        }
    }

    /**
     * Opens a local file or folder with its default program.
     */
    public static void openLocal(File file) throws IOException {
        System.out.println("BrowserLauncher: opening " + file);
        if (supports(Desktop.Action.OPEN)) {
            Desktop.getDesktop().open(file);
        } else {
            xdgOpen(file.getAbsolutePath());
        }
    }

    /**
     * Shows file in the file manager: selected in its folder where supported, else its folder.
     */
    public static void showInFileSystem(File file) throws IOException {
        if (supports(Desktop.Action.BROWSE_FILE_DIR)) {
            System.out.println("BrowserLauncher: showing " + file);
            Desktop.getDesktop().browseFileDirectory(file);
        } else {
            openLocal(file.getAbsoluteFile().getParentFile());
        }
    }

    private static boolean supports(Desktop.Action action) {
        return Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(action);
    }

    private static void xdgOpen(String target) throws IOException {
        new ProcessBuilder("xdg-open", target).inheritIO().start();
    }
}
