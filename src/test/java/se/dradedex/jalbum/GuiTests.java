package se.dradedex.jalbum;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.SwingUtilities;

/**
 * What the tests that start the program share: its preferences, the event thread and the windows
 * it shows.
 */
class GuiTests {

    /** Work for the event thread that may throw. */
    interface Job {
        void run() throws Exception;
    }

    /**
     * Writes the preferences file into the given config folder: no update check and no warnings,
     * and with closeProgressDialog the progress dialog closes when an album is made.
     */
    static void writePreferences(File configDir, boolean closeProgressDialog) throws IOException {
        File prefs = new File(configDir, JPreferencesWindow.PREFERENCES_FILE);
        prefs.getParentFile().mkdirs();
        Properties p = new Properties();
        p.setProperty("checkForUpdates", "false");
        p.setProperty("showWarnings", "false");
        if (closeProgressDialog) {
            p.setProperty("closeProgressDialog", "true");
        }
        try (FileOutputStream fos = new FileOutputStream(prefs)) {
            p.store(fos, null);
        }
    }

    /**
     * Runs the job on the event thread and waits for it, throwing what the job threw.
     */
    static void onEdt(Job job) throws Exception {
        Exception[] failure = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                job.run();
            } catch (Exception ex) {
                failure[0] = ex;
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    /**
     * Waits for a showing window that holds a component of the given type, and returns that
     * component.
     */
    static <T> T waitFor(Class<T> type) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                T found = w.isShowing() ? find(w, type) : null;
                if (found != null) {
                    return found;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No " + type.getSimpleName() + " showed");
    }

    /**
     * The first component of the given type in the tree below c, c included, depth first.
     */
    static <T> T find(Component c, Class<T> type) {
        if (type.isInstance(c)) {
            return type.cast(c);
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                T found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Copies the tree from into to, leaving the files that are there already.
     */
    static void copyMissing(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            for (File child : from.listFiles()) {
                copyMissing(child, new File(to, child.getName()));
            }
        } else if (!to.exists()) {
            Files.copy(from.toPath(), to.toPath());
        }
    }
}
