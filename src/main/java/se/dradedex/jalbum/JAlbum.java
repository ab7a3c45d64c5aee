package se.dradedex.jalbum;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import se.dradedex.util.Platform;

/**
 * The program's main class, loaded by Main through the program's class loader. It shows the
 * splash screen while plugins load and the main window is built, and sets initialized once the
 * window shows.
 */
public class JAlbum {

    public static JAlbumFrame mainFrame;

    /**
     * Set once the main window shows and plugins are initialized; other threads poll it.
     */
    public static volatile boolean initialized = false;

    /**
     * Notified when initialized is set. The frame also holds it while a make run is set up.
     */
    public static final Object initializedOkMonitor = new Object();

    public static final Logger logger = Logger.getLogger("se.dradedex.jalbum");

    /**
     * An argument ending in .jap is the project to open; the other files are handed on once the
     * window shows, as SpecialMacHandler hands on files opened with the program.
     */
    public static void main(String[] args) throws Exception {
        if (Platform.isMac()) {
            new SpecialMacHandler();
        }
        SplashScreen splash = new SplashScreen();
        splash.setVisible(true);

        // Loading plugins needs the plugins folder, which a fresh program folder may lack
        File pluginsDir = Config.getConfig().pluginsDir;
        if (pluginsDir.isDirectory() || pluginsDir.mkdirs()) {
            PluginManager.loadPlugins();
        }

        File projectFile = null;
        final List<File> opened = new ArrayList<File>();
        for (String arg : args) {
            if (arg.endsWith(JAlbumFrame.PROJECT_EXTENSION)) {
                projectFile = new File(arg);
            } else {
                opened.add(new File(arg));
            }
        }
        final File project = projectFile;
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                mainFrame = new JAlbumFrame(project);
                mainFrame.packThis();
                mainFrame.setVisible(true);
                PluginManager.initPlugins();
                SignInManager.getInstance().onStart();
            }
        });
        splash.setVisible(false);
        splash.dispose();

        synchronized (initializedOkMonitor) {
            initialized = true;
            initializedOkMonitor.notifyAll();
        }
        if (!opened.isEmpty()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    SpecialMacHandler.openFiles(opened);
                }
            });
        }
    }
}
