/*
 * Two folders are scanned, one under the program folder and one under the configuration folder.
 * The only state kept is the window, which runs scripts and reports errors. The menu listener
 * drives rebuild, which clears every item and adds one action per file. Each action hands its file
 * to runTool, which picks by the file name's ending what happens to it.
 */
package se.dradedex.jalbum;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import se.dradedex.util.IO;

/**
 * Lists the files in the "tools" folders of the program and configuration folders, read afresh
 * each time the menu opens. A BeanShell script (.bsh) runs with the engine and window bound; any
 * other file is opened by the desktop.
 */
public class JExternalToolsMenu extends JMenu {

    private final JAlbumFrame window;

    public JExternalToolsMenu(JAlbumFrame window) {
        this.window = window;
        addMenuListener(new MenuListener() {
            public void menuSelected(MenuEvent e) {
                rebuild();
            }

            public void menuDeselected(MenuEvent e) {
            }

            public void menuCanceled(MenuEvent e) {
            }
        });
        // Built once here too, so the menu holds its items or the placeholder before it is first
        // opened.
        rebuild();
    }

    private void rebuild() {
        removeAll();
        // Program-folder tools come first, then configuration-folder tools; a name present in both
        // gives two entries.
        File[] dirs = {new File(Config.getConfig().progDir, "tools"), new File(MiniConfig.getMiniConfig().configDir, "tools")};
        for (File dir : dirs) {
            File[] files = dir.listFiles();
            // listFiles gives null for a missing or unreadable folder, which then adds nothing.
            if (files == null) {
                continue;
            }
            // File sorts by path name, so the entries appear in name order within each folder.
            Arrays.sort(files);
            for (final File f : files) {
                // Sub-folders get no entry.
                if (f.isFile()) {
                    add(new AbstractAction(IO.baseName(f)) {
                        public void actionPerformed(ActionEvent e) {
                            runTool(f);
                        }
                    });
                }
            }
        }
        // With no file in either folder, a disabled placeholder keeps the menu from opening empty.
        if (getMenuComponentCount() == 0) {
            JMenuItem none = new JMenuItem("(none)");
            none.setEnabled(false);
            add(none);
        }
    }

    private void runTool(File f) {
        if (f.getName().endsWith(".bsh")) {
            window.ui2Engine();
            window.executeScript(f);
        } else {
            try {
                BrowserLauncher.openLocal(f);
            } catch (IOException ex) {
                // A file the desktop cannot open is reported in an error box rather than thrown
                // out of the menu action.
                window.messageBox(ex.getMessage(), EasyJFrame.ERROR);
            }
        }
    }
}
